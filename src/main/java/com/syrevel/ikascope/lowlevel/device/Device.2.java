package com.syrevel.ikascope.lowlevel.device;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.io.State_data_cmd;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

import java.io.IOException;
import java.util.ArrayList;

public class Device extends SuperThread {
	
	// Possible status :
	public enum Status_t
	{
		Off,
		On,
		Setting, 
		Update,
		Scope,
		Calibrate, 
		BackgroundSearch, 
		Autoset
	}
	
	public enum Status_Scope_t
	{
		ScopeStop       		       (0x00000000),	
		ScopeDisable                   (0x00010000),
		ScopeDisableTemperatureTooHigh (0x00010001),
		ScopeRun 				       (0x01000000),
		ScopeRunNormalTrigger          (0x01010000),
		ScopeRunNormalTriggerWaitingForTrigger             (0x01010001),
		ScopeRunNormalTriggerSampleReceivedRecently        (0x01010002),
		ScopeRunNormalTriggerSampleNotReceivedRecently     (0x01010003),
		ScopeRunAutoWithTrig           (0x01000020),
		ScopeRunAutoWithoutTrig        (0x01000030),
		ScopeRunSingleWaitingForTrigger(0x01000040),
		ScopeRunSingleTrigged          (0x01000050),
		ScopeRunSingleWaitingForRearm  (0x01000060), 
		ScopeRunWaitingACstabilization (0x01000070);

		public int value;
		private Status_Scope_t(int v) {value = v;} 
	}
	

	private CountDownTimer  _normal_trigger_led_timer; 
	private Handler			_auto_mode_timer;
	private Host_WS         _host; 
	
	private FrameId _id; 
	private FrameVersion       _f_version; 
	private FrameState         _f_state; 	
	private FrameWifiInfo      _wifi_info; 
	private short _fav_ap_channel;
	
	private Calibration _calib_read; 
	private long _interval_ms; 

	// Raw data
	private int  _nbMaxRaw;
	private int  _nbMaxGraph;
	
	private ArrayList<SamplesFrame> _rawData;
	private ArrayList<GraphData>    _graphData;
	
	
	//*******************************************************
	// 
	// 								Slots
	// 
	//*******************************************************
	
	private class AutoModeRun implements Runnable { 
		
		Handler _handler; 
		AutoModeRun(Handler h) { this._handler = h; }
		@Override
	    public void run() { 
			// Only the most recently created timer keeps running
			if (_handler != _auto_mode_timer)
				return; 
			onAutoModeTimeout(); 
			// Reposting after the timeout keeps the check periodic until the handler is replaced
			// or cleared.
			_handler.postDelayed(this, _interval_ms);
	    }
	}
	
	private void onIkascope_Searching(long currAPIndex, long totalAP)
	{
		// Progress is only reported while the update is in its wifi search step; calls at any
		// other time are dropped.
		if (state() == Status_t.Update && state_update() == Status_Update_t.Status_Up_Wifi_Search)
		{
			Log.d(TAG, "Search Ikascope "+currAPIndex+"/"+totalAP);
			short p = -1; 
			if (totalAP > 0)
			{  
				// Percentage of access points scanned, clamped to 100; e.g. 3 of 12 gives 25. When
				// totalAP is 0 or less the progress stays -1, so no division by zero happens.
				p = (short) (currAPIndex > 0 ? (currAPIndex*100)/totalAP : 0); 
				if (p > 100)
					p = 100;
			}
			change_updating_status(Status_Update_t.Status_Up_Wifi_Search, p);
		}
	}
	
	
	
