/*
 * Drives SettingActivity's rows under Robolectric and checks their effects. Picking a language
 * stores it, posts one TimestampHolder event, and finishes and restarts the screen in that locale.
 * Picking a start page changes which page MainActivity opens on, and the charging row flips a
 * boolean preference. The test object registers itself on the default EventBus to count events,
 * and each case presets or restores the preferences it touches.
 */
package com.obvivik.cleaner.security.applock.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.TimestampHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Counted by onEvent while this object is registered; JUnit makes a new test object for each
     * case, so the count starts at zero.
     */
    private int languageEvents;

    /**
     * EventBus finds this handler by its onEvent name and calls it on the posting thread for each
     * TimestampHolder posted while registered.
     */
    public void onEvent(TimestampHolder holder) {
        languageEvents++;
    }

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class,
                new Intent(ApplicationEx.getInstance(), SettingActivity.class)).setup().get();
    }

    /** Opens the dialog behind row and clicks its list item at position. */
    private static void choose(SettingActivity activity, int row, int list, int position) {
        // The row click must show a dialog. getLatestDialog returns the one shown most recently,
        // and the list is looked up inside it.
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView listView = dialog.findViewById(list);
        // Inflates the row for the position and clicks it, passing the position again as the id.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void languageAppliesToTheNextScreen() {
        // Saved so the default locale can be put back at the end, because the language change is
        // checked through the JVM-wide configuration.
        Locale locale = Locale.getDefault();
        EventBus.getDefault().register(this);
        SettingActivity activity = open();
        choose(activity, R.id.layout_language, R.id.list, 3); // Deutsch

        assertEquals("de", PreferenceStore.getString("lion_language", ""));
        // Exactly one event means the choice was posted once, not once per screen.
        assertEquals(1, languageEvents);
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        // Builds the restarted screen from the intent the old one started, so its resources must
        // already use the stored language.
        SettingActivity next = Robolectric.buildActivity(SettingActivity.class, restart).setup().get();
        assertEquals("de", next.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Deutsch", ((TextView) next.findViewById(R.id.tv_current_language)).getText().toString());

        EventBus.getDefault().unregister(this);
        // Sets the language back to "en" in PreferenceStore, removes the key from the global
        // settings preferences and restores the locale, so later cases run in the usual language.
        PreferenceStore.setString("lion_language", "en");
        ApplicationEx.getInstance().getGlobalSettingPreference().edit().remove("lion_language").commit();
        Locale.setDefault(locale);
    }

    @Test
    public void startPageIsWhereMainOpens() {
        PreferenceStore.setInt("last_hot_dot_feature", 0);
        // Picks item 2 in the start-page list; a plain launcher intent must then open MainActivity
        // on page 2.
        choose(open(), R.id.layout_selectTab, R.id.list_selectTab, 2);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(ApplicationEx.getInstance(), MainActivity.class)).setup();
        assertEquals(2, main.get().getCurrentPage());
        main.pause().stop().destroy();
        // Leaves default_show_page at 1 instead of the 2 chosen above.
        PreferenceStore.setInt("default_show_page", 1);
    }

    @Test
    public void quickChargingSwitchTogglesTheSetting() {
        // Starts from off, so the two clicks must give on and then off.
        PreferenceStore.setBoolean("quick_charging_enable", false);
        SettingActivity activity = open();
        activity.findViewById(R.id.layout_charging_switch).performClick();
        assertTrue(PreferenceStore.getBoolean("quick_charging_enable", false));
        activity.findViewById(R.id.layout_charging_switch).performClick();
        assertEquals(false, PreferenceStore.getBoolean("quick_charging_enable", true));
    }
}
