/*
 * A singleton table maps each volts-per-division setting to its analog front-end configuration:
 * op-amp gain choice, input attenuator, full-scale voltages and allowed offset range. The data
 * sits in two parallel lists that share positions. Callers step through settings with next and
 * prev, which stop at either end. The getters combine each entry with fixed constants (the ADC
 * reference voltage, the 90 % useful fraction and eight vertical divisions) to produce the overall
 * gain and the full-scale limits. The enum is parcelled by ordinal, and get(int) wraps an index
 * into range.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class VoltBases {

    /**
     * Front-end configuration and limits for one volts-per-division setting; entries come from the
     * constructor table or the zeroed fallback in values().
     */
    private class VoltBase_Values {
        double                        _volt;               // Voltage measured in Volt for a division.
        ScopeEnums.Analog_Stage_Gain_t     _gain;               // Voltage gain on the analogical front-end.
        ScopeEnums.Analog_Attenuator_t     _att;                // Attenuation of the input signal.
        double                        _voltage_full_scale; // Maximum voltage representable by the analogical front-end.
        double                        _adc_vref_full_scale;// Maximum voltage the ADC can sample.
        double                        _offset_min;         // Minimum offset (in volts) that can be applied to the signal.
        double                        _offset_max;         // Maximum offset (in volts) that can be applied to the signal.

        public VoltBase_Values(double                        volt,
                               ScopeEnums.Analog_Stage_Gain_t gain,        ScopeEnums.Analog_Attenuator_t att,
                               double                        voltage_full_scale, double adc_vref_full_scale,
                               double                        offset_min, double offset_max) 
        {
            _volt = volt;            _gain = gain;              _att  = att;
            _voltage_full_scale = voltage_full_scale;
            _adc_vref_full_scale = adc_vref_full_scale;
            _offset_min = offset_min;
            _offset_max = offset_max;
        }

        /* Conversion between the ADC value and the value before the op amp, not taking into account anything else */
        double gain_attenuator() {
            // Only the four listed attenuators give a nonzero coefficient; anything else yields 0,
            // which makes overall_gain 0 as well.
            double atten = 0.0;
            switch(_att) {// Coefficient between the input signal and the ADC for each attenuation
                case AN_ATT_1:  atten = 0.0682611;   break;
                case AN_ATT_2:  atten = 0.0341305;   break;
                case AN_ATT_3:  atten = 0.0068034;   break;
                case AN_ATT_4:  atten = 0.0034017;   break;
                default:        atten = 0.0;         break;
            }
            return atten;
        }

        /* Factor by what the signal is increased before being sent to the ADC */
        double gain_amplifier() {
            // Only the two listed gains map to a factor; any other selector gives 0.
            double amp = 0.0;
            switch(_gain) { // The equivalent of the analog op-amp gains
                case AN_GAIN_1: amp = 1.0; break;
                case AN_GAIN_2: amp = 2.0; break;
                default:        amp = 0.0;  break;
            }
            return amp;
        }
    }

    /**
     * Constants run from smallest to largest volts per division, in the same order as keys;
     * parcelling and get(int) both depend on this ordinal order.
     */
    public  enum VoltBase_t implements Parcelable {
        MV100(),
        MV200(),
        MV500(),
        V1(),
        V2(),
        V5(),
        V10();

        public static final Creator<VoltBase_t> CREATOR = new Creator<VoltBase_t>() {
            public VoltBase_t createFromParcel(Parcel in) {
                return VoltBase_t.values()[in.readInt()];
            }
            public VoltBase_t[] newArray(int size) {
                return new VoltBase_t[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(VoltBase_t.this.ordinal());
        }
        /**
         * Wraps the index with modulo 7, so get(9) gives 9 % 7 = 2, which is MV500. Java's % keeps
         * the sign, so get(-1) indexes -1 and throws ArrayIndexOutOfBoundsException.
         */
        static public VoltBase_t get(int in) {
            return VoltBase_t.values()[in % VoltBase_t.values().length];
        }
    }

    private static String                     TAG                    =  "VoltBases";

    // Constants representing real limitations on the hardware.
    private final double                      REF_VOLTAGE            =  4.096;
    private final double                      USEFUL_PERC            =  0.9; // 90%(From 100% to 90%) of the voltage fall into the useful zone to be converted.
    /**
     * Vertical divisions; the constructor multiplies by it for several full-scale values, and
     * volt_tot uses it too.
     */
    public  static final int                  DIV_NB                 =  8;

    private static VoltBases                  _instance;
    private ArrayList<VoltBase_t>             keys;
    private ArrayList<VoltBase_Values>        values;

    /**
     * Each keys.add is paired with a values.add so that indices match, as values() requires. Each
     * entry's stored voltage full scale equals volts per division times 8 (0.8, 1.6, 4.0, 8.0, 16,
     * 40, 80). The offset range is ±20 V up to 1 V/d and ±40 V from 2 V/d.
     */
    private VoltBases() {
        keys   = new ArrayList<VoltBase_t>();
        values = new ArrayList<VoltBase_Values>();

        // 1. 100 mV : GAIN_2 + ATT_1
        keys.add(VoltBase_t.MV100);
        values.add(new VoltBase_Values(0.1f, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_2, ScopeEnums.Analog_Attenuator_t.AN_ATT_1, 
                                            0.8,                            0.546,  -10.0 * 2, 10.0 * 2));
        // 2. 200 mV : GAIN_2 + ATT_1
        keys.add(VoltBase_t.MV200);
        values.add(new VoltBase_Values(0.2f, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_2, ScopeEnums.Analog_Attenuator_t.AN_ATT_1, 
                                            1.6,                            1.092, -10.0 * 2, 10.0 * 2));

        // 3. 500 mV : GAIN_1 + ATT_1
        keys.add(VoltBase_t.MV500);
        // 0.5 * 1 * 8 gives a 4.0 V full scale, the same form as the literal 0.8 and 1.6 above.
        values.add(new VoltBase_Values(0.5, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_1, ScopeEnums.Analog_Attenuator_t.AN_ATT_1, 
                                            0.5 * 1 * DIV_NB,               1.365, -10.0 * 2, 10.0 * 2));

        // 4. 1 V : GAIN_1 + ATT_2
        keys.add(VoltBase_t.V1);
        values.add(new VoltBase_Values(1.0, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_1, ScopeEnums.Analog_Attenuator_t.AN_ATT_2, 
                                            8.0,                            1.365, -10.0 * 2, 10.0 * 2));
        // 5. 2 V : GAIN_2 + ATT_3
        keys.add(VoltBase_t.V2);
        values.add(new VoltBase_Values(2.0, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_2, ScopeEnums.Analog_Attenuator_t.AN_ATT_3, 
                                            2.0 * DIV_NB,                   1.089, -20.0 * 2, 20.0 * 2));
        // 6. 5 V : GAIN_1 + ATT_3
        keys.add(VoltBase_t.V5);
        values.add(new VoltBase_Values(5.0, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_1, ScopeEnums.Analog_Attenuator_t.AN_ATT_3, 
                                            5.0 * DIV_NB,                   1.361, -20.0 * 2, 20.0 * 2));
        // 7. 10 V : GAIN_1 + ATT_4
        keys.add(VoltBase_t.V10);
        values.add(new VoltBase_Values(10.0, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_1, ScopeEnums.Analog_Attenuator_t.AN_ATT_4, 
                                             10.0 * DIV_NB,                  1.361, -20.0 * 2, 20.0 * 2));
    }

    /**
     * Lazy creation with no synchronization; every later call returns the same object.
     */
    public static VoltBases instance() {
        if (_instance == null)
            _instance = new VoltBases();
        return _instance;
    }

    public ArrayList<VoltBase_t>  list()       { return keys; }
    public int                    count()      { return keys.size(); }
    public VoltBase_t             first()      { return keys.get(0); }
    public VoltBase_t             last()       { return keys.get(keys.size() - 1); }
    /**
     * Enum constants are singletons, so == is a sufficient comparison.
     */
    public boolean                is_first(VoltBase_t t) { return ((first() == t) ? true : false); }
    public boolean                is_last(VoltBase_t t)  { return ((last() == t) ? true : false);  }
    public boolean                is_not_first(VoltBase_t t) { return ! (is_first(t)); }
    public boolean                is_not_last(VoltBase_t t)  { return ! (is_last(t));  }

    /**
     * At the last entry this returns cur itself, so stepping up settles on V10; a null cur gives
     * indexOf -1 and returns first().
     */
    public VoltBase_t next(VoltBase_t cur) {
        if ( is_last(cur))
            return cur;
        else
            return keys.get(keys.indexOf(cur) + 1);
    }

    /**
     * At the first entry this returns cur itself, so stepping down settles on MV100; a null cur
     * gives index -2, and get throws.
     */
    public VoltBase_t prev(VoltBase_t cur) {
        if ( is_first(cur))
            return cur;
        else
            return keys.get(keys.indexOf(cur) - 1);
    }

    /**
     * Every constant has a case, so "" is only the initial value; a null argument throws
     * NullPointerException at the switch.
     */
    public String str(VoltBase_t v_b) {
        String val = "";
        switch(v_b) {
            case MV100:  val = "100 mV/d";  break;
            case MV200:  val = "200 mV/d";  break;
            case MV500:  val = "500 mV/d";  break;
            case V1:     val = "1 V/d";     break;
            case V2:     val = "2 V/d";     break;
            case V5:     val = "5 V/d";     break;
            case V10:    val = "10 V/d";    break;
        }
        return val;
    }

    public double                            volt(VoltBase_t base)                              { return values(base)._volt; } 
    public double                            volt_tot(VoltBase_t base)                          { return DIV_NB * volt(base); }
    public ScopeEnums.Analog_Stage_Gain_t    analog_gain_selector(VoltBase_t base)              { return values(base)._gain; } 
    public ScopeEnums.Analog_Attenuator_t    analog_switch_attenuator(VoltBase_t base)          { return values(base)._att;  } 
    public double                            gain_attenuator(VoltBase_t base)                   { return values(base).gain_attenuator(); }
    public double                            gain_amplifier(VoltBase_t base)                    { return values(base).gain_amplifier(); }
    /**
     * Attenuator coefficient times amplifier factor. For MV100 this is 0.0682611 * 2 = 0.1365222;
     * for V10 it is 0.0034017 * 1.
     */
    public double                            overall_gain(VoltBase_t base)                      { return gain_attenuator(base) * gain_amplifier(base); }
    /**
     * The stored full scale covers only the useful 90 %, so dividing by 0.9 gives the whole range:
     * for V1, 8.0 / 0.9 is about 8.889 V. user_voltage_full_scale below returns the stored value
     * as it is.
     */
    public double                            true_voltage_full_scale(VoltBase_t base)           { return values(base)._voltage_full_scale / USEFUL_PERC; }
    public double                            user_voltage_full_scale(VoltBase_t base)           { return values(base)._voltage_full_scale; }
    /**
     * Widened by the same 0.9 factor: for MV500, 1.365 / 0.9 is about 1.517 V.
     */
    public double                            adc_vref_full_scale(VoltBase_t base)               { return values(base)._adc_vref_full_scale / USEFUL_PERC; }
    public double                            offset_min(VoltBase_t base)                        { return values(base)._offset_min; }
    public double                            offset_max(VoltBase_t base)                        { return values(base)._offset_max; }                          
    
    /**
     * Finds an entry by its position in keys. The constructor adds all seven constants, so only a
     * null key gets the fallback. That entry has zero voltages and offsets, but it keeps AN_GAIN_1
     * and AN_ATT_1, so the gain getters still return nonzero values.
     */
    private VoltBase_Values values(VoltBase_t v_b) {
        if (! keys.contains(v_b)) {
            Log.w(TAG, "VoltBase_Value is not initialized for" + v_b + "!");
            return new VoltBase_Values(0.0, ScopeEnums.Analog_Stage_Gain_t.AN_GAIN_1, ScopeEnums.Analog_Attenuator_t.AN_ATT_1, 0.0, 0.0, 0.0, 0.0);
                                           // Return a zeroed entry to avoid NullPointerException.
        }
        return values.get(keys.indexOf(v_b));
    } 

    /**
     * The fixed 4.096 V reference, independent of the selected base.
     */
    public double adc_ref_voltage_ref()  { return REF_VOLTAGE; }
    public int    div_nb()               { return DIV_NB; }
    public double signal_useful_percentage()    { return USEFUL_PERC; }
}
