/*
 * Holds what a scope display draws: captured curves kept newest first, the measures chosen for
 * display with their text values, cursor settings, a measure mode, offsets and scales, and a
 * high-level configuration. Capture code pushes each new curve to the front with append_lines, and
 * free_lines and clear_200ms_lines trim the list. Drawing code asks lines or lines_high for the
 * curves within a time window measured back from the newest curve. Measures are registered by slot
 * with add_measure, updated on each append, and turned into text by computeMeasure for
 * measureValue. The state can be saved and restored with write/read on data streams, copied with
 * set, or passed as a Parcel, which carries only the configuration, mode, cursors, view transform
 * and curves.
 */
package com.syrevel.ikascope.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.syrevel.ikascope.lowlevel.scope.ConfigurationHigh;
import com.syrevel.ikascope.lowlevel.scope.ConfigurationLow;
import com.syrevel.ikascope.lowlevel.scope.GraphData;
import com.syrevel.ikascope.lowlevel.scope.Measure;
import com.syrevel.ikascope.lowlevel.scope.MeasureBases;
import com.syrevel.ikascope.lowlevel.superclass.SuperHandler;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// this class is for edition all informations to write on the drawing area

@SuppressWarnings("deprecation")
public class DataViewHelper extends SuperHandler  implements   Parcelable  {

    /**
     * Default window width in milliseconds that the shortest lines_high overload passes to lines.
     */
    private final static int MS_ELAPSED = 10;
    /**
     * Default maximum number of curves that lines returns and free_lines keeps.
     */
    private final static int NB_ELAPSED = 10;
    private final static int MS_PERSISTANCE = 20;
    private final static int NB_PERSISTANCE = 10;

    /**
     * Written first by write; read accepts only this value and otherwise leaves the state
     * untouched.
     */
    private final static int DATAVIEWHELPER_VERSION_1_0 = 1 ; ///< document format version

    /**
     * A key present here is what measureIsUsed and measures_used report; append_lines cuts each
     * list down to one entry.
     */
    private final HashMap<MeasureBases.Measure_t, ArrayList<Measure>> m_measures;  ///< measure curves
    /**
     * Rebuilt by computeMeasure from the lists in m_measures; measureValue falls back to "****"
     * for a kind missing here.
     */
    private final HashMap<MeasureBases.Measure_t, String> m_measures_map;  ///< current measure
    /**
     * Maps a display slot index to the measure kind shown there; write emits slots 0 to
     * NB_MEASURES-1 and read restores them under the same indices.
     */
    private final HashMap<Integer, MeasureBases.Measure_t > m_measures_positions;  ///< positions measures curves

    private CursorsInfo m_cursors;

    /**
     * Updated in place through set; high() returns a new ConfigurationHigh built from it rather
     * than this instance.
     */
    private final ConfigurationHigh m_high;

    // it may have some progress => need to be secure between thread!
    private final List<GraphData> m_graph_data;

    private final static String TAG = "DataViewHelper";

    /**
     * Cycled by toggleMeasureMode and set to MEASURE_OFF by reset.
     */
    private MeasureMode_t m_measure_mode ;

    /**
     * Number of measure slots that write emits. It is written as one byte and read back as a
     * signed byte, so it must stay within 0..127 for read to see the same count.
     */
    public static int NB_MEASURES;

    public double offset_x;   ///< in graph unit
    public double offset_y;   ///< in graph unit
    /**
     * After reset the scales are 1 and the offsets are 0.
     */
    public double scale_x;
    public double scale_y;


    /**
     * Init default values
     */
    public DataViewHelper( )  {

        m_measures = new HashMap<>() ;
        m_measures_map = new HashMap<>() ;
        m_measures_positions = new HashMap<>() ;
        m_cursors = new CursorsInfo();

        m_high = new ConfigurationHigh();

        m_graph_data = Collections.synchronizedList(new ArrayList<GraphData>());

        // reset sets the view, cursor and mode defaults and empties the newly made collections.
        reset() ;
    }

