/*
 * Keeps a set of Android Handlers and broadcasts each Bundle passed to emit() to all of them;
 * subclasses call emit() to publish results.
 */
package com.syrevel.ikascope.lowlevel.superclass;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArraySet;
import android.util.Log;

/**
 * @Name : SuperHandler.java
 * @brief : Generic class used enforcing the methods of Handlers.
 */
public abstract class SuperHandler {

    // Classe
    protected String TAG = this.getClass().getCanonicalName();
    protected boolean verbose = false;

    // Handlers
    protected ArraySet<Handler> handlers = new ArraySet<>();

    public synchronized void addHandler(Handler h) {
        handlers.add(h);
    }

    public synchronized void removeHandler(Handler h) {
        handlers.remove(h);
    }

    /**
     * A Message can be queued only once, so each handler gets a new one, and all of them carry the
     * same Bundle object.
     */
    protected synchronized void emit(Bundle bundle) {
        if (verbose)
            Log.i(TAG, "emit : " + bundle);

        for (Handler h : handlers) {
            Message message = new Message();
            message.setData(bundle);
            h.sendMessage(message);
        }

    }
}
