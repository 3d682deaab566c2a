/*
 * Checks and requests the usage-stats access that foreground-app lookups depend on.
 * requestStatAccessPermission first calls the check in strict mode and opens the system usage
 * access settings only when it fails.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.util.ToastUtils;

public class PermissionUtils {


    @TargetApi(19)
    public static boolean isStatAccessPermissionAllow(Context context,boolean checkTop) {
        boolean isAllow = false;
        try {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                isAllow = (mode == AppOpsManager.MODE_ALLOWED);

              if(isAllow&&checkTop){
                  if(StringUtils.isEmpty(ForegroundAppMonitor.getTopActivityWithoutCheckPermission(context)))
                        isAllow=false;
              }
            } catch (Exception e) {
                Logger.error(e);
            }
        } catch (Throwable t) {
            // errors are swallowed and the result computed so far is returned
        }
        return isAllow;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean requestStatAccessPermission(Activity context) {
        // Returns true both when access is already granted and when the settings screen opened
        // (request code 4096), so true does not mean granted; false means only that the settings
        // activity could not start.
        if (!isStatAccessPermissionAllow(context, true)) {
            try {
                context.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS),4096);
            } catch (Exception e) {
                ToastUtils.showToast(R.string.system_activity_404_tips,Toast.LENGTH_LONG);
                return false;
            }
            return true;

        }
        return true;
    }

}
