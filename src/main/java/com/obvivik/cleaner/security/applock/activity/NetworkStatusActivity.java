/*
 * Shows live network speed per app. onCreate starts NetworkSpeedMonitor, draws its current list
 * and registers on the EventBus, so each ItemListSummary posted there redraws the list and the
 * total down and up speeds. showList rebuilds the entries list that backs the adapter, moving the
 * package saved as network_high_use_package_name to the top. Tapping a row opens that app's
 * network detail page through IntentUtils.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.NetworkSpeedMonitor;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.ItemListSummary;
import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.SpeedFormatter;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * Real-time network: the connected network, total down/up speed and each app's speed, the app
 * flagged for high use first. A row opens the app's network detail.
 */
public class NetworkStatusActivity extends BaseActivity {
    /**
     * Backs the adapter directly, so it is changed in place and followed by notifyDataSetChanged;
     * replacing the reference would leave the adapter on the old list.
     */
    private final List<TimedEntry> entries = new ArrayList<>();
    private ArrayAdapter<TimedEntry> adapter;

    /**
     * WifiInfo.getSSID() wraps a readable name in quotes.
     */
    public static String extractSSIDString(String ssid) {
        // Example: "Home" with its quotes becomes Home; null, a lone quote character or a value
        // without quotes at both ends is returned unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_status);
        // With no name passed, the layout's own text stays.
        CharSequence networkName = getIntent().getCharSequenceExtra("network_currnet_status");
        if (networkName != null) {
            findViewById(TextView.class, R.id.tv_network_name).setText(networkName);
        }
        adapter = new ArrayAdapter<TimedEntry>(this, R.layout.item_network_app, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_network_app, parent, false);
                }
                // TimedEntry fields are reused here: name holds the package, startTime the
                // download speed and endTime the upload speed, each formatted by SpeedFormatter.
                TimedEntry entry = getItem(position);
                ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_icon)).setImageDrawable(PackageUtils.getPackageIcon(entry.name));
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(entry.name));
                ((TextView) ViewHolderUtils.get(convertView, R.id.down_network_speed_txt)).setText(SpeedFormatter.speedToString(entry.startTime));
                ((TextView) ViewHolderUtils.get(convertView, R.id.up_network_speed_txt)).setText(SpeedFormatter.speedToString(entry.endTime));
                // The tag is set both ways because rows are recycled; otherwise a reused row could
                // keep the tag of another app.
                ViewHolderUtils.get(convertView, R.id.layout_warning_tag).setVisibility(
                        entry.name.equals(PreferenceStore.getString("network_high_use_package_name", "")) ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        ListView listView = findViewById(ListView.class, R.id.lv_network_apps);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes entries, the same list the adapter shows, so the opened app
                // is the tapped row's.
                IntentUtils.showAppDetailPage(NetworkStatusActivity.this, AppDetailActivity.NETWORK,
                        entries.get(position).name, PackageUtils.isSystemApp(entries.get(position).name), "实时网速页面");
            }
        });
        NetworkSpeedMonitor.instance().startMonitor();
        showList(NetworkSpeedMonitor.instance().getShowList());
        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(ItemListSummary summary) {
        showList(summary.items);
    }

    private void showList(List<TimedEntry> list) {
        String highUse = PreferenceStore.getString("network_high_use_package_name", "");
        entries.clear();
        for (TimedEntry entry : list) {
            // Matching entries are inserted at index 0 and the rest appended, so the others keep
            // the monitor's order.
            if (entry.name.equals(highUse)) {
                entries.add(0, entry);
            } else {
                entries.add(entry);
            }
        }
        adapter.notifyDataSetChanged();
        // The totals are read from the monitor at each redraw: index 0 is the down speed and index
        // 1 the up speed.
        String[] total = NetworkSpeedMonitor.instance().getTotalNetworkSpeedString();
        findViewById(TextView.class, R.id.tv_total_down_speed).setText(total[0]);
        findViewById(TextView.class, R.id.tv_total_up_speed).setText(total[1]);
    }

    @Override
    public void onBackPressed() {
        // Back reopens the main screen only when it is not already in front and the caller asked
        // for it through back_to_main.
        if (!MainActivity.isForeground && getIntent().getBooleanExtra("back_to_main", false)) {
            startActivity(HotDotManager.getBackDestIntent(this));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops summaries from reaching a destroyed screen.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
