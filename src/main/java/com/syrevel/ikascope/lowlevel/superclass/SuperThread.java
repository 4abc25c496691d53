/*
 * Runs a subclass-supplied Runnable on a new thread and keeps three synchronized flags that the
 * routine and outside callers use to coordinate. start() sets the flags and launches the thread,
 * while stop() only clears the running and pausing flags, so the routine must poll isRunning() to
 * exit and call finished() at its end to clear inRun.
 */
package com.syrevel.ikascope.lowlevel.superclass;

/**
 * @Name : SuperThread.java
 * @brief : Classe générique permettant d'uniformier les méthodes de thread (arrêt, routines, etc...)
 */

public abstract class SuperThread extends SuperHandler {

    // Thread
    protected Thread thread;

    private Boolean inRun = false;
    private Boolean isRunning = false;
    private Boolean isPausing = false;

    // ---------------------------------------------------------------
    // Routine exécutée par le thread
    // ---------------------------------------------------------------
    protected abstract Runnable myRun();

    // ---------------------------------------------------------------
    // Les méthodes publique d'utilisations
    // ---------------------------------------------------------------
    public void start() {
        // Flags are set before the thread starts so the routine sees isRunning() true on its first
        // check.
        setInRun(true);
        setRunning(true);
        setPausing(false);

        thread = new Thread(myRun());
        thread.start();
    }

    public void stop() {
        // The thread is not interrupted; inRunning() stays true until the routine itself calls
        // finished().
        setStop();
    }


    // ---------------------------------------------------------------
    // Fonction appelées à la fin de la méthode myRun()
    // ---------------------------------------------------------------
    protected void finished() {
        setInRun(false);
        setRunning(false);
        setPausing(false);
    }

    // ---------------------------------------------------------------
    // État du thread
    // ---------------------------------------------------------------
    public boolean inRunning() {
        boolean ret;
        synchronized (this) {
            // inRun tells whether the routine is still executing, unlike isRunning, which tells
            // whether it has been asked to continue.
            ret = this.inRun;
        }
        return ret;
    }

    public boolean isRunning() {
        boolean ret;
        synchronized (this) {
            ret = this.isRunning;
        }
        return ret;
    }

    public boolean isPausing() {
        synchronized (this) {
            this.isPausing.booleanValue();
        }
        return this.isPausing;
    }

    // ---------------------------------------------------------------
    // Modifie l'état du thread
    // ---------------------------------------------------------------
    protected synchronized void setInRun(boolean in) {
        this.inRun = in;
    }

    protected synchronized void setRunning(boolean run) {
        this.isRunning = run;
    }

    protected synchronized void setPausing(boolean pause) {
        this.isPausing = pause;
    }

    protected void setStop() {
        setRunning(false);
        setPausing(false);
    }
}
