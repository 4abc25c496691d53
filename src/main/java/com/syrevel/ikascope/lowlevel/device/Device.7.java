package com.syrevel.ikascope.lowlevel.device;
import android.util.Log;

import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums;
import com.syrevel.ikascope.lowlevel.socket.SocketFotaFPGA;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import java.util.ArrayList;

public class Device extends SuperThread{

    // ***********************************************************************************************************************************************
    // 5.	SCOPE STATES
    // ***********************************************************************************************************************************************

    public enum Status_Scope_t {
        ScopeStop                       (0x00000000),
        ScopeDisable                    (0x00010000),
        ScopeDisableTemperatureTooHigh  (0x00010001),
        ScopeRun                        (0x01000000),
        ScopeRunNormalTrigger           (0x01010000),
        ScopeRunNormalTriggerWaitingForTrigger           (0x01010001),
        ScopeRunNormalTriggerSampleReceivedRecently      (0x01010002),
        ScopeRunNormalTriggerSampleNotReceivedRecently   (0x01010003),
        ScopeRunAutoWithTrig            (0x01000020),
        ScopeRunAutoWithoutTrig         (0x01000030),
        ScopeRunSingleWaitingForTrigger (0x01000040),
        ScopeRunSingleTrigged           (0x01000050),
        ScopeRunSingleWaitingForRearm   (0x01000060),
        ScopeRunWaitingACstabilization  (0x01000070);

        public int value;
        Status_Scope_t(int value){
            this.value = value;
        }
    }

    /**
     * Sends the command and blocks polling every 10 ms for up to 10 s. Success requires the link
     * still CONNECTED and the action reset to None by the reply handler. A timeout leaves the
     * action set to State_Add_Wifi, so the warning logs it.
     */
    private boolean block_add_wifi(IO_State_Data io_state, String ssid, String password){
        boolean ouput;
        Log.d(TAG, "Adding WIFI...");
        setAction(Action_t.State_Add_Wifi);
        io_state.addWifi(ssid, password);
        // Attent la réponse
        TimeHelper.ElapsedTimer timer = TimeHelper.newElapsedTimer();
        timer.start();
        // The loop also ends when the thread stops or the link drops. Both cases then report
        // failure, because the CONNECTED test is repeated below.
        while(isRunning() && io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && !timer.hasExpired(10000) && action() == Action_t.State_Add_Wifi){
            try {
                // Blocking sleep: this method must run on the device thread, never on the UI
                // thread.
                Thread.sleep(10); // on ne doit pas être dans le thread d'UI
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None) {
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to add WIFI! " + action());
        }

        return ouput;
    }

    private boolean block_remove_wifi(IO_State_Data io_state, short id){
        boolean ouput;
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
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to add onRemove WIFI! " + action());
        }

        return ouput;
    }

    private boolean block_change_wifi_priority(IO_State_Data io_state, short id, short priority) {
        boolean ouput;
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
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to add change WIFI PRIORITY! " + action());
        }

