package com.syrevel.ikascope.lowlevel.io;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.syrevel.ikascope.MainLooper;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import probe.ProbeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The IO threads against a peer written byte by byte here, on 127.0.0.2 so that a probe stand-in
 * on 127.0.0.1 does not answer in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class IOTest {

    /**
     * Writes the peer's side of a single connection. Any exception it throws is swallowed by the
     * accept thread in listen.
     */
    private interface Peer {
        void serve(Socket s) throws Exception;
    }

    private final List<Bundle> signals = new ArrayList<>();
    /**
     * Returning false lets Handler.handleMessage still run after the bundle is stored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> {
        signals.add(m.getData());
        return false;
    });
    private ServerSocket server;
    private IO_State_Data state;
    private IO_Raw_Data raw;

    @After
    public void tearDown() throws Exception {
        if (state != null) {
            state.switchOFF();
            MainLooper.idleUntil("the state thread to end", 5000, () -> !state.inRunning());
        }
        if (raw != null) {
            raw.switchOFF();
            // The raw thread counts as ended once its connection state reads DISCONNECTED.
            MainLooper.idleUntil("the raw thread to end", 5000,
                    () -> raw.connection_state() == SuperTcpClient.ConnectionState.DISCONNECTED);
        }
        // Closing the server also ends an accept still blocked in listen, and the exception that
        // follows is ignored there.
        if (server != null)
            server.close();
    }

    private static InetAddress peerAddress() throws Exception {
        return InetAddress.getByAddress(new byte[]{127, 0, 0, 2});
    }

    /** Listens on 127.0.0.2:port and serves the first connection with peer. */
    private void listen(int port, Peer peer) throws Exception {
        server = new ServerSocket();
        // Address reuse lets the next test bind the same port while the earlier socket may still
        // be in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(peerAddress(), port));
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                peer.serve(s);
                // After serving, the connection is held open until the app closes it, at which
                // point read returns -1 or throws.
                s.getInputStream().read(); // until the app closes
            } catch (Exception e) {
                // closed by tearDown
            }
        });
        // As a daemon thread, a peer that never returns cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static byte[] slots(String... names) {
        // Each name gets a 32-byte slot, so "HomeNet" and "Workshop" give 64 bytes, with zeros
        // after each name.
        byte[] b = new byte[32 * names.length]; // NUL padded
        for (int i = 0; i < names.length; i++)
            System.arraycopy(names[i].getBytes(), 0, b, 32 * i, names[i].length());
        return b;
    }

    /**
     * Uses equals on the "signal" parcelable, so constants of either IO class can be awaited, and
     * the last matching bundle is returned.
     */
    private Bundle await(Object signal) {
        Bundle[] found = {null};
        MainLooper.idleUntil(signal.toString(), 5000, () -> {
            for (Bundle b : signals)
                if (signal.equals(b.getParcelable("signal"))) found[0] = b;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void wifiRepliesWhoseNamesComeInALaterReadAreRead() throws Exception {
        listen(ProbeStandIn.PORT_STATE, s -> {
            OutputStream out = s.getOutputStream();
            out.write(new byte[]{(byte) 0xFF, 0x1A, 0, 2}); // saved networks, HomeNet in use
            out.flush();
            // The pauses between writes put each reply's header and its names into separate reads,
            // which is the case this test covers.
            Thread.sleep(300);
            out.write(slots("HomeNet", "Workshop"));
            out.write(new byte[]{(byte) 0xFF, 0x1F, 3}); // scan list
            out.flush();
            Thread.sleep(300);
            out.write(slots("HomeNet", "Neighbours", "Cafe"));
            out.write(new byte[]{(byte) 0xFF, 0x1E, 6}); // favourite channel
            out.flush();
        });
        state = new IO_State_Data();
        state.addHandler(handler);
        state.switchON(peerAddress());

        FrameWifiInfo info = await(IO_State_Data.Signal.READ_WIFI_INFO).getParcelable("frame");
        assertEquals(Arrays.asList("HomeNet", "Workshop"), info.ssid_list());
        // The third header byte gives the current position, 0, and the fourth gives the slot
        // count, 2, which matches the two names sent.
        assertEquals(0, info.current_ssid_pos());
        List<String> scan = await(IO_State_Data.Signal.READ_WIFI_SCAN_INFO).getStringArrayList("list");
        assertEquals(Arrays.asList("HomeNet", "Neighbours", "Cafe"), scan);
        await(IO_State_Data.Signal.READ_FAVORITE_AP_CHANNEL);
    }

    @Test
    public void sampleFrameAfterATruncatedOneIsRead() throws Exception {
        listen(ProbeStandIn.PORT_RAW, s -> {
            byte[] conf = new byte[22];
            new DataInputStream(s.getInputStream()).readFully(conf);
            // The peer first reads the app's 22-byte configuration and takes the depth,
            // little-endian, from bytes 8 and 9. It then builds a frame of 4 × depth + 10 bytes,
            // the same size as GraphDataTest's frame.
            int depth = (conf[8] & 0xFF) | (conf[9] & 0xFF) << 8;
            byte[] frame = new byte[4 * depth + 10];
            Arrays.fill(frame, (byte) 0x60);
            frame[0] = (byte) 0xFF;
            frame[1] = 0x01;
            // Byte 2 echoes the configuration id the app sent, in the same place GraphDataTest's
            // frame puts configuration_id().
            frame[2] = conf[2];
            frame[3] = frame[4] = frame[5] = 0;
            OutputStream out = s.getOutputStream();
            // The first 100 bytes start a frame that never completes. The test passes only if the
            // whole frame sent after them is still delivered.
            out.write(Arrays.copyOf(frame, 100)); // cut short, then a whole frame
            out.write(frame);
            out.flush();
        });
        raw = new IO_Raw_Data(new Calibration());
        raw.addHandler(handler);
        ConfigurationLow low = new ConfigurationLow(new ConfigurationHigh(), new Calibration());
        // The id and the data enable are set before the configuration is handed to raw and before
        // switchON.
        low.next_configuration_id();
        low.set_data_enable(true);
        raw.setConfiguration(low);
        raw.switchON(peerAddress());

        await(IO_Raw_Data.Signal.SAMPLE_FRAME_RECEIVED);
    }

    @Test
    public void failedRawConnectionIsReported() throws Exception {
        raw = new IO_Raw_Data(new Calibration());
        raw.addHandler(handler);
        raw.switchON(peerAddress()); // nothing listens there

        MainLooper.idleUntil("the connection to fail", 5000, () -> raw.error() == IO_Raw_Data.Error_t.ConnectionError);
        await(IO_Raw_Data.Signal.CONNECTION_STATE_CHANGED);
        // A further 200 ms lets later REPORT messages reach signals before their order is read.
        MainLooper.idleFor(200);
        List<Object> order = new ArrayList<>();
        for (Bundle b : signals)
            order.add(b.getParcelable("signal"));
        // the error comes after the connection attempt
        assertTrue(order.lastIndexOf(IO_Raw_Data.Signal.REPORT) > order.indexOf(IO_Raw_Data.Signal.CONNECTION_STATE_CHANGED));
    }

    @Test
    public void searchMadeFromAnAddressTextKnowsThatAddress() throws Exception {
        IO_Search search = new IO_Search("127.0.0.1");
        // isFor must match an InetAddress built from the same four bytes, even though that address
        // carries a host name.
        assertTrue(search.isFor(InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1})));
    }

    /** The monitor stops the searches it drops when it ends, also one whose check never began. */
    @Test
    public void searchDroppedBeforeItsCheckStops() {
        IO_Search search = new IO_Search("127.0.0.1");
        search.stop();
        assertFalse(search.isRunning());
    }
}
