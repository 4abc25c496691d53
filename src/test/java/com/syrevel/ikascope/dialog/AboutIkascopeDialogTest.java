package com.syrevel.ikascope.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.activity.MainActivity;
import com.syrevel.ikascope.activity.ManageNetworksActivity;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import probe.ProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's info button of MainActivity, connected to the probe stand-in, opens the probe's details. */
@RunWith(RobolectricTestRunner.class)
public class AboutIkascopeDialogTest {

    private final ProbeStandIn probe = new ProbeStandIn();

    @Before
    public void setUp() throws Exception {
        probe.setBattery(73);
        probe.start();
    }

    @After
    public void tearDown() {
        Device device = Ctrl.device(RuntimeEnvironment.getApplication());
        device.closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
        MainLooper.idleUntil("the device thread to end", 20000, () -> !device.inRunning());
        device.stop();
        Ctrl.resetDevice();
        Ctrl.setIkascope(null);
        probe.stop();
    }

    @Test
    public void showsSerialAndBatteryAndOpensTheNetworks() {
        Host_WS host = new Host_WS();
        host.setSerialNumber(200012345L);
        SharedPreferencesHelper.setLastConnectedIkascope(RuntimeEnvironment.getApplication(), host);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); // connects to it
        MainLooper.idleUntil("the probe's state", 20000, () -> Ctrl.frameState() != null);

        main.findViewById(R.id.button_ikascope_info).performClick();
        MainLooper.idleFor(100);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("About Ikascope")).getDialog();
        assertEquals("200012345", ((TextView) dialog.findViewById(R.id.serial_number)).getText().toString());
        assertEquals("DISCHARGING (73%)", ((TextView) dialog.findViewById(R.id.battery)).getText().toString());

        dialog.findViewById(R.id.wifi_manager_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageNetworksActivity.class.getName(), started.getComponent().getClassName());
        Device device = Ctrl.device(main);
        MainLooper.idleUntil("setting mode", 20000, () -> device.state_setting() == Device.Status_Setting_t.SettingWaiting);
    }
}
