/*
 * Copies and converts raw byte arrays: it takes the first or last n bytes, drops a leading run,
 * joins two arrays, and widens bytes to chars or unsigned ints. Each copying method allocates a
 * new array and leaves its inputs unchanged.
 */
package com.syrevel.ikascope.helper;

import android.support.annotation.NonNull;

public class ByteHelper {

    /**
     * Copies indices 0 to size - 1. A size larger than the array makes arraycopy throw.
     */
    public static byte[] leftMost(byte[] array, int size) {
        byte[] buffer = new byte[size];
        System.arraycopy(array, 0, buffer, 0, buffer.length);
        return buffer;
    }

    public static @NonNull
    byte[] rightMost(byte[] array, int size) {
        byte[] buffer = new byte[size];
        // Starts at length - size. For example, with length 10 and size 4, indices 6 to 9 are
        // copied.
        System.arraycopy(array, array.length - size, buffer, 0, buffer.length);
        return buffer;
    }

    /*
    * Returns the bytes of array from index end onwards.
    * start is not used: everything before end is dropped.
    * */
    public static byte[] remove(byte[] array, int start, int end) {
        // An end past the array length gives a negative size, and the allocation throws.
        int newSize = array.length - end;
        byte buffer[] = new byte[newSize];

        if (buffer.length > 0) {
            System.arraycopy(array, end, buffer, 0, buffer.length);
        } else {
            buffer = new byte[0];
        }

        return buffer;
    }

    public static char[] toCharArray(byte array[]) {
        char buffer[] = new char[array.length];
        for (int i = 0; i < array.length; i++) {
            buffer[i] = (char) array[i];
        }
        return buffer;
    }

    public static byte[] concat(byte[] left, byte[] right) {
        byte[] buffer = new byte[left.length + right.length];

        System.arraycopy(left, 0, buffer, 0, left.length);
        System.arraycopy(right, 0, buffer, left.length, right.length);

        return buffer;
    }

    public static int toUint8(byte b) {
        // The mask drops sign extension. For example, (byte) 0xF0, which is -16, becomes 240.
        return (int) b & 0xff;
    }

    public static int toUint8(int b) {
        // Keeps only the low 8 bits. For example, 0x1FF becomes 255.
        return b & 0xff;
    }
}