        return ouput;
    }

    private boolean block_dump_wifi_info(IO_State_Data io_state) {
        boolean ouput;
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
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to DUMP WIFI INFO! " + action());
        }

        return ouput;
    }

    private boolean block_dump_wifi_scan_info(IO_State_Data io_state) {
        boolean ouput;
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
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to DUMP WIFI SCAN INFO! " + action());
        }

        return ouput;
    }

    private boolean block_change_fav_ap_channel(IO_State_Data io_state, short channel){
        boolean ouput;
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
        ouput = io_state.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None;

        if (!ouput) {
            Log.w(TAG, "Error while trying to change favorite AP channel! " + action());
        }

        return ouput;
    }

    boolean block_get_fav_ap_channel(IO_State_Data io_state){
        boolean ouput;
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
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to GET FAV AP CHANNEL! " + action());
        }

        return ouput;
    }

    private boolean block_reset_and_restart(IO_State_Data io_state) {
        boolean ouput;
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
            ouput = true;
        } else {
            ouput = false;
        }

        if (!ouput) {
            Log.w(TAG, "Error while trying to RESET! " + action());
        }

        return ouput;
    }

    /**
     * If not connected, shutdown counts as already done and returns true. Otherwise the loop also
     * ends when io_state stops running. Success depends only on the action reaching None, not on
     * the link state.
     */
    private boolean block_shutdown(IO_State_Data io_state) {
        boolean ouput;
        if(io_state.connection_state() != SuperTcpClient.ConnectionState.CONNECTED) {
            Log.d(TAG, "It is not necessary to send the shutdow command because the device is no longer connected");
            ouput = true;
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
                ouput = true;
            } else {
                ouput = false;
            }

            if (!ouput) {
                Log.w(TAG, "Error while trying to SHUTDOWN! " + action());
            } else {
                // Extra 500 ms after a confirmed shutdown, before the caller continues.
                try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
            }
        }
        return ouput;
    }

    /**
     * Like shutdown, but without the inRunning test. Link loss does not end the wait early, and
     * success depends only on the action becoming None.
     */
    private boolean block_restart(IO_State_Data io_state){
        boolean ouput;
        Log.d(TAG, "Restart...");
        if (io_state.connection_state() != SuperTcpClient.ConnectionState.CONNECTED){
            Log.d(TAG,"It is not necessary to send the restart command because the device is no longer connected");
            ouput = true;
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
                ouput = true;
            } else {
                ouput = false;
            }

            if (!ouput) {
                Log.w(TAG, "Error while trying to RESTART! " + action());
            } else {
                try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
            }
        }
        return ouput;
    }

    private boolean prepare_raw(Host_WS host_ws, IO_Raw_Data io_raw) {
        boolean output;
        output = block_connect_raw(host_ws,io_raw);
        return output;
    }

    /**
     * Only waits if switchON reported a switch. If it returns false, the method fails immediately
     * without waiting.
     */
    private boolean block_connect_raw(Host_WS host_ws, IO_Raw_Data io_raw) {
        boolean ouput = false;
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
            ouput = io_raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED;

        }
        if (!ouput) {
            Log.w(TAG, "Error while trying to connect to raw data!");
        }
        return ouput;
    }

    private boolean block_send_configuration(IO_Raw_Data io_raw, ConfigurationLow conf) {
        boolean ouput;
        // envoyer la nouvelle configuration ! et flusher le graph Data
        Log.d(TAG, "Sending configuration... (" + conf.configuration_id() + ")");

        // A trigger mode change clears the graphs before sending, so data from the old mode is not
        // mixed with the new.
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
        ouput = io_raw.connection_state() == SuperTcpClient.ConnectionState.CONNECTED && action() == Action_t.None;


        if (!ouput) {
            Log.w(TAG, "Error while trying to send configuration!");
        }
        return ouput;
    }
    private boolean block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw) {
        return block_apply_configuration(io_state, io_raw, false);
    }

    /**
     * Applies low_to_write() against low_written(). Returns true without sending anything when the
     * two differ only by id and init is false. When init is true it always resends. Data is
     * ignored from the raw stream for the whole exchange and re-enabled at the end, whatever the
     * result.
     */
    private boolean block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw, boolean init) {
        boolean ouput = true;
        ConfigurationLow low_to_write_save = low_written();
        ConfigurationLow low_to_write = low_to_write();

        // A scope waiting for a single-shot trigger must have data enabled, otherwise the trigger
        // could never deliver samples. init forces it on as well.
        if (init || (state_scope() == Status_Scope_t.ScopeRunSingleWaitingForTrigger && !low_to_write.data_enable())) {
            low_to_write.set_data_enable(true);
            set_low_to_write(low_to_write);
            low_to_write = low_to_write();
        }

        // On init in AUTO mode the trigger type is forced to TRG_FORCE, so the first acquisition
        // does not depend on a trigger event.
        if (init && low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO) {
            low_to_write.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
            set_low_to_write(low_to_write);
            low_to_write = low_to_write();
        }


        // The comparison is against the saved copy of low_written(), taken before any of the edits
        // above, so enabling data or forcing the trigger counts as a change.
        if (!low_to_write_save.same_except_id(low_to_write) || init){

            // The id is derived from the last written configuration's id, not from the pending
            // one, so ids stay consecutive with what the device last accepted.
            low_to_write.next_configuration_id(low_to_write_save.configuration_id());
            // on met a jour le low to write avec l'id de la prochaine conf
            set_low_to_write(low_to_write);

            // le temps de mettre la bonne OTG, le polling doit ignorer les données
            io_raw.setIgnoreDataBeforeNewConfiguration(true);

            // Commandes OFFSET puis ADC_REF (ADC_REF n'est pas envoyée si OFFSET échoue)
            boolean otg_change = block_change_offset(io_state, low_to_write.offset())
                    && block_change_adc_ref(io_state, low_to_write.adc_ref());

            // If OFFSET or ADC_REF failed, SET CONF is not sent. The function returns false, and
            // the ignore flag is still cleared.
            if (otg_change) {

                if (init){// laisse un peu de temps à l'IOB pour appliquer les commandes set OFFSET et ADC_REF
                    try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}
                }

                // Commande SET CONF
                if (block_send_configuration(io_raw, low_to_write)){

                    // On init with AC coupling in NORMAL or SINGLE_SHOT mode, the status shows AC
                    // stabilization and the thread waits one second. Data stays ignored until the
                    // flag is cleared below.
                    if (init && low_to_write.analog_ac_dc() == ScopeEnums.Analog_AD_DC_t.AN_AC &&
                            (low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.NORMAL ||
                                    low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT)) {

                        change_scope_status(Status_Scope_t.ScopeRunWaitingACstabilization);
                        io_raw.setIgnoreDataBeforeNewConfiguration(true);
                        try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
                    }

                    // In SINGLE_SHOT mode with data disabled, a scope already in
                    // ScopeRunSingleTrigged keeps that status. Otherwise it goes back to waiting
                    // for a trigger.
                    if(low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.SINGLE_SHOT) {
                        if(low_to_write.data_enable())
                            change_scope_status(Status_Scope_t.ScopeRunSingleWaitingForTrigger);
                        else if (state_scope() != Status_Scope_t.ScopeRunSingleTrigged)
                            change_scope_status(Status_Scope_t.ScopeRunSingleWaitingForTrigger);


                    } else if (low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.NORMAL) {
                        // NORMAL mode resets to waiting-for-trigger only on init or on a change of
                        // trigger mode. This keeps the sample-received sub-states across other
                        // parameter edits.
                        if(init || (low_to_write.high().trigger_mode() != low_to_write_save.high().trigger_mode()))
                            change_scope_status(Status_Scope_t.ScopeRunNormalTriggerWaitingForTrigger);


                    } else if (low_to_write.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO) {
                        // AUTO status follows the trigger type. Any other trigger type leaves the
                        // status unchanged.
                        if (low_to_write.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL){
                            Log.v(TAG,"block_apply_configuration : ScopeRunAutoWithTrig");
                            change_scope_status(Status_Scope_t.ScopeRunAutoWithTrig);
                        } else if (low_to_write.trigger_type()  == ScopeEnums.Trigger_Type_t.TRG_FORCE){
                            Log.v(TAG,"block_apply_configuration : ScopeRunAutoWithoutTrig");
                            change_scope_status(Status_Scope_t.ScopeRunAutoWithoutTrig);
                        }
                    }

                }else{
                    ouput = false;
                }

            } else {
                ouput = false;
            }

            io_raw.setIgnoreDataBeforeNewConfiguration(false);
        }else{
            ouput = true;
        }
        return ouput;
    }

    /**
     * Sends the given configuration unconditionally, with no comparison and no status update. It
     * mutates the caller's object by assigning it the next id.
     */
    private boolean block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw, ConfigurationLow configurationLow, boolean init) {
        Log.v(TAG,"block_apply_configuration(IO_State_Data io_state, IO_Raw_Data io_raw, ConfigurationLow conf, boolean first), first : " + init);
        boolean ouput = true;
        ConfigurationLow low_to_write_save = low_written();
        // on met a jour la nouvelle conf a envoyer avec le bon id
        configurationLow.next_configuration_id(low_to_write_save.configuration_id());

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
                ouput = false;
            }
        } else {
            ouput = false;
        }
        io_raw.setIgnoreDataBeforeNewConfiguration(false);



        return ouput;
    }


    /**
     * Requests up to `number` SamplesFrames and waits until the action leaves
     * Raw_Get_SamplesFrame, the timeout in ms expires, the thread stops or the link drops. The
     * cast to int truncates values above Integer.MAX_VALUE.
     */
    private ArrayList<SamplesFrame> block_read_sample_frame(IO_State_Data io_state, long number,long timeout){
        ArrayList<SamplesFrame> listToReturn;
        // on renvoie la liste des SamplesFrame qui ont été reçu entièrement
        synchronized (this){
            // on ajoute le nombre de SamplesFrames demandé
            // on flush tout avant
            _nbMaxRaw = (int) number; // attention au tronquage !
            // The buffer is flushed under the lock before the action is set, so frames from an
            // earlier request cannot be counted toward this one.
            SamplesFrame.addAllAndClear(_rawData);
        }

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
        // listToReturn refers to the same list object as _rawData, and the flush just below
        // operates on that object.
        synchronized (this) {
            listToReturn = _rawData;
            // on flush le buffer
            SamplesFrame.addAllAndClear(_rawData);
        }
        Log.d(TAG,"Number of sampesFrame reading:"+listToReturn.size());
        return listToReturn;
    }
    /**
     * Same wait pattern as the sample read, but the result is copied into a new list before
     * _graphData is cleared, so the caller keeps the received items.
     */
    private ArrayList<GraphData> block_read_graph_data(IO_State_Data io_state, long givenNbMaxGraphData,long timeout){
        // on renvoie la liste des GraphData reçus
        synchronized (this){
            // on fixe le nombre de GraphData demandé
            _nbMaxGraph = (int) givenNbMaxGraphData; // on flush tout avant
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
    private int _nbMaxGraph;
    private int _nbMaxRaw;
    private short _vw;
    private short _vf;
    private FrameId _id;
    private ArrayList<GraphData> _graphData;
    private ArrayList<SamplesFrame> _rawData;

    public enum fpga_family_t{
        XC3S50AN_1M,
        XC3S50AN_2M,
        FPGA_NOT_DETECTED
    }
    /**
     * Up to date when the expected wifi version _vw is not greater than the version reported in
     * _id. For example, _vw = 3 against a reported 4 gives true.
     */
    private boolean is_WIFI_module_up_to_date() {
        boolean ouput;
        synchronized (this) {
            if (_vw <= _id.version_wifi()) {
                ouput = true;
            } else {
                ouput = false;
            }
        }
        Log.d(TAG, "Wifi module is up to date ? " + ouput);
        return ouput;
    }
    private boolean update_WIFI_module(IO_State_Data io_state) {
        Log.e(TAG, "update_WIFI_module pas implémenté");
        return false;
    }
    /**
     * After an update the reported version must equal _vw. The values 0 and 0xFF in _vw are also
     * accepted as done.
     */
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
        boolean ouput;
        synchronized (this) {
            if (_vf <= _id.version_normal_domain_fpga()) {
                ouput = true;
            } else {
                ouput = false;
            }
            // A reported FPGA version of 255 is always treated as not up to date, even when _vf <=
            // 255.
            if (_id.version_normal_domain_fpga() == (short) 255) {
                ouput = false;
            }
        }
        Log.d(TAG, "Fpga module is up to date ? " + ouput);
        return ouput;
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
}
