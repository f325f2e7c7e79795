/*
 * Builds device frames by hand, feeds them to IncomingMessages.parse and checks which CAN records
 * come out of its queue, in order.
 */
package belvanor.bluedash.SDK;

import static org.junit.Assert.assertEquals;

import com.welvara.multimediaplatform.R;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingMessagesTest {

    @After
    public void tearDown() {
        DataManager.deleteInstance();
    }

    @Test
    public void eachPacketYieldsItsOwnCanRecords() throws Exception {
        DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication(), R.raw.class.getFields());
        data.selectDbc("vsette");
        data.selectCANMessage("engine_speed");
        data.selectCANMessage("front_speed");
        while (IncomingMessages.isCanDataPresent()) IncomingMessages.getCanData();

        // The first data bytes B8 0B, read low byte first, give 0x0BB8 = 3000; likewise A0 0F
        // gives 4000 and 88 13 gives 5000.
        IncomingMessages.parse(frame(record(256, 0xB8, 0x0B)));
        // A packet with two records must yield both, and the first packet's record must not be
        // repeated.
        IncomingMessages.parse(frame(record(256, 0xA0, 0x0F), record(384, 0x88, 0x13)));

        List<String> got = new ArrayList<>();
        while (IncomingMessages.isCanDataPresent()) {
            CANEntities.CANData d = IncomingMessages.getCanData();
            // Other records in the queue are ignored, so only the two selected signals are
            // compared.
            if (d.getName().matches("engine_speed|front_speed")) got.add(d.getName() + "=" + (int) d.getValue());
        }
        assertEquals("[engine_speed=3000, engine_speed=4000, front_speed=5000]", got.toString());
    }

    /** [id u32][dlc 8][8 bytes]. */
    private static byte[] record(int id, int b0, int b1) {
        // The id is written big-endian in four bytes, with only the low two set; the data is two
        // given bytes followed by six zeros, 13 bytes in all.
        return new byte[] {0, 0, (byte) (id >> 8), (byte) id, 8, (byte) b0, (byte) b1, 0, 0, 0, 0, 0, 0};
    }

    /** A device data frame holding the CAN records and five empty sections, in a reader's buffer. */
    private static byte[] frame(byte[]... records) throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // Ten header bytes; the last one holds the size of the CAN records, 13 per record.
        f.write(new byte[] {ProtocolUtils.SOP, 0, ProtocolUtils.NULL_BYTE, ProtocolUtils.DEV_DATA_TRANSFER, 0, 1, 0, 0,
                ProtocolUtils.DATA_RECEIVING, (byte) (13 * records.length)});
        for (byte[] r : records) f.write(r);
        // The five trailing zero bytes are the empty sections.
        f.write(new byte[5]);
        byte[] b = f.toByteArray();
        // Written once the full length is known; with one record it is 10 + 13 + 5 = 28 bytes, so
        // the field holds 26.
        b[ProtocolUtils.PAYL_POS] = (byte) (b.length - 2);
        byte[] buffer = new byte[ProtocolUtils.MAX_BYTES_PER_BLT_MSG];
        System.arraycopy(b, 0, buffer, 0, b.length);
        // The checksum covers the whole zero-padded buffer and goes in the byte right after the
        // frame.
        buffer[b.length] = ProtocolUtils.ComputeChecksum(buffer);
        return buffer;
    }
}
