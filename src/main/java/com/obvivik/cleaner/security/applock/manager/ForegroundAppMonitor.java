/*
 * Polls once a second for the app in the foreground and posts a NamePair of the new and previous
 * package on the EventBus whenever it changes. Polling runs only while a password is stored, at
 * least one app is locked and, on API 21 and up, usage-stats permission is granted.
 * refreshMonitoring checks these conditions at creation and on locker events. A
 * ChargingStoppedEvent stops polling and records whether it was running, and the next AppScanStub
 * restarts it in that case. The timer field, guarded by the instance lock, holds the single active
 * Timer.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.lock.LockTimer;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.dao.LockerAppDao;
import com.obvivik.cleaner.security.applock.model.event.ActionStub;
import com.obvivik.cleaner.security.applock.model.event.AppScanStub;
import com.obvivik.cleaner.security.applock.model.event.ChargingStoppedEvent;
import com.obvivik.cleaner.security.applock.model.event.LockerAppsChangedEvent;
import com.obvivik.cleaner.security.applock.model.event.NamePair;
import com.obvivik.cleaner.security.applock.model.event.ScanItemStub;
import com.obvivik.cleaner.security.applock.util.StringUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class ForegroundAppMonitor
  implements ApplicationEx.AppCloseListener
{
  private static String logTag = "ForegroundAppMonitor";
  private static volatile ForegroundAppMonitor instance = null;
  private Context context = ApplicationEx.getInstance();
  private Timer timer = null;
  /**
   * The package seen at the last change; it starts empty, so the first non-empty result is
   * reported with an empty previous name.
   */
  private String lastForegroundPackage = "";
  /**
   * Set only when a ChargingStoppedEvent actually stopped a running timer.
   */
  private boolean needsRestart;

  private ForegroundAppMonitor()
  {
    // Registering lets the onEvent methods below receive events; onAppClose unregisters.
    EventBus.getDefault().register(this);
    ApplicationEx.getInstance().addListener(this);
    refreshMonitoring();
  }

  public static ForegroundAppMonitor getInstance()
  {
    if (instance == null)
      synchronized (ForegroundAppMonitor.class)
      {
        if (instance == null)
          instance = new ForegroundAppMonitor();
      }
    return instance;
  }

  public static String getTopActivityWithoutCheckPermission(Context context)
  {
    String topPackage = "";
    if (Build.VERSION.SDK_INT >= 21)
    {
      try
      {
        UsageStatsManager usageStatsManager = (UsageStatsManager)context.getSystemService("usagestats");
        long now = System.currentTimeMillis();
        // Looks back 200000 ms (200 seconds) and picks the package used most recently.
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - 200000L, now);
        String packageName = "";
        if (usageStatsList != null)
        {
          // Keyed by last-used time, so the last key is the newest; entries with equal times
          // overwrite each other.
          SortedMap<Long, UsageStats> statsByLastUsed = new TreeMap<>();
          for (UsageStats usageStats : usageStatsList)
            statsByLastUsed.put(usageStats.getLastTimeUsed(), usageStats);
          if (statsByLastUsed.isEmpty())
            return topPackage;
          UsageStats latestStats = statsByLastUsed.get(statsByLastUsed.lastKey());
          // Reflection reads a hidden field. If that fails, the exception is logged and the
          // package name found so far is kept.
          try
          {
            packageName = latestStats.getPackageName();
            // last event 2 means the app was moved to the background
            if (2 == ((Integer)latestStats.getClass().getDeclaredField("mLastEvent").get(latestStats)).intValue())
              packageName = null;
          }
          catch (Exception e)
          {
            try
            {
              Logger.error(e);
            }
            catch (Throwable t)
            {
              return packageName;
            }
          }
          catch (Throwable t)
          {
            return packageName;
          }
        }
        // Null after a move-to-background event; the poller treats it like an empty result.
        topPackage = packageName;
      }
      catch (Throwable t)
      {
      }
    }
    else
    {
      List runningTasks = ((ActivityManager)context.getSystemService("activity")).getRunningTasks(1);
      if ((runningTasks != null) && (runningTasks.size() != 0))
        topPackage = ((ActivityManager.RunningTaskInfo)runningTasks.get(0)).topActivity.getPackageName();
    }
    return topPackage;
  }

  public void onEventMainThread(LockerAppsChangedEvent event)
  {
    refreshMonitoring();
  }

  public void onEventMainThread(ActionStub event)
  {
    // ActionStub follows the save of a newly locked app.
    refreshMonitoring();
  }

  public void onEventAsync(AppScanStub event)
  {
    // Restarts polling only if the charging stop halted a running monitor, then clears the flag.
    if (this.needsRestart)
    {
      refreshMonitoring();
      this.needsRestart = false;
    }
  }

  public void onEventAsync(ChargingStoppedEvent event)
  {
    this.needsRestart = stopMonitoring();
  }

  private void refreshMonitoring()
  {
    if (canMonitorForeground())
      startMonitoring();
    else
      stopMonitoring();
  }

  /**
   * Synchronized with stopMonitoring so at most one timer exists; a start while a timer is running
   * does nothing.
   */
  private synchronized void startMonitoring()
  {
    if (this.timer != null)
    {
      Logger.d(logTag, "startGetForegroundPackage: has started");
      return;
    }
    if ((Build.VERSION.SDK_INT >= 21) && (!PermissionUtils.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)))
    {
      Logger.d(logTag, "startGetForegroundPackage: no permission");
      return;
    }
    Logger.d(logTag, "startGetForegroundPackage: start");
    // Captured so the task can later check whether it still belongs to the current timer.
    final Timer newTimer = new Timer();
    this.timer = newTimer;
    this.timer.schedule(new TimerTask()
    {
      public void run()
      {
        String topPackage = ForegroundAppMonitor.getTopActivityWithoutCheckPermission(ForegroundAppMonitor.this.context);
        // Empty results are ignored, so an unknown foreground keeps the last package. For example,
        // A followed by B posts NamePair(B, A).
        if ((!StringUtils.isEmpty(topPackage)) && (!topPackage.equals(ForegroundAppMonitor.this.lastForegroundPackage)))
        {
          EventBus.getDefault().post(new NamePair(topPackage, ForegroundAppMonitor.this.lastForegroundPackage));
          ForegroundAppMonitor.this.lastForegroundPackage = topPackage;
        }
        // An empty result together with missing permission means the permission was revoked while
        // polling; a ScanItemStub is posted and the timer is stopped.
        if ((Build.VERSION.SDK_INT >= 21) && (StringUtils.isEmpty(topPackage)) && (!PermissionUtils.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false)))
        {
          Logger.d(ForegroundAppMonitor.logTag, "startGetForegroundPackage: user cancel permission out of APP");
          EventBus.getDefault().post(new ScanItemStub());
          synchronized (ForegroundAppMonitor.this)
          {
            // Stops only if this task's timer is still the current one, so a newer timer started
            // in the meantime isn't cancelled.
            if (ForegroundAppMonitor.this.timer == newTimer)
              ForegroundAppMonitor.this.stopMonitoring();
          }
        }
      }
    }
    , 0L, 1000L);
  }

  private synchronized boolean stopMonitoring()
  {
    boolean stopped = false;
    if (this.timer != null)
    {
      this.timer.cancel();
      this.timer = null;
      Logger.d(logTag, "stop foreground monitor");
      stopped = true;
    }
    return stopped;
  }

  private boolean canMonitorForeground()
  {
    // Below API 21 no usage-stats permission is needed.
    boolean permissionGranted = Build.VERSION.SDK_INT < 21 ? true : PermissionUtils.isStatAccessPermissionAllow(ApplicationEx.getInstance(), false);
    boolean passwordStored = LockTimer.isPasswordStored(ApplicationEx.getInstance());
    boolean hasLockedApps = LockerAppDao.getLockerAppList().size() > 0;
    return permissionGranted && passwordStored && hasLockedApps;
  }

  @Override
  public void onAppClose()
  {
    // Stops event delivery to this instance once the app closes.
    EventBus.getDefault().unregister(this);
  }
}
