/*
 * Keeps the app's settings in one private SharedPreferences file named by the app_name string,
 * each getter and setter pair reading and writing one key with a fixed default when the key is
 * absent. Setters use apply(). A few pairs do more: the interpolation setter also updates
 * GraphData, the zoom mode is kept as an enum ordinal, the last device is kept as a serial number
 * or removed, and the developer flags only count when the flags they depend on are also set. UUID
 * fills its key from ANDROID_ID the first time it is read.
 */
package com.syrevel.ikascope.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.Nullable;

import com.syrevel.ikascope.R;
import com.syrevel.ikascope.activity.MainActivity;
import com.syrevel.ikascope.lowlevel.device.Host_WS;
import com.syrevel.ikascope.lowlevel.scope.GraphData;

public class SharedPreferencesHelper {

    /**
     * Synchronized on the class; every accessor fetches the preferences by name through here.
     */
    private static synchronized SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }


    /**
     * Package-private; JmDNSHelper uses it to name its JmDNS instance.
     */
    static String UUID(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        if(!prefs.contains("uuid"))
            prefs
                    .edit()
                    .putString("uuid", Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    ))
                    .apply();

        // apply() updates the in-memory preferences at once, so a value written just above is
        // already returned here.
        return prefs.getString("uuid", null);
    }

    public static void setCurrentVersionCode(Context context, int current_version) {
        getSharedPreferences(context).edit().putInt("version_code", current_version).apply();
    }
    public static int getCurrentVersionCode(Context context) {
        // Returns 0 when no version has been stored yet.
        return getSharedPreferences(context).getInt("version_code", 0);
    }


    public static void setInterpolation(Context context, boolean interpolation) {
        getSharedPreferences(context).edit().putBoolean("interpolation", interpolation).apply();
        // Keeps the in-memory flag in step with the stored one; getInterpolation reads only the
        // stored value.
        GraphData.use_interpolation.set(interpolation);
    }
    public static boolean getInterpolation(Context context) {
        return getSharedPreferences(context).getBoolean("interpolation", false);
    }

    public static void setLeftHandedMode(Context context, boolean mode) {
        getSharedPreferences(context).edit().putBoolean("gaucher", mode).apply();
    }
    public static boolean getLeftHandedMode(Context context) {
        return getSharedPreferences(context).getBoolean("gaucher", false);
    }


    public static void setRetinalPersistence(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("retine", state).apply();
    }
    public static boolean getRetinalPersistence(Context context) {
        return getSharedPreferences(context).getBoolean("retine", false);
    }


    public static void setSleepTime(Context context, int time) {
        getSharedPreferences(context).edit().putInt("sleep time", time).apply();
    }
    public static int getSleepTime(Context context) {
        // Defaults to 10 when never set.
        return getSharedPreferences(context).getInt("sleep time", 10);
    }


    @Nullable
    public static Host_WS lastConnectedIkascope(Context context) {
        final SharedPreferences prefs = getSharedPreferences(context);
        if(prefs.contains("ikascope")) {
            final Host_WS host = new Host_WS();
            host.setSerialNumber(prefs.getLong("ikascope", 0));
            return host;
        }

        return null;
    }
    public static void setLastConnectedIkascope(Context context, @Nullable Host_WS host_ws) {
        // Passing null removes the key, so lastConnectedIkascope then returns null.
        if(host_ws == null)
            getSharedPreferences(context).edit().remove("ikascope").apply();
        else
            getSharedPreferences(context).edit().putLong("ikascope", host_ws.serial_number()).apply();
    }


    public static boolean hasSeenHelp(Context context) {
        return getSharedPreferences(context).getBoolean("has_seen_help_main" ,false);
    }
    public static void setSeenHelp(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("has_seen_help_main", state).apply();
    }

    public static void setZoomMode(Context context, MainActivity.ZoomType mode) {
        // Stored by ordinal, so reordering the ZoomType constants changes what saved values mean.
        getSharedPreferences(context).edit().putInt("zoom_mode", mode.ordinal()).apply();
    }
    public static MainActivity.ZoomType getZoomMode(Context context) {
        // Defaults to index 1, the second constant; a stored ordinal past the end of values()
        // throws ArrayIndexOutOfBoundsException.
        return MainActivity.ZoomType.values()[
                getSharedPreferences(context).getInt("zoom_mode", 1)
                ];
    }


    public static boolean hasInitHelper(Context context) {
        return getSharedPreferences(context).getBoolean("demo_init" ,false);
    }
    public static void setInitHelper(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("demo_init", state).apply();
    }


    public static void setAntialiasing(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("antialiasing", state).apply();
    }
    public static boolean getAntialiasing(Context context) {
        // Defaults to true, unlike most flags here.
        return getSharedPreferences(context).getBoolean("antialiasing" ,true);
    }


    public static boolean modeDevEnable(Context context) {
        // Both flags are needed: with unlock_mode_dev false this returns false whatever setModeDev
        // stored.
        return isModeDevUnlocked(context) && getSharedPreferences(context).getBoolean("mode_dev", false);
    }
    public static void setModeDev(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("mode_dev", state).apply();
    }

    public static boolean isModeDevUnlocked(Context context) {
        return getSharedPreferences(context).getBoolean("unlock_mode_dev", false);
    }
    public static void unlockModeDev(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("unlock_mode_dev", state).apply();
    }

    public static boolean isInfoPerformancesEnable(Context context) {
        // Needs three flags: unlock_mode_dev, mode_dev and info_performances all true; clearing
        // the unlock turns this off as well.
        return modeDevEnable(context) && getSharedPreferences(context).getBoolean("info_performances", false);
    }
    public static void enableInfoPerformances(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("info_performances", state).apply();
    }


    public static void setAcceptAnalytics(Context context, boolean state) {
        getSharedPreferences(context).edit().putBoolean("accept_analytics", state).apply();
    }
    public static boolean isAcceptAnalytics(Context context) {
        // Defaults to true when the user has never answered.
        return getSharedPreferences(context).getBoolean("accept_analytics", true);
    }

}
