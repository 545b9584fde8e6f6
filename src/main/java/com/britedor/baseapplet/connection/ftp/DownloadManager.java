/*
 * Serves file downloads over a three-step request protocol handled through FtpProcessor. An
 * initialize packet names a file and gets back its existence, size and times plus a fresh magic
 * id; block packets each ask for a byte range read from a buffered stream; a finish packet closes
 * that stream. Each request is parsed from PacketDecoded content with BufferTools, checked for
 * exact length and for a MyCRC32 checksum computed with the CRC field zeroed, and answered by
 * filling a response header that the caller fetches through a getter. The resolved path, magic id,
 * open stream and read position persist between calls, so initialize must come before blocks.
 */
package com.britedor.baseapplet.connection.ftp;

import com.britedor.baseapplet.connection.encryption.MyCRC32;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadBlockHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadBlockRequestType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadFinishHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadFinishResponseType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadRequestHeaderType;
import com.britedor.baseapplet.connection.ftp.structs.FileDownloadRequestResponseType;
import com.britedor.baseapplet.connection.modules.FtpProcessor;
import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.utils.Utils;
import com.britedor.utils.BALog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

public class DownloadManager {
	/**
	 * Resolved path of the file named by the last initialize request; every block request checks
	 * and reads this path.
	 */
	private String FullName = "";
	private Boolean processed;
	private FileDownloadRequestHeaderType ReqHeader;
	private FileDownloadRequestResponseType RespHeader;
	private FileDownloadBlockRequestType BlockReqHeader;
	private FileDownloadBlockHeaderType BlockRespHeader;
	private FileDownloadFinishHeaderType DownloadFinishHeader;
	private FileDownloadFinishResponseType DownloadFinishResponse;
	private File file_being_downloaded;
	/**
	 * Offset just past the last byte read on the open stream; reset to 0 whenever the stream
	 * closes, which matches where a newly opened stream starts.
	 */
	private int current_position;
	private Boolean fileOpen;
	private FileInputStream fileinputstream;
	private BufferedInputStream bis;
	/**
	 * Bytes of the last block read, sized per request; handed out through getBlockRead and covered
	 * by the block CRC.
	 */
	private byte[] blockRead;
	private int actual_state;
	/**
	 * Id generated by each initialize request that passes its CRC check, and copied into later
	 * block and finish responses.
	 */
	private int magicid;
	private final FtpProcessor ftpProcessor;
	
	/**
	 * Builds empty request and response holders so the getters return objects before any packet
	 * arrives; BlockRespHeader stays null until the first block request.
	 */
	public DownloadManager (FtpProcessor ftpProcessor)
	{
		current_position = 0;
		fileOpen = false;
		this.blockRead = null;
		this.ftpProcessor=ftpProcessor;
		this.processed = false;
		this.RespHeader = new FileDownloadRequestResponseType();
		this.ReqHeader = new FileDownloadRequestHeaderType();
		this.BlockReqHeader = new FileDownloadBlockRequestType();
		this.DownloadFinishResponse = new FileDownloadFinishResponseType();
		this.DownloadFinishHeader = new FileDownloadFinishHeaderType();
	}

	public FileDownloadRequestHeaderType getReqHeader() {
		return ReqHeader;
	}

	public void setReqHeader(FileDownloadRequestHeaderType reqHeader) {
		ReqHeader = reqHeader;
	}

	/**
	 * ProcessFileInitialize replaces this object, so callers must fetch it after that call rather
	 * than keep a reference from before.
	 */
	public FileDownloadRequestResponseType getRespHeader() {
		return RespHeader;
	}

	public void setRespHeader(FileDownloadRequestResponseType respHeader) {
		RespHeader = respHeader;
	}

