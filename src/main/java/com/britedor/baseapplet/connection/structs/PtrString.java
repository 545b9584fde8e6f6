/*
 * Mutable box around one String reference; value starts null unless a value is passed in.
 */
package com.britedor.baseapplet.connection.structs;

public class PtrString {
    public String value = null;
    
    public PtrString() { }
    
    public PtrString(String v) {
        this.value = v;
    }
}
