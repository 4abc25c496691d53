/*
 * Wraps a blocking TCP socket with connect, byte-wise write and length-bounded read operations,
 * and inherits handler broadcasting. Each connect() overload closes any previous connection, opens
 * a new socket and stores the input stream that read(), availables() and readAll() then share.
 * Errors come back as return values rather than being thrown: connect returns the exception, write
 * returns false, and reads return whatever bytes arrived. A Parcelable ConnectionState enum
 * carries connection status between components.
 */
package com.syrevel.ikascope.lowlevel.superclass;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.orhanobut.logger.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class SuperTcpClient extends SuperHandler {

    public static final int TIMEOUT = 3000;
    protected Socket socket;
    protected DataInputStream stream;

    // Classes
    protected String TAG = this.getClass().getCanonicalName();

    // ---------------------------------------------------------------
    // Public que peuvent être appelés
    // ---------------------------------------------------------------
    public boolean isConnected() {
        // After a failed connect the socket object exists but is unconnected, so this returns
        // false.
        return socket != null && socket.isConnected();
    }

    @Nullable
    public Exception connect(InetAddress addr, int port) {
        return connect(addr, port, TIMEOUT);
    }

    @Nullable
    public Exception connect(InetAddress addr, int port, int timeout_ms) {

        // Closes any earlier socket first, so one instance holds at most one connection.
        disconnect();
        try {
            socket = new Socket();
            // 2 + 2^13 requests a receive buffer of 8194 bytes, set before connecting.
            socket.setReceiveBufferSize((int) (2 + Math.pow(2, 13)));
            socket.connect(new InetSocketAddress(addr, port), timeout_ms);
            stream = new DataInputStream(socket.getInputStream());

        } catch (IOException e) {
            // Returns the failure instead of throwing; null below means success.
            return e;
        }

        return null;
    }

    @Nullable
    public Exception connect(String addr, int port){
        return connect(addr, port, TIMEOUT);
    }

    @Nullable
    public Exception connect(String addr, int port, int timeout_ms) {

        disconnect();
        try {

            socket = new Socket();
            socket.setReceiveBufferSize((int) (2 + Math.pow(2, 13)));
            socket.connect(new InetSocketAddress(addr, port), timeout_ms);
            stream = new DataInputStream(socket.getInputStream());

        } catch (IOException e) {
            return e;
        }

        return null;
    }

    public void disconnect() {

        try {
            if (stream != null)
                stream.close();

            if (socket != null)
                socket.close();

            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public boolean write(char[] buffer) {

        boolean retour = false;

        if (isConnected()) {

            try {

                DataOutputStream dataOutput = new DataOutputStream(socket.getOutputStream());

                for (int i = 0; i < buffer.length; i++) {
                    // writeByte keeps only the low 8 bits of each char, so 0x0141 goes out as
                    // 0x41; callers must pass values in 0..255.
                    dataOutput.writeByte(buffer[i]);
                }

                dataOutput.flush();
                // True only once every byte has been written and flushed; with no connection it
                // stays false.
                retour = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retour;
    }

    public byte[] read(long bytesToRead) {

        // The returned array holds only the bytes read; if the stream ends or fails early, it is
        // shorter than bytesToRead.
        ByteBuffer readBuff = ByteBuffer.allocate((int) bytesToRead);
        // chunk is reused for every stream read, and readBuff accumulates the pieces in order.
        byte[] chunk = new byte[(int) bytesToRead];

        int count = 0;
        // Example: asking for 10 bytes, a first read of 6 leaves 4 to request next; a -1 at that
        // point ends the loop and 6 bytes are returned.
        long totalByteRead = 0;

        if (isConnected()) {

            try {

                // Only ask for the remaining bytes so the buffer never overflows
                while (totalByteRead < bytesToRead
                        && (count = stream.read(chunk, 0, (int) (bytesToRead - totalByteRead))) != -1) {
                    readBuff.put(chunk, 0, count);
                    totalByteRead += count;
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // position() is the count actually stored, so the copy drops the unfilled tail; zero
        // bytesToRead or no connection gives an empty array.
        return Arrays.copyOf(readBuff.array(), readBuff.position());
    }

    public byte[] writeAndRead(char[] buffer, int bytesToRead) {

        // Null means the write failed or there was no connection; a short read returns a shorter
        // array.
        if (write(buffer)) {
            return read(bytesToRead);
        }

        return null;
    }


    public long availables() {
        // available() counts bytes readable without blocking, which may be fewer than the peer has
        // sent.
        long result = 0;
        try {
            // 0 if connect() never succeeded.
            if (isConnected())
                result = stream.available();
        } catch (IOException e) {
            Logger.e(e.getMessage());
        }

        return result;
    }

    public byte[] readAll() {
        // Reads only what is already buffered, so it may return an empty array when nothing has
        // arrived yet.
        return read(availables());
    }


    public InetAddress address() {
        if (socket != null) {
            // getInetAddress() gives null when the socket is not connected.
            return socket.getInetAddress();
        }
        return null;
    }


    public enum ConnectionState implements Parcelable {

        CONNECTION,
        CONNECTED,
        DISCONNECTING,
        CONNECTING,
        DISCONNECTED;

        public static final Creator<ConnectionState> CREATOR = new Creator<ConnectionState>() {
            @Override
            public ConnectionState createFromParcel(Parcel in) {
                // Indexes values() by the ordinal written in writeToParcel, so both sides must
                // share the same constant order.
                return ConnectionState.values()[in.readInt()];
            }

            @Override
            public ConnectionState[] newArray(int size) {
                return new ConnectionState[size];
            }
        };


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }

        @Override
        public String toString() {
            switch (this) {
                case CONNECTION:
                    return "CONNECTION";
                case CONNECTED:
                    return "CONNECTED";
                case DISCONNECTING:
                    return "DISCONNECTING";
                case CONNECTING:
                    return "CONNECTING";
                case DISCONNECTED:
                    return "DISCONNECTED";
                default:
                    return "ConnectionState{}";
            }


        }

    }

}
