/*
 * Turns connectivity broadcasts into NetworkState events on the default EventBus, so subscribers
 * learn of scanning, connecting, connected and other states. The network type and the current
 * Wi-Fi SSID are read on every broadcast, before the action is checked, but they reach subscribers
 * only through the connected event.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.obvivik.cleaner.security.applock.activity.NetworkStatusActivity;
import com.obvivik.cleaner.security.applock.model.event.NetworkState;
import com.obvivik.cleaner.security.applock.util.NetworkUtils;

import de.greenrobot.event.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // status is the active network's type code from NetworkUtils and is sent only with the
        // CONNECTED event.
        int status = NetworkUtils.getNetWorkType(connectivityManager.getActiveNetworkInfo());
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The SSID is read even when the device is not on Wi-Fi.
        String name = NetworkStatusActivity.extractSSIDString(wifimanager.getConnectionInfo().getSSID());
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // State comes from the network info in the broadcast, not the active network, so it
            // describes the network this broadcast is about.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            NetworkInfo.DetailedState state = info.getDetailedState();
            switch (state){
                case SCANNING:
                    // Events other than connected carry a null name, status 0 and null info, so
                    // subscribers must not read those fields from them.
                    EventBus.getDefault().post(new NetworkState("scaning", null, 0 , null));
                    break;
                case CONNECTING:
                    EventBus.getDefault().post(new NetworkState("connecting", null, 0 ,null));
                    break;
                // Nothing is posted here, so subscribers keep the last state until the next one
                // arrives.
                case OBTAINING_IPADDR:
                    break;
                case CONNECTED:
                    EventBus.getDefault().post(new NetworkState("connected", name, status, info));
                    break;
                // Every other detailed state, such as DISCONNECTED or FAILED, becomes one
                // "default" event.
                default:
                    EventBus.getDefault().post(new NetworkState("default", null, 0 ,null));
                    break;
            }
        }
    }
}
