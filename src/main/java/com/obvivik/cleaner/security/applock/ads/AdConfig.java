/*
 * Default NativeAdController.AdViewHost backed by a root view. It finds the ad containers by id
 * under that view, picks layouts and the AdMob height by the banner flag, and gives fixed sizes
 * and paddings and empty callbacks. The activities subclass it and override single methods to
 * adjust the layout or react to ad events.
 */
package com.obvivik.cleaner.security.applock.ads;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.util.ScreenUtils;
import com.obvivik.cleaner.security.applock.util.StringUtils;

public class AdConfig implements NativeAdController.AdViewHost {

	private View view;

	private String fbKey;
	private String admobKey;
	private int admobType;
	private String placement;

	protected boolean banner;


	public AdConfig(View view, String fbKey, String admobKey, int admobType, String placement, boolean isBanner) {
		// The view is only kept as the root in which the container ids are looked up when asked.
		this.view = view;
		this.fbKey = fbKey;
		this.admobKey = admobKey;
		this.admobType = admobType;
		this.placement = placement;
		this.banner = isBanner;
	}

	@Override
	public FrameLayout getAdmobContainerView() {
		return (FrameLayout) view.findViewById(R.id.layout_admob);
	}

	@Override
	public LinearLayout getFbContainerView() {
		return (LinearLayout) view.findViewById(R.id.nativeAdContainer);
	}

	@Override
	public int getFbViewRes() {
		// The banner flag picks the small banner layout; otherwise the big result layout is used.
		return banner ? R.layout.layout_facebook_ad_banner : R.layout.layout_facebook_ad_big_result;
	}

	@Override
	public int getAdmobViewRes(int adType, boolean isNonJb) {
		// adType is not used here; only isNonJb chooses between the app-install and the content
		// layout.
		return isNonJb ? R.layout.layout_admob_advanced_app_install_ad : R.layout.layout_admob_advanced_content_ad;
	}

	@Override
	public String getAdmobKey() {
		return admobKey;
	}

	@Override
	public String getFbKey() {
		return fbKey;
	}

	@Override
	public int getAdmobWidth() {
		return ScreenUtils.getScreenWidth();
	}


	@Override
	public int getAdmobHeight() {
		// 80dp for a banner, 250dp otherwise.
		return banner ? ScreenUtils.dp2Px(80) : ScreenUtils.dp2Px(250);
	}

	/**
	 * The callbacks do nothing here, so subclasses override only the events they need.
	 */
	@Override
	public void onAdLoaded() {

	}

	@Override
	public void onAdShow() {

	}

	@Override
	public void onRefreshClicked() {

	}

	@Override
	public void onAdClicked(boolean isAdmob) {

	}

	@Override
	public boolean isBanner() {
		return banner;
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
	public int getAdViewPaddingLeft() {
		// All four paddings return -1 here; the battery page overrides left and right with 16dp.
		return -1;
	}

	@Override
	public int getAdViewPaddingTop() {
		return -1;
	}

	@Override
	public int getAdViewPaddingRight() {
		return -1;
	}

	@Override
	public int getAdViewPaddingBottom() {
		return -1;
	}

	@Override
	public boolean shouldLogClickTime() {
		return true;
	}

	@Override
	public int getMediaViewPaddingLeft() {
		return ScreenUtils.dp2Px(6);
	}

	@Override
	public int getMediaViewPaddingRight() {
		return ScreenUtils.dp2Px(6);
	}

	@Override
	public int getAdmobType() {
		// A key that StringUtils.isEmpty judges empty forces type 0 whatever was passed; for
		// example, type 2 with no key gives 0.
		return StringUtils.isEmpty(admobKey) ? 0 : admobType;
	}

	@Override
	public int getMediaViewHeight() {
		// The remaining defaults are 0, -1 and null, and no subclass shown here overrides them.
		return 0;
	}

	@Override
	public int getBgColor() {
		return -1;
	}

	@Override
	public Drawable getBgDrawable() {
		return null;
	}

	@Override
	public ImageView getSmallIconView() {
		return null;
	}
}
