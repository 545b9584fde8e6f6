/*
 * Holds the file-transfer permission settings as plain strings that are stored and returned
 * unchanged, with no parsing or validation. Each field starts as an empty string rather than null.
 */
package com.britedor.baseapplet.connection.structs;

public class FileTransferOptions {
    /**
     * The values are kept as text, so callers must compare them as strings to decide whether a
     * permission is enabled.
     */
    private String FileTransferAllowed="";
    private String ReadAndWrite="";
    private String ReadOnly="";
    private String LockInHome="";
    private String HomeFolder="";
    private String CreateFileShare="";

    public String getFileTransferAllowed() {
        return FileTransferAllowed;
    }

    public void setFileTransferAllowed(String fileTransferAllowed) {
        FileTransferAllowed = fileTransferAllowed;
    }

    public String getReadOnly() {
        return ReadOnly;
    }

    public void setReadOnly(String readOnly) {
        ReadOnly = readOnly;
    }

    public String getReadAndWrite() {
        return ReadAndWrite;
    }

    public void setReadAndWrite(String readAndWrite) {
        ReadAndWrite = readAndWrite;
    }

    public String getLockInHome() {
        return LockInHome;
    }

    public void setLockInHome(String lockInHome) {
        LockInHome = lockInHome;
    }

    public String getHomeFolder() {
        return HomeFolder;
    }

    public void setHomeFolder(String homeFolder) {
        HomeFolder = homeFolder;
    }

    public String getCreateFileShare() {
        return CreateFileShare;
    }

    public void setCreateFileShare(String createFileShare) {
        CreateFileShare = createFileShare;
    }
}
