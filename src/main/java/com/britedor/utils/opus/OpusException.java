/*
 * Checked exception that carries a negative native Opus result code in its message.
 */
package com.britedor.utils.opus;

public class OpusException extends Exception
{
    OpusException(int errorCode)
    {
        super("Error code = " + errorCode);
    }
}
