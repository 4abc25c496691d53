package com.syrevel.ikascope;

import com.syrevel.ikascope.activity.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as it runs here: MainActivity under Robolectric, its host, and (unless
 * -Dstandin=off, for a stand-in started by hand) the probe stand-in on 127.0.0.1. It idles the
 * main looper for -Dseconds (30) and prints what the screen shows each time it changes.
 * -Dserial=N stores N as the last connected probe, as a returning user has, so the app reconnects
 * at start. Its name keeps it out of `mvn test`; README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        MainScreen screen = new MainScreen();
        String serial = System.getProperty("serial");
        // A serial that is not a number throws here, before anything starts.
        screen.start(serial == null ? null : Long.valueOf(serial), true, !"off".equals(System.getProperty("standin")));
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        String shown = "";
        try {
            while (System.currentTimeMillis() < end) {
                // The screen is checked every 200 ms, and only a change is printed.
                MainLooper.idleFor(200);
                screen.frame();
                String now = screen.describe();
                if (!now.equals(shown))
                    System.out.printf("--- %tT%n%s%n", System.currentTimeMillis(), now);
                shown = now;
            }
        } finally {
            // The screen is closed even when the loop throws.
            screen.close();
        }
    }
}
