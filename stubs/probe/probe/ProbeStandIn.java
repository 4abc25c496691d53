/*
 * A plain stand-in that plays the probe on this machine. It is NOT the device's firmware: it only
 * speaks the wire protocol the way the app's own code speaks it (lowlevel/io, lowlevel/socket,
 * lowlevel/frames, lowlevel/scope), on 127.0.0.1, so that the app's Device code can run against it.
 *
 *   port 48710 (search): on each accept, the 5-byte frame version and the 40-byte id frame.
 *   port 48709 (state):  most of the app's requests put no bytes on the wire, so it pushes its
 *                        answers again and again: every 100 ms the offset (FF 17), every 500 ms the
 *                        frame version, id, calibration (the same 200 bytes each time, else the app
 *                        would rewrite it), FPGA supply and domain, saved networks (FF 1A), scan
 *                        list (FF 1F), favourite AP channel (FF 1E) and state (FF 02); the probe tip
 *                        (FF 05) on connecting and on each change. It reads the app's DA commands,
 *                        answers DA 18 v with FF 18 v, and applies DA 1C id (removes saved network
 *                        number id, from 0), DA 20 ch (AP channel) and DA 12 + 200 bytes (parameter
 *                        memory) to what it reports next.
 *   port 48707 (raw):    reads each 22-byte configuration; while data_enable is set it sends
 *                        sample frames (FF 01 id ...) of a real sine sampled at the configuration's
 *                        period, at most 20 a second: in FORCE mode free-running, in NORMAL mode
 *                        with the level crossing at the app's trigger point, and none when the
 *                        level lies outside the sine (a scope that never triggers).
 *
 * Volts and codes: the stand-in finds the volt base from the configuration's gain and attenuator
 * codes (and, for 100 mV/200 mV which share them, from the last DA 18 ADC reference) and codes a
 * voltage v as round(127.5 + v * 255 / FS), kept within 1..254, FS = the base's full scale / 0.9,
 * which is what GraphData.from undoes with a vertical offset of 0. At the default base (1 V/div,
 * FS = 8.0 / 0.9 = 8.889 V) one code is 0.03486 V: code = round(127.5 + 28.6875 * v), so the
 * default 2 V sine spans codes 70..185. The vertical offset never reaches the wire (the change
 * offset request writes nothing), so the samples are those of an offset of 0.
 *
 * Run:  java stubs/probe/probe/ProbeStandIn.java [--freq HZ] [--amplitude VOLTS] [--serial N]
 *            [--clients N] [--temperature C] [--battery PCT] [--tip pushed|released]
 *            [--versions WIFI,FPGA,BOOT,HARD]
 * then type "push", "release" or "quit" on its standard input.
 */