	/**
	 * Parses a download request, resolves where the named file lives and fills RespHeader. Returns
	 * false only when the length check fails or an exception occurs before it; otherwise it
	 * returns true even when RespHeader carries an error code such as a bad CRC.
	 */
	public boolean ProcessFileInitialize(PacketDecoded packetDecoded) {

		CloseFile(); // the stream of an earlier download that was not finished
		ReqHeader = new FileDownloadRequestHeaderType();
		RespHeader = new FileDownloadRequestResponseType();

		// Starts as a generic error, so any path that sets no other code keeps it, including the
		// missing-file return below.
		RespHeader.setResultcode(FtpProcessor.FTP_GENERIC_ERROR);
		// Exceptions before the header has been validated are reported as failure
		boolean headerRead = false;
		try {

			ByteBuffer buffer = ByteBuffer.wrap(packetDecoded.content);

			BufferTools bt = new BufferTools();
			ReqHeader.setFilesize(BufferTools.readLongFromByteBuffer(buffer));
			ReqHeader.setFilepathsize(bt.readIntFromByteBuffer(buffer));
			ReqHeader.setFilenamesize(bt.readIntFromByteBuffer(buffer));
			ReqHeader.setRequestcrc(BufferTools.readLongFromByteBuffer(buffer));
			
			//Alternate CRC
			ByteBuffer crcBytes = ByteBuffer.wrap(ByteBuffer.allocate(8).putLong(ReqHeader.getRequestcrc()).array());
			crcBytes.getInt(); //As the most significant 4bytes isn't use, skip this.
			// The low four bytes of the CRC field serve as a second accepted form of the checksum,
			// compared below after widening this int to long.
			int lsb = crcBytes.getInt();

			// The packet must hold exactly the fixed header plus the two variable-length UTF-16
			// strings, path first and then name.
			long validDataPacketLenght = FileDownloadRequestHeaderType.HEADER_SIZE + ReqHeader.getFilepathsize() + ReqHeader.getFilenamesize();
			BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - Expected Size: "+validDataPacketLenght+ " PacketLenght: "+packetDecoded.content.length);
			
				if (validDataPacketLenght != packetDecoded.content.length) { //Invalid packet lenght size
					BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - Invalid Packet size");
                    RespHeader.setResultcode(FtpProcessor.FTP_REQUEST_INVALID);
                    return false;
                }
				// From here on, an exception still makes the method return true, with
				// FTP_EXCEPTION_PROCESSING_REQUEST as the result code.
				headerRead = true;

				MyCRC32 crc = new MyCRC32(); // Verify CRC Code
				long crcfromPacket = ReqHeader.getRequestcrc();
				// The checksum covers the header rebuilt with its CRC field set to 0, followed by
				// the raw path and name bytes copied unchanged from the packet.
				ReqHeader.setRequestcrc(0);

				byte[] crcData = new byte[packetDecoded.content.length];
				System.arraycopy(ReqHeader.ToArrayCrcZero(), 0, crcData, 0,
						FileDownloadRequestHeaderType.HEADER_SIZE);
				System.arraycopy(packetDecoded.content, FileDownloadRequestHeaderType.HEADER_SIZE,
						crcData, FileDownloadRequestHeaderType.HEADER_SIZE, ReqHeader.getFilepathsize()+ReqHeader.getFilenamesize()); // FilePath
																				//+FileName

				long crccal = crc.doCRC32_Johnny(crcData);

				// A request passes when the computed CRC equals either the whole 64-bit field or
				// its low 32 bits; it is rejected only when both differ.
				if (crcfromPacket != crccal && lsb != crccal) // Bad crc ?
				{
					BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - BAD CRC");
                    RespHeader.setResultcode(FtpProcessor.FTP_REQUEST_BAD_CRC);
				}
				else
				{
                    byte[] packetFilePath = new byte[ReqHeader.getFilepathsize()];
                    System.arraycopy(packetDecoded.content, FileDownloadRequestHeaderType.HEADER_SIZE, packetFilePath, 0, packetFilePath.length);

                    // Example: a 10-byte path field decodes to the five chars C:\m plus a
                    // terminating NUL; dropping the last char and turning backslashes into slashes
                    // gives C:/m.
                    String filePath = new String(packetFilePath, "UTF-16LE");
                    filePath = filePath.substring(0, filePath.length()-1).replace("\\","/"); //remove null character
                    BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - FilePath: "+filePath);

                    byte[] packetFileName = new byte[ReqHeader.getFilenamesize()];
                    System.arraycopy(packetDecoded.content, FileDownloadRequestHeaderType.HEADER_SIZE + ReqHeader.getFilepathsize(), packetFileName, 0, packetFileName.length);

                    String fileName = new String(packetFileName, "UTF-16LE");
                    fileName = fileName.substring(0, fileName.length()-1); //remove null character
                    BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - FileName: "+fileName);

                    // A new id for every request that passes the CRC check; later block and finish
                    // responses echo it.
                    magicid = FileUtils.GenerateMagicId();
                    RespHeader.setMagicid(magicid);
                    
                    // The text before the first slash is treated as a drive key; if drivePaths
                    // maps it, that prefix is replaced by the configured path, so a key C: mapped
                    // to a folder turns C:/m into that folder followed by /m.
                    int filepathseparator = filePath.indexOf("/");
                    if(ftpProcessor.drivePaths.containsKey(filePath.substring(0,filepathseparator))) { //Check custom configured drives FIRST
                        filePath = filePath.replace(filePath.substring(0,filepathseparator),ftpProcessor.drivePaths.get(filePath.substring(0,filepathseparator)));
                    }
                    else if (ftpProcessor.currentMediaFiles!=null) { //Check known files, match against filename
                    	// Otherwise the directory is taken from a known media file whose name
                    	// equals the requested name; with several matches, the last one in the
                    	// list wins.
                    	for(File file: ftpProcessor.currentMediaFiles){
                    		if(file.getName().equals(fileName)) {
                            	filePath = file.getParentFile().getPath(); //Save Path
                    		}
                    	}
                        
                    }

                    // Stored for the block requests, which look up the file by this name.
                    FullName = filePath + "/" + fileName;
                    RespHeader.setFileexists(FileOperation.FileExists(FullName));

                    // A missing file returns true with zeroed fields and fileexists false, while
                    // the result code stays FTP_GENERIC_ERROR.
                    if (RespHeader.getFileexists() == false) {
                        RespHeader.setFilesize(0);
                        RespHeader.setFilecreationtimeHigh(0);
                        RespHeader.setFilecreationtimeLow(0);
                        RespHeader.setFilelastaccesstimeHigh(0);
                        RespHeader.setFilelastaccesstimeLow(0);
                        RespHeader.setFilelastwritetimeHigh(0);
                        RespHeader.setFilelastwritetimeLow(0);
                        RespHeader.setFileattributes(0);
                        return true;
                    }

                    BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Ready to get file attributes");

                    File attrs = FileUtils.getFileProperties(FullName);
                    if (attrs != null){
                        RespHeader.setFilesize( attrs.length());

                        // All three FILETIME pairs come from the last-modified time; index 1 holds
                        // the high word and index 0 the low word.
                        int[] high_low_fileTime = Utils.ConvertDateToFILETIME(new Date(attrs.lastModified()));
                        RespHeader.setFilecreationtimeHigh(high_low_fileTime[1]);
                        RespHeader.setFilecreationtimeLow(high_low_fileTime[0]);
                        RespHeader.setFilelastaccesstimeHigh(high_low_fileTime[1]);
                        RespHeader.setFilelastaccesstimeLow(high_low_fileTime[0]);
                        RespHeader.setFilelastwritetimeHigh(high_low_fileTime[1]);
                        RespHeader.setFilelastwritetimeLow(high_low_fileTime[0]);

                        RespHeader.setResultcode(FtpProcessor.FTP_OK);
                        BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - Done");
                        // A new download starts at offset 0; the stream itself is opened by the
                        // first block request.
                        current_position = 0;
                    }
                    else{
                        // Properties could not be read: times are zeroed and the open-failed code
                        // is set, while the method still returns true.
                        RespHeader.setFilecreationtimeHigh(0);
                        RespHeader.setFilecreationtimeLow(0);
                        RespHeader.setFilelastaccesstimeHigh(0);
                        RespHeader.setFilelastaccesstimeLow(0);
                        RespHeader.setFilelastwritetimeHigh(0);
                        RespHeader.setFilelastwritetimeLow(0);
                        RespHeader.setFileattributes(0);

                        RespHeader.setResultcode(FtpProcessor.FTP_REMOTE_FILE_OPEN_FAILED);
                        BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - Done - OpenFailed");
                    }
                }
            } catch (Exception ex) { //Catch Exception
				BALog.WriteToLog("[DownloadManager] ProcessFileInitialize - Exception: "+ex.getLocalizedMessage());
				RespHeader.setResultcode(FtpProcessor.FTP_EXCEPTION_PROCESSING_REQUEST);
				return headerRead;
			}
			return true;
	}
	
