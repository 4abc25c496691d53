package com.syrevel.ikascope.lowlevel.io;

import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.frames.FrameId;
import com.syrevel.ikascope.lowlevel.frames.FrameVersion;
import com.syrevel.ikascope.lowlevel.socket.SocketSearch;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;

import java.net.InetAddress;

/**
 * This class permmits to check if there is a scope present on
 * a determined IP address.
 *
 */
public class IO_Search extends SuperThread {

    /**
     * Define the state of the Search
     */
    public enum State_t {
        NEVERCHECKED,
        NOTCHECKED,
        CHECKING,
        CHECKED
    }

    private InetAddress address;
    private String addressString;
    private Long msecsSinceEpoch;
    private SocketSearch soc;
    private Boolean success;
    private Host_WS hostWS;
    private State_t state;

    /**
     * IO_Search constructor
     * @param host Define the InetAddress to connect to
     */
    public IO_Search(InetAddress host) {
        super();
        address = host;
        // A zero timestamp makes hasExpired true for any reasonable timeout until a first check
        // completes.
        msecsSinceEpoch = (long) 0;
        success = false;
        state = State_t.NEVERCHECKED;
        addressString = null;
    }

    /**
     * IO_Search constructor
     * @param addressText Define the String representation of the IP address to connect to
     */
    public IO_Search(String addressText) {
        // address stays null here; test() fills it from the socket once a connection succeeds.
        super();
        msecsSinceEpoch = (long) 0;
        success = false;
        state = State_t.NEVERCHECKED;
        addressString = addressText;
    }

    /**
     * Is used to start the IO_Search Thread
     */
    public void testing() {
        if(!inRunning()) start();
    }

    @Override
    protected Runnable myRun() {
        return new Runnable() {
            public void run() {
                syncRun();
                IO_Search.this.finished();
            }
        };
    }

    private void syncRun() {
        Host_WS ret;
        synchronized(this) {
            success = false;
            state = State_t.CHECKING;
        }
        ret = test();
        synchronized(this) {
            hostWS = ret;
            msecsSinceEpoch = System.currentTimeMillis();
            state = State_t.CHECKED;
            success = ret != null;
        }
    }

    /**
     * Returns a Host_WS only if the connection, frames version and device id queries all succeed;
     * otherwise null.
     */
    private Host_WS test() {

        Exception e;
        FrameId id = null;
        FrameVersion version = null;
        Host_WS ret = null;
        int cpt = 0;

        soc = new SocketSearch();

        // An InetAddress takes precedence over the string form when both are set.
        if(address != null)
            e = soc.connect(address);
        else if(addressString != null)
            e = soc.connect(addressString);
        else
            e = new Exception("No address to test");

        // if connected
        if(e == null) {
            address = soc.address();
            if(this.isRunning()) {
                // Each query is tried up to three times and gives up early if the thread is
                // stopped.
                do {version = soc.framesVersion(); cpt++;}
                while(this.isRunning() && version == null && cpt < 3); // get the frames version 3 times
                if(version != null) {
                    cpt = 0;
                    do {id = soc.id(); cpt++;}
                    while(this.isRunning() && id == null && cpt < 3); // get the device id 3 times
                }
                // A stop between queries yields null even when the id was read.
                if(this.isRunning() && id != null)
                    ret = Host_WS.from(id, version.getFrameVersion(), soc.address());
            }
            soc.disconnect();
        }

        return ret;
    }

    /**
     * Get the current state
     * @return The current state of the Search
     */
    public State_t state() { // thread safe
        synchronized(this) {
            return state;
        }
    }

    /**
     * Check if the address associated to the Search is the same as the one provided
     * @param addressText String representation of an IP address
     * @return true if the Search is associated to the same IP address
     */
    public boolean isFor(String addressText) { // thread safe
        boolean ret = false;
        synchronized(this) {
            if(address != null)
                ret = address.getHostAddress().equals(addressText);
            else if (addressString != null)
                ret = addressString.equals(addressText);
            else
                ret = false;
        }
        return ret;
    }

    /**
     * Check if the address associated to the Search is the same as the one provided
     * @param host InetAddress to check
     * @return true if the Search is associated to the same IP address
     */
    public boolean isFor(InetAddress host) { // thread safe
        boolean ret = false;
        synchronized(this) {
            if(address != null)
                ret = address.equals(host);
            else if (addressString != null)
                ret = addressString.equals(host.getHostAddress());
            else
                ret = false;
        }
        return ret;
    }

    private long getMsecsSinceEpoch() { // thread safe
        synchronized(this) {
            return msecsSinceEpoch;
        }
    }

    /** Set the state of the Search
     * @param st New state to set
     */
    public synchronized void setState(State_t st) {
        state = st;
    }

    /**
     * Check if the Search has expired
     * @param time Expiration time in milliseconds
     * @return True, if has expired, else otherwise
     */
    public boolean hasExpired(long time) {
        // A search still in progress never counts as expired, whatever its timestamp.
        if(isRunning()) return false;

        long now = System.currentTimeMillis();

        return now - getMsecsSinceEpoch() >= time;
    }

    /**
     * Accessor of the variable success
     * @return The value of the private boolean success
     */
    public boolean success() { // thread safe
        synchronized(this) {
            return success;
        }
    }

    /**
     * Accessor of the variable hostWS
     * @return A copy of the Host_WS object
     */
    public Host_WS getHostWS() { // thread safe
        Host_WS ret = null;
        synchronized(this) {
            try {
                // A clone is returned so callers cannot change the stored Host_WS; a failed clone
                // yields null.
                if(hostWS != null) ret = hostWS.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Accessor of the variable address
     * @return The InetAddress object
     */
    public InetAddress getAddress() { // thread safe
        synchronized(this) {
            return address;
        }
    }

    /**
     * Accessor of the variable addressString
     * @return The String object (string representation of an IP address)
     */
    public String getAddressString() {
        return addressString;
    }

    @Override
    public void stop() {
        super.stop();
        // The socket is closed as well as the thread interrupted so a blocking connect or query
        // returns promptly. A search dropped before its check began has neither.
        if(soc != null) soc.disconnect();
        if(thread != null) thread.interrupt();
    }
}
