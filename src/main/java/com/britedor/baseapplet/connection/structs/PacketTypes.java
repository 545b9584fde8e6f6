/*
 * Gathers 32-bit packet type codes, matching the width of the PacketType field in PacketHeaderEx,
 * grouped by feature module, plus one flag value. The class holds only static final int constants,
 * with no methods or state. Most modules occupy a small contiguous hex run that steps through a
 * fixed sequence such as open, data, close. The authentication, keepalive and service codes sit in
 * a separate high range whose top byte is 0x80, 0x81 or 0x82.
 */
package com.britedor.baseapplet.connection.structs;

/**
 * All members are compile-time constants, so Java copies their values into every class that uses
 * them; after changing a value, those classes need recompiling or they keep the old number.
 */
public class PacketTypes {

    //---------------------------------------------------------------------------
    // SPC_PACKET_UPDATE RECT
    //---------------------------------------------------------------------------
    public static final int PACKET_UPDATE_RECT = 0x10000001;             // 268435457
    // Packet flags
    public static final int PACKET_FLAGS_COMPRESSED = 0x00000001;        // 1
    
    //---------------------------------------------------------------------------
    // Authentication and session packets
    //---------------------------------------------------------------------------
    public static final int PACKET_AUTH_HELLO = 0x80000001;              // -2147483647
    /**
     * Hex literals above 0x7FFFFFFF are legal Java int literals but come out negative, which is
     * why this code and PACKET_AUTH_HELLO above show decimal values near -2147483648.
     */
    public static final int PACKET_AUTH_STAGE1 = 0x80000002;             // -2147483646
    public static final int PACKET_AUTH_STAGE2 = 0x80000003;             // -2147483645
    public static final int PACKET_SESSION_START = 0x80000004;           // -2147483644
    /**
     * CLIENT_READY is 0x80000011 and LOGOUT just below it is 0x80000010, so the session codes are
     * neither contiguous from 0x80000001 nor in declaration order.
     */
    public static final int PACKET_CLIENT_READY = 0x80000011;            // -2147483631
    public static final int PACKET_LOGOUT = 0x80000010;                  // -2147483632
    /**
     * Only the top byte sets keepalive (0x81) apart from the auth codes (0x80) and the service
     * codes (0x82); masking with 0xFF000000 separates the three ranges.
     */
    public static final int PACKET_KEEPALIVE = 0x81000000;               // -2130706432
    
    //JAVA PCKT CHAT
    public static final int PCK_CHAT_MESSAGE = 0x00000060;               // 96
    /**
     * Chat codes run contiguously from 0x60 to 0x6A; the 0x6a below is the same hex value written
     * in lower case, decimal 106.
     */
    public static final int PCK_CHAT_IS_TYPING = 0x00000061;             // 97
    public static final int PCK_CHAT_IS_NOT_TYPING = 0x00000062;         // 98
    public static final int PCK_CHAT_PEER_NICKNAME = 0x00000063;         // 99
    public static final int PCK_CHAT_PEER_ICONURL = 0x00000064;          // 100
    public static final int PCK_CHAT_SYS_INFO_MESSAGE = 0x00000065;      // 101
    public static final int PCK_CHAT_HIDDEN_SYS_INFO_MESSAGE = 0x00000066; // 102
    public static final int PCK_CHAT_SYS_XML_INFO_MESSAGE = 0x00000067;  // 103
    public static final int PCK_CHAT_PUSH_URL = 0x00000068;              // 104
    public static final int PCK_CHAT_MESSAGE_EX = 0x00000069;            // 105
    public static final int PCK_CHAT_SYS_INFO_MESSAGE_QUICKDASH = 0x0000006a; // 106
    
    // JAVA PCKT RMT_SYSTEM_SUPPORT
    public static final int PCK_GET_IMAGE_INFO = 0x00000050;             // 80
    /**
     * Display and session control codes fill 0x50 through 0x5B with no gaps.
     */
    public static final int PCK_SET_ACTIVE_DISPLAY = 0x00000051;         // 81
    public static final int PCK_DISPLAY_CHANGED = 0x00000052;            // 82
    public static final int PCK_DISPLAY_MONITOR_INFO = 0x00000053;       // 83
    public static final int PCK_SUSPEND_REMOTE_DESKTOP = 0x00000054;     // 84
    public static final int PCK_RESUME_REMOTE_DESKTOP = 0x00000055;      // 85
    public static final int PCK_REMOTE_DESKTOP_START_RECORDING = 0x00000056; // 86
    public static final int PCK_REMOTE_DESKTOP_STOP_RECORDING = 0x00000057; // 87
    public static final int PCK_SET_WTS_SESSION = 0x00000058;            // 88
    public static final int PCK_WTS_SESSION_INFO = 0x00000059;           // 89
    public static final int PCK_WTS_LOGOUT_SESSION = 0x0000005a;         // 90
    public static final int PCK_WTS_SESSION_CHANGED = 0x0000005b;        // 91
    
    
    //JAVA PCKT MOUSE FEEDBACK

