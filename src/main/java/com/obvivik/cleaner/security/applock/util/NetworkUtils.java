package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the active network connection.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The ConnectivityManager.TYPE_* of the network, or -1 without one.
     */
    public static int getNetWorkType(NetworkInfo info) {
        return info == null ? -1 : info.getType();
    }

    /**
     * A name for a ConnectivityManager.TYPE_* value: the mobile generation ("4G") for mobile
     * data, else the system's name of the type ("WIFI", "ETHERNET").
     */
    public static String getNetWorkTypeName(Context context, int type) {
        NetworkInfo info = activeNetwork(context);
        if (type == ConnectivityManager.TYPE_MOBILE) {
            int subtype = info != null && info.getType() == type ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
            String name = NetworkTypeNames.typeNames.get(subtype);
            if (name != null) {
                return name;
            }
        }
        if (info != null && info.getType() == type) {
            return info.getTypeName();
        }
        return "";
    }
}
