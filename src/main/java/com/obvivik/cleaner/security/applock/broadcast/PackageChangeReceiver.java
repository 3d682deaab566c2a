/*
 * Keeps AppInfoManager's package records in step with app installs and removals. It tells
 * subscribers through EventBus with a LabelHolder for a removed package and a TextHolder for an
 * added one.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.manager.AppInfoManager;
import com.obvivik.cleaner.security.applock.model.event.LabelHolder;
import com.obvivik.cleaner.security.applock.model.event.TextHolder;

import de.greenrobot.event.EventBus;

public class PackageChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {// 卸载应用程序
            // The data string has the form "package:com.example.app", so the part after the first
            // colon is the package name.
            String removePackageName = intent.getDataString().split(":")[1];
            // The record is removed before the event is posted, so subscribers that query
            // AppInfoManager see the updated state.
            AppInfoManager.getInstance().removePackageInfo(removePackageName);
            LabelHolder labelHolder = new LabelHolder();
            labelHolder.label = removePackageName;
            EventBus.getDefault().post(labelHolder);
        }
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {// 安装应用程序
            String addPackageName = intent.getDataString().split(":")[1];
            TextHolder addTextHolder = new TextHolder();
            addTextHolder.text = addPackageName;
            // The package is added before posting, for the same reason as the removal branch.
            AppInfoManager.getInstance().addPackageInfo(context, addTextHolder.text);
            EventBus.getDefault().post(addTextHolder);
        }
    }
}
