/* Stand-in for the absent native library native_protocol_utils: the BlueDash frame constants and helpers (values of our own). */
#include <jni.h>

#define P(n) Java_belvanor_bluedash_SDK_ProtocolUtils_##n
#define BYTE(n, v) JNIEXPORT jbyte JNICALL P(n)(JNIEnv *e, jclass c) { return (jbyte) (v); }
#define INT(n, v) JNIEXPORT jint JNICALL P(n)(JNIEnv *e, jclass c) { return (v); }

/* Frame: [0] SOP [1] LEN [2] lingo [3] command [4] [5] transaction ids [6..] payload, checksum at LEN+2. */
enum { SOP = 0xA5, NUL = 0x00, GENERAL_ACK = 0x12, OPEN_DS = 0x31, CLOSE_DS = 0x32, DEV_ACK = 0x34,
       DEV_DATA = 0x35, IPOD_DATA = 0x43, STARTIDPS = 0x36 };

/* JNI names: '_' in a Java name is written "_1". */
BYTE(getGL, NUL)
BYTE(getODSFP, OPEN_DS)
BYTE(getA_1ACK, DEV_ACK)
BYTE(getADT, DEV_DATA)
BYTE(getIDT, IPOD_DATA)
BYTE(getSOP_1BYTE, SOP)
BYTE(getNULL_1BYTE, NUL)
BYTE(getGENERAL_1ACK, GENERAL_ACK)
BYTE(getSDPL, 6)
INT(getMAX_1BYTES_1PER_1BLT_1MSG, 256)
BYTE(getDEFAULT_1TRANS_1ID, 0)
BYTE(getIMP_1PAY_1LNT, 6)
BYTE(getBELVANOR_1SESSION, 0x50)
BYTE(getSETTING_1BD_1NAME, 0x51)
BYTE(getSETTING_1BD_1PSKEY, 0x52)
BYTE(getSETTING_1BD_1DATA, 0x53)
BYTE(getSETTING_1BD_1AUTH, 0x54)
BYTE(getDATA_1RECEIVING, 0x60)
BYTE(getSETTING_1BD_1OPEN_1CLOSE, 0x50)
INT(getOBD_1SETTING_1PAYLOAD_1LENGTH, 5)
BYTE(getCLOSE_1DATA_1SESSION_1FOR_1PROTOCOL, CLOSE_DS)
BYTE(getANDROID_1SIGN, 0x41)
BYTE(getTRANS_1ID_116, 0x00)
BYTE(getTRANS_1ID_18, 0x01)
BYTE(getOPEN_1DATA_1SESSION_1FOR_1PROTOCOL, OPEN_DS)
BYTE(getCLOSE_1DATA_1SESSION, CLOSE_DS)
BYTE(getDEV_1DATA_1TRANSFER, DEV_DATA)
BYTE(getIPOD_1DATA_1TRANSFER, IPOD_DATA)
BYTE(getSTARTIDPS, STARTIDPS)
BYTE(getDEV_1ACK, DEV_ACK)
BYTE(getBELVANOR_1ACK_1MH, 0x61)
BYTE(getSTATUS_1OK, 0)
BYTE(getSTATUS_1KO, 1)
BYTE(getSTATUS_1INVALID, 2)

/* Positions in a received frame: the belvanor packet starts at 8 with its header byte. */
INT(getMH_1POS, 8)
INT(getPAYL_1POS, 1)
INT(getREPLY_1POS, 9)
INT(getVAL_1POS, 10)
INT(getDLC_1POS, 4)
INT(getORIG_1CMD_1ID_1POS, 7)
INT(getRB_1PK_1ST_1PS, 8)
INT(getOBDMODE_1POS, 0)
INT(getOBDPID_1POS, 1)
INT(getOBDECU_1POS, 2)
INT(getOBDLEN_1POS, 3)
INT(getOBDSBOV_1POS, 4)

INT(getSTATUS_1INITIAL, -1)
INT(getSTATUS_1CONNECTING, 0)
INT(getSTATUS_1CONNECTED, 1)
INT(getSTATUS_1WAIT_1FOR_1AUTH_1ACK2, 2)
INT(getSTATUS_1AUTHORIZED, 3)
INT(getSTATUS_1WAIT_1FOR_1SETT_1ACK2, 4)
INT(getSTATUS_1BELVANOR_1SESS_1OPEN_1REQUESTED, 5)
INT(getSTATUS_1WAIT_1FOR_1BELVANOR_1SESS_1OPEN_1ACK2, 6)
INT(getSTATUS_1MESSAGE_1RECEIVING, 7)
INT(getSTATUS_1QUEUE_1DRAINING, 8)
INT(getSTATUS_1WAIT_1FOR_1CLOSE_1BELVANOR_1ACK2, 9)
INT(getSTATUS_1WAIT_1FOR_1DISCONNECT_1ACK, 10)
INT(getSTATUS_1STANDBY, 11)
INT(getSTATUS_1DISCONNECTED, 12)
INT(getSTATUS_1WAIT_1FOR_1PASSKEY_1ACK2, 13)

JNIEXPORT jstring JNICALL P(getUUID_1STRING)(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, "00001101-0000-1000-8000-00805F9B34FB"); /* serial port profile */
}

/* Reads byte i of a, or 0 when i is outside it. */
static int at(JNIEnv *e, jbyteArray a, int i) {
    jbyte b = 0;
    if (i >= 0 && i < (*e)->GetArrayLength(e, a)) (*e)->GetByteArrayRegion(e, a, i, 1, &b);
    return b & 0xFF;
}

static int cksPos(JNIEnv *e, jbyteArray a) { return at(e, a, 1) + 2; }

/* Inverted XOR of every byte before the checksum position. */
static int cks(JNIEnv *e, jbyteArray a) {
    int n = cksPos(e, a), x = 0xFF;
    for (int i = 0; i < n; i++) x ^= at(e, a, i);
    return x;
}

JNIEXPORT jbyte JNICALL P(ComputeChecksum)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) cks(e, a); }
JNIEXPORT jint JNICALL P(getchecksumPos)(JNIEnv *e, jclass c, jbyteArray a) { return cksPos(e, a); }
JNIEXPORT jbyte JNICALL P(getchecksum)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) at(e, a, cksPos(e, a)); }
JNIEXPORT jboolean JNICALL P(checksumcheck)(JNIEnv *e, jclass c, jbyteArray a) {
    return cksPos(e, a) < (*e)->GetArrayLength(e, a) && at(e, a, cksPos(e, a)) == cks(e, a);
}
/* Room for lingo, command and both transaction ids, and the whole frame fits the array. */
JNIEXPORT jboolean JNICALL P(PayloadLengthCheck)(JNIEnv *e, jclass c, jbyteArray a) {
    return at(e, a, 1) >= 4 && cksPos(e, a) < (*e)->GetArrayLength(e, a);
}
JNIEXPORT jbyte JNICALL P(getPayloadLength)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) at(e, a, 1); }
JNIEXPORT jbyte JNICALL P(getSOP)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) at(e, a, 0); }
JNIEXPORT jboolean JNICALL P(sopCheck)(JNIEnv *e, jclass c, jbyteArray a) { return at(e, a, 0) == SOP; }
JNIEXPORT jbyte JNICALL P(getCommandId)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) at(e, a, 3); }
JNIEXPORT jbyte JNICALL P(getTransIdFirst)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) at(e, a, 4); }
JNIEXPORT jbyte JNICALL P(getTransIdSecond)(JNIEnv *e, jclass c, jbyteArray a) { return (jbyte) at(e, a, 5); }
