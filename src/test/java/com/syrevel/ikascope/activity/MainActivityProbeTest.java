/*
 * Drives the main screen under Robolectric through a MainScreen helper and checks both what the
 * user sees and what reaches the probe held in screen.probe. Each test starts the screen with
 * screen.start and usually waits for screen.connected. It then clicks views and polls with
 * MainLooper.idleUntil for a text, the light drawable or a configuration recorded by the probe.
 * MainLooper.idleFor gives the main looper time to apply the UI changes a click posts. The probe's
 * answers come only after the looper has run for a while, so the waits use long timeouts.
 */
package com.syrevel.ikascope.activity;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the main screen does with the probe: choosing, cancelling, powering off, quitting, bases, coupling. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityProbeTest {

    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * screen, activity and probe.
     */
    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        // This runs even when an assertion fails, so whatever the screen opened is closed before
        // the next test.
        screen.close();
    }

    @Test
    public void choosesAProbeInSearchActivityAndConnectsToIt() throws Exception {
        // With null in place of a serial, no probe is connected at start, as the next assertion
        // checks.
        screen.start(null, true, true);
        assertEquals("No probe connected", screen.text(R.id.ikascope_ssid));
        screen.activity.findViewById(R.id.button_ikascope_connect).performClick();
        // The connect button must start SearchActivity for a result. The recorded intent is used
        // both to launch SearchActivity and to send its result back.
        ShadowActivity.IntentForResult asked = shadowOf(screen.activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), asked.intent.getComponent().getClassName());
        // Pausing and stopping the main activity follows the real lifecycle while SearchActivity
        // is in front. The activity is resumed only after the result is delivered.
        screen.controller.pause().stop();

        ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class, asked.intent).setup();
        RecyclerView list = search.get().findViewById(R.id.search_list);
        // The list fills only after the looper runs, so the test waits for at least one row before
        // clicking the first.
        MainLooper.idleUntil("the stand-in listed", 20000, () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // A row click must set a result and finish SearchActivity. Its shadow is read before
        // destroy so the result code and intent are still there.
        assertTrue(search.get().isFinishing());
        ShadowActivity result = shadowOf(search.get());
        search.pause().stop().destroy();

        // The result is delivered before restart and resume, matching Android's order, where
        // onActivityResult runs before onResume.
        shadowOf(screen.activity).receiveResult(asked.intent, result.getResultCode(), result.getResultIntent());
        screen.controller.restart().start().resume();
        screen.connected();
        MainLooper.idleFor(300);
        // Both the serial shown and the one saved as the last connected probe must be the chosen
        // 200012345.
        assertEquals("SN 200012345", screen.text(R.id.ikascope_serial));
        assertEquals(200012345L, SharedPreferencesHelper.lastConnectedIkascope(screen.activity).serial_number());
    }

    @Test
    public void cancelsAConnectionInProgressThenQuitsAfterConfirming() throws Exception {
        // The third argument false leaves the probe not started, as MainActivityTest shows by
        // calling probe.start later. The attempt therefore stays in progress with the light
        // blinking.
        screen.start(200012345L, true, false);
        MainLooper.idleUntil("the light blinking", 3000, () -> screen.light() == R.drawable.light_wait);
        screen.activity.findViewById(R.id.button_ikascope_cancel).performClick();
        // Cancelling must end the device's attempt; inRunning turning false is the signal, and it
        // can take seconds.
        MainLooper.idleUntil("the search to stop", 10000, () -> !Ctrl.device(screen.activity).inRunning());
        assertEquals("No probe connected", screen.text(R.id.ikascope_ssid));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.button_ikascope_connect).getVisibility());
        assertEquals(R.drawable.light_stop, screen.light());
        // A cancelled attempt also leaves no probe remembered as last connected.
        assertNull(SharedPreferencesHelper.lastConnectedIkascope(screen.activity));

        // Back asks first; Cancel keeps the app, OK closes it. (OK also arms a System.exit(0) for the
        // next probe disconnect, which never comes here.)
        screen.activity.onBackPressed();
        // The latest dialog is read right after onBackPressed, before anything else can open
        // another one.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog dismisses through a posted message, so the looper must run before isShowing
        // is checked.
        MainLooper.idleFor(100);
        assertFalse(ask.isShowing());
        // The negative button only closes the question; the activity goes on.
        assertFalse(screen.activity.isFinishing());
        screen.activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(100);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void powersTheProbeOff() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        MainLooper.idleFor(300);
        View power = screen.activity.findViewById(R.id.button_ikascope_power);
        assertEquals(View.VISIBLE, power.getVisibility());
        // The log is cleared first so the shutdown line checked below can only come from this
        // click.
        ShadowLog.clear();
        power.performClick();
        // Power off must close the device. The test waits for inRunning to turn false, then idles
        // so the drawer catches up.
        MainLooper.idleUntil("the device to close", 20000, () -> !Ctrl.device(screen.activity).inRunning());
        MainLooper.idleFor(100);
        // The line logged under IO_State_Data's class name is the evidence that a shutdown state
        // was handled.
        assertTrue(ShadowLog.getLogsForTag(IO_State_Data.class.getName()).stream().anyMatch(l -> l.msg.equals("shutdown : true")));
        assertEquals("No probe connected", screen.text(R.id.ikascope_ssid));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.button_ikascope_connect).getVisibility());
        assertEquals("Not connected", screen.text(R.id.button_battery));
        // Powering off also leaves no probe remembered.
        assertNull(SharedPreferencesHelper.lastConnectedIkascope(screen.activity));

        // The sleep time passes with no probe; the probe chosen again then sleeps by itself: gone.
        shadowOf(Looper.getMainLooper()).idleFor(SharedPreferencesHelper.getSleepTime(screen.activity) + 1, TimeUnit.MINUTES);
        // The test reconnects directly through connectIkascope with the same serial, without going
        // through SearchActivity.
        Host_WS chosen = new Host_WS();
        chosen.setSerialNumber(200012345L);
        screen.activity.connectIkascope(chosen, true);
        screen.connected();
        MainLooper.idleFor(300);
        // The probe ends the session from its side; three seconds later the drawer must again show
        // no probe.
        screen.probe.sendSuicide(0);
        MainLooper.idleFor(3000);
        assertEquals("No probe connected", screen.text(R.id.ikascope_ssid));
    }

    @Test
    public void changesVoltAndTimeBasesAndResetsOffsets() throws Exception {
        // The screen is brought through connected, running and frame before the first base click.
        screen.start(200012345L, true, true);
        screen.connected();
        screen.running();
        screen.frame();

        // The base button opens a column of base buttons; base() picks the one tagged with the
        // wanted enum value.
        screen.activity.findViewById(R.id.button_voltage_base).performClick();
        base(VoltBases.VoltBase_t.V2).performClick();
        MainLooper.idleFor(100);
        assertEquals("2 V/d", screen.text(R.id.button_voltage_base));
        // The label and the high-level configuration are checked at once. The probe's
        // configuration arrives later and is waited for.
        assertEquals(VoltBases.VoltBase_t.V2, Ctrl.dataViewHelper().high().voltbase());
        // The test expects 2 V/d to reach the probe as attenuator 3 with gain 0; anyMatch scans
        // every configuration received so far.
        MainLooper.idleUntil("a 2 V/d configuration", 15000, () -> screen.probe.configs().stream().anyMatch(c -> c.attenuator == 3 && c.gain == 0));
        // Waiting for running again makes the time-base change start from a capture in progress.
        screen.running();

        screen.activity.findViewById(R.id.button_time_base).performClick();
        base(TimeBases.TimeBase_t.MS1).performClick();
        MainLooper.idleFor(100);
        assertEquals("1 ms/d", screen.text(R.id.button_time_base));
        assertEquals(TimeBases.TimeBase_t.MS1, Ctrl.dataViewHelper().high().timebase());
        // The test expects 1 ms/d to reach the probe as prescaler 7 with decimator 142.
        MainLooper.idleUntil("a 1 ms/d configuration", 15000, () -> screen.probe.configs().stream().anyMatch(c -> c.prescaler == 7 && c.decimator == 142));
        screen.running();

        // A drag in the graph moves both offsets; tapping an offset text resets that one only.
        screen.frame();
        View graph = screen.activity.findViewById(R.id.grid_view_gl);
        // The drag starts at the graph's centre and moves 60 px right and 60 px down, so both the
        // time and the voltage offset change.
        float x = graph.getWidth() / 2f, y = graph.getHeight() / 2f;
        touch(graph, MotionEvent.ACTION_DOWN, x, y);
        touch(graph, MotionEvent.ACTION_MOVE, x + 60, y + 60);
        touch(graph, MotionEvent.ACTION_UP, x + 60, y + 60);
        MainLooper.idleFor(100);
        // Only inequality is checked, since the offset a 60 px drag makes depends on the graph's
        // size and on the bases.
        assertNotEquals("0.00 V", screen.text(R.id.button_voltage_offset));
        assertNotEquals("0.00 s", screen.text(R.id.button_time_offset));
        // Tapping the voltage offset resets only that offset; the time offset must stay nonzero.
        screen.activity.findViewById(R.id.button_voltage_offset).performClick();
        MainLooper.idleFor(100);
        assertEquals("0.00 V", screen.text(R.id.button_voltage_offset));
        assertNotEquals("0.00 s", screen.text(R.id.button_time_offset));
        screen.activity.findViewById(R.id.button_time_offset).performClick();
        MainLooper.idleFor(100);
        assertEquals("0.00 s", screen.text(R.id.button_time_offset));
    }

    @Test
    public void switchesCouplingBetweenAcAndDc() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        screen.running();
        View coupling = screen.activity.findViewById(R.id.button_coupling);
        // The label is a TextView with the main id inside the coupling button's layout.
        TextView label = coupling.findViewById(R.id.main);
        MainLooper.idleFor(100);
        // A fresh connection shows DC coupling.
        assertEquals("DC", label.getText().toString());

        coupling.performClick();
        MainLooper.idleFor(100);
        assertEquals("AC", label.getText().toString());
        assertEquals(ConfigurationHigh.Coupling_t.AC, Ctrl.dataViewHelper().high().coupling());
        // The test expects AC to reach the probe as ac == 1.
        MainLooper.idleUntil("an AC configuration", 15000, () -> screen.probe.configs().stream().anyMatch(c -> c.ac == 1));
        screen.running();

        // Earlier configurations all had ac == 0, so they are cleared first; otherwise they would
        // satisfy the DC wait below at once.
        screen.probe.clearReceived();
        coupling.performClick();
        MainLooper.idleFor(100);
        assertEquals("DC", label.getText().toString());
        MainLooper.idleUntil("a DC configuration", 15000, () -> screen.probe.configs().stream().anyMatch(c -> c.ac == 0));
    }

    /** The base button of the open base columns that carries this base. */
    private View base(Object base) {
        // findViewWithTag compares tags with equals, so the enum constant itself must be the
        // button's tag. If no button matches it returns null, and the caller's performClick would
        // throw.
        return ((ViewGroup) screen.activity.findViewById(R.id.bases_column_zone)).findViewWithTag(base);
    }

    /**
     * Builds a bare event with equal down and event times and no meta state. It hands the event
     * straight to onTouchEvent without going through dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
