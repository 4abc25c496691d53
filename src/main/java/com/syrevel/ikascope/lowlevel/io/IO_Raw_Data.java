package com.syrevel.ikascope.lowlevel.io;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.syrevel.ikascope.helper.ByteHelper;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.socket.Socket_Raw_Data;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Is used to receive and process raw data from the scope as well as sending
 * configuration needs.
 *
 */
public class IO_Raw_Data extends SuperThread {

    /* Used to identify the used method */
    private final static boolean use_stream = false;

    /**
     * Used to store errors from the help of the IO_Raw_Data.Error_t
     */
    public enum Error_t {
        NoError,
        ConnectionError,
        WatchDogError
    }

    /* Multi-thread variable */
    private Error_t _error;


    /* Emited signals */
    public enum Signal implements Parcelable {
        /**
         * Ordinals double as the parcel encoding, so reordering or inserting constants changes how
         * existing parcels are read back.
         */
        REPORT,
        CONNECTION_STATE_CHANGED,
        TRIG_RECEIVED,
        CONFIGURATION_SENT,
        SAMPLE_FRAME_RECEIVED,
        GRAPHDATA_RECEIVED,
        SINGLE_SHOT_TRIG_RECEIVED,
        SIGNAL_NOT_FOUND;

        /**
         * Get the signal the position "idx" in the Signal enum
         * @param idx Signal position in enum Signal
         * @return Signal found at the position "idx", if nothing found at "idx", signal default is "SIGNAL_NOT_FOUND"
         */
        public static Signal get(int idx) {
            if (idx >= 0 && idx < values().length)
                return values()[idx];
            return SIGNAL_NOT_FOUND;
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }

        public static final Creator<Signal> CREATOR = new Creator<Signal>() {
            @Override
            public Signal createFromParcel(Parcel in) {
                // Unlike get(), an out-of-range ordinal here throws instead of falling back to
                // SIGNAL_NOT_FOUND.
                return Signal.values()[in.readInt()];
            }

            @Override
            public Signal[] newArray(int size) {
                return new Signal[size];
            }
        };
    }

    public static AtomicInteger trash = new AtomicInteger(0);
    /* Multi-thread variable */
    private SuperTcpClient.ConnectionState _connection_state;

    private boolean _to_write;
    private ConfigurationLow _low_written;
    private ConfigurationLow _low_to_write;

    /* Multi-thread variable */
    private boolean _ignore;

    private InetAddress _host;

    /**
     * IO_Raw_Data constructor
     * @param c Calibration of the current scope
     */
    public IO_Raw_Data(Calibration c) {
        _connection_state = SuperTcpClient.ConnectionState.DISCONNECTED;
        _to_write = false;
        _low_to_write = new ConfigurationLow(new ConfigurationHigh(), c);
        _low_written = new ConfigurationLow(new ConfigurationHigh(), c);
    }

    /**
     * Enable the raw data reception
     * @param ws Host_WS of the device to connect to
     * @return true if the server is till not running, false otherwise
     */
    public boolean switchON(Host_WS ws) { // thread safe
        if(!inRunning()) {
            synchronized(this) {
                _host = ws.ip_address();
            }
            start();
            return true;
        }
        return false;
    }

    /**
     * Enable the raw data reception
     * @param host InetAddress of the device to connect to
     * @return true if the server is till not running, false otherwise
     */
    public boolean switchON(InetAddress host) { // thread safe
        if(!inRunning()) {
            synchronized(this) {
                _host = host;
            }
            start();
            return true;
        }
        return false;
    }

    /**
     * Disable the raw data reception
     */
    public void switchOFF() { // thread safe
        setStop();
    }

    /**
     * Accessor to the connection state of the IO_Raw_Data
     * @return Connection state of the IO_Raw_Data
     */
    public SuperTcpClient.ConnectionState connection_state() { // thread safe
        synchronized(this) {
            return _connection_state;
        }
    }

    /**
     * Get the current error
     * @return the current error, NoError if everything is OK
     */
    public Error_t error() { // thread safe
        synchronized(this) {
            return _error;
        }
    }

