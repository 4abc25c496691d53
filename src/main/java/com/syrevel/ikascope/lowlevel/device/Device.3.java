package com.syrevel.ikascope.lowlevel.device;
import android.util.Log;

import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.io.State_data_cmd;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import java.util.ArrayList;

/**
 * Runs the device session from the thread: scope mode with its state and raw-data links, setting
 * mode driven from the scope loops, and the power-down on inactivity.
 */
public class Device extends SuperThread {
    /**
     * Feed period is shorter than WATCHDOG_DELAY_SECS, so even with one late ping the watchdog is
     * fed before it expires (10s versus 30s).
     */
    public static short FEED_WATCHDOG_SECS = 10;     // ping every 10s on the watchdog
    public static short WATCHDOG_DELAY_SECS = 30;    // must be reset every 30s

    private boolean _setting_wifi;
    private short STATE_REFRESH_SECS = 5;            // every 5s we request state refresh
    private short INACTIVE_TIMEOUT_SECS = 600;             /* 10 minutes of no usage in scope mode triggers power down */
    private SettingsData _settings_data;
    private Calibration _calib_read;
    private Calibration _calib_write;
    private ConfigurationLow _low_to_write;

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
     * Each value holds an int code set at construction; several codes come from android.R
     * constants, so they depend on those platform values and not on a value written here.
     */
    public enum Status_Setting_t {
        SettingOff(0),
        SettingOn(1 << 24),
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

    /**
     * ScopeDisable is 2 << 15 = 65536 and its temperature variant is one higher. The auto and
     * single run codes step by 16 above 1 << 24, e.g. ScopeRunSingleTrigged = 16777216 + 80.
     */
    public enum Status_Scope_t {
        ScopeStop(0),
        ScopeDisable((2 << 15)),
        ScopeDisableTemperatureTooHigh((2 << 15) + 1),
        ScopeRun(1 << 24),
        ScopeRunNormalTrigger(android.R.attr.theme),
        ScopeRunNormalTriggerWaitingForTrigger(android.R.attr.label),
        ScopeRunNormalTriggerSampleReceivedRecently(android.R.attr.icon),
        ScopeRunNormalTriggerSampleNotReceivedRecently(android.R.attr.name),
        ScopeRunAutoWithTrig((1 << 24) + 32),
        ScopeRunAutoWithoutTrig((1 << 24) + 48),
        ScopeRunSingleWaitingForTrigger((1 << 24) + 64),
        ScopeRunSingleTrigged((1 << 24) + 80),
        ScopeRunSingleWaitingForRearm((1 << 24) + 96),
        ScopeRunWaitingACstabilization((1 << 24) + 112);

        public int value;

        Status_Scope_t(int value) {
            this.value = value;
        }
    }

    public enum Update_t {
        Up_to_date,
        Up_Done,
        Up_Failed
    }

    public enum ClosingMode_t {
        Close_and_shutdow,
        Close_and_restart,
        Close_and_free_device_from_wifi,
        Close_and_free_device
    }

    /**
     * The copy used by the setting loop. set() copies the list into a new ArrayList, so popping
     * commands locally leaves the shared list alone until it is cleared under the lock.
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
         * Without a flag the device closes and restarts once the commands are applied.
         */
        SettingsData(boolean waiting, ArrayList<State_data_cmd> cmdl) {
            this(waiting, cmdl, true);
        }

        SettingsData(boolean waiting) {
            this(waiting, new ArrayList<>());
        }

        /**
         * A new instance keeps waiting with no commands.
         */
        SettingsData() {
            this(true, new ArrayList<>());
        }

        /**
         * A null cpy or a null cpy._cmdl throws NullPointerException here.
         */
        void set(SettingsData cpy) {
            _waiting = cpy._waiting;
            _cmdl = new ArrayList<>();
            _cmdl.addAll(cpy._cmdl);
            _close_after_set = cpy._close_after_set;
        }
    }

