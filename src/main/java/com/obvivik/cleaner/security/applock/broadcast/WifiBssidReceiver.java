/*
 * On connectivity broadcasts, logs the BSSID of the current Wi-Fi access point, but only once the
 * broadcast's network is fully connected and the active network is Wi-Fi. It posts no events and
 * stores nothing.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.util.NetworkUtils;

/**
 * 获取wifi Bssid
 */
public class WifiBssidReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // status is the active network's type, compared with TYPE_WIFI below so that non-Wi-Fi
        // connections are not logged.
        int status = NetworkUtils.getNetWorkType(connectivityManager.getActiveNetworkInfo());
        WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState state = info.getDetailedState();
            // All three checks must hold: the broadcast's network is in CONNECTED state,
            // isConnected is true, and the active network type is Wi-Fi.
            if(state == NetworkInfo.DetailedState.CONNECTED && info.isConnected() && status == ConnectivityManager.TYPE_WIFI) {
                Logger.d("wifi", "bssid: " + wifimanager.getConnectionInfo().getBSSID());
            }
        }
    }
}
