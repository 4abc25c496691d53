package com.syrevel.ikascope.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.HandedHelper;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.model.RecordTest;
import com.syrevel.ikascope.view.opengl.GLRenderer;
import com.syrevel.ikascope.view.opengl.IkaGLSurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import probe.ProbeStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity as its host starts it, with the probe stand-in on this machine; optionally the
 * stand-in is the last probe the app knew, as for a returning user.
 */
public class MainScreen {

    public final ProbeStandIn probe = new ProbeStandIn();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public GLRenderer renderer;

    /**
     * Starts the stand-in (unless told not to) and MainActivity, past its help tour unless it is to
     * show; lastSerial (or null) is stored as the last connected probe.
     */
    public MainActivity start(Long lastSerial, boolean helpSeen, boolean standIn) throws Exception {
        // Records from earlier tests would otherwise appear in history.
        RecordTest.forgetDatabase();
        Ctrl.dataViewHelper().reset(); // as in a new process, whatever an earlier test left in the view
        // Started before the activity so the probe is there when MainActivity begins looking.
        if (standIn)
            probe.start();
        if (lastSerial != null) {
            Host_WS host = new Host_WS();
            host.setSerialNumber(lastSerial);
            SharedPreferencesHelper.setLastConnectedIkascope(RuntimeEnvironment.getApplication(), host);
        }
        SharedPreferencesHelper.setSeenHelp(RuntimeEnvironment.getApplication(), helpSeen);
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MainLooper.idleFor(100);
        // The GL thread's part, which nothing runs under Robolectric: the surface, then frames.
        IkaGLSurfaceView view = activity.findViewById(R.id.grid_view_gl);
        renderer = view.renderer();
        // Passes null for the GL10 and config, so these renderer methods must not use them.
        renderer.onSurfaceCreated(null, null);
        // The surface takes the view's laid-out size, which the cursor drags compute fractions of.
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        return activity;
    }

    /** Draws a frame, as the GL thread does when the view asks for one. */
    public void frame() {
        renderer.onDrawFrame(null);
    }

    /** Waits until MainActivity has taken the probe as connected (its first ready STATE_CHANGED). */
    public void connected() {
        // Both the first frame state and the ready search status must be in place.
        MainLooper.idleUntil("MainActivity connected", 20000, () -> Ctrl.frameState() != null
                && Ctrl.device(activity).state_search() == Device.Status_Search_t.Find_and_ready_to_be_used);
    }

    public String text(int id) {
        View v = activity.findViewById(id);
        // Other views are read by content description. String.valueOf gives "null" when none is
        // set.
        return v instanceof TextView ? ((TextView) v).getText().toString() : String.valueOf(v.getContentDescription());
    }

    /** What the screen shows: drawer, toolbar, bases and offsets, battery view. */
    public String describe() {
        return "drawer: " + text(R.id.ikascope_name) + " | " + text(R.id.ikascope_serial) + " | " + text(R.id.ikascope_ssid)
                + "\ntoolbar: " + text(R.id.top_toolbar_text_view)
                + "\nbases: " + text(R.id.button_voltage_base) + " " + text(R.id.button_voltage_offset)
                + " | " + text(R.id.button_time_base) + " " + text(R.id.button_time_offset)
                + "\nbattery: " + text(R.id.button_battery)
                + "\nmeasures: " + measures(R.id.measure_panel_buttons_1) + measures(R.id.measure_panel_buttons_2);
    }

    private String measures(int row) {
        StringBuilder texts = new StringBuilder();
        ViewGroup group = activity.findViewById(row);
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i).isShown())
                texts.append('[').append(((TextView) group.getChildAt(i)).getText()).append(']');
        return texts.toString();
    }

    /** Closes the probe session, MainActivity and the stand-in, so the next test starts clean. */
    public void close() {
        Device device = Ctrl.device(RuntimeEnvironment.getApplication());
        device.closeDevice(Device.ClosingMode_t.Close_and_free_device, true);
        // The thread must end before stop() and the reset, or the next test's device could find it
        // running.
        MainLooper.idleUntil("the device thread to end", 20000, () -> !device.inRunning());
        device.stop();
        Ctrl.resetDevice();
        Ctrl.setIkascope(null);
        if (controller != null)
            controller.pause().stop().destroy();
        // The probe stops last, after the device session has been closed against it.
        probe.stop();
    }

    /** Leaves the app and opens it again: MainActivity restarts on the settings stored so far. */
    public MainActivity restart(boolean standIn) throws Exception {
        close();
        // start forgets the database again, so records do not survive a restart. Only stored
        // preferences, such as the help flag and last probe, do.
        return start(null, SharedPreferencesHelper.hasSeenHelp(RuntimeEnvironment.getApplication()), standIn);
    }

    /** The connection light on the menu button: the drawable resource it was made from. */
    public int light() {
        Button menu = activity.findViewById(R.id.button_menu);
        // Compound drawables are left, top, right, bottom. The light sits at 0 for left-handed
        // use, otherwise at 2.
        return shadowOf(menu.getCompoundDrawables()[HandedHelper.isLeftHanded() ? 0 : 2]).getCreatedFromResId();
    }

    /**
     * Waits until the scope runs triggered and has drawn, for a second, samples of the last
     * configuration the probe got: the trace a user sees settle before touching a setting (the app
     * re-sends its configuration once the first samples of a new one come back).
     */
    public void running() {
        // An array so the lambda can update it. MAX_VALUE means "not drawn yet".
        long[] since = {Long.MAX_VALUE};
        MainLooper.idleUntil("the trace of the probe's last configuration", 20000, () -> {
            ArrayList<GraphData> lines = Ctrl.dataViewHelper().lines();
            ProbeStandIn.Config last = probe.lastConfig();
            boolean drawn = Ctrl.device(activity).state_scope() == Device.Status_Scope_t.ScopeRunAutoWithTrig
                    && last != null && last.triggerType == 0 && !lines.isEmpty()
                    && (lines.get(0).low().configuration_id() & 0xFF) == last.id;
            // Any failed poll resets the start, so the second must be unbroken.
            since[0] = drawn ? Math.min(since[0], System.currentTimeMillis()) : Long.MAX_VALUE;
            return System.currentTimeMillis() - since[0] > 1000;
        });
    }
}
