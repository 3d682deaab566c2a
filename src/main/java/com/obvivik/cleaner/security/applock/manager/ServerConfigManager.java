/*
 * Holds server-controlled feature switches and keeps them in step with a JSON configuration cached
 * through ServerConfigDao. On first use the constructor sets defaults, then applies the cached
 * configuration or asks the server if none is cached; tryRefreshServerConfig asks again later.
 * Requests are throttled by updateInterval from the last successful fetch and run on a
 * TaskScheduler thread. On success the response is applied, timestamped and stored as the single
 * cached entry. Flags are atomic and the language list has its own lock, because applyConfig can
 * run on that background thread while getters run elsewhere.
 */
package com.obvivik.cleaner.security.applock.manager;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.dao.ServerConfigDao;
import com.obvivik.cleaner.security.applock.model.event.ProcessScanStub;
import com.obvivik.cleaner.security.applock.model.pojo.ServerConfigInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.JsonUtils;
import com.obvivik.cleaner.security.applock.util.ServerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class ServerConfigManager {

    private static volatile ServerConfigManager instance = null;

    /**
     * Milliseconds between server requests; 2 hours until a configuration sets update_interval.
     */
    private long updateInterval = 2 * 3600 * 1000;

    private AtomicBoolean googleRateEnabled;
    private AtomicBoolean chargingRefreshEnabled;
    private AtomicBoolean splashAdEnabled;
    private AtomicBoolean featureCardAdEnabled;
    private AtomicBoolean mainCleanAdEnabled;
    private AtomicBoolean mainBoostAdEnabled;
    private AtomicBoolean mainSecurityAdEnabled;
    private ArrayList<String> googleRateLanguages;

    private ServerConfigManager() {
        googleRateEnabled = new AtomicBoolean(true);
        chargingRefreshEnabled = new AtomicBoolean(false);
        splashAdEnabled = new AtomicBoolean(true);
        featureCardAdEnabled = new AtomicBoolean(true);
        mainCleanAdEnabled = new AtomicBoolean(true);
        mainBoostAdEnabled = new AtomicBoolean(true);
        mainSecurityAdEnabled = new AtomicBoolean(true);
        googleRateLanguages = new ArrayList<>();
        loadLocalConfig();
    }

    public static ServerConfigManager getInstance() {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null)
                    instance = new ServerConfigManager();
            }
        }
        return instance;
    }

    /**
     * Returns a copy taken under the list's lock, so callers can keep reading it while applyConfig
     * replaces the contents.
     */
    public List<String> getGoogleRateLanguageList() {
        synchronized (googleRateLanguages) {
            return (List<String>) googleRateLanguages.clone();
        }
    }

    public boolean isGoogleRateEnable() {
        return googleRateEnabled.get();
    }

    public boolean isFeatureCardAdEnable() {
        return featureCardAdEnabled.get();
    }

    public boolean isSplashAdEnable() {
        return splashAdEnabled.get();
    }

    public boolean isMainCleanAdEnable() {
        return mainCleanAdEnabled.get();
    }

    public boolean isMainBoostAdEnable() {
        return mainBoostAdEnabled.get();
    }

    public boolean isMainSecurityAdEnable() {
        return mainSecurityAdEnabled.get();
    }

    public void tryRefreshServerConfig() {
        requestServerConfig();
    }

    private void loadLocalConfig() {
        List<ServerConfigInfo> list = ServerConfigDao.getConfiguration();
        // A cached configuration is applied without contacting the server; only a missing or empty
        // cache triggers a request here.
        if (list == null || list.size() == 0) {
            requestServerConfig();
        } else {
            applyConfig(list.get(0).dataJson);
        }
    }

    private void requestServerConfig() {
        long now = System.currentTimeMillis();
        long lastUpdateTime = PreferenceStore.getLong("config_update_last_time", 0);
        // config_update_last_time is written only after a successful response, so a failed request
        // is retried on the next call; with the last update at 10:00 and a 2-hour interval, calls
        // before 12:00 do nothing.
        if (now - lastUpdateTime >= updateInterval) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    ServerConfig.sendUpdateRequestPost(new ServerConfig.ConfigCallback() {
                        @Override
                        public void onDataUpdated(boolean failed, String res) {
                            if (failed) {
                                Logger.d("ServerConfigManager", "getConfigFromServer fail");
                            } else {
                                Logger.d("ServerConfigManager", "getConfigFromServer Suc");
                                // applyConfig catches its own JSON errors, so the timestamp and
                                // cache below are updated even when the response does not parse.
                                applyConfig(res);
                                PreferenceStore.setLong("config_update_last_time", System.currentTimeMillis());
                                // Removing before saving keeps a single cached entry, which
                                // loadLocalConfig reads as list.get(0).
                                ServerConfigDao.removeConfigurationInfo();
                                ServerConfigDao.saveConfiguration(res);
                            }
                        }
                    });
                }
            });
        }
    }

    private void applyConfig(String res) {
        try {
            JSONObject json = new JSONObject(res);
            // A response that is not an object or lacks data throws here and keeps every current
            // value; a later failure keeps the values already set above it.
            JSONObject data = json.getJSONObject("data");
            JSONObject grateObj = JsonUtils.getJSONObject(data, "google_play_rate", null);
            if (grateObj != null) {
                // The language list is replaced only when the rate object is present; if that
                // object has no lang array, the list ends up empty.
                JSONArray jsonArray = JsonUtils.getJSONArray(grateObj, "lang", null);
                synchronized (googleRateLanguages) {
                    googleRateLanguages.clear();
                    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                        googleRateLanguages.add(jsonArray.getString(i));
                    }
                }
                // enable defaults to 1, so an object without it keeps this flag on; any value
                // other than 1 turns it off.
                googleRateEnabled.set(JsonUtils.getInt(grateObj, "enable", 1) == 1);
            }
            // The value is in hours, and 0 or negative values are ignored. The long cast comes
            // before the multiplication so large values do not overflow int: 600 hours is
            // 2,160,000,000 ms, above 2,147,483,647.
            int interval = JsonUtils.getInt(data, "update_interval", 2);
            if (interval > 0) {
                updateInterval = (long) interval * 3600 * 1000;
            }
            // Each switch is on only when its value is exactly 1; this one defaults to 0 and the
            // others below default to 1.
            chargingRefreshEnabled.set(JsonUtils.getInt(data, "charging_page_screen_on_refresh", 0) == 1);
            splashAdEnabled.set(JsonUtils.getInt(data, "splash_page_advertisement", 1) == 1);
            featureCardAdEnabled.set(JsonUtils.getInt(data, "feature_card_ad", 1) == 1);
            mainCleanAdEnabled.set(JsonUtils.getInt(data, "main_clean_ad", 1) == 1);
            mainBoostAdEnabled.set(JsonUtils.getInt(data, "main_boost_ad", 1) == 1);
            mainSecurityAdEnabled.set(JsonUtils.getInt(data, "main_security_ad", 1) == 1);
            // Posted only after every value has been applied without a JSON error.
            EventBus.getDefault().post(new ProcessScanStub());
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

}
