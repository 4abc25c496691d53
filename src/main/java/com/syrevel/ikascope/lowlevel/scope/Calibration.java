/*
 * Holds a probe calibration record (seven ADC reference bytes, seven gain factors and a 5×7 table
 * of offsets) and moves it between three forms. These are a fixed 200-byte block ending in a
 * checksum (save/load over write/read), an Android Parcel, and copies made through set. load marks
 * the record invalid before parsing, and again if the magic byte or checksum fails, so isValid
 * reports whether the last load succeeded. The allocating constructors must create the arrays
 * before reset or set, because both only write into arrays that already exist.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.syrevel.ikascope.lowlevel.crypt.Crypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Calibration data is stored in an array of 200 bytes.
 */
public class Calibration implements Parcelable
{
    /**
     * Marker expected in the first byte; write always emits it, so every block produced by save
     * starts with it.
     */
    public static final byte MAGIC_BYTE = (byte)0xAA;
    public static final int VERSION = 1;
    /**
     * Stored in the first byte and the version to mark a failed load; as a version it is -1, which
     * still passes the version test in isValid, so only the first byte makes the record invalid.
     */
    public static final byte NOT_VALID = -1;
    private String TAG = getClass().getCanonicalName();

    /**** PRIVATE MEMBERS ****/
    private byte _first_byte;
    /**
     * Version read from data; read clears the offset table when this is 0.
     */
    private byte _version;
    private long _timestamp;
    /**
     * One reference byte per row, read back through adc_ref as a sign-extended int.
     */
    private byte[] _adc_ref;
    /**
     * Indexed [group][row], with NB_GROUP_OFFSET groups of NB_ROW values each.
     */
    private short[][] _offset;
    /**
     * Per-row gain; reset sets each to 1.0.
     */
    private double[] _offset_gain;

    public static final int NB_GROUP_OFFSET = 5;
    public static final int NB_ROW = 7;

    /*****************************************************************
     * Public interface
     ****************************************************************/

    /**
     * Constructors
     */
    public Calibration()
    {
        // Arrays are sized here because reset fills them in place and would fail on null arrays.
        _offset = new short[NB_GROUP_OFFSET][NB_ROW];
        _offset_gain = new double[NB_ROW];
        _adc_ref = new byte[NB_ROW];

        reset(); // Reset now
    }

    /**
     * Field order must match writeToParcel() exactly.
     */
    protected Calibration(Parcel in)
    {
        // Reads in the same order as writeToParcel writes; the two arrays take whatever lengths
        // were written, not necessarily NB_ROW.
        _first_byte = in.readByte();
        _version = in.readByte();
        _timestamp = in.readLong();
        _offset_gain = in.createDoubleArray();
        _adc_ref = in.createByteArray();

        // Group count comes from the parcel; each offset travels as an int and is narrowed back to
        // short.
        int size_offset_array = in.readInt();
        _offset = new short[NB_GROUP_OFFSET][NB_ROW];
        for(int i=0; i<size_offset_array; ++i)
        {
            for(int j=0; j<NB_ROW; ++j)
            {
                _offset[i][j] = (short)in.readInt();
            }
        }
    }

    /**
     * Allocates its own arrays so that set copies values into them instead of sharing the source's
     * arrays.
     */
    public Calibration(Calibration o)
    {
        _offset = new short[NB_GROUP_OFFSET][NB_ROW];
        _offset_gain = new double[NB_ROW];
        _adc_ref = new byte[NB_ROW];

        set(o);
    }

    /**
     * Write the various data to parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(_first_byte);
        dest.writeByte(_version);
        dest.writeLong(_timestamp);
        dest.writeDoubleArray(_offset_gain);
        dest.writeByteArray(_adc_ref);
        // Group count precedes the offsets so the Parcel constructor knows how many rows of NB_ROW
        // values follow.
        dest.writeInt(_offset.length);
        for(short[] i : _offset)
        {
            for(short j : i)
            {
                dest.writeInt((int) j);
            }
        }
    }

    /**
     * Serializes the calibration and stores the CRC in the last byte
     */
    public byte[] save()throws IOException
    {
        // write produces 1+1+8+7+7*8+5*7*2 = 143 bytes; copyOf pads them with zeros to 200 so the
        // block always has the same size.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bos);

        this.write(output);
        byte tab[] = Arrays.copyOf(bos.toByteArray(), 200);

        Log.e(TAG, "TODO : save");
        // Checksum covers bytes 0..198 and is stored in byte 199, the same span load recomputes.
        tab[200-1] = Crypt.ika_crc(Arrays.copyOf(tab, 200-1));
        return tab;
    }

