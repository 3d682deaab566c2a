/*
 * Stores two blocked access attempts through `IllegalAccessDao`, waiting after each until the
 * stored list grows, then opens `IllegalAccessActivity`. It checks the list holds everything
 * stored with the newest first and hides the empty-state view.
 */
package com.obvivik.cleaner.security.applock.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.StandInTestApp;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.dao.IllegalAccessDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IllegalAccessActivityTest {

    @Test
    public void listsTheRecordedAttemptsNewestFirst() throws Exception {
        // Counted first because the stored list may already hold entries, so the checks use before
        // + 1 and before + 2.
        final int before = IllegalAccessDao.getIllegalAccessInfoList().size();
        IllegalAccessDao.addIllegalAccessInfo("com.example.first");
        StandInTestApp.await("the first attempt stored", 5000, () -> IllegalAccessDao.getIllegalAccessInfoList().size() == before + 1);
        // A short gap so the second attempt gets a later time than the first and the newest-first
        // order is unambiguous.
        Thread.sleep(5);
        IllegalAccessDao.addIllegalAccessInfo("com.example.second");
        StandInTestApp.await("the second attempt stored", 5000, () -> IllegalAccessDao.getIllegalAccessInfoList().size() == before + 2);

        IllegalAccessActivity activity = Robolectric.buildActivity(IllegalAccessActivity.class,
                new Intent(ApplicationEx.getInstance(), IllegalAccessActivity.class).putExtra("package_name", ""))
                .setup().get();
        ListView list = activity.findViewById(R.id.lv_illegal_access);

        assertEquals(View.GONE, activity.findViewById(R.id.tv_illegal_access_empty).getVisibility());
        assertEquals(before + 2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.second", ((TextView) newest.findViewById(R.id.tv_app_name)).getText().toString());
        // The time text is checked only by its length, 19 characters, so the exact clock value
        // doesn't matter.
        assertEquals(19, ((TextView) newest.findViewById(R.id.tv_time)).getText().length());
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("com.example.first", ((TextView) older.findViewById(R.id.tv_app_name)).getText().toString());
    }
}
