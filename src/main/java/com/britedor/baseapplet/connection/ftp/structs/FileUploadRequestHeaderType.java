/*
 * Builds the header that opens a file upload: file size, path and name lengths, three timestamps
 * split into high and low ints, attribute bits and a request CRC. ToArray packs them into
 * HEADER_SIZE bytes. Unlike the download request header it has no CRC-zeroed variant, so
 * requestcrc is written as last set. Exceptions during packing are dropped without logging.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;

import java.nio.ByteBuffer;

public class FileUploadRequestHeaderType {

	/**
	 * 48 = 8 (filesize) + 4 + 4 (lengths) + 6 × 4 (timestamp halves) + 4 (attributes) + 4
	 * (requestcrc).
	 */
	public static int HEADER_SIZE = 48;
	
	/**
	 * Declared first but written last; ToArray, not the field order, sets the wire layout.
	 */
	private int requestcrc = 0;
	private int fileattributes = 0;
	private long filesize = 0;
	private int filepathsize = 0;
	private int filenamesize = 0;
	private int filecreationtimehigh = 0;
	private int filecreationtimelow = 0;
	private int filelastaccesstimehigh = 0;
	private int filelastaccesstimelow = 0;
	private int filelastwritehigh = 0;
	private int filelastwritelow = 0;
	
	public int getRequestcrc() {
		return requestcrc;
	}
	public void setRequestcrc(int requestcrc) {
		this.requestcrc = requestcrc;
	}
	public int getFileattributes() {
		return fileattributes;
	}
	public void setFileattributes(int fileattributes) {
		this.fileattributes = fileattributes;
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
	public int getFilenamesize() {
		return filenamesize;
	}
	public void setFilenamesize(int filenamesize) {
		this.filenamesize = filenamesize;
	}
	public int getFilecreationtimehigh() {
		return filecreationtimehigh;
	}
	public void setFilecreationtimehigh(int filecreationtimehigh) {
		this.filecreationtimehigh = filecreationtimehigh;
	}
	public int getFilecreationtimelow() {
		return filecreationtimelow;
	}
	public void setFilecreationtimelow(int filecreationtimelow) {
		this.filecreationtimelow = filecreationtimelow;
	}
	public int getFilelastwritehigh() {
		return filelastwritehigh;
	}
	public void setFilelastwritehigh(int filelastwritehigh) {
		this.filelastwritehigh = filelastwritehigh;
	}
	public int getFilelastwritelow() {
		return filelastwritelow;
	}
	public void setFilelastwritelow(int filelastwritelow) {
		this.filelastwritelow = filelastwritelow;
	}
	public int getFilelastaccesstimehigh() {
		return filelastaccesstimehigh;
	}
	public void setFilelastaccesstimehigh(int filelastaccesstimehigh) {
		this.filelastaccesstimehigh = filelastaccesstimehigh;
	}
	public int getFilelastaccesstimelow() {
		return filelastaccesstimelow;
	}
	public void setFilelastaccesstimelow(int filelastaccesstimelow) {
		this.filelastaccesstimelow = filelastaccesstimelow;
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
			// Each timestamp goes high half first, then low, the opposite of
			// FileDownloadRequestResponseType; write time also comes before access time, unlike
			// the field declaration order.
			tools.putInt(buffer, filecreationtimehigh);
			tools.putInt(buffer, filecreationtimelow);
			tools.putInt(buffer, filelastwritehigh);
			tools.putInt(buffer, filelastwritelow);
			tools.putInt(buffer, filelastaccesstimehigh);
			tools.putInt(buffer, filelastaccesstimelow);
			tools.putInt(buffer, fileattributes);
			// requestcrc fills the last four bytes and is written exactly as set, including zero.
			tools.putInt(buffer, requestcrc);
		} catch (Exception e) // ignored, the array is returned as far as it was filled
		{
		}
    	
    	// Returns the full 48-byte array even if a write failed, with unwritten bytes left zero.
    	return buffer.array();			
	}
}