	@SuppressWarnings("unused")
	private void onState_FamilyAndFrameVersion(FrameVersion f_version)
	{
		synchronized (this) {
			_f_version = f_version;
		}
		if (action() == Action_t.State_Frame_Version)
			setAction(Action_t.None); 
	}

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
	private void onState_PowerSupply(SocketStateData.FpgaPowerSupply_t tmp) 
	{
		Log.d(TAG, "Signal power supply changed : "+tmp);
		
		switch(tmp)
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

	private void onState_Domain(SocketStateData.FpgaDomain_t tmp)
	{
		Log.d(TAG, "Signal domain changed : "+tmp);

		switch(tmp)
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
	private void onState_ProbeTip(boolean tmp)
	{
		Log.d(TAG, "Signal Probe type : "+(tmp ? "Pushed" : "Released"));
		probeTipChanged(tmp);
	}

	// FrameState 
	private void onState_FrameState(FrameState tmp)
	{
		boolean notify = true; 
		synchronized (this) {
			// Notify when the state differs from the previous one or the first state arrives; a
			// null arriving after a non-null state is stored without notifying.
			if (tmp != null && _f_state != null)
				notify = !tmp.equals(_f_state);
			else if (_f_state != null)
				notify = false; 
			_f_state = tmp;
		}
		if (notify)
			stateChanged(tmp);
	}

	private void onState_WifiInfo(FrameWifiInfo wfi)
	{
		// Set _wifi_info
		synchronized (this) {
			_wifi_info = wfi;
		}
		if (action() == Action_t.State_Dump_Wifi_Info)
			setAction(Action_t.None);
		
		wifiInfoChanged(wfi);
	}

	private void onState_WifiScanInfo(ArrayList<String> wfScanInfo)
	{
		wifiScanInfoChanged(wfScanInfo);
		
		if (action() == Action_t.State_Dump_Wifi_Scan_Info)
			setAction(Action_t.None);
	}

	private void onState_FavAPChannel(short channel)
	{
		synchronized (this) {
			_fav_ap_channel = channel;
		}
		if (action() == Action_t.State_Get_Fav_AP_Channel)
			setAction(Action_t.None);
		
		favoriteAPChannelChanged(channel);
	}
	
	// Scroll state
	private void onState_ScrollState(SocketStateData.ScrollState_t tmp)
	{
		switch (tmp)
		{
		case Nothing: Log.d(TAG, "SIGNAL SCROLL STATE: Nothing"); break;
		case Scroll_Up: Log.d(TAG, "SIGNAL SCROLL STATE: Scroll up"); break;
		case Scroll_Down: Log.d(TAG, "SIGNAL SCROLL STATE: Scroll down"); break;
		case Click: Log.d(TAG, "SIGNAL SCROLL STATE: Click"); break;
		}
	}

	// Suicide
	private void onState_Suicide(SocketStateData.SuicideReason_t tmp)
	{
		// The reason is passed on before the log lines, so listeners hear about it regardless of
		// the switch.
		suicide(tmp); 
		switch (tmp)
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
			synchronized (this) {
				// Loading under the object lock keeps readers of _calib_read from seeing a
				// half-loaded calibration. A load error is only printed, and the pending action is
				// still cleared below.
				_calib_read.load(mem1);
			}
		} catch (IOException e) 
		{
			e.printStackTrace();			
		}
		
		if (action() == Action_t.Parameters_Memory_Get)
			setAction(Action_t.None);
		else Log.e(TAG, "onState_ParametersMemory "+action().toString());
	}

	private void onState_Offset(int offset)
	{
		if (action() == Action_t.State_Change_Offset)
		{ setAction(Action_t.None); }
	}

	private void onState_AdcRef(short adc_ref)
	{
		if (action() == Action_t.State_Change_AdcRef)
			setAction(Action_t.None);
	}

	/**
	 * Each case only clears the pending action when the acknowledged command matches it, so a
	 * reply to some other command leaves the action waiting. On failure the action becomes
	 * NotWrite instead of None.
	 */
	private void onState_Write(State_data_cmd.Cmd_W_t res, boolean status)
	{
		if (status)
		{
			// Read-type actions are absent here because they complete when their data arrives in
			// the matching onState_ handler, not on the write acknowledgement.
			switch (action())
			{
			case State_Prob_Tip_Enable:
			case State_Prob_Tip_Disable:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Switch_Probetip)
					setAction(Action_t.None); 
				break; 
			case State_Change_Wifi_Led:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Change_Wifi_Led_State)
					setAction(Action_t.None); 
				break; 
			case State_Add_Wifi:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Wifi)
					setAction(Action_t.None); 
				break; 
			case State_Remove_Wifi:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Remove_Wifi)
					setAction(Action_t.None); 
				break; 
			case State_Change_Wifi_Priority:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Wifi_Priority)
					setAction(Action_t.None); 
				break; 
			case State_Reset_and_restart:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Reset)
					setAction(Action_t.None); 
				break; 
			case State_Restart:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Restart)
					setAction(Action_t.None); 
				break; 
			case Server_OpenClose:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Open_Close_Servers)
					setAction(Action_t.None); 
				break; 
			case Set_Watchdog:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Set_Watchdog_Delay)
					setAction(Action_t.None); 
				break; 
			case Parameters_memory_Set:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Byte_Param_Mem)
					setAction(Action_t.None); 
				break;
			case State_Change_Fav_AP_Channel:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Change_AP_channel)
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
				if (res == State_data_cmd.Cmd_W_t.Cmd_Frames_Version)
					setAction(Action_t.NotWrite);
				break;
			case State_Frame_ID:
				if (res == State_data_cmd.Cmd_W_t.Cmd_ID)
					setAction(Action_t.NotWrite);
				break;
			case State_Prob_Tip_Enable:
			case State_Prob_Tip_Disable:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Switch_Probetip)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_Offset:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Change_Offset)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_AdcRef:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Change_Adc_Ref)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_Wifi_Led:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Change_Wifi_Led_State)
					setAction(Action_t.NotWrite); 
				break;
			case State_Add_Wifi:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Wifi)
					setAction(Action_t.NotWrite); 
				break;
			case State_Remove_Wifi:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Remove_Wifi)
					setAction(Action_t.NotWrite); 
				break;
			case State_Change_Wifi_Priority:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Wifi_Priority)
					setAction(Action_t.NotWrite); 
				break;
			case State_Dump_Wifi_Info:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Info)
					setAction(Action_t.NotWrite); 
				break;
			case State_Reset_and_restart:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Reset)
					setAction(Action_t.NotWrite); 
				break;
			case State_Restart:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Restart)
					setAction(Action_t.NotWrite); 
				break;
			case Server_OpenClose:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Open_Close_Servers)
					setAction(Action_t.NotWrite); 
				break;
			case Fpga_Power_ON:
			case Fpga_Power_OFF:
				if (res == State_data_cmd.Cmd_W_t.Cmd_FPGA_Power_Supply)
					setAction(Action_t.NotWrite); 
				break;
			case Fpga_Normal_Domain:
			case Fpga_Boot_Domain:
				if (res == State_data_cmd.Cmd_W_t.Cmd_FPGA_Domain)
					setAction(Action_t.NotWrite); 
				break;
			case Set_Watchdog:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Set_Watchdog_Delay)
					setAction(Action_t.NotWrite); 
				break;
			case Parameters_Memory_Get:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Dump_Param_Mem)
					setAction(Action_t.NotWrite); 
				break;
			case Parameters_memory_Set:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Byte_Param_Mem)
					setAction(Action_t.NotWrite); 
				
				break;
			case State_Change_Fav_AP_Channel:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Change_AP_channel)
					setAction(Action_t.NotWrite); 
				break;
			case State_Dump_Wifi_Scan_Info:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Dump_Wifi_Scan_Info)
					setAction(Action_t.NotWrite); 
				break;
			case State_Get_Fav_AP_Channel:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Get_Fav_AP_channel)
					setAction(Action_t.NotWrite); 
				break;
			// No break before default; falling through is harmless because default only breaks.
			case State_Shutdown:
				if (res == State_data_cmd.Cmd_W_t.Cmd_Shutdown)
					setAction(Action_t.NotWrite);
			default : break; 
			}
		}
	}

	private void onRaw_ConfigurationSent(ConfigurationLow low)
	{		
		Log.e(TAG, "SENT "+low.data_enable()+" "+(int) low.configuration_id());
		set_low_written(low);
		
		if (low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && 
				low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL)
		{
			// A new Handler per start means only the newest runnable passes the identity check in
			// AutoModeRun; earlier ones die on their next tick.
			_auto_mode_timer = new Handler(); 
			_auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
		}
		
		
		if (action() == Action_t.Raw_Set_Conf)
			setAction(Action_t.None);
	}

	private void onRaw_SampleFrameReceived(SamplesFrame frame, ConfigurationLow low)
	{
		
		sampleFrameReceived(frame, low);

		// Every received frame replaces the timer, so the older AutoModeRun finds its handler no
		// longer current and stops; the force switch only fires after _interval_ms without a new
		// frame.
		_auto_mode_timer = new Handler(); 
		_auto_mode_timer.postDelayed(new AutoModeRun(_auto_mode_timer), _interval_ms);
		
		if (action() == Action_t.Raw_Get_SamplesFrame)
		{
			boolean done = false;  
			synchronized(this)
			{
				// Frames are collected only while a Raw_Get_SamplesFrame action is pending; the
				// action completes once _nbMaxRaw frames are held. The list is never cleared here.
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
		graphDataReceived(b);
		
		// ScopeRunNormalTrigger is used as a mask: any status whose bits include 0x01010000 (the
		// three NormalTrigger sub-states) passes, so e.g. 0x01010001 & 0x01010000 == 0x01010000,
		// while ScopeRunAutoWithTrig (0x01000020) does not.
		if ( (state_scope().value  & Status_Scope_t.ScopeRunNormalTrigger.value ) == Status_Scope_t.ScopeRunNormalTrigger.value )
		{
    		change_scope_status(Status_Scope_t.ScopeRunNormalTriggerSampleReceivedRecently);
    		// Each graph restarts the countdown; when it runs out, onNormalTriggerLedTimeout marks
    		// samples as not received recently.
    		_normal_trigger_led_timer.start();
		}
		
		if (action() == Action_t.Raw_Get_GraphData)
		{
			boolean done = false;  
			synchronized(this)
			{
				// Same collection rule as raw frames, bounded by _nbMaxGraph; the bundle is
				// expected to carry the GraphData under the "graph" key.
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
		// Trigger events outside scope mode are ignored, so low_written() is only read while a
		// configuration is in use.
		if (state() != Status_t.Scope)
			return; 
		ConfigurationLow low = low_written(); 
		if (low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && 
				low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_FORCE)
		{
			// Undoes the forced trigger set by onAutoModeTimeout once a real trigger is seen,
			// returning AUTO mode to normal triggering.
			low.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_NORMAL);
			set_low_to_write(low);
			Log.d(TAG, "Trig detected, switching to normal mode");
		} // Trig occurence received for single shot is not handled here.
	}

	private void onNormalTriggerLedTimeout()
	{
		if ((state_scope().value & Status_Scope_t.ScopeRunNormalTrigger.value) 
				== Status_Scope_t.ScopeRunNormalTrigger.value)
		{
			Log.d(TAG, "AAonNormalTriggerLedTimeout change to ScopeRunNormalTriggerSampleNotReceivedRecently");
    		change_scope_status(Status_Scope_t.ScopeRunNormalTriggerSampleNotReceivedRecently);
		}
	}
	
	private void onAutoModeTimeout() 
	{
		// Any status whose value contains the 0x01000000 bit counts as running; ScopeStop (0) and
		// the ScopeDisable values (0x0001xxxx) fail this test and end the auto mode loop.
		if (state() != Status_t.Scope || (state_scope().value & Status_Scope_t.ScopeRun.value) != Status_Scope_t.ScopeRun.value)
		{
			// Not running in scope mode anymore: stop the auto mode timer
			_auto_mode_timer = null;  
			return; 
		}
		
		ConfigurationLow low = low_written(); 
		if (low.high().trigger_mode() == ConfigurationHigh.TriggerMode_t.AUTO && 
				low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL)
		{
			// In AUTO mode, no frame within _interval_ms switches the trigger to forced so the
			// display keeps updating; onRaw_trigReceived switches it back to TRG_NORMAL when a
			// real trigger arrives.
			low.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
			set_low_to_write(low);
			Log.d(TAG, "Trig detected, switching to force mode "+_interval_ms);
		} // Trig occurence received for single shot is not handled here.
	}

	private void onRaw_singleShotTrigReceived()
	{
		ConfigurationLow low = low_written(); 
		// A single shot disables data after its trigger so no further frames arrive until it is
		// re-armed.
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
		return new Runnable()
		{

			@Override
			public void run()
			{ 
				Log.e("Thread", TAG+" "+ thread.getId());
				Host_WS h; 
				// Inside the anonymous Runnable, this is the Runnable itself, not the Device, so
				// this lock does not exclude the synchronized (this) blocks of Device.
				synchronized (this) {
					h = _host;
				}
				change_state(Status_t.On);
				// Scope mode runs only if background search succeeds; _host is read again because
				// the search may have replaced it.
				if (background_search_mode(h))
				{
					synchronized (this) {
						h = _host;
					}
				    scope_mode(h);
				} 
				// The thread reports Off and finished() on every path, whether or not scope mode
				// ran.
				change_state(Status_t.Off);
				Log.e(TAG, "myRun : "+state()+" Thread : "+Thread.currentThread().getId());
				finished();
			}
			
		};
	}

	
	
}
