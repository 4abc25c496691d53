package com.syrevel.ikascope.lowlevel.device;
import android.util.Log;

import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.helper.TimeHelper.ElapsedTimer;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh.Coupling_t;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh.TriggerMode_t;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh.TriggerOption_t;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.ListSampleFrame;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums.Trigger_Type_t;
import com.syrevel.ikascope.lowlevel.scope.TimeBases.TimeBase_t;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;
import com.syrevel.ikascope.lowlevel.socket.SocketStateData.FpgaPowerSupply_t;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

public class Device extends SuperThread
{


	public enum Status_t
	{ 		
		Off, 	//--> Mise sous tension en cours
		On,		//--> En attente d'un ordre de l'utilisateur (inactif)
		Setting, //--> En attente de connexion (mise en place de la connexion) 
		Update, //--> Mise à jour du FPGA en cours
		Scope,	//--> Exécution du scope en cours (oscillo actif)	
		Calibrate,
		BackgroundSearch,
		Autoset,
	};
	
	public enum Error_Calib_t
	{
		Error_Calib_NOERROR,
		Error_Calib_NO_ANSWER,   // Pas de reponse de la carte pendant le calib
		Error_Calib_PROBE_PUSHED,
		Error_Calib_SIGNAL_DTC,
		Error_Calib_VOLTAGE_WRONG,
		Error_Calib_GAIN_ERROR
	};
	
	public enum Status_Autoset_t
	{
		AutosetStop(0),
		AutosetStopWithTrigWorked(1),
		AutosetStopWithoutTrigWorked(2),
		AutosetStopWithTrigError(3),
		AutosetStopWithoutTrigError(4),
		AutosetRun(0x0100),
		AutosetRunWaitingForProbePushed(0x0101),
		AutosetRunAlgo(0x0102);
		
		int value; 
		Status_Autoset_t(int v) { value = v;}
	}
	
	public enum Status_Calib_t
	{
		Status_Calib_NONE(0x00),
		Status_Calib_OFFSET(0x0100),
		Status_Calib_OFFSET_IDLE(0x0101),
		Status_Calib_OFFSET_PROGRESS(0x0102),
		Status_Calib_OFFSET_DONE(0x0103),
	    Status_Calib_GAIN(0x0200),   
		Status_Calib_GAIN_IDLE(0x0201),
		Status_Calib_GAIN_PROGRESS(0x0202),
		Status_Calib_GAIN_DONE(0x0203),
		Status_Calib_FS(0x0400),
		Status_Calib_FS_IDLE(0x0401),
		Status_Calib_FS_PROGRESS(0x0402),
		Status_Calib_FS_DONE(0x0403);
	
		int value; 
		Status_Calib_t(int v) { value = v;}
	}

	public enum Status_Scope_t
	{
		ScopeStop(0x0000),
		ScopeDisable(0x010000),
		ScopeDisableTemperatureTooHigh(0x010001),
		ScopeRun(0x1000000),
		ScopeRunNormalTrigger(0x01010000),
		ScopeRunNormalTriggerWaitingForTrigger(0x01010001),
		ScopeRunNormalTriggerSampleReceivedRecently(0x01010002), //Echantillon reçu dans la dernière seconde
		ScopeRunNormalTriggerSampleNotReceivedRecently(0x01010003), //Echantillon non reçu dans la dernière seconde
		ScopeRunAutoWithTrig(0x01000020),
		ScopeRunAutoWithoutTrig(0x01000030),
		ScopeRunSingleWaitingForTrigger(0x01000040),
		ScopeRunSingleTrigged(0x01000050),
		ScopeRunSingleWaitingForRearm(0x01000060),
		ScopeRunWaitingACstabilization(0x01000070);
		
		
		public int value;
		Status_Scope_t(int value_input) {value = value_input; }
	}
	
	// ------------------------------------------------------------------
	//
	// Gestion du scope
	//
	// ------------------------------------------------------------------
	//
	private boolean _auto_calibrate_offset = false;
	private boolean _auto_calibrate_gain = false;
	private boolean _auto_calibrate_fs = false;

