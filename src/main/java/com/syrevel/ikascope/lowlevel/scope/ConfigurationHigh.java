/*
 * Holds the oscilloscope's user-level settings (coupling, volt and time bases, trigger mode, edge
 * and level, horizontal and vertical offsets, and hold-off) and serialises them two ways. The
 * Parcel form stores enums as int ordinals; the compact byte stream (save/load over write/read)
 * stores a leading zero byte, enums as byte ordinals, and four doubles. Both formats store
 * ordinals, so reordering any enum constant changes the meaning of stored data. Range getters
 * derive limits from the time-base sampling period and the VoltBases tables, and applyConstraint
 * uses them to clamp offsets and hold-off after setters have stored raw values.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

public class ConfigurationHigh implements Parcelable {
    private static final String TAG = "ConfigurationHigh";

    /**
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<ConfigurationHigh> CREATOR = new Creator<ConfigurationHigh>() {
        @Override
        public ConfigurationHigh createFromParcel(Parcel in) {
            return new ConfigurationHigh(in);
        }

        @Override
        public ConfigurationHigh[] newArray(int size) {
            return new ConfigurationHigh[size];
        }
    };

    // Enumerations
    public enum Coupling_t
    {
        /**
         * Constant order is part of both serial formats, since ordinals are written and read back
         * by index; the same holds for the other two enums.
         */
        AC, DC
    }

    public enum TriggerMode_t
    {
        NORMAL, SINGLE_SHOT, AUTO
    }

    public enum TriggerOption_t
    {
        RISING, FALLING, BOTH
    }

    // Private attributes
    private Coupling_t _coupling;
    private VoltBases.VoltBase_t _voltbase;
    private TimeBases.TimeBase_t _timebase;
    private TriggerMode_t _trig_mode;
    private TriggerOption_t _trig_opt;
    /**
     * Trigger level in volts; applyConstraint leaves it alone, and trigger_level_min/max only
     * report its bounds.
     */
    private double _trig_lvl;
    private double _offset_hor;
    private double _offset_ver;
    /**
     * Hold-off in seconds; applyConstraint caps it at hold_off_max but sets no lower bound.
     */
    private double _hold_off;

    /**
     * Default constructor
     */
    public ConfigurationHigh()
    {
        // Construction goes through reset so both share one set of defaults.
        reset();
    }

    /**
     * Copy constructor
     * @param o Oscilloscope's high level configuration to be replicated
     */
    public ConfigurationHigh(ConfigurationHigh o)
    {
        // Copies through the getters; a null source throws NullPointerException, unlike
        // Calibration.set, which resets.
        _coupling = o.coupling();
        _voltbase = o.voltbase();
        _timebase = o.timebase();
        _trig_mode = o.trigger_mode();
        _trig_opt = o.trigger_option();
        _trig_lvl = o.trigger_level();
        _offset_hor = o.offset_horizontal();
        _offset_ver = o.offset_vertical();
        _hold_off = o.hold_off();
    }

    /**
     * Method to reset some attributes to their
     * default values
     */
    public void reset()
    {
        _coupling = Coupling_t.DC;
        _voltbase = VoltBases.VoltBase_t.V1;
        _timebase = TimeBases.TimeBase_t.US100;
        _trig_mode = TriggerMode_t.AUTO;
        _trig_opt = TriggerOption_t.RISING;

        _trig_lvl = 0.;
        _offset_hor = 0.;
        _offset_ver = 0.;

        // Default hold-off is 5 µs.
        _hold_off = 5.e-6;
    }

    /**
     * Constructor for our ConfigurationHigh package which
     * handles additional pieces of data to be passed
     */
    protected ConfigurationHigh(Parcel in)
    {
        // Field order must match writeToParcel; an ordinal outside an enum's range throws
        // ArrayIndexOutOfBoundsException.
        this._coupling = Coupling_t.values()[in.readInt()];
        this._voltbase = VoltBases.VoltBase_t.values()[in.readInt()];
        this._timebase = TimeBases.TimeBase_t.values()[in.readInt()];
        this._trig_mode = TriggerMode_t.values()[in.readInt()];
        this._trig_opt = TriggerOption_t.values()[in.readInt()];
        this._trig_lvl = in.readDouble();
        this._offset_hor = in.readDouble();
        this._offset_ver = in.readDouble();
        this._hold_off = in.readDouble();
    }
    /**
     * Method to write class to parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Enums travel as int ordinals here, while write uses one byte each.
        dest.writeInt(_coupling.ordinal());
        dest.writeInt(_voltbase.ordinal());
        dest.writeInt(_timebase.ordinal());
        dest.writeInt(_trig_mode.ordinal());
        dest.writeInt(_trig_opt.ordinal());
        dest.writeDouble(_trig_lvl);
        dest.writeDouble(_offset_hor);
        dest.writeDouble(_offset_ver);
        dest.writeDouble(_hold_off);
    }

    /**
     * Unused method required for package
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Method to save the object into a byte array and write
     * into it [Config]
     * @return byte array
     * @throws IOException
     */
    public byte[] save() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bos);

        this.write(output);

        // Produces 1 + 5 + 4*8 = 38 bytes, the layout read expects.
        return bos.toByteArray();
    }

    /*****************************************************************
     * Getters
     ****************************************************************/
    public Coupling_t coupling() { return(_coupling); }
    public VoltBases.VoltBase_t voltbase() { return(_voltbase); }
    public TimeBases.TimeBase_t timebase() { return(_timebase); }
    public TriggerMode_t trigger_mode() { return(_trig_mode); }
    public TriggerOption_t trigger_option() { return(_trig_opt); }

    public double trigger_level() { return(_trig_lvl); }
    public double offset_horizontal() { return(_offset_hor); }
    public double offset_vertical() { return(_offset_ver); }

    /**
     * Fixed number of samples per acquisition; the horizontal offset limits scale with half of it.
     */
    public int    sample_depth() { return(1000); }
    public double sampling_period()
    {
        // Depends on the time base, so the horizontal limits move whenever set_timebase changes
        // it.
        return(TimeBases.instance().adc_sampling_period(_timebase));
    }

    /**
     * Method to retrieve minimum horizontal offset from
     * full scale
     */
    public double offset_horizontal_min()
    {
        // Allows 95% of half the record duration; with a sampling period of 1 µs the limit is
        // -1e-6*500*0.95 = -4.75e-4 s.
        return -1.*sampling_period() * (sample_depth()*.5) * .95;
    }

    /**
     * Method to retrieve maximum horizontal offset from
     * full scale
     */
    public double offset_horizontal_max()
    {
        // Mirror of offset_horizontal_min, e.g. +4.75e-4 s for a 1 µs sampling period.
        return 1.*sampling_period() * (sample_depth()*.5) * .95;
    }

    /**
     * Method to retrieve minimum vertical offset from
     * full scale
     */
    public double offset_vertical_min()
    {
        return VoltBases.instance().offset_min(_voltbase);
    }

    /**
     * Method to retrieve maximum vertical offset from
     * full scale
     */
    public double offset_vertical_max()
    {
        return VoltBases.instance().offset_max(_voltbase);
    }

    /**
     * Method to retrieve minimum triggering level above which
     * we start taking into account data
     */
    public double trigger_level_min()
    {
        // Full scale times (-0.45 + (1 - useful)/2), shifted by the negated vertical offset; with
        // full scale 8 V, useful fraction 0.9 and offset 1 V this gives -1 + 8*(-0.4) = -4.2 V.
        return -_offset_ver + VoltBases.instance().true_voltage_full_scale(_voltbase)
                            * ((-0.5 + 0.05)+(1. - VoltBases.instance().signal_useful_percentage())/2.);

    }

    /**
     * Method to retrieve maximum triggering level above which
     * we start taking into account data
     */
    public double trigger_level_max()
    {
        // Symmetric bound using (0.45 - (1 - useful)/2); the same example gives -1 + 8*0.4 = 2.2
        // V.
        return -_offset_ver + VoltBases.instance().true_voltage_full_scale(_voltbase)
                            * ((0.5 - 0.05)-(1. - VoltBases.instance().signal_useful_percentage())/2.);
    }

    public double hold_off() { return _hold_off; }
    /**
     * Upper bound of one second enforced by applyConstraint.
     */
    public double hold_off_max() { return 1.; }

    /**
     * No length check and the stream is not closed; a short array makes read throw EOFException.
     */
    public void load(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(byteStream);
        read(stream);
    }

    /*****************************************************************
     * Setters
     ****************************************************************/
    public void set_coupling(Coupling_t val) { _coupling = val; }
    public void set_voltbase(VoltBases.VoltBase_t val) { _voltbase = val; }
    public void set_timebase(TimeBases.TimeBase_t val) { _timebase = val; }
    public void set_trigger_mode(TriggerMode_t val) { _trig_mode = val; }
    public void set_trigger_option(TriggerOption_t val) { _trig_opt = val; }

    public void set_trigger_level(double val) { _trig_lvl = val; }
    public void set_offset_horizontal(double val) { _offset_hor = val; }
    public void set_offset_vertical(double val) { _offset_ver = val; }

    public void set_hold_off(double val) { _hold_off = val; }

    /**
     * Method to apply constraints to the various settings
     */
    public void applyConstraint()
    {
        // Bounds are evaluated against the current time base and volt base, so set those before
        // calling this.
        if (_offset_hor < offset_horizontal_min())
            _offset_hor = offset_horizontal_min();
        else if (_offset_hor > offset_horizontal_max())
            _offset_hor = offset_horizontal_max();

        if (_offset_ver < offset_vertical_min())
            _offset_ver = offset_vertical_min();
        else if (_offset_ver > offset_vertical_max())
            _offset_ver = offset_vertical_max();

        if (_hold_off > hold_off_max())
            _hold_off = hold_off_max();
    }

    /**
     * Imported method to retrieve data
     * @param stream Data stream
     * @return DataInputStream object
     * @throws IOException Exception thrown when no more data in stream
     */
    public DataInputStream read(DataInputStream stream) throws IOException
    {
        // Skips the leading byte that write emits as 0; its value is not checked.
        stream.readByte();
        // A negative or too-large byte makes values()[...] throw ArrayIndexOutOfBoundsException.
        _coupling =  Coupling_t.values()[stream.readByte()];
        _voltbase =  VoltBases.VoltBase_t.values()[stream.readByte()];
        _timebase =  TimeBases.TimeBase_t.values()[stream.readByte()];
        _trig_mode = TriggerMode_t.values()[stream.readByte()];
        _trig_opt =  TriggerOption_t.values()[stream.readByte()];

        _trig_lvl =  stream.readDouble();
        _offset_hor = stream.readDouble();
        _offset_ver = stream.readDouble();

        _hold_off = stream.readDouble();

        return stream;
    }

    /**
     * Imported method to write data into stream
     * @param stream Data stream to write in
     * @return the same stream
     * @throws IOException Exception thrown in case of a write error
     */
    public DataOutputStream write(DataOutputStream stream) throws IOException
    {
        // Leading byte, always 0, that read consumes and ignores.
        stream.writeByte(0);
        stream.writeByte(_coupling.ordinal());
        stream.writeByte(_voltbase.ordinal());
        stream.writeByte(_timebase.ordinal());
        stream.writeByte(_trig_mode.ordinal());
        stream.writeByte(_trig_opt.ordinal());

        stream.writeDouble(_trig_lvl);
        stream.writeDouble(_offset_hor);
        stream.writeDouble(_offset_ver);

        stream.writeDouble(_hold_off);
        return stream;
    }

    /**
     * toString method for data class
     * @return String representation
     */
    @Override
    public String toString()
    {
        return(  "Configuration (high): \n"
                + "- Coupling: " + coupling()
                + "\n"
                + "- Volt range: " + voltbase()
                + "\n"
                + "- Time range: " + timebase()
                + "\n"
                + "- Trigger mode: " + trigger_mode()
                + "\n"
                + "- Trigger option: " + trigger_option()
                + "\n"
                + "- Trigger level in Volts: " + trigger_level()
                + "\n"
                + "- Horizontal offset in secs: " + offset_horizontal()
                + "\n"
                + "- Vertical offset in Volts: " + offset_vertical()
                + "\n"
                + "- Hold off in secs: " + hold_off());
    }

    /**
     * Assignment operator
     */
    public void set(ConfigurationHigh o)
    {
        // Assigns every field from o; a null o throws NullPointerException.
        _coupling     = o._coupling;
        _voltbase     = o._voltbase;
        _timebase     = o._timebase;
        _trig_mode    = o._trig_mode;
        _trig_opt     = o._trig_opt;
        _trig_lvl     = o._trig_lvl;
        _offset_hor   = o._offset_hor;
        _offset_ver   = o._offset_ver;
        _hold_off     = o._hold_off;
    }

    /**
     * Equality operator
     * @return boolean check
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConfigurationHigh that = (ConfigurationHigh) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching how
        // the boxed doubles hash in hashCode.
        if (Double.compare(that._trig_lvl, _trig_lvl) != 0) return false;
        if (Double.compare(that._offset_hor, _offset_hor) != 0) return false;
        if (Double.compare(that._offset_ver, _offset_ver) != 0) return false;
        if (Double.compare(that._hold_off, _hold_off) != 0) return false;
        if (_coupling != that._coupling) return false;
        if (_voltbase != that._voltbase) return false;
        if (_timebase != that._timebase) return false;
        if (_trig_mode != that._trig_mode) return false;
        return _trig_opt == that._trig_opt;

    }

    @Override
    public int hashCode() {
        // Boxed doubles hash their bits, which agrees with the Double.compare tests in equals.
        return Objects.hash(_coupling, _voltbase, _timebase, _trig_mode, _trig_opt,
                            _trig_lvl, _offset_hor, _offset_ver, _hold_off);
    }
}
