// Stand-in for the BlueDash Bluetooth dongle: answers the app's frames over Robolectric's RFCOMM socket and streams a ride.
package standin.dongle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * One paired dongle. Frames: [0]SOP [1]LEN [2]lingo [3]command [4][5]transaction ids [6..]payload,
 * then a checksum (inverted XOR of the bytes before it); LEN counts the bytes after itself, checksum
 * excluded. The app writes its frames padded with zeros; the dongle writes them back to back.
 */
public final class BlueDashDongle extends Thread {
    public static final String MAC = "00:07:80:44:1C:87";
    static final int SOP = 0xA5, GENERAL_ACK = 0x12, OPEN = 0x31, CLOSE = 0x32, DEV_ACK = 0x34, DATA = 0x35,
            APP_DATA = 0x43, SESSION = 0x50, NAME = 0x51, PSKEY = 0x52, SETTING = 0x53, AUTH = 0x54,
            FILTERS = 0x14, DATA_RECEIVING = 0x60;
    /** Packet bytes per data frame: its length byte is signed on the app side. */
    static final int MAX_PACKET = 120;

    private static BlueDashDongle dongle;
    private final Map<String, Map<Long, List<Object[]>>> dbcs = new LinkedHashMap<>();
    private volatile boolean running = true;
    private volatile boolean drop;
    private BluetoothSocket socket;
    private InputStream in;
    private OutputStream out;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private boolean session, authorized;
    private byte[] passkey = new byte[10];
    private long sessionStart, lastTick;
    private int tid;
    private final List<Long> canIds = new ArrayList<>();
    private final Set<Long> filters = new HashSet<>();
    private final List<int[]> obd = new ArrayList<>();
    private final List<int[]> rlis = new ArrayList<>();

    /** Enables Bluetooth with the dongle among the paired devices and starts it. */
    public static void attach(Application app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName("BD-Dongle");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        dongle = new BlueDashDongle(app);
        dongle.start();
    }

    public static void detach() {
        if (dongle != null) dongle.running = false;
        dongle = null;
    }

    /** The link drops: the dongle stops without a word, so the app's next read fails. */
    public static void dropLink() {
        if (dongle != null) dongle.drop = true;
    }

    /** The road of the ride it streams now, {speed km/h, curvature 1/m}, or null while it streams none. */
    public static double[] road() {
        BlueDashDongle d = dongle;
        if (d == null || d.drop || d.socket == null || !d.session || !d.authorized) return null;
        Ride r = new Ride((System.currentTimeMillis() - d.sessionStart) / 1000.0);
        return new double[] {r.speed, r.curve};
    }