package probe;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public class ProbeStandIn {

    public static final int PORT_SEARCH = 48710, PORT_STATE = 48709, PORT_RAW = 48707;

    // Volt bases as lowlevel/scope/VoltBases lists them: gain and attenuator wire codes
    // (ScopeEnums), user full scale and ADC full scale in volts.
    private static final String[] VB_NAME = {"MV100", "MV200", "MV500", "V1", "V2", "V5", "V10"};
    private static final int[] VB_GAIN = {0, 0, 1, 1, 0, 1, 1};
    private static final int[] VB_ATT = {2, 2, 2, 0, 3, 3, 1};
    private static final double[] VB_FS = {0.8, 1.6, 4.0, 8.0, 16.0, 40.0, 80.0};
    private static final double[] VB_ADC_FS = {0.546, 1.092, 1.365, 1.365, 1.089, 1.361, 1.361};

    // What the probe is and reports.
    private long serial = 200012345L;
    private int clients = 0, wifiMode = 2;
    private int versionWifi = 6, versionFpga = 4, versionBoot = 2, versionHard = 1;
    private final byte[] macSta = {0x02, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e};
    private final byte[] macAp = {0x02, 0x1a, 0x2b, 0x3c, 0x4d, 0x5f};
    private double frequency = 1000.0, amplitude = 2.0;
    private boolean tipPushed = true;
    private int temperature = 25, battery = 80, charging = 0, rssi = -60;
    private final List<String> savedNetworks = new ArrayList<>(Arrays.asList("HomeNet", "Workshop"));
    private int currentNetwork = 255;
    private final List<String> scanList = new ArrayList<>(Arrays.asList("HomeNet", "Neighbours", "Cafe"));
    private int favouriteChannel = 6;
    private int adcRef = 160;
    private byte[] calibration;
    private int suicideCount = 0, suicideReason = 0;

    // What the app sent.
    private final List<Config> configs = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final int[] connections = new int[3];
    private int framesSent = 0;

    private volatile boolean running;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();
    private final long startNanos = System.nanoTime();

    /** One 22-byte configuration packet (ConfigurationLow.toData), decoded. */
    public static final class Config {
        public final byte[] raw;
        public final int id, dataEnable, signal, ac, attenuator, gain, depth, prescaler, decimator,
                triggerType, polarity, triggerLevel, holdOff, post;
        /** The ADC reference last received (DA 18) when this configuration came. */
        public final int adcRef;
        /** The volt base found from gain, attenuator and ADC reference, e.g. "V1"; null if none. */
        public final String voltBase;
        /** That base's true full scale in volts (user full scale / 0.9); V1's when none matches. */
        public final double fullScale;

        Config(byte[] r, int adcRef) {
            raw = r.clone();
            id = u(r[2]); dataEnable = u(r[3]); signal = u(r[4]); ac = u(r[5]);
            attenuator = u(r[6]); gain = u(r[7]); depth = u(r[8]) | u(r[9]) << 8;
            prescaler = u(r[10]); decimator = u(r[11]) | u(r[12]) << 8;
            triggerType = u(r[13]); polarity = u(r[14]); triggerLevel = u(r[15]) | u(r[16]) << 8;
            holdOff = u(r[17]) | u(r[18]) << 8 | u(r[19]) << 16; post = u(r[20]) | u(r[21]) << 8;
            this.adcRef = adcRef;
            int best = -1;
            for (int i = 0; i < VB_NAME.length; i++)
                if (VB_GAIN[i] == gain && VB_ATT[i] == attenuator
                        && (best < 0 || Math.abs(standardAdcRef(i) - adcRef) < Math.abs(standardAdcRef(best) - adcRef)))
                    best = i;
            voltBase = best < 0 ? null : VB_NAME[best];
            fullScale = VB_FS[best < 0 ? 3 : best] / 0.9;
        }

        /** Sampling period in seconds, as TimeBases.adc_sampling_period computes it. */
        public double samplingPeriod() {
            long ns = prescaler == 0 ? 5 : 10L * prescaler;
            if (decimator != 0) ns *= 1 + decimator;
            return ns * 1e-9;
        }

        @Override
        public String toString() {
            return String.format("config id=%d enable=%d %s %s att=%d gain=%d adcref=%d (%s) depth=%d "
                            + "prescaler=%d decimator=%d (T=%.4g s) trigger=%s polarity=%d level=%d holdoff=%d post=%d",
                    id, dataEnable, signal == 1 ? "signal" : "GND", ac == 1 ? "AC" : "DC", attenuator, gain,
                    adcRef, voltBase, depth, prescaler, decimator, samplingPeriod(),
                    triggerType == 0 ? "NORMAL" : "FORCE", polarity, triggerLevel, holdOff, post);
        }
    }

    /** One command the app wrote on the state socket: DA, code, arguments. */
    public static final class Command {
        public final int code;
        public final byte[] args;

        Command(int code, byte[] args) { this.code = code; this.args = args; }

        /** The first argument byte (0..255), or -1 when there is none. */
        public int arg() { return args.length > 0 ? u(args[0]) : -1; }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(String.format("DA %02X", code));
            for (int i = 0; i < Math.min(args.length, 8); i++) sb.append(String.format(" %02X", args[i]));
            return args.length > 8 ? sb.append(" ... (").append(args.length).append(" bytes)").toString() : sb.toString();
        }
    }

    public ProbeStandIn() {
        ByteBuffer b = ByteBuffer.allocate(200);  // big-endian, as Calibration.read expects
        b.put((byte) 0xAA).put((byte) 1).putLong(System.currentTimeMillis());
        b.position(17);                           // ADC reference trims 0
        for (int i = 0; i < 7; i++) b.putDouble(1.0); // offset gains 1.0, offsets 0
        calibration = b.array();
        calibration[199] = (byte) crc8(calibration, 199);
    }

    // ---------------------------------------------------------------- life

    /** Listens on the three ports of 127.0.0.1. */
    public synchronized void start() throws IOException {
        if (running) return;
        running = true;
        try {
            for (int port : new int[]{PORT_SEARCH, PORT_STATE, PORT_RAW}) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                servers.add(ss);
                Thread t = new Thread(() -> acceptLoop(ss, port), "probe-accept-" + port);
                t.setDaemon(true);
                acceptors.add(t);
                t.start();
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
        log("listening on 127.0.0.1:" + PORT_SEARCH + "/" + PORT_STATE + "/" + PORT_RAW + ", serial " + serial);
    }

    /** Closes the ports and every connection; the ports are free again when it returns. */
    public void stop() {
        List<Thread> threads;
        synchronized (this) {
            running = false;
            for (ServerSocket ss : servers) close(ss);
            for (Socket s : sockets) close(s);
            servers.clear();
            sockets.clear();
            threads = new ArrayList<>(acceptors);
            acceptors.clear();
        }
        for (Thread t : threads) {
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    // ---------------------------------------------------------------- controls

    public synchronized void setFrequency(double hz) { frequency = hz; }
    /** Peak amplitude in volts (see the top comment for volts to codes). */
    public synchronized void setAmplitude(double volts) { amplitude = volts; }
    public synchronized void setTipPushed(boolean pushed) { tipPushed = pushed; }
    public synchronized void setTemperature(int celsius) { temperature = celsius; }
    public synchronized void setBattery(int percent) { battery = percent; }
    /** FF 02 charging state: 0 discharging, 1 charging, 2 full, 3 error. */
    public synchronized void setCharging(int state) { charging = state; }
    public synchronized void setRssi(int dbm) { rssi = dbm; }
    public synchronized void setClients(int n) { clients = n; }
    public synchronized void setSerial(long n) { serial = n; }
    public synchronized void setVersions(int wifi, int fpgaNormal, int fpgaBoot, int hardware) {
        versionWifi = wifi; versionFpga = fpgaNormal; versionBoot = fpgaBoot; versionHard = hardware;
    }
    /** The saved networks (FF 1A) and the index of the one in use, 255 for none. */
    public synchronized void setSavedNetworks(int current, String... ssids) {
        savedNetworks.clear();
        savedNetworks.addAll(Arrays.asList(ssids));
        currentNetwork = current;
    }
    public synchronized void setScanList(String... ssids) { scanList.clear(); scanList.addAll(Arrays.asList(ssids)); }
    public synchronized void setFavouriteChannel(int channel) { favouriteChannel = channel; }
    /** Sends FF 04 reason (0 sleep timeout ... 6 error restart) on the state connections. */
    public synchronized void sendSuicide(int reason) { suicideReason = reason; suicideCount++; }

    public synchronized List<String> savedNetworks() { return new ArrayList<>(savedNetworks); }
    public synchronized int favouriteChannel() { return favouriteChannel; }
    public synchronized int adcRef() { return adcRef; }
    public synchronized List<Config> configs() { return new ArrayList<>(configs); }
    public synchronized Config lastConfig() { return configs.isEmpty() ? null : configs.get(configs.size() - 1); }
    public synchronized List<Command> commands() { return new ArrayList<>(commands); }
    public synchronized int framesSent() { return framesSent; }
    /** Connections accepted so far on PORT_SEARCH, PORT_STATE or PORT_RAW. */
    public synchronized int connections(int port) { return connections[portIndex(port)]; }
    /** Forgets the configurations and commands received so far. */
    public synchronized void clearReceived() { configs.clear(); commands.clear(); }

    /** Waits for a received configuration (earlier ones count) that matches; null on timeout. */
    public synchronized Config awaitConfig(long timeoutMs, Predicate<Config> p) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = 0; ; ) {
            for (; seen < configs.size(); seen++) if (p.test(configs.get(seen))) return configs.get(seen);
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Waits for a received state command DA code (earlier ones count); null on timeout. */
    public synchronized Command awaitCommand(int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = 0; ; ) {
            for (; seen < commands.size(); seen++) if (commands.get(seen).code == code) return commands.get(seen);
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop(ServerSocket ss, int port) {
        while (running) {
            Socket s;
            try { s = ss.accept(); } catch (IOException e) { break; }
            synchronized (this) {
                if (!running) { close(s); break; }
                sockets.add(s);
                connections[portIndex(port)]++;
            }
            log(portName(port) + ": connection from " + s.getRemoteSocketAddress());
            Thread t = new Thread(() -> {
                try {
                    if (port == PORT_SEARCH) serveSearch(s);
                    else if (port == PORT_STATE) serveState(s);
                    else serveRaw(s);
                } catch (IOException e) {
                    // the app or stop() closed it
                } finally {
                    close(s);
                    synchronized (ProbeStandIn.this) { sockets.remove(s); }
                    if (running) log(portName(port) + ": closed " + s.getRemoteSocketAddress());
                }
            }, "probe-" + port);
            t.setDaemon(true);
            t.start();
        }
    }

    private void serveSearch(Socket s) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(concat(frameVersion(), frameId()));
        out.flush();
        InputStream in = s.getInputStream();
        while (in.read() != -1) { } // until the app closes
    }

    private void serveState(Socket s) throws IOException {
        s.setSoTimeout(20);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        boolean tip;
        int suicides;
        synchronized (this) { tip = tipPushed; suicides = suicideCount; }
        out.write(concat(frameVersion(), frameId(), new byte[]{(byte) 0xFF, 0x05, (byte) (tip ? 1 : 0)}));
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        long nextFast = 0, nextSlow = 0;
        while (running) {
            try {
                int n = in.read(buf);
                if (n < 0) return;
                pending.write(buf, 0, n);
                pending = readCommands(pending.toByteArray(), out);
            } catch (SocketTimeoutException e) {
                // nothing from the app
            }
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            long now = System.currentTimeMillis();
            synchronized (this) {
                if (tipPushed != tip) {
                    tip = tipPushed;
                    frames.write(new byte[]{(byte) 0xFF, 0x05, (byte) (tip ? 1 : 0)}, 0, 3);
                    log("state: probe tip " + (tip ? "pushed" : "released"));
                }
                if (suicideCount != suicides) {
                    suicides = suicideCount;
                    frames.write(new byte[]{(byte) 0xFF, 0x04, (byte) suicideReason}, 0, 3);
                }
                if (now >= nextFast) { // offset: answers the change-offset request, which writes nothing
                    nextFast = now + 100;
                    frames.write(new byte[]{(byte) 0xFF, 0x17, (byte) 0xFF, 0x7F}, 0, 4);
                }
                if (now >= nextSlow) {
                    nextSlow = now + 500;
                    byte[] slow = concat(frameVersion(), frameId(), new byte[]{(byte) 0xFF, 0x07}, calibration,
                            new byte[]{(byte) 0xFF, 0x08, 1, (byte) 0xFF, 0x09, 1}, frameWifiInfo(), frameScan(),
                            new byte[]{(byte) 0xFF, 0x1E, (byte) favouriteChannel}, frameState());
                    frames.write(slow, 0, slow.length);
                }
            }
            if (frames.size() > 0) out.write(frames.toByteArray()); // one write per burst
        }
    }

    /** Takes the complete DA commands off the front of data; returns what is left. */
    private ByteArrayOutputStream readCommands(byte[] d, OutputStream out) throws IOException {
        int i = 0;
        while (i < d.length) {
            if (u(d[i]) != 0xDA) { i++; continue; }
            if (d.length - i < 2) break;
            int code = u(d[i + 1]);
            int len = code == 0x12 ? 202 : code == 0xAD ? 18 : 3;
            if (code == 0x05) {
                if (d.length - i < 3) break;
                len = 3 + u(d[i + 2]);
            }
            if (d.length - i < len) break;
            Command c = new Command(code, Arrays.copyOfRange(d, i + 2, i + len));
            i += len;
            synchronized (this) {
                if (code == 0x18) adcRef = c.arg();
                if (code == 0x1C && c.arg() < savedNetworks.size()) {
                    savedNetworks.remove(c.arg());
                    if (currentNetwork == c.arg()) currentNetwork = 255;
                    else if (currentNetwork != 255 && currentNetwork > c.arg()) currentNetwork--;
                }
                if (code == 0x20) favouriteChannel = c.arg();
                if (code == 0x12) calibration = c.args.clone();
                commands.add(c);
                notifyAll();
            }
            log("state: " + c);
            if (code == 0x18) out.write(new byte[]{(byte) 0xFF, 0x18, (byte) c.arg()});
        }
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        rest.write(d, i, d.length - i);
        return rest;
    }

    private void serveRaw(Socket s) throws IOException {
        s.setSoTimeout(10);
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        byte[] pending = new byte[0], buf = new byte[256];
        Config current = null;
        long nextFrame = 0;
        while (running) {
            try {
                int n = in.read(buf);
                if (n < 0) return;
                pending = concat(pending, Arrays.copyOf(buf, n));
            } catch (SocketTimeoutException e) {
                // nothing from the app
            }
            while (pending.length >= 2 && !(u(pending[0]) == 0xDA && pending[1] == 1))
                pending = Arrays.copyOfRange(pending, 1, pending.length);
            while (pending.length >= 22 && u(pending[0]) == 0xDA && pending[1] == 1) {
                synchronized (this) {
                    current = new Config(Arrays.copyOf(pending, 22), adcRef);
                    configs.add(current);
                    notifyAll();
                }
                log("raw: " + current);
                pending = Arrays.copyOfRange(pending, 22, pending.length);
                nextFrame = 0;
            }
            long now = System.currentTimeMillis();
            if (current != null && current.dataEnable == 1 && now >= nextFrame) {
                byte[] frame = sampleFrame(current);
                if (frame != null) {
                    out.write(frame);
                    synchronized (this) { framesSent++; }
                }
                // at most 20 frames a second, not faster than a capture or the hold-off allow
                double capture = 4.0 * current.depth * current.samplingPeriod();
                nextFrame = now + Math.max(Math.max(50, Math.min(500, (long) Math.ceil(capture * 1000))),
                        current.holdOff / 10000);
            }
        }
    }

    // ---------------------------------------------------------------- frames

    private byte[] frameVersion() { return new byte[]{(byte) 0xFF, (byte) 0xFF, 0, 0, 1}; }

    private synchronized byte[] frameId() {
        byte[] f = new byte[40];
        f[0] = (byte) 0xFF;
        f[1] = 0x03;
        System.arraycopy("IKASCOPE_WS200".getBytes(StandardCharsets.US_ASCII), 0, f, 2, 14);
        f[16] = (byte) wifiMode;
        f[17] = (byte) clients;
        f[18] = (byte) versionWifi;
        f[19] = (byte) versionBoot;
        f[20] = (byte) versionFpga;
        f[21] = (byte) versionHard;
        System.arraycopy(macSta, 0, f, 22, 6);
        System.arraycopy(macAp, 0, f, 28, 6);
        for (int i = 0; i < 6; i++) f[34 + i] = (byte) (serial >> (8 * i)); // little-endian
        return f;
    }

    private synchronized byte[] frameState() {
        int mv = 3600, ma = 0;
        return new byte[]{(byte) 0xFF, 0x02, (byte) rssi, (byte) charging, 100, (byte) temperature,
                (byte) battery, (byte) mv, (byte) (mv >> 8), (byte) ma, (byte) (ma >> 8)};
    }

    private synchronized byte[] frameWifiInfo() {
        byte[] head = {(byte) 0xFF, 0x1A, (byte) currentNetwork, (byte) savedNetworks.size()};
        return concat(head, ssidSlots(savedNetworks));
    }

    /** FF 1F n then n 32-byte names (the parser reads the names but consumes only FF 1F n). */
    private synchronized byte[] frameScan() {
        return concat(new byte[]{(byte) 0xFF, 0x1F, (byte) scanList.size()}, ssidSlots(scanList));
    }

    private static byte[] ssidSlots(List<String> ssids) {
        byte[] slots = new byte[32 * ssids.size()]; // NUL padded
        for (int i = 0; i < ssids.size(); i++) {
            byte[] b = ssids.get(i).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(b, 0, slots, 32 * i, Math.min(32, b.length));
        }
        return slots;
    }

    /**
     * A sample frame for c: FF 01 id csp_hi 0 csp_lo then 4 D + 4 samples. FORCE: a free-running
     * sine, csp 0. NORMAL: the first sample after the level crossing in the chosen slope sits at
     * index tp = 4 (D - P - 1) (the app's trigger point) and csp = 4 (D - P), so the app rotates
     * nothing. Null when NORMAL finds no crossing (level outside the sine, GND, no amplitude).
     */
    byte[] sampleFrame(Config c) {
        double f, a;
        synchronized (this) { f = frequency; a = c.signal == 1 ? amplitude : 0; }
        int n = 4 * c.depth + 4;
        double w = 2 * Math.PI * f * c.samplingPeriod(); // radians per sample
        double fs = c.fullScale;
        byte[] frame = new byte[6 + n];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[2] = (byte) c.id;
        if (c.triggerType != 0) {
            double phase = 2 * Math.PI * f * ((System.nanoTime() - startNanos) * 1e-9) % (2 * Math.PI);
            for (int k = 0; k < n; k++) frame[6 + k] = (byte) code(a * Math.sin(w * k + phase), fs);
            return frame;
        }
        int dp = Math.max(0, Math.min(255, c.depth - c.post));
        int tp = 4 * (dp - 1);
        boolean falling = c.polarity == 2;
        double vt = (c.triggerLevel - 127) * fs / 255; // middle of the level's code step
        if (a <= 0 || Math.abs(vt) >= a) return null;
        double phase = falling ? Math.PI - Math.asin(vt / a) : Math.asin(vt / a);
        double start = w * -(tp - 0.5) + phase;        // the sine crosses vt half a sample before tp
        // The codes cross the level a few samples off tp: find where, within a period, and shift.
        long limit = (long) Math.min(200000, 2 + (w > 0 ? 2 * Math.PI / w : 0));
        long found = Long.MIN_VALUE;
        for (long d = 0; d <= limit && found == Long.MIN_VALUE; d++) {
            for (long i : new long[]{tp + d, tp - d}) {
                int prev = code(a * Math.sin(w * (i - 1) + start), fs), cur = code(a * Math.sin(w * i + start), fs);
                if (falling ? prev > c.triggerLevel && cur <= c.triggerLevel : prev <= c.triggerLevel && cur > c.triggerLevel) {
                    found = i;
                    break;
                }
            }
        }
        if (found == Long.MIN_VALUE) return null;
        for (int k = 0; k < n; k++) frame[6 + k] = (byte) code(a * Math.sin(w * (k + found - tp) + start), fs);
        frame[3] = (byte) dp;
        return frame;
    }

    /** The sample code of v volts at true full scale fs: round(127.5 + v * 255 / fs), in 1..254. */
    public static int code(double v, double fs) {
        return (int) Math.max(1, Math.min(254, Math.round(127.5 + v * 255 / fs)));
    }

    /** The ADC reference ConfigurationLow.standard_adc_ref_calib gives for base i. */
    private static int standardAdcRef(int i) {
        double vref = 4.096, fs = VB_ADC_FS[i] / 0.9;
        return (short) ((float) (vref / 2.0 - fs / 2.0) * 255.0 / (float) (vref / 2.0));
    }

    /** CRC-8 of the first len bytes: poly 0x07, init 0, no reflection (lowlevel/crypt/Crc). */
    public static int crc8(byte[] d, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= u(d[i]);
            for (int j = 0; j < 8; j++) crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
        }
        return crc;
    }

    // ---------------------------------------------------------------- small helpers

    private static int u(byte b) { return b & 0xFF; }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static int portIndex(int port) { return port == PORT_SEARCH ? 0 : port == PORT_STATE ? 1 : 2; }

    private static String portName(int port) { return port == PORT_SEARCH ? "search" : port == PORT_STATE ? "state" : "raw"; }

    private static void close(java.io.Closeable c) {
        try { c.close(); } catch (IOException e) { /* closing anyway */ }
    }

    private static void log(String s) { System.out.println("[probe] " + s); }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        ProbeStandIn p = new ProbeStandIn();
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) usage(args[i]);
            String v = args[i + 1];
            switch (args[i]) {
                case "--freq": p.setFrequency(Double.parseDouble(v)); break;
                case "--amplitude": p.setAmplitude(Double.parseDouble(v)); break;
                case "--serial": p.setSerial(Long.parseLong(v)); break;
                case "--clients": p.setClients(Integer.parseInt(v)); break;
                case "--temperature": p.setTemperature(Integer.parseInt(v)); break;
                case "--battery": p.setBattery(Integer.parseInt(v)); break;
                case "--tip": p.setTipPushed(v.equals("pushed")); break;
                case "--versions": {
                    String[] w = v.split(",");
                    p.setVersions(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    break;
                }
                default: usage(args[i]);
            }
        }
        p.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::stop));
        log("type push, release or quit");
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = r.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("push")) p.setTipPushed(true);
            else if (line.equals("release")) p.setTipPushed(false);
            else if (line.equals("quit")) System.exit(0);
        }
        Thread.currentThread().join(); // no standard input: run until killed
    }

    private static void usage(String bad) {
        System.err.println("unknown or incomplete option " + bad + "\nusage: java stubs/probe/probe/ProbeStandIn.java"
                + " [--freq HZ] [--amplitude VOLTS] [--serial N] [--clients N] [--temperature C]"
                + " [--battery PCT] [--tip pushed|released] [--versions WIFI,FPGA,BOOT,HARD]");
        System.exit(2);
    }
}
