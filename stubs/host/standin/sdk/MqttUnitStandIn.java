// Stand-in: the SDK's MQTT side, a Moquette broker on 127.0.0.1 with a GPRS unit that announces itself, publishes its values and takes writes.
package standin.sdk;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * The unit announces itself (retained) on "dqunits/SERIAL", publishes each value on
 * "OBJECTID/NAME" every 300 ms ("sensors" grow by one each time) and takes writes on
 * "OBJECTID/NAME/set". The system property dralelix.sdk.mqtt points the SDK at the broker.
 */
public final class MqttUnitStandIn {

    private final Server broker = new Server();
    private final MqttClient unit;
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MqttUnitStandIn");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, String> values = new ConcurrentHashMap<>();
    /** The writes the unit took, as "NAME=VALUE". */
    public final List<String> writes = new CopyOnWriteArrayList<>();

    MqttUnitStandIn(String serial, JSONObject unitData) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker.startServer(new MemoryConfig(p));
        String uri = "tcp://127.0.0.1:" + port;
        System.setProperty("dralelix.sdk.mqtt", uri);

        String objectId = unitData.getString("objectId");
        JSONObject v = unitData.getJSONObject("values");
        v.keys().forEachRemaining(k -> values.put(k, v.optString(k)));
        List<String> sensors = new java.util.ArrayList<>();
        for (int i = 0; i < unitData.getJSONArray("sensors").length(); i++) {
            sensors.add(unitData.getJSONArray("sensors").getString(i));
        }
        unit = new MqttClient(uri, "unit-" + serial, new MemoryPersistence());
        unit.connect();
        unit.subscribe(objectId + "/+/set", (topic, message) -> {
            String name = topic.split("/")[1];
            values.put(name, new String(message.getPayload()));
            writes.add(name + "=" + values.get(name));
        });
        unit.publish("dqunits/" + serial, objectId.getBytes(), 1, true);
        ticker.scheduleAtFixedRate(() -> {
            try {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (sensors.contains(e.getKey())) {
                        e.setValue(String.valueOf(Integer.parseInt(e.getValue()) + 1));
                    }
                    unit.publish(objectId + "/" + e.getKey(), e.getValue().getBytes(), 0, false);
                }
            } catch (Exception e) {
                // the broker is stopping
            }
        }, 300, 300, TimeUnit.MILLISECONDS);
    }

    void stop() {
        ticker.shutdownNow();
        try {
            unit.disconnect();
        } catch (Exception e) {
            // already gone
        }
        broker.stopServer();
    }
}
