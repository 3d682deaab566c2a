/*
 * Runs the settings screen, where the user picks the app language, picks which of three pages
 * opens first and switches the quick-charging option on or off. onCreate inflates the layout, lets
 * initData fill the language and tab lists and show the stored choices, and then routes taps on
 * four rows to onClick. onClick opens one of two dialogs, toggles the charging flag or closes the
 * screen. The dialogs' adapters read the same `tabs` and `languages` lists that initData fills, so
 * a list position is also the index of the chosen item. Choosing a new language saves it, finishes
 * this screen and starts a new copy with the "langchanged" extra set.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.TimestampHolder;
import com.obvivik.cleaner.security.applock.model.pojo.LanguageInfo;
import com.obvivik.cleaner.security.applock.util.Analytics;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.LanguageManager;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity itself is the click listener for every row wired in setClickListeners; onClick
 * tells the rows apart by view id.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener{
    private ListView listSelectTab;
    /**
     * One adapter instance serves every opening of the tab dialog; each opening attaches it to a
     * newly inflated list.
     */
    private TabAdapter tabAdapter = new TabAdapter();
    /**
     * Filled in page order 0, 1, 2, so a list index equals the page number stored under
     * "default_show_page".
     */
    private List<TabItem> tabs = new ArrayList<TabItem>();
    /**
     * True when this copy was started by a language switch, read from the intent extra or set just
     * before the restart.
     */
    private boolean languageChanged;
    private LanguageManager languageManager;
    /**
     * Its order sets the rows of the language dialog, and the click handler reads the chosen entry
     * by position.
     */
    private List<LanguageInfo> languages = new ArrayList<LanguageInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Has to run after setContentView, because initData looks up views in the inflated layout.
        initData();
        setClickListeners();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Appends 16 entries with no clearing first, so it must run only once per activity, as
     * initData does. It then shows the name whose code matches the stored language; a code outside
     * these 16 leaves the label as the layout set it.
     */
    private void setupLanguages() {
        LanguageInfo language1 = new LanguageInfo("English","en");
        LanguageInfo language2 = new LanguageInfo("中文","zh");
        LanguageInfo language3 = new LanguageInfo("العربية","ar");
        LanguageInfo language4 = new LanguageInfo("Deutsch","de");
        LanguageInfo language5 = new LanguageInfo("Español","es");
        LanguageInfo language6 = new LanguageInfo("Français","fr");
        LanguageInfo language7 = new LanguageInfo("हिन्दी","hi");
        LanguageInfo language8 = new LanguageInfo("Indonesia","in");
        LanguageInfo language9 = new LanguageInfo("Italiano","it");
        LanguageInfo language10 = new LanguageInfo("日本語","ja");
        LanguageInfo language11 = new LanguageInfo("한국어","ko");
        LanguageInfo language12 = new LanguageInfo("Português","pt");
        LanguageInfo language13 = new LanguageInfo("Русский","ru");
        LanguageInfo language14 = new LanguageInfo("ไทย","th");
        LanguageInfo language15 = new LanguageInfo("Türkçe","tr");
        LanguageInfo language16 = new LanguageInfo("Tiếng Việt","vi");
        this.languages.add(language1);
        this.languages.add(language2);
        this.languages.add(language3);
        this.languages.add(language4);
        this.languages.add(language5);
        this.languages.add(language6);
        this.languages.add(language7);
        this.languages.add(language8);
        this.languages.add(language9);
        this.languages.add(language10);
        this.languages.add(language11);
        this.languages.add(language12);
        this.languages.add(language13);
        this.languages.add(language14);
        this.languages.add(language15);
        this.languages.add(language16);

        // Each branch calls getLanguage again; the first code that matches picks the native-script
        // name, e.g. "de" shows "Deutsch".
        if (languageManager.getLanguage().equals("en")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("English");
        } else if (languageManager.getLanguage().equals("zh")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("中文");
        } else if (languageManager.getLanguage().equals("ar")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
        } else if (languageManager.getLanguage().equals("de")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
        } else if (languageManager.getLanguage().equals("es")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Español");
        } else if (languageManager.getLanguage().equals("fr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Français");
        } else if (languageManager.getLanguage().equals("hi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
        } else if (languageManager.getLanguage().equals("in")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
        } else if (languageManager.getLanguage().equals("it")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
        } else if (languageManager.getLanguage().equals("ja")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
        } else if (languageManager.getLanguage().equals("ko")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
        } else if (languageManager.getLanguage().equals("pt")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Português");
        } else if (languageManager.getLanguage().equals("ru")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
        } else if (languageManager.getLanguage().equals("th")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
        } else if (languageManager.getLanguage().equals("tr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
        } else if (languageManager.getLanguage().equals("vi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
        }

    }

    /**
     * Must run before any dialog opens, because both adapters read the lists it fills.
     */
    private void initData() {
        this.languageManager = LanguageManager.get();
        setupLanguages();
        // Defaults to false when the screen is opened normally rather than restarted after a
        // language switch.
        languageChanged = getIntent().getBooleanExtra("langchanged", false);
        findViewById(TextView.class, R.id.tv_title).setText(R.string.settings);
        // When nothing is stored, page 1 is assumed, so the label shows the boost page title.
        int tabkey = PreferenceStore.getInt("default_show_page", 1);
        TabItem tabItem;
        tabItem = new TabItem(0, ResourceUtils.getString(R.string.clean_page));
        tabs.add(tabItem);
        tabItem = new TabItem(1, ResourceUtils.getString(R.string.boost_page));
        tabs.add(tabItem);
        tabItem = new TabItem(2, ResourceUtils.getString(R.string.security_page));
        tabs.add(tabItem);
        // Uses the stored page number as a list index, which works because the three items were
        // added in page order.
        findViewById(TextView.class, R.id.tv_current_tab).setText(tabs.get(tabkey).title);

        // Shows the switch state saved by toggleQuickCharging; off is assumed when nothing is
        // stored.
        boolean isChargingSwitch = PreferenceStore.getBoolean("quick_charging_enable", false);
        findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(
                isChargingSwitch ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
    }

    private void setClickListeners() {
        findViewById(R.id.layout_language).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.layout_selectTab).setOnClickListener(this);
        findViewById(R.id.layout_charging_switch).setOnClickListener(this);
    }


    private void showLanguageDialog() {
        // Skips the dialog when the activity is already finishing, since its window may be going
        // away.
        if (!isFinishing()) {
            final Dialog dialog = new Dialog(this, R.style.dialog);
            View contentView = View.inflate(this, R.layout.dialog_setting_language, null);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(contentView);
            ListView listView = (ListView) contentView.findViewById(R.id.list);
            LanguageAdapter languageAdapter = new LanguageAdapter();
            listView.setAdapter(languageAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    dialog.dismiss();
                    // Reads the last language written by this handler, with "" as the default, so
                    // the first choice ever always differs and starts a restart.
                    String fileLangName = app.getGlobalSettingPreference().getString("lion_language", "");
                    String languageName = languages.get(position).getShortName();
                    // Picking the stored language only closes the dialog. For example, stored "en"
                    // and a tap on "Deutsch" (position 3) gives "de", which differs, so the switch
                    // goes ahead.
                    if (!fileLangName.equals(languageName)) {

                        // Saves the code in the language manager first, then refreshes it so the
                        // new locale takes effect before the screen is rebuilt.
                        languageManager.saveLanguage(((LanguageInfo) languages.get(position)).getShortName());
                        LanguageManager.get().refreshLanguage();
                        app.getGlobalSettingPreference().edit().putString("lion_language", languageName).commit();
                        // Closes this copy; the new copy started below inflates its strings again
                        // under the new language.
                        finish();

                        // Posts a TimestampHolder event on the default EventBus so that
                        // subscribers elsewhere learn the language changed.
                        EventBus.getDefault().post(new TimestampHolder());
                        Intent intent = IntentUtils.createActivityStartIntent(SettingActivity.this, SettingActivity.class);
                        intent.putExtra("langchanged", true);
                        languageChanged = true;
                        startActivity(intent);
                    }

                }
            });
            dialog.show();
        }
    }


    /**
     * Pairs a page number with the title shown for it in the label and the tab dialog.
     */
    private class TabItem {
        int page;
        String title;

        public TabItem(int page, String title) {
            this.page = page;
            this.title = title;
        }
    }

    class TabAdapter extends BaseAdapter{
        @Override
        public int getCount(){
            return tabs.size();
        }
        @Override
        public Object getItem(int position){
            return tabs.get(position);
        }
        @Override
        public long getItemId(int position){
            return position;
        }
        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            // Inflates a new row on every call and does not reuse convertView, so each row is
            // built from scratch.
            convertView = View.inflate(SettingActivity.this,R.layout.layout_tab_choose_item,null);
            TabItem tabItem = (TabItem)(getItem(position));
            TextView tabTv = (TextView)convertView.findViewById(R.id.tv_tabshow);
            ImageView IconImage = (ImageView)convertView.findViewById(R.id.iv_selected);
            tabTv.setText(tabItem.title);
            // Reads the stored page for each row, so the check mark follows the latest choice each
            // time the dialog opens.
            int tabkey = PreferenceStore.getInt("default_show_page", 1);
            if(tabkey == tabItem.page){
                IconImage.setVisibility(View.VISIBLE);
            }else{
                IconImage.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    class LanguageAdapter extends BaseAdapter {
        LanguageAdapter() {
        }

        public int getCount() {
            return languages.size();
        }

        public Object getItem(int i) {
            return languages.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Marks a row from the locale in the resources' current configuration, not from the stored
         * "lion_language" value.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = View.inflate(SettingActivity.this, R.layout.layout_language_choose_item, null);
            TextView country = (TextView) view.findViewById(R.id.tv_country);
            ImageView checked = (ImageView) view.findViewById(R.id.iv_checked);
            country.setText(((LanguageInfo) languages.get(i)).getLanguageName());
            String currentLang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
            // Tests with endsWith on the lower-cased locale language; for example, locale language
            // "zh" marks the "zh" row.
            if (currentLang.endsWith(((LanguageInfo) languages.get(i)).getShortName())) {
                checked.setVisibility(View.VISIBLE);
            } else {
                checked.setVisibility(View.GONE);
            }

            return view;
        }
    }


    private void refreshSettings() {
    }

    /**
     * Reads the stored flag, inverts it, saves it and updates the switch icon, so each tap turns
     * it from off to on or back again.
     */
    private void toggleQuickCharging(){
        boolean isOpen = !PreferenceStore.getBoolean("quick_charging_enable", false);
        PreferenceStore.setBoolean("quick_charging_enable", isOpen);
        findViewById(ImageView.class, R.id.iv_charging_switch).setImageResource(isOpen ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
        // Wraps the single event in a start and end session; the event name depends on the new
        // state.
        Analytics.onStartSession(ApplicationEx.getInstance());
        Analytics.logEvent(isOpen ? "SmartLock开启-设置项" : "SmartLock关闭-设置项");
        Analytics.onEndSession(ApplicationEx.getInstance());
    }

    private void handleBack() {
        if (languageChanged) {
            refreshSettings();
        }
        finish();
    }

    /**
     * Only the four ids registered in setClickListeners reach this method; the default case
     * ignores any other view.
     */
    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.layout_language:
                showLanguageDialog();
                break;
            case R.id.ll_back:
                handleBack();
                break;
            case R.id.layout_selectTab:
                showTabDialog();
                break;
            case R.id.layout_charging_switch:
                toggleQuickCharging();
                break;
            default:
                break;
        }
    }
    /**
     * Each opening inflates a new dialog and list but reuses the shared tabAdapter, whose rows
     * read the stored page.
     */
    private void showTabDialog(){
        if(!isFinishing()){
            final Dialog dialog = new Dialog(this,R.style.dialog);
            View contentView = View.inflate(this,R.layout.diolog_setting_selecttab,null);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(contentView);
            listSelectTab = (ListView) contentView.findViewById(R.id.list_selectTab);
            listSelectTab.setAdapter(tabAdapter);
            listSelectTab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The position is used directly as an index into `tabs`, and the item's page
                    // number is what gets saved.
                    TabItem tabItem = (TabItem) tabs.get(position);
                    PreferenceStore.setInt("default_show_page", tabItem.page);
                    // Updates the label straight away, because initData will not run again while
                    // this activity is alive.
                    findViewById(TextView.class, R.id.tv_current_tab).setText(tabItem.title);
                    dialog.dismiss();
                    Map<String, String> extra = new HashMap<String, String>();
                    // Sends the page number as a decimal string under "key", e.g. "2" for the
                    // security page.
                    extra.put("key", "" + tabItem.page);
                    Analytics.logEvent("设置启动页面", extra);
                }

            });

            dialog.show();
        }
    }
}
