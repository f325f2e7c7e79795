// Stand-in ride for the dongle stand-in: the bike's values at a time of a 40 s loop, as CAN, OBD and K-line data.
package standin.dongle;

import java.util.List;

/** Idle, pull away through the gears to 90 km/h in a left-hand bend, cruise with a lane change, brake, idle. */
final class Ride {
    final double speed, rpm, throttle, volts, fuel, litresPerHour, torque, odometer, coolant;
    /** The road's curvature in 1/m, left positive: a bend of 80 m radius, then 3.5 m to the left over 2 s. */
    final double curve;
    final int gear, arrows;

    Ride(double seconds) {
        double t = seconds % 40;
        speed = t < 1 ? 0 : t < 13 ? (t - 1) * 7.5 : t < 25 ? 90 : t < 33 ? 90 - (t - 25) * 11.25 : 0;
        gear = speed < 1 ? 0 : Math.min(6, 1 + (int) (speed / 18));
        throttle = t >= 1 && t < 13 ? 45 : t >= 13 && t < 25 ? 20 : 0;
        rpm = gear == 0 ? 1100 : Math.max(1100, speed * 1000 / (6 * gear));
        torque = throttle * 1.6;
        litresPerHour = 0.6 + throttle * 0.08 + rpm * 0.0004;
        volts = 13.8;
        fuel = Math.max(5, 80 - seconds / 60);
        odometer = 12345 + seconds / 40 * 0.45;
        coolant = Math.min(90, 40 + seconds * 2);
        arrows = t >= 18 && t < 20 ? 1 : 0;
        curve = t >= 5 && t < 12 ? Math.pow(Math.sin(Math.PI * (t - 5) / 7), 2) / 80
                : arrows == 1 ? 0.0088 * Math.sin(Math.PI * (t - 18)) : 0;
    }

    /** The value of a CAN signal, in the unit its DBC gives it before factor and offset. */
    double signal(String name) {
        switch (name) {
            case "engine_speed": case "rpm": return rpm;
            case "throttle": return throttle;
            case "sensore_folle": return gear;
            case "fuelconsumption": return litresPerHour * 5;
            case "consumometro": return Math.min(40, speed / litresPerHour) * 5;
            case "battery_voltage": return volts * 10;
            case "front_speed": return speed * 100;
            case "rear_speed": return speed * (throttle > 30 ? 102 : 100);
            case "wheel_ratio": return 10000;
            case "vehiclespeed": case "vehicle_speed": case "speed": return speed;
            case "aprc_stato": return 1;
            case "traclevel": return 2;
            case "fuel_reserve": return fuel < 10 ? 1 : 0;
            case "fuel_bar": return Math.round(fuel / 12.5);
            case "user_torque": return torque * 0.75;
            case "odometer": return odometer;
            case "coolant": return coolant;
            default: return 0;
        }
    }

    /** [id u32][dlc 8][payload]: Intel signals {name, start, length, factor, offset}. */
    byte[] canRecord(long id, List<Object[]> signals) {
        byte[] r = {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 8, 0, 0, 0, 0, 0, 0, 0, 0};
        for (Object[] s : signals) {
            int start = (Integer) s[1], len = (Integer) s[2];
            long raw = Math.round((signal((String) s[0]) - (Double) s[4]) / (Double) s[3]);
            raw = Math.max(0, Math.min((1L << len) - 1, raw));
            for (int i = 0; i < len; i++) {
                if ((raw >> i & 1) != 0) r[5 + (start + i) / 8] |= 1 << (start + i) % 8;
            }
        }
        return r;
    }

    /** [mode][pid][ecu][n][n bytes], mode 1 as the OBD-II standard encodes it. */
    byte[] obd(int mode, int pid, int ecu) {
        int v, n = 1;
        switch (pid) {
            case 0x04: v = (int) (throttle * 2.55); break;
            case 0x05: v = (int) coolant + 40; break;
            case 0x0C: v = (int) (rpm * 4); n = 2; break;
            case 0x0D: v = (int) speed; break;
            case 0x11: v = (int) (throttle * 2.55); break;
            case 0x2F: v = (int) (fuel * 2.55); break;
            case 0x31: v = (int) (odometer - 12000); n = 2; break;
            default: v = 0;
        }
        return n == 1 ? new byte[] {(byte) mode, (byte) pid, (byte) ecu, 1, (byte) v}
                : new byte[] {(byte) mode, (byte) pid, (byte) ecu, 2, (byte) (v >> 8), (byte) v};
    }

    /** Two bytes for each K-line RLI: rpm, throttle in tenths, fuel in hundredths of l/h. */
    int rli(int rli) {
        return rli == 0x30 ? (int) rpm : rli == 0x34 ? (int) (throttle * 10) : (int) (litresPerHour * 100);
    }

    /** Stored fault codes [hi][lo][status]: a confirmed P0118 (status 3), a pending P0562. */
    byte[] faults() {
        return new byte[] {0x01, 0x18, 0x60, 0x05, 0x62, 0x20};
    }
}
