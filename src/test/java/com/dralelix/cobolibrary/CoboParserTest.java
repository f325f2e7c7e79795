/*
 * Tests the framing and unframing of CoboParser and the message that CoboHardwareModule builds
 * from custom data. CoboParser.createPacketForData splits outgoing bytes into frames that each
 * begin with a header byte. A CoboParser instance takes those frames back through appendData,
 * whether they come as one chunk or one at a time. It hands whole messages to onPacketReceived and
 * custom data to onCustomPacketReceived.
 */
package com.dralelix.cobolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dralelix.cobolibrary.interfaces.CoboHardwareModuleListener;
import com.dralelix.cobolibrary.interfaces.CoboParserListener;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoboParserTest {

    /**
     * Collects what onPacketReceived delivers, and in the module test what the module listener
     * receives; JUnit 4 makes a new test instance per test, so each test starts with empty queues.
     */
    private final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();
    /**
     * Collects what onCustomPacketReceived delivers; the frame-per-read test asserts it stays
     * empty.
     */
    private final BlockingQueue<byte[]> custom = new LinkedBlockingQueue<>();

    @Test
    public void framesOutgoingDataAndReassemblesItFromOneChunk() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // Each byte of the 300-byte message holds its index modulo 256, so any lost, duplicated or
        // reordered byte changes the reassembled array.
        Vector<byte[]> frames = CoboParser.createPacketForData(data);
        assertEquals(3, frames.size());
        // The first, middle and last frames of a split message each carry their own header byte,
        // and a message that fits one frame carries a fourth; the parser relies on these values to
        // know where a message starts and ends.
        assertEquals(0xC1, frames.get(0)[0] & 0xFF);
        assertEquals(0xD0, frames.get(1)[0] & 0xFF);
        assertEquals(0xE1, frames.get(2)[0] & 0xFF);
        // The asserted sizes fit 127-byte payloads behind a one-byte header: 300 − 2×127 = 46
        // payload bytes, plus 1 header byte, gives 47.
        assertEquals(47, frames.get(2).length);
        // A 127-byte message still fits in one frame, so 127 is the largest payload per frame.
        assertEquals(0xC0, CoboParser.createPacketForData(new byte[127]).get(0)[0] & 0xFF);

        CoboParser parser = new CoboParser(new CoboParserListener() {
            public void onPacketReceived(byte[] p) { packets.add(p); }
            public void onCustomPacketReceived(byte[] p) { custom.add(p); }
        });
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (byte[] f : frames) chunk.write(f);
        // All three frames arrive in one appendData call, so the parser must find frame boundaries
        // inside a single buffer.
        parser.appendData(chunk.toByteArray());
        // Results are polled with a two-second timeout instead of being read at once, so the test
        // does not assume delivery happens inside appendData.
        assertArrayEquals(data, packets.poll(2, TimeUnit.SECONDS));
        // A single-frame message: everything after the header byte is delivered as the packet.
        parser.appendData(new byte[] {(byte) 0xC0, 0x44, 0x51});
        assertArrayEquals(new byte[] {0x44, 0x51}, packets.poll(2, TimeUnit.SECONDS));
        // A leading 0x05 sends the rest of the bytes to onCustomPacketReceived instead of
        // onPacketReceived.
        parser.appendData(new byte[] {0x05, 0x10, 0x20});
        assertArrayEquals(new byte[] {0x10, 0x20}, custom.poll(2, TimeUnit.SECONDS));
        parser.destroy();
    }

    @Test
    public void reassemblesAMessageThatArrivesOneFramePerRead() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        CoboParser parser = new CoboParser(new CoboParserListener() {
            public void onPacketReceived(byte[] p) { packets.add(p); }
            public void onCustomPacketReceived(byte[] p) { custom.add(p); }
        });
        // Feeds one frame per appendData call, so the parser must keep the partial message between
        // calls until the last frame arrives.
        for (byte[] frame : CoboParser.createPacketForData(data)) parser.appendData(frame);
        assertArrayEquals(data, packets.poll(2, TimeUnit.SECONDS));
        assertEquals(0, custom.size());
        parser.destroy();
    }

    @Test
    public void wrapsCustomDataAsAValueUpdateOfCustomDataIn() throws Exception {
        CoboHardwareModule module = new CoboHardwareModule(RuntimeEnvironment.getApplication(), new CoboHardwareModuleListener() {
            public void onCoboHardwareModuleConnection() {}
            public void onCoboHardwareModuleReceiveData(byte[] data) { packets.add(data); }
            public void onCoboHardwareModuleError(Error error) {}
            public void onCoboHardwareModuleDisconnection() {}
        });
        // The two custom bytes come back byte for byte inside a complete framed message delivered
        // through onCoboHardwareModuleReceiveData.
        module.onCustomPacketReceived(new byte[] {0x10, 0x20});
        assertArrayEquals(new byte[] {0x44, 0x51, 0x00, 0x30, 0x05, 0x01, 0x0A, 0x02, 0x10, 0x20, 0x07},
                packets.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void sendsCustomDataOutAsItsBarePayload() {
        byte[] write = {0x44, 0x51, 0x00, 0x27, 0x06, 0x01, 0x0C, 0x03, 0x0A, 0x0B, 0x0C, 0x00};
        // Whether the write counts as custom data out depends on the byte at index 6: 0x0C
        // qualifies, and changing it to 0x0B does not.
        assertEquals(true, CoboParser.isCustomDataOut(write));
        // Only the three data bytes are sent; the rest of the written message is dropped.
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, CoboParser.createPacketForCustomDataOut(write).get(0));
        write[6] = 0x0B;
        assertEquals(false, CoboParser.isCustomDataOut(write));
    }
}
