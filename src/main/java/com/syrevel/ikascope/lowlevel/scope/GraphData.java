/*
 * Turns one raw 8-bit samples frame into a voltage array with timing (sample step and time
 * origin), a clipping state and a per-type cache of Measure objects, and carries that state
 * through a binary stream (write/read) and an Android Parcel. from() is the main entry: it resets,
 * checks that the frame matches the configuration, scales codes to volts, classifies hits on the
 * ADC limits, optionally swaps in a sinc-interpolated array, then computes _t0. Instances are
 * pooled through the static newGraphData(), removeGraphData() and addAllAndClear(), with an
 * AtomicBoolean marking objects in use. A recycled object keeps its old contents until from() or
 * read() overwrites them.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;

import com.syrevel.ikascope.helper.ByteHelper;
import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.interpolation.sinc_interpol_finite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is use to store all collected data linked to a Samples Frame.
 *
 */

public class GraphData implements Parcelable {
    private static String TAG = "GraphData";

    /**
     * Holds at most one Measure per volt or time type, filled lazily by the measure() overloads
     * and cleared by reset() and read().
     */
    private ArrayList<Measure> _measure_list;

    //fractional uncertainty on trigger
    private short _trig_fractionnal;
    //time at center screen
    private double _t0;
    //time between points
    private double _delta_t;

    /**
     * Written by ordinal in write() and writeToParcel(), so every reader depends on the enum
     * keeping its order.
     */
    private Measure.VoltBoundaries_t _boundaries;
    /**
     * Wall-clock time at which from() converted the frame; equals() and hashCode() use this field
     * alone.
     */
    private long _currentMSecsSinceEpoch;
    //Voltage buffer
    private double[] _sample_volt;
    //Transmission setting.
    private ConfigurationLow _low;
    //Overdrive counter
    private int _overdrive_counter;
    //is this object use (false => no lock, true => lock)
    private AtomicBoolean _lock;

    /**
     * Private, so instances come from newGraphData() or the Parcel CREATOR; the 1000-slot buffer
     * is replaced by from() or read() when the incoming length differs.
     */
    private  GraphData(){
        _measure_list = new ArrayList<Measure>();
        _sample_volt = new double[1000];
        _low = new ConfigurationLow();
        _lock = new AtomicBoolean(false);
        reset();
    }

    /**
     * Leaves _sample_volt and _lock untouched, so old sample values stay in the buffer until they
     * are overwritten.
     */
    public synchronized void reset(){
        _currentMSecsSinceEpoch=0;
        _overdrive_counter=0;
        _trig_fractionnal=0;
        _delta_t=0.0;
        _t0=0.0;
        _boundaries = Measure.VoltBoundaries_t.NONE;
        _measure_list.clear();

        _low.reset();
    }

    public synchronized long currentMSecsSinceEpoch() {return _currentMSecsSinceEpoch;}
    public synchronized int overdrive_counter() {return _overdrive_counter;}
    public synchronized short trigger_fractionnal() {return _trig_fractionnal;}
    public synchronized double delta_t() {
        return _delta_t;
    }
    public synchronized double t0() {return _t0;}
    /**
     * Returns the internal array itself; from() with interpolation assigns a new array, so a
     * reference taken earlier keeps pointing at the old one.
     */
    public synchronized double[] formatted_data() {return _sample_volt;}
    public synchronized ConfigurationLow low() {return _low;}
    public synchronized Measure.VoltBoundaries_t boundaries() {return _boundaries;}

    /***
     * Get the measure of a data
     * Generic Function
     */
    public synchronized Measure measure(MeasureBases.Measure_t measure) {
        // Any category other than VOLT falls through to the time overload.
        switch (MeasureBases.instance().type(measure)) {
            case VOLT:
                return measure(MeasureBases.instance().volt_type(measure));
            default:
                return measure(MeasureBases.instance().time_type(measure));
        }

    }

