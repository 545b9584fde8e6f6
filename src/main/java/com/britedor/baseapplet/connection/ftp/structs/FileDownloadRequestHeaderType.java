/*
 * Builds the header that opens a download request: file size, the lengths of the path and the
 * name, and a request CRC. ToArray lays these out in HEADER_SIZE bytes as size, path length, name
 * length, CRC. ToArrayCrcZero writes the same first 16 bytes and zeros the CRC, so its output does
 * not depend on requestcrc.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileDownloadRequestHeaderType {
	
	/**
	 * 24 = 8 (filesize) + 4 + 4 (the two lengths) + 8 (requestcrc).
	 */
	public static int HEADER_SIZE = 24;
	
	private long filesize = 0;
	private int filepathsize = 0;
	private int filenamesize = 0;
	/**
	 * Unlike the CRC fields of the other request types here, this one is a long and takes eight of
	 * the 24 bytes.
	 */
	private long requestcrc = 0;
	
	public int getFilenamesize() {
		return filenamesize;
	}

	public void setFilenamesize(int filenamesize) {
		this.filenamesize = filenamesize;
	}

	public long getFilesize() {
		return filesize;
	}

	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}

	public int getFilepathsize() {
		return filepathsize;
	}

	public void setFilepathsize(int filepathsize) {
		this.filepathsize = filepathsize;
	}
	
	public long getRequestcrc() {
		return requestcrc;
	}

	public void setRequestcrc(long requestcrc) {
		this.requestcrc = requestcrc;
	}
	
	public byte[] ToArray()
	{
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putLong(buffer, filesize);
			tools.putInt(buffer, filepathsize);
			tools.putInt(buffer, filenamesize);
			tools.putLong(buffer, requestcrc);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadRequestHeaderType] ToArray - Exception: " + e.getLocalizedMessage());
		}
    	
    	return buffer.array();		
	}
	
	public byte[] ToArrayCrcZero()
	{
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putLong(buffer, filesize);
			tools.putInt(buffer, filepathsize);
			tools.putInt(buffer, filenamesize);
			// The int literal 0 widens to long, so the CRC slot keeps its eight-byte width and the
			// array stays 24 bytes long.
			tools.putLong(buffer, 0);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadRequestHeaderType] ToArrayCrcZero - Exception: " + e.getLocalizedMessage());
		}
    	
    	return buffer.array();		
	}
}
