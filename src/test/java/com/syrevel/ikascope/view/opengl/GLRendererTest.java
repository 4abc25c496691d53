/*
 * Drives GLRenderer through an IkaGLSurfaceView bound to a fresh DataViewHelper, with an 800 × 480
 * surface and no real GL context. Curves are appended as parsed probe frames, touches are
 * synthetic drags, and every Bundle the renderer posts to its handler is collected for assertions.
 * x() and y() repeat the renderer's mapping of time and volts to pixels, so expectations are
 * written in screen coordinates with tolerances of one pixel. Tests cover curve points,
 * trigger-level and cursor dragging, timebase changes racing incoming packets, and entering and
 * leaving history.
 */
package com.syrevel.ikascope.view.opengl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;
import com.syrevel.ikascope.model.CursorsInfo;
import com.syrevel.ikascope.model.DataViewHelper;
import com.syrevel.ikascope.model.Record;
import com.syrevel.ikascope.tools.PointD;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

    private static final int W = 800, H = 480;

    /**
     * Filled on the main looper, so drag() idles that looper before a test reads it.
     */
    private final List<Bundle> emitted = new ArrayList<>();
    private IkaGLSurfaceView view;
    private GLRenderer renderer;
    private DataViewHelper dvh;

    @Before
    public void setUp() {
        view = new IkaGLSurfaceView(RuntimeEnvironment.getApplication(), null);
        dvh = new DataViewHelper();
        view.init(dvh);
        renderer = view.renderer();
        renderer.addHandler(new Handler(Looper.getMainLooper(), message -> emitted.add(message.getData())));
        // The surface is created and then sized, so the renderer maps its visible area onto W × H
        // pixels.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, W, H);
    }

    /** Screen pixels of a time and a level, as the renderer maps its visible area onto the view. */
    private float x(double secs) {
        // The centre of the view is offset_x and a whole time_tot spans W pixels: with offset_x 0,
        // a time of time_tot / 4 lands at 400 + 200 = 600 px.
        return (float) (W / 2.0 + (secs - dvh.offset_x) * W / TimeBases.instance().time_tot(dvh.high().timebase()));
    }

    private float y(double volts) {
        // Screen y grows downward, so higher volts give smaller y: with offset_y 0, volt_tot / 4
        // lands at 240 − 120 = 120 px.
        return (float) (H / 2.0 + (dvh.offset_y - volts) * H / VoltBases.instance().volt_tot(dvh.high().voltbase()));
    }

    private void drag(float x1, float y1, float x2, float y2) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
        // Draws a frame and runs the main looper so that anything the renderer posted while
        // handling the touches is in emitted.
        renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle last(GLRenderer.Signal signal) {
        // Keeps the last matching bundle, so a signal sent several times during a drag yields its
        // final value.
        Bundle found = null;
        for (Bundle b : emitted)
            if (b.getParcelable("signal") == signal)
                found = b;
        assertNotNull(signal + " emitted", found);
        return found;
    }

    /** Parses the samples (from byte 6) as a frame of the probe and hands its curve to the renderer. */
    private GraphData appendFrame(ConfigurationLow low, byte[] data) {
        data[0] = (byte) 0xFF;
        data[1] = 0x01;
        data[2] = low.configuration_id();
        SamplesFrame samples = new SamplesFrame();
        assertTrue(samples.fromData(data, low));
        GraphData graph = GraphData.newGraphData();
        assertTrue(graph.from(samples, low));
        renderer.append_graph_data(graph, low);
        return graph;
    }

    @Test
    public void drawsTheSineAndDragsTheTriggerLevel() {
        ConfigurationLow low = new ConfigurationLow(dvh.high(), new Calibration());
        byte[] data = new byte[6 + 4 * low.sample_depth() + 4];
        for (int i = 6; i < data.length; i++)
            data[i] = (byte) Math.round(127.5 + 60 * Math.sin(2 * Math.PI * (i - 6) / 100));
        GraphData graph = appendFrame(low, data);
        renderer.onDrawFrame(null);

        double[] volts = graph.formatted_data();
        assertEquals(volts.length, renderer.signals.size());
        for (int i = 0; i < volts.length; i++) {
            PointD p = renderer.signals.points.get(i);
            // One point per volt value, the x of point i being −t0 + i × delta_t.
            assertEquals(-graph.t0() + i * graph.delta_t(), p.x, 1e-12);
            assertEquals(volts[i], p.y, 1e-9);
        }

        double full = VoltBases.instance().volt_tot(dvh.high().voltbase());
        double level = dvh.high().trigger_level() + full / 8;
        emitted.clear();
        // Drags 20 px from the right edge, from the current trigger level's height to one eighth
        // of full scale higher.
        drag(W - 20, y(dvh.high().trigger_level()), W - 20, y(level));

        double emittedLevel = last(GLRenderer.Signal.TRIGGER_LVL_CHANGED).getDouble("value");
        // The tolerance full / H is one pixel's worth of volts.
        assertEquals(level, emittedLevel, full / H);
        ConfigurationHigh conf = last(GLRenderer.Signal.CONFIGURATION_CHANGED).getParcelable("conf");
        // The configuration sent afterwards must carry exactly the emitted level.
        assertEquals(emittedLevel, conf.trigger_level(), 0);
    }

    /** A base set while packets arrive stays set: no packet puts back the configuration it found. */
    @Test
    public void baseSetWhilePacketsArriveStays() throws Exception {
        GraphData packet = GraphData.newGraphData();
        AtomicBoolean stop = new AtomicBoolean();
        // Keeps handing the renderer the same packet with its own low() configuration for as long
        // as the loop below runs.
        Thread packets = new Thread(() -> {
            while (!stop.get())
                renderer.append_graph_data(packet, packet.low());
        });
        packets.start();
        int lost = 0;
        for (int i = 0; i < 400; i++) {
            // Alternates two bases 400 times; each check after 2 ms where the view's base differs
            // from the one just set counts as lost, and none may be.
            TimeBases.TimeBase_t base = i % 2 == 0 ? TimeBases.TimeBase_t.NS500 : TimeBases.TimeBase_t.US100;
            renderer.set_timebase(base);
            Thread.sleep(2);
            if (dvh.high().timebase() != base)
                lost++;
        }
        stop.set(true);
        packets.join();
        assertEquals(0, lost);
    }

    /** A touch on the A-B bar drags both cursors by the same amount; one beside the bar moves none. */
    @Test
    public void abBarDragsBothCursors() {
        CursorsInfo c = dvh.cursors();
        c.mode = DataViewHelper.CursorMode_t.CURSOR_TIME;
        dvh.setCursorsInfo(c);
        renderer.onDrawFrame(null);
        c = dvh.cursors();
        double secsPerPx = TimeBases.instance().time_tot(dvh.high().timebase()) / W;
        float bar = 40 + 45; // the bar sits a big cursor plus its padding below the top (dp = px here)

        // Starts 30 px right of cursor B, beside the bar: neither cursor may move.
        drag(x(c.tB) + 30, bar, x(c.tB) + 80, bar);
        assertEquals(c.tA, dvh.cursors().tA, 0);
        assertEquals(c.tB, dvh.cursors().tB, 0);

        // Starts at the midpoint between A and B and moves 50 px right: both times grow by 50 ×
        // secsPerPx, within a pixel.
        drag(x((c.tA + c.tB) / 2), bar, x((c.tA + c.tB) / 2) + 50, bar);
        assertEquals(c.tA + 50 * secsPerPx, dvh.cursors().tA, secsPerPx);
        assertEquals(c.tB + 50 * secsPerPx, dvh.cursors().tB, secsPerPx);

        c = dvh.cursors();
        c.mode = DataViewHelper.CursorMode_t.CURSOR_VOLTAGE;
        dvh.setCursorsInfo(c);
        renderer.onDrawFrame(null);
        c = dvh.cursors();
        double voltsPerPx = VoltBases.instance().volt_tot(dvh.high().voltbase()) / H;
        // The voltage bar mirrors the time bar, at the same distance in from the right edge.
        float column = W - 40 - 45;

        drag(column, y(c.vB) - 30, column, y(c.vB) - 80);
        assertEquals(c.vB, dvh.cursors().vB, 0);

        // Moving 50 px down lowers both levels by 50 × voltsPerPx, as screen y grows downward.
        drag(column, y((c.vA + c.vB) / 2), column, y((c.vA + c.vB) / 2) + 50);
        assertEquals(c.vA - 50 * voltsPerPx, dvh.cursors().vA, voltsPerPx);
        assertEquals(c.vB - 50 * voltsPerPx, dvh.cursors().vB, voltsPerPx);
    }

    /** In history a trace kept low stops the history square's height (a size in pixels) above the bottom. */
    @Test
    @Config(qualifiers = "xhdpi")
    public void historyTraceStopsTheSquaresHeightAboveTheBottom() {
        ConfigurationLow low = new ConfigurationLow(dvh.high(), new Calibration());
        // All sample bytes are 0, the lowest code, so the trace is kept low.
        appendFrame(low, new byte[6 + 4 * low.sample_depth() + 4]);

        renderer.set_history(true, new Record(RuntimeEnvironment.getApplication().getCacheDir(), null, dvh));
        renderer.onDrawFrame(null);

        double full = VoltBases.instance().volt_tot(dvh.high().voltbase());
        double square = RuntimeEnvironment.getApplication().getResources().getDimension(R.dimen.historic_square_width);
        // Expected: the bottom of the view (offset_y − full / 2) raised by the square's height
        // converted from pixels to volts, within one pixel.
        assertEquals(dvh.offset_y - full / 2 + square * full / H, renderer.signals.points.get(0).y, full / H);
    }

    /**
     * Leaving history with no record loaded brings back the live view kept on entry: its cursors,
     * and its curves as curves of its own (locked), not ones handed back to the pool.
     */
    @Test
    public void leavingHistoryWithoutARecordBringsBackTheLiveView() {
        GraphData live = GraphData.newGraphData();
        renderer.append_graph_data(live, live.low());
        CursorsInfo c = dvh.cursors();
        c.mode = DataViewHelper.CursorMode_t.CURSOR_TIME;
        c.tA = -1e-4;
        c.tB = 3e-4;
        dvh.setCursorsInfo(c);

        // Enters history with an empty view, then leaves with a Record that has loaded nothing.
        renderer.set_history(true, new Record(RuntimeEnvironment.getApplication().getCacheDir(), null, new DataViewHelper()));
        renderer.set_history(false, new Record());

        assertEquals(c, dvh.cursors());
        assertEquals(live, dvh.lines().get(0));
        assertTrue(dvh.lines().get(0).isLock());
    }
}
