package com.syrevel.ikascope.lowlevel.device;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.io.State_data_cmd;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Device extends SuperThread{

    private class AutoModeRun implements Runnable {

        Handler _handler;

        AutoModeRun(Handler h) {
            _handler = h;
        }

        public void run() {
            // Only the currently installed timer keeps rescheduling itself
            if (_handler == _auto_mode_timer) {
                onAutoModeTimeout();
                // Reposts with the current _interval_ms, so a period change takes effect from the
                // next tick.
                _handler.postDelayed(this, _interval_ms);
            }
        }
    }

    private Handler _auto_mode_timer;
    private long _interval_ms;

    public enum ClosingMode_t {
        Close_and_shutdow,
        Close_and_restart,
        Close_and_free_device_from_wifi,
        Close_and_free_device
    }

    public static short DEFAULT_WATCHDOG_DELAY_SECS = (short) 120;
    public static short WATCHDOG_DELAY_SECS = (short) 30;
    public static short FEED_WATCHDOG_SECS = (short) 10;
    private short TEMPERATURE_HYSTERESIS = (short) 5;
    private short TEMPERATURE_TOO_HIGH = (short) 60;
    private short STATE_REFRESH_SECS = (short) 5;
    private short INACTIVE_TIMEOUT_SECS = (short) 600;
    private short AUTOSET_TIMEOUT = (short) 15000;
    private short VER_W = (short) 0;
    private short VER_F = (short) 0;
    private String BIN_W1 = "user1.4096.new.6.bin";
    private String BIN_W2 = "user2.4096.new.6.bin";
    private String BIN_F = "";
    private int RETRY = 2;
    private Host_WS _host;
    private short _vw;
    private short _vf;
    private String _bin_w1;
    private String _bin_w2;
    private String _bin_f;
    private DeviceMonitor dev_mon;
    private short _fav_ap_channel;
    private FrameWifiInfo _wifi_info;
    private FrameId _id;
    private FrameState _f_state;
    private FrameVersion _f_version;
    private Status_Scope_t _scope_state;
    private Status_Calib_t _calibrate_state;
    private Status_Autoset_t _autoset_state;
    private Status_Update_t _update_state;
    private Status_Setting_t _setting_state;
    private int _nbMaxGraph;
    private int _nbMaxRaw;
    private Status_Search_t _search_state;
    private ClosingMode_t _closing_mode;
    private Status_t _status;
    private Action_t _action;
    private SettingsData _settings_data;
    private boolean _setting_wifi;
    private Error_Update_t _update_error;
    private Error_Calib_t _calibrate_error;
    private short _progress;

    private Calibration _calib_read;
    private Calibration _calib_write;
    private ConfigurationLow _low_written;
    private ConfigurationLow _low_to_write;
    private boolean _auto_calibrate_offset;
    private boolean _auto_calibrate_gain;
    private boolean _auto_calibrate_fs;
    private boolean _auto_set;

    private CountDownTimer _normal_trigger_led_timer;
    private WeakReference<Context> _context;

    private ArrayList<GraphData> _graphData;
    private ArrayList<SamplesFrame> _rawData;

    /**
     * Handlers built with only a Callback bind to the looper of the thread that creates the
     * Device.
     */
    private Handler stateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            IO_State_Data.Signal signal = b.getParcelable("signal");
            Log.v(TAG, "bundle : "+b);
            if (signal == null)
                return false;

            switch (signal) {
                case READ_ID:
                    onState_FrameID((FrameId) b.getParcelable("frame"));
                    break;

                case READ_STATE:
                    // The FrameState payload is read under the "search_state" key, not "frame".
                    onState_FrameState(b.<FrameState>getParcelable("search_state"));
                    break;

                case READ_SUICIDE:
                    // The ordinal from the bundle indexes values() directly; a value outside the
                    // enum range throws ArrayIndexOutOfBoundsException on the handler thread.
                    onState_Suicide(SocketStateData.SuicideReason_t.values()[b.getInt("suicide")]);
                    break;

                case READ_PROBE_TIP:
                    onState_ProbeTip(b.getBoolean("pushed"));
                    break;

                case READ_MEMORY_DUMP:
                    onState_ParametersMemory(b.getByteArray("data"));
                    break;

                case READ_FPGA_POWER_SUPPLY:
                    onState_PowerSupply(SocketStateData.FpgaPowerSupply_t.values()[b.getInt("ps")]);
                    break;

                case READ_FPGA_DOMAIN:
                    onState_Domain(SocketStateData.FpgaDomain_t.values()[b.getInt("domain")]);
                    break;

                case READ_FRAME_VERSION:
                    onState_FamilyAndFrameVersion((FrameVersion)b.getParcelable("version"));
                    break;

                case READ_OFFSET:
                    onState_Offset(b.getInt("offset"));
                    break;

                case READ_ADC_REF:
                    onState_AdcRef((short)b.getInt("adc_ref"));
                    break;

                case READ_WIFI_INFO:
                    onState_WifiInfo((FrameWifiInfo) b.getParcelable("frame"));
                    break;

                case WRITE:
                    onState_Write(State_data_cmd.Cmd_W_t.values()[b.getInt("cmd")],
                            b.getBoolean("success"));
                    break;

                case READ_WIFI_SCAN_INFO:
                    onState_WifiScanInfo(b.getStringArrayList("list"));
                    break;

                case READ_FAVORITE_AP_CHANNEL:
                    onState_FavAPChannel(b.getShort("channel"));
                    break;

                default:
                    break;
            }
            // Returning false lets the message go on to the handler's own handleMessage after this
            // callback.
            return false;
        }
    });
    private Handler rawHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            IO_Raw_Data.Signal signal = b.getParcelable("signal");
            if (signal == null)
                return false;

            switch (signal) {
                case TRIG_RECEIVED:
                    onRaw_trigReceived();
                    break;

                case CONFIGURATION_SENT:
                    onRaw_ConfigurationSent((ConfigurationLow) b.getParcelable("low"));
                    break;

                case SAMPLE_FRAME_RECEIVED:
                    onRaw_SampleFrameReceived((SamplesFrame) b.getParcelable("frame"),
                            (ConfigurationLow) b.getParcelable("low"));
                    break;

                case GRAPHDATA_RECEIVED:
                    onRaw_GraphDataReceived(b);
                    break;

                case SINGLE_SHOT_TRIG_RECEIVED:
                    onRaw_singleShotTrigReceived();

                    break;

                default:
                    break;
            }
            return false;
        }
    });
    private Handler deviceMonitorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            DeviceMonitor.Signal signal = b.getParcelable("signal");
            // The incoming signal is removed so the same bundle can be forwarded with this class's
            // own Signal put in its place.
            b.remove("signal");

            if (signal == null)
                return false;

            switch (signal) {
                case STATE_CHANGED:
                    b.putParcelable("signal", Signal.MONITOR_STATE_CHANGED);
                    emit(b);
                    break;

                case ERRORS_CHANGED:
                    b.putParcelable("signal", Signal.ERRORS_CHANGED);
                    emit(b);
                    break;

                case ELAPSEDTIME_CHANGED:
                    // Updates this object's search progress before the event is forwarded to
                    // listeners.
                    onIkascope_Searching(b.getLong("elapsed"), b.getLong("total"));

                    b.putParcelable("signal", Signal.ELAPSEDTIME_CHANGED);
                    emit(b);
                    break;

                case HOST_EVENT:
                    b.putParcelable("signal", Signal.HOST_EVENT);
                    emit(b);
                    break;

                case HOST_EDIT:
                    b.putParcelable("signal", Signal.HOST_EDIT);
                    emit(b);
                    break;

                case HOST_FOUND:
                    b.putParcelable("signal", Signal.HOST_FOUND);
                    emit(b);
                    break;

                case HOST_LOST:
                    b.putParcelable("signal", Signal.HOST_LOST);
                    emit(b);
                    break;

                case HOST_LIST_CHANGED:
                    b.putParcelable("signal", Signal.HOST_LIST_CHANGED);
                    emit(b);
                    break;

                case IKASCOPE_EVENT:
                    Host_WS h = b.getParcelable("host");
                    // Event ordinal is mapped through values(); onSearchEvent then stores the host
                    // before emitting.
                    DeviceMonitor.Event_t ev = DeviceMonitor.Event_t.values()[b.getInt("event")];
                    onSearchEvent(h, ev);
                    b.putParcelable("signal", Signal.IKASCOPE_EVENT);
                    emit(b);
                    break;

                case IKASCOPE_FOUND:
                    // Locks the Callback object, not the Device, so this write does not share a
                    // lock with the synchronized(this) getters on Device.
                    synchronized (this) {
                        _host = b.getParcelable("host");
                    }
                    b.putParcelable("signal", Signal.IKASCOPE_FOUND);
                    emit(b);
                    break;

                case IKASCOPE_LOST:
                    b.putParcelable("signal", Signal.IKASCOPE_LOST);
                    emit(b);
                    break;

                case IKASCOPE_EDIT:
                    b.putParcelable("signal", Signal.IKASCOPE_EDIT);
                    emit(b);
                    break;

                case IKASCOPE_NOT_FOUND:
                    onIkascope_NotFound();

                    b.putParcelable("signal", Signal.IKASCOPE_NOT_FOUND);
                    emit(b);
                    break;

                default:
                    Log.w(TAG, "Wrong signal for this deviceMonitorHandler");
                    break;
            }
            return false;
        }
    });

    private void onIkascope_NotFound() {
        Log.w(TAG, "Ikascope not found!");
        change_search_status(Status_Search_t.Not_found);
    }

    public enum Status_t {
        Off,
        On,
        Setting,
        Update,
        Scope,
        Calibrate,
        BackgroundSearch,
        Autoset
    }

    public enum  Status_Setting_t {
        SettingOff(0),
        SettingOn(0x01000000),
        /**
         * These values come from Android resource ids, so they are not ordered or grouped like the
         * hex values of the other states.
         */
        SettingRead(android.R.attr.theme),
        SettingReadWifiList(android.R.attr.label),
        SettingReadWifiCanal(android.R.attr.icon),
        SettingReadWifiScanList(android.R.attr.name),
        SettingWrite(android.R.id.background),
        SettingWriteWifiList(android.R.id.checkbox),
        SettingWriteWifiCanal(android.R.id.content),
        SettingWaiting(android.R.string.cancel);

        int value;

        Status_Setting_t(int value) {
            this.value = value;
        }
    }

    public enum Status_Autoset_t {
        AutosetStop(0),
        AutosetStopWithTrigWorked(1),
        AutosetStopWithoutTrigWorked(2),
        AutosetStopWithTrigError(3),
        AutosetStopWithoutTrigError(4),
        /**
         * Running autoset states share 0x0100; the stopped results are 0 to 4.
         */
        AutosetRun(0x0100),
        AutosetRunWaitingForProbePushed(0x0101),
        AutosetRunAlgo(0x0102);
        int value;

        Status_Autoset_t(int value){
            this.value = value;
        }
    }

    public enum  Status_Search_t {
        In_search,
        Find_but_not_ready_to_be_used,
        Find_and_ready_to_be_used,
        Not_found
    }

    public enum  Status_Scope_t {
        ScopeStop(0),
        /**
         * Values are grouped by high bits: 0x0001xxxx for disabled states and 0x0100xxxx for
         * running states.
         */
        ScopeDisable(0x00010000),
        ScopeDisableTemperatureTooHigh(0x00010001),
        ScopeRun(0x01000000),
        ScopeRunNormalTrigger(android.R.attr.theme),
        ScopeRunNormalTriggerWaitingForTrigger(android.R.attr.label),
        ScopeRunNormalTriggerSampleReceivedRecently(android.R.attr.icon),
        ScopeRunNormalTriggerSampleNotReceivedRecently(android.R.attr.name),
        ScopeRunAutoWithTrig(0x01000020),
        ScopeRunAutoWithoutTrig(0x01000030),
        ScopeRunSingleWaitingForTrigger(0x01000040),
        ScopeRunSingleTrigged(0x01000050),
        ScopeRunSingleWaitingForRearm(0x01000060),
        ScopeRunWaitingACstabilization(0x01000070);

        public int value;
        Status_Scope_t(int value) {
            this.value = value;
        }
    }

    public enum Status_Calib_t{
        Status_Calib_NONE(0),
        /**
         * Each calibration kind has its own base bit (0x100, 0x200, 0x400), and the low byte gives
         * the phase.
         */
        Status_Calib_OFFSET(0x00000100),
        Status_Calib_OFFSET_IDLE(0x00000101),
        Status_Calib_OFFSET_PROGRESS(0x00000102),
        Status_Calib_OFFSET_DONE(0x00000103),
        Status_Calib_GAIN(0x00000200),
        Status_Calib_GAIN_IDLE(0x00000201),
        Status_Calib_GAIN_PROGRESS(0x00000202),
        Status_Calib_GAIN_DONE(0x00000203),
        Status_Calib_FS(0x00000400),
        Status_Calib_FS_IDLE(0x00000401),
        Status_Calib_FS_PROGRESS(0x00000402),
        Status_Calib_FS_DONE(0x00000403);

        int value;
        Status_Calib_t(int value) {
            this.value = value;
        }
    }

    public enum Error_Update_t {
        Error_Up_NoError(0),
        /**
         * 0x01xx codes are Wi-Fi update errors and 0x02xx codes are FPGA update errors.
         */
        Error_Up_Wifi(0x00000100),
        Error_Up_Wifi_Connection(0x00000101),
        Error_Up_Wifi_Timeout(0x00000102),
        Error_Up_Wifi_Erase(0x00000103),
        Error_Up_Wifi_Write(0x00000104),
        Error_Up_Wifi_Read(0x00000105),
        Error_Up_Wifi_Match(0x00000106),
        Error_Up_Wifi_Apply(0x00000107),
        Error_Up_Fpga(0x00000200),
        Error_Up_Fpga_Connection(0x00000201),
        Error_Up_Fpga_Timeout(0x00000202),
        Error_Up_Fpga_Write(0x00000203),
        Error_Up_Fpga_StartUpdate(0x00000204),
        Error_Up_Fpga_WritePage(0x00000205),
        Error_Up_Fpga_GetFamily(0x00000206);

        int value;

        Error_Update_t(int value) {
            this.value = value;
        }
    }

    public enum Error_Calib_t {
        Error_Calib_NOERROR,
        Error_Calib_NO_ANSWER,
        Error_Calib_PROBE_PUSHED,
        Error_Calib_SIGNAL_DTC,
        Error_Calib_VOLTAGE_WRONG,
        Error_Calib_GAIN_ERROR
    }

    public Device(Context context) {

        /* Default firmware versions and binaries used for updates */
        set_update_custom(VER_W, BIN_W1, BIN_W2, VER_F, BIN_F);

        _closing_mode = ClosingMode_t.Close_and_shutdow;
        _status = Status_t.Off;
        _action = Action_t.None;
        _auto_calibrate_offset = false;
        _auto_calibrate_gain = false;
        _auto_calibrate_fs = false;
        _auto_set = false;
        _update_state = Status_Update_t.Status_Up_No_Updating;
        _calibrate_state = Status_Calib_t.Status_Calib_NONE;
        _update_error = Error_Update_t.Error_Up_NoError;
        _calibrate_error = Error_Calib_t.Error_Calib_NOERROR;
        _progress = 0;
        _settings_data = new SettingsData(true);

        // Holds the application context weakly, not an activity, to avoid keeping a UI context
        // alive.
        _context = new WeakReference<Context>(context.getApplicationContext());
        // One-shot 2 s timer: the tick interval equals the total, so only onFinish does anything.
        _normal_trigger_led_timer = new CountDownTimer(2000, 2000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                onNormalTriggerLedTimeout();
            }
        };

        // The monitor reports back through deviceMonitorHandler, which translates its signals into
        // this class's signals.
        dev_mon = new DeviceMonitor(_context.get());
        dev_mon.addHandler(deviceMonitorHandler);

        _calib_read = new Calibration();
        _calib_write = new Calibration();
        _low_written = new ConfigurationLow();
        _low_to_write = new ConfigurationLow();
        _graphData = new ArrayList<GraphData>();
        _rawData = new ArrayList<SamplesFrame>();
    }
    public boolean openDevice(Host_WS host, boolean search_mode) {
        boolean opened = false;

        // Only open if the thread is not already running
        if (!inRunning()) {

            _action = Action_t.None;
            _auto_calibrate_offset = false;
            _auto_calibrate_gain = false;
            _auto_calibrate_fs = false;
            _auto_set = false;
            _update_state = Status_Update_t.Status_Up_No_Updating;
            _calibrate_state = Status_Calib_t.Status_Calib_NONE;
            _update_error = Error_Update_t.Error_Up_NoError;
            _calibrate_error = Error_Calib_t.Error_Calib_NOERROR;
            _progress = 0;
            _host = host;
            // search_mode seeds _setting_wifi, the same flag that setSettingsCommands and
            // setSettingData set.
            _setting_wifi = search_mode;

            // Auto-mode period starts at 1000 ms until a configuration supplies a derived value.
            _interval_ms = 1000;
            this.start();
            opened = true;
        }

        return opened;
    }

    /**
     * Records how the device is to be closed; the thread is asked to stop only when now is true,
     * otherwise the mode takes effect at a later stop.
     */
    public void closeDevice(ClosingMode_t mode, boolean now) {
        Log.d(TAG, "CLOSE DEVICE("+mode+")");

        synchronized (this) {
            _closing_mode = mode;
        }

        if (now)
            setStop();

    }

    private void onSearchEvent(Host_WS host, DeviceMonitor.Event_t event) {
        Log.d(TAG, "Search event: "+host.serial_number()+" "+host.clients_number()+" "+event);

        synchronized (this) {
            _host = host;
        }

        switch (event) {
            case Event_Find:
            case Event_Edit:
                // A host with no connected clients counts as free to use; any existing client
                // marks it found but busy.
                if (host.clients_number() == 0) {
                    change_search_status(Status_Search_t.Find_and_ready_to_be_used);
                } else {
                    change_search_status(Status_Search_t.Find_but_not_ready_to_be_used);
                }
                break;
            case Event_Lost:
                // Losing the host returns the search to in-progress rather than not found.
                change_search_status(Status_Search_t.In_search);
                break;

            default:
                break;
        }
    }

    public FrameWifiInfo wifi_info() {
        synchronized (this) {
            return _wifi_info;
        }
    }

    public short favorite_AP_channel() {
        synchronized (this) {
            return _fav_ap_channel;
        }
    }
    public Status_t state() {
        synchronized (this) {
            return _status;
        }
    }

    public Status_Setting_t state_setting() {
        synchronized (this) {
            return _setting_state;
        }
    }

    public Status_Search_t state_search() {
        synchronized (this) {
            return _search_state;
        }
    }

    public Status_Update_t state_update() {
        synchronized (this) {
            return _update_state;
        }
    }

    public Status_Scope_t state_scope() {
        synchronized (this) {
            return _scope_state;
        }
    }

    public Status_Calib_t state_calib() {
        synchronized (this) {
            return _calibrate_state;
        }
    }

    public Status_Autoset_t state_autoset() {
        synchronized (this) {
            return _autoset_state;
        }
    }

    public Error_Update_t error_update() {
        synchronized (this) {
            return _update_error;
        }
    }

    public Error_Calib_t error_calib() {
        synchronized (this) {
            return _calibrate_error;
        }
    }

    public short progress() {
        synchronized (this) {
            return _progress;
        }
    }

    /**
     * Returns a clone so callers cannot change the stored host; the result is null if cloning is
     * not supported, and a NullPointerException is thrown while no host has been set.
     */
    public Host_WS host() {
        synchronized (this) {
            Host_WS host = null;

            try {
                host = (Host_WS) _host.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return host;
        }
    }

    /**
     * Stores the firmware versions and binary names used for updates, with no locking, unlike the
     * other setters.
     */
    public void set_update_custom(short version_w, String bin_w, String bin_w_2,
                                  short version_f, String bin_f) {
        _vw = version_w;
        _vf = version_f;
        _bin_w1 = bin_w;
        _bin_w2 = bin_w_2;
        _bin_f = bin_f;
    }

    public void set_auto_calibrate_offset(boolean enable) {
        synchronized (this) {
            _auto_calibrate_offset = enable;
        }
    }

    public void set_auto_calibrate_gain(boolean enable) {
        Log.e(TAG, "OD&B must not copy this function");

        synchronized (this) {
            _auto_calibrate_gain = enable;
        }
    }

    public void set_auto_calibrate_fs(boolean enable) {
        Log.e(TAG, "OD&B must not copy this function");

        synchronized (this) {
            _auto_calibrate_fs = enable;
        }
    }
    public void set_configuration(ConfigurationHigh high) {
        // Auto-mode repost period in ms: 1 s plus twice the total sweep time and hold-off.
        // Example: time_tot 0.01 s and hold_off 0.005 s give 1000 + 2 * 15 = 1030 ms.
        long interval = (long) (1000.0+2.0*((TimeBases.instance().time_tot(high.timebase())+high.hold_off())*1000.0));
        // The timer is rearmed only when the period changes, so resending an unchanged
        // configuration does not push back a pending auto-mode timeout.
        if (_interval_ms != interval) {
            _interval_ms = interval;

            if (_auto_mode_timer != null) {
                // Drops the runnables already posted on this handler, so the old period no longer
                // fires alongside the new one.
                _auto_mode_timer.removeCallbacksAndMessages(null);
                _auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
            } else {
                // A Handler built with no Looper binds to the calling thread's looper, so the
                // first set_configuration must come from a thread that has one.
                _auto_mode_timer = new Handler();
                _auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
            }
        }

        // The low configuration is rebuilt from the high one with the current calibration, so a
        // calibration change only reaches the device through the next set_configuration.
        set_configuration(new ConfigurationLow(high, calibration()));
    }

    public void set_configuration(ConfigurationLow low) {
        ConfigurationLow l = low_written();

        // When the last written configuration was AUTO trigger mode with a normal trigger type,
        // the new low configuration keeps the normal trigger type rather than the one derived from
        // the high configuration.
        if (l.high().trigger_mode()== ConfigurationHigh.TriggerMode_t.AUTO &&
                l.trigger_type()== ScopeEnums.Trigger_Type_t.TRG_NORMAL) {
            low.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_NORMAL);
        }

        set_low_to_write(low);
    }

    /**
     * The calibration is timestamped and stored by reference, so later changes the caller makes to
     * the object are also seen here.
     */
    public void set_calibration(Calibration cal) {
        synchronized (this) {
            cal.set_timestamp_current();
            this._calib_write = cal;
        }
    }

    public void set_autoset(boolean autoset) {
        synchronized (this) {
            _auto_set = autoset;
        }

        autosetArmedChanged(autoset);
    }

    public void autosetToggle() {
        // The empty statement after the if is intentional: while in Autoset status the toggle is
        // ignored.
        if (state() == Status_t.Autoset); // currently in autoset mode, ignore

        else {
            boolean autoset;
            synchronized (this) {
                autoset = _auto_set;
            }
            // Reading and then writing the flag takes two separate locks, so two concurrent
            // toggles may both read the same value.
            set_autoset(!autoset);
        }
    }

    public boolean get_autoset() {
        synchronized (this) {
            return _auto_set;
        }
    }
    public void setSettingsCommands(ArrayList<State_data_cmd> cmds) {
        setSettingsCommands(cmds, true);
    }

    /**
     * Installs the command list and marks settings as not waiting; close_after_set is kept for the
     * settings sequence to act on.
     */
    public void setSettingsCommands(ArrayList<State_data_cmd> cmds, boolean close_after_set) {
        synchronized (this) {
            _settings_data._close_after_set = close_after_set;
            _settings_data._cmdl = cmds;
            _settings_data._waiting = false;
            _setting_wifi = true;
        }
    }

    public void setSettingData(boolean enabled) {
        synchronized (this) {
            _setting_wifi = enabled;
            _settings_data._waiting = enabled;
            if (!enabled) {
                // Disabling also clears close-after-set; enabling leaves it as it was.
                _settings_data._close_after_set = enabled;
            }
        }
    }

}
