/*
 * Holds the fields of an extended file-upload reply and packs them into a fixed 56-byte array.
 * Callers fill the fields through the setters, then call ToArray. ToArray writes the current
 * values one after another through BufferTools into a freshly allocated buffer. No state carries
 * over between calls, so each call reflects the values as they stand at that moment. Each
 * timestamp is kept as two separate int halves that the class never combines.
 */
package com.britedor.baseapplet.connection.ftp.structs;

import com.britedor.baseapplet.connection.structs.BufferTools;
import com.britedor.utils.BALog;

import java.nio.ByteBuffer;

public class FileUploadRequestResponseExType
{
    /**
     * Every field starts at 0, so any value not set before ToArray goes out as zero bytes.
     */
    private int magicid = 0;
    private int fileexists = 0;
    /**
     * This is one of two 8-byte fields. The other is freediskspace, which comes last in the packed
     * layout.
     */
    private long filesize = 0;
    private int filecreationtimehigh = 0;
    private int filecreationtimelow = 0;
    private int filelastaccesstimehigh = 0;
    private int filelastaccesstimelow = 0;
    private int filelastwritetimehigh = 0;
    private int filelastwritetimelow = 0;
    private int fileattributes = 0;
    private int resultcode = 0;
    private long freediskspace = 0;

    public int
    getMagicid()
    {
        return magicid;
    }

    public void
    setMagicid(int magicid)
    {
        this.magicid = magicid;
    }

    public int
    getFileexists()
    {
        return fileexists;
    }

    public void
    setFileexists(int fileexists)
    {
        this.fileexists = fileexists;
    }

    public long
    getFilesize()
    {
        return filesize;
    }

    public void
    setFilesize(long filesize)
    {
        this.filesize = filesize;
    }

    public int
    getFilecreationtimehigh()
    {
        return filecreationtimehigh;
    }

    public void
    setFilecreationtimehigh(int filecreationtimehigh)
    {
        this.filecreationtimehigh = filecreationtimehigh;
    }

    public int
    getFilecreationtimelow()
    {
        return filecreationtimelow;
    }

    public void
    setFilecreationtimelow(int filecreationtimelow)
    {
        this.filecreationtimelow = filecreationtimelow;
    }

    public int
    getFilelastwritetimehigh()
    {
        return filelastwritetimehigh;
    }

    public void
    setFilelastwritetimehigh(int filelastwritetimehigh)
    {
        this.filelastwritetimehigh = filelastwritetimehigh;
    }

    public int
    getFilelastwritetimelow()
    {
        return filelastwritetimelow;
    }

    public void
    setFilelastwritetimelow(int filelastwritetimelow)
    {
        this.filelastwritetimelow = filelastwritetimelow;
    }

    public int
    getFilelastaccesstimehigh()
    {
        return filelastaccesstimehigh;
    }

    public void
    setFilelastaccesstimehigh(int filelastaccesstimehigh)
    {
        this.filelastaccesstimehigh = filelastaccesstimehigh;
    }

    public int
    getFilelastaccesstimelow()
    {
        return filelastaccesstimelow;
    }

    public void
    setFilelastaccesstimelow(int filelastaccesstimelow)
    {
        this.filelastaccesstimelow = filelastaccesstimelow;
    }

    public int
    getFileattributes()
    {
        return fileattributes;
    }

    public void
    setFileattributes(int fileattributes)
    {
        this.fileattributes = fileattributes;
    }

    public int
    getResultcode()
    {
        return resultcode;
    }

    public void
    setResultcode(int resultcode)
    {
        this.resultcode = resultcode;
    }

    public long
    getFreediskspace()
    {
        return freediskspace;
    }

    public void
    setFreediskspace(long freediskspace)
    {
        this.freediskspace = freediskspace;
    }

    public byte[]
    ToArray()
    {
        BufferTools buffertools = null;
        // 10 ints and 2 longs
        ByteBuffer obyteBuffer = ByteBuffer.allocate(56);

        try
        {
            // Construct result struct
            buffertools = new BufferTools();
            // The fields go out in this fixed order, and the reader must use the same order. With
            // 4-byte ints and 8-byte longs, filesize takes bytes 8 to 15, resultcode sits at 44
            // and freediskspace fills 48 to 55.
            buffertools.putInt(obyteBuffer, magicid);
            buffertools.putInt(obyteBuffer, fileexists);
            buffertools.putLong(obyteBuffer, filesize);
            buffertools.putInt(obyteBuffer, filecreationtimehigh);
            buffertools.putInt(obyteBuffer, filecreationtimelow);
            // The write-time pair is packed before the access-time pair, which is the reverse of
            // the field declaration order.
            buffertools.putInt(obyteBuffer, filelastwritetimehigh);
            buffertools.putInt(obyteBuffer, filelastwritetimelow);
            buffertools.putInt(obyteBuffer, filelastaccesstimehigh);
            buffertools.putInt(obyteBuffer, filelastaccesstimelow);
            buffertools.putInt(obyteBuffer, fileattributes);
            buffertools.putInt(obyteBuffer, resultcode);
            buffertools.putLong(obyteBuffer, freediskspace);
        } catch (Exception e)
        {
            // A failure is only logged, and the method still returns the array. It holds whatever
            // was written before the failure and zeros after it, since allocate zero-fills the
            // buffer.
            BALog.WriteToLog("[FileUploadRequestResponseExType] ToArrayWin - Exception: " + e.getLocalizedMessage());
        }

        // array() returns the whole 56-byte backing array, whatever the buffer's position.
        return obyteBuffer.array();
    }
}
