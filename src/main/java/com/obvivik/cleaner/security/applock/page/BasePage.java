/*
 * Base for pages that inflate their own root layout and run doInit once on the UI thread.
 * Attaching the root view registers the page with the default EventBus and detaching it
 * unregisters it. The lazy flag defers this wiring until initLazy; didInit reports when doInit has
 * finished. Subclasses receive visibility, resume, pause and back-press hooks as overridable
 * no-ops.
 */
package com.obvivik.cleaner.security.applock.page;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obvivik.cleaner.security.applock.log.DebugUtils;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.model.event.ViewStub;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

/**
 * Base implementation of Page.
 * 页面基本功能
 */
public abstract class BasePage {
    protected boolean visible = false;
    protected WeakReference<Activity> activityRef;
    private ViewGroup rootView;
    private int layoutResId;
    private boolean initialized;


    /**
     * The layout is inflated with no parent as soon as the page is built, even when lazy; the
     * activity must still be alive because activityRef.get() is used directly.
     */
    public BasePage(Activity activity, int layoutResId, boolean lazy) {
        activityRef = new WeakReference<>(activity);
        this.layoutResId = layoutResId;
        rootView = (ViewGroup) activityRef.get().getLayoutInflater()
                .inflate(this.layoutResId, null);
        if (!lazy) {
            bindLifecycle();
        }
        Logger.d("memory_detect", getClass().getName() + "-" + DebugUtils._FUNC_());
    }


    public View getView() {
        return rootView;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public void bindClick(int id, View.OnClickListener clickListener) {
        findViewById(id).setOnClickListener(clickListener);
    }

    public void bindClicks(int[] ids, View.OnClickListener clickListener) {
        for (int id : ids) {
            bindClick(id, clickListener);
        }
    }

    /**
     * tType only fixes the return type; the cast is unchecked, so a wrong class fails later at the
     * caller, and a missing id yields null.
     */
    protected <T extends View> T findViewById(Class<T> tType, final int id) {
        View result = findViewById(id);
        if (result == null) {
            return null;
        }
        return (T) result;
    }


    public boolean didInit() {
        return initialized;
    }

    /**
     * Starts the lifecycle wiring for a lazy page; it is a no-op once doInit has completed.
     */
    public void initLazy() {
        if (!initialized) {
            bindLifecycle();
        }
    }

    /**
     * doInit is posted rather than called, so it runs after the constructor and any subclass field
     * initializers have finished. initialized becomes true only after doInit returns.
     */
    private void bindLifecycle() {
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                BasePage.this.onShown();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                BasePage.this.onHide();
            }
        });
        TaskScheduler.scheduleTaskOnUiThread(0, new Runnable() {
            @Override
            public void run() {
                BasePage.this.doInit();
                initialized = true;
            }
        });
    }

    protected abstract void doInit();

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger.d("memory_detect",getClass().getName() + "-" + DebugUtils._FUNC_());
    }


    /**
     * @return true : 拦截返回键。
     */
    public boolean onBackPressed() {
        return false;
    }

    public void becomeVisible() {
        visible = true;
    }

    public void becomeInVisible() {
        visible = false;
    }


    public void onDestroy() {

    }


    protected void onShown() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    protected void onHide() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    /**
     * EventBus 2 finds handlers by the onEvent name prefix. This empty ViewStub handler gives
     * every page one that runs on a background thread, so register in onShown has a subscriber
     * method to find.
     */
    public void onEventAsync(ViewStub viewStub) {

    }

    public void pageOnResume() {

    }

    public void pageOnPause() {

    }
}
