/*
 * Checks whether each of three app services is running in the app's main process and starts it,
 * with optional string extras, if not. The serviceNames table maps types 1 to 3 to class names for
 * the running check, and the switch in startServiceIfNeed maps the same types to the classes to
 * start, so the two must change together. startAllServiceIfNeed walks the table and starts every
 * missing service without extras.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.obvivik.cleaner.security.applock.service.ForegroundToolBarService;
import com.obvivik.cleaner.security.applock.service.LionWorkService;

import java.util.List;
import java.util.Map;

import thirdparty.daemon.RemoteService;

public class ServiceStarter {

    private static SparseArray<String> serviceNames = new SparseArray<String>(){
        {
            put(1, LionWorkService.class.getName());
            put(2, ForegroundToolBarService.class.getName());
            put(3, RemoteService.class.getName());
        }
    };

    public static void startAllServiceIfNeed(Context ctx) {
        for (int i = 0; i < serviceNames.size(); i++) {
            int serviceType = serviceNames.keyAt(i);
            startServiceIfNeed(ctx, serviceType, null);
        }
    }

    public static boolean startServiceIfNeed(Context context, int serviceType, Map<String, String> extras) {
        return startServiceIfNeed(context, serviceType, extras, true);
    }

    /**
     * Returns whether the service was already running, not whether it was started: false means it
     * was missing and, if startIfNeed is set and the type is known, a start was requested.
     */
    public static boolean startServiceIfNeed(Context context, int serviceType, Map<String, String> extras, boolean startIfNeed) {
        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE);
        // An unknown type maps to an empty name that matches no service, so the method returns
        // false and, with no matching switch case, starts nothing.
        String serviceName = serviceNames.get(serviceType, "");

        boolean serviceRunning = false;

        for(ActivityManager.RunningServiceInfo info:serviceList){

            // The process must equal the package name, so a copy running in a separately named
            // process is not counted.
            if(info.process.equals(context.getPackageName())
                    && info.service.getClassName().equals(serviceName)){
                serviceRunning = true;
                break;
            }
        }

        if (!serviceRunning && startIfNeed) {
            Intent serviceIntent = null;
            switch (serviceType) {
                case 1:
                    serviceIntent = new Intent(context, LionWorkService.class);
                    break;
                case 2:
                    serviceIntent = new Intent(context, ForegroundToolBarService.class);
                    break;
                case 3:
                    serviceIntent = new Intent(context, RemoteService.class);
                    break;
            }

            if (serviceIntent != null) {
                if (extras != null) {
                    for (Map.Entry<String, String> entry : extras.entrySet()) {
                        // Extras are sent only with a new start; for an already running service
                        // nothing is sent, so its extras are not delivered.
                        serviceIntent.putExtra(entry.getKey(), entry.getValue());
                    }
                }

                context.startService(serviceIntent);
            }
        }

        return serviceRunning;
    }
}
