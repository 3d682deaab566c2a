/*
 * Handles the Play Store install broadcast by URL-decoding its referrer extra, splitting it into
 * key=value pairs and saving the channel and sub_ch values to PreferenceStore. The raw value and
 * any utm_source value are logged.
 */
package com.obvivik.cleaner.security.applock.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;

import java.net.URLDecoder;

public class InstallRefererReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception ends handling silently and skips the remaining items.
        try {
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                if (intent.hasExtra("referrer")) {
                    Logger.d(InstallRefererReceiver.class.getSimpleName(), "Install:" + intent.getStringExtra("referrer"));
                    // The value is decoded once before splitting, so utm_source%3Dg%26channel%3Dc
                    // becomes utm_source=g&channel=c and yields two pairs.
                    String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                    String[] split = referrer.split("&");
                    String ref = "";
                    String[] args;
                    for (String item : split) {
                        args = item.split("=");
                        // Items with no '=' or nothing after it, such as "channel=", are skipped;
                        // for "a=b=c" only "b" is used.
                        if (args.length < 2) {
                            continue;
                        }
                        if (args[0].equals("utm_source")) {
                            ref = args[1];
                        } else if (args[0].equals("channel")) {
                            PreferenceStore.setString("channel", args[1]);
                            // The whole decoded referrer is saved only when a channel pair
                            // appears, and a repeated key overwrites the earlier value.
                            PreferenceStore.setString("referrer", referrer);
                        } else if(args[0].equals("sub_ch")){
                            PreferenceStore.setString("sub_ch", args[1]);
                        }
                    }
                    // ref stays empty when no utm_source pair was found and is used only in this
                    // log line.
                    Logger.d(InstallRefererReceiver.class.getSimpleName(), String.format("Install(%s)", ref));
                }
            }
        } catch (Exception ex) {
        }

    }
}
