package com.syrevel.ikascope;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device, the IO_* threads and DeviceMonitor post to handlers of the main looper, which Robolectric
 * keeps paused on a clock of its own: a test runs those messages, and lets the clock follow the
 * real time that the threads see, by idling it while it waits.
 */
public final class MainLooper {

    public interface Condition {
        boolean holds();
    }

    private MainLooper() {
    }

    /** Idles the main looper until the condition holds; fails after timeoutMs. */
    public static void idleUntil(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The paused looper clock is moved on by the real time passed since the last turn, so
            // messages due by now run.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, TimeUnit.MILLISECONDS);
            last = now;
            if (condition.holds())
                return;
            // The condition is checked once more after the final idle before the timeout fails.
            if (now > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // The sleep lets the other threads run and real time pass between turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper for the given time. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is one second past the wait, so idleUntil returns by its condition and does
        // not fail.
        idleUntil("time", ms + 1000, () -> System.currentTimeMillis() >= end);
    }
}
