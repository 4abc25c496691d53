/*
 * Computes a CRC-8 with polynomial 0x07 (DI) from a 256-entry lookup table that is built once, on
 * first use, inside a single lazily created instance; crc8 folds one byte into a running CRC
 * value.
 */
package com.syrevel.ikascope.lowlevel.crypt;

import com.syrevel.ikascope.helper.ByteHelper;

public class Crc {
    static public char DI = 0x07;
    static public char GP = 0x107;

    private static Crc _instance;

    /**
     * Stays 0 until initCrc8 has filled crc8Table; after that it is 1 and the table is never
     * rebuilt.
     */
    private int	made_table=0;
    private byte crc8Table[];

    private Crc() {
        crc8Table = new byte[256];
    }

    public static Crc instance() {
        if (_instance == null) {_instance = new Crc(); }
        return _instance;
    }

    public void initCrc8()
    {
        if (made_table == 0) {
            for (int i = 0; i < 256; i++)
            {
                byte crc = (byte)(i);
                for (int j = 0; j < 8; j++)
                {
                    // Shifts the byte left eight times, XORing in 0x07 whenever the bit shifted
                    // out was set; for i=1 the bit reaches 0x80 after seven shifts, so the last
                    // shift gives 0x00^0x07 and table[1]=0x07.
                    int boolean_of_xor = (crc & 0x80) != 0 ? (DI) : 0;
                    crc <<= 1;
                    crc ^= boolean_of_xor;
                }
                crc8Table[i] = (byte) (crc & 0xFF);
            }

            made_table =1;
        }
    }

    public byte crc8(byte crc, byte c_8)
    {
        if(made_table==0) {  initCrc8(); }

        // The XOR of the running CRC and the next byte selects a table entry, and that entry is
        // the new CRC.
        int ii= ByteHelper.toUint8(crc) ^ ByteHelper.toUint8(c_8);
        crc = (byte) (crc8Table[ii] & 0xFF);

        return crc;
    }
}
