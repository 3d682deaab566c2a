// Stand-in for the junk scan and clean library (not served here): deletes one scanned item on a
// worker thread - the contents of an app's cache folders, an APK file, a residual or ad folder -
// or, for the memory section, stops the selected running apps' background processes. Whitelisted
// packages are left alone. The listener is told on the main thread.
package com.garbage.api;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JunkCleanManager {
    private static JunkCleanManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "junk-clean");
        thread.setDaemon(true);
        return thread;
    });

    private JunkCleanManager(Context context) {
        this.context = context;
    }

    public static synchronized JunkCleanManager getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new JunkCleanManager(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Cleans item; with removeFromCache the item also leaves the scan manager's kept result.
     */
    public void doJunkClean(final ItemNode<JunkListModel> item, final int scanVersion,
                            final boolean removeFromCache, final JunkCleanListener listener) {
        worker.execute(() -> {
            JunkListModel model = item.getContent();
            JunkCleanApi api = JunkCleanApi.getInstance(context);
            if (model.mJunkType == JunkListModel.TYPE_MEMORY) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (model.memoryJunkList != null && am != null) {
                    for (JunkRunningAppInfo info : model.memoryJunkList) {
                        if (info.hasSelect && !api.isWhiteListed(info.packageName)) {
                            am.killBackgroundProcesses(info.packageName);
                            mainHandler.post(() -> listener.onJunkDeletePath(scanVersion, info.packageName));
                        }
                    }
                }
            } else if (!api.isWhiteListed(model.packageName)) {
                for (String path : model.paths) {
                    File file = new File(path);
                    if (model.mJunkType == JunkListModel.TYPE_CACHE) {
                        deleteContents(file);
                    } else {
                        delete(file);
                    }
                    mainHandler.post(() -> listener.onJunkDeletePath(scanVersion, path));
                }
            }
            if (removeFromCache) {
                JunkScanManager.getInstance(context).removeItem(item);
            }
            mainHandler.post(() -> listener.onJunkCleanItemEnd(scanVersion));
        });
    }

    private static void deleteContents(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            deleteContents(file);
        }
        file.delete();
    }
}
