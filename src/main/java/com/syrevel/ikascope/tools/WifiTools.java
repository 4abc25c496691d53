package com.syrevel.ikascope.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiTools {

    /**
     * SSID of the Wi-Fi network the phone is on. Android quotes a name it can read as text; the
     * quotes are removed. With no network Android's placeholder comes back as it is.
     */
    public static String getSSID(Context context) {
        // WIFI_SERVICE is taken from the application context, since an activity context can leak
        // through WifiManager on older Android.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // The length check keeps a lone quote from making substring(1, 0) throw.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
