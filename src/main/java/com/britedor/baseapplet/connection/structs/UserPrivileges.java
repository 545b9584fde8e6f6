/*
 * Plain record of one user account's settings: identity strings, account state flags, an
 * expiration date, and two nested option objects for remote desktop and file transfer. Every field
 * is reached only through its getter and setter, which store and return values as given, with no
 * validation or copying.
 */
package com.britedor.baseapplet.connection.structs;

import java.util.Calendar;

public class UserPrivileges {

    /**
     * Primitive, unlike the other flags, so it starts false; setManageusers_allowed unboxes its
     * Boolean argument and throws NullPointerException on null, while the getter boxes the value.
     */
    private boolean manageusers_allowed;
    private String username = "";
    private String password = "";
    private String fullname = "";
    /**
     * These Boolean flags start null rather than false, so their getters return null until they
     * are set; unboxing such a result, as in an if test, throws NullPointerException.
     */
    private Boolean disable;
    private Boolean permanent_account;
    private Calendar expiration_date;
    private Boolean guestaccount;
    private Boolean remotedekstop_allowed;
    /**
     * Both option objects start as fresh empty instances, and the getters hand out these same
     * objects, so changes made through them alter this record.
     */
    private RemoteDesktopOptions rmOptions = new RemoteDesktopOptions();
    private FileTransferOptions fileOptions = new FileTransferOptions();

    private Boolean filetransfer_allowed;

    public Boolean getManageusers_allowed() {
        return manageusers_allowed;
    }

    public void setManageusers_allowed(Boolean manageusers_allowed) {
        this.manageusers_allowed = manageusers_allowed;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public Boolean getDisable() {
        return disable;
    }

    public void setDisable(Boolean disable) {
        this.disable = disable;
    }

    public Boolean getPermanent_account() {
        return permanent_account;
    }

    public void setPermanent_account(Boolean permanent_account) {
        this.permanent_account = permanent_account;
    }

    public Calendar getExpiration_date() {
        return expiration_date;
    }

    /**
     * Stores the Calendar reference itself, so later changes the caller makes to that Calendar
     * show through getExpiration_date.
     */
    public void setExpiration_date(Calendar expiration_date) {
        this.expiration_date = expiration_date;
    }

    public Boolean getGuestaccount() {
        return guestaccount;
    }

    public void setGuestaccount(Boolean guestaccount) {
        this.guestaccount = guestaccount;
    }

    public Boolean getRemotedekstop_allowed() {
        return remotedekstop_allowed;
    }

    public void setRemotedekstop_allowed(Boolean remotedekstop_allowed) {
        this.remotedekstop_allowed = remotedekstop_allowed;
    }

    public RemoteDesktopOptions getRmOptions() {
        return rmOptions;
    }

    public void setRmOptions(RemoteDesktopOptions rmOptions) {
        this.rmOptions = rmOptions;
    }

    public FileTransferOptions getFileOptions() {
        return fileOptions;
    }

    public void setFileOptions(FileTransferOptions fileOptions) {
        this.fileOptions = fileOptions;
    }

    public Boolean getFiletransfer_allowed() {
        return filetransfer_allowed;
    }

    public void setFiletransfer_allowed(Boolean filetransfer_allowed) {
        this.filetransfer_allowed = filetransfer_allowed;
    }
}
