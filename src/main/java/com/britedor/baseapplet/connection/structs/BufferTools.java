/*
 * Converts between Java values and byte layouts for the packet code. Most multi-byte reads and
 * writes are little-endian: bytes are reversed before or after a big-endian ByteBuffer does the
 * work. readPacketSize and ByteArrayToIntReversed read big-endian instead. Other helpers handle
 * zlib compress and decompress, fixed-width string encodings with two trailing zero bytes, hex and
 * decimal dumps, trimming of XML prefixes, and timestamp and random-digit strings. Instance
 * methods keep no state between calls except the shared Random.
 */
package com.britedor.baseapplet.connection.structs;

import android.util.Log;

import com.britedor.utils.BALog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class BufferTools {
    /**
     * Shared by every instance; GenRandomString draws each digit from it.
     */
    static Random rnd = new Random();
    static final String DIGITS = "1234567890";
    private final Charset UTF16LE_CHARSET = Charset.forName("UTF-16LE");
    private final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    /**
     * Copies count bytes from the current position and advances it. If fewer than count bytes
     * remain, or count is negative, the exception is logged and null is returned.
     */
    public byte[] readByteArrayFromByteBuffer(ByteBuffer bBuff, int count) {
        byte[] res = null;
        try {
            res = new byte[count];
            bBuff.get(res);
        } catch (Exception e) {
            Log.i("BufferTools", "BufferTools::readByteArray - Error: " + e.getLocalizedMessage());
            return null;
        }

        return res;
    }

    /**
     * Little-endian: the four bytes consumed are reversed and then read big-endian. For example,
     * 01 00 00 00 gives 1.
     */
    public int readIntFromByteBuffer(ByteBuffer bBuff) {
        byte b1 = bBuff.get();
        byte b2 = bBuff.get();
        byte b3 = bBuff.get();
        byte b4 = bBuff.get();
        byte[] buff = new byte[]{b4, b3, b2, b1};
        ByteBuffer b = ByteBuffer.wrap(buff);
        return b.getInt();
    }

    // consumes four bytes but only the first two form the value
    public short readShortFromByteBuffer(ByteBuffer bBuff) {
        // The first two bytes are read little-endian, so 34 12 xx xx gives 0x1234; the last two
        // are skipped.
        byte b1 = bBuff.get();
        byte b2 = bBuff.get();
        byte b3 = bBuff.get();
        byte b4 = bBuff.get();
        byte[] buff = new byte[]{b2, b1};
        ByteBuffer b = ByteBuffer.wrap(buff);
        return b.getShort();
    }

    /**
     * Reads from index 0 of the backing array, ignoring the buffer's position. A buffer without an
     * accessible array throws from array().
     */
    public int readPacketSize(ByteBuffer bBuff) {
        return readPacketSize(bBuff.array());
    }

    /**
     * Big-endian, unlike readIntFromByteBuffer: 00 00 01 00 gives 256. The array must hold at
     * least four bytes.
     */
    public int readPacketSize(byte[] bArray) {
        byte b1 = bArray[0];
        byte b2 = bArray[1];
        byte b3 = bArray[2];
        byte b4 = bArray[3];
        byte[] buff = new byte[]{b1, b2, b3, b4};
        ByteBuffer b = ByteBuffer.wrap(buff);
        return b.getInt();
    }

    /**
     * Little-endian over eight bytes, the mirror of putLong; this is the only static reader.
     */
    public static long readLongFromByteBuffer(ByteBuffer bBuff) {
        byte b1 = bBuff.get();
        byte b2 = bBuff.get();
        byte b3 = bBuff.get();
        byte b4 = bBuff.get();
        byte b5 = bBuff.get();
        byte b6 = bBuff.get();
        byte b7 = bBuff.get();
        byte b8 = bBuff.get();
        byte[] buff = new byte[]{b8, b7, b6, b5, b4, b3, b2, b1};
        ByteBuffer b = ByteBuffer.wrap(buff);
        return b.getLong();
    }

    /**
     * Four bytes are consumed, but only the first decides the result: any nonzero value gives
     * true.
     */
    public Boolean readBooleanFromByteBuffer(ByteBuffer bBuff) {
        Boolean res;
        byte b1 = bBuff.get();
        byte b2 = bBuff.get();
        byte b3 = bBuff.get();
        byte b4 = bBuff.get();
        byte[] buff = new byte[]{b1, b2, b3, b4};
        ByteBuffer b = ByteBuffer.wrap(buff);
        int ires = b.get();
        res = (ires == 0) ? false : true;
        return res;
    }

    /**
     * Null arguments are skipped. A write too large for the remaining space is logged and nothing
     * is put, so the caller gets no signal of the failure.
     */
    public void putByteArray(ByteBuffer bBuff, byte[] bArray) {
        try {
            if (bBuff == null || bArray == null) {
                return;
            }
            bBuff.put(bArray);
        } catch (Exception e) {
            Log.i("BufferTools", "BufferTools::putByteArray - Error: ");
        }
    }

    /**
     * Writes little-endian at the current position: 1 becomes 01 00 00 00, which
     * readIntFromByteBuffer reads back as 1.
     */
    public void putInt(ByteBuffer bBuff, int l) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(l);

        byte[] buff = b.array();

        bBuff.put(buff[3]);
        bBuff.put(buff[2]);
        bBuff.put(buff[1]);
        bBuff.put(buff[0]);
    }

    /**
     * Overwrites indexes 0 to 3 of the array in the same little-endian order, so the array needs
     * at least four bytes.
     */
    public void putInt(byte[] bBuff, int l) {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(l);

        byte[] buff = b.array();

        bBuff[0] = buff[3];
        bBuff[1] = buff[2];
        bBuff[2] = buff[1];
        bBuff[3] = buff[0];
    }

    /**
     * Eight little-endian bytes, read back by readLongFromByteBuffer.
     */
    public void putLong(ByteBuffer bBuff, long l) {
        ByteBuffer b = ByteBuffer.allocate(8);
        b.putLong(l);

        byte[] buff = b.array();

        bBuff.put(buff[7]);
        bBuff.put(buff[6]);
        bBuff.put(buff[5]);
        bBuff.put(buff[4]);
        bBuff.put(buff[3]);
        bBuff.put(buff[2]);
        bBuff.put(buff[1]);
        bBuff.put(buff[0]);
    }

    /**
     * Writes a single byte, 1 or 0. A null Boolean throws when it is unboxed.
     */
    public void putBoolean(ByteBuffer bBuff, Boolean b) {
        if (b) {
            bBuff.put((byte) 0x01);
        } else {
            bBuff.put((byte) 0x00);
        }
    }

    /**
     * size is the most output that is kept, because inflate is called only once: with size 1024
     * and 300 inflated bytes, a 300-byte array comes back. Malformed input is logged and null is
     * returned.
     */
    public byte[] decompress(byte[] data, int size) {
        byte[] output = null;
        Inflater decompresser = new Inflater();
        decompresser.setInput(data, 0, data.length);
        byte[] result = new byte[size];
        int resultLength = 0;
        try {
            resultLength = decompresser.inflate(result);
            output = new byte[resultLength];
            System.arraycopy(result, 0, output, 0, resultLength);
        } catch (DataFormatException dfe) {
            BALog.WriteToLog("[BufferTools] Error in decompress: " + dfe.getLocalizedMessage());
        }

        // Runs on both the success path and the error path, releasing the inflater's native
        // resources.
        decompresser.end();
        return output;

    }

    /**
     * zlib counterpart of decompress: the whole array in, the compressed bytes out.
     */
    public byte[] compress(byte[] data) {
        Deflater compresser = new Deflater();
        compresser.setInput(data);
        compresser.finish();
        // The initial capacity is only a guess; the stream grows as needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        // deflate fills at most 8192 bytes per call, so the loop repeats until finish() has
        // drained all input.
        while (!compresser.finished()) {
            output.write(buffer, 0, compresser.deflate(buffer));
        }
        compresser.end();
        return output.toByteArray();
    }

    /**
     * Encodes the string as windows-1252, one byte per character, followed by two zero bytes: "AB"
     * becomes 41 42 00 00. Characters the charset cannot map become '?'. A null string is logged
     * and gives null.
     */
    public byte[] StringToBytes(String _string) {
        try {
            int neededLen = _string.length() + 2;
            byte[] tmpTxt = new byte[neededLen];

            byte[] data = _string.getBytes(WINDOWS_1252);

            System.arraycopy(data, 0, tmpTxt, 0, _string.length());
            return tmpTxt;
        } catch (Exception e) {
            Log.i("BufferTools", "BufferTools::StringToBytes - Error: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Signed decimal values, each written as a space, the number and a space: {1, -2} gives " 1
     * -2 ".
     */
    public static String byteArrayToString(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            if ((i % 1) == 0) {
                result += " ";
            }

            result += String.format("%d ", data[i]);

        }
        return result.toLowerCase();
    }

    /**
     * Two hex digits per byte, with negative bytes shown as unsigned: {0x0A, (byte) 0xFF} gives
     * "0aff". hexStringToByteArray reverses this.
     */
    public static String byteArrayToHexString(byte[] data) {
        String result = "";
        for (int i = 0; i < data.length; i++) {
            result += String.format("%02X", data[i]);

        }
        return result.toLowerCase();
    }

    /**
     * UTF-16LE text plus a two-byte zero terminator: "A" becomes 41 00 00 00. Surrogate pairs
     * count as two chars, so the copy length still matches.
     */
    public byte[] StringToWChars(String _string) {
        byte[] tmpTxt = new byte[_string.length() * 2 + 2];
        byte[] data = _string.getBytes(UTF16LE_CHARSET);

        System.arraycopy(data, 0, tmpTxt, 0, _string.length() * 2);
        return tmpTxt;
    }

    /**
     * Little-endian: {0x01, 0x02} gives 0x0201, which is 513. Each byte is masked to 0 to 255
     * before it is shifted.
     */
    public int ByteArrayToInt(byte[] b) {
        int result = 0;
        for (int i = 0; i < b.length; i++) {
            result += (b[i] & 0xff) << (i * 8);
        }
        return result;
    }

    // big-endian: the first byte is the most significant
    public int ByteArrayToIntReversed(byte[] b) {
        int value = 0;
        for (int i = 0; i < b.length; i++) {
            // Each step shifts earlier bytes up by eight bits: {0x01, 0x02} gives 258. With more
            // than four bytes, the leading bytes are shifted out.
            value = (value << 8) + (b[i] & 0x000000FF);
        }
        return value;
    }

    /**
     * Builds a string of len decimal digits; a len of 0 or less gives "".
     */
    public String GenRandomString(int len) {
        String res = "";
        for (int i = 0; i < len; i++)
            res += DIGITS.charAt(rnd.nextInt(DIGITS.length()));
        return res;
    }

    /**
     * Drops everything up to and including the first "?>", but only when that marker comes after
     * "<?xml". Any text before the header is dropped too.
     */
    public static String stripXMLHeader(String _str) {
        String res = _str;
        int start = res.indexOf("<?xml");
        if (start >= 0) {
            int end = res.indexOf("?>");
            if (end > start) {
                res = res.substring(end + 2, res.length());
            }
        }
        return res;
    }

    /**
     * Wall-clock time of day, using the default time zone.
     */
    public String getNow() {
        Date date = new Date();
        SimpleDateFormat format1 = new SimpleDateFormat("HH:mm:ss");
        return format1.format(date);
    }

    public String getNowMagicId() {
        Date date = new Date();
        // A single S prints the milliseconds without padding, so 5 ms ends the id in "5" and the
        // total length ranges from 15 to 17 characters.
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmssS");
        return format1.format(date);
    }

    /**
     * Keeps only the text after the first "</magicid>", which is 10 characters long, when it
     * follows "<magicid>"; otherwise the input is returned unchanged.
     */
    public String stripXMLMagicId(String _str) {
        String res = _str;
        int start = res.indexOf("<magicid>");
        if (start >= 0) {
            int end = res.indexOf("</magicid>");
            if (end > start) {
                res = res.substring(end + 10, res.length());
            }
        }
        return res;
    }

    /**
     * Reads two hex characters per byte, in either case: "0aff" gives {0x0A, (byte) 0xFF}. A
     * string of odd length throws on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
