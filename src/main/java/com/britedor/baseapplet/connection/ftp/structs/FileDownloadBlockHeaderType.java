/*
 * Carries the five int fields of a download block header and packs them into a fixed 20-byte
 * array. Callers fill the values through the setters, then ToArray writes them through BufferTools
 * into a fresh ByteBuffer and returns its backing array.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileDownloadBlockHeaderType {

	private int magicid = 0;
	private int blockcrc = 0;
	private int blocknumber = 0;
	private int blocksize = 0;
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
	public int getBlocksize() {
		return blocksize;
	}
	public void setBlocksize(int blocksize) {
		this.blocksize = blocksize;
	}
	public int getBlockcrc() {
		return blockcrc;
	}
	public void setBlockcrc(int blockcrc) {
		this.blockcrc = blockcrc;
	}
	public int getResultcode() {
		return resultcode;
	}
	public void setResultcode(int resultcode) {
		this.resultcode = resultcode;
	}
	
	public byte[] ToArray()
	{
		// 20 bytes fit five int values at four bytes each; ByteBuffer.allocate zero-fills, so any
		// slot not reached before an exception stays zero.
		ByteBuffer buffer = ByteBuffer.allocate(20);
		try
		{
			BufferTools tools = new BufferTools();
			// Wire order is magicid, blocknumber, blocksize, blockcrc, resultcode, which differs
			// from the field declaration order; keep this sequence when adding fields.
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, blocknumber);
			tools.putInt(buffer, blocksize);
			tools.putInt(buffer, blockcrc);
			tools.putInt(buffer, resultcode);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadBlockHeaderType] ToArray - Exception: " + e.getLocalizedMessage());
		}
    	
    	// array() hands back the whole 20-byte backing array even when an exception stopped the
    	// writes early, so the result length never changes.
    	return buffer.array();		
	}
}
