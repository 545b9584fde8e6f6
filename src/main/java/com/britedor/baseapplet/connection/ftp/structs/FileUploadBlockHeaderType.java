/*
 * Describes one block of a file upload: signature, block number, 64-bit start offset, block size,
 * block CRC, two flags and a packet CRC. ToArrayWin writes them in that order through BufferTools
 * into a buffer of HEADER_SIZE_WIN bytes and returns its backing array, logging any exception.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileUploadBlockHeaderType {

	public static int HEADER_SIZE = 32;
	/**
	 * The ints and the offset take 4 + 4 + 8 + 4 + 4 + 4 = 28 bytes, and the other two of the 30
	 * go to the overwrite and ackblock flags.
	 */
	public static int HEADER_SIZE_WIN = 30;

	private int magicid = 0;
	private int fileblock = 0;
	private long blockstart = 0;
	private int blocksize = 0;
	private int blockcrc = 0;
	/**
	 * Boxed Booleans that start false; ToArrayWin passes them to putBoolean.
	 */
	private Boolean overwrite = false;
	private Boolean ackblock = false;
	private int packetcrc = 0;
	
	public int getMagicid() {
		return magicid;
	}
	public void setMagicid(int magicid) {
		this.magicid = magicid;
	}
	public int getFileblock() {
		return fileblock;
	}
	public void setFileblock(int fileblock) {
		this.fileblock = fileblock;
	}
	public long getBlockstart() {
		return blockstart;
	}
	public void setBlockstart(long blockstart) {
		this.blockstart = blockstart;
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
	
	public int getPacketcrc() {
		return packetcrc;
	}
	public void setPacketcrc(int packetcrc) {
		this.packetcrc = packetcrc;
	}
	
	public Boolean getOverwrite() {
		return overwrite;
	}
	public void setOverwrite(Boolean overwrite) {
		this.overwrite = overwrite;
	}
	public Boolean getAckblock() {
		return ackblock;
	}
	public void setAckblock(Boolean ackblock) {
		this.ackblock = ackblock;
	}
	
	public byte[] ToArrayWin()
	{
		// Zero-filled on allocation; on an exception the message is logged and the full 30-byte
		// array still returns, with unwritten bytes zero.
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE_WIN);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			tools.putInt(buffer, fileblock);
			tools.putLong(buffer, blockstart);
			tools.putInt(buffer, blocksize);
			tools.putInt(buffer, blockcrc);
			// The two flags sit between blockcrc and packetcrc, so packetcrc is the last field of
			// the header.
			tools.putBoolean(buffer, overwrite);
			tools.putBoolean(buffer, ackblock);
			tools.putInt(buffer, packetcrc);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileUploadBlockHeaderType] ToArrayWin - Exception: " + e.getLocalizedMessage());
		}

    	return buffer.array();
	}
}
