/*
 * Wraps the ServerConfigInfo table: a read returns all rows, a delete targets rows whose
 * primaryKey is "primary_key", and saving a JSON string is queued on TaskScheduler.
 */
package com.obvivik.cleaner.security.applock.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obvivik.cleaner.security.applock.model.pojo.ServerConfigInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.List;

public class ServerConfigDao {

    public static List<ServerConfigInfo> getConfiguration(){
        return new Select().from(ServerConfigInfo.class).execute();
    }

    public static void removeConfigurationInfo(){
        try {
            new Delete().from(ServerConfigInfo.class).where("primaryKey=?", "primary_key").execute();
        } catch (Exception e) {
        }
    }

    public static void saveConfiguration(final String dataJson){
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Only dataJson is set, and no earlier row is deleted first.
                ServerConfigInfo info = new ServerConfigInfo();
                info.dataJson = dataJson;
                info.save();
            }
        });
    }
}
