/*
 * Runs the main screen under Robolectric and checks its app-wide features through clicks, pinch
 * gestures and the intents, toasts, dialogs and files they produce. Every test drives a shared
 * MainScreen, idles the main looper after each action so posted work runs, and closes the screen
 * in tearDown. Settings are checked both on the live screen and after a restart, so they must be
 * stored between starts.
 */
package com.syrevel.ikascope.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.SharedPreferencesHelper;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's app-wide features: share, settings, developer mode, help tour and links. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityAppTest {

    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        // The interpolation flag is a static shared across tests, so it is reset here after the
        // settings test turns it on.
        screen.close();
        GraphData.use_interpolation.set(false);
    }

    private void click(int id) {
        screen.activity.findViewById(id).performClick();
        // The click posts work to the main looper; idling it for 50 ms lets that work run before
        // the test checks anything.
        MainLooper.idleFor(50);
    }

    private Dialog settings() {
        click(R.id.button_preferences);
        // The settings dialog is found through its fragment tag after the preferences button opens
        // it.
        return ((DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("Parameters Dialog")).getDialog();
    }

    private void ok(Dialog settings) {
        ((AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(100);
    }

    private int x(int id) {
        int[] at = new int[2];
        screen.activity.findViewById(id).getLocationInWindow(at);
        // The view's left edge in window pixels, used to tell which side of the graph the panel is
        // on.
        return at[0];
    }

    /** Two fingers on a horizontal line through the graph's middle, half apart around x. */
    private void pinch(int action, float x, float half) {
        View gl = screen.activity.findViewById(R.id.grid_view_gl);
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        a.x = x - half;
        b.x = x + half;
        a.y = b.y = gl.getHeight() / 2f;
        // Both pointers share one y; pointer ids 0 and 1 mark them as two fingers, and the
        // distance between them is twice half.
        gl.onTouchEvent(MotionEvent.obtain(0, 0, action, 2, ids, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy Bitmap cannot copy the renderer's RGB 565 pixels
    public void shareStoresAScreenshotAndSendsItThroughTheFileProvider() throws Exception {
        screen.start(null, true, false);
        click(R.id.button_record_share);
        screen.frame();
        MainLooper.idleFor(100);
        // Sharing first asks for the storage permission; the test grants it and answers the
        // request as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(screen.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.frame();
        MainLooper.idleFor(100);

        // The started activity is a chooser whose wrapped intent is the send action carrying the
        // screenshot's content URI.
        Intent send = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.syrevel.ikascope.fileprovider/screenshots/IkaScope_Screenshot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        BufferedImage stored = ImageIO.read(new File(screen.activity.getExternalFilesDir(null), "screenshots/IkaScope_Screenshot.png"));
        // The graph's pixels cannot be checked here: GL reads back nothing and the SurfaceView never
        // clears its part of the screen capture for them; the size is the screen's.
        View window = screen.activity.getWindow().getDecorView();
        // The stored screenshot is as wide and high as the window's decor view.
        assertEquals(window.getWidth() + "x" + window.getHeight(), stored.getWidth() + "x" + stored.getHeight());
    }

    @Test
    public void settingsTakeEffectOnTheScreenAndRendererAndStayAfterARestart() throws Exception {
        // Developer mode is unlocked before the start, so the developer switch can be turned on
        // with the others.
        SharedPreferencesHelper.unlockModeDev(RuntimeEnvironment.getApplication(), true);
        screen.start(200012345L, true, true);
        screen.connected();
        // A 5 MHz signal has a period of 1 / 5e6 = 200e-9 s, the value the period measure must
        // read within 2 ns.
        screen.probe.setFrequency(5e6);
        int[] switches = {R.id.left_handed_switch, R.id.zoom_mode_switch, R.id.interpolation_switch, R.id.dev_switch,
                R.id.retinal_persistence_switch, R.id.antialiasing_switch};
        Dialog settings = settings();
        // Each switch is clicked once, flipping it from its default.
        for (int id : switches)
            settings.findViewById(id).performClick();
        ((SeekBar) settings.findViewById(R.id.sleep_time_seekBar)).setProgress(0);
        ok(settings);
        // After OK, the left-handed setting moves the menu panel to the right of the graph.
        assertTrue("left-handed: the panel goes right of the graph", x(R.id.menu_panel) > x(R.id.grid_view_gl));

        // Interpolation at a 5 ns sampling period: five samples a sample, measured in their own time.
        click(R.id.button_time_base);
        ((ViewGroup) screen.activity.findViewById(R.id.bases_column_zone)).findViewWithTag(TimeBases.TimeBase_t.NS500).performClick();
        MainLooper.idleUntil("interpolated samples", 20000, () -> !Ctrl.dataViewHelper().lines().isEmpty()
                && Ctrl.dataViewHelper().lines().get(0).formatted_data().length > 4000);
        assertEquals(200e-9, Ctrl.dataViewHelper().lines().get(0).measure(Measure.TimeMeasure_t.PERIOD).value(), 2e-9);

        // Centred zoom: a pinch right of the centre zooms about the time origin, which stays in place.
        float x = 0.75f * screen.activity.findViewById(R.id.grid_view_gl).getWidth();
        screen.running();
        screen.frame();
        // The fingers spread from 60 to 180 pixels apart, three times wider, and the base reads
        // 200 ns/d with the offset at zero afterwards.
        pinch(MotionEvent.ACTION_MOVE, x, 30);
        pinch(MotionEvent.ACTION_MOVE, x, 90);
        pinch(MotionEvent.ACTION_UP, x, 90);
        MainLooper.idleFor(100);
        assertEquals("200 ns/d 0.00 s", screen.text(R.id.button_time_base) + " " + screen.text(R.id.button_time_offset));
        // Pinched out to a base of another sampling period, which the probe is then given.
        screen.running();
        pinch(MotionEvent.ACTION_MOVE, x, 90);
        // The fingers close from 180 to 18 pixels apart, a tenth, and the base reads 2 µs/d.
        pinch(MotionEvent.ACTION_MOVE, x, 9);
        pinch(MotionEvent.ACTION_UP, x, 9);
        MainLooper.idleFor(100);
        assertEquals("2 \u00B5s/d", screen.text(R.id.button_time_base));
        double period = TimeBases.instance().adc_sampling_period(TimeBases.TimeBase_t.US2);
        // Polls until the probe's last configuration carries the sampling period of the 2 µs base.
        MainLooper.idleUntil("the pinched base on the probe", 5000, () -> screen.probe.lastConfig().samplingPeriod() == period);

        screen.restart(true);
        assertTrue(x(R.id.menu_panel) > x(R.id.grid_view_gl));
        // Antialiasing, on by default, was flipped off, so after the restart the surface uses no
        // multisampled config chooser.
        assertFalse("no multisampling", ReflectionHelpers.getField(screen.activity.findViewById(R.id.grid_view_gl), "mEGLConfigChooser")
                .getClass().getName().endsWith("MultisampleConfigChooser"));
        settings = settings();
        for (int id : switches)
            assertEquals(id != R.id.antialiasing_switch, ((CompoundButton) settings.findViewById(id)).isChecked());
        assertEquals(0, ((SeekBar) settings.findViewById(R.id.sleep_time_seekBar)).getProgress());
        ((AlertDialog) settings).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Sleep time of one minute: a minute after connecting the app shuts the probe down.
        screen.connected();
        // Advances Robolectric's clock by 61 seconds, one more than the one-minute sleep time,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String off = screen.activity.getString(R.string.no_ikascope_connected);
        MainLooper.idleUntil("the probe shut down", 10000, () -> screen.text(R.id.ikascope_ssid).equals(off));
    }

    @Test
    public void eightTapsOnTheVersionUnlockDeveloperModeAndItsReadoutShowsFramesAndPackets() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        // Toasts shown while starting are dropped so the count below only sees those from the
        // taps.
        ShadowToast.reset();
        for (int i = 0; i < 4; i++)
            click(R.id.app_version);
        assertEquals(0, ShadowToast.shownToastCount());
        // Taps five to eight count down 3, 2, 1 and then unlock; the ninth tap reports that
        // developer mode is already on.
        for (String toast : new String[]{"3 steps left to unlock developer mode", "2 steps left to unlock developer mode",
                "1 step left to unlock developer mode", "Developer mode unlocked", "Developer mode is already unlocked"}) {
            click(R.id.app_version);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }

        Dialog settings = settings();
        settings.findViewById(R.id.dev_switch).performClick();
        settings.findViewById(R.id.draw_info_switch).performClick();
        ok(settings);
        // Twelve frames 200 ms apart, about 2.4 s, give the readout time to report frames and
        // packets.
        for (int i = 0; i < 12; i++) {
            screen.frame();
            MainLooper.idleFor(200);
        }
        String readout = screen.text(R.id.frame_rate);
        // The readout must be shown and give a positive frame rate and packet rate.
        assertTrue(readout, screen.activity.findViewById(R.id.frame_rate).isShown() && readout.matches("[1-9]\\d* fps, [1-9]\\d* packets/s, .*"));
    }

    private boolean tourShown() {
        ViewGroup window = (ViewGroup) screen.activity.getWindow().getDecorView();
        // The help tour is taken as shown when a TapTargetView is a direct child of the decor
        // view.
        for (int i = 0; i < window.getChildCount(); i++)
            if (window.getChildAt(i) instanceof TapTargetView)
                return true;
        return false;
    }

    @Test
    public void helpTourShowsOnTheFirstStartOnly() throws Exception {
        MainActivity first = screen.start(null, false, false);
        assertTrue(tourShown());
        screen.restart(false);
        // The first start shows the tour, and a restart must not show it again.
        assertFalse(tourShown());
        // The closed screen no longer follows the app's activities.
        assertFalse(((List<?>) ReflectionHelpers.getField(first.getApplication(), "mActivityLifecycleCallbacks")).contains(first));
    }

    private String started() {
        // The action and data of the next started activity, as one string for comparison.
        Intent intent = shadowOf(screen.activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void feedbackFaqAndLegalButtonsStartTheirIntents() throws Exception {
        screen.start(null, true, false);
        click(R.id.button_feedback);
        Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
        // Feedback opens a chooser wrapping a mail intent with the report subject.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@scope-vendor.example", mail.getAction() + " " + mail.getDataString());
        assertEquals(screen.activity.getString(R.string.report_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        click(R.id.button_faq);
        // The FAQ and legal buttons each start a view action on their page.
        assertEquals(Intent.ACTION_VIEW + " https://scope-vendor.example/pages/knowledge-base", started());
        click(R.id.button_legals);
        assertEquals(Intent.ACTION_VIEW + " https://scope-vendor.example/pages/legal", started());
    }
}