    /***
     * Get the measure of a data
     * @param measure: Measure type used for calculate this measure.
     * @return Measure an object who store the result for this measurement
     */
    public synchronized Measure measure(Measure.VoltMeasure_t measure){
        // Measures are cached per type; a repeat request returns the same object bound to the
        // current sample array. reset() and read() clear the cache.
        for(int i=0;i < _measure_list.size(); ++i){
            if(_measure_list.get(i).type() == Measure.Type_t.VOLT
                    && _measure_list.get(i).volt_measure() == measure){
                //Measure already done, return the Measure Object.
                return _measure_list.get(i);
            }
        }
        //New Mesure not already used.
        //Store the returned object.
        _measure_list.add(new Measure(measure, _boundaries, _sample_volt, _low));
        return _measure_list.get(_measure_list.size() -1);
    }

    /***
     * Get the measure of a data
     * @param measure: Measure type used for calculate this measure.
     * @return Measure an object who store the result for this measurement
     */
    public synchronized Measure measure(Measure.TimeMeasure_t measure){
        for(int i=0;i < _measure_list.size(); ++i){
            if(_measure_list.get(i).type() == Measure.Type_t.TIME
                    && _measure_list.get(i).time_measure() == measure){
                //Measure already done, return the Measure Object.
                return _measure_list.get(i);
            }
        }
        //New Mesure not already used.
        //Store the returned object.
        _measure_list.add(new Measure(measure, _sample_volt, _low, _delta_t));
        return _measure_list.get(_measure_list.size() -1);
    }

    public boolean isTrig() {
        return _low.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL;
    }

