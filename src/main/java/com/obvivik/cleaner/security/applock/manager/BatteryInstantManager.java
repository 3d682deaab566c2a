/*
 * Reference-counts the callers of real-time battery stats. The PowerSaveManager feed starts when
 * the first caller arrives and stops when the last one leaves. Each caller is keyed by its
 * hashCode, so repeated start calls from one object count only once. Real-time updates are logged
 * and reposted on the EventBus as a ServiceHolder, and fast-drain reports are turned into a
 * notification.
 */
package com.obvivik.cleaner.security.applock.manager;

import com.battery.core.BatteryUsageListener;
import com.battery.core.PowerSaveManager;
import com.battery.core.RealTimeStatsListener;
import com.battery.core.StatsLock;
import com.battery.model.AppStatsEntry;
import com.battery.model.DrainFastInfo;
import com.battery.model.RealTimeStatsData;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.ServiceHolder;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ConcurrentHashMap;

public class BatteryInstantManager
{
  private static BatteryInstantManager instance;
  /**
   * Keys are caller hash codes. The value is always 1; only whether a key is present matters.
   */
  private ConcurrentHashMap<Integer, Integer> activeKeys = new ConcurrentHashMap();
  private RealTimeStatsListener realTimeListener = new RealTimeStatsListener()
  {
    public void onRealTimeStatsDataUpdated(RealTimeStatsData statsData)
    {
      for (AppStatsEntry entry : statsData.entries)
        Logger.d("instant", entry.label + ", " + entry.value + ", " + entry.value);
      EventBus.getDefault().post(new ServiceHolder(statsData));
    }
  };
  private BatteryUsageListener drainListener = new BatteryUsageListener()
  {
    public void onBatteryDrainFast(DrainFastInfo drainInfo)
    {
      Logger.d("instant", "Drain Fast: " + drainInfo.detail);
      NotificationHelper.getInstance().sendBatteryDrainFastNotification(drainInfo.detail);
    }
  };

  private BatteryInstantManager()
  {
  }

  public static BatteryInstantManager getInstance()
  {
    // Locks on the StatsLock class object, which is shared with any other code that synchronizes
    // on that class.
    synchronized (StatsLock.class)
    {
      if (instance == null)
        instance = new BatteryInstantManager();
    }
    return instance;
  }

  public void startRealTimeStats(Object caller)
  {
    int callerKey = caller.hashCode();
    if (!this.activeKeys.containsKey(Integer.valueOf(callerKey)))
      this.activeKeys.put(Integer.valueOf(callerKey), Integer.valueOf(1));
    Logger.d("BatteryInstantManager", "startRealTimeStats: " + this.activeKeys.size());
    // A size of 1 right after adding means this caller is the first. For example, an empty map
    // plus one caller gives 1 and starts the feed, while a second caller gives 2 and skips setup.
    // A repeated start from the only caller also sees 1, so setup runs again.
    if (this.activeKeys.size() <= 1)
    {
      PowerSaveManager powerSaveManager = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
      powerSaveManager.addRealTimeStatsListener(this.realTimeListener);
      powerSaveManager.setBatteryUsageListener(this.drainListener);
      powerSaveManager.startRealTimeStats();
      Logger.d("BatteryInstantManager", "startRealTimeStats internal start");
    }
  }

  public void stopRealTimeStats(Object caller)
  {
    int callerKey = caller.hashCode();
    if (this.activeKeys.containsKey(Integer.valueOf(callerKey)))
      this.activeKeys.remove(Integer.valueOf(callerKey));
    Logger.d("BatteryInstantManager", "stopRealTimeStats: " + this.activeKeys.size());
    // The feed is stopped and the real-time listener removed only when no caller is left.
    if (this.activeKeys.size() <= 0)
    {
      PowerSaveManager powerSaveManager = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
      powerSaveManager.stopRealTimeStats();
      powerSaveManager.removeRealTimeStatsListener(this.realTimeListener);
      Logger.d("BatteryInstantManager", "stopRealTimeStats internal stop");
    }
  }
}
