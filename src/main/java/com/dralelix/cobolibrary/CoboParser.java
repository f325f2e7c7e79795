/*
 * Frames outgoing data into packets for the device and reassembles incoming ones. Outgoing buffers
 * of up to 127 bytes get one single-packet header byte; longer ones are split into 127-byte
 * chunks, each with a first, middle or last header. Incoming chunks with a single header, or with
 * any other byte that is not a multi-packet header, are handed over straight away without their
 * first byte. Multi-packet chunks are appended to mRxBuffer on the parser's handler thread, where
 * complete messages are cut out and passed on. Every listener callback is posted to that same
 * thread, and destroy stops it, after which later posts are dropped.
 */
package com.dralelix.cobolibrary;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.dralelix.cobolibrary.interfaces.CoboParserListener;
import com.dralelix.sdk.core.GNOCCA;
import com.dralelix.sdk.utils.DQLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * The class responsible of parsing the Rx commands received from the Cobo. It is also responsible
 * for creating the packets that will be sent to the Cobo.
 */
public class CoboParser {

    private HandlerThread mListenerHandlerThread;

    private Handler mListenerHandler;

    private CoboParserListener mListener;

    /**
     * Receive buffer for multi-packet chunks; it is only touched inside the lock on the handler
     * thread.
     */
    private GNOCCA mRxBuffer;

    private final Object mLock = new Object();

    private static final String TAG = "CoboParser";

    public CoboParser(CoboParserListener listener) {
        mListener = listener;

        mListenerHandlerThread = new HandlerThread("com.dralelix.cobolibrary" +
                ".CoboParser.mListenerHandlerThread");
        mListenerHandlerThread.start();
        mListenerHandler = new Handler(mListenerHandlerThread.getLooper());

        mRxBuffer = new GNOCCA();
    }

    /**
     * Quitting drops pending work, and nulling the handler makes postToListener ignore later
     * callbacks.
     */
    public void destroy() {
        mListenerHandlerThread.quit();

        mListenerHandlerThread = null;
        mListenerHandler = null;
    }

