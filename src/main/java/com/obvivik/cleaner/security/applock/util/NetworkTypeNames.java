/*
 * Maps each mobile network subtype constant to a generation label. NetworkUtils.getNetWorkTypeName
 * looks up the active connection's subtype here, and when get returns null it falls back to the
 * system's type name.
 */
package com.obvivik.cleaner.security.applock.util;

import android.telephony.TelephonyManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Generation names of the mobile network types (TelephonyManager.NETWORK_TYPE_*). The unknown
 * type (0) is not in the table.
 */
public class NetworkTypeNames {
    /**
     * Read-only once the class is initialised: the unmodifiable wrapper makes put throw
     * UnsupportedOperationException.
     */
    public static final Map<Integer, String> typeNames;

    static {
        // Several constants share one label, so the table holds 19 keys but only four distinct
        // values.
        Map<Integer, String> names = new HashMap<>();
        names.put(TelephonyManager.NETWORK_TYPE_GPRS, "2G");
        names.put(TelephonyManager.NETWORK_TYPE_EDGE, "2G");
        names.put(TelephonyManager.NETWORK_TYPE_CDMA, "2G");
        names.put(TelephonyManager.NETWORK_TYPE_1xRTT, "2G");
        names.put(TelephonyManager.NETWORK_TYPE_IDEN, "2G");
        names.put(TelephonyManager.NETWORK_TYPE_GSM, "2G");
        names.put(TelephonyManager.NETWORK_TYPE_UMTS, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_EVDO_0, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_EVDO_A, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_EVDO_B, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_HSDPA, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_HSUPA, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_HSPA, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_HSPAP, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_EHRPD, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, "3G");
        names.put(TelephonyManager.NETWORK_TYPE_LTE, "4G");
        names.put(TelephonyManager.NETWORK_TYPE_IWLAN, "4G");
        names.put(TelephonyManager.NETWORK_TYPE_NR, "5G");
        // The table is filled in a local map and published once, so readers never see it half
        // built.
        typeNames = Collections.unmodifiableMap(names);
    }
}
