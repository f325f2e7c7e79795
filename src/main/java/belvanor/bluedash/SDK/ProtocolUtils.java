package belvanor.bluedash.SDK;

import java.util.UUID;

/**
 * Holds the protocol constants and frame helpers, all supplied by the native library. No value is
 * defined in Java, so a constant is only known at run time.
 */
public class ProtocolUtils {

    /* Loading the Native Library*/
    static {
        // Must stay the first static initializer. The fields below are initialised in source order
        // by native calls, which cannot run before the library is loaded. If loading fails, the
        // UnsatisfiedLinkError aborts class initialisation, and later uses of the class throw
        // NoClassDefFoundError.
        System.loadLibrary("native_protocol_utils");
    }

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, which also fails
     * class initialisation.
     */
    static final UUID serialPortServiceClass_UUID_ = UUID.fromString(getUUID_STRING());

    /* Status Possible status*/
    public static final int STATUS_INITIAL = getSTATUS_INITIAL();
    /**
     * Like STATUS_INITIAL, these are static final but not compile-time constants. They cannot
     * serve as switch case labels and are not inlined into other classes.
     */
    public static final int STATUS_CONNECTING = getSTATUS_CONNECTING();
    public static final int STATUS_CONNECTED = getSTATUS_CONNECTED();
    public static final int STATUS_WAIT_FOR_AUTH_ACK2 = getSTATUS_WAIT_FOR_AUTH_ACK2();
    public static final int STATUS_AUTHORIZED = getSTATUS_AUTHORIZED();
    public static final int STATUS_WAIT_FOR_SETT_ACK2 = getSTATUS_WAIT_FOR_SETT_ACK2();
    public static final int STATUS_BELVANOR_SESS_OPEN_REQUESTED = getSTATUS_BELVANOR_SESS_OPEN_REQUESTED();
    public static final int STATUS_WAIT_FOR_BELVANOR_SESS_OPEN_ACK2 = getSTATUS_WAIT_FOR_BELVANOR_SESS_OPEN_ACK2();
    public static final int STATUS_MESSAGE_RECEIVING = getSTATUS_MESSAGE_RECEIVING();
    public static final int STATUS_QUEUE_DRAINING = getSTATUS_QUEUE_DRAINING();
    public static final int STATUS_WAIT_FOR_CLOSE_BELVANOR_ACK2 = getSTATUS_WAIT_FOR_CLOSE_BELVANOR_ACK2();
    public static final int STATUS_WAIT_FOR_DISCONNECT_ACK = getSTATUS_WAIT_FOR_DISCONNECT_ACK();
    public static final int STATUS_STANDBY = getSTATUS_STANDBY();
    public static final int STATUS_DISCONNECTED = getSTATUS_DISCONNECTED();
    public static final int STATUS_WAIT_FOR_PASSKEY_ACK2 = getSTATUS_WAIT_FOR_PASSKEY_ACK2();

    /* Char mask */
    static final byte GL = getGL();
    static final byte ODSFP = getODSFP();
    static final byte A_ACK = getA_ACK();
    static final byte ADT = getADT();
    static final byte IDT = getIDT();
    /**
     * Opens every outgoing frame built in OutgoingMessages.
     */
    static final byte SOP = getSOP_BYTE();
    /**
     * Fills the header and unused ack fields; its value comes only from native code.
     */
    static final byte NULL_BYTE = getNULL_BYTE();
    static final byte GENERAL_ACK = getGENERAL_ACK();
    static final byte SDPL = getSDPL();
    /**
     * An int, unlike the byte masks around it.
     */
    static final int MAX_BYTES_PER_BLT_MSG = getMAX_BYTES_PER_BLT_MSG();
    static final byte DEFAULT_TRANS_ID = getDEFAULT_TRANS_ID();
    static final byte IMP_PAY_LNT = getIMP_PAY_LNT();
    static final byte BELVANOR_SESSION = getBELVANOR_SESSION();
    static final byte SETTING_BD_NAME = getSETTING_BD_NAME();
    static final byte SETTING_BD_PSKEY = getSETTING_BD_PSKEY();
    static final byte SETTING_BD_DATA = getSETTING_BD_DATA();
    static final byte SETTING_BD_AUTH = getSETTING_BD_AUTH();
    static final byte DATA_RECEIVING = getDATA_RECEIVING();
    static final byte SETTING_BD_OPEN_CLOSE = getSETTING_BD_OPEN_CLOSE();
    /**
     * OutgoingMessages multiplies the OBD entry count by this to form the OBD section's count
     * byte.
     */
    static final int OBD_SETTING_PAYLOAD_LENGTH = getOBD_SETTING_PAYLOAD_LENGTH();
    static final byte CLOSE_DATA_SESSION_FOR_PROTOCOL = getCLOSE_DATA_SESSION_FOR_PROTOCOL();
    static final byte ANDROID_SIGN = getANDROID_SIGN();
    static final byte TRANS_ID_16 = getTRANS_ID_16();
    static final byte TRANS_ID_8 = getTRANS_ID_8();
    static final byte OPEN_DATA_SESSION_FOR_PROTOCOL = getOPEN_DATA_SESSION_FOR_PROTOCOL();
    static final byte CLOSE_DATA_SESSION = getCLOSE_DATA_SESSION();
    static final byte DEV_DATA_TRANSFER = getDEV_DATA_TRANSFER();
    static final byte IPOD_DATA_TRANSFER = getIPOD_DATA_TRANSFER();
    static final byte STARTIDPS = getSTARTIDPS();
    static final byte DEV_ACK = getDEV_ACK();
    static final byte BELVANOR_ACK_MH = getBELVANOR_ACK_MH();
    static final byte STATUS_OK = getSTATUS_OK();
    static final byte STATUS_KO = getSTATUS_KO();
    static final byte STATUS_INVALID = getSTATUS_INVALID();

