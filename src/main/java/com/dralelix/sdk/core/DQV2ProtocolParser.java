/*
 * Frames a byte stream into protocol packets and reports them to a listener. appendData adds
 * incoming bytes to a buffer under a lock, cuts out each complete packet and hands them in order
 * to a single-thread executor. parsePacket then checks the checksum and posts ack, packet or
 * corruption callbacks to a dedicated listener thread. The static helpers decode header fields of
 * a whole packet, and createPacket builds an outgoing frame with the matching trailing checksum.
 * destroy stops the threads and the executor.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class DQV2ProtocolParser {
    private static final String TAG = "DQV2ProtocolParser";

    private ExecutorService mThreadPoolExecutor;

    private HandlerThread mListenerHandlerThread;
    private Handler mListenerHandler;

    private HandlerThread mParserHandlerThread;
    private Handler mParserHandler;

    private DQV2ProtocolParserListener mListener;

    /**
     * Holds bytes that have arrived but do not yet form a complete packet; only touched while
     * holding mLock.
     */
    private GNOCCA mRxBuffer;
    private final Object mLock = new Object();

    DQV2ProtocolParser(DQV2ProtocolParserListener listener) {
        mListener = listener;

        mListenerHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mListenerHandlerThread");
        mListenerHandlerThread.start();
        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());

        mParserHandlerThread = new HandlerThread("com.dralelix.sdk.core.DQV2ProtocolParser.mParserHandlerThread");
        mParserHandlerThread.start();
        mParserHandler = new Handler(mParserHandlerThread.getLooper());

        // One worker thread, so packets are parsed, and their callbacks posted, in the order they
        // were cut from the stream.
        mThreadPoolExecutor = Executors.newSingleThreadExecutor();

        mRxBuffer = new GNOCCA();
    }

    void destroy() {
        mListenerHandlerThread.quit();
        mListenerHandler = null;

        mParserHandlerThread.quit();
        mParserHandler = null;

        // shutdown lets already queued parse tasks run, but since mListenerHandler is now null,
        // postToListener drops their callbacks.
        mThreadPoolExecutor.shutdown();
    }

    /**
     * The last byte is the checksum and is compared against the sum of all bytes before it, so the
     * packet must hold at least one byte.
     */
    static boolean isChecksumOkForPacket(final byte[] packet) {
        final int calculatedChecksum = getChecksumForPacket(ByteUtils.getFirstBytes(
                packet, packet.length - 1
        ));
        final int checksum = ((int) packet[packet.length - 1]) & 0xff;

        return (calculatedChecksum == checksum);
    }

    /**
     * Sums the bytes as unsigned values and keeps the low 8 bits, e.g. 0x44, 0x51, 0x00, 0x00,
     * 0x01, 0x05 sum to 155 = 0x9B.
     */
    static int getChecksumForPacket(final byte[] packet) {
        int sum = 0;

        for (int i = 0; i < packet.length; i++) {
            sum += (packet[i] & 0xFF);
        }

        sum &= 0xff;
        return sum;
    }

    /**
     * Bit 7 of byte 2 flags an ack request, bit 6 flags fragmentation and bits 0 to 3 carry the
     * session id.
     */
    static boolean packetRequiresAck(final byte[] packet) {
        return (packet[2] & 0x80) == 0x80;
    }

    static boolean packetIsFragmented(final byte[] packet) {
        return (packet[2] & 0x40) == 0x40;
    }

    /**
     * Fast-structured data has no "DQ" header; it is recognised only by a first byte of 0x80.
     */
    static boolean packetIsFastStructured(final byte[] packet) {
        return (packet[0] & 0xFF) == 0x80;
    }

    /**
     * Byte 3 holds a sequence number only when the ack or fragment flag is set; otherwise -1 marks
     * its absence.
     */
    static int getSequenceNumberForPacket(final byte[] packet) {
        final boolean packetRequiresAck = packetRequiresAck(packet);
        final boolean packetIsFragmented = packetIsFragmented(packet);

        if (packetRequiresAck || packetIsFragmented) {
            return packet[3] & 0xFF;
        } else {
            return -1;
        }
    }

    static int getSessionIdForPacket(final byte[] packet) {
        final int sidOffset = 0;
        final byte binaryMask = (byte) 0x0F;
        final byte mask = 0xF;

        // Both masks are 0x0F, so the result is the low nibble of byte 2, in the range 0 to 15.
        int sessionId = packet[2 + sidOffset] & binaryMask & mask;

        return sessionId;
    }

    static int getMessageIdForPacket(final byte[] packet) {
        byte flags = packet[2];	// flag bits
        // The mid's position depends on the flag bits; when the mid has an extension byte the two
        // form a 16-bit id, e.g. 0x12 then 0x34 give 0x1234.
        int mid = ((packet[DQV2Defines.getMidIdx(flags)]) & 0xff);
        if (DQV2Defines.haveMidExt(mid)) {
            //and then the extension
            int ext = packet[DQV2Defines.getMidExtIdx(flags, mid)] & 0xff;
            //extended mid
            mid = ((mid << 8) + ext);
        }
        mid = 0xFFFF & mid;
        return mid;
    }

    static byte[] getPayloadForPacket(final byte[] packet){
        byte [] payload = null;

        // Packets of 6 bytes or fewer yield null; otherwise the payload runs from the computed
        // header length up to, but not including, the checksum byte.
        if(packet != null && packet.length > 6) {
            // retrieve messageID offset
            int headerStart = DQV2Defines.headerLenght(packet[2], packet[DQV2Defines.getMidIdx(packet[2])]);

            // A header length below the minimal 5-byte header yields null.
            if( headerStart >= 5) { // check that is coherent
                try {
                    payload = Arrays.copyOfRange(packet, headerStart, packet.length - 1);
                } catch (Exception e) {
                    DQLog.e(2, TAG, e.getMessage());
                }
            }
        }

        return payload;
    }

    static byte[] createPacket(byte[] msgPayload, final int sessionId){
        byte[] packet = null;
        ByteArrayOutputStream outStream;

        // check for NULL and size of payload
        if(msgPayload == null || msgPayload.length > 0x07f0){ // last one because is 2032
            return packet;
        }

        // Payloads of 0x80 bytes or more use a two-byte length with bit 15 set, e.g. 300 = 0x12C
        // becomes 0x812C, written as 0x81, 0x2C, which makes the header 6 bytes instead of 5.
        if(msgPayload.length > 0x7f){ // length needs the extended length byte
            final int sz = 0x8000 | msgPayload.length;
            byte[] header = { 'D', 'Q', 0, (byte)(sessionId & 0xff) ,(byte)( (sz & 0xff00) >> 8 & 0xff ),(byte) ( sz & 0xffff & 0xff ) };

            try {
                outStream = new ByteArrayOutputStream( );
                outStream.write( header );
                outStream.write( msgPayload );
                // The checksum covers the header and payload written so far and is appended as the
                // final byte.
                outStream.write( getChecksumForPacket( outStream.toByteArray( ) ) );
                packet = outStream.toByteArray( );
            }catch (IOException e) {
                DQLog.e(2, TAG, e.getMessage());
            }
        }else{
            // Short form: flags byte 0, so the packet requests no ack, then the session id and a
            // single length byte.
            byte[] header = { 'D', 'Q', 0, (byte)(sessionId & 0xff) ,(byte)( msgPayload.length & 0xff ) };

            try {
                outStream = new ByteArrayOutputStream( );
                outStream.write( header );
                outStream.write( msgPayload );
                outStream.write( getChecksumForPacket( outStream.toByteArray( ) ) );
                packet = outStream.toByteArray( );
            }catch (IOException e) {
                DQLog.e(2, TAG, e.getMessage());
            }
        }

        return packet;
    }

    /**
     * Cuts every complete packet out of the buffer in one pass, and trailing bytes of an
     * incomplete packet stay buffered for the next call. The lock keeps concurrent appends from
     * interleaving in the buffer.
     */
    void appendData(byte[] data) {
        synchronized (mLock) {
            mRxBuffer.put(data);

            byte[] nextPacket = nextPacketInBuffer(mRxBuffer);
            while (nextPacket != null) {
                final byte[] finalNextPacket = nextPacket;
                mThreadPoolExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        parsePacket(finalNextPacket);
                    }
                });

                nextPacket = nextPacketInBuffer(mRxBuffer);
            }
        }
    }

    /**
     * Returns the next complete packet and removes it from the buffer, or null when more bytes are
     * needed; leading bytes that cannot start a packet are discarded first.
     */
    private byte[] nextPacketInBuffer(GNOCCA buffer) {

        //drop garbage until we get a POTENTIALLY valid prefix
        int i;
        // Stops at "DQ", at a lone 'D' as the very last byte (its 'Q' may still arrive), or at
        // 0x80 while the listener reports a fast-structured length; if none matches, i reaches the
        // count and the whole buffer is dropped.
        for (i = 0; i < buffer.bytesCount(); i++) {
            if ((0xff & buffer.getByte(i)) == 'D' && i + 1 == buffer.bytesCount()) {
                break;
            }

            if ((0xff & buffer.getByte(i)) == 0x80 && mListener.getFastStructuredDataLength() > 0) {
                break;
            }

            if ((0xff & buffer.getByte(i)) == 'D' && i + 1 < buffer.bytesCount() && (0xff & buffer.getByte(i + 1)) == 'Q') {
                break;
            }
        }

        //drop
        if (i > 0) {
            buffer.take(i);
        }
        if (buffer.bytesCount() > 0) {
            //try extracting a valid packet
            if ((0xff & buffer.getByte(0)) == 'D' && buffer.bytesCount() > 1 && (0xff & buffer.getByte(1)) == 'Q') {

                // With 5 or fewer bytes even a bare header is incomplete, so null is returned and
                // the bytes wait for more data.
                if (buffer.bytesCount() > 5) {
                    // minimal header length, one more if the packet carries a sequence number
                    int offset = 5;

                    int flags = 0xff & buffer.getByte(2);
                    if (DQV2Defines.haveSeqN(flags)) {
                        offset = 6;
                    }

                    // Each optional header byte is read only once the buffer is longer than the
                    // header length counted so far.
                    if (offset < buffer.bytesCount()) {

                        int mid = buffer.getByte(DQV2Defines.getMidIdx(flags)) & 0xff;

                        offset += DQV2Defines.haveMidExt(mid) ? 1 : 0;
                        offset += DQV2Defines.haveLenExt(flags) ? 1 : 0;

                        if (offset < buffer.bytesCount()) {
                            int len = buffer.getByte(DQV2Defines.getLenIdx(flags, mid)) & 0xff;
                            len = DQV2Defines.haveLenExt(flags) ? (len << 8) + (buffer.getByte(DQV2Defines.getLenExtIdx(flags, mid)) & 0xff) : len;


                            //rest of packet is len + 1 for checksum
                            int remainingPktLen = len + 1;

                            // Header plus payload plus one checksum byte; e.g. no sequence number,
                            // no extensions and a length of 3 give 5 + 3 + 1 = 9 bytes.
                            int totalPktLen = offset + remainingPktLen;

                            //ensure we have the enough bytes for the packet
                            if (totalPktLen <= buffer.bytesCount()) {

                                //full packet in buffer, take it

                                return buffer.take(totalPktLen);
                            }
                        }
                    }

                    //we can't identify a valid packet yet
                    return null;
                }
            }

            //if we have Fast structured data start feeding it in to the listener provided len
            if((0xff & buffer.getByte(0)) == 0x80) {
                // Fast-structured frames carry no length of their own, so the listener dictates
                // how many bytes to take; with fewer bytes buffered, nothing is taken.
                int len = mListener.getFastStructuredDataLength();
                if (len > 0 && len <= buffer.bytesCount()) {
                    return buffer.take(len);
                }
            }

        }

        return null;
    }

    /**
     * Runs on the executor thread, once for each packet cut by appendData.
     */
    void parsePacket( final byte[] packet ) {
        if( packet != null ){
            int seqNumber = -1;
            byte sessionId = 0;

            // Fast-structured packets skip the checksum and are reported with sequence -1 and
            // session 0.
            if(packetIsFastStructured(packet)){
                sessionId = 0;
                final byte finalSessionId = sessionId;
                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onPacketReceived(packet, -1, finalSessionId);
                    }
                });
                return;
            }

            final boolean packetRequiresAck = packetRequiresAck(packet);


            // A bad checksum only reports corruption, with sequence -1 and session 0; the packet
            // itself is not delivered.
            if (!isChecksumOkForPacket(packet)) {
                sessionId = 0;
                final byte finalSessionId = sessionId;
                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCorruptedPacketReceived(-1, finalSessionId);
                    }
                });
            } else {
                // The ack callback is posted before the packet callback on the same handler
                // thread, so it runs first. Sequence and session are filled in only for packets
                // that request an ack; otherwise they stay -1 and 0.
                if (packetRequiresAck) {
                    seqNumber = getSequenceNumberForPacket(packet);
                    sessionId = (byte) getSessionIdForPacket(packet);
                    final byte finalSessionId = sessionId;
                    final int finalSeqNumber = seqNumber;
                    postToListener(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onAckRequestedForPacket(finalSeqNumber, finalSessionId);
                        }
                    });
                }

                final byte finalSessionId = sessionId;
                final int finalSeqNumber = seqNumber;
                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onPacketReceived(packet, finalSeqNumber, finalSessionId);
                    }
                });
            }
        }
    }

    /**
     * After destroy the handler is null and callbacks are silently dropped.
     */
    private void postToListener(final Runnable runnable) {
        if (mListenerHandler != null && mListener != null) {
            mListenerHandler.post(runnable);
        }
    }
}
