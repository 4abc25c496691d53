/*
 * Holds a fixed table of selectable measurements, each keyed by a Measure_t and paired with a
 * measure type, a time or volt kind, a display title and a menu row and column. One lazily created
 * instance builds the table once. Callers walk it with first, last, next and prev, or read an
 * entry's fields by key. Keys and entries sit in two parallel lists whose indexes must stay
 * matched.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class MeasureBases {

    private static MeasureBases _instance = null;

    /**
     * The first call builds the instance and its table; later calls hand back that same object.
     */
    public static MeasureBases instance(){
        if(_instance == null){
            _instance = new MeasureBases();
        }
        return _instance;
    }

    private final String TAG   = "MeasureBases";

    /**
     * Codes of the V members carry 0x01 in the second byte and those of the T members 0x02, with
     * the low byte counting up from 0 at V and at T.
     */
    public enum Measure_t {
        None    (0x00000000),
        V       (0x00000100),
        Vavg    (0x00000101),
        Vpp     (0x00000102),
        Vrms    (0x00000103),
        Vmax    (0x00000104),
        Vmin    (0x00000105),
        T       (0x00000200),
        Tfall   (0x00000201),
        Tfreq   (0x00000202),
        Tperiod (0x00000203),
        Twidth_pos(0x00000204),
        Twidth_neg(0x00000205),
        Tduty_pos(0x00000206),
        Tduty_neg(0x00000207),
        Ttrise  (0x00000208),
        ;

        public int value;
        Measure_t(int value){
            this.value = value;
        }
        /**
         * Linear search over all members; a code with no member, e.g. 0x0300, yields None rather
         * than null.
         */
        public static Measure_t get(int value){
            for(Measure_t v : values()) {
                if(v.value == value) return v;
            }
            return None;
        }
    }

    /**
     * One table row. VOLT rows set the time kind to T_COUNT and TIME rows set the volt kind to
     * V_COUNT, so only the kind matching _type names a specific measure.
     */
    private class MeasureBases_Values {
        private Measure.Type_t          _type;
        private Measure.TimeMeasure_t   _time_t;
        private Measure.VoltMeasure_t   _volt_t;
        private String                  _title;
        private int                     _menu_row;
        private int                     _menu_col;

        public MeasureBases_Values( Measure.Type_t          type,
                                   Measure.TimeMeasure_t    time_t, 
                                   Measure.VoltMeasure_t    volt_t, 
                                   String                   title, 
                                   int                      menu_row,
                                   int                      menu_col){
            this._type = type;
            this._time_t = time_t;
            this._volt_t = volt_t;
            this._title = title;
            this._menu_row  = menu_row;
            this._menu_col  = menu_col;
        }

    }

    /**
     * keys.get(i) and values.get(i) describe the same measurement; each add and the reversal below
     * touch both lists alike to keep that pairing.
     */
    private ArrayList<Measure_t>            keys;
    private ArrayList<MeasureBases_Values>  values;

    private MeasureBases(){

        keys    = new ArrayList<Measure_t>();
        values  = new ArrayList<MeasureBases_Values>();

        // V, T and None are never added, so lookups for them fall to the fallback in values().
        keys.add(Measure_t.Vavg);
        values.add(new MeasureBases_Values(Measure.Type_t.VOLT, Measure.TimeMeasure_t.T_COUNT, Measure.VoltMeasure_t.VAVG , "Vavg"     , 0 , 0 ) );

        keys.add(Measure_t.Vpp);
        values.add(new MeasureBases_Values(Measure.Type_t.VOLT, Measure.TimeMeasure_t.T_COUNT, Measure.VoltMeasure_t.VPP  , "Vpp"      , 0 , 1 ) );

        keys.add(Measure_t.Vrms);
        values.add(new MeasureBases_Values(Measure.Type_t.VOLT, Measure.TimeMeasure_t.T_COUNT, Measure.VoltMeasure_t.VRMS , "Vrms"     , 0 , 2 ) );

        keys.add(Measure_t.Vmax);
        values.add(new MeasureBases_Values(Measure.Type_t.VOLT, Measure.TimeMeasure_t.T_COUNT, Measure.VoltMeasure_t.VMAX , "Vmax"     , 0 , 3 ) );

        keys.add(Measure_t.Vmin);
        values.add(new MeasureBases_Values(Measure.Type_t.VOLT, Measure.TimeMeasure_t.T_COUNT, Measure.VoltMeasure_t.VMIN , "Vmin"     , 0 , 4 ) );


        keys.add(Measure_t.Tfreq);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.FREQ    , Measure.VoltMeasure_t.V_COUNT, "Freq."    , 1 , 1 ) );

        keys.add(Measure_t.Tperiod);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.PERIOD  , Measure.VoltMeasure_t.V_COUNT, "Period"   , 2 , 0 ) );

        keys.add(Measure_t.Twidth_pos);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.WIDTH_POS  , Measure.VoltMeasure_t.V_COUNT, "Width +"  , 2 , 1 ) );

        keys.add(Measure_t.Twidth_neg);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.WIDTH_NEG  , Measure.VoltMeasure_t.V_COUNT, "Width -"  , 2 , 2 ) );

        keys.add(Measure_t.Tduty_pos);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.DUTY_POS  , Measure.VoltMeasure_t.V_COUNT, "Duty +"  , 2 , 3 ) );

        keys.add(Measure_t.Tduty_neg);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.DUTY_NEG  , Measure.VoltMeasure_t.V_COUNT, "Duty -"  , 2 , 4 ) );

        keys.add(Measure_t.Ttrise);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.RISE_TIME , Measure.VoltMeasure_t.V_COUNT, "Trise"   , 2 , 5 ) );

        keys.add(Measure_t.Tfall);
        values.add(new MeasureBases_Values(Measure.Type_t.TIME, Measure.TimeMeasure_t.FALL_TIME , Measure.VoltMeasure_t.V_COUNT, "Tfall"   , 1 , 0 ) );

        // Reversing both lists flips the walk order but keeps pairs matched: first() is Tfall,
        // last() is Vavg, 13 entries in all.
        Collections.reverse(keys);
        Collections.reverse(values);

    }

    /**
     * The internal list itself is handed out, so a caller that edits it shifts keys away from
     * their entries in values.
     */
    public ArrayList<Measure_t> list(){
        return keys;
    }

    public int count(){
        return list().size();
    }

    public Measure_t first(){
        return keys.get(0);
    }

    public Measure_t last(){
        return keys.get(keys.size()-1);
    }

    public boolean is_first(Measure_t measure){
        return measure == first();
    }

    public boolean is_last(Measure_t measure){
        return measure == last();
    }

    public boolean is_not_first(Measure_t measure){
        return measure != first();
    }

    public boolean is_not_last(Measure_t measure){
        return measure != last();
    }

    /**
     * The walk stops at the end instead of wrapping. An absent measure such as None has indexOf
     * -1, so next gives first().
     */
    public Measure_t next(Measure_t measure){
        if( is_last(measure) ) return measure;
        return keys.get(keys.indexOf(measure)+1);
    }

    /**
     * Stops at first() without wrapping. The measure must be in the list: an absent one gives
     * indexOf -1, and get(-2) throws IndexOutOfBoundsException.
     */
    public Measure_t prev(Measure_t measure){
        if( is_first(measure) ) return measure;
        return keys.get(keys.indexOf(measure)-1);
    }

    /**
     * These accessors all go through values(), so an unknown key yields the fallback's field
     * instead of throwing.
     */
    public Measure.Type_t type(Measure_t measure){
        return values(measure)._type;
    }

    public Measure.TimeMeasure_t time_type(Measure_t measure){
        return values(measure)._time_t;
    }

    public Measure.VoltMeasure_t volt_type(Measure_t measure){
        return values(measure)._volt_t;
    }

    public String title(Measure_t measure){
        return values(measure)._title;
    }

    public int row(Measure_t measure){
        return values(measure)._menu_row;
    }

    public int col(Measure_t measure){
        return values(measure)._menu_col;
    }

    /**
     * Looks up the entry at the key's index in the parallel list. For a key outside the table it
     * logs a warning and builds an unstored fallback of TIME type, both count kinds, and row and
     * column -1.
     */
    private MeasureBases_Values values(Measure_t measure){
        if( ! keys.contains(measure) ){
            Log.w(TAG, "MeasureBases_Values is not initialized for "+measure+"!");
            return new MeasureBases_Values(Measure.Type_t.TIME, 
                                           Measure.TimeMeasure_t.T_COUNT,
                                            Measure.VoltMeasure_t.V_COUNT,
                                            "",
                                            -1,
                                            -1);
        }

        return values.get(keys.indexOf(measure));
    }


}
