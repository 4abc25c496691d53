/*
 * Logs app events to Firebase Analytics, but only while SharedPreferencesHelper reports that the
 * user accepts analytics. When they don't, no event is logged and the analytics instance is not
 * even created. The single instance is built lazily on the first logged event, which also attaches
 * device and app user properties. Each public method then sends one named event, either with an
 * empty Bundle or with one or more string parameters.
 */
package com.syrevel.ikascope.helper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrevel.ikascope.BuildConfig;
import com.syrevel.ikascope.lowlevel.device.Host_WS;

public class FirebaseAnalyticsHelper {

    /**
     * Shared by every event method. It stays null until the first event that passes the consent
     * check.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * The first call fetches the instance and sets four user properties: device maker and model,
     * OS API level, app version and build code. Later calls return the cached instance unchanged.
     */
    private static FirebaseAnalytics firebaseAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            // Version and build are BuildConfig's constants, not read from the package.
            String appVersion = BuildConfig.VERSION_NAME;
            String appBuild = String.valueOf(BuildConfig.VERSION_CODE);
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Joins maker and model with a space.
            firebaseAnalytics.setUserProperty("odandb_device_type", manufacturer + " " + model);
            firebaseAnalytics.setUserProperty("odandb_device_os", "android " + Build.VERSION.SDK_INT);
            firebaseAnalytics.setUserProperty("odandb_app_version", appVersion);
            firebaseAnalytics.setUserProperty("odandb_app_build", appBuild);
        }

        return firebaseAnalytics;
    }

    public static void eventConnection(Context context, Host_WS host) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();
            // Any mode other than SOFTAP is reported as "sta".
            bundle.putString("odandb_value", host.mode() == Host_WS.Type_t.SOFTAP ? "ap" : "sta");
            // The serial number and version name are converted with String.valueOf, so a null
            // becomes the text "null".
            bundle.putString("odandb_ikascope_id", String.valueOf(host.serial_number()));
            bundle.putString("odandb_ikascope_version", String.valueOf(host.version_name()));

            firebaseAnalytics(context).logEvent("odandb_connection", bundle);
        }
    }

    public static void eventAutoset(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            // Carries no parameters; only the event name identifies the action.
            firebaseAnalytics(context).logEvent("odandb_autoset", bundle);
        }
    }

    public static void eventOpenPreferences(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            firebaseAnalytics(context).logEvent("odandb_open_preferences", bundle);
        }
    }

    public static void eventChangeZoomMode(Context context, String type) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();
            // The zoom type string is stored under Firebase's standard item-name parameter.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, type);

            firebaseAnalytics(context).logEvent("odandb_change_zoom_mode", bundle);
        }
    }

    public static void eventChangeHandedMode(Context context, String mode) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();
            // The handed mode is stored the same way, as the item name.
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mode);

            firebaseAnalytics(context).logEvent("odandb_change_handed_mode", bundle);
        }
    }

    public static void eventAddFavorite(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            firebaseAnalytics(context).logEvent("odandb_add_favorite", bundle);
        }
    }

    public static void eventShare(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            firebaseAnalytics(context).logEvent("odandb_share", bundle);
        }
    }

    public static void eventOpenWifiConfiguration(Context context, String value) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();
            // The caller's value is sent unchanged under the custom value key.
            bundle.putString("odandb_value", value);

            firebaseAnalytics(context).logEvent("odandb_open_wifi_configuration", bundle);
        }
    }

    public static void eventIkascopeListHelp(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            firebaseAnalytics(context).logEvent("odandb_list_help", bundle);
        }
    }

    public static void eventMoveTrigger(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            // Like the other parameterless events, this is silently skipped without consent.
            firebaseAnalytics(context).logEvent("odandb_move_trigger_cursor", bundle);
        }
    }

    public static void eventActiveModeDebug(Context context) {
        if (SharedPreferencesHelper.isAcceptAnalytics(context)) {
            Bundle bundle = new Bundle();

            firebaseAnalytics(context).logEvent("odandb_mode_debug", bundle);
        }
    }
}
