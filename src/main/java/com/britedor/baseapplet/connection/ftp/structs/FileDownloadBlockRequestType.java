/*
 * Describes a request for one block of a file download: a signature, block number, 64-bit start
 * offset, block size and request CRC. ToArray packs them into HEADER_SIZE bytes in the order given
 * by the layout comment. ToArrayCrcZero produces the same layout with the CRC slot written as
 * zero, so its output does not depend on requestcrc.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileDownloadBlockRequestType {

	// 00 00 00 00 SIG
	// 00 00 00 00 FILE BLOK NR
	// 00 00 00 00 00 00 00 00 BLOK START OFFSET
	// 00 00 00 00 BLOK SIZE
	// 00 00 00 00 REQUEST CRC

	public static int HEADER_SIZE = 24;
	
	private int magicid = 0;
	private int fileblocknumber = 0;
	/**
	 * Kept as a long so the offset into the file can go past 2^31 bytes; it fills the eight-byte
	 * slot of the layout.
	 */
	private long blockstart = 0;
	private int requestcrc = 0;
	private int blocksize = 0;
	
	public byte[] ToArray()
	{
		// Zero-filled on allocation, so fields not written before an exception read as zero in the
		// returned array.
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, fileblocknumber);
			tools.putLong(buffer, blockstart);
			// blocksize goes before requestcrc, following the layout comment rather than the order
			// the fields are declared in.
			tools.putInt(buffer, blocksize);
			tools.putInt(buffer, requestcrc);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadBlockRequestType] ToArray - Exception: " + e.getLocalizedMessage());
		}
    	
    	return buffer.array();		
	}
	
	public byte[] ToArrayCrcZero()
	{
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, fileblocknumber);
			tools.putLong(buffer, blockstart);
			tools.putInt(buffer, blocksize);
			// The CRC is the last four bytes; writing 0 here leaves the first 20 bytes identical
			// to ToArray's output.
			tools.putInt(buffer, 0);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadBlockRequestType] ToArrayCrcZero - Exception: " + e.getLocalizedMessage());
		}
    	
    	return buffer.array();		
	}
	
	public int getBlocksize() {
		return blocksize;
	}


	public void setBlocksize(int blocksize) {
		this.blocksize = blocksize;
	}


	public int getMagicid() {
		return magicid;
	}


	public void setMagicid(int magicid) {
		this.magicid = magicid;
	}


	public int getFileblocknumber() {
		return fileblocknumber;
	}


	public void setFileblocknumber(int fileblocknumber) {
		this.fileblocknumber = fileblocknumber;
	}


	public long getBlockstart() {
		return blockstart;
	}


	public void setBlockstart(long blockstart) {
		this.blockstart = blockstart;
	}


	public int getRequestcrc() {
		return requestcrc;
	}


	public void setRequestcrc(int requestcrc) {
		this.requestcrc = requestcrc;
	}
}
