/*
 * Robolectric tests, run under StandInTestApp, of the update prompt that LionWorkService raises
 * when an AppScanStub is posted on the default EventBus. Both last-check times are zeroed first.
 * With no activity set up, the service posts notification 256, whose content intent carries the
 * update action and a download URL on StandInTestApp.server(). With MainActivity set up, it shows
 * an UpdateDialog and records the dialog time instead. The result arrives asynchronously, so each
 * test polls for up to 10 s and destroys the service in finally.
 */
package com.obvivik.cleaner.security.applock.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.view.dialog.UpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInTestApp.class)
public class AppUpdatePromptTest {

    @Test
    public void screenOnFindsTheServedNewerVersionAndItsNotificationOpensTheUpdate() throws Exception {
        // Zero is the epoch, which DateUtils.isToday never matches, so no prompt counts as already
        // given today.
        PreferenceStore.setLong("last_check_dialog_time", 0L);
        PreferenceStore.setLong("last_check_notify_time", 0L);
        // The service must exist before the event is posted; create() alone is enough for it to
        // react.
        LionWorkService service = Robolectric.buildService(LionWorkService.class).create().get();
        final NotificationManager manager = (NotificationManager) ApplicationEx.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // the screen comes on (ScreenStateReceiver posts this)
            EventBus.getDefault().post(new AppScanStub());

            StandInTestApp.await("the update notification", 10000,
                    () -> shadowOf(manager).getNotification(256) != null);
            Notification notification = shadowOf(manager).getNotification(256);
            // getSavedIntent reads back the Intent wrapped in the notification's PendingIntent,
            // which is the one a tap would start.
            Intent update = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals("com.obvivik.cleaner.security.applock.action.update", update.getAction());
            assertEquals(StandInTestApp.server().baseUrl() + "update/download/2.apk", update.getStringExtra("updateUrl"));
            // The default passed is true, so this passes only if the extra is present and
            // explicitly false.
            assertFalse(update.getBooleanExtra("isGooglePlay", true));
        } finally {
            service.onDestroy();
        }
    }

    @Test
    public void screenOnWithTheMainScreenInFrontShowsTheUpdateDialogAndMarksTodayChecked() throws Exception {
        PreferenceStore.setLong("last_check_dialog_time", 0L);
        PreferenceStore.setLong("last_check_notify_time", 0L);
        // setup() takes MainActivity to the resumed state before the event. This is the only
        // difference from the first test, and here a dialog is expected instead of a notification.
        Robolectric.buildActivity(MainActivity.class,
                new Intent(ApplicationEx.getInstance(), MainActivity.class)).setup();
        LionWorkService service = Robolectric.buildService(LionWorkService.class).create().get();
        try {
            EventBus.getDefault().post(new AppScanStub());

            StandInTestApp.await("the update dialog", 10000,
                    () -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The dialog path overwrote the zeroed last_check_dialog_time with a time from today.
            assertTrue(DateUtils.isToday(PreferenceStore.getLong("last_check_dialog_time", 0L)));
        } finally {
            service.onDestroy();
        }
    }
}
