/*
 * Shows the dangerous apps and malicious behaviours found by a security scan in two collapsible
 * lists, lets the user tick entries, and uninstalls the ticked ones one after another. onCreate
 * fills virusProblems and malwareProblems from the launching intent, then binds views, adapters
 * and listeners. refreshUi redraws counts, visibility and the fix button from those lists. Each
 * entry's dismissed flag is its tick state, and header tri-state boxes, row checkboxes and
 * collectCheckedProblems all read or write it. A one-tap fix walks selectedProblems through
 * currentFixIndex, advancing in onResume each time the uninstall screen returns, while EventBus
 * uninstall events remove entries and lower totalProblemCount until zero leads to the result
 * screen.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.model.dao.SecurityProblemDao;
import com.obvivik.cleaner.security.applock.model.event.LabelHolder;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.view.TriCheckBox;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanResultActivity extends BaseActivity implements View.OnClickListener,
        TriCheckBox.StatusChangeListener {
    /**
     * Header rows of the two sections; each holds a title, an expand arrow and a TriCheckBox with
     * id cb_selector that reports to onStatusChanged.
     */
    private LinearLayout virusHeader;
    private LinearLayout malwareHeader;
    private ListView virusList;
    private ListView malwareList;
    /**
     * 点击以后触发多目标清理流程
     */
    private TextView oneTapFixView;
    /**
     * Both adapters keep a reference to the activity's own problem lists, so adding or removing
     * entries only needs notifyDataSetChanged to show.
     */
    private ProblemAdapter virusAdapter;
    private ProblemAdapter malwareAdapter;
    /**
     * 总问题数
     */
    private int totalProblemCount;
    /**
     * The dismissed flag of each entry in these lists means ticked for fixing, not hidden.
     */
    private List<SecurityProblemInfo> virusProblems = new ArrayList<>();
    private List<SecurityProblemInfo> malwareProblems = new ArrayList<>();
    /**
     * Expanded state per section; tapping the header toggles it, and refreshUi reads it to rotate
     * the arrow and hide the list.
     */
    private boolean virusExpanded = true;
    private boolean malwareExpanded = true;
    //本次需要修复的问题列表
    private List<SecurityProblemInfo> selectedProblems = new ArrayList<>();
    //当前正在修复的问题下标，-1表示未在修复
    private int currentFixIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent data must load before the views are bound, because the adapters are built over
        // the lists and applySavedLocale chooses the malware header status from virusProblems.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        loadIntentData();
        applySavedLocale();
        bindListeners();
        refreshUi();
        // Registration lets onEventMainThread receive uninstall results while the page lives;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
        HotDotManager.resetHotDotInfo(16);
    }

    @Override
    protected void logActivity() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-negative index means a fix run is in progress, so each return from the uninstall
        // screen moves on to the next selected entry, whether or not the app was removed.
        if (currentFixIndex != -1) {
            //从卸载页面回到本页面 此时计算出下一个需要卸载的APP
            processNextFix();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back persists the remaining entries and may route to the main screen instead of only
        // closing.
        cleanupAndFinish(false);
    }

    /**
     * Finds the section views, sets the malware title and initial header status, attaches the
     * adapters and styles the titles.
     */
    private void applySavedLocale() {
        virusHeader = findViewById(LinearLayout.class, R.id.layout_virus_header);
        malwareHeader = findViewById(LinearLayout.class, R.id.layout_malware_header);
        virusList = findViewById(ListView.class, R.id.lv_virus);
        malwareList = findViewById(ListView.class, R.id.lv_malware);
        oneTapFixView = findViewById(TextView.class, R.id.tv_one_tap_fix);
        TextView malwareTitle = malwareHeader.findViewById(R.id.tv_title);
        malwareTitle.setText(R.string.malware);
        TriCheckBox header = malwareHeader.findViewById(R.id.cb_selector);
        // Per getCheckStatus, status 3 is the all-unticked state and 1 the all-ticked one; this
        // matches checkMalwareByDefault, which ticks malware only when no virus entry exists.
        header.setCheckStatus(virusProblems.size() > 0 ? 3 : 1);
        virusAdapter = new ProblemAdapter(virusProblems);
        malwareAdapter = new ProblemAdapter(malwareProblems);
        virusList.setAdapter(virusAdapter);
        malwareList.setAdapter(malwareAdapter);
        findViewById(R.id.layout_back_root).setBackgroundColor
                (ResourceUtils.getColor(R.color.color_FFE54646));
        setPageTitle(R.string.result_page_security);
        TypefaceHelper.setFontType(((TextView)
                virusHeader.findViewById(R.id.tv_title)));
        TypefaceHelper.setFontType(((TextView)
                malwareHeader.findViewById(R.id.tv_title)));

    }

    /**
     * Both header boxes share onStatusChanged, which tells them apart by comparing against the
     * virus header's box.
     */
    private void bindListeners() {
        virusHeader.setOnClickListener(this);
        malwareHeader.setOnClickListener(this);
        oneTapFixView.setOnClickListener(this);
        TriCheckBox virusCheckBox = virusHeader.findViewById(R.id.cb_selector);
        virusCheckBox.setListener(this);
        TriCheckBox malwareCheckBox = malwareHeader.findViewById(R.id.cb_selector);
        malwareCheckBox.setListener(this);
    }

    /**
     * Order matters: checkMalwareByDefault needs both lists filled to know whether any virus entry
     * exists.
     */
    private void loadIntentData() {
        loadScanResults();
        loadUnhandledProblems();
        checkMalwareByDefault();
    }

    /**
     * 读取安全扫描结果
     */
    private void loadScanResults() {
        Intent intent = getIntent();
        // Only the virus and harmful-app categories contribute entries, through a payload list;
        // the network and root checks add nothing here.
        ArrayList<ScanResult> results = (ArrayList<ScanResult>) intent.getSerializableExtra("scan_result");
        if (results != null) {
            for (ScanResult scanResult : results) {
                switch (scanResult.category) {
                    case ACTION_WIFI_ENCRYPT:
                    case ACTION_SSL_SAFE:
                    case ACTION_ARP_SAFE:
                    case ACTION_DNS_SAFE:
                    case ACTION_ROOT_SAFE:
                        //do nothing
                        break;
                    case ACTION_VIRUS:
                    case ACTION_SPITE_APP:
                        if (scanResult.payload != null) {
                            for (SecurityProblemInfo problem : (List<SecurityProblemInfo>)
                                    scanResult.payload) {
                                // Sub-type 5 goes to the malware list unticked, and every other
                                // sub-type goes to the virus list ticked. For example, a payload
                                // of sub-types 0, 5, 0 gives two ticked virus entries and one
                                // unticked malware entry, and adds 3 to totalProblemCount.
                                if (5 == problem.subType) {
                                    //恶意行为收集起来
                                    malwareProblems.add(problem);
                                    problem.dismissed = false;
                                } else {
                                    virusProblems.add(problem);
                                    problem.dismissed = true;
                                }
                                totalProblemCount ++;
                            }
                        }
                        break;
                    default:
                        //未知的结果类型只记录错误
                        Logger.error(new Exception("unhandled Action Result" + scanResult.category));
                        break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void loadUnhandledProblems() {
        Intent intent = getIntent();
        // Stored problems from earlier scans; here sub-type 0 is the virus test, so any other
        // sub-type lands in malware and keeps the dismissed value it arrived with.
        List<SecurityProblemInfo> unHandledResult = (List<SecurityProblemInfo>) intent
                .getSerializableExtra("unHandle_problem");
        if (unHandledResult != null) {
            for (SecurityProblemInfo info : unHandledResult) {
                if (info.subType == 0) {
                    info.dismissed = true;
                    virusProblems.add(info);
                } else {
                    malwareProblems.add(info);
                }
            }
            // 扫描出的 恶意行为+危险APP
            totalProblemCount += unHandledResult.size();
        }
    }

    /**
     * 当危险应用不存在的时候 恶意行为默认勾选
     */
    private void checkMalwareByDefault() {
        // Runs after both loaders, so it also ticks malware entries that came from the unhandled
        // extra.
        if (virusProblems.size() == 0) {
            for (SecurityProblemInfo virus : malwareProblems) {
                virus.dismissed = true;
            }
        }
    }

    /**
     * Gathers ticked entries in list order, virus entries first and then malware; this is the
     * order in which uninstalls are launched.
     */
    private List<SecurityProblemInfo> collectCheckedProblems() {
        List<SecurityProblemInfo> problems = new ArrayList<>();
        List<SecurityProblemInfo> sumList = new ArrayList<>();
        sumList.addAll(virusProblems);
        sumList.addAll(malwareProblems);

        for (SecurityProblemInfo info : sumList) {
            if (info.dismissed) {
                problems.add(info);
            }
        }
        return problems;
    }

    /**
     * Snapshots the ticked entries and disables the button so a second tap cannot start a parallel
     * run; processNextFix re-enables it at the end if ticked entries remain.
     */
    private void startOneTapFix() {
        selectedProblems = collectCheckedProblems();
        oneTapFixView.setEnabled(false);
        //开始根据所有被勾选的 检查结果列表 分别发起修复操作
        processNextFix();
    }

    /**
     * 对选中的列表进行修复操作
     * 包括发起对危险应用以及恶意行为查杀动作
     */
    private void processNextFix() {
        // Trace with two selected entries A and B: the first call moves the index from -1 to 0 and
        // opens A's uninstall screen. The next onResume moves it to 1 for B, and the one after
        // moves it to 2, past the end, so the run resets. With an empty selection, the first call
        // already ends the run.
        currentFixIndex++;
        if (currentFixIndex > selectedProblems.size() - 1) {
            currentFixIndex = -1;
            selectedProblems.clear();
            //修复结束
            //问题总数为0时跳转到结果页
            if (totalProblemCount == 0) {
                openResultAd();
            } else {
                // Entries whose uninstall was cancelled are still in the lists and still ticked,
                // so the button comes back for another attempt.
                List<SecurityProblemInfo> problems = collectCheckedProblems();
                if (problems.size() > 0) {
                    oneTapFixView.setEnabled(true);
                }
            }
        } else {
            SecurityProblemInfo info = selectedProblems.get(currentFixIndex);
            // Both known sub-types open the uninstall screen for the package; the removal arrives
            // through onEventMainThread and the return through onResume.
            switch (info.subType) {
                case 0:
                    PackageUtils.showUninstallActivity(info.packageName);
                    break;
                case 5:
                    PackageUtils.showUninstallActivity(info.packageName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds everything shown from the lists, so any change to a list or a dismissed flag should
     * be followed by a call here.
     */
    private void refreshUi() {
        TextView problemDesc = findViewById(TextView.class, R.id.tv_problem_desc);
        problemDesc.setText(String.format(ResourceUtils.getString(R.string.scan_result_danger_desc_content), totalProblemCount));
        //当前恶意行为的列表为0不显示列表
        malwareList.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusList.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);
        //列表为空时不显示标头
        malwareHeader.setVisibility(malwareProblems.size() > 0 ? View.VISIBLE : View.GONE);
        virusHeader.setVisibility(virusProblems.size() > 0 ? View.VISIBLE : View.GONE);

        // A collapsed section hides its list even when it has entries; the arrow is turned -180
        // degrees when expanded and 0 when collapsed.
        if (virusExpanded) {
            virusAdapter.notifyDataSetChanged();
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
        } else {
            virusList.setVisibility(View.GONE);
            virusHeader.findViewById(R.id.iv_expand_status).setRotation(0);
        }

        if (malwareExpanded) {
            malwareAdapter.notifyDataSetChanged();
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(-180);
        } else {
            malwareList.setVisibility(View.GONE);
            malwareHeader.findViewById(R.id.iv_expand_status).setRotation(0);
        }
        // The button label gets the ticked count, so three ticked entries append " (3)" to the
        // one-tap text. At zero there is no suffix and the button is disabled.
        List<SecurityProblemInfo> problems = collectCheckedProblems();
        int problemCount = problems.size();
        oneTapFixView.setEnabled(problemCount > 0);
        String textTitle = ResourceUtils.getString(R.string.one_tap_solve) +
                (problemCount > 0 ? (" (" + problemCount + ")") : "");
        oneTapFixView.setText(textTitle);
    }

    /**
     * 跳转到安全扫描结果页
     */
    private void openResultAd() {
        // back_to_main passes shouldBackToMain on, and cleanupAndFinish(true) skips its own
        // navigation because the result screen is being opened instead.
        Intent intent = IntentUtils.createActivityStartIntent(this, SecurityResultAdActivity.class);
        intent.putExtra("back_to_main", shouldBackToMain());
        startActivity(intent);
        cleanupAndFinish(true);
    }

    private void updateHeaderCheckBox(SecurityProblemInfo info) {
        // Only sub-type 0 counts as virus here, so a virus-list row with another sub-type updates
        // the malware header.
        boolean isVirus = info.subType == 0;
        View headerView;
        if (isVirus) {
            headerView = virusHeader;
        } else {
            headerView = malwareHeader;
        }
        TriCheckBox header = headerView.findViewById(R.id.cb_selector);
        header.setCheckStatus(getCheckStatus(isVirus));
        //点击后更新状态
        refreshUi();
    }

    /**
     * Maps the ticked count of a section to a TriCheckBox status: 3 when none are ticked, 1 when
     * all are, 2 in between. An empty list has 0 ticked and so gives 3.
     */
    private int getCheckStatus(boolean isVirus) {
        List<SecurityProblemInfo> problems;
        if (isVirus) {
            problems = virusProblems;
        } else {
            problems = malwareProblems;
        }
        int checked = 0;
        for (SecurityProblemInfo info : problems) {
            if (info.dismissed) {
                checked ++;
            }
        }
        if (checked == 0) {
            return 3;
        } else if (checked == problems.size()) {
            return 1;
        } else{
            return 2;
        }
    }

    /**
     * Writes every remaining entry back through SecurityProblemDao before closing, so unfixed
     * problems are kept.
     */
    private void cleanupAndFinish(boolean keepHotDotInfo) {
        for (SecurityProblemInfo info : virusProblems) {
            SecurityProblemDao.addProblemInfo(info, true);
        }
        for (SecurityProblemInfo info : malwareProblems) {
            SecurityProblemDao.addProblemInfo(info, true);
        }
        // The home destination is started only on a plain exit, when the main screen is not in
        // front and the page is meant to return there.
        if (!keepHotDotInfo && !MainActivity.isForeground && shouldBackToMain()) {
            startActivity(HotDotManager.getBackDestIntent(SecurityScanResultActivity.this));
        }
        finish();
    }

    /**
     * 卸载应用的结果
     */
    public void onEventMainThread(LabelHolder result) {
        // Matches the uninstalled package by label in each list and removes the first match from
        // each.
        boolean changed = false;
        SecurityProblemInfo found = null;
        for (SecurityProblemInfo info : virusProblems) {
            if (result.label.equals(info.packageName)) {
                found = info;
                break;
            }
        }
        if (found != null) {
            virusProblems.remove(found);
            changed = true;
        }
        SecurityProblemInfo foundMalware = null;
        for (SecurityProblemInfo info : malwareProblems) {
            if (result.label.equals(info.packageName)) {
                foundMalware = info;
                break;
            }
        }
        if (foundMalware != null) {
            malwareProblems.remove(foundMalware);
            // If the package appears in both lists, the total drops once for each entry; the DAO
            // removes every stored row of the package at once.
            if (found != null) {
                totalProblemCount--;
            }
            found = foundMalware;
            changed = true;
        }
        //问题总数量自减一
        if (changed) {
            totalProblemCount--;
            refreshUi();
            // found is the malware entry when one matched, otherwise the virus entry; it
            // identifies the package to drop from storage.
            SecurityProblemDao.removeProblemInfo(found, false);
            // The lists were already refreshed above; reaching zero opens the result screen and
            // finishes, even in the middle of a fix run.
            if (totalProblemCount <= 0) {
                //问题总数为0时跳转到结果页
                openResultAd();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Header taps only toggle expansion; the tri-state box inside a header reports through
        // onStatusChanged instead.
        switch (v.getId()) {
            case R.id.tv_one_tap_fix:
                startOneTapFix();
                break;
            case R.id.layout_virus_header:
                virusExpanded = !virusExpanded;
                refreshUi();
                break;
            case R.id.layout_malware_header:
                malwareExpanded = !malwareExpanded;
                refreshUi();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStatusChanged(TriCheckBox checkBox, int oldStatus, int newStatus) {
        // Any status other than 3, such as 1 or 2, ticks every entry of that section; 3 unticks
        // them all.
        boolean dismissed = !(3 == newStatus);
        if (virusHeader.findViewById(R.id.cb_selector) == checkBox) {
            for (SecurityProblemInfo info : virusProblems) {
                info.dismissed = dismissed;
            }
        } else {
            for(SecurityProblemInfo info : malwareProblems) {
                info.dismissed = dismissed;
            }
            malwareAdapter.notifyDataSetChanged();
        }
        refreshUi();
    }

    /**
     * Shared by both sections; lookups by position read the activity's list directly, so they
     * follow removals once notifyDataSetChanged has run.
     */
    private class ProblemAdapter extends BaseAdapter {
        private List<SecurityProblemInfo> problems;

        public ProblemAdapter(List<SecurityProblemInfo> problems) {
            this.problems = problems;
        }

        @Override
        public int getCount() {
            return problems.size();
        }

        @Override
        public Object getItem(int position) {
            return problems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps the layout and click listener it was created with, while
            // bindItemView refreshes its content on every call.
            View contentView = convertView;
            if (null == contentView) {
                contentView = createItemView(position);
            }
            bindItemView(contentView, position);
            return contentView;
        }

        /**
         * The layout and row listener are chosen by the sub-type of the entry at creation time;
         * other sub-types get the malware layout without a click listener.
         */
        private View createItemView(int position) {
            View contentView = null;
            SecurityProblemInfo problemInfo = (SecurityProblemInfo) getItem(position);
            switch (problemInfo.subType) {
                case 0:
                    contentView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(
                            R.layout.layout_security_virus_item, null);
                    contentView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position comes from the tag set in bindItemView, not the
                            // captured argument, so a recycled row acts on the entry it currently
                            // shows.
                            int position = (Integer) v.getTag();
                            SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);
                            CheckBox checkBox = (CheckBox) v;
                            // Virus rows copy the checkbox's new checked state into the flag.
                            info.dismissed = checkBox.isChecked();
                            updateHeaderCheckBox(info);
                        }
                    });
                    TypefaceHelper.setFontType((TextView)contentView.findViewById(R.id.tv_app_name));
                    break;
                case 5:
                    contentView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(
                            R.layout.layout_security_malware_item, null);
                    contentView.findViewById(R.id.cb_selector).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (Integer) v.getTag();
                            SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);
                            // Malware rows flip the flag instead of reading the box; the two stay
                            // in step because bindItemView sets the box from the flag.
                            info.dismissed = !info.dismissed;
                            updateHeaderCheckBox(info);
                        }
                    });
                    TypefaceHelper.setFontType((TextView)contentView.findViewById(R.id.tv_app_name));
                    break;
                default:
                    contentView = LayoutInflater.from(SecurityScanResultActivity.this).inflate(
                            R.layout.layout_security_malware_item, null);
                    break;
            }
            return contentView;
        }

        private void bindItemView(View itemView, int position) {
            SecurityProblemInfo info = (SecurityProblemInfo) getItem(position);

            switch (info.subType) {
                case 0:
                    ImageView virusIcon = ViewHolderUtils.get(itemView, R.id.iv_app_icon);
                    virusIcon.setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                    TextView virusName = ViewHolderUtils.get(itemView, R.id.tv_app_name);
                    virusName.setText(PackageUtils.getNameByPackage(info.packageName));
                    TextView virusTitle = ViewHolderUtils.get(itemView, R.id.tv_virus_name);
                    virusTitle.setText(info.virusName);
                    CheckBox selectVirus = ViewHolderUtils.get(itemView, R.id.cb_selector);
                    selectVirus.setChecked(info.dismissed);
                    break;
                case 5:
                    ImageView malwareIcon = ViewHolderUtils.get(itemView, R.id.iv_app_icon);
                    malwareIcon.setImageDrawable(PackageUtils.getPackageIcon(info.packageName));
                    TextView malwareName = ViewHolderUtils.get(itemView, R.id.tv_app_name);
                    malwareName.setText(PackageUtils.getNameByPackage(info.packageName));
                    CheckBox selectMalware = ViewHolderUtils.get(itemView, R.id.cb_selector);
                    selectMalware.setChecked(info.dismissed);
                    break;
                default:
                    Logger.error(new Exception("UnHandle Security Problem type when updateView"));
                    break;
            }
            // The tag is set last for every sub-type, so the row listeners can map a click back to
            // the current position.
            ViewHolderUtils.get(itemView, R.id.cb_selector).setTag(position);
        }
    }
}
