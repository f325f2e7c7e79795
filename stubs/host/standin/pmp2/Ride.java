// Stand-in ride of the PMP2 stand-in: the bike's values along a 60 s loop, in the units of the bikes' DBC signals.
package standin.pmp2;

import java.util.HashMap;
import java.util.Map;

final class Ride {

    /** Speed in km/h at these seconds of the loop: idle, pull away, cruise, brake, idle. */
    private static final double[][] SPEED = {{0, 0}, {5, 0}, {25, 100}, {40, 100}, {55, 0}, {60, 0}};

    private Ride() {
    }

    /** The road's curvature t seconds into the ride, in 1/m, left positive: out of a junction, then a long right-hander. */
    static double curvature(double t) {
        t = t % 60;
        return t >= 6 && t < 14 ? Math.pow(Math.sin(Math.PI * (t - 6) / 8), 2) / 30
                : t >= 28 && t < 36 ? -Math.pow(Math.sin(Math.PI * (t - 28) / 8), 2) / 250 : 0;
    }

    /** The signal values t seconds into the ride, keyed by signal name. */
    static Map<String, Double> at(double t) {
        t = t % 60;
        int k = 1;
        while (SPEED[k][0] < t) k++;
        double f = (t - SPEED[k - 1][0]) / (SPEED[k][0] - SPEED[k - 1][0]);
        double speed = SPEED[k - 1][1] + f * (SPEED[k][1] - SPEED[k - 1][1]);
        double slope = SPEED[k][1] - SPEED[k - 1][1];
        int gear = speed < 1 ? 0 : Math.min(6, 1 + (int) (speed / 20));
        double rpm = gear == 0 ? 1100 : 1600 + (speed - 20 * (gear - 1)) * 250;
        double torque = slope > 0 ? 120 : slope < 0 ? 0 : speed > 0 ? 60 : 5;
        Map<String, Double> v = new HashMap<>();
        v.put("engine_speed", rpm);
        v.put("front_speed", speed * 100);
        v.put("rear_speed", speed * (slope > 0 ? 102 : 100));
        v.put("sensore_folle", (double) gear);
        v.put("user_torque", torque);
        v.put("throttle", torque / 1.6);
        v.put("battery_voltage", 138.0);
        v.put("odometer", 12480 + Math.floor(speed * t / 3600));
        v.put("fuel_reserve", 0.0);
        v.put("APRC_STATO", 1.0);
        v.put("TRACLEVEL", 2.0);
        v.put("traclevel", 2.0);
        v.put("wheel_ratio", 10200.0);
        v.put("consumometro", speed < 1 ? 0 : slope > 0 ? 60 : 100.0);
        v.put("FuelConsumption", speed < 1 ? 4 : slope > 0 ? 40 : 25.0);
        return v;
    }
}
