/*
 * Plain holder for the signature and request CRC that finish an upload, with getters and setters
 * and no byte serializer of its own; both values start at zero.
 */
package com.britedor.baseapplet.connection.ftp.structs;

public class FileUploadFinishHeaderType {

	private int magicid = 0;
	private int requestcrc = 0;
	
	public int getMagicid() {
		return magicid;
	}
	public void setMagicid(int magicid) {
		this.magicid = magicid;
	}
	
	public int getRequestcrc() {
		return requestcrc;
	}
	public void setRequestcrc(int requestcrc) {
		this.requestcrc = requestcrc;
	}
}