    /**
     * Appends received data and notifies the listener of every complete packet.
     *
     * @param data the received bytes
     */
    public void appendData(final byte[] data) {
        if (data == null) {
            return;
        }
        // The single-packet test runs first, so a 0xc0 header goes to onPacketReceived and never
        // to the custom path.
        if (isSinglePacket(data)) {
            try {
                // Drops the header byte; for a 5-byte chunk the listener gets bytes 1 to 4.
                final byte[] thePacket = Arrays.copyOfRange(data, 1, data.length);

                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onPacketReceived(thePacket);
                    }
                });
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }else if(isSingleCustomPacket(data)){
            try {
                final byte[] thePacket = Arrays.copyOfRange(data, 1, data.length);

                postToListener(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onCustomPacketReceived(thePacket);
                    }
                });
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }
        else {
            // Posting this verification (and the consequent packet parse) on a thread to avoid
            // blocking the BLE handler thread
            postToListener(new Runnable() {
                @Override
                public void run() {
                    //The Lock is used to prevent the buffer from being modified while checking for next packet
                    synchronized (mLock) {
                        // Appends the chunk before searching, so a message split across several
                        // chunks completes once its last chunk arrives.
                        mRxBuffer.put(data);

                        byte[] newPacket = nextPacketInBuffer(mRxBuffer);
                        // Loops because one chunk may complete more than one message, and stops
                        // when no complete message remains.
                        while (newPacket != null) {
                            final byte[] finalNextPacket = newPacket;

                            postToListener(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onPacketReceived(finalNextPacket);

                                }
                            });

                            newPacket = nextPacketInBuffer(mRxBuffer);
                        }

                    }
                }
            });
        }
    }

    /**
     * Returns null for null input. For example, 300 bytes give three packets: 0xc1 with bytes 0 to
     * 126, 0xd0 with bytes 127 to 253, and 0xe1 with bytes 254 to 299.
     */
    public static Vector<byte[]> createPacketForData(byte[] data) {
        if (data == null) {
            return null;
        }

        Vector<byte[]> v = new Vector<>();

        if (data.length <= CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE) {
            ByteArrayOutputStream _bos = new ByteArrayOutputStream();


            try {
                _bos.write(CoboUtils.BTLE_COBO_HEADER_SINGLE_PACKET);
                _bos.write(data);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return new Vector<>();
            }

            if (_bos.size() > 0) {
                v.add(_bos.toByteArray());
            }
        } else {
            // Ceiling division: 300 bytes give 2 full chunks plus a remainder of 46, so 3 packets;
            // 254 bytes give exactly 2.
            int numberOfPackets = (data.length / CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE) + ((data.length % CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE == 0) ? 0 : 1);
            ByteArrayOutputStream _bos = new ByteArrayOutputStream();
            _bos.write(CoboUtils.BTLE_COBO_HEADER_FIRST_MULTI_PACKET);
            _bos.write(data, 0, CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE);
            v.add(_bos.toByteArray());
            int i = 1;
            while (i < numberOfPackets - 1) {
                _bos = new ByteArrayOutputStream();
                // Middle headers OR the mask with a counter that starts at 0 for the second
                // packet.
                _bos.write((CoboUtils.BTLE_COBO_HEADER_MULTI_PACKET_MASK | (i - 1)) & 0xFF);
                _bos.write(data, i * CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE, CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE);
                v.add(_bos.toByteArray());
                i++;
            }
            _bos = new ByteArrayOutputStream();
            // The last header carries the counter that follows the middle ones. With 254 bytes the
            // loop does not run, so the header is 0xe0 and the last chunk is a full 127 bytes.
            _bos.write((CoboUtils.BTLE_COBO_HEADER_MULTI_PACKET_LAST_MASK | (i - 1)) & 0xFF);
            _bos.write(data, i * CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE, (data.length % CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE == 0) ? CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE : (data.length % CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE));
            v.add(_bos.toByteArray());
        }
        return v;
    }

    private boolean isSinglePacket(byte[] packet) {
        if (packet == null) {
            return false;
        }
        StringBuilder hex = new StringBuilder(packet.length);
        // True for a 0xc0 header with at most 127 payload bytes, that is, a chunk of at most 128
        // bytes.
        return ((packet[CoboUtils.BTLE_COBO_SOP_POSITION] & 0xFF) == CoboUtils.BTLE_COBO_HEADER_SINGLE_PACKET) && (packet.length - 1 <= CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE);
    }

    private boolean isSingleCustomPacket(byte[] packet) {
        if (packet == null) {
            return false;
        }
        if((packet[CoboUtils.BTLE_COBO_SOP_POSITION] & 0xFF) == CoboUtils.BTLE_COBO_HEADER_FIRST_MULTI_PACKET){
            return false;
        }
        // Masking with 0xF0 rejects every middle (0xdX) and last (0xeX) header, whatever their
        // counter.
        if(((packet[CoboUtils.BTLE_COBO_SOP_POSITION] & 0xF0) == CoboUtils.BTLE_COBO_HEADER_MULTI_PACKET_LAST_MASK) || ((packet[CoboUtils.BTLE_COBO_SOP_POSITION] & 0xF0) == CoboUtils.BTLE_COBO_HEADER_MULTI_PACKET_MASK)){
            return false;
        }
        return (packet.length - 1 <= CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE);
    }

    private void postToListener(Runnable mRunnable) {
        // Reads the field once into a local, so a concurrent destroy between the null check and
        // post cannot cause a null dereference.
        Handler handler = mListenerHandler;
        if ((handler != null) && (mListener != null)) {
            handler.post(mRunnable);
        }
    }

    private byte[] nextPacketInBuffer(GNOCCA buffer) {
        byte[] nextPacket = null;
        int i = 0;
        // Scans for the first 0xc1 byte; a buffer with no 0xc1 is emptied entirely by the take
        // below.
        while (i < buffer.bytesCount() && ((buffer.getByte(i) & 0xFF) != CoboUtils.BTLE_COBO_HEADER_FIRST_MULTI_PACKET)) {
            ++i;
        }

        // discard the bytes preceding the start of packet
        if (i > 0) {
            buffer.take(i);
        }
        if (buffer.bytesCount() == 0) {
            return nextPacket;
        }

        if ((buffer.getByte(0) & 0xFF) == CoboUtils.BTLE_COBO_HEADER_FIRST_MULTI_PACKET) {
            // A message is only taken once more than 127 bytes are buffered, since its first chunk
            // alone carries 127 payload bytes.
            if (buffer.bytesCount() > CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE) {
                // Each chunk is 128 bytes, so this is the index of the last chunk. With 303 bytes,
                // 303/128 is 2 with a remainder, giving 3 chunks and index 2, whose header sits at
                // offset 256.
                int indexOfLastPacket = buffer.bytesCount()/(CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE+1) + ((buffer.bytesCount() % (CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE+1) == 0) ? 0 : 1) - 1 ;
                // Needs the 0xe0 bits in that header; 0xe1 passes, while 0xc1 and 0xdX give 0xc0
                // and do not, so an incomplete message stays buffered.
                if ((buffer.getByte(indexOfLastPacket * (CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE+1)) & (CoboUtils.BTLE_COBO_HEADER_MULTI_PACKET_LAST_MASK & 0xFF)) == (CoboUtils.BTLE_COBO_HEADER_MULTI_PACKET_LAST_MASK & 0xFF)) {
                    ByteArrayOutputStream _bos = new ByteArrayOutputStream();
                    int j = 0;
                    while (j < indexOfLastPacket) {
                        // Each pass discards one header byte and keeps the 127 payload bytes after
                        // it.
                        buffer.take();
                        try {
                            _bos.write(buffer.take(CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE));
                        } catch (IOException e) {
                            DQLog.e(TAG, e.getMessage());
                            return null;
                        }
                        j++;
                    }
                    buffer.take();
                    try {
                        // What is left is the last chunk's payload: in the 303-byte case 257 bytes
                        // are consumed first, leaving 46.
                        _bos.write(buffer.take((buffer.bytesCount() % (CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE+1) == 0) ? CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE : (buffer.bytesCount() % (CoboUtils.BTLE_COBO_SINGLE_PACKET_MAX_SIZE+1))));
                    } catch (IOException e) {
                        DQLog.e(TAG, e.getMessage());
                        return null;
                    }
                    nextPacket = _bos.toByteArray();
                }
            }
        }
        return nextPacket;
    }


    public static boolean isCustomDataOut(byte[] commandBuffer){
        // Byte 4 equal to 128 moves every later field one place right, so the checks below use
        // indexes 6 and 7 instead of 5 and 6.
        if(commandBuffer[4]!=(byte)128){
            if((commandBuffer[0] == (byte) 0x44) && (commandBuffer[1] == (byte) 0x51) && (commandBuffer[2] == (byte) 0x00) && (commandBuffer[3] == (byte) 0x27) && (commandBuffer[5] == (byte) 0x01) && (commandBuffer[6] == (byte) 0x0C)) {
                return true;
            }
        }else{
            if ((commandBuffer[0] == (byte) 0x44) && (commandBuffer[1] == (byte) 0x51) && (commandBuffer[2] == (byte) 0x00) && (commandBuffer[3] == (byte) 0x27) && (commandBuffer[6] == (byte) 0x01) && (commandBuffer[7] == (byte) 0x0C)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the embedded payload alone as one packet, with no frame header: the length byte is
     * at index 7 and the payload starts at 8, or at 8 and 9 when byte 4 is 128.
     */
    public static Vector<byte[]> createPacketForCustomDataOut(byte[] data) {
        if (data == null) {
            return null;
        }

        Vector<byte[]> v = new Vector<>();

        ByteArrayOutputStream _bos = new ByteArrayOutputStream();
        if(data[4]!=(byte)128){
            // Read as unsigned, so the length can be from 0 to 255; a length of 0 yields an empty
            // vector.
            int sizeMessage = data[7] & 0xFF;
            int i=8;
            for(;i<(sizeMessage+8); i++)
                _bos.write(data[i]);
            if (_bos.size() > 0) {
                v.add(_bos.toByteArray());
            }
        }else{
            int sizeMessage = data[8] & 0xFF;
            int i=9;
            for(;i<(sizeMessage+9); i++)
                _bos.write(data[i]);
            if (_bos.size() > 0) {
                v.add(_bos.toByteArray());
            }
        }

        return v;
    }

}