    // set setting wifi
    private void setting_mode(IO_State_Data state_data) {
        if (!isRunning())
            return;
        boolean wait;

        // Reads and clears the request in one locked step, so a request made during this run is
        // kept for the next call instead of being lost.
        synchronized (this) {
            wait = _setting_wifi;
            _setting_wifi = false;
        }
        if (wait && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED) {
            SettingsData settings_data = new SettingsData(true);
            // The previous state is restored at the end, on the success path and on every early
            // failure.
            Status_t p_s_t = state();
            change_setting_state(Status_Setting_t.SettingOn);
            change_state(Status_t.Setting);
            change_setting_state(Status_Setting_t.SettingReadWifiScanList);
            block_dump_wifi_scan_info(state_data);
            change_setting_state(Status_Setting_t.SettingReadWifiList);
            if (!block_dump_wifi_info(state_data))
                Log.w(TAG, "Error block_dump_wifi_info");
            else {
                change_setting_state(Status_Setting_t.SettingReadWifiCanal);
                if (block_get_fav_ap_channel(state_data)) {
                    change_setting_state(Status_Setting_t.SettingWaiting);
                    // Polls the shared settings every 500 ms until _waiting goes false, the link
                    // drops, or the thread stops; there is no timeout.
                    long t = System.currentTimeMillis();
                    Log.e(TAG, "set waiting : " + settings_data._waiting + ", " + t);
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
                    // Commands are sent only if the wait ended because settings arrived, not
                    // because the link dropped or the thread stopped.
                    if (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !settings_data._waiting) {
                        change_setting_state(Status_Setting_t.SettingWrite);
                        while (!settings_data._cmdl.isEmpty()) {
                            // Commands run in list order, first in first out. A Cmd_Remove_Wifi or
                            // Cmd_Change_AP_channel whose var0 is not a Short throws
                            // ClassCastException. Unknown commands are skipped.
                            State_data_cmd cmd = settings_data._cmdl.get(0);
                            settings_data._cmdl.remove(0);

                            switch (cmd.cmd()) {
                                case Cmd_Remove_Wifi: {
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
                        // Clearing the shared list stops a later session from sending the same
                        // commands again. Copying it back also brings in _close_after_set as last
                        // set.
                        synchronized (this) {
                            _settings_data._cmdl.clear();
                            settings_data.set(_settings_data);
                        }
                        if (settings_data._close_after_set) {
                            Log.e(TAG, "Running in setting mode : " + isRunning());
                            closeDevice(ClosingMode_t.Close_and_restart, false);
                            close_state(state_data, ClosingMode_t.Close_and_restart);
                            Log.e(TAG, "Running in setting mode : " + isRunning());
                        }
                        // Rearms the wait for the next session and drops any setting request made
                        // while these commands ran.
                        synchronized (this) {
                            _settings_data._waiting = true;
                            _setting_wifi = false;
                        }
                    }
                }
            }
            change_setting_state(Status_Setting_t.SettingOff);
            change_state(p_s_t);
        }
    }

    private void fota_mode(Host_WS host) {
        Log.e(TAG, "fota_mode Pas implémenté");
    }

    private Update_t WIFI_Module(Host_WS host, IO_State_Data state_data) {
        Update_t ret_val = Update_t.Up_Failed;
        Log.e(TAG, "WIFI_Module Pas implémenté");
        return ret_val;
    }

    private Update_t FPGA_Module(Host_WS host, IO_State_Data state_data) {
        Update_t ret_val = Update_t.Up_Failed;
        Log.e(TAG, "FPGA_Module Pas implémenté");
        return ret_val;
    }

    // set scope mode
    private void scope_mode(Host_WS host) {
        if (!isRunning())
            return;
        // Each pass builds a new state link, and after it closes it runs background_search_mode.
        // The loop repeats until the thread stops.
        do {
            change_scope_status(Status_Scope_t.ScopeStop);
            change_state(Status_t.Scope);
            Log.d(TAG, "SCOPE MODE FOR " + host.serial_number());
            boolean actif = true;
            IO_State_Data state_data = new IO_State_Data();
            // set_feed_watchdog_delay takes milliseconds: 10 * 1000 = 10000.
            state_data.set_feed_watchdog_delay(FEED_WATCHDOG_SECS * 1000); // ping every 10s on the watchdog
            state_data.addHandler(stateHandler);
            if (!prepare_state(host, state_data, WATCHDOG_DELAY_SECS))    // must be reset every 30s
                Log.w(TAG, "Error on prepare search_state server!");
            else {
                // close every server except search, FPGA and state
                int mask_enable = SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_ALL.value;
                mask_enable = mask_enable & ~SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_SEARCH.value;
                mask_enable = mask_enable & ~SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_FPGA.value;
                mask_enable = mask_enable & ~SocketStateData.Wifi_Servers_Enum.WIFI_SERVER_STATE.value;

                // Closing comes before opening. If either call fails, actif stays false and no raw
                // link is opened.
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
                                Calibration calibration = calibration();
                                // An invalid calibration is reset to defaults and written to the
                                // device. A valid one that is not up to date is written as is. An
                                // up-to-date one is only passed on.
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
                                _low_to_write.changeCalib(calibration);
                            }
                            // Runs even when reading parameters fails, so _calib_write matches
                            // _calib_read in every case that reaches this step.
                            synchronized (this) {
                                _calib_write.set(_calib_read);
                                Log.e(TAG,"write calib");
                            }
                        }
                    }
                }

                if (actif) {
                    state_data.set_state_autorefresh(STATE_REFRESH_SECS);        // every 5s we request state refresh
                    // Raw data is built from the calibration in effect now, after any reset above.
                    IO_Raw_Data raw_data = new IO_Raw_Data(calibration());
                    raw_data.addHandler(rawHandler);

                    if (!prepare_raw(host, raw_data))
                        Log.w(TAG, "Error on prepare raw data server!");
                    else {
                        /* we enter here... this is the main run state */
                        while (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED) {
                            scope_stopped_mode(state_data, raw_data);
                            scope_running_mode(state_data, raw_data);
                        }
                        raw_data.stop();
                    }
                }
            }
            close_state(state_data, ClosingMode_t.Close_and_free_device_from_wifi);
            Log.e(TAG, "scope_mode before background search");
            Log.e(TAG, "host : " + host().serial_number() + "\nRunning : " + isRunning());
            background_search_mode(host);
        } while (isRunning());
    }

    private void scope_running_mode(IO_State_Data state_data, IO_Raw_Data raw_data) {
        // The disabled-mode check runs before the status is set to ScopeRun.
        scope_disabled_mode(state_data, raw_data);
        change_scope_status(Status_Scope_t.ScopeRun);
        if (!isRunning())
            return;
        graphCleaning();
        Log.d(TAG, "scope_running_mode...");
        if (state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED) {
            // The full configuration is applied once on entry. Inside the loop the call passes
            // false.
            if (state_data.oscilloscope_run_mode()) {
                block_apply_configuration(state_data, raw_data, true);
            }
        }
        // Every pass sleeps 5 ms so the loop does not spin. Each step may block on device traffic.
        while (isRunning() && state_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw_data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && state_data.oscilloscope_run_mode() && state_data.probe_tip_enabled()) {
            setting_mode(state_data);
            scope_auto_calibration(state_data, raw_data);
            block_apply_parameters_memory(state_data);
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

    private void scope_stopped_mode(IO_State_Data state_data, IO_Raw_Data raw_data) {
        scope_disabled_mode(state_data, raw_data);
        change_scope_status(Status_Scope_t.ScopeStop);
        if (!isRunning())
            return;
        Log.d(TAG, "scope_stopped_mode...");
        // The timer starts on each entry to stopped mode, so going back to run mode resets the
        // inactivity count.
        TimeHelper.ElapsedTimer inactivity_timer = TimeHelper.newElapsedTimer();
        inactivity_timer.start();
        // 600 * 1000 = 600000 ms. Checked right after start it is false, so the loop runs at least
        // once while the other conditions hold.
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
        // Shuts down only on the timeout, and only if run mode was not turned on at the same
        // moment. Other exits leave the device powered.
        if (ready_for_sleep_mode && !state_data.oscilloscope_run_mode()) {
            close_state(state_data, ClosingMode_t.Close_and_shutdow);
        }
        Log.d(TAG, "scope_stopped_mode finish");
    }

}
