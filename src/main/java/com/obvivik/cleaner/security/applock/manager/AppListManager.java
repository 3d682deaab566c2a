/*
 * Builds two cached app lists on a background worker and hands copies of them to a ResultListener.
 * getShouldBoostAppList reuses the memory-cleaner list for up to thirty minutes, unless a reload
 * is forced or the list is empty, and refreshes it while holding a lock on that list.
 * getShouldAppLockerList scans the installed packages and keeps the launchable, not-yet-locked
 * ones that appear in the preset recommended set. Listeners get clones, so later refreshes don't
 * change what they hold. Refreshed results arrive on the UI thread, while cached results are
 * delivered on the calling thread.
 */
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
  /**
   * Lazy singleton with double-checked locking; the field is volatile so another thread never sees
   * a half-built instance.
   */
  private static volatile AppListManager instance = null;
  private long lastLoadTime;
  /**
   * Each reload replaces this list as a whole rather than editing it, and volatile makes the new
   * list visible to readers on other threads.
   */
  private volatile ArrayList<String> appLockerList = new ArrayList();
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

  public void getShouldBoostAppList(boolean forceReload, final ResultListener listener)
  {
    // 1800000 ms is 30 minutes, so a non-empty list loaded less than 30 minutes ago is reused
    // unless forceReload is set.
    if ((!forceReload) && (this.boostAppList.size() != 0) && (System.currentTimeMillis() - this.lastLoadTime <= 1800000L))
    {
      if (listener != null)
        synchronized (this.boostAppList)
        {
          listener.OnResultListener(this.boostAppList.clone());
        }
    }
    else
    {
      TaskScheduler.run(new Runnable()
      {
        public void run()
        {
          // The list is fetched outside the lock so the slow scan doesn't block threads reading
          // the cached list.
          ArrayList cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
          synchronized (AppListManager.this.boostAppList)
          {
            AppListManager.this.boostAppList.clear();
            AppListManager.this.boostAppList.addAll(cleanList);
            AppListManager.this.lastLoadTime = System.currentTimeMillis();
            // The clone is taken while the lock is still held, so the listener later gets a stable
            // snapshot even if another refresh clears the list first.
            final Object listCopy = AppListManager.this.boostAppList.clone();
            if (listener != null)
              TaskScheduler.runOnUiThread(new Runnable()
              {
                public void run()
                {
                  listener.OnResultListener(listCopy);
                }
              });
            return;
          }
        }
      });
    }
  }

  /**
   * With reload false this only hands back a copy of the list built by an earlier reload, or an
   * empty list before the first reload.
   */
  public void getShouldAppLockerList(boolean reload, final ResultListener listener)
  {
    if (reload)
    {
      TaskScheduler.run(new Runnable()
      {
        public void run()
        {
          final ArrayList<String> lockerApps = new ArrayList();
          ArrayList recommendedApps = new ArrayList();
          HashSet seenPackages = new HashSet();
          List packageInfos = AppInfoManager.getInstance().getPackageInfoList(false);
          List lockedApps = LockerAppDao.getLockerAppList();
          for (int i = 0; i < packageInfos.size(); i++)
          {
            PackageInfo packageInfo = (PackageInfo)packageInfos.get(i);
            String packageName = packageInfo.packageName;
            // Keeps only packages that have a launcher entry, leaving out this app, apps that are
            // already locked, four system packages and packages already seen.
            if ((AppListManager.this.context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) != null) && (!packageInfo.packageName.equals(AppListManager.this.context.getPackageName())) && (!lockedApps.contains(packageName)) && (!packageName.equals("com.android.systemui")) && (!packageName.equals("com.android.dialer")) && (!packageName.equals("com.android.settings")) && (!packageName.equals("com.android.packageinstaller")) && (!seenPackages.contains(packageName)))
            {
              // seenPackages grows for every package that passes the filter, but only packages in
              // the preset set reach the result.
              if (PresetAppList.recommendedLockApps.contains(packageName))
                recommendedApps.add(packageName);
              seenPackages.add(packageName);
            }
          }
          lockerApps.addAll(recommendedApps);
          // The list is published before the listener runs, so getmLockerApps already returns the
          // new list when the callback fires.
          AppListManager.this.appLockerList = lockerApps;
          if (listener != null)
            TaskScheduler.runOnUiThread(new Runnable()
            {
              public void run()
              {
                listener.OnResultListener(lockerApps.clone());
              }
            });
        }
      });
      return;
    }
    if (listener != null)
      listener.OnResultListener(this.appLockerList.clone());
  }

  /**
   * Returns the live list, not a copy; reloads replace it rather than change it.
   */
  public List<String> getmLockerApps()
  {
    return this.appLockerList;
  }

  public static abstract interface ResultListener
  {
    /**
     * For the boost list, result is a cloned ArrayList of AppLockItem; for the locker list, it is
     * a cloned ArrayList of package names.
     */
    public abstract void OnResultListener(Object result);
  }
}
