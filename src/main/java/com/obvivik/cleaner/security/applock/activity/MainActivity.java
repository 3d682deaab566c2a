/*
 * Hosts the home screen: a ViewPager over the clean, boost and security card pages, built in that
 * order so their indexes are 0, 1 and 2. showPage tracks the selected index, telling the old page
 * it became invisible and the new one it became visible, and the activity forwards resume, pause,
 * destroy and back presses to the pages. The page to open comes from the jump_target extra, both
 * at launch and when a new intent reaches the running screen. isForeground is read by screens such
 * as the cooler to decide whether back should reopen this one.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.card.BoostCardPage;
import com.obvivik.cleaner.security.applock.card.CleanCardPage;
import com.obvivik.cleaner.security.applock.card.HomeSecurityCard;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.ManagerHolder;
import com.obvivik.cleaner.security.applock.page.BasePage;
import com.obvivik.cleaner.security.applock.page.PageAdapter;
import com.obvivik.cleaner.security.applock.util.PresetAppList;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.ShortcutUtils;
import com.obvivik.cleaner.security.applock.view.dialog.UpdateDialog;

import de.greenrobot.event.EventBus;

/**
 * The launcher: a pager over the clean (0), boost (1) and security (2) pages.
 */
public class MainActivity extends BaseActivity {
    /**
     * True between onResume and onPause; being static, it reflects the latest instance.
     */
    public static boolean isForeground;

    private ViewPager viewPager;
    private BasePage[] pages;
    /**
     * Stays -1 until the first page is shown, so showPage has no page to hide the first time.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // the cards start below the pages' header and fill at least the screen under the title bar
        PresetAppList.stubHeight = getResources().getDimensionPixelSize(R.dimen.main_header_height);
        PresetAppList.minCardHeight = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(56);

        pages = new BasePage[]{
                new CleanCardPage(this, R.layout.page_clean, true),
                new BoostCardPage(this, R.layout.page_boost, true),
                new HomeSecurityCard(this, R.layout.page_security, true)};
        // every page binds before the pager attaches its view, so each one registers on attach
        for (BasePage page : pages) {
            page.initLazy();
        }

        viewPager = (ViewPager) findViewById(R.id.main_view_pager);
        viewPager.setAdapter(new PageAdapter(pages.length, new PageAdapter.PageProvider() {
            @Override
            public View getViewPage(int position) {
                return pages[position].getView();
            }
        }));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        bindClick(R.id.iv_main_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        // openPage moves the pager, so it must run after the adapter is set above.
        openPage(getIntent());
        EventBus.getDefault().register(this);

        // Launcher shortcuts for boost and security are created only while the shortcut_create
        // preference is false.
        if (!PreferenceStore.getBoolean("shortcut_create", false)) {
            ShortcutUtils.createShortcut(getString(R.string.shortcut_boost), ShortcutActivity.class.getName(),
                    R.drawable.ic_shortcut_boost, "");
            ShortcutUtils.createShortcut(getString(R.string.shortcut_security), ShortcutSecurityActivity.class.getName(),
                    R.drawable.ic_shortcut_security, "");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new extras.
        setIntent(intent);
        openPage(intent);
    }

    private void openPage(Intent intent) {
        // Without jump_target the page comes from HotDotManager; any index outside 0 to 2 falls
        // back to the boost page, so -1 or 5 opens index 1.
        int page = intent.getIntExtra("jump_target", HotDotManager.getHotDotFeaturePageInfo());
        if (page < 0 || page >= pages.length) {
            page = 1;
        }
        // showPage is also called directly; its equality check keeps a page from being made
        // visible twice when onPageSelected fires as well.
        viewPager.setCurrentItem(page, false);
        showPage(page);
    }

    private void showPage(int position) {
        if (position == currentPage) {
            return;
        }
        if (currentPage >= 0) {
            pages[currentPage].becomeInVisible();
        }
        currentPage = position;
        pages[position].becomeVisible();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        for (BasePage page : pages) {
            page.pageOnResume();
        }
    }

    @Override
    protected void onPause() {
        isForeground = false;
        for (BasePage page : pages) {
            page.pageOnPause();
        }
        super.onPause();
    }

    /**
     * UpdateChecker found a newer version while this screen is in front.
     */
    public void onEventMainThread(ManagerHolder holder) {
        // EventBus calls this on the main thread because of the method name, and only while the
        // activity is registered, between onCreate and onDestroy.
        new UpdateDialog(this, holder.getManager()).show();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        for (BasePage page : pages) {
            page.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The visible page may consume back first; otherwise the activity closes as usual.
        if (currentPage >= 0 && pages[currentPage].onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
