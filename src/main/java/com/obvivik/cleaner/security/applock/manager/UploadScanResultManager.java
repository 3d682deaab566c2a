/*
 * Uploads hash and certificate data of scanned packages to the server, at most once per day with a
 * successful upload. Data arrives two ways: a ProcessItemGroup event, received once the instance
 * exists and is registered with EventBus, hands over scan results and their scanner; initAndUpLoad
 * builds a scanner if needed and runs LoadAppInfoTask to read packages itself. Both paths fill the
 * static populatedInfos under the packageInfos lock and call startUpload. startUpload builds a
 * request from hashes not yet recorded in RiskAppHashDao and posts it with UploadCallback, which
 * records the day and the hashes on success.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.dao.RiskAppHashDao;
import com.obvivik.cleaner.security.applock.model.event.ProcessItemGroup;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.ReportParams;
import com.obvivik.cleaner.security.applock.util.ServerConfig;
import com.scan.engine.core.PackageScanner;
import com.scan.engine.model.PopulatedPkgInfo;
import com.scan.engine.model.Region;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

public class UploadScanResultManager {
    /**
     * Path of the scan-result upload below the server base URL.
     */
    public static final String UPLOAD_PATH = "scan/upload";

    private static volatile UploadScanResultManager instance = null;

    /**
     * Counts requests posted in this process; it appears only in the log line.
     */
    private static int uploadCount = 0;
    static PackageScanner httpClient;
    static List<PackageInfo> packageInfos = new ArrayList<>();
    static List<PopulatedPkgInfo> populatedInfos = new ArrayList<>();

    /**
     * Guarded by the class lock, it stops two startUpload calls from building requests at the same
     * time.
     */
    private static boolean uploading = false;
    /**
     * Date string of the last successful upload, read from preferences in the constructor and
     * written by UploadCallback.
     */
    static String lastUploadDay = "null";
    private static ArrayList<JSONObject> pendingJson = new ArrayList<>();
    private static List<String> pendingNames = new ArrayList<>();
    /**
     * Hashes of the request posted last, for UploadCallback to record on success.
     */
    static List<String> loadedAppNames = new ArrayList<>();

    public static UploadScanResultManager getInstance() {
        Logger.i("UploadScanResultManager", "getInstance.");
        if (instance == null) {
            synchronized (UploadScanResultManager.class) {
                if (instance == null)
                    instance = new UploadScanResultManager();
            }
        }
        return instance;
    }
    
    private UploadScanResultManager() {
        Logger.i("UploadScanResultManager", "UploadScanResultManager constructed.");
        lastUploadDay = PreferenceStore.getString("day_of_virus_upload", "null");
        EventBus.getDefault().register(this);
    }
    
    /**
     * After a virus scan: its scanner and the packages it read are taken over, and the upload
     * runs off the main thread.
     */
    public void onEventMainThread(ProcessItemGroup group) {
        // Copied on the main thread before the background task runs; a null source keeps the
        // current httpClient.
        final List<PopulatedPkgInfo> scanned = new ArrayList<>(group.items);
        if (group.source != null) {
            httpClient = group.source;
        }
        TaskScheduler.run(new Runnable() {
            @Override
            public void run() {
                synchronized (packageInfos) {
                    populatedInfos.clear();
                    populatedInfos.addAll(scanned);
                }
                startUpload();
            }
        });
    }

    private static void clearUploadState() {
        pendingJson.clear();
        pendingNames.clear();
    }

    /**
     * Reads the packages to scan itself (LoadAppInfoTask), then uploads them.
     */
    public static void initAndUpLoad() {
        // A scanner handed over by a ProcessItemGroup event is reused, and a new one is built only
        // when none exists yet.
        if (httpClient == null) {
            String deviceId = Settings.Secure.getString(ApplicationEx.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            httpClient = new PackageScanner.Builder()
                    .setContext(ApplicationEx.getInstance())
                    .setRegion(Region.INTL)
                    .setConnectionTimeout(3000)
                    .setSocketTimeout(5000)
                    .setToken("YOUR_API_TOKEN")
                    .setDeviceId(deviceId)
                    .setVerbose(1)
                    .build();
        }
        loadPackages();
    }

    /**
     * Uploads the hashes in populatedInfos that RiskAppHashDao does not hold yet, at most once a
     * day (the day of the last successful upload is lastUploadDay). UploadCallback stores the
     * result.
     */
    static void startUpload() {
        synchronized (UploadScanResultManager.class) {
            // Check and set happen together under the class lock, so when two callers race only
            // one proceeds; a matching lastUploadDay means today's upload already succeeded.
            if (uploading || DateUtils.getDateStringForToday().equals(lastUploadDay)) {
                return;
            }
            uploading = true;
        }
        try {
            clearUploadState();
            List<String> uploaded = RiskAppHashDao.getRiskAppHashcodeUploadedList();
            synchronized (packageInfos) {
                for (PopulatedPkgInfo info : populatedInfos) {
                    String hash = info.getMd5();
                    // A hash is skipped when it is null or empty, already recorded as uploaded, or
                    // already pending; apps A and B sharing one md5, plus C with a recorded md5,
                    // give a request with A only.
                    if (hash == null || hash.isEmpty() || uploaded.contains(hash) || pendingNames.contains(hash)) {
                        continue;
                    }
                    JSONObject app = new JSONObject();
                    app.put("pkg_name", info.getPackageName());
                    app.put("md5", hash);
                    app.put("cert_sha1", new JSONArray(info.getCertSha1()));
                    app.put("cert_md5", new JSONArray(info.getCertMd5()));
                    pendingJson.add(app);
                    pendingNames.add(hash);
                }
            }
            // With nothing new no request is made, and the finally block still clears uploading.
            if (pendingJson.isEmpty()) {
                Logger.d("UploadScanResultManager", "nothing new to upload.");
                return;
            }
            JSONObject params = ReportParams.getBasicParam("virus_scan_upload");
            params.put("apps", new JSONArray(pendingJson));
            // A fresh copy is assigned so that the next startUpload, which clears pendingNames,
            // does not change the list UploadCallback reads.
            loadedAppNames = new ArrayList<>(pendingNames);
            uploadCount++;
            Logger.d("UploadScanResultManager", "upload " + uploadCount + ": " + pendingJson.size() + " apps.");
            ServerConfig.postJson(UPLOAD_PATH, params, new UploadCallback());
        } catch (JSONException e) {
            Logger.error(e);
        } finally {
            // Runs on every exit from the try, including the early return and JSON errors, so
            // uploading is false once this method returns.
            synchronized (UploadScanResultManager.class) {
                uploading = false;
            }
        }
    }

    static boolean checkResponse(String res) {
        return true;
    }

    private static void loadPackages() {
        TaskScheduler.run(new LoadAppInfoTask());
    }
}