    /**
     * Reads one requested byte range of the file resolved by ProcessFileInitialize into blockRead
     * and fills BlockRespHeader. Returns true only when the block was read; every failure leaves
     * its reason in the result code and returns false.
     */
    public boolean ProcessFileBlock(PacketDecoded packetDecoded) {
        int blockSizeRead = 0;
        boolean fileOk = false;

        // A fresh response for each request, so a caller never sees fields left over from an
        // earlier block.
        BlockRespHeader = new FileDownloadBlockHeaderType();

        try {

            // The block request has a fixed size; any other length is answered with
            // FTP_REQUEST_INVALID.
            if(packetDecoded.content.length == FileDownloadBlockRequestType.HEADER_SIZE) {

            	ByteBuffer buffer = ByteBuffer.wrap(packetDecoded.content);

            	BufferTools bt = new BufferTools();
            	
            	BlockReqHeader.setMagicid(bt.readIntFromByteBuffer(buffer));
            	BlockReqHeader.setFileblocknumber(bt.readIntFromByteBuffer(buffer));
            	BlockReqHeader.setBlockstart(BufferTools.readLongFromByteBuffer(buffer));
            	BlockReqHeader.setBlocksize(bt.readIntFromByteBuffer(buffer));
            	//Calculate CRC
            	BlockReqHeader.setRequestcrc(bt.readIntFromByteBuffer(buffer));

                MyCRC32 crc = new MyCRC32();
                long crcPacket = BlockReqHeader.getRequestcrc();
                BlockReqHeader.setRequestcrc(0); //clear CRC

                // As with the other requests, the CRC covers the request rebuilt with its CRC
                // field zeroed.
                long crcCal = crc.doCRC32_Johnny(BlockReqHeader.ToArray());

                if (crcPacket != crcCal) {
                    BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Bad CRC");
                    BlockRespHeader.setResultcode(FtpProcessor.FTP_REQUEST_BAD_CRC);
                }
                else{ //Packet OK - Process command

                    // Defaults before the read: size and CRC 0 and a generic error, which stay in
                    // place if any step below fails.
                    BlockRespHeader.setMagicid(magicid);
                    BlockRespHeader.setBlocknumber(BlockReqHeader.getFileblocknumber());
                    BlockRespHeader.setBlocksize(0);
                    BlockRespHeader.setBlockcrc(0);
                    BlockRespHeader.setResultcode(FtpProcessor.FTP_GENERIC_ERROR);

                    if (FileOperation.FileExists(FullName)) {

                        boolean opened = true;
                        // Example: after the block at 0 of size 1000, current_position is 1000. A
                        // request starting at 1000 reuses the stream, while a repeated request at
                        // 0 closes it, so the reopened stream starts again at 0.
                        if (fileOpen && BlockReqHeader.getBlockstart() != current_position) {
                            CloseFileStream(); // not the next block (one asked again): read it from a new stream
                        }
                        // The file is opened on the first block, after a reposition, after a read
                        // error, or after the stream closed at the end of the file.
                        if (fileOpen == false && !OpenFile(FullName)) {
                            BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Cannot open file");
                            opened = false;
                        }

                        if (opened) {

                            try {
                                blockSizeRead = ReadBlock(BlockReqHeader);
                                fileOk = true;
                            } catch (Exception ex) {
                                BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Read block Exception: "+ex.getLocalizedMessage());
                                fileOk = false;
                                CloseFileStream(); // its position is unknown now
                            }
                            
                                if (fileOk) {

                                    BlockRespHeader
                                            .setBlocksize(blockSizeRead);
                                    // The block CRC covers the whole blockRead array, whose length
                                    // equals the count that ReadBlock returned.
                                    int crcblock = crc.doCRC32_Johnny(blockRead);
                                    BlockRespHeader.setBlockcrc(crcblock);
                                    BlockRespHeader.setResultcode(FtpProcessor.FTP_OK);

                                    // The stream closes once the requested range ends exactly at
                                    // the file length. A last request reaching past it, such as
                                    // start 2000 and size 1000 on a 2500-byte file, leaves the
                                    // stream open until a reposition, a new initialize or the
                                    // finish request.
                                    if(BlockReqHeader.getBlockstart() + BlockReqHeader.getBlocksize() == file_being_downloaded.length()) {
                                        if(CloseFileStream()) {
                                            BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Stream closed successfully");
                                        } else {
                                            BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Stream NOT closed");
                                        }
                                    }

                                    return true;

                                } else {
                                    BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Read failed");
                                    BlockRespHeader.setResultcode(FtpProcessor.FTP_REMOTE_FILE_READ_ERROR);
                                }

                        } else {
                            BALog.WriteToLog("[DownloadManager] ProcessFileBlock - File not OK");
                            BlockRespHeader.setResultcode(FtpProcessor.FTP_REMOTE_FILE_READ_ERROR);
                        }
                    } else {
                    	BALog.WriteToLog("[DownloadManager] ProcessFileBlock - File not exists");
                        BlockRespHeader.setResultcode(FtpProcessor.FTP_REMOTE_FILE_NOT_FOUND);
                    }
                }
            } else { //Invalid Packet size
            	BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Invalid packet size");
                BlockRespHeader.setResultcode(FtpProcessor.FTP_REQUEST_INVALID);
            }

        } catch (Exception ex) { //Catch Exception
        	// An exception here returns false with whatever result code had been set before it.
        	BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Exception: "+ex.getLocalizedMessage());
        }

        return false;
    }

