/*
 * Carries a remote file command's outcome as three ints, plus status constants to compare against.
 */
package com.britedor.baseapplet.connection.ftp.structs;

public class TRemoteFileCmdResultType
{
    public static int REMOTE_FILE_CMD_ERROR_CODE_NO_ERROR = 1;
    /**
     * These literals have the top bit set, so as Java ints they are negative. Only NO_ERROR is
     * positive.
     */
    public static int REMOTE_FILE_CMD_ERROR_CODE_GENERIC_ERROR = 0x8FFFFFFF;
    public static int REMOTE_FILE_CMD_ERROR_CODE_PERMISSION_DENIED = 0x8FFFFFFE;
    public static int REMOTE_FILE_CMD_ERROR_CODE_CMD_FAILED = 0x8FFFFFFD;

    /**
     * A fresh instance holds 0, which matches none of the constants above.
     */
    private int cmdresult = 0;
    private int cmderrorcode = 0;
    private int cmdreturnvalue = 0;

    public int
    getCmdresult()
    {
        return cmdresult;
    }

    public void
    setCmdresult(int cmdresult)
    {
        this.cmdresult = cmdresult;
    }

    public int
    getCmderrorcode()
    {
        return cmderrorcode;
    }

    public void
    setCmderrorcode(int cmderrorcode)
    {
        this.cmderrorcode = cmderrorcode;
    }

    public int
    getCmdreturnvalue()
    {
        return cmdreturnvalue;
    }

    public void
    setCmdreturnvalue(int cmdreturnvalue)
    {
        this.cmdreturnvalue = cmdreturnvalue;
    }

}