    /**
     * Returns false if the frame's configuration id differs from config (the object is then left
     * reset) or if the computed time origin is not finite.
     */
    public synchronized boolean from(final SamplesFrame frame, final ConfigurationLow config) {
        boolean min_reach;
        boolean max_reach;
        boolean min_forget = true;
        boolean max_forget = true;
        int samples_index;
        reset();
        if (frame.configuration_id() != config.configuration_id()) {
            return false;
        }

        _low.set(config);
        _currentMSecsSinceEpoch = System.currentTimeMillis();
        _overdrive_counter = frame.overdrive_counter();
        TimeHelper.newElapsedTimer().start();
        double vertical_offset = config.high().offset_vertical();
        // Volts per ADC code, the full scale of the selected voltbase split over 255 steps.
        double voltbase_mini = VoltBases.instance().true_voltage_full_scale(config.high().voltbase()) / 255.0;
        // Centres the code range on -offset: with a 10 V full scale and no offset, voltbase_mini
        // is 10/255 and voltbase is -5, so code 0 gives -5 V and code 255 gives +5 V.
        double voltbase = -vertical_offset - 255.0 / 2 * voltbase_mini;
        if (_sample_volt.length != frame.samples().length) {
            _sample_volt = new double[frame.samples().length];
        }
        min_reach = false;
        max_reach = false;

        int code;
        samples_index = 0;
        // The reach flags record that any sample sits at code 0 or 255; the forget flags stay true
        // only while every sample sits there.
        for (byte sample : frame.samples()) {
            code = ByteHelper.toUint8(sample);
            if (code == 0) min_reach = true;
            if (code == 255) max_reach = true;
            if (code != 0) min_forget = false;
            if (code != 255) max_forget = false;
            _sample_volt[samples_index++] = voltbase + code * voltbase_mini;
        }
        _boundaries =  Measure.VoltBoundaries_t.NONE;
        if(min_reach && max_reach )
            _boundaries = Measure.VoltBoundaries_t.BOTH_REACHED;
        else if(min_reach)
            _boundaries = Measure.VoltBoundaries_t.V_MIN_REACHED;
        else if(max_reach)
            _boundaries = Measure.VoltBoundaries_t.V_MAX_REACHED;

        // A frame that hits only one limit and has every sample at that limit is upgraded: all
        // codes 255 give V_MAX_REACHED, then ABOVE_VMAX.
        if(_boundaries == Measure.VoltBoundaries_t.V_MIN_REACHED && min_forget){
            _boundaries = Measure.VoltBoundaries_t.BELOW_VMIN;
        }
        if(_boundaries == Measure.VoltBoundaries_t.V_MAX_REACHED && max_forget){
            _boundaries = Measure.VoltBoundaries_t.ABOVE_VMAX;
        }

        int trig_pos = 0;
        double interp_factor = 1;
        // Interpolation runs only when the global switch is on and the ADC prescaler is 0; the
        // interpolated output replaces the sample array and its spacing, and the trigger index is
        // divided by the same factor.
        if (use_interpolation.get() && _low.adc_clock_prescaler() == 0) {
            sinc_interpol_finite interpol = new sinc_interpol_finite(_sample_volt, 5, 0.45);
            interp_factor = interpol.step_reduction();
            _sample_volt = interpol.output();
            _delta_t = config.sampling_period() * interp_factor;
            _delta_t = config.sampling_period() * interp_factor;
            trig_pos = (int) (4 * (config.sample_depth() - config.trigger_post() - 1) / interp_factor);
        } else {
            _delta_t = config.sampling_period();
            // Example: sample_depth 250 and trigger_post 125 give trig_pos 4 * 124 = 496.
            trig_pos = 4 * (config.sample_depth() - config.trigger_post() - 1);
        }
        // Coarse origin at sample trig_pos, refined by a straight-line crossing between samples
        // trig_pos-1 and trig_pos, placed at indices 0 and 1. Samples 0.0 V and 1.0 V with a level
        // of 0.25 V give 0.25, moving _t0 back by 0.75 * _delta_t. trig_pos must be at least 1 and
        // below the array length.
        if (config.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_NORMAL) {
            _t0 = trig_pos * _delta_t;
            ArrayList<Pair<Integer, Double>> tmp_ave = new ArrayList<>();
            tmp_ave.add(Pair.create(0, _sample_volt[trig_pos - 1]));
            tmp_ave.add(Pair.create(1, _sample_volt[trig_pos]));
            double fractional_t = accurate_cross(tmp_ave, config.high().trigger_level());
            _t0 += (fractional_t - 1) * _delta_t;
        } else if (use_interpolation.get() && _low.adc_clock_prescaler() == 0) {
            // _delta_t already carries interp_factor, so dividing here leaves 4 * (sample_depth /
            // 2) sampling periods; the division sample_depth / 2 is on integers.
            _t0 = 4 * (config.sample_depth() / 2) * _delta_t / interp_factor + config.high().offset_horizontal();
        } else {
            _t0 = 4 * (config.sample_depth() / 2) * _delta_t + config.high().offset_horizontal();
        }
        // A zero slope between the two trigger samples makes the crossing infinite (or NaN when
        // both equal the level); the frame is then rejected rather than stored with an unusable
        // time origin.
        if (Double.isInfinite(_t0) || Double.isNaN(_t0)) {
            return false;
        }
        return true;
    }

    public void set_overdrive_counter(short value) {
        _overdrive_counter = value;
    }

    public void set_trigger_fractionnal(short trig_fractionnal) {
        _trig_fractionnal = trig_fractionnal;
    }

    public void set_delta_t(double delta_t) {
        _delta_t = delta_t;
    }

    public void set_formatted_data(double[] formatted_data) {
        _sample_volt = formatted_data;
    }

    public void set_low(ConfigurationLow low) {
        _low = low;
    }

    public void set_boundaries(Measure.VoltBoundaries_t boundaries) {
        _boundaries = boundaries;
    }

    public void set_measure_list(ArrayList<Measure> list){_measure_list = list;}

