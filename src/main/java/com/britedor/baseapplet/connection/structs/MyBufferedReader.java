/*
 * A BufferedReader subclass that adds nothing; its constructor only passes the reader on.
 */
package com.britedor.baseapplet.connection.structs;

import java.io.BufferedReader;
import java.io.Reader;

public class MyBufferedReader extends BufferedReader {
    public MyBufferedReader(Reader in) { super(in); }
}