    /**
     * Setter of private boolean _ignore with the use of synchronized to protect variable from race conditions
     * Is used to ignore data comming from scope
     * @param value Value of the _ignore private boolean
     */
    public void setIgnoreDataBeforeNewConfiguration(boolean value) {
        synchronized(this) {
            _ignore = value;
        }
    }

    /**
     * Used to write a new configuration to the socket (will be done in the background)
     * @param aConfig New configuration to be set
     */
    public void setConfiguration(ConfigurationLow aConfig) { // thread safe
        set_low_to_write(aConfig);
    }

    private void update_connection_state(SuperTcpClient.ConnectionState state) {
        synchronized(this) {
            _connection_state = state;
        }
        onConnectionStateChanged(state);
    }

    /**
     * Frame header is 0xFF, 0x01 and then the id of the configuration last written, so frames
     * produced under an older configuration id do not match.
     */
    private byte[] startOfFrame(byte conf_id) {

        return new byte[]{(byte)0xFF, (byte)0x01, conf_id};
    }

    private void update_error(Error_t error) {
        boolean rep;

        synchronized(this) {
            // A REPORT is emitted only when the error changes; a repeated error is stored silently.
            rep = _error != error;
            _error = error;
        }
        if(rep)
            report();
    }
    /**
     * Used to write the configuration to the socket
     */
    private void send_conf(Socket_Raw_Data soc) {

        // Each call sends at most one pending configuration, and only while the thread is running.
        if(!isRunning()) return;

        synchronized(this) {
            if(!_to_write) return;
            // On a failed write _to_write stays true, so the same configuration is retried on the
            // next loop pass.
            if(!soc.write(ByteHelper.toCharArray(_low_to_write.toData())))
                return;
            _low_written = _low_to_write;
            Log.d(TAG, "NEW CONF SENT, data_enable = " + _low_written.data_enable());
            configurationSent(_low_written);
            _to_write = false;
            // Sending a configuration clears the single-shot ignore flag, which re-enables frame
            // decoding after a single-shot stop.
            _ignore = false;
            Log.d(TAG, "\n" + _low_written + "\n" + _low_written.high() + "\n");
        }
    }

    /**
     * Returns the first index at or after offset where pattern occurs in source, or -1; a pattern
     * longer than the remaining bytes never matches.
     */
    private int indexOfArrayInArray(byte[] source, byte[] pattern, int offset) {
        for(int i = offset; i < source.length; i++) {
            if(i + pattern.length > source.length) break;
            if(Arrays.equals(Arrays.copyOfRange(source, i, i + pattern.length), pattern))
                return i;
        }
        return -1;
    }

