package com.syrevel.ikascope.lowlevel.device;

import android.content.Context;
import android.util.Log;

import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Runs the device session on its own thread. Every block_* helper below follows one pattern:
 * record the expected Action_t, send the request through IO_State_Data, then poll every 10 ms
 * until action() leaves that value, the link drops, the thread stops or 10 s pass. A helper
 * reports success only when the link is still CONNECTED and action() has returned to None.
 */
public class Device extends SuperThread
{
    /**
     * 2 * 60 = 120 s. close_state sends this when freeing the device from wifi
     * (Close_and_free_device_from_wifi).
     */
    public static  short DEFAULT_WATCHDOG_DELAY_SECS  = 2 * 60;
    /**
     * The shorter 30 s delay that close_state sends for Close_and_free_device.
     */
    public static  short WATCHDOG_DELAY_SECS          = 30;
    /**
     * With TEMPERATURE_TOO_HIGH at 60, the probe tip is switched off at 60 or above and switched
     * back on only below 60 - 5 = 55. Temperatures in between keep it off, so the tip does not
     * toggle around one threshold.
     */
    private short TEMPERATURE_HYSTERESIS = 5;
    private short TEMPERATURE_TOO_HIGH = 60;
    /**
     * 10 * 60 = 600 s, checked as 600000 ms in scope_disabled_mode.
     */
    private short INACTIVE_TIMEOUT_SECS = 10 * 60;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Enumerations
    ///////////////////////////////////////////////////////////////////////////////////////////
    public enum ClosingMode_t
    {
        Close_and_shutdow, // Turn off device
        Close_and_restart,
        Close_and_free_device_from_wifi,
        Close_and_free_device,
    }

    public enum Status_t
    {
        Off, // Device turned off
        On, // Device turned on

        Setting,
        Update,

        Scope,
        Calibrate, // Device is on CALIBRATION MODE
        BackgroundSearch, // Device is on SEARCH MODE
        Autoset // Device is on AUTOSET MODE

    }

    public enum Status_Search_t
    {

        In_search, // Application search for device on LAN
        Find_but_not_ready_to_be_used, // Device is found on LAN but isn't ready to be used
        Find_and_ready_to_be_used, // Device is found on LAN and is ready to be used
        Not_found // Device isn't found on LAN
    }

    /**
     * Every ScopeRun* value contains the 0x01000000 bits, and ScopeDisable* values contain
     * 0x10000. Keep these patterns when adding states.
     */
    public enum Status_Scope_t
    {
        ScopeStop(0x00),
        ScopeDisable(0x10000),
        ScopeDisableTemperatureTooHigh(0x10001),
        ScopeRun(0x01000000),
        ScopeRunNormalTrigger(0x01010000),
        ScopeRunNormalTriggerWaitingForTrigger(0x01010001),
        ScopeRunNormalTriggerSampleReceivedRecently(0x01010002),
        ScopeRunNormalTriggerSampleNotReceivedRecently(0x01010003),
        ScopeRunAutoWithTrig(0x01000020),
        ScopeRunAutoWithoutTrig(0x01000030),
        ScopeRunSingleWaitingForTrigger(0x01000040),
        ScopeRunSingleTrigged(0x01000050),
        ScopeRunSingleWaitingForRearm(0x01000060),
        ScopeRunWaitingACstabilization(0x01000070);

        public int value;

        Status_Scope_t(int v)
        {
            value = v;
        }

    }

    private WeakReference<Context> _context;
    private DeviceMonitor dev_mon;
    private Host_WS _host;
    private Calibration _calib_read; // Calibration reading in low level layer
    private Calibration _calib_write; // Calibration asked by upper layer
    private FrameWifiInfo _wifi_info;
    private ClosingMode_t _closing_mode;


