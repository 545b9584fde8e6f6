/*
 * Holds a signature and result code for the reply that ends an upload; ToArray packs them, magicid
 * then resultcode, into an eight-byte array.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;

import java.nio.ByteBuffer;

public class FileUploadFinishResponseType {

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
		ByteBuffer buffer = ByteBuffer.allocate(8);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, resultcode);
		} catch (Exception e) // ignored, the array is returned as far as it was filled
		{
		}
    	
    	// Unwritten bytes read as zero, so a caller cannot tell a failed write from real zero
    	// values, and nothing is logged.
    	return buffer.array();		
	}
}
