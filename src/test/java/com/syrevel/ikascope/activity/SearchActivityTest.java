/*
 * Tests that SearchActivity, started with a plain intent while a ProbeStandIn runs, lists exactly
 * one probe within 20 s. Choosing a free probe finishes the activity with RESULT_OK and a Host_WS
 * under "ARG_IKASCOPE". Once the probe reports a client, its row shows busy, fades to half opacity
 * and ignores clicks.
 */
package com.syrevel.ikascope.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.lowlevel.device.Host_WS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import probe.ProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's connect button: SearchActivity lists the probe stand-in and hands the chosen one back. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final ProbeStandIn probe = new ProbeStandIn();
    private ActivityController<SearchActivity> controller;

    @Before
    public void setUp() throws Exception {
        probe.start();
    }

    @After
    public void tearDown() {
        // controller stays null if a test fails before firstRow builds the activity.
        if (controller != null)
            controller.pause().stop().destroy();
        probe.stop();
    }

    /** Starts SearchActivity as MainActivity does and returns the first row once one is listed. */
    private View firstRow() {
        controller = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
        RecyclerView list = controller.get().findViewById(R.id.search_list);
        MainLooper.idleUntil("the probe listed", 20000, () -> list.getChildCount() > 0);
        // Exactly one row is expected, since only one probe answers the search.
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0);
    }

    @Test
    public void choosingTheListedProbeHandsItBack() {
        View row = firstRow();
        assertEquals("WS200", ((TextView) row.findViewById(R.id.host_name)).getText().toString());
        // The busy marker is GONE while no other client holds the probe.
        assertEquals(View.GONE, row.findViewById(R.id.host_busy).getVisibility());

        row.performClick();
        SearchActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Host_WS host = shadowOf(activity).getResultIntent().getParcelableExtra("ARG_IKASCOPE");
        // The returned host carries the serial number the listed probe answered with.
        assertEquals(200012345L, host.serial_number());
    }

    @Test
    public void probeInUseIsShownBusyAndCannotBeChosen() {
        View row = firstRow();
        probe.setClients(1); // another phone connects
        MainLooper.idleUntil("the row shown busy", 20000,
                () -> row.findViewById(R.id.host_busy).getVisibility() == View.VISIBLE);
        // Alpha must be exactly 0.5, since the allowed delta is zero.
        assertEquals(0.5f, row.getAlpha(), 0f);

        row.performClick();
        // The click on a busy row is ignored, so the activity keeps running.
        assertFalse(controller.get().isFinishing());
    }
}