	/**
	 * Every read and write of this flag must be inside synchronized(this), because another thread
	 * sets or cancels it.
	 */
	private boolean _auto_set ; //Attention, penser à toujours faire un synchronized dessus 

	
	private void scope_auto_calibration(IO_State_Data data,IO_Raw_Data raw_data)
	{
		boolean calibrate_offset;
		boolean calibrate_gain;
		boolean calibrate_fs;
		
		// The three requests are read and cleared atomically, so a request set during a run is
		// kept for the next call rather than lost.
		synchronized(this)
		{
			calibrate_offset=_auto_calibrate_offset;
			calibrate_gain=_auto_calibrate_gain;
			calibrate_fs=_auto_calibrate_fs;
			_auto_calibrate_offset=false;
			_auto_calibrate_gain=false;
			_auto_calibrate_fs=false;
		}

		// With no request pending, nothing changes state and the FPGA is not power-cycled.
		if(!calibrate_offset && !calibrate_gain && !calibrate_fs) return;

		//Algorithme de calib offset : pour chaque voltbase, regle l'offset pour que le signal soit a 0V
		change_state(Status_t.Calibrate);
		boolean action_result=true; //true si ok
		if(calibrate_offset)
		{
			change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,0);

			ElapsedTimer timer = TimeHelper.newElapsedTimer();
			timer.start();

			// The FPGA is power-cycled off then on, and its domain is enabled, before measuring.
			// Any failure reports NO_ANSWER and skips the sweep.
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
					// The 200 ms pause lets the board settle after power-up before the first
					// configuration. An interrupt only prints the stack trace and goes on.
					Thread.sleep(200);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				//Instanciation des variables utiles
				int correction;
				double correction_double;
				double error;
				ConfigurationHigh calibration_configuration=new ConfigurationHigh();
				calibration_configuration.set_coupling(Coupling_t.AC);
				calibration_configuration.set_offset_horizontal(0.0);
				calibration_configuration.set_offset_vertical(0.0);
				calibration_configuration.set_timebase(TimeBase_t.US500);
				calibration_configuration.set_trigger_level(0.0);
				calibration_configuration.set_trigger_mode(TriggerMode_t.AUTO);
				calibration_configuration.set_trigger_option(TriggerOption_t.RISING);

				Calibration c=calibration();

				//Reset des valeurs d'offset en mémoire
				for(int i=0;i<4;i++)
					for(int j=0;j<VoltBases.instance().count();j++)
						c.set_offset(i,j,(short)0);

				ConfigurationLow low=new ConfigurationLow(new ConfigurationHigh(),calibration());
				boolean unused_flag=true;

				//Nested loops sur les timebases et les voltbases
				//calibration des offset sur toutes ces variables
				for(int time=0;time<5 && action_result;time++)
				{
					switch(time)
					{
					case 0: calibration_configuration.set_timebase(TimeBase_t.NS500); break;
					case 1: calibration_configuration.set_timebase(TimeBase_t.US1); break;
					case 2: calibration_configuration.set_timebase(TimeBase_t.US2); break;
					case 3: calibration_configuration.set_timebase(TimeBase_t.US5); break;
					case 4: calibration_configuration.set_timebase(TimeBase_t.US10); break;
					}
					voltbase_loop:
					for(int volt=0;volt<VoltBases.instance().count() && action_result;volt++)
					{
						Log.d(TAG,"\n\nCALIB current volt = "+volt+", current time group = "+time);
						//Changement input voltbase
						calibration_configuration.set_voltbase(VoltBases.VoltBase_t.get(volt));
						
						// Initialisation de base
						low.fromHigh(calibration_configuration, c);
						low.set_data_enable(true);
						low.set_trigger_type(Trigger_Type_t.TRG_FORCE);
						
						// Mise en place de la config dans la carte
						action_result= block_apply_configuration(data,raw_data,low,unused_flag);
						unused_flag=false;
						if(action_result) //envoi config ok
						{
							// Boucle de calibration
							int stable_counter;
							int flat_counter;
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
										// Progress is the index of the current (timebase group,
										// voltbase) pair over the last index. For example, with 10
										// voltbases at time 2 and volt 3, it is (10*2+3)*100/49 =
										// 46 %.
										change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(5*VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_NO_ANSWER);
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
									change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(5*VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_SIGNAL_DTC);
								}


								// 127.5 is the mid-scale of an 8-bit sample (0..255), so an error
								// of 0 means the signal sits exactly at 0 V.
								error = l.mean() - 127.5;
								Log.d(TAG,"CALIB : error ="+error);
								Log.d(TAG, "CALIB : gain =" + VoltBases.instance().gain_amplifier(calibration_configuration.voltbase()) );

								// The raw mean error is measured in ADC quantums of 1/255 of the
								// full-scale reference. It is converted to volts at the ADC,
								// divided by the amplifier gain times 5, then scaled to a 16-bit
								// DAC step over the ADC reference voltage. The sign is inverted so
								// that a mean above mid-scale lowers the offset.
								correction_double = 65535 * (- error * VoltBases.instance().adc_vref_full_scale(calibration_configuration.voltbase()) / 255) / (VoltBases.instance().gain_amplifier(calibration_configuration.voltbase()) * 5) / VoltBases.instance().adc_ref_voltage_ref();
								correction = (int) correction_double;
								Log.d(TAG,"CALIB : correction_double ="+correction_double);
								Log.d(TAG,"CALIB : correction ="+correction);

									// The offset table is indexed by timebase group (0..4) and
									// voltbase. The correction accumulates on the previous value,
									// and the sum is truncated to short.
									c.set_offset(time, volt, (short) (c.offset(time, volt)+correction) );
									low.fromHigh(calibration_configuration, c);

									//Mise en place de la config dans la carte
									if (action_result)
										action_result = block_apply_configuration(data, raw_data, low, false);
							} while ((Math.abs(error) > 0.05) && (Math.abs(correction) >= 4) && (action_result));
						
							// Ok, on a réussi !
							if (action_result)
								change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(5*VoltBases.instance().count()-1));
						}
						else
						{
							change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,(VoltBases.instance().count()*time+volt)*100/(5*VoltBases.instance().count()-1),Error_Calib_t.Error_Calib_NO_ANSWER);
							break voltbase_loop;
						}
					}
				}
				
				if(action_result)
				{
					// On applique les valeurs sur l'oscilloscope
					set_calibration(c);
				}
				
				
			}
			else
				change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_PROGRESS,0,Error_Calib_t.Error_Calib_NO_ANSWER);

			Log.d(TAG,"CALIB : time elapsed :"+timer.elapsed());
			
			if(action_result)
				change_calibrating_status(Status_Calib_t.Status_Calib_OFFSET_DONE,100);
			
		}

		if(calibrate_gain)
		{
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
				// Every voltbase gain restarts from 0.8 before the loop, so the result does not
				// depend on the previous calibration.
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
						if (!action_result)
							break;
						//Mise en place de la config dans la carte
						action_result = block_apply_configuration(data, raw_data, low, false);
						change_calibrating_status(Status_Calib_t.Status_Calib_GAIN_PROGRESS,100*volt/(VoltBases.instance().count()-1));

					}while((Math.abs(error) > 0.2)&&(action_result));

				}
				if(action_result)
				{
					// On applique les valeurs sur l'oscilloscope
					set_calibration(c); 
				}

			}
		}


		if(calibrate_fs)
		{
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
					// The target is 3/4 of the positive half-scale, in volts: 3 * full_scale / 2 /
					// 4. With a 10 V full scale, that is 3.75 V.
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

						// Within 0.8 quantum, the loop exits before the reference is touched or
						// the configuration resent.
						if(Math.abs(error)<=0.8) //Si on atteint l'erreur voulue, on sort
							break;
						Log.d(TAG,"CNT "+stability_counter);
						Log.d(TAG, "measured =" + mean + "qt");
						Log.d(TAG, "wanted =" + wanted + "qt");
						Log.d(TAG, "previous dac =" + ((int)c.adc_ref(volt)) );
						Log.d(TAG, "error =" + error);
						// The update is a proportional term (error/4) plus an integral term (sum
						// of errors/10), both rounded. Math.round returns long, so the integer
						// division happens before the cast to short.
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
		change_scope_status(Status_Scope_t.ScopeStop);
		change_state(Status_t.Scope);
	}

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
		if(isRunning() && auto_set)
		{
			change_status_autoset(Status_Autoset_t.AutosetRunAlgo);
			ElapsedTimer timer = TimeHelper.newElapsedTimer(); 
			timer.start();
			// The triggered algorithm is tried first, and the untriggered one runs only if it
			// fails. Both share one timer, so the elapsed time covers the whole autoset.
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

			Log.d(TAG,"AUTOSET ELAPSED CURSOR_TIME = "+timer.elapsed());
			synchronized(this)
			{
				// The request is cleared only after an algorithm has run. On cancellation or
				// shutdown it is cleared elsewhere or stays as it is.
				_auto_set=false;
			}
			autosetArmedChanged(false);		
		}
		// The scope is always left stopped in Scope state, whether autoset ran, was cancelled or
		// was never requested past the probe wait.
		change_scope_status(Status_Scope_t.ScopeStop);
		change_state(Status_t.Scope);
	}
}
