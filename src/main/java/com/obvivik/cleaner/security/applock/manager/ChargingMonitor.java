/*
 * Watches battery broadcasts, reacts to the moment charging starts, and tracks where the current
 * charge or discharge session began. The private constructor registers batteryReceiver, so
 * getInstance must be called once before any tracking happens. On each battery update the receiver
 * sets the charging flag and persists lastChargeStatus, so the change from not charging to
 * charging is handled only once. On that change it may launch QuickChargingActivity or record that
 * the charging note was shown. It then converts the level to a percentage and records the start
 * level and time of an AC, USB or discharge session, clearing the other sessions.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.obvivik.cleaner.security.applock.activity.QuickChargingActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class ChargingMonitor
{
  public static String logTag = "BatteryChangeManager";
  /**
   * Created lazily, without locking.
   */
  private static ChargingMonitor instance = null;
  private final int checkIntervalMs = 150000;
  private Context context;
  private List<String> homeAppPackages = null;
  /**
   * Start level and start time for each kind of session; -1 means no session of that kind is in
   * progress.
   */
  long acStartLevel = -1L;
  long dischargeStartLevel = -1L;
  long usbStartLevel = -1L;
  long acStartTime = -1L;
  long dischargeStartTime = -1L;
  long usbStartTime = -1L;
  private boolean charging = false;
  /**
   * Copied from the preference store on each battery update; 0 means the last update was not
   * charging and 1 means it was.
   */
  private int lastChargeStatus = 0;
  private int voltage = 0;

  public static ChargingMonitor getInstance()
  {
    if (instance == null)
      instance = new ChargingMonitor();
    return instance;
  }

  /**
   * Only sets the boost_charging_note preference, which makes shouldShowNote false on later
   * charging starts.
   */
  private void showChargingNote(ApplicationEx app, Context context)
  {
    PreferenceStore.setBoolean("boost_charging_note", true);
  }

  public boolean isCharging()
  {
    return this.charging;
  }

  /**
   * 65536 is PackageManager.MATCH_DEFAULT_ONLY. The package of every home activity found is
   * collected, duplicates included.
   */
  private List<String> getHomePackages()
  {
    ArrayList homePackages = new ArrayList();
    PackageManager packageManager = this.context.getPackageManager();
    Intent homeIntent = new Intent("android.intent.action.MAIN");
    homeIntent.addCategory("android.intent.category.HOME");
    Iterator iterator = packageManager.queryIntentActivities(homeIntent, 65536).iterator();
    while (iterator.hasNext())
      homePackages.add(((ResolveInfo)iterator.next()).activityInfo.packageName);
    return homePackages;
  }

  /**
   * Returns false until a charging start has filled homeAppPackages.
   */
  public boolean isHome()
  {
    boolean home = false;
    if (context == null || homeAppPackages == null)
      return home;
    // Above API 20 the first running app process is compared with the home packages; older
    // versions use the top activity of the most recent task.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
    {
      List processes = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
      if (processes == null)
        return home;
      return homeAppPackages.contains(((ActivityManager.RunningAppProcessInfo)processes.get(0)).processName);
    }
    List tasks = ((ActivityManager)this.context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
    if (tasks == null)
      return home;
    return homeAppPackages.contains(((ActivityManager.RunningTaskInfo)tasks.get(0)).topActivity.getPackageName());
  }

  private final BroadcastReceiver batteryReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      boolean chargingStatus = false;
      String action = intent.getAction();
      if ("android.intent.action.BATTERY_CHANGED".equals(action))
      {
        ApplicationEx app = ApplicationEx.getInstance();
        ChargingMonitor.this.lastChargeStatus = PreferenceStore.getInt("lastChargeStatus", 0);
        // Status codes follow BatteryManager: 2 is charging, 5 is full, and any other value is
        // treated as not charging. A missing status defaults to 1, unknown.
        int status = intent.getIntExtra("status", 1);
        ChargingMonitor.this.voltage = intent.getIntExtra("voltage", 0);
        switch (status)
        {
        case 2:
        case 5:
          ChargingMonitor.this.charging = true;
          // react only when switching from not charging to charging
          if (ChargingMonitor.this.lastChargeStatus == 0)
          {
            boolean quickCharging = PreferenceStore.getBoolean("quick_charging", true);
            // Home packages are refreshed at each charging start, and isHome needs them to give an
            // answer.
            ChargingMonitor.this.homeAppPackages = ChargingMonitor.this.getHomePackages();
            PackageManager packageManager = context.getPackageManager();
            boolean batteryAppInstalled = false;
            // getPackageInfo throws when the package isn't installed, so the flag is set only if
            // it is installed.
            try
            {
              packageManager.getPackageInfo("com.lionmobi.battery", PackageManager.GET_ACTIVITIES);
              batteryAppInstalled = true;
            }
            catch (Exception e)
            {
            }
            // The note is offered only when that package is absent and the note has never been
            // shown.
            boolean shouldShowNote = !batteryAppInstalled && !PreferenceStore.getBoolean("boost_charging_note", false);
            Logger.d(ChargingMonitor.logTag, "shouldShowNote: " + shouldShowNote + " isHome:" + ChargingMonitor.this.isHome() + " screenLocked:" + BatteryChangeManager.getInstance().isScreenLocked() + " isCoverOpen:" + BatteryChangeManager.getInstance().isCoverOpen());
            // The note path is taken when the user is in an app with the screen unlocked, or when
            // the cover is closed. Otherwise, on the home screen or with the screen locked and the
            // cover open, the quick-charging path is taken.
            if ((!ChargingMonitor.this.isHome() && !BatteryChangeManager.getInstance().isScreenLocked()) || !BatteryChangeManager.getInstance().isCoverOpen())
            {
              if (!quickCharging && shouldShowNote)
                ChargingMonitor.this.showChargingNote(app, context);
            }
            else
            {
              Logger.d(ChargingMonitor.logTag, "shouldShow: " + quickCharging);
              if (quickCharging)
              {
                try
                {
                  // The activity starts only when both quick_charging (default true) and
                  // quick_charging_enable (default false) are set.
                  if (PreferenceStore.getBoolean("quick_charging_enable", false))
                  {
                    Intent quickChargingIntent = new Intent();
                    // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which is required to start an
                    // activity from a receiver's context.
                    quickChargingIntent.setFlags(268435456);
                    quickChargingIntent.setClass(context, QuickChargingActivity.class);
                    context.startActivity(quickChargingIntent);
                  }
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
              }
              else if (shouldShowNote)
              {
                ChargingMonitor.this.showChargingNote(app, context);
              }
            }
          }
          // Written after the handling above, so the next charging update sees 1 and skips the
          // launch logic.
          PreferenceStore.setInt("lastChargeStatus", 1);
          break;
        default:
          ChargingMonitor.this.charging = false;
          // Any status other than charging or full resets this to 0, so the next charging start is
          // handled again.
          PreferenceStore.setInt("lastChargeStatus", 0);
          break;
        }
        int scale = intent.getIntExtra("scale", 0);
        // Level becomes a percentage in integer math, e.g. level 45 with scale 50 gives 45 * 100 /
        // 50 = 90; without a scale the level is taken as the percentage.
        long level = scale > 0 ? intent.getIntExtra("level", 100) * 100 / scale : intent.getIntExtra("level", 100);
        long now = System.currentTimeMillis();
        // Status is read a second time here. Only status 2 goes on to the power source check
        // below, and status 3 or 4 opens a discharge session.
        switch (intent.getIntExtra("status", 1))
        {
        // Unknown status ends every session.
        case 1:
          ChargingMonitor.this.acStartLevel = -1L;
          ChargingMonitor.this.dischargeStartLevel = -1L;
          ChargingMonitor.this.usbStartLevel = -1L;
          break;
        case 2:
          // Charging ends the discharge session; the plugged switch below chooses between the AC
          // and USB sessions.
          ChargingMonitor.this.dischargeStartLevel = -1L;
          chargingStatus = true;
          break;
        // Discharging (3) and not charging (4) open a discharge session only if none is open, so
        // the first level and time are kept.
        case 3:
          ChargingMonitor.this.acStartLevel = -1L;
          if (ChargingMonitor.this.dischargeStartLevel == -1L)
          {
            ChargingMonitor.this.dischargeStartLevel = level;
            ChargingMonitor.this.dischargeStartTime = now;
          }
          ChargingMonitor.this.usbStartLevel = -1L;
          break;
        case 4:
          ChargingMonitor.this.acStartLevel = -1L;
          if (ChargingMonitor.this.dischargeStartLevel == -1L)
          {
            ChargingMonitor.this.dischargeStartLevel = level;
            ChargingMonitor.this.dischargeStartTime = now;
          }
          ChargingMonitor.this.usbStartLevel = -1L;
          break;
        // A full battery ends every session.
        case 5:
          ChargingMonitor.this.acStartLevel = -1L;
          ChargingMonitor.this.dischargeStartLevel = -1L;
          ChargingMonitor.this.usbStartLevel = -1L;
          break;
        default:
          break;
        }
        if (chargingStatus)
        {
          // Plugged codes follow BatteryManager: 1 is AC, 2 is USB and 4 is wireless, and wireless
          // shares the USB session. For example, on AC at 40% with no session open, acStartLevel
          // becomes 40; a later update at 55% keeps 40.
          switch (intent.getIntExtra("plugged", 1))
          {
          case 1:
            if (ChargingMonitor.this.acStartLevel == -1L)
            {
              ChargingMonitor.this.acStartLevel = level;
              ChargingMonitor.this.acStartTime = now;
            }
            ChargingMonitor.this.dischargeStartLevel = -1L;
            ChargingMonitor.this.usbStartLevel = -1L;
            break;
          case 2:
          case 4:
            ChargingMonitor.this.acStartLevel = -1L;
            ChargingMonitor.this.dischargeStartLevel = -1L;
            if (ChargingMonitor.this.usbStartLevel == -1L)
            {
              ChargingMonitor.this.usbStartLevel = level;
              ChargingMonitor.this.usbStartTime = now;
            }
            break;
          default:
            ChargingMonitor.this.acStartLevel = -1L;
            ChargingMonitor.this.dischargeStartLevel = -1L;
            ChargingMonitor.this.usbStartLevel = -1L;
            break;
          }
        }
      }
      else if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS"))
      {
        String reason = intent.getStringExtra("reason");
        if (reason != null && reason.equals("homekey"))
        {
          // home key presses need no handling here
        }
      }
    }
  };

  /**
   * BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state right
   * after it is registered.
   */
  private ChargingMonitor()
  {
    this.context = ApplicationEx.getInstance();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.BATTERY_CHANGED");
    filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    this.context.registerReceiver(this.batteryReceiver, filter);
  }
}
