package com.obvivik.cleaner.security.applock.manager;

import android.content.pm.PackageInfo;

import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.ProcessItemGroup;
import com.scan.engine.core.PackageScanner;
import com.scan.engine.model.PopulatedPkgInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Upload state is kept in static fields, which UploadCallback and LoadAppInfoTask in this package
 * read and write.
 */
public class UploadScanResultManager {
    private static UploadScanResultManager instance = null;

    private static int uploadCount = 0;
    static PackageScanner httpClient;
    static List<PackageInfo> packageInfos = new ArrayList<>();
    static List<PopulatedPkgInfo> populatedInfos = new ArrayList<>();

    private static boolean uploading = false;
    /**
     * Starts as the four-letter string "null", not a null reference. UploadCallback sets it to
     * today's date after a successful upload.
     */
    static String lastUploadDay = "null";
    private static ArrayList<JSONObject> pendingJson = new ArrayList<>();
    private static List<String> pendingNames = new ArrayList<>();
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
        // Registered once, when the singleton is built, and never unregistered here.
        EventBus.getDefault().register(this);
    }
    
    public void onEventMainThread(ProcessItemGroup group) {
    }

    @SuppressWarnings({"unused"})
    private static void clearUploadState() {
    }

    public static void initAndUpLoad() {}

    static void startUpload() {
    }

    /**
     * Always returns true; UploadCallback does not use the result.
     */
    static boolean checkResponse(String res) {
        return true;
    }

    private static void loadPackages() {

    }
}
