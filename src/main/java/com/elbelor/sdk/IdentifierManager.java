/*
 * Produces device identifiers for the SDK: raw IDs read from system services (Wi-Fi MAC, IMEI, SIM
 * serial, Android ID), the advertising ID from a Play Services helper, and a derived device ID.
 * The singleton must get init first, which stores the context weakly, starts the helper and saves
 * a device ID to preferences; calls before that fail because the context and helper are unset. The
 * device ID prefers the hashed advertising ID, then a hashed UUID mixed from telephony and Android
 * IDs, then the last saved value.
 */
package com.elbelor.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.system.PlayServicesHelper;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.util.UUID;

public final class IdentifierManager {
    private static final String TAG = IdentifierManager.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call and shared by all later callers.
     */
    private static IdentifierManager instance;
    private WeakReference<Context> applicationContextRef;
    private PlayServicesHelper playServicesHelper;

    private IdentifierManager() {}

    public static IdentifierManager getInstance() {
        if (instance == null) {
            instance = new IdentifierManager();
        }
        return instance;
    }

    /**
     * Order matters: the helper must be ready before saveDeviceIdToPreference, which asks it for
     * the advertising ID.
     */
    public void init(Context applicationContext) {
        applicationContextRef = new WeakReference<>(applicationContext);
        playServicesHelper = new PlayServicesHelper(applicationContext);
        playServicesHelper.init();

        saveDeviceIdToPreference();
    }

    /**
     * A null or empty advertisingId falls through to the mixed ID; either source is passed through
     * encrypt, so the same input always yields the same device ID.
     */
    public String acquireDeviceId(String advertisingId) {
        String deviceId;

        if (StringUtils.isNotEmpty(advertisingId)) {
            deviceId = encrypt(advertisingId);
            VPLog.d(TAG, "using aid as deviceId : " + deviceId);
        } else {
            String mixedId = generateMixedId();
            if (StringUtils.isNotEmpty(mixedId)) {
                deviceId = encrypt(mixedId);
                VPLog.d(TAG, "using mixed as deviceId : " + deviceId);
            } else {
                deviceId = PreferenceHelper.getLastDeviceId();
                VPLog.d(TAG, "using lastdevice as deviceId : " + deviceId);
            }
        }
        return deviceId;
    }

    public String acquireDeviceId() {
        String aid = acquireAdvertisingId();
        return acquireDeviceId(aid);
    }

    public String getMacAddress() {
        String macAddress = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (SecurityException ignore) {
            // no permission for android.permission.ACCESS_WIFI_STATE
        }
        return macAddress;
    }

    public String getAndroidId() {
        String androidId = null;

        // API 9 is the lowest level where this lookup is attempted; below it null is returned.
        if (Build.VERSION.SDK_INT >= 9) {
            String androidIdFromSetting = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            androidId = androidIdFromSetting;
        }

        return androidId;
    }

    public String getImei() {
        String imei = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException ignore) {
            // no permission for android.permission.READ_PHONE_STATE
        }
        return imei;
    }

    public String getSimSerial() {
        String simSerial = null;

        try {
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            simSerial = telephonyManager.getSimSerialNumber();
        } catch (SecurityException ignore) {
            // no permission for android.permission.READ_PHONE_STATE
        }
        return simSerial;
    }

    public String getIfa() {
        String aid = acquireAdvertisingId();
        // Unlike acquireDeviceId, the advertising ID here goes to Aes128FromString with the SDK
        // secret key instead of through encrypt.
        return Encryptor.Aes128FromString(aid, ElbeLor.getSecretKey());
    }

    public String acquireAdvertisingId() {
        return playServicesHelper.acquireAdvertisingId();
    }

    public boolean isGooglePlayServicesAvailable() {
        return playServicesHelper.isGooglePlayServicesAvailable();
    }

    public boolean isTrackingLimited() {
        return playServicesHelper.isLimitAdTrackingEnabled();
    }

    private void saveDeviceIdToPreference() {
        String deviceId = acquireDeviceId();
        // An empty result leaves the previously saved ID in place, so the fallback in
        // acquireDeviceId still has a value.
        if (StringUtils.isNotEmpty(deviceId)) {
            PreferenceHelper.setLastDeviceId(deviceId);
        }
    }

    private String encrypt(String ifa) {
        // Lowercasing first makes IDs that differ only in letter case produce the same device ID.
        return Encryptor.Base64StringFromHexData(Encryptor.Sha256DataFromString(ifa.toLowerCase()));
    }

    // Builds a UUID from the IMEI, SIM serial and Android ID
    private String generateMixedId() {
        // String concatenation turns a null ID into the text "null", so an absent value still
        // contributes a fixed hash.
        String tmDevice = "" + getImei();
        String tmSerial = "" + getSimSerial();
        String androidId = "" + android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // The Android ID hash fills the high 64 bits; the IMEI hash shifted up 32 bits, ORed with
        // the SIM serial hash, fills the low 64.
        UUID deviceUuid = new UUID(androidId.hashCode(),
                ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUuid.toString();
    }

    private Context getApplicationContext() {
        // Throws if init was never called or the context has been collected.
        Context context = applicationContextRef == null ? null : applicationContextRef.get();
        if (context == null) {
            throw new RuntimeException("applicationContext is null");
        }
        return context;
    }
}
