package com.syrevel.ikascope.lowlevel.device;
import android.util.Log;

import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.io.IO_Raw_Data;
import com.syrevel.ikascope.lowlevel.io.IO_State_Data;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.Measure.TimeMeasure_t;
import com.syrevel.ikascope.lowlevel.scope.Measure.VoltBoundaries_t;
import com.syrevel.ikascope.lowlevel.scope.Measure.VoltMeasure_t;
import com.syrevel.ikascope.lowlevel.scope.ScopeEnums;
import com.syrevel.ikascope.lowlevel.scope.TimeBases;
import com.syrevel.ikascope.lowlevel.scope.TimeBases.TimeBase_t;
import com.syrevel.ikascope.lowlevel.scope.VoltBases;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import java.util.ArrayList;

public class Device extends SuperThread {
    /**
     * Stored as a short, so it must stay within 32767. It is passed to every hasExpired check, so
     * both search methods share one overall time budget measured by the caller's timer.
     */
    private short AUTOSET_TIMEOUT = 15000;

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
        conf_haut.set_trigger_level(VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/16.0);
        conf_bas.fromHigh(conf_haut, calibration());
        conf_bas.set_data_enable(true);
        if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
        // The result is discarded. The call only makes one read cycle with the new configuration
        // before measuring.
        this.block_read_graph_data(io_state, 1000, 1000);

