/*
 * Decodes a fixed 28-byte command packet of seven little-endian ints into fields exposed through
 * getters and setters. The constants give the packet type codes and the key and mouse flag bits
 * that the Cmd and Value fields are matched against. Initialize has to succeed before the getters
 * return packet data; until then, every field is 0.
 */
package com.britedor.baseapplet.connection.structs;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CmdPcktTypeDef {
    /**
     * Packet type codes, compared against the Type field.
     */
    public final static int KEYB_CMD = 2;
    public final static int KEYB_CMD_EX = 3;
    public final static int KEYB_LOCK_KEYS_CMD = 4;
    public final static int BLOCK_INPUT_CMD = 5;
    public final static int MOUSE_CMD = 1;
    /**
     * Key event flag bits; they can be ORed together.
     */
    public final static int KEYEVENT_EXTENDEDKEY = 0x0001;
    public final static int KEYEVENT_KEYUP = 0x0002;
    /**
     * Mouse event flag bits. Several can be combined in one value, for example MOVE with ABSOLUTE.
     */
    public final static int MOUSEEVENTF_MOVE       = 0x0001; /* mouse move */
    public final static int MOUSEEVENTF_LEFTDOWN   = 0x0002; /* left button down */
    public final static int MOUSEEVENTF_LEFTUP     = 0x0004; /* left button up */
    public final static int MOUSEEVENTF_RIGHTDOWN  = 0x0008; /* right button down */
    public final static int MOUSEEVENTF_MIDDLEDOWN = 0x0020; /* middle button down */
    public final static int MOUSEEVENTF_MIDDLEUP   = 0x0040; /* middle button up */
    public final static int MOUSEEVENTF_XDOWN      = 0x0080; /* x button down */
    public final static int MOUSEEVENTF_XUP        = 0x0100; /* x button up */
    public final static int MOUSEEVENTF_WHEEL        = 0x0800;
    public final static int MOUSEEVENTF_VIRTUALDESK  = 0x4000;
    public final static int MOUSEEVENTF_ABSOLUTE     = 0x8000;


    // seven 4-byte fields
    private static int DataTypeSize = 7*4;

    /**
     * Sets the caller's buffer to little-endian and requires the backing array to be exactly 28
     * bytes, whatever the position. If the position is not at the start, a read can run short: the
     * fields read before the exception keep their new values and false is returned.
     */
    public Boolean Initialize(ByteBuffer bBuff){
        bBuff.order(ByteOrder.LITTLE_ENDIAN);
        if(bBuff.array().length==DataTypeSize){
            try{
                // Every field except Value is masked to its low byte, so 0x00000105 is stored as
                // 5.
                CmdSeqNum = bBuff.getInt() & 0xFF;
                Type = bBuff.getInt() & 0xFF;
                Cmd = bBuff.getInt() & 0xFF;
                // Value is kept as the full signed int.
                Value = bBuff.getInt();
                dwData = bBuff.getInt() & 0xFF;
                Time = bBuff.getInt() & 0xFF;
                CRC32 = bBuff.getInt() & 0xFF;
                return true;
            }
            catch (Exception e){

            }
        }
        else{
            Log.i("CmdPcktTypeDef", "Invalid DataSize: BufferArrayLenght -> " + bBuff.array().length);
        }
        return false;
    }

    public int getCmdSeqNum() {
        return CmdSeqNum;
    }

    /**
     * Setters store the whole int, without the low-byte mask that Initialize applies.
     */
    public void setCmdSeqNum(int cmdSeqNum) {
        CmdSeqNum = cmdSeqNum;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public int getCmd() {
        return Cmd;
    }

    public void setCmd(int cmd) {
        Cmd = cmd;
    }

    public int getValue() {
        return Value;
    }

    public void setValue(int value) {
        Value = value;
    }

    public int getDwData() {
        return dwData;
    }

    public void setDwData(int dwData) {
        this.dwData = dwData;
    }

    public int getTime() {
        return Time;
    }

    public void setTime(int time) {
        Time = time;
    }

    public int getCRC32() {
        return CRC32;
    }

    public void setCRC32(int CRC32) {
        this.CRC32 = CRC32;
    }

    private int CmdSeqNum=0;
    private int Type=0;
    private int Cmd=0;
    private int Value=0; //keyValue;
    private int dwData=0;//mouseData;
    private int Time=0;//mouseTime;
    private int CRC32=0;

}
