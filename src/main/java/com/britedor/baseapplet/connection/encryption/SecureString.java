package com.britedor.baseapplet.connection.encryption;

public class SecureString {
    public static final int ssCipherRC4 = 0;
    public static final int ssCipherAES = 1;
    public String Text;

    public SecureString(byte[] key, int cipher) { }
    public boolean LoadFromBase64(String s) { return false; }
    public void SaveToString_V2(String s) { Text = s; }
    public String GetSecureBase64Text() { return ""; }
}
