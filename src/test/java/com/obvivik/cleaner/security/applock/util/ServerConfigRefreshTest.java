/*
 * Robolectric tests, run under StandInTestApp, of ServerConfigManager.tryRefreshServerConfig. The
 * refresh fetches the config from StandInTestApp.server(), applies its main_boost_ad switch and
 * stores a copy through ServerConfigDao. Each test serves the opposite of the app's current
 * switch, so applying the config is observable. The test keeps asking for a refresh until the new
 * value is in and ServerConfig.loading is false. The second test serves a google_play_rate with no
 * languages, and restores the original config in finally.
 */
package com.obvivik.cleaner.security.applock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.ServerConfigManager;
import com.obvivik.cleaner.security.applock.model.dao.ServerConfigDao;
import com.obvivik.cleaner.security.applock.model.pojo.ServerConfigInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.AppStandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInTestApp.class)
public class ServerConfigRefreshTest {

    @Test
    public void refreshAppliesAndStoresTheServedSwitch() throws Exception {
        AppStandInServer server = StandInTestApp.server();
        final ServerConfigManager manager = ServerConfigManager.getInstance();
        // Serve the opposite of what the app has now.
        final boolean served = !manager.isMainBoostAdEnable();
        // Reparsing the JSON makes a copy, so the put calls edit that copy rather than the object
        // getConfig returned.
        JSONObject config = new JSONObject(server.getConfig().toString());
        config.put("main_boost_ad", served ? 1 : 0);
        server.setConfig(config);

        // The app's own start may have a refresh in flight (the loading flag drops a second one):
        // ask again until the served config is in.
        StandInTestApp.await("the served config applied", 10000, () -> {
            // A refresh is requested only while the value is stale and no load is running. Each
            // try starts from a zeroed config_update_last_time, which is nonzero again afterwards
            // (asserted below).
            if (manager.isMainBoostAdEnable() != served && !ServerConfig.loading.get()) {
                PreferenceStore.setLong("config_update_last_time", 0L);
                manager.tryRefreshServerConfig();
            }
            // Requiring loading to be false as well means the request log and the timestamp read
            // below belong to a finished refresh.
            return manager.isMainBoostAdEnable() == served && !ServerConfig.loading.get();
        });

        AppStandInServer.Request request = last(server.requests(AppStandInServer.CONFIG_PATH));
        // The body of the newest request to CONFIG_PATH must be JSON whose type is
        // "update_controller".
        assertEquals("update_controller", request.json().getString("type"));
        assertFalse(0 == PreferenceStore.getLong("config_update_last_time", 0));
        // The copy is saved off the calling thread.
        StandInTestApp.await("the served config stored", 5000, () -> storedSwitch() == (served ? 1 : 0));
    }

    @Test
    public void configWithoutRateLanguagesIsStillApplied() throws Exception {
        AppStandInServer server = StandInTestApp.server();
        JSONObject original = server.getConfig();
        final ServerConfigManager manager = ServerConfigManager.getInstance();
        final boolean served = !manager.isMainBoostAdEnable();
        JSONObject config = new JSONObject(original.toString());
        // google_play_rate carries only enable, with no language list. The switch must still
        // apply, and the language list must come back empty.
        config.put("google_play_rate", new JSONObject().put("enable", 1));
        config.put("main_boost_ad", served ? 1 : 0);
        server.setConfig(config);
        try {
            StandInTestApp.await("the served config applied", 10000, () -> {
                if (manager.isMainBoostAdEnable() != served && !ServerConfig.loading.get()) {
                    PreferenceStore.setLong("config_update_last_time", 0L);
                    manager.tryRefreshServerConfig();
                }
                return manager.isMainBoostAdEnable() == served && !ServerConfig.loading.get();
            });
            assertTrue(manager.getGoogleRateLanguageList().isEmpty());
        } finally {
            // Restored in finally, so later tests are served the usual config even if this one
            // fails.
            server.setConfig(original);
        }
    }

    /** main_boost_ad of the newest stored config, or -1. */
    private static int storedSwitch() {
        // Reads data.main_boost_ad from the dataJson of the last stored row. A parse failure gives
        // -1, like an empty table, so the poll keeps waiting.
        List<ServerConfigInfo> stored = ServerConfigDao.getConfiguration();
        if (stored.isEmpty()) {
            return -1;
        }
        try {
            return new JSONObject(stored.get(stored.size() - 1).dataJson).getJSONObject("data").getInt("main_boost_ad");
        } catch (Exception e) {
            return -1;
        }
    }

    private static AppStandInServer.Request last(List<AppStandInServer.Request> requests) {
        // Throws IndexOutOfBoundsException when no request was recorded.
        return requests.get(requests.size() - 1);
    }
}
