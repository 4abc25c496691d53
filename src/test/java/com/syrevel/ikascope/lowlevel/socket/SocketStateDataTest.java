/*
 * Drives SocketStateData against a ProbeStandIn listening on the loopback address and checks the
 * state commands that reach it. Each test starts the probe and connects, sends one request, then
 * waits up to five seconds for the matching DA command and inspects its argument bytes.
 */
package com.syrevel.ikascope.lowlevel.socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import probe.ProbeStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The state commands as SocketStateData puts them on the wire, read by the probe stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocketStateDataTest {

    private final ProbeStandIn probe = new ProbeStandIn();
    private final SocketStateData socket = new SocketStateData();

    @Before
    public void setUp() throws Exception {
        probe.start();
        // Each test needs connect to return null against the probe just started.
        assertNull(socket.connect(InetAddress.getLoopbackAddress()));
    }

    @After
    public void tearDown() {
        socket.disconnect();
        probe.stop();
    }

    @Test
    public void encryptSendsItsSixteenBytes() throws Exception {
        char[] data = "0123456789abcdef".toCharArray();
        assertTrue(socket.encrypt(data));
        ProbeStandIn.Command c = probe.awaitCommand(0xAD, 5000);
        assertNotNull(c);
        // The probe cuts DA AD commands at 18 bytes, so args holds exactly the 16 data bytes after
        // DA and the code.
        assertArrayEquals("0123456789abcdef".getBytes(), c.args);
    }

    @Test
    public void wifiLedStateLeavesTheAdcReference() throws Exception {
        assertTrue(socket.changeWifiLedState(SocketStateData.WifiLedState_t.LED_WIFI_STATION_CONNECTED));
        ProbeStandIn.Command c = probe.awaitCommand(0x1B, 5000);
        assertNotNull(c);
        assertEquals(2, c.arg());
        // 160 is the probe's starting ADC reference, which only a DA 18 command changes.
        assertEquals(160, probe.adcRef());
    }
}
