// Stand-in for the phone's motion sensors: an accelerometer and a gyroscope in the host's SensorManager, read on the bike along the ride.
package standin.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import java.util.function.Supplier;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * The phone sits on the handlebar in landscape: x along the bike's vertical axis, y to its left,
 * z to its rear. In a bend of curvature k at speed v the bike leans towards atan(v²k/g), taking
 * 0.3 s to follow, and turns at the rate its lean balances, g·tan(lean)/v. The phone reads that
 * turn on x and y, the lean's rate on z, and gravity with the turn's lateral acceleration, whose
 * sum lies in the leaning bike's plane. Readings go to the registered listeners every 20 ms.
 */
public final class PhoneMotion extends Thread {
    private static final double G = 9.81, LAG = 0.3;
    private static PhoneMotion motion;
    private final Supplier<double[]> road;
    private final ShadowSensorManager sensors;
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
            gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private volatile boolean running = true;

    /** Adds the sensors, read along the ride that the dongle or the PMP2 stand-in streams. */
    public static void attach(Application app) {
        attach(app, () -> {
            double[] r = standin.dongle.BlueDashDongle.road();
            return r != null ? r : standin.pmp2.Pmp2StandIn.road();
        });
    }

    /** Adds the sensors, read along road: {speed km/h, curvature 1/m, left positive}, or null when standing. */
    public static void attach(Application app, Supplier<double[]> road) {
        detach();
        motion = new PhoneMotion(app, road);
        motion.start();
    }

    public static void detach() {
        if (motion != null) motion.running = false;
        motion = null;
    }

    private PhoneMotion(Application app, Supplier<double[]> road) {
        super("phone-motion");
        setDaemon(true);
        this.road = road;
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
    }

    @Override
    public void run() {
        double lean = 0, speed = 0;
        long last = System.nanoTime();
        while (running) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.nanoTime();
            double dt = (now - last) / 1e9;
            last = now;
            double[] r = road.get();
            double v = r == null ? 0 : r[0] / 3.6, k = r == null ? 0 : r[1];
            double rollRate = (Math.atan(v * v * k / G) - lean) / Math.max(LAG, dt);
            lean += rollRate * dt;
            double yaw = v > 0 ? G * Math.tan(lean) / v : 0, along = (v - speed) / dt;
            speed = v;
            send(accelerometer, G / Math.cos(lean), 0, -along, now);
            send(gyroscope, yaw * Math.cos(lean), -yaw * Math.sin(lean), rollRate, now);
        }
    }

    private void send(Sensor sensor, double x, double y, double z, long nanos) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {(float) x, (float) y, (float) z}).setTimestamp(nanos).build(), sensor);
    }
}
