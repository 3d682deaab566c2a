package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;

import de.greenrobot.event.EventBus;

/**
 * Registered by ReceiverManager for SCREEN_ON and SCREEN_OFF: screen on posts AppScanStub (the
 * start-up work and monitors wait on it), screen off posts ChargingStoppedEvent.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            EventBus.getDefault().post(new AppScanStub());
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventBus.getDefault().post(new ChargingStoppedEvent());
        }
    }
}