    private void read_buf(DataInputStream is) throws IOException {

        if(is.available() < 1) return;

        boolean ignore;
        synchronized (this) {
            ignore = _ignore;
        }

        ConfigurationLow low = low_written();
        byte[] start = startOfFrame(low.configuration_id());
        int match = 0;
        byte b;

        // Mark covers the three header bytes so reset() can rewind to the header start, letting
        // the frame bytes include the header.
        is.mark(3);
        if(is.available() < 1) return;

        b = is.readByte();
        while(true) {
            // Bytes are consumed one at a time until the full header is seen; on a partial
            // mismatch the current byte is retried as a new header start without reading another.
            while(match < start.length && start[match] == b) {
                match++;
                // keep reading while the start of frame is not fully matched
                if(start.length > match) {
                    // Running out of bytes mid-search drops the partial match; those bytes are
                    // already consumed from the stream.
                    if(is.available() < 1) return;
                    b = is.readByte();
                }
            }
            if(match == start.length) break;
            if(match == 0) {
                if(is.available() < 1) return;
                b = is.readByte();
            }
            match = 0;
            is.mark(3);
        }

        if(ignore) return;

        SamplesFrame frame = SamplesFrame.newSamplesFrame();
        is.reset();

        // Frame size is four bytes per sample plus ten fixed bytes, e.g. a depth of 2500 gives
        // 2500*4+6+4 = 10010 bytes.
        int minimum_size = low.sample_depth() * 4 + 6 + 4;

        if(is.available() < minimum_size) {
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        byte[] b_frame = new byte[minimum_size];
        if(is.read(b_frame) != minimum_size) {
            SamplesFrame.removeSamplesFrame(frame);
            Log.d(TAG, "Error when trying to read bytes data for SamplesFrame!");
            return;
        }

        if(!frame.fromData(b_frame, low)) {
            Log.d(TAG, "Error when trying to convert bytes data to SamplesFrame!");
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        // The decoded id is checked again, since the header match alone does not validate the
        // decoded content.
        if(frame.configuration_id() != low.configuration_id()) {
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        sampleFrameReceived(frame, low);
        GraphData graph = GraphData.newGraphData();

        if(graph.from(frame, low)) {
            graphDataReceived(graph, low);

            // After a single-shot capture further frames are ignored until send_conf writes a new
            // configuration.
            if(low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT) {
                setIgnoreDataBeforeNewConfiguration(true); // thread safe
                Log.d(TAG, " singleShotTrigReceived()");
                singleShotTrigReceived();
            }
            else if(low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && frame.isTrig(low))
                trigReceived();
        }
        else
            GraphData.removeGraphData(graph);

        SamplesFrame.removeSamplesFrame(frame);
    }

    /**
     * Expects buf in write mode, holding bytes accumulated so far; it leaves unparsed data
     * compacted at the front for the next call.
     */
    private void read_buf(ByteBuffer buf) {

        boolean ignore;
        synchronized (this) {
            ignore = _ignore;
        }

        ConfigurationLow low = low_written();
        byte[] start = startOfFrame(low.configuration_id());
        byte[] buffered = null;
        int i = 0, match_index;

        buf.flip();
        buffered = new byte[buf.remaining()];
        buf.get(buffered);

        // get the first matching frame start
        buffered = Arrays.copyOf(buffered, buffered.length);
        match_index = indexOfArrayInArray(buffered, start, i);
        // While ignoring, the whole buffer is treated as having no frame and is discarded.
        if(ignore) match_index = -1;

        // if no frame were found, we erase all the buffer
        if (match_index < 0) {
            buf.clear();
            return;
        }

        SamplesFrame frame = SamplesFrame.newSamplesFrame();
        // Bytes before the first header are dropped by compacting the buffer so the header sits at
        // index 0.
        buf.position(match_index);
        buf.compact();

        // now get the first full frame since the buffer start and remove is from the buffer
        buf.flip();
        buffered = new byte[buf.remaining()];
        buf.get(buffered);
        buffered = Arrays.copyOf(buffered, buffered.length);
        int minimum_size = low.sample_depth() * 4 + 6 + 4;

        // An incomplete frame stays in the buffer, now compacted, so later reads can complete it.
        if(buffered.length < minimum_size) {
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        byte[] toRead = Arrays.copyOfRange(buffered, 0, minimum_size);

        // The frame bytes are removed from the buffer before validation, so a rejected frame is
        // not parsed twice.
        buf.position(minimum_size);
        buf.compact();

        // A second header inside the frame window means this frame was truncated; the buffer is
        // refilled from that header on and left in write mode.
        match_index = indexOfArrayInArray(toRead, start, 1);
        if(match_index >= 0) {
            buf.clear();
            buf.put(buffered, match_index, buffered.length - match_index);
            Log.d(TAG, "Error when trying to convert bytes data to SamplesFrame : too much data");
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        if(!frame.fromData(toRead, low)) {
            Log.d(TAG, "Error when trying to convert bytes data to SamplesFrame!");
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        if(frame.configuration_id() != low.configuration_id()) {
            SamplesFrame.removeSamplesFrame(frame);
            return;
        }

        sampleFrameReceived(frame, low);
        GraphData graph = GraphData.newGraphData();

        if(graph.from(frame, low)) {
            graphDataReceived(graph, low);

            if(low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT) {
                setIgnoreDataBeforeNewConfiguration(true);
                Log.d(TAG, " singleShotTrigReceived()");
                singleShotTrigReceived();
            }
            else if(low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO
                    && frame.isTrig(low))
                trigReceived();
        }
        else
            GraphData.removeGraphData(graph);

        SamplesFrame.removeSamplesFrame(frame);
    }

    private void set_low_to_write(ConfigurationLow aConfig) {
        synchronized(this) {
            _low_to_write = aConfig;
            _to_write = true;
        }
    }

    /**
     * Returns a copy taken under the lock, so parsing uses one consistent configuration even if
     * send_conf replaces it concurrently.
     */
    private ConfigurationLow low_written() {
        ConfigurationLow copy_of = new ConfigurationLow();
        synchronized(this) {
            copy_of.set(_low_written);
        }
        return copy_of;
    }

    @Override
    protected Runnable myRun() {
        return new Runnable() {
            public void run() {

                Log.e("Thread", TAG + " " + thread.getId());

                Socket_Raw_Data soc;
                ByteBuffer raw_buf;
                boolean buffer_cleared;

                update_error(Error_t.NoError);

                soc = new Socket_Raw_Data();

                update_connection_state(SuperTcpClient.ConnectionState.CONNECTING);
                if(!soc.connect(_host)) {
                    update_error(Error_t.ConnectionError);
                    update_connection_state(SuperTcpClient.ConnectionState.DISCONNECTED);
                }
                else {
                    update_connection_state(SuperTcpClient.ConnectionState.CONNECTED);
                    // Capacity must hold at least one full frame plus its header; a sample depth
                    // above about 2522 would never fit in 10100 bytes.
                    raw_buf = ByteBuffer.allocate(10100);

                    while(IO_Raw_Data.this.isRunning() && soc.isConnected()) {

                        // A 1 ms pause keeps the polling loop from spinning at full CPU.
                        try {thread.sleep(1);} catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        send_conf(soc);

                        if(soc.isConnected()) {
                            long bytes_available = soc.availables();
                            if(bytes_available > 0) {
                                buffer_cleared = false;
                                // When the incoming data would overflow, all buffered bytes are
                                // discarded rather than partially kept.
                                if(raw_buf.position() + bytes_available >= raw_buf.limit()) {
                                    buffer_cleared = true;
                                    raw_buf.clear();
                                    // if the new data is bigger than the buffer, drop it
                                    if(bytes_available >= raw_buf.limit()) {
                                        soc.readAll();
                                    }
                                }

                                try {
                                    raw_buf.put(soc.readAll());
                                }
                                catch (BufferOverflowException ex) {
                                    if(!buffer_cleared) {
                                        raw_buf.clear();
                                    }
                                }
                            }
                        }
                        read_buf(raw_buf);
                        // reset the limit if it had been modified
                        raw_buf.limit(10100);
                    }
                    // DISCONNECTING is reported only when the loop exits because of a stop while
                    // the socket was still up; DISCONNECTED always follows.
                    if(soc.isConnected())
                        update_connection_state(SuperTcpClient.ConnectionState.DISCONNECTING);
                }
                update_connection_state(SuperTcpClient.ConnectionState.DISCONNECTED);
                Log.d(TAG, "RAW DATA SERVER CLOSED");
                soc.disconnect();
            }};// Runnable of the thread
    }

    private void onConnectionStateChanged(SuperTcpClient.ConnectionState state) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("state", state);
        bundle.putParcelable("signal", Signal.CONNECTION_STATE_CHANGED);
        emit(bundle);
    }

    private void report() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.REPORT);
        emit(bundle);
    }
    private void trigReceived() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.TRIG_RECEIVED);
        emit(bundle);
    }
    private void configurationSent(ConfigurationLow low) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("low", low);
        bundle.putParcelable("signal", Signal.CONFIGURATION_SENT);
        emit(bundle);
    }
    private void sampleFrameReceived(SamplesFrame frame, ConfigurationLow low) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("frame", frame);
        bundle.putParcelable("low", low);
        bundle.putParcelable("signal", Signal.SAMPLE_FRAME_RECEIVED);
        emit(bundle);
    }
    private void graphDataReceived(GraphData graph, ConfigurationLow low) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("graph", graph);
        bundle.putParcelable("low", low);
        bundle.putParcelable("signal", Signal.GRAPHDATA_RECEIVED);
        emit(bundle);
    }
    private void singleShotTrigReceived() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.SINGLE_SHOT_TRIG_RECEIVED);
        emit(bundle);
    }
}
