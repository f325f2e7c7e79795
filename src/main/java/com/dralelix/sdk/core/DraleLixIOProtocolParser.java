/*
 * Encodes and decodes the DraleLixIO binary frame. Each frame holds two start bytes (0xFE, then
 * 0x5 in the high nibble with flags in the low nibble), a big-endian 16-bit plaintext payload
 * length, a payload passed through a Crypter, and a one-byte additive checksum over everything
 * before it. Data frames carry per-id length-prefixed entries, and control frames carry a command
 * byte followed by an id for each entry. On the receiving side, removeIllegalStartingBytes aligns
 * the buffer, isPacketComplete waits for a whole frame, isPacketValid checks the checksum, and
 * parsePacket decrypts and groups entries by id. packetRequiresAck and getAckForPacket build the
 * five-byte reply, and no state is kept between calls.
 */
package com.dralelix.sdk.core;

import android.util.SparseArray;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.ArrayUtils;

class DraleLixIOProtocolParser {
    private static final String TAG = "DraleLixIOProtocolParser";

    /**
     * Command bytes written before each two-byte id in a control message.
     */
    static final byte M_READ        =  0x00;
    static final byte M_SUBSCRIBE =  0x01;
    static final byte M_UNSUBSCRIBE       =  0x02;

    /**
     * Flags share the low nibble of the second start byte: 0x01 marks data rather than control,
     * 0x02 asks for an ack, and 0x04 marks an encrypted payload. F_CLEAR and F_STRUCTURED are
     * zero, so OR-ing them leaves the flags unchanged.
     */
    private static final byte F_CONTROL =  0X00;
    private static final byte F_DATA =  0X01;
    private static final byte F_CLEAR =  0X00;
    private static final byte F_STRUCTURED =  0X00;
    private static final byte F_ENCRYPTED =  0X04;
    private static final byte F_PAYLOAD =  0X07;
    private static final byte F_ACK =  0X02;
    /**
     * The header is two start bytes plus two length bytes; MIN_PACKET_SIZE and ACK_SIZE are both
     * 5, which is a header and checksum with no payload.
     */
    static final byte SOP_SIZE = 2;
    static final byte HEADER_SIZE = 4;
    static final byte PAYLOAD_HEADER_SIZE = 3; //for each unit id
    private static final byte CHECKSUM_SIZE = 1;
    private static final byte TOTLEN_SIZE = 2;
    private static final byte TOTLEN_START = SOP_SIZE;
    private static final byte PAYLOAD_START = HEADER_SIZE;
    private static final byte MIN_PACKET_SIZE = HEADER_SIZE + CHECKSUM_SIZE;
    private static final byte ACK_SIZE = HEADER_SIZE + CHECKSUM_SIZE;
    private static final byte SOP1 = (byte) 0xFE;
    private static final byte SOP2 = (byte) 0x50;


    /**
     * Builds the 4-byte header; for example flags 0x07 with totlen 300 give FE 57 01 2C.
     */
    private static Vector<Byte> newPacket(byte flagC, short totlen) {
        Vector<Byte> packet = new Vector<>();

        //SOP
        packet.add(SOP1);
        packet.add((byte) (SOP2 | flagC));

        //MSD del totlen
        packet.add((byte) (totlen >> 8));
        //LSD del totlen
        packet.add((byte) (totlen & 0xFF));

        return packet;
    }

    /**
     * Adds the bytes as signed values and keeps the low 8 bits, which is the sum modulo 256; for
     * example FE 52 00 00 sums to -2 + 82 = 80, giving 0x50.
     */
    private static byte checksum(byte[] packet) {
        int sum=0;
        for (int i=0;i<packet.length;i++){
            sum+=(int) packet[i];
        }
        return (byte) sum;
    }

    /**
     * Sums every byte except the last, so a received frame can be compared against its own
     * trailing checksum byte.
     */
    private static byte checksumOfCompletePacket(byte [] completePacket) {
        byte[] copyOfCompletePacket = new byte[completePacket.length-CHECKSUM_SIZE];
        System.arraycopy(completePacket, 0, copyOfCompletePacket, 0, completePacket.length - CHECKSUM_SIZE);
        return checksum(copyOfCompletePacket);
    }

