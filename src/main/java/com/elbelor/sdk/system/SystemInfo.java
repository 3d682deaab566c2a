/*
 * Caches device details (model, OS name and version, network carrier, locale country) in a single
 * instance that initInstance creates from an app context. getInstance returns null until
 * initInstance runs. Each initInstance call replaces the instance, refreshing carrier and country,
 * which are read once at construction.
 */
package com.elbelor.sdk.system;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public final class SystemInfo {

    /**
     * Singleton Pattern
     */
    public static void initInstance(Context appContext) {
        instance = new SystemInfo(appContext);
    }

    public static SystemInfo getInstance() {
        return instance;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    // OS
    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getCountry() {
        return country;
    }

    public String getCarrier() {
        return carrier;
    }


    /**
     * Implementations
     */
    private SystemInfo(Context appContext) {
        // carrier
        try {
            // If the telephony service is missing or any exception occurs while reading it,
            // carrier stays null.
            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            carrier = (null != telephonyManager) ? telephonyManager.getNetworkOperatorName() : null;
        } catch (Exception ex) {
            carrier = null;
        }

        // country
        country = appContext.getResources().getConfiguration().locale.getCountry();
    }

    // singleton instance
    private static SystemInfo instance;

    // carrier & country
    private String carrier;
    private String country;
}
