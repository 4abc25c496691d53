/*
 * Robolectric tests that edit the probe's saved networks and access-point channel in
 * ManageNetworksActivity. A Device is opened directly against a ProbeStandIn holding two networks
 * and channel 6, then switched into setting mode before the activity starts. setUp deletes
 * Workshop and selects channel 11, then clears the commands the probe has recorded, so each test
 * sees only what its own actions send. Tests check command codes 0x1C and 0x20 and the probe's
 * resulting networks and channel. tearDown closes the device with shutdown, waits for its thread
 * to end, resets Ctrl and stops the probe.
 */
package com.syrevel.ikascope.activity;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import probe.ProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The probe's saved networks and access-point channel, edited in setting mode against the probe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManageNetworksActivityTest {

    private final ProbeStandIn probe = new ProbeStandIn();
    private Device device;
    private ActivityController<ManageNetworksActivity> screen;

    @Before
    public void setUp() throws Exception {
        probe.setSavedNetworks(255, "HomeNet", "Workshop");
        probe.setFavouriteChannel(6);
        probe.start();
        Host_WS host = new Host_WS(); // connected as MainActivity.connectIkascope does
        host.setSerialNumber(200012345L);
        device = Ctrl.device(RuntimeEnvironment.getApplication());
        // Opened as MainActivity would open it, then up to 20 s is allowed for the scope to reach
        // ScopeRun before setting mode is requested.
        device.openDevice(host, false);
        MainLooper.idleUntil("the scope running", 20000, () -> device.state_scope() == Device.Status_Scope_t.ScopeRun);

        device.setSettingData(true); // as the Wi-Fi button of AboutIkascopeDialog does
        screen = Robolectric.buildActivity(ManageNetworksActivity.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.wifi_list);
        // Row 1 being bound and the channel spinner enabled show that the networks and channel
        // have arrived, and SettingWaiting shows the device is ready for edits.
        MainLooper.idleUntil("setting mode, the networks and channel shown", 20000, () -> list.findViewHolderForAdapterPosition(1) != null
                && screen.get().findViewById(R.id.ap_channel_spinner).isEnabled()
                && device.state_setting() == Device.Status_Setting_t.SettingWaiting);
        // the user removes Workshop and picks channel 11
        RecyclerView.ViewHolder workshop = list.findViewHolderForAdapterPosition(1);
        // Position 1 is Workshop because the rows follow the order given to setSavedNetworks.
        assertEquals("Workshop", ((TextView) workshop.itemView.findViewById(R.id.ssid)).getText().toString());
        workshop.itemView.findViewById(R.id.wifi_delete_button).performClick();
        ((Spinner) screen.get().findViewById(R.id.ap_channel_spinner)).setSelection(10);
        // Without this, commands sent while reading the settings would count in received() and
        // awaitCommand().
        probe.clearReceived();
    }

    @After
    public void tearDown() {
        // The wait for the device thread comes before stop() and the Ctrl reset, so the next test
        // does not share a running device.
        device.closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
        MainLooper.idleUntil("the device thread to end", 20000, () -> !device.inRunning());
        device.stop();
        Ctrl.resetDevice();
        probe.stop();
    }

    private boolean received(int code) {
        // True if any command the probe received since the last clear carries this code.
        return probe.commands().stream().anyMatch(c -> c.code == code);
    }

    @Test
    public void applyRemovesTheNetworkAndSetsTheChannel() throws Exception {
        screen.get().findViewById(R.id.button_apply_wifi).performClick();
        // 0x20 is awaited with a 30 s limit because apply sends its commands in turn. The test
        // then checks that 0x1C's argument is 1 and 0x20's is 11.
        MainLooper.idleUntil("DA 20", 30000, () -> received(0x20));
        assertEquals(1, probe.awaitCommand(0x1C, 0).arg());
        assertEquals(11, probe.awaitCommand(0x20, 0).arg());
        // The probe's own stored state is checked as well as the commands it received.
        assertEquals(Arrays.asList("HomeNet"), probe.savedNetworks());
        assertEquals(11, probe.favouriteChannel());
    }

    @Test
    public void aNetworkNamedWithAccentsLeavesTheOtherChangesGoing() throws Exception {
        ((TextView) screen.get().findViewById(R.id.new_wifi_ssid)).setText("Café");
        ((TextView) screen.get().findViewById(R.id.new_wifi_key)).setText("clé du café");
        screen.get().findViewById(R.id.button_add_wifi).performClick();
        MainLooper.idleFor(100); // ButterKnife takes the next click once the looper has run
        screen.get().findViewById(R.id.button_apply_wifi).performClick();
        MainLooper.idleUntil("DA 20", 30000, () -> received(0x20));
        // Adding a network with accented name and key must not stop the deletion and channel
        // change from reaching the probe.
        assertEquals(11, probe.favouriteChannel());
    }

    @Test
    public void leavingWithoutApplyingSendsNothing() {
        screen.get().findViewById(R.id.button_cancel_wifi).performClick();
        assertTrue(screen.get().isFinishing());
        // Destroying the activity lets the device leave setting mode, which the next wait checks
        // through Scope state and SettingOff.
        screen.pause().stop().destroy();
        MainLooper.idleUntil("setting mode left", 20000, () -> device.state() == Device.Status_t.Scope
                && device.state_setting() == Device.Status_Setting_t.SettingOff);
        // The extra second leaves time for any late command before asserting that neither 0x1C nor
        // 0x20 was sent.
        MainLooper.idleFor(1000);
        assertTrue(!received(0x1C) && !received(0x20));
        assertEquals(Arrays.asList("HomeNet", "Workshop"), probe.savedNetworks());
    }

    private List<String> rows(RecyclerView list) {
        List<String> ssids = new ArrayList<>();
        // Reads the ssid of each adapter position in order, through its bound view holder.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            ssids.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ssid)).getText().toString());
        return ssids;
    }

    /** A finger put on a view of a row, moved down by one and a half rows, then lifted. */
    private void drag(RecyclerView list, View from) {
        int[] origin = new int[2], at = new int[2];
        list.getLocationInWindow(origin);
        from.getLocationInWindow(at);
        // Both locations are window coordinates, so subtracting the list's origin and adding half
        // the view's size gives the view's centre in list coordinates.
        float x = at[0] - origin[0] + from.getWidth() / 2f, y = at[1] - origin[1] + from.getHeight() / 2f;
        // With 100 px rows, dy is 150 px, covered in ten 15 px moves 20 ms apart, and the lift
        // comes at 220 ms.
        float dy = 1.5f * list.getChildAt(0).getHeight();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            MainLooper.idleFor(20);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 220, MotionEvent.ACTION_UP, x, y + dy, 0));
        // The 500 ms idle lets the drop settle before the rows are read.
        MainLooper.idleFor(500);
    }

    @Test
    public void aRowMovesByItsHandleOnlyAndItsDeleteRemovesThatRow() {
        ((TextView) screen.get().findViewById(R.id.new_wifi_ssid)).setText("Garage");
        screen.get().findViewById(R.id.button_add_wifi).performClick();
        MainLooper.idleFor(200);
        RecyclerView list = screen.get().findViewById(R.id.wifi_list);
        // Garage follows HomeNet because Workshop was already deleted in setUp.
        assertEquals(Arrays.asList("HomeNet", "Garage"), rows(list));

        // a finger on the row's name scrolls the list; only the handle drags the row
        drag(list, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ssid));
        assertEquals(Arrays.asList("HomeNet", "Garage"), rows(list));
        drag(list, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.handle_view));
        assertEquals(Arrays.asList("Garage", "HomeNet"), rows(list));

        // the moved row, not bound again, removes its own network; a second tap as it leaves, nothing
        View delete = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.wifi_delete_button);
        delete.performClick();
        delete.performClick();
        // The idle lets the removal finish before the adapter rows are counted.
        MainLooper.idleFor(500);
        assertEquals(Arrays.asList("HomeNet"), rows(list));
    }
}