    /**
     * The version byte is read and ignored, and the same stream is returned for chaining.
     */
    public  DataInputStream read(DataInputStream ins) throws IOException {
        // The measures kept from this object's earlier samples no longer hold.
        _measure_list.clear();
        // version byte
        ins.readByte();
        _currentMSecsSinceEpoch = ins.readLong();
        // Stream layout must mirror write(): version byte, time, overdrive and trigger fraction as
        // single bytes, two doubles, sample count and samples, low config, boundaries ordinal.
        // The overdrive counter is read unsigned (0..255), as the probe sends it.
        _overdrive_counter = ins.readUnsignedByte();
        // readByte is signed, so a stored value above 127 comes back negative.
        _trig_fractionnal = (short) ins.readByte();
        _delta_t = ins.readDouble();
        _t0 = ins.readDouble();
        int length = ins.readInt();
        // The existing array is reused only when its length matches the stored count.
        if (length != _sample_volt.length) {
            _sample_volt = new double[length];
        }
        for (int i = 0; i < length; i++) {
            _sample_volt[i] = ins.readDouble();
        }
        if (_low == null) {
            _low = new ConfigurationLow();
        }
        _low.read(ins);
        // An ordinal beyond the enum's range throws ArrayIndexOutOfBoundsException.
        _boundaries = Measure.VoltBoundaries_t.values()[ins.readByte()];
        return ins;
    }

    public DataOutputStream write(DataOutputStream ous) throws IOException {
        // writeByte keeps only the low 8 bits, which bounds the overdrive counter and trigger
        // fraction that can round-trip.
        ous.writeByte(0);
        ous.writeLong(_currentMSecsSinceEpoch);
        ous.writeByte(_overdrive_counter);
        ous.writeByte(_trig_fractionnal);
        ous.writeDouble(_delta_t);
        ous.writeDouble(_t0);


        ous.writeInt(_sample_volt.length);
        for (double v : _sample_volt) {
            ous.writeDouble(v);
        }
        _low.write(ous);
        ous.writeByte(_boundaries.ordinal());
        return ous;
    }

    /**
     * The first point is read as the origin: the result is the position where the line crosses
     * trig_level. It returns NaN unless there are exactly two points, and equal voltages give an
     * infinite or NaN result.
     */
    private Double accurate_cross(ArrayList<Pair<Integer, Double>> points, double trig_level) {
        // interpolate two points by a straight line and return where it crosses the trigger level
        if (points.size() == 2) {
            double delta_v = points.get(1).second - points.get(0).second;
            double delta_t = points.get(1).first - points.get(0).first;
            return points.get(0).first + (trig_level - points.get(0).second) / (delta_v / delta_t);
        }
        return Double.NaN;
    }

    @Override
    public String toString() {
        String description;
        description = "Graph Data: \n";
        description += "- Current MS since epoch: " + currentMSecsSinceEpoch() + "\n";
        description += "- Overdrive counter: " + overdrive_counter() + "\n";
        description += "- Trigger fractionnal: " + trigger_fractionnal() + "\n";
        description += "- Delta t: " + delta_t() + "\n";
        description += "- t0: " + t0() + "\n";
        description += "- boundaries: " + boundaries() + "\n";
        return description;
    }

