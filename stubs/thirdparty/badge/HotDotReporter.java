// Stand-in for the launcher icon badge library (not served here). No launcher badge API is reachable in this
// runtime: the count is recorded in the app's preferences (file "launcher_badge", key "badge_count").
package thirdparty.badge;

import android.content.Context;

public final class HotDotReporter {
    public static final String PREFS_NAME = "launcher_badge";
    public static final String KEY_COUNT = "badge_count";

    private HotDotReporter() {
    }

    public static boolean applyCount(Context context, int count) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_COUNT, count).commit();
    }
}
