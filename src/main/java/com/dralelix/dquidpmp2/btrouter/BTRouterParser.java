/*
 * Cuts a raw byte stream into router packets and hands each decoded command reply or event to a
 * BTRouterParserListener. appendData buffers bytes under a lock and extracts every complete
 * packet. Each packet is parsed on a single-thread executor, and listener calls run on a dedicated
 * handler thread, so packets are parsed and reported in the order they were cut. Bytes of an
 * incomplete packet stay buffered for later calls.
 */
package com.dralelix.dquidpmp2.btrouter;

import android.os.Handler;
import android.os.HandlerThread;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;
import com.dralelix.dquidpmp2.interfaces.BTRouterParserListener;
import com.dralelix.dquidpmp2.utils.DQPMP2Log;
import com.dralelix.sdk.core.GNOCCA;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BTRouterParser {
    private static final String TAG = "BTRouterParser";
    private BTRouterParserListener mListener;
    private final Object mLock = new Object();
    private Handler mListenerHandler;
    private HandlerThread mListenerHandlerThread;
    private ExecutorService mParserExecutor;
    private GNOCCA mRxBuffer;

    public BTRouterParser(BTRouterParserListener listener) {
        this.mListener = listener;
        this.mListenerHandlerThread = new HandlerThread("com.dralelix.dquidpmp2.btrouter.BTRouterParser.mListenerHandlerThread");
        this.mListenerHandlerThread.start();
        this.mListenerHandler = new Handler(this.mListenerHandlerThread.getLooper());
        this.mParserExecutor = Executors.newSingleThreadExecutor();
        this.mRxBuffer = new GNOCCA();
    }

    /**
     * Bit 7 of byte 0 marks a multipacket, whose id sits one byte later. Example: bytes 1 and 2 of
     * -2 and 6 give 6 | (-2 << 8) = -506, which is masked to 65030; the mask clears the sign
     * extension.
     */
    public static int getCommandIdForPacket(byte[] cobolFrame) {
        if ((cobolFrame[0] & 128) > 0) {
            return ((cobolFrame[3] & 255) | (cobolFrame[2] << 8)) & 65535;
        }
        return ((cobolFrame[2] & 255) | (cobolFrame[1] << 8)) & 65535;
    }

    public static int getResultForPacket(byte[] cobolFrame) {
        return cobolFrame[3];
    }

    /**
     * Takes the frame without its leading type byte; byte 1 is the clear length. Example: 14 gives
     * dataLen 10, three 8-byte subpackets, a required length of 24, and an output of 4 + 7 + 3
     * bytes; any other length returns null.
     */
    public static byte[] getClearDataFromMultipacket(byte[] cobolFrame) {
        int extraPackets = 1;
        int dataLen = (cobolFrame[1] & 255) - 4;
        int numOfPackets = dataLen / 7;
        int lastPacketLen = dataLen % 7;
        if (lastPacketLen != 0) {
            extraPackets = 1 + 1;
        }
        int totalPackets = numOfPackets + extraPackets;
        if (cobolFrame.length != totalPackets * 8) {
            return null;
        }
        ByteArrayOutputStream decodedData = new ByteArrayOutputStream();
        decodedData.write(cobolFrame, 4, 4);
        for (int packetIndex = 1; packetIndex < totalPackets; packetIndex++) {
            if (packetIndex == totalPackets - 1) {
                // 7 - ((7 - r) % 7) is r for r from 1 to 6, and 7 for r = 0, when the last
                // subpacket is full.
                decodedData.write(cobolFrame, (packetIndex * 8) + 1, 7 - ((7 - lastPacketLen) % 7));
            } else {
                decodedData.write(cobolFrame, (packetIndex * 8) + 1, 7);
            }
        }
        return decodedData.toByteArray();
    }

    /**
     * Undelivered listener callbacks are discarded; parse tasks already submitted still run.
     */
    public void destroy() {
        this.mListenerHandlerThread.quit();
        this.mParserExecutor.shutdown();
    }

    public void appendData(byte[] data) {
        synchronized (this.mLock) {
            this.mRxBuffer.put(data);
            // Repeats so that a chunk holding several packets queues them all in order.
            while (true) {
                final byte[] finalNextPacket = nextPacketInBuffer(this.mRxBuffer);
                if (finalNextPacket == null) {
                    return;
                }
                this.mParserExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        BTRouterParser.this.parsePacket(finalNextPacket);
                    }
                });
            }
        }
    }

    /**
     * Skips bytes until it finds a 1 or 2, then waits for at least nine bytes; otherwise it
     * returns null and keeps the bytes.
     */
    private byte[] nextPacketInBuffer(GNOCCA ioBuffer) {
        int i = 0;
        while (i < ioBuffer.bytesCount() && ((ioBuffer.getByte(i) & 255) != BTRouterDefines.TYPE_COMMAND_REPLY && (ioBuffer.getByte(i) & 255) != BTRouterDefines.TYPE_EVENT)) {
            i++;
        }
        if (i > 0) {
            ioBuffer.take(i);
        }
        byte[] newPacket = null;
        int bytesCount = ioBuffer.bytesCount();
        if (bytesCount >= BTRouterDefines.MIN_PACKET_LEN) {
            byte b0 = ioBuffer.getByte(0);
            byte typeByte = ioBuffer.getByte(1);
            if ((b0 & 255) == BTRouterDefines.TYPE_COMMAND_REPLY || (b0 & 255) == BTRouterDefines.TYPE_EVENT) {
                if ((typeByte & 128) != 128) {
                    newPacket = ioBuffer.take(BTRouterDefines.MIN_PACKET_LEN);
                } else if ((typeByte & 32) == 0) {
                    // Multipacket: 8-byte subpackets plus the leading type byte
                    int dataLen = ((((typeByte & 15) << 8) | ioBuffer.getByte(2)) & 65535) - 4 & 65535;
                    // Example: a low nibble of 0 and a third byte of 14 give dataLen 10 and two
                    // subpackets, so (2 + 1) * 8 + 1 = 25 bytes are needed; until then nothing is
                    // taken.
                    int numOfSubpacket = dataLen / 7 & 255;
                    if (dataLen % 7 != 0) {
                        numOfSubpacket = numOfSubpacket + 1;
                    }
                    int totalPacketLen = (numOfSubpacket + 1) * 8 + 1 & 65535;
                    if (totalPacketLen <= ioBuffer.bytesCount()) {
                        newPacket = ioBuffer.take(totalPacketLen);
                    }
                } else {
                    // When bits 7 and 5 are both set, the leading byte is dropped and the search
                    // starts again.
                    ioBuffer.take(1);
                    newPacket = nextPacketInBuffer(ioBuffer);
                }
            }
        }
        return newPacket;
    }

    /**
     * A leading 1 needs bit 6 of the next byte set, and a leading 2 needs it clear; other pairs
     * are only logged, and a null from either factory drops the packet.
     */
    private void parsePacket(byte[] packet) {
        byte b0 = packet[0];
        byte typeByte = packet[1];
        if (b0 == BTRouterDefines.TYPE_COMMAND_REPLY && (typeByte & BTRouterDefines.BTROUTER_TYPE_COMMAND_REPLY_BITMASK) == BTRouterDefines.BTROUTER_TYPE_COMMAND_REPLY_BITMASK) {
            final BTRouterCommandReply commandReply = BTRouterCommandReply.createReplyFromPacket(Arrays.copyOfRange(packet, 1, packet.length));
            if (commandReply == null) {
                return;
            }
            postToListener(new Runnable() {
                @Override
                public void run() {
                    BTRouterParser.this.mListener.onCommandReplyReceived(commandReply);
                }
            });
        } else if (b0 == BTRouterDefines.TYPE_EVENT && (typeByte & BTRouterDefines.BTROUTER_TYPE_COMMAND_REPLY_BITMASK) == 0) {
            final BTRouterEvent event = BTRouterEvent.createEventFromPacket(Arrays.copyOfRange(packet, 1, packet.length));
            if (event == null) {
                return;
            }
            postToListener(new Runnable() {
                @Override
                public void run() {
                    BTRouterParser.this.mListener.onEventReceived(event);
                }
            });
        } else {
            DQPMP2Log.wtf(TAG, "What kind of packet is it????");
        }
    }

    /**
     * Gives false when no handler or listener is set, or when post fails after destroy has quit
     * the looper; callers ignore the result.
     */
    private boolean postToListener(Runnable runnable) {
        if (this.mListenerHandler == null || this.mListener == null) {
            return false;
        }
        return this.mListenerHandler.post(runnable);
    }
}
