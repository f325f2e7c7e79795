// Stand-in for the BT router module of a PMP2: answers router commands with replies and events.
package standin.pmp2;

import com.dralelix.dquidpmp2.btrouter.BTRouter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class BtRouter {

    /** One row of the association table. */
    static final class Row {
        int role, driver, prio;
        final String bd, name;

        Row(int role, int driver, int prio, String bd, String name) {
            this.role = role;
            this.driver = driver;
            this.prio = prio;
            this.bd = bd;
            this.name = name;
        }
    }

    private static final int MAX_ROWS = 8;
    /** Devices in range that an inquiry finds: address, rssi, name. */
    private static final Object[][] NEARBY = {
            {"5C:F3:70:21:9A:04", -58, "Navigator"},
            {"A4:C1:38:66:02:11", -71, "Helmet B"},
            {"F0:27:2D:13:44:7E", -83, "Tablet"},
    };

    final TreeMap<Integer, Row> rows = new TreeMap<>();
    final TreeSet<Integer> connected = new TreeSet<>();
    final List<Object[]> inquiry = new ArrayList<>();
    String name = "PMP2 Router";
    int mode = BTRouter.BT_OPERATIONAL_MODE;
    int language;
    private int counter;

    private final Consumer<byte[]> out;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final List<ScheduledFuture<?>> pendingInquiry = new ArrayList<>();

    /**
     * Every instance starts with the same two associated devices, in rows 1 and 2, with row 1
     * connected; nothing in the table carries over from one instance to the next.
     */
    BtRouter(Consumer<byte[]> out) {
        this.out = out;
        rows.put(1, new Row(BTRouter.ROLE_SMARTPHONE, BTRouter.DRIVER_1, 1, "3C:2E:FF:10:7A:51", "Rider phone"));
        rows.put(2, new Row(BTRouter.ROLE_HANDSFREE, BTRouter.DRIVER_1, 2, "00:1E:7C:32:AB:90", "Helmet A"));
        connected.add(1);
    }

    void stop() {
        timer.shutdownNow();
    }

    /** Handles one value written to the write property: a whole command in either form. */
    synchronized void onCommand(byte[] c) {
        if (c.length < 9 || c[0] != 0) return;
        int[] p = new int[5];
        byte[] data = null;
        int id;
        if ((c[1] & 0xFF) == 0x80) {
            int len = c[2] & 0xFF;
            id = ((c[3] & 0xFF) << 8) | (c[4] & 0xFF);
            ByteArrayOutputStream d = new ByteArrayOutputStream();
            for (int i = 5; i < c.length && d.size() < len; i++) {
                if (i > 5 && (i - 1) % 8 == 0) continue; // block counter
                d.write(c[i]);
            }
            data = d.toByteArray();
        } else {
            id = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
            for (int i = 0; i < 5; i++) p[i] = c[4 + i] & 0xFF;
        }
        int ok = 0, fail = 1;
        switch (id) {
            // The software version reply always carries the fixed bytes 0x21 0x10, whatever unit
            // or run.
            case BTRouter.READ_SW_VERSION:
                reply(id, ok, 0x21, 0x10, 0, 0);
                break;
            case BTRouter.SET_BT_MODE:
                mode = p[0];
                reply(id, ok, 0, 0, 0, 0);
                later(150, this::status);
                break;
            case BTRouter.INQUIRY:
                reply(id, mode == BTRouter.BT_CONFIGURATION_MODE ? ok : fail, 0, 0, 0, 0);
                if (mode == BTRouter.BT_CONFIGURATION_MODE) inquire();
                break;
            case BTRouter.ABORT_INQUIRY:
                for (ScheduledFuture<?> f : pendingInquiry) f.cancel(false);
                pendingInquiry.clear();
                reply(id, ok, 0, 0, 0, 0);
                break;
            case BTRouter.ASSOCIATE_WITH_DEVICE:
                reply(id, mode == BTRouter.BT_CONFIGURATION_MODE ? ok : fail, 0, 0, 0, 0);
                later(400, () -> associate(p[0], p[1], p[2]));
                break;
            case BTRouter.READ_ASSOCIATED_TABLE_ROW: {
                Row r = rows.get(p[0]);
                if (r == null) {
                    reply(id, ok, rows.size(), 0, 0, 0);
                } else {
                    ByteArrayOutputStream d = new ByteArrayOutputStream();
                    d.write(p[0]);
                    d.write(r.role);
                    d.write(r.driver);
                    d.write(r.prio);
                    d.writeBytes(bd(r.bd));
                    d.writeBytes(text(r.name));
                    out.accept(multi(1, 0xC0, id, d.toByteArray()));
                }
                break;
            }
            case BTRouter.MODIFY_ASSOCIATED_DEVICE: {
                Row r = rows.get(p[0]);
                if (r != null) {
                    r.prio = p[1];
                    r.role = p[2];
                    r.driver = p[3];
                }
                reply(id, r != null && mode == BTRouter.BT_CONFIGURATION_MODE ? ok : fail, 0, 0, 0, 0);
                break;
            }
            case BTRouter.DELETE_ASSOCIATED_DEVICE: {
                boolean done = mode == BTRouter.BT_CONFIGURATION_MODE && rows.remove(p[0]) != null;
                connected.remove(p[0]);
                reply(id, done ? ok : fail, 0, 0, 0, 0);
                break;
            }
            case BTRouter.DELETE_ALL_ASSOCIATED_DEVICES:
                rows.clear();
                connected.clear();
                reply(id, ok, 0, 0, 0, 0);
                break;
            case BTRouter.GET_DEVICES_LIST: {
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                int n = 0;
                for (Map.Entry<Integer, Row> e : rows.entrySet()) {
                    if (p[0] == BTRouter.LIST_CONNECTED_DEVICE && !connected.contains(e.getKey())) continue;
                    d.write(e.getKey());
                    d.writeBytes(text(e.getValue().name));
                    n++;
                }
                if (n == 0) {
                    reply(id, ok, 0, 0, 0, 0);
                } else {
                    byte[] list = d.toByteArray();
                    byte[] all = new byte[list.length + 1];
                    all[0] = (byte) n;
                    System.arraycopy(list, 0, all, 1, list.length);
                    out.accept(multi(1, 0xC0, id, all));
                }
                break;
            }
            case BTRouter.READ_BT_INFORMATIONS: {
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.write(0x02);
                d.write(0x10);
                d.writeBytes(bd(Pmp2StandIn.ADDRESS));
                d.writeBytes(text(name));
                out.accept(multi(1, 0xC0, id, d.toByteArray()));
                break;
            }
            case BTRouter.SET_BT_NAME:
                if (data != null && data.length > 1 && mode == BTRouter.BT_CONFIGURATION_MODE) {
                    name = new String(data, 0, data.length - 1, StandardCharsets.UTF_8);
                    reply(id, ok, 0, 0, 0, 0);
                } else {
                    reply(id, fail, 0, 0, 0, 0);
                }
                break;
            case BTRouter.GET_DEVICE_CONNECTED_PROFILES: {
                Row r = rows.get(p[0]);
                boolean on = r != null && connected.contains(p[0]);
                reply(id, r != null ? ok : fail, on ? 0x03 : 0, r != null ? r.role : 0, 0, 0);
                break;
            }
            // Neither command changes anything here: an abort leaves an association already
            // scheduled by ASSOCIATE_WITH_DEVICE to run 400 ms later, and the driver in p[0] is
            // ignored; both always answer ok.
            case BTRouter.ABORT_ASSOCIATION:
            case BTRouter.SELECT_DRIVER:
                reply(id, ok, 0, 0, 0, 0);
                break;
            // These three only print the request and answer ok; no field changes, so nothing read
            // back later reflects the intercom, mute or shuffle value.
            case BTRouter.ACTIVATE_INTERCOM:
            case BTRouter.MUTE_NAVIGATOR:
            case BTRouter.SHUFFLE_ON_OFF:
                Pmp2Unit.say(String.format("router command %04X (%s) value %d, reply %04X ok", id,
                        id == BTRouter.ACTIVATE_INTERCOM ? "activate intercom"
                                : id == BTRouter.MUTE_NAVIGATOR ? "mute navigator" : "shuffle on/off", p[0], id));
                reply(id, ok, 0, 0, 0, 0);
                break;
            default:
                reply(id, fail, 0, 0, 0, 0);
        }
    }

    /**
     * An inquiry never searches: it always reports the three fixed NEARBY entries, 300 ms apart in
     * table order, each with its index, address, rssi and name, then INQUIRY_END 300 ms after the
     * last, whatever devices are actually in range.
     */
    private void inquire() {
        inquiry.clear();
        pendingInquiry.clear();
        for (int i = 0; i < NEARBY.length; i++) {
            final int entry = i;
            pendingInquiry.add(timer.schedule(() -> {
                synchronized (this) {
                    inquiry.add(NEARBY[entry]);
                    ByteArrayOutputStream d = new ByteArrayOutputStream();
                    d.write(entry);
                    d.writeBytes(bd((String) NEARBY[entry][0]));
                    d.write((Integer) NEARBY[entry][1]);
                    d.writeBytes(text((String) NEARBY[entry][2]));
                    out.accept(multi(2, 0x80, BTRouter.INQUIRY_ENTRY, d.toByteArray()));
                }
            }, 300L * (i + 1), TimeUnit.MILLISECONDS));
        }
        pendingInquiry.add(timer.schedule(() -> out.accept(event(BTRouter.INQUIRY_END, 0, 0, 0, 0, 0)),
                300L * (NEARBY.length + 1), TimeUnit.MILLISECONDS));
    }

    private synchronized void associate(int entry, int role, int driver) {
        int row = 1;
        while (rows.containsKey(row)) row++;
        if (entry >= inquiry.size() || row > MAX_ROWS || mode != BTRouter.BT_CONFIGURATION_MODE) {
            out.accept(event(BTRouter.DEVICE_ASSOCIATION_END, 1, 0, 0, 0, 0));
            return;
        }
        Object[] dev = inquiry.get(entry);
        rows.put(row, new Row(role, driver, row, (String) dev[0], (String) dev[2]));
        out.accept(event(BTRouter.DEVICE_ASSOCIATION_END, 0, row, 0, 0, 0));
        connected.add(row);
        out.accept(event(BTRouter.DEVICE_CONNECTED, row, role, driver, BTRouter.PROFILE_HFP, BTRouter.PHONE_1));
    }

    private synchronized void status() {
        counter = (counter + 1) & 0x0F;
        out.accept(event(BTRouter.BT_STATUS, mode, connected.size(), 0, counter, rows.size()));
    }

    private void later(long ms, Runnable r) {
        timer.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    private void reply(int id, int result, int d4, int d5, int d6, int d7) {
        out.accept(new byte[]{1, 0x40, (byte) (id >> 8), (byte) id, (byte) result, (byte) d4, (byte) d5, (byte) d6, (byte) d7});
    }

    static byte[] event(int id, int d3, int d4, int d5, int d6, int d7) {
        return new byte[]{2, 0x00, (byte) (id >> 8), (byte) id, (byte) d3, (byte) d4, (byte) d5, (byte) d6, (byte) d7};
    }

    /** A frame carrying more than four data bytes: 4 in the first block, then 7 per counted block. */
    static byte[] multi(int lead, int type, int id, byte[] data) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(lead);
        f.write(type | ((data.length >> 8) & 0x0F));
        f.write(data.length);
        f.write(id >> 8);
        f.write(id);
        byte[] padded = Arrays.copyOf(data, 4 + ((Math.max(data.length, 4) - 4 + 6) / 7) * 7);
        Arrays.fill(padded, data.length, padded.length, (byte) 0x55);
        f.write(padded, 0, 4);
        for (int i = 4, k = 0xA1; i < padded.length; i += 7, k++) {
            f.write(k);
            f.write(padded, i, 7);
        }
        return f.toByteArray();
    }

    /** A Bluetooth address, least significant byte first. */
    static byte[] bd(String address) {
        String[] parts = address.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(parts[5 - i], 16);
        return b;
    }

    private static byte[] text(String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(t, t.length + 1);
    }
}
