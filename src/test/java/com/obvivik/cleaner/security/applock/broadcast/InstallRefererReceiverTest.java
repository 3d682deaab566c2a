/*
 * Sends the install-referrer broadcast through the application and checks what its receiver writes
 * to PreferenceStore: the channel and sub-channel parsed from the URL-encoded referrer extra, and
 * the decoded referrer itself.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.Intent;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallRefererReceiverTest {

    @Test
    public void installReferrerStoresChannelSubChannelAndReferrer() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // %3D and %26 are the URL encodings of '=' and '&', so this decodes to the
        // utm_source=store&channel=promo&sub_ch=banner expected under the referrer key.
        intent.putExtra("referrer", "utm_source%3Dstore%26channel%3Dpromo%26sub_ch%3Dbanner");
        ApplicationEx.getInstance().sendBroadcast(intent);
        // Idles the main looper so the receiver has run before any preference is read.
        shadowOf(getMainLooper()).idle();

        assertEquals("promo", PreferenceStore.getString("channel", ""));
        assertEquals("banner", PreferenceStore.getString("sub_ch", ""));
        assertEquals("utm_source=store&channel=promo&sub_ch=banner", PreferenceStore.getString("referrer", ""));
    }

    @Test
    public void emptySourceDoesNotDropTheChannel() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // utm_source has an empty value here, and the channel and sub_ch that follow it must still
        // be stored.
        intent.putExtra("referrer", "utm_source%3D%26channel%3Dspring%26sub_ch%3Dmail");
        ApplicationEx.getInstance().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();

        assertEquals("spring", PreferenceStore.getString("channel", ""));
        assertEquals("mail", PreferenceStore.getString("sub_ch", ""));
    }
}
