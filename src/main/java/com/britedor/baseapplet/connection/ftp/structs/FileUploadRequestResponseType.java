/*
 * Holds the same upload reply fields as the extended variant, without free disk space, and has no
 * packing method of its own. Every field starts at 0, and each setter stores its argument
 * unchanged with no range check.
 */
package com.britedor.baseapplet.connection.ftp.structs;

public class FileUploadRequestResponseType
{
    private int magicid = 0;
    private int fileexists = 0;
    /**
     * The file size is a long, so sizes above the int limit of 2147483647 fit. Every other field
     * here is an int.
     */
    private long filesize = 0;
    /**
     * Each timestamp is stored as a high and a low int, and nothing in this class joins the two
     * halves.
     */
    private int filecreationtimehigh = 0;
    private int filecreationtimelow = 0;
    private int filelastaccesstimehigh = 0;
    private int filelastaccesstimelow = 0;
    private int filelastwritetimehigh = 0;
    private int filelastwritetimelow = 0;
    private int fileattributes = 0;
    /**
     * No constants are defined for resultcode here, so its meaning is left to the code that sets
     * and reads it.
     */
    private int resultcode = 0;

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
}
