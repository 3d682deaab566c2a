package com.obvivik.cleaner.security.applock.model.dao;

import com.activeandroid.query.Select;
import com.obvivik.cleaner.security.applock.model.event.RequestStub;
import com.obvivik.cleaner.security.applock.model.pojo.IllegalAccessInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.List;

import de.greenrobot.event.EventBus;

public class IllegalAccessDao {

    /**
     * Returns every stored record, read on the calling thread.
     */
    public static List<IllegalAccessInfo> getIllegalAccessInfoList() {
        List<IllegalAccessInfo> resultList = new Select().from(IllegalAccessInfo.class).execute();
        return resultList;
    }

    public static void addIllegalAccessInfo(final String packageName) {
        // The insert is queued on TaskScheduler, so the record may not be saved when this returns;
        // RequestStub tells the listeners once it is. The timestamp is taken when the task runs.
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                IllegalAccessInfo info = new IllegalAccessInfo();
                info.packageName = packageName;
                info.timeStamp = System.currentTimeMillis();
                info.save();
                EventBus.getDefault().post(new RequestStub());
            }
        });
    }
}
