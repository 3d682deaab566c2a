package com.obvivik.cleaner.security.applock.manager;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.dao.LockerAppDao;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.PresetAppList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppListManager
{
  private static volatile AppListManager instance = null;
  private long lastLoadTime;
  private volatile ArrayList<String> appLockerList = null;
  private ArrayList<AppLockItem> boostAppList = new ArrayList();
  private Context context = ApplicationEx.getInstance();
  private int loadCount = 0;

  public static AppListManager getInstance()
  {
    if (instance == null)
      synchronized (AppListManager.class)
      {
        if (instance == null)
          instance = new AppListManager();
      }
    return instance;
  }

  /**
   * Hands the listener a copy of the boost list. It reloads when forced, when the list is empty,
   * or when the last load is older than 30 minutes (1800000 ms).
   */
  public void getShouldBoostAppList(boolean paramBoolean, final ResultListener paramResultListener)
  {
    if ((!paramBoolean) && (this.boostAppList.size() != 0) && (System.currentTimeMillis() - this.lastLoadTime <= 1800000L))
    {
      // On the cached path the listener is called synchronously on the caller's thread. On the
      // reload path it is called later on the UI thread.
      if (paramResultListener != null)
        synchronized (this.boostAppList)
        {
          paramResultListener.OnResultListener(this.boostAppList.clone());
        }
    }
    else
    {
      TaskScheduler.run(new Runnable()
      {
        public void run()
        {
          ArrayList localArrayList = MemoryCleaner.getInstance().getCanCleanList(true, true);
          synchronized (AppListManager.this.boostAppList)
          {
            // Clear and refill happen under the list lock, so the cached path never clones a
            // half-filled list.
            AppListManager.this.boostAppList.clear();
            AppListManager.this.boostAppList.addAll(localArrayList);
            AppListManager.this.lastLoadTime = System.currentTimeMillis();
            final Object localObject = AppListManager.this.boostAppList.clone();
            if (paramResultListener != null)
              TaskScheduler.runOnUiThread(new Runnable()
              {
                public void run()
                {
                  paramResultListener.OnResultListener(localObject);
                }
              });
            return;
          }
        }
      });
    }
  }

  /**
   * With paramBoolean false this only hands back a copy of the list built by an earlier reload.
   */
  public void getShouldAppLockerList(boolean paramBoolean, final ResultListener paramResultListener)
  {
    if (paramBoolean)
    {
      TaskScheduler.run(new Runnable()
      {
        public void run()
        {
          final ArrayList<String> localArrayList2 = new ArrayList();
          ArrayList localArrayList1 = new ArrayList();
          HashSet localHashSet = new HashSet();
          List localList = AppInfoManager.getInstance().getPackageInfoList(false);
          List localList1 = LockerAppDao.getLockerAppList();
          for (int i = 0; i < localList.size(); i++)
          {
            PackageInfo localPackageInfo = (PackageInfo)localList.get(i);
            String str = localPackageInfo.packageName;
            // Keeps apps that are launchable, are not this app, are not already locked, are not
            // one of the listed system packages, and have not been seen before.
            if ((AppListManager.this.context.getPackageManager().getLaunchIntentForPackage(localPackageInfo.packageName) != null) && (!localPackageInfo.packageName.equals(AppListManager.this.context.getPackageName())) && (!localList1.contains(str)) && (!str.equals("com.android.systemui")) && (!str.equals("com.android.dialer")) && (!str.equals("com.android.settings")) && (!str.equals("com.android.packageinstaller")) && (!localHashSet.contains(str)))
            {
              // Only recommended packages end up in the result; the others are only marked as
              // seen.
              if (PresetAppList.recommendedLockApps.contains(str))
                localArrayList1.add(str);
              localHashSet.add(str);
            }
          }
          localArrayList2.addAll(localArrayList1);
          AppListManager.this.appLockerList = localArrayList2;
          if (paramResultListener != null)
            TaskScheduler.runOnUiThread(new Runnable()
            {
              public void run()
              {
                paramResultListener.OnResultListener(localArrayList2.clone());
              }
            });
        }
      });
      return;
    }
    if (paramResultListener != null)
      paramResultListener.OnResultListener(this.appLockerList.clone());
  }

  /**
   * Returns the live list, not a copy, and each reload replaces it.
   */
  public List<String> getmLockerApps()
  {
    return this.appLockerList;
  }

  public static abstract interface ResultListener
  {
    public abstract void OnResultListener(Object paramObject);
  }
}
