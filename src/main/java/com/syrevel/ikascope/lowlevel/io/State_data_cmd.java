/*
 * Models one outgoing command as a write code, up to two untyped arguments and a timer, and also
 * provides static tables for the replies. need_response() says whether the command expects an
 * answer, and rep() gives the reply code it expects. For a reply code, state_data_SOF() builds the
 * leading bytes and state_data_length() gives the expected size. The timer starts when the object
 * is built; restartTimeout() resets it, and hasExpired() tests it against a fixed 5000 limit. The
 * only state is per-instance and cannot be changed through a setter.
 */
package com.syrevel.ikascope.lowlevel.io;

import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class State_data_cmd {

    /**
     * Write-side command codes, each carrying its code in value. They are not declared in numeric
     * order. Several codes reuse a Cmd_R_t number, for example 0x02, 0x03, 0x17, 0x18, 0x1A, 0x1E,
     * 0x1F and 0xFF.
     */
    public static enum Cmd_W_t {
        Cmd_Buzzer(0x01),
        Cmd_Open_Close_Servers(0x0c),
        Cmd_Set_Watchdog_Delay(0x0d),
        Cmd_Switch_Probetip(0x0b),
        Cmd_State(0x02),
        Cmd_ID(0x03),
        Cmd_Shutdown(0x04),
        Cmd_Wifi(0x05),
        Cmd_FPGA_Power_Supply(0x13),
        Cmd_FPGA_Domain(0x14),
        Cmd_Reset(0x07),
        Cmd_Restart(0x08),
        Cmd_AES(0xAD),
        Cmd_Erase_Param_Mem(0x10),
        Cmd_Dump_Param_Mem (0x11),
        Cmd_Byte_Param_Mem (0x12),
        Cmd_Frames_Version(0xFF),
        Cmd_I2C_Mode(0x16),
        Cmd_Change_Offset(0x17),
        Cmd_Change_Adc_Ref(0x18),
        Cmd_Enable_Touch(0x19),
        Cmd_Change_Wifi_Led_State(0x1B),
        Cmd_Dump_Wifi_Scan_Info(0x1F),
        Cmd_Dump_Wifi_Info(0x1A),
        Cmd_Remove_Wifi(0x1C),
        Cmd_Wifi_Priority(0x1D),
        Cmd_Change_AP_channel(0x20),
        Cmd_Get_Fav_AP_channel(0x1E);

        /**
         * Every declared code lies in 0x00..0xFF, so it fits one byte when cast, though 0x80 and
         * above turn negative as a Java byte.
         */
        public int value;

        Cmd_W_t(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Each listed constant returns its own name, so the result matches name(). The decimal
            // fallback is reached only by a constant that has no case here.
            switch(this) {
                case Cmd_Buzzer:return "Cmd_Buzzer";
                case Cmd_Open_Close_Servers:return "Cmd_Open_Close_Servers";
                case Cmd_Set_Watchdog_Delay:return "Cmd_Set_Watchdog_Delay";
                case Cmd_Switch_Probetip:return "Cmd_Switch_Probetip";
                case Cmd_State:return "Cmd_State";
                case Cmd_ID:return "Cmd_ID";
                case Cmd_Shutdown:return "Cmd_Shutdown";
                case Cmd_Wifi:return "Cmd_Wifi";
                case Cmd_FPGA_Power_Supply:return "Cmd_FPGA_Power_Supply";
                case Cmd_FPGA_Domain:return "Cmd_FPGA_Domain";
                case Cmd_Reset:return "Cmd_Reset";
                case Cmd_Restart:return "Cmd_Restart";
                case Cmd_AES:return "Cmd_AES";
                case Cmd_Erase_Param_Mem:return "Cmd_Erase_Param_Mem";
                case Cmd_Dump_Param_Mem: return "Cmd_Dump_Param_Mem";
                case Cmd_Byte_Param_Mem: return "Cmd_Byte_Param_Mem";
                case Cmd_Frames_Version:return "Cmd_Frames_Version";
                case Cmd_I2C_Mode:return "Cmd_I2C_Mode";
                case Cmd_Change_Offset:return "Cmd_Change_Offset";
                case Cmd_Change_Adc_Ref:return "Cmd_Change_Adc_Ref";
                case Cmd_Enable_Touch:return "Cmd_Enable_Touch";
                case Cmd_Change_Wifi_Led_State:return "Cmd_Change_Wifi_Led_State";
                case Cmd_Dump_Wifi_Info:return "Cmd_Dump_Wifi_Info";
                case Cmd_Dump_Wifi_Scan_Info:return "Cmd_Dump_Wifi_Scan_Info";
                case Cmd_Remove_Wifi:return "Cmd_Remove_Wifi";
                case Cmd_Wifi_Priority:return "Cmd_Wifi_Priority";
                case Cmd_Change_AP_channel:return "Cmd_Change_AP_channel";
                case Cmd_Get_Fav_AP_channel:return "Cmd_Get_Fav_AP_channel";
                default:return String.valueOf(value);
            }
        }
    }

    /**
     * Reply codes. Cmd_R_NONE (0) is what rep() returns for commands that get no reply.
     */
    public static enum Cmd_R_t
    {
        Cmd_R_NONE(0x0),
        Cmd_R_ID(0x03),
        Cmd_R_State(0x02),
        Cmd_R_Suicide(0x04),
        Cmd_R_ProbeTip(0x05),
        Cmd_R_AES(0x6),
        Cmd_R_Memory_Dump(0x7),
        Cmd_R_FPGA_Power_Supply(0x8),
        Cmd_R_FPGA_Domain(0x9),
        Cmd_R_Scroll_State(0xa),
        Cmd_R_Frames_version(0xff),
        Cmd_R_Change_Offset(0x17),
        Cmd_R_Change_Adc_Ref(0x18),
        Cmd_R_Dump_Wifi_Scan_Info(0x1F),
        Cmd_R_Dump_Wifi_Info(0x1A),
        Cmd_R_Fav_AP_channel(0x1E);


        public int value;

        Cmd_R_t(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // The same pattern as Cmd_W_t.toString(), but a constant without a case yields "WRONG
            // SIGNAL" rather than its number.
            switch(this) {
                case Cmd_R_NONE: return "Cmd_R_NONE";
                case Cmd_R_ID: return "Cmd_R_ID";
                case Cmd_R_State: return "Cmd_R_State";
                case Cmd_R_Suicide: return "Cmd_R_Suicide";
                case Cmd_R_ProbeTip: return "Cmd_R_ProbeTip";
                case Cmd_R_AES: return "Cmd_R_AES";
                case Cmd_R_Memory_Dump: return "Cmd_R_Memory_Dump";
                case Cmd_R_FPGA_Power_Supply: return "Cmd_R_FPGA_Power_Supply";
                case Cmd_R_FPGA_Domain: return "Cmd_R_FPGA_Domain";
                case Cmd_R_Scroll_State: return "Cmd_R_Scroll_State";
                case Cmd_R_Frames_version: return "Cmd_R_Frames_version";
                case Cmd_R_Change_Offset: return "Cmd_R_Change_Offset";
                case Cmd_R_Change_Adc_Ref: return "Cmd_R_Change_Adc_Ref";
                case Cmd_R_Dump_Wifi_Scan_Info: return "Cmd_R_Dump_Wifi_Scan_Info";
                case Cmd_R_Dump_Wifi_Info: return "Cmd_R_Dump_Wifi_Info";
                case Cmd_R_Fav_AP_channel: return "Cmd_R_Fav_AP_channel";
                default: return "WRONG SIGNAL";
            }
        }
    }

    /**
     * Builds a new list on each call, so callers may change it freely. It holds the 15 reply codes
     * in declaration order and leaves out Cmd_R_NONE.
     */
    public static ArrayList<Cmd_R_t> state_data_cmd_read_list()
    {
        ArrayList<Cmd_R_t> list = new ArrayList<>();
        list.add(Cmd_R_t.Cmd_R_ID);
        list.add(Cmd_R_t.Cmd_R_State);
        list.add(Cmd_R_t.Cmd_R_Suicide);
        list.add(Cmd_R_t.Cmd_R_ProbeTip);
        list.add(Cmd_R_t.Cmd_R_AES);
        list.add(Cmd_R_t.Cmd_R_Memory_Dump);
        list.add(Cmd_R_t.Cmd_R_FPGA_Power_Supply);
        list.add(Cmd_R_t.Cmd_R_FPGA_Domain);
        list.add(Cmd_R_t.Cmd_R_Scroll_State);
        list.add(Cmd_R_t.Cmd_R_Frames_version);
        list.add(Cmd_R_t.Cmd_R_Change_Offset);
        list.add(Cmd_R_t.Cmd_R_Change_Adc_Ref);
        list.add(Cmd_R_t.Cmd_R_Dump_Wifi_Scan_Info);
        list.add(Cmd_R_t.Cmd_R_Dump_Wifi_Info);
        list.add(Cmd_R_t.Cmd_R_Fav_AP_channel);

        return list;
    }

    /**
     * Builds the header bytes for a reply code: 0xFF followed by the low byte of code.value. For
     * example, Cmd_R_State gives {0xFF, 0x02}, and Cmd_R_Frames_version gives {0xFF, 0xFF}, which
     * reads back as {-1, -1} in signed Java bytes. A null code throws NullPointerException at the
     * switch.
     */
    public static byte[] state_data_SOF(Cmd_R_t code)
    {
        ByteBuffer sof;

        switch(code)
        {
            case Cmd_R_ID:
                // Allocates 2 header bytes plus 14 ASCII characters, 16 bytes in all, and fills
                // every byte so that array() has no unused tail.
                sof = ByteBuffer.allocate(2 + 14);

                sof.put((byte)0xFF);
                sof.put((byte)code.value);
                sof.put((byte)'I');
                sof.put((byte)'K');
                sof.put((byte)'A');
                sof.put((byte)'S');
                sof.put((byte)'C');
                sof.put((byte)'O');
                sof.put((byte)'P');
                sof.put((byte)'E');
                sof.put((byte)'_');
                sof.put((byte)'W');
                sof.put((byte)'S');
                sof.put((byte)'2');
                sof.put((byte)'0');
                sof.put((byte)'0');
            break;
            // Every remaining constant falls into this 2-byte branch, so the default below handles
            // only constants added later.
            case Cmd_R_Suicide:
            case Cmd_R_ProbeTip:
            case Cmd_R_FPGA_Power_Supply:
            case Cmd_R_FPGA_Domain:
            case Cmd_R_Scroll_State:
            case Cmd_R_Change_Adc_Ref:
            case Cmd_R_Dump_Wifi_Scan_Info:
            case Cmd_R_Fav_AP_channel:
            case Cmd_R_State:
            case Cmd_R_AES:
            case Cmd_R_Memory_Dump:
            case Cmd_R_Frames_version:
            case Cmd_R_Change_Offset:
            case Cmd_R_Dump_Wifi_Info:
            case Cmd_R_NONE:
                sof = ByteBuffer.allocate(2);
                sof.put((byte)0xFF);
                sof.put((byte)code.value);
            break;
            default:
                sof = ByteBuffer.allocate(2);
                sof.put((byte)0xFF);
                sof.put((byte)code.value);
            break;
        }

        // array() returns the whole backing array, which is exactly as long as the allocation in
        // each branch.
        return sof.array();
    }

    /**
     * Expected reply length in bytes; a null code and Cmd_R_NONE both give 0. ID, State and
     * Frames_version take their sizes from the frame classes. The others are fixed, for example
     * AES gives 16 + 2 = 18 and Memory_Dump gives 200 + 2 = 202.
     */
    public static int state_data_length(Cmd_R_t code) {
        int len = 0;
        if(code != null) {
            switch (code) {
                case Cmd_R_NONE:
                    break;
                case Cmd_R_ID:
                    len = FrameId.LENGTH();
                    break;
                case Cmd_R_State:
                    len = FrameState.LENGTH();
                    break;
                case Cmd_R_Suicide:
                case Cmd_R_ProbeTip:
                case Cmd_R_FPGA_Power_Supply:
                case Cmd_R_FPGA_Domain:
                case Cmd_R_Scroll_State:
                case Cmd_R_Change_Adc_Ref:
                case Cmd_R_Dump_Wifi_Scan_Info:
                case Cmd_R_Fav_AP_channel:
                    // These eight codes share a 3-byte reply length.
                    len = 3;
                    break;
                case Cmd_R_AES:
                    len = 16 + 2;
                    break;
                case Cmd_R_Memory_Dump:
                    len = 200 + 2;
                    break;
                case Cmd_R_Frames_version:
                    len = FrameVersion.LENGTH();
                    break;
                case Cmd_R_Change_Offset:
                case Cmd_R_Dump_Wifi_Info:
                    // Change_Offset and Dump_Wifi_Info share a 4-byte reply length.
                    len = 4;
                    break;
                default:
                    len = 0;
                    break;
            }
        }
        return len;
    }

    /**
     * Returns true for exactly the 16 write codes that rep() maps to something other than
     * Cmd_R_NONE. This switch and the one in rep() must list the same codes, or a command could
     * expect a reply with no code to match. A null _cmd, which the constructors accept, makes this
     * switch throw NullPointerException.
     */
    public boolean need_response()
    {
        boolean need = false;

        switch(_cmd)
        {
            case Cmd_Switch_Probetip:
            case Cmd_State:
            case Cmd_ID:
            case Cmd_Shutdown:
            case Cmd_FPGA_Power_Supply:
            case Cmd_FPGA_Domain:
            case Cmd_Reset:
            case Cmd_Restart:
            case Cmd_AES:
            case Cmd_Dump_Param_Mem :
            case Cmd_Frames_Version:
            case Cmd_Change_Offset:
            case Cmd_Change_Adc_Ref:
            case Cmd_Dump_Wifi_Info:
            case Cmd_Dump_Wifi_Scan_Info:
            case Cmd_Get_Fav_AP_channel:
                need = true;
            break;
            default:
                need = false;
            break;
        }

        return need;
    }

    /**
     * Maps a write code to the reply code expected for it, or to Cmd_R_NONE if none applies.
     * Values need not match: Cmd_Switch_Probetip (0x0b) maps to Cmd_R_ProbeTip (0x05), while
     * Cmd_State (0x02) maps to Cmd_R_State (0x02).
     */
    public Cmd_R_t rep()
    {
        Cmd_R_t r = Cmd_R_t.Cmd_R_NONE;

        switch(_cmd)
        {
            case Cmd_Switch_Probetip:
                r = Cmd_R_t.Cmd_R_ProbeTip;
            break;
            case Cmd_State:
                r = Cmd_R_t.Cmd_R_State;
            break;
            case Cmd_ID:
                r = Cmd_R_t.Cmd_R_ID;
            break;
            // Shutdown, Reset and Restart all map to Cmd_R_Suicide, so the reply code alone does
            // not tell which of the three was sent.
            case Cmd_Shutdown:
                r = Cmd_R_t.Cmd_R_Suicide;
            break;
            case Cmd_FPGA_Power_Supply:
                r = Cmd_R_t.Cmd_R_FPGA_Power_Supply;
            break;
            case Cmd_FPGA_Domain:
                r = Cmd_R_t.Cmd_R_FPGA_Domain;
            break;
            case Cmd_Reset:
                r = Cmd_R_t.Cmd_R_Suicide;
            break;
            case Cmd_Restart:
                r = Cmd_R_t.Cmd_R_Suicide;
            break;
            case Cmd_AES:
                r = Cmd_R_t.Cmd_R_AES;
            break;
            case Cmd_Dump_Param_Mem:
                r = Cmd_R_t.Cmd_R_Memory_Dump;
            break;
            case Cmd_Frames_Version:
                r = Cmd_R_t.Cmd_R_Frames_version;
            break;
            case Cmd_Change_Offset:
                r = Cmd_R_t.Cmd_R_Change_Offset;
            break;
            case Cmd_Change_Adc_Ref:
                r = Cmd_R_t.Cmd_R_Change_Adc_Ref;
            break;
            case Cmd_Dump_Wifi_Info:
                r = Cmd_R_t.Cmd_R_Dump_Wifi_Info;
            break;
            case Cmd_Dump_Wifi_Scan_Info:
                r = Cmd_R_t.Cmd_R_Dump_Wifi_Scan_Info;
            break;
            case Cmd_Get_Fav_AP_channel:
                r = Cmd_R_t.Cmd_R_Fav_AP_channel;
            break;
            default:
            break;
        }

        return r;
    }

    /**
     * Tests the timer set at construction, or at the last restartTimeout(), against the same 5000
     * limit for every command kind.
     */
    public boolean hasExpired()
    {
        return _elapsed.hasExpired(5000);//5.0 seconds
    }

    /**
     * Resets the same timer that hasExpired() reads, so the 5000 window counts from this call.
     */
    public void restartTimeout()
    {
        _elapsed.restart();
    }

    /**
     * Constructor without var
     */
    public State_data_cmd(Cmd_W_t cmd) {
        // _var0 and _var1 stay null with this constructor.
        _cmd = cmd;
        // The timer starts here, so hasExpired() counts from creation until restartTimeout() is
        // called.
        _elapsed = TimeHelper.newElapsedTimer();
    }

    /**
     * Constructor to set 1 var
     * @param cmd
     * @param var0
     */
    public State_data_cmd(Cmd_W_t cmd, Object var0) {
        // The argument is stored as given, with no check against the command kind; _var1 stays
        // null.
        _cmd = cmd;
        _var0 = var0;
        _elapsed = TimeHelper.newElapsedTimer();
    }

    /**
     * Constructor to set 2 var
     * @param cmd
     * @param var0
     * @param var1
     */
    public State_data_cmd(Cmd_W_t cmd,Object var0, Object var1) {
        _cmd = cmd;
        _var0 = var0;
        _var1 = var1;
        // As in the other constructors, the timer starts at construction.
        _elapsed = TimeHelper.newElapsedTimer();
    }

    /**
     * The accessors return the stored references themselves, not copies.
     */
    public Cmd_W_t cmd() {
        return _cmd;
    }
    public Object var0() {
        return _var0;
    }
    public Object var1() {
        return _var1;
    }

    @Override
    public String toString() {
        // Includes the timer through its own toString(), so the output depends on how
        // TimeHelper.ElapsedTimer renders itself.
        return "State_data_cmd{" +
                "_cmd=" + _cmd +
                ", _var0=" + _var0 +
                ", _var1=" + _var1 +
                ", elapsed=" + _elapsed +
                '}';
    }

    /**
     * None of the four fields has a setter. After construction only _elapsed changes, through
     * restartTimeout().
     */
    private Cmd_W_t _cmd;
    private TimeHelper.ElapsedTimer _elapsed;
    private Object _var0;
    private Object _var1;
}
