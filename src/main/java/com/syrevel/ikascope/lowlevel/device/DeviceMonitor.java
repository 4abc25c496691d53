/*
 * Runs a background discovery loop for probes on the local network. Candidate addresses come from
 * search() calls and from mDNS results posted to a handler thread, and the access-point address is
 * added on every pass; each address gets one IO_Search prober. Each pass creates probers, launches
 * the ones that are due, then folds their results into a host list kept sorted by serial number.
 * Every change is announced as a Bundle tagged with a Signal. The address queue, host list, target
 * id, timeout and clear flag are shared between callers and the loop thread. When a target serial
 * is set, finding it with zero clients stops the run, and a timed-out run that never saw it emits
 * IKASCOPE_NOT_FOUND.
 */
package com.syrevel.ikascope.lowlevel.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.syrevel.ikascope.helper.JmDNSHelper;
import com.syrevel.ikascope.helper.TimeHelper;
import com.syrevel.ikascope.lowlevel.io.IO_Search;
import com.syrevel.ikascope.lowlevel.superclass.SuperThread;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceMonitor extends SuperThread {

	// the probe's address in access-point mode; the ikascope.ap_ip property points it elsewhere
	public static final String AP_IP = System.getProperty("ikascope.ap_ip", "192.168.4.1");

	// the mDNS helper is recreated every time this delay expires
	private static final long MDNS_TIMEOUT = TimeUnit.SECONDS.toMillis(5);

	/**
	 * bonjourHelper is replaced every MDNS_TIMEOUT inside the loop, while bonjourHandler lives on
	 * a HandlerThread created for each run and receives DNS_Signal messages.
	 */
	private JmDNSHelper bonjourHelper;
	private Handler bonjourHandler;

	/**
	 * Addresses waiting for a prober; create_testeur drains this queue on every pass, and
	 * adding_ip refuses an address already queued.
	 */
	private ArrayList<InetAddress> _ip_list;
	/**
	 * Hosts confirmed by probing, ordered by serial number; testing() replaces the whole content
	 * in one locked step.
	 */
	private ArrayList<Host_WS> _host_list;
	/**
	 * One IO_Search per probed address, created, launched and pruned by the loop thread.
	 */
	private ArrayList<IO_Search> _io_clients;
	/**
	 * When true, the end of a run empties the queue and host list and stops every prober; the
	 * constructor sets it to true, so a run that ends by timeout also clears, and abort overrides
	 * it.
	 */
	private boolean _clear;

	/**
	 * Serial number being searched for; 0 from discovered() means no target, and test_find only
	 * acts when it is above 0.
	 */
	private long _id;
    private WeakReference<Context> _context;

	private TimeHelper.ElapsedTimer elapsedtimer;
	/**
	 * 0 means the loop runs until stopped. The timeout is read only when a run starts, so one
	 * passed while the thread is already running is ignored.
	 */
	private	long _timeout_msec;


	/**
	 * Tag placed under the "signal" key of every emitted Bundle; it is parceled as its ordinal.
	 */
	public enum Signal implements Parcelable {
		SIGNAL_NOT_FOUND,
		STATE_CHANGED, ERRORS_CHANGED, ELAPSEDTIME_CHANGED,
		HOST_EVENT, HOST_EDIT, HOST_FOUND, HOST_LOST, HOST_LIST_CHANGED,
		IKASCOPE_EVENT, IKASCOPE_FOUND, IKASCOPE_LOST, IKASCOPE_EDIT, IKASCOPE_NOT_FOUND;

		public static Signal get(int val) {
			// Out-of-range values map to SIGNAL_NOT_FOUND: there are 14 constants, so get(14) or
			// get(-1) returns SIGNAL_NOT_FOUND.
			if ( (val>=0) && (val < Signal.values().length) ) { return Signal.values()[val]; }
			else {return SIGNAL_NOT_FOUND;}
		}

        public static final Parcelable.Creator<Signal> CREATOR= new Parcelable.Creator<Signal>() {
            // Unlike get, this indexes values() directly, so an out-of-range int throws instead of
            // mapping to SIGNAL_NOT_FOUND.
            public Signal createFromParcel(Parcel in) { return Signal.values()[in.readInt()]; }
            public Signal[] newArray(int size)      { return new Signal[size];  }
        };

        @Override
        public void writeToParcel(Parcel out, int i) { out.writeInt(ordinal()); }
        @Override
        public int describeContents() { return 0; }
	}

    /**
     * Kind of host change; its ordinal is sent under the "event" key.
     */
    public enum Event_t {Event_Lost, Event_Find, Event_Edit }
    /**
     * Messages posted by the mDNS helper to bonjourHandler; the handler acts only on the two
     * address kinds.
     */
    public enum DNS_Signal implements Parcelable {
        MDNS_CHANGED, MDNS_NEW_ADDRESS, MDNS_NEW_ADDRESSES;

        public static final Parcelable.Creator<DNS_Signal> CREATOR= new Parcelable.Creator<DNS_Signal>() {
            public DNS_Signal createFromParcel(Parcel in) {
                return DNS_Signal.values()[in.readInt()];
            }
            @Override
            public DNS_Signal[] newArray(int i) {
                return new DNS_Signal[i];
            }
        };
        @Override
        public void writeToParcel(Parcel out, int i) {
            out.writeInt(ordinal());
        }
        @Override
        public int describeContents() {return 0;}
    }

    public void discovered()
	{
		discovered(0);
	}
	/**
	 * If the thread is not running, it stores the timeout, clears the target and starts the
	 * thread; otherwise it resets the run flags and drops the target, leaving the running timeout
	 * unchanged.
	 */
	private void discovered(long timeout_msec)
	{
        if(!inRunning()) {
            synchronized(this) { _timeout_msec = timeout_msec;  _id = 0;  }
            start();
        } else {
            synchronized(this) { setInRun(true); setRunning(true); setPausing(false); _id = 0; }
        }
	}

	/**
	 * Returns true only when this call started the thread. On a running thread, the target
	 * switches to id and the address is queued for the next pass.
	 */
	public boolean search(long id, InetAddress ip_address, long timeout_msec)
	{
        boolean started = false;
        boolean inRunning = inRunning();

        if(!inRunning) {
            synchronized(this) { _timeout_msec = timeout_msec; _id = id; }
            adding_ip(ip_address);
            Log.e(TAG,"address : "+ip_address);
            start();
            started = true;
        } else {
            synchronized(this) { _id = id; setInRun(true); setRunning(true); setPausing(false); }
            adding_ip(ip_address);
        }
		return started;
	}

	/**
	 * The flag is stored before the stop request so that the end of the run reads the caller's
	 * choice.
	 */
	public void abort(boolean clear)
	{
		synchronized(this) { _clear = clear; }
		setStop();
	}

    private AtomicBoolean _refresh_mdns;

	public DeviceMonitor(Context context)
	{
		_ip_list = new ArrayList<>();
		_host_list = new ArrayList<>();
		_io_clients = new ArrayList<>();

        _clear = true;

		// Only the application context is kept, and weakly, so each JmDNSHelper is built from
		// _context.get(), which is null once that context has been collected.
		_context = new WeakReference<>(context.getApplicationContext());
        _refresh_mdns= new AtomicBoolean(true);
	}

	protected Runnable myRun() {
		return new Runnable() {
			public void run() {
                Logger.t(TAG).e("Start");
				// Listeners first get STATE_CHANGED true, then an elapsed time of 0 out of the
				// timeout.
				stateChanged(true);

				long timeout;
                synchronized(this) { timeout = _timeout_msec; }
                elapsedTimeChanged(0, timeout);

				elapsedtimer = TimeHelper.newElapsedTimer();
                // The timer is started only with a timeout, because the loop checks expiry only
                // when the timeout is above 0.
                if (timeout > 0) {  elapsedtimer.start(); }

                // mDNS results are handled on this separate thread; they only reach adding_ip, and
                // the main loop picks them up on its next create_testeur pass.
                HandlerThread bonjourHandlerThread = new HandlerThread("HandlerThread");
                bonjourHandlerThread.start();
                bonjourHandler = new Handler(bonjourHandlerThread.getLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        Bundle bundle = msg.getData();
                        DNS_Signal signal = bundle.getParcelable("signal");
                        if(signal != null) {
                            switch (signal) {
                                case MDNS_NEW_ADDRESS:
                                case MDNS_NEW_ADDRESSES:
                                    synchronized (this) {
                                        // MDNS_NEW_ADDRESSES brings an array under "addresses";
                                        // either kind may also bring a single "address", which is
                                        // checked afterwards.
                                        if(signal == DNS_Signal.MDNS_NEW_ADDRESSES) {
                                            Inet4Address[] ipList = ((Inet4Address[]) bundle.getSerializable("addresses"));
                                            if (ipList != null) {
                                                for (Inet4Address address : ipList) {
                                                    // The logged boolean tells whether the address was
                                                    // new to the queue.
                                                    Logger.t(TAG).d("received : " + address.getHostAddress() + " " + adding_ip(address));
                                                }
                                            }
                                        }

                                        InetAddress address = (InetAddress)bundle.getSerializable("address");
                                        if(address != null) {
                                            Logger.t(TAG).d("received : " +address.getHostAddress()+" "+adding_ip(address));
                                        }
                                    }
                                    break;
                            }
                        }
                    }
                };

				bonjourHelper= new JmDNSHelper( _context.get());
				bonjourHelper.addHandler(bonjourHandler);
				bonjourHelper.start();
                final TimeHelper.ElapsedTimer mdns_timer = TimeHelper.newElapsedTimer(MDNS_TIMEOUT);
                mdns_timer.start();


				// The loop ends on a stop request or, with a nonzero timeout, once it has expired.
				// Each pass refreshes mDNS when due, reports the time, creates probers, waits 50
				// ms, launches probers, waits 50 ms and collects results, rechecking isRunning
				// between steps so a stop takes effect mid-pass.
				while (isRunning() &&  ((timeout == 0) || (!elapsedtimer.hasExpired(timeout))) ) {

					if(isRunning()) { if(mdns_timer.hasExpired()) {
                            // The handler is detached from the old helper before stopping it and
                            // attached to the new helper before starting it.
                            bonjourHelper.removeHandler(bonjourHandler);
                            bonjourHelper.stop();

                            bonjourHelper = new JmDNSHelper( _context.get());
                            bonjourHelper.addHandler(bonjourHandler);
                            bonjourHelper.start();

                            mdns_timer.restart();
                        }
                    }

					if(timeout>0) { elapsedTimeChanged(elapsedtimer.elapsed(), timeout); }
					if(isRunning()) { create_testeur(); }
					if(isRunning()) {
                        try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
					if(isRunning()) { launch_testeur(); }
					if(isRunning()) {
                        try { Thread.sleep(50); } catch (InterruptedException e) { e.printStackTrace(); }
                    }
					if(isRunning()) { testing();  }
                }

                bonjourHelper.removeHandler(bonjourHandler);
                bonjourHelper.stop();
                // quitSafely lets messages already queued on the handler thread finish before it
                // ends.
                bonjourHandlerThread.quitSafely();

				// Running is still true here only when the timeout, rather than a stop request,
				// ended the loop, so an abort or a stop after the target was found skips the
				// not-found check.
				if(isRunning()) {
                    test_find();
                }
				stateChanged(false);

                boolean clear;
                synchronized (DeviceMonitor.this) { clear = _clear; }
                if(clear) synchronized (DeviceMonitor.this) {
                    _ip_list.clear();
                    _host_list.clear();
                    for (IO_Search io : _io_clients) { io.stop(); }
                    _io_clients.clear();
                }

                _id = -1;

                finished();
            }
        };
	}

	/**
	 * Checks a copy of the host list taken under lock, and emits IKASCOPE_NOT_FOUND only when a
	 * target is set and no host has its serial number.
	 */
	private void test_find()
	{
		long id; ArrayList<Host_WS> host_list;
		synchronized(this) {
            id = _id;
			host_list = new ArrayList<>();
			host_list.addAll(_host_list);
		}
		if (id>0) {
			boolean ikascopeNotFound = true;
			for (Host_WS host : host_list) {
				if (host.serial_number() == id) { ikascopeNotFound = false; break; }
			}
			if (ikascopeNotFound) { ikascopeNotFound(); }
		}
	}

	/**
	 * Null is ignored; returns true only when the address was appended, with duplicates found
	 * through InetAddress.equals.
	 */
	private  boolean adding_ip(InetAddress ip)
	{
        if(ip == null) {return false;}

        boolean adding = false;
        synchronized(this) {
            if(!_ip_list.contains(ip)) {_ip_list.add(ip); adding = true;}
        }
        return adding;
	}
	/**
	 * The queue is copied and cleared under lock so mDNS results can keep arriving; addresses not
	 * reached before a stop are dropped, because the queue is already empty by then.
	 */
	private void create_testeur()
	{
		ArrayList<InetAddress> IP_tmp = new ArrayList<>();
		synchronized(this) { IP_tmp.addAll(_ip_list); _ip_list.clear(); }

		for (InetAddress ip : IP_tmp) {
			if(!isRunning()) {break;}

			boolean exists = false;
			for (IO_Search client : _io_clients){ if(client.isFor(ip)) { exists = true; break; } }

			if (!exists && isRunning()) {
                _io_clients.add(new IO_Search(ip));
            }
        }

		// the access point address is always probed
		boolean exists = false;
        for (IO_Search client : _io_clients) {if (client.isFor(AP_IP)) { exists = true; break; } }
		if(!exists && isRunning()) { _io_clients.add(new IO_Search(AP_IP)); }
	}

	/**
	 * Starts each idle prober that has never been checked at once, and retests one already checked
	 * only when hasExpired(5000) reports true.
	 */
	private void launch_testeur() {
        if(!isRunning()) { return;}
        for (IO_Search client : _io_clients) {
            if(!isRunning()) {  break; }
            if(client.isRunning()) {continue;}
            if(client.state() == IO_Search.State_t.NEVERCHECKED) { client.testing(); }
            else if(client.state() == IO_Search.State_t.NOTCHECKED) {
                if(client.hasExpired(5000)) { client.testing(); }
            }
        }
	}
	/**
	 * Works on a copy of the host list and walks the probers from the end, so remove(i) cannot
	 * shift a prober not yet visited. A CHECKED result is consumed by setting NOTCHECKED, which
	 * leaves it for launch_testeur to retest later.
	 */
	private boolean testing()
	{
        boolean somethingChanged = false;
        ArrayList<Host_WS> host_list = new ArrayList<>();

        synchronized (this) { host_list.addAll(_host_list); }

        int size = _io_clients.size();
        for(int i=size-1; (i>=0) && isRunning(); i--)
        {
            IO_Search ioSearch = _io_clients.get(i);

            int index;
            InetAddress ip;

            if(ioSearch.state() == IO_Search.State_t.CHECKED) {
                boolean success= ioSearch.success();
                Host_WS host = ioSearch.getHostWS();
                ip = ioSearch.getAddress();

                ioSearch.setState(IO_Search.State_t.NOTCHECKED);

                // A failed probe drops its prober and reports every host at that IP as lost. A new
                // prober for that IP appears only if the address is queued again; AP_IP is the
                // exception, because create_testeur re-adds it on every pass.
                if (!success) {
                    _io_clients.remove(i);

                    for (int j = host_list.size()-1; (j>=0) && isRunning(); j--) {
                        if (host_list.get(j).ip_address().equals(ip)) {
                            Log.d(TAG, "========== LOST " + host_list.get(j).serial_number()+" "+ip);

                            onHostEvent(host_list.get(j), Event_t.Event_Lost);
                            host_list.remove(j);

                            somethingChanged= true;
                        }
                    }
                } else {
                    // A host already in the list is replaced in place by the fresh result and
                    // reported as an edit.
                    if ((index = host_list.indexOf(host)) >= 0) {
                        if (index < host_list.size()) {
                            Log.d(TAG, "========== UPDATE " + host.serial_number() + " " + (int) host.clients_number());

                            onHostEvent(host, Event_t.Event_Edit);
                            host_list.set(index, host);
                        }
                    } else {
                        // keep the list sorted by serial number
                        index = 0;
                        // For serials [3,7,7,9] and a new host with serial 7, index stops at 3, so
                        // the host goes after the existing 7s and before 9.
                        while ((index < host_list.size()) && host_list.get(index).serial_number()<= host.serial_number()) {index++;}

                        host_list.add(index, host);
                        onHostEvent(host, Event_t.Event_Find);
                        Log.d(TAG, "========== NEW " + host.serial_number());
                    }

                    somethingChanged= true;
                }
            }
        }
        // The updated copy is written back in one locked step, so test_find never sees a
        // half-updated list.
        synchronized (this) { _host_list.clear();  _host_list.addAll(host_list);  }

        // After a stop mid-pass, every prober is stopped and discarded.
        if(!isRunning()) {
            synchronized (this) {
                for (IO_Search io : _io_clients) { io.stop(); }
                _io_clients.clear();
            }
        }
        return somethingChanged;
	}

	/**
	 * Every change emits HOST_EVENT, then the matching HOST_* signal. If the host's serial equals
	 * the target, IKASCOPE_EVENT and the matching IKASCOPE_* signal follow, and a target found or
	 * edited with zero clients stops the search.
	 */
	private void onHostEvent(Host_WS host, Event_t event)
	{
        long id;
		hostEvent(host, event);
		switch (event) {
			case Event_Lost: hostLost(host);break;
			case Event_Find: hostFound(host);break;
			case Event_Edit: hostEdit(host);break;
		}
        synchronized (this) { id = _id;  Log.e(TAG,"ikascope to find : "+id); }
		if (host != null) {
			if (host.serial_number() == id) {
                ikascopeEvent(host, event);
				switch (event){
					case Event_Lost: ikascopeLost(host); break;

                    case Event_Find:
                        ikascopeFound(host);
                        if(host.clients_number() == 0) { setStop(); }
                        break;

                    case Event_Edit:
                        ikascopeEdit(host);
                        if(host.clients_number() == 0) { setStop(); }
                        break;
				}
			}
		}
	}
	/**
	 * Each emitter builds a fresh Bundle holding the Signal under "signal" plus its payload, and
	 * hands it to emit.
	 */
	private void hostEvent(Host_WS host, Event_t event)
	{
		Bundle bundle = new Bundle();

		bundle.putInt("event", event.ordinal());
        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.HOST_EVENT);

		emit(bundle);
	}
	private void ikascopeEdit(Host_WS host)
	{
		Bundle bundle = new Bundle();

        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.IKASCOPE_EDIT);

		emit(bundle);
	}
	private void ikascopeEvent(Host_WS host, Event_t event)
	{
        Bundle bundle = new Bundle();

        bundle.putInt("event", event.ordinal());
        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.IKASCOPE_EVENT);

        emit(bundle);
	}
	private void ikascopeLost(Host_WS host)
	{
		Bundle bundle = new Bundle();

        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.IKASCOPE_LOST);

		emit(bundle);
	}
	private void stateChanged(boolean running)
    {
        Bundle bundle = new Bundle();

        // "search_state" is true when the loop starts and false after it ends.
        bundle.putBoolean("search_state", running);
        bundle.putParcelable("signal", Signal.STATE_CHANGED);

        emit(bundle);
    }
	private void errorsChanged()
	{
        Bundle bundle = new Bundle();

        bundle.putParcelable("signal", Signal.ERRORS_CHANGED);

        emit(bundle);
	}
	/**
	 * total is the timeout in milliseconds, and the first report sends elapsed 0.
	 */
	private void elapsedTimeChanged(long elapsed, long total)
	{
        Bundle bundle = new Bundle();

        bundle.putParcelable("signal", Signal.ELAPSEDTIME_CHANGED);
        bundle.putLong("elapsed", elapsed);
        bundle.putLong("total", total);

        emit(bundle);
	}
	private void hostEdit(Host_WS host)
	{
        Bundle bundle = new Bundle();

        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.HOST_EDIT);

        emit(bundle);
	}
	private void hostFound(Host_WS host)
    {
        Bundle bundle = new Bundle();

        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.HOST_FOUND);

        emit(bundle);
    }
	private void hostLost(Host_WS host)
	{
        Bundle bundle = new Bundle();

        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.HOST_LOST);

        emit(bundle);
	}
	private void ikascopeFound(Host_WS host)
    {
        Bundle bundle = new Bundle();

        bundle.putParcelable("host", host);
        bundle.putParcelable("signal", Signal.IKASCOPE_FOUND);

        emit(bundle);
    }
    /**
     * Carries only the signal; the caller reports it with no host.
     */
    private void ikascopeNotFound()
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signal", Signal.IKASCOPE_NOT_FOUND);
        emit(bundle);
    }
}