    /**
     * Drops bytes until the buffer starts with 0xFE followed by a byte whose high nibble is 0x5;
     * when 0xFE is followed by anything else, only the 0xFE is dropped.
     */
    static void removeIllegalStartingBytes(GNOCCA buffer) {
        if (buffer == null) return;

        boolean sop1Found = false;

        //scorre i byte del buffer e lascia i primi 2 byte = {sop,sop2}
        main_loop:
        while (!buffer.isEmpty()) {
            if (!sop1Found) {
                if (buffer.getByte() == SOP1) sop1Found = true;
                else buffer.take();
            } else {
                // A lone 0xFE at the end is kept, so a later call can check it once the next byte
                // has been buffered.
                if (buffer.bytesCount() < 2) break main_loop;
                if ((buffer.getByte(1) & 0xF0) == SOP2) break main_loop;
                buffer.take();
                sop1Found = false;
            }
        }
    }

    /**
     * Single-id form of getWriteMessageForMultipleIDs.
     */
    Vector<Byte> getWriteMessage(final short objectID, final Collection<? extends Byte> payload, Crypter crypter, boolean requiresAck) {
        return getWriteMessageForMultipleIDs(new HashMap<Short, Collection<? extends Byte>>() {{put(objectID, payload);}}, crypter, requiresAck);
    }

    Vector<Byte> getWriteMessageForMultipleIDs(Map<Short,? extends Collection<? extends Byte>> map, Crypter crypter, boolean requiresAck) {
        // Returns null for a null map, more than 65535 entries, a plaintext length above 0xFFFF,
        // or an encryption that returns null.
        if (map == null || map.size() > 65535) return null;

        short objectID;

        //calcola FLAGS
        byte flags = F_DATA;

        // Example: requiresAck with an encrypting crypter gives 0x01 | 0x02 | 0x04 = 0x07, so the
        // second header byte becomes 0x57.
        if (requiresAck) {
            flags |= F_ACK;
        }

        if (crypter instanceof NullCrypter)  {
            flags |= F_CLEAR;
        } else {
            flags |= F_ENCRYPTED;
        }

        flags |= F_STRUCTURED;

        // Counts the plaintext length: 3 header bytes plus the data per entry, plus 2 extra for
        // data over 240 bytes or empty; a 300-byte entry adds 3 + 300 + 2 = 305.
        int len = 0;
        for (Collection<? extends Byte> coll : map.values()) {
            if (coll == null) continue;
            len += PAYLOAD_HEADER_SIZE + coll.size();
            if (coll.size() > 240 || coll.size() == 0) len+=2;
        }
        if (len > 0xFFFF) return null;

        // The header carries this plaintext length, not the encrypted size; receivers add the
        // padding back in getTotalPayloadLen.
        Vector<Byte> packet = newPacket(flags, (short) (len & 0xFFFF));
        byte LSD, MSD;
        Vector<Byte> toMerge = new Vector<>();

        // Entries follow the map's iteration order, which a HashMap does not define; null payloads
        // are skipped here, just as they were skipped in the length count.
        for (short key: map.keySet()) {
            objectID = key;
            Collection<? extends Byte> payload = map.get(key);
            if (payload == null) {
                DQLog.e(TAG, "Trying to write null data on id {}", key);
                continue;
            }

            //MSD del oid
            toMerge.add((byte) (objectID >> 8));
            //LSD del oid
            toMerge.add((byte) (objectID & 0xFF));

            // Lengths 1 to 240 take one byte, while zero or above 240 take a 0 marker followed by
            // a 16-bit length. For id 0x0102, 10 bytes encode as 01 02 0A and 300 bytes as 01 02
            // 00 01 2C, each followed by the data.
            int payloadLen = payload.size() & 0xFFFF;

            //(objectID + payloadLen)
            // PAYLOAD HEADER ( 3 )
            if (payloadLen > 240 || payloadLen == 0) {
                toMerge.add((byte) 0);
                MSD = (byte) (payloadLen >> 8);
                LSD = (byte) (payloadLen&0xFF);

                toMerge.add(MSD);
                toMerge.add(LSD);

            } else {
                toMerge.add((byte) payloadLen);
            }

            //PAYLOAD vero e proprio
            toMerge.addAll(payload);
        }

        Vector<Byte> vectBlockEncrypted = new Vector<>();

        // All entries are encrypted as one block, and the checksum appended afterwards covers the
        // header and the encrypted bytes, not the plaintext.
        byte[] bArrayBlockEncrypted = crypter.encrypt(ByteUtils.getPrimitiveArray(toMerge));
        if (bArrayBlockEncrypted!=null) {
            vectBlockEncrypted.addAll(Arrays.asList(ArrayUtils.toObject(bArrayBlockEncrypted)));
        } else {
            return null;
        }

        //copia il payload crittografato nel vettore principale
        packet.addAll(vectBlockEncrypted);

        //CHECKSUM
        packet.add(checksum(ByteUtils.getPrimitiveArray(packet)));
        return packet;
    }

