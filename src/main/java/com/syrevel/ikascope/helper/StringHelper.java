/*
 * Formats MAC bytes as text and reads and writes strings in a length-prefixed UTF-8 form.
 * writeString writes a 4-byte int byte count and then the bytes, and readString reads that same
 * layout back.
 */
package com.syrevel.ikascope.helper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class StringHelper {

    public static String macAddressFromByte(byte[] data) {
        // Capacity 18 fits six bytes written as 17 characters.
        StringBuilder buf = new StringBuilder(18);
        for (byte b : data) {
            if (buf.length() > 0) buf.append(':');
            // A negative byte still gives two hex digits, so {0x0A, (byte) 0xFF} becomes "0a:ff";
            // an empty array gives "".
            buf.append(String.format("%02x", b));
        }
        return buf.toString();
    }

    public static String readString(DataInputStream dataInput) throws IOException {
        int size = dataInput.readInt();
        if(size < 0) throw new IOException("Invalid string length: " + size);
        if(size==0) return "";
        // The chunk is capped at 8192, so a large declared size does not allocate it all before
        // the bytes arrive.
        final int chunkSize = Math.min(size, 8192);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        final byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while(remaining > 0) {
            // read may return fewer bytes than asked, so the loop keeps going until size bytes are
            // in; an early end of stream throws EOFException.
            int read = dataInput.read(chunk, 0, Math.min(remaining, chunk.length));
            if(read < 0) throw new EOFException();
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return new String(out.toByteArray(), "UTF-8");
    }

    public static void writeString(DataOutputStream dataOutputStream, String data) throws IOException {
        if(data == null) {
            // null is written as length 0, so it reads back as "" rather than null.
            dataOutputStream.writeInt(0);
            return;
        }

        final byte[] buffer = data.getBytes("UTF-8");
        dataOutputStream.writeInt(buffer.length);
        dataOutputStream.write(buffer);
    }
}
