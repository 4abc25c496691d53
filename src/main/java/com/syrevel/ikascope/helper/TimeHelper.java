/*
 * Creates ElapsedTimer objects that measure wall-clock milliseconds from their last start() call.
 */
package com.syrevel.ikascope.helper;

public class TimeHelper {

    public static ElapsedTimer newElapsedTimer() {
        return new ElapsedTimer();
    }

    public static ElapsedTimer newElapsedTimer(long time) {
        return new ElapsedTimer(time);
    }


    /**
     * If current time not reach max tick time, so not expired.
     */
    public static class ElapsedTimer {
        private long startedAt;
        private long time;

        private ElapsedTimer(){}
        /**
         * startedAt stays 0 until start(), which isValid reports as false.
         */
        private ElapsedTimer(long time) {
            this.time = time;
            this.startedAt = 0;
        }

        public void start() { this.startedAt = System.currentTimeMillis(); }

        public boolean hasExpired() {
            // Strictly greater: with time 1000 this turns true once more than 1000 ms have passed
            // since start; before start it is already true.
            return System.currentTimeMillis() > (startedAt + time);
        }

        public boolean hasExpired(long timeToWait) {
            return System.currentTimeMillis() > (startedAt + timeToWait);
        }

        public void restart() { start(); }

        public long elapsed() { return System.currentTimeMillis() - startedAt; }

        public boolean isValid() { return startedAt != 0; }
    }
}
