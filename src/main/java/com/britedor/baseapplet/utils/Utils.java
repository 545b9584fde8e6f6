/*
 * Static Android helpers with no shared state except the SecureRandom and the hex digit table.
 * They cover: release names and dotted version comparison, reading text files, network and
 * interface address checks, random strings and bytes, hex and MD5 text, device figures read from
 * /proc and /sys, FILETIME conversion, display unit conversion, and MediaStore path queries. Each
 * method stands alone and they need no call order. Most device and network methods catch their own
 * exceptions, log through BALog, and return a default (0, "", Build.BOARD or a fresh holder)
 * instead of throwing.
 */
package com.britedor.baseapplet.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import com.britedor.baseapplet.connection.systeminfo.MemoryInfo;
import com.britedor.baseapplet.connection.systeminfo.NetworkAdapter;
import com.britedor.utils.BALog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import java.util.regex.Pattern;

public class Utils {

    /**
     * Indexed by a nibble value 0–15 to get its uppercase hex digit; BytesToHex relies on this
     * order.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * One generator shared by GenRandomString and GenRandomData.
     */
    private final static SecureRandom secureRandom = new SecureRandom();
    /**
     * Maps SDK_INT to a release name. Two checks are ranges (ICE_CREAM_SANDWICH through
     * ICE_CREAM_SANDWICH_MR1, and JELLY_BEAN through JELLY_BEAN_MR2); the rest are single levels.
     * Any level below ICE_CREAM_SANDWICH or above P falls through to plain "Android".
     */
    public static String getAndroidVersionName() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return "Android Ice Cream Sandwich";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return "Android Jelly Bean";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            return "Android KitKat";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
            return "Android Wear";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return "Android Lollipop";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return "Android Lollipop";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            return "Android Marshmallow";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            return "Android Nougat";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
            return "Android Nougat";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            return "Android Oreo";
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            return "Android Pie";
        } else {
            return "Android";
        }
    }

    /**
     * Compares dotted numeric versions part by part as ints, so "1.10" beats "1.9" (10 > 9). A
     * missing part counts as 0, so "1.2" equals "1.2.0". An empty v1 returns -1 before v2 is
     * checked, so two empty strings give -1. A non-numeric part throws NumberFormatException.
     */
    public static int VersionCompare(String v1, String v2) {
        if (v1.isEmpty()) return -1;
        if (v2.isEmpty()) return +1;

        // split takes a regex, hence the escaped dot; trailing empty parts are dropped, so "1.2."
        // splits into two parts.
        String[] v1_Parts = v1.split("\\.");
        String[] v2_Parts = v2.split("\\.");

        int Count = Math.max(v1_Parts.length, v2_Parts.length);

        for (int i = 0; i < Count; i++) {
            int subV1 = (i < v1_Parts.length) ? Integer.parseInt(v1_Parts[i]) : 0;
            int subV2 = (i < v2_Parts.length) ? Integer.parseInt(v2_Parts[i]) : 0;
            if (subV1 < subV2) {
                return -1;
            }
            if (subV1 > subV2) {
                return +1;
            }
        }

        return 0;
    }

    /**
     * Returns the whole file as text with every line ending in "\n", so a file with no final
     * newline gains one; open and read errors propagate to the caller.
     */
    public static String getStringFromFile(String fileName) throws Exception {
        File fl = new File(fileName);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Decodes with the platform default charset; readLine strips "\n", "\r\n" and "\r" alike, so
     * all line endings come back as "\n". Closing the reader also closes the given stream.
     */
    private static String convertStreamToString(InputStream is)
            throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    //This should be a check for network connection established
    public static boolean isNetworkConnected(Context context) {
        // getSystemService may return null; the method then reports false.
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // Only CONNECTED counts; a network still CONNECTING, or no active network, gives false.
        return activeNetwork != null &&
                activeNetwork.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Null gives false; otherwise the whole sequence must match the platform email pattern, not
     * just part of it.
     */
    public static boolean isValidEmail(CharSequence target) {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * With useIPv4 true, returns non-loopback IPv4 strings; with false, returns non-loopback IPv6
     * strings uppercased without their zone suffix. Any exception ends the scan silently and
     * returns whatever was collected, possibly an empty list.
     */
    public static ArrayList<String> getIPAddress(boolean useIPv4) {
        ArrayList<String> ips = new ArrayList<>();
        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // IPv6 text always contains ':' and dotted IPv4 never does, so the colon
                        // alone tells the families apart.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4) {
                            if (isIPv4)
                                ips.add(sAddr);
                        } else {
                            if (isIPv4) {

                            } else {
                                // For example "fe80::1%wlan0" becomes "FE80::1".
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                ips.add((delim<0) ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase());
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return ips;
    }

    /**
     * Each character is drawn uniformly from the 62-symbol alphabet with SecureRandom. Length 0
     * gives ""; a negative length throws from the StringBuilder constructor.
     */
    public static String GenRandomString(int length)
    {
        char alphabet[] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        StringBuilder builder = new StringBuilder(length);

        for ( int i = 0; i < length; i++ )
        {
            char ch = alphabet[ secureRandom.nextInt( alphabet.length ) ];
            builder.append( ch );
        }

        return builder.toString();
    }

    /**
     * Each byte becomes two uppercase digits, high nibble first. For example byte -81 masks to
     * 175; 175>>>4 = 10 gives 'A' and 175&0x0F = 15 gives 'F', so the output is "AF".
     */
    public static String BytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns length bytes, each set to 1; no random source is used. A negative length throws at
     * the allocation, outside the try, so it is not logged.
     */
    public static byte[] GenRandomDataEncode(int length)
    {
        byte value[] = new byte[length];

        try
        {
            for ( int i = 0; i < length; i++ )
            {
                value[i] = 1;
            }
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] GenRandomData exception: " + ex.getLocalizedMessage());
        }

        return value;
    }

    /**
     * If nextBytes fails, the failure is logged and the array is returned still zero-filled. A
     * negative length throws before the try.
     */
    public static byte[] GenRandomData( int length )
    {
        byte value[] = new byte[length];

        try
        {
            secureRandom.nextBytes( value );
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] GenRandomData exception: " + ex.getLocalizedMessage());
        }

        return value;
    }

    /**
     * Hashes value.getBytes() (default charset) and returns 32 lowercase hex chars. If MD5 is
     * unavailable it logs and returns "". A null value throws NullPointerException, which is not
     * caught here.
     */
    public static String MD5( String value )
    {
        try
        {
            //Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update( value.getBytes() );
            byte messageDigest[] = digest.digest();

            //Create Hex String
            StringBuffer hexString = new StringBuffer();
            for ( int i=0; i<messageDigest.length; i++)
            {
                // toHexString(0x0A) gives "a"; the padding loop makes it "0a", so every byte
                // contributes exactly two chars.
                String temp = Integer.toHexString( 0xFF & messageDigest[i] );
                while ( temp.length() < 2 )
                {
                    temp = "0" + temp;
                }

                hexString.append( temp );
            }

            return hexString.toString();
        }
        catch( NoSuchAlgorithmException nsex )
        {
            BALog.WriteToLog( "[Utils] MD5 - Exception: " + nsex.getLocalizedMessage() );
        }

        return "";
    }

    ////////////////////////////////////////////////////////////

    public static String GetProcessorName()
    {
        // Runs cat on /proc/cpuinfo, reads all of its output, and takes the text after the first
        // "hardware" line's colon. An empty result or any exception yields Build.BOARD instead.
        String value = "";

        try
        {
            String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(DATA);
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();

            byte[] bReadData = new byte[1024];
            String sReadData = "";
            int nRead;
            while((nRead = inputStream.read(bReadData)) != -1)
            {
                // Each chunk is decoded on its own with the default charset before being appended.
                sReadData = sReadData + new String(bReadData, 0, nRead);
            }
            inputStream.close();

            // The search runs on a lowercased copy so "Hardware" matches. The index still fits the
            // original because lowercasing ASCII keeps the length. If there is no such line,
            // substring(-1) throws and the method returns Build.BOARD. The name is what follows
            // the hardware line's colon.
            value = sReadData.substring( sReadData.toLowerCase().indexOf( "hardware" ) );
            // If the hardware line is the last one with no trailing newline, indexOf returns -1,
            // substring throws, and the Build.BOARD fallback applies.
            value = value.substring( 0, value.indexOf( "\n" ) );
            // For example "Hardware\t: Qualcomm X" leaves " Qualcomm X", which is trimmed on
            // return.
            value = value.substring( value.indexOf( ":" ) + 1 );
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] GetProcessorName - Exception: " + ex.getLocalizedMessage() );
        }

        // Covers both an exception before value was set and a hardware line with nothing after its
        // colon.
        if( value.trim().isEmpty() )
        {
            return Build.BOARD;
        }

        return value.trim();
    }

    ////////////////////////////////////////////////////////////

    public static float GetProcessorSpeed()
    {
        // Runs cat on cpu0's cpuinfo_max_freq and parses its first line as an int, returned
        // unconverted in the file's own unit. A missing newline, a non-numeric line or any read
        // failure leaves 0.0f.
        float value = 0.0f;

        try
        {
            String[] DATA = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder processBuilder = new ProcessBuilder(DATA);

            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();

            byte[] bReadData = new byte[1024];
            String sReadData = "";
            int nRead;
            while((nRead = inputStream.read(bReadData)) != -1)
            {
                sReadData = sReadData + new String(bReadData, 0, nRead);
            }

            inputStream.close();

            value = Integer.parseInt( sReadData.substring( 0, sReadData.indexOf( "\n" ) ).trim() );
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] GetProcessorSpeed - Exception: " + ex.getLocalizedMessage() );
        }

        return value;
    }

    ////////////////////////////////////////////////////////////

    public static String GetNumberOfCores()
    {
        // Number of processors available to the VM as a decimal string, e.g. "8".
        return String.valueOf( Runtime.getRuntime().availableProcessors() );
    }

    ////////////////////////////////////////////////////////////

    private static int GetNumCoresOldPhones()
    {
        // Counts entries under /sys/devices/system/cpu/ whose whole name is "cpu" plus digits:
        // cpu0…cpu7 gives 8, while cpufreq or cpuidle do not match. If listFiles returns null,
        // files.length throws and the initial 1 is returned.
        Integer value = 1; //always >= 0

        try
        {
            class CpuFilter implements FileFilter
            {
                @Override
                public boolean accept( File file )
                {
                    if ( Pattern.matches("cpu[0-9]+", file.getName()) )
                    {
                        return true;
                    }

                    return false;
                }
            }

            //Get directory containing CPU info
            File dir = new File( "/sys/devices/system/cpu/" );

            //Filter to only list the devices we care about
            File[] files = dir.listFiles( new CpuFilter() );

            //Return the number of cores (virtual CPU devices)
            value = files.length;
        }
        catch( Exception ex )
        {
        }

        return value; //Default of 1 core
    }

    ////////////////////////////////////////////////////////////

    public static MemoryInfo GetMemoryData( Context context )
    {
        // Combines ActivityManager's available memory with MemTotal from /proc/meminfo and stores
        // total, used and free as decimal kB strings. All three setters run only after every read
        // succeeds, so any failure returns the MemoryInfo untouched from construction.
        MemoryInfo value = new MemoryInfo();

        try
        {
            android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo( memory );

            long available = memory.availMem; //bytes
            boolean lowMemory = memory.lowMemory;

            //Determine total usable RAM (first line of /proc/meminfo is MemTotal in kB)
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // For example "MemTotal:  3823740 kB" splits into ["MemTotal:", "3823740", "kB"].
            // Index 1 is kB, and multiplying by 1024L gives bytes in long arithmetic.
            // Integer.valueOf limits the parsed kB figure to int range.
            long totalBytes = Integer.valueOf(bufferedReader.readLine().split("\\s+")[1]) * 1024L;
            bufferedReader.close();

            // Dividing by 1024 turns bytes back into kB. With total 3915509760 and available
            // 1073741824 bytes: total 3823740, used 2841767936/1024 = 2775164, free 1048576.
            value.setTotal_ram(  String.valueOf( ( totalBytes ) / 1024)  );
            value.setUsed_ram( String.valueOf( ( totalBytes - available ) / 1024 ) );
            value.setFree_ram( String.valueOf( available / 1024 ) );
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] GetMemoryData - Exception: " + ex.getLocalizedMessage() );
        }

        return value;
    }

    ////////////////////////////////////////////////////////////

    public static float GetCpuUsage()
    {
        // Reads the aggregate "cpu" line of /proc/stat twice, 360 ms apart, and returns busy-tick
        // growth over total-tick growth as a fraction. The line begins "cpu" and two spaces, so
        // split(" ") leaves an empty token at index 1. Index 2 is therefore user, 3 nice, 4
        // system, 5 idle, 6 iowait, 7 irq and 8 softirq. Any failure is logged and 0.0f returned.
        float value = 0.0f;

        try
        {
            long idle_one = 0;
            long nice_one = 0;

            long idle_two = 0;
            long nice_two = 0;
            long steal_two = 0;

            RandomAccessFile cpu_one = new RandomAccessFile("/proc/stat", "r");

            String load_one = cpu_one.readLine();
            String[] toks_one = load_one.split(" ");

            idle_one = Long.parseLong(toks_one[5]);
            // Busy ticks for the first sample: every field from 2 to 8 except idle at 5.
            nice_one = Long.parseLong(toks_one[2]) + Long.parseLong(toks_one[3]) + Long.parseLong(toks_one[4]) + Long.parseLong(toks_one[6]) + Long.parseLong(toks_one[7]) + Long.parseLong(toks_one[8]);

            //Wait between the two samples
            try
            {
                Thread.sleep( 360 );
            }
            catch( Exception ex )
            {
            }

            // Rewinds so the next readLine returns the first line again, now with updated
            // counters.
            cpu_one.seek(0);

            String load_two = cpu_one.readLine();
            cpu_one.close();
            String[] toks_two = load_two.split(" ");

            idle_two = Long.parseLong(toks_two[5]);
            // The same six busy fields as the first sample, split between nice_two and steal_two;
            // their sum is compared with nice_one below.
            nice_two = Long.parseLong(toks_two[2]) + Long.parseLong(toks_two[3]) + Long.parseLong(toks_two[4]) + Long.parseLong(toks_two[6]) + Long.parseLong(toks_two[7]);
            steal_two = Long.parseLong(toks_two[8]);

            // For example busy 1000→1036 and idle 9000→9054 give usage 36 and total 90, so 0.4.
            long usage = ((nice_two + steal_two) - nice_one);
            long total = ((nice_two + steal_two + idle_two) - (nice_one + idle_one));

            // The cast makes this float division: a zero total gives NaN or Infinity rather than
            // an ArithmeticException.
            value = (float) usage / total;
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] GetCpuUsage - Exception: " + ex.getLocalizedMessage() );
        }

        return value;
    }

    ////////////////////////////////////////////////////////////

    public static NetworkAdapter Get3GIPAddress()
    {
        // Walks every interface whose display name lacks "wlan" and records each non-loopback
        // address in turn. Each hit overwrites the previous one, so the result holds the last
        // address enumerated with its interface's MAC and name. If none match, the adapter is
        // returned as constructed; an exception partway keeps the last values recorded.
        NetworkAdapter value = new NetworkAdapter();

        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while( en.hasMoreElements() )
            {
                NetworkInterface intf = en.nextElement();

                if (!intf.getDisplayName().contains( "wlan" ))
                {
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements())
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress())
                        {
                            value.setIp_address( inetAddress.getHostAddress() );
                            value.setMac( GetMacAddress( intf.getHardwareAddress() ) );
                            value.setName( intf.getDisplayName() );
                        }
                    }
                }
            }
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] Get3GIPAddress - Exception: " + ex.getLocalizedMessage() );
        }

        return value;
    }

    ////////////////////////////////////////////////////////////

    private static String GetMacAddress(byte[] mac)
    {
        // Formats a hardware address as lowercase colon-separated pairs, e.g. (byte)0xAB, 0x01
        // gives "ab:01"; %02x on a Byte prints its two's-complement byte. Null in gives null out.
        if (mac == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(18);
        for (byte b : mac)
        {
            if (sb.length() > 0)
            {
                sb.append(':');
            }

            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    ////////////////////////////////////////////////////////////

    public static int[] ConvertDateToFILETIME( Date date )
    {
        // Converts a Date to a 64-bit count of 100 ns intervals and returns it as [low 32 bits,
        // high 32 bits]. Adding the millisecond offset to getTime() and multiplying by 10000 turns
        // milliseconds into 100 ns units. A null date throws.
        int[] arr;
        arr = new int[2];

        //Convert to 100-nanosecond intervals since 1601
        Long unixTranslation = Long.valueOf("11644473600000");
        Long nano = (unixTranslation + date.getTime()) * 10000;

        //Convert the number of intervals to a byte array in little endian order
        ByteBuffer converterBuff = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // For getTime() 0 the count is 116444736000000000 = 0x019DB1DED53E8000. It gives low
        // 0xD53E8000, a negative int, and high 0x019DB1DE.
        byte[] byteValue = converterBuff.putLong(nano).array();

        //Extract the low dword value
        ByteBuffer lowDW = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        lowDW.put(byteValue[0]);
        lowDW.put(byteValue[1]);
        lowDW.put(byteValue[2]);
        lowDW.put(byteValue[3]);
        lowDW.rewind();
        // Bytes 0–3 of a little-endian long are its least significant, so lowInt equals (int)
        // nano.
        int lowInt = lowDW.getInt();

        //Extract the high dword value
        ByteBuffer highDW = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        highDW.put( byteValue[4] );
        highDW.put( byteValue[5] );
        highDW.put( byteValue[6] );
        highDW.put( byteValue[7] );
        highDW.rewind();
        int highInt = highDW.getInt();

        //Add the results to Int Array
        arr[0] =lowInt;
        arr[1] =highInt;

        return arr;
    }

    ////////////////////////////////////////////////////////////

    public static int CountSpecificCharOccurences(final char c, String orig, final int n)
    {
        int count = 0;

        if( orig == null )
        {
            return count;
        }

        if( orig.length() <= 0 )
        {
            return count;
        }

        for (int i = 0; i < orig.length(); ++i)
        {
            // The && short-circuits, so count only increments on a matching character.
            if (orig.charAt(i) == c && ++count >= n)
            {
                break;
            }
        }

        return count;
    }

    /**
     * Same walk and last-match-wins result as Get3GIPAddress, formatting the MAC through
     * getMacAddress and using a different log text.
     */
    public static NetworkAdapter Get3GIpAddress()
    {
        NetworkAdapter value = new NetworkAdapter();

        try
        {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while( en.hasMoreElements() )
            {
                NetworkInterface intf = en.nextElement();

                if (!intf.getDisplayName().contains( "wlan" ))
                {
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements())
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress())
                        {
                            value.setIp_address( inetAddress.getHostAddress() );
                            value.setMac( getMacAddress( intf.getHardwareAddress() ) );
                            value.setName( intf.getDisplayName() );
                        }
                    }
                }
            }
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] getCpuUsage exception: " + ex.getLocalizedMessage() );
        }

        return value;
    }

    /**
     * Same formatting and null handling as GetMacAddress.
     */
    private static String getMacAddress(byte[] mac)
    {
        if (mac == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(18);
        for (byte b : mac)
        {
            if (sb.length() > 0)
            {
                sb.append(':');
            }

            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    public static String IntToIP( int ip )
    {
        return ( ip & 0xFF) + "." + ( (ip >> 8) & 0xFF) + "." + ( (ip >> 16) & 0xFF) + "." + ( (ip >> 24) & 0xFF );
    }

    /**
     * Any failure to start the view activity, such as no app able to handle the URI, is logged and
     * swallowed.
     */
    public static void browseURL( String url, Context context )
    {
        try
        {
            context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url )));
        }
        catch( Exception ex )
        {
            BALog.WriteToLog( "[Utils] Browse URL exception: " + ex.getLocalizedMessage() );
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false.
     * Other exceptions are not caught here.
     */
    public static boolean AppInstalled( Context context, String packageName )
    {
         BALog.WriteToLog( "[Utils] AppInstalled" );

        try
        {
            context.getPackageManager().getPackageInfo( packageName, PackageManager.GET_ACTIVITIES );

            return true;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            BALog.WriteToLog( "[Utils] AppInstalled - Exception: " + e.getLocalizedMessage() );
        }

        return false;
    }

    /**
     * Multiplies dp by the display density and truncates toward zero, e.g. 10 dp at density 2.625
     * gives 26.25 and then 26.
     */
    public static int DpToPixels( int dp, Context context ) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    public static float PixelsToDp( float px, Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi/160 is the density scale, e.g. 52.5 px at 420 dpi gives 52.5/2.625 = 20 dp.
        float dp = px / (metrics.densityDpi / 160f);

        return dp;
    }

    public static boolean HasNavBar( Resources resources )
    {
        // getIdentifier returns 0 when the framework has no such bool resource, which makes the
        // method return false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Queries a single MediaStore column for every row at the given Uri, sorted ascending. It
     * keeps the paths that begin with MountedDirectories as File objects, in query order. A null
     * cursor gives an empty list.
     */
    public static List<File> getMediaStorageFiles(Context context, String MountedDirectories, String MediaStoreColumnConstant, Uri MediaStoreUriConstant)
    {
        List<File> fileList = new ArrayList<>();

        final ContentResolver Provider = context.getContentResolver();
        Cursor Result = Provider.query(MediaStoreUriConstant,
                new String[]{MediaStoreColumnConstant},
                null,
                null,
                MediaStoreColumnConstant + " asc");

        if(Result != null)
        {
            for(int i = 0; i < Result.getCount(); i++)
            {
                Result.moveToPosition(i);
                String filePath = Result.getString( Result.getColumnIndex( MediaStoreColumnConstant ) );

                //Keep only files under the given directory
                if( filePath != null && filePath.startsWith( MountedDirectories ) )
                {
                    fileList.add( new File( filePath ) );
                }
            }

            Result.close();
        }

        return fileList;
    }

    public static short HIWORD( long dword )
    {
        // Bits 16–31 as a signed short: 0x12345678 gives 0x1234, and 0xABCD0000 gives -21555. Bits
        // above 31 are ignored.
        return (short) (( dword >> 16 ) & 0x0000FFFFL);
    }

    public static short LOWORD( long dword )
    {
        // Bits 0–15 as a signed short, e.g. 0x12345678 gives 0x5678 (22136); a value with bit 15
        // set comes out negative.
        return (short) (dword & 0x0000FFFFL);
    }
}
