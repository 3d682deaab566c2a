/*
 * Shows a ranked list of apps by their share of battery use, taken from the power-save stats
 * snapshot, with a banner ad above it. onCreate inflates the layout and then calls
 * applySavedLocale, which sets up the list adapter and the ad controller, copies the snapshot's
 * app list into rankList once, and prints the snapshot's update time. RankAdapter draws each row
 * from rankList. The first two rows get highlight colours. onResume only redraws the list, and it
 * depends on onCreate having already created the adapter.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.battery.core.PowerSaveManager;
import com.battery.model.AppStats;
import com.battery.model.StatsData;
import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.ads.AdConfig;
import com.obvivik.cleaner.security.applock.ads.NativeAdController;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.PackageUtils;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.view.CircleProgressBar;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BatteryRankActivity extends BaseActivity {
    /**
     * Filled once from the stats snapshot. The order of this list is the displayed rank, since
     * each row's number is its position plus one.
     */
    private ArrayList<AppStats> rankList = new ArrayList<>();
    private ListView listView;
    private RankAdapter adapter;
    /**
     * Formats the snapshot's update timestamp as two-digit month and day, a four-digit year and
     * 24-hour time. It is static, so every instance of this screen shares the one formatter.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
    private NativeAdController adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_rank);
        applySavedLocale();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the reference means a late onRefreshClicked from the banner after destroy would
        // hit a null controller.
        adManager = null;
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout. It
     * also creates the adapter that onResume later calls.
     */
    private void applySavedLocale() {
        findViewById(TextView.class, R.id.tv_title).setText(R.string.battery_use_rank);
        listView = findViewById(ListView.class, R.id.lv_battery_rank);
        adapter = new RankAdapter();
        listView.setAdapter(adapter);
        BannerAd bannerAd = new BannerAd(getWindow().getDecorView(), "", "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", 0, "", true);
        adManager = new NativeAdController(bannerAd);
        // 300000 ms is five minutes between automatic ad refreshes.
        long refreshInterval = 300000;
        adManager.setRefreshInterval(refreshInterval);
        adManager.setRefreshWhenClicked(false);
        adManager.refreshAD();
        // Reads the snapshot once. rankList is not reloaded in onResume, so the ranking stays as
        // it was when the screen opened.
        StatsData statsData = PowerSaveManager.getInstance(ApplicationEx.getInstance().getApplicationContext()).getStatsData();
        rankList.addAll(statsData.appList);
        String time = dateFormat.format(new Date(statsData.updateTime));
        // The string resource is a format pattern that takes the formatted time as its single
        // argument.
        findViewById(TextView.class, R.id.tv_update_time).setText(String.format(ResourceUtils.getString(R.string.last_update_time), time));
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{
                R.id.tv_update_time});
    }

    /**
     * Configures the banner for this screen. It pads the ad by 16 dp on each side, narrows the
     * AdMob width by the same amount, and forces a fresh ad when the refresh control is tapped.
     */
    private class BannerAd extends AdConfig {

        public BannerAd(View parent, String placementId, String admobId, int base, String vendors, boolean bannerStyle) {
            super(parent, placementId, admobId, base, vendors, bannerStyle);
        }

        @Override
        public void onRefreshClicked() {

            // Uses the outer adManager. That field is assigned just after this object is built, so
            // it is set before any user click can arrive.
            adManager.forceRefreshAD(true);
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
        public int getAdmobWidth() {
            return super.getAdmobWidth() - ScreenUtils.dp2Px(16);
        }

        @Override
        public void onAdShow() {
            super.onAdShow();
            // The separator above the ad stays in its layout state until an ad has actually been
            // shown.
            BatteryRankActivity.this.findViewById(R.id.ad_separator_top).setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdClicked(boolean isAdmob) {

        }
    }

    private class RankAdapter extends BaseAdapter {
        /**
         * Pixel text size of the percent label as it was first inflated. Every bind writes it
         * back, so a recycled row does not keep the larger size applied to a full 100% top row.
         */
        private float percentTextSize;

        @Override
        public int getCount() {
            return rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when there is no view to recycle. The font change and the
                // text-size capture therefore happen once per new row view.
                convertView = getLayoutInflater().inflate(R.layout.layout_battery_rank_item, null);
                TypefaceHelper.setFontTypeTransation(convertView, new int[]{
                        R.id.tv_app_name, R.id.tv_battery_percent});
                percentTextSize = ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).getTextSize();
            }
            AppStats statsItem = (AppStats) getItem(position);
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_rank_num)).setText("" + (position + 1));
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_3D4E586A));
            Drawable appIcon = PackageUtils.getPackageIcon(statsItem.packageName);
            ((ImageView) ViewHolderUtils.get(convertView, R.id.iv_app_icon)).setImageDrawable(appIcon);
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_app_name)).setText(PackageUtils.getNameByPackage(statsItem.packageName));
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).setText(FormatUtils.percentFormatPrecise(statsItem.batteryPercent, 0));
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.text_third_level_color));
            ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).setTextSize(TypedValue.COMPLEX_UNIT_PX, percentTextSize);
            ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.text_third_level_color));
            ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setProgress((int) (statsItem.batteryPercent * 100));
            // The top-ranked row is drawn in red. If its rounded label reads exactly "100%", the
            // label's size is changed to fit the extra digit.
            if (position == 0) {
                if (FormatUtils.percentFormatPrecise(statsItem.batteryPercent, 0).equals("100%")) {
                    ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).setTextSize(ScreenUtils.px2Dp(30));
                }
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_FFE54646));
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.color_E54646));
                ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            // The second row gets the amber colour set. Rows from the third on keep the defaults
            // set above.
            if (position == 1) {
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_rank_num)).setTextColor(ResourceUtils.getColor(R.color.color_worst));
                ((TextView) ViewHolderUtils.get(convertView, R.id.tv_battery_percent)).setTextColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setCirclePaintColor(ResourceUtils.getColor(R.color.color_FFB446));
                ((CircleProgressBar) ViewHolderUtils.get(convertView, R.id.battery_consume_circle_bar)).setCircleProgressBgColor(ResourceUtils.getColor(R.color.color_144E586A));
            }
            return convertView;
        }
    }
}
