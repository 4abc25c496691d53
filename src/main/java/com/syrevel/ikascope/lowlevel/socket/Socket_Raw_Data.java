/*
 * A client for the raw-data port 48707. It reports connection success as a boolean and exposes the
 * inherited input stream for reading. It can also give a freshly buffered stream over the socket
 * and a byte count that never throws.
 */
package com.syrevel.ikascope.lowlevel.socket;

import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

public class Socket_Raw_Data extends SuperTcpClient {

    public static final int PORT_RAW_DATA = 48707;
    public static final int TIMEOUT = 3000;

    // true if the socket connected
    public boolean connect(InetAddress ip_address)
    {
        // The superclass connect returns null on success, so a null result is reported as true.
        return (connect(ip_address, PORT_RAW_DATA) == null);
    }

    public DataInputStream stream()
    {
        return stream;
    }

    public DataInputStream bufferedStream() throws IOException {
        // Each call wraps the socket input in a new BufferedInputStream. Bytes read ahead by one
        // wrapper are not visible to another wrapper or to stream().
        return new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    @Override
    public long availables()
    {
        long result;
        try {
            // Any exception from available(), including a NullPointerException if stream is unset,
            // is printed and reported as 0.
            result = stream.available();
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }
}
