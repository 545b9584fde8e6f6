/*
 * Holds a signature and result code for the reply that ends a download; ToArray packs them into an
 * eight-byte array, magicid then resultcode.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileDownloadFinishResponseType {
	
	private int magicid = 0;
	private int resultcode = 0;
	
	public int getMagicid() {
		return magicid;
	}
	public void setMagicid(int magicid) {
		this.magicid = magicid;
	}
	public int getResultcode() {
		return resultcode;
	}
	public void setResultcode(int resultcode) {
		this.resultcode = resultcode;
	}
	
	public byte[] ToArray()
	{
		// The size is a literal 8 rather than a constant, so it has to be raised by hand if a
		// field is added to ToArray.
		ByteBuffer buffer = ByteBuffer.allocate(8);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, resultcode);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadFinishResponseType] ToArray - Exception: " + e.getLocalizedMessage());
		}
    	
    	return buffer.array();		
	}
}
