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

/**
 * Reference-counts the callers of real-time battery stats, so the stats engine runs while at least
 * one caller is active.
 */
public class BatteryInstantManager
{
  private static BatteryInstantManager instance;
  /**
   * Keys are caller hash codes; the stored value is never read.
   */
  private ConcurrentHashMap<Integer, Integer> activeKeys = new ConcurrentHashMap();
  private RealTimeStatsListener realTimeListener = new RealTimeStatsListener()
  {
    public void onRealTimeStatsDataUpdated(RealTimeStatsData paramRealTimeStatsData)
    {
      for (AppStatsEntry localEntry : paramRealTimeStatsData.entries)
        Logger.d("instant", localEntry.label + ", " + localEntry.value + ", " + localEntry.value);
      EventBus.getDefault().post(new ServiceHolder(paramRealTimeStatsData));
    }
  };
  private BatteryUsageListener drainListener = new BatteryUsageListener()
  {
    public void onBatteryDrainFast(DrainFastInfo paramDrainFastInfo)
    {
      Logger.d("instant", "Drain Fast: " + paramDrainFastInfo.detail);
      NotificationHelper.getInstance().sendBatteryDrainFastNotification(paramDrainFastInfo.detail);
    }
  };

  private BatteryInstantManager()
  {
  }

  public static BatteryInstantManager getInstance()
  {
    // Locks on the StatsLock class, which the stats library also uses, rather than on this class.
    synchronized (StatsLock.class)
    {
      if (instance == null)
        instance = new BatteryInstantManager();
    }
    return instance;
  }

  public void startRealTimeStats(Object paramObject)
  {
    // Callers are told apart only by hashCode. Repeated starts from one object count once, and two
    // objects with equal hashes share one slot.
    int i = paramObject.hashCode();
    if (!this.activeKeys.containsKey(Integer.valueOf(i)))
      this.activeKeys.put(Integer.valueOf(i), Integer.valueOf(1));
    Logger.d("BatteryInstantManager", "startRealTimeStats: " + this.activeKeys.size());
    // Reached on the first start and again on every repeated start while only one caller is
    // active; each time the listeners are added and the engine is started again.
    if (this.activeKeys.size() <= 1)
    {
      PowerSaveManager localPowerSaveManager = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
      localPowerSaveManager.addRealTimeStatsListener(this.realTimeListener);
      localPowerSaveManager.setBatteryUsageListener(this.drainListener);
      localPowerSaveManager.startRealTimeStats();
      Logger.d("BatteryInstantManager", "startRealTimeStats internal start");
    }
  }

  public void stopRealTimeStats(Object paramObject)
  {
    int i = paramObject.hashCode();
    if (this.activeKeys.containsKey(Integer.valueOf(i)))
      this.activeKeys.remove(Integer.valueOf(i));
    Logger.d("BatteryInstantManager", "stopRealTimeStats: " + this.activeKeys.size());
    // The engine stops only after the last caller has left. Stopping an unknown caller while
    // others remain leaves it running.
    if (this.activeKeys.size() <= 0)
    {
      PowerSaveManager localPowerSaveManager = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext());
      localPowerSaveManager.stopRealTimeStats();
      localPowerSaveManager.removeRealTimeStatsListener(this.realTimeListener);
      Logger.d("BatteryInstantManager", "stopRealTimeStats internal stop");
    }
  }
}