    /* different positions of important bytes and data to extract from rx messages*/
    static final int MH_POS = getMH_POS();
    /**
     * Like MH_POS, an index into a received frame.
     */
    static final int PAYL_POS = getPAYL_POS();
    static final int REPLY_POS = getREPLY_POS();
    static final int VAL_POS = getVAL_POS();
    static final int DLC_POS = getDLC_POS();
    static final int ORIG_CMD_ID_POS = getORIG_CMD_ID_POS();
    /**
     * Read through getRB_PK_ST_PS, whose name differs from the field's.
     */
    static final int RB_PK_ST_POS = getRB_PK_ST_PS();
    static final int OBDMODE_POS = getOBDMODE_POS();
    static final int OBDPID_POS = getOBDPID_POS();
    static final int OBDECU_POS = getOBDECU_POS();
    static final int OBDLEN_POS = getOBDLEN_POS();
    static final int OBDSBOV_POS = getOBDSBOV_POS();

    /**
     * Called on a frame that does not yet hold its checksum. OutgoingMessages appends the result
     * as the final byte, so the checksum covers SOP and the length byte.
     */
    static final native byte ComputeChecksum(byte[] bArray);

    static final native boolean checksumcheck(byte[] bArray);

    static final native byte getchecksum(byte[] bArray);

    static final native int getchecksumPos(byte[] bArray);

    static final native boolean PayloadLengthCheck(byte[] bArray);

    static final native byte getPayloadLength(byte[] bArray);

    static final native byte getSOP(byte[] bArray);

    static final native boolean sopCheck(byte[] bArray);

    static final native int msgLength(byte[] bArray);

    static final native byte getGeneralLingo(byte[] bArray);

    static final native byte getCommandId(byte[] bArray);

    static final native byte getTransIdFirst(byte[] bArray);

    static final native byte getTransIdSecond(byte[] bArray);

    static final native boolean isFirstSettingAck(byte[] bArray);

    static final native boolean isFirstCloseBelvanorSessionAck(byte[] bArray);

    static final native boolean isFirstPasskeyAck(byte[] bArray);

    /* returns fixed byte: getGL*/
    static native byte getGL();

    /* returns fixed byte: getODSFP*/
    static native byte getODSFP();

    /* returns fixed byte: getA_ACK*/
    static native byte getA_ACK();

    /* returns fixed byte: getADT*/
    static native byte getADT();

    /* returns fixed byte: getIDT*/
    static native byte getIDT();

    /* returns fixed byte: getSOP_BYTE*/
    static native byte getSOP_BYTE();

    /* returns fixed byte: getNULL_BYTE*/
    static native byte getNULL_BYTE();

    /* returns fixed byte: getGENERAL_ACK*/
    static native byte getGENERAL_ACK();

    /* returns fixed byte: getSDPL*/
    static native byte getSDPL();

    /* returns fixed integer: getMAX_BYTES_PER_BLT_MSG*/
    static native int getMAX_BYTES_PER_BLT_MSG();

    /* returns fixed byte: getDEFAULT_TRANS_ID*/
    static native byte getDEFAULT_TRANS_ID();

    /* returns fixed byte: getIMP_PAY_LNT*/
    static native byte getIMP_PAY_LNT();

    /* returns fixed byte: getBELVANOR_SESSION*/
    static native byte getBELVANOR_SESSION();

    /* returns fixed byte: getSETTING_BD_NAME*/
    static native byte getSETTING_BD_NAME();

    /* returns fixed byte: getSETTING_BD_PSKEY*/
    static native byte getSETTING_BD_PSKEY();

    /* returns fixed byte: getSETTING_BD_DATA*/
    static native byte getSETTING_BD_DATA();

    /* returns fixed byte: getSETTING_BD_AUTH*/
    static native byte getSETTING_BD_AUTH();

    /* returns fixed byte: getDATA_RECEIVING*/
    static native byte getDATA_RECEIVING();

    /* returns fixed byte: getSETTING_BD_OPEN_CLOSE*/
    static native byte getSETTING_BD_OPEN_CLOSE();

    /* returns fixed integer: getOBD_SETTING_PAYLOAD_LENGTH*/
    static native int getOBD_SETTING_PAYLOAD_LENGTH();

    /* returns fixed byte: getCLOSE_DATA_SESSION_FOR_PROTOCOL*/
    static native byte getCLOSE_DATA_SESSION_FOR_PROTOCOL();