    private BlueDashDongle(Application app) {
        super("bluedash-dongle");
        setDaemon(true);
        Pattern bo = Pattern.compile("^BO_ (\\d+) ");
        Pattern sg = Pattern.compile("^ SG_ (\\w+) : (\\d+)\\|(\\d+)@1\\+ \\(([^,]+),([^)]+)\\)");
        // Every raw resource of the app is read as a DBC; a resource that fails to read is
        // skipped, and one without BO_ lines is left out of dbcs.
        for (Field f : com.welvara.multimediaplatform.R.raw.class.getFields()) {
            Map<Long, List<Object[]>> messages = new LinkedHashMap<>();
            List<Object[]> signals = null;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    app.getResources().openRawResource(f.getInt(null))))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = bo.matcher(line), s = sg.matcher(line);
                    if (m.find()) messages.put(Long.parseLong(m.group(1)), signals = new ArrayList<>());
                    else if (s.find() && signals != null) signals.add(new Object[] {s.group(1).toLowerCase(),
                            Integer.parseInt(s.group(2)), Integer.parseInt(s.group(3)),
                            Double.parseDouble(s.group(4)), Double.parseDouble(s.group(5))});
                }
            } catch (Exception e) {
                continue;
            }
            if (!messages.isEmpty()) dbcs.put(f.getName(), messages);
        }
    }

    @Override
    public void run() {
        while (running && !drop) {
            try {
                BluetoothSocket s = appSocket();
                if (s != null && s != socket) open(s);
                if (socket != null) {
                    int n = in.available();
                    if (n > 0) {
                        byte[] b = new byte[n];
                        rx.write(b, 0, in.read(b));
                        frames();
                    }
                    if (session && authorized && System.currentTimeMillis() - lastTick >= 100) stream();
                }
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // Any failure clears the socket; while the app still holds that socket, appSocket
                // returns it on the next pass and open starts over, so the app must open its
                // session and authorize again.
                socket = null; // the app closed the link
            }
        }
    }

    /** The socket the app's BluetoothManager holds once it is connected, or null. */
    private static BluetoothSocket appSocket() throws Exception {
        Class<?> c = belvanor.bluedash.SDK.BluetoothManager.class;
        Object manager = field(c, null, "btManager_");
        Object thread = manager == null ? null : field(c, manager, "connectedThread_");
        return thread == null ? null : (BluetoothSocket) field(thread.getClass(), thread, "mmSocket");
    }

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A device would accept a connection, but the dongle takes the app's own socket instead:
     * Robolectric's output sink holds what the app writes, and its input feeder is what the app
     * reads. A new socket clears the session, the authorization and all selections.
     */
    private void open(BluetoothSocket s) {
        socket = s;
        in = shadowOf(s).getOutputStreamSink();
        out = shadowOf(s).getInputStreamFeeder();
        rx.reset();
        session = authorized = false;
        canIds.clear();
        filters.clear();
        obd.clear();
        rlis.clear();
    }

    /** Takes each complete frame off the received bytes, skipping the app's zero padding. */
    private void frames() throws Exception {
        byte[] b = rx.toByteArray();
        int i = 0;
        while (i < b.length) {
            if ((b[i] & 0xFF) != SOP) {
                i++;
                continue;
            }
            // LEN counts the bytes after itself except the checksum, so a frame spans LEN + 3
            // bytes: LEN 6 at i = 0 gives end = 8 and a nine-byte frame. A partial frame stops the
            // loop and stays in rx until the next read.
            if (i + 1 >= b.length || i + (b[i + 1] & 0xFF) + 3 > b.length) break;
            int end = i + (b[i + 1] & 0xFF) + 2;
            byte[] f = java.util.Arrays.copyOfRange(b, i, end + 1);
            i = end + 1;
            // A frame whose checksum does not match is dropped without any reply.
            if (checksum(f, f.length - 1) == f[f.length - 1]) handle(f);
        }
        rx.reset();
        rx.write(b, i, b.length - i);
    }

    private void handle(byte[] f) throws Exception {
        int cmd = f[3] & 0xFF;
        if (cmd == OPEN) {
            ack(0, OPEN);
        } else if (cmd == CLOSE) {
            session = false;
            ack(0, CLOSE);
            socket = null;
        } else if (cmd == APP_DATA) {
            ack(setting(f) ? 0 : 1, APP_DATA);
        }
    }

    /** Applies one data frame of the app; false when the dongle refuses it. */
    private boolean setting(byte[] f) {
        int type = f[8] & 0xFF, p = 9;
        if (type == SESSION) {
            session = f[10] == 1;
            sessionStart = System.currentTimeMillis();
        } else if (type == AUTH) {
            authorized = java.util.Arrays.equals(java.util.Arrays.copyOfRange(f, 10, 20), passkey);
            return authorized;
        } else if (type == PSKEY) {
            passkey = java.util.Arrays.copyOf(java.util.Arrays.copyOfRange(f, 10, 10 + f[9]), 10);
        } else if (type == FILTERS) {
            filters.clear();
            // Each filter is the top eleven bits of a big-endian word: the bytes 0x20, 0x00 give
            // 0x2000 >> 5 = 256.
            for (int k = 0; k < 8; k++) filters.add((long) (((f[10 + 2 * k] & 0xFF) << 8 | f[11 + 2 * k] & 0xFF) >> 5));
        } else if (type == SETTING) {
            canIds.clear();
            obd.clear();
            rlis.clear();
            int n = f[p++] & 0xFF;
            for (int k = 0; k < n; k += 4, p += 4) canIds.add((long) u(f, p, 4));
            n = f[p++] & 0xFF;
            for (int k = 0; k < n; k += 5, p += 5) obd.add(new int[] {f[p] & 0xFF, f[p + 2] & 0xFF, f[p + 4] & 0xFF});
            n = f[p++] & 0xFF;
            for (int k = 0; k < n; k += 3, p += 3) rlis.add(new int[] {f[p] & 0xFF, f[p + 1] & 0xFF});
        } else if (type != NAME) {
            return false;
        }
        return true;
    }

    private void ack(int status, int cmd) throws Exception {
        send(new byte[] {(byte) SOP, 6, 0, (byte) DEV_ACK, 0, 0, (byte) status, (byte) cmd}, null);
    }

    private void send(byte[] head, byte[] packet) throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(head);
        if (packet != null) f.write(packet);
        byte[] b = java.util.Arrays.copyOf(f.toByteArray(), f.size() + 1);
        b[1] = (byte) (b.length - 3);
        b[b.length - 1] = checksum(b, b.length - 1);
        out.write(b);
        out.flush();
    }

    static byte checksum(byte[] b, int n) {
        int x = 0xFF;
        for (int i = 0; i < n; i++) x ^= b[i] & 0xFF;
        return (byte) x;
    }

    private static long u(byte[] b, int p, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (b[p + i] & 0xFF);
        return v;
    }

    /** Sends the ride's values for the selected data: CAN records beyond one packet go in more. */
    private void stream() throws Exception {
        lastTick = System.currentTimeMillis();
        Ride r = new Ride((lastTick - sessionStart) / 1000.0);
        Map<Long, List<Object[]>> dbc = dbcFor(canIds);
        List<byte[]> can = new ArrayList<>();
        for (long id : canIds) {
            if (dbc.containsKey(id) && (filters.isEmpty() || filters.contains(id))) can.add(r.canRecord(id, dbc.get(id)));
        }
        ByteArrayOutputStream obdSection = new ByteArrayOutputStream(), rliSection = new ByteArrayOutputStream();
        for (int[] o : obd) obdSection.write(r.obd(o[0], o[1], o[2]));
        for (int[] k : rlis) {
            int v = r.rli(k[1]);
            rliSection.write(new byte[] {(byte) k[0], (byte) k[1], 2, (byte) (v >> 8), (byte) v});
        }
        int vb = (int) (r.volts * 3640), fuel = (int) (r.fuel * 10), wheel = (int) (r.speed * 10);
        byte[][] others = {obdSection.toByteArray(), rliSection.toByteArray(), r.faults(), {(byte) r.arrows},
                {(byte) (vb >> 8), (byte) vb, (byte) (fuel >> 8), (byte) fuel, (byte) (wheel >> 8), (byte) wheel, 0, 0}};
        int c = 0;
        do {
            ByteArrayOutputStream p = new ByteArrayOutputStream(), cs = new ByteArrayOutputStream();
            int room = MAX_PACKET - 7 - (c == 0 ? others[0].length + others[1].length + others[2].length + 10 : 0);
            while (c < can.size() && cs.size() + can.get(c).length <= room) cs.write(can.get(c++));
            p.write(DATA_RECEIVING);
            p.write(cs.size());
            p.write(cs.toByteArray());
            for (byte[] s : others) {
                p.write(s.length);
                p.write(s);
            }
            tid++;
            send(new byte[] {(byte) SOP, 0, 0, (byte) DATA, (byte) (tid >> 8), (byte) tid, 0, 0}, p.toByteArray());
            others = new byte[][] {{}, {}, {}, {}, {}};
        } while (c < can.size());
    }

    /** The DBC that holds every selected message, the one with most signals in them first. */
    private Map<Long, List<Object[]>> dbcFor(List<Long> ids) {
        // If no DBC holds every selected id, best stays empty and stream sends no CAN records.
        // With no ids selected, the first DBC qualifies, since its count of 0 beats -1.
        Map<Long, List<Object[]>> best = new LinkedHashMap<>();
        int most = -1;
        for (Map<Long, List<Object[]>> d : dbcs.values()) {
            if (!d.keySet().containsAll(ids)) continue;
            int n = 0;
            for (long id : ids) n += d.get(id).size();
            if (n > most) {
                most = n;
                best = d;
            }
        }
        return best;
    }
}
