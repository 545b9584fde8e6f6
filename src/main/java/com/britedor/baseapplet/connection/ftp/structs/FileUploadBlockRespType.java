/*
 * Holds the reply to one uploaded block (signature, block number and result code), and ToArray
 * packs them in that order into a 12-byte array.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileUploadBlockRespType {

	private int magicid = 0;
	private int blocknumber = 0;
	private int resultcode = 0;
	
	public int getMagicid() {
		return magicid;
	}
	public void setMagicid(int magicid) {
		this.magicid = magicid;
	}
	public int getBlocknumber() {
		return blocknumber;
	}
	public void setBlocknumber(int blocknumber) {
		this.blocknumber = blocknumber;
	}
	public int getResultcode() {
		return resultcode;
	}
	public void setResultcode(int resultcode) {
		this.resultcode = resultcode;
	}
	
	public byte[] ToArray()
	{
		// 12 bytes fit the three int fields; this literal must change with any field added to
		// ToArray.
		ByteBuffer buffer = ByteBuffer.allocate(12);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, blocknumber);
			tools.putInt(buffer, resultcode);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileUploadBlockRespType] ToArrayWin - Exception: " + e.getLocalizedMessage());
		}
    	
    	// The whole 12-byte array is returned even after a logged exception, with unwritten slots
    	// still zero.
    	return buffer.array();		
	}
}
