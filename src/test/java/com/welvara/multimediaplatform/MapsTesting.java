/*
 * Each step advances the main looper 20 ms and then sleeps 20 ms of real time. waitFor stops once
 * the condition holds, and fails after 500 steps, about 10 seconds of looper time. run simply
 * takes the given number of milliseconds in such steps.
 */
package com.welvara.multimediaplatform;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper in step with real time (the app's network tasks run on real threads). */
public final class MapsTesting {
    private MapsTesting() {
    }

    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked after each idle and before the sleep, so a condition already
        // met costs one step.
        for (int t = 0; t < 10000; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
