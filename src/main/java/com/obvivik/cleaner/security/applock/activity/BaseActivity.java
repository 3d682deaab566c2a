/*
 * Base class for the app's activities that, while being created, applies the user's saved
 * language, records the theme's background color and starts analytics, and while being destroyed
 * closes the analytics session. The "parent_type" intent extra ties several members together: a
 * delayed task logs it as an event about a second after creation, onDestroy ends the timed event
 * under that key, and callerTypeEquals compares against it. Subclasses also get typed view lookup,
 * click binding and title setup, which all assume the layout has already been set.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.log.DebugUtils;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.log.TelemetryReporter;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.StringUtils;

import java.util.Locale;

public class BaseActivity extends Activity {
    /**
     * Read when the activity object is constructed; Android creates the Application and runs its
     * onCreate before any activity in the process, so the instance is already set.
     */
    ApplicationEx app = ApplicationEx.getInstance();
    /**
     * Volatile so the delayed logging task sees the flag that onDestroy sets, whichever thread
     * that task runs on.
     */
    private volatile boolean mDestroyed;

    /**
     * Maps the stored "lion_language" code to a Locale and applies it; a code that matches no
     * branch leaves the current configuration as it is.
     */
    private void applySavedLocale() {
        try {
            String localeStringId =
                    PreferenceStore.getString("lion_language", "DEFAULT");
            // DEFAULT keeps only the language of the device locale, so a device set to en_US gets
            // Locale("en") with no country.
            if (localeStringId.equals("DEFAULT")) {
                Locale locale = new Locale(Locale.getDefault().getLanguage());
                setLocale(locale);
            } else if (localeStringId.equals("en")) {//English
                Locale locale = new Locale("en");
                setLocale(locale);
            } else if (localeStringId.equals("zh")) {//Chinese
                Locale locale = new Locale("zh");
                setLocale(locale);
            } else if (localeStringId.equals("ar")) {//Arabic
                Locale locale = new Locale("ar");
                setLocale(locale);
            } else if (localeStringId.equals("de")) {//German
                Locale locale = new Locale("de");
                setLocale(locale);
            } else if (localeStringId.equals("es")) {//Spanish
                Locale locale = new Locale("es");
                setLocale(locale);
            } else if (localeStringId.equals("fr")) {//French
                Locale locale = new Locale("fr");
                setLocale(locale);
            } else if (localeStringId.equals("hi")) {//Hindi
                Locale locale = new Locale("hi");
                setLocale(locale);
            } else if (localeStringId.equals("in")) {//Indonesian
                Locale locale = new Locale("in");
                setLocale(locale);
            } else if (localeStringId.equals("it")) {//Italian
                Locale locale = new Locale("it");
                setLocale(locale);
            } else if (localeStringId.equals("ja")) {//Japanese
                Locale locale = new Locale("ja");
                setLocale(locale);
            } else if (localeStringId.equals("ko")) {//Korean
                Locale locale = new Locale("ko");
                setLocale(locale);
            } else if (localeStringId.equals("pt")) {//Portuguese
                Locale locale = new Locale("pt");
                setLocale(locale);
            } else if (localeStringId.equals("ru")) {//Russian
                Locale locale = new Locale("ru");
                setLocale(locale);
            } else if (localeStringId.equals("th")) {//Thai
                Locale locale = new Locale("th");
                setLocale(locale);
            } else if (localeStringId.equals("tr")) {//Turkish
                Locale locale = new Locale("tr");
                setLocale(locale);
            } else if (localeStringId.equals("vi")) {//Vietnamese
                Locale locale = new Locale("vi");
                setLocale(locale);
            }
        } catch (Exception e) {
            // A failure while reading the preference or updating resources is only logged, and the
            // activity keeps whatever locale it already had.
            com.obvivik.cleaner.security.applock.log.Logger.error(e);
        }
    }

    /**
     * Writes the locale into the Resources configuration through the deprecated field and
     * updateConfiguration; because this runs inside onCreate, a subclass that calls super.onCreate
     * before inflating its layout gets strings in the chosen language.
     */
    @SuppressWarnings("deprecation")
    private void setLocale(Locale locale) {
        Configuration config = getResources().getConfiguration();
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    /**
     * Takes a View so a layout can name it in an onClick attribute; it behaves exactly like the
     * back button.
     */
    public void doBack(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the theme's background attribute, following references, and stores the result
        // under "color" for other code to read.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.background, tv, true);
        PreferenceStore.setInt("color", tv.data);

        Analytics.onStartSession(this);
        applySavedLocale();
        // Logging is delayed by 1000 ms and skipped when the activity is destroyed or finishing by
        // then, so screens closed almost at once are not counted.
        TaskScheduler.schedule(1000L, new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && !isFinishing()) {
                    logActivity();
                }
            }
        });
        TelemetryReporter.reportActivity();
        TelemetryReporter.reportRetention();

        // The memory_detect lines written here, in onDestroy and in finalize carry the class name,
        // so the log shows when each screen is created, destroyed and collected.
        Logger.d("memory_detect", getClass().getName() + "-" + DebugUtils._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Ends the timed event keyed by the same "parent_type" extra that logActivity logs; with
        // no extra, nothing is ended.
        String parentType = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(parentType)) {
            Analytics.endTimedEvent(parentType);
        }
        Analytics.onEndSession(this);
        Logger.d("memory_detect", getClass().getName() + "-" + DebugUtils._FUNC_());
    }

    /**
     * Runs only when the garbage collector reclaims the object, and only adds the memory_detect
     * trace.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.d("memory_detect", getClass().getName() + "-" + DebugUtils._FUNC_());
    }


    /**
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
     * caller assigns the result; a missing id gives null.
     */
    protected <T extends View> T findViewById(Class<T> viewClass, int viewId) {
        View view = findViewById(viewId);
        if (view == null) {
            return null;
        }
        return (T) view;
    }

    /**
     * The id must exist in the current layout, or the lookup returns null and setOnClickListener
     * throws NullPointerException.
     */
    public final void bindClick(int resourceId, View.OnClickListener clickListener) {
        findViewById(resourceId).setOnClickListener(clickListener);
    }

    public final void bindClicks(int[] resourceIds, View.OnClickListener clickListener) {
        for (int viewId : resourceIds) {
            bindClick(viewId, clickListener);
        }
    }


    protected void logActivity() {
        String parentType = getIntent().getStringExtra("parent_type");
        if (!StringUtils.isEmpty(parentType)) {
            Analytics.logEvent(parentType, true);
        }
    }

    /**
     * Any failure, such as a layout without tv_title, is swallowed and leaves the title unchanged.
     */
    protected void setPageTitle(int titleId) {
        try {
            TextView title = findViewById(TextView.class, R.id.tv_title);
            title.setText(titleId);
            TypefaceHelper.setFontType(findViewById(TextView.class, R.id.tv_title));
        } catch (Exception e) {
        }
    }

    /**
     * A missing extra gives false even when type is null.
     */
    protected boolean callerTypeEquals(String type) {
        if (getIntent().getStringExtra("parent_type") == null) {
            return false;
        }
        return getIntent().getStringExtra("parent_type").equals(type);
    }

    /**
     * Without the "back_to_main" extra this returns false.
     */
    protected boolean shouldBackToMain() {
        return getIntent().getBooleanExtra("back_to_main", false);
    }
}
