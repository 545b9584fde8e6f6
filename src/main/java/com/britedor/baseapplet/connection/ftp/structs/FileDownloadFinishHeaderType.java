/*
 * Holds the signature and request CRC that finish a download, and ToArray packs them into an
 * eight-byte array, magicid first and requestcrc second.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileDownloadFinishHeaderType {
	
	public static int HEADER_SIZE = 8;
	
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
	
	public byte[] ToArray()
	{
		// HEADER_SIZE of 8 fits the two int fields; if a write fails the exception is logged and
		// the full array returns with the unwritten part still zero.
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, requestcrc);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadFinishHeaderType] ToArray - Exception: " + e.getLocalizedMessage());
		}
    	
    	return buffer.array();		
	}
}
