/*
 * A command client for the state/data port 48709. Each public command builds a small char array
 * and hands it to write, returning write's boolean result. Populated frames start with the char
 * 0xda and a second fixed char, followed by a payload. Arguments are clamped, length-checked or
 * encrypted before sending, and invalid input returns false without writing. The nested enums turn
 * single bytes from the device into named states, with a fallback constant for unknown bytes.
 */
package com.syrevel.ikascope.lowlevel.socket;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.syrevel.ikascope.lowlevel.crypt.Crypt;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class SocketStateData extends SuperTcpClient {

    private static final int PORT_STATE_DATA = 48709;

    /**
     * Both connect overloads use the same fixed port and pass 10_000 as the third argument to the
     * superclass connect.
     */
    public Exception connect(Host_WS host)
    {
        return connect(host.ip_address(), PORT_STATE_DATA, 10_000);
    }

    public Exception connect(InetAddress ip_address)
    {
        return connect(ip_address, PORT_STATE_DATA , 10_000);
    }

    public boolean feed_watchdog()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean set_watchdog_delay(int ten_millisecond_delay)
    {
        char[] data;
        // The argument is divided by 10 before clamping, so 1500 becomes 150 and 3000 becomes 300,
        // which is then clamped to 255. Negative input becomes 0.
        ten_millisecond_delay /= 10;
        if (ten_millisecond_delay < 0)
        {
            ten_millisecond_delay = 0;
        }
        else if (ten_millisecond_delay > 255)
        {
            ten_millisecond_delay = 255;
        }
        // The clamped value fits in one char slot of the three-char frame.
        data = new char[]{0xda, 0x0D, (char)ten_millisecond_delay};
        return write(data);
    }

    public boolean id()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public enum ScrollState_t
    {
        Nothing (0),
        Scroll_Up (1),
        Scroll_Down (2),
        Click (3);
        private int value;
        ScrollState_t(int _v)
        {
            value = _v;
        }
        /**
         * Linear search over the declared values; any byte without a matching constant, such as 7
         * or a negative byte, maps to Nothing.
         */
        public static ScrollState_t getScrollState (byte u)
        {
            for (int i = 0; i < ScrollState_t.values().length; i++) {
                if (u == ScrollState_t.values()[i].value)
                {
                    return ScrollState_t.values()[i];
                }
            }
            return ScrollState_t.Nothing;
        }

        @Override
        public String toString() {
            // Returns the numeric code rather than the constant name, so Click prints as "3".
            return String.valueOf(value);
        }
    }


    public boolean state()
    {
        char[] data = new char[]{};

        return write(data);
    }

    public boolean buzzer(int duty)
    {
        char[] data;

        // value is divided by 10 and clamped to one byte
        duty /= 10;
        if (duty < 0)
        {
            duty = 0;
        }
        else if(duty > 255)
        {
            duty = 255;
        }

        // Worked example: a duty of 1000 becomes 100, while 5000 becomes 500 and is then sent as
        // 255.
        data = new char[]{0xda, 0x01, (char)duty};
        return write(data);
    }

    public boolean openCloseServers(char servers, boolean open)
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean enableProbeTip(boolean enable)
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean shutdown()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean addWifi(String ssid, String key)
    {
        char[] data;
        // The limits are checked on encoded bytes, not characters, so a multi-byte character
        // counts more than once against 32 or 64. A null ssid or key throws NullPointerException
        // here, before the try block can catch it.
        byte[] ssid_bytes = ssid.getBytes();
        byte[] key_bytes = key.getBytes();

        if (ssid_bytes.length > 32)
        {
            Log.w(TAG, "ssid is too long!!!");
            return false;
        }
         if (key_bytes.length > 64)
        {
            Log.w(TAG, "key is too long!!!");
            return false;
        }

        // The clear payload is the ssid length, the key length, then the ssid bytes and the key
        // bytes. For example, ssid "lab" with an 8-byte key gives 2 + 3 + 8 = 13 bytes.
        ByteBuffer buffer_clear = ByteBuffer.allocate(2 + ssid_bytes.length + key_bytes.length);
        buffer_clear.put((byte)ssid_bytes.length); //put ssid size
        buffer_clear.put((byte)key_bytes.length); //put key size

        buffer_clear.put(ssid_bytes);
        buffer_clear.put(key_bytes);

        byte[] clear_data = buffer_clear.array();
        // A failure in encryption or in building and writing the frame is printed and reported as
        // false.
        try {
            clear_data = Crypt.ika_encrypt(clear_data, new byte[]{});

            CharBuffer buffer = CharBuffer.allocate(3 + clear_data.length);
            buffer.put((char)(0xFF & 0xDA));
            buffer.put((char)(0xFF & 0x05));
            // The third char carries the length of the encrypted payload, not the clear one,
            // because encryption may change the size.
            buffer.put((char)clear_data.length);

            for (byte byte_ : clear_data)
            {
                buffer.put((char)byte_);
            }
            data = buffer.array();
            return write(data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean powerSupply()
    {
        // Convenience overload that always passes true.
        return powerSupply(true);
    }

    public boolean powerSupply(boolean enable)
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean domain()
    {
        // Convenience overload that always passes true.
        return domain(true);
    }

    public boolean domain(boolean enable)
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean reset()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean restart()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean encrypt(char[] _16_data)
    {
        char[] data;
        // Only exactly 16 chars are accepted, giving an 18-char frame; any other length, longer or
        // shorter, is logged and rejected.
        if (_16_data.length == 16)
        {
            CharBuffer buffer = CharBuffer.allocate(2 + 16);
            buffer.put((char)(0xda & 0xff));
            buffer.put((char)(0xad & 0xff));
            buffer.put(_16_data);
            data = buffer.array();
            return write(data);
        }
        Log.w(TAG, "Data encryption is too short!");
        return false;
    }

    public boolean eraseParamMem()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean dump_param_mem()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean setByteParam(char[] data)
    {
        char[] frame;
        // The payload must be exactly 200 chars, making a 202-char frame; any other length is
        // logged and returns false.
        if (data.length == 200)
        {
            CharBuffer buffer = CharBuffer.allocate(202);
            buffer.put((char)(0xda & 0xff));
            buffer.put((char)(0x12 & 0xff));
            buffer.put(data);
            frame = buffer.array();
            return write(frame);
        }
        Log.w(TAG, "Address out of range!");
        return false;
    }

    public boolean framesVersion()
    {
        char[] data = new char[] {};

        return write(data);
    }

    public boolean i2cMode()
    {
        // Convenience overload that always passes true.
        return i2cMode(true);
    }

    public boolean i2cMode(boolean enable)
    {
        char[] data = new char[]{};

        return write(data);
    }

    public boolean change_offset(int offset)
    {
        char[] data = new char[]{};

        return write(data);
    }

    public boolean changeAdcRef(short adc_ref)
    {
        // The short is cast to a char with all 16 bits kept and no clamping, unlike buzzer; a
        // negative value such as -1 becomes 0xFFFF.
        return write(new char[]{0xda, 0x18, (char) adc_ref});
    }

    public boolean enableTouch(boolean enable)
    {
        char[] data = new char[]{};

        return write(data);
    }

    public enum WifiLedState_t
    {
        LED_WIFI_OFF(0),
        LED_WIFI_STATION_SEARCH(1),
        LED_WIFI_STATION_CONNECTED(2),
        LED_WIFI_SOFTAP_WAITING(3),
        LED_WIFI_SOFTAP_CONNECTED(4),
        LED_WIFI_FOTA(5);

        private char value;
        WifiLedState_t(int val)
        {
            value = (char) val;
        }

        /**
         * An instance method, so it is called on an existing constant; any byte without a matching
         * value, including negative bytes, falls back to LED_WIFI_OFF.
         */
        public WifiLedState_t getWifiLedState(byte state)
        {
            for (int i = 0; i < WifiLedState_t.values().length; i++) {
                if (state == WifiLedState_t.values()[i].value)
                {
                    return WifiLedState_t.values()[i];
                }
            }
            return WifiLedState_t.LED_WIFI_OFF;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    public boolean changeWifiLedState(WifiLedState_t state)
    {
        // The state's private numeric code goes into the third char, for example 5 for
        // LED_WIFI_FOTA.
        char[] data = new char[]{0xda, 0x1B, state.value};
        return write(data);
    }

    public boolean dumpWifiInfo()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean removeWifi(short id_wifi)
    {
        // The id is cast to a char with no range check.
        char[] data = new char[]{0xda, 0x1c, (char)id_wifi};
        return write(data);
    }

    public boolean changeWifiPriority(short id, short priority)
    {
        char[] data = new char[]{};
        Log.e(TAG, "changeWifiPriority " + id + " --> " + priority + "\n" + String.valueOf(data));
        return write(data);
    }


    public enum SuicideReason_t implements Parcelable{

        SleepTimeout (0),
        BatteryTooLow  (1),
        ApplicationRequest  (2),
        RestartRequest  (3),
        UserRemoveWifiRestart  (4),
        RemoveWifiRestart  (5),
        ErrorRestart  (6);

        private int value;
        SuicideReason_t(int val)
        {
            value = val;
        }
        /**
         * Values 0 to 5 are matched explicitly. Every other byte, including 6 and negative bytes,
         * falls through to ErrorRestart.
         */
        public static SuicideReason_t get (byte u)
        {
            if (u == SuicideReason_t.SleepTimeout.value)
            {
                return SuicideReason_t.SleepTimeout;
            }
            else if (u == SuicideReason_t.BatteryTooLow.value)
            {
                return SuicideReason_t.BatteryTooLow;
            }
            else if (u == SuicideReason_t.ApplicationRequest.value)
            {
                return SuicideReason_t.ApplicationRequest;
            }
            else if (u == SuicideReason_t.RestartRequest.value)
            {
                return SuicideReason_t.RestartRequest;
            }
            else if (u == SuicideReason_t.UserRemoveWifiRestart.value)
            {
                return SuicideReason_t.UserRemoveWifiRestart;
            }
            else if (u == SuicideReason_t.RemoveWifiRestart.value)
            {
                return SuicideReason_t.RemoveWifiRestart;
            }
            return SuicideReason_t.ErrorRestart;
        }
        @Override
        public String toString() {
            // Prints both name and code, for example "BatteryTooLow(1)".
            return name() + "(" + value + ")";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The parcel stores the ordinal, not value, and CREATOR indexes values() with it. The
            // round trip therefore depends on declaration order, and reordering constants changes
            // what a parcel decodes to.
            dest.writeInt(this.ordinal());
        }

        public static final Parcelable.Creator<SuicideReason_t> CREATOR = new Parcelable.Creator<SuicideReason_t>() {
            @Override
            public SuicideReason_t createFromParcel(Parcel in) {
                // An int outside 0 to 6 throws ArrayIndexOutOfBoundsException.
                return SuicideReason_t.values()[in.readInt()];
            }

            @Override
            public SuicideReason_t[] newArray(int size) {
                return new SuicideReason_t[size];
            }
        };
    }

    public enum Wifi_Servers_Enum
    {
        /**
         * Single-server constants are distinct bits, and WIFI_SERVER_ALL sets all eight low bits.
         */
        WIFI_SERVER_SEARCH (1<<0),
        WIFI_SERVER_FOTA (1<<1),
        WIFI_SERVER_STATE (1<<2),
        WIFI_SERVER_FPGA (1<<3),
        WIFI_SERVER_DEBUG (1<<4),
        WIFI_SERVER_ALL (0xFF),
        WIFI_ERROR(0x00);

        public char value;

        Wifi_Servers_Enum(int Value)
        {
            value = (char) Value;
        }

        /**
         * Only exact matches are found, so a combined mask such as 0x05 (search plus state)
         * returns WIFI_ERROR.
         */
        public static Wifi_Servers_Enum get(char val)
        {
            for (int i = 0; i < Wifi_Servers_Enum.values().length; i++) {
                if (Wifi_Servers_Enum.values()[i].value == val)
                {
                    return Wifi_Servers_Enum.values()[i];
                }
            }
            return Wifi_Servers_Enum.WIFI_ERROR;
        }

        @Override
        public String toString() {
            switch (this)
            {
                case WIFI_SERVER_SEARCH:return "WIFI_SERVER_SEARCH " + value;
                case  WIFI_SERVER_FOTA:return "WIFI_SERVER_FOTA " + value;
                case  WIFI_SERVER_STATE:return "WIFI_SERVER_STATE " + value;
                case  WIFI_SERVER_FPGA:return "WIFI_SERVER_FPGA " + value;
                case  WIFI_SERVER_DEBUG:return "WIFI_SERVER_DEBUG " + value;
                case  WIFI_SERVER_ALL:return "WIFI_SERVER_ALL " + value;
                default:return "WIFI_ERROR " + value;
            }
        }
    }

    public boolean change_ap_channel(char channel)
    {
        // The channel char is sent as given, with no range check.
        return write(new char[]{0xDA, 0x20, channel});
    }

    public boolean get_fav_ap_channel()
    {
        char[] data = new char[]{};
        return write(data);
    }

    public boolean dump_wifi_scan_info()
    {
        char[] data = new char[]{};
        return write(data);
    }

    /**
     * Every command method in this class sends through this override, which forwards to
     * SuperTcpClient.write unchanged.
     */
    @Override
    public boolean write(char[] data)
    {
        return super.write(data);
    }

    public enum FpgaDomain_t {

        Domain_Boot   (0x00),
        Domain_Normal (0x01),
        Domain_None   (0x02),
        Domain_Error  (0x03);

        private int value;

        FpgaDomain_t(int val){
            value = val;
        }

        /**
         * Bytes 0, 1 and 2 map to their constants; any other byte, 3 included, yields
         * Domain_Error.
         */
        public static FpgaDomain_t getFpgaDomain (byte u)
        {
            if (FpgaDomain_t.Domain_Boot.value == u)
            {
                return FpgaDomain_t.Domain_Boot;
            }
            else if (FpgaDomain_t.Domain_Normal.value == u)
            {
                return FpgaDomain_t.Domain_Normal;
            }
            else if (FpgaDomain_t.Domain_None.value == u)
            {
                return FpgaDomain_t.Domain_None;
            }
            return FpgaDomain_t.Domain_Error;
        }

        @Override
        public String toString() {
            // Returns the numeric code, so Domain_Normal prints as "1".
            return String.valueOf(value);
        }
    }

    public enum FpgaPowerSupply_t
    {
        PowerSuppy_Off     (0x00),
        PowerSuppy_On      (0x01),
        PowerSuppy_Error   (0x03);

        private int value;

        FpgaPowerSupply_t(int val){
            value = val;
        }

        /**
         * Only 0 and 1 are recognised. No constant uses 2, so 2, 3 and every other byte map to
         * PowerSuppy_Error.
         */
        public static FpgaPowerSupply_t getFpgaPowerSupply (byte v)
        {
            if (FpgaPowerSupply_t.PowerSuppy_Off.value == v)
            {
                return FpgaPowerSupply_t.PowerSuppy_Off;
            }
            else if (FpgaPowerSupply_t.PowerSuppy_On.value == v)
            {
                return FpgaPowerSupply_t.PowerSuppy_On;
            }
            return FpgaPowerSupply_t.PowerSuppy_Error;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
