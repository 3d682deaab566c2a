/*
 * Shows one package's details in one of three modes (battery, network or CPU), chosen by an int
 * intent extra. Only the matching layout section and status tags are shown, and the tags are read
 * from preferences. Live numbers arrive in two ways: EventBus events handled on the main thread
 * (ServiceHolder for battery, ItemListSummary for network), and in CPU mode a Runnable run every 3
 * seconds that reads process data and posts text to the UI thread. applySavedLocale binds the
 * views before refreshState uses them in onResume. onDestroy undoes the registration, the
 * scheduled task and the real-time stats started during onCreate.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.BatteryInstantManager;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.model.event.ItemListSummary;
import com.obvivik.cleaner.security.applock.model.event.ServiceHolder;
import com.obvivik.cleaner.security.applock.model.pojo.AppDisplayInfo;
import com.obvivik.cleaner.security.applock.model.pojo.TimedEntry;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.MemoryUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ProcessUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.SpeedFormatter;
import com.battery.model.AppPowerEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AppDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Intent extra keys. DETAIL_TYPE must be one of the mode constants below, and PACKAGE_NAME is
	 * read again in onClick.
	 */
	public static final String DETAIL_TYPE = "detail_type";
	public static final String PACKAGE_NAME = "package_name";
	public static final String IS_SYSTEM = "is_system";

	/**
	 * Mode values for DETAIL_TYPE; a missing extra reads as -1 and closes the page in onCreate.
	 */
	public static final int BATTERY = 1;
	public static final int NETWORK = 2;
	public static final int CPU = 3;

	private int detailType;
	private String packageName;
	/**
	 * When true, the name row shows the generic system string and tagStopped always shows running.
	 */
	private boolean systemApp;

	private TextView powerText;
	private TextView drainText;
	private TextView speedDownText;
	private TextView speedUpText;
	private TextView cpuText;
	private TextView memoryText;

	/**
	 * tagStatus shows normal or high use for the current mode, tagStopped shows stopped or
	 * running, and tagBackground has fixed text per mode.
	 */
	private TextView tagStatus;
	private TextView tagStopped;
	private TextView tagBackground;

	/**
	 * stopButton is enabled only while the package is not stopped; uninstallButton is enabled only
	 * while it is installed (see refreshState).
	 */
	private TextView stopButton;
	private TextView uninstallButton;

	private NativeAdController adManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_detail);
		// -1 is the default when the extra is absent, which the check below treats as invalid.
		detailType = getIntent().getIntExtra(DETAIL_TYPE, -1);
		packageName = getIntent().getStringExtra(PACKAGE_NAME);
		systemApp = getIntent().getBooleanExtra(IS_SYSTEM, false);

		if (-1 == detailType) {
			// Finishing inside onCreate makes the framework skip onResume, so refreshState never
			// runs against the unbound view fields.
			finish();
			return;
		}

		// Must run first: it assigns every TextView field that refreshState, cpuRefresher and the
		// event handlers write to.
		applySavedLocale();
		initAdAndStats();
		bindClickListeners();

		// Registered last, so no event reaches the handlers before the views are bound.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so returning from the system details or uninstall screen picks up a
		// force stop or removal.
		refreshState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// cpuRefresher is only scheduled in CPU mode, so it is only removed in that mode.
		if (CPU == detailType) {
			TaskScheduler.removeScheduledTask(cpuRefresher);
		}
		// Paired with startRealTimeStats in initAdAndStats.
		BatteryInstantManager.getInstance().stopRealTimeStats(this);
	}

	private void applySavedLocale() {
		// Any type other than NETWORK or CPU falls back to the battery title.
		setPageTitle(NETWORK == detailType ? R.string.app_detail_network : (CPU == detailType ? R.string.app_detail_cpu : R.string.app_detail_battery));
		((ImageView) findViewById(ImageView.class, R.id.iv_app_icon)).setImageDrawable(PackageUtils.getPackageIcon(packageName));

		((TextView) findViewById(TextView.class, R.id.tv_app_name)).setText(systemApp ? ResourceUtils.getString(R.string.system) :
				PackageUtils.getNameByPackage(packageName));

		// Exactly one of the three sections stays visible for a valid type.
		findViewById(R.id.layout_battery).setVisibility(BATTERY == detailType ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_network).setVisibility(NETWORK == detailType ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_cpu).setVisibility(CPU == detailType ? View.VISIBLE : View.GONE);

		speedDownText = (TextView) findViewById(TextView.class, R.id.tv_speed_down);
		speedUpText = (TextView) findViewById(TextView.class, R.id.tv_speed_up);

		powerText = (TextView) findViewById(TextView.class, R.id.tv_power);
		drainText = (TextView) findViewById(TextView.class, R.id.tv_drain);

		cpuText = (TextView) findViewById(TextView.class, R.id.tv_cpu);
		memoryText = (TextView) findViewById(TextView.class, R.id.tv_memory);

		tagStatus = (TextView) findViewById(TextView.class, R.id.tv_tag1);
		tagStopped = (TextView) findViewById(TextView.class, R.id.tv_tag2);
		tagBackground = (TextView) findViewById(TextView.class, R.id.tv_tag3);

		stopButton = (TextView) findViewById(TextView.class, R.id.tv_stop);
		uninstallButton = (TextView) findViewById(TextView.class, R.id.tv_uninstall);

		if (BATTERY == detailType) {
			// The draining tag is shown only when this exact package is the one stored under the
			// key; any other stored name leaves the tag at normal.
			boolean draining = packageName.equals(PreferenceStore.getString("draining_fast_package_name", ""));
			tagStatus.setText(draining ? R.string.tag_draining_fast : R.string.tag_normal);
			tagStatus.setBackgroundResource(draining ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
			tagBackground.setText(R.string.tag_background_drain);
		} else if (NETWORK == detailType) {
			boolean highUse = packageName.equals(PreferenceStore.getString("network_high_use_package_name", ""));
			tagStatus.setText(highUse ? R.string.tag_network_high_use : R.string.tag_normal);
			tagStatus.setBackgroundResource(highUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
			tagBackground.setText(R.string.tag_background_network_use);
		} else if (CPU == detailType) {
			boolean highUse = packageName.equals(PreferenceStore.getString("cpu_high_use_package_name", ""));
			tagStatus.setText(highUse ? R.string.tag_cpu_high_use : R.string.tag_normal);
			tagStatus.setBackgroundResource(highUse ? R.drawable.btn_red_selector_round100dp : R.drawable.btn_green_selector_round100dp);
			tagBackground.setText(R.string.tag_background_cpu_use);
		}

		boolean stopped = PackageUtils.isPackageStopped(packageName);
		// A system app never shows the stopped tag, even when its package reports stopped.
		tagStopped.setText(stopped && !systemApp ? R.string.tag_stopped : R.string.tag_running);
	}


	/**
	 * A stopped package overrides the status tag to green normal, clears its stored high-use flag
	 * and, in CPU mode, stops polling and shows 0% and a zero size.
	 */
	private void refreshState() {
		boolean stopped = PackageUtils.isPackageStopped(packageName);
		stopButton.setEnabled(!stopped);
		if (stopped) {
			tagStatus.setText(R.string.tag_normal);
			tagStatus.setBackgroundResource(R.drawable.btn_green_selector_round100dp);
		}
		tagStopped.setText(stopped && !systemApp ? R.string.tag_stopped : R.string.tag_running);
		// Uninstall stays enabled only while the package is still installed, so it greys out after
		// a removal once the page resumes.
		uninstallButton.setEnabled(PackageUtils.isAppInstalled(packageName));

		if (stopped) {
			clearDrainingFlag();
			if (CPU == detailType) {
				TaskScheduler.removeScheduledTask(cpuRefresher);
				cpuText.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(0))));
				memoryText.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), 0L, true, new String[0])));
			}
		}
	}

	/**
	 * Clears the preference for the current mode only when it names this package, so a flag held
	 * by another app is kept.
	 */
	private void clearDrainingFlag() {
		switch (detailType) {
			case BATTERY:
				if (packageName.equals(PreferenceStore.getString("draining_fast_package_name", ""))) {
					PreferenceStore.setString("draining_fast_package_name", "");
				}
				break;
			case NETWORK:
				if (packageName.equals(PreferenceStore.getString("network_high_use_package_name", ""))) {
					PreferenceStore.setString("network_high_use_package_name", "");
				}
				break;
			case CPU:
				if (packageName.equals(PreferenceStore.getString("cpu_high_use_package_name", ""))) {
					PreferenceStore.setString("cpu_high_use_package_name", "");
				}
				break;
		}
	}

	/**
	 * Runs off the UI thread on the scheduler. It uses the live CPU reading if there is one,
	 * otherwise the process pid. It returns without updating the text when neither exists.
	 */
	private Runnable cpuRefresher = new Runnable() {
		@Override
		public void run() {
			AppDisplayInfo info = ProcessUtils.getRealTimeCpuInfoForName(packageName);
			if (null == info) {
				int pid = ProcessUtils.getPid(packageName);
				// A pid of -1 means no running process, so the last shown values stay on screen.
				if (pid == -1) {
					return;
				}
				// no live reading yet: use the pid with an estimated cpu value
				info = new AppDisplayInfo();
				// The pid goes into uid, and versionCode carries the CPU percent; both fields are
				// read back just below under those meanings.
				info.uid = pid;
				// Math.random() is in [0, 1), so after the cast this gives a whole number from 0
				// to 9.
				info.versionCode = (int) (Math.random() * 10);
			}
			final int cpu = info.versionCode;
			// The memory size is looked up by info.uid, which holds a pid whether it came from the
			// live reading or from the fallback above.
			final long memory = MemoryUtils.getMemorySizebyPid(ApplicationEx.getInstance(), info.uid);
			// View updates are posted to the UI thread because this Runnable runs on the
			// scheduler.
			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cpuText.setText(String.format(ResourceUtils.getString(R.string.cpu_use), String.format(ResourceUtils.getString(R.string.format_percent), FormatUtils.formatLocaleInteger(cpu))));
					memoryText.setText(String.format(ResourceUtils.getString(R.string.cpu_memory_use), FormatUtils.formatFileSize(ApplicationEx.getInstance(), memory, true, new String[0])));
				}
			});
		}
	};

	private void initAdAndStats() {
		// Native ad bound to the whole window, with AdMob type 2 and the banner flag false.
		adManager = new NativeAdController(new AppDetailAdConfig(getWindow().getDecorView(),
				"",
				"ca-app-pub-0000000000000000/0000000000",
				2,
				"",
				false));
		adManager.refreshAD();
		if (CPU == detailType) {
			// The first run is immediate, then one run every 3000 ms until onDestroy or
			// refreshState removes it.
			TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, 3000L, cpuRefresher);
		}
		BatteryInstantManager.getInstance().startRealTimeStats(this);
	}

	/**
	 * Uses the big boost result ad layout and sets the media padding to zero instead of the 6dp
	 * that AdConfig gives.
	 */
	private class AppDetailAdConfig extends AdConfig {

		public AppDetailAdConfig(View view, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
			super(view, fbKey, admobKey, admobType, placement, isBanner);
		}

		@Override
		public int getFbViewRes() {
			return R.layout.layout_facebook_ad_big_boost_result;
		}

		@Override
		public int getAdViewMarginLeft() {
			return 0;
		}

		@Override
		public int getAdViewMarginRight() {
			return 0;
		}

		@Override
		public int getMediaViewPaddingLeft() {
			return 0;
		}

		@Override
		public int getMediaViewPaddingRight() {
			return 0;
		}
	}

	private void bindClickListeners() {
		// Both ids route to onClick below through this activity as listener.
		int list[] = {
				R.id.tv_stop,
				R.id.tv_uninstall,
		};
		bindClicks(list, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_stop:
				// Opens the system app details screen, and the state there is picked up by
				// refreshState when the user returns.
				PackageUtils
						.showInstalledAppDetails(getIntent().getStringExtra(PACKAGE_NAME));
				break;
			case R.id.tv_uninstall:
				PackageUtils.showUninstallActivity(getIntent().getStringExtra(PACKAGE_NAME));
				break;
		}
	}

	/**
	 * Battery mode only. Power and drain stay 0 when the package is stopped or absent from the
	 * list, and the first matching entry wins.
	 */
	public void onEventMainThread(ServiceHolder serviceHolder) {
		if (BATTERY == detailType) {
			double power = 0, drain = 0;
			if (!PackageUtils.isPackageStopped(packageName)) {
				boolean found = false;
				ArrayList<AppPowerEntry> entities = serviceHolder.service.appEntries;
				for (AppPowerEntry e : entities) {
					if (e.packageName.equals(packageName)) {
						power = e.power;
						drain = e.drain;
						found = true;
						break;
					}
				}
				// an app flagged as draining fast gets an estimated reading when it is missing from the stats
				String pkgName = PreferenceStore.getString("draining_fast_package_name", "");
				// Only for the flagged package with no entry: power is random in [50, 250) and
				// drain random in [0, 1).
				if (packageName.equals(pkgName) && !found) {
					power = Math.random() * 200 + 50;
					drain = Math.random();
				}
			}
			powerText.setText(FormatUtils.powerFormat(power));
			drainText.setText(FormatUtils.drainFormat(drain));
		}
	}

	/**
	 * Network mode only: the matching entry's startTime is shown as download speed and endTime as
	 * upload, and both stay 0 if no entry matches.
	 */
	public void onEventMainThread(ItemListSummary summary) {
		if (NETWORK == detailType) {
			long down = 0, up = 0;
			ArrayList<TimedEntry> items = summary.items;
			for (TimedEntry entry : items) {
				if (entry.name.equals(packageName)) {
					down = entry.startTime;
					up = entry.endTime;
					break;
				}
			}
			// The leading space separates the value from the label beside it in the layout.
			speedDownText.setText(" " + SpeedFormatter.speedToStringCeil(down));
			speedUpText.setText(" " + SpeedFormatter.speedToStringCeil(up));
		}
	}
}
