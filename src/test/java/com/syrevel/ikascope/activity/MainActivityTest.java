package com.syrevel.ikascope.activity;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.R;
import com.syrevel.ikascope.ctrl.Ctrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainScreen screen = new MainScreen();

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void startsConnectsToTheLastProbeAndDrawsItsSamples() throws Exception {
        screen.start(200012345L, true, true);
        screen.connected();
        assertEquals("200012345", screen.text(R.id.ikascope_serial).replaceAll("\\D", ""));
        MainLooper.idleUntil("graph data in the renderer's view", 20000,
                () -> !Ctrl.dataViewHelper().lines().isEmpty());
        assertTrue(screen.text(R.id.button_battery).contains("80 %"));
    }
}