	/**
	 * Handles the finish packet by checking its length and CRC, then closing the stream and
	 * resetting file state. Returns true whenever the CRC matches, even if closing fails; the
	 * outcome is reported in DownloadFinishResponse.
	 */
	public Boolean ProcessFileFinalize(PacketDecoded packetDecoded) {
		Boolean res = false;

		try {

			// The magic id is reported as 0 unless the CRC check passes.
			DownloadFinishResponse.setMagicid(0);
			if (packetDecoded.content.length != FileDownloadFinishHeaderType.HEADER_SIZE)
			{
		        BALog.WriteToLog("[DownloadManager] ProcessFileBlock - Invalid packet size");
		        DownloadFinishResponse.setResultcode(FtpProcessor.FTP_REQUEST_INVALID);

			}
			else //Process Command
			{
	            ByteBuffer buffer = ByteBuffer.wrap(packetDecoded.content);

	            BufferTools bt = new BufferTools();

                DownloadFinishHeader.setMagicid(bt.readIntFromByteBuffer(buffer));
                DownloadFinishHeader.setRequestcrc(bt.readIntFromByteBuffer(buffer));

                MyCRC32 crc = new MyCRC32();
                long crcPacket = DownloadFinishHeader.getRequestcrc();
                DownloadFinishHeader.setRequestcrc(0);

                // Same check as the other requests: the CRC of the header with its CRC field
                // zeroed.
                long crccal = crc.doCRC32_Johnny(DownloadFinishHeader.ToArray());

	            if (crcPacket == crccal){
	                res = true;
	                DownloadFinishResponse.setMagicid(magicid);

	                if(CloseFile()) {
	                    DownloadFinishResponse.setResultcode(FtpProcessor.FTP_OK);
	                }
	                else{
	                    DownloadFinishResponse.setResultcode(FtpProcessor.FTP_REMOTE_FILE_CLOSE_FAILED);
	                }
	            }
	            else{
	                DownloadFinishResponse.setResultcode(FtpProcessor.FTP_REQUEST_BAD_CRC);
	            }

			}
						
		} catch (Exception ex) { //Catch Exception
			BALog.WriteToLog("[DownloadManager] ProcessFileFinalize - Exception: "+ex.getLocalizedMessage());			
		}

		return res;
	}
			
	
	public int getActual_state() {
		return actual_state;
	}

