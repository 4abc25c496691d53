/*
 * A client for the search port 48710 that fixes the port for both connect overloads. Its two
 * queries send a frame through writeAndRead, asking for the expected reply length. Each query
 * turns the reply into a frame object, or returns null when the reply is missing or unusable.
 */
package com.syrevel.ikascope.lowlevel.socket;

import android.support.annotation.Nullable;

import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;
import com.syrevel.ikascope.lowlevel.superclass.SuperTcpClient;

import java.net.InetAddress;

public class SocketSearch extends SuperTcpClient {

    private static final int PORT_SEARCH = 48710;
    private static final int TIMEOUT = 3000;

    public Exception connect(InetAddress ip_address)
    {
        return connect(ip_address, PORT_SEARCH);
    }

    public Exception connect(String ip_address)
    {
        return connect(ip_address, PORT_SEARCH);
    }

    public @Nullable FrameVersion framesVersion()
    {
        char[] data = new char[]{};
        byte[] response = writeAndRead(data, FrameVersion.LENGTH());

        // A FrameVersion is only built from a reply of exactly FrameVersion.LENGTH() bytes; a
        // shorter or longer reply gives null.
        if (response == null || response.length != FrameVersion.LENGTH())
        {
            return null;
        }

        return FrameVersion.fromData(response);
    }

    public @Nullable FrameId id()
    {
        char[] data = new char[]{};
        byte[] response = writeAndRead(data, FrameId.LENGTH());

        // Unlike framesVersion, any non-empty reply is passed on, even one shorter than
        // FrameId.LENGTH(); only a null or empty reply gives null.
        if (response == null || response.length <= 0)
        {
            return null;
        }

        return FrameId.fromData(response);
    }
}
