/*
 * Runs a background thread that owns one TCP connection through SocketStateData, writes queued
 * device commands and parses the framed replies and unsolicited notices that come back. The public
 * command methods only add a State_data_cmd to a queue under the object's lock. Each round, the
 * loop sleeps 5 ms, appends received bytes to a buffer, parses at most one frame, sends watchdog
 * feeds and state requests when their timers are due, and then writes and clears the whole queue.
 * A command whose write succeeds and that needs a response is kept with a timeout until a matching
 * reply removes it or read_timeout reports it. Every outcome is published through emit as a Bundle
 * tagged with a Signal, and the latest connection state, error, FPGA power supply, FPGA domain and
 * probe tip flags are cached for the synchronized getters.
 */
package com.syrevel.ikascope.lowlevel.io;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.syrevel.ikascope.helper.ByteHelper;
import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * IO_State_Data
 * Classe de lecture/ecriture des données State/Data {@link #IO_State_Data}
 * <p>
 * reponsable de la lecture et de l'écriture sur socket, ce fiche ne dois pas contenir de logique, juste lecture/écriture/timeout
 * la gestion de l'erreur si timeout et/ou de l'envoi d'erreur incomprehensible sont de la responsabilité de la classe mère
 * cela fonctionne avec une fifo dans laquel on push les requetes, et quand une reponse est recu, on depop la reponse vers la classe mère
 * </p>
 */

public class IO_State_Data extends SuperThread {



    /**
     * Address passed to SocketStateData.connect when the thread starts; only switchON sets it, and
     * the Host_WS overload keeps the previous address when given null.
     */
    private InetAddress _host;

    /**
     * Last value passed to update_connection_state; the loop thread writes it and
     * connection_state() reads it, both under the object's lock.
     */
    private SuperTcpClient.ConnectionState _connection_state;
    /**
     * Interval in milliseconds between watchdog feeds sent by feed_watchdog; 0 or less turns
     * feeding off.
     */
    private long _feed_watchdog_msecs;
    /**
     * Interval in milliseconds between the automatic state requests sent by state_watchdog; 0 or
     * less turns them off. It is kept in milliseconds although the public setter takes seconds.
     */
    private long _state_msecs;
    /**
     * Cached from the last FPGA power supply frame, or reset to off by switchON;
     * oscilloscope_run_mode reads it.
     */
    private SocketStateData.FpgaPowerSupply_t _FPGA_POWER_SUPPLY;
    private SocketStateData.FpgaDomain_t      _FPGA_DOMAIN;
    /**
     * Changed only by probe tip frames from the device, through update_probe_tip.
     */
    private boolean _PROBE_TIP_PUSHED;
    /**
     * Changed only in write_cmd after an enable_probe_tip command is written successfully, not by
     * any device reply, so it records what was requested.
     */
    private boolean _PROBE_TIP_ENABLED;

    /**
     * Builds the thread body: connect, run the read/parse/watchdog/write loop until stopped or
     * disconnected, drain what is left in the buffer, then disconnect and publish DISCONNECTED.
     * Resetting the error first means a REPORT is emitted here only if _error held another value.
     */
    @Override
    protected Runnable myRun() {
        return new Runnable() {
            @Override
            public void run() {
                Log.e("Thread", TAG+" "+thread.getId());
                update_error(Error_t.NoError);
                SocketStateData socketstatedata = new SocketStateData();
                // CONNECTING is published before connect is tried. A null return from connect is
                // treated as success, and any other return is logged as the failure.
                update_connection_state(SuperTcpClient.ConnectionState.CONNECTING);
                Exception tcp_error = socketstatedata.connect(_host);
                if(tcp_error == null)
                {
                    Log.w(TAG, "socket connection success");
                    update_connection_state(SuperTcpClient.ConnectionState.CONNECTED);
                    // The feed timer starts at connection, so the first feed is sent only after
                    // one full delay. state_timer is left unstarted, and state_watchdog sends
                    // whenever isValid() is false or its delay has expired.
                    TimeHelper.ElapsedTimer feed_timer = TimeHelper.newElapsedTimer();
                    feed_timer.start();
                    TimeHelper.ElapsedTimer state_timer = TimeHelper.newElapsedTimer();
                    // Receive buffer carried from round to round, so a frame split over several
                    // reads is completed later; read_buf returns it with the consumed bytes
                    // removed.
                    byte[] data = new byte[]{};
                    // Both conditions are checked again each round. The loop ends when isRunning
                    // turns false after setStop (from switchOFF, a watchdog failure or
                    // Cmd_Shutdown), or when the socket reports it is no longer connected.
                    while(isRunning() && socketstatedata.isConnected())
                    {
                        // The short sleep paces the loop. An interrupt is only printed and the
                        // loop goes on, so stopping depends on isRunning and not on interruption.
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        if(socketstatedata.isConnected() && socketstatedata.availables() > 0)
                        {
                            // Reads only when bytes are waiting, and appends them after any
                            // partial frame already held.
                            data = ByteHelper.concat(data, socketstatedata.readAll());
                        }
                        // Called every round even without new bytes, because it also runs
                        // read_timeout and may find a second complete frame left from an earlier
                        // read; each call parses at most one frame.
                        data = read_buf(data);

                        // A false result means a feed was due and its write failed; the loop then
                        // records WatchDogError and stops.
                        if (!feed_watchdog(socketstatedata, feed_timer)) {
                            Log.w(TAG, "feed watchdog error!");
                            update_error(Error_t.WatchDogError);
                            setStop();
                        }

                        // isRunning is checked again because the feed step just above may have
                        // called setStop; in that case no state request is sent and no StateError
                        // is added in the same round.
                        if (isRunning()  && socketstatedata.isConnected() && !state_watchdog(socketstatedata, state_timer)) {
                            Log.w(TAG, "feed state error!");
                            update_error(Error_t.StateError);
                            setStop();
                        }
                        // Queued commands go out last in the round, after incoming data has been
                        // parsed, and only while the loop is still meant to run.
                        if(isRunning() && socketstatedata.isConnected())
                            write_cmd(socketstatedata);
                    }
                    // Once the loop has ended, waiting bytes are read one more time so that
                    // replies the device has already sent are still parsed.
                    if(socketstatedata.availables() > 0)
                    {
                        data = ByteHelper.concat(data, socketstatedata.readAll());
                    }
                    // Each read_buf call handles one frame, so it is repeated until the buffer is
                    // empty or a call removes nothing, such as a trailing partial frame. A call
                    // can still shorten the buffer by dropping the bytes in front of a header,
                    // which counts as progress.
                    while (data.length > 0) {
                        byte[] rest = read_buf(data);
                        // stop when the remaining bytes cannot be parsed any further
                        if (rest.length == data.length)
                            break;
                        data = rest;
                    }
                    // DISCONNECTING is published only when the loop ended by request while the
                    // socket was still up; if the peer closed it, the state goes straight to
                    // DISCONNECTED.
                    if(socketstatedata.isConnected())
                        update_connection_state(SuperTcpClient.ConnectionState.DISCONNECTING);
                }
                else
                {
                    // On connection failure, ConnectionError is recorded before DISCONNECTED is
                    // published. DISCONNECTED is then published again below, because
                    // update_connection_state emits on every call without comparing values.
                    Log.w(TAG, "socket connection error : "+_host);
                    tcp_error.printStackTrace();
                    update_error(Error_t.ConnectionError);
                    update_connection_state(SuperTcpClient.ConnectionState.DISCONNECTED);
                }
                // Reached on both paths; finished() comes last, after the disconnect and the final
                // DISCONNECTED signal.
                socketstatedata.disconnect();
                update_connection_state(SuperTcpClient.ConnectionState.DISCONNECTED);
                finished();
                Log.e(TAG, "End Of Run");
            }
        };
    }

    /**
     * Sets the disconnected defaults and creates both command lists; no connection is made until
     * switchON starts the thread.
     */
    public IO_State_Data()
    {
        _connection_state = SuperTcpClient.ConnectionState.DISCONNECTED;
        _feed_watchdog_msecs = 0;
        _state_msecs = 0;
        _FPGA_POWER_SUPPLY = SocketStateData.FpgaPowerSupply_t.PowerSuppy_Off;
        _FPGA_DOMAIN = SocketStateData.FpgaDomain_t.Domain_None;
        _error = Error_t.NoError;
        _cmd_timer = new ArrayList<State_data_cmd>();
        _cmd_to_write = new ArrayList<State_data_cmd>();
        _PROBE_TIP_PUSHED = false;
        _PROBE_TIP_ENABLED = false;
    }

    /**
     * @brief switchON permet d'ouvrir la connection et de demarrer la le thread
     * @param ws
     * @return return false if thread already started
     */
    public boolean switchON(Host_WS ws)
    {
        // Returns false and changes nothing while the loop is running. Otherwise the cached device
        // state, the error and both command lists are reset under the lock before start(), so
        // commands queued while stopped are dropped and the new run begins from power off and
        // Domain_None.
        if(!isRunning()) {
            synchronized (this) {
                _PROBE_TIP_PUSHED = false;
                _PROBE_TIP_ENABLED = false;

                _FPGA_POWER_SUPPLY = SocketStateData.FpgaPowerSupply_t.PowerSuppy_Off;
                _FPGA_DOMAIN = SocketStateData.FpgaDomain_t.Domain_None;
                _error = Error_t.NoError;
                // A null ws keeps the address from the previous switchON.
                if (ws != null) {
                    _host = ws.ip_address();
                }
                _cmd_timer.clear();
                _cmd_to_write.clear();
            }
            start();
            return true;
        }
        return false;
    }

    public boolean switchON(InetAddress ia)
    {
        // Same reset as the Host_WS overload, but the address is always replaced, including by
        // null.
        if(!isRunning()) {
            synchronized (this) {
                _PROBE_TIP_PUSHED = false;
                _PROBE_TIP_ENABLED = false;
                _FPGA_POWER_SUPPLY = SocketStateData.FpgaPowerSupply_t.PowerSuppy_Off;
                _FPGA_DOMAIN = SocketStateData.FpgaDomain_t.Domain_None;
                _error = Error_t.NoError;
                _host = ia;
                _cmd_timer.clear();
                _cmd_to_write.clear();
            }
            start();
            return true;
        }
        return false;
    }
    /**
     * @brief switchOFF permet de setter le thread pour stopper au prochain tour
     */
    synchronized public void switchOFF()
    {
        // Only calls setStop; the loop thread closes the socket itself after it leaves the loop.
        setStop();
    }
    /**
     * Définition des getter
     */
    synchronized public SuperTcpClient.ConnectionState connection_state()
    {
        return _connection_state;
    }
    synchronized public IO_State_Data.Error_t error()
    {
        return _error;
    }

    synchronized public long feed_watchdog_delay() {
        return _feed_watchdog_msecs;
    }
    synchronized public long state_autorefresh() {
        // Converts the stored milliseconds back to whole seconds, dropping any remainder; a
        // setting of 0 or below reads as 0. Example: set_state_autorefresh((short) 5) stores 5000,
        // and this returns 5.
        if(_state_msecs > 0) {
            return _state_msecs / 1000;
        }
        return 0;
    }

    /**
     * Combines three cached values, so after switchON reset them it stays false until new frames
     * arrive.
     */
    synchronized public boolean oscilloscope_run_mode()
    {
        //si le probetip est enfoncé, et en mode normal, alors ontets en mode run
        return _PROBE_TIP_PUSHED && _FPGA_POWER_SUPPLY == SocketStateData.FpgaPowerSupply_t.PowerSuppy_On
                && _FPGA_DOMAIN == SocketStateData.FpgaDomain_t.Domain_Normal;
    }

    synchronized public boolean probe_tip_enabled()
    {
        return _PROBE_TIP_ENABLED;
    }

    synchronized public boolean probe_tip_pushed(){return _PROBE_TIP_PUSHED;}

    synchronized public SocketStateData.FpgaPowerSupply_t fpga_power_supply() {
        return _FPGA_POWER_SUPPLY;
    }

    synchronized  public SocketStateData.FpgaDomain_t fpga_domain() {
        return _FPGA_DOMAIN;
    }


    /**
     * @brief set watchdog feed delay in millisec
     * @brief set 0 to disable feed
     */
    synchronized public void set_feed_watchdog_delay(long delay)
    {
        // feed_watchdog reads this value each round, so a change takes effect at the next round
        // without restarting the thread; the running feed timer is not reset.
        _feed_watchdog_msecs = delay;
    }
    /**
     * @brief disable state autorefresh
     */
    public void set_state_autorefresh()
    {
        // Same as passing 0, which stops the periodic state requests.
        set_state_autorefresh((short) 0);
    }

    /**
     * @param secs
     * set state autorefresh in seconds
     * set 0 to disable autorefresh
     */
    synchronized public void set_state_autorefresh(short secs)
    {
        // secs*1000 is computed as an int, so the largest short, 32767, gives 32767000 without
        // overflow; a negative value is stored negative and acts as off.
        _state_msecs = secs*1000;
    }

    /**
     * Every command method below works the same way: it builds the State_data_cmd outside the
     * lock, then adds it under the lock unless an equal command (by State_data_cmd.equals) is
     * already waiting, so repeated calls between two write rounds queue it once. Nothing is
     * written here; write_cmd sends it from the loop thread.
     */
    public void buzzer(int light_period)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Buzzer, light_period);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The char serv is stored as var0 and cast back to char in write_cmd; open_close becomes var1.
     */
    public void open_closed_servers(char serv, boolean open_close)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Open_Close_Servers, serv, open_close);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }
    /**
     * Enum overload that queues serv.value under the same command type as the char overload.
     */
    public void open_closed_servers(SocketStateData.Wifi_Servers_Enum serv, boolean open_close)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Open_Close_Servers, serv.value, open_close);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }
    /**
     * Queues a watchdog delay command for the device; unlike set_feed_watchdog_delay, it changes
     * nothing in this object.
     */
    public void set_watchdog_delay(int watchdog_delay)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Set_Watchdog_Delay, watchdog_delay);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * _PROBE_TIP_ENABLED changes only when write_cmd writes this command successfully.
     */
    public void enable_probe_tip(boolean enable)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Switch_Probetip, enable);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The reply is parsed as a FrameId in read_buf, which clears the pending entry and emits
     * READ_ID.
     */
    public void id()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_ID);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * Manual state request through the queue. Every FrameState reply clears one pending Cmd_State
     * entry, including replies to the periodic requests that state_watchdog sends outside the
     * queue.
     */
    public void state()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_State);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * When written, write_cmd pauses one second and then calls setStop; commands queued after it
     * in the same round are still written.
     */
    public void shutdown()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Shutdown);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The ssid and password are stored as var0 and var1 and cast back to String in write_cmd.
     */
    public void addWifi(String ssid, String password)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Wifi, ssid, password);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * Only queues the request; the cached _FPGA_POWER_SUPPLY changes when the device reports it in
     * a Cmd_R_FPGA_Power_Supply frame.
     */
    public void setFpgaPowerSupply(boolean psu)
    {
        Log.e(TAG, "setFpgaPowerSupply "+psu);
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_FPGA_Power_Supply, psu);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The boolean is passed to SocketStateData.domain as it is; the cached domain follows the
     * device's Cmd_R_FPGA_Domain frame.
     */
    public void setFpgaDomain(boolean normal)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_FPGA_Domain, normal);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * A Cmd_R_Suicide frame with reason ApplicationRequest clears this command's pending entry.
     */
    public void reset_and_restart()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Reset);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * A Cmd_R_Suicide frame with reason RestartRequest clears this command's pending entry.
     */
    public void restart()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Restart);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The bytes are converted with ByteHelper.toCharArray at write time. The device's Cmd_R_AES
     * reply is passed on as the bytes from index 2 up to the fixed frame length.
     */
    public void setAES(byte[] aes)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_AES, aes);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    public void eraseParametersMemory()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Erase_Param_Mem);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * Answered by a Cmd_R_Memory_Dump frame; its bytes from index 2 up to the fixed frame length
     * are emitted as READ_MEMORY_DUMP.
     */
    public void dumpParametersMemory()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Dump_Param_Mem);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * Converted with ByteHelper.toCharArray when written, like setAES.
     */
    public void setByteParametersMemory(byte[] buffer)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Byte_Param_Mem, buffer);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The reply is parsed as a FrameVersion and emitted as READ_FRAME_VERSION.
     */
    public void framesVersion()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Frames_Version);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    public void setI2Cmode(boolean enable)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_I2C_Mode, enable);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }


    /**
     * The device's Cmd_R_Change_Offset reply is decoded in read_buf as a 16-bit little-endian
     * value.
     */
    public void changeOffset(int offset) {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_Offset, offset);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }


    /**
     * The reply is read back from a single byte, sign-extended to short.
     */
    public void changeAdcRef(short adcRef) {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_Adc_Ref, adcRef);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    public void enable_touch(boolean enable)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Enable_Touch, enable);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    /**
     * The enum is stored as var0 and cast back in write_cmd.
     */
    public void change_wifi_led_state(SocketStateData.WifiLedState_t state)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_Wifi_Led_State, state);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }


    /**
     * The reply lists scanned access point names of 32 bytes each; read_buf parses it in its
     * Cmd_R_Dump_Wifi_Scan_Info case.
     */
    public void dump_wifi_scan_info()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Scan_Info);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }


    /**
     * The reply is a variable-length FrameWifiInfo whose entry count is read from byte 3.
     */
    public void dump_wifi_info()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Info);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }

    public void remove_wifi(short index)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Remove_Wifi, index);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }
    public void change_wifi_priority(short wifi, short priority)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Wifi_Priority, wifi, priority);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }
    /**
     * The short is narrowed to char in write_cmd, which keeps the same 16 bits, so a negative
     * value becomes a large char.
     */
    public void change_ap_channel(short channel)
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_AP_channel, channel);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }
    /**
     * The reply carries the channel in byte 2, read as a signed byte.
     */
    public void get_fav_ap_channel()
    {
        State_data_cmd state_data_cmd = new State_data_cmd(State_data_cmd.Cmd_W_t.Cmd_Get_Fav_AP_channel);
        synchronized (this) {
            if (!_cmd_to_write.contains(state_data_cmd))
                _cmd_to_write.add(state_data_cmd);
        }
    }



    /*
        ecriture sur la socket de données
     */
    private void update_connection_state(SuperTcpClient.ConnectionState connection_state)
    {
        // The field is set under the lock, but the signal is emitted outside it, so a receiver
        // that calls connection_state() sees the new value. No comparison is made, so repeating a
        // state emits it again.
        synchronized (this) {
            _connection_state = connection_state;
        }
        onConnectionStateChanged(connection_state);
    }

    /**
     * Caches and then notifies, like update_connection_state; the enum's ordinal is put in the
     * bundle under KEY_DOMAIN.
     */
    private void update_domain(SocketStateData.FpgaDomain_t domain)
    {
        synchronized (this) {
            _FPGA_DOMAIN = domain;
        }
        onReadFpgaDomain(domain);

    }
    /**
     * Caches and then notifies; the ordinal is put in the bundle under KEY_PS.
     */
    private void update_power_supply(SocketStateData.FpgaPowerSupply_t power_supply)
    {
        synchronized (this) {
            _FPGA_POWER_SUPPLY = power_supply;
        }
        onReadFpgaPowerSupply(power_supply);

    }
    /**
     * Caches the pushed flag that oscilloscope_run_mode and probe_tip_pushed read, then emits
     * READ_PROBE_TIP.
     */
    private void update_probe_tip(boolean pushed)
    {
        synchronized (this) {
            _PROBE_TIP_PUSHED = pushed;
        }
        onReadProbeTip(pushed);
    }

    /**
     * Scroll events are not cached; each frame is only logged and emitted.
     */
    private void update_scroll_state(SocketStateData.ScrollState_t ss)
    {
        Log.d(TAG, "SIGNAL SCROLL STATE CHANGED ("+ss+")");
        onReadScrollState(ss);

    }

    /**
     * Returns true when feeding is off or no feed is due, and false only when a due feed was sent
     * and SocketStateData.feed_watchdog reported failure. The timer restarts after every attempt,
     * failed or not. Example: with 1000 ms set, a feed goes out about once per second, checked
     * every round of at least 5 ms.
     */
    private boolean feed_watchdog(SocketStateData socketstatedata, TimeHelper.ElapsedTimer feed_timer)
    {
        long msecs = 0;
        boolean ret = true;
        synchronized (this) {
            // The delay is copied under the lock and then used without it, so the socket write
            // does not hold the lock.
            msecs = _feed_watchdog_msecs;
        }
        if(socketstatedata.isConnected() && msecs > 0 && feed_timer != null) {
            if (!feed_timer.isValid()||feed_timer.hasExpired(msecs)) {
                ret = socketstatedata.feed_watchdog();
                feed_timer.restart();
            }
        }
        return ret;
    }

    /**
     * Same timing scheme as feed_watchdog, but the request goes straight to
     * SocketStateData.state() and bypasses both command lists, so no timeout is tracked for it.
     * The connection is not checked here; the loop checks it before the call.
     */
    private boolean state_watchdog(SocketStateData socketstatedata, TimeHelper.ElapsedTimer state_timer)
    {
        long msecs = 0;
        boolean ret = true;
        synchronized (this) {
            msecs = _state_msecs;
        }
        if(msecs > 0 && state_timer != null) {
            if(!state_timer.isValid() || state_timer.hasExpired(msecs)) {
                ret = socketstatedata.state();
                state_timer.restart();
            }
        }
        return ret;
    }


    /*
        lecture sur la socket de données
     */
    public byte[] clear_buf()
    {
        // Returns a new empty array on each call and does not touch the loop's own buffer.
        return new byte[]{};
    }

    /**
     * Finds the first offset where any read command's start-of-frame bytes match, trying the
     * commands in state_data_cmd_read_list order at each offset, so an earlier offset wins and, at
     * the same offset, the command listed first wins. The buffer comes back unchanged when no
     * header is found, or when fewer than the frame's fixed length are buffered. Otherwise the
     * frame is handled and the returned buffer starts right after it.
     */
    private byte[] read_buf(byte[] data) {
        int index = -1;
        State_data_cmd.Cmd_R_t cmd = null;
        // The outer loop stops as soon as index is set; the inner break only leaves the command
        // loop.
        for (int i = 0; i < data.length && index == -1; i ++)
        {
            for (State_data_cmd.Cmd_R_t c : State_data_cmd.state_data_cmd_read_list())
            {
                byte[] SOF = State_data_cmd.state_data_SOF(c);
                // A header that would run past the end of the buffer is skipped at this offset, so
                // a header split across reads is matched once the rest arrives.
                if (i + SOF.length <= data.length)
                {
                    if (Arrays.equals(Arrays.copyOfRange(data, i, i + SOF.length),SOF))
                    {
                        index = i;
                        cmd = c;
                        break;
                    }
                }
            }
        }
        if (index >= 0) {
            // Fixed length for this frame type; for the two wifi dumps it covers only the fixed
            // part and is widened below.
            int cmd_len = State_data_cmd.state_data_length(cmd);
            if (data.length - index < cmd_len) {
                Log.w(TAG, "lecture au prochain passage " + data.length);
            } else {
                // read_buf starts at the matched header, so read_buf[2] and read_buf[3] are fixed
                // positions inside the frame.
                byte[] read_buf = Arrays.copyOfRange(data, index, data.length);
                switch (cmd) {
                    case Cmd_R_ID: {
                        // Only a frame that parses clears the pending Cmd_ID and is emitted; a
                        // null result still consumes cmd_len bytes below.
                        FrameId frame_id = FrameId.fromData(Arrays.copyOf(read_buf, cmd_len));
                        if(frame_id != null) {
                            read_cmd(State_data_cmd.Cmd_W_t.Cmd_ID);
                            onReadID(frame_id);
                        }
                    }
                    break;
                    case Cmd_R_State: {
                        FrameState frame_state = FrameState.fromData(Arrays.copyOf(read_buf, cmd_len));
                        if(frame_state != null) {
                            read_cmd(State_data_cmd.Cmd_W_t.Cmd_State);
                            onReadState(frame_state);
                        }
                    }
                    break;
                    // The reason byte selects a specific signal, which is emitted before the
                    // generic READ_SUICIDE. Only ApplicationRequest and RestartRequest clear a
                    // pending command, Cmd_Reset and Cmd_Restart respectively.
                    case Cmd_R_Suicide:
                        switch (SocketStateData.SuicideReason_t.get(read_buf[2])) {
                            case SleepTimeout:
                                onReadSuicideSleepTimeout();
                                onReadSuicide(SocketStateData.SuicideReason_t.SleepTimeout);
                                break;
                            case BatteryTooLow:
                                onReadSuicideBatteryTooLow();
                                onReadSuicide(SocketStateData.SuicideReason_t.BatteryTooLow);
                                break;
                            case ApplicationRequest:
                                read_cmd(State_data_cmd.Cmd_W_t.Cmd_Reset);
                                onReadSuicideApplicationRequest();
                                onReadSuicide(SocketStateData.SuicideReason_t.ApplicationRequest);
                                break;
                            case RestartRequest:
                                read_cmd(State_data_cmd.Cmd_W_t.Cmd_Restart);
                                onReadSuicideRestartRequest();
                                onReadSuicide(SocketStateData.SuicideReason_t.RestartRequest);
                                break;
                            case UserRemoveWifiRestart:
                                onReadSuicideUserRemoveWifiRestart();
                                onReadSuicide(SocketStateData.SuicideReason_t.UserRemoveWifiRestart);
                                break;
                            case RemoveWifiRestart:
                                onReadSuicideRemoveWifiRestart();
                                onReadSuicide(SocketStateData.SuicideReason_t.RemoveWifiRestart);
                                break;
                            case ErrorRestart:
                                onReadSuicideErrorRestart();
                                onReadSuicide(SocketStateData.SuicideReason_t.ErrorRestart);
                                break;
                        }
                        break;
                    case Cmd_R_ProbeTip:
                        // Only 0x00 and 0x01 change the cached state; any other byte consumes the
                        // frame with no effect.
                        switch (read_buf[2]) {
                            case 0x00:
                                update_probe_tip(false);
                                break;
                            case 0x01:
                                update_probe_tip(true);
                                break;

                        }
                        break;
                    // Emits cmd_len - 2 bytes, from index 2 to the fixed frame length.
                    case Cmd_R_AES: {
                        read_cmd(State_data_cmd.Cmd_W_t.Cmd_AES);
                        byte[] aes = Arrays.copyOfRange(read_buf, 2, cmd_len);
                        onReadAES(aes);

                    }
                    break;
                    case Cmd_R_Memory_Dump: {
                        read_cmd(State_data_cmd.Cmd_W_t.Cmd_Dump_Param_Mem);
                        byte[] mem = Arrays.copyOfRange(read_buf, 2, cmd_len);
                        onReadMemoryDump(mem);
                    }
                    break;
                    // The first switch caches and emits the value. The second clears the pending
                    // Cmd_FPGA_Power_Supply, and only for the same three values that update the
                    // cache.
                    case Cmd_R_FPGA_Power_Supply:{
                        switch (SocketStateData.FpgaPowerSupply_t.getFpgaPowerSupply(read_buf[2]))
                        {
                            case PowerSuppy_Off:
                                update_power_supply(SocketStateData.FpgaPowerSupply_t.PowerSuppy_Off);
                                break;
                            case PowerSuppy_On:
                                update_power_supply(SocketStateData.FpgaPowerSupply_t.PowerSuppy_On);
                                break;
                            case PowerSuppy_Error:
                                update_power_supply(SocketStateData.FpgaPowerSupply_t.PowerSuppy_Error);
                                break;
                        }
                        switch (SocketStateData.FpgaPowerSupply_t.getFpgaPowerSupply(read_buf[2]))
                        {
                            case PowerSuppy_Off:
                            case PowerSuppy_On:
                            case PowerSuppy_Error:
                                read_cmd(State_data_cmd.Cmd_W_t.Cmd_FPGA_Power_Supply);
                                break;
                            default:break;
                        }
                    }
                    break;
                    // Same two-step pattern as the power supply case: cache and emit first, then
                    // clear the pending Cmd_FPGA_Domain, only for the four listed domains.
                    case Cmd_R_FPGA_Domain:{
                        switch (SocketStateData.FpgaDomain_t.getFpgaDomain(read_buf[2]))
                        {
                            case Domain_Boot:
                                update_domain(SocketStateData.FpgaDomain_t.Domain_Boot);
                                break;
                            case Domain_Normal:
                                update_domain(SocketStateData.FpgaDomain_t.Domain_Normal);
                                break;
                            case Domain_None:
                                update_domain(SocketStateData.FpgaDomain_t.Domain_None);
                                break;
                            case Domain_Error:
                                update_domain(SocketStateData.FpgaDomain_t.Domain_Error);
                                break;
                        }
                        switch (SocketStateData.FpgaDomain_t.getFpgaDomain(read_buf[2]))
                        {
                            case Domain_Boot:
                            case Domain_Normal:
                            case Domain_None:
                            case Domain_Error:
                                read_cmd(State_data_cmd.Cmd_W_t.Cmd_FPGA_Domain);
                                break;
                            default:break;
                        }
                    }
                    break;
                    // Scroll frames answer no request, so no pending entry is cleared.
                    case Cmd_R_Scroll_State:
                        switch (SocketStateData.ScrollState_t.getScrollState(read_buf[2]))
                        {
                            case Nothing:
                                update_scroll_state(SocketStateData.ScrollState_t.Nothing);
                                break;
                            case Scroll_Up:
                                update_scroll_state(SocketStateData.ScrollState_t.Scroll_Up);
                                break;
                            case Scroll_Down:
                                update_scroll_state(SocketStateData.ScrollState_t.Scroll_Down);
                                break;
                            case Click:
                                update_scroll_state(SocketStateData.ScrollState_t.Click);
                                break;
                        }
                        break;
                    case Cmd_R_Frames_version:{
                        FrameVersion frame_version = FrameVersion.fromData(Arrays.copyOf(read_buf, cmd_len));
                        if(frame_version != null) {
                            read_cmd(State_data_cmd.Cmd_W_t.Cmd_Frames_Version);
                            onReadFramesVersion(frame_version);
                        }
                    }
                    break;
                    case Cmd_R_Change_Offset:{
                        read_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_Offset);
                        int offset;
                        // Byte 2 is the low byte and byte 3 the high byte; the masks keep the
                        // result in 0..65535. Example: 0x34 followed by 0x12 gives 0x1234 = 4660.
                        offset = ((ByteHelper.toUint8(read_buf[2]) & 0x00ff) | ((ByteHelper.toUint8(read_buf[3]) << 8) & 0xff00));
                        onReadOffset(offset);
                    }
                        break;
                    case Cmd_R_Change_Adc_Ref: {
                        read_cmd(State_data_cmd.Cmd_W_t.Cmd_Change_Adc_Ref);
                        short adcRef;
                        // A Java byte is signed, so 0x80 to 0xFF arrive as -128 to -1.
                        adcRef = (read_buf[2]);
                        onReadAdcRef(adcRef);
                    }
                    break;

                    // Byte 2 holds the access point count N, read unsigned, and N names of 32
                    // bytes each follow the fixed cmd_len part.
                    case Cmd_R_Dump_Wifi_Scan_Info:
                        short nb_ap = (short) ByteHelper.toUint8(read_buf[2]);
                        // Example: N = 3 needs cmd_len + 96 buffered bytes. If fewer have arrived,
                        // cmd_len is set to 0, so only bytes before the header are dropped and the
                        // frame is retried in a later round.
                        if (read_buf.length >= cmd_len+nb_ap*32)
                        {
                            byte[] wifi_name_bytes = Arrays.copyOfRange(read_buf, cmd_len, read_buf.length);
                            ArrayList<String> wifi_names = new ArrayList<String>();
                            // Name i is taken from wifi_name_bytes[32*i, 32*i+32), decoded with
                            // the default charset, and trimmed by String.trim, which strips
                            // leading and trailing characters up to and including space, NUL
                            // padding among them.
                            for(int i = 0, i_offset = 0; i < nb_ap;  i++, i_offset = i*32)
                            {
                                String wn = new String(Arrays.copyOfRange(wifi_name_bytes, i_offset, i_offset+32)).trim();
                                i_offset += 32;
                                wifi_names.add(wn);
                            }
                            read_cmd(State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Scan_Info);
                            onReadWifiScanInfo(wifi_names);
                            // Widening cmd_len makes the removal below consume the names along
                            // with the fixed part.
                            cmd_len += nb_ap*32;
                        }
                        else
                            cmd_len = 0;
                        break;

                    case Cmd_R_Dump_Wifi_Info:
                        // Byte 3 holds the entry count, and each entry adds 32 bytes to the fixed
                        // length; for example, a count of 2 needs cmd_len + 64 bytes.
                        int wifi_info_len = cmd_len + ((short) ByteHelper.toUint8(read_buf[3]))*32;
                        if (read_buf.length >= wifi_info_len)
                        {
                            FrameWifiInfo wifi_info = FrameWifiInfo.fromData(Arrays.copyOf(read_buf, wifi_info_len));
                            if(wifi_info != null) {
                                read_cmd(State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Info);
                                onReadWifiInfo(wifi_info);
                                // cmd_len is widened to the full variable length only when the
                                // frame parsed, so the trailing entries are consumed with it; if
                                // parsing fails only the fixed header is removed, and while bytes
                                // are missing nothing is.
                                cmd_len = wifi_info_len;
                            }
                        }
                        else
                            cmd_len = 0;
                        break;

                    case Cmd_R_Fav_AP_channel: {
                        read_cmd(State_data_cmd.Cmd_W_t.Cmd_Get_Fav_AP_channel);
                        // The byte is sign-extended, as for the ADC reference.
                        short channel = read_buf[2];
                        onReadFavApChannel(channel);
                    }
                        break;
                    default:
                        break;
                }
                // read_buf already starts at the header, so removing its first cmd_len bytes also
                // discards any bytes that came before the header in data; with cmd_len 0, only
                // that prefix is lost.
                data = ByteHelper.remove(read_buf, 0, cmd_len);
            }
        }

        // Runs on every call, with or without a frame, so pending timeouts are checked each round.
        read_timeout();
        return data;
    }

    /**
     * Walks the pending list from the last added entry to the first, and reports and removes only
     * the first expired entry it finds. Several expired commands are therefore reported over
     * successive rounds, one per call, and onReadTimeout is emitted while the lock is held.
     */
    private void read_timeout() {
        synchronized (this)
        {
            for (int i = _cmd_timer.size() - 1; i >= 0; i --)
            {
                if (_cmd_timer.get(i).hasExpired()) {
                    onReadTimeout(_cmd_timer.get(i).cmd(), _cmd_timer.get(i).rep());
                    _cmd_timer.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Writes every queued command in queue order while holding the lock, then clears the queue; a
     * failed command is reported through onWrite with false and is not retried. Because the lock
     * is held for the writes, and for the one-second pause after Cmd_Shutdown, other threads
     * calling the getters or queueing methods wait until the round ends.
     */
    private void write_cmd(SocketStateData socketstatedata)
    {
        synchronized (this) {
            for (State_data_cmd state_data_cmd : _cmd_to_write) {
                boolean res = false;

                // res stays false for any command type not handled here.
                switch (state_data_cmd.cmd()) {
                    case Cmd_Buzzer:
                        res = (socketstatedata.buzzer((int) state_data_cmd.var0()));
                        break;
                    case Cmd_Switch_Probetip: {
                        // activation / desactiveation du probe_tip
                        boolean enable = (boolean) state_data_cmd.var0();
                        res = socketstatedata.enableProbeTip(enable);
                        if(res)
                        {
                            // Assigned directly because write_cmd already holds the lock.
                            _PROBE_TIP_ENABLED = enable;
                        }
                    }
                    break;
                    case Cmd_Open_Close_Servers:
                        // ouverture / fermeture des serveurs
                        res = (socketstatedata.openCloseServers((char) state_data_cmd.var0(), (boolean) state_data_cmd.var1()));
                        break;
                    case Cmd_Set_Watchdog_Delay:
                        res = (socketstatedata.set_watchdog_delay((int) state_data_cmd.var0()));
                        break;
                    case Cmd_State:
                        // le host demande le state
                        res = (socketstatedata.state());
                        break;
                    case Cmd_ID:
                        // le host demande l'id
                        res = (socketstatedata.id());
                        break;
                    case Cmd_Shutdown:
                        // l'host demande un shutdown (il devrait se coupe apres)
                        res = (socketstatedata.shutdown());
                        Log.d(TAG, "shutdown : "+res);
                        // Pause before setStop; the for loop goes on, so the commands after this
                        // one in the queue are still written in this round.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        setStop();
                        break;
                    case Cmd_Wifi:
                        // l'utilisateur veut se connecter au wifi
                        res = (socketstatedata.addWifi((String) state_data_cmd.var0(), ((String) state_data_cmd.var1())));
                        break;
                    case Cmd_FPGA_Power_Supply:
                        // power supply as been changed by user
                        res = (socketstatedata.powerSupply((boolean) state_data_cmd.var0()));
                        break;
                    case Cmd_FPGA_Domain:
                        // domain as been changed by user
                        res = (socketstatedata.domain((boolean) state_data_cmd.var0()));
                        break;
                    case Cmd_Reset:
                        //user demande reset de la board
                        res = (socketstatedata.reset());
                        break;
                    case Cmd_Restart:
                        //user demande restart de la board
                        res = (socketstatedata.restart());
                        break;
                    case Cmd_AES:
                        res = (socketstatedata.encrypt(ByteHelper.toCharArray((byte[]) state_data_cmd.var0())));
                        break;
                    case Cmd_Erase_Param_Mem:
                        res = (socketstatedata.eraseParamMem());
                        break;
                    case Cmd_Dump_Param_Mem:
                        res = (socketstatedata.dump_param_mem());
                        break;
                    case Cmd_Byte_Param_Mem:
                        res = (socketstatedata.setByteParam(ByteHelper.toCharArray((byte[]) state_data_cmd.var0())));
                        break;
                    case Cmd_Frames_Version:
                        res = (socketstatedata.framesVersion());
                        break;
                    case Cmd_I2C_Mode:
                        res = (socketstatedata.i2cMode((boolean) state_data_cmd.var0()));
                        break;
                    case Cmd_Change_Offset:
                        res = (socketstatedata.change_offset((int) state_data_cmd.var0()));
                        break;
                    case Cmd_Change_Adc_Ref:
                        res = (socketstatedata.changeAdcRef((short) state_data_cmd.var0()));
                        break;
                    case Cmd_Enable_Touch:
                        // activation / desactiveation du touch
                        res = (socketstatedata.enableTouch((boolean)state_data_cmd.var0()));
                        break;
                    case Cmd_Change_Wifi_Led_State:
                        res = (socketstatedata.changeWifiLedState((SocketStateData.WifiLedState_t) state_data_cmd.var0()));
                        break;

                    case Cmd_Dump_Wifi_Info:
                        res = (socketstatedata.dumpWifiInfo());
                        break;

                    case Cmd_Remove_Wifi:
                        res = (socketstatedata.removeWifi((short) state_data_cmd.var0()));
                        break;

                    case Cmd_Wifi_Priority:
                        res = (socketstatedata.changeWifiPriority((short) state_data_cmd.var0(), (short) state_data_cmd.var1()));
                        Log.e(TAG, "Cmd_Wifi_Priority :"+res);
                        break;

                    case Cmd_Change_AP_channel:
                    {
                        // The short stored by change_ap_channel is unboxed first and then narrowed
                        // to char.
                        char channel = (char) ((short)state_data_cmd.var0());
                        res = (socketstatedata.change_ap_channel(channel));
                        Log.e(TAG, "channel write : "+res+", "+channel);
                    }
                    break;
                    case Cmd_Get_Fav_AP_channel:
                        res=(socketstatedata.get_fav_ap_channel());
                        break;

                    case Cmd_Dump_Wifi_Scan_Info:
                        res=(socketstatedata.dump_wifi_scan_info());
                        break;
                }


                // Only a successful write of a command that expects a reply starts its timeout;
                // the same object then sits in _cmd_timer until read_cmd or read_timeout removes
                // it.
                if (res) {
                    if(state_data_cmd.need_response())
                    {
                        state_data_cmd.restartTimeout();
                        _cmd_timer.add(state_data_cmd);
                    }
                }
                // Emitted for every command, success or failure.
                onWrite(state_data_cmd.cmd(), res);
            }
            // Cleared after the loop so the list is not changed while it is iterated; other
            // threads cannot add commands until the lock is released, so none are lost.
            _cmd_to_write.clear();
        }
    }

    /**
     * Removes only the first pending entry of this command type, so one reply settles one
     * outstanding request even when the same command was sent in several rounds. A reply with no
     * pending entry is still handled by the caller.
     */
    private void read_cmd(State_data_cmd.Cmd_W_t cmd)
    {
        synchronized (this) {
            for (int i =0; i < _cmd_timer.size(); i ++)
            {
                if (_cmd_timer.get(i).cmd() == cmd)
                {
                    _cmd_timer.remove(i);
                    break;
                }
            }
        }
    }

    /*
        ERREUR DONNEE
     */

    private Error_t _error;
    /**
     * REPORT is emitted only when the value changes, and outside the lock; the new error is not
     * put in the bundle and is read through error().
     */
    private void update_error(Error_t error)
    {
        boolean signal_error = false;
        synchronized (this) {
            if(_error != error) {
                _error = error;
                signal_error = true;
            }
        }
        if(signal_error)
            report();

    }

    /**
     * NoError is set at each start, ConnectionError when connect fails, WatchDogError when a feed
     * write fails and StateError when a periodic state request fails; the last two also stop the
     * loop.
     */
    public enum Error_t {
        NoError,
        ConnectionError,
        WatchDogError,
        StateError
    }

    /**
     * Commands written successfully that still wait for a reply, in write order; guarded by the
     * object's lock and emptied by read_cmd and read_timeout.
     */
    private ArrayList<State_data_cmd> _cmd_timer;
    /**
     * Commands queued by the public methods and not yet written; guarded by the object's lock and
     * cleared after each write round.
     */
    private ArrayList<State_data_cmd> _cmd_to_write;

    /*
        GESTION DU SIGNAL
     */

    private void onConnectionStateChanged(SuperTcpClient.ConnectionState connection_state) {
        // Carries only the signal; the new state is read back through connection_state().
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.CONNECTION_STATE_CHANGED);
        emit(bundle);
    }

    private void report() {
        // Signals that the value returned by error() has changed.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.REPORT);
        emit(bundle);
    }
    /*
        sur lecture
     */
    private void onReadID(FrameId result) {
        Bundle bundle = new Bundle();
        // Frame objects go in as Parcelables, so putParcelable requires FrameId to implement
        // Parcelable.
        bundle.putParcelable(KEY_FRAME, result);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_ID);
        emit(bundle);
    }

    private void onReadState(FrameState result) {
        Bundle bundle = new Bundle();
        // Uses KEY_STATE, which onReadScrollState fills with an int, so a receiver must check the
        // signal before reading that key.
        bundle.putParcelable(KEY_STATE, result);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_STATE);
        emit(bundle);
    }

    private void onReadSuicide(SocketStateData.SuicideReason_t suicide) {
        Bundle bundle = new Bundle();
        // The reason is sent as its ordinal, so the receiver maps it back through
        // SuicideReason_t's constant order.
        bundle.putInt(KEY_SUICIDE, suicide.ordinal());
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE);
        emit(bundle);
    }

    private void onReadSuicideSleepTimeout() {
        // The reason-specific signals carry no payload; the READ_SUICIDE emitted right after
        // carries the reason.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_SLEEP_TIMEOUT);
        emit(bundle);
    }

    private void onReadSuicideBatteryTooLow() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_BATTERY_TOO_LOW);
        emit(bundle);
    }

    private void onReadSuicideApplicationRequest() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_APPLICATION_REQUEST);
        emit(bundle);
    }

    private void onReadSuicideRestartRequest() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_RESTART_REQUEST);
        emit(bundle);
    }

    private void onReadSuicideUserRemoveWifiRestart() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_USER_REMOVE_WIFI_RESTART);
        emit(bundle);
    }

    private void onReadSuicideRemoveWifiRestart() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_REMOVE_WIFI_RESTART);
        emit(bundle);
    }

    private void onReadSuicideErrorRestart() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SUICIDE_ERROR_RESTART);
        emit(bundle);
    }

    private void onReadProbeTip(boolean is_pushed) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_PRESSED, is_pushed);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_PROBE_TIP);
        emit(bundle);
    }

    private void onReadAES(byte[] AES) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY_DATA, AES);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_AES);
        emit(bundle);
    }

    private void onReadMemoryDump(byte[] MemoryDump) {
        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY_DATA, MemoryDump);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_MEMORY_DUMP);
        emit(bundle);
    }

    private void onReadFpgaPowerSupply(SocketStateData.FpgaPowerSupply_t ps) {
        Bundle bundle = new Bundle();
        // The power supply is sent as its ordinal, mapped back through FpgaPowerSupply_t's
        // constant order.
        bundle.putInt(KEY_PS, ps.ordinal());
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_FPGA_POWER_SUPPLY);
        emit(bundle);
    }

    private void onReadFpgaDomain(boolean normal_domain) {}
    private void onReadFpgaPowerSupply(boolean power_supply_on){}
    private void onReadFpgaDomain(SocketStateData.FpgaDomain_t domain) {
        Bundle bundle = new Bundle();
        // The domain is sent as its ordinal, mapped back through FpgaDomain_t's constant order.
        bundle.putInt(KEY_DOMAIN, domain.ordinal());
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_FPGA_DOMAIN);
        emit(bundle);
    }

    private void onReadScrollState(SocketStateData.ScrollState_t ss)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, ss.ordinal());
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_SCROLL_STATE);
        emit(bundle);
    }

    private void onReadFramesVersion(FrameVersion frame_version)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_VERSION, frame_version);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_FRAME_VERSION);
        emit(bundle);
    }

    private void onReadOffset(int offset)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_OFFSET, offset);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_OFFSET);
        emit(bundle);
    }

    private void onReadAdcRef(short adcRef)
    {
        Bundle bundle = new Bundle();
        // The short widens to int for putInt and keeps its sign.
        bundle.putInt(KEY_ADC_REF, adcRef);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_ADC_REF);
        emit(bundle);
    }

    private void onReadWifiInfo(FrameWifiInfo wifi_info)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_FRAME, wifi_info);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_WIFI_INFO);
        emit(bundle);
    }

    private void onReadWifiScanInfo(ArrayList<String> wifi_scan_info)
    {
        Bundle bundle = new Bundle();
        // One trimmed name per access point, in frame order.
        bundle.putStringArrayList(KEY_LIST, wifi_scan_info);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_WIFI_SCAN_INFO);
        emit(bundle);
    }

    private void onReadFavApChannel(short channel)
    {
        Bundle bundle = new Bundle();
        bundle.putShort(KEY_CHANNEL, channel);
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_FAVORITE_AP_CHANNEL);
        emit(bundle);
    }

    /*
        sur ecriture
     */
    private void onWrite(State_data_cmd.Cmd_W_t cmd, boolean result) {
        Bundle bundle = new Bundle();
        // The command goes as its Cmd_W_t ordinal, together with whether the write succeeded.
        bundle.putInt(KEY_CMD, cmd.ordinal());
        bundle.putBoolean(KEY_RESULT, result);
        bundle.putParcelable(KEY_SIGNAL, Signal.WRITE);
        emit(bundle);
    }

    /*
       timeout (erreur)
     */

    private void onReadTimeout(State_data_cmd.Cmd_W_t cmd, State_data_cmd.Cmd_R_t rep) {
        Bundle bundle = new Bundle();
        // Both the command and the reply type it was waiting for are sent as ordinals.
        bundle.putInt(KEY_CMD, cmd.ordinal());
        bundle.putInt(KEY_REP, rep.ordinal());
        bundle.putParcelable(KEY_SIGNAL, Signal.READ_TIMEOUT);
        emit(bundle);
    }

    /*
        les keys
     */
    private static final String KEY_SIGNAL = "signal";
    /**
     * Bundle keys shared by all emitters; KEY_STATE serves both the FrameState and the scroll
     * state ordinal.
     */
    private static final String KEY_STATE = "state";
    private static final String KEY_FRAME = "frame";
    private static final String KEY_VERSION = "version";
    private static final String KEY_SUICIDE = "suicide";
    private static final String KEY_PRESSED = "pushed";
    private static final String KEY_CMD = "cmd";
    private static final String KEY_REP = "rep";
    private static final String KEY_RESULT = "success";
    private static final String KEY_PS = "ps";
    private static final String KEY_DOMAIN = "domain";
    private static final String KEY_DATA = "data";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_ADC_REF = "adc_ref";
    private static final String KEY_LIST = "list";
    private static final String KEY_CHANNEL = "channel";

    /**
     * Tag put under KEY_SIGNAL in every emitted Bundle. It is parcelled as its ordinal, so
     * inserting or reordering constants changes what parcelled values mean; SIGNAL_NOT_FOUND is
     * what get returns for numbers out of range.
     */
    public enum Signal implements Parcelable {
        CONNECTION_STATE_CHANGED,
        REPORT,
        READ_ID,
        READ_STATE,
        READ_SUICIDE,
        READ_SUICIDE_SLEEP_TIMEOUT,
        READ_SUICIDE_BATTERY_TOO_LOW,
        READ_SUICIDE_APPLICATION_REQUEST,
        READ_SUICIDE_RESTART_REQUEST,
        READ_SUICIDE_USER_REMOVE_WIFI_RESTART,
        READ_SUICIDE_REMOVE_WIFI_RESTART,
        READ_SUICIDE_ERROR_RESTART,
        READ_PROBE_TIP,
        READ_AES,
        READ_MEMORY_DUMP,
        READ_FPGA_POWER_SUPPLY,
        READ_FPGA_DOMAIN,
        READ_SCROLL_STATE,
        READ_FRAME_VERSION,
        READ_OFFSET,
        READ_ADC_REF,
        READ_WIFI_INFO,
        READ_WIFI_SCAN_INFO,
        WRITE,
        READ_TIMEOUT,
        READ_FAVORITE_AP_CHANNEL,
        SIGNAL_NOT_FOUND;
        public static final Creator<IO_State_Data.Signal> CREATOR = new Creator<IO_State_Data.Signal>() {
            @Override
            public IO_State_Data.Signal createFromParcel(Parcel source) {
                // Indexes values() directly without the range check that get uses, so an
                // out-of-range int throws ArrayIndexOutOfBoundsException.
                return IO_State_Data.Signal.values()[source.readInt()];
            }

            @Override
            public IO_State_Data.Signal[] newArray(int size) {
                return new IO_State_Data.Signal[size];
            }
        };

        /**
         * Bounds-checked lookup: 3 gives READ_STATE, while -1 or 27 gives SIGNAL_NOT_FOUND, which
         * is itself ordinal 26.
         */
        public static IO_State_Data.Signal get(int ordinal) {
            if (0 <= ordinal && ordinal < IO_State_Data.Signal.values().length ) {
                return IO_State_Data.Signal.values()[ordinal];
            } else {
                return IO_State_Data.Signal.SIGNAL_NOT_FOUND;
            }
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, and createFromParcel reads it back.
            dest.writeInt(this.ordinal());
        }
    }



}
