/*
 * Checks a cold start where the phone's Wi-Fi is already on the probe's network: the location
 * permission request, the searching text and the blinking light. Once the probe comes up, it
 * checks the drawer's name, serial and SSID, the battery button as battery, charging and signal
 * change, and the first samples in the renderer.
 */
package com.syrevel.ikascope.activity;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void connectsToTheLastProbeShowsItAndDrawsItsSamples() throws Exception {
        // The phone is on the probe's own network; the probe is not up yet.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("IKASCOPE-WS200-12345");
        // The Wi-Fi connection info is set before start so the searching text can name the SSID.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The third argument false keeps the probe down until probe.start below.
        screen.start(200012345L, true, false);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("Looking for 200012345 on IKASCOPE-WS200-12345…", screen.text(R.id.ikascope_serial));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.button_ikascope_cancel).getVisibility());
        // Waiting for the wait drawable and then the disabled one shows the light alternating.
        MainLooper.idleUntil("the light blinking wait", 3000, () -> screen.light() == R.drawable.light_wait);
        MainLooper.idleUntil("the light blinking off", 3000, () -> screen.light() == R.drawable.light_disabled);
        assertEquals("Not connected", screen.text(R.id.button_battery));
        assertEquals("", screen.text(R.id.top_toolbar_text_view));

        screen.probe.start();
        screen.connected();
        MainLooper.idleFor(300);
        assertEquals("WS200 | SN 200012345 | IKASCOPE-WS200-12345 (access point)", screen.text(R.id.ikascope_name)
                + " | " + screen.text(R.id.ikascope_serial) + " | " + screen.text(R.id.ikascope_ssid));
        assertEquals(R.drawable.light_run, screen.light());
        // The probe's first state reads as access point, signal 3/3, battery 80 % and discharging.
        assertEquals("AP, signal 3/3, battery 80 %, discharging", screen.text(R.id.button_battery));
        assertEquals("", screen.text(R.id.top_toolbar_text_view));
        screen.probe.setBattery(15);
        screen.probe.setCharging(1);
        // The test expects an RSSI of -75 to show as signal 1/3. The button changes only on a
        // later state report, so the test waits for the new text.
        screen.probe.setRssi(-75);
        MainLooper.idleUntil("the new battery state", 5000,
                () -> screen.text(R.id.button_battery).equals("AP, signal 1/3, battery 15 %, charging"));
        MainLooper.idleUntil("graph data in the renderer's view", 20000,
                () -> !Ctrl.dataViewHelper().lines().isEmpty());
    }
}
