package com.obvivik.cleaner.security.applock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.AppStandInServer;

/**
 * The app as it starts, with its "server_base_url" setting pointed at the stand-in server before
 * initWork runs (its first requests go there too). The server lives as long as the test JVM.
 */
public class StandInTestApp extends ApplicationEx {
    private static AppStandInServer server;

    public static synchronized AppStandInServer server() {
        if (server == null) {
            try {
                server = new AppStandInServer().start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    public void onCreate() {
        if (ApplicationEx.getInstance() == null) {
            // PreferenceStore is not loaded yet; it will read these same preferences.
            getSharedPreferences("com.mobilesecurity.antivirus_preferences", Context.MODE_PRIVATE)
                    .edit().putString("server_base_url", server().baseUrl()).commit();
        } else {
            PreferenceStore.setString("server_base_url", server().baseUrl());
        }
        super.onCreate();
    }

    /** Waits up to timeoutMillis for condition, running the main looper meanwhile. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