    public static final int PCK_MOUSE_FEEDBACK_ON = 0x00000070;        // 112
    /**
     * Mouse feedback uses on, data, off at 0x70 to 0x72; the laser pointer codes repeat that shape
     * at 0x80 to 0x82.
     */
    public static final int PCK_MOUSE_FEEDBACK_DATA = 0x00000071;      // 113
    public static final int PCK_MOUSE_FEEDBACK_OFF = 0x00000072;       // 114
    
    //---------------------------------------------------------------------------
    // SERVICE module
    //---------------------------------------------------------------------------
    public static final int PCK_IMAGE_FLOW_CONTROL = 0x82000003;       //-2113929213
    /**
     * Declared out of numeric order; 0x82000002 has no constant here.
     */
    public static final int PCK_SERVICE_MODE = 0x82000001;              //-2113929215
    
    //---------------------------------------------------------------------------
    // Rmt System Support packet types
    //---------------------------------------------------------------------------
    public static final int PCK_LASER_POINTER_ON = 0x00000080;         // 128
    public static final int PCK_LASER_POINTER_MOVE = 0x00000081;       // 129
    public static final int PCK_LASER_POINTER_OFF = 0x00000082;        // 130
    
    // Request System Info
    public static final int PCK_REQ_SYS_INFO = 0x00000090;             // 144
    /**
     * Together with the system info codes below, these form an unbroken run from 0x90 to 0x96.
     */
    public static final int PCK_REQ_SYS_START_ERROR = 0x00000091;      // 145
    
    //---------------------------------------------------------------------------
    // System Info module
    //---------------------------------------------------------------------------
    public static final int PCK_SYS_INFO_START = 0x00000092;           // 146
    public static final int PCK_SYS_INFO_DATA = 0x00000093;            // 147
    public static final int PCK_SYS_INFO_END = 0x00000094;             // 148
    public static final int PCK_SYS_INFO_CMD = 0x00000095;             // 149
    public static final int PCK_SYS_INFO_CMD_RESPONSE = 0x00000096;    // 150
    
    //---------------------------------------------------------------------------
    // CONTROL module
    //---------------------------------------------------------------------------
    public static final int PCKT_CONTROL = 0x00000002;                 // 2
    /**
     * Control codes start at 2 because 1 belongs to PCKT_IMAGE. PACKET_FLAGS_COMPRESSED also
     * equals 1, so it and PCKT_IMAGE cannot be told apart by number alone.
     */
    public static final int PCKT_SET_CLIPBOARD = 0x00000003;           // 3
    public static final int PCKT_LIST_DRIVES = 0x00000004;             // 4
    public static final int PCKT_LIST_FOLDERS = 0x00000005;            // 5
    public static final int PCKT_LIST_FILES = 0x00000006;              // 6
    public static final int PCKT_FILE_SYS_CMDS = 0x00000007;           // 7
    public static final int PCKT_SYS_CMD = 0x00000008;                 // 8
    public static final int PCKT_GET_CLIPBOARD = 0x00000009;           // 9
    
    //---------------------------------------------------------------------------
    // FILE_TRANSFER module
    //---------------------------------------------------------------------------
    public static final int PCKT_FILE_UPLOAD_REQ = 0x00000010;         // 16
    /**
     * Upload codes use 0x10 to 0x12 and download codes 0x20 to 0x22. The high hex digit picks the
     * direction and the low digit the step, so 0x21 is the download transfer.
     */
    public static final int PCKT_FILE_UPLOAD_TRANSF = 0x00000011;      // 17
    public static final int PCKT_FILE_UPLOAD_END = 0x00000012;         // 18
    public static final int PCKT_FILE_DOWNLOAD_REQ = 0x00000020;       // 32
    public static final int PCKT_FILE_DOWNLOAD_TRANSF = 0x00000021;    // 33
    public static final int PCKT_FILE_DOWNLOAD_END = 0x00000022;       // 34

    //---------------------------------------------------------------------------
    // FILESHARE Module
    //---------------------------------------------------------------------------
    public static final int PCKT_FILESHARE_ADD = 0x00000030;           // 48
    /**
     * Fileshare (0x30 to 0x35) and user manager (0x40 to 0x45) share the offsets add 0, list 1,
     * read 2, update 3, delete 4, with offset 5 holding a module-specific action.
     */
    public static final int PCKT_FILESHARE_LIST = 0x00000031;          // 49
    public static final int PCKT_FILESHARE_READ = 0x00000032;          // 50
    public static final int PCKT_FILESHARE_UPDATE = 0x00000033;        // 51
    public static final int PCKT_FILESHARE_DELETE = 0x00000034;        // 52
    public static final int PCKT_FILESHARE_READ_RELATIVE = 0x00000035; // 53
    
