/*
 * Holds SDK settings as a string-to-string map. Integer settings are stored as decimal text and
 * parsed back on each read. The constructor fills every integer setting plus the event and ad
 * hosts with defaults. Each putter returns this so calls can be chained, and putHostsFromMetaData
 * can then override the hosts from the application's manifest meta-data.
 */
package com.elbelor.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashMap;

public class Config extends HashMap<String, String> {

    private static final long serialVersionUID = 1300422831736137798L;
    
    /**
     * Map keys for each stored setting. The META_* names are application meta-data keys read only
     * by putHostsFromMetaData and never stored as map keys.
     */
    public static final String EVENT_FETCH_MAX = "EventFetchMax";
    public static final String EVENT_RETRY_INTERVAL = "EventRetryInterval";
    public static final String EVENT_RETRY_MAX = "EventRetryMax";
    public static final String TRACK_INSTALL_DELAY = "TrackInstallDelay";
    public static final String ON_STOP_DELAY = "OnStopDelay";
    public static final String PING_INTERVAL = "PingInterval";
    public static final String API_EVENT_URL = "ApiEventUrl";
    public static final String API_IMP_URL = "ApiImpUrl";
    public static final String API_ERROR_URL = "ApiErrorUrl";
    public static final String META_API_HOST = "com.elbelor.sdk.ApiHost";
    public static final String META_EVENT_HOST = "com.elbelor.sdk.EventHost";
    public static final String META_ERROR_HOST = "com.elbelor.sdk.ErrorHost";
    

    
    /**
     * No error URL is stored here, so getApiErrorUrl falls back to the event URL unless meta-data
     * later supplies one.
     */
    protected Config() {
        super();
        
        putEventFetchMax(Default.MAX_NUM_TO_SEND_EVENTS_AT_ONCE)
        .putEventRetryInterval(Default.INTERVAL_RETRY_SENDING_EVENTS)
        .putEventRetryMax(Default.MAX_NUM_TO_RETRY_SENDING_EVENTS)
        .putTrackInstallDelay(Default.TRACK_INSTALL_DELAY)
        .putOnStopDelay(Default.ON_STOP_DELAY)
        .putPingInterval(Default.PING_INTERVAL)
        .putApiEventUrl(Default.API_EVENT_URL)
        .putApiImpUrl(Default.API_IMP_URL);
    }
    

    
    /**
     * Stores the decimal text of the value: 15000 becomes "15000".
     */
    private Config putInt(String key, int val) {
    put(key, String.valueOf(val));
        return this;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException if the key is missing (null) or was
     * overwritten with non-numeric text through the inherited put.
     */
    private int getInt(String key) {
        return Integer.parseInt(get(key));
    }
    
    public Config putEventFetchMax(int maxNumToSendEventsAtOnce) {
        return putInt(EVENT_FETCH_MAX, maxNumToSendEventsAtOnce);
    }
    
    public int getEventFetchMax() {
        return getInt(EVENT_FETCH_MAX);
    }
    
    public Config putEventRetryInterval(int intervalRetrySendingEvents) {
        return putInt(EVENT_RETRY_INTERVAL, intervalRetrySendingEvents);
    }
    
    public int getEventRetryInterval() {
        return getInt(EVENT_RETRY_INTERVAL);
    }
    
    public Config putEventRetryMax(int maxNumToRetrySendingEvents) {
    return putInt(EVENT_RETRY_MAX, maxNumToRetrySendingEvents);
    }
    
    public int getEventRetryMax() {
        return getInt(EVENT_RETRY_MAX);
    }
    
    public Config putTrackInstallDelay(int trackInstallDelay) {
        return putInt(TRACK_INSTALL_DELAY, trackInstallDelay);
    }
    
    public int getTrackInstallDelay() {
        return getInt(TRACK_INSTALL_DELAY);
    }
    
    public Config putOnStopDelay(int onStopDelay) {
        return putInt(ON_STOP_DELAY, onStopDelay);
    }
    
    public int getOnStopDelay() {
        return getInt(ON_STOP_DELAY);
    }
    
    public Config putPingInterval(int pingInterval) {
        return putInt(PING_INTERVAL, pingInterval);
    }
    
    public int getPingInterval() {
        return getInt(PING_INTERVAL);
    }

    /**
     * The URL is stored as given, with no check; ApiManager appends paths such as "/regpush"
     * directly to it.
     */
    public Config putApiEventUrl(String apiEventUrl) {
        put(API_EVENT_URL, apiEventUrl);
        return this;
    }

    public String getApiEventUrl() {
        return get(API_EVENT_URL);
    }

    public Config putApiImpUrl(String apiImpUrl) {
        put(API_IMP_URL, apiImpUrl);
        return this;
    }

    public String getApiImpUrl() {
        return get(API_IMP_URL);
    }

    /**
     * The fallback depends only on containsKey, so an error key explicitly mapped to null returns
     * null instead of the event URL.
     */
    public String getApiErrorUrl() {
        return containsKey(API_ERROR_URL) ? get(API_ERROR_URL) : getApiEventUrl();
    }

    /**
     * Host-app settings: application meta-data META_API_HOST, META_EVENT_HOST and META_ERROR_HOST
     * replace the ad, event and error hosts (the error host defaults to the event host).
     */
    public Config putHostsFromMetaData(Context context) {
        Bundle metaData = null;
        try {
            // If the package lookup throws NameNotFoundException, metaData stays null and every
            // host keeps its current value.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) { /* keep the defaults */ }
        if (metaData != null) {
            // Each host is replaced only when its meta-data string is non-null. The error host
            // goes in through the plain map put because there is no dedicated putter for it.
            if (metaData.getString(META_API_HOST) != null) putApiImpUrl(metaData.getString(META_API_HOST));
            if (metaData.getString(META_EVENT_HOST) != null) putApiEventUrl(metaData.getString(META_EVENT_HOST));
            if (metaData.getString(META_ERROR_HOST) != null) put(API_ERROR_URL, metaData.getString(META_ERROR_HOST));
        }
        return this;
    }

    

    public static class Default {
        
        public static final int MAX_NUM_TO_SEND_EVENTS_AT_ONCE = 10;
        /**
         * 15 * 1000 evaluates to 15000; PING_INTERVAL below evaluates to 110000.
         */
        public static final int INTERVAL_RETRY_SENDING_EVENTS = 15 * 1000;
        public static final int MAX_NUM_TO_RETRY_SENDING_EVENTS = 3;
        public static final int TRACK_INSTALL_DELAY = 3000;
        public static final int ON_STOP_DELAY = 3000;
        public static final int PING_INTERVAL = 110 * 1000;
        public static final String API_EVENT_URL = "https://analytics.elbelor.com";
        public static final String API_IMP_URL = "https://imp.elbelor.com";
    }

}
