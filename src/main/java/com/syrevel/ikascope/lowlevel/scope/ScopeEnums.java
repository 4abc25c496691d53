/*
 * Enumerations of the scope's trigger and analog input settings, each pairing members with integer
 * codes, a get that maps a code back to a member, and a toString display label. Each get tests
 * codes in order and falls back to its last member for any code that matches none before it, so it
 * never gives null.
 */
package com.syrevel.ikascope.lowlevel.scope;

public class ScopeEnums {

    public static enum Trigger_Type_t {

        TRG_NORMAL ((byte) 0x00),
        TRG_FORCE  ((byte) 0x01);

        /**
         * Stored as a byte; get compares it with its int argument after widening.
         */
        byte value;

        Trigger_Type_t(byte value){
            this.value = value;
        }

        /**
         * Code 0 gives TRG_NORMAL; every other code, not just 1, gives TRG_FORCE.
         */
        public static Trigger_Type_t get( int value ){
            Trigger_Type_t ret;
            if( TRG_NORMAL.value == value ){
                ret = TRG_NORMAL;
            }else {
                ret = TRG_FORCE;
            }

            return ret;
        }

        @Override
        public String toString() {
            String ret;
            if( TRG_NORMAL == this ) {
                ret = "Normal trigger";
            }else {
                ret =  "Force trigger";
            }

            return ret;
        }
    }

    public static enum Trigger_Polarity_t {

        TRG_RISING     (1),
        TRG_FALLING    (2),
        TRG_BOTH       (3);

        int value;
        Trigger_Polarity_t(int value){
            this.value = value;
        }

        /**
         * 1 gives TRG_RISING, 2 TRG_FALLING, and any other code, 0 included, TRG_BOTH.
         */
        public static Trigger_Polarity_t get( int value ){
            Trigger_Polarity_t ret;
            if( TRG_RISING.value == value ){
                ret = TRG_RISING;
            }else if( TRG_FALLING.value == value ){
                ret = TRG_FALLING;
            }else {
                ret = TRG_BOTH;
            }
            return ret;
        }

        @Override
        public String toString() {
            String ret;
            if( TRG_RISING == this ) {
                ret = "Rising";
            }else if( TRG_FALLING == this ) {
                ret = "Falling";
            }else {
                ret = "Both";
            }

            return ret;
        }

    }

    /**
     * Code 1 is AN_GAIN_1 and any other code AN_GAIN_2; toString labels AN_GAIN_1 as x2 and
     * AN_GAIN_2 as x1.
     */
    public static enum Analog_Stage_Gain_t {

        AN_GAIN_1    (1),
        AN_GAIN_2    (0);

        int value;

        Analog_Stage_Gain_t(int value){
            this.value = value;
        }

        public static Analog_Stage_Gain_t get( int value ){
            Analog_Stage_Gain_t ret;
            if( AN_GAIN_1.value == value ){
                ret = AN_GAIN_1;
            }else {
                ret = AN_GAIN_2;
            }
            return ret;
        }


        @Override
        public String toString() {

            String ret;
            if( AN_GAIN_1 == this ) {
                ret = "x2";
            }else {
                ret = "x1";
            }

            return ret;
        }

    }

    /**
     * Codes do not follow member order: AN_ATT_1 is 2, AN_ATT_2 is 0, AN_ATT_3 is 3 and AN_ATT_4
     * is 1.
     */
    public static enum Analog_Attenuator_t {

        AN_ATT_1    (2),
        AN_ATT_2    (0),
        AN_ATT_3    (3),
        AN_ATT_4    (1);

        int value;

        Analog_Attenuator_t(int value){
            this.value = value;
        }

        /**
         * Any code other than 2, 0 or 3, such as 1 or 7, gives AN_ATT_4.
         */
        public static Analog_Attenuator_t get( int value ){
            Analog_Attenuator_t ret;
            if( AN_ATT_1.value == value ){
                ret = AN_ATT_1;
            }else if( AN_ATT_2.value == value ){
                ret = AN_ATT_2;
            }else if( AN_ATT_3.value == value ){
                ret = AN_ATT_3;
            }else {
                ret = AN_ATT_4;
            }
            return ret;
        }

        @Override
        public String toString() {
            String ret;
            if( AN_ATT_1 == this ) {
                ret = "Att_1";
            }else if( AN_ATT_2 == this ) {
                ret =  "Att_2";
            }else if( AN_ATT_3 == this ) {
                ret =  "Att_3";
            }else {
                ret = "Att_4";
            }

            return ret;
        }

    }

    public static enum Analog_AC_DC_t {

        AN_AC    (1),
        AN_DC    (0);

        int value;

        Analog_AC_DC_t(int value){
            this.value = value;
        }

        /**
         * Code 1 gives AN_AC; every other code gives AN_DC.
         */
        public static Analog_AC_DC_t get( int value ){
            Analog_AC_DC_t ret;
            if( AN_AC.value == value ){
                ret = AN_AC;
            }else {
                ret = AN_DC;
            }
            return ret;
        }


        @Override
        public String toString() {

            String ret;
            if( AN_AC == this ) {
                ret = "AC";
            }else {
                ret = "DC";
            }

            return ret;
        }

    }

    public static enum Analog_SIG_GND_t {

        AN_SIG    (1),
        AN_GND    (0);

        int value;

        Analog_SIG_GND_t(int value){
            this.value = value;
        }

        /**
         * Code 1 gives AN_SIG; every other code gives AN_GND.
         */
        public static Analog_SIG_GND_t get( int value ){
            Analog_SIG_GND_t ret;
            if( AN_SIG.value == value ){
                ret = AN_SIG;
            }else {
                ret = AN_GND;
            }
            return ret;
        }


        @Override
        public String toString() {

            String ret;
            switch ( this ){

                case AN_SIG:
                    ret = "Probe input";
                    break;

                case AN_GND:
                    ret = "GND";
                    break;

                default:
                    ret = "Erreur";

            }

            return ret;
        }

    }
}