    /* returns fixed byte: getANDROID_SIGN*/
    static native byte getANDROID_SIGN();

    /* returns fixed byte: getTRANS_ID_16*/
    static native byte getTRANS_ID_16();

    /* returns fixed byte: getTRANS_ID_8*/
    static native byte getTRANS_ID_8();

    /* returns fixed byte: getOPEN_DATA_SESSION_FOR_PROTOCOL*/
    static native byte getOPEN_DATA_SESSION_FOR_PROTOCOL();

    /* returns fixed byte: getCLOSE_DATA_SESSION*/
    static native byte getCLOSE_DATA_SESSION();

    /* returns fixed byte: getDEV_DATA_TRANSFER*/
    static native byte getDEV_DATA_TRANSFER();

    /* returns fixed byte: getIPOD_DATA_TRANSFER*/
    static native byte getIPOD_DATA_TRANSFER();

    /* returns fixed byte: getSTARTIDPS*/
    static native byte getSTARTIDPS();

    /* returns fixed byte: getDEV_ACK*/
    static native byte getDEV_ACK();

    /* returns fixed byte: getBELVANOR_ACK_MH*/
    static native byte getBELVANOR_ACK_MH();

    /* returns fixed byte: getSTATUS_OK*/
    static native byte getSTATUS_OK();

    /* returns fixed byte: getSTATUS_KO*/
    static native byte getSTATUS_KO();

    /* returns fixed byte: getSTATUS_INVALID*/
    static native byte getSTATUS_INVALID();

    /* returns fixed integer: getMH_POS*/
    static native int getMH_POS();

    /* returns fixed integer: getPAYL_POS*/
    static native int getPAYL_POS();

    /* returns fixed integer: getREPLY_POS*/
    static native int getREPLY_POS();

    /* returns fixed integer: getVAL_POS*/
    static native int getVAL_POS();

    /* returns fixed integer: getDLC_POS*/
    static native int getDLC_POS();

    /* returns fixed integer: getORIG_CMD_ID_POS*/
    static native int getORIG_CMD_ID_POS();

    /* returns fixed integer: getRB_PK_ST_PS*/
    static native int getRB_PK_ST_PS();

    /* returns fixed integer: getOBDMODE_POS*/
    static native int getOBDMODE_POS();

    /* returns fixed integer: getOBDPID_POS*/
    static native int getOBDPID_POS();

    /* returns fixed integer: getOBDECU_POS*/
    static native int getOBDECU_POS();

    /* returns fixed integer: getOBDLEN_POS*/
    static native int getOBDLEN_POS();

    /* returns fixed integer: getOBDSBOV_POS*/
    static native int getOBDSBOV_POS();

    /* returns fixed integer: getSTATUS_INITIAL*/
    static native int getSTATUS_INITIAL();

    /* returns fixed integer: getSTATUS_CONNECTING*/
    static native int getSTATUS_CONNECTING();

    /* returns fixed integer: getSTATUS_CONNECTED*/
    static native int getSTATUS_CONNECTED();

    /* returns fixed integer: getSTATUS_WAIT_FOR_AUTH_ACK2*/
    static native int getSTATUS_WAIT_FOR_AUTH_ACK2();

    /* returns fixed integer: getSTATUS_AUTHORIZED*/
    static native int getSTATUS_AUTHORIZED();

    /* returns fixed integer: getSTATUS_WAIT_FOR_SETT_ACK2*/
    static native int getSTATUS_WAIT_FOR_SETT_ACK2();

    /* returns fixed integer: getSTATUS_BELVANOR_SESS_OPEN_REQUESTED*/
    static native int getSTATUS_BELVANOR_SESS_OPEN_REQUESTED();

    /* returns fixed integer: getSTATUS_WAIT_FOR_BELVANOR_SESS_OPEN_ACK2*/
    static native int getSTATUS_WAIT_FOR_BELVANOR_SESS_OPEN_ACK2();

    /* returns fixed integer: getSTATUS_MESSAGE_RECEIVING*/
    static native int getSTATUS_MESSAGE_RECEIVING();

    /* returns fixed integer: getSTATUS_QUEUE_DRAINING*/
    static native int getSTATUS_QUEUE_DRAINING();

    /* returns fixed integer: getSTATUS_WAIT_FOR_CLOSE_BELVANOR_ACK2*/
    static native int getSTATUS_WAIT_FOR_CLOSE_BELVANOR_ACK2();

    /* returns fixed integer: getSTATUS_WAIT_FOR_DISCONNECT_ACK*/
    static native int getSTATUS_WAIT_FOR_DISCONNECT_ACK();

    /* returns fixed integer: getSTATUS_STANDBY*/
    static native int getSTATUS_STANDBY();

    /* returns fixed integer: getSTATUS_DISCONNECTED*/
    static native int getSTATUS_DISCONNECTED();

    /* returns fixed integer: getSTATUS_WAIT_FOR_PASSKEY_ACK2*/
    static native int getSTATUS_WAIT_FOR_PASSKEY_ACK2();

    /* returns fixed string: getUUID_STRING*/
    static native String getUUID_STRING();

}
