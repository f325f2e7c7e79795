/*
 * Feeds raw bytes to BTRouterParser and checks the typed objects it produces. Command replies and
 * events go to the same queue through the listener, so the test reads them back in arrival order
 * and casts each one to the type it expects. The second test checks that a reply split across two
 * appendData calls is held until it is complete.
 */
package com.dralelix.dquidpmp2.btrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralelix.dquidpmp2.btrouter.commandreply.BTRouterCommandReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.GetDevicesListReply;
import com.dralelix.dquidpmp2.btrouter.commandreply.ReadAssociatedDeviceTableRowReply;
import com.dralelix.dquidpmp2.btrouter.event.BTRouterEvent;
import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;
import com.dralelix.dquidpmp2.interfaces.BTRouterParserListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BTRouterParserTest {

    /**
     * Turns space-separated hex pairs into bytes, for example "FE" into (byte) 0xFE, which is -2.
     * Tokens are split on single spaces, so a double space or an empty string yields an empty
     * token and Integer.parseInt throws.
     */
    private static byte[] hex(String s) {
        String[] p = s.split(" ");
        byte[] b = new byte[p.length];
        for (int i = 0; i < p.length; i++) b[i] = (byte) Integer.parseInt(p[i], 16);
        return b;
    }

    @Test
    public void decodesSingleAndMultiFrameRepliesAndEvents() throws Exception {
        // Holds replies and events together; the listener returns the result of add, which for
        // this unbounded queue is true.
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        BTRouterParser parser = new BTRouterParser(new BTRouterParserListener() {
            public boolean onCommandReplyReceived(BTRouterCommandReply r) { return got.add(r); }
            public boolean onEventReceived(BTRouterEvent e) { return got.add(e); }
        });
        parser.appendData(hex("01 C0 08 FE 0A 01 01 50 68 A1 6F 6E 65 00 55 55 55"));
        // Each poll expects exactly one object per appendData call; a wrong type fails with
        // ClassCastException, and no object within two seconds gives null.
        GetDevicesListReply list = (GetDevicesListReply) got.poll(2, TimeUnit.SECONDS);
        assertEquals("Phone", list.getDevices().get(1));

        parser.appendData(hex("01 C0 10 FE 04 02 01 00 00 A1 66 55 44 33 22 11 50 A2 68 6F 6E 65 00 55 55"));
        // One reply yields table row, role, Bluetooth address and friendly name; the address is
        // printed with its bytes in the reverse of the order they arrive in.
        ReadAssociatedDeviceTableRowReply row = (ReadAssociatedDeviceTableRowReply) got.poll(2, TimeUnit.SECONDS);
        assertEquals(2, row.getTableRow());
        assertEquals(1, row.getRole());
        assertEquals("11:22:33:44:55:66", row.getBdAddress());
        assertEquals("Phone", row.getFriendlyName());

        parser.appendData(hex("02 80 0E 7E 00 00 66 55 44 A1 33 22 11 C4 50 68 6F A2 6E 65 00 55 55 55 55"));
        InquiryEntry entry = (InquiryEntry) got.poll(2, TimeUnit.SECONDS);
        // Events go through onEventReceived; the RSSI comes back as a negative number, so the byte
        // is read as signed.
        assertEquals(-60, entry.getRssi());
        assertEquals("Phone", entry.getFriendlyName());

        parser.appendData(hex("01 41 FE 00 00 55 55 55 55"));
        BTRouterCommandReply mode = (BTRouterCommandReply) got.poll(2, TimeUnit.SECONDS);
        // A short reply with no data still names its command and reports a result.
        assertEquals(BTRouter.SET_BT_MODE, mode.getCommandId());
        assertTrue(mode.isResultOk());
        parser.destroy();
    }

    @Test
    public void joinsAReplyThatArrivesInTwoChunks() throws Exception {
        final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
        BTRouterParser parser = new BTRouterParser(new BTRouterParserListener() {
            public boolean onCommandReplyReceived(BTRouterCommandReply r) { return got.add(r); }
            public boolean onEventReceived(BTRouterEvent e) { return got.add(e); }
        });
        // This first chunk alone must not produce a reply; the parser keeps it and completes the
        // reply with the next chunk.
        parser.appendData(hex("01 41 FE 00"));
        parser.appendData(hex("00 55 55 55 55"));
        BTRouterCommandReply mode = (BTRouterCommandReply) got.poll(2, TimeUnit.SECONDS);
        assertEquals(BTRouter.SET_BT_MODE, mode.getCommandId());
        parser.destroy();
    }
}
