/*
 * Holds one frame of scope samples: a configuration id, an overdrive counter and sample bytes,
 * with mean and RMS computed lazily and cached. fromData parses a raw packet and rotates its
 * sample bytes by an amount taken from the header and a ConfigurationLow's trigger settings. It
 * then trims the bytes to the sample depth, and isTrig scans them for a trigger crossing. Frames
 * are Parcelable, and a static pool recycles them: newSamplesFrame takes and locks one, and
 * removeSamplesFrame or addAllAndClear unlock frames and put them back.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;

import com.syrevel.ikascope.helper.ByteHelper;
import com.syrevel.ikascope.helper.HexHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SamplesFrame implements Parcelable{

    private static final String TAG = "SampleFrame";

    private Short _id;
    private Integer _overdrive_counter;
    private byte[] _sample;
    /**
     * _mean and _rms stay null until first asked for, and fromData resets them to null.
     */
    private Double _mean;
    private Double _rms;
    /**
     * True while the frame is handed out by newSamplesFrame, false while it sits in the pool.
     */
    private AtomicBoolean _lock;

    public SamplesFrame(){
        _id = (short) 0;
        _overdrive_counter = 0;
        _sample = new byte[0];
        _mean = null;
        _rms = null;
        _lock = new AtomicBoolean(false);
    }

    /**
     * Reads fields in the same order writeToParcel writes them. A frame rebuilt from a Parcel is
     * unlocked.
     */
    protected SamplesFrame(Parcel in) {
        // Only one byte of the id travels; fromData takes the id from one signed byte, so ids from
        // packets survive the trip.
        _id = (short) in.readByte();
        _overdrive_counter = in.readInt();
        _sample = in.createByteArray();
        _mean = in.readDouble();
        _rms = in.readDouble();
        _lock = new AtomicBoolean(false);
    }

    public static final Creator<SamplesFrame> CREATOR = new Creator<SamplesFrame>() {
        @Override
        public SamplesFrame createFromParcel(Parcel in) {
            return new SamplesFrame(in);
        }

        @Override
        public SamplesFrame[] newArray(int size) {
            return new SamplesFrame[size];
        }
    };

    public synchronized short configuration_id(){
        return _id;
    }

    public synchronized Integer overdrive_counter(){
        return _overdrive_counter;
    }

    public synchronized byte[] samples(){
        return _sample;
    }

    /**
     * Java bytes are signed, so masking gives 0 to 255; byte -1 reads as 255.
     */
    private synchronized int sampleUint8(int index){
        return _sample[index] & 0xff;
    }

    /**
     * Scans with hysteresis: a pass arms when three samples lie more than 12 above (falling) or
     * below (rising) the trigger level, and only on later steps looks for a crossing of the level.
     * TRG_BOTH runs the falling pass, then the rising one from scratch. Frames of 20 bytes or
     * fewer give false.
     */
    public synchronized boolean isTrig( ConfigurationLow configuration_low ){

        int _r_trig_th_up = configuration_low.trigger_level() + 12;
        int _r_trig_th_down = configuration_low.trigger_level() - 12;

        int idx;
        boolean trig_act;

        if( _sample.length > 20 ) {

            // Trig Falling
            if ((configuration_low.trigger_polarity() == ScopeEnums.Trigger_Polarity_t.TRG_FALLING) ||
                    (configuration_low.trigger_polarity() == ScopeEnums.Trigger_Polarity_t.TRG_BOTH)) {
                // Steps 4 bytes at a time: at idx it arms on samples idx-6 to idx-4, and once
                // armed tests the four pairs from idx-8 to idx-4. With level 128, samples
                // 150,150,150 arm it and a later pair 130,120 returns true.
                for (trig_act = false, idx = 8; idx < _sample.length; idx += 4) {
                    if (false == trig_act) {
                        if ((sampleUint8(idx - 4) > _r_trig_th_up) && (sampleUint8(idx - 5) > _r_trig_th_up) && (sampleUint8(idx - 6) > _r_trig_th_up)) {
                            trig_act = true;
                        }
                    } else if (((sampleUint8(idx - 8) >= configuration_low.trigger_level() ) && (sampleUint8(idx - 7) < configuration_low.trigger_level() )) ||
                            ((sampleUint8(idx - 7) >= configuration_low.trigger_level() ) && (sampleUint8(idx - 6) < configuration_low.trigger_level() )) ||
                            ((sampleUint8(idx - 6) >= configuration_low.trigger_level() ) && (sampleUint8(idx - 5) < configuration_low.trigger_level() )) ||
                            ((sampleUint8(idx - 5) >= configuration_low.trigger_level() ) && (sampleUint8(idx - 4) < configuration_low.trigger_level() ))) {

                        return true;

                    }

                }

            }

            // Trig Rising
            if ((configuration_low.trigger_polarity() == ScopeEnums.Trigger_Polarity_t.TRG_RISING) ||
                    (configuration_low.trigger_polarity() == ScopeEnums.Trigger_Polarity_t.TRG_BOTH)) {
                // Mirror of the falling pass: arms below level minus 12, and fires when a pair
                // goes from at or below the level to above it.
                for (trig_act = false, idx = 8; idx < _sample.length; idx += 4) {
                    if (false == trig_act) {
                        if ((sampleUint8(idx - 4) < _r_trig_th_down) && (sampleUint8(idx - 5) < _r_trig_th_down) && (sampleUint8(idx - 6) < _r_trig_th_down)) {
                            trig_act = true;
                        }
                    } else if (((sampleUint8(idx - 8) <= configuration_low.trigger_level() ) && (sampleUint8(idx - 7) > configuration_low.trigger_level() )) ||
                            ((sampleUint8(idx - 7) <=configuration_low.trigger_level() ) && (sampleUint8(idx - 6) > configuration_low.trigger_level()  )) ||
                            ((sampleUint8(idx - 6) <= configuration_low.trigger_level() ) && (sampleUint8(idx - 5) > configuration_low.trigger_level()  )) ||
                            ((sampleUint8(idx - 5) <= configuration_low.trigger_level() ) && (sampleUint8(idx - 4) > configuration_low.trigger_level() ))) {

                        return true;

                    }

                }

            }
        }

        return false;
    }

    /**
     * Computed on the first call and cached until fromData sets new samples; rms() below works the
     * same way.
     */
    synchronized double mean(){
        if( _mean == null){
            compute_mean();
        }
        return _mean;
    }

    synchronized double rms(){
        if( _rms == null){
            compute_rms();
        }
        return _rms;
    }

    /**
     * A positive shift moves the first shift bytes to the end, a negative one the last bytes to
     * the front. Taking leftMost as leading and rightMost as trailing bytes, as toString labels
     * them, shift 2 on [a b c d e] gives [c d e a b], shift -2 gives [d e a b c].
     */
    private synchronized byte[] dataCircularShifting(byte[] samples, int shift){

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        try {
            if( shift == 0 ) os.write(samples);
            else {

                boolean right_shift = shift < 0;
                shift = (right_shift ? -shift : shift);

                // Reduces a shift that is larger than the array. When the shift is a multiple of
                // the length this gives 0, and the samples are kept as they are.
                if( shift > samples.length ) shift = shift % samples.length;

                if(shift > 0) {
                    if (!right_shift) {
                        os.write(ByteHelper.rightMost(samples, samples.length - shift));
                        os.write(ByteHelper.leftMost(samples, shift));
                    } else {
                        os.write(ByteHelper.rightMost(samples, shift));
                        os.write(ByteHelper.leftMost(samples, samples.length - shift));
                    }
                }else{
                    os.write(samples);
                }

            }
        } catch (IOException e) {
            // OutputStream.write(byte[]) declares IOException, so it has to be caught; whatever
            // was written before is still returned.
            e.printStackTrace();
        }

        return os.toByteArray();
    }

    /**
     * Sums unsigned values in a long and divides as double: samples 10, 20, 30 give 20.0, and an
     * empty frame gives 0 / 0.0, which is NaN.
     */
    private synchronized void compute_mean(){

        long sum = 0;
        for(int i=0; i < _sample.length ;i++) sum += sampleUint8(i);
        set_mean( sum / (_sample.length*1.0) );

    }

    /**
     * The square root of the mean squared deviation from mean(), i.e. the population standard
     * deviation: samples 0 and 2 have mean 1, squared deviations summing to 2, so sqrt(2 / 2) = 1.
     */
    private synchronized void compute_rms(){

        double sum2 = 0;
        double mean = mean();
        for(int i=0; i < _sample.length ;i++) sum2 += ((sampleUint8(i)-mean)*(sampleUint8(i)-mean));
        set_rms( Math.sqrt( sum2 / (_sample.length*1.0) ) );

    }

    /**
     * Byte 2 is the configuration id, byte 4 the overdrive counter, bytes 3 and 5 a rotation
     * amount, bytes 6 on the samples. Shorter packets leave the frame unchanged and give false.
     */
    public synchronized boolean fromData(byte[] data, ConfigurationLow configuration_low){

        boolean ret = false;

        if( data.length >= 6 ){

            set_overdrive_counter( ByteHelper.toUint8(data[4]) );
            // data[3] counts in steps of 4 bytes and data[5] adds single bytes: 10 and 2 give 42.
            int csp = (ByteHelper.toUint8(data[3]) * 4) + ByteHelper.toUint8(data[5]);
            // A normal trigger subtracts the post-trigger span in bytes: depth 100 and post 60
            // give 160, so with csp 42 the rotation is -118, moving the last 118 bytes to the
            // front.
            int offset = (configuration_low.trigger_type()  == ScopeEnums.Trigger_Type_t.TRG_FORCE ? 0 : (configuration_low.sample_depth() - configuration_low.trigger_post()) * 4);

            set_configuration_id( (short) data[2] );
            set_overdrive_counter( ByteHelper.toUint8(data[4]) );

            byte[] temp_samples = new byte[data.length-6];
            System.arraycopy(data, 6, temp_samples, 0, temp_samples.length);

            // Only the first 4 * sample_depth bytes are kept, 400 for depth 100.
            set_samples( ByteHelper.leftMost( dataCircularShifting(temp_samples, csp - offset), 4 * configuration_low.sample_depth()) );
            // Mean and RMS are computed again for the new samples.
            _mean = null;
            _rms = null;

            ret = true;
        }

        return ret;
    }

    private synchronized void set_configuration_id(short id){
        _id = id;
    }

    private synchronized void set_overdrive_counter( Integer counter ){
        _overdrive_counter = counter;
    }

    private synchronized void set_samples( byte[] samples ){
        _sample = samples;
    }

    private synchronized void set_mean( double mean ){
        _mean = mean;
    }

    private void set_rms( double rms ){
        _rms = rms;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString(){

        String _sample_values_first = "";
        String _sample_values_last = "";

        // Only the first and last 10 sample bytes are shown, in hex.
        byte[] _sample_first_bytes = ByteHelper.leftMost(samples(), 10);
        byte[] _sample_last_bytes = ByteHelper.rightMost(samples(), 10);

        for( byte b : _sample_first_bytes ) _sample_values_first += " 0x"+ HexHelper.toHex(b);
        for( byte b : _sample_last_bytes ) _sample_values_last += " 0x"+ HexHelper.toHex(b);
        
        return "Sample Frame: \n"+
               "- Configuration id: "+configuration_id()+"\n"+
               "- Overdrive counter: "+overdrive_counter()+"\n"+
               "- Samples first bytes: "+_sample_values_first+"\n"+
               "- Samples last bytes: "+_sample_values_last+"\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Mean and RMS are computed here when they were not yet.
        dest.writeByte(_id.byteValue());
        dest.writeInt(_overdrive_counter);
        dest.writeByteArray(_sample);
        dest.writeDouble(mean());
        dest.writeDouble(rms());
    }

    /**
     * Frames waiting for reuse, guarded by the list's own monitor in the static methods below.
     */
    private static final List<SamplesFrame> m_samples_frames = Collections.synchronizedList(new ArrayList<SamplesFrame>());
    /**
     * Lowered for each frame taken or dropped in newSamplesFrame and raised by removeSamplesFrame.
     */
    private static AtomicInteger m_samples_frames_nb = new AtomicInteger(0);

    /**
     * Drops locked frames from the head of the pool, such as a second copy of a frame returned
     * twice and already taken, then reuses the head or creates a frame. Only the head is checked.
     * A reused frame keeps old samples until fromData runs; the result comes back locked.
     */
    public static SamplesFrame newSamplesFrame(){
        SamplesFrame ret;
        synchronized (m_samples_frames) {

            while(!m_samples_frames.isEmpty() && m_samples_frames.get(0).isLock()){
                m_samples_frames_nb.decrementAndGet();
                m_samples_frames.remove(0);
            }

            if (!m_samples_frames.isEmpty()) {

                m_samples_frames_nb.decrementAndGet();
                ret = m_samples_frames.remove(0);

            } else {

                ret = new SamplesFrame();
            }
            
        }
        ret.setLock(true);
        return ret;
    }

    /**
     * Unlocks the frame and appends it to the pool for newSamplesFrame to reuse.
     */
    public static void removeSamplesFrame(SamplesFrame samples_frame) {
        synchronized (m_samples_frames) {
            samples_frame.setLock(false);
            m_samples_frames.add(samples_frame);
        }
        m_samples_frames_nb.incrementAndGet();
    }

    /**
     * Every frame in the given list is unlocked and appended to the pool, then the caller's list
     * is emptied.
     */
    public static void addAllAndClear(List<SamplesFrame> samples_frames) {
        synchronized (m_samples_frames) {
            for(SamplesFrame samples_frame : samples_frames) samples_frame.setLock(false);
            m_samples_frames.addAll(samples_frames);
        }
        samples_frames.clear();
    }

    /**
     * True only when the state changes: locking a locked frame or unlocking an unlocked one gives
     * false and leaves it as is.
     */
    public boolean setLock(boolean lock) {
        return _lock.compareAndSet(!lock, lock);
    }

    public boolean isLock() {
        return _lock.get();
    }
}
