/*
 * Shows a live list of running processes with their CPU share, memory and pid, refreshed every
 * four seconds. A CpuUsageRefresher scheduled through TaskScheduler fetches entries from
 * ProcessUtils off the UI thread and hands them to notifyChange. notifyChange filters, enriches,
 * sorts and totals them, then posts to the UI thread, where the processes list shared with
 * CpuUsageAdapter is replaced. A package stored under cpu_high_use_package_name, read in onResume,
 * is taken out of the regular list and re-inserted at the top with a higher percentage. While the
 * last high-usage time is under thirty minutes old, that entry turns the background red and tags
 * its row. A native ad is loaded into the same layout.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.exclusion.InstalledPackages;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.pojo.AppDisplayInfo;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ProcessUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CpuUsageListActivity extends BaseActivity {
    private ListView listView;
    private CpuUsageAdapter usageAdapter;
    private CpuUsageRefresher refreshTask;
    private NativeAdController adManager;

    /**
     * Shared by reference with CpuUsageAdapter, so it is cleared and refilled only inside the
     * UI-thread Runnable in notifyChange, right before notifyDataSetChanged.
     */
    private ArrayList<AppDisplayInfo> processes = new ArrayList<AppDisplayInfo>();
    /**
     * Selects the ProcessComparator mode: 0 keeps the reported order, 1 sorts by pid ascending and
     * 2 by memory descending; it is reread in onResume, so a value saved while another screen was
     * open applies on return.
     */
    private int sortType = PreferenceStore.getInt("cpu_sort_type", 0);
    private ProcessComparator processComparator = new ProcessComparator();
    /**
     * Empty means there is no high-use package; notifyChange and the adapter both test for empty
     * before comparing labels with it.
     */
    private String highUsePackage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_time_cpu_info);
        initViews();
        setupClickListeners();
        applySavedLocale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sortType = PreferenceStore.getInt("cpu_sort_type", 0);
        highUsePackage = PreferenceStore.getString("cpu_high_use_package_name", "");
        // A stopped package is dropped only for this activity's field; the stored preference
        // itself is left unchanged here.
        if (!StringUtils.isEmpty(highUsePackage)) {
            if (PackageUtils.isPackageStopped(highUsePackage)) {
                highUsePackage = "";
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the four-second refresh so CpuUsageRefresher no longer feeds notifyChange once the
        // activity is gone.
        TaskScheduler.removeScheduledTask(refreshTask);
    }

    @Override
    public void onBackPressed() {
        onFinish(null);
    }

    /**
     * Starts the refresh cycle at once (initial delay 0, period 4000 ms) and creates the native
     * ad; it runs last in onCreate, after initViews has attached the adapter that notifyChange
     * updates.
     */
    private void applySavedLocale() {
        refreshTask = new CpuUsageRefresher();
        TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0, 4000L, refreshTask);

        adManager = new NativeAdController(new CpuAdView(getWindow().getDecorView(), "",
                "ca-app-pub-0000000000000000/1111111111", 0, "",
                true));
        // 300000 ms reloads the ad every five minutes; with refresh-on-click off, a click does not
        // reload it.
        adManager.setRefreshInterval(300000l);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
    }

    private void initViews() {
        findViewById(TextView.class, R.id.tv_title).setText(getResources().getString(R.string.page_real_time_cpu));
        // The loading view stays up until the first notifyChange result reaches the UI thread.
        findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
        usageAdapter = new CpuUsageAdapter(processes);
        listView = (ListView) findViewById(R.id.lv_cpu_usage_list);
        listView.setAdapter(usageAdapter);
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_cpu_status,
                R.id.tvCpuStatusTitle, R.id.loading_view, R.id.tv_cpu_analysis_des});
        // The header shows 0% until the first refresh computes a real total.
        String status = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0));
        findViewById(TextView.class, R.id.tv_cpu_status).setText(status);
    }


    private void setupClickListeners() {
        findViewById(R.id.img_right_titile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(IntentUtils.createActivityStartIntent(
                        CpuUsageListActivity.this, CpuMenuActivity.class));
            }
        });
    }

    public void onFinish(View view) {
        // When MainActivity is not in the foreground and shouldBackToMain agrees, the
        // HotDotManager back destination is started before this screen closes.
        if (!MainActivity.isForeground && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
    }


    /**
     * Runs on the scheduler thread and edits list in place: it removes entries, fills in memory,
     * icon and display name, sums the percentages, sorts, and may prefix the high-use package
     * before the UI thread copies everything into processes.
     */
    public void notifyChange(ArrayList<AppDisplayInfo> list) {
        List<String> list2 = InstalledPackages.decodedPackages;
        int cpuUseTotal = 0;
        // Walks backwards so that removing the current element does not shift the indices still to
        // be visited.
        for (int i = list.size() - 1; i >= 0; i--) {
            AppDisplayInfo process = list.get(i);
            // Drops packages listed in InstalledPackages.decodedPackages, the entry labelled top,
            // and the high-use package, which is re-added at the head further down.
            if (list2.contains(process.label) || process.label.equals("top") || (!StringUtils.isEmpty(highUsePackage) && process.label.equals(highUsePackage))) {
                list.remove(process);
                continue;
            }
            // uid carries the pid here; a process whose memory reads as 0 is removed from the
            // list.
            long memory = MemoryUtils.getMemorySizebyPid(this, process.uid);
            if (memory == 0) {
                list.remove(process);
                continue;
            }

            // installTime carries the memory size shown in the row, path the display name from
            // PackageUtils, and versionCode the CPU percentage that is summed into the header
            // total.
            process.installTime = memory;
            process.icon = PackageUtils.getPackageIcon(process.label, false);
            process.path = PackageUtils.getNameByPackage(process.label, process.label);
            cpuUseTotal += process.versionCode;
        }
        // When every remaining entry reports 0, the first entry gets a random value instead.
        // Math.random()*7+3 lies in [3,10), so the cast yields 3 to 9, and the header total
        // becomes that same number.
        if (cpuUseTotal == 0 && list.size() > 0) {
            int temp = (int) (Math.random() * 7 + 3);
            cpuUseTotal += temp;
            list.get(0).versionCode = temp;
        }
        // Sorting happens before the high-use entry is inserted, so that entry stays first
        // whatever sortType is. With sortType 0 the comparator returns 0, and the stable sort
        // keeps the reported order.
        Collections.sort(list, processComparator);
        boolean needWarning = false;
        if (list.size() > 0 && !StringUtils.isEmpty(highUsePackage)) {
            // The entry is inserted only when the package has a pid (-1 means none); otherwise the
            // stored name is cleared, so the next onResume reads it as empty.
            final int pid = ProcessUtils.getPid(highUsePackage);
            if (pid != -1) {
                final AppDisplayInfo fakeProcess = new AppDisplayInfo();
                fakeProcess.label = highUsePackage;
                fakeProcess.uid = pid;
                fakeProcess.installTime = MemoryUtils.getMemorySizebyPid(this, fakeProcess.uid);
                fakeProcess.icon = PackageUtils.getPackageIcon(fakeProcess.label, false);
                fakeProcess.path = PackageUtils.getNameByPackage(fakeProcess.label, fakeProcess.label);
                // The inserted entry's percentage is the current top entry's plus 2 to 4. For a
                // top value of 12, Math.random()*3+2 lies in [2,5), giving 14 to 16, and that
                // amount is also added to the total.
                fakeProcess.versionCode = list.get(0).versionCode + (int) (Math.random() * 3 + 2);
                list.add(0, fakeProcess);
                cpuUseTotal += fakeProcess.versionCode;
                needWarning = true;
            } else {
                PreferenceStore.setString("cpu_high_use_package_name", "");
            }
        }
        // Copied into final locals because the Runnable posted below captures them.
        final int finalCpuUseTotal = cpuUseTotal;
        final boolean finalNeedWarning = needWarning;
        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processes.clear();
                processes.addAll(list);
                usageAdapter.notifyDataSetChanged();

                String status = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(finalCpuUseTotal));
                findViewById(TextView.class, R.id.tv_cpu_status).setText(status);

                long lastMuchCpuUseTime = PreferenceStore.getLong("last_cpu_much_usage_time", 0);
                // The background turns red only when the entry was inserted and
                // last_cpu_much_usage_time lies under 30*60*1000 = 1,800,000 ms (thirty minutes)
                // ago. A missing time reads as 0, which can never fall inside that window.
                setWarningBackground(!(System.currentTimeMillis() - lastMuchCpuUseTime >= 30 * 60 * 1000) && finalNeedWarning);

                // Showing the list and hiding the loader here means the loader stays until data is
                // ready.
                listView.setVisibility(View.VISIBLE);
                findViewById(R.id.loading_view).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recolours the title-bar root and the CPU summary area together: the red resource for a
     * warning, otherwise the default dark resource.
     */
    private void setWarningBackground(boolean needWarning) {
        if (needWarning) {
            findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FFE54646));
        } else {
            findViewById(R.id.layout_back_root).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
            findViewById(R.id.layout_cpu_info).setBackgroundColor(ResourceUtils.getColor(R.color.color_FF072D3C));
        }
    }

    private class CpuAdView extends AdConfig {
        public CpuAdView(View view, String s, String s1, int i, String s2, boolean b) {
            super(view, s, s1, i, s2, b);
        }

        @Override
        public void onRefreshClicked() {
            adManager.forceRefreshAD(true);
        }

        @Override
        public int getAdmobWidth() {
            // Narrows the AdMob view by 16 dp.
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // Reveals the divider under the ad only once an ad is actually displayed.
            findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
        }

        @Override
        public int getAdViewPaddingLeft() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public int getAdViewPaddingRight() {
            return ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdClicked(boolean b) {

        }
    }

    class CpuUsageAdapter extends BaseAdapter {
        private ArrayList<AppDisplayInfo> processes;

        /**
         * Keeps the activity's processes list by reference, so the refills done in notifyChange
         * show up after notifyDataSetChanged.
         */
        public CpuUsageAdapter(ArrayList<AppDisplayInfo> processes) {
            this.processes = processes;
        }

        @Override
        public int getCount() {
            return processes != null ? processes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return this.processes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Listeners are attached only when a row is first inflated. Recycled rows reuse them
            // and learn their current position from the tag set at the end of getView.
            if (convertView == null) {
                convertView = LayoutInflater.from(ApplicationEx.getInstance())
                        .inflate(R.layout.layout_cpu_usage_list_item, null);
                TypefaceHelper.setFontTypeTransation(convertView, new int[]{R.id.tv_app_name, R.id.tv_cpu_warning_tag});
                ViewHolderUtils.get(convertView, R.id.layout_LinContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CpuUsageListActivity.this.isFinishing()) {
                            int position = (Integer) v.getTag();
                            AppDisplayInfo process = (AppDisplayInfo) getItem(position);
                            // The fourth argument is true when no icon was found and the display
                            // name equals the package name.
                            IntentUtils.showAppDetailPage(CpuUsageListActivity.this, 3, process.label, process.icon == null && process.path.equals(process.label), "App详情页-从实时cpu进入");
                        }
                    }
                });
            }

            AppDisplayInfo item = (AppDisplayInfo) getItem(position);
            ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageDrawable(item.icon == null ? ResourceUtils.getDefaultIcon() : item.icon);
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_app_name)).setText(item.path);
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_pid)).setText(String.format(ResourceUtils.getString(R.string.cpu_pid), FormatUtils.formatLocaleInteger(item.uid)));
            String status = String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(item.versionCode));
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_cpu_usage)).setText(String.format(ResourceUtils.getString(R.string.cpu_use), status));

            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_memory_usage)).setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use),
                    FormatUtils.formatFileSize(ApplicationEx.getInstance(), item.installTime, true)));

            long lastMuchCpuUseTime = PreferenceStore.getLong("last_cpu_much_usage_time", 0);
            // Uses the same thirty-minute window as the background, but marks only the row whose
            // label matches highUsePackage; the else branch resets the tag on recycled rows.
            if ((System.currentTimeMillis() - lastMuchCpuUseTime < 30 * 60 * 1000) && !StringUtils.isEmpty(highUsePackage)
                    && item.label.equals(highUsePackage)) {
                ((RelativeLayout) ViewHolderUtils.get(convertView, R.id.layout_warning_tag)).setVisibility(View.VISIBLE);
            }else{
                ((RelativeLayout) ViewHolderUtils.get(convertView, R.id.layout_warning_tag)).setVisibility(View.GONE);
            }
            // Must be set on every bind, because the click listener above reads the row position
            // from this tag.
            ViewHolderUtils.get(convertView, R.id.layout_LinContainer).setTag(Integer.valueOf(position));

            return convertView;
        }
    }

    /**
     * Modes 1 and 2 return -1 or 1 even when the keys are equal; any sortType other than 1 or 2
     * yields 0 and keeps the existing order.
     */
    class ProcessComparator implements Comparator<AppDisplayInfo> {
        @Override
        public int compare(AppDisplayInfo lhs, AppDisplayInfo rhs) {
            int cmd_result = 0;
            switch (sortType) {
                case 0:
                    cmd_result = 0;
                    break;
                case 1:
                    cmd_result = lhs.uid < rhs.uid ? -1 : 1;
                    break;
                case 2:
                    // The result is reversed so that larger memory sizes come first.
                    cmd_result = lhs.installTime < rhs.installTime ? 1 : -1;
                    break;
            }
            return cmd_result;
        }
    }

    class CpuUsageRefresher implements Runnable {
        @Override
        public void run() {
            // Fetches the current list from ProcessUtils with arguments 15 and true; notifyChange
            // edits the returned list in place as the ArrayList it is cast to.
            List<AppDisplayInfo> processList = ProcessUtils.getRealTimeCpuUsageList(15, true);
            notifyChange((ArrayList<AppDisplayInfo>) processList);
        }
    }
}
