package com.obvivik.cleaner.security.applock.util;

import android.content.Context;

import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.NotificationHelper;
import com.obvivik.cleaner.security.applock.model.event.ManagerHolder;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.updater.sdk.core.AdBanner;

import de.greenrobot.event.EventBus;

/**
 * Asks the update client for a newer version. When one is offered, an open main screen gets a
 * ManagerHolder (to show UpdateDialog); otherwise the update notification is sent.
 */
public class UpdateChecker {
    private static UpdateChecker instance;

    private UpdateChecker() {
    }

    public static synchronized UpdateChecker getsInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    public void checkUpdate(Context context) {
        AdBanner.setBaseUrl(ServerConfig.getServerBaseUrl());
        final AdBanner client = new AdBanner(context);
        // the client blocks on the network
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                if (!client.checkUpdate()) {
                    Logger.d("update", "no update");
                    return;
                }
                Logger.d("update", "update found: " + client.getUpdateInfo().getVersionCode());
                if (MainActivity.isForeground) {
                    EventBus.getDefault().post(new ManagerHolder(client));
                } else {
                    NotificationHelper.getInstance().sendAppUpdateNotification(client.getUpdateInfo());
                }
            }
        });
    }
}