    Vector<Byte> getCommandMessage(short oid, byte command, Crypter crypter, boolean requiresAck) {
        return getCommandMessageForMultipleIDs(new short[] {oid}, command, crypter, requiresAck);
    }

    /**
     * Each id becomes the command, the id high byte and the id low byte; for example M_SUBSCRIBE
     * for ids 5 and 7 gives payload 01 00 05 01 00 07 with totlen 6. The data bit stays clear
     * because F_CONTROL is zero. Returns null for a null or empty array or when encryption returns
     * null.
     */
    Vector<Byte> getCommandMessageForMultipleIDs(short[] oidArray, byte command, Crypter crypter, boolean requiresAck) {
        if (oidArray == null || oidArray.length <= 0) return null;

        byte mode, flags;

        //Mode
        mode = F_CONTROL;
        flags = 0x00;

        if (requiresAck) {
            //flag 1
            flags |= F_ACK;
        }

        if (crypter instanceof NullCrypter)  {
            //flag 2
            flags |= F_CLEAR;
        } else {
            flags |= F_ENCRYPTED;
        }

        //flag 3
        flags |= F_STRUCTURED;

        short payloadLen = (short) (oidArray.length*3);

        Vector<Byte> packet = newPacket((byte) (mode | flags), payloadLen);

        //PAYLOAD
        Vector<Byte> toMerge = new Vector<>();

        for (short oid: oidArray) {
            toMerge.add(command);
            //MSD dellíd
            toMerge.add((byte) (oid >> 8));
            //LSD dellíd
            toMerge.add((byte) (oid & 0xFF));
        }

        Vector<Byte> vectBlockEncrypted = new Vector<>();
        byte[] bArrayBlock = ByteUtils.getPrimitiveArray(toMerge);

        // Encrypted as one block, while the header length still counts the unencrypted 3 bytes per
        // id.
        byte[] bArrayBlockEncrypted = crypter.encrypt(bArrayBlock);

        if (bArrayBlockEncrypted!=null) {
            vectBlockEncrypted.addAll(Arrays.asList(ArrayUtils.toObject(bArrayBlockEncrypted)));
        } else {
            return null;
        }

        //copia il payload crittografato nel vettore principale
        packet.addAll(vectBlockEncrypted);

        //CHECKSUM
        byte checksum = checksum( ByteUtils.getPrimitiveArray(packet));
        // The checksum covers the header and the encrypted payload and is appended as the last
        // byte.
        packet.add(checksum);

        return packet;
    }

    /**
     * Reads bytes 2 and 3 big-endian; for example 0x01, 0x2C gives 300. Masking the shifted high
     * byte with 0xFFFF removes the sign extension of a byte such as 0x80. Returns 0 for null or
     * for fewer than 4 bytes.
     */
    private int getPayloadLen(byte[] packet) {
        if (packet == null || packet.length < HEADER_SIZE) {
            DQLog.e(TAG, "Trying to getPayloadLen() on null or invalid packet");
            return 0;
        }

        int LSD = (int) packet[TOTLEN_START+TOTLEN_SIZE-1] & 0xFF;
        int MSD = ((int) packet[TOTLEN_START+TOTLEN_SIZE-2] << 8) & 0xFFFF;

        return MSD | LSD;
    }