    /*****************************************************************
     * Getters
     ****************************************************************/
    public boolean isValid()
    {
        // Both tests are needed: a failed load sets the version to NOT_VALID (-1), which is below
        // VERSION, so only the first byte rejects it.
        return _first_byte == MAGIC_BYTE && _version <= VERSION;
    }

    public boolean isUpToDate()
    {
        return _version == VERSION;
    }

    public byte   first_byte            (){ return _first_byte; }
    public short  version               (){ return (short)_version; }
    public long   timestamp             (){ return _timestamp; }

    /**
     * Out-of-range indexes yield 0 instead of throwing; offset_gain and adc_ref do the same.
     */
    public short  offset                (int group, int probe)
    {
        short ret = 0x000;

        if(group >= 0 && group < NB_GROUP_OFFSET
        && probe >= 0 && probe < NB_ROW)
        {
            ret = _offset[group][probe];
        }

        return ret;
    }

    public double offset_gain          (int i)
    {
        return (i < 0 || i >= NB_ROW)?0.:_offset_gain[i];
    }

    public int     adc_ref             (int i)
    {
        // The byte widens with sign extension, so a stored 0xC8 reads as -56.
        return (i < 0 || i >= NB_ROW)?0:_adc_ref[i];
    }

    /*****************************************************************
     * Setters
     ****************************************************************/
    /**
     * Method to load all the datas from a byte array
     */
    public boolean load(byte[] data) throws IOException
    {
        // Marks the record invalid up front, so an early return on a wrong length, or an exception
        // from read, leaves isValid false.
        set_first_byte(NOT_VALID);
        set_version(NOT_VALID);

        if (data.length != 200)
            return false;

        // Load datas
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream stream = new DataInputStream(byteStream);
        // Fields are overwritten from the data before any check, so a rejected block still leaves
        // its values in the object, only flagged invalid.
        read(stream);
        stream.close();

        // Check that first byte is valid
        if (first_byte() != MAGIC_BYTE) {
            Log.w(TAG, "First byte is not valid!");
            set_first_byte(NOT_VALID);
        }
        // Test CKSUM
        else {
            // Stored checksum from the last byte, compared with one recomputed over the other 199
            // bytes.
            short cksum = data[200-1];
            short cksum_computed = Crypt.ika_crc(Arrays.copyOf(
                                data, data.length - 1));

            if (cksum_computed != cksum) {
                Log.w(TAG, "Error CRC!");
                set_first_byte(NOT_VALID);
            } else { return true; }
        }

        return false;
    }

    /**
     * Method to reattribute default values to attributes
     */
    public void reset()
    {
        // Restores a valid current-version record with gain 1.0, zero offsets and zero ADC
        // references, stamped with the current time.
        set_first_byte(MAGIC_BYTE);
        _version = VERSION;

        set_timestamp_current();

        for(int i=0; i<NB_ROW; ++i)
        {
            _adc_ref[i] = 0;
        }

        for(int i=0; i<NB_ROW; ++i)
        {
            _offset_gain[i] = 1.;
        }

        for(int i=0; i<NB_GROUP_OFFSET; ++i)
            for(int j=0; j<NB_ROW; ++j)
                _offset[i][j] = 0x000;
    }

    /**
     * Set byte if at first byte of calibration
     * @param val, byte to give coherence
     */
    public void set_first_byte(byte val) { _first_byte = val; }

    public void set_version(byte val) { _version = val; }
    public void set_timestamp(long val) { _timestamp = val; }

    /**
     * Set the timestamp to current system time
     */
    public void set_timestamp_current() { _timestamp = System.currentTimeMillis(); }

    /**
     * @param group, id of group of probe to access: [0, 4]
     * @param probe, id of probe to access: [0, 6]
     * @param val, value to stick
     */
    public boolean set_offset                (int group, int probe, short val)
    {
        boolean ret = false;
        if(group >= 0 && group < NB_GROUP_OFFSET
        && probe >= 0 && probe < NB_ROW)
        {
            _offset[group][probe] = val;
            ret = true;
        }

        return ret;
    }

    /**
     * The float is widened to double when stored.
     */
    public boolean set_offset_gain          (int i, float val)
    {
        boolean ret = false;
        if(i >= 0 && i < NB_ROW)
        {
            _offset_gain[i] = val;
            ret = true;
        }

        return ret;
    }

    public boolean set_adc_ref             (int i, short val)
    {
        boolean ret = false;
        if(i >= 0 && i < NB_ROW)
        {
            // Only the low 8 bits are kept, e.g. 300 is stored as 44.
            _adc_ref[i] = (byte)val;
            ret = true;
        }

        return ret;
    }

