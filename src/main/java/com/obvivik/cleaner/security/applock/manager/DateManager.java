/*
 * Posts a ResultStub on the EventBus when the day of the year changes, checking once an hour from
 * creation until the app closes. The last day seen is persisted, so a change that happened while
 * the app wasn't running is reported at the first check.
 */
package com.obvivik.cleaner.security.applock.manager;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.ResultStub;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.DateUtils;

import de.greenrobot.event.EventBus;

public class DateManager
  implements ApplicationEx.AppCloseListener
{
  private static volatile DateManager instance = null;
  /**
   * -100 is the default when nothing is stored; the constructor then takes today's day, so the
   * very first run posts no event.
   */
  private int lastDayInYear = PreferenceStore.getInt("last_date_check", -100);

  private Runnable dayChangeTask = new Runnable()
  {
    public void run()
    {
      int i = DateUtils.getTodayDayInYear();
      if (i != DateManager.this.lastDayInYear)
      {
        EventBus.getDefault().post(new ResultStub());
        PreferenceStore.setInt("last_date_check", i);
        DateManager.this.lastDayInYear = i;
        Logger.d("DateManager", "OnNewDayComing: " + i);
      }
    }
  };

  public static DateManager getInstance()
  {
    if (instance == null)
      synchronized (DateManager.class)
      {
        if (instance == null)
          instance = new DateManager();
      }
    return instance;
  }

  private DateManager()
  {
    if (this.lastDayInYear == -100)
      this.lastDayInYear = DateUtils.getTodayDayInYear();
    // The first check runs with no delay, then every 3600000 ms, which is one hour.
    TaskScheduler.scheduleTaskAtFixedRateIncludingTaskRunningTime(0L, 3600000L, this.dayChangeTask);
    ApplicationEx.getInstance().addListener(this);
  }

  @Override
  public void onAppClose()
  {
    // Cancels the hourly check once the app closes, so no more day-change events are posted.
    TaskScheduler.removeScheduledTask(this.dayChangeTask);
  }
}
