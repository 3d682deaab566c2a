/*
 * Returns the memory-cleaner candidate list minus the apps whose cached entry in PreferenceStore
 * has the same count as now. Creating the singleton registers it as an app-close listener, and
 * that callback does nothing.
 */
package com.obvivik.cleaner.security.applock.manager;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.pojo.AppLockItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanListManager
  implements ApplicationEx.AppCloseListener
{
  private ApplicationEx app = ApplicationEx.getInstance();
  private List<AppLockItem> cleanList;
  private static volatile CleanListManager instance = null;
  public static Set<AppLockItem> ignoredApps = new HashSet();

  private CleanListManager()
  {
    this.app.addListener(this);
  }

  public static CleanListManager getInstance()
  {
    if (instance == null)
      synchronized (CleanListManager.class)
      {
        if (instance == null)
          instance = new CleanListManager();
      }
    return instance;
  }

  public List<AppLockItem> getCleanList()
  {
    this.cleanList = MemoryCleaner.getInstance().getCanCleanList(true, true);
    // Walks the list backwards so removing an item doesn't shift the indexes still to be visited.
    // For example, a cached count of 3 and a current count of 3 removes the item, while a current
    // count of 4 keeps it.
    for (int i = -1 + this.cleanList.size(); i >= 0; i--)
    {
      AppLockItem item = (AppLockItem)this.cleanList.get(i);
      if ((!PreferenceStore.cachedItems.containsKey(item.packageName)) || (((AppLockItem)PreferenceStore.cachedItems.get(item.packageName)).count != item.count))
        continue;
      this.cleanList.remove(item);
    }
    return this.cleanList;
  }

  @Override
  public void onAppClose()
  {
  }
}