    /**
     * Replaces this helper's state with other's. reset runs first so nothing of the old state
     * survives; then the measure maps are merged in and computeMeasure re-derives their text.
     */
    public void set(DataViewHelper other)
    {
        // set all
        reset();

        m_measures.putAll(other.m_measures);
        m_measures_map.putAll(other.m_measures_map);
        m_measures_positions.putAll(other.m_measures_positions);
        computeMeasure();

        m_measure_mode = other.m_measure_mode;

        m_cursors.set(other.m_cursors);

        offset_x = other.offset_x;
        offset_y = other.offset_y;
        scale_x = other.scale_x;
        scale_y = other.scale_y;

        m_high.set( other.m_high );

        // Each curve is copied through its own write/read into a curve of this helper's.
        for ( GraphData d : other.m_graph_data ) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                d.write( new DataOutputStream(bytes) );
                GraphData copy = GraphData.newGraphData();
                copy.read( new DataInputStream( new ByteArrayInputStream(bytes.toByteArray()) ) );
                m_graph_data.add( copy );
            } catch (IOException e) {
                // A curve whose copy throws is logged and left out, so this helper can hold fewer
                // curves than other, while the rest keep their newest-first order.
                Log.e(TAG, "Failed to copy a curve", e);
            }
        }
    }

    /**
     * Brings the display state back to defaults. Measures are turned off, and every slot, value
     * list and text is removed together, so measure_at, measureIsUsed and measureValue stay
     * consistent.
     */
    public void reset()
    {
        synchronized (this)
        {
            synchronized (this)
            {
                m_high.reset() ;

                m_cursors.reset();
                offset_x = 0.;
                offset_y = 0.;

                scale_x = 1.;
                scale_y = 1.;

                m_measure_mode = MeasureMode_t.MEASURE_OFF;
                // remove measures
                m_measures_positions.clear();
                m_measures.clear();
                m_measures_map.clear();

                GraphData.addAllAndClear(m_graph_data);
            }
        }
    }

    /**
     * Uses the default window: 20 ms wide, ending 10 ms before the newest curve, with at most
     * NB_ELAPSED curves.
     */
    public ArrayList<GraphData> lines()
    {
        return lines(20L);
    }

    public ArrayList<GraphData> lines(long xms)
    {
        return lines(xms, 10L );
    }

    public ArrayList<GraphData> lines(long xms, long offset_ms )
    {
        return lines(xms, offset_ms, NB_ELAPSED  );
    }

    /**
     * Returns the curves whose timestamp lies in [newest - xms - offset_ms, newest - offset_ms].
     * The scan starts at the newest curve, so the result stays newest first and stops at
     * nb_elapsed entries. For example, with the newest at 1000 ms, xms 20 and offset_ms 10, curves
     * stamped 970 to 990 qualify. When none do, the newest curve alone is returned; an empty store
     * yields an empty result.
     */
    public ArrayList<GraphData> lines(long xms, long offset_ms, long nb_elapsed)
    {
        ArrayList<GraphData> ret = new ArrayList<>();

        // Held so that free_lines, which takes the same lock, cannot remove curves while indices
        // are read here.
        synchronized ( m_graph_data )
        {
            if (!m_graph_data.isEmpty())
            {
                // we can display the first one
                final long ms_min = m_graph_data.get(0).currentMSecsSinceEpoch() - xms - offset_ms ;
                final long ms_max = m_graph_data.get(0).currentMSecsSinceEpoch() - offset_ms;
                for (int icurve = 0; icurve < m_graph_data.size(); icurve++) {
                    if ( (m_graph_data.get(icurve).currentMSecsSinceEpoch() >= ms_min) && ( m_graph_data.get(icurve).currentMSecsSinceEpoch() <= ms_max) )
                        ret.add(m_graph_data.get(icurve));

                    if (ret.size() >= nb_elapsed)
                        break;
                }

                if (ret.isEmpty()) // nothing in range: fall back to the newest one
                {
                    ret.add(m_graph_data.get(0));
                }
            }
        }
        return ret;
    }

    /**
     * Drops every curve but leaves measures, cursors and configuration as they are.
     */
    public void remove_lines( )
    {
        synchronized (this) {
            GraphData.addAllAndClear(m_graph_data);
        }
    }

    /**
     * Trims to the 10-curve default and to curves no older than 30 ms before the newest.
     */
    public void free_lines( )
    {
        free_lines( 30L ,  NB_ELAPSED);
    }

    /**
     * Removes curves from the oldest end while more than nb_elapsed remain or the oldest is
     * stamped before newest - max_elapsed_ms, and passes each removed curve to
     * GraphData.removeGraphData. With the newest at 1000 ms and 30 ms, anything below 970 goes.
     * The newest curve always passes the age test, so it survives unless nb_elapsed is zero or
     * less.
     */
    public void free_lines( long max_elapsed_ms, long nb_elapsed )
    {
        synchronized ( m_graph_data )
        {
            if (!m_graph_data.isEmpty())
            {
                final long ms_max = m_graph_data.get(0).currentMSecsSinceEpoch() - max_elapsed_ms ;
                while (  (m_graph_data.size() > 0) && ( (m_graph_data.size() > nb_elapsed ) || (m_graph_data.get(m_graph_data.size()-1).currentMSecsSinceEpoch() < ms_max )   )   ) {
                    // remove last one
                    GraphData d=m_graph_data.remove(m_graph_data.size() - 1) ;
                    GraphData.removeGraphData( d );
                }
            }
        }
    }

    /**
     * Pushes a new curve to the front only if it is strictly newer than the current newest; an
     * older or equal timestamp is ignored without trace. If other_c's configuration_id differs
     * from that of the newest stored curve, all curves are flushed and the high configuration is
     * taken from the new curve, so storage starts over under the new configuration.
     */
    public void append_lines( GraphData data , ConfigurationLow other_c) {
        synchronized (this) {
            if ( m_graph_data.isEmpty() || (data.currentMSecsSinceEpoch() > m_graph_data.get(0).currentMSecsSinceEpoch())) {
                // append graph data
                if ( (!m_graph_data.isEmpty()) && (m_graph_data.get(0).low().configuration_id() != other_c.configuration_id()) ) {
                    // remove old elements
                    GraphData.addAllAndClear(m_graph_data);
                    // refresh config high!
                    m_high.set(data.low().high());
                }

                m_graph_data.add(0, data); // insert at the front (newest first)

                // add all measures depending on Measures variable
                for (Map.Entry<MeasureBases.Measure_t, ArrayList<Measure> > m : m_measures.entrySet() )
                {
                    // Each used measure takes its value from the new curve, and its list is cut to
                    // that single entry, so the text computed next reflects only this curve.
                    m.getValue().add(0, new Measure( data.measure( m.getKey() ) ) ) ;
                    // remove old ones
                    while (m.getValue().size()>1)
                    {
                        m.getValue().remove(m.getValue().size()-1);
                    }
                }
                computeMeasure();
            }
        }
    }

    /**
     * Removes, from the newest end, every curve stamped later than 200 ms before the newest,
     * including the newest itself. With the newest at 1000 ms, curves after 800 ms go and those at
     * 800 ms or earlier stay; the log line reports how many were removed and how many remain.
     */
    public void clear_200ms_lines( )
    {
        // Takes this helper's lock and then the list's, in the same order that add_measure uses.
        synchronized ( this )
        {
            synchronized ( m_graph_data )
            {
                if ( ! m_graph_data.isEmpty() ) {
                    final int orisize = m_graph_data.size() ;
                    final long ms_max = m_graph_data.get(0).currentMSecsSinceEpoch() - 200 ;
                    while (  (m_graph_data.size() > 0) && (  (m_graph_data.get(0).currentMSecsSinceEpoch() > ms_max )   )   ) {
                        // remove newest one
                        GraphData d=m_graph_data.remove(0) ;
                        GraphData.removeGraphData( d );
                    }
                    Logger.t(TAG).v("Remove "+ (orisize-m_graph_data.size()) +" graphdata, reste : "+m_graph_data.size());
                }
            }
        }
    }

    /**
     * Registers measure m at display slot pos with one value per stored curve, newest first, then
     * refreshes every measure text. Adding a kind that is already used replaces its values, but an
     * earlier slot holding the same kind is left as it is.
     */
    public void add_measure( MeasureBases.Measure_t m , int pos )
    {
        synchronized (this) {
            ArrayList<Measure> vals = new ArrayList<>();
            // initialize
            if (m_graph_data != null) synchronized (m_graph_data) {
                for (GraphData d : m_graph_data) {
                    vals.add( new Measure( d.measure(m) )) ;
                }
            }
            m_measures.put(m, vals);

            m_measures_positions.put(pos,m);
            computeMeasure();
        }
    }

    /**
     * Removes m from the value lists, from the texts and from every slot that shows it, so
     * measure_at then returns None for those slots.
     */
    public void remove_measure( MeasureBases.Measure_t m )
    {
        synchronized (this) {
            m_measures.remove(m);
            m_measures_map.remove(m);
            m_measures_positions.values().removeAll(Collections.singleton(m));
        }
    }

    /**
     * Copies hc into the held configuration, the same as setHigh and setConfigurationHigh do.
     */
    public void setHight( ConfigurationHigh hc )
    {
        synchronized (this) {
            m_high.set(hc);
        }
    }

    /**
     * The copy is built under the lock, so a concurrent setHigh cannot interleave with it.
     */
    public ConfigurationHigh high() {
        synchronized ( this ) {
            return new ConfigurationHigh(m_high);
        }
    }

    /**
     * Uses a 10 ms window ending 20 ms before the newest curve, with up to NB_ELAPSED curves.
     */
    public ConfigurationHigh lines_high(ConfigurationHigh default_c) {
        return lines_high( default_c, MS_ELAPSED, 20L, NB_ELAPSED );
    }

    public ConfigurationHigh lines_high(ConfigurationHigh default_c, long max_elapsed_ms ) {
        return lines_high(default_c, max_elapsed_ms, 20L, NB_ELAPSED );
    }

    public ConfigurationHigh lines_high(ConfigurationHigh default_c, long max_elapsed_ms, long ms_offset ) {
        return lines_high(default_c, max_elapsed_ms, ms_offset, NB_ELAPSED );
    }

    // curves high conf can change depending on call
    public ConfigurationHigh lines_high(ConfigurationHigh default_c, long max_elapsed_ms, long ms_offset, long nb_elapsed) {
        ArrayList<GraphData> lines = lines(max_elapsed_ms , ms_offset, nb_elapsed );
        if (!lines.isEmpty()) {
            return lines.get(0).high() ;
        }
        else return default_c;
    }

    public void setConfigurationHigh( ConfigurationHigh c )
    {
        synchronized ( this )
        {
            m_high.set(c);
        }
    }

    public boolean measureIsUsed( MeasureBases.Measure_t m )
    {
        synchronized (this) {
            return m_measures.containsKey(m);
        }
    }

    /**
     * Rebuilds the text of every used measure from a Measure made out of its whole value list;
     * entries for removed measures are dropped by remove_measure, not here.
     */
    public void computeMeasure()
    {
        synchronized (this) {
            for ( Map.Entry<MeasureBases.Measure_t, ArrayList<Measure> > m : m_measures.entrySet() ) {
                m_measures_map.put( m.getKey() , new Measure( m.getValue()).text() ) ;
            }
        }
    }

    public ArrayList<MeasureBases.Measure_t> measures_used()
    {
        ArrayList<MeasureBases.Measure_t> ret = new ArrayList<>();
        synchronized (this) {
            ret.addAll( m_measures.keySet()) ;
        }
        return ret;
    }

    /**
     * Returns the measure kind at slot pos, or None for an empty slot.
     */
    public MeasureBases.Measure_t measure_at(int pos)
    {
        synchronized (this) {
            if (m_measures_positions.containsKey(pos)) {
                return m_measures_positions.get(pos);
            }
        }
        return MeasureBases.Measure_t.None;
    }

    /**
     * Returns the last computed text for m, or "****" when m has none yet, as after read until
     * computeMeasure runs.
     */
    public String measureValue( MeasureBases.Measure_t m )
    {
        synchronized (this) {
            if ( !m_measures_map.containsKey(m)) {
                return "****";
            }
            else {
                return m_measures_map.get(m);
            }
        }
    }

    /**
     * Cycles OFF, TIME, VOLTAGE and back to OFF by stepping the ordinal modulo the number of
     * constants.
     */
    public void toggleCursorType( )
    {
        synchronized (this) {
            m_cursors.mode = CursorMode_t.values()[   (m_cursors.mode.ordinal()+1) % (CursorMode_t.values().length) ] ;
        }
    }

    /**
     * Cycles the measure mode the same way: OFF, EDIT, ON, then OFF again.
     */
    public void toggleMeasureMode()
    {
        synchronized (this) {
            m_measure_mode = MeasureMode_t.values()[ (m_measure_mode.ordinal()+1) % (MeasureMode_t.values().length) ] ;
        }
    }

    public MeasureMode_t getMeasureState() { return m_measure_mode ; }

    public void setMeasureState( MeasureMode_t measureState ) { m_measure_mode = measureState; }

    /**
     * Restores state written by write, in the same field order. The cursor and measure modes come
     * back as byte ordinals used as indices into the enum values, so a byte outside the enum
     * throws ArrayIndexOutOfBoundsException. On an unknown version nothing past the version int is
     * read and the state is left unchanged.
     */
    public DataInputStream read( DataInputStream in ) throws IOException {
        synchronized ( this ) {

            int version = in.readInt();
            if (version == DATAVIEWHELPER_VERSION_1_0) {
                offset_x = in.readDouble();
                offset_y = in.readDouble();
                scale_x = in.readDouble();
                scale_y = in.readDouble() ;

                m_cursors.reset();
                m_cursors.mode = CursorMode_t.values()[in.readByte()];
                m_cursors.tA = in.readDouble();
                m_cursors.tB = in.readDouble();
                m_cursors.vA = in.readDouble();
                m_cursors.vB = in.readDouble();

                m_measure_mode = MeasureMode_t.values()[ in.readByte() ];
                // The stream's slots replace the measures this view had.
                m_measures_positions.clear();
                m_measures.clear();
                m_measures_map.clear();
                byte nb_m  = in.readByte();

                Log.d(TAG, "measures to read : "+nb_m);
                // Slot i keeps its index even when an earlier slot was None, so gaps in the saved
                // layout survive; None slots are simply not registered.
                for ( int i = 0 ; i < nb_m ; i++ )
                {
                    MeasureBases.Measure_t m = MeasureBases.Measure_t.get( in.readInt() ) ;
                    if (m != MeasureBases.Measure_t.None) {
                        m_measures.put( m, new ArrayList<Measure>() );
                        m_measures_positions.put(i,m);
                        Log.d(TAG, "measure read : " + m.name());
                    }
                }

                GraphData.addAllAndClear(m_graph_data);

                int nb_g  = in.readInt()  ;
                Log.d(TAG, "graph to read : "+nb_g);
                for ( int i=0 ; i < nb_g; i++ )
                {
                    // Curves are read in stream order, which write produces newest first, and
                    // appended so that order is kept.
                    GraphData d = GraphData.newGraphData() ;
                    d.read(in);
                    m_graph_data.add(d);
                    // compute measure now
                    // add all measures depending on Measures variable
                    for ( Map.Entry<MeasureBases.Measure_t, ArrayList<Measure> > m : m_measures.entrySet() )
                    {
                        // Each value is prepended, so after the loop a list's first entry comes
                        // from the last curve read; each list is capped at 200 entries.
                        m.getValue().add(0, new Measure( d.measure( m.getKey() ) ) ) ;
                        // remove old ones
                        while (m.getValue().size() > 200)
                        {
                            m.getValue().remove(m.getValue().size()-1);
                        }
                    }
                }

                // The high configuration follows the first curve read, which is the newest.
                if (nb_g > 0) {
                    m_high.set(m_graph_data.get(0).low().high()) ;
                }

            } else {
                Log.w(TAG, "file version error!");
            }

            return in;
        }
    }

    /**
     * Writes the version, view transform, cursors, both modes, NB_MEASURES slot ids and then every
     * curve, in the exact order read expects. An empty slot gets None's value, and slots at
     * NB_MEASURES or above are not written.
     */
    public DataOutputStream write( DataOutputStream out ) throws IOException {
        synchronized (this) {

            out.writeInt(DATAVIEWHELPER_VERSION_1_0);
            out.writeDouble( offset_x );
            out.writeDouble( offset_y );
            out.writeDouble( scale_x );
            out.writeDouble( scale_y );

            out.writeByte(  m_cursors.mode.ordinal() ) ;
            out.writeDouble( m_cursors.tA );
            out.writeDouble( m_cursors.tB );
            out.writeDouble( m_cursors.vA );
            out.writeDouble( m_cursors.vB );

            out.writeByte( m_measure_mode.ordinal() );

            out.writeByte( NB_MEASURES ) ;
            for ( int i = 0 ; i < NB_MEASURES ; i++ )
            {
                if (m_measures_positions.containsKey(i) ) {
                    out.writeInt( m_measures_positions.get(i).value ) ;
                }
                else {
                    out.writeInt( MeasureBases.Measure_t.None.value ) ;
                }
            }
            // Under the list's own lock, which free_lines takes, so the count matches the curves.
            synchronized ( m_graph_data ) {
                Log.d(TAG, "graph to write : "+m_graph_data.size());
                out.writeInt( m_graph_data.size() ) ;
                for ( GraphData d :  m_graph_data)
                {
                    d.write(out);
                }
            }

            return out ;
        }
    }

    /**
     * Rebuilds a helper through the Parcel constructor below.
     */
    public static final Creator<DataViewHelper> CREATOR = new Creator<DataViewHelper>() {
        @Override
        public DataViewHelper createFromParcel(Parcel in) {
            return new DataViewHelper(in);
        }

        @Override
        public DataViewHelper[] newArray(int size) {
            return new DataViewHelper[size];
        }
    };

    // Parcel
    protected DataViewHelper(Parcel in) {

        // Reads fields in the order writeToParcel writes them: high configuration, measure mode,
        // cursors, offsets, scales, then curves. Measures are not carried, so the new helper
        // starts with none in use.
        m_high = in.readParcelable( ConfigurationHigh.class.getClassLoader() );

        m_measure_mode = in.readParcelable( MeasureMode_t.class.getClassLoader() );

        m_cursors = in.readParcelable( CursorsInfo.class.getClassLoader() );
        offset_x = in.readDouble();
        offset_y = in.readDouble();
        scale_x = in.readDouble();
        scale_y = in.readDouble();

        m_measures = new HashMap<>();
        m_measures_map = new HashMap<>() ;
        m_measures_positions = new HashMap<>() ;

        m_graph_data = Collections.synchronizedList( new ArrayList<GraphData>() );
        // read curves
        m_graph_data.addAll( in.createTypedArrayList( GraphData.CREATOR ) );
    }

    public void setCursorsInfo( CursorsInfo c )
    {
        synchronized (this)
        {
            m_cursors.set(c);
        }
    }

    /**
     * Returns a new CursorsInfo filled from the current one, so the caller gets a separate object
     * rather than this helper's own.
     */
    public CursorsInfo cursors() {
        CursorsInfo c = new CursorsInfo();
        synchronized (this)
        {
            c.set( m_cursors );
        }
        return c;
    }

    public void setHigh( ConfigurationHigh h)
    {
        synchronized (this)
        {
            m_high.set( h );
        }
    }

    /**
     * Returns the same value as getMeasureState, but read under the lock.
     */
    public MeasureMode_t measureMode()
    {
        synchronized (this)
        {
            return m_measure_mode;
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor; measures and their slots are left out.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // write high
        dest.writeParcelable(m_high, flags);

        dest.writeParcelable( m_measure_mode , flags );

        dest.writeParcelable( m_cursors , flags );
        dest.writeDouble(offset_x);
        dest.writeDouble(offset_y);
        dest.writeDouble(scale_x);
        dest.writeDouble(scale_y);

        dest.writeTypedList(m_graph_data);
    }


    /**
     * Enum : possible measure modes
     */
    public enum MeasureMode_t implements Parcelable {
        /**
         * Declaration order sets the ordinals that toggleMeasureMode cycles through and that
         * write, read and the Parcel form store, so reordering or inserting constants changes how
         * saved data is read.
         */
        MEASURE_OFF,
        MEASURE_EDIT,
        MEASURE_ON ;

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MeasureMode_t> CREATOR = new Creator<MeasureMode_t>() {
            @Override
            public MeasureMode_t createFromParcel(Parcel in) {
                // Maps the stored ordinal back to a constant; an int out of range throws.
                return MeasureMode_t.values()[in.readInt()];
            }

            @Override
            public MeasureMode_t[] newArray(int size) {
                return new MeasureMode_t[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt( this.ordinal() );
        }
    } ;


    // 3 positions
    public enum CursorMode_t implements Parcelable {
        /**
         * Ordinals are stored by write and the Parcel form, and toggleCursorType cycles through
         * them in this order.
         */
        CURSOR_OFF,
        CURSOR_TIME,
        CURSOR_VOLTAGE;

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<CursorMode_t> CREATOR = new Creator<CursorMode_t>() {
            @Override
            public CursorMode_t createFromParcel(Parcel in) {
                return CursorMode_t.values()[in.readInt()];
            }

            @Override
            public CursorMode_t[] newArray(int size) {
                return new CursorMode_t[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt( this.ordinal() );
        }
    };

}
