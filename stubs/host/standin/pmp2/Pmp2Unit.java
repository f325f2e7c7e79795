// Stand-in for a PMP2 unit's firmware on one link: Cobo framing, the DQ V2 session, ride values over the bike's CAN frames, BT router traffic.
package standin.pmp2;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class Pmp2Unit {

    /** The unit's channels and the identifiers of its internal properties (res/raw/configuration.json). */
    static final int CH_CAN = 0, CH_PMP2 = 1, ID_LANGUAGE = 7, ID_CUSTOM_CAN = 8, ID_READ = 9, ID_WRITE = 11;
    private static final int MID_AUTH_CAPA_REQ = 1, MID_AUTH_CAPA_REP = 2, MID_SUPPORTED_CH_REQ = 16,
            MID_SUPPORTED_CH_REP = 17, MID_DATA_WRITE = 39, MID_FAST_REQ = 40, MID_FAST_STOP = 41,
            MID_VALUE_UPDATED = 0x30, MID_CIAO = 112, MID_CLOSE = 113;
    private static final int COBO_SINGLE = 0xC0, COBO_FIRST = 0xC1, COBO_PAYLOAD = 127;

    private final Context context;
    private final String serial;
    private final BluetoothSocket socket;
    private final InputStream fromApp, appSide;
    private final OutputStream toApp;
    private final LinkedBlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> stream;
    private final long start = System.currentTimeMillis();
    private volatile boolean running = true;
    int language = -1;
    /** A unit that reads what the app sends and answers nothing. */
    volatile boolean silent;

    Pmp2Unit(Context context, String serial, BluetoothSocket socket) throws Exception {
        this.context = context;
        this.serial = serial;
        this.socket = socket;
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        appSide = socket.getInputStream();
        Thread reader = new Thread(this::read, "pmp2-unit-read");
        Thread writer = new Thread(this::write, "pmp2-unit-write");
        reader.setDaemon(true);
        writer.setDaemon(true);
        reader.start();
        writer.start();
    }

    boolean isOpen() {
        return running;
    }

    /** Seconds into the ride while the unit streams it, else -1. */
    double rideTime() {
        ScheduledFuture<?> s = stream;
        return running && s != null && !s.isCancelled() ? (System.currentTimeMillis() - start) / 1000.0 : -1;
    }

    /** Sends a BT router frame as a value of the read property. */
    void routerFrame(byte[] frame) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(CH_PMP2);
        p.write(ID_READ);
        p.write(frame.length);
        p.writeBytes(frame);
        send(packet(MID_VALUE_UPDATED, p.toByteArray()));
    }

    private void read() {
        boolean connected = false;
        try {
            while (running) {
                if (socket.isConnected()) connected = true;
                else if (connected) break;
                int n = fromApp.available();
                if (n == 0) {
                    if (rx.size() > 0) frames(true);
                    Thread.sleep(5);
                    continue;
                }
                byte[] b = new byte[n];
                rx.write(b, 0, fromApp.read(b));
                frames(false);
            }
        } catch (Exception e) {
            // the link is gone
        }
        close();
    }

    void close() {
        running = false;
        ticker.shutdownNow();
        outbox.offer(new byte[0]);
    }

    /** One write per Cobo frame, each read by the app before the next goes out. */
    private void write() {
        try {
            while (true) {
                byte[] frame = outbox.take();
                if (frame.length == 0) break;
                toApp.write(frame);
                toApp.flush();
                for (int i = 0; i < 250 && appSide.available() > 0; i++) Thread.sleep(2);
            }
            toApp.close();
        } catch (Exception e) {
            // the app closed the link
        }
    }

    private void send(byte[] data) {
        byte[] frame = new byte[data.length + 1];
        frame[0] = (byte) COBO_SINGLE;
        System.arraycopy(data, 0, frame, 1, data.length);
        if (running) outbox.offer(frame);
    }

    /**
     * Takes the DQ packets out of the Cobo frames received so far. Bytes outside a frame are the
     * app's custom data, sent raw: a run of them ends at the next frame or, once the link is idle,
     * at the last byte received.
     */
    private void frames(boolean idle) {
        byte[] b = rx.toByteArray();
        int i = 0;
        while (i < b.length) {
            int h = b[i] & 0xFF;
            int len = dqLength(b, i + 1);
            if ((h != COBO_SINGLE && h != COBO_FIRST) || len == 0) {
                int j = i + 1;
                while (j < b.length && !(((b[j] & 0xFF) == COBO_SINGLE || (b[j] & 0xFF) == COBO_FIRST)
                        && dqLength(b, j + 1) != 0)) j++;
                if (j == b.length && !idle) break;
                // Raw bytes from the app are only printed; the unit sends nothing back for them.
                say("custom data " + (j - i) + " bytes: " + hex(b, i, j)
                        + " \"" + new String(b, i, j - i, StandardCharsets.ISO_8859_1) + "\"");
                i = j;
                continue;
            }
            if (len < 0) break;
            int frames = (len + COBO_PAYLOAD - 1) / COBO_PAYLOAD;
            if (i + len + frames > b.length) break;
            ByteArrayOutputStream dq = new ByteArrayOutputStream();
            for (int k = 0; k < frames; k++) {
                int from = i + k * (COBO_PAYLOAD + 1) + 1;
                dq.write(b, from, Math.min(COBO_PAYLOAD, len - k * COBO_PAYLOAD));
            }
            handle(dq.toByteArray());
            i += len + frames;
        }
        rx.reset();
        rx.write(b, i, b.length - i);
    }

    /** The length of the DQ packet at b[i]: 0 if none starts there, -1 if its header is incomplete. */
    private static int dqLength(byte[] b, int i) {
        if (i + 1 >= b.length) return -1;
        if (b[i] != 'D' || b[i + 1] != 'Q') return 0;
        if (i + 6 > b.length) return -1;
        int flags = b[i + 2] & 0xFF;
        int p = i + ((flags & 0xC0) != 0 ? 4 : 3);
        p += (b[p] & 0x80) != 0 ? 2 : 1;
        int len = b[p] & 0xFF;
        if ((flags & 0x20) != 0) len = (len << 8) | (b[p + 1] & 0xFF);
        return p - i + ((flags & 0x20) != 0 ? 2 : 1) + len + 1;
    }

    private void handle(byte[] dq) {
        if (silent) return;
        int flags = dq[2] & 0xFF;
        int m = (flags & 0xC0) != 0 ? 4 : 3;
        int mid = dq[m] & 0xFF;
        int payloadAt = m + 1 + ((flags & 0x20) != 0 ? 2 : 1);
        byte[] payload = Arrays.copyOfRange(dq, payloadAt, dq.length - 1);
        switch (mid) {
            case MID_CIAO:
                send(packet(MID_CIAO, new byte[]{0, 1, 1}));
                break;
            // Authentication here always succeeds: any request gets an empty capability reply, and
            // nothing in the request is checked.
            case MID_AUTH_CAPA_REQ:
                send(packet(MID_AUTH_CAPA_REP, new byte[0]));
                break;
            case MID_SUPPORTED_CH_REQ:
                send(packet(MID_SUPPORTED_CH_REP, new byte[]{0, CH_CAN, 0, (byte) 255, CH_PMP2, 0}));
                break;
            case MID_DATA_WRITE:
                for (int p = 0; p + 2 < payload.length; ) {
                    int cfg = payload[p + 1] & 0xFF;
                    int id = (cfg & 0x80) != 0 ? ((cfg & 0x03) << 8) | (payload[p + 2] & 0xFF) : cfg & 0x3F;
                    p += (cfg & 0x80) != 0 ? 3 : 2;
                    int n = payload[p++] & 0xFF;
                    if ((cfg & 0x40) != 0) n = (n << 8) | (payload[p++] & 0xFF);
                    byte[] value = Arrays.copyOfRange(payload, p, Math.min(p + n, payload.length));
                    p += n;
                    // Written values are only passed on, kept or printed: a router command goes to
                    // the shared BtRouter, the language is kept in language, and a custom CAN
                    // frame is printed but put on no bus.
                    if (id == ID_WRITE) Pmp2StandIn.router().onCommand(value);
                    else if (id == ID_LANGUAGE && value.length > 0) {
                        language = value[0];
                        say(serial + ": language " + language);
                    } else if (id == ID_CUSTOM_CAN && value.length >= 5) {
                        int can = (value[0] & 0xFF) | (value[1] & 0xFF) << 8 | (value[2] & 0xFF) << 16 | (value[3] & 0xFF) << 24;
                        say(String.format("custom CAN frame id 0x%X, length %d, data %s", can, value[4] & 0xFF,
                                hex(value, 5, Math.min(5 + (value[4] & 0xFF), value.length))));
                    }
                }
                break;
            case MID_FAST_REQ:
                subscribe(payload);
                break;
            case MID_FAST_STOP:
            case MID_CLOSE:
                if (stream != null) stream.cancel(false);
                break;
            default:
        }
    }

    /** Streams the requested CAN signals at the requested rate, in the order of the request. */
    private void subscribe(byte[] request) {
        if (stream != null) stream.cancel(false);
        final List<int[]> signals = new ArrayList<>();
        for (int p = 3; p + 2 < request.length; ) {
            if ((request[p] & 0xFF) == 0 && p + 8 <= request.length) {
                int canId = ((request[p + 2] & 0xFF) << 24 | (request[p + 3] & 0xFF) << 16
                        | (request[p + 4] & 0xFF) << 8 | (request[p + 5] & 0xFF)) & 0x1FFFFFFF;
                signals.add(new int[]{canId, request[p + 6] & 0xFF, request[p + 7] & 0xFF});
                p += 8;
            } else {
                signals.add(new int[]{-1, 0, 16});
                p += 3;
            }
        }
        int rate = Math.max(20, ((request[1] & 0xFF) << 8) | (request[2] & 0xFF));
        stream = ticker.scheduleAtFixedRate(() -> {
            // Each tick samples the scripted Ride at the seconds since this object was created, so
            // the values follow that script rather than any bike, and they restart from zero on
            // every new link, because each link makes a new unit.
            Map<Integer, Long> bus = canFrames(Ride.at((System.currentTimeMillis() - start) / 1000.0));
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.write(0x80);
            for (int[] s : signals) {
                long frame = bus.containsKey(s[0]) ? bus.get(s[0]) : 0;
                long value = (frame >>> s[1]) & ((1L << s[2]) - 1);
                for (int k = (s[2] + 7) / 8 - 1; k >= 0; k--) reply.write((int) (value >>> (8 * k)));
            }
            send(reply.toByteArray());
        }, rate, rate, TimeUnit.MILLISECONDS);
    }

    /**
     * The bike's CAN frames (little-endian bit numbering) for the given values, laid out as the
     * object configuration the app keeps for this unit describes its signals.
     */
    private Map<Integer, Long> canFrames(Map<String, Double> values) {
        // With no saved configuration for this serial, the exception leaves this map empty, and
        // every streamed signal then reads as 0.
        Map<Integer, Long> bus = new HashMap<>();
        try {
            String json = context.getSharedPreferences(context.getPackageName() + "-DraleLixSdk", 0)
                    .getString("DQObject-" + serial, null);
            JSONArray props = new JSONObject(json).getJSONArray("objectProperties");
            for (int i = 0; i < props.length(); i++) {
                JSONObject prop = props.getJSONObject(i), ch = prop.getJSONObject("channel");
                Double v = values.get(prop.getString("propertyName"));
                if (ch.getInt("type") != CH_CAN || v == null) continue;
                JSONArray f = prop.getJSONObject("propertyReadConf").getJSONArray("conversionFormulas");
                double factor = f.getJSONObject(0).getJSONObject("secondOperand").getDouble("value");
                double offset = f.getJSONObject(1).getJSONObject("secondOperand").getDouble("value");
                int len = ch.getInt("len"), at = ch.getInt("startBit"), id = ch.getInt("messageId");
                long raw = Math.round((v - offset) / factor) & ((1L << len) - 1);
                bus.put(id, bus.getOrDefault(id, 0L) | raw << at);
            }
        } catch (Exception e) {
            // no configuration for this unit yet: the bus stays silent
        }
        return bus;
    }

    /** Prints what the unit received. */
    static void say(String what) {
        System.out.println("[PMP2 unit] " + what);
    }

    static String hex(byte[] b, int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int k = from; k < to; k++) s.append(k > from ? " " : "").append(String.format("%02X", b[k]));
        return s.toString();
    }

    /** A DQ V2 packet: 'D' 'Q' flags mid len payload checksum. */
    private static byte[] packet(int mid, byte[] payload) {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write('D');
        p.write('Q');
        p.write(0);
        p.write(mid);
        p.write(payload.length);
        p.writeBytes(payload);
        int sum = 0;
        for (byte x : p.toByteArray()) sum += x & 0xFF;
        p.write(sum);
        return p.toByteArray();
    }
}
