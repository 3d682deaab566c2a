/*
 * Keeps the list of locked package names in an ActiveAndroid table: reads turn rows into plain
 * names, removal deletes by packageName, and an add is a delete then save on the calling thread
 * followed by an ActionStub event.
 */
package com.obvivik.cleaner.security.applock.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obvivik.cleaner.security.applock.model.event.ActionStub;
import com.obvivik.cleaner.security.applock.model.pojo.LockerApp;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LockerAppDao {

    public static List<String> getLockerAppList() {
        List<LockerApp> list = new Select().from(LockerApp.class).execute();
        List<String> resultList = new ArrayList<>();
        for (LockerApp lockerApp : list) {
            resultList.add(lockerApp.packageName);
        }
        return resultList;
    }

    public static void removeLockerApp(String packageName) {
        try {
            // Exceptions are caught and ignored, so the method returns normally either way.
            new Delete().from(LockerApp.class).where("packageName=?", packageName).execute();
        } catch (Exception e) {
        }
    }

    /**
     * Saves on the calling thread, like removeLockerApp, so calls take effect in the order made.
     */
    public static void addLockerApp(String packageName) {
        // Deleting first keeps a single row per package when the same name is added again.
        removeLockerApp(packageName);
        LockerApp app = new LockerApp();
        app.packageName = packageName;
        app.save();
        EventBus.getDefault().post(new ActionStub());
    }
}
