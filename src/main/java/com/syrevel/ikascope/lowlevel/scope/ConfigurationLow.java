/*
 * Converts a user-level ConfigurationHigh plus a Calibration into the register-level settings sent
 * to the scope, and encodes them as a command packet. fromHigh does the conversion: it applies the
 * high configuration's constraints, maps coupling, trigger mode and edge onto enum fields, and
 * derives hold-off, ADC reference, offset, post-trigger count and trigger level as clamped
 * integers. Attenuator, gain, prescaler, decimator and sampling period are not stored; each call
 * looks them up from the VoltBases and TimeBases singletons by the current voltbase and timebase.
 * Settings persist through save/load (write/read on data streams), through Android parcels, and
 * through set(), which copies another instance.
 */
package com.syrevel.ikascope.lowlevel.scope;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConfigurationLow implements Parcelable {

    private static final String TAG = "ConfigurationLow";

    /**
     * fromHigh replaces this reference with the caller's object itself, not a copy, so the derived
     * getters follow that object afterwards.
     */
    private ConfigurationHigh _high;
    /**
     * Keeps the same instance in both public constructors; fromHigh and set feed new values into
     * it through its set method.
     */
    private Calibration _calib;
    
    /**
     * Held as a signed byte, so it wraps when incremented past 127.
     */
    private byte _id;
    
    private boolean _data_enable; //enable the aquisition
    
    private ScopeEnums.Analog_SIG_GND_t _AN_sig_gnd;
    private ScopeEnums.Analog_AC_DC_t _AN_ac_dc;
    private ScopeEnums.Trigger_Type_t _trigger_type; //trigger type
    private ScopeEnums.Trigger_Polarity_t _trigger_polarity; // trigger polarity.
    /**
     * Trigger threshold on the 8-bit ADC scale (midpoint 127.5), clamped by uint16 to 0..65535.
     */
    private int _trigger_level;
    /**
     * Hold-off in units of 0.0000001 of the high value's unit, clamped to 24 bits because toData
     * sends only three bytes.
     */
    private long _trigger_hold_off;
    /**
     * Samples after the trigger, clamped to 0..65535.
     */
    private int _trigger_post;//post
    /**
     * Used as an unsigned 16-bit value; char is Java's only unsigned 16-bit type.
     */
    private char _offset;
    /**
     * Stays within 0..255 when set by fromHigh, because the value passes through uint8.
     */
    private short _adc_ref;
    
    /**
     * _high and _calib must exist before reset, because reset passes them to fromHigh.
     */
    public ConfigurationLow() {
            _high = new ConfigurationHigh();
            _calib = new Calibration();
            this.reset();
    }

    public ConfigurationLow(ConfigurationHigh conf, Calibration calibration) {
            _high = new ConfigurationHigh();
            _calib = new Calibration();
            this.reset();
            // reset runs first so every field has a value; fromHigh then swaps in the caller's
            // configuration.
            this.fromHigh(conf, calibration);
    }


    
    /**
     * Recomputes every derived field from the current high settings and calibration, then
     * overrides the trigger mode's choice with a forced, disabled acquisition.
     */
    public void reset()
    {
            this.fromHigh(_high, _calib);
            this._trigger_type = ScopeEnums.Trigger_Type_t.TRG_FORCE;
            this._data_enable = false;
    }

    /**
     * Recomputes all derived fields with the new calibration. It is the only method here that
     * locks on this; the others do not take the lock.
     */
    public void changeCalib(Calibration calibration)
    {
        synchronized (this)
        {
                 this.fromHigh(this.high(), calibration);
        }
    }
    
    public boolean same_except_id(ConfigurationLow cfg)
    {
        // Compares everything except _id and _calib; calibration differences show up only through
        // offset and adc_ref.
        if( _high.equals(cfg.high()) &&
                _data_enable == cfg.data_enable() &&
            _AN_sig_gnd == cfg.analog_sig_gnd() &&
            _AN_ac_dc == cfg.analog_ac_dc() &&
            _trigger_type == cfg.trigger_type() &&
            _trigger_polarity == cfg.trigger_polarity() &&
            _trigger_level == cfg.trigger_level() &&
            _trigger_hold_off == cfg.trigger_hold_off() &&
            _trigger_post == cfg.trigger_post() &&		
            _offset == cfg.offset() &&
            _adc_ref == cfg.adc_ref()
          )
            return true;
        else
            return false;
    }
    
    /**
	 * Save the configuration of the 'Configuration' object in memory
	 * @throws IOException 
	 *
	 */
    public byte[] save() throws IOException
    {
            // The byte layout is the one produced by write, so load can read it back.
            ByteArrayOutputStream str = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(str);
            write(dos);
            return str.toByteArray();
    }
    
    /*Get the Configuration packet*/
    public byte[] toData() {
       
        // Builds a 22-byte frame: header byte 0xDA, command 1, configuration id, then the payload.
        // Multi-byte fields are written low byte first, and each write keeps only the low 8 bits
        // of its argument.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();

        /*header*/
        packet.write((byte) 0xDA); //header word
        packet.write((byte) 1); //configuration command
        packet.write(configuration_id());

        /*payload*/
        packet.write(data_enable() ? (byte) 1 : (byte) 0);
        packet.write((byte) this.analog_sig_gnd().value);
        packet.write((byte) this.analog_ac_dc().value);
        packet.write((byte) this.analog_switch_attenuator().value);
        packet.write((byte) this.analog_gain_selector().value);
        // For a sample depth of 1000, the bytes are 0xE8, then 0x03.
        packet.write((byte) (this.sample_depth() & 0x00FF));
        packet.write((byte) ((this.sample_depth() >> 8) & 0x00FF));
        packet.write((byte) this.adc_clock_prescaler());
        packet.write((byte) (this.software_decimator() & 0x00FF));
        packet.write((byte) ((this.software_decimator() >> 8) & 0x00FF));
        packet.write(this.trigger_type().value);
        packet.write((byte) this.trigger_polarity().value);
        packet.write((byte) (this.trigger_level() & 0x00FF));
        packet.write((byte) ((this.trigger_level() >> 8) & 0x00FF));
        // Only three bytes are sent; uint24 in fromHigh keeps the value within that range.
        packet.write((byte) (this.trigger_hold_off() & 0x000000FF));
        packet.write((byte) ((this.trigger_hold_off() >> 8) & 0x000000FF));
        packet.write((byte) ((this.trigger_hold_off() >> 16) & 0x000000FF));
        // With a forced trigger, the post count is the full sample depth, so the horizontal offset
        // has no effect on the sent value.
        int trigger_post = ((this.trigger_type() == ScopeEnums.Trigger_Type_t.TRG_FORCE) ? this.sample_depth() : this.trigger_post());
        packet.write((byte) (trigger_post & 0x000000FF));
        packet.write((byte) ((trigger_post >> 8) & 0x000000FF));
        
        return packet.toByteArray();
    }
    
    

    //Getters
    public ConfigurationHigh high(){return this._high;}
    public Calibration calib(){return _calib;}
    public byte configuration_id() { return this._id;}
    public boolean data_enable() { return this._data_enable;}
    public ScopeEnums.Analog_SIG_GND_t analog_sig_gnd() { return this._AN_sig_gnd;}
    public ScopeEnums.Analog_AC_DC_t analog_ac_dc() { return this._AN_ac_dc;}
    /**
     * Derived on every call from the current voltbase, so it follows changes to _high without a
     * recompute.
     */
    public ScopeEnums.Analog_Attenuator_t analog_switch_attenuator() {return VoltBases.instance().analog_switch_attenuator(_high.voltbase());}
    public ScopeEnums.Analog_Stage_Gain_t analog_gain_selector() { return  VoltBases.instance().analog_gain_selector(_high.voltbase());}
    /**
     * Derived on every call from the current timebase.
     */
    public short adc_clock_prescaler() { return  TimeBases.instance().adc_clock_prescaler(_high.timebase());}
    public int software_decimator() { return TimeBases.instance().software_decimator(_high.timebase());}
    public ScopeEnums.Trigger_Type_t trigger_type() { return this._trigger_type;}
    public ScopeEnums.Trigger_Polarity_t trigger_polarity() { return this._trigger_polarity;}
    public int trigger_level() { return this._trigger_level;}
    public long trigger_hold_off() { return this._trigger_hold_off;}
    public int trigger_post() { return this._trigger_post;}
    public double sampling_period() {return TimeBases.instance().adc_sampling_period(this._high.timebase());}
    public char offset() { return this._offset;}
    public short adc_ref() { return this._adc_ref;}
    /**
     * A quarter of the high depth, truncated: 4000 gives 1000, and 4002 also gives 1000. The 4.0
     * factor in the post-trigger formula in fromHigh matches this.
     */
    public int sample_depth() {return ((int) (high().sample_depth() * 0.25));}
    /**
     * Maps the gap between half the reference and half the full scale onto 0..255 of half the
     * reference. With vref 2 and fs 1, (1 - 0.5) * 255 / 1 gives 127.
     */
    public short standard_adc_ref_calib(VoltBases.VoltBase_t v)
    {
            double vref = VoltBases.instance().adc_ref_voltage_ref();
            double fs = VoltBases.instance().adc_vref_full_scale(v);
            return volt_to_quint8( (float)(vref/2.0 - fs/2.0), (float) (vref/2.0));
    }

   /**
    * Load the configuration of the 'Configuration' object from the
    * memory
    * @throws IOException
    *
    */
    public void load(byte[] conf_data) throws IOException
    {
          // Expects bytes from save; a short array makes read throw an IOException.
          ByteArrayInputStream is = new ByteArrayInputStream(conf_data);
          DataInputStream dis = new DataInputStream(is);
          read(dis);
    }

    /*Setters*/
    public void set_configuration_id(int id) { this._id = (byte) id;}

    /**
     * At 127, this step wraps the id to -128.
     */
    public void next_configuration_id(){this._id = (byte) (this._id + 1);}
    /**
     * Sets the id to one past the given id, with the same byte wrap.
     */
    public void next_configuration_id(byte configuration_id){this._id = (byte) (configuration_id + 1);}
    public void set_data_enable(boolean data_enable) { this._data_enable = data_enable;}
    public void set_analog_sig_gnd(ScopeEnums.Analog_SIG_GND_t analog_sig_gnd) { this._AN_sig_gnd = analog_sig_gnd;}
    public void set_analog_ac_dc(ScopeEnums.Analog_AC_DC_t analog_ac_dc) { this._AN_ac_dc = analog_ac_dc;}
    public void set_trigger_type(ScopeEnums.Trigger_Type_t trigger_type){ this._trigger_type = trigger_type;}
    public void set_trigger_polarity(ScopeEnums.Trigger_Polarity_t trigger_polarity) { this._trigger_polarity = trigger_polarity;}
    public void set_trigger_level(int trigger_level) { this._trigger_level = trigger_level;}
    public void set_trigger_hold_off(long trigger_hold_off) { this._trigger_hold_off = trigger_hold_off;}
    public void set_trigger_post(int trigger_post) { this._trigger_post = trigger_post;}
    public void set_offset(char offset) { this._offset = offset;}
    public void set_adc_ref(int adc_ref) { this._adc_ref = (short) adc_ref;}
    
    
    /**
     * Copies field by field and keeps this object's own _high and _calib instances, filling them
     * through their set methods.
     */
    public void set(ConfigurationLow conf)
    {
        this._id = conf._id;
        this._data_enable = conf._data_enable;
        this._AN_sig_gnd = conf._AN_sig_gnd;
        this._AN_ac_dc = conf._AN_ac_dc;
        this._trigger_type = conf._trigger_type;
        this._trigger_polarity = conf._trigger_polarity;
        this._trigger_level = conf._trigger_level;
        this._trigger_hold_off = conf._trigger_hold_off;
        this._trigger_post = conf._trigger_post;
        this._offset = conf._offset;
        this._adc_ref = conf._adc_ref;
        this._calib.set(conf.calib());
        this._high.set(conf.high());
    }
 
    public DataInputStream read(DataInputStream dis) throws IOException
    {
            // The version byte is consumed without being checked; the order below must match write
            // exactly.
            dis.readByte(); //version
            this._high.read(dis);
            this._calib.read(dis);
            this._id = dis.readByte();
            this._data_enable = dis.readBoolean();
            this._AN_sig_gnd = ScopeEnums.Analog_SIG_GND_t.get(dis.readByte());
            this._AN_ac_dc = ScopeEnums.Analog_AC_DC_t.get(dis.readByte());
            this._trigger_type = ScopeEnums.Trigger_Type_t.get(dis.readByte());
            this._trigger_polarity = ScopeEnums.Trigger_Polarity_t.get(dis.readByte());
            // Reads 0..65535, so a value that write truncated to 16 bits comes back unsigned.
            this._trigger_level = dis.readUnsignedShort();
            this._trigger_hold_off = dis.readInt();
            this._trigger_post = dis.readUnsignedShort();
            return dis;
    }

   
   
    public void fromHigh(ConfigurationHigh high, Calibration calibration)
    {
        // Applied before any value is read from high, so every derived field uses the constrained
        // settings.
        high.applyConstraint();
	this._high = high;
	this._calib.set(calibration);

        /*Follow AC_DC conf to sig_gnd selector gain*/
        switch(this.high().coupling())
        {
          case AC:
            this.set_analog_sig_gnd(ScopeEnums.Analog_SIG_GND_t.AN_SIG);
            this.set_analog_ac_dc(ScopeEnums.Analog_AC_DC_t.AN_AC);
            break;
          case DC:
            this.set_analog_sig_gnd(ScopeEnums.Analog_SIG_GND_t.AN_SIG);
            this.set_analog_ac_dc(ScopeEnums.Analog_AC_DC_t.AN_DC);
            break;
          default:
            break;
        }

        /*trigger setup*/
        switch(this.high().trigger_mode()){
          case NORMAL:
            this.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_NORMAL);
            this.set_data_enable(true);
            break;
          case SINGLE_SHOT:
            this.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_NORMAL);
            this.set_data_enable(false);
            break;
          // AUTO starts forced; the device switches it to TRG_NORMAL once a trigger is seen.
          case AUTO:
            this.set_trigger_type(ScopeEnums.Trigger_Type_t.TRG_FORCE);
            this.set_data_enable(true);
            break;
        }
        // No default case, so an unlisted option keeps the previous polarity.
        switch(this.high().trigger_option())
        {
          case RISING:
            this.set_trigger_polarity(ScopeEnums.Trigger_Polarity_t.TRG_RISING);
            break;
          case FALLING:
            this.set_trigger_polarity(ScopeEnums.Trigger_Polarity_t.TRG_FALLING);
            break;
          case BOTH:
            this.set_trigger_polarity(ScopeEnums.Trigger_Polarity_t.TRG_BOTH);
            break;
        }
        // For example, a hold-off of 0.001 becomes 10000; negative values become 0, and large ones
        // cap at 0xFFFFFF.
        this.set_trigger_hold_off(this.uint24( high.hold_off() / 0.0000001));


        // Picks the calibration offset row from the prescaler: 0, 1, 2 and 5 map to groups 0 to 3,
        // and any other value, such as 3, maps to group 4.
        short adc_clk_prescaler = this.adc_clock_prescaler();
        int offset_group = 0, calib = 0;
        if(adc_clk_prescaler == 0) offset_group = 0;
        else if(this.adc_clock_prescaler() == 1) offset_group = 1;
        else if(this.adc_clock_prescaler() == 2) offset_group = 2;
        else if(this.adc_clock_prescaler() == 5) offset_group = 3;
        else offset_group = 4;

        // Standard reference for the voltbase plus that voltbase's calibration correction, clamped
        // to 0..255.
        calib = this.standard_adc_ref_calib(high.voltbase()) + calibration.adc_ref(high.voltbase().ordinal());
        this.set_adc_ref( this.uint8(calib));

        // Half the reference on the 16-bit scale is 32767 (32767.5 truncated), plus the
        // calibration offset for this group and voltbase.
        calib = this.volt_to_quint16(VoltBases.instance().adc_ref_voltage_ref()/2.0, VoltBases.instance().adc_ref_voltage_ref()) + calibration.offset(offset_group, high.voltbase().ordinal());
        this.set_offset(this.uint16(calib));
        // Converts the vertical offset to 16-bit counts through the attenuator gain and the
        // calibration offset gain. It reads offset() in the next line, so it must follow the step
        // above.
        double offset_vertical = high.offset_vertical() * this.volt_to_quint16(VoltBases.instance().gain_attenuator(high.voltbase()), VoltBases.instance().adc_ref_voltage_ref()) * calibration.offset_gain(high.voltbase().ordinal());
        this.set_offset(this.uint16(this.offset() + offset_vertical));
        /*calc the trigger post*/
        double offset_horizontal = -1.0 * high.offset_horizontal();
        // With a depth of 1000 and no horizontal offset, this gives 499. An offset of -0.001 with
        // a sampling period of 0.000001 adds 0.001 / 0.000004 = 250, which gives 749.
        long trig_post = Math.round((offset_horizontal/(4.0*this.sampling_period())) + (this.sample_depth()/2.0) -1.0);
        this.set_trigger_post(this.uint16(trig_post));
        /*calc the trigger level*/
        double trig_level = 127.5 + 255.0*(this.high().trigger_level() + this.high().offset_vertical())/VoltBases.instance().true_voltage_full_scale(this.high().voltbase()); 
        this.set_trigger_level(this.uint16(trig_level));
    }

    @Override
    public String toString()
    {
            String ret = "Configuration (low): \n";
            ret += "- Configuration id: "       + (int) this.configuration_id() + "\n";
            ret += "- Data enabled: "           + this.data_enable() + "\n";
            ret += "- Signal or Gnd: "          + this.analog_sig_gnd() + "\n";
            ret += "- Signal AN or DC: "        + this.analog_ac_dc() + "\n";
            ret += "- Analog switch attenuator: "       + this.analog_switch_attenuator() + "\n";
            ret += "- Stage configuration: "    + this.analog_gain_selector() + "\n"; 
            ret += "- Sample depth: "           + this.sample_depth() + "\n";
            ret += "- ADC clock conf prescaler: "	+ (int) this.adc_clock_prescaler() + "\n";
            ret += "- Decimator configuration: "	+ this.software_decimator() + "\n";
            ret += "- Trigger type: "		+ this.trigger_type() + "\n";
            ret += "- Trigger level: "		+ this.trigger_level() + "\n";
            ret += "- Trigger optional data: " 	+ this.trigger_hold_off() + "\n";
            ret += "- Post trig: "		+ this.trigger_post() + "\n";
            ret += "- Offset: "			+ (int) this.offset() + "\n";
            ret += "- Adc Ref: "		+ (int) this.adc_ref();
            return ret;
    }

    /**
     * Writes a version byte of 0, then high, calib and the low fields, in the order read expects.
     * offset and adc_ref are not written.
     */
    public DataOutputStream write(DataOutputStream dos) throws IOException
    {
            dos.writeByte(0); //version
            this._high.write(dos);
            this._calib.write(dos);
            dos.writeByte(this._id);
            dos.writeBoolean(this._data_enable);
            dos.writeByte(this._AN_sig_gnd.value);
            dos.writeByte(this._AN_ac_dc.value);
            dos.writeByte(this._trigger_type.value);
            dos.writeByte(this._trigger_polarity.value);
            // writeShort keeps only the low 16 bits, which holds all of the 0..65535 range that
            // fromHigh produces.
            dos.writeShort(this._trigger_level);
            // The cast keeps 32 bits; values from uint24 fit.
            dos.writeInt((int)this._trigger_hold_off);
            dos.writeShort(this._trigger_post);
            return dos;
    }

    @Override
    public int describeContents() {
            return 0;
    }

    /**
     * The parcel holds the low-level fields, then the high-level configuration and calibration.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
         dest.writeByte(this._id);
         dest.writeByte((byte)(this._data_enable ? 1 : 0));
         dest.writeInt(this._AN_sig_gnd.value);
         dest.writeInt(this._AN_ac_dc.value);
         dest.writeInt(this._trigger_type.value);
         dest.writeInt(this._trigger_polarity.value);
         dest.writeInt(this._trigger_level);
         dest.writeLong(this._trigger_hold_off);
         dest.writeInt(this._trigger_post);
         dest.writeInt(this._offset);
         // Fits in one byte because adc_ref stays within 0..255 when set by fromHigh; the reader
         // masks it back to unsigned.
         dest.writeByte((byte)this._adc_ref);
         dest.writeParcelable(this._high, flags);
         dest.writeParcelable(this._calib, flags);
    }

    public static final Creator<ConfigurationLow> CREATOR = new Creator<ConfigurationLow>() {
        @Override
        public ConfigurationLow createFromParcel(Parcel in) {
            return new ConfigurationLow(in);
        }

        @Override
        public ConfigurationLow[] newArray(int size) {
            return new ConfigurationLow[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel, and takes _high and _calib from the parcel instead
     * of creating new ones.
     */
    protected ConfigurationLow(Parcel in) {
        this._id = in.readByte();
        this._data_enable = in.readByte() != 0;
        this._AN_sig_gnd = ScopeEnums.Analog_SIG_GND_t.get(in.readInt());
        this._AN_ac_dc = ScopeEnums.Analog_AC_DC_t.get(in.readInt());
        this._trigger_type = ScopeEnums.Trigger_Type_t.get(in.readInt());
        this._trigger_polarity = ScopeEnums.Trigger_Polarity_t.get(in.readByte());
        this._trigger_level = in.readInt();
        this._trigger_hold_off = in.readLong();
        this._trigger_post = in.readInt();
        this._offset = (char)in.readInt();
        // The mask restores the unsigned value: 200, written as the byte -56, reads back as 200.
        this._adc_ref = (short)(in.readByte() & 0xFF);
        this._high = in.readParcelable(ConfigurationHigh.class.getClassLoader());
        this._calib = in.readParcelable(Calibration.class.getClassLoader());
    }
    
            
    private char uint16(char aux)
    {
            if(aux <= 0)
                    return 0;
            else if(aux > 0xFFFF)
                    return 0xFFFF;
            else
                    return aux;		
    }
    /**
     * Zero and negative values give 0, values above 65535 give 65535, and anything in between is
     * truncated toward zero, so 127.5 gives 127.
     */
    private char uint16(double aux)
    {
            if(aux <= 0)
                    return 0;
            else if(aux > 0xFFFF)
                    return 0xFFFF;
            else
                    return (char) aux;		
    }
    /**
     * Same clamping as uint16, but for 0..0xFFFFFF.
     */
    private long uint24(double aux)
    {
            if(aux <= 0)
                    return 0;
            else if(aux > 0x00FFFFFF)
                    return 0x00FFFFFF;
            else
                    return (long) aux;		
    }
    private long uint32(double aux)
    {
            if(aux <= 0)
                    return 0;
            else if(aux > 0xFFFFFFFF)
                    return 0xFFFFFFFF;
            else
                    return (long) aux;		
    }	
    private long uint64(double aux)
    {
            if(aux <= 0)
                    return 0;
            else if(aux > Long.MAX_VALUE)
                    return Long.MAX_VALUE;
            else
                    return (long) aux;		
    }	
    /**
     * Same clamping as uint16, but for 0..255.
     */
    private int uint8(double aux)
    {		
            if(aux <= 0)
                    return 0;
            else if(aux > 0xFF)
                    return 0xFF;
            else
                    return (int) aux;		
    }
    /**
     * Scales the fraction aux/fs onto 0..65535 and truncates: half of full scale gives 32767.
     */
    private char volt_to_quint16(double aux, double fs)
    {
            return (char) (aux * 65535.0 / fs);
    }
	
    /**
     * Scales the fraction aux/fs onto 0..255 and truncates: half of full scale gives 127.
     */
    private short volt_to_quint8(float aux, float fs)
    {
            return (short) (aux * 255.0 / fs);
    }
    

}
