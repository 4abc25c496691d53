/*
 * Holds app-wide state in static fields: the connected host, its calibration and latest frame
 * state, plus a lazily built Device and DataViewHelper. Clearing the host with setIkascope(null)
 * also clears calibration and frame state, so readers check ikascope() and frameState() for null.
 */
package com.syrevel.ikascope.ctrl;

import android.content.Context;
import android.support.annotation.Nullable;

import com.syrevel.ikascope.lowlevel.device.Device;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.frames.FrameState;
import com.syrevel.ikascope.lowlevel.scope.Calibration;
import com.syrevel.ikascope.model.DataViewHelper;

public class Ctrl {
    private static DataViewHelper dataViewHelper;
    private static Host_WS host;
    private static Calibration calibration;
    private static FrameState frameState;
    private static Device device;

    public static DataViewHelper dataViewHelper() {
        if (dataViewHelper == null) dataViewHelper = new DataViewHelper();
        return dataViewHelper;
    }

    /**
     * The context is used only when no Device exists yet; later calls return that instance
     * whatever context they pass, until resetDevice drops it.
     */
    public static Device device(Context context) {
        if (device == null) device = new Device(context);
        return device;
    }

    public static void resetDevice() {
        device = null;
    }

    @Nullable
    public static Host_WS ikascope() {
        return host;
    }

    public static void setIkascope(@Nullable Host_WS host) {
        Ctrl.host = host;
        if (Ctrl.host == null) {
            setCalibration(null);
            setFrameState(null);
        }
    }

    /**
     * Returns a new Calibration filled through set from the stored one, so callers get a separate
     * object rather than the stored field, and never null.
     */
    public static Calibration calibration() {
        Calibration calibration = new Calibration();
        calibration.set(Ctrl.calibration);
        return calibration;
    }

    /**
     * The stored object is created once and then updated through set, not replaced by the
     * argument.
     */
    public static void setCalibration(@Nullable Calibration calibration) {
        if (Ctrl.calibration == null) Ctrl.calibration = new Calibration();
        Ctrl.calibration.set(calibration);
    }

    public static FrameState frameState() {
        return frameState;
    }

    public static void setFrameState(@Nullable FrameState frameState) {
        Ctrl.frameState = frameState;
    }
}
