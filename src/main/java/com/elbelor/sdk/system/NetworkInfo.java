/*
 * Classifies the device's current connection as not reachable, wifi or mobile data, and exposes it
 * either as a boolean or as the Type enum. Both getters share getCurrentReachabilityStatus, which
 * needs a context from setApplicationContext and throws a RuntimeException without one. The class
 * also caches the WebView user-agent string, which stays null until initUserAgentString fills it.
 */
package com.elbelor.sdk.system;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public final class NetworkInfo {

    /**
     * Ordered so that any value above zero means some connection exists; isConnected relies on
     * this.
     */
    public static final int REACHABILITY_STATUS_NOT_REACHABLE = 0;
    public static final int REACHABILITY_STATUS_VIA_WIFI = 1;
    public static final int REACHABILITY_STATUS_VIA_WWAN = 2;

    /**
     * A weak reference, so the static field does not by itself keep the context alive.
     */
    private static WeakReference<Context> applicationContextRef;
    private static String userAgentString;

    public static boolean isConnected() {
        return getCurrentReachabilityStatus() > 0;
    }

    /**
     * From Android M on, it walks every network and returns wifi at once, otherwise remembering
     * any connected mobile or WiMAX network. Before M, it asks for the wifi type first and then
     * each mobile type in turn. For example, connected mobile plus wifi gives wifi, mobile alone
     * gives wwan, and a connected network of any other type alone gives not reachable.
     */
    private static int getCurrentReachabilityStatus() {
        ConnectivityManager conman = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        int reachabilityStatus = REACHABILITY_STATUS_NOT_REACHABLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean reachableViaWwan = false;
            Network[] networkArray = conman.getAllNetworks();
            if(networkArray != null) {
                for(Network network: networkArray) {
                    android.net.NetworkInfo networkInfo = conman.getNetworkInfo(network);
                    if(networkInfo != null && networkInfo.isConnected()) {
                        switch(networkInfo.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                                // wifi wins over any mobile connection
                                return REACHABILITY_STATUS_VIA_WIFI;
                            case ConnectivityManager.TYPE_MOBILE:
                            case ConnectivityManager.TYPE_MOBILE_DUN:
                            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                            case ConnectivityManager.TYPE_MOBILE_MMS:
                            case ConnectivityManager.TYPE_MOBILE_SUPL:
                            // WiMAX is counted as a wide-area mobile connection here.
                            case ConnectivityManager.TYPE_WIMAX:
                                reachableViaWwan = true;
                                break;
                        }
                    }
                }
                // Applied only after the loop, so a wifi network later in the array can still
                // return first.
                if(reachableViaWwan) {
                    reachabilityStatus = REACHABILITY_STATUS_VIA_WWAN;
                }
            }
        } else {
            // If the device has wifi and it has wifi connectivity
            android.net.NetworkInfo wifiStat = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiStat != null && wifiStat.isConnected()) {
                reachabilityStatus = REACHABILITY_STATUS_VIA_WIFI;
            } else {
                // The same mobile and WiMAX types as in the M branch, checked in order until one
                // is connected.
                int[] networkTypes = {ConnectivityManager.TYPE_MOBILE,
                        ConnectivityManager.TYPE_MOBILE_DUN,
                        ConnectivityManager.TYPE_MOBILE_HIPRI,
                        ConnectivityManager.TYPE_MOBILE_MMS,
                        ConnectivityManager.TYPE_MOBILE_SUPL,
                        ConnectivityManager.TYPE_WIMAX};
                for (int networkType : networkTypes) {
                    android.net.NetworkInfo stat = conman.getNetworkInfo(networkType);
                    if (stat != null && stat.isConnected()) {
                        reachabilityStatus = REACHABILITY_STATUS_VIA_WWAN;
                        break;
                    }
                }
            }
        }

        return reachabilityStatus;
    }

    /**
     * Each constant prints as its string, for example Wifi prints as "wifi".
     */
    public enum Type {
        Unknown("unknown"),
        NotReachable("offline"),
        Wifi("wifi"),
        Wwan("wwan");

        String value;
        Type(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static Type getNetworkType()
    {
        Type type;
        int stat = getCurrentReachabilityStatus();
        // Maps the three reachability constants one to one onto Type values.
        switch (stat)
        {
            case REACHABILITY_STATUS_NOT_REACHABLE:
                type = Type.NotReachable;
                break;
            case REACHABILITY_STATUS_VIA_WIFI:
                type = Type.Wifi;
                break;
            case REACHABILITY_STATUS_VIA_WWAN:
                type = Type.Wwan;
                break;
            default:
                type = Type.Unknown;
                break;
        }

        return type;
    }

    public static void initUserAgentString(Activity activity) {
        // Only the first call builds a throwaway WebView to read the default user agent; later
        // calls reuse the cached string, even when given another activity.
        if (userAgentString == null) {
            userAgentString = new WebView(activity).getSettings().getUserAgentString();
        }
    }

    public static String getUserAgentString() {
        // Null until initUserAgentString has run.
        return userAgentString;
    }

    public static void setApplicationContext(Context applicationContext) {
        applicationContextRef = new WeakReference<>(applicationContext);
    }

    private static Context getApplicationContext() {
        Context context = applicationContextRef == null ? null : applicationContextRef.get();
        if(context == null) { throw new RuntimeException("applicationContext is null"); }
        return context;
    }
}
