/*
 * Watches screen and flip-cover broadcasts and opens a charging screen when the display turns off
 * during charging. The single instance, built on the first getInstance call, registers the
 * receiver on the application context, and the receiver updates screenLocked and coverOpen, which
 * other code reads through the two getters. On screen off it starts QuickChargingActivity only
 * when ChargingMonitor reports charging, isCalling and callActive are both false, both preferences
 * allow it and the cover is open. Closing the cover sends the action_finish_quick_charging
 * broadcast for three of the four cover actions.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;

import com.obvivik.cleaner.security.applock.activity.QuickChargingActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class BatteryChangeManager {

    private static BatteryChangeManager instance = null;

    private Context context;
    /**
     * Starts true and is set to true again in the constructor, so the charging screen is allowed
     * until a cover broadcast reports a closed cover.
     */
    private boolean coverOpen = true;
    private boolean callActive = false;
    /**
     * Set true on screen off and false on user present; screen on leaves it unchanged.
     */
    private boolean screenLocked = false;

    /**
     * 1.screen on or off
     * 2.other broadcast could be added
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is captured once here; several branches reuse the intent variable for
            // outgoing intents, so the comparisons must use this value rather than
            // intent.getAction().
            String action = intent.getAction();
            ApplicationEx.getInstance();
            Logger.d("BatteryChangeManager", "screen off");

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenLocked = false;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Logger.d("BatteryChangeManager", "screen off");
                screenLocked = true;
                // Not charging: nothing starts, but screenLocked has already been set above.
                if (!ChargingMonitor.getInstance().isCharging()) {
                    Logger.d("BatteryChangeManager", "screen off111");
                    //不启动充电动画
                } else {
                    Logger.d("BatteryChangeManager", "screen off222");
                    // A call in progress or ringing takes priority, and returning here leaves the
                    // charging screen closed.
                    if (isCalling() || callActive) {
                        //来电不启动充电动画
                        return;
                    }
                    Logger.d("BatteryChangeManager", "screen off333");

                    // quick_charging defaults to true and quick_charging_enable to false, so if
                    // neither preference has been written, the activity does not start.
                    if (PreferenceStore.getBoolean("quick_charging", true) && coverOpen) {
                        Logger.d("BatteryChangeManager", "screen off444");
                        try {
                            if (PreferenceStore.getBoolean("quick_charging_enable", false)) {
                                intent = new Intent();
                                // The receiver's context is not an activity, so starting one from
                                // it needs a new task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // This uses the context passed to onReceive, which shadows the
                                // field; the finish broadcasts below use the field through
                                // BatteryChangeManager.this.
                                intent.setClass(context, QuickChargingActivity.class);

                                context.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (action.equals("com.samsung.cover.OPEN")) {
                // A missing extra reads as false, so a cover broadcast without it counts as a
                // closed cover and finishes the charging screen.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    intent = new Intent("action_finish_quick_charging");
                    BatteryChangeManager.this.context.sendBroadcast(intent);
                }
            } else if (action.equals("com.samsung.ssrm.COVER_OPEN")) {
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                    intent = new Intent("action_finish_quick_charging");
                    BatteryChangeManager.this.context.sendBroadcast(intent);
                }
            } else if (action.equals("com.huawei.android.cover.STATE")) {
                // This branch only records the state; no finish broadcast is sent here.
                coverOpen = intent.getBooleanExtra("coverOpen", false);
                if (!coverOpen) {
                }
            } else if (action.equals("com.lge.android.intent.action.ACCESSORY_COVER_EVENT")) {
                // This action carries an int state: 0, or a missing extra, means open, and any
                // other value means closed.
                coverOpen = (0 == intent.getIntExtra("com.lge.intent.extra.ACCESSORY_COVER_STATE", 0));
                if (!coverOpen) {
                    intent = new Intent("action_finish_quick_charging");
                    BatteryChangeManager.this.context.sendBroadcast(intent);
                }
            }
        }
    };

    /**
     * Runs once, from the first getInstance call; registration uses the application instance, and
     * this class has no unregister call.
     */
    private BatteryChangeManager() {
        context = ApplicationEx.getInstance();
        coverOpen = true;
        callActive = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.samsung.cover.OPEN");
        filter.addAction("com.samsung.ssrm.COVER_OPEN");
        filter.addAction("com.huawei.android.cover.STATE");
        filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
        context.registerReceiver(receiver, filter);
    }

    /**
     * The first call constructs the instance and so registers the receiver; later calls return
     * that same object.
     */
    public static BatteryChangeManager getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new BatteryChangeManager();
            return instance;
        }
    }

    /**
     * On API 21 and up, returns true when the audio mode shows a call in progress or ringing. On
     * older versions, returns true when the top task belongs to a package that handles ACTION_CALL,
     * and false when the task list is empty.
     */
    public boolean isCalling() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        List<ResolveInfo> listResInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        // The handler package list is built before the version check, but only the branch for
        // older versions reads it.
        if (context != null && null != listResInfo) {
            String defLauncherPckgName = null;
            List<String> validPckgNameList = new ArrayList<>();
            for (ResolveInfo info : listResInfo) {
                validPckgNameList.add(info.activityInfo.packageName);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int mode = audioManager.getMode();
                // MODE_RINGTONE also counts, so an incoming call that has not been answered yet
                // suppresses the charging screen too.
                return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE;
            } else {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> procesList = am.getRunningTasks(1);
                if (null == procesList || 0 == procesList.size()) {
                    return false;
                }
                // Compares the package of the foreground task with the ACTION_CALL handlers; a
                // handler in front gives true.
                defLauncherPckgName = procesList.get(0).topActivity.getPackageName();
                return validPckgNameList.contains(defLauncherPckgName);
            }
        } else {
            return false;
        }
    }

    public boolean isCoverOpen() {
        return coverOpen;
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

}