    /**
     * Disables the probe tip once the reported battery temperature reaches TEMPERATURE_TOO_HIGH.
     * It does nothing when no FrameState is available yet.
     */
    private void scope_disabled_probe_tip(IO_State_Data data, IO_Raw_Data raw)
    {
        if (!isRunning())
            return;

        FrameState state = frame_state();
        if (state != null && state.battery_temperature() >= TEMPERATURE_TOO_HIGH)
        {
            // The warning is logged even if the disable request fails; ens only gates the success
            // message.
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

        // The timer was just started, so this is false here. Expiry is only reached inside the
        // loop.
        boolean                       inactive_timeout_is_expired = t.hasExpired(INACTIVE_TIMEOUT_SECS * 1000);

        if (!isRunning()
            || (data.connection_state() != SuperTcpClient.ConnectionState.CONNECTED || raw.connection_state() != SuperTcpClient.ConnectionState.CONNECTED))
            return;

        // Nothing happens if the probe tip is already enabled; the status is left unchanged.
        if (!inactive_timeout_is_expired && !data.probe_tip_enabled())
        {
            Log.d(TAG, "DISABLED MODE begin...");
            change_scope_status(Status_Scope_t.ScopeDisable);

            while (isRunning()
                    && (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED)
                    && (!inactive_timeout_is_expired && !data.probe_tip_enabled())) {
                // Refreshed each pass, so the loop ends after at most about 600 s plus one 500 ms
                // sleep.
                inactive_timeout_is_expired = t.hasExpired(INACTIVE_TIMEOUT_SECS * 1000);
                //--- If probe tip is disabled, we check if the temperature is still too high
                if (frame_state().battery_temperature() < (TEMPERATURE_TOO_HIGH - TEMPERATURE_HYSTERESIS)) {
                    // Below 55 the status is reset to ScopeDisable, and the enable request is
                    // sent. A successful enable ends the loop through probe_tip_enabled().
                    change_scope_status(Status_Scope_t.ScopeDisable);
                    Log.d(TAG, "Temperature is correct");
                    boolean ens = block_set_probe_tip(data, true);
                    if (ens)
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
     * Starts a fresh DeviceMonitor search for desired_host and blocks until the search settles. It
     * returns true only if the device is found and ready while the thread is still running.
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

            // Aborts the previous monitor and detaches the handler before replacing it, so only
            // one monitor ever reports search results.
            if (dev_mon != null)
            {
                dev_mon.abort(true);
                dev_mon.removeHandler(deviceMonitorHandler);
            }

            //--- Add the new host to be found
            dev_mon = new DeviceMonitor(_context.get());
            dev_mon.addHandler(deviceMonitorHandler);
            // If the search cannot start, the status becomes Not_found and false is returned
            // without waiting.
            if (!dev_mon.search(desired_host.serial_number(), desired_host.ip_address(), 0L))
            {
                change_search_status(Status_Search_t.Not_found);
                Log.w(TAG, "Error while trying to start background search!");
            } else {
                change_state(Status_t.BackgroundSearch);

                //--- block the loop until we'll have found a result
                search_status = state_search();
                // Find_but_not_ready_to_be_used keeps waiting; only Find_and_ready_to_be_used,
                // Not_found or a stop ends the wait.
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

                // _host is written by other code under this lock, so it is read under the same
                // lock. The logged host can therefore differ from desired_host.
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
     * Brings the state connection up in a fixed order: connect, read the frame version, read the
     * frame ID, set the watchdog, then dump the wifi info. Each step runs only if the previous one
     * succeeded. Any failure stops the thread through setStop().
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
            Log.v(TAG, "connect search_state ok");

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
                    // A failed wifi dump is not an error; prepare_state still returns true.
                    Log.d(TAG, _wifi_info.toString());

                    //--- Move up in the list the current Wifi
                    if (_wifi_info.current_ssid_exists() && _wifi_info.current_ssid_pos() > 0)
                    {
                        host.set_ssid(_wifi_info.ssid_list().get(_wifi_info.current_ssid_pos()));
                        synchronized (this) { _host = host; }
                        if (_wifi_info.current_ssid_pos() != 0)
                        {
                            // Positions are sent as short, so they must fit in 16 bits.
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
            Log.w(TAG, "Error on prepare search_state server!");
            setStop();
        }

        return ret;
    }


    /**
     * Sends the closing command only while the state link is connected and its worker is running.
     * It then switches the worker off and waits until the worker stops or the link reports
     * DISCONNECTED.
     */
    private void close_state(IO_State_Data data, ClosingMode_t mode)
    {
        Log.d(TAG, "close search_state " + mode);


        //--- If we are still connected, we can choose the mode
        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && data.inRunning() && data.isRunning()) {
            // After a stop request, the mode stored in _closing_mode replaces the mode passed in.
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
                    // block_set_watchdog_delay does not check isRunning(), so it still works here
                    // after the thread has been stopped.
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
            // switchOFF is called again on every 10 ms pass until the worker has stopped or the
            // link is disconnected.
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
     * Starts the state worker for host and waits for CONNECTED. The wait has no time limit; only a
     * stop of this thread ends it early, and in that case false is returned.
     */
    private boolean block_connect_state(Host_WS host, IO_State_Data data)
    {
        boolean ret = false;


        /*---------------------------------------------------------------------------------------------
                                                start workers
        -----------------------------------------------------------------------------------------------*/
        //--- start the worker to communicate with search_state server
        Log.v(TAG, "Start thread for communicate with search_state server ...");
        if (!data.switchON(host))
            ret = false;
        else
        {
            ret = true;
        }


        /*---------------------------------------------------------------------------------------------
                                              connect to search_state server
        -----------------------------------------------------------------------------------------------*/
        if (ret)
        {
            Log.v(TAG, "Wait until connected to search_state server. We abort connection when waiting delay has expired ...");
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
            Log.w(TAG, "Error while trying to connect to search_state date server!");

        return ret;
    }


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
     * Unlike the other block_* helpers, this one keeps polling after a stop request, so that
     * close_state can still set the watchdog while shutting down.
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


    private boolean block_set_FPGA_power_supply(IO_State_Data data, boolean power_on)
    {
        boolean ret = false;

        // This log uses the error level even when the call succeeds.
        Log.e(TAG, "Setting FPGA power supply to " + (power_on ? "ON" : "CURSOR_OFF") + " ...");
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
            Log.w(TAG, "Error while trying to set FPGA power supply to " + (power_on ? "ON" : "CURSOR_OFF") + "!");
        return ret;
    }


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
     * servers is passed through unchanged to open_closed_servers, which opens or closes the
     * servers it selects.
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


    private boolean block_apply_parameters_memory(IO_State_Data data)
    {
        return block_apply_parameters_memory(data, false);
    }


    /**
     * Writes _calib_write to the device only when it differs from _calib_read, or when forceApply
     * is set. The result is true when the two are equal at the end. With nothing to apply, this
     * returns true without any device traffic.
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
                // The dump refreshes _calib_read from the device. The second comparison therefore
                // checks what the device actually stored, not what was sent.
                if (block_dump_parameters_memory(data)) // Dump, compare and apply
                {
                    synchronized (this)
                    {
                        ret = _calib_read.equals(_calib_write);
                    }
                    Log.e(TAG, "block_apply_parameters_memory" + ret);
                    // Listeners are told only after a successful set and dump, even if the
                    // readback still differs.
                    calibrationChanged(calibration());
                }
            }
        }

        return ret;
    }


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
     * Serializes _calib_write and sends it as the parameters memory. The timestamp is updated
     * inside the lock just before save(), so the bytes sent carry the write time.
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
                // On a serialization error nothing is sent and false is returned at once, while
                // the action is still set to Parameters_memory_Set.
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

        // This logs the final connection state and action at error level on every call, including
        // success.
        Log.e(TAG, "connection_state : " + data.connection_state() + ", action : " + action());

        if (data.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None)
            ret = true;

        if (!ret)
            Log.w(TAG, "Error while trying to set OFFSET!");
        return ret;
    }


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

}
