/*
 * Reads the advertising id, the limit-ad-tracking flag and Play services availability by looking
 * up Google Play services classes through reflection, so a missing library surfaces as caught
 * exceptions instead of crashes. init probes the library once and sets libraryMissing, which the
 * three queries check before trying. Every failure is swallowed and becomes a default: a null id,
 * not available, or tracking limited.
 */
package com.elbelor.sdk.system;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class PlayServicesHelper {

    /**
     * Stays false until init runs, so queries made before init still attempt the reflective calls.
     */
    private boolean libraryMissing = false;
    private final WeakReference<Context> applicationContextRef;

    public PlayServicesHelper(Context applicationContext) {
        applicationContextRef = new WeakReference<>(applicationContext);
    }

    public void init() {
        checkIfGooglePlayServicesLibraryIsIncluded();
    }

    public String acquireAdvertisingId() {
        String adIdStr = null;
        if(!libraryMissing) {
            try {
                Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                // getAdvertisingIdInfo must not run on the main thread; if it throws there, the
                // exception is caught and null is returned.
                AdvertisingIdClient.Info advertisingIdInfo = (AdvertisingIdClient.Info) getAdvertisingIdInfoMethod.invoke(null, getApplicationContext());
                if(advertisingIdInfo != null) {
                    adIdStr = advertisingIdInfo.getId();
                }
            } catch(Exception e) {}
        }
        return adIdStr;
    }

    public boolean isGooglePlayServicesAvailable() {
        boolean available = false;
        if(!libraryMissing) {
            try {
                Class<?> googlePlayServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
                Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilClass.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class);
                int playServicesStatus = (Integer)isGooglePlayServicesAvailableMethod.invoke(null, getApplicationContext());
                // 0 is the success status
                available = (playServicesStatus == 0);
            } catch (Exception e) {}
        }
        return available;
    }

    private void checkIfGooglePlayServicesLibraryIsIncluded() {
        int playServicesStatus = -1; // stays -1 when the library cannot be called
        try {
            Class<?> googlePlayServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            Method isGooglePlayServicesAvailableMethod = googlePlayServicesUtilClass.getDeclaredMethod("isGooglePlayServicesAvailable", Context.class);
            playServicesStatus = (Integer)isGooglePlayServicesAvailableMethod.invoke(null, getApplicationContext());
        } catch (Exception e) {}
        // Any status the call returns, even an error code, counts as the library being present;
        // only a failed lookup or call leaves -1.
        libraryMissing = (playServicesStatus == -1);
    }

    private Context getApplicationContext() {
        // If the context has been collected this throws, and the callers' catch blocks absorb it.
        Context context = applicationContextRef.get();
        if(context == null) { throw new RuntimeException("applicationContext is null"); }
        return context;
    }

    public boolean isLimitAdTrackingEnabled() {
        // Defaults to true, so a missing library or a failed lookup is treated as the user having
        // limited ad tracking.
        boolean limitAdTracking = true;
        if(!libraryMissing) {
            try {
                Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfoMethod = advertisingIdClientClass.getDeclaredMethod("getAdvertisingIdInfo", Context.class);
                AdvertisingIdClient.Info advertisingIdInfo = (AdvertisingIdClient.Info) getAdvertisingIdInfoMethod.invoke(null, getApplicationContext());
                if(advertisingIdInfo != null) {
                    limitAdTracking = advertisingIdInfo.isLimitAdTrackingEnabled();
                }
            } catch(Exception e) {}
        }
        return limitAdTracking;
    }

}
