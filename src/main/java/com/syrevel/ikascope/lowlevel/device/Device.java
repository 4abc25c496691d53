/*
 * Keeps one oscilloscope session alive on a worker thread. myRun searches the network for the host
 * through a DeviceMonitor; scope_mode then opens the state link and the raw-data link, runs the
 * stopped and running loops while both stay connected, closes the state link and searches again
 * until the thread stops. Replies reach three Handler callbacks on the Looper of the thread that
 * constructed the Device; they store frames and then clear or fail the single pending _action that
 * the worker thread is polling. Other threads only post requests (configuration, calibration
 * flags, autoset, settings commands) into fields read under the Device lock, and the loops pick
 * them up on their next pass. Status changes made through the change_* methods are compared with
 * the previous value and announced through emit as a REPORT bundle, next to specific signals that
 * carry frames, configurations and calibration.
 */
package com.syrevel.ikascope.lowlevel.device;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.helper.TimeHelper.ElapsedTimer;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.io.State_data_cmd;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh.Coupling_t;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh.TriggerMode_t;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh.TriggerOption_t;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.ListSampleFrame;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.Measure.TimeMeasure_t;
import com.syrevel.ikascope.lowlevel.scope.Measure.VoltBoundaries_t;
import com.syrevel.ikascope.lowlevel.scope.Measure.VoltMeasure_t;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums.Trigger_Type_t;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.TimeBases.TimeBase_t;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;
import com.syrevel.ikascope.lowlevel.socket.SocketFotaFPGA;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData.FpgaPowerSupply_t;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Runs the device session on its own thread. Every block_* helper below follows one pattern:
 * record the expected Action_t, send the request through IO_State_Data, then poll every 10 ms
 * until action() leaves that value, the link drops, the thread stops or 10 s pass. A helper
 * reports success only when the link is still CONNECTED and action() has returned to None.
 * <p>
 * Runs the device session from the thread: scope mode with its state and raw-data links, setting
 * mode driven from the scope loops, and the power-down on inactivity.
 */
public class Device extends SuperThread{

	/**
	 * Periodic task behind the auto-mode timer. Each run first checks that its own Handler is
	 * still the one stored in _auto_mode_timer, so storing a new Handler or null in that field
	 * stops an older chain at its next run without removing its callbacks. While it is current, it
	 * calls onAutoModeTimeout and reposts itself after _interval_ms. The interval is read at each
	 * post, so a new value takes effect on the next cycle. If onAutoModeTimeout nulls the field,
	 * this run still reposts once, and that next run sees the mismatch and ends the chain.
	 */
	private class AutoModeRun implements Runnable {
		Handler	_handler;
		AutoModeRun(Handler h) {
			_handler = h;
		}
		public void run() {
			if (_handler == _auto_mode_timer) {					// stop timer if changed
				onAutoModeTimeout();
				_handler.postDelayed(this, _interval_ms);
			}
		}
	}

    /**
     * Handler whose chain of AutoModeRun posts is live. It is built with the no-argument Handler
     * constructor, so it posts to the Looper of whichever thread created it: the caller of
     * set_configuration, or the raw handler's thread. It is replaced after every sent
     * AUTO/TRG_NORMAL configuration and every sample frame, and set to null by onAutoModeTimeout
     * once the scope no longer runs.
     */
    private Handler _auto_mode_timer;
    /**
     * Auto-mode period in milliseconds. openDevice resets it to 1000, and
     * set_configuration(ConfigurationHigh) recomputes it from the time base and the hold-off.
     */
    private long _interval_ms;

    /**
     * What close_state asks the device to do before the state link is switched off: shut down,
     * restart, or set a watchdog delay of DEFAULT_WATCHDOG_DELAY_SECS or WATCHDOG_DELAY_SECS.
     * closeDevice stores the chosen value. close_state uses the stored value in place of its
     * argument only when this thread has already been told to stop.
     */
    public enum ClosingMode_t {
        Close_and_shutdow,
        Close_and_restart,
        Close_and_free_device_from_wifi,
        Close_and_free_device
    }

    /**
     * Watchdog delay sent on Close_and_free_device_from_wifi. It is four times the 30 s delay used
     * while a session runs.
     */
    public static short DEFAULT_WATCHDOG_DELAY_SECS = (short) 120;
    /**
     * Watchdog delay given to prepare_state when scope mode opens a session, and sent again on
     * Close_and_free_device. The state link feeds the watchdog every FEED_WATCHDOG_SECS, so three
     * feeds fit in one delay.
     */
    public static short WATCHDOG_DELAY_SECS = (short) 30;
    /**
     * Feed period in seconds. scope_mode multiplies it by 1000 before handing it to IO_State_Data,
     * so 10 becomes 10000 ms.
     */
    public static short FEED_WATCHDOG_SECS = (short) 10;
    /**
     * Gap below TEMPERATURE_TOO_HIGH that scope_disabled_mode needs before it turns the probe tip
     * back on. With 60 and 5, the tip goes off at 60 or more and comes back only below 55, so a
     * reading that hovers around 60 does not toggle it on every pass.
     */
    private short TEMPERATURE_HYSTERESIS = (short) 5;
    private short TEMPERATURE_TOO_HIGH = (short) 60;
    /**
     * Seconds between state refresh requests. It is passed to set_state_autorefresh only after the
     * scope session setup has succeeded.
     */
    private short STATE_REFRESH_SECS = (short) 5;
    /**
     * Inactivity limit for the stopped and disabled loops. The short is widened to int before it
     * is multiplied by 1000, so 600 gives 600000 ms without overflow.
     */
    private short INACTIVE_TIMEOUT_SECS = (short) 600;
    /**
     * Autoset budget in milliseconds, checked against the timer that scope_auto_set starts before
     * both algorithms. The with-trigger attempt and the fallback therefore share one 15000 ms
     * budget; the value still fits in a short (at most 32767).
     */
    private short AUTOSET_TIMEOUT = (short) 15000;
    private short VER_W = (short) 0;
    private short VER_F = (short) 0;
    private String BIN_W1 = "user1.4096.new.6.bin";
    private String BIN_W2 = "user2.4096.new.6.bin";
    private String BIN_F = "";
    private int RETRY = 2;
    /**
     * Host in use or being searched for. The monitor callbacks and prepare_state write it under
     * the Device lock, and host() hands out a clone of it.
     */
    private Host_WS _host;
    /**
     * Firmware versions and binary names stored by set_update_custom; the constructor seeds them
     * with the defaults above.
     */
    private short _vw;
    private short _vf;
    private String _bin_w1;
    private String _bin_w2;
    private String _bin_f;
    /**
     * Network search monitor. background_search_mode replaces it with a fresh instance for every
     * search and moves deviceMonitorHandler over to the new one; stop() releases it and leaves the
     * field null.
     */
    private DeviceMonitor dev_mon;
    /**
     * Last favorite access-point channel reported by the device, returned by
     * favorite_AP_channel().
     */
    private short _fav_ap_channel;
    /**
     * Last Wi-Fi info frame. prepare_state and setting_mode read it right after
     * block_dump_wifi_info returns, which relies on onState_WifiInfo storing the frame before it
     * clears the action.
     */
    private FrameWifiInfo _wifi_info;
    private FrameId _id;
    /**
     * Last FrameState, null until the device sends one in this session. onState_FrameState
     * compares each new frame with it, so only changes are announced.
     */
    private FrameState _f_state;
    private FrameVersion _f_version;
    /**
     * Status fields returned by the synchronized getters. They are changed through the change_*
     * methods, which emit REPORT only when a value actually changes.
     */
    private Status_Scope_t _scope_state;
    private Status_Calib_t _calibrate_state;
    private Status_Autoset_t _autoset_state;
    private Status_Update_t _update_state;
    private Status_Setting_t _setting_state;
    /**
     * Number of items a pending block_read_graph_data or block_read_sample_frame is waiting for.
     * The raw handler clears the action once the matching buffer reaches this size.
     */
    private int _nbMaxGraph;
    private int _nbMaxRaw;
    private Status_Search_t _search_state;
    /**
     * Closing mode stored by closeDevice and read by close_state once the thread has stopped.
     */
    private ClosingMode_t _closing_mode;
    private Status_t _status;
    /**
     * The single pending request the worker thread is waiting on. A block_* helper writes the
     * value it expects. A handler callback sets it back to None on a matching reply, or to
     * NotWrite when the device reports a failed write. Because there is one slot, only one request
     * can be in flight at a time, and the helpers count anything other than None as failure.
     */
    private Action_t _action;
    /**
     * Shared settings request. The UI side fills it through setSettingsCommands and
     * setSettingData, and setting_mode copies it into its own SettingsData on every poll.
     */
    private SettingsData _settings_data;
    /**
     * Asks the scope loops to enter settings mode on their next pass. setting_mode reads and
     * clears it in one locked step, so each request is consumed once.
     */
    private boolean _setting_wifi;
    private Error_Update_t _update_error;
    private Error_Calib_t _calibrate_error;
    /**
     * Percentage shared by the update status and the calibration status; whichever was set last
     * wins.
     */
    private short _progress;

    /**
     * Calibration as last read from device memory. calibration() returns copies of it, and
     * block_apply_parameters_memory compares it with _calib_write to decide whether the memory
     * must be written.
     */
    private Calibration _calib_read;
    /**
     * Calibration that should be in device memory. set_calibration replaces the object itself, and
     * block_set_parameters_memory serializes it.
     */
    private Calibration _calib_write;
    /**
     * Low-level configuration that the raw link last reported as sent (stored by
     * onRaw_ConfigurationSent). low_written() hands out copies of it.
     */
    private ConfigurationLow _low_written;
    /**
     * Configuration requested for the device. set_configuration and the trigger callbacks update
     * it, and block_apply_configuration sends it whenever it differs from _low_written apart from
     * its id.
     */
    private ConfigurationLow _low_to_write;
    /**
     * One-shot requests set from other threads. scope_auto_calibration reads and clears the three
     * calibration flags together, and scope_auto_set clears _auto_set after a run.
     */
    private boolean _auto_calibrate_offset;
    private boolean _auto_calibrate_gain;
    private boolean _auto_calibrate_fs;
    private boolean _auto_set;

    /**
     * Two-second timer that onRaw_GraphDataReceived restarts on each graph in a normal-trigger
     * state. When it runs out, the scope status becomes
     * ScopeRunNormalTriggerSampleNotReceivedRecently.
     */
    private CountDownTimer _normal_trigger_led_timer;
    /**
     * Application context held weakly; it is used to build each DeviceMonitor.
     */
    private WeakReference<Context> _context;

    /**
     * Buffers the raw handler fills while a block_read_* helper waits. The helper copies and
     * clears them under the Device lock.
     */
    private ArrayList<GraphData> _graphData;
    private ArrayList<SamplesFrame> _rawData;

    /**
     * Receives the state link's messages. It is built with Handler(Callback) and no Looper, so the
     * callback runs on the Looper of the thread that constructed this Device, not on the worker
     * thread; that is why the values it writes go through the Device lock. Enum payloads arrive as
     * ordinals and are turned back with values()[i], so both sides must share the same constant
     * order.
     */
    private Handler stateHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            IO_State_Data.Signal signal = b.getParcelable("signal");
            Log.v(TAG, "bundle : "+b);
            // A message without a signal is ignored.
            if (signal == null)
                return false;

