/*
 * Holds two permission settings as strings, each defaulting to the empty string rather than null;
 * the setters store any value, including null, without checking it.
 */
package com.britedor.baseapplet.connection.structs;

public class RemoteDesktopOptions {

    private String KeyboardAllowed = "";
    private String MouseAllowed = "";

    public String getKeyboardAllowed() {
        return KeyboardAllowed;
    }

    public void setKeyboardAllowed(String KeyboardAllowed) {
        this.KeyboardAllowed = KeyboardAllowed;
    }

    public String getMouseAllowed() {
        return MouseAllowed;
    }

    public void setMouseAllowed(String MouseAllowed) {
        this.MouseAllowed = MouseAllowed;
    }
}
