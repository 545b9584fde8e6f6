package com.britedor.baseapplet.connection.modules;

import com.britedor.baseapplet.Applet;
import com.britedor.baseapplet.connection.BAGWTCPCom;
import com.britedor.baseapplet.connection.structs.PacketDecoded;
import com.britedor.baseapplet.connection.threads.TCPWriter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FtpProcessor {
    public static final int FTP_OK = 0;
    public static final int FTP_GENERIC_ERROR = 1;
    public static final int FTP_REQUEST_INVALID = 2;
    public static final int FTP_REQUEST_BAD_CRC = 3;
    public static final int FTP_REMOTE_FILE_OPEN_FAILED = 4;
    public static final int FTP_EXCEPTION_PROCESSING_REQUEST = 5;
    public static final int FTP_REMOTE_FILE_READ_ERROR = 6;
    public static final int FTP_REMOTE_FILE_NOT_FOUND = 7;
    public static final int FTP_REMOTE_FILE_CLOSE_FAILED = 8;
    public HashMap<String, String> drivers = new HashMap<>();
    public List<File> currentMediaFiles;

    public FtpProcessor(BAGWTCPCom conn, TCPWriter writer) { }
    public void RoutePacket(PacketDecoded decodedPck) { }
    public String listOfDrives(Applet applet, boolean b) { return ""; }
}
