/*
 * Keeps a table of app hash strings: a read returns every stored hash, removal deletes matching
 * rows on the calling thread, and an add queues a delete then save as one task on TaskScheduler.
 */
package com.obvivik.cleaner.security.applock.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.pojo.RiskAppHashUploaded;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class RiskAppHashDao {

    public static List<String> getRiskAppHashcodeUploadedList() {
        List<RiskAppHashUploaded> list = new Select().from(RiskAppHashUploaded.class).execute();
        List<String> resultList = new ArrayList<>();
        for (RiskAppHashUploaded appHashcode : list) {
            resultList.add(appHashcode.appHashcode);
            // Each hash is also logged under the RiskAppHashcodeUploadedDAO tag as it is
            // collected.
            Logger.i("RiskAppHashcodeUploadedDAO", appHashcode.appHashcode);
        }
        return resultList;
    }

    public static void removeAppHashcode(String appHashcode) {
        try {
            new Delete().from(RiskAppHashUploaded.class).where("appHashcode=?", appHashcode).execute();
        } catch (Exception e) {
        }
    }

    public static void addLoadedApp(final String appHashcode) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Removing the same hash first, inside the same task, keeps one row per hash on
                // repeated adds.
                removeAppHashcode(appHashcode);
                RiskAppHashUploaded app = new RiskAppHashUploaded();
                app.appHashcode = appHashcode;
                app.save();
            }
        });
    }
}
