/*
 * Finds services of one fixed mDNS type on the wifi network from a background thread and reports
 * their IPv4 addresses. The runnable from myRun polls until the wifi connection has a nonzero
 * address, then, holding this object's lock, acquires a multicast lock, creates a JmDNS instance
 * bound to that address and registers the discovery listener. An added service gets its info
 * requested; a resolved one is passed to emit as a bundle with the MDNS_NEW_ADDRESSES signal and
 * its addresses. stop(), synchronized on the same object, closes the instance, releases the
 * multicast lock, clears handlers and calls setStop.
 */
package com.syrevel.ikascope.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.syrevel.ikascope.lowlevel.device.DeviceMonitor;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class JmDNSHelper extends SuperThread {
    public final static String TAG = "JmDNSHelper";
    private final WifiManager wifiManager;

    private WifiManager.MulticastLock lock = null;
    /**
     * Holds the application context, which initialized reads to build the instance name from the
     * stored UUID.
     */
    private WeakReference<Context> _context;
    private JmDNS jmdns;

    private static final String SERVICE_TYPE = "_IKASCOPE_WS200._tcp.local.";
    private ServiceListener discoveryListener;


    public JmDNSHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _context = new WeakReference<>(context.getApplicationContext());
    }


    @Override
    public synchronized void stop(){
        // jmdns is still null when stop comes before setup or when JmDNS.create threw, and then
        // only the lock and handlers are dealt with.
        if(jmdns != null) {
            jmdns.unregisterAllServices();
            try {
                stopDiscovery();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Set to null even when closing throws, so a second stop skips this block.
                jmdns = null;
            }
        }
        if(lock != null) {
            lock.release();
            lock = null;
        }

        handlers.clear();

        setStop();
    }

    private void initialized(InetAddress address) throws IOException {
        // The name joins the stored UUID and the current milliseconds, as "<uuid>_<millis>", so
        // each created instance gets a different name.
        jmdns = JmDNS.create(address, SharedPreferencesHelper.UUID(_context.get()) + "_" + System.currentTimeMillis());
        initializeDiscoveryListener();
    }

    private void initializeDiscoveryListener() {
        // The listener asks the instance that sent the event, not the jmdns field, so a callback
        // that runs after stop has set that field to null still has an instance.
        discoveryListener = new ServiceListener() {
            @Override
            public void serviceResolved(ServiceEvent event) {
                Logger.t(TAG).d(event.getInfo().getInet4Addresses());

                Bundle bundle = new Bundle();
                bundle.putParcelable("signal", DeviceMonitor.DNS_Signal.MDNS_NEW_ADDRESSES);
                bundle.putSerializable("addresses", event.getInfo().getInet4Addresses());

                JmDNSHelper.this.emit(bundle);

                // Asks for the service info again with the persistent flag set, after the
                // addresses have been emitted.
                event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) { }

            @Override
            public void serviceAdded(ServiceEvent event) {
                // The added event carries only type and name; requesting the info is what leads to
                // serviceResolved with addresses.
                event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
            }
        };
    }


    private void discoverServices() throws IOException {
        // Needs jmdns and discoveryListener, which initialized sets just before this is called.
        jmdns.addServiceListener(SERVICE_TYPE, discoveryListener);
    }

    private void stopDiscovery() throws IOException {
        // The listener is removed before the instance is closed; stop sets the field to null
        // afterwards.
        jmdns.removeServiceListener(SERVICE_TYPE, discoveryListener);
        jmdns.close();
    }


    @Override
    protected Runnable myRun() {
        return new Runnable() {
            @Override
            public void run() {
                // Wait until the wifi interface has an address
                int wifi = wifiManager.getConnectionInfo().getIpAddress();
                // Polls every 500 ms and leaves when an address appears or the thread stops
                // running.
                while (wifi == 0 && isRunning()) {
                    wifi = wifiManager.getConnectionInfo().getIpAddress();
                    try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
                }

                // A stop during the wait leaves wifi at 0; setup is then skipped but finished is
                // still called. The setup holds the lock of the synchronized stop() and is skipped
                // once stopped, so stop() comes either before it or after it and releases all.
                if(wifi != 0) synchronized (JmDNSHelper.this) {
                    if(isRunning()) try {
                        InetAddress address = getInetAddress(wifiManager);

                        if (lock == null) {
                            lock = wifiManager.createMulticastLock("PRT LCK");
                            // Not reference counted, so the single release in stop frees it
                            // however the lock was acquired.
                            lock.setReferenceCounted(false);
                        }

                        if(!lock.isHeld()) lock.acquire();

                        initialized(address);
                        discoverServices();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                finished();
            }
        };
    }

    // The wifi address is given as a little-endian int
    private static InetAddress getInetAddress(WifiManager wifiManager) throws IOException {
        // For example 0x0101A8C0 gives the bytes C0, A8, 01, 01, that is 192.168.1.1.
        int address = wifiManager.getConnectionInfo().getIpAddress();
        return InetAddress.getByAddress(new byte[] {
                (byte) (address & 0xff),
                (byte) (address >> 8 & 0xff),
                (byte) (address >> 16 & 0xff),
                (byte) (address >> 24 & 0xff)
        });
    }
}
