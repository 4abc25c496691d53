/*
 * A singleton lookup table pairs each oscilloscope time-per-division setting with its seconds per
 * division, an ADC clock prescaler and a software decimation count. The two lists are parallel: an
 * entry's position is the same in both. next and prev step through the settings in list order and
 * stop at either end. The getters look up the matching entry and derive the full-screen time and
 * the effective ADC sampling period from it. The enum crosses Android process boundaries as its
 * ordinal in a Parcel, and instance() builds the table on its first call.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class TimeBases {
    /**
     * Hardware settings for one time base; the constructor table creates these, and values()
     * creates a zeroed one as a fallback.
     */
    private class TimeBases_Values {
        double _secs;
        short  _adc_clock_prescaler;
        int    _software_decimator;

        public TimeBases_Values(double secs, short adc_clock_prescaler, int soft_dec) {
            _secs                = secs;
            _adc_clock_prescaler = adc_clock_prescaler;
            _software_decimator  = soft_dec;
        }
    }

    /**
     * Constants run from fastest to slowest in the same order the constructor adds them. The
     * Parcel form is only the ordinal, so writer and reader must share this declaration order.
     */
    public  enum TimeBase_t implements Parcelable {
        NS10(),
        NS20(),
        NS50(),
        NS100(),
        NS200(),
        NS500(),
        US1(),
        US2(),
        US5(),
        US10(),
        US20(),
        US50(),
        US100(),
        US200(),
        US500(),
        MS1(),
        MS2(),
        MS5(),
        MS10(),
        MS20(),
        MS50(),
        MS100();

        public static final Creator<TimeBase_t> CREATOR = new Creator<TimeBase_t>() {
            public TimeBase_t createFromParcel(Parcel in) {
                // An int outside 0..21 makes the array index throw ArrayIndexOutOfBoundsException.
                return TimeBase_t.values()[in.readInt()];
            }

            public TimeBase_t[] newArray(int size) {
                return new TimeBase_t[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(TimeBase_t.this.ordinal());
        }
    }

    private static TimeBases _instance;
    /**
     * Number of horizontal screen divisions, used by time_tot and div_nb.
     */
    private final int    DIV_NB = 10;
    private ArrayList<TimeBase_t> keys;
    private ArrayList<TimeBases_Values> values;

    private final static String TAG = "TimeBases";

    /**
     * Each keys.add is paired with a values.add so that index i matches in both lists; values()
     * depends on that pairing. Below US1 the prescaler is 0 and there is no decimation. From US10
     * upward the prescaler stays at 7 and only the decimator grows with the time base.
     */
    private TimeBases() {
        keys   = new ArrayList<TimeBase_t>();
        values = new ArrayList<TimeBases_Values>();

        keys.add(TimeBase_t.NS10);
        values.add(new TimeBases_Values(0.00000001, (short)0, 0));
        keys.add(TimeBase_t.NS20);
        values.add(new TimeBases_Values(0.00000002, (short)0, 0));
        keys.add(TimeBase_t.NS50);
        values.add(new TimeBases_Values(0.00000005, (short)0, 0));
        keys.add(TimeBase_t.NS100);
        values.add(new TimeBases_Values(0.0000001,  (short)0, 0));
        keys.add(TimeBase_t.NS200);
        values.add(new TimeBases_Values(0.0000002,  (short)0, 0));
        keys.add(TimeBase_t.NS500);
        values.add(new TimeBases_Values(0.0000005,  (short)0, 0));
        keys.add(TimeBase_t.US1);
        values.add(new TimeBases_Values(0.000001,   (short)1, 0));
        keys.add(TimeBase_t.US2);
        values.add(new TimeBases_Values(0.000002,   (short)2, 0));
        keys.add(TimeBase_t.US5);
        values.add(new TimeBases_Values(0.000005,   (short)5, 0));
        keys.add(TimeBase_t.US10);
        values.add(new TimeBases_Values(0.00001,    (short)7, 1));
        keys.add(TimeBase_t.US20);
        values.add(new TimeBases_Values(0.00002,    (short)7, 2));
        keys.add(TimeBase_t.US50);
        values.add(new TimeBases_Values(0.00005,    (short)7, 7));
        keys.add(TimeBase_t.US100);
        values.add(new TimeBases_Values(0.0001,     (short)7, 14));
        keys.add(TimeBase_t.US200);
        values.add(new TimeBases_Values(0.0002,     (short)7, 28));
        keys.add(TimeBase_t.US500);
        values.add(new TimeBases_Values(0.0005,     (short)7, 71));
        keys.add(TimeBase_t.MS1);
        values.add(new TimeBases_Values(0.001,      (short)7, 142));
        keys.add(TimeBase_t.MS2);
        values.add(new TimeBases_Values(0.002,      (short)7, 285));
        keys.add(TimeBase_t.MS5);
        values.add(new TimeBases_Values(0.005,      (short)7, 714));
        keys.add(TimeBase_t.MS10);
        values.add(new TimeBases_Values(0.01,       (short)7, 1428));
        keys.add(TimeBase_t.MS20);
        values.add(new TimeBases_Values(0.02,       (short)7, 2857));
        keys.add(TimeBase_t.MS50);
        values.add(new TimeBases_Values(0.05,       (short)7, 7142));
        keys.add(TimeBase_t.MS100);
        values.add(new TimeBases_Values(0.1,        (short)7, 14285));
    }

    /**
     * Creates the table lazily with no synchronization; every later call returns the same object.
     */
    public static TimeBases instance() {
        if (_instance == null)
            _instance = new TimeBases();
        return _instance;
    }

    public ArrayList<TimeBase_t> list()       { return keys; }
    public int                   count()      { return keys.size(); }
    public TimeBase_t            first()      { return keys.get(0); }
    public TimeBase_t            last()       { return keys.get(keys.size() - 1); }
    public boolean               is_first(TimeBase_t t) { return (t == first()); }
    public boolean               is_last(TimeBase_t t)  { return (t == last());  }
    public boolean               is_not_first(TimeBase_t t) { return (t != first()); }
    public boolean               is_not_last(TimeBase_t t)  { return (t != last());  }

    /**
     * At the last entry this returns cur itself, so repeated calls settle on MS100; a null cur
     * gives indexOf -1 and so returns first().
     */
    public TimeBase_t next(TimeBase_t cur) {
        if ( is_last(cur))
            return cur;
        else
            return keys.get(keys.indexOf(cur) + 1);
    }

    /**
     * At the first entry this returns cur itself; a null cur gives index -2, and get throws
     * IndexOutOfBoundsException.
     */
    public TimeBase_t prev(TimeBase_t cur) {
        if ( is_first(cur))
            return cur;
        else
            return keys.get(keys.indexOf(cur) - 1);
    }

    /**
     * The "/d" suffix means per division. Every constant has a case, so "" is only the initial
     * value; a null argument throws NullPointerException at the switch.
     */
    public String str(TimeBase_t t_b) {
        String val = "";
        switch(t_b) {
            case NS10:   val = "10 ns/d";   break;
            case NS20:   val = "20 ns/d";   break;
            case NS50:   val = "50 ns/d";   break;
            case NS100:  val = "100 ns/d";  break;
            case NS200:  val = "200 ns/d";  break;
            case NS500:  val = "500 ns/d";  break;
            case US1:    val = "1 \u00B5s/d";  break;
            case US2:    val = "2 \u00B5s/d";  break;
            case US5:    val = "5 \u00B5s/d";  break;
            case US10:   val = "10 \u00B5s/d"; break;
            case US20:   val = "20 \u00B5s/d"; break;
            case US50:   val = "50 \u00B5s/d"; break;
            case US100:  val = "100 \u00B5s/d";break;
            case US200:  val = "200 \u00B5s/d";break;
            case US500:  val = "500 \u00B5s/d";break;
            case MS1:    val = "1 ms/d";  break;
            case MS2:    val = "2 ms/d";  break;
            case MS5:    val = "5 ms/d";  break;
            case MS10:   val = "10 ms/d"; break;
            case MS20:   val = "20 ms/d"; break;
            case MS50:   val = "50 ms/d"; break;
            case MS100:  val = "100 ms/d";break;
        }
        return val;
    }

    public double           time(TimeBase_t base) { return values(base)._secs; }
    /**
     * Time across the DIV_NB divisions of the screen. For example, US1 gives 10 us across the
     * screen.
     */
    public double           time_tot(TimeBase_t base) { return DIV_NB * time(base); }
    public short            adc_clock_prescaler(TimeBase_t base) { return values(base)._adc_clock_prescaler; }
    public int              software_decimator(TimeBase_t base) { return values(base)._software_decimator; }
    /**
     * The base period is 5 ns when the prescaler is 0 and otherwise 10 ns times the prescaler. A
     * nonzero decimator d multiplies it by (1 + d), and the result is converted from nanoseconds
     * to seconds. For US10, 10 * 7 = 70 ns, times 2 gives 140 ns, so 1.4e-7 s. For MS1, 70 * 143 =
     * 10010 ns, about 1.0e-5 s.
     */
    public double           adc_sampling_period(TimeBase_t base) {
        short  adc_clock_prescaler = adc_clock_prescaler(base);
        int    software_decimator  = software_decimator(base);
        long period = (adc_clock_prescaler == 0) ? 5 : 10 * adc_clock_prescaler;
        if (software_decimator != 0)
            period = period * (1 + software_decimator);
        return period / 1000000000.0;
    }
    
    /**
     * Finds an entry by the key's position in keys. The constructor adds all 22 constants, so only
     * a null key reaches the fallback: it logs a warning, and the fresh zeroed entry makes time(),
     * the prescaler and the decimator all return 0.
     */
    private TimeBases_Values values(TimeBase_t t_b) {
        if (! keys.contains(t_b)) {
            Log.w(TAG, "TimeBases_Values is not initialized for" + t_b + "!");
            return new TimeBases_Values(0.0, (short)0, 0);  // Return a zeroed entry to avoid NullPointerException.
        }
        return values.get(keys.indexOf(t_b));
    } 

    /**
     * Same value time_tot multiplies by.
     */
    public int              div_nb() { return DIV_NB; }
}
