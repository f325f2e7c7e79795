/*
 * Checks single rules the SDK jobs rely on, each without a unit. It covers how DQV2ProtocolParser
 * reports a fast structured packet, round trips of CiaoMessage and ValueUpdatedMessage through
 * createPacket, and header arithmetic in DQV2Defines. It also covers equality and messages of
 * DQData and DQError, ByteUtils.reverseBits, the raw CanConfiguration size, and the thread count
 * when an object is made again.
 */
package com.dralelix.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelix.sdk.utils.ByteUtils;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the DQ V2 framing and the data helpers the SDK jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void fastStructuredPacketIsReportedOnce() throws Exception {
        final AtomicInteger packets = new AtomicInteger();
        final AtomicInteger corrupted = new AtomicInteger();
        DQV2ProtocolParser parser = new DQV2ProtocolParser(new DQV2ProtocolParserListener() {
            public boolean onPacketReceived(byte[] packet, int seqNr, byte sessionId) {
                packets.incrementAndGet();
                return true;
            }

            public boolean onAckRequestedForPacket(int seqNr, byte sessionId) {
                return true;
            }

            public boolean onCorruptedPacketReceived(int seqNr, byte sessionId) {
                corrupted.incrementAndGet();
                return true;
            }

            // Tells the parser that a fast structured packet is 3 bytes long, so the three bytes
            // appended below make exactly one packet.
            public int getFastStructuredDataLength() {
                return 3;
            }
        });
        parser.appendData(new byte[] {(byte) 0x80, 0x0B, (byte) 0xB8});
        // The parser delivers asynchronously, so the counters are read only after this wait and
        // after destroy; a second report of the same bytes would make the count 2.
        Thread.sleep(300);
        parser.destroy();
        assertEquals(1, packets.get());
        assertEquals(0, corrupted.get());
    }

    @Test
    public void ciaoMessageReadsBackWhatItWrites() {
        CiaoMessage sent = new CiaoMessage();
        sent.winSize = 4;
        // Writes a message with createPacket and parses it back: the window size must survive, and
        // an empty supported-mid list stays empty.
        CiaoMessage read = new CiaoMessage(DQV2ProtocolParser.createPacket(sent.getRawPayload(), sent.mid));
        assertEquals(112, read.mid);
        assertEquals(4, read.winSize);
        assertTrue(read.supportedMids.isEmpty());
    }

    @Test
    public void valueUpdateKeepsItsLastOneByteField() {
        // channel 1: field 5 with two bytes, then field 6 with one byte
        ValueUpdatedMessage two = new ValueUpdatedMessage(DQV2ProtocolParser.createPacket(new byte[] {1, 5, 2, 10, 11, 1, 6, 1, 12}, 0x30));
        // Field 6 must keep its one byte both after a two-byte field and when it is the only
        // field.
        assertArrayEquals(new byte[] {12}, two.dataForId.get(6));
        ValueUpdatedMessage one = new ValueUpdatedMessage(DQV2ProtocolParser.createPacket(new byte[] {1, 6, 1, 12}, 0x30));
        assertArrayEquals(new byte[] {12}, one.dataForId.get(6));
    }

    @Test
    public void longPayloadHeaderAndIdsFollowTheFlags() {
        // 'D' 'Q', flags: ack (sequence number follows) and two-byte length, seq 7, mid 0x30, length 0x0100
        assertEquals(7, DQV2Defines.headerLenght(0xA0, 0x30));
        // With ack and two-byte length set, the mid sits at index 4: two identifier bytes, the
        // flags, then the sequence number.
        assertEquals(4, DQV2Defines.getMidIdx(0xA0));
        assertEquals(5, DQV2Defines.headerLenght(0, 0x30));
    }

    @Test
    public void dataAndErrorsCompareAndShowByContent() {
        // DQData built from byte arrays compares by content, not by array identity.
        assertTrue(new DQData(new byte[] {1, 2}).equals(new DQData(new byte[] {1, 2})));
        // A coded error puts a prefix for the code before its text; an error built from text alone
        // keeps the text as it is.
        assertEquals("Timeout: no answer", new DQError(DQError.E_TIMEOUT, "no answer").getMessage());
        assertEquals("Connection Failed", new DQError("Connection Failed").getMessage());
        // Reversing the low 40 bits moves bit 0 to bit 39.
        assertEquals(1L << 39, ByteUtils.reverseBits(1L, 40));
    }

    @Test
    public void canConfigurationHasItsMasksAndFilters() {
        CanConfiguration conf = new CanConfiguration(0, (byte) 2);
        assertTrue(conf.setParams(0xAB, 0xCD, 1));
        // The expected raw size is written as 2 × 8 + 4 = 20 bytes.
        assertEquals(2 * 8 + 4, conf.getRawConfiguration().length);
    }

    @Test
    public void anObjectMadeAgainStartsNoMoreThreads() {
        SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId("object-a");
        int threads = objectThreads();
        // Removing and then obtaining the same id again must not leave a second set of threads
        // running for the object.
        SharedObjects.MAIN_INSTANCE.removeDQObjectFromRegister("object-a"); // as when its info request times out
        SharedObjects.MAIN_INSTANCE.obtainDQObjectFromId("object-a");
        assertEquals(threads, objectThreads());
    }

    /**
     * Counts live threads whose name starts with the DQObject class name.
     */
    private static int objectThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("com.dralelix.sdk.core.DQObject")) n++;
        return n;
    }
}
