package com.britedor.baseapplet.utils;

/**
 * Builds XML by string concatenation. Names and values are appended as given, so callers must pass
 * text that is already valid XML.
 */
public class SimpleXML {
	public String xml;

	public SimpleXML() {
		xml = "";
	}
	
	public void addHeader() {
		// Prepends, so it can be called after the body is built. Each call adds another header.
		xml = "<?xml version=\"1.0\" encoding=\"windows-1252\"?>\n" + xml;
	}

	public void addNode(String node) {
		xml += "<"+node+">";
	}

	public void addEmptyNode(String node) {
		xml += "<"+node+"/>";
	}

	public void addNodeValue(String node, String value) {
		xml += "<"+node+">"+value+"</"+node+">";
	}

	public void addNodeValue(String node, boolean value) {
		xml += "<"+node+">"+value+"</"+node+">";
	}

	public void addNodeWithAttribute(String node, String attribute, String value, boolean isEmpty) {
		// The value is capitalised, "TRUE" becomes "True", and empty becomes "false". Passing
		// isEmpty self-closes the tag.
		xml += "<"+node+" "+attribute+"=\"" + (value.length()>0 ? (value.substring(0,1).toUpperCase() + value.substring(1).toLowerCase()) : "false") + "\"" + (isEmpty ? "/" : "") +">";
	}

	public void closeNode(String node) {
		xml += "</"+node+">";
	}

	/**
	 * Case-insensitive match on a bare <element> tag, so tags with attributes are not found.
	 * Example: "Name" in "<name>Bob</name>" gives start 0+4+2=6 and end 9, returning "Bob". An
	 * empty <a></a> or a missing element returns null; <a/> returns "".
	 */
	public static String Extract(String xml, String element) {
		String value = null;
		int position;
		int start, end;
		String open, close;

		// check with non case sensitive
		// if <XXXX>
		open = "<"+element.toLowerCase()+">";
		position = xml.toLowerCase().indexOf(open);
		if (position>=0) {
			// if </XXXX>
			close = "</"+element.toLowerCase()+">";
			start = position + element.length() + 2;
			end = xml.toLowerCase().indexOf(close);
			if (end>start) {
				value = xml.substring(start, end);
			}
		} else {
			// maybe it's of type <XXXX/>
			close = "<"+element.toLowerCase()+"/>";
			position = xml.toLowerCase().indexOf(close);
			if (position>=0) {
				value = "";
			}
		}
		
		return value;
	}

	/**
	 * Same matching as Extract: true for a non-empty value or a self-closing tag.
	 */
	public static boolean FindVariable(String xml, String variable) {
		boolean result = false;
		int position;
		int start, end;
		String open, close;

		// check with non case sensitive
		// if <XXXX>
		open = "<"+variable.toLowerCase()+">";
		position = xml.toLowerCase().indexOf(open);
		if (position>=0) {
			// if </XXXX>
			close = "</"+variable.toLowerCase()+">";
			start = position + variable.length() + 2;
			end = xml.toLowerCase().indexOf(close);
			if (end>start) {
				result = true;
			}
		} else {
			// maybe it's of type <XXXX/>
			close = "<"+variable.toLowerCase()+"/>";
			position = xml.toLowerCase().indexOf(close);
			if (position>=0) {
				result = true;
			}
		}

		return result;
	}
}
