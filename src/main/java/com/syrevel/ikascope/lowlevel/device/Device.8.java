package com.syrevel.ikascope.lowlevel.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameWifiInfo;
import com.syrevel.ikascope.lowlevel.io.State_data_cmd;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.SamplesFrame;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import java.util.ArrayList;

public class Device extends SuperThread {
	private DeviceMonitor		dev_mon;

	private FrameState _f_state;
	
	private Handler _auto_mode_timer;
	private long _interval_ms;

	private Action_t _action;
	private Status_t _status;
	private Status_Setting_t _setting_state;
	private Status_Search_t _search_state;
	private Status_Autoset_t _autoset_state;
	private Status_Scope_t _scope_state;
	private Status_Update_t _update_state;
	private Status_Calib_t _calibrate_state;
	private Error_Calib_t _calibrate_error;
	private Error_Update_t _update_error;
	private short _progress;

	private Calibration	_calib_read;
	private ConfigurationLow	_low_written;
	private ConfigurationLow	_low_to_write;
	
	
	private class AutoModeRun implements Runnable {
		Handler	_handler;
		AutoModeRun(Handler h) {
			_handler = h;
		}
		public void run() {
			// A timer is stopped by replacing _auto_mode_timer: the old runnable then fails this
			// identity check and does not post itself again, so its chain of posts ends after at
			// most one more run.
			if (_handler == _auto_mode_timer) {					// stop timer if changed
				onAutoModeTimeout();
				// The next run is posted only after onAutoModeTimeout returns, so runs never
				// overlap and the real period is _interval_ms plus the time the callback takes.
				_handler.postDelayed(this, _interval_ms);
			}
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
	/**
	 * The high bits select the phase (0x100 offset, 0x200 gain, 0x400 full scale). The low bits
	 * give the step: 1 idle, 2 progress, 3 done.
	 */
	public enum Status_Calib_t {
		Status_Calib_NONE					(0x000),
		Status_Calib_OFFSET					(0x100),
		Status_Calib_OFFSET_IDLE			(0x101),
		Status_Calib_OFFSET_PROGRESS		(0x102),
		Status_Calib_OFFSET_DONE			(0x103),
		Status_Calib_GAIN					(0x200),
		Status_Calib_GAIN_IDLE				(0x201),
		Status_Calib_GAIN_PROGRESS			(0x202),
		Status_Calib_GAIN_DONE				(0x203),
		Status_Calib_FS						(0x400),
		Status_Calib_FS_IDLE				(0x401),
		Status_Calib_FS_PROGRESS			(0x402),
		Status_Calib_FS_DONE				(0x403);


		int value;

		Status_Calib_t(int v) {
			value = v;
		}
	}

	/**
	 * This holds a pending settings request. By default it is waiting, has an empty command list,
	 * and closes after the settings are applied.
	 */
	private class SettingsData {
		boolean	_waiting;
		ArrayList<State_data_cmd> _cmdl;
		boolean	_close_after_set;

		SettingsData(boolean waiting, ArrayList<State_data_cmd> l, boolean close_after_set) {
			_waiting = waiting;
			_cmdl = l;
			_close_after_set = close_after_set;
		}
		SettingsData(boolean waiting, ArrayList<State_data_cmd> l) {
			this(waiting, l, true);
		}
		SettingsData(boolean waiting) {
			this(waiting, new ArrayList<State_data_cmd>());
		}
		SettingsData() {
			this(true, new ArrayList<State_data_cmd>());
		}
		/**
		 * The command list is copied into a new ArrayList. Later changes to d's list do not affect
		 * this object, though the State_data_cmd elements themselves are shared.
		 */
		void set(SettingsData d) {
			_waiting = d._waiting;
			_cmdl = new ArrayList<State_data_cmd>();
			_cmdl.addAll(d._cmdl);
			_close_after_set = d._close_after_set;
		}		
	}

	public enum ClosingMode_t {
		Close_and_shutdow,
		Close_and_restart,
		Close_and_free_device_from_wifi,
		Close_and_free_device
	}

	public enum fpga_family_t {
		XC3S50AN_1M,
		XC3S50AN_2M,
		FPGA_NOT_DETECTED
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

	/**
	 * The top byte is 0x01 once the device can take commands. The next byte selects the family:
	 * 0x01 read, 0x02 write, 0x04 waiting. The low bits select the item within that family.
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

	public enum Status_Search_t {
		In_search,
		Find_but_not_ready_to_be_used,
		Find_and_ready_to_be_used,
		Not_found
	}

	/**
	 * Values below 0x100 are stopped outcomes. 0x100 and above are running sub-states.
	 */
	public enum Status_Autoset_t {
		AutosetStop						(0x00000000),
		AutosetStopWithTrigWorked		(0x00000001),
		AutosetStopWithoutTrigWorked		(0x00000002),
		AutosetStopWithTrigError			(0x00000003),
		AutosetStopWithoutTrigError		(0x00000004),

		AutosetRun						(0x00000100),
		AutosetRunWaitingForProbePushed	(0x00000101),
		AutosetRunAlgo					(0x00000102);

		int value;
		Status_Autoset_t(int v) {
			value = v;
		}
	}

	public enum Error_Update_t {
		Error_Up_NoError			(0x0000),
		Error_Up_Wifi				(0x0100),
		Error_Up_Wifi_Connection	(0x0101),
		Error_Up_Wifi_Timeout		(0x0102),
		Error_Up_Wifi_Erase			(0x0103),
		Error_Up_Wifi_Write			(0x0104),
		Error_Up_Wifi_Read			(0x0105),
		Error_Up_Wifi_Match			(0x0106),
		Error_Up_Wifi_Apply			(0x0107),
		Error_Up_Fpga				(0x0200),
		Error_Up_Fpga_Connection	(0x0201),
		Error_Up_Fpga_Timeout		(0x0202),
		Error_Up_Fpga_Write			(0x0203),
		Error_Up_Fpga_StartUpdate	(0x0204),
		Error_Up_Fpga_WritePage		(0x0205),
		Error_Up_Fpga_GetFamily		(0x0206);

		int value;

		Error_Update_t(int v) {
			value = v;
		}
	}

	/**
	 * 0x01xx are Wifi update steps and 0x02xx are FPGA update steps. Error_Update_t uses the same
	 * split.
	 */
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

	/**
	 * 0x01000000 and above are running modes, 0x0001xxxx are disabled modes, and 0 is stopped.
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

	public enum Update_t {
		Up_to_date,
		Up_Done,
		Up_Failed
	}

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

		/**
		 * Unlisted constants fall through to the default text.
		 */
		@Override
		public String toString() {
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
		 * An out-of-range index maps to SIGNAL_NOT_FOUND instead of throwing.
		 */
		public static Signal get(int i) {
			if (i < 0 || i >= values().length) return SIGNAL_NOT_FOUND;
			return values()[i];
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Only the ordinal is written to the parcel. Reordering or inserting constants changes
		 * which signal a parcelled int decodes to on the reading side.
		 */
		@Override
		public void writeToParcel(Parcel p, int arg1) {
			p.writeInt(ordinal());
		}

		public static final Parcelable.Creator<Signal> CREATOR = new Parcelable.Creator<Signal>() {
			public Signal createFromParcel(Parcel source) {
				// This decodes the ordinal written by writeToParcel, using the same constant
				// order.
				return values()[source.readInt()];
			}
			public Signal[] newArray(int size) {
				return new Signal[size];
			}
		};
	}


	 private Action_t action() {
	 	synchronized(this) {
			return _action;
		}
	}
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
	 * The same pattern is used by every change_* method. The state is compared and stored under
	 * the lock, and report() runs only after the lock is released, so listeners are never called
	 * while the monitor is held. Setting a state to its current value emits nothing.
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
	 * Each Wifi update phase is mapped onto one third of an overall 0..100 bar. The incoming p is
	 * taken as 0..100 within its phase. Erase gives 0..33, Write gives 33..66, Read gives 66..99
	 * and Apply always gives 100. For p = 50: Erase gives (short)16.5 = 16, Write gives
	 * (short)49.5 = 49, and Read gives Math.round(82.5) = 83. Other states store p unchanged.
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
			// A report is emitted when the state, the progress or the error changes. A
			// progress-only change therefore still notifies listeners.
			changed = ((_update_state != s) || (_progress != p) || (_update_error != e)) ? true : false;
			_update_state = s;
			// _progress is shared with the calibration and change_progress paths. Whichever path
			// writes last sets the value reported.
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
	 * The compare and the assignment happen under the same lock, so concurrent callers cannot both
	 * see "unchanged" and lose a report. The report itself is emitted outside the lock.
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
	 * Returns a copy filled under the lock, so callers can read or change it without racing
	 * updates to _calib_read.
	 */
	private Calibration calibration() {
		Calibration c = new Calibration();
		synchronized(this) {
			c.set(_calib_read);
		}
		return c;
	}

	/**
	 * The object is copied into the existing field instead of keeping a reference to l. Changes
	 * the caller makes to l afterwards are not seen here.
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
	 * Like low_written, this returns a fresh copy taken under the lock.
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
	 * This carries no payload. Receivers are expected to read the current states through this
	 * object.
	 */
	private void report() {
		Bundle d = new Bundle();
		d.putParcelable("signal", Signal.REPORT);
		emit(d);
	}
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
		d.putParcelable("search_state", s);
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
	 * The caller's bundle is reused. Any existing "signal" entry is replaced so receivers see
	 * GRAPH_DATA_RECEIVED.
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
	 * The monitor is stopped and the handler detached before the thread itself stops. Nulling
	 * dev_mon makes a repeated stop() skip this block.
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
