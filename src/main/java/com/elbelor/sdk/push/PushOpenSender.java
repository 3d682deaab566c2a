package com.elbelor.sdk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbelor.sdk.ElbeLor;

/**
 * Ignores the intent and lets ElbeLor handle any pending push open.
 */
public class PushOpenSender extends BroadcastReceiver {
    public static final String ACTION_NAME = "com.elbelor.sdk.push.PushOpenSender";

    @Override
    public void onReceive(Context context, Intent intent) {
        ElbeLor.getInstance().handlePushOpenIfExists(context);
    }
}
