/*
 * Holds a network snapshot passed in once: a connect type, a title, a numeric network type and the
 * Android NetworkInfo.
 */
package com.obvivik.cleaner.security.applock.model.event;

import android.net.NetworkInfo;

public class NetworkState {
    /**
     * Package-private with no setters, so code outside the package can only read these through the
     * getters.
     */
    String connectType;
    String title;
    int networkType;
    NetworkInfo info;

    public NetworkState(String connectType, String title, int networkType, NetworkInfo info) {
        this.connectType = connectType;
        this.title = title;
        this.networkType = networkType;
        this.info = info;
    }

    public String getNetworkConnectType() {
        return connectType;
    }

    public NetworkInfo getInfo() {
        return info;
    }

    public int getNetworkType() {
        return networkType;
    }

    public String getTitle() {
        return title;
    }
}