    /**
     * When the encrypted flag is set, rounds the header length up to a multiple of
     * crypter.paddingSize(); with a padding size of 16, 20 becomes 32 and 32 stays 32. Unencrypted
     * frames use the header length unchanged.
     */
    int getTotalPayloadLen(byte[] packet, Crypter crypter) {
        if (packet == null || packet.length < HEADER_SIZE) {
            DQLog.e(TAG, "Trying to getTotalPayloadLen() on null or invalid packet");
            return 0;
        }

        int payloadLen = getPayloadLen(packet);
        int padding = 0;
        // Bit 0x04 of the second byte is F_ENCRYPTED.
        boolean aesEnabled = (packet != null && ((int) packet[1] & 0x04) == 0x04);

        if(aesEnabled) {
            int paddingBlockSize = crypter.paddingSize();
            padding = (paddingBlockSize - (payloadLen % paddingBlockSize)) % paddingBlockSize;
        }

        return payloadLen + padding;
    }

    /**
     * Gives the whole frame size; for example 20 encrypted bytes padded to 32, plus 4 header bytes
     * and 1 checksum byte, gives 37.
     */
    int getTotalPayloadLenWithHeaderAndChecksum(byte[] packet, Crypter crypter) {
        return CHECKSUM_SIZE + HEADER_SIZE + getTotalPayloadLen(packet, crypter);
    }

    /**
     * Returns true once the buffer starts with a valid start pair and holds at least one full
     * frame; the checksum is not verified here. A misaligned buffer returns false however many
     * bytes arrive, which is what removeIllegalStartingBytes resolves.
     */
    boolean isPacketComplete(GNOCCA buffer, Crypter crypter){
        if (buffer == null) {
            DQLog.e(TAG, "Called isPacketComplete() with a null packet");
            return false;
        }

        if (buffer.bytesCount() < MIN_PACKET_SIZE) {
            DQLog.d(TAG, "Packet not complete since it is shorter than {} bytes", MIN_PACKET_SIZE);
            return false;
        }

        if (buffer.getByte() != SOP1) {
            DQLog.d(TAG, String.format("Not a DraleLixIO packet, SOP = 0x%2x, it should be 0x%2x", buffer.getByte(), SOP1));
            return false;
        }

        if ((buffer.getByte(1) & 0xF0) != SOP2) {
            DQLog.d(TAG, String.format("Not a DraleLixIO packet, SOP = 0x%2x%2x, it should be 0x%2x%2x", buffer.getByte(), (byte) (buffer.getByte(1) & 0xF0), SOP1, SOP2));
            return false;
        }

        // The expected size is worked out from the bytes buffer.get(4) returns, read as the header
        // by getTotalPayloadLen; for example header FE 51 00 06 without encryption needs 11 bytes.
        if (buffer.bytesCount() < getTotalPayloadLenWithHeaderAndChecksum(buffer.get(TOTLEN_START + TOTLEN_SIZE), crypter)) {
            DQLog.d(TAG, String.format("Packet incomplete, len: " + buffer.bytesCount() + ", it should be " + getTotalPayloadLenWithHeaderAndChecksum(buffer.get(TOTLEN_START + TOTLEN_SIZE), crypter)));
            return false;
        }

        // Extra bytes belong to the next frame, which begins at the offset that
        // getTotalPayloadLenWithHeaderAndChecksum gives.
        if (buffer.bytesCount() > getTotalPayloadLenWithHeaderAndChecksum(buffer.get(TOTLEN_START + TOTLEN_SIZE), crypter)) {
            DQLog.d(TAG, String.format("Packet complete (we also received " + (buffer.bytesCount() - getTotalPayloadLenWithHeaderAndChecksum(buffer.get(TOTLEN_START + TOTLEN_SIZE), crypter)) + " bytes of the next one)"));
        }

        return true;
    }

