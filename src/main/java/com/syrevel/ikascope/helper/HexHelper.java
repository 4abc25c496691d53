/*
 * Formats one byte as two lowercase hex digits; for example, (byte) -6 becomes "fa".
 */
package com.syrevel.ikascope.helper;

public class HexHelper {

    private static String digits = "0123456789abcdef";

    public static String toHex(byte b) {
        int bi = (int) b & 0xff;
        return "" + digits.charAt(bi >> 4) + digits.charAt(bi & 0x0f);
    }
}
