/*
 * Robolectric tests that drive MainActivity through a MainScreen connected to a ProbeStandIn, then
 * check what the user would see after each gesture: panel labels, cursor readouts, measure slots,
 * history rows and favourite dialogs. No GL thread runs, so each click or drag is followed by
 * idling the main looper, drawing one frame by hand with screen.frame(), and idling again.
 * Captures come from releasing the probe tip and waiting until the internal session directory
 * holds the expected number of files. tearDown closes the screen after each test so the device
 * thread, activity and probe do not carry over into the next test.
 */
package com.syrevel.ikascope.activity;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.helper.FileHelper;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases.Measure_t;
import com.syrevel.ikascope.model.Record;
import com.syrevel.ikascope.view.IkaButtonPanel;
import com.syrevel.ikascope.view.MeasureEditButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The views of the main screen: cursors, measures, history and favourites. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityViewTest {

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own
     * MainScreen, probe and activity controller.
     */
    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        // Closes the device session and waits for its thread to end, then destroys the activity
        // and stops the probe.
        screen.close();
    }

    private void live() throws Exception {
        // Stores 200012345L as the last connected probe, marks the help tour as seen so it does
        // not cover the screen, and starts the probe. connected() then waits for the ready state,
        // and the next line waits up to 20 s for a first graph line so cursors and measures have a
        // trace to read.
        screen.start(200012345L, true, true);
        screen.connected();
        MainLooper.idleUntil("graph data", 20000, () -> !Ctrl.dataViewHelper().lines().isEmpty());
    }

    /** Clicks a view, then lets the posted renders run around a frame. */
    private void click(View v) {
        v.performClick();
        // The first idle runs the work the click posted, the frame then draws it, and the second
        // idle lets anything queued by that frame reach the views before an assertion reads them.
        MainLooper.idleFor(200);
        screen.frame();
        MainLooper.idleFor(200);
    }

    private void click(int id) {
        click(screen.activity.findViewById(id));
    }

    private String label(int panelButton) {
        // The panel's caption is held by its child with id main, not by the panel view itself.
        return ((TextView) screen.activity.findViewById(panelButton).findViewById(R.id.main)).getText().toString();
    }

    /** The texts of a cursor readout, or "hidden". */
    private String readout(int panel, int... values) {
        // Any visibility other than VISIBLE (GONE or INVISIBLE) gives "hidden" without reading the
        // values, so one string compare checks both the cursor mode and the readout.
        if (screen.activity.findViewById(panel).getVisibility() != View.VISIBLE)
            return "hidden";
        StringBuilder texts = new StringBuilder();
        // Texts are joined by single spaces with no leading space, so the four time values read,
        // for example, "-100 µs 100 µs 200 µs 5.00 kHz".
        for (int id : values)
            texts.append(texts.length() > 0 ? " " : "").append(screen.text(id));
        return texts.toString();
    }

    private String timeReadout() {
        // Order is A, B, delta, then frequency, where frequency is the inverse of delta: 200 µs
        // gives 5.00 kHz and 350 µs gives 1/0.00035 ≈ 2857 Hz, shown as 2.86 kHz.
        return readout(R.id.cursor_panel_time, R.id.time_a_value, R.id.time_b_value, R.id.time_delta_value, R.id.time_frequency_value);
    }

    /** Drags cursor A by its handle at the top of the graph, from 0.4 to 0.25 of its width. */
    private void dragCursorA() {
        View gl = screen.activity.findViewById(R.id.grid_view_gl);
        float w = gl.getWidth();
        // DOWN lands at 0.4 of the width and MOVE and UP both at 0.25, all at y = 20 px near the
        // top edge. On a 1000 px wide view, A moves from x 400 to x 250.
        float[] xs = {0.4f * w, 0.25f * w, 0.25f * w};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            gl.onTouchEvent(MotionEvent.obtain(0, 10 * i, actions[i], xs[i], 20, 0));
        // Same idle, frame, idle sequence as click, so the moved cursor is drawn and its readout
        // updated before it is read.
        MainLooper.idleFor(200);
        screen.frame();
        MainLooper.idleFor(200);
    }

    /** Measure slot i: even ones on the first row, odd ones on the second. */
    private MeasureEditButton slot(int i) {
        // Slot i sits in row i % 2 at column i / 2: slot 0 is the first child of row 1, slot 1 the
        // first child of row 2, and slot 3 the second child of row 2.
        ViewGroup row = screen.activity.findViewById(i % 2 == 0 ? R.id.measure_panel_buttons_1 : R.id.measure_panel_buttons_2);
        return (MeasureEditButton) row.getChildAt(i / 2);
    }

    private Button gridButton(String text) {
        // Walks the overlay grid as rows of children and returns the first Button whose text
        // equals the label exactly. A missing label throws an AssertionError that names it.
        ViewGroup grid = screen.activity.findViewById(R.id.overlay_gridView);
        for (int r = 0; r < grid.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) grid.getChildAt(r)).getChildCount(); c++) {
                View v = ((ViewGroup) grid.getChildAt(r)).getChildAt(c);
                if (v instanceof Button && ((Button) v).getText().toString().equals(text))
                    return (Button) v;
            }
        throw new AssertionError(text + " not in the grid");
    }

    private boolean gridShown() {
        // The overlay grid is visible only while a measure is being picked for a slot.
        return screen.activity.findViewById(R.id.overlay_gridView).getVisibility() == View.VISIBLE;
    }

    private void waitForSlot(String text) {
        // Slot text takes the form name, newline, value, and it changes only once measures are
        // computed from incoming data, so this polls for up to 10 s instead of checking once.
        MainLooper.idleUntil("measure slot 0 showing " + text, 10000, () -> slot(0).getText().toString().equals(text));
    }

    /** Releases the probe tip and waits for the capture it saves; pushes it again after. */
    private void capture(int files) {
        // files is the expected total in the session directory, not an increment, so successive
        // calls pass 1, then 2. Pushing the tip again and idling 500 ms prepares the probe for the
        // next release.
        screen.probe.setTipPushed(false);
        MainLooper.idleUntil("capture " + files, 10000, () -> FileHelper.internalSessionDir(screen.activity).list().length == files);
        screen.probe.setTipPushed(true);
        MainLooper.idleFor(500);
    }

    /** The history rows: section titles and record names. */
    private List<String> rows() {
        RecyclerView list = screen.activity.findViewById(R.id.historic_list);
        List<String> rows = new ArrayList<>();
        // Each attached child is either a section header with a title view or a record row with a
        // record_name view. findViewById returns null when the id is absent, which selects the
        // branch. Only laid-out children are read.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            rows.add((title != null ? title : (TextView) list.getChildAt(i).findViewById(R.id.record_name)).getText().toString());
        }
        return rows;
    }

    private AlertDialog dialog() {
        // Robolectric's ShadowDialog gives the most recently shown dialog, which is cast to the
        // support AlertDialog the screen uses.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // The 300 ms idle lets the button's listener and any dialog it opens run before the caller
        // looks at the result.
        MainLooper.idleFor(300);
    }

    @Test
    public void cursorButtonCyclesTheCursorsAndTheirValuesFollowADrag() throws Exception {
        live();
        // The cursor button cycles Off, Time, Voltage, then back to Off, and each step is checked
        // below.
        assertEquals("Off", label(R.id.button_cursor));

        click(R.id.button_cursor);
        assertEquals("Time", label(R.id.button_cursor));
        // Time cursors start symmetric about the middle at ±100 µs, so delta is 200 µs and
        // frequency is 5.00 kHz.
        assertEquals("-100 µs 100 µs 200 µs 5.00 kHz", timeReadout());
        // Cursor A stands a division (100 us of the 1 ms across) left of the middle.
        dragCursorA();
        // The drag covers 0.15 of the 1 ms width, 150 µs, so A moves from -100 to -250 µs. B stays
        // at 100 µs, giving a 350 µs delta and 2.86 kHz.
        assertEquals("-250 µs 100 µs 350 µs 2.86 kHz", timeReadout());

        click(R.id.button_cursor);
        assertEquals("Voltage", label(R.id.button_cursor));
        // In Voltage mode the time panel is hidden and the voltage cursors sit at ±1.00 V with a
        // 2.00 V delta.
        assertEquals("hidden", timeReadout());
        assertEquals("-1.00 V 1.00 V 2.00 V", readout(R.id.cursor_panel_voltage, R.id.voltage_a_value, R.id.voltage_b_value, R.id.voltage_delta_value));

        click(R.id.button_cursor);
        assertEquals("Off", label(R.id.button_cursor));
        // readout with no value ids returns "hidden" or an empty string, so this one compare
        // checks that both panels are hidden.
        assertEquals("hidden hidden", timeReadout() + " " + readout(R.id.cursor_panel_voltage));
    }

    @Test
    public void measureSlotTakesAMeasureOfTheSignalAndGivesItBack() throws Exception {
        // The frequency is set before live() so the very first trace is already 2 kHz.
        screen.probe.setFrequency(2000);
        live();
        click(R.id.button_measure);
        assertEquals("Edit", label(R.id.button_measure));

        // In Edit mode, tapping an empty slot opens the measure picker, and picking Freq. closes
        // it and fills the slot.
        click(slot(0));
        assertTrue(gridShown());
        click(gridButton("Freq."));
        assertTrue(!gridShown());
        waitForSlot("Freq.\n2.00 kHz");

        // The first tap on a filled slot only arms it in the DELETE state, and the second tap
        // clears it back to "+".
        click(slot(0));
        assertEquals(MeasureEditButton.EditButtonState.DELETE, slot(0).getState());
        click(slot(0));
        assertEquals("+", slot(0).getText().toString());
        // Clearing the slot also empties the helper's list of used measures and sets slot 0 to
        // None. The frequency value then reads "****".
        assertEquals(Arrays.asList(), Ctrl.dataViewHelper().measures_used());
        assertEquals(Measure_t.None, Ctrl.dataViewHelper().measure_at(0));
        assertEquals("****", Ctrl.dataViewHelper().measureValue(Measure_t.Tfreq));

        click(slot(1));
        assertTrue(gridShown());
        // Cancel closes the picker and leaves slot 1 empty.
        click(gridButton(screen.activity.getString(R.string.cancel)));
        assertTrue(!gridShown());
        assertEquals("+", slot(1).getText().toString());
    }

    /** Edit mode ends ten seconds after it began, even when the measure panel is resized meanwhile. */
    @Test
    public void measureEditTimesOutFromItsLastStartWhenThePanelIsResized() throws Exception {
        // No probe is started and no last serial is stored, since only the edit-mode timer is
        // being checked.
        screen.start(null, true, false);
        click(R.id.button_measure);
        assertEquals("Edit", label(R.id.button_measure));
        MainLooper.idleFor(5000);
        View panel = screen.activity.findViewById(R.id.button_measure);
        // Growing the button's bottom by 10 px runs a new layout pass, 5 s after Edit mode began.
        panel.layout(panel.getLeft(), panel.getTop(), panel.getRight(), panel.getBottom() + 10);
        MainLooper.idleFor(6000);
        // At 11 s from the click, Edit is still shown, and by 16 s it has turned back to On. So
        // the end came within ten seconds of the resize at 5 s.
        assertEquals("Edit", label(R.id.button_measure));
        MainLooper.idleFor(5000);
        assertEquals("On", label(R.id.button_measure));
    }

    /** The trigger and cursor panels keep their buttons and readouts when their side is laid out again. */
    @Test
    public void panelsKeepTheirButtonsWhenTheirSideIsLaidOutAgain() throws Exception {
        // rightConf lays out both panels again for the right side, after which each listed view
        // must still be found.
        screen.start(null, true, false);
        ((IkaButtonPanel) screen.activity.findViewById(R.id.button_trigger)).rightConf();
        ((IkaButtonPanel) screen.activity.findViewById(R.id.button_cursor)).rightConf();
        MainLooper.idleFor(200);
        // The ids cover the trigger mode and edge buttons and every time and voltage cursor
        // readout.
        for (int id : new int[]{R.id.auto_button, R.id.normal_button, R.id.single_button, R.id.rising_button,
                R.id.falling_button, R.id.both_button, R.id.time_a_value, R.id.time_b_value, R.id.time_delta_value,
                R.id.time_frequency_value, R.id.voltage_a_value, R.id.voltage_b_value, R.id.voltage_delta_value})
            assertTrue(screen.activity.getResources().getResourceEntryName(id), screen.activity.findViewById(id) != null);
    }

    @Test
    public void historyShowsTheCapturesAndGivesBackTheLiveView() throws Exception {
        screen.probe.setFrequency(5000);
        live();
        // Live settings before capturing: Time cursors with A dragged to -250 µs, Freq. in slot 0,
        // then the measure button again to leave Edit mode.
        click(R.id.button_cursor);
        dragCursorA();
        click(R.id.button_measure);
        click(slot(0));
        click(gridButton("Freq."));
        click(R.id.button_measure);
        waitForSlot("Freq.\n5.00 kHz");
        // The first capture is taken at 5 kHz and the second, after the probe moves to 10 kHz, at
        // 10 kHz.
        capture(1);
        screen.probe.setFrequency(10000);
        waitForSlot("Freq.\n10.0 kHz");
        capture(2);

        click(R.id.button_history);
        RecyclerView list = screen.activity.findViewById(R.id.historic_list);
        assertEquals(2, list.getChildCount());
        // Opening history shows the record of row 0, and slot 0 reads 10 kHz, so the newest
        // capture is listed first.
        assertEquals(rows().get(0), screen.text(R.id.button_record_name));
        waitForSlot("Freq.\n10.0 kHz");
        // Clicking row 1 opens the older capture, and its slot 0 reads 5 kHz.
        click(list.getChildAt(1));
        assertEquals(rows().get(1), screen.text(R.id.button_record_name));
        waitForSlot("Freq.\n5.00 kHz");
        // Cursors and measures changed over the capture stay with it.
        click(R.id.button_cursor);
        click(R.id.button_measure);
        click(R.id.button_measure);
        click(slot(1));
        // The period asserted below is 1 / 5000 Hz = 200 µs, measured on the opened capture.
        click(gridButton("Period"));
        MainLooper.idleUntil("the period measured", 5000, () -> slot(1).getText().toString().equals("Period\n200 µs"));

        // Taken before leaving history so the final wait can tell fresh live lines from the
        // capture's lines.
        long left = System.currentTimeMillis();
        click(R.id.button_history);
        assertEquals(View.GONE, screen.activity.findViewById(R.id.historic_panel).getVisibility());
        // Back live, the Time cursors and dragged readout, the On measure state and the 10 kHz
        // slot 0 are restored. Slot 1 is empty, so nothing changed over the capture is carried
        // over.
        assertEquals("Time", label(R.id.button_cursor));
        assertEquals("-250 µs 100 µs 350 µs 2.86 kHz", timeReadout());
        assertEquals("On", label(R.id.button_measure));
        waitForSlot("Freq.\n10.0 kHz");
        assertEquals("", slot(1).getText().toString());
        // The first graph line must carry a timestamp later than the moment history was left,
        // which only new live data can have.
        MainLooper.idleUntil("live graph data", 5000, () -> Ctrl.dataViewHelper().lines().get(0).currentMSecsSinceEpoch() > left);
    }

    @Test
    public void favouritesAreStarredListedByAgeRenamedAndRemoved() throws Exception {
        live();
        capture(1);
        capture(2);
        click(R.id.button_history);

        // The star button opens the favourite dialog, and confirming it names the shown record
        // "Sine".
        click(R.id.button_record_favoris);
        ((EditText) dialog().findViewById(R.id.favoris_name)).setText("Sine");
        ((EditText) dialog().findViewById(R.id.favoris_description)).setText("1 kHz");
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sine", screen.text(R.id.button_record_name));

        // historic_mode switches the list to favourites: a "today" section header, then only the
        // starred capture.
        click(R.id.historic_mode);
        assertEquals(Arrays.asList(screen.activity.getString(R.string.today), "Sine"), rows());

        // Seen where the capture was taken at 15 h, its time reads 15, not 03.
        long taken = Record.favorites().get(0).getCapture_timestamp();
        TimeZone zone = TimeZone.getDefault();
        // The offset is (15 h − taken mod one day) mod one day. Java's % keeps the sign, so it
        // lies between -9 h and 15 h. If taken falls at 03:xx UTC the offset is 12 h, and at 20:xx
        // UTC it is -5 h; either way the local time reads 15:xx.
        TimeZone.setDefault(new SimpleTimeZone((int) ((15 * 3600000L - taken % 86400000L) % 86400000L), "15 h"));
        // The info dialog's date text is produced during this click, while the zone is set. The
        // finally block restores the default even if the click throws.
        try {
            click(R.id.button_record_info);
        } finally {
            TimeZone.setDefault(zone);
        }
        // The info dialog is a DialogFragment found by its tag.
        DialogFragment info = (DialogFragment) screen.activity.getSupportFragmentManager().findFragmentByTag("Info historique Ikascope");
        assertEquals("1 kHz", ((TextView) info.getDialog().findViewById(R.id.record_description)).getText().toString());
        String date = ((TextView) info.getDialog().findViewById(R.id.record_date)).getText().toString();
        // Only the hour is pinned, since minutes and seconds depend on when the capture was taken.
        assertTrue(date, date.matches(".* 15:\\d\\d:\\d\\d"));
        // After the info dialog's negative button, the latest dialog is the favourite name dialog
        // again, which the next lines fill in.
        answer((AlertDialog) info.getDialog(), DialogInterface.BUTTON_NEGATIVE);
        ((EditText) dialog().findViewById(R.id.favoris_name)).setText("Sine 2");
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Renaming updates both the favourites list and the stored Record.
        assertEquals(Arrays.asList(screen.activity.getString(R.string.today), "Sine 2"), rows());
        assertEquals("Sine 2", Record.favorites().get(0).name());

        // Starring a favourite again and confirming removes it: the favourites list becomes empty,
        // header included, and no favourite records remain.
        click(R.id.button_record_favoris);
        answer(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(), rows());
        assertEquals(0, Record.favorites().size());
    }
}
