package com.obvivik.cleaner.security.applock.util;

import android.os.Build;

public class DeviceUtils {
    /**
     * The Android release name of this device, for example "7.1.1".
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
