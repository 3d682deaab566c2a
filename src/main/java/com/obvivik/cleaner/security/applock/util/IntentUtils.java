/*
 * Builds intents for starting activities, always setting the "parent_type" extra, and starts the
 * app detail screen with its extras.
 */
package com.obvivik.cleaner.security.applock.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.activity.AppDetailActivity;

public class IntentUtils {

    public static Intent createActivityStartIntent(Context c, Class cls) {
        Intent intent = new Intent(c, cls);
        intent.putExtra("parent_type", "");
        // Starting an activity from a non-Activity context, such as an application or service
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!Activity.class.isAssignableFrom(c.getClass())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent createActivityStartIntentWithFrom(Context c, Class cls, String from) {
        Intent intent = createActivityStartIntent(c, cls);
        // Overwrites the empty "parent_type" value set by createActivityStartIntent.
        intent.putExtra("parent_type", from);

        return intent;
    }

    /**
     * Always started from an Activity, so no new-task flag is added. The widget argument is stored
     * under "is_system".
     */
    public static void showAppDetailPage(Activity activity, int pageType, String pkg, boolean widget, String from) {
        Intent intent = new Intent(activity, AppDetailActivity.class);
        intent.putExtra("package_name", pkg);
        intent.putExtra("detail_type", pageType);
        intent.putExtra("is_system", widget);
        intent.putExtra("parent_type", from);
        activity.startActivity(intent);
    }

}
