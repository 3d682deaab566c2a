/*
 * Decides when the badge count is set through HotDotReporter and which feature or page it leads
 * to, using last-run timestamps stored in PreferenceStore. shouldShowHotDot allows a badge at most
 * once a day, inside an afternoon-to-evening window. getHotDotFeature picks a feature id,
 * setLastHotDotInfo records it only after HotDotReporter applies a count of 1, and resetHotDotInfo
 * clears it when that feature is the one stored. getHotDotFeaturePageInfo turns the stored id back
 * into a page index, and getBackDestIntent picks a jump target from the timestamps.
 */
package com.obvivik.cleaner.security.applock.manager;

import android.content.Context;
import android.content.Intent;

import com.obvivik.cleaner.security.applock.activity.MainActivity;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.util.DateUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;

import thirdparty.badge.HotDotReporter;

public class HotDotManager
{
    public static Intent getBackDestIntent(Context context)
    {
        Intent intent = IntentUtils.createActivityStartIntent(context, MainActivity.class);
        // The first task not done today wins: no junk clean today gives target 0, otherwise no
        // security scan today gives 2, otherwise 1.
        if (!DateUtils.isToday(PreferenceStore.getLong("last_junk_clean", 0)))
        {
            intent.putExtra("jump_target", 0);
        }
        else if (!DateUtils.isToday(PreferenceStore.getLong("last_security_scan", 0)))
        {
            intent.putExtra("jump_target", 2);
        }
        else
        {
            intent.putExtra("jump_target", 1);
        }
        return intent;
    }

    public static boolean shouldShowHotDot()
    {
        // last_show_hot_dot_time is written by setLastHotDotInfo, so after a successful badge the
        // dot stays off for the rest of that day.
        if (!DateUtils.isToday(PreferenceStore.getLong("last_show_hot_dot_time", 0)))
        {
            // Both bounds are offsets from getTodayZeroTime; a time exactly at 13:00 or at 22:00
            // still passes the check below.
            long start = DateUtils.getTodayZeroTime() + 13 * 3600 * 1000; // 13:00
            long end = DateUtils.getTodayZeroTime() + 22 * 3600 * 1000; // 22:00
            if (System.currentTimeMillis() < start || System.currentTimeMillis() > end)
                return false;
            // Any one of these five tasks not done today is enough to show the dot.
            if (!DateUtils.isToday(PreferenceStore.getLong("last_junk_clean", 0)))
                return true;
            if (!DateUtils.isToday(PreferenceStore.getLong("last_boost_time", 0)))
                return true;
            if (!DateUtils.isToday(PreferenceStore.getLong("last_battery_save", 0)))
                return true;
            if (!DateUtils.isToday(PreferenceStore.getLong("last_cooler_time", 0)))
                return true;
            if (!DateUtils.isToday(PreferenceStore.getLong("last_security_scan", 0)))
                return true;
        }
        return false;
    }

    public static int getHotDotFeature()
    {
        // A full or a half junk clean today both count as cleaned.
        if (DateUtils.isToday(PreferenceStore.getLong("last_junk_clean", 0)) ||
                DateUtils.isToday(PreferenceStore.getLong("last_half_junk_clean", 0)))
        {
            // Cleaned today with no unhandled problem and no scan today gives 16; cleaned today in
            // any other case gives 0; not cleaned today gives 1.
            if (SecurityProblemDao.getUnHandleProblem().size() == 0 &&
                    !DateUtils.isToday(PreferenceStore.getLong("last_security_scan", 0)))
                return 16;
            else
                return 0;
        }
        return 1;
    }

    public static void resetHotDotInfo(int feature)
    {
        // Only the stored feature is cleared, so resetting a different feature leaves the badge in
        // place; passing 0 while 0 is stored still sets the count to 0.
        if (PreferenceStore.getInt("last_hot_dot_feature", 0) == feature)
        {
            PreferenceStore.setInt("last_hot_dot_feature", 0);
            HotDotReporter.applyCount(ApplicationEx.getInstance(), 0);
            Logger.d("hotDot", "resetHotDotInfo: " + feature);
        }
    }

    public static void setLastHotDotInfo(int feature)
    {
        // applyCount's result decides whether anything is recorded; on false the day gate and
        // feature stay as they were, so shouldShowHotDot can return true again.
        if (HotDotReporter.applyCount(ApplicationEx.getInstance(), 1))
        {
            PreferenceStore.setLong("last_show_hot_dot_time", System.currentTimeMillis());
            PreferenceStore.setInt("last_hot_dot_feature", feature);
            Logger.d("hotDot", "setLastHotDotInfo: " + feature);
        }
        else
        {
            Logger.d("hotDot", "setLastHotDotInfo failed: " + feature);
        }
    }

    public static int getHotDotFeaturePageInfo()
    {
        // Feature 1 maps to page 0, 2 to 1 and 16 to 2; any other id, including 0 after a reset,
        // falls back to default_show_page, which defaults to 1.
        int lastFeatureId = PreferenceStore.getInt("last_hot_dot_feature", 0);
        if (1 == lastFeatureId)
        {
            return 0;
        }
        else if (2 == lastFeatureId)
        {
            return 1;
        }
        else if (16 == lastFeatureId)
        {
            return 2;
        }
        else
        {
            //default
            return PreferenceStore.getInt("default_show_page", 1);
        }
    }
}