    /**
     * Checks only the length and the checksum; the start bytes and the declared length are not
     * checked here.
     */
    boolean isPacketValid(byte[] packet) {
        if (packet == null || packet.length < MIN_PACKET_SIZE) {
            DQLog.e(TAG, "Packet invalid, please consider calling isPacketComplete() before checking validity");
            return false;
        }

        byte checksumFromMessage = packet[packet.length-1];
        byte checksumCalculated = checksumOfCompletePacket(packet);

        if(checksumCalculated != checksumFromMessage) {
            DQLog.e(TAG, "Packet invalid, checksum mismatch! Calculated: {} Arrived: {}", checksumCalculated, checksumFromMessage);
            return false;
        }
        return true;
    }

    /**
     * Tests the 0x02 flag bit of the second byte; frames shorter than 5 bytes report false.
     */
    boolean packetRequiresAck(byte[] packet) {
        if (packet == null || packet.length < MIN_PACKET_SIZE) return false;
        return (packet[1] & F_ACK) == F_ACK;
    }

    /**
     * Builds a fixed 5-byte ack with a zero length and no payload: FE 52 00 00 50.
     */
    byte[] getAckForPacket(byte[] packet) {
        byte[] ack;
        ack = new byte[ACK_SIZE];
        ack[0] = SOP1;
        ack[1] = (byte) (SOP2 | F_ACK);
        ack[2] = 0;
        ack[3] = 0;
        // ack[4] is still 0 at this point, so it adds nothing to the sum of the first four bytes.
        ack[4] = checksum(ack);
        return ack;
    }

    /**
     * The low nibble must equal 0x02 exactly, so a 5-byte frame that also carries the data or
     * encrypted bit is not taken as an ack; the checksum is not checked.
     */
    boolean isAck(byte[] packet) {
        return packet != null && packet.length == ACK_SIZE && (packet[1] & 0xF) == F_ACK;
    }

    /**
     * Decrypts the payload and groups its entries by unsigned 16-bit id, with each id mapped to
     * its payloads in arrival order. Returns null for a short frame, a null crypter, or a null or
     * empty decryption.
     */
    SparseArray<List<byte[]>> parsePacket(byte[] completePacket, Crypter crypter) {
        if (completePacket == null || completePacket.length < MIN_PACKET_SIZE) {
            DQLog.e(TAG, "Trying to parse invalid packet, please call isPacketValid() and isPacketComplete() before parsing");
            return null;
        }

        if (crypter == null) {
            DQLog.wtf(TAG, "Crypter cannot be null! Use NullCrypter() if you don't want encryption");
            return null;
        }

        // Takes everything between the 4-byte header and the checksum, padding included.
        byte[] payload = Arrays.copyOfRange(completePacket, 4, completePacket.length - CHECKSUM_SIZE);

        byte[] decryptedPayload = crypter.decrypt(payload);
        if (decryptedPayload == null || decryptedPayload.length == 0) {
            DQLog.e(TAG, "Error while decrypting payload!");
            return null;
        }

        int currPos = 0;

        int LSD, MSD;

        // Stops at the plaintext length from the header, so padding bytes after the last entry are
        // never read as entries.
        int lenPayload =  getPayloadLen(completePacket);

        int len;

        SparseArray<List<byte[]>> structuredPayloads = new SparseArray<>();
        List<byte[]> singlePayloads;

        int objectID;

        while (currPos < lenPayload) {
            try {
                // Ids are read big-endian and masked, so 0xFF 0xFE gives 65534 rather than a
                // negative number.
                objectID = (decryptedPayload[currPos++] << 8) & 0xFF00;
                objectID |= decryptedPayload[currPos++] & 0xFF;

                // A repeated id appends to the list it already has.
                singlePayloads = structuredPayloads.get(objectID);
                if (singlePayloads == null) {
                    singlePayloads = new ArrayList<>();
                    structuredPayloads.put(objectID, singlePayloads);
                }

                // A length byte of 0 marks a following 16-bit length, matching the writer; for
                // example 00 01 2C reads 300 bytes.
                len = decryptedPayload[currPos++] & 0xFF;
                if (len == 0) {
                    //il payload è di grandi dimensioni, bisogna leggere un len di 16 bit
                    MSD = (decryptedPayload[currPos++] << 8) & 0xFF00;
                    LSD = decryptedPayload[currPos++] & 0xFF;
                    len = MSD | LSD;
                }

                byte[] singlePayload = Arrays.copyOfRange(decryptedPayload, currPos, currPos + len);
                currPos += len;

                singlePayloads.add(singlePayload);

            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // Running past the decrypted bytes ends parsing, and the entries read so far are
                // still returned.
                break;
            }
        }
        return structuredPayloads;
    }

