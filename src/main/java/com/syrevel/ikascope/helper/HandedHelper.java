/*
 * Holds the app's handedness in one process-wide flag and persists each change through
 * SharedPreferencesHelper. Its getters return drawable IDs for status lights and vertical buttons,
 * choosing a reversed variant when left-handed mode is on. The layout getters return the same
 * layout in either mode.
 */
package com.syrevel.ikascope.helper;

import android.content.Context;

import com.syrevel.ikascope.R;

public class HandedHelper {

    /**
     * Starts false and changes only through setLeftHanded; MainActivity sets it from the stored
     * preference when it starts.
     */
    private static boolean leftHanded = false;

    public static boolean isLeftHanded() {
        return leftHanded;
    }

    /**
     * Updates the flag first, so every getter reflects the change immediately, and then stores it
     * for later launches.
     */
    public static void setLeftHanded(Context context, boolean left) {
        leftHanded = left;
        SharedPreferencesHelper.setLeftHandedMode(context, left);
    }

    /**
     * Each light getter returns the reversed drawable when left-handed. For example, run maps to
     * light_run_reversed instead of light_run.
     */
    public static int getResourceLightRun() {
        if (leftHanded) {
            return R.drawable.light_run_reversed;
        }
        return R.drawable.light_run;
    }

    public static int getResourceLightStop() {
        if (leftHanded) {
            return R.drawable.light_stop_reversed;
        }
        return R.drawable.light_stop;
    }

    public static int getResourceLightWait() {
        if (leftHanded) {
            return R.drawable.light_wait_reversed;
        }
        return R.drawable.light_wait;
    }

    public static int getResourceLightDisabled() {
        if (leftHanded) {
            return R.drawable.light_reversed_disabled;
        }
        return R.drawable.light_disabled;
    }

    public static int getResourceMainVerticalUp() {
        if (leftHanded) {
            return R.drawable.button_main_vertical_up_reversed;
        }
        return R.drawable.button_main_vertical_up;
    }

    public static int getResourceMainVerticalDown() {
        if (leftHanded) {
            return R.drawable.button_main_vertical_down_reversed;
        }
        return R.drawable.button_main_vertical_down;
    }

    /**
     * The disabled state reuses the up-arrow drawable in both modes.
     */
    public static int getResourceMainVerticalDisabled() {
        if (leftHanded) {
            return R.drawable.button_main_vertical_up_reversed_disabled;
        }
        return R.drawable.button_main_vertical_up_disabled;
    }

    public static int getResourceMainVertical() {
        if (leftHanded) {
            return R.drawable.button_main_vertical_reversed;
        }
        return R.drawable.button_main_vertical;
    }

    /**
     * The coupling, cursor and measure items share one button layout, regardless of handedness.
     */
    public static int getResourceCouplingItem() {
        return R.layout.ikabutton;
    }

    public static int getResourceCursorItem() {
        return R.layout.ikabutton;
    }

    public static int getResourceMain() {
        return R.layout.activity_main;
    }

    public static int getResourceMeasureItem() {
        return R.layout.ikabutton;
    }

    /**
     * Trigger items use a separate button layout from the other items.
     */
    public static int getResourceTriggerItem() {
        return R.layout.ikabutton_trigger;
    }
}