    /**
     * Layout must mirror write: first byte, version, timestamp, 7 ADC bytes, 7 doubles, then 35
     * shorts group by group.
     */
    public DataInputStream read(DataInputStream stream) throws IOException {

        set_first_byte(stream.readByte());
        _version = stream.readByte();

        _timestamp = stream.readLong();

        for(int i=0; i<NB_ROW; ++i)
            _adc_ref[i] = stream.readByte();

        for(int i=0; i<NB_ROW; ++i)
            _offset_gain[i] = stream.readDouble();

        for(int i=0; i<NB_GROUP_OFFSET; ++i)
            for(int j=0; j<NB_ROW; ++j)
                _offset[i][j] = stream.readShort();

        // Version 0 offsets are still consumed above to keep the stream aligned, but their values
        // are replaced by zero.
        if( _version == 0 )
        {
            for(int i=0; i<NB_GROUP_OFFSET; ++i)
                for(int j=0; j<NB_ROW; ++j)
                    _offset[i][j] = 0x000;
        }

        return stream;
    }

    public DataOutputStream write(DataOutputStream stream) throws IOException {

        // Writes the constants rather than the fields, so a saved record always carries the magic
        // byte and current version even if this object was flagged invalid.
        stream.writeByte(MAGIC_BYTE);
        stream.writeByte(VERSION);
        stream.writeLong(_timestamp);

        for(int i=0; i<NB_ROW; ++i)
            stream.writeByte(_adc_ref[i]);

        for(int i=0; i<NB_ROW; ++i)
            stream.writeDouble(_offset_gain[i]);

        for(int i=0; i<NB_GROUP_OFFSET; ++i)
            for(int j=0; j<NB_ROW; ++j)
                stream.writeShort(_offset[i][j]);

        return stream;
    }

    /**
     * Attribute representation
     */
    @Override
    public String toString() {
        String ret =  "Calibration:\n"
                    + "- Valid: " + isValid()+"(" + first_byte() + ")\n"
                    + "- Version: " + version() + "\n"
                    + "- Timestamp: " + timestamp() + "\n";

        for(int i=0; i<NB_ROW; ++i)
            ret += "- Adc Ref " + i + ": " + adc_ref(i) + "\n";

        for(int i=0; i<NB_ROW; ++i)
            ret += "- Offset gain " + i + ": " +
                    offset_gain(i) + "\n";

        for(int i=0; i<NB_GROUP_OFFSET; ++i) {
            ret += "- Offset Group" + i + ":\n";
            for(int j=0; j<NB_ROW; ++j)
                ret += "-> Offset " + j + ":" +
                        offset(i,j) + "\n";
        }

        return ret;
    }

    /**
     * Assignement operator
     */
    public void set(Calibration o)
    {
        // reset data if null is passed
        if ( o == null )
        {
            reset();
            return;
        }

        // Copies element by element into this object's own arrays so the two instances share no
        // arrays.
        set_first_byte( o._first_byte );
        _version = o._version;
        _timestamp = o._timestamp;

        for(int i=0; i<NB_ROW; ++i)
            _adc_ref[i] = o._adc_ref[i];

        for(int i=0; i<NB_ROW; ++i)
            _offset_gain[i] = o._offset_gain[i];

        for(int i=0; i<NB_GROUP_OFFSET; ++i)
            for(int j=0; j<NB_ROW; ++j)
                _offset[i][j] = o._offset[i][j];

    }

    /**
     * Equality operator
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Calibration that = (Calibration) o;

        if (_first_byte != that._first_byte) return false;
        if (_version != that._version) return false;
        if (_timestamp != that._timestamp) return false;
        // deepEquals is needed for the 2D offset table; Arrays.equals would compare row
        // references.
        if (!Arrays.deepEquals(_offset, that._offset)) return false;
        if (!Arrays.equals(_offset_gain, that._offset_gain)) return false;
        return Arrays.equals(_adc_ref, that._adc_ref);

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals so equal records hash alike.
        int result = (int) _first_byte;
        result = 31 * result + (int) _version;
        result = 31 * result + (int) (_timestamp ^ (_timestamp >>> 32));
        result = 31 * result + Arrays.deepHashCode(_offset);
        result = 31 * result + Arrays.hashCode(_offset_gain);
        result = 31 * result + Arrays.hashCode(_adc_ref);
        return result;
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * Function to create our Calibration package which
     * in our case needs additional data to be passed
     */
    public static final Creator<Calibration> CREATOR = new Creator<Calibration>()
    {
        @Override
        public Calibration createFromParcel(Parcel in) {
            return new Calibration(in);
        }

        @Override
        public Calibration[] newArray(int size) {
            return new Calibration[size];
        }
    };
}