    /**
     * Builds the same bytes as getCommandMessageForMultipleIDs without needing a parser instance.
     */
    static Vector<Byte> staticGetCommandMessageForMultipleIDs(short[] oidArray, byte command, Crypter crypter, boolean requiresAck) {
        if (oidArray == null || oidArray.length <= 0) return null;

        byte mode, flags;

        //Mode
        mode = F_CONTROL;
        flags = 0x00;

        if (requiresAck) {
            //flag 1
            flags |= F_ACK;
        }

        if (crypter instanceof NullCrypter)  {
            //flag 2
            flags |= F_CLEAR;
        } else {
            flags |= F_ENCRYPTED;
        }

        //flag 3
        flags |= F_STRUCTURED;

        short payloadLen = (short) (oidArray.length*3);

        Vector<Byte> packet = newPacket((byte) (mode | flags), payloadLen);

        //PAYLOAD
        Vector<Byte> toMerge = new Vector<>();

        for (short oid: oidArray) {
            toMerge.add(command);
            //MSD dellíd
            toMerge.add((byte) (oid >> 8));
            //LSD dellíd
            toMerge.add((byte) (oid & 0xFF));
        }

        Vector<Byte> vectBlockEncrypted = new Vector<>();
        byte[] bArrayBlock = ByteUtils.getPrimitiveArray(toMerge);

        byte[] bArrayBlockEncrypted = crypter.encrypt(bArrayBlock);

        if (bArrayBlockEncrypted!=null) {
            vectBlockEncrypted.addAll(Arrays.asList(ArrayUtils.toObject(bArrayBlockEncrypted)));
        } else {
            return null;
        }

        //copia il payload crittografato nel vettore principale
        packet.addAll(vectBlockEncrypted);

        //CHECKSUM
        byte checksum = checksum( ByteUtils.getPrimitiveArray(packet));
        packet.add(checksum);

        return packet;
    }

    /**
     * Checks the start bytes, an exact 21-byte size and the checksum, then returns crypter.decrypt
     * of the 16 bytes between the 4-byte header and the checksum; the header length field is not
     * read. Returns null when any check fails.
     */
    static byte[] staticGetByteFromPacket(byte[] packet, Crypter crypter){
        if (packet == null) {
            DQLog.e(TAG, "Called isPacketComplete() with a null packet");
            return null;
        }

        if (packet.length < MIN_PACKET_SIZE) {
            DQLog.d(TAG, "Packet not complete since it is shorter than {} bytes", MIN_PACKET_SIZE);
            return null;
        }

        if (packet[0] != SOP1) {
            DQLog.d(TAG, String.format("Not a DraleLixIO packet, SOP = 0x%2x, it should be 0x%2x", packet[0], (byte) 0xFE));
            return null;
        }

        if ((packet[1] & 0xF0) != SOP2) {
            DQLog.d(TAG, String.format("Not a DraleLixIO packet, SOP = 0x%2x%2x, it should be 0x%2x%2x", packet[0], (byte) (packet[1] & 0xF0), SOP1, SOP2));
            return null;
        }
        if (packet.length != 21) {
            DQLog.d(TAG, "wrong packet");
            return null;
        }
        byte checksumFromMessage = packet[packet.length-1];
        byte checksumCalculated = checksumOfCompletePacket(packet);

        if(checksumCalculated != checksumFromMessage) {
            DQLog.e(TAG, "Packet invalid, checksum mismatch! Calculated: {} Arrived: {}", checksumCalculated, checksumFromMessage);
            return null;
        }

        byte[] payload = Arrays.copyOfRange(packet, 4, packet.length - CHECKSUM_SIZE);
        return crypter.decrypt(payload);
    }


}
