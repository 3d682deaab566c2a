/*
 * Lists each app's power and drain from the battery stats, along with totals and a status header.
 * The latest snapshot is read from PowerSaveManager when the page is created. After that, the list
 * and totals are replaced each time a ServiceHolder event with a non-empty entry list arrives on
 * the main thread. The package stored under draining_fast_package_name is cleared after 30
 * minutes. While it is set, it drives the red header and the row tag, and it is pinned first in
 * the list. Tapping a row opens AppDetailActivity in battery mode.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.core.PowerSaveManager;
import com.battery.model.AppPowerEntry;
import com.battery.model.RealTimeStatsData;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.BatteryInstantManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.model.event.ServiceHolder;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class BatteryInstantActivity extends BaseActivity {

	private BatteryInstantAdapter adapter;

	/**
	 * This list object is the same one as statsData.appEntries and the adapter's list; the event
	 * handler reorders it in place.
	 */
	private ArrayList<AppPowerEntry> entries = new ArrayList<>();

	/**
	 * Read once when the instance is created, and cleared by applySavedLocale along with a stale
	 * flag. The pinned first entry uses this value, while the header and the row tags read the
	 * preference fresh.
	 */
	private String drainingPackage = PreferenceStore.getString("draining_fast_package_name", "");

	private ListView listView;

	/**
	 * Starts as an empty instance and is replaced by the PowerSaveManager snapshot in
	 * applySavedLocale.
	 */
	private RealTimeStatsData statsData = new RealTimeStatsData();

	private NativeAdController adManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_battery_instant);
		// Must precede initViews, which builds the adapter and the totals from the entries and
		// statsData set here.
		applySavedLocale();
		initViews();
		bindBackButton();

		// start to get power draining data
		BatteryInstantManager.getInstance().startRealTimeStats(this);
		// Records the notification click time only when the caller type matches this tag.
		if (callerTypeEquals("实时耗电-快速耗电通知点击")) {
			((PowerSaveManager) PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext())).markClickNotifyTime();
		}
		// The guard keeps a second register call from being made for this instance.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		BatteryInstantManager.getInstance().stopRealTimeStats(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back press goes through onFinish, the same path as the on-screen back button.
		onFinish();
	}

	private void applySavedLocale() {
		// The window is 1000*60*30 = 1,800,000 ms. A time that was never stored reads as 0, so the
		// elapsed time always exceeds the window and the flag is cleared.
		if ((System.currentTimeMillis() - PreferenceStore.getLong("last_drain_fast_time", 0L)) >= (1000L * 60L * 30L)) {
			PreferenceStore.setString("draining_fast_package_name", "");
			drainingPackage = "";
		}
		statsData = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getRealTimeStatsData();
		// entries now points at the snapshot's own list, not a copy.
		entries = statsData.appEntries;

		adManager = new NativeAdController(new BatteryInstantAdConfig(getWindow().getDecorView(),
				"",
				"ca-app-pub-0000000000000000/0000000001",
				0,
				"",
				true));
		// 5*60*1000 = 300,000 ms, so the ad refreshes every five minutes.
		adManager.setRefreshInterval(5 * 60 * 1000L);
		// Automatic refresh on click is off; a refresh tap instead forces a reload through
		// onRefreshClicked in the config below.
		adManager.setRefreshWhenClicked(false);
		adManager.refreshAD();
	}

	private void initViews() {
		((TextView) findViewById(R.id.tv_title)).setText(R.string.page_battery_instant);
		updateHeader();
		adapter = new BatteryInstantAdapter(this, entries);
		listView = (ListView) findViewById(R.id.battery_power_list);
		listView.setAdapter(adapter);
		findViewById(TextView.class, R.id.instant_total_power_value).setText(FormatUtils.powerFormat(statsData.totalPower));
		findViewById(TextView.class, R.id.instant_total_drain_value).setText(FormatUtils.drainFormat(statsData.totalDrain));
		// The loading view stays until a snapshot with entries arrives, either here or in
		// onListDataChanged.
		if (entries.size() > 0) {
			findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
		}
		TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tv_title,
				R.id.tv_status,
				R.id.tv_list_title});
	}

	private void updateHeader() {
		findViewById(R.id.layout_back_root).setBackgroundColor(headerColor());
		findViewById(R.id.layout_header).setBackgroundColor(headerColor());
		((TextView) findViewById(R.id.tv_status))
				.setText(isDrainingFast() ? ResourceUtils.getString(R.string.battery_save_consumeh) : ResourceUtils
						.getString(R.string.battery_consume_normal));
	}

	/**
	 * Any non-empty stored name counts, whether or not that package appears in the list.
	 */
	private boolean isDrainingFast() {
		return !TextUtils.isEmpty(PreferenceStore.getString("draining_fast_package_name", ""));
	}

	private int headerColor() {
		// Red while a package is flagged as draining fast, dark otherwise.
		return ResourceUtils.getColor(isDrainingFast() ? R.color.color_FFE54646 : R.color.color_FF072D3C);
	}

	public void onFinish() {
		finish();
	}

	private void bindBackButton() {
		findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onFinish();
			}
		});
	}

	/**
	 * Narrows the AdMob width by 16dp, sets side padding to 16dp and shows the bottom separator
	 * once the ad is displayed.
	 */
	private class BatteryInstantAdConfig extends AdConfig {

		public BatteryInstantAdConfig(View view, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
			super(view, fbKey, admobKey, admobType, placement, isBanner);
		}

		@Override
		public void onRefreshClicked() {
			adManager.forceRefreshAD(true);
		}

		@Override
		public int getAdmobWidth() {
			return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
		}

		@Override
		public void onAdShow() {
			super.onAdShow();
			BatteryInstantActivity.this.findViewById(R.id.ad_separator_bottom).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdClicked(boolean isAdmob) {
		}

		@Override
		public int getAdViewPaddingLeft() {
			return ScreenUtils.dp2Px(16);
		}

		@Override
		public int getAdViewPaddingRight() {
			return ScreenUtils.dp2Px(16);
		}
	}

	/**
	 * Hides the loading view, then points the adapter at the current entries before asking it to
	 * redraw.
	 */
	public void onListDataChanged() {
		findViewById(TextView.class, R.id.loading_view).setVisibility(View.GONE);
		adapter.setList(entries);
		adapter.notifyDataSetChanged();
	}

	public void onEventMainThread(ServiceHolder serviceHolder) {
		RealTimeStatsData data = serviceHolder.service;
		// An update with no entries is ignored, so the list and totals keep their last values
		// instead of going blank.
		if(data.appEntries.size() != 0){
			statsData = data;
			entries = statsData.appEntries;

			// the app flagged as draining fast is always listed first, with an estimated reading if it is missing
			if (!StringUtils.isEmpty(drainingPackage)) {
				AppPowerEntry drainPwEntry = null;
				for (AppPowerEntry e : entries) {
					if (e.packageName.equals(drainingPackage)) {
						drainPwEntry = e;
						break;
					}
				}
				if (drainPwEntry != null) {
					// The found entry is removed before the insert at index 0, so it is listed
					// only once.
					entries.remove(drainPwEntry);
				} else {
					drainPwEntry = new AppPowerEntry();
					drainPwEntry.packageName = drainingPackage;
					// A flagged package missing from the stats gets random power in [50, 250) and
					// random drain in [0, 1).
					drainPwEntry.power = 50 + 200 * Math.random();
					drainPwEntry.drain = Math.random();
				}
				entries.add(0, drainPwEntry);
			}
			this.onListDataChanged();
			// The totals come straight from statsData and do not include the pinned entry's
			// values.
			findViewById(TextView.class, R.id.instant_total_power_value).setText(FormatUtils.powerFormat(statsData.totalPower));
			findViewById(TextView.class, R.id.instant_total_drain_value).setText(FormatUtils.drainFormat(statsData.totalDrain));
			updateHeader();
		}
	}

	/**
	 * Binds rows to the entry list it was given; setList swaps the list, and the caller must then
	 * call notifyDataSetChanged.
	 */
	public class BatteryInstantAdapter extends BaseAdapter {

		private ArrayList<AppPowerEntry> items;

		public BatteryInstantAdapter(Context context, ArrayList<AppPowerEntry> items) {
			this.items = items;
		}

		public void setList(ArrayList<AppPowerEntry> list) {
			items = list;
		}

		@Override
		public int getCount() {
			// A null list shows as an empty list.
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The click listener is attached only when a row is first inflated. It finds its entry
			// through the view tag, which is reset on every bind, so a recycled row opens the
			// entry it now shows.
			if (convertView == null) {
				convertView = LayoutInflater.from(BatteryInstantActivity.this).inflate(R.layout.layout_battery_instant_item, null);


				((LinearLayout) ViewHolderUtils.get(convertView, R.id.layout_battery_instant_item))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								int pos = (Integer) v.getTag();
								AppPowerEntry e = items.get(pos);
								// Skips starting the detail page when this activity is already
								// finishing.
								if (!(isFinishing())) {
									IntentUtils.showAppDetailPage(
											BatteryInstantActivity.this, AppDetailActivity.BATTERY, e.packageName, false, "App详情页-从实时耗电进入");
								}
							}
						});

				TypefaceHelper.setFontTypeTransation(convertView, new int[]{R.id.id_battery_usage_title});

			}

			AppPowerEntry entry = (AppPowerEntry) getItem(position);

			((ImageView) ViewHolderUtils.get(convertView, R.id.id_battery_usage_icon))
					.setImageDrawable(PackageUtils.getPackageIcon(entry.packageName));
			((TextView) ViewHolderUtils.get(convertView, R.id.id_battery_usage_title))
					.setText(PackageUtils.getNameByPackage(entry.packageName));
			((TextView) ViewHolderUtils.get(convertView, R.id.id_battery_power))
					.setText(FormatUtils.powerFormat(entry.power));
			((TextView) ViewHolderUtils.get(convertView, R.id.id_battery_drain))
					.setText(FormatUtils.drainFormat(entry.drain));
			// The preference is read per row, so the tag follows the current stored value rather
			// than the drainingPackage field.
			if (entry.packageName.equals(PreferenceStore.getString("draining_fast_package_name",
					""))) {
				((LinearLayout) ViewHolderUtils.get(convertView, R.id.layout_tag))
						.setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) ViewHolderUtils.get(convertView, R.id.layout_tag))
						.setVisibility(View.GONE);
			}
			((LinearLayout) ViewHolderUtils.get(convertView, R.id.layout_battery_instant_item))
					.setTag(Integer.valueOf(position));
			((LinearLayout) ViewHolderUtils.get(convertView, R.id.layout_tag))
					.setTag(Integer.valueOf(position));
			return convertView;
		}
	}

}