            switch (signal) {
                case READ_ID:
                    onState_FrameID((FrameId) b.getParcelable("frame"));
                    break;

                case READ_STATE:
                    // The FrameState payload is read under the "state" key, not "frame".
                    onState_FrameState(b.<FrameState>getParcelable("state"));
                    break;

                case READ_SUICIDE:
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
            return false;
        }
    });
    /**
     * Receives the raw-data link's messages on the same Looper as stateHandler and forwards each
     * one to the matching onRaw_* method.
     */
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
    /**
     * Relays DeviceMonitor messages to the listeners of this Device. The incoming signal key is
     * removed and replaced by the Device.Signal of the same meaning, so the rest of the bundle
     * reaches emit unchanged. Three cases update local state first: elapsed time feeds the update
     * progress, IKASCOPE_EVENT sets the search status, and IKASCOPE_NOT_FOUND marks the search as
     * failed.
     */
    private Handler deviceMonitorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            DeviceMonitor.Signal signal = b.getParcelable("signal");
            // Removed before the switch, so the key put back below holds a Device.Signal rather
            // than a DeviceMonitor.Signal.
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
                    // The event travels as an ordinal of DeviceMonitor.Event_t.
                    DeviceMonitor.Event_t ev = DeviceMonitor.Event_t.values()[b.getInt("event")];
                    // onSearchEvent runs before emit, so listeners already see the updated search
                    // status when the event reaches them.
                    onSearchEvent(h, ev);
                    b.putParcelable("signal", Signal.IKASCOPE_EVENT);
                    emit(b);
                    break;

                case IKASCOPE_FOUND:
                    // Locks the Device, as the synchronized(this) getters on Device do.
                    synchronized (Device.this) {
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

    /**
     * Setting Not_found ends the wait loop in background_search_mode with a false result.
     */
    private void onIkascope_NotFound() {
        Log.w(TAG, "Ikascope not found!");
        change_search_status(Status_Search_t.Not_found);
    }

    /**
     * Top-level mode returned by state(). The worker thread moves through Off, On,
     * BackgroundSearch and Scope. It enters Setting, Calibrate and Autoset from the scope loops,
     * and afterwards goes back to the previous mode (Setting) or to Scope (Calibrate, Autoset).
     */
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

	/**
	 * Steps of setting_mode in the order it walks them: SettingOn, then reading the scan list, the
	 * Wi-Fi list and the favorite channel, SettingWaiting while commands are awaited, SettingWrite
	 * while they run, and SettingOff when the session ends.
	 */
	public enum Status_Setting_t {
		// default
		SettingOff(					0x00000000),			// waiting for the device to be ready to communicate.
		SettingOn(					0x01000000),			// ready to send cmd.

		// for Read
		SettingRead(				0x01010000),			// to do Read.
		SettingReadWifiList(		0x01010001),			// to do ReadWifiList.
		SettingReadWifiCanal(		0x01010002),			// to do ReadWifiCanal.
		SettingReadWifiScanList(	0x01010003),			// to do ReadWifiScanList.
		
		// for Write
		SettingWrite(				0x01020000),			// to do Write.
		SettingWriteWifiList(		0x01020001),			// to do WriteWifiList.
		SettingWriteWifiCanal(		0x01020002),

		SettingWaiting(				0x01040000);	

		int value;

		Status_Setting_t(int v) {
			value = v;
		}
	}

    /**
     * Returned by state_autoset(). AutosetRunWaitingForProbePushed is set while scope_auto_set
     * waits for run mode, AutosetRunAlgo while the algorithms run, and one of the Stop results
     * afterwards.
     */
    public enum Status_Autoset_t {
        AutosetStop(0),
        AutosetStopWithTrigWorked(1),
        AutosetStopWithoutTrigWorked(2),
        AutosetStopWithTrigError(3),
        AutosetStopWithoutTrigError(4),
        AutosetRun(0x0100),
        AutosetRunWaitingForProbePushed(0x0101),
        AutosetRunAlgo(0x0102);
        int value;

        Status_Autoset_t(int value){
            this.value = value;
        }
    }

    /**
     * Result of the network search, set from monitor events. A host with zero clients is ready, a
     * host with clients is found but busy, and a lost host goes back to In_search.
     * background_search_mode keeps waiting through both In_search and
     * Find_but_not_ready_to_be_used.
     */
    public enum  Status_Search_t {
        In_search,
        Find_but_not_ready_to_be_used,
        Find_and_ready_to_be_used,
        Not_found
    }

	/**
	 * Values are laid out so a bit mask tests a whole family. The graph and LED handlers check
	 * (value & 0x01010000) == 0x01010000, which holds for the four normal-trigger states, e.g.
	 * 0x01010002. It fails for ScopeRunAutoWithTrig, since 0x01000020 & 0x01010000 gives
	 * 0x01000000. onAutoModeTimeout tests the 0x01000000 bit the same way: every ScopeRun state
	 * has it, and the stop and disable states do not.
	 */
	public enum Status_Scope_t {
		ScopeStop								(0x00000000),

		ScopeDisable							(0x00010000),
		ScopeDisableTemperatureTooHigh			(0x00010001),

		ScopeRun								(0x01000000),

		ScopeRunNormalTrigger					(0x01010000),
		ScopeRunNormalTriggerWaitingForTrigger	(0x01010001),
		ScopeRunNormalTriggerSampleReceivedRecently		(0x01010002),
		ScopeRunNormalTriggerSampleNotReceivedRecently	(0x01010003),

		ScopeRunAutoWithTrig					(0x01000020),
		ScopeRunAutoWithoutTrig					(0x01000030),

		ScopeRunSingleWaitingForTrigger			(0x01000040),
		ScopeRunSingleTrigged					(0x01000050),
		ScopeRunSingleWaitingForRearm			(0x01000060),

		ScopeRunWaitingACstabilization			(0x01000070);
		public int value;


		Status_Scope_t(int v) {
			value = v;
		}
	}

    /**
     * Returned by state_calib(). scope_auto_calibration sets the PROGRESS values while each pass
     * runs, and OFFSET_DONE when the offset pass finishes.
     */
    public enum Status_Calib_t{
        Status_Calib_NONE(0),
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

    /**
     * Returned by error_calib(). NO_ANSWER is set when a link command or a sample read fails.
     * SIGNAL_DTC is set when the offset loop cannot get a flat and stable input within its try
     * limits.
     */
    public enum Error_Calib_t {
        Error_Calib_NOERROR,
        Error_Calib_NO_ANSWER,
        Error_Calib_PROBE_PUSHED,
        Error_Calib_SIGNAL_DTC,
        Error_Calib_VOLTAGE_WRONG,
        Error_Calib_GAIN_ERROR
    }

	public enum Status_Update_t {
		Status_Up_No_Updating	(0),
		Status_Up_Wifi_Updating	(0x0100),
		Status_Up_Wifi_Checking	(0x0101),
		Status_Up_Wifi_Erase	(0x0102),
		Status_Up_Wifi_Write	(0x0103),
		Status_Up_Wifi_Read		(0x0104),
		Status_Up_Wifi_Apply	(0x0105),
		Status_Up_Wifi_Search	(0x0106),

		Status_Up_Fpga_Updating			(0x0200),
		Status_Up_Fpga_Checking			(0x0201),
		Status_Up_Fpga_Connect			(0x0202),
		Status_Up_Fpga_Set_Power_ON		(0x0203),
		Status_Up_Fpga_Send_SPI			(0x0204),
		Status_Up_Fpga_Set_Power_OFF		(0x0205),
		Status_Up_Fpga_Set_normal_Domain	(0x0206),
		Status_Up_Fpga_Get_Frame_Ver	(0x0207),
		Status_Up_Fpga_Get_Frame_ID		(0x0208),
		Status_Up_Fpga_Apply			(0x0209);
 
 		int value;
 
 		Status_Update_t(int v) {
 			value = v;
 		}
	}


	public enum Update_t {
		Up_to_date,
		Up_Done,
		Up_Failed
	}

 	/**
 	 * Values of the single _action slot. Each request value names the reply the worker waits for.
 	 * None means the reply came, NotWrite means the device reported the write as failed, and the
 	 * block_* helpers treat any value other than None as failure.
 	 */
 	public enum Action_t {
		None,
		Timeout,
		NotWrite,

 		// State
 		State_Connect,
 		State_Frame_Version,
 		State_Frame_ID,
 		State_Prob_Tip_Enable,
 		State_Prob_Tip_Disable,
 		State_Change_Offset,
		State_Change_AdcRef,
 		State_Change_Wifi_Led,
 		State_Add_Wifi,
 		State_Remove_Wifi,
 		State_Change_Wifi_Priority,
 		State_Dump_Wifi_Info,
		State_Dump_Wifi_Scan_Info,
		State_Change_Fav_AP_Channel,
		State_Get_Fav_AP_Channel,
		State_Reset_and_restart,
 		State_Restart,
 		State_Shutdown,
 		
 		Server_OpenClose,
 
 		// Fpga
 		Fpga_Power_ON,
 		Fpga_Power_OFF,
 		Fpga_Normal_Domain,
 		Fpga_Boot_Domain,
 		Set_Watchdog,
 
 		// Parameters
 		Parameters_Memory_Get,
 		Parameters_memory_Set,
 
 		// Raw
 		Raw_Set_Conf,
 		Raw_Get_SamplesFrame,
 		Raw_Get_GraphData;

		@Override
		public String toString() {
			// Each case returns the constant's own name, so log lines read the same as name(). The
			// default applies only to constants added without a case.
			switch(this) {
				case None:		return "None";
				case Timeout:		return "Timeout";
				case NotWrite:		return "NotWrite";
				case State_Connect:	return "State_Connect";
				case State_Frame_Version:	return "State_Frame_Version";
				case State_Frame_ID:	return "State_Frame_ID";
				case State_Prob_Tip_Enable:	return "State_Prob_Tip_Enable";
				case State_Prob_Tip_Disable:	return "State_Prob_Tip_Disable";
				case State_Change_Offset:	return "State_Change_Offset";
				case State_Change_AdcRef:	return "State_Change_AdcRef";
				case State_Change_Wifi_Led:	return "State_Change_Wifi_Led";
				case State_Add_Wifi:	return "State_Add_Wifi";
				case State_Remove_Wifi:	return "State_Remove_Wifi";
				case State_Change_Wifi_Priority:	return "State_Change_Wifi_Priority";
				case State_Dump_Wifi_Info:	return "State_Dump_Wifi_Info";
				case State_Reset_and_restart:	return "State_Reset_and_restart";
				case State_Restart:	return "State_Restart";
				case Server_OpenClose:	return "Server_OpenClose";
				case Fpga_Power_ON:	return "Fpga_Power_ON";
				case Fpga_Power_OFF:	return "Fpga_Power_OFF";
				case Fpga_Normal_Domain:	return "Fpga_Normal_Domain";
				case Fpga_Boot_Domain:	return "Fpga_Boot_Domain";
				case Set_Watchdog:	return "Set_Watchdog";
				case Parameters_Memory_Get:	return "Parameters_Memory_Get";
				case Parameters_memory_Set:	return "Parameters_memory_Set";
				case Raw_Set_Conf:	return "Raw_Set_Conf";
				case Raw_Get_SamplesFrame:	return "Raw_Get_SamplesFrame";
				case Raw_Get_GraphData : return "Raw_Get_GraphData";
				case State_Change_Fav_AP_Channel : return "State_Change_Fav_AP_Channel";
				case State_Dump_Wifi_Scan_Info : return "State_Dump_Wifi_Scan_Info";
				case State_Get_Fav_AP_Channel : return "State_Get_Fav_AP_Channel";
				case State_Shutdown : return "State_Shutdown";
				default : return "Action_t{}";
			}
		}

 	}

	/**
	 * Keys the bundles this Device emits under "signal". It is Parcelable so it can sit in a
	 * Bundle. It is written as its ordinal and read back with values()[i], so the order of the
	 * constants is part of the exchanged format.
	 */
	public enum Signal implements Parcelable {
		// value changed
		REPORT,
		ID_CHANGED,
		STATE_CHANGED,
		WIFI_INFO_CHANGED,
		WIFI_SCAN_INFO_CHANGED,
		FAVORITE_AP_CHANNEL_CHANGED,
		WIFI_SETTING_CHANGED,
		PROBE_TIP_CHANGED,
		CALIBRATION_CHANGED,
		SAMPLE_FRAME_RECEIVED,
		GRAPH_DATA_RECEIVED,
		APPLY_HIGHCONFIGURATION_TO_SCREEN,
		AUTOSET_ARMED_CHANGED,
		SIGNAL_NOT_FOUND,
		GRAPH_CLEANING,
		ERRORS_CHANGED,
		ELAPSEDTIME_CHANGED,
		
		// network access signals
		HOST_EDIT,
		HOST_FOUND,
		HOST_LOST,
		HOST_LIST_CHANGED,
		IKASCOPE_FOUND,
		IKASCOPE_NOT_FOUND,
		HOST_EVENT,
		IKASCOPE_EVENT,
		IKASCOPE_LOST,
		IKASCOPE_EDIT,
		MONITOR_STATE_CHANGED,

		SUICIDE;

		/**
		 * Maps an ordinal to a constant and returns SIGNAL_NOT_FOUND for anything outside
		 * 0..length-1, e.g. -1 or values().length.
		 */
		public static Signal get(int i) {
			if (i < 0 || i >= values().length) return SIGNAL_NOT_FOUND;
			return values()[i];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel p, int flags) {
			p.writeInt(ordinal());
		}

		public static final Parcelable.Creator<Signal> CREATOR = new Parcelable.Creator<Signal>() {
			public Signal createFromParcel(Parcel source) {
				return values()[source.readInt()];
			}
			public Signal[] newArray(int size) {
				return new Signal[size];
			}
		};
	}

    public enum fpga_family_t{
        XC3S50AN_1M,
        XC3S50AN_2M,
        FPGA_NOT_DETECTED
    }

    /**
     * Settings request handed from the UI side to setting_mode: whether to keep waiting, the
     * commands to run in order, and whether to restart the device afterwards.
     */
    private class SettingsData {
        boolean _waiting;
        ArrayList<State_data_cmd> _cmdl;
        boolean _close_after_set;

        SettingsData(boolean waiting, ArrayList<State_data_cmd> cmdl, boolean close_after_set) {
            _waiting = waiting;
            _cmdl = cmdl;
            _close_after_set = close_after_set;
        }

        /**
         * Without an explicit flag, the device is restarted after the commands run.
         */
        SettingsData(boolean waiting, ArrayList<State_data_cmd> cmdl) {
            this(waiting, cmdl, true);
        }

        SettingsData(boolean waiting) {
            this(waiting, new ArrayList<>());
        }

        SettingsData() {
            this(true, new ArrayList<>());
        }

        /**
         * Copies another request. The command list becomes a new ArrayList holding the same
         * command objects, so setting_mode can remove entries from its copy without touching the
         * shared list.
         */
        void set(SettingsData cpy) {
            _waiting = cpy._waiting;
            _cmdl = new ArrayList<>();
            _cmdl.addAll(cpy._cmdl);
            _close_after_set = cpy._close_after_set;
        }
    }

    /**
     * Sets every status to its idle value and builds the LED timer, the first DeviceMonitor and
     * empty calibration and configuration holders. The handlers declared as fields are bound here
     * to the calling thread's Looper. No session starts until openDevice.
     */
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

        // Only the application context is kept, and only weakly, so this object keeps no
        // shorter-lived context alive.
        _context = new WeakReference<Context>(context.getApplicationContext());
        // onTick is empty; only the expiry, 2000 ms after start(), matters.
        _normal_trigger_led_timer = new CountDownTimer(2000, 2000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                onNormalTriggerLedTimeout();
            }
        };

        // This first monitor only serves until background_search_mode replaces it.
        dev_mon = new DeviceMonitor(_context.get());
        dev_mon.addHandler(deviceMonitorHandler);

        _calib_read = new Calibration();
        _calib_write = new Calibration();
        _low_written = new ConfigurationLow();
        _low_to_write = new ConfigurationLow();
        _graphData = new ArrayList<GraphData>();
        _rawData = new ArrayList<SamplesFrame>();
    }
    /**
     * Starts one session if the thread is not already running. It resets the calibration, autoset
     * and update flags, clears the last FrameState and stores the host to search for. It returns
     * false and changes nothing while inRunning() reports a live thread, so a second call cannot
     * replace the host of a running session.
     */
    public boolean openDevice(Host_WS host, boolean setting_wifi) {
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
            // A new session reports its first state even when it equals the last session's.
            _f_state = null;
            // setting_wifi seeds _setting_wifi, the same flag that setSettingsCommands and
            // setSettingData set.
            _setting_wifi = setting_wifi;

            // The auto-mode period starts at 1000 ms until set_configuration computes one.
            _interval_ms = 1000;
            this.start();
            opened = true;
        }

        return opened;
    }

    /**
     * Records how the session should end. With now false, the stored mode only takes effect in a
     * close_state that runs after this thread has been stopped; with now true, setStop() is also
     * called, and the loops, which all test isRunning(), wind down.
     */
    public void closeDevice(ClosingMode_t mode, boolean now) {
        Log.d(TAG, "CLOSE DEVICE("+mode+")");

        synchronized (this) {
            _closing_mode = mode;
        }

        if (now)
            setStop();

    }

    /**
     * Stores the host reported by the monitor and turns the event into a search status. Find or
     * Edit with zero clients gives Find_and_ready_to_be_used, with one or more clients
     * Find_but_not_ready_to_be_used; Lost goes back to In_search. Other events leave the status as
     * it is.
     */
    private void onSearchEvent(Host_WS host, DeviceMonitor.Event_t event) {
        Log.d(TAG, "Search event: "+host.serial_number()+" "+host.clients_number()+" "+event);

        synchronized (this) {
            _host = host;
        }

        switch (event) {
            case Event_Find:
            case Event_Edit:
                if (host.clients_number() == 0) {
                    change_search_status(Status_Search_t.Find_and_ready_to_be_used);
                } else {
                    change_search_status(Status_Search_t.Find_but_not_ready_to_be_used);
                }
                break;
            case Event_Lost:
                change_search_status(Status_Search_t.In_search);
                break;

            default:
                break;
        }
    }

    /**
     * The getters below lock the Device, so each one returns the value last written by the worker
     * thread or by a handler callback.
     */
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
     * Returns a clone, so callers cannot change the session's host. If clone throws
     * CloneNotSupportedException, the trace is printed and null is returned.
     */
    public Host_WS host() {
        synchronized (this) {
            Host_WS host = null;

            try {
                host = _host.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            return host;
        }
    }

    public void set_update_custom(short version_w, String bin_w, String bin_w_2,
                                  short version_f, String bin_f) {
        _vw = version_w;
        _vf = version_f;
        _bin_w1 = bin_w;
        _bin_w2 = bin_w_2;
        _bin_f = bin_f;
    }

    /**
     * Requests an offset calibration; scope_auto_calibration picks it up and clears it on the next
     * pass of either scope loop.
     */
    public void set_auto_calibrate_offset(boolean enable) {
        synchronized (this) {
            _auto_calibrate_offset = enable;
        }
    }

    /**
     * Requests a gain calibration, picked up and cleared the same way as the offset request.
     */
    public void set_auto_calibrate_gain(boolean enable) {
        Log.e(TAG, "OD&B must not copy this function");

        synchronized (this) {
            _auto_calibrate_gain = enable;
        }
    }

    /**
     * Requests a full-scale calibration, picked up and cleared the same way as the offset request.
     */
    public void set_auto_calibrate_fs(boolean enable) {
        Log.e(TAG, "OD&B must not copy this function");

        synchronized (this) {
            _auto_calibrate_fs = enable;
        }
    }
    /**
     * Recomputes the auto-mode period as 1000 ms plus twice the acquisition span: time_tot of the
     * time base plus the hold-off, times 1000. For a span of 0.5 the period is 1000 + 2*500 = 2000
     * ms. Only when the period changes is the timer chain restarted, by removing pending posts and
     * posting a new AutoModeRun; new Handler() here needs a Looper on the calling thread. The
     * high-level settings are then converted with a copy of the current calibration.
     */
    public void set_configuration(ConfigurationHigh high) {
        long interval = (long) (1000.0+2.0*((TimeBases.instance().time_tot(high.timebase())+high.hold_off())*1000.0));
        if (_interval_ms != interval) {
            _interval_ms = interval;

            if (_auto_mode_timer != null) {
                _auto_mode_timer.removeCallbacksAndMessages(null);
                _auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
            } else {
                _auto_mode_timer = new Handler();
                _auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
            }
        }

        set_configuration(new ConfigurationLow(high, calibration()));
    }

    /**
     * Queues a low-level configuration for the scope loop to send. If the last sent configuration
     * is AUTO and already switched to TRG_NORMAL because a trigger was seen, the new one gets
     * TRG_NORMAL too, so the trigger type learned from that configuration carries over.
     */
    public void set_configuration(ConfigurationLow low) {
        ConfigurationLow l = low_written();

        if (l.high().trigger_mode()== ConfigurationHigh.TriggerMode_t.AUTO &&
                l.trigger_type()== ScopeEnums.Trigger_Type_t.TRG_NORMAL) {
            low.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_NORMAL);
        }

        set_low_to_write(low);
    }

    /**
     * Stamps the calibration with the current time and makes it the one to write. The object
     * itself is stored, not a copy, so later changes made through the caller's reference reach
     * _calib_write.
     */
    public void set_calibration(Calibration cal) {
        synchronized (this) {
            cal.set_timestamp_current();
            this._calib_write = cal;
        }
    }

    /**
     * Arms or disarms autoset and announces AUTOSET_ARMED_CHANGED. scope_auto_set runs it on the
     * next pass of the running loop, and disarming during its wait for run mode cancels it.
     */
    public void set_autoset(boolean autoset) {
        synchronized (this) {
            _auto_set = autoset;
        }

        autosetArmedChanged(autoset);
    }

    /**
     * Flips the armed flag unless autoset is already running, so a toggle during a run is ignored.
     * The read and the write take the lock separately.
     */
    public void autosetToggle() {
        if (state() == Status_t.Autoset); // currently in autoset mode, ignore

        else {
            boolean autoset;
            synchronized (this) {
                autoset = _auto_set;
            }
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
     * Hands a command list to a waiting setting_mode. Clearing _waiting releases its wait loop,
     * and setting _setting_wifi makes the scope loops enter settings mode if it is not active yet.
     * The list is stored by reference, and setting_mode clears it after running its own copy, so
     * the caller's list ends up empty.
     */
    public void setSettingsCommands(ArrayList<State_data_cmd> cmds, boolean close_after_set) {
        synchronized (this) {
            _settings_data._close_after_set = close_after_set;
            _settings_data._cmdl = cmds;
            _settings_data._waiting = false;
            _setting_wifi = true;
        }
    }

    /**
     * true asks for settings mode and keeps it waiting for commands. false ends the wait: any
     * commands already queued still run, but _close_after_set is cleared so no restart follows.
     */
    public void setSettingData(boolean enabled) {
        synchronized (this) {
            _setting_wifi = enabled;
            _settings_data._waiting = enabled;
            if (!enabled) {
                _settings_data._close_after_set = enabled;
            }
        }
    }


	
	//*******************************************************
	// 
	// 								Slots
	// 
	//*******************************************************
	
	
	private void onIkascope_Searching(long elapsed, long total)
	{
		// Turns the monitor's elapsed and total search time into update progress, but only while
		// an update is searching for the device.
		if (state() == Status_t.Update && state_update() == Status_Update_t.Status_Up_Wifi_Search)
		{
			Log.d(TAG, "Search Ikascope "+elapsed+"/"+total);
			short p = -1; 
			if (total > 0)
			{  
				// Percentage of the search time elapsed, clamped to 100; e.g. 3 of 12 gives 25. When
				// total is 0 or less the progress stays -1, so no division by zero happens.
				p = (short) (elapsed > 0 ? (elapsed*100)/total : 0); 
				if (p > 100)
					p = 100;
			}
			change_updating_status(Status_Update_t.Status_Up_Wifi_Search, p);
		}
	}
	
	
	
	/**
	 * Stores the version frame and completes a pending block_get_frame_version.
	 */
	@SuppressWarnings("unused")
	private void onState_FamilyAndFrameVersion(FrameVersion f_version)
	{
		synchronized (this) {
			_f_version = f_version;
		}
		if (action() == Action_t.State_Frame_Version)
			setAction(Action_t.None); 
	}

	/**
	 * Stores the ID frame and completes a pending block_get_frame_id. ID_CHANGED is announced
	 * whether or not a request was pending.
	 */
	private void onState_FrameID(FrameId id)
	{
		synchronized (this) {
			_id = id;
		}
		if (action() == Action_t.State_Frame_ID)
		{
			setAction(Action_t.None);
		}
		
		// also signal
		idChanged(id);
	}
	
	
	// Power supply
	private void onState_PowerSupply(SocketStateData.FpgaPowerSupply_t supply) 
	{
		// Completes block_set_FPGA_power_supply only when the reported supply matches the
		// requested direction; a report of the other state leaves the request pending until its 10
		// s limit.
		Log.d(TAG, "Signal power supply changed : "+supply);
		
		switch(supply)
		{
		case PowerSuppy_On:
			if (action() == Action_t.Fpga_Power_ON)
				setAction(Action_t.None);
			break;
		case PowerSuppy_Off:
			if (action() == Action_t.Fpga_Power_OFF)
				setAction(Action_t.None);
			break;	
		}
		
	}

	private void onState_Domain(SocketStateData.FpgaDomain_t domain)
	{
		// Completes block_set_FPGA_domain only when the reported domain is the one requested.
		Log.d(TAG, "Signal domain changed : "+domain);

		switch(domain)
		{
		case Domain_Boot:
			if (action() == Action_t.Fpga_Boot_Domain)
				setAction(Action_t.None);
			break;
		case Domain_Normal:
			if (action() == Action_t.Fpga_Normal_Domain)
				setAction(Action_t.None);
			break;	
		}
	}

	//Probe tip
	private void onState_ProbeTip(boolean pushed)
	{
		// Only forwarded as PROBE_TIP_CHANGED; a pending tip request is completed by the write
		// acknowledgment in onState_Write.
		Log.d(TAG, "Signal Probe type : "+(pushed ? "Pushed" : "Released"));
		probeTipChanged(pushed);
	}

	// FrameState 
	private void onState_FrameState(FrameState state)
	{
		// Announces a FrameState only when it differs from the stored one. If both are non-null,
		// equals decides. A null arriving after a stored frame is stored silently. Anything
		// arriving while nothing is stored, null included, is announced. openDevice clears
		// _f_state, so the first frame of each session is reported.
		boolean notify = true; 
		synchronized (this) {
			if (state != null && _f_state != null)
				notify = !state.equals(_f_state);
			else if (_f_state != null)
				notify = false; 
			_f_state = state;
		}
		if (notify)
			stateChanged(state);
	}

	private void onState_WifiInfo(FrameWifiInfo wfi)
	{
		// Set _wifi_info
		synchronized (this) {
			// Stored before the action is cleared, so the helper that waited on
			// State_Dump_Wifi_Info finds the new frame as soon as it returns.
			_wifi_info = wfi;
		}
		if (action() == Action_t.State_Dump_Wifi_Info)
			setAction(Action_t.None);
		
		wifiInfoChanged(wfi);
	}

	private void onState_WifiScanInfo(ArrayList<String> wfScanInfo)
	{
		// The scan list is not stored, only forwarded, and then a pending scan request is
		// completed.
		wifiScanInfoChanged(wfScanInfo);
		
		if (action() == Action_t.State_Dump_Wifi_Scan_Info)
			setAction(Action_t.None);
	}

	private void onState_FavAPChannel(short channel)
	{
		// Stored before the action is cleared, as with the Wi-Fi info.
		synchronized (this) {
			_fav_ap_channel = channel;
		}
		if (action() == Action_t.State_Get_Fav_AP_Channel)
			setAction(Action_t.None);
		
		favoriteAPChannelChanged(channel);
	}
	
	// Scroll state
	private void onState_ScrollState(SocketStateData.ScrollState_t scroll_state)
	{
		switch (scroll_state)
		{
		case Nothing: Log.d(TAG, "SIGNAL SCROLL STATE: Nothing"); break;
		case Scroll_Up: Log.d(TAG, "SIGNAL SCROLL STATE: Scroll up"); break;
		case Scroll_Down: Log.d(TAG, "SIGNAL SCROLL STATE: Scroll down"); break;
		case Click: Log.d(TAG, "SIGNAL SCROLL STATE: Click"); break;
		}
	}

	// Suicide
	private void onState_Suicide(SocketStateData.SuicideReason_t reason)
	{
		// SUICIDE is emitted before the reason is logged; nothing else in this Device reacts to
		// it.
		suicide(reason); 
		switch (reason)
		{
		case SleepTimeout: Log.d(TAG, "SIGNAL SUICIDE REASON: SleepTimeout"); break;
		case BatteryTooLow: Log.d(TAG, "SIGNAL SUICIDE REASON: BatteryTooLow"); break;
		case ApplicationRequest: Log.d(TAG, "SIGNAL SUICIDE REASON: ApplicationRequest"); break;
		case RestartRequest: Log.d(TAG, "SIGNAL SUICIDE REASON: RestartRequest"); break;
		case UserRemoveWifiRestart: Log.d(TAG, "SIGNAL SUICIDE REASON: UserRemoveWifiRestart"); break; 
		case RemoveWifiRestart: Log.d(TAG, "SIGNAL SUICIDE REASON: RemoveWifiRestart"); break;
		case ErrorRestart: Log.d(TAG, "SIGNAL SUICIDE REASON: ErrorRestart"); break;
		}
	}

	// ParametersMemory
	private void onState_ParametersMemory(byte[] mem1)
	{
		// Calibration read
		try {
			// Loads the dump into _calib_read under the lock. If load throws IOException, only the
			// trace is printed.
			synchronized (this) {
				_calib_read.load(mem1);
			}
		} catch (IOException e) 
		{
			e.printStackTrace();			
		}
		
		// The action is cleared whether or not load succeeded, so the waiting
		// block_dump_parameters_memory counts the dump as received.
		if (action() == Action_t.Parameters_Memory_Get)
			setAction(Action_t.None);
		else Log.e(TAG, "onState_ParametersMemory "+action().toString());
	}

	private void onState_Offset(int offset)
	{
		// The echoed value is not compared; any READ_OFFSET reply completes a pending offset
		// change.
		if (action() == Action_t.State_Change_Offset)
		{ setAction(Action_t.None); }
	}

	private void onState_AdcRef(short adc_ref)
	{
		if (action() == Action_t.State_Change_AdcRef)
			setAction(Action_t.None);
	}

	/**
	 * Matches a write acknowledgment to the pending request by command code. On success, the
	 * action is cleared only when cmd is the command that request sends. On failure, NotWrite is
	 * set under the same rule, which ends the helper's wait early with a false result. Requests
	 * answered by a read reply (frame version and ID, offset, ADC ref, Wi-Fi dumps, channel read,
	 * parameter dump, FPGA supply and domain) have no success case here; their read handlers clear
	 * them.
	 */
	private void onState_Write(State_data_cmd.Cmd_W_t cmd, boolean status)
	{
		if (status)
		{
			switch (action())
			{
			case State_Prob_Tip_Enable:
			case State_Prob_Tip_Disable:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Switch_Probetip)
					setAction(Action_t.None); 
				break; 
			case State_Change_Wifi_Led:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Change_Wifi_Led_State)
					setAction(Action_t.None); 
				break; 
			case State_Add_Wifi:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Wifi)
					setAction(Action_t.None); 
				break; 
			case State_Remove_Wifi:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Remove_Wifi)
					setAction(Action_t.None); 
				break; 
			case State_Change_Wifi_Priority:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Wifi_Priority)
					setAction(Action_t.None); 
				break; 
			case State_Reset_and_restart:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Reset)
					setAction(Action_t.None); 
				break; 
			case State_Restart:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Restart)
					setAction(Action_t.None); 
				break; 
			case Server_OpenClose:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Open_Close_Servers)
					setAction(Action_t.None); 
				break; 
			case Set_Watchdog:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Set_Watchdog_Delay)
					setAction(Action_t.None); 
				break; 
			case Parameters_memory_Set:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Byte_Param_Mem)
					setAction(Action_t.None); 
				break;
			case State_Change_Fav_AP_Channel:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Change_AP_channel)
					setAction(Action_t.None); 
				break;
			default : break; 
			}
		}
		else
		{
			switch (action())
			{
			case State_Frame_Version:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Frames_Version)
					setAction(Action_t.NotWrite);
				break;
			case State_Frame_ID:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_ID)
					setAction(Action_t.NotWrite);
				break;
			case State_Prob_Tip_Enable:
			case State_Prob_Tip_Disable:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Switch_Probetip)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_Offset:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Change_Offset)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_AdcRef:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Change_Adc_Ref)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_Wifi_Led:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Change_Wifi_Led_State)
					setAction(Action_t.NotWrite); 
				break;
			case State_Add_Wifi:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Wifi)
					setAction(Action_t.NotWrite); 
				break;
			case State_Remove_Wifi:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Remove_Wifi)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_Wifi_Priority:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Wifi_Priority)
					setAction(Action_t.NotWrite); 
				break;
			case State_Dump_Wifi_Info:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Info)
					setAction(Action_t.NotWrite); 
				break;
			case State_Reset_and_restart:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Reset)
					setAction(Action_t.NotWrite); 
				break;
			case State_Restart:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Restart)
					setAction(Action_t.NotWrite); 
				break;
			case Server_OpenClose:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Open_Close_Servers)
					setAction(Action_t.NotWrite); 
				break;
			case Fpga_Power_ON:
			case Fpga_Power_OFF:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_FPGA_Power_Supply)
					setAction(Action_t.NotWrite); 
				break;
			case Fpga_Normal_Domain:
			case Fpga_Boot_Domain:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_FPGA_Domain)
					setAction(Action_t.NotWrite); 
				break;
			case Set_Watchdog:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Set_Watchdog_Delay)
					setAction(Action_t.NotWrite); 
				break;
			case Parameters_Memory_Get:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Dump_Param_Mem)
					setAction(Action_t.NotWrite); 
				break;
			case Parameters_memory_Set:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Byte_Param_Mem)
					setAction(Action_t.NotWrite); 
				
				break;
			case State_Change_Fav_AP_Channel:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Change_AP_channel)
					setAction(Action_t.NotWrite); 
				break;
			case State_Dump_Wifi_Scan_Info:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Scan_Info)
					setAction(Action_t.NotWrite); 
				break;
			case State_Get_Fav_AP_Channel:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Get_Fav_AP_channel)
					setAction(Action_t.NotWrite); 
				break;
			case State_Shutdown:
				if (cmd == State_data_cmd.Cmd_W_t.Cmd_Shutdown)
					setAction(Action_t.NotWrite);
			default : break; 
			}
		}
	}

	private void onRaw_ConfigurationSent(ConfigurationLow low)
	{		
		// Records the configuration the raw link reports as sent; it becomes the base for the next
		// id and for change detection in block_apply_configuration. An AUTO configuration sent
		// with TRG_NORMAL starts a new auto-mode chain, and the new Handler makes any older chain
		// stop at its next run.
		Log.e(TAG, "SENT "+low.data_enable()+" "+(int) low.configuration_id());
		set_low_written(low);
		
		if (low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && 
				low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL)
		{
			_auto_mode_timer = new Handler(); 
			_auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
		}
		
		
		if (action() == Action_t.Raw_Set_Conf)
			setAction(Action_t.None);
	}

	private void onRaw_SampleFrameReceived(SamplesFrame frame, ConfigurationLow low)
	{
		
		// Forwards the frame, then restarts the auto-mode chain, so onAutoModeTimeout only fires
		// after a full interval with no frames. While block_read_sample_frame waits, the frame is
		// also collected, and the action is cleared once _nbMaxRaw frames are in.
		sampleFrameReceived(frame, low);

		_auto_mode_timer = new Handler(); 
		_auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
		
		if (action() == Action_t.Raw_Get_SamplesFrame)
		{
			boolean done = false;  
			synchronized(this)
			{
				_rawData.add(frame);
				if (_rawData.size() >= _nbMaxRaw)
					done = true; 
			}
			if (done)
				setAction(Action_t.None);	
		}
	}
	
	private void onRaw_GraphDataReceived(Bundle b)
	{
		// Forwards the bundle first; graphDataReceived swaps its signal key in place. In a
		// normal-trigger state it marks a recent sample and restarts the 2 s LED timer with cancel
		// then start, so the countdown begins anew. While block_read_graph_data waits, the graph
		// is collected and the action is cleared at _nbMaxGraph items.
		graphDataReceived(b);
		
		if ( (state_scope().value  & Status_Scope_t.ScopeRunNormalTrigger.value ) == Status_Scope_t.ScopeRunNormalTrigger.value )
		{
    		change_scope_status(Status_Scope_t.ScopeRunNormalTriggerSampleReceivedRecently);
    		_normal_trigger_led_timer.cancel();
    		_normal_trigger_led_timer.start();
		}
		
		if (action() == Action_t.Raw_Get_GraphData)
		{
			boolean done = false;  
			synchronized(this)
			{
				_graphData.add((GraphData) b.getParcelable("graph"));
				if (_graphData.size() >= _nbMaxGraph)
					done = true; 
			}
			if (done)
				setAction(Action_t.None);	
		}
	}

	private void onRaw_trigReceived()
	{
		// Trigger events outside scope mode are ignored, so low_to_write() is only read while a
		// configuration is in use. The pending configuration is changed, so a change not yet
		// written is kept.
		if (state() != Status_t.Scope)
			return; 
		ConfigurationLow low = low_to_write(); 
		// In AUTO mode, a trigger arriving while acquisitions are forced puts the pending
		// configuration back to waiting for triggers; onAutoModeTimeout does the reverse after an
		// interval with no frames.
		if (low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && 
				low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_FORCE)
		{
			low.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_NORMAL);
			set_low_to_write(low);
			Log.d(TAG, "Trig detected, switching to normal mode");
		} // Trig occurence received for single shot is not handled here.
	}

	/**
	 * Runs 2 s after the last graph. Only a normal-trigger state is downgraded, so the status is
	 * left alone if the mode changed meanwhile.
	 */
	private void onNormalTriggerLedTimeout()
	{
		if ((state_scope().value & Status_Scope_t.ScopeRunNormalTrigger.value) 
				== Status_Scope_t.ScopeRunNormalTrigger.value)
		{
			Log.d(TAG, "AAonNormalTriggerLedTimeout change to ScopeRunNormalTriggerSampleNotReceivedRecently");
    		change_scope_status(Status_Scope_t.ScopeRunNormalTriggerSampleNotReceivedRecently);
		}
	}
	
	/**
	 * Called by AutoModeRun once per interval. Outside a running scope it drops the chain by
	 * nulling _auto_mode_timer. In AUTO with TRG_NORMAL it queues TRG_FORCE, so a signal that
	 * stopped triggering still gets acquisitions; the running loop sends the change on its next
	 * pass.
	 */
	private void onAutoModeTimeout() 
	{
		if (state() != Status_t.Scope || (state_scope().value & Status_Scope_t.ScopeRun.value) != Status_Scope_t.ScopeRun.value)
		{
			// Not running in scope mode anymore: stop the auto mode timer
			_auto_mode_timer = null;  
			return; 
		}
		
		ConfigurationLow low = low_to_write(); 
		if (low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && 
				low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL)
		{
			low.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
			set_low_to_write(low);
			Log.d(TAG, "Trig detected, switching to force mode "+_interval_ms);
		} // Trig occurence received for single shot is not handled here.
	}

	/**
	 * After a single-shot trigger, the last sent configuration is queued again with data disabled
	 * and the status becomes ScopeRunSingleTrigged. block_apply_configuration then keeps that
	 * status and does not re-enable data, because neither of its re-arm conditions holds.
	 */
	private void onRaw_singleShotTrigReceived()
	{
		ConfigurationLow low = low_written(); 
		low.set_data_enable(false); 
		set_configuration(low); 
		change_scope_status(Status_Scope_t.ScopeRunSingleTrigged);
	}
	
	
	//*******************************************************
	// 
	// 								Implements Thread 
	// 
	//*******************************************************	

	
	@Override
	protected Runnable myRun()
	{
		// Session body for the worker thread. The state goes to On, then background_search_mode
		// waits for the host. Once the host is found ready, the host as updated by the search goes
		// to scope_mode, which loops until the thread stops. The state returns to Off and
		// finished() is called whether or not the host was found.
		return new Runnable()
		{

			@Override
			public void run()
			{ 
				Log.e("Thread", TAG+" "+ thread.getId());
				Host_WS h; 
				synchronized (this) {
					h = _host;
				}
				change_state(Status_t.On);
				if (background_search_mode(h))
				{
					synchronized (this) {
						h = _host;
					}
				    scope_mode(h);
				} 
				change_state(Status_t.Off);
				Log.e(TAG, "myRun : "+state()+" Thread : "+Thread.currentThread().getId());
				finished();
			}
			
		};
	}

    // set setting wifi
    private void setting_mode(IO_State_Data state_data) {
        // Runs one settings session when one is requested and the state link is up. It reads the
        // scan list, Wi-Fi list and favorite channel, polls _settings_data every 500 ms until it
        // stops waiting, runs the queued commands, optionally restarts the device, and restores
        // the previous top-level state. A failed Wi-Fi dump or channel read skips the wait and the
        // writes, but the state is still restored.
        if (!isRunning())
            return;
        boolean wait;

        synchronized (this) {
            // Read and cleared together, so one request starts one session even though this method
            // is called on every loop pass.
            wait = _setting_wifi;
            _setting_wifi = false;
        }
        if (wait && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED) {
            // Local request, refreshed from _settings_data under the lock; the wait and the
            // command run use it, so the UI side can change the shared one meanwhile.
            SettingsData settings_data = new SettingsData(true);
            Status_t previous_state = state();
            change_setting_state(Status_Setting_t.SettingOn);
            change_state(Status_t.Setting);
            change_setting_state(Status_Setting_t.SettingReadWifiScanList);
            // The scan result is not checked; a failed scan still goes on to the Wi-Fi list.
            block_dump_wifi_scan_info(state_data);
            change_setting_state(Status_Setting_t.SettingReadWifiList);
            if (!block_dump_wifi_info(state_data))
                Log.w(TAG, "Error block_dump_wifi_info");
            else {
                change_setting_state(Status_Setting_t.SettingReadWifiCanal);
                if (block_get_fav_ap_channel(state_data)) {
                    change_setting_state(Status_Setting_t.SettingWaiting);
                    long t = System.currentTimeMillis();
                    Log.e(TAG, "set waiting : " + settings_data._waiting + ", " + t);
                    // Each pass copies the shared request, so setSettingsCommands or
                    // setSettingData(false) ends the wait within about 500 ms. A dropped link or a
                    // stop also ends it, and then the writes are skipped.
                    while (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && settings_data._waiting) {
                        synchronized (this) {
                            settings_data.set(_settings_data);
                        }
                        if (settings_data._waiting)
                            try {
                                Thread.sleep(500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                    }
                    Log.e(TAG, "waiting finished : " + (System.currentTimeMillis() - t));
                    if (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !settings_data._waiting) {
                        change_setting_state(Status_Setting_t.SettingWrite);
                        // Commands run in list order, taken from the head of the local copy. Only
                        // remove, priority, add and channel commands do anything; other codes are
                        // dropped. Each result is logged, not checked, so one failure does not
                        // stop the rest.
                        while (!settings_data._cmdl.isEmpty()) {
                            State_data_cmd cmd = settings_data._cmdl.get(0);
                            settings_data._cmdl.remove(0);

                            switch (cmd.cmd()) {
                                case Cmd_Remove_Wifi: {
                                    // var0 and var1 are cast to Short for index, priority and
                                    // channel arguments, and turned into strings with toString for
                                    // the SSID and the password.
                                    Log.d(TAG, "RM WIFI: " + block_remove_wifi(state_data, (Short) cmd.var0()));
                                }
                                break;
                                case Cmd_Wifi_Priority: {
                                    Log.d(TAG, "MV WIFI: " + block_change_wifi_priority(state_data, (Short) cmd.var0(), (Short) cmd.var1()));
                                }
                                break;
                                case Cmd_Wifi: {
                                    Log.d(TAG, "ADD WIFI: " + block_add_wifi(state_data, cmd.var0().toString(), cmd.var1().toString()));
                                }
                                break;
                                case Cmd_Change_AP_channel: {
                                    Log.d(TAG, "FAV AP: " + block_change_fav_ap_channel(state_data, (Short) cmd.var0()));
                                }
                                break;
                                default:
                            }
                        }
                        synchronized (this) {
                            // Clears the shared list, which is the caller's own list stored by
                            // reference, and re-reads _close_after_set, so a change made while the
                            // commands ran still applies.
                            _settings_data._cmdl.clear();
                            settings_data.set(_settings_data);
                        }
                        if (settings_data._close_after_set) {
                            Log.e(TAG, "Running in setting mode : " + isRunning());
                            // closeDevice with now false only stores Close_and_restart.
                            // close_state then sends the restart and switches the state link off,
                            // so the scope loops see the link drop and scope_mode goes back to
                            // searching.
                            closeDevice(ClosingMode_t.Close_and_restart, false);
                            close_state(state_data, ClosingMode_t.Close_and_restart);
                            Log.e(TAG, "Running in setting mode : " + isRunning());
                        }
                        synchronized (this) {
                            // Re-armed so the next request waits for commands again.
                            _settings_data._waiting = true;
                            _setting_wifi = false;
                        }
                    }
                }
            }
            change_setting_state(Status_Setting_t.SettingOff);
            change_state(previous_state);
        }
    }

    private void fota_mode(Host_WS host) {
        Log.e(TAG, "fota_mode Pas implémenté");
    }

    private Update_t WIFI_Module(Host_WS host, IO_State_Data state_data) {
        Log.e(TAG, "WIFI_Module Pas implémenté");
        return Update_t.Up_Failed;
    }

    private Update_t FPGA_Module(Host_WS host, IO_State_Data state_data) {
        Log.e(TAG, "FPGA_Module Pas implémenté");
        return Update_t.Up_Failed;
    }

    // set scope mode
    private void scope_mode(Host_WS host) {
        // Runs one device session per pass until the thread stops. It opens the state link with a
        // 30 s watchdog, closes every server except search, FPGA and state and then opens those
        // three, enables the probe tip, and reads the calibration, writing defaults or a refresh
        // when needed. It then opens the raw link and alternates the stopped and running loops
        // while both links stay up. Each pass ends by freeing the device with the longer watchdog
        // and searching for the host again.
        if (!isRunning())
            return;
        do {
            change_scope_status(Status_Scope_t.ScopeStop);
            change_state(Status_t.Scope);
            Log.d(TAG, "SCOPE MODE FOR " + host.serial_number());
            boolean actif = true;
            IO_State_Data state_data = new IO_State_Data();
            // 10 * 1000 = 10000 ms between watchdog feeds, three of which fit in the 30 s delay
            // that prepare_state sets.
            state_data.set_feed_watchdog_delay(FEED_WATCHDOG_SECS * 1000); // ping every 10s on the watchdog
            state_data.addHandler(stateHandler);
            if (!prepare_state(host, state_data, WATCHDOG_DELAY_SECS))    // must be reset every 30s
                Log.w(TAG, "Error on prepare state server!");
            else {
                // close every server except search, FPGA and state
                int mask_enable = SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_ALL.value;
                // Starting from all servers and clearing three bits, the first call closes every
                // server except search, FPGA and state; the second call opens exactly those three.
                // The cast to char keeps the low 16 bits of the mask.
                mask_enable = mask_enable & ~SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_SEARCH.value;
                mask_enable = mask_enable & ~SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_FPGA.value;
                mask_enable = mask_enable & ~SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_STATE.value;

                if (!block_open_close_servers(state_data, (char) mask_enable, false)) {
                    Log.w(TAG, "Error while trying to close servers!");
                    actif = false;
                } else {
                    if (!block_open_close_servers(state_data, (char) (SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_SEARCH.value | SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_FPGA.value | SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_STATE.value), true)) {
                        Log.w(TAG, "Error while trying to open servers!");
                        actif = false;
                    } else {

                        if (!block_set_probe_tip(state_data, true)) {
                            Log.w(TAG, "Error while trying to enable probe tip!");
                            actif = false;
                        } else {
                            if (!block_dump_parameters_memory(state_data)) {
                                Log.w(TAG, "Error while trying to read calibration!");
                                actif = false;
                            } else {
                                // calibration() returns a copy of what was just read. An invalid
                                // one is reset to defaults and force-written. A valid one that is
                                // not isUpToDate() gets a fresh timestamp from set_calibration and
                                // is force-written too.
                                Calibration calibration = calibration();
                                if (!calibration.isValid()) {
                                    Log.w(TAG, "Calibration is not valid, use default calibration!");
                                    calibration.reset();
                                    set_calibration(calibration);
                                    block_apply_parameters_memory(state_data, true);
                                } else if (!calibration.isUpToDate()) {
                                    Log.w(TAG, "Calibration is valid!");
                                    set_calibration(calibration);
                                    block_apply_parameters_memory(state_data, true);
                                }
                                calibrationChanged(calibration);
                                // The pending configuration gets the same calibration before the
                                // raw link opens, so the first send already uses it.
                                _low_to_write.changeCalib(calibration);
                            }
                            synchronized (this) {
                                // On every path that read memory, the write target takes the
                                // contents of _calib_read, so block_apply_parameters_memory in the
                                // loops finds them equal until set_calibration stores a new one.
                                _calib_write.set(_calib_read);
                                Log.e(TAG,"write calib");
                            }
                        }
                    }
                }

                if (actif) {
                    // Periodic state refresh starts only after the whole setup has succeeded.
                    state_data.set_state_autorefresh(STATE_REFRESH_SECS);        // every 5s we request state refresh
                    // The raw link gets a copy of the calibration current at this point.
                    IO_Raw_Data raw_data = new IO_Raw_Data(calibration());
                    raw_data.addHandler(rawHandler);

                    if (!prepare_raw(host, raw_data))
                        Log.w(TAG, "Error on prepare raw data server!");
                    else {
                        /* we enter here... this is the main run state */
                        while (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED) {
                            // Each pass runs the stopped loop until run mode starts, then the
                            // running loop until run mode ends. Both return at once when a link
                            // drops, and the stopped loop's inactivity shutdown drops the state
                            // link itself.
                            scope_stopped_mode(state_data, raw_data);
                            scope_running_mode(state_data, raw_data);
                        }
                        // The raw link is stopped before the state link is closed below.
                        raw_data.stop();
                    }
                }
            }
            // Close_and_free_device_from_wifi applies while the thread still runs; after a stop,
            // close_state uses the mode that closeDevice stored instead.
            close_state(state_data, ClosingMode_t.Close_and_free_device_from_wifi);
            Log.e(TAG, "scope_mode before background search");
            Log.e(TAG, "host : " + host().serial_number() + "\nRunning : " + isRunning());
            // Searches again for the same host; the loop condition then decides between another
            // pass and leaving scope_mode.
            background_search_mode(host);
        } while (isRunning());
    }

    /**
     * Acquisition loop while the oscilloscope is in run mode. It first waits out any
     * disabled-probe phase, then sends the full pending configuration with init set. After that,
     * every 5 ms it services settings, calibration, calibration memory, configuration changes,
     * autoset and the temperature check. It returns when run mode ends, the probe tip is reported
     * disabled, a link drops or the thread stops.
     */
    private void scope_running_mode(IO_State_Data state_data, IO_Raw_Data raw_data) {
        scope_disabled_mode(state_data, raw_data);
        change_scope_status(Status_Scope_t.ScopeRun);
        if (!isRunning())
            return;
        // Listeners clear their graphs before a new run begins.
        graphCleaning();
        Log.d(TAG, "scope_running_mode...");
        if (state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED) {
            if (state_data.oscilloscope_run_mode()) {
                // init forces a send even if nothing changed, re-enables data and, in AUTO mode,
                // starts with forced acquisitions.
                block_apply_configuration(state_data, raw_data, true);
            }
        }
        while (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && state_data.oscilloscope_run_mode() && state_data.probe_tip_enabled()) {
            setting_mode(state_data);
            scope_auto_calibration(state_data, raw_data);
            block_apply_parameters_memory(state_data);
            // Sends only when the pending configuration differs from the last sent one apart from
            // its id.
            block_apply_configuration(state_data, raw_data, false);
            scope_auto_set(state_data, raw_data);
            scope_disabled_probe_tip(state_data, raw_data);
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "scope_running_mode finish");
    }

    /**
     * Idle loop while the scope is not in run mode. It gives the same services as the running loop
     * except configuration and autoset. The inactivity timer counts from loop entry and is not
     * reset by anything inside the loop. After 600 s the device is shut down through close_state,
     * which drops the state link and so ends the outer loops as well.
     */
    private void scope_stopped_mode(IO_State_Data state_data, IO_Raw_Data raw_data) {
        scope_disabled_mode(state_data, raw_data);
        change_scope_status(Status_Scope_t.ScopeStop);
        if (!isRunning())
            return;
        Log.d(TAG, "scope_stopped_mode...");
        TimeHelper.ElapsedTimer inactivity_timer = TimeHelper.newElapsedTimer();
        inactivity_timer.start();
        // Checked once before the loop so the condition has a value; it is false on entry.
        boolean ready_for_sleep_mode = inactivity_timer.hasExpired(INACTIVE_TIMEOUT_SECS * 1000);
        while (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !state_data.oscilloscope_run_mode() && !ready_for_sleep_mode && state_data.probe_tip_enabled()) {
            setting_mode(state_data);
            scope_auto_calibration(state_data, raw_data);
            block_apply_parameters_memory(state_data);
            ready_for_sleep_mode = inactivity_timer.hasExpired(INACTIVE_TIMEOUT_SECS * 1000);
            scope_disabled_probe_tip(state_data, raw_data);
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (ready_for_sleep_mode && !state_data.oscilloscope_run_mode()) {
            close_state(state_data, ClosingMode_t.Close_and_shutdow);
        }
        Log.d(TAG, "scope_stopped_mode finish");
    }

	
	// ------------------------------------------------------------------
	//
	// Gestion du scope
	//
	// ------------------------------------------------------------------
	//
	
	private void scope_auto_calibration(IO_State_Data data,IO_Raw_Data raw_data)
	{
		// Runs the calibration passes requested since the last call, offset then gain then full
		// scale. Each pass works on sample frames with the FPGA power-cycled into its normal
		// domain. A pass that completes stores its table with set_calibration, and
		// block_apply_parameters_memory in the calling loop then writes it to the device. At the
		// end the FPGA supply is switched off and the statuses return to ScopeStop and Scope.
		boolean calibrate_offset;
		boolean calibrate_gain;
		boolean calibrate_fs;
		
		synchronized(this)
		{
			// Taken and cleared in one locked step, so each request runs once.
			calibrate_offset=_auto_calibrate_offset;
			calibrate_gain=_auto_calibrate_gain;
			calibrate_fs=_auto_calibrate_fs;
			_auto_calibrate_offset=false;
			_auto_calibrate_gain=false;
			_auto_calibrate_fs=false;
		}

		if(!calibrate_offset && !calibrate_gain && !calibrate_fs) return;

		//Algorithme de calib offset : pour chaque voltbase, regle l'offset pour que le signal soit a 0V
		change_state(Status_t.Calibrate);
		boolean action_result=true; //true si ok
		if(calibrate_offset)
		{
			change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,0);

			ElapsedTimer timer = TimeHelper.newElapsedTimer();
			timer.start();

			// The supply is switched off first unless it is already off, then switched on, and the
			// FPGA is put in its normal domain. A failed step reports NO_ANSWER at 0 % and skips
			// the rest of the pass.
			if(data.fpga_power_supply() != FpgaPowerSupply_t.PowerSuppy_Off) //reset l'algo fpga
				action_result=block_set_FPGA_power_supply(data, false);

			if(action_result)
				action_result=block_set_FPGA_power_supply(data, true);
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			if(action_result)
				action_result=block_set_FPGA_domain(data,true);
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			if(action_result)
			{
				try
				{
					// 200 ms pause after power-up before the first configuration is sent.
					Thread.sleep(200);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				//Instanciation des variables utiles
				int correction;
				double correction_double;
				double error;
				// Fixed measuring setup: AC coupling, zero offsets and trigger level, AUTO
				// trigger. The loops below change only the time base and the voltbase.
				ConfigurationHigh calibration_configuration=new ConfigurationHigh();
				calibration_configuration.set_coupling(Coupling_t.AC);
				calibration_configuration.set_offset_horizontal(0.0);
				calibration_configuration.set_offset_vertical(0.0);
				calibration_configuration.set_timebase(TimeBase_t.US500);
				calibration_configuration.set_trigger_level(0.0);
				calibration_configuration.set_trigger_mode(TriggerMode_t.AUTO);
				calibration_configuration.set_trigger_option(TriggerOption_t.RISING);

				// c is a copy of the current calibration. Its offsets are zeroed for every group
				// and voltbase before measuring, and only this copy changes until set_calibration
				// at the end.
				Calibration c=calibration();

				//Reset des valeurs d'offset en mémoire
				for(int i=0;i<Calibration.NB_GROUP_OFFSET;i++)
					for(int j=0;j<VoltBases.instance().count();j++)
						c.set_offset(i,j,(short)0);

				ConfigurationLow low=new ConfigurationLow(new ConfigurationHigh(),calibration());
				boolean first_configuration=true;

				//Nested loops sur les timebases et les voltbases
				//calibration des offset sur toutes ces variables
				for(int time=0;time<Calibration.NB_GROUP_OFFSET && action_result;time++)
				{
					// The group index picks the time base: groups 0 to 4 use NS500 up to US10, and
					// any further group keeps the time base of the group before it.
					switch(time)
					{
					case 0: calibration_configuration.set_timebase(TimeBase_t.NS500); break;
					case 1: calibration_configuration.set_timebase(TimeBase_t.US1); break;
					case 2: calibration_configuration.set_timebase(TimeBase_t.US2); break;
					case 3: calibration_configuration.set_timebase(TimeBase_t.US5); break;
					case 4: calibration_configuration.set_timebase(TimeBase_t.US10); break;
					}
					// Loop over every voltbase of this group. A failed configuration send breaks
					// out of it, and the outer loop then stops because action_result is false.
					voltbase_loop:
					for(int volt=0;volt<VoltBases.instance().count() && action_result;volt++)
					{
						Log.d(TAG,"\n\nCALIB current volt = "+volt+", current time group = "+time);
						//Changement input voltbase
						calibration_configuration.set_voltbase(VoltBases.VoltBase_t.get(volt));
						
						// Initialisation de base
						low.fromHigh(calibration_configuration, c);
						// Data on and a forced trigger, so frames arrive without needing an edge
						// in the input.
						low.set_data_enable(true);
						low.set_trigger_type(Trigger_Type_t.TRG_FORCE);
						
						// Mise en place de la config dans la carte
						action_result= block_apply_configuration(data,raw_data,low,first_configuration);
						first_configuration=false;
						if(action_result) //envoi config ok
						{
							// Boucle de calibration
							int stable_counter;
							int flat_counter;
							// Reads up to 10 frames, with a 5 s limit, per try until the list is
							// both stable and flat. The wait fails with SIGNAL_DTC after 5
							// not-flat tries or 101 not-stable tries, and with NO_ANSWER on an
							// empty read.
							do
							{
								stable_counter = 0;
								flat_counter = 0;
								ListSampleFrame l;
								do
								{
									l = new ListSampleFrame(block_read_sample_frame(data,10,5000));

									if (l.size() == 0)
									{
										action_result = false;
										// Progress counts finished group/voltbase pairs:
										// (count*time + volt)*100 / (groups*count - 1). With 5
										// groups of 10 voltbases, group 2 voltbase 3 gives
										// 23*100/49 = 46 in integer division, and the last pair
										// gives 49*100/49 = 100.
										change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(Calibration.NB_GROUP_OFFSET*VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_NO_ANSWER);
										break;
									}
									if (!l.isFlat())
										flat_counter++;
									if (!l.isStable())
										stable_counter++;
								} while ((flat_counter < 5 && stable_counter <= 100) && (!l.isStable() || !l.isFlat()) && action_result);

								if (stable_counter > 100 || flat_counter >= 5)
								{
									Log.d(TAG, "CALIB ERROR! : flat counter =" + flat_counter + "stable counter =" + stable_counter);
									action_result = false;
									change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(Calibration.NB_GROUP_OFFSET*VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_SIGNAL_DTC);
								}


								// Error in ADC codes from the mid-scale 127.5: a mean of 130 gives
								// 2.5.
								error = l.mean() - 127.5;
								Log.d(TAG,"CALIB : error ="+error);
								Log.d(TAG, "CALIB : gain =" + VoltBases.instance().gain_amplifier(calibration_configuration.voltbase()) );

								// The code error is turned into volts by vref_full_scale/255,
								// divided by the amplifier gain times 5 and by the reference
								// voltage, and scaled to 65535 steps. The sign is flipped so the
								// correction pushes the mean back toward 127.5. The cast to int
								// below truncates toward zero, so 3.9 becomes 3.
								correction_double = 65535 * (- error * VoltBases.instance().adc_vref_full_scale(calibration_configuration.voltbase()) / 255) / (VoltBases.instance().gain_amplifier(calibration_configuration.voltbase()) * 5) / VoltBases.instance().adc_ref_voltage_ref();
								correction = (int) correction_double;
								Log.d(TAG,"CALIB : correction_double ="+correction_double);
								Log.d(TAG,"CALIB : correction ="+correction);

									// The correction is added to the stored offset and the sum is
									// cast to short, so a total outside -32768..32767 wraps
									// around.
									c.set_offset(time, volt, (short) (c.offset(time, volt)+correction) );
									// The configuration is rebuilt from the updated copy and sent.
									// The do-while repeats while |error| > 0.05 and |correction|
									// >= 4, so an error of 0.3 with a correction of 2 ends the
									// loop for this voltbase.
									low.fromHigh(calibration_configuration, c);

									//Mise en place de la config dans la carte
									if (action_result)
										action_result = block_apply_configuration(data, raw_data, low, false);
							} while ((Math.abs(error) > 0.05) && (Math.abs(correction) >= 4) && (action_result));
						
							// Ok, on a réussi !
							if (action_result)
								change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(Calibration.NB_GROUP_OFFSET*VoltBases.instance().count()-1));
						}
						else
						{
							change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(Calibration.NB_GROUP_OFFSET*VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_NO_ANSWER);
							break voltbase_loop;
						}
					}
				}
				
				// The table is stored only if every group and voltbase succeeded.
				if(action_result)
				{
					// On applique les valeurs sur l'oscilloscope
					set_calibration(c);
				}
				
				
			}
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			Log.d(TAG,"CALIB : time elapsed :"+timer.elapsed());
			
			// OFFSET_DONE at 100 is set only on success; a failure leaves the last PROGRESS status
			// with its error.
			if(action_result)
				change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_DONE,100);
			
		}

		if(calibrate_gain)
		{
			// Gain pass: DC coupling with the vertical offset at -20, so the wanted reading is 20
			// (the negated offset). Each voltbase gain starts at 0.8 and is divided by
			// wanted/measured on every try, until the raw mean is within 0.2 code of 127.5.
			change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,0);
			
			ConfigurationHigh calibration_configuration = new ConfigurationHigh();
			calibration_configuration.set_coupling(Coupling_t.DC);
			calibration_configuration.set_offset_horizontal(0.0);
			calibration_configuration.set_offset_vertical(- 20.0);
			calibration_configuration.set_timebase(TimeBase_t.US10);
			calibration_configuration.set_trigger_level(0.0);
			calibration_configuration.set_trigger_mode(TriggerMode_t.AUTO);
			calibration_configuration.set_trigger_option(TriggerOption_t.RISING);

			ConfigurationLow low = new ConfigurationLow();
			Calibration c=calibration();

			//Power supply du FPGA a false
			if(data.fpga_power_supply() != FpgaPowerSupply_t.PowerSuppy_Off)
				action_result=block_set_FPGA_power_supply(data, false);

			if(action_result)
				action_result=block_set_FPGA_power_supply(data, true);
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			if(action_result)
				action_result=block_set_FPGA_domain(data,true);
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			//Boucle de calibration OverAll

			//Les gains sont initialises à 0.8 dans un objet calibration, que l'on enregistrera à la fin du calibrate :

			if(action_result)
			{
				// All gains start from 0.8 before any voltbase is measured.
				for(int volt=0;volt<VoltBases.instance().count();volt++)
					c.set_offset_gain(volt, (float) 0.8);

				for(int volt=0;volt<VoltBases.instance().count() && action_result;volt++)
				{
					Log.d(TAG, "\n\nCALIB current volt =" + volt);

					//Changement input voltbase
					calibration_configuration.set_voltbase(VoltBases.VoltBase_t.get(volt));
					low.fromHigh(calibration_configuration, c);
					//Initialisation de base
					low.set_data_enable(true);
					low.set_trigger_type(Trigger_Type_t.TRG_FORCE);

					//Mise en place de la config dans la carte
					action_result = block_apply_configuration(data, raw_data, low, true);
					if (!action_result)
					{
						change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);
						break;
					}

					// Boucle de calibration
					double error;
					do
					{
						ListSampleFrame l;
						int stability_counter = 0;
						// Up to 5 reads until the frames are stable; the last read is used even if
						// it is still unstable, and an empty read reports NO_ANSWER.
						do
						{
							l = new ListSampleFrame(block_read_sample_frame(data, 10, 5000));
							if (l.size() == 0)
							{
								change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,100*volt/(VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_NO_ANSWER);
								action_result = false;
								break;
							}
							stability_counter++;
						}
						while (!l.isStable() && (action_result && stability_counter<5));
						
						// Signal stable arrivé, on demande la moyenne et on compare à la valeur voulue
						double mean = -calibration_configuration.offset_vertical() + ((l.mean() - 127.5) * VoltBases.instance().true_voltage_full_scale(calibration_configuration.voltbase()) / 255);
						// The measured value is the negated offset plus the code deviation scaled
						// by full scale over 255. If the mean is 51 codes above 127.5 with a full
						// scale of 5, the reading is 20 + 51*5/255 = 21, the ratio is 20/21, and
						// the gain grows by 21/20.
						double wanted = -calibration_configuration.offset_vertical();
						double ratio = wanted / mean;
						error = l.mean() - 127.5;
						
						c.set_offset_gain(volt, (float) (c.offset_gain(volt) / ratio));
						
						Log.d(TAG, "measured =" + mean + "V");
						Log.d(TAG, "wanted =" + wanted + "V");
						Log.d(TAG, "previous gain =" + c.offset_gain(volt));
						Log.d(TAG, "caluclated gain =" + ratio);
						Log.d(TAG, "error =" + error);

						low.fromHigh(calibration_configuration, c);
						// A failed read leaves the loop before the changed configuration is sent.
						if (!action_result)
							break;
						//Mise en place de la config dans la carte
						action_result = block_apply_configuration(data, raw_data, low, false);
						// Progress is 100*volt/(count-1): with 10 voltbases, voltbase 3 shows
						// 300/9 = 33 and the last one shows 100.
						change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,100*volt/(VoltBases.instance().count()-1));

					}while((Math.abs(error) > 0.2)&&(action_result));

				}
				// The gains are stored only if every voltbase converged without a link failure.
				if(action_result)
				{
					// On applique les valeurs sur l'oscilloscope
					set_calibration(c); 
				}

			}
		}


		if(calibrate_fs)
		{
			// Full-scale pass: for each voltbase the ADC reference starts at 0 and the vertical
			// offset is set to 3/8 of the full scale. The reference is then adjusted until the
			// mean code is within 0.8 of 127.5 + 3*127.5/4 = 223.125, three quarters of the way
			// from mid-scale to the top.
			change_calibrating_status(Status_Calib_t.Status_Calib_FS_PROGRESS,0);

			ConfigurationHigh calibration_configuration = new ConfigurationHigh();
			calibration_configuration.set_coupling(Coupling_t.DC);
			calibration_configuration.set_offset_horizontal(0.0);
			calibration_configuration.set_timebase(TimeBase_t.US10);
			calibration_configuration.set_trigger_level(0.0);
			calibration_configuration.set_trigger_mode(TriggerMode_t.AUTO);
			calibration_configuration.set_trigger_option(TriggerOption_t.RISING);

			ConfigurationLow low = new ConfigurationLow();
			Calibration c=calibration();

			//Power supply du FPGA a false
			if(data.fpga_power_supply() != FpgaPowerSupply_t.PowerSuppy_Off)
				action_result = block_set_FPGA_power_supply(data, false);

			if(action_result)
				action_result=block_set_FPGA_power_supply(data, true);
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_FS_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			if(action_result)
				action_result=block_set_FPGA_domain(data,true);
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_FS_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			if(action_result)
			{
				
				//Boucle de calibration OverAll

				//On force l'adc ref à 0 : 
				for(int volt=0;volt<VoltBases.instance().count();volt++)
					c.set_adc_ref(volt, (short) (0));

				for(int volt=0;volt<VoltBases.instance().count() && action_result;volt++) 
				{ 
					Log.d(TAG, "\n\nCALIB current volt =" + volt);

					//Changement input voltbase
					calibration_configuration.set_voltbase(VoltBases.VoltBase_t.get(volt));
					low.fromHigh(calibration_configuration, c);
					// 3.0*fs/2/4 is 3/8 of the full scale, e.g. 3 for a full scale of 8; low is
					// built again from it just below.
					calibration_configuration.set_offset_vertical(3.0*VoltBases.instance().true_voltage_full_scale(calibration_configuration.voltbase()) / 2 / 4);
					Log.d(TAG, "wanted voltage =" + calibration_configuration.offset_vertical() + "V");
					// Initialisation de base
					low.fromHigh(calibration_configuration, c);
					low.set_data_enable(true);
					low.set_trigger_type(Trigger_Type_t.TRG_FORCE);

					//Mise en place de la config dans la carte
					action_result = block_apply_configuration(data, raw_data, low, true);
					if (!action_result)
					{
						change_calibrating_status(Status_Calib_t.Status_Calib_FS_PROGRESS,(short)0,Error_Calib_t.Error_Calib_NO_ANSWER);
						break;
					}

					// Boucle de calibration
					double error;
					double error_sum=0;
					do
					{
						ListSampleFrame l;
						int stability_counter = 0;
						do
						{
							l = new ListSampleFrame(block_read_sample_frame(data, 10, 5000));
							if (l.size() == 0)
							{
								change_calibrating_status(Status_Calib_t.Status_Calib_FS_PROGRESS,100*volt/(VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_NO_ANSWER);
								action_result = false;
								break;
							}
							stability_counter++;
						}
						while (!l.isStable() && (action_result && stability_counter<5));

						// Signal stable arrivé, on demande la moyenne et on compare à la valeur voulue
						double mean = l.mean();
						// Milieu de l'echelle + 3/4 de la demi-echelle, en quantums
						double wanted =(127.5 + 3.0 * 127.5 / 4);
						error = (mean - wanted);
						error_sum+=error;

						// Leaves as soon as the mean is within 0.8 code, before the reference is
						// changed.
						if(Math.abs(error)<=0.8) //Si on atteint l'erreur voulue, on sort
							break;
						Log.d(TAG,"CNT "+stability_counter);
						Log.d(TAG, "measured =" + mean + "qt");
						Log.d(TAG, "wanted =" + wanted + "qt");
						Log.d(TAG, "previous dac =" + c.adc_ref(volt) );
						Log.d(TAG, "error =" + error);
						// Proportional plus accumulated correction: Math.round gives a long, so
						// round(error)/4 and round(error_sum)/10 truncate toward zero. With error
						// 10 and error_sum 10 the reference drops by 2 + 1 = 3. An error of 3
						// alone gives 0 from the first term, so small errors move the reference
						// only once their sum reaches 10.
						c.set_adc_ref(volt, (short)(c.adc_ref(volt)-Math.round(error)/4-Math.round(error_sum)/10));
						low.fromHigh(calibration_configuration, c);

						if (!action_result)
							break;
						//Mise en place de la config dans la carte
						action_result = block_apply_configuration(data, raw_data, low, false);
						change_calibrating_status(Status_Calib_t.Status_Calib_FS_PROGRESS,100*volt/(VoltBases.instance().count()-1));

					}while((Math.abs(error) > 0.8)&&(action_result));

				}
				//A la fin, on enregistre la nouvelle table d'adc si tout est passé :
				if(action_result)
				{
					// On applique les valeurs sur l'oscilloscope
					set_calibration(c);
				}

			}
		}


		//On coupe l'alimentation du FPGA :
		block_set_FPGA_power_supply(data,false);
		// The statuses return to ScopeStop and Scope whatever passes ran or failed.
		change_scope_status(Status_Scope_t.ScopeStop);
		change_state(Status_t.Scope);
	}

	/**
	 * Runs one autoset when armed. It waits in 10 ms steps for run mode, rereading the flag so
	 * that disarming cancels the wait. It then tries the trigger-based algorithm and falls back to
	 * the one without trigger, both sharing one timer. Afterwards the flag is cleared,
	 * AUTOSET_ARMED_CHANGED false is sent, and the statuses return to ScopeStop and Scope.
	 */
	private void scope_auto_set(IO_State_Data data, IO_Raw_Data raw_data)
	{
		boolean auto_set;
		synchronized(this)
		{
			auto_set=_auto_set;
		}

		if(!auto_set)
			return;

		change_status_autoset(Status_Autoset_t.AutosetRunWaitingForProbePushed);
		change_state(Status_t.Autoset);

		//Attente absolument nécessaire de la pression de la sonde !!
		while(!data.oscilloscope_run_mode() && isRunning() && auto_set) //Tant que pas en mode run ==> attendre
		{

			{
				synchronized(this)
				{
					auto_set=_auto_set;
				}
				change_status_autoset(Status_Autoset_t.AutosetRunWaitingForProbePushed);
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}


			}
		}
		// Skipped when the wait ended by disarming or by a stop; the status reset below still
		// runs.
		if(isRunning() && auto_set)
		{
			change_status_autoset(Status_Autoset_t.AutosetRunAlgo);
			ElapsedTimer timer = TimeHelper.newElapsedTimer(); 
			timer.start();
			if(scope_auto_set_with_trig_algo(data,raw_data,timer))
			{
				Log.d(TAG,"AUTO SET WITH TRIG WORKED");
				change_status_autoset(Status_Autoset_t.AutosetStopWithTrigWorked);
			}
			else
			{
				Log.d(TAG,"AUTO SET WITH TRIG ERROR, launching autoset without trig");
				if(scope_auto_set_without_trig_algo(data,raw_data,timer))
				{
					Log.d(TAG,"AUTO SET WITHOUT TRIG WORKED");
					change_status_autoset(Status_Autoset_t.AutosetStopWithoutTrigWorked);
				}				
				else 
				{
					Log.d(TAG,"AUTO SET WITHOUT TRIG ERROR");
					graphCleaning();					
					change_status_autoset(Status_Autoset_t.AutosetStopWithoutTrigError);
				}
			}

			Log.d(TAG,"AUTOSET ELAPSED TIME = "+timer.elapsed());
			synchronized(this)
			{
				_auto_set=false;
			}
			autosetArmedChanged(false);		
		}
		change_scope_status(Status_Scope_t.ScopeStop);
		change_state(Status_t.Scope);
	}


    /**
     * Searches for a trigger-based setting and returns true once it has sent a centered AUTO
     * configuration. It starts at the first time base and voltbase, with a rising trigger at 1/16
     * of full scale, AC coupling and a 5e-6 hold-off. First it widens the time base until several
     * periods fit. Then it settles polarity and voltbase. Finally it measures the DC level in DC
     * coupling and recenters. Leaving run mode, a stop, the timeout, a failed send or an empty
     * read returns false.
     */
    private boolean scope_auto_set_with_trig_algo(IO_State_Data io_state, IO_Raw_Data io_raw, TimeHelper.ElapsedTimer Stimer){
        ConfigurationLow conf_bas;
        conf_bas = new ConfigurationLow();
        ConfigurationHigh conf_haut;
        conf_haut = new ConfigurationHigh();
        conf_haut.set_coupling(ConfigurationHigh.Coupling_t.AC);
        conf_haut.set_hold_off(5e-6);
        conf_haut.set_offset_horizontal(0);
        conf_haut.set_trigger_mode(ConfigurationHigh.TriggerMode_t.NORMAL);
        conf_haut.set_trigger_option(ConfigurationHigh.TriggerOption_t.RISING);
        conf_haut.set_timebase(TimeBases.instance().first());
        conf_haut.set_voltbase(VoltBases.instance().first());
        conf_haut.set_offset_vertical(0);
        // The trigger level starts at +1/16 of the voltbase's user full scale.
        conf_haut.set_trigger_level(VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/16.0);
        conf_bas.fromHigh(conf_haut, calibration());
        conf_bas.set_data_enable(true);
        if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
        // One read of up to 1000 graphs within 1000 ms; its result is not used.
        this.block_read_graph_data(io_state, 1000, 1000);

        // Outer loop, one configuration per pass. A successful send leads to the next pass, and a
        // failed send ends the loop with false.
        do {
            if(!io_state.oscilloscope_run_mode()) return false;
            if(!isRunning()) return false;
            if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
            boolean change_of_polarity = false;
            ArrayList<GraphData> graph = this.block_read_graph_data(io_state, 1, 1000);
            if(!graph.isEmpty()) {
                double max = graph.get(0).measure(VoltMeasure_t.VMAX).value();
                double min = graph.get(0).measure(VoltMeasure_t.VMIN).value();
                // A boundary hit replaces the extreme with half the true full scale, so a clipped
                // side counts as reaching the edge.
                if(graph.get(0).max_reached()) max = VoltBases.instance().true_voltage_full_scale(conf_haut.voltbase()) / 2.0;
                if(graph.get(0).min_reached()) min = VoltBases.instance().true_voltage_full_scale(conf_haut.voltbase()) * -1 / 2;
                Log.d(TAG,"max = " + max);
                Log.d(TAG,"min = " + min);
                // With only one side or neither side reached, a positive peak larger than the
                // negative one calls for the polarity branch below.
                if(graph.get(0).boundaries() != VoltBoundaries_t.BOTH_REACHED) {
                    Log.d(TAG, "changing pol");
                    change_of_polarity = (max > (-min));
                }
            }
            // The time base check runs when polarity should change or the level is already
            // negative. Otherwise the else branch flips a positive level to negative and restarts
            // at the first time base, and a level that is already negative ends with false.
            if(!graph.isEmpty() && (change_of_polarity || conf_haut.trigger_level() < 0)){
                // algo pour déterminer si peirod assez grande
                if( (!graph.get(0).measure(TimeMeasure_t.WIDTH_NEG).isNaN() && (TimeBases.instance().time_tot(conf_haut.timebase())/ ( 2*graph.get(0).measure(TimeMeasure_t.WIDTH_NEG).value()) > 4)) || (!graph.get(0).measure(TimeMeasure_t.WIDTH_POS).isNaN() && (TimeBases.instance().time_tot(conf_haut.timebase())/ (2*graph.get(0).measure(TimeMeasure_t.WIDTH_POS).value()) > 4)) ){
                    // Reached when time_tot/(2*width) > 4 for a non-NaN width, i.e. more than four
                    // periods fit: with width 1e-4 and time_tot 1e-3, 1e-3/2e-4 = 5 passes.
                    Log.d(TAG, "AUTOSET : best timebase = " + conf_haut.timebase());
                    double period;
                    // The period is twice the positive width, or twice the negative width when the
                    // positive one is NaN.
                    if(!graph.get(0).measure(TimeMeasure_t.WIDTH_POS).isNaN()) period = graph.get(0).measure(TimeMeasure_t.WIDTH_POS).value() * 2;
                    else period = graph.get(0).measure(TimeMeasure_t.WIDTH_NEG).value() * 2;
                    // Inner loop at this time base: settles trigger polarity and voltbase, and
                    // repeats while each send succeeds.
                    do {
                        if(!io_state.oscilloscope_run_mode()) return false;
                        if(!isRunning()) return false;
                        if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
                        graph = this.block_read_graph_data(io_state, 1, 1000);
                        if(!graph.isEmpty()) {
                            double max = graph.get(0).measure(VoltMeasure_t.VMAX).value();
                            double min = graph.get(0).measure(VoltMeasure_t.VMIN).value();
                            if(graph.get(0).max_reached()) max = VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/2.0;
                            if(graph.get(0).min_reached()) min = VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())*(-1)/2;
                            change_of_polarity = false; // Réinitialisation !!
                            if(graph.get(0).boundaries() != VoltBoundaries_t.BOTH_REACHED) {
                                Log.d(TAG, "changing pol");
                                // The polarity test depends on the current level's sign: a
                                // positive level flips when the negative peak dominates, a
                                // negative level when the positive peak dominates.
                                if(conf_haut.trigger_level() > 0){
                                    change_of_polarity = (max < (-min));
                                }
                                else {
                                    change_of_polarity = (max > (-min));
                                }
                            }
                            if (change_of_polarity) {
                                conf_haut.set_trigger_level(conf_haut.trigger_level() * -1);
                            }
                            else {
                                if(graph.isEmpty()) return false;
                                // The voltbase fits when no boundary is hit and both peaks stay
                                // within 0.4 of the user full scale. Otherwise the next voltbase
                                // is tried, with the level reset to ±1/16 of its full scale, and
                                // the last voltbase ends with false.
                                if (graph.get(0).boundaries() == VoltBoundaries_t.NONE
                                        && graph.get(0).measure(VoltMeasure_t.VMAX).value() < 0.4 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())
                                        && graph.get(0).measure(VoltMeasure_t.VMIN).value() > -0.4 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())) {
                                    Log.d(TAG, "AUTOSET : best voltbase = " + conf_haut.voltbase());
                                    graph = this.block_read_graph_data(io_state, 1, 1000);
                                    if (!graph.isEmpty()) {
                                        double BRUT_MAX = graph.get(0).measure(Measure.VoltMeasure_t.VMAX).value();
                                        double BRUT_MIN = graph.get(0).measure(Measure.VoltMeasure_t.VMIN).value();
                                        // A peak-to-peak span under 0.38 of the full scale moves
                                        // to the previous voltbase, unless this is the first one,
                                        // and centers the offset on the midpoint.
                                        if ((BRUT_MAX - BRUT_MIN) < VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) * 0.38 && !VoltBases.instance().is_first(conf_haut.voltbase())) {
                                            conf_haut.set_offset_vertical(-(BRUT_MAX + BRUT_MIN) / 2);
                                            conf_haut.set_voltbase(VoltBases.instance().prev(conf_haut.voltbase()));
                                            Log.d(TAG, "AUTOSET : best voltbase = " + conf_haut.voltbase());
                                        }
                                        // The trigger level goes to the midpoint between the
                                        // peaks. saved_conf_haut keeps this setting to be restored
                                        // after the average measurement.
                                        conf_haut.set_trigger_level((BRUT_MAX + BRUT_MIN) / 2);
                                        ConfigurationHigh saved_conf_haut = new ConfigurationHigh(conf_haut);
                                        // t pour le calcul des valeurs moyennes / cycles
                                        TimeBase_t t = TimeBases.instance().first();
                                        // Finds the first time base whose ADC sampling period
                                        // exceeds period/5 and uses the one before it, so each
                                        // period gets more than 5 samples. For period 1e-3 the
                                        // threshold is 2e-4. If no such time base comes before
                                        // MS50, MS50 is used.
                                        while (t != TimeBase_t.MS50) {
                                            if (TimeBases.instance().adc_sampling_period(t) > period / 5) {
                                                conf_haut.set_timebase(TimeBases.instance().prev(t));
                                                break;
                                            }
                                            t = TimeBases.instance().next(t);
                                        }
                                        if (t == TimeBase_t.MS50)conf_haut.set_timebase(TimeBase_t.MS50);
                                        Log.d(TAG, "Sampling timebase for average calculation " + conf_haut.timebase());
                                        conf_haut.set_coupling(ConfigurationHigh.Coupling_t.DC);
                                        // The average is first measured in DC on the last
                                        // voltbase; the loop then steps back with prev until it
                                        // reaches the saved voltbase.
                                        conf_haut.set_voltbase(VoltBases.instance().last());
                                        while (io_state.oscilloscope_run_mode()) {
                                            if(!isRunning()) return false;
                                            if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
                                            conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                                            conf_bas.set_data_enable(true);
                                            conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
                                            if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
                                            graph = this.block_read_graph_data(io_state, 10, 1000);
                                            if (graph.isEmpty()) return false;
                                            // Combines up to 10 graphs: it sums the averages and
                                            // keeps the lowest minimum and highest maximum among
                                            // graphs not clipped on that side. NaN start values
                                            // give way to the first reading through the x != x
                                            // test, which is true only for NaN.
                                            double final_max = Double.NaN, final_min = Double.NaN, final_moy = 0;
                                            boolean is_min_reached = false, is_max_reached = false;
                                            for (GraphData g : graph) {
                                                final_moy += g.measure(VoltMeasure_t.VAVG).value();
                                                // Any graph clipped on both sides ends the search
                                                // with false.
                                                if (g.boundaries() == VoltBoundaries_t.BOTH_REACHED) return false;
                                                else if (g.min_reached()) {
                                                    is_min_reached = true;
                                                } else if ((g.measure(VoltMeasure_t.VMIN).value() < final_min) || (final_min != final_min)) {
                                                    final_min = g.measure(VoltMeasure_t.VMIN).value();
                                                }
                                                if (g.max_reached()) is_max_reached = true;
                                                else if ((g.measure(VoltMeasure_t.VMAX).value() > final_max) || (final_max != final_max)) {
                                                    final_max = g.measure(VoltMeasure_t.VMAX).value();
                                                }
                                            }
                                            // When clipped low, the offset becomes final_max plus
                                            // half the user full scale, and the measurement
                                            // repeats. An offset already within 0.01 of its
                                            // maximum or 0.1 of its minimum ends with false
                                            // instead. The clipped-high case mirrors this with
                                            // final_min.
                                            if (is_min_reached) {
                                                if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                                                    return false;
                                                }
                                                Log.d(TAG, "MIN REACHED at least one time max = " + final_max);
                                                conf_haut.set_offset_vertical(1 * (final_max + (VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 2)));
                                                continue;
                                            } else if (is_max_reached) {
                                                if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                                                    return false;
                                                }
                                                Log.d(TAG, "MAX REACHED at least one time min = " + final_min);
                                                conf_haut.set_offset_vertical(-1 * (final_min + (VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 2)));
                                                continue;
                                            }
                                            // Average over the graphs read; its negation becomes
                                            // the offset, cancelling the DC level on this
                                            // voltbase.
                                            double moyenne = final_moy / graph.size();
                                            Log.d(TAG, "average " + moyenne);
                                            conf_haut.set_offset_vertical(-moyenne);
                                            // Back at the saved voltbase: the saved time base
                                            // returns, the trigger is set relative to the new
                                            // offset, the saved offset is added, and one NORMAL
                                            // send follows. The curve is then recentered on
                                            // (max+min)/2 of one fresh graph, shown to listeners,
                                            // and sent as AUTO with a forced trigger.
                                            if (conf_haut.voltbase() == saved_conf_haut.voltbase()) {
                                                conf_haut.set_timebase(saved_conf_haut.timebase());
                                                // The trigger level is the saved level minus the new
                                                // offset.
                                                conf_haut.set_trigger_level(saved_conf_haut.trigger_level() - conf_haut.offset_vertical());
                                                conf_haut.set_offset_vertical(conf_haut.offset_vertical() + saved_conf_haut.offset_vertical());
                                                conf_haut.set_trigger_mode(ConfigurationHigh.TriggerMode_t.NORMAL);
                                                conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                                                if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
                                                graph = this.block_read_graph_data(io_state, 1, 1000);
                                                if (graph.isEmpty()) return false;
                                                max = graph.get(0).measure(VoltMeasure_t.VMAX).value();
                                                min = graph.get(0).measure(VoltMeasure_t.VMIN).value();
                                                double moyenne_des_deux = (max + min) / 2;
                                                conf_haut.set_offset_vertical(-moyenne_des_deux); // Pour centrer exactement la courbe
                                                Log.d(TAG, "max = " + max + ", min = " + min + ", offset vert = " + conf_haut.offset_vertical());
                                                conf_haut.set_trigger_level(moyenne_des_deux);
                                                conf_haut.set_trigger_mode(ConfigurationHigh.TriggerMode_t.AUTO);
                                                // Listeners get the final high-level setting, so the
                                                // screen controls match what is sent next.
                                                applyHighConfigurationToScreen(conf_haut);
                                                conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                                                conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
                                                boolean success = block_apply_configuration(io_state, io_raw, conf_bas, false);
                                                Log.e(TAG, "***************************\n" + conf_haut + "\n" + conf_bas + "\n succes : " + success + "\n***************************");
                                                if (!success){
                                                    return false;
                                                }
                                                onRaw_trigReceived();
                                                return true;
                                            }
                                            // Not yet at the saved voltbase: step back one
                                            // voltbase and measure again.
                                            conf_haut.set_voltbase(VoltBases.instance().prev(conf_haut.voltbase()));
                                        }

                                        return false;
                                    }
                                    return false;
                                } else {
                                    if (VoltBases.instance().is_last(conf_haut.voltbase())) return false;
                                    else {
                                        conf_haut.set_voltbase(VoltBases.instance().next(conf_haut.voltbase()));
                                        if (conf_haut.trigger_level() > 0) {
                                            conf_haut.set_trigger_level(VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 16.0);
                                        } else {
                                            conf_haut.set_trigger_level(-1 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 16.0);
                                        }
                                    }
                                }
                            }
                        }
                        // Rebuilt with a fresh calibration copy before every send, as on every
                        // send in this method.
                        conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                        conf_bas.set_data_enable(true);
                    } while(block_apply_configuration(io_state, io_raw, conf_bas, false));
                    return false;
                }
                else {
                    // Not enough periods fit yet: try the next time base, stopping with false at
                    // MS10.
                    if ((conf_haut.timebase()) == TimeBase_t.MS10) return false;
                    conf_haut.set_timebase( TimeBases.instance().next( conf_haut.timebase())) ;
                }
            }
            else {
                if (conf_haut.trigger_level() > 0) {
                    conf_haut.set_trigger_level(-1 * (VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())) / 16.0);
                    conf_haut.set_timebase(TimeBases.instance().first());
                }
                else return false;
            }
            conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
            conf_bas.set_data_enable(true);
        } while(block_apply_configuration(io_state, io_raw, conf_bas, false));
        return false;
    }

    /**
     * Fallback that needs no trigger: DC coupling, US100 time base, last voltbase and forced
     * acquisitions. The sign of the average of two graphs picks an offset of ∓0.375 of full scale.
     * Voltbases are then stepped back with prev while the signal fits within ±0.4 of full scale
     * after the offset, or forward with next when it does not. The settled setting is refined on
     * four graphs before AUTO is set and shown.
     */
    private boolean scope_auto_set_without_trig_algo(IO_State_Data io_state, IO_Raw_Data io_raw, TimeHelper.ElapsedTimer Stimer){
        ConfigurationLow conf_bas;
        conf_bas = new ConfigurationLow();
        ConfigurationHigh conf_haut;
        conf_haut = new ConfigurationHigh();
        conf_haut.set_coupling(ConfigurationHigh.Coupling_t.DC);
        conf_haut.set_hold_off(5e-6);
        conf_haut.set_offset_horizontal(0);
        conf_haut.set_trigger_mode(ConfigurationHigh.TriggerMode_t.NORMAL);
        conf_haut.set_trigger_option(ConfigurationHigh.TriggerOption_t.RISING);
        conf_haut.set_timebase(TimeBase_t.US100);
        conf_haut.set_voltbase(VoltBases.instance().last());
        conf_haut.set_offset_vertical(0);
        conf_haut.set_trigger_level(0);
        conf_bas.fromHigh(conf_haut, calibration());
        conf_bas.set_data_enable(true);
        conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
        if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
        ArrayList<GraphData> graph = this.block_read_graph_data(io_state, 2, 200);      // on lance deux acquisition.....
        if(graph.isEmpty()) return false;
        float avg = 0;
        for (GraphData g : graph) {
            avg = (float)(avg + g.measure(VoltMeasure_t.VAVG).value());
        }
        boolean mean_is_positive;
        // A positive mean puts the offset at -0.375 of the full scale, and a negative or zero mean
        // at +0.375.
        mean_is_positive = (avg/graph.size() > 0);
        while (io_state.oscilloscope_run_mode()) {
            if (!isRunning()) return false;
            if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
            if (mean_is_positive) conf_haut.set_offset_vertical(-0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
            else conf_haut.set_offset_vertical(0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
            // On verifie de nouveau si le signal n'est pas les 2 extremité en même temps
            if(!isRunning()) return false;
            conf_bas.fromHigh(conf_haut, calibration());
            conf_bas.set_data_enable(true);
            conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
            if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
            graph = this.block_read_graph_data(io_state, 2, 200);
            if(graph.isEmpty()) return false;
            avg = 0;
            boolean signal_fits = true;
            for (GraphData g : graph){
                avg = (float) (avg + g.measure(VoltMeasure_t.VAVG).value());
                // Reaching the first voltbase counts as not fitting, which stops the stepping back
                // and moves on to refining.
                if(VoltBases.instance().is_first(conf_haut.voltbase())) {
                    signal_fits = false;
                    break;
                }
                else if (g.boundaries()== VoltBoundaries_t.NONE && !(g.measure(VoltMeasure_t.VMAX).value() > 0.4*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())-conf_haut.offset_vertical()) && !(g.measure(VoltMeasure_t.VMIN).value() < -0.4*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())-conf_haut.offset_vertical())) continue;
                else {
                    // Does not fit: the next voltbase is taken with the offset recomputed for it,
                    // and refining starts from that setting.
                    conf_haut.set_voltbase(VoltBases.instance().next(conf_haut.voltbase()));
                    if (mean_is_positive) conf_haut.set_offset_vertical(-0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                    else conf_haut.set_offset_vertical(0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                    signal_fits = false;
                    break;
                }
            }
            // Every graph fitted: the previous voltbase is tried, with the sign taken from the
            // latest average.
            if (signal_fits) {
                // Le signal tient dans ce calibre : on essaie le calibre précédent
                mean_is_positive = (avg/graph.size() > 0);
                conf_haut.set_voltbase(VoltBases.instance().prev(conf_haut.voltbase()));
                continue;
            }
            // Refinement loop. It returns true on the first pass with no clipping. It returns
            // false on clipping on both sides, an offset at its limits, an empty read, a failed
            // send, the timeout, a stop or leaving run mode.
            while (io_state.oscilloscope_run_mode()) {
                if(!isRunning()) return false;
                if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
                conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                conf_bas.set_data_enable(true);
                conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
                if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
                graph = this.block_read_graph_data(io_state, 4, 200); // On récupère 4 acquisitions puis on lisse
                if (graph.isEmpty()) return false;
                double final_max=  Double.NaN, final_min=  Double.NaN;
                float final_moy = 0;
                boolean is_min_reached=false, is_max_reached=false;
                for (GraphData g : graph){
                    final_moy = (float) (final_moy + g.measure(Measure.VoltMeasure_t.VAVG).value());
                    if (g.boundaries()== VoltBoundaries_t.BOTH_REACHED) return false;
                    else if (g.min_reached()) is_min_reached = true;
                    else if ((g.measure(Measure.VoltMeasure_t.VMIN).value() < final_min) || (final_min != final_min)) final_min = g.measure(Measure.VoltMeasure_t.VMIN).value();
                    if (g.max_reached()) is_max_reached = true;
                    else if ((g.measure(Measure.VoltMeasure_t.VMAX).value() > final_max) || (final_max != final_max)) final_max = g.measure(Measure.VoltMeasure_t.VMAX).value();
                }
                if (is_min_reached) {
                    if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                        return false;
                    }
                    conf_haut.set_offset_vertical(1 * (final_max+VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/2)); // ON CORRIGE LA DESTINATION PAS LE DÉPLACEMENT
                    Log.d(TAG,"MIN REACHED at least one time max = " + final_max+ "offset vertical = "+ conf_haut.offset_vertical());
                }
                else if (is_max_reached) {
                    if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                        return false;
                    }
                    conf_haut.set_offset_vertical(-1 * (final_min+VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/2));
                    Log.d(TAG,"MAX REACHED at least one time min = " + final_min+ "offset vertical = "+ conf_haut.offset_vertical());
                } else{
                    final_moy /= graph.size();
                    // An average within 0.05 of zero sets voltbase V1, zero offset and a trigger
                    // level at 0.125 of V1's full scale.
                    if (Math.abs(final_moy) < 0.05){
                        ///Le signal est vraiment pres de zero
                        conf_haut.set_voltbase(VoltBases.VoltBase_t.V1);
                        conf_haut.set_offset_vertical(0);
                        conf_haut.set_trigger_level(0.125 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                    }
                    else{
                        if(final_moy > 0){
                            conf_haut.set_offset_vertical(-0.375 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                            // The trigger level is half of the first graph's peak on the side of
                            // the average.
                            conf_haut.set_trigger_level( graph.get(0).measure(Measure.VoltMeasure_t.VMAX).value() / 2.0);
                        }else{
                            conf_haut.set_offset_vertical(0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                            conf_haut.set_trigger_level( graph.get(0).measure(Measure.VoltMeasure_t.VMIN).value() / 2.0 );
                        }
                    }
                    conf_haut.set_trigger_mode(ConfigurationHigh.TriggerMode_t.AUTO);
                    Log.d(TAG, conf_haut.toString());
                    applyHighConfigurationToScreen(conf_haut);
                    return true;
                }

            }
            // Reached only when run mode ended during refinement.
            return false;
        }
        return false;
    }


    /**
     * Turns the probe tip off when the last FrameState reports a battery temperature of
     * TEMPERATURE_TOO_HIGH or more; no FrameState yet counts as not too hot. Both scope loops
     * require probe_tip_enabled(), and scope_disabled_mode at the start of the next loop waits for
     * the temperature to drop.
     */
    private void scope_disabled_probe_tip(IO_State_Data data, IO_Raw_Data raw)
    {
        if (!isRunning())
            return;

        FrameState state = frame_state();
        if (state != null && state.battery_temperature() >= TEMPERATURE_TOO_HIGH)
        {
            boolean ens = block_set_probe_tip(data, false);
            Log.w(TAG, "Temperature is too high!!!");
            if (ens)
                Log.d(TAG, "The probe tip was disabled");
        }
    }


    /**
     * Handles the disabled mode while in scope if it's possible.
     *
     * @param data state connection
     * @param raw  raw data connection
     */
    private void scope_disabled_mode(IO_State_Data data, IO_Raw_Data raw)
    {

        if (!isRunning())
            return;

        TimeHelper.ElapsedTimer       t = TimeHelper.newElapsedTimer();
        t.start();

        // The timer was just started, so this is false on entry; it can become true only after 600
        // s inside the wait loop.
        boolean                       inactive_timeout_is_expired = t.hasExpired(INACTIVE_TIMEOUT_SECS * 1000);

        if (!isRunning()
            || (data.connection_state() != SuperTcpClient.ConnectionState.CONNECTED || raw.connection_state() != SuperTcpClient.ConnectionState.CONNECTED))
            return;

        // Entered only when the tip is disabled. Every 500 ms the temperature is checked again.
        // Below TEMPERATURE_TOO_HIGH minus TEMPERATURE_HYSTERESIS (55 with the defaults) the tip
        // is re-enabled; otherwise the status shows ScopeDisableTemperatureTooHigh. The loop ends
        // when probe_tip_enabled() reports true, a link drops, 600 s pass or the thread stops.
        if (!inactive_timeout_is_expired && !data.probe_tip_enabled())
        {
            Log.d(TAG, "DISABLED MODE begin...");
            change_scope_status(Status_Scope_t.ScopeDisable);

            while (isRunning()
                    && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED)
                    && (!inactive_timeout_is_expired && !data.probe_tip_enabled())) {
                inactive_timeout_is_expired = t.hasExpired(INACTIVE_TIMEOUT_SECS * 1000);
                //--- If probe tip is disabled, we check if the temperature is still too high
                // As in scope_disabled_probe_tip, no FrameState yet counts as not too hot.
                FrameState state = frame_state();
                if (state == null || state.battery_temperature() < (TEMPERATURE_TOO_HIGH - TEMPERATURE_HYSTERESIS)) {
                    change_scope_status(Status_Scope_t.ScopeDisable);
                    Log.d(TAG, "Temperature is correct");
                    if (block_set_probe_tip(data, true))
                        Log.d(TAG, "The probe tip was enable");
                } else {
                    Log.e(TAG, "Temperature is too high !!!");
                    change_scope_status(Status_Scope_t.ScopeDisableTemperatureTooHigh);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // End
            change_scope_status(Status_Scope_t.ScopeStop);
            Log.d(TAG, "... end DISABLED MODE");
        }
    }


    /**
     * Blocks until the monitor finds desired_host free to use. It aborts and detaches the previous
     * monitor, starts a fresh search by serial number and IP address, and polls the search status
     * every 500 ms while it is In_search or Find_but_not_ready_to_be_used. It returns true only if
     * the thread still runs and the status reached Find_and_ready_to_be_used; a failed start sets
     * Not_found and returns false.
     */
    private  boolean background_search_mode(Host_WS desired_host)
    {
        boolean           ret = false;
        Host_WS           host = desired_host;
        Status_Search_t   search_status;

        if (isRunning())
        {
            Log.d(TAG, "+++++++++++ BACKGROUND SEARCH " + desired_host.serial_number() + " +++++++++++");
            change_search_status(Status_Search_t.In_search);
            this.change_state(Status_t.BackgroundSearch);

            if (dev_mon != null)
            {
                // The old monitor is aborted and loses the handler, so its callbacks no longer
                // reach this Device's search status.
                dev_mon.abort(true);
                dev_mon.removeHandler(deviceMonitorHandler);
            }

            //--- Add the new host to be found
            dev_mon = new DeviceMonitor(_context.get());
            dev_mon.addHandler(deviceMonitorHandler);
            if (!dev_mon.search(desired_host.serial_number(), desired_host.ip_address(), 0L))
            {
                change_search_status(Status_Search_t.Not_found);
                Log.w(TAG, "Error while trying to start background search!");
            } else {
                change_state(Status_t.BackgroundSearch);

                //--- block the loop until we'll have found a result
                search_status = state_search();
                while (isRunning() && (search_status == Status_Search_t.In_search
                        || search_status == Status_Search_t.Find_but_not_ready_to_be_used)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    search_status = state_search();
                }

                ///--- state
                if (isRunning() && search_status == Status_Search_t.Find_and_ready_to_be_used)
                    ret = true;

                // The monitor callbacks may have replaced _host with the found host; it is read
                // back for the log lines below.
                synchronized (this) { host = _host; }

                ///--- log
                if (ret)
                    Log.d(TAG, "Finding " + host.toString());
            }

            Log.d(TAG, "----------- BACKGROUND SEARCH " + host.serial_number() + " -----------");
        }

        return ret;
    }


    /**
     * Opens and sets up the state session in order: connect, read the version frame, read the ID
     * frame, set the watchdog, then read the Wi-Fi info. If the current SSID is in the list, it is
     * recorded in the host and moved to priority 0. The first failure among the required steps
     * skips the ones after it, and the method then calls setStop() so the whole session ends. The
     * Wi-Fi steps do not affect the result.
     */
    private boolean prepare_state(Host_WS host, IO_State_Data data, int watchdog)
    {
        boolean        ret = true;


        /*---------------------------------------------------------------------------------------------
                                                connect to host
        -----------------------------------------------------------------------------------------------*/
        if (!block_connect_state(host, data))
            ret = false;


        /*---------------------------------------------------------------------------------------------
                                              check frame version
        -----------------------------------------------------------------------------------------------*/
        if (ret)
        {
            Log.v(TAG, "connect state ok");

            if (!block_get_frame_version(data))
                ret = false;
            else
            {
                Log.v(TAG, "frame version ok");
            }
        }


        /*---------------------------------------------------------------------------------------------
                                                get frame ID
        -----------------------------------------------------------------------------------------------*/
        if (ret)
        {
            if (!block_get_frame_id(data))
                ret = false;
            else
            {
                Log.v(TAG, "frame id ok");
            }
        }


        /*---------------------------------------------------------------------------------------------
                                            update business logic
        -----------------------------------------------------------------------------------------------*/
        if (ret)
        {
            /// watchdog
            if (!block_set_watchdog_delay(data, watchdog))
                ret = false;
            else
            {
                /// wifi
                if (block_dump_wifi_info(data))
                {
                    // Relies on onState_WifiInfo storing the frame before it cleared the action
                    // this thread waited on.
                    Log.d(TAG, _wifi_info.toString());

                    //--- Move up in the list the current Wifi
                    if (_wifi_info.current_ssid_exists() && _wifi_info.current_ssid_pos() >= 0)
                    {
                        host.set_ssid(_wifi_info.ssid_list().get(_wifi_info.current_ssid_pos()));
                        synchronized (this) { _host = host; }
                        // The current SSID is moved only if it is not already at position 0, and
                        // the info is read again so _wifi_info reflects the new order.
                        if (_wifi_info.current_ssid_pos() != 0)
                        {
                            block_change_wifi_priority(data, (short) _wifi_info.current_ssid_pos(), (short) 0);
                            if (block_dump_wifi_info(data))
                                Log.d(TAG, _wifi_info.toString());
                        }
                    }
                }
            }
        }
        if (!ret)
        {
            Log.w(TAG, "Error on prepare state server!");
            setStop();
        }

        return ret;
    }


    /**
     * Ends a state session. If the link is still connected and its thread running, it sends the
     * closing command for the mode. It then calls switchOFF every 10 ms until the link's thread
     * stops or the link reports DISCONNECTED.
     */
    private void close_state(IO_State_Data data, ClosingMode_t mode)
    {
        Log.d(TAG, "close state " + mode);


        //--- If we are still connected, we can choose the mode
        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && data.inRunning() && data.isRunning()) {
            // Once this thread has been stopped, the mode stored by closeDevice replaces the
            // argument.
            if (!isRunning())
                synchronized (this) { mode = _closing_mode; }

            switch (mode) {

                case Close_and_shutdow:
                    block_shutdown(data);
                    break;

                case Close_and_restart:
                    block_restart(data);
                    break;

                case Close_and_free_device_from_wifi:
                    block_set_watchdog_delay(data, DEFAULT_WATCHDOG_DELAY_SECS);
                    break;

                case Close_and_free_device:
                    block_set_watchdog_delay(data, WATCHDOG_DELAY_SECS);
                    break;
            }
        }


        //--- Close
        do
        {
            data.switchOFF();
            //--- block the loop until we'll have closed the connexion
            try {
                Thread.sleep(10);
            }catch (InterruptedException ex){
                ex.printStackTrace();
            }
        } while (data.inRunning() && data.connection_state() != SuperTcpClient.ConnectionState.DISCONNECTED);
    }


    /**
     * Starts the state link's worker for the host, then waits in 10 ms steps until the link
     * reports CONNECTED or this thread is stopped. The result is whether the link ended up
     * connected.
     */
    private boolean block_connect_state(Host_WS host, IO_State_Data data)
    {
        boolean ret = false;


        /*---------------------------------------------------------------------------------------------
                                                start workers
        -----------------------------------------------------------------------------------------------*/
        //--- start the worker to communicate with state server
        Log.v(TAG, "Start thread for communicate with state server ...");
        if (!data.switchON(host))
            ret = false;
        else
        {
            ret = true;
        }


        /*---------------------------------------------------------------------------------------------
                                              connect to state server
        -----------------------------------------------------------------------------------------------*/
        if (ret)
        {
            Log.v(TAG, "Wait until connected to state server. We abort connection when waiting delay has expired ...");
            TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
            t.start();
            while (isRunning()
                    && data.connection_state() != SuperTcpClient.ConnectionState.CONNECTED)
            {
                //--- block the loop until we'll be connected
                try
                {
                    Thread.sleep(10);
                }catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED)
                ret = true;
            else
                ret = false;
        }

        if (!ret)
            Log.w(TAG, "Error while trying to connect to state data server!");

        return ret;
    }


    /**
     * Completed by onState_FamilyAndFrameVersion on READ_FRAME_VERSION, or failed early by a
     * failed Cmd_Frames_Version write.
     */
    private boolean block_get_frame_version(IO_State_Data data)
    {
        boolean ret = false;

        setAction(Action_t.State_Frame_Version);
        data.framesVersion();

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED
                && !t.hasExpired(10000)
                && action() == Action_t.State_Frame_Version)
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to read family and version frame!");
        return ret;
    }


    /**
     * Completed by onState_FrameID, or failed early by a failed Cmd_ID write.
     */
    private boolean block_get_frame_id(IO_State_Data data)
    {
        boolean ret = false;

        setAction(Action_t.State_Frame_ID);
        data.id();

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();

        while (isRunning()
                && data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED
                && !t.hasExpired(10000)
                && action() == Action_t.State_Frame_ID)
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to read frame ID!");
        return ret;
    }


    /**
     * Its wait does not test isRunning(), so close_state can still set the watchdog after this
     * thread was stopped; it ends on a reply, a disconnect or 10 s. Completed by the
     * Cmd_Set_Watchdog_Delay acknowledgment.
     */
    private boolean block_set_watchdog_delay(IO_State_Data data, int secs)
    {
        boolean ret = false;

        setAction(Action_t.Set_Watchdog);
        data.set_watchdog_delay(secs);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED
                && !t.hasExpired(10000)
                && action() == Action_t.Set_Watchdog)
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to set watchdog_delay!");
        return ret;
    }


    /**
     * Completed by onState_PowerSupply when the reported supply matches the request, or failed
     * early by a failed Cmd_FPGA_Power_Supply write.
     */
    private boolean block_set_FPGA_power_supply(IO_State_Data data, boolean power_on)
    {
        boolean ret = false;

        Log.e(TAG, "Setting FPGA power supply to " + (power_on ? "ON" : "OFF") + " ...");
        setAction(power_on ? Action_t.Fpga_Power_ON : Action_t.Fpga_Power_OFF);
        data.setFpgaPowerSupply(power_on);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == (power_on ? Action_t.Fpga_Power_ON : Action_t.Fpga_Power_OFF)))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to set FPGA power supply to " + (power_on ? "ON" : "OFF") + "!");
        return ret;
    }


    /**
     * Completed by onState_Domain when the reported domain matches the request, or failed early by
     * a failed Cmd_FPGA_Domain write.
     */
    private boolean block_set_FPGA_domain(IO_State_Data data, boolean domain_normal)
    {
        boolean ret = false;

        Log.d(TAG, "Setting FPGA domain to " + (domain_normal ? "Normal" : "Boot") + " ...");
        setAction(domain_normal ? Action_t.Fpga_Normal_Domain : Action_t.Fpga_Boot_Domain);
        data.setFpgaDomain(domain_normal);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == (domain_normal ? Action_t.Fpga_Normal_Domain : Action_t.Fpga_Boot_Domain)))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to set FPGA domain to" + (domain_normal ? "Normal" : "Boot") + "!");
        return ret;
    }


    /**
     * Completed or failed by the Cmd_Switch_Probetip write acknowledgment; the same action values
     * serve both enable and disable.
     */
    private boolean block_set_probe_tip(IO_State_Data data, boolean enable)
    {
        boolean ret = false;

        setAction(enable ? Action_t.State_Prob_Tip_Enable : Action_t.State_Prob_Tip_Disable);
        data.enable_probe_tip(enable);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == (enable ?
                Action_t.State_Prob_Tip_Enable : Action_t.State_Prob_Tip_Disable)))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to " + (enable ? "enabled" : "disabled") + " probe tip");
        return ret;
    }


    /**
     * servers is a bit mask carried in a char; completed by the Cmd_Open_Close_Servers
     * acknowledgment.
     */
    private boolean block_open_close_servers(IO_State_Data data, char servers, boolean open)
    {
        boolean ret = false;

        setAction(Action_t.Server_OpenClose);
        data.open_closed_servers(servers, open);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == Action_t.Server_OpenClose))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to" + (open ? "open" : "close") + "servers (" + servers + ") !");
        return ret;
    }


    /**
     * Writes calibration memory only when the read and write copies differ.
     */
    private boolean block_apply_parameters_memory(IO_State_Data data)
    {
        return block_apply_parameters_memory(data, false);
    }


    /**
     * Returns true at once when _calib_read equals _calib_write and forceApply is false. Otherwise
     * it writes _calib_write, dumps the memory back into _calib_read, and returns whether the two
     * now match, announcing CALIBRATION_CHANGED after a successful dump. If the write or the dump
     * fails, the first comparison is returned.
     */
    private boolean block_apply_parameters_memory(IO_State_Data data, boolean forceApply)
    {
        boolean ret;

        synchronized (this)
        {
            ret = _calib_read.equals(_calib_write);
        }

        if (!ret || forceApply)
        {
            Log.e(TAG, "block_apply_parameters_memory " + ret + " " + forceApply);
            if (block_set_parameters_memory(data)) // Set
            {
                if (block_dump_parameters_memory(data)) // Dump, compare and apply
                {
                    synchronized (this)
                    {
                        ret = _calib_read.equals(_calib_write);
                    }
                    Log.e(TAG, "block_apply_parameters_memory" + ret);
                    calibrationChanged(calibration());
                }
            }
        }

        return ret;
    }


    /**
     * Completed by onState_ParametersMemory, which loads the bytes into _calib_read.
     */
    private boolean block_dump_parameters_memory(IO_State_Data data)
    {
        boolean ret = false;

        setAction(Action_t.Parameters_Memory_Get);
        data.dumpParametersMemory();

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == Action_t.Parameters_Memory_Get))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to dump parameters memory!");
        return ret;
    }


    /**
     * Stamps _calib_write with the current time and serializes it under the lock, so the stored
     * timestamp is that of this write. A save() failure returns false before anything is sent.
     * Completed by the Cmd_Byte_Param_Mem acknowledgment.
     */
    private boolean block_set_parameters_memory(IO_State_Data data)
    {
        boolean ret = false;

        setAction(Action_t.Parameters_memory_Set);

        byte[] bytes;
        synchronized (this)
        {
            _calib_write.set_timestamp_current();
            try
            {
                bytes = _calib_write.save();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                Log.w(TAG, "Error while trying to set parameters memory!");
                return false;
            }
        }
        data.setByteParametersMemory(bytes);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == Action_t.Parameters_memory_Set))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        ///--- update business logic
        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;


        if (!ret)
            Log.w(TAG, "Error while trying to set parameters memory!");
        return ret;
    }


    /**
     * Completed by any READ_OFFSET reply, or failed early by a failed Cmd_Change_Offset write.
     */
    private boolean block_change_offset(IO_State_Data data, int new_offset)
    {
        boolean ret = false;

        Log.d(TAG, "Setting OFFSET...");
        setAction(Action_t.State_Change_Offset);
        data.changeOffset(new_offset);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == Action_t.State_Change_Offset))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        Log.e(TAG, "connection_state : " + data.connection_state() + ", action : " + action());

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to set OFFSET!");
        return ret;
    }


    /**
     * Completed by a READ_ADC_REF reply, or failed early by a failed Cmd_Change_Adc_Ref write.
     */
    private boolean block_change_adc_ref(IO_State_Data data, short new_adc_ref)
    {
        boolean ret = false;

        Log.d(TAG, "Setting ADC REF...");
        setAction(Action_t.State_Change_AdcRef);
        data.changeAdcRef(new_adc_ref);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();
        while (isRunning()
                && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == Action_t.State_Change_AdcRef))
        {
            try
            {
                Thread.sleep(10);
            } catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to set ADC REF! " + action());
        return ret;
    }


    // WIFI related ----------------------------------------------------------------------------------
    private boolean block_change_wifi_led_state(IO_State_Data data, SocketStateData.WifiLedState_t wifiLedState)
    {
        boolean                       ret = false;

        setAction(Action_t.State_Change_Wifi_Led);
        data.change_wifi_led_state(wifiLedState);

        TimeHelper.ElapsedTimer t = TimeHelper.newElapsedTimer();
        t.start();

        while (isRunning()
            && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !t.hasExpired(10000) && action() == Action_t.State_Change_Wifi_Led)
        )
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
            }
        }

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to add WIFI LED STATE! " + action());
        return ret;
    }


    /**
     * Completed by a successful Cmd_Wifi acknowledgment; a failed one sets NotWrite and ends the
     * wait.
     */
    private boolean block_add_wifi(IO_State_Data io_state, String ssid, String password){
        boolean output;
        Log.d(TAG, "Adding WIFI...");
        setAction(Action_t.State_Add_Wifi);
        io_state.addWifi(ssid, password);
        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Add_Wifi){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to add WIFI! " + action());
        }

        return output;
    }

    /**
     * Completed by the Cmd_Remove_Wifi acknowledgment; id is the position in the device's Wi-Fi
     * list.
     */
    private boolean block_remove_wifi(IO_State_Data io_state, short id){
        boolean output;
        setAction(Action_t.State_Remove_Wifi);
        io_state.remove_wifi(id);

        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED&& !timer.hasExpired(10000) && action() == Action_t.State_Remove_Wifi){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to add remove WIFI! " + action());
        }

        return output;
    }

    /**
     * Completed by the Cmd_Wifi_Priority acknowledgment; prepare_state uses it to move the current
     * SSID to 0.
     */
    private boolean block_change_wifi_priority(IO_State_Data io_state, short id, short priority) {
        boolean output;
        setAction(Action_t.State_Change_Wifi_Priority);
        io_state.change_wifi_priority(id, priority);
        Log.e(TAG, "block_change_wifi_priority");


        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Change_Wifi_Priority){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to add change WIFI PRIORITY! " + action());
        }

        return output;
    }

    /**
     * Completed by onState_WifiInfo, which stores the frame in _wifi_info before clearing the
     * action.
     */
    private boolean block_dump_wifi_info(IO_State_Data io_state) {
        boolean output;
        setAction(Action_t.State_Dump_Wifi_Info);
        io_state.dump_wifi_info();

        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Dump_Wifi_Info){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to DUMP WIFI INFO! " + action());
        }

        return output;
    }

    /**
     * Completed by onState_WifiScanInfo; the list itself is only forwarded to listeners.
     */
    private boolean block_dump_wifi_scan_info(IO_State_Data io_state) {
        boolean output;
        setAction(Action_t.State_Dump_Wifi_Scan_Info);
        io_state.dump_wifi_scan_info();
        Log.e(TAG, "block_dump_wifi_scan_info");


        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Dump_Wifi_Scan_Info){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to DUMP WIFI SCAN INFO! " + action());
        }

        return output;
    }

    /**
     * Completed by the Cmd_Change_AP_channel acknowledgment.
     */
    private boolean block_change_fav_ap_channel(IO_State_Data io_state, short channel){
        boolean output;
        setAction(Action_t.State_Change_Fav_AP_Channel);

        io_state.change_ap_channel(channel);
        Log.d(TAG, "block_change_fav_ap_channel");



        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Change_Fav_AP_Channel){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "connected ? " + (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED));
        Log.e(TAG, "action ? " + action().toString());
        output = io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None;

        if (!output) {
            Log.w(TAG, "Error while trying to change favorite AP channel! " + action());
        }

        return output;
    }

    /**
     * Completed by onState_FavAPChannel, which stores the channel first.
     */
    boolean block_get_fav_ap_channel(IO_State_Data io_state){
        boolean output;
        setAction(Action_t.State_Get_Fav_AP_Channel);

        io_state.get_fav_ap_channel();

        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Get_Fav_AP_Channel){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to GET FAV AP CHANNEL! " + action());
        }

        return output;
    }

    private boolean block_reset_and_restart(IO_State_Data io_state) {
        boolean output;
        Log.d(TAG, "Reset and restart...");
        setAction(Action_t.State_Reset_and_restart);
        io_state.reset_and_restart();
        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Reset_and_restart){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            output = true;
        } else {
            output = false;
        }

        if (!output) {
            Log.w(TAG, "Error while trying to RESET! " + action());
        }

        return output;
    }

    /**
     * An already disconnected link counts as done. Otherwise the wait runs up to 10 s while the
     * action is pending and the link's thread runs; it does not test this thread's isRunning(),
     * since close_state calls it during a stop. A success is followed by a 500 ms pause.
     */
    private boolean block_shutdown(IO_State_Data io_state) {
        boolean output;
        if(io_state.connection_state() != SuperTcpClient.ConnectionState.CONNECTED) {
            Log.d(TAG, "It is not necessary to send the shutdow command because the device is no longer connected");
            output = true;
        }else {
            setAction(Action_t.State_Shutdown);
            io_state.shutdown();
            TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
            timer.start();
            while (!timer.hasExpired(10000) && action() == Action_t.State_Shutdown && io_state.inRunning()) {
                try {
                    Thread.sleep(10); // on ne doit pas être dans le thread d'UI
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (action() == Action_t.None) {
                output = true;
            } else {
                output = false;
            }

            if (!output) {
                Log.w(TAG, "Error while trying to SHUTDOWN! " + action());
            } else {
                try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
            }
        }
        return output;
    }

    /**
     * Same shape as block_shutdown, but its wait ends only on a changed action or the 10 s limit,
     * whatever the link state. Completed by the Cmd_Restart acknowledgment.
     */
    private boolean block_restart(IO_State_Data io_state){
        boolean output;
        Log.d(TAG, "Restart...");
        if (io_state.connection_state() != SuperTcpClient.ConnectionState.CONNECTED){
            Log.d(TAG,"It is not necessary to send the restart command because the device is no longer connected");
            output = true;
        }else{
            setAction(Action_t.State_Restart);
            io_state.restart();
            TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
            timer.start();
            while(!timer.hasExpired(10000) && action() == Action_t.State_Restart){
                try {
                    Thread.sleep(10); // on ne doit pas être dans le thread d'UI
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (action() == Action_t.None) {
                output = true;
            } else {
                output = false;
            }

            if (!output) {
                Log.w(TAG, "Error while trying to RESTART! " + action());
            } else {
                try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
            }
        }
        return output;
    }

    private boolean prepare_raw(Host_WS host_ws, IO_Raw_Data io_raw) {
        return block_connect_raw(host_ws,io_raw);
    }

    /**
     * Unlike the state connection, the wait for the raw connection has a 10 s limit.
     */
    private boolean block_connect_raw(Host_WS host_ws, IO_Raw_Data io_raw) {
        boolean output = false;
        Log.d(TAG, "Connecting raw data...");
        if (io_raw.switchON(host_ws)) { // a été switché
            // attendre confirmation de connection
            TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
            timer.start();
            while(isRunning() && !timer.hasExpired(10000) && io_raw.connection_state() != SuperTcpClient.ConnectionState.CONNECTED){
                try {
                    Thread.sleep(10); // on ne doit pas être dans le thread d'UI
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            output = io_raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED;

        }
        if (!output) {
            Log.w(TAG, "Error while trying to connect to raw data!");
        }
        return output;
    }

    /**
     * Asks listeners to clear their graphs when the trigger mode differs from the last sent
     * configuration. It then waits for onRaw_ConfigurationSent to record the new configuration and
     * clear Raw_Set_Conf.
     */
    private boolean block_send_configuration(IO_Raw_Data io_raw, ConfigurationLow conf) {
        boolean output;
        // envoyer la nouvelle configuration ! et flusher le graph Data
        Log.d(TAG, "Sending configuration... (" + conf.configuration_id() + ")");

        if (conf.high().trigger_mode() != low_written().high().trigger_mode()){
            // le mode de déclenchement change : on vide les graphes
            graphCleaning();
        }
        setAction(Action_t.Raw_Set_Conf);
        io_raw.setConfiguration(conf);

        // attendre est-ce que ca fonctionne bien ?
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED&& !timer.hasExpired(10000) && action() == Action_t.Raw_Set_Conf){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        output = io_raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None;


        if (!output) {
            Log.w(TAG, "Error while trying to send configuration!");
        }
        return output;
    }
    private boolean block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw) {
        return block_apply_configuration(io_state, io_raw, false);
    }

    /**
     * Sends the pending configuration when it differs from the last sent one apart from its id, or
     * always when init is set. Init, or a single-shot wait with data disabled, re-enables data;
     * init in AUTO also starts with TRG_FORCE. Returns true when nothing needed sending, and
     * otherwise whether offset, ADC reference and configuration were all accepted.
     */
    private boolean block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw, boolean init) {
        boolean output = true;
        ConfigurationLow low_written_save = low_written();
        ConfigurationLow low_to_write = low_to_write();

        // After each change the pending configuration is stored and read back, so the local copy
        // matches the stored one.
        if (init || (state_scope() == Status_Scope_t.ScopeRunSingleWaitingForTrigger && !low_to_write.data_enable())) {
            low_to_write.set_data_enable(true);
            set_low_to_write(low_to_write);
            low_to_write = low_to_write();
        }

        if (init && low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO) {
            low_to_write.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
            set_low_to_write(low_to_write);
            low_to_write = low_to_write();
        }


        if (!low_written_save.same_except_id(low_to_write) || init){

            // The id follows the last sent one and is stored back, so later comparisons and the
            // sent callback see the same id.
            low_to_write.next_configuration_id(low_written_save.configuration_id());
            // on met a jour le low to write avec l'id de la prochaine conf
            set_low_to_write(low_to_write);

            // le temps de mettre la bonne OTG, le polling doit ignorer les données
            io_raw.setIgnoreDataBeforeNewConfiguration(true);

            // Commandes OFFSET puis ADC_REF (ADC_REF n'est pas envoyée si OFFSET échoue)
            boolean otg_change = block_change_offset(io_state, low_to_write.offset())
                    && block_change_adc_ref(io_state, low_to_write.adc_ref());

            if (otg_change) {

                if (init){// laisse un peu de temps à l'IOB pour appliquer les commandes set OFFSET et ADC_REF
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                }

                // Commande SET CONF
                if (block_send_configuration(io_raw, low_to_write)){

                    // Init with AC coupling in NORMAL or SINGLE_SHOT adds a 1 s wait, shown as
                    // ScopeRunWaitingACstabilization.
                    if (init && low_to_write.analog_ac_dc() == ScopeEnums.Analog_AC_DC_t.AN_AC &&
                            (low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.NORMAL ||
                                    low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT)) {

                        change_scope_status(Status_Scope_t.ScopeRunWaitingACstabilization);
                        io_raw.setIgnoreDataBeforeNewConfiguration(true);
                        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
                    }

                    // Status after a send. Single shot waits for a trigger, unless data is off
                    // after a trigger already arrived. NORMAL shows waiting only on init or a mode
                    // change, so a routine update keeps the LED-driven sub-status. AUTO reflects
                    // whether the trigger type is TRG_NORMAL or TRG_FORCE.
                    if(low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT) {
                        if(low_to_write.data_enable())
                            change_scope_status(Status_Scope_t.ScopeRunSingleWaitingForTrigger);
                        else if (state_scope() != Status_Scope_t.ScopeRunSingleTrigged)
                            change_scope_status(Status_Scope_t.ScopeRunSingleWaitingForTrigger);


                    } else if (low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.NORMAL) {
                        if(init || (low_to_write.high().trigger_mode() != low_written_save.high().trigger_mode()))
                            change_scope_status(Status_Scope_t.ScopeRunNormalTriggerWaitingForTrigger);


                    } else if (low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO) {
                        if (low_to_write.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL){
                            Log.v(TAG,"block_apply_configuration : ScopeRunAutoWithTrig");
                            change_scope_status(Status_Scope_t.ScopeRunAutoWithTrig);
                        } else if (low_to_write.trigger_type()  == ScopeEnums.Trigger_Type_t.TRG_FORCE){
                            Log.v(TAG,"block_apply_configuration : ScopeRunAutoWithoutTrig");
                            change_scope_status(Status_Scope_t.ScopeRunAutoWithoutTrig);
                        }
                    }

                }else{
                    output = false;
                }

            } else {
                output = false;
            }

            // Data is accepted again on every path, failures included.
            io_raw.setIgnoreDataBeforeNewConfiguration(false);
        }else{
            output = true;
        }
        return output;
    }

    /**
     * Sends the given configuration unconditionally, without touching _low_to_write or the scope
     * status; calibration and autoset use it. It takes the next id, sets offset then ADC reference
     * while raw data is ignored, waits 200 ms on init, and sends.
     */
    private boolean block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw, ConfigurationLow configurationLow, boolean init) {
        Log.v(TAG,"block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw, ConfigurationLow conf, boolean first), first : " + init);
        boolean output = true;
        // on met a jour la nouvelle conf a envoyer avec le bon id
        configurationLow.next_configuration_id(low_written().configuration_id());

        // le temps de mettre la bonne OTG, le polling doit ignorer les données
        io_raw.setIgnoreDataBeforeNewConfiguration(true);

        // Commandes OFFSET puis ADC_REF (ADC_REF n'est pas envoyée si OFFSET échoue)
        boolean otg_change = block_change_offset(io_state, configurationLow.offset())
                && block_change_adc_ref(io_state, configurationLow.adc_ref());

        if (otg_change) {

            if (init){// laisse un peu de temps à l'IOB pour appliquer les commandes set OFFSET et ADC_REF
                try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
            }

            // Commande SET CONF
            if (!block_send_configuration(io_raw, configurationLow)){
                output = false;
            }
        } else {
            output = false;
        }
        io_raw.setIgnoreDataBeforeNewConfiguration(false);



        return output;
    }


    /**
     * Collects up to number frames within timeout ms. It sets the target under the lock, arms
     * Raw_Get_SamplesFrame so onRaw_SampleFrameReceived appends frames, waits, and then copies
     * whatever arrived. A short result means time ran out, the link dropped or the thread stopped;
     * the calibration code treats an empty list as no answer.
     */
    private ArrayList<SamplesFrame> block_read_sample_frame(IO_State_Data io_state, long number,long timeout){
        ArrayList<SamplesFrame> listToReturn;
        // on renvoie la liste des SamplesFrame qui ont été reçu entièrement
        synchronized (this){
            // on ajoute le nombre de SamplesFrames demandé
            // on flush tout avant
            _nbMaxRaw = (int) number; // attention au tronquage !
            SamplesFrame.addAllAndClear(_rawData);
        }

        // Frames that arrive before this line are not collected, because the raw handler appends
        // only while this action is pending.
        setAction(Action_t.Raw_Get_SamplesFrame);

        // attendre
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(timeout) && action() == Action_t.Raw_Get_SamplesFrame){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The frames are copied into a new list before the flush below empties _rawData, so the
        // caller keeps the received frames.
        synchronized (this) {
            listToReturn = new ArrayList<SamplesFrame>(_rawData);
            // on flush le buffer
            SamplesFrame.addAllAndClear(_rawData);
        }
        Log.d(TAG,"Number of sampesFrame reading:"+listToReturn.size());
        return listToReturn;
    }
    /**
     * Same wait pattern as the sample read, and the result is copied into a new list before
     * _graphData is cleared, so the caller keeps the received items.
     */
    private ArrayList<GraphData> block_read_graph_data(IO_State_Data io_state, long givenNbMaxGraphData,long timeout){
        // on renvoie la liste des GraphData reçus
        synchronized (this){
            // on fixe le nombre de GraphData demandé
            _nbMaxGraph = (int) givenNbMaxGraphData; // on flush tout avant
            // Cleared and sized before the action is set, so onRaw_GraphDataReceived counts from
            // zero.
            _graphData.clear();
        }

        setAction(Action_t.Raw_Get_GraphData);

        // attendre
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(timeout) && action() == Action_t.Raw_Get_GraphData){
            try {
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        ArrayList<GraphData> dataReadToReturn;
        synchronized (this) {
            dataReadToReturn = new ArrayList<GraphData>();
            dataReadToReturn.addAll(_graphData);

            // on flush le buffer
            _graphData.clear();
        }
        Log.d(TAG,"Number of graphData reading : " + dataReadToReturn.size());
        return dataReadToReturn;
    }


    // ***********************************************************************************************************************************************
    // 13.	Software Update
    // ***********************************************************************************************************************************************
    private boolean is_WIFI_module_up_to_date() {
        boolean output;
        synchronized (this) {
            if (_vw <= _id.version_wifi()) {
                output = true;
            } else {
                output = false;
            }
        }
        Log.d(TAG, "Wifi module is up to date ? " + output);
        return output;
    }
    private boolean update_WIFI_module(IO_State_Data io_state) {
        Log.e(TAG, "update_WIFI_module pas implémenté");
        return false;
    }
    private boolean is_WIFI_module_up_done() {
        boolean output;
        synchronized (this) {
            // si c'est bon, rien ne doit avoir changé !
            if (_vw == 0 || _vw == (short) 0xFF || _vw == _id.version_wifi()){
                output = true;
            } else {
                output = false;
            }
        }
        Log.d(TAG,"Wifi updated done ? " + output);
        return output;
    }

    private boolean is_FPGA_module_up_to_date() {
        boolean output;
        synchronized (this) {
            if (_vf <= _id.version_normal_domain_fpga()) {
                output = true;
            } else {
                output = false;
            }
            if (_id.version_normal_domain_fpga() == (short) 255) {
                output = false;
            }
        }
        Log.d(TAG, "Fpga module is up to date ? " + output);
        return output;
    }
    private boolean update_FPGA_module(IO_State_Data io_state) {
        Log.e(TAG, "update_FPGA_module pas implémenté");
        return false;
    }

    private boolean is_FPGA_module_up_done() {
        Log.e(TAG, "is_FPGA_module_up_done pas implémenté");
        return false;
    }

    private fpga_family_t get_fpga_int_flash_family(SocketFotaFPGA socketFotaFPGA)
    {
        Log.e(TAG, "get_fpga_int_flash_family pas implémenté");
        return fpga_family_t.FPGA_NOT_DETECTED;
    }

    private boolean isf_write_page(SocketFotaFPGA socketFotaFPGA, int page_nb, short cmd, int bytes_to_send, int wifi_ip) {
        Log.e(TAG, "isf_write_page pas implémenté");
        return false;
    }


    private boolean send_SPI_commands(SocketFotaFPGA socketFotaFPGA)
    {
        Log.e(TAG, "send_SPI_commands pas implémenté");
        return false;
    }

	 /**
	  * Lock-guarded read of the pending-request slot, used by the worker's wait loops and by the
	  * handler callbacks.
	  */
	 private Action_t action() {
	 	synchronized(this) {
			return _action;
		}
	}
	/**
	 * Overwrites without looking at the old value. A late reply to a request that already timed
	 * out is ignored unless it matches the value set for the new request, because each callback
	 * compares against its own expected value.
	 */
	private void setAction(Action_t a){
		synchronized(this) {
			_action = a;
		}
	}


	private FrameState frame_state() {
		synchronized(this) {
			return _f_state;
		}
	}

	/**
	 * Each change_* method swaps the value under the lock and emits REPORT outside it only when
	 * the value changed, so repeated calls with the same value, as in the autoset wait loop, send
	 * nothing.
	 */
	private void change_state(Status_t s) {
		boolean changed;
		synchronized(this) {
			changed = _status != s;
			_status = s;
		}
		if (changed) {
			Log.d(TAG, "change_state : " + s + " at " + System.currentTimeMillis());
			report();
		}
	}

	private void change_setting_state(Status_Setting_t s) {
		boolean changed;
		synchronized(this) {
			changed = _setting_state != s;
			_setting_state = s;
		}
		if (changed) {
			Log.d(TAG, "change_setting_state : " + s + " at " + System.currentTimeMillis());
			report();
		}
	}

	private void change_search_status(Status_Search_t s) {
		boolean changed;
		synchronized(this) {
			changed = _search_state != s;
			_search_state = s;
		}
		if (changed) {
			Log.d(TAG, "change_search_status : " + s + " at " + System.currentTimeMillis());
			report();
		}
	}

	private void change_updating_status(Status_Update_t s) {
		change_updating_status(s, (short)0, Error_Update_t.Error_Up_NoError);
	}
	private void change_updating_status(Status_Update_t s,short p) {
		change_updating_status(s,p, Error_Update_t.Error_Up_NoError);
	}

	/**
	 * Maps Wi-Fi step progress onto thirds of 0..100: Erase gives p*0.33, Write 33 + p*0.33, Read
	 * 66 + p*0.33 rounded, Apply 100, and other steps keep p. For p = 50, Erase gives 16, Write
	 * (short)49.5 = 49 and Read round(82.5) = 83. A REPORT is emitted if the status, the progress
	 * or the error changed.
	 */
	private void change_updating_status(Status_Update_t s, short p, Error_Update_t e) {
		boolean changed;
		switch(s) {
		case Status_Up_Wifi_Erase:
			p = (short)(p *33*( 0.01));
			break;
		case Status_Up_Wifi_Write:
			p = (short)(33 +p *33*( 0.01));
			break;
		case Status_Up_Wifi_Read:
			p = (short)Math.round(66 +p *33*(0.01));
			break;
		case Status_Up_Wifi_Apply:
			p = (short)100;
			break;
		default:
			break;
		}
		synchronized(this) {
			changed = ((_update_state != s) || (_progress != p) || (_update_error != e)) ? true : false;
			_update_state = s;
			_progress = p;
			_update_error = e;
		}
		if (changed) {
			report();
		}
	}
	private void change_calibrating_status(Status_Calib_t s) {
		change_calibrating_status(s, 0, Error_Calib_t.Error_Calib_NOERROR);
	}
	/**
	 * The int forms narrow p to short; the calibration progress formulas stay within 0 to 100.
	 */
	private void change_calibrating_status(Status_Calib_t s, int p) {
		change_calibrating_status(s, (short)p);
	}
	private void change_calibrating_status(Status_Calib_t s, short p) {
		change_calibrating_status(s, p, Error_Calib_t.Error_Calib_NOERROR);
	}
	private void change_calibrating_status(Status_Calib_t s, int p, Error_Calib_t e) {
		change_calibrating_status(s, (short)p, e);
	}
	/**
	 * Shares _progress with the update status, so the last writer decides what progress() returns.
	 */
	private void change_calibrating_status(Status_Calib_t s, short p, Error_Calib_t e) {
		boolean changed;
		synchronized(this) {
			changed = ((_calibrate_state != s) || (_progress != p) || (_calibrate_error != e)) ? true : false;
			_calibrate_state = s;
			_calibrate_error = e;
			_progress = p;
		}
		if (changed) {
			report();
		}
	}

	private void change_scope_status(Status_Scope_t s) {
		boolean changed;
		synchronized(this) {
			changed = _scope_state != s;
			_scope_state = s;
		}
		if (changed) {
			report();
		}
	}
	private void change_status_autoset(Status_Autoset_t s) {
		boolean changed;
		synchronized(this) {
			changed = _autoset_state != s;
			_autoset_state = s;
		}
		if (changed) {
			report();
		}
	}

	private void change_progress(short p) {
		boolean changed;
		synchronized (this) {
			changed = _progress != p;
			_progress = p;
		}
		if (changed) {
			report();
		}
	}

	/**
	 * Returns a fresh copy of _calib_read, so callers such as scope_auto_calibration can change it
	 * without touching the stored table.
	 */
	private Calibration calibration() {
		Calibration c = new Calibration();
		synchronized(this) {
			c.set(_calib_read);
		}
		return c;
	}

	/**
	 * Copies into the held object rather than replacing it, so the field keeps its identity and
	 * the caller keeps its own instance.
	 */
	void set_low_to_write(ConfigurationLow l) {
		synchronized(this) {
			_low_to_write.set(l);
		}
	}
	void set_low_written(ConfigurationLow l) {
		synchronized(this) {
			_low_written.set(l);
			Log.d(TAG, "written : \n" + _low_written + "\n" + _low_written.high() + "\n");
		}
	}
	/**
	 * Readers get copies. A change made to the result, such as set_trigger_type in the trigger
	 * callbacks, takes effect only once it is written back with set_low_to_write.
	 */
	ConfigurationLow low_to_write() {
		ConfigurationLow l = new ConfigurationLow();
		synchronized (this) {
			l.set(_low_to_write);
		}
		return l;
	}
	ConfigurationLow low_written() {
		ConfigurationLow l = new ConfigurationLow();
		synchronized (this) {
			l.set(_low_written);
		}
		return l;
	}

	/**
	 * REPORT carries no values; listeners read the getters to see what changed.
	 */
	private void report() {
		Bundle d = new Bundle();
		d.putParcelable("signal", Signal.REPORT);
		emit(d);
	}
	/**
	 * These emitters put their payload under a fixed key (enable, id, state, frame, list, channel,
	 * pushed, calib, graph, low, conf, reason) next to the Signal under "signal", and pass the
	 * bundle to emit.
	 */
	private void autosetArmedChanged(boolean armed) {
		Bundle d = new Bundle();
		d.putBoolean("enable", armed);
		d.putParcelable("signal", Signal.AUTOSET_ARMED_CHANGED);
		emit(d);
	}
	private void idChanged(FrameId id) {
		Bundle d = new Bundle();
		d.putParcelable("id", id);
		d.putParcelable("signal", Signal.ID_CHANGED);
		emit(d);
	}
	private void stateChanged(FrameState s) {
		Bundle d = new Bundle();
		d.putParcelable("state", s);
		d.putParcelable("signal", Signal.STATE_CHANGED);
		emit(d);
	}
	private void wifiInfoChanged(FrameWifiInfo i) {
		Bundle		d = new Bundle();
		d.putParcelable("frame", i);
		d.putParcelable("signal", Signal.WIFI_INFO_CHANGED);
		emit(d);
	}
	void wifiScanInfoChanged(ArrayList<String> list) {
		Bundle		d = new Bundle();
		d.putStringArrayList("list", list);
		d.putParcelable("signal", Signal.WIFI_SCAN_INFO_CHANGED);
		emit(d);
	}
	void favoriteAPChannelChanged(short Channel){
		Bundle		d =new Bundle();
		d.putShort("channel", Channel);
		d.putParcelable("signal", Signal.FAVORITE_AP_CHANNEL_CHANGED);
		emit(d);
	}
	private void deviceWifiSettingChanged(boolean settings_set) {
		Bundle		d = new Bundle();
		d.putBoolean("success", settings_set);
		d.putParcelable("signal", Signal.WIFI_SETTING_CHANGED);
		emit(d);
	}
	private void probeTipChanged(boolean tip_pushed) {
		Bundle		d = new Bundle();
		d.putBoolean("pushed", tip_pushed);
		d.putParcelable("signal", Signal.PROBE_TIP_CHANGED);
		emit(d);
	}
	private void calibrationChanged(Calibration c) {
		Bundle		d = new Bundle();
		d.putParcelable("calib", c);
		d.putParcelable("signal", Signal.CALIBRATION_CHANGED);
		emit(d);
	}
	private void sampleFrameReceived(SamplesFrame f, ConfigurationLow l) {
		Bundle		d = new Bundle();
		d.putParcelable("frame", f);
		d.putParcelable("low", l);
		d.putParcelable("signal", Signal.SAMPLE_FRAME_RECEIVED);
		emit(d);
	}
	/**
	 * Reuses the raw link's bundle and only swaps its signal key, so the graph and any other
	 * values it carries reach listeners unchanged.
	 */
	private void graphDataReceived(Bundle b) {
		b.remove("signal");
		b.putParcelable("signal", Signal.GRAPH_DATA_RECEIVED);
		emit(b);
	}
	private void graphDataReceived(GraphData g, ConfigurationLow l) {
		Bundle		d = new Bundle();
		d.putParcelable("graph", g);
		d.putParcelable("low", l);
		d.putParcelable("signal", Signal.GRAPH_DATA_RECEIVED);
		emit(d);
	}

	private void applyHighConfigurationToScreen(ConfigurationHigh conf) {
		Bundle d = new Bundle();
		d.putParcelable("conf", conf);
		d.putParcelable("signal", Signal.APPLY_HIGHCONFIGURATION_TO_SCREEN);
		emit(d);
	}

	private void graphCleaning() {
		Bundle d = new Bundle();
		d.putParcelable("signal", Signal.GRAPH_CLEANING);
		emit(d);
	}		

	private void suicide(SocketStateData.SuicideReason_t r) {
		Bundle	d = new Bundle();
		d.putParcelable("reason", r);
		d.putParcelable("signal", Signal.SUICIDE);
		emit(d);
	}

	/**
	 * Stops the search monitor, detaches deviceMonitorHandler and leaves dev_mon null before the
	 * thread's own stop; background_search_mode builds a new monitor if a later session searches
	 * again.
	 */
	@Override
	public void stop() {
		if (dev_mon != null) {
			dev_mon.stop();
			dev_mon.removeHandler(deviceMonitorHandler);
			dev_mon = null;
		}
		super.stop();
	}
}
