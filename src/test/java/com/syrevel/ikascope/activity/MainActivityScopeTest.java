/*
 * Checks the main screen's scope controls and probe states end to end: trigger modes, slopes and
 * hold-off, tip release, autoset, firmware versions, screen-off and idle sleep, and temperature.
 * Clicks that should reach the probe go through click(). click() first waits in settle() until the
 * probe's last configuration has stood for half a second, then clears what the probe received, so
 * only a configuration sent after the click can match its predicate. Other checks poll the toolbar
 * text, the trigger button's light drawable or the latest dialog's message. One test advances the
 * main looper's clock to make host minutes pass.
 */
package com.syrevel.ikascope.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.model.Record;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Predicate;

import probe.ProbeStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScopeTest {

    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        screen.close();
    }

    /**
     * Waits, as a user does before the next tap, until the probe has kept its last configuration for
     * half a second: a tap within milliseconds of it races the probe's own answers to it (its
     * samples, a trigger, a single shot), which no user meets.
     */
    private void settle() {
        // One-element arrays let the lambda keep state between calls, because captured locals must
        // be effectively final.
        Object[] last = {null};
        long[] since = {System.currentTimeMillis()};
        MainLooper.idleUntil("the probe to settle", 20000, () -> {
            // != compares references, so the count restarts whenever lastConfig returns a
            // different object, even one equal to the last.
            if (screen.probe.lastConfig() != last[0]) {
                last[0] = screen.probe.lastConfig();
                since[0] = System.currentTimeMillis();
            }
            // Example: if configurations arrive at 0, 200 and 400 ms, since ends at 400 ms and the
            // wait ends once more than 500 ms has passed after that, just past 900 ms.
            return System.currentTimeMillis() - since[0] > 500;
        });
    }

    /** Clicks a view of MainActivity, then waits for a configuration that matches to reach the probe. */
    private void click(int id, String what, Predicate<ProbeStandIn.Config> p) {
        settle();
        // Clearing comes after settling, so configurations from earlier clicks are gone and only
        // those sent after this click can match p.
        screen.probe.clearReceived();
        screen.activity.findViewById(id).performClick();
        MainLooper.idleUntil(what, 20000, () -> screen.probe.configs().stream().anyMatch(p));
    }

    private String toolbar() {
        return screen.text(R.id.top_toolbar_text_view);
    }

    private int light() {
        // The light is an ImageView inside the trigger button; the resource id it was created from
        // is compared with the R.drawable light values.
        ImageView light = screen.activity.findViewById(R.id.button_trigger).findViewById(R.id.light);
        return shadowOf(light.getDrawable()).getCreatedFromResId();
    }

    private String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown. Otherwise it returns the text of the
        // standard message view; String.valueOf turns a null text into "null" instead of throwing.
        return d == null ? null : String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
    }

    @Test
    public void triggerModesSlopesAndHoldOffReachTheProbe() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        // Opens the trigger panel so its slope and mode buttons exist.
        screen.activity.findViewById(R.id.button_trigger).performClick();
        // The test expects falling as polarity 2 and both as polarity 3.
        click(R.id.falling_button, "falling", c -> c.polarity == 2);
        // The test expects single as triggerType 0 with dataEnable 0, normal as triggerType 0 with
        // dataEnable 1, and auto as triggerType 1.
        click(R.id.single_button, "single", c -> c.triggerType == 0 && c.dataEnable == 0);
        // One shot: the probe is armed, triggers once, and the app asks for a re-arm.
        String rearm = screen.activity.getString(R.string.trig_rearm);
        // The toolbar shows the re-arm text once the single shot has been taken.
        MainLooper.idleUntil("single shot taken", 20000, () -> toolbar().equals(rearm));
        click(R.id.normal_button, "normal", c -> c.triggerType == 0 && c.dataEnable == 1);
        // Normal with samples for a second, then none for 2 s: one timeout marks them not recent.
        MainLooper.idleFor(1000);
        // The log is cleared so only lines from the silent period are counted.
        ShadowLog.clear();
        // With amplitude 0 the test expects no samples. Within 3 s exactly one NotReceivedRecently
        // line must appear under Device's canonical name, not one per check.
        screen.probe.setAmplitude(0);
        MainLooper.idleFor(3000);
        assertEquals(1, ShadowLog.getLogsForTag(Device.class.getCanonicalName()).stream()
                .filter(l -> l.msg.contains("NotReceivedRecently")).count());
        // Amplitude 2 brings samples back before the next trigger change.
        screen.probe.setAmplitude(2);
        click(R.id.both_button, "both", c -> c.polarity == 3);
        click(R.id.auto_button, "auto", c -> c.triggerType == 1);

        screen.activity.findViewById(R.id.button_holdoff).performClick();
        MainLooper.idleFor(200);
        // The hold-off dialog is a DialogFragment found by its tag; the idle before it lets the
        // fragment transaction run.
        DialogFragment dialog = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("Hold Off Dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.hold_off_value)).setText("2");
        ((Spinner) dialog.getDialog().findViewById(R.id.hold_off_unit)).setSelection(1);
        // The same settle-then-clear as in click(), done by hand because OK is on the dialog, not
        // the activity.
        settle();
        screen.probe.clearReceived();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test expects the 2 ms entered to arrive as holdOff 20000.
        MainLooper.idleUntil("hold-off", 20000, () -> screen.probe.configs().stream().anyMatch(c -> c.holdOff == 20000));
        assertEquals("2.00 ms", screen.text(R.id.holdoff_value));
    }

    @Test
    public void probeTipReleaseSavesTheCaptureAndStopsTheScope() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        // The test waits for the renderer to have lines so the release happens during a capture.
        MainLooper.idleUntil("samples", 20000, () -> !Ctrl.dataViewHelper().lines().isEmpty());
        screen.probe.setTipPushed(false);
        String push = screen.activity.getString(R.string.probe_tip_push_waiting);
        MainLooper.idleUntil("stopped", 20000, () -> toolbar().equals(push) && light() == R.drawable.light_stop);
        // Stopping on release saves exactly one session in Record.
        assertEquals(1, Record.sessions().size());
        screen.probe.setTipPushed(true);
        // Pushing the tip again resumes the capture: the toolbar is empty, the light is not the
        // stop light, and the history button is disabled while running.
        MainLooper.idleUntil("running", 20000, () -> toolbar().isEmpty() && light() != R.drawable.light_stop
                && !screen.activity.findViewById(R.id.button_history).isEnabled());
    }

    @Test
    public void autosetFindsTheProbesSineAndTheScreenTakesIt() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        View overlay = screen.activity.findViewById(R.id.overlay_autoset);
        screen.activity.findViewById(R.id.button_autoset).performClick();
        // The overlay turning visible and then gone marks the autoset's start and end; the 60 s
        // timeout covers the whole search.
        MainLooper.idleUntil("the autoset overlay", 10000, () -> overlay.getVisibility() == View.VISIBLE);
        MainLooper.idleUntil("the autoset's end", 60000, () -> overlay.getVisibility() == View.GONE);
        // A 1 kHz sine of 2 V: 1 V/div and five periods on the screen, what the probe now samples.
        assertEquals(TimeBases.TimeBase_t.US500, Ctrl.dataViewHelper().high().timebase());
        assertEquals("1 V/d | 500 \u00B5s/d", screen.text(R.id.button_voltage_base) + " | " + screen.text(R.id.button_time_base));
        // The probe's sampling period must equal the one TimeBases gives for US500, to within
        // 1e-9. This shows the choice reached the probe and not only the labels.
        assertEquals(TimeBases.instance().adc_sampling_period(TimeBases.TimeBase_t.US500), screen.probe.lastConfig().samplingPeriod(), 1e-9);
    }

    @Test
    public void probeFirmwareTooOldIsShutDownAndTooNewAsksForAnUpdate() throws Exception {
        // The four version numbers are set before start so the first connection already reports
        // them; the app must refuse a probe with these.
        screen.probe.setVersions(4, 4, 2, 1);
        screen.start(200012345L, true, true);
        String none = screen.activity.getString(R.string.no_ikascope_connected);
        MainLooper.idleUntil("the too-old probe shut down", 30000, () -> screen.text(R.id.ikascope_ssid).equals(none)
                && !Ctrl.device(screen.activity).inRunning());
        // The reason is shown as the latest dialog's message.
        assertEquals(screen.activity.getString(R.string.ikascope_not_up_to_date), dialogMessage());

        // The probe, updated past what the app knows, chosen again from the drawer.
        screen.probe.setVersions(7, 4, 2, 1);
        // The search started by the connect button is answered directly with RESULT_OK and a
        // Host_WS under ARG_IKASCOPE.
        screen.activity.findViewById(R.id.button_ikascope_connect).performClick();
        Intent search = shadowOf(screen.activity).getNextStartedActivity();
        Host_WS host = new Host_WS();
        host.setSerialNumber(200012345L);
        shadowOf(screen.activity).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("ARG_IKASCOPE", host));
        String update = screen.activity.getString(R.string.app_not_up_to_date);
        MainLooper.idleUntil("the app-not-up-to-date warning", 30000, () -> update.equals(dialogMessage()));
        screen.connected();
        MainLooper.idleFor(1000);
        // A newer firmware only brings the warning; the device keeps running.
        assertTrue(Ctrl.device(screen.activity).isRunning());
    }

    @Test
    public void screenOffReleasesTheProbeAndIdleShutsItDownAfterTheSleepTime() throws Exception {
        // A sleep time of 1 means one minute, as the 50 s and 15 s idles below show.
        SharedPreferencesHelper.setSleepTime(RuntimeEnvironment.getApplication(), 1);
        // The tip starts released, which, as in the tip-release test, stops the capture.
        screen.probe.setTipPushed(false);
        screen.start(200012345L, true, true);
        screen.connected();
        // Screen off: the system's broadcast, then the activity stops; the probe is freed with the
        // short watchdog delay (30 s, DA 0D 03), not the 120 s one of a lost connection.
        screen.probe.clearReceived();
        // The broadcast comes first, then the lifecycle stop, the order in which the system
        // delivers them.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        screen.controller.pause().stop();
        MainLooper.idleUntil("the probe released", 30000, () -> !Ctrl.device(screen.activity).inRunning());
        // awaitCommand returns the received 0x0D command; its argument 3 is the short delay named
        // in the comment above.
        assertEquals(3, screen.probe.awaitCommand(0x0D, 0).arg());
        screen.controller.restart().start().resume();
        // A count of 2 on the state port means the probe was connected again after resume.
        MainLooper.idleUntil("the probe again", 30000, () -> screen.probe.connections(ProbeStandIn.PORT_STATE) == 2);
        screen.connected();
        MainLooper.idleFor(1000);

        // Idle: nothing until the sleep time (1 min here) has passed on the host's clock, then the
        // app shuts the probe down.
        String none = screen.activity.getString(R.string.no_ikascope_connected);
        // Worked timing: the sleep time is 60 s. After 50 s of looper clock the device must still
        // run; after 15 s more, 65 s in all, the shutdown must come.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(50));
        // A short real-time idle lets any work started by the clock jump run before the check.
        MainLooper.idleFor(500);
        assertTrue(Ctrl.device(screen.activity).isRunning());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        MainLooper.idleUntil("the idle probe shut down", 30000, () -> screen.text(R.id.ikascope_ssid).equals(none)
                && !Ctrl.device(screen.activity).inRunning());
    }

    @Test
    public void probeTooHotStopsTheCaptureAndSaysSo() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        // At 60 the probe is too hot: the toolbar and a toast both show the temperature text.
        screen.probe.setTemperature(60);
        String hot = screen.activity.getString(R.string.trig_temperature);
        MainLooper.idleUntil("too hot", 20000, () -> toolbar().equals(hot));
        assertEquals(hot, ShadowToast.getTextOfLatestToast());
        // Cooled down: the tip, disabled, is enabled again and the capture runs.
        screen.probe.setTemperature(25);
        String disabled = screen.activity.getString(R.string.probe_tip_disabled);
        // After cooling, the toolbar shows the tip-disabled text before it empties as the capture
        // resumes.
        MainLooper.idleUntil("tip disabled", 20000, () -> toolbar().equals(disabled));
        MainLooper.idleUntil("running", 20000, () -> toolbar().isEmpty());
    }
}
