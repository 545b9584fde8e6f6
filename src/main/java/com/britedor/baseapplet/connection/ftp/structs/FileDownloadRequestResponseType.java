/*
 * Holds the reply to a download request: a signature, whether the file exists, its size, three
 * timestamps each split into high and low ints, attribute bits and a result code. ToArray packs
 * these into a 48-byte array. The existence flag becomes an int 1 or 0, and each timestamp is
 * written low half first, then high half.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileDownloadRequestResponseType {

	private int magicid = 0;
	/**
	 * A boxed Boolean: if it is set to null, the unboxing in ToArray throws, the exception is
	 * logged, and only magicid is in the returned array, with the rest zero.
	 */
	private Boolean fileexists = false; //00 00 00 00 \ 01 00 00 00
	private long filesize = 0;
	private int filecreationtimeHigh = 0;
	private int filecreationtimeLow = 0;
	private int filelastwritetimeHigh = 0;
	private int filelastwritetimeLow = 0;
	private int filelastaccesstimeHigh = 0;
	private int filelastaccesstimeLow = 0;
	private int fileattributes = 0;
	private int resultcode = 0;
	
	public int getMagicid() {
		return magicid;
	}
	public void setMagicid(int magicid) {
		this.magicid = magicid;
	}
	public Boolean getFileexists() {
		return fileexists;
	}
	public void setFileexists(Boolean fileexists) {
		this.fileexists = fileexists;
	}
	public long getFilesize() {
		return filesize;
	}
	public void setFilesize(long filesize) {
		this.filesize = filesize;
	}
	public int getFilecreationtimeHigh() {
		return filecreationtimeHigh;
	}
	public void setFilecreationtimeHigh(int filecreationtimeHigh) {
		this.filecreationtimeHigh = filecreationtimeHigh;
	}
	public int getFilecreationtimeLow() {
		return filecreationtimeLow;
	}
	public void setFilecreationtimeLow(int filecreationtimeLow) {
		this.filecreationtimeLow = filecreationtimeLow;
	}
	public int getFilelastwritetimeHigh() {
		return filelastwritetimeHigh;
	}
	public void setFilelastwritetimeHigh(int filelastwritetimeHigh) {
		this.filelastwritetimeHigh = filelastwritetimeHigh;
	}
	public int getFilelastwritetimeLow() {
		return filelastwritetimeLow;
	}
	public void setFilelastwritetimeLow(int filelastwritetimeLow) {
		this.filelastwritetimeLow = filelastwritetimeLow;
	}
	public int getFilelastaccesstimeHigh() {
		return filelastaccesstimeHigh;
	}
	public void setFilelastaccesstimeHigh(int filelastaccesstimeHigh) {
		this.filelastaccesstimeHigh = filelastaccesstimeHigh;
	}
	public int getFilelastaccesstimeLow() {
		return filelastaccesstimeLow;
	}
	public void setFilelastaccesstimeLow(int filelastaccesstimeLow) {
		this.filelastaccesstimeLow = filelastaccesstimeLow;
	}
	public int getFileattributes() {
		return fileattributes;
	}
	public void setFileattributes(int fileattributes) {
		this.fileattributes = fileattributes;
	}
	public int getResultcode() {
		return resultcode;
	}
	public void setResultcode(int resultcode) {
		this.resultcode = resultcode;
	}
	
	public byte[] ToArray()
	{
		// 48 = 4 (magicid) + 4 (exists flag) + 8 (filesize) + 6 × 4 (timestamp halves) + 4
		// (attributes) + 4 (resultcode).
		ByteBuffer buffer = ByteBuffer.allocate(48);
		try
		{
			BufferTools tools = new BufferTools();
			tools.putInt(buffer, magicid);
			// The flag takes a full int slot, so filesize starts eight bytes in; true writes 1 and
			// false writes 0.
			if (fileexists)
			{
				tools.putInt(buffer, 1);
			} else
			{
				tools.putInt(buffer, 0);
			}
			tools.putLong(buffer, filesize);
			// For all three timestamps the low half comes before the high half, the reverse of the
			// high-first order used by FileUploadRequestHeaderType.
			tools.putInt(buffer, filecreationtimeLow);
			tools.putInt(buffer, filecreationtimeHigh);
			tools.putInt(buffer, filelastwritetimeLow);
			tools.putInt(buffer, filelastwritetimeHigh);
			tools.putInt(buffer, filelastaccesstimeLow);
			tools.putInt(buffer, filelastaccesstimeHigh);
			tools.putInt(buffer, fileattributes);
			tools.putInt(buffer, resultcode);
		} catch (Exception e) // whatever, bad stuff buffer, so we log and return the array
		{
			BALog.WriteToLog("[FileDownloadRequestResponseType] ToArray - Exception: " + e.getLocalizedMessage());
		}
    	
    	// The full 48-byte array is returned whether or not every field was written.
    	return buffer.array();		
	}
}
