/*
 * Runs Device, obtained from Ctrl, against a local ProbeStandIn and checks what its handler
 * receives: the found state, battery, calibration, and graphs of a sine before and after a new
 * time base. Other tests cover a busy probe that is found but left unused, tip and temperature
 * changes, the hand-back of sample frames read for calibrations, and a search that also probes a
 * given address. Each message's Bundle is collected in signals on the main looper, and await polls
 * them, so results arrive only while MainLooper runs. setUp starts the probe with a 5000 Hz, 2.0 V
 * sine.
 */
package com.syrevel.ikascope.lowlevel.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.ctrl.Ctrl;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import probe.ProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The connection through Device, as MainActivity.connectIkascope makes it, against the probe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * FREQ and AMPLITUDE set the probe's sine. CODE, 8.0 / 0.9 / 255 ≈ 0.0349, is the voltage
     * tolerance that assertSine allows on VMAX and VMIN.
     */
    private static final double FREQ = 5000, AMPLITUDE = 2.0, CODE = 8.0 / 0.9 / 255; // one code at V1

    private final ProbeStandIn probe = new ProbeStandIn();
    /**
     * Bundles are never removed, so await scans every bundle received so far, and an old bundle
     * can match again in a later call.
     */
    private final List<Bundle> signals = new ArrayList<>();
    /**
     * Null until connect runs, which is why tearDown checks it before closing.
     */
    private Device device;

    @Before
    public void setUp() throws Exception {
        probe.setFrequency(FREQ);
        probe.setAmplitude(AMPLITUDE);
        probe.start();
    }

    @After
    public void tearDown() {
        if (device != null) {
            // The device is closed and its thread waited for before stop, then Ctrl is reset and
            // the probe stopped, in that order.
            device.closeDevice(Device.ClosingMode_t.Close_and_shutdow, true);
            MainLooper.idleUntil("the device thread to end", 20000, () -> !device.inRunning());
            device.stop(); // its search monitor
        }
        Ctrl.resetDevice();
        probe.stop();
    }

    private void connect() {
        Host_WS host = new Host_WS(); // as SharedPreferencesHelper.lastConnectedIkascope builds it
        host.setSerialNumber(200012345L);
        device = Ctrl.device(RuntimeEnvironment.getApplication());
        // Returning false leaves the message unhandled by this callback, so Handler.handleMessage
        // still runs after the bundle is stored.
        device.addHandler(new Handler(Looper.getMainLooper(), m -> {
            signals.add(m.getData());
            return false;
        }));
        device.openDevice(host, false);
    }

    /**
     * Polls signals for up to 20 s and returns the last bundle that carries the given signal and
     * passes p. The loop has no break, so a later match replaces an earlier one.
     */
    private Bundle await(Device.Signal signal, Predicate<Bundle> p) {
        // A one-element array lets the lambda store its result, since it may only capture
        // effectively final locals.
        Bundle[] found = {null};
        MainLooper.idleUntil(signal.name(), 20000, () -> {
            for (Bundle b : signals)
                if (b.getParcelable("signal") == signal && p.test(b)) found[0] = b;
            return found[0] != null;
        });
        return found[0];
    }

    private static void assertSine(Bundle b, double period) {
        GraphData g = b.getParcelable("graph");
        // delta_t must equal the period to 1e-12, VMAX and VMIN must lie within one CODE of
        // ±AMPLITUDE, and FREQ must lie within 1 %, which is 50 Hz at 5000 Hz.
        assertEquals(period, g.delta_t(), 1e-12);
        assertEquals(AMPLITUDE, g.measure(Measure.VoltMeasure_t.VMAX).value(), CODE);
        assertEquals(-AMPLITUDE, g.measure(Measure.VoltMeasure_t.VMIN).value(), CODE);
        assertEquals(FREQ, g.measure(Measure.TimeMeasure_t.FREQ).value(), FREQ / 100);
    }

    @Test
    public void connectsReadsCalibrationAndStreamsTheSine() {
        probe.setBattery(73);
        connect();
        // The first STATE_CHANGED frame holds the 73 set here, plus the 25 and -60 that the probe
        // sends for temperature and rssi when this test does not set them.
        FrameState state = await(Device.Signal.STATE_CHANGED, b -> true).getParcelable("state");
        assertEquals(Device.Status_Search_t.Find_and_ready_to_be_used, device.state_search());
        assertEquals(73, state.getBatteryPercentage());
        assertEquals(25, state.battery_temperature());
        assertEquals(-60, state.rssi());
        assertNotNull(await(Device.Signal.CALIBRATION_CHANGED, b -> true).getParcelable("calib"));
        // The first graph's period is checked against the sampling period of the configuration the
        // probe last received.
        assertSine(await(Device.Signal.GRAPH_DATA_RECEIVED, b -> true), probe.lastConfig().samplingPeriod());

        ConfigurationHigh high = new ConfigurationHigh();
        high.set_timebase(TimeBases.TimeBase_t.US200);
        device.set_configuration(high);
        // The test first waits until the probe has received the new configuration, seen through
        // its decimator. A graph then counts only if its low configuration's time base is US200,
        // so graphs still arriving for the old time base are skipped.
        MainLooper.idleUntil("the new time base on the wire", 20000, () -> probe.lastConfig().decimator == 28);
        Bundle next = await(Device.Signal.GRAPH_DATA_RECEIVED,
                b -> b.<ConfigurationLow>getParcelable("low").high().timebase() == TimeBases.TimeBase_t.US200);
        assertSine(next, 2030e-9);
    }

    @Test
    public void busyProbeIsFoundButNotUsed() {
        // With one client already on the probe, the search must find it but never make it ready.
        probe.setClients(1);
        connect();
        MainLooper.idleUntil("search", 20000,
                () -> device.state_search() == Device.Status_Search_t.Find_but_not_ready_to_be_used);
        // An extra 1.5 s shows the state does not move on, and that the state port never received
        // a connection.
        MainLooper.idleFor(1500);
        assertEquals(Device.Status_Search_t.Find_but_not_ready_to_be_used, device.state_search());
        assertEquals(0, probe.connections(ProbeStandIn.PORT_STATE));
    }

    @Test
    public void probeTipAndTemperatureReachTheScope() {
        probe.setTipPushed(false);
        connect();
        // The tip is reported through PROBE_TIP_CHANGED with a pushed flag. Waiting for false and
        // then true needs two separate reports, because the first bundle can never pass the second
        // predicate.
        await(Device.Signal.PROBE_TIP_CHANGED, b -> !b.getBoolean("pushed"));
        probe.setTipPushed(true);
        await(Device.Signal.PROBE_TIP_CHANGED, b -> b.getBoolean("pushed"));
        await(Device.Signal.GRAPH_DATA_RECEIVED, b -> true);

        // With the tip pushed and graphs flowing, a temperature of 60 on the probe must bring the
        // scope state to ScopeDisableTemperatureTooHigh within 20 s.
        probe.setTemperature(60);
        MainLooper.idleUntil("the probe tip disabled", 20000,
                () -> device.state_scope() == Device.Status_Scope_t.ScopeDisableTemperatureTooHigh);
    }

    @Test
    public void sampleFramesReadAreHandedBack() {
        // the frame read of the calibrations, run on a link that stays up
        Device d = new Device(RuntimeEnvironment.getApplication());
        // The device is marked running through reflection without starting its thread, so the
        // blocking read below runs as if inside that thread.
        ReflectionHelpers.callInstanceMethod(SuperThread.class, d,
                "setRunning", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // The test's link always answers CONNECTED to connection_state.
        IO_State_Data link = new IO_State_Data() {
            @Override
            public synchronized SuperTcpClient.ConnectionState connection_state() {
                return SuperTcpClient.ConnectionState.CONNECTED;
            }
        };
        List<?>[] read = {null};
        // The read blocks until its frames come, so it runs on a second thread while the main
        // looper is idled to deliver them; it is given the link, 2 and 5000.
        Thread reader = new Thread(() -> read[0] = ReflectionHelpers.callInstanceMethod(d, "block_read_sample_frame",
                ReflectionHelpers.ClassParameter.from(IO_State_Data.class, link),
                ReflectionHelpers.ClassParameter.from(long.class, 2L),
                ReflectionHelpers.ClassParameter.from(long.class, 5000L)));
        reader.start();
        // Frames are sent only once _action shows the read has begun, so they cannot arrive before
        // it waits for them.
        MainLooper.idleUntil("the read to start", 5000,
                () -> ReflectionHelpers.getField(d, "_action") == Device.Action_t.Raw_Get_SamplesFrame);
        // Frames go through the device's own rawHandler, in the same Bundle form that IO_Raw_Data
        // uses.
        Handler raw = ReflectionHelpers.getField(d, "rawHandler");
        for (int i = 0; i < 2; i++) { // two frames, as IO_Raw_Data sends them
            Bundle b = new Bundle();
            b.putParcelable("frame", new SamplesFrame());
            b.putParcelable("low", new ConfigurationLow());
            b.putParcelable("signal", IO_Raw_Data.Signal.SAMPLE_FRAME_RECEIVED);
            Message m = new Message();
            m.setData(b);
            raw.sendMessage(m);
        }
        MainLooper.idleUntil("the read to end", 5000, () -> !reader.isAlive());
        // Two frames were asked for and two were sent, so the read must return both.
        assertEquals(2, read[0].size());
    }

    @Test
    public void runningSearchAlsoProbesTheAddressItIsGiven() throws Exception {
        DeviceMonitor monitor = new DeviceMonitor(RuntimeEnvironment.getApplication());
        InetAddress other = InetAddress.getByName("127.0.0.2"); // a second probe's address
        try (ServerSocket search = new ServerSocket()) {
            search.bind(new InetSocketAddress(other, ProbeStandIn.PORT_SEARCH));
            search.setSoTimeout(5000);
            monitor.discovered(); // the search of every probe runs
            monitor.search(200012346L, other, 0);
            search.accept().close(); // the monitor probes the given address
        } finally {
            // The monitor is aborted and waited for even when accept fails, so its thread does not
            // outlive the test.
            monitor.abort(true);
            MainLooper.idleUntil("the search to end", 20000, () -> !monitor.inRunning());
        }
    }
}
