/*
 * Runs the junk-clean screen: it scans for junk in five sections (cache, APK, residual, ad and
 * memory), or loads a cached scan, and shows each section as its own list with a header checkbox
 * and an expand arrow. Scan callbacks from JunkScanManager are ignored unless their scan version
 * matches the current one; matching callbacks copy section data into the shared `sections` array
 * and refresh the headers and the size counter. When the user starts cleaning, the selected items
 * are queued in `itemsToClean` and cleaned one at a time. `cleanNextItem` starts the head item,
 * and `onJunkCleanItemEnd` removes it and calls `cleanNextItem` again. Once the queue is empty,
 * `finishWithResult` records a timestamp, opens the result screen and calls `applySavedLocale`,
 * which stops any scan, writes the uncleaned items back to the scan cache and finishes the
 * activity.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.JunkPreScanManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;
import com.obvivik.cleaner.security.applock.view.TriCheckBox;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;
import de.greenrobot.event.EventBus;
import com.garbage.api.JunkCleanApi;
import com.garbage.api.JunkCleanListener;
import com.garbage.api.JunkCleanManager;
import com.garbage.api.JunkScanManager;
import com.garbage.api.JunkScanManagerListener;
import com.garbage.pojo.ItemNode;
import com.garbage.pojo.JunkListModel;
import com.garbage.pojo.JunkRunningAppInfo;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JunkCleanActivity extends BaseActivity implements View.OnClickListener, JunkCleanListener, JunkScanManagerListener {
    /**
     * Static flag that is true from `onCreate` until `onDestroy`, so other classes can tell
     * whether this screen exists.
     */
    public static boolean isActive = false;
    /**
     * Set once cleaning begins; `applySavedLocale` then writes the unselected items back to the
     * scan cache.
     */
    private boolean cleanStarted;
    private ListView junkToCleanListView;
    /**
     * Cleaning queue, also shown by JunkItemAdapter. The head is the item being cleaned, and it is
     * removed only when its clean-end callback arrives.
     */
    private List<ItemNode<JunkListModel>> itemsToClean = new ArrayList();
    /**
     * True from `startScan2` until `stopScan` or `onScanFinished`. The cached-results path never
     * sets it, so section checkboxes work at once in that case.
     */
    private AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Set only when `stopScan` interrupts a running scan. It stops a full-clean timestamp from
     * being written and stops an empty scan from jumping straight to the result screen.
     */
    private AtomicBoolean stoppedByUser = new AtomicBoolean(false);
    /**
     * Total bytes found. It is summed from cached section sizes or copied from the scan manager's
     * total on each data update. If it is zero when the scan finishes, the result screen opens.
     */
    private AtomicLong scannedTotalSize = new AtomicLong(0);
    /**
     * Selected bytes, passed to the result screen as "intent_data". It stays -1 until
     * `updateTotalSize` runs, which is the value sent on the early jump in `onCreate`.
     */
    private long totalJunkSize = -1;
    /**
     * Maps section ids 1 to 5 to their ListViews, filled in `initViews`.
     */
    private SparseArray<ListView> sectionListViews = new SparseArray();
    /**
     * Per-section data keyed 1 to 5. SparseArray keeps its keys sorted, so index i always holds
     * key i+1, and loops can mix `keyAt` and `valueAt`. Section 5 holds a single node whose
     * `memoryJunkList` carries the per-app memory entries.
     */
    private SparseArray<SectionData> sections = new SparseArray<SectionData>() {
        {
            put(1, new SectionData());
            put(2, new SectionData());
            put(3, new SectionData());
            put(4, new SectionData());
            put(5, new SectionData());
        }
    };
    /**
     * Title string resource for each section id, used for the list headers.
     */
    private SparseArray<Integer> sectionTitles = new SparseArray<Integer>() {
        {
            put(1, Integer.valueOf(R.string.section_cache));
            put(2, Integer.valueOf(R.string.section_apk));
            put(3, Integer.valueOf(R.string.section_residual));
            put(4, Integer.valueOf(R.string.section_ad));
            put(5, Integer.valueOf(R.string.section_memory));
        }
    };
    /**
     * Scan progress counter. It starts at 50 and is raised by `onSucScanOnePath` one step at a
     * time, never above 95.
     */
    private AtomicInteger scanProgress = new AtomicInteger(50);
    /**
     * Time of the last progress step. Zero means no scanned path has been reported yet.
     */
    private AtomicLong lastProgressTime = new AtomicLong(0);
    private int itemsToCleanCount = 0;
    /**
     * Set when the clean queue empties, to whether any section was less than fully selected. It
     * decides whether the half-clean timestamp is written.
     */
    private boolean partialCleanRecorded;
    /**
     * Once the result screen has been opened, `applySavedLocale` does not also navigate to the
     * back destination.
     */
    private boolean resultOpened;
    /**
     * Non-zero while the clean timing event is open. `onDestroy` closes the event if it is still
     * open.
     */
    private long cleanStartTime;
    /**
     * Bytes left to clean. `updateTotalSize` resets it to the selected total, and each cleaned
     * item lowers it, clamped at 0.
     */
    private long remainingSize = 0;
    /**
     * Snapshot of the selected total taken when cleaning starts. It is subtracted from the scanned
     * total when recording the pre-scan size.
     */
    private long initialTotalSize;

    /**
     * Items queued for the scan-path display. `loadCachedResults` fills it, and `scanPathUpdater`
     * drains it one entry per tick.
     */
    public List<ItemNode<JunkListModel>> scanPaths = new ArrayList();

    /**
     * Adapter for the cleaning list, read straight from `itemsToClean`. The list shrinks as each
     * finished item is removed from the head.
     */
    private class JunkItemAdapter extends BaseAdapter {
        private JunkItemAdapter() {
        }

        
        @Override
        public int getCount() {
            return JunkCleanActivity.this.itemsToClean.size();
        }

        
        @Override
        public Object getItem(int position) {
            return JunkCleanActivity.this.itemsToClean.get(position);
        }

        
        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        
        /**
         * Rebinds every field on each call because rows are recycled. Junk type 10 shows the ad
         * icon and the item's own app name; any other type looks up the icon and label from the
         * package name. Sizes format with "0B" as the fallback text.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                TypefaceHelper.setFontTypeTransation(convertView, new int[]{R.id.tv_title});
            }
            JunkListModel m = (JunkListModel) ((ItemNode) getItem(position)).getContent();
            if (m.mJunkType == 10) {
                ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_title)).setText(m.appName);
            } else {
                ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(m.packageName));
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_title)).setText(PackageUtils.getNameByPackage(m.packageName));
            }
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(JunkCleanActivity.this, m.size, true, "0B"));
            return convertView;
        }
    }

    /**
     * One adapter per section list. When `expanded` is true, `getCount` returns 0, so only the
     * header shows. `toggleSection` flips the flag to reveal the rows.
     */
    private class SectionAdapter extends BaseAdapter {
        /**
         * Starts true, so every section list starts with no rows shown.
         */
        protected boolean expanded = true;
        protected int sectionId;

        public SectionAdapter(int sectionId) {
            this.sectionId = sectionId;
        }

        
        @Override
        public int getCount() {
            if (this.sectionId == 5) {
                List<ItemNode<JunkListModel>> itemList = ((SectionData) JunkCleanActivity.this.sections.get(this.sectionId)).sectionItems;
                // Section 5 counts the entries in its first node's `memoryJunkList` and returns 0
                // if it has no node. Other sections count their nodes.
                return this.expanded ? 0 : itemList.size() == 0 ? 0 : ((JunkListModel) ((ItemNode) itemList.get(0)).getContent()).memoryJunkList.size();
            } else {
                return this.expanded ? 0 : ((SectionData) JunkCleanActivity.this.sections.get(this.sectionId)).sectionItems.size();
            }
        }

        
        @Override
        public Object getItem(int position) {
            // Section 5 returns a JunkRunningAppInfo and other sections return an ItemNode, so
            // callers cast by section id.
            if (this.sectionId == 5) {
                return ((JunkListModel) ((ItemNode) ((SectionData) JunkCleanActivity.this.sections.get(this.sectionId)).sectionItems.get(0)).getContent()).memoryJunkList.get(position);
            }
            return ((SectionData) JunkCleanActivity.this.sections.get(this.sectionId)).sectionItems.get(position);
        }

        
        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(JunkCleanActivity.this).inflate(R.layout.layout_junk_section_item, null);
                TypefaceHelper.setFontTypeTransation(convertView, new int[]{R.id.tv_title});
                ((TriCheckBox) ViewHolderUtils.get(convertView, R.id.cb_junk_item_selector)).setListener(new TriCheckBox.StatusChangeListener() {
                    @Override
                    public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int currentStatus) {
                        // The listener is attached only when a row is first inflated. It reads the
                        // row's current position from the tag that `getView` sets on every bind,
                        // so recycled rows act on the right item. Status 1 marks the item selected
                        // and any other status clears it. The header state and the total are then
                        // recomputed.
                        int itemPosition = (Integer) checkBox.getTag();
                        if (SectionAdapter.this.sectionId == 5) {
                            ((JunkRunningAppInfo) SectionAdapter.this.getItem(itemPosition)).hasSelect = currentStatus == 1;
                        } else {
                            ((ItemNode) SectionAdapter.this.getItem(itemPosition)).setCheckStatus(currentStatus == 1);
                        }
                        JunkCleanActivity.this.refreshSectionState(SectionAdapter.this.sectionId);
                    }
                });
            }
            // Memory rows bind from the running-app entry and its memory size. Checkbox status 1
            // means selected and 3 means not selected.
            if (this.sectionId == 5) {
                JunkRunningAppInfo jInfo = (JunkRunningAppInfo) getItem(position);
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_title)).setText(PackageUtils.getNameByPackage(jInfo.packageName, true));
                ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(jInfo.packageName, true));
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(JunkCleanActivity.this, jInfo.memorySize, true, "0B"));
                ((TriCheckBox) ViewHolderUtils.get(convertView, R.id.cb_junk_item_selector)).setCheckStatus(jInfo.hasSelect ? 1 : 3);
            } else {
                ItemNode<JunkListModel> item = (ItemNode) getItem(position);
                JunkListModel junkItem = (JunkListModel) item.getContent();
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_title)).setText(junkItem.appName);
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(JunkCleanActivity.this, junkItem.size, true, "0B"));
                // Icons depend on the section: the ad icon for section 4, the record icon for
                // section 3, and the package icon for the cache and APK sections.
                if (this.sectionId == 4) {
                    ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_ad);
                } else if (this.sectionId == 3) {
                    ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageResource(R.drawable.ico_junk_record);
                } else {
                    ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(junkItem.packageName, true));
                }
                ((TriCheckBox) ViewHolderUtils.get(convertView, R.id.cb_junk_item_selector)).setCheckStatus(item.checkStatus ? 1 : 3);
            }
            ((TriCheckBox) ViewHolderUtils.get(convertView, R.id.cb_junk_item_selector)).setTag(Integer.valueOf(position));
            return convertView;
        }
    }

    // Section check state: 1 = all selected, 2 = partly selected, 3 = none selected
    private class SectionData {
        /**
         * Section size as reported by the scan manager. `updateTotalSize` uses it whole when the
         * section is fully selected.
         */
        public long sectionSize;
        public List<ItemNode<JunkListModel>> sectionItems;
        /**
         * Starts at 1, so every section counts as fully selected until its items are checked or
         * toggled.
         */
        public int sectionState;

        private SectionData() {
            this.sectionState = 1;
            this.sectionItems = new ArrayList();
        }
    }

    /**
     * Either jumps straight to the result screen or builds the views and starts a scan.
     * `setContentView` must come before `iniAdsBanner` and `initViews` because both look up views.
     * `initViews` must come before `startScanOrLoad` because loading cached results touches the
     * section lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        // A clean within the last two hours goes straight to the result page
        boolean cleanedRecently = System.currentTimeMillis() - PreferenceStore.getLong("last_junk_clean", 0) < 7200000;
        // Uses the same two-hour window (7,200,000 ms) for a partial clean. A recent partial clean
        // skips the scan only when the last pre-scan found 0 bytes.
        boolean partlyCleanedRecently = System.currentTimeMillis() - PreferenceStore.getLong("last_half_junk_clean", 0) < 7200000;
        if (cleanedRecently || (partlyCleanedRecently && JunkPreScanManager.getInstance().getLastPreScanJunkSize() == 0)) {
            Intent intent = IntentUtils.createActivityStartIntent(this, JunkCleanResultActivity.class);
            // `totalJunkSize` is still -1 here because no size has been computed yet.
            intent.putExtra("intent_data", this.totalJunkSize);
            intent.putExtra("back_to_main", shouldBackToMain());
            startActivity(intent);
            this.resultOpened = true;
            // With an empty queue and no scan running, `applySavedLocale` stops, skips navigation
            // because `resultOpened` is true, and finishes this activity.
            applySavedLocale();
            return;
        }


        // Normal path: show the layout, load the banner, wire the section lists, then scan or load
        // the cache.
        setContentView(R.layout.activity_junk_clean);
        iniAdsBanner();
        initViews();
        startScanOrLoad();
    }

    /**
     * Loads a banner ad into the layout's ad view with a default request.
     */
    public void iniAdsBanner(){
        AdView mAdView = (AdView) findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Does not call the superclass. It posts a TogglePair event and leaves closing to
     * `applySavedLocale`. That method does nothing while items are still queued, so back has no
     * effect during cleaning. During a scan that has already found junk, it only stops the scan
     * and keeps the partial results on screen.
     */
    @Override
    public void onBackPressed() {
        if (this.scanning.get()) {
            Analytics.logEvent("垃圾清理点击back键次数");
        }
        // TogglePair(true, feature id) is posted on back. `finishWithResult` posts the same event
        // with false.
        EventBus.getDefault().post(new TogglePair(true, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        applySavedLocale();
    }

    
    /**
     * Closes any timing events that are still open, cancels the scan-path ticker and closes the
     * clean API before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.scanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            this.scanStartTime = 0;
        }
        if (this.cleanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理清理时间");
            this.cleanStartTime = 0;
        }
        TaskScheduler.removeScheduledTask(this.scanPathUpdater);
        JunkCleanApi.getInstance(this).close();
        isActive = false;
        super.onDestroy();
    }

    /**
     * The action button and each section header share this handler. Headers carry their section id
     * as a tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                // After a stop request, `scanStopped` stays true until `onScanFinished` clears it,
                // so further button presses are ignored in the meantime.
                if (!this.scanStopped) {
                    if (this.scanning.get()) {
                        Analytics.logEvent("垃圾清理点击stop键次数");
                        stopScan();
                        return;
                    }
                    // When no scan is running, the button begins cleaning the current selection.
                    startCleaning();
                    return;
                }
                return;
            case R.id.layout_list_view_header:
                toggleSection(((Integer) v.getTag()).intValue());
                return;
            default:
                return;
        }
    }

    /**
     * Acts only when nothing is queued for cleaning. It keeps the screen open only if a scan is
     * running and has already found junk. Otherwise it returns to the back destination when
     * needed, saves the remaining items if the user stopped the scan or cleaning ran, and
     * finishes.
     */
    private void applySavedLocale() {
        if (this.itemsToClean.size() <= 0) {
            boolean z;
            // Stay open only while scanning with junk already found, so the user can review the
            // partial results.
            if (this.scanning.get() && JunkScanManager.getInstance(this).getTotalJunkSize() > 0) {
                z = false;
            } else {
                z = true;
            }
            stopScan();
            if (z) {
                // Navigate back only if the result screen was not opened, the main activity is not
                // in front, and `shouldBackToMain` allows it.
                if (!(this.resultOpened || MainActivity.isForeground || !shouldBackToMain())) {
                    startActivity(HotDotManager.getBackDestIntent(this));
                }
                if (this.stoppedByUser.get() || this.cleanStarted) {
                    saveSelection();
                }
                finish();
                // Records what was found but not selected. For example, 500 MB scanned with 300 MB
                // selected at clean start records 200 MB. The value is clamped so it never goes
                // negative.
                JunkPreScanManager.getInstance().setPreScanDataSize(Math.max(0, this.scannedTotalSize.get() - this.initialTotalSize));
            }
        }
    }

    /**
     * Builds one header per section list. Each header's tag and checkbox tag hold the section id,
     * and the checkbox forwards changes to `onSectionCheckChanged`.
     */
    private void initViews() {
        setPageTitle(R.string.page_junk_clean);
        this.sectionListViews.append(1, findViewById(ListView.class, R.id.lv_cache_junk));
        this.sectionListViews.append(2, findViewById(ListView.class, R.id.lv_apk_junk));
        this.sectionListViews.append(3, findViewById(ListView.class, R.id.lv_residual_junk));
        this.sectionListViews.append(4, findViewById(ListView.class, R.id.lv_ad_junk));
        this.sectionListViews.append(5, findViewById(ListView.class, R.id.lv_memory_junk));
        this.junkToCleanListView = findViewById(ListView.class, R.id.lv_junk_to_clean);
        this.junkToCleanListView.setAdapter(new JunkItemAdapter());
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < this.sectionListViews.size(); i++) {
            View header = inflater.inflate(R.layout.layout_section_header_view, this.sectionListViews.valueAt(i), false);
            header.setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            header.setOnClickListener(this);
            // The arrow starts invisible (4) and the header starts unclickable. `refreshSection`
            // reveals both once the section has data.
            header.findViewById(R.id.iv_expand_status).setVisibility(4);
            header.findViewById(R.id.check_junk_section).setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            ((TriCheckBox) header.findViewById(R.id.check_junk_section)).setTag(Integer.valueOf(this.sectionListViews.keyAt(i)));
            ((TriCheckBox) header.findViewById(R.id.check_junk_section)).setListener(new TriCheckBox.StatusChangeListener() {
                @Override
                public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int currentStatus) {
                    JunkCleanActivity.this.onSectionCheckChanged(((Integer) checkBox.getTag()).intValue(), currentStatus == 1);
                }
            });
            header.setClickable(false);
            ((TextView) header.findViewById(R.id.tv_title)).setText(((Integer) this.sectionTitles.get(this.sectionListViews.keyAt(i))).intValue());
            ((TextView) header.findViewById(R.id.tv_title)).setGravity(3);
            // The header must be added before `setAdapter`, so the list wraps the adapter in a
            // HeaderViewListAdapter. `getSectionAdapter` relies on that wrapper. Gravity 3 above
            // left-aligns the title.
            this.sectionListViews.valueAt(i).addHeaderView(header);
            this.sectionListViews.valueAt(i).setAdapter(new SectionAdapter(this.sectionListViews.keyAt(i)));
            TypefaceHelper.setFontTypeTransation(header, new int[]{R.id.tv_title, R.id.tv_junk_size});
        }
        findViewById(R.id.btn_action).setOnClickListener(this);
        applyFonts();
    }

    private void applyFonts() {
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_junk_total_size_unit, R.id.btn_action});
    }

    /**
     * Opens the scan timing event. If the scan manager's cache is valid, it copies each section's
     * cached items and size into `sections` and replays them. Otherwise it starts a real scan.
     */
    private void startScanOrLoad() {
        JunkScanManager jScanMgr = JunkScanManager.getInstance(this);
        this.scanStartTime = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理扫描时间", true);
        if (jScanMgr.hasValidCache()) {
            for (int i = 0; i < this.sections.size(); i++) {
                this.sections.valueAt(i).sectionItems = jScanMgr.getSectionJunkData(this.sections.keyAt(i));
                this.sections.valueAt(i).sectionSize = jScanMgr.getSectionJunkSize(this.sections.keyAt(i));
            }
            loadCachedResults();
            return;
        }
        startScan2();
    }

    /**
     * Replays cached results as if a scan had run. Each section's data update is posted with the
     * current scan version, so the version check in `onJunkDataUpdate` passes. Each section's
     * items are added to the path display, and `onScanFinished` runs after 1000 ms.
     */
    private void loadCachedResults() {
        this.scanPaths.clear();
        for (int i = 0; i < this.sections.size(); i++) {
            final int sectionIndex = i;
            // Sums the cached section sizes. For example, sections of 10, 0, 5, 0 and 20 MB give
            // 35 MB.
            this.scannedTotalSize.set(this.scannedTotalSize.get() + this.sections.valueAt(i).sectionSize);
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkCleanActivity.this.onJunkDataUpdate(JunkScanManager.getInstance(JunkCleanActivity.this).getScanVersion(), JunkCleanActivity.this.sections.keyAt(sectionIndex));
                }
            });
            // These items feed the scan-path ticker started by `showScanPath(true)` below.
            this.scanPaths.addAll(JunkScanManager.getInstance(this).getSectionJunkData(this.sections.keyAt(i)));
            refreshSectionState(this.sections.keyAt(i));
            updateTotalSize();
        }
        showScanPath(true);
        TaskScheduler.scheduleTaskOnUiThread(1000, new Runnable() {
            @Override
            public void run() {
                JunkCleanActivity.this.onScanFinished();
            }
        });
    }

    /**
     * Marks scanning before starting the scan, so a stop pressed during it calls `stopAllJob`. If
     * a stop was already requested, `stopAllJob` is queued on the UI thread.
     */
    private void startScan2() {
        this.scanning.set(true);
        JunkScanManager.getInstance(this).startScan(29, this);
        if (this.scanStopped) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkScanManager.getInstance(JunkCleanActivity.this).stopAllJob();
                    Logger.d("JunkCleanActivity", "stop allJob");
                }
            });
        }
    }

    /**
     * Always marks the scan stopped. The scan manager is told to stop, and the stop is counted as
     * the user's, only when a scan was actually running.
     */
    private void stopScan() {
        this.scanStopped = true;
        if (this.scanning.get()) {
            JunkScanManager.getInstance(this).stopAllJob();
            this.stoppedByUser.set(true);
        }
        this.scanning.set(false);
    }

    /**
     * Snapshots the selected total, disables the button, and swaps the section container (8, gone)
     * for the cleaning list (0, visible). It then builds the queue and starts the one-at-a-time
     * clean chain.
     */
    private void startCleaning() {
        this.cleanStarted = true;
        this.initialTotalSize = this.remainingSize;
        findViewById(R.id.btn_action).setEnabled(false);
        findViewById(R.id.layout_section_container).setVisibility(8);
        findViewById(R.id.lv_junk_to_clean).setVisibility(0);
        collectSelectedItems();
        ((JunkItemAdapter) this.junkToCleanListView.getAdapter()).notifyDataSetChanged();
        this.itemsToCleanCount = this.itemsToClean.size();
        this.cleanStartTime = System.currentTimeMillis();
        Analytics.logEvent("垃圾清理清理时间", true);
        cleanNextItem();
    }

    /**
     * Section 5's single node is always queued whole. Sections in state 1 queue every node, state
     * 2 queues only checked nodes, and state 3 queues none.
     */
    private void collectSelectedItems() {
        this.itemsToClean.clear();
        for (int i = 0; i < this.sections.size(); i++) {
            if (this.sections.keyAt(i) == 5 || this.sections.valueAt(i).sectionState == 1) {
                this.itemsToClean.addAll(this.sections.valueAt(i).sectionItems);
            } else if (this.sections.valueAt(i).sectionState == 2) {
                for (ItemNode<JunkListModel> item : this.sections.valueAt(i).sectionItems) {
                    if (item.checkStatus) {
                        this.itemsToClean.add(item);
                    }
                }
            }
        }
    }

    // Stores the items that were not cleaned back into the scan cache
    private void saveSelection() {
        int i;
        JunkScanManager.getInstance(this).clearJunkCacheInfo();
        for (i = 0; i < this.sections.size(); i++) {
            boolean saveAll;
            List<ItemNode<JunkListModel>> items = new ArrayList();
            int sectionId = this.sections.keyAt(i);
            // Mirrors `collectSelectedItems`. Section 5 and sections in state 3 save every node,
            // state 2 saves only unchecked nodes, and state 1 saves an empty list, since all of
            // its items were cleaned.
            if (sectionId == 5 || this.sections.valueAt(i).sectionState == 3) {
                saveAll = true;
            } else {
                saveAll = false;
            }
            if (saveAll) {
                items.addAll(this.sections.valueAt(i).sectionItems);
            } else if (this.sections.valueAt(i).sectionState == 2) {
                for (ItemNode<JunkListModel> item : this.sections.valueAt(i).sectionItems) {
                    if (!item.checkStatus) {
                        items.add(item);
                    }
                }
            }
            JunkScanManager.getInstance(this).setSectionData(sectionId, items);
        }
    }

    /**
     * When the queue is empty, the result is decided on the UI thread: a full-clean timestamp only
     * if the user did not stop the scan and every section was fully selected. Otherwise the head
     * item is handed to the clean manager, and the next step comes from `onJunkCleanItemEnd`.
     */
    private void cleanNextItem() {
        if (this.itemsToClean.size() == 0) {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JunkCleanActivity.this.partialCleanRecorded = JunkCleanActivity.this.hasNonCacheSection();
                    JunkCleanActivity.this.finishWithResult(!JunkCleanActivity.this.stoppedByUser.get() && !JunkCleanActivity.this.partialCleanRecorded);
                }
            });
        } else {
            // The head stays in the queue until its end callback, so the cleaning list keeps
            // showing it while it is cleaned.
            ItemNode<JunkListModel> itemNode = (ItemNode) this.itemsToClean.get(0);
            JunkCleanManager.getInstance(this).doJunkClean(itemNode, JunkScanManager.getInstance(this).getScanVersion(), true, this);
            // The counter drops as soon as an item starts, not when it ends. For example, 10 MB
            // remaining with a 12 MB item clamps to 0.
            this.remainingSize -= ((long) itemNode.getContent().size);
            if (this.remainingSize < 0) {
                this.remainingSize = 0;
            }
            String[] totalSize = FormatUtils.formatSizeByteToArray(this, this.remainingSize, true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(totalSize[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(totalSize[1]);
        }
        ((JunkItemAdapter) this.junkToCleanListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns true if any section's state is not 1. That includes a section whose state was
     * recomputed to 3 because it has no items.
     */
    private boolean hasNonCacheSection() {
        boolean hasBigSection = false;
        int i = 0;
        while (i < this.sections.size()) {
            if (this.sections.valueAt(i).sectionState != 1) {
                hasBigSection = true;
            }
            i++;
        }
        return hasBigSection;
    }

    /**
     * Writes "last_junk_clean" on a full clean and "last_half_junk_clean" on a recorded partial
     * clean, and neither otherwise. It then opens the result screen, posts TogglePair(false,
     * feature id) and calls `applySavedLocale`, which finishes the activity because the queue is
     * empty.
     */
    private void finishWithResult(boolean fullClean) {
        if (fullClean) {
            PreferenceStore.setLong("last_junk_clean", System.currentTimeMillis());
        } else if (this.partialCleanRecorded) {
            PreferenceStore.setLong("last_half_junk_clean", System.currentTimeMillis());
        }
        Intent intent = IntentUtils.createActivityStartIntent(this, JunkCleanResultActivity.class);
        intent.putExtra("intent_data", this.totalJunkSize);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        this.resultOpened = true;
        EventBus.getDefault().post(new TogglePair(false, getIntent().getIntExtra(FeatureFillView.EXTRA_FEATURE, 0)));
        applySavedLocale();
    }

    /**
     * Runs at scan end, or 1000 ms after a cached load. It closes the scan timer, clears both scan
     * flags so the button works again, refreshes every section, opens the first section that has
     * items, and recomputes the selected total.
     */
    private void onScanFinished() {
        if (this.scanStartTime != 0) {
            Analytics.endTimedEvent("垃圾清理扫描时间");
            this.scanStartTime = 0;
        }
        this.scanning.set(false);
        this.scanStopped = false;
        long defaultDelay = (long) (2000 / (100 - this.scanProgress.get()));
        int checkedSection = -1;
        // The -1 sentinel keeps only the first section with items, in key order 1 to 5.
        for (int i = 0; i < this.sectionListViews.size(); i++) {
            if (checkedSection == -1 && ((SectionData) this.sections.valueAt(i)).sectionItems.size() > 0) {
                checkedSection = this.sections.keyAt(i);
            }
            refreshSection(this.sectionListViews.keyAt(i));
        }
        // The button is enabled here, but `updateTotalSize` at the end disables it again if
        // nothing is selected.
        findViewById(R.id.btn_action).setEnabled(true);
        if (checkedSection != -1) {
            toggleSection(checkedSection);
        }
        // An empty scan that the user did not stop goes straight to the result screen without
        // writing any timestamp.
        if (this.scannedTotalSize.get() == 0 && !this.stoppedByUser.get()) {
            finishWithResult(false);
        }
        showScanPath(false);
        updateTotalSize();
    }

    private boolean scanStopped = false;

    private long scanStartTime;

    /**
     * Hides the section's progress bar and reloads its items and size from the scan manager. Empty
     * sections (size 0 or less) keep an unclickable header and a hidden checkbox. Otherwise the
     * controls are shown, with the arrow reset to the collapsed angle.
     */
    private void refreshSection(int sectionId) {
        ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.pb_scanning).setVisibility(4);
        ((SectionData) this.sections.get(sectionId)).sectionItems = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
        ((SectionData) this.sections.get(sectionId)).sectionSize = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
        if (((SectionData) this.sections.get(sectionId)).sectionSize <= 0) {
            ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.layout_list_view_header).setClickable(false);
            ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.check_junk_section).setVisibility(4);
            return;
        }
        ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.layout_list_view_header).setClickable(true);
        ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.check_junk_section).setVisibility(0);
        ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.iv_expand_status).setVisibility(0);
        ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.iv_expand_status).setRotation(0.0f);
    }

    /**
     * Unwraps the header wrapper that `addHeaderView` placed around the SectionAdapter in
     * `initViews`.
     */
    private SectionAdapter getSectionAdapter(int sectionId) {
        return (SectionAdapter) ((HeaderViewListAdapter) ((ListView) this.sectionListViews.get(sectionId)).getAdapter()).getWrappedAdapter();
    }

    /**
     * Flipping `expanded` to false shows the rows, with the arrow at 180 degrees. Flipping it back
     * to true hides them again, with the arrow at 0.
     */
    private void toggleSection(int sectionId) {
        SectionAdapter adapter = getSectionAdapter(sectionId);
        adapter.expanded = !adapter.expanded;
        adapter.notifyDataSetChanged();
        ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.iv_expand_status).setRotation(adapter.expanded ? 0.0f : 180.0f);
    }

    /**
     * Ignored while scanning, so a header tick then changes the items but not the section state or
     * the total.
     */
    private void setSectionChecked(int sectionId, boolean checked) {
        if (!this.scanning.get()) {
            ((SectionData) this.sections.get(sectionId)).sectionState = checked ? 1 : 3;
            updateTotalSize();
        }
    }

    /**
     * Items are updated first and then the state, so the total is computed from the new selection.
     */
    private void onSectionCheckChanged(int sectionId, boolean checked) {
        selectSectionItems(sectionId, checked);
        setSectionChecked(sectionId, checked);
    }

    /**
     * Recomputes the header state from the items, then the button total from all section states.
     */
    private void refreshSectionState(int sectionId) {
        updateSectionCheckState(sectionId);
        updateTotalSize();
    }

    /**
     * Section 5 sums the memory size of selected running apps; other sections sum the sizes of
     * checked nodes. It is reached only for state 2, which section 5 gets only when it has a node.
     */
    private long sectionSelectedSize(int sectionId) {
        long selectLen = 0;
        if (sectionId == 5) {
            List<JunkRunningAppInfo> memoryItems = ((JunkListModel) ((ItemNode) ((SectionData) this.sections.get(sectionId)).sectionItems.get(0)).getContent()).memoryJunkList;
            JunkRunningAppInfo rinfo;
            Iterator it = memoryItems.iterator();
            while (it.hasNext()) {
                rinfo = (JunkRunningAppInfo) it.next();
                if (rinfo.hasSelect) {
                    selectLen += rinfo.memorySize;
                }
            }
        } else {
            for (ItemNode<JunkListModel> mightSelectItem : ((SectionData) this.sections.get(sectionId)).sectionItems) {
                if (mightSelectItem.checkStatus) {
                    selectLen += (long) ((JunkListModel) mightSelectItem.getContent()).size;
                }
            }
        }
        return selectLen;
    }

    /**
     * State 1 adds the section's full size, state 2 adds only the checked items, and state 3 adds
     * nothing. For example, cache at state 1 with 100 MB plus APK at state 2 with 20 MB checked
     * gives 120 MB. The result becomes the button label, `totalJunkSize` and `remainingSize`.
     */
    private void updateTotalSize() {
        long totalSize = 0;
        for (int i = 0; i < this.sections.size(); i++) {
            SectionData itemData = (SectionData) this.sections.valueAt(i);
            int sectionId = this.sections.keyAt(i);
            if (itemData.sectionState == 1) {
                totalSize += ((SectionData) this.sections.valueAt(i)).sectionSize;
            } else if (itemData.sectionState == 2) {
                totalSize += sectionSelectedSize(sectionId);
            }
        }
        String text = String.format(getString(R.string.junk_to_clean), new Object[]{FormatUtils.formatFileSize(this, totalSize, true, "0B")});
        ((Button) findViewById(Button.class, R.id.btn_action)).setText(text);
        this.totalJunkSize = totalSize;
        this.remainingSize = totalSize;
        // Cleaning can start only when more than 0 bytes are selected.
        findViewById(Button.class, R.id.btn_action).setEnabled(this.remainingSize > 0 ? true : false);
    }

    /**
     * Sets every row in the section to the given selection and redraws the list. Section 5 reads
     * its first node, so it needs a node here, and it returns early without a redraw if that node
     * has no memory list.
     */
    private void selectSectionItems(int sectionId, boolean select) {
        List<ItemNode<JunkListModel>> sectionItems = ((SectionData) this.sections.get(sectionId)).sectionItems;
        List<JunkRunningAppInfo> memoryItems;
        if (sectionId == 5) {
            memoryItems = ((JunkListModel) ((ItemNode) sectionItems.get(0)).getContent()).memoryJunkList;
            if (memoryItems == null) {
                return;
            }
            for (JunkRunningAppInfo item : memoryItems) {
                item.hasSelect = select;
            }
        } else {
            for (ItemNode<JunkListModel> item3 : sectionItems) {
                item3.setCheckStatus(select);
            }
        }
        getSectionAdapter(sectionId).notifyDataSetChanged();
    }

    /**
     * Counts the selected rows: none gives 3, some gives 2, and all gives 1. For example, 2 of 5
     * checked gives 2. An empty section gives 3. The state is written to both `sections` and the
     * header checkbox.
     */
    private void updateSectionCheckState(int sectionId) {
        int checkedItems;
        int i = 3;
        List<ItemNode<JunkListModel>> sectionItems = ((SectionData) this.sections.get(sectionId)).sectionItems;
        // Section 5 counts its running-app entries, but only if it has a node. An empty section 5
        // falls through to the node count, which yields 3.
        if (sectionId == 5 && !sectionItems.isEmpty()) {
            List<JunkRunningAppInfo> memoryItems = ((JunkListModel) ((ItemNode) sectionItems.get(0)).getContent()).memoryJunkList;
            if (memoryItems == null) {
                return;
            }
            checkedItems = 0;
            for (JunkRunningAppInfo item : memoryItems) {
                if (item.hasSelect) {
                    checkedItems++;
                }
            }
            if (checkedItems <= 0) {
                i = 3;
            } else if (checkedItems < memoryItems.size()) {
                i = 2;
            } else {
                i = 1;
            }
        } else {
            checkedItems = 0;
            for (ItemNode<JunkListModel> item2 : sectionItems) {
                if (item2.checkStatus) {
                    checkedItems++;
                }
            }
            if (checkedItems > 0) {
                if (checkedItems < sectionItems.size()) {
                    i = 2;
                } else {
                    i = 1;
                }
            }
        }
        ((SectionData) this.sections.get(sectionId)).sectionState = i;
        ((TriCheckBox) ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.layout_list_view_header).findViewById(R.id.check_junk_section)).setCheckStatus(i);
    }

    @Override
    public void onJunkDeletePath(int scanVersion, String junkPath) {
        if (JunkScanManager.getInstance(this).getScanVersion() != scanVersion) {
        }
    }

    /**
     * Callbacks from an older scan version are ignored. Otherwise the finished head is removed and
     * the next item starts, which keeps cleaning strictly sequential.
     */
    @Override
    public void onJunkCleanItemEnd(int scanVersion) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            if (this.itemsToClean.size() > 0) {
                this.itemsToClean.remove(0);
            }
            Logger.d("JunkCleanActivity", "clean item finish");
            cleanNextItem();
        }
    }

    // Drops one pending scan path per tick and stops itself once none are left
    Runnable scanPathUpdater = new Runnable() {
        // The scheduler fires this every 100 ms. The list change is posted to the UI thread, where
        // `scanPaths` is also filled and cleared.
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (JunkCleanActivity.this.scanPaths.size() == 0) {
                        TaskScheduler.removeScheduledTask(JunkCleanActivity.this.scanPathUpdater);
                    } else {
                        JunkCleanActivity.this.scanPaths.remove(0);
                    }
                }
            });
        }
    };

    @Override
    public void onScanStart(int scanVersion) {
    }

    /**
     * Raises progress by one at most once every 111 ms and stops at 95. For example, paths
     * reported at 0, 50 and 200 ms set the baseline, skip, then raise 50 to 51.
     */
    @Override
    public void onSucScanOnePath(int scanVersion, String path) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            long current = System.currentTimeMillis();
            if (this.lastProgressTime.get() == 0) {
                this.lastProgressTime.set(current);
            } else if (current - this.lastProgressTime.get() > 111 && this.scanProgress.get() < 95) {
                this.scanProgress.getAndIncrement();
                this.lastProgressTime.set(current);
            }
            Logger.d("JunkCleanActivity", "scan path finish");
        }
    }

    /**
     * For the current scan version, this updates the section header size, reloads the section's
     * items and size, redraws its rows, and shows the scan manager's running total in the large
     * counter.
     */
    @Override
    public void onJunkDataUpdate(int scanVersion, int sectionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            ((TextView) ((ListView) this.sectionListViews.get(sectionId)).findViewById(R.id.tv_junk_size)).setText(FormatUtils.formatFileSize(this, JunkScanManager.getInstance(this).getSectionJunkSize(sectionId), true, "0B"));
            ((SectionData) this.sections.get(sectionId)).sectionItems = JunkScanManager.getInstance(this).getSectionJunkData(sectionId);
            ((SectionData) this.sections.get(sectionId)).sectionSize = JunkScanManager.getInstance(this).getSectionJunkSize(sectionId);
            getSectionAdapter(sectionId).notifyDataSetChanged();
            // This total later decides, in `onScanFinished`, whether the scan found nothing.
            this.scannedTotalSize.set(JunkScanManager.getInstance(this).getTotalJunkSize());
            String[] totalSize = FormatUtils.formatSizeByteToArray(this, this.scannedTotalSize.get(), true);
            findViewById(TextView.class, R.id.tv_junk_total_size).setText(totalSize[0]);
            findViewById(TextView.class, R.id.tv_junk_total_size_unit).setText(totalSize[1]);
            Logger.d("JunkCleanActivity", "section data change");
        }
    }

    /**
     * A finished section gets its controls revealed now, before the whole scan ends.
     */
    @Override
    public void onScanSectionEnd(int scanVersion, int sectionId) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            refreshSection(sectionId);
            Logger.d("JunkCleanActivity", "scan section finish");
        }
    }

    /**
     * Scan end from the current version goes through the same finish path as a cached load.
     */
    @Override
    public void onScanEnd(int scanVersion) {
        if (JunkScanManager.getInstance(this).getScanVersion() == scanVersion) {
            Logger.d("JunkCleanActivity", "scan end");
            onScanFinished();
        }
    }

    @Override
    public void onScanInterrupted(int scanVersion) {
    }

    /**
     * true starts the path ticker immediately, repeating every 100 ms. false cancels it and
     * empties the queue.
     */
    public void showScanPath(boolean isShow) {
        try {
            if (isShow) {
                TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 100, this.scanPathUpdater);
            } else {
                TaskScheduler.removeScheduledTask(this.scanPathUpdater);
                this.scanPaths.clear();
            }
        } catch (Exception e) {
            // Exceptions from the scheduler are printed and swallowed, so the display toggle never
            // fails the caller.
            e.printStackTrace();
        }
    }
}