	public void setActual_state(int actual_state) {
		this.actual_state = actual_state;
	}

	/**
	 * processed and actual_state are only stored and returned here; no other method in this class
	 * reads them.
	 */
	public boolean getProcessed() {
		return processed;
	}

	public void setProcessed(Boolean processed) {
		this.processed = processed;
	}


	
	/**
	 * Opens the file with a buffered stream positioned at 0. fileOpen becomes true only after both
	 * streams are built, so on failure it stays false and ProcessFileBlock reports a read error.
	 */
	public boolean OpenFile(String path) {

        try {
			file_being_downloaded = new File(path);
			fileinputstream = new FileInputStream(file_being_downloaded);
			bis = new BufferedInputStream(fileinputstream);
			fileOpen = true;

        } catch (Exception ex) {
			BALog.WriteToLog("[DownloadManager] OpenFile - Exception: "+ex.getLocalizedMessage());
			return false;
		}
		return true;
	}

	/**
	 * Fills blockRead with the requested range, returns its length and moves current_position just
	 * past it. ProcessFileBlock ensures the start equals current_position on an open stream, or
	 * that the stream is fresh at 0, so skip moves either 0 bytes or the full start offset.
	 */
	public int ReadBlock(FileDownloadBlockRequestType req) throws IOException {
		int read = 0;

        // A block size of at least the file length means the whole file is read as one block, from
        // where the stream stands.
        if(req.getBlocksize() >= file_being_downloaded.length()){                    	
            blockRead = new byte[(int)file_being_downloaded.length()];                  //Initialize blockRead byte[] size to be the same file size.
            try {
    			bis.read(blockRead);
    			read = (int)file_being_downloaded.length();
            } catch(Exception ex) {
            	 BALog.WriteToLog("[DownloadManager] ReadBlock - Read - Exception: "+ex.getLocalizedMessage());
            	 throw ex;
    		} 
        } else {
            // Example with a 2500-byte file and blocks of 1000: starts 0 and 1000 end before 2500
            // and read full blocks here, while start 2000 would end at 3000, so the last branch
            // reads 2500 minus 2000, which is 500 bytes.
            if(req.getBlockstart() + req.getBlocksize() < file_being_downloaded.length()){ //If next Read will not reach end of file.
                blockRead = new byte[req.getBlocksize()];
                try {        				
    					bis.skip(req.getBlockstart() - current_position);
    	            	bis.read(blockRead);
    	            	read = req.getBlocksize();                                    	                                                        
            	} catch(Exception ex) {
            		 BALog.WriteToLog("[DownloadManager] ReadBlock - Skip/Read1 - Exception: "+ex.getLocalizedMessage());
            		 throw ex;
    			}
            } else { //If next Read will reach end of file       	
                blockRead = new byte[(int)(file_being_downloaded.length() - req.getBlockstart())];  //Initialize blockRead byte[] size to be the difference between filesize and the point where read started at.
                try {
                	bis.skip(req.getBlockstart() - current_position);
                	bis.read(blockRead);                                    		
                	read = (int)(file_being_downloaded.length() - req.getBlockstart());
    			} catch(Exception ex) {
    				ex.printStackTrace();
    				 BALog.WriteToLog("[DownloadManager] ReadBlock - Skip/Read - Exception: "+ex.getLocalizedMessage());
    				 throw ex;
    			}
            }
        }
        // The next expected start; ProcessFileBlock compares it with the following request to
        // decide whether the stream can be reused.
        current_position = (int) (req.getBlockstart() + read); //Update position of file
		return read;
	}
	
	
	/**
	 * Closes both streams and resets the position to 0, where a reopened stream starts; callers
	 * here invoke it only while a stream is open, whereas CloseFile checks fileOpen first.
	 */
	public boolean CloseFileStream() {
            try {
            	fileinputstream.close();
				bis.close();
				file_being_downloaded = null;
	            current_position = 0;
	            fileOpen = false;
			} catch (IOException ex) {
				BALog.WriteToLog("[DownloadManager] CloseFileStream - Exception: "+ex.getLocalizedMessage());
				return false;
			}
			return true;
	}

	/**
	 * Resets the download state, closing the streams only when fileOpen is set, so it may be
	 * called with nothing open; it runs before each new initialize and on finish.
	 */
	public boolean CloseFile() {
		try {
			if (fileOpen) {
				fileinputstream.close();
				bis.close();
			}
			file_being_downloaded = null;
			current_position = 0;
			fileOpen = false;
		} catch (Exception ex) {
			BALog.WriteToLog("[DownloadManager] CloseFile - Exception: "+ex.getLocalizedMessage());
			return false;
		}
		return true;
	}

	/**
	 * The bytes of the last block read, to be sent along with BlockRespHeader.
	 */
	public byte[] getBlockRead() {
		return blockRead;
	}

	/**
	 * Null until the first block request; replaced by each new one.
	 */
	public FileDownloadBlockHeaderType getBlockRespHeader() {
		return BlockRespHeader;
	}
	
	public FileDownloadFinishResponseType getDownloadFinishResponse() {
		return DownloadFinishResponse;
	}

	public void setDownloadFinishResponse(
			FileDownloadFinishResponseType downloadFinishResponse) {
		DownloadFinishResponse = downloadFinishResponse;
	}
}
