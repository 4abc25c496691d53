/*
 * Drives MainActivity through MainScreen, connected to a ProbeStandIn with a set battery and saved
 * networks, and opens the about dialog from the drawer's info button. It checks the serial number,
 * battery and joined network that the dialog shows. It then pauses and resumes the activity and
 * expects the dialog to show a new battery level. Finally it checks that the networks button
 * starts ManageNetworksActivity and that the device reaches SettingWaiting. MainLooper.idleFor and
 * idleUntil run the main looper so that the asynchronous probe replies reach the views.
 */
package com.syrevel.ikascope.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.activity.MainActivity;
import com.syrevel.ikascope.activity.MainScreen;
import com.syrevel.ikascope.activity.ManageNetworksActivity;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.lowlevel.device.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's info button of MainActivity, connected to the probe stand-in, opens the probe's details. */
@RunWith(RobolectricTestRunner.class)
public class AboutIkascopeDialogTest {

    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        // Runs after each test, also after a failed assertion, so the screen is always closed.
        screen.close();
    }

    @Test
    public void showsSerialAndBatteryAndOpensTheNetworks() throws Exception {
        // Battery and networks are set on the probe before start, so the first state the app reads
        // already carries them.
        screen.probe.setBattery(73);
        screen.probe.setSavedNetworks(0, "HomeNet", "Workshop");
        MainActivity main = screen.start(200012345L, true, true);
        screen.connected();

        main.findViewById(R.id.button_ikascope_info).performClick();
        MainLooper.idleFor(100);
        // The fragment is found by its tag "About Ikascope". Any other tag gives null, and the
        // cast and getDialog call then throw.
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("About Ikascope")).getDialog();
        assertEquals("200012345", ((TextView) dialog.findViewById(R.id.serial_number)).getText().toString());
        // The battery text pairs the status with the percentage set on the probe, so 73 reads
        // "DISCHARGING (73%)".
        assertEquals("DISCHARGING (73%)", ((TextView) dialog.findViewById(R.id.battery)).getText().toString());
        // The joined network is read after the probe first reports its state; the details follow.
        MainLooper.idleUntil("the joined network shown", 5000,
                () -> ((TextView) dialog.findViewById(R.id.wifi_ssid)).getText().toString().equals("HomeNet"));

        // The screen is paused and resumed under the open details, which go on following the probe.
        screen.controller.pause().resume();
        // The battery changes only after pause and resume, so the new text proves the dialog still
        // follows the probe.
        screen.probe.setBattery(40);
        MainLooper.idleUntil("the new battery shown", 5000,
                () -> ((TextView) dialog.findViewById(R.id.battery)).getText().toString().equals("DISCHARGING (40%)"));

        dialog.findViewById(R.id.wifi_manager_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageNetworksActivity.class.getName(), started.getComponent().getClassName());
        Device device = Ctrl.device(main);
        // The test polls for up to 20 s instead of asserting at once, because the setting state is
        // reached only after the main looper has run.
        MainLooper.idleUntil("setting mode", 20000, () -> device.state_setting() == Device.Status_Setting_t.SettingWaiting);
    }
}