    //---------------------------------------------------------------------------
    // USER MANAGER Module
    //---------------------------------------------------------------------------
    public static final int PCKT_USERMANAGER_ADD = 0x00000040;         // 64
    public static final int PCKT_USERMANAGER_LIST = 0x00000041;        // 65
    public static final int PCKT_USERMANAGER_READ = 0x00000042;        // 66
    public static final int PCKT_USERMANAGER_UPDATE = 0x00000043;      // 67
    public static final int PCKT_USERMANAGER_DELETE = 0x00000044;      // 68
    public static final int PCKT_USERMANAGER_SETPASSWD = 0x00000045;   // 69
    
    /**
     * SUSPEND is 0x8002 and RESUME is 0x8001, declared in reverse order; both have bit 15 set yet
     * stay positive as 32-bit ints.
     */
    public static final int PCKT_SUSPEND_FTP = 0x00008002;             // 32770
    public static final int PCKT_RESUME_FTP = 0x00008001;              // 32769
    
    //---------------------------------------------------------------------------
    // SPC_PACKET IMAGE
    //---------------------------------------------------------------------------
    public static final int PCKT_IMAGE = 0x00000001; // 1


    //---------------------------------------------------------------------------
    // TCP tunnel
    //---------------------------------------------------------------------------
    public static final int PCK_TCP_TUNNEL_DATA = 0x00000102;            // 258

    /**
     * The tunnel codes 0x100 to 0x104 go open, open error, data, close, query; DATA is declared
     * first but is 0x102.
     */
    public static final int PCK_TCP_TUNNEL_OPEN = 0x00000100;            // 256

    public static final int PCK_TCP_TUNNEL_OPEN_ERROR = 0x00000101;      // 257

    public static final int PCK_TCP_TUNNEL_CLOSE = 0x00000103;           // 259

    public static final int PCK_TCP_TUNNEL_QUERY = 0x00000104;           // 260
    
    //Start: VoIP call constants
    public static final int PCK_VOIP_CALL_OPEN = 0x00000120;             // 288
    /**
     * VoIP call codes run from 0x120 to 0x123: open, data, close, error.
     */
    public static final int PCK_VOIP_CALL_DATA = 0x00000121;             // 289
    public static final int PCK_VOIP_CALL_CLOSE = 0x00000122;            // 290
    public static final int PCK_VOIP_CALL_ERROR = 0x00000123;            // 291
    //End

    //Start: Audio/Video related constants
    public static final int PCK_VIDEO_CHAT_VIDEO_DATA = 0x00000180;        // 384
    /**
     * Video chat codes run contiguously from 0x180 to 0x189.
     */
    public static final int PCK_VIDEO_CHAT_AUDIO_DATA = 0x00000181;        // 385
    public static final int PCK_VIDEO_CHAT_RMT_EXT_LOAD = 0x00000182;      // 386
    public static final int PCK_VIDEO_CHAT_RMT_EXT_INITIALIZED = 0x00000183;  // 387
    public static final int PCK_VIDEO_CHAT_RMT_EXT_START_STREAM = 0x00000184; // 388
    public static final int PCK_VIDEO_CHAT_RMT_CLOSE_MODULE = 0x00000185;  // 389
    public static final int PCK_VIDEO_CHAT_CALL_START_REQUEST = 0x00000186; // 390
    public static final int PCK_VIDEO_CHAT_CALL_START_ACCEPTED = 0x00000187; // 391
    public static final int PCK_VIDEO_CHAT_CALL_START_REJECTED = 0x00000188; // 392
    public static final int PCK_VIDEO_CHAT_REINIT_CAPTURE = 0x00000189;      // 393
    /**
     * Bitrate sits well outside the video run, at 0x1006, decimal 4102.
     */
    public static final int PCK_VIDEO_CHAT_SET_BITRATE = 0x00001006;           //4102
    
    /**
     * Counting in hex, 0x189 is followed by 0x18A, so the jump to 0x190 leaves 0x18A through 0x18F
     * without constants.
     */
    public static final int PCK_VIDEO_CHAT_DATA_RCV_CONFIRM = 0x00000190;  // 400
    public static final int PCK_VIDEO_CHAT_BLANK_SCREEN = 0x00000191;      // 401
    //End    
    
    //Start: Remote system shell constants
    public static final int PCK_RMT_SYS_SHELL_OPEN = 0x00000110;         // 272
    /**
     * The shell codes repeat the tunnel sequence one 0x10 step higher: open 0x110, open error
     * 0x111, data 0x112, close 0x113, query 0x114.
     */
    public static final int PCK_RMT_SYS_SHELL_OPEN_ERROR = 0x00000111;   // 273
    public static final int PCK_RMT_SYS_SHELL_DATA = 0x00000112;         // 274
    public static final int PCK_RMT_SYS_SHELL_CLOSE = 0x00000113;        // 275
    public static final int PCK_RMT_SYS_SHELL_QUERY = 0x00000114;        // 276
    //End    
}
