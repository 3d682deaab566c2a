/*
 * Shows the quick-charging page as its whole content and forwards resume, pause, destroy and back
 * presses to it. The screen closes when the page is scrolled down a third of the screen height or
 * when the ACTION_FINISH broadcast arrives.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.page.charging.QuickChargingPage;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;

/**
 * The quick-charging screen over the lock screen; swiping the page up by a third of the screen
 * unlocks it.
 */
public class QuickChargingActivity extends BaseActivity {
    public static final String ACTION_FINISH = "action_finish_quick_charging";

    private QuickChargingPage page;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the broadcast can close the screen
     * at any time between them, from any other component.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new QuickChargingPage(this, R.layout.page_quick_charging, false);
        setContentView(page.getView());
        page.getView().setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The unlock animation follows each scroll step; the screen closes once the
                // vertical offset reaches a third of the height, for example 640px on a 1920px
                // screen.
                page.doUnlockAnimation(scrollY);
                if (scrollY >= ScreenUtils.getScreenHeight() / 3) {
                    finish();
                }
            }
        });
        registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
        page.becomeVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.pageOnResume();
    }

    @Override
    protected void onPause() {
        page.pageOnPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        page.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu, then lets the page handle it, and only then closes the
        // screen.
        if (page.isMenuShowed()) {
            page.hideMenu();
            return;
        }
        if (!page.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