        do {
            if(!io_state.oscilloscope_run_mode()) return false;
            if(!isRunning()) return false;
            if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
            boolean change_of_polarity = false;
            ArrayList<GraphData> graph = this.block_read_graph_data(io_state, 1, 1000);
            if(!graph.isEmpty()) {
                double max = graph.get(0).measure(VoltMeasure_t.VMAX).value();
                double min = graph.get(0).measure(VoltMeasure_t.VMIN).value();
                // A clipped extreme is not a real reading, so it is replaced by half the full
                // scale. This keeps the polarity comparison meaningful.
                if(graph.get(0).max_reached()) max = VoltBases.instance().true_voltage_full_scale(conf_haut.voltbase()) / 2.0;
                if(graph.get(0).min_reached()) min = (double)VoltBases.instance().true_voltage_full_scale(conf_haut.voltbase()) * -1 / 2;
                Log.d(TAG,"max = " + max);
                Log.d(TAG,"min = " + min);
                if(graph.get(0).boundaries() != VoltBoundaries_t.BOTH_REACHED) {
                    Log.d(TAG, "changing pol");
                    // Chooses the polarity whose excursion from zero is larger. This is only
                    // evaluated when at most one boundary is hit.
                    change_of_polarity = (max > (-min));
                }
            }
            // Also entered when the trigger is already negative, meaning the positive-trigger pass
            // has already run.
            if(!graph.isEmpty() && (change_of_polarity || conf_haut.trigger_level() < 0)){
                // algo pour déterminer si peirod assez grande
                if( (!graph.get(0).measure(TimeMeasure_t.WIDTH_NEG).isNaN() && (TimeBases.instance().time_tot(conf_haut.timebase())/ ( 2*graph.get(0).measure(TimeMeasure_t.WIDTH_NEG).value()) > 4)) || (!graph.get(0).measure(TimeMeasure_t.WIDTH_POS).isNaN() && (TimeBases.instance().time_tot(conf_haut.timebase())/ (2*graph.get(0).measure(TimeMeasure_t.WIDTH_POS).value()) > 4)) ){
                    Log.d(TAG, "AUTOSET : best timebase = " + conf_haut.timebase());
                    double period;
                    if(!graph.get(0).measure(TimeMeasure_t.WIDTH_POS).isNaN()) period = graph.get(0).measure(TimeMeasure_t.WIDTH_POS).value() * 2;
                    else period = graph.get(0).measure(TimeMeasure_t.WIDTH_NEG).value() * 2;
                    do {
                        if(!io_state.oscilloscope_run_mode()) return false;
                        if(!isRunning()) return false;
                        if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
                        graph = this.block_read_graph_data(io_state, 1, 1000);
                        if(!graph.isEmpty()) {
                            double max = graph.get(0).measure(VoltMeasure_t.VMAX).value();
                            double min = graph.get(0).measure(VoltMeasure_t.VMIN).value();
                            if(graph.get(0).max_reached()) max = VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/2.0;
                            if(graph.get(0).min_reached()) min = (double)VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())*(-1)/2;
                            // change_of_polarity is declared outside this inner loop. Without this
                            // reset, a flip decided on an earlier pass would carry over when the
                            // graph comes back empty or both-reached.
                            change_of_polarity = false; // Réinitialisation !!
                            if(graph.get(0).boundaries() != VoltBoundaries_t.BOTH_REACHED) {
                                Log.d(TAG, "changing pol");
                                if(conf_haut.trigger_level() > 0){
                                    // The flip test depends on the current trigger sign. A
                                    // positive trigger flips when the negative excursion is
                                    // larger, and a negative trigger flips when the positive one
                                    // is larger, so the trigger settles on the dominant side.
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
                                // The voltbase is accepted only when nothing clips and both
                                // extremes stay within ±40% of full scale. Otherwise the else
                                // branch widens the voltbase.
                                if (graph.get(0).boundaries() == VoltBoundaries_t.NONE
                                        && graph.get(0).measure(VoltMeasure_t.VMAX).value() < 0.4 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())
                                        && graph.get(0).measure(VoltMeasure_t.VMIN).value() > -0.4 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())) {
                                    Log.d(TAG, "AUTOSET : best voltbase = " + conf_haut.voltbase());
                                    graph = this.block_read_graph_data(io_state, 1, 1000);
                                    if (!graph.isEmpty()) {
                                        double BRUT_MAX = graph.get(0).measure(Measure.VoltMeasure_t.VMAX).value();
                                        double BRUT_MIN = graph.get(0).measure(Measure.VoltMeasure_t.VMIN).value();
                                        // If the peak-to-peak span uses under 38% of full scale,
                                        // the method centres the trace and drops one voltbase,
                                        // unless it is already the first. Example: with a full
                                        // scale of 10, any span below 3.8 triggers the drop.
                                        if ((BRUT_MAX - BRUT_MIN) < VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) * 0.38 && !VoltBases.instance().is_first(conf_haut.voltbase())) {
                                            conf_haut.set_offset_vertical(-(BRUT_MAX + BRUT_MIN) / 2);
                                            conf_haut.set_voltbase(VoltBases.instance().prev(conf_haut.voltbase()));
                                            Log.d(TAG, "AUTOSET : best voltbase = " + conf_haut.voltbase());
                                        }
                                        conf_haut.set_trigger_level((BRUT_MAX + BRUT_MIN) / 2);
                                        // Snapshot of the trigger-mode result, taken before the
                                        // timebase, coupling and voltbase are overwritten for the
                                        // average measurement. It is restored from once the
                                        // voltbase matches again.
                                        ConfigurationHigh saved_conf_haut = new ConfigurationHigh(conf_haut);
                                        // t pour le calcul des valeurs moyennes / cycles
                                        TimeBase_t t = TimeBases.instance().first();
                                        // Walks up from the first timebase and keeps the one just
                                        // before the first whose ADC sampling period exceeds
                                        // period/5, so one period spans at least about five
                                        // samples. Example: a period of 1 ms sets the limit at 200
                                        // µs. MS50 is the ceiling.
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
                                        // The average search starts at the last (widest) voltbase
                                        // in DC coupling. It steps back one voltbase per pass
                                        // until it is back at the voltbase saved in
                                        // saved_conf_haut.
                                        conf_haut.set_voltbase(VoltBases.instance().last());
                                        while (io_state.oscilloscope_run_mode()) {
                                            if(!isRunning()) return false;
                                            if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
                                            // The low-level configuration is rebuilt from
                                            // conf_haut with calibration on every pass, because
                                            // conf_haut changes each time.
                                            conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                                            conf_bas.set_data_enable(true);
                                            conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
                                            if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
                                            graph = this.block_read_graph_data(io_state, 10, 1000);
                                            if (graph.isEmpty()) return false;
                                            double final_max = Double.NaN, final_min = Double.NaN, final_moy = 0;
                                            boolean is_min_reached = false, is_max_reached = false;
                                            for (GraphData g : graph) {
                                                final_moy += g.measure(VoltMeasure_t.VAVG).value();
                                                // A trace clipped on both sides cannot be fixed by
                                                // shifting the offset, so the search aborts.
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
                                            if (is_min_reached) {
                                                // If the vertical offset is already at its limits,
                                                // it cannot be moved any further to unclip the
                                                // trace, so the search gives up instead of looping.
                                                // The margins differ: 0.01 at the top and 0.1 at the
                                                // bottom.
                                                if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                                                    return false;
                                                }
                                                Log.d(TAG, "MIN REACHED at least one time max = " + final_max);
                                                // Sets the offset to a destination, not a step. It
                                                // places the largest unclipped maximum half a full
                                                // scale above the new reference, so the clipped low
                                                // side comes into view.
                                                conf_haut.set_offset_vertical(1 * (final_max + ((double) VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 2)));
                                                continue;
                                            } else if (is_max_reached) {
                                                if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                                                    return false;
                                                }
                                                Log.d(TAG, "MAX REACHED at least one time min = " + final_min);
                                                conf_haut.set_offset_vertical(-1 * (final_min + ((double) VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 2)));
                                                continue;
                                            }
                                            // Mean of the VAVG values over all acquisitions read.
                                            // The graph is non-empty here, so the division is
                                            // never by zero.
                                            double moyenne = final_moy / graph.size();
                                            Log.d(TAG, "average " + moyenne);
                                            conf_haut.set_offset_vertical(-moyenne);
                                            // Back at the saved voltbase, the saved timebase
                                            // returns. The trigger is rebased by the measured DC
                                            // offset, and the AC-stage offset is added on top of
                                            // the DC average.
                                            if (conf_haut.voltbase() == saved_conf_haut.voltbase()) {
                                                conf_haut.set_timebase(saved_conf_haut.timebase());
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
                                                // Centres the trace on the midpoint of max and min
                                                // read with the final configuration, and puts the
                                                // trigger on that same midpoint.
                                                conf_haut.set_offset_vertical(-moyenne_des_deux); // Pour centrer exactement la courbe
                                                Log.d(TAG, "max = " + max + ", min = " + min + ", offset vert = " + conf_haut.offset_vertical());
                                                conf_haut.set_trigger_level(moyenne_des_deux);
                                                conf_haut.set_trigger_mode(ConfigurationHigh.TriggerMode_t.AUTO);
                                                // The screen is updated before the final apply, so
                                                // the displayed settings match what is sent even if
                                                // that apply fails.
                                                applyHighConfigurationToScreen(conf_haut);
                                                conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                                                conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
                                                boolean success = block_apply_configuration(io_state, io_raw, conf_bas, false);
                                                Log.e(TAG, "***************************\n" + conf_haut + "\n" + conf_bas + "\n succes : " + success + "\n***************************");
                                                if (!success){
                                                    return false;
                                                }
                                                // Called only on the success path, after the last
                                                // configuration is applied.
                                                onRaw_trigReceived();
                                                return true;
                                            }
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
                                            // After widening, the trigger is reset to 1/16 of the
                                            // new full scale and keeps its previous sign.
                                            conf_haut.set_trigger_level(VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 16.0);
                                        } else {
                                            conf_haut.set_trigger_level(-1 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()) / 16.0);
                                        }
                                    }
                                }
                            }
                        }
                        conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                        conf_bas.set_data_enable(true);
                    } while(block_apply_configuration(io_state, io_raw, conf_bas, false));
                    return false;
                }
                else {
                    // MS10 is the longest timebase this search will try before failing.
                    if ((conf_haut.timebase()) == TimeBase_t.MS10) return false;
                    conf_haut.set_timebase( TimeBases.instance().next( conf_haut.timebase())) ;
                }
            }
            else {
                // If a positive trigger found no usable signal, the method retries once with a
                // negative trigger from the first timebase. A second failure returns false.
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
     * Autoset for a signal that may never trigger. Every acquisition is forced, the voltbase is
     * narrowed while the signal fits, and the trace is then offset to sit on one side of the
     * screen.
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
        // Two forced acquisitions give the sign of the mean, which decides which side of the
        // screen the trace is pushed to.
        ArrayList<GraphData> graph = this.block_read_graph_data(io_state, 2, 200);      // on lance deux acquisition.....
        if(graph.isEmpty()) return false;
        float avg = 0;
        for (GraphData g : graph) {
            avg = (float)(avg + g.measure(VoltMeasure_t.VAVG).value());
        }
        boolean mean_is_positive;
        mean_is_positive = (avg/graph.size() > 0);
        while (io_state.oscilloscope_run_mode()) {
            if (!isRunning()) return false;
            if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
            // An offset of 0.375 full scale against the sign of the mean moves the trace toward
            // the opposite edge. This leaves room for a one-sided signal.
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
                // Reaching the first voltbase ends the narrowing with signal_fits false, so the
                // refinement loop below uses this voltbase.
                if(VoltBases.instance().is_first(conf_haut.voltbase())) {
                    signal_fits = false;
                    break;
                }
                else if (g.boundaries()== VoltBoundaries_t.NONE && !(graph.get(0).measure(VoltMeasure_t.VMAX).value() > 0.4*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())-conf_haut.offset_vertical()) && !(graph.get(0).measure(VoltMeasure_t.VMIN).value() < -0.4*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())-conf_haut.offset_vertical())) continue;
                else {
                    // The signal does not fit, so the method widens the voltbase again and
                    // recomputes the offset for the new full scale.
                    conf_haut.set_voltbase(VoltBases.instance().next(conf_haut.voltbase()));
                    if (mean_is_positive) conf_haut.set_offset_vertical(-0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                    else conf_haut.set_offset_vertical(0.375*VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                    signal_fits = false;
                    break;
                }
            }
            // Still fits, so the method tries the next narrower voltbase and refreshes the sign
            // from this pass's average.
            if (signal_fits) {
                // Le signal tient dans ce calibre : on essaie le calibre précédent
                mean_is_positive = (avg/graph.size() > 0);
                conf_haut.set_voltbase(VoltBases.instance().prev(conf_haut.voltbase()));
                continue;
            }
            while (io_state.oscilloscope_run_mode()) {
                if(!isRunning()) return false;
                if(Stimer.hasExpired(AUTOSET_TIMEOUT)) return false;
                conf_bas.fromHigh(conf_haut, calibration()); // NE PAS OUBLIER DE CALIBRER A CHAQUE FOIS!!
                conf_bas.set_data_enable(true);
                conf_bas.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
                if(!block_apply_configuration(io_state, io_raw, conf_bas, false)) return false;
                // Four acquisitions are combined: VAVG is summed, and the extremes are tracked
                // only over unclipped captures.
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
                    conf_haut.set_offset_vertical(1 * (final_max+(double)VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/2)); // ON CORRIGE LA DESTINATION PAS LE DÉPLACEMENT
                    Log.d(TAG,"MIN REACHED at least one time max = " + final_max+ "offset vertical = "+ conf_haut.offset_vertical());
                }
                else if (is_max_reached) {
                    if (conf_haut.offset_vertical() > conf_haut.offset_vertical_max()-0.01 || conf_haut.offset_vertical() < conf_haut.offset_vertical_min()+0.1){
                        return false;
                    }
                    conf_haut.set_offset_vertical(-1 * (final_min+(double)VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase())/2));
                    Log.d(TAG,"MAX REACHED at least one time min = " + final_min+ "offset vertical = "+ conf_haut.offset_vertical());
                } else{
                    final_moy /= graph.size();
                    // A mean within ±0.05 is treated as zero. The method switches to V1, zero
                    // offset and a trigger at 1/8 of full scale.
                    if (Math.abs(final_moy) < 0.05){
                        ///Le signal est vraiment pres de zero
                        conf_haut.set_voltbase(VoltBases.VoltBase_t.V1);
                        conf_haut.set_offset_vertical(0);
                        conf_haut.set_trigger_level(0.125 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                    }
                    else{
                        if(final_moy > 0){
                            conf_haut.set_offset_vertical(-0.375 * VoltBases.instance().user_voltage_full_scale(conf_haut.voltbase()));
                            // The trigger is taken at half the first capture's extreme on the side
                            // of the mean.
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
            return false;
        }
        return false;
    }
}