    public static final Creator<GraphData> CREATOR = new Creator<GraphData>() {
        @Override
        public GraphData createFromParcel(Parcel in) {
            return new GraphData(in);
        }

        @Override
        public GraphData[] newArray(int size) {
            return new GraphData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match GraphData(Parcel): time, overdrive as int, trigger fraction as
        // byte, two doubles, config, boundaries ordinal, measure list, samples.
        dest.writeLong(_currentMSecsSinceEpoch);
        dest.writeInt(_overdrive_counter);
        dest.writeByte((byte) _trig_fractionnal);
        dest.writeDouble(_delta_t);
        dest.writeDouble(_t0);

        dest.writeParcelable(_low, flags);
        dest.writeInt(_boundaries.ordinal());
        dest.writeTypedList(_measure_list);

        // Writes the full array length; the Parcel constructor creates an array of that length.
        double[] samples_array = new double[_sample_volt.length];
        int index = 0;
        for(double v : _sample_volt) {
            samples_array[index++] = v;
        }
        dest.writeDoubleArray(samples_array);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This constructor does not call reset(); every field comes from the parcel, and the lock
     * starts released.
     */
    protected GraphData(Parcel in) {
        _currentMSecsSinceEpoch = in.readLong();
        _overdrive_counter = in.readInt();
        _trig_fractionnal = (short) in.readByte();
        _delta_t = in.readDouble();
        _t0 = in.readDouble();
        _low = in.readParcelable(ConfigurationLow.class.getClassLoader());
        _boundaries = Measure.VoltBoundaries_t.values()[in.readInt()];
        _measure_list = in.createTypedArrayList(Measure.CREATOR);
        _sample_volt = in.createDoubleArray();
        _lock = new AtomicBoolean(false);
    }

    /**
     * Pool of released objects waiting for reuse by newGraphData().
     */
    private static final List<GraphData> m_removed_graph_data =
            Collections.synchronizedList(new ArrayList<GraphData>());

    private static AtomicInteger m_removed_graph_nb = new AtomicInteger(0);

    /**
     * Global switch read by from() to decide whether samples are sinc-interpolated.
     */
    public static AtomicBoolean use_interpolation = new AtomicBoolean(false);


    /**
     * First drops pooled entries at the front that are already locked, decrementing the counter
     * for each. It then reuses the front entry or allocates a new one, and locks the result before
     * returning it without resetting it.
     */
    public static GraphData newGraphData(){
        GraphData gd=null;
        synchronized (m_removed_graph_data) {
            while( ! m_removed_graph_data.isEmpty() && m_removed_graph_data.get(0).isLock()){
                m_removed_graph_nb.decrementAndGet();
                m_removed_graph_data.remove(0);
            }
            if (!m_removed_graph_data.isEmpty() ) {
                m_removed_graph_nb.decrementAndGet();
                gd = m_removed_graph_data.remove(0);
            } else {
                gd = new GraphData();
            }
        }
        gd.setLock(true);
        return gd;
    }


    public static void removeGraphData(GraphData graph_data) {
        synchronized (m_removed_graph_data) {
            m_removed_graph_data.add(graph_data);
            // Unlocked inside the pool lock, so newGraphData() never sees this entry still marked
            // in use.
            graph_data.setLock(false);
        }
        m_removed_graph_nb.incrementAndGet();
    }

    /**
     * Unlocks each object and appends the whole batch under the pool lock, then empties the
     * caller's list outside it.
     */
    public static void addAllAndClear(List<GraphData> data) {
        synchronized (m_removed_graph_data) {
            for (GraphData d : data) {
                d.setLock(false);
            }
            m_removed_graph_data.addAll(data);
        }
        data.clear();
    }

    /*
     * return True if the minimum operating voltage was reached
     */
    public synchronized boolean min_reached() {
        // True for the three states in which code 0 occurred.
        return _boundaries == Measure.VoltBoundaries_t.V_MIN_REACHED || _boundaries == Measure.VoltBoundaries_t.BOTH_REACHED
                || _boundaries == Measure.VoltBoundaries_t.BELOW_VMIN;
    }

    /*
     * return True if the maximum operating voltage was reached
     */
    public synchronized boolean max_reached() {
        return _boundaries == Measure.VoltBoundaries_t.V_MAX_REACHED || _boundaries == Measure.VoltBoundaries_t.BOTH_REACHED
                || _boundaries == Measure.VoltBoundaries_t.ABOVE_VMAX;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on the timestamp, so two reset objects (time 0), or two frames
        // converted in the same millisecond, compare equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GraphData graphData = (GraphData) o;

        if (_currentMSecsSinceEpoch != graphData._currentMSecsSinceEpoch) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return (int) (_currentMSecsSinceEpoch ^ (_currentMSecsSinceEpoch >>> 32));
    }

    public boolean setLock(boolean lock) {
        // Swaps only from the opposite state and returns false if the lock is already in the
        // requested state, so setLock(true) on a locked object returns false.
        return _lock.compareAndSet( ! lock, lock);
    }

    public boolean isLock() { return _lock.get();}

    public ConfigurationHigh high() { return _low.high();}

    public double total_t() {
        // Spans n-1 intervals with at least one: 1000 samples with _delta_t 1e-6 give 999e-6, and
        // an array of 0 or 1 samples gives _delta_t.
        int nb_point = Math.max(1, this.formatted_data().length-1);
        return _delta_t * nb_point;
    }
}
