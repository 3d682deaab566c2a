/*
 * Stores Wi-Fi BSSID and SSID pairs: an add queues a delete then save on TaskScheduler and then
 * notifies SecurityCheckManager, while removal runs on the calling thread.
 */
package com.obvivik.cleaner.security.applock.model.dao;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.obvivik.cleaner.security.applock.manager.SecurityCheckManager;
import com.obvivik.cleaner.security.applock.model.pojo.WifiInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import java.util.List;

public class WifiDao {

    public static List<WifiInfo> getCheckedWifiList() {
        return new Select().from(WifiInfo.class).execute();
    }

    public static void addCheckedWifiInfo(final String bssid, final String ssid) {
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                // Deleting by BSSID first makes a re-add replace the old SSID instead of adding a
                // row.
                removeCheckedWifiInfo(bssid);
                WifiInfo info = new WifiInfo();
                info.bssid = bssid;
                info.ssid = ssid;
                info.save();
                // Called only after the save, so a reader of getCheckedWifiList sees the new row.
                SecurityCheckManager.getInstance().notifyWifiInfoChanged();
            }
        });
    }

    public static void removeCheckedWifiInfo(String bssid) {
        try {
            new Delete().from(WifiInfo.class).where("bssid=?", bssid).execute();
        } catch (Exception e) {
        }
    }
}
