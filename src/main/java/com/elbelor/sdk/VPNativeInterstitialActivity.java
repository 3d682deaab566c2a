/*
 * Shows a full-screen native interstitial ad built in code. onCreate reads the parcelled ad from
 * the launching intent, and a background task decodes the ad's image asset down-sampled toward the
 * screen size. Only once that bitmap exists is the view tree built and the impression tracked. The
 * image scrolls above a bottom bar holding a close button and an optional "don't show" button that
 * stores a block setting. Every exit goes through the overridden finish(), which reports the
 * closed interstitial for the ad's placement, and the decoded bitmap is recycled on destroy.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.Asset;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.NativeInterstitial;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.UrlUtils;

import java.io.File;

public final class VPNativeInterstitialActivity extends Activity {

    public static final String PARAM_AD = "param_ad";

    public static final String RETURN_PARAM_RESULT = "return_param_result";

    /**
     * Unparcelled from the intent in readParams; it also supplies the placement reported on close
     * and the asset list searched for the image.
     */
    private Ad ad;

    /**
     * Taken from the ad and null when the intent carried no ad, in which case the background
     * lookup throws, returns null and the activity closes with a false result.
     */
    private NativeInterstitial nativeInterstitial;
    /**
     * Set only on the UI thread in onPostExecute, before initLayout runs, and released in
     * onDestroy.
     */
    private Bitmap imageBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede setContentView, which happens later in initLayout; the platform rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Runs first because loadImage and every later step read ad and nativeInterstitial.
        readParams();

        setRequestedOrientation(ScreenInfo.getScreenOrientation(this));

        loadImageAndInitLayout();
    }

    private void loadImageAndInitLayout() {
        loadImage(new Runnable() {
            public void run() {
                initLayout();
            }
        });
    }

    /**
     * Decodes twice: first with inJustDecodeBounds to read only the dimensions, then with a
     * power-of-two inSampleSize so the bitmap is not far larger than the screen. Only the first
     * asset whose id equals the interstitial's image asset id is decoded, and any exception, such
     * as a missing file, yields null.
     */
    private void loadImage(final Runnable callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    for (Asset a : ad.getAssetList()) {
                        if (nativeInterstitial.getImageAssetId().equals(a.getId())) {
                            File assetFile = new AssetHelper(VPNativeInterstitialActivity.this).getLocalPath(a);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(assetFile.getAbsolutePath(), options);

                            options.inSampleSize = calculateInSampleSize(options, ScreenInfo.getScreenSize(VPNativeInterstitialActivity.this));
                            options.inJustDecodeBounds = false;

                            return BitmapFactory.decodeFile(assetFile.getAbsolutePath(), options);
                        }
                    }
                } catch (Exception ignored) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                // An activity already finished, e.g. by back, only frees the bitmap: its finish()
                // has told the listener. Null covers both "no matching asset" and a decode
                // failure. The result extra is false and the layout is skipped. finish() here
                // still notifies the closed-interstitial listener.
                if (isFinishing()) {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } else if (bitmap == null) {
                    Intent intent = new Intent();
                    intent.putExtra(RETURN_PARAM_RESULT, false);

                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                } else {
                    imageBitmap = bitmap;

                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        }.execute();
    }

    /**
     * Doubles the factor while both halved dimensions divided by it still exceed the screen,
     * stopping as soon as either no longer does. Example: a 4320x7680 image on a 1080x1920 screen
     * has halves 2160x3840; with 1 both exceed, so the factor becomes 2, then 1080 is not above
     * 1080, so 2 is returned and the image decodes at 2160x3840. An image no larger than the
     * screen on either side keeps 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, Point requiredSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        final int reqWidth = requiredSize.x;
        final int reqHeight = requiredSize.y;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @SuppressWarnings("deprecation")
    private void initLayout() {
        RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // default transparent black
        int backgroundColor = 0xdd000000;
        try {
            // Any failure to parse the configured colour leaves the default set above.
            backgroundColor = Color.parseColor(nativeInterstitial.getBgColor());
        } catch (Exception e) {
        }
        rootLayout.setBackgroundColor(backgroundColor);

        int bottomBarHeight = DipUtils.convertDipToPixel(40);
        int wrapperHeight = this.calculateWrapperHeight(imageBitmap.getWidth(), imageBitmap.getHeight(), bottomBarHeight);

        RelativeLayout wrapperLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams wrapperLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, wrapperHeight);
        wrapperLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        wrapperLayout.setLayoutParams(wrapperLayoutParams);

        LinearLayout bottomBar = new LinearLayout(this);
        RelativeLayout.LayoutParams bottomBarLayotParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomBarHeight);
        bottomBarLayotParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(bottomBarLayotParams);

        // Both buttons get weight 1 with MATCH_PARENT width, so when this button is present the
        // bar is split evenly between the two; otherwise the close button fills it.
        if (nativeInterstitial.isUseDontShowButton()) {
            Button dontShowButton = new Button(this);
            LinearLayout.LayoutParams dontShowButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dontShowButtonLayoutParams.weight = 1;
            dontShowButton.setLayoutParams(dontShowButtonLayoutParams);
            StateListDrawable dontShowButtonStateListDrawable = new StateListDrawable();
            dontShowButtonStateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff555555));
            dontShowButtonStateListDrawable.addState(new int[]{}, new ColorDrawable(0xff626262));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dontShowButton.setBackground(dontShowButtonStateListDrawable);
            } else {
                dontShowButton.setBackgroundDrawable(dontShowButtonStateListDrawable);
            }
            dontShowButton.setTextColor(0xffd8d8d8);
            dontShowButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            dontShowButton.setText(nativeInterstitial.getDontShowButtonLabel());
            dontShowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dontShow();
                }
            });
            bottomBar.addView(dontShowButton);
        }

        Button closeButton = new Button(this);
        LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        closeButtonLayoutParams.weight = 1;
        closeButton.setLayoutParams(closeButtonLayoutParams);
        StateListDrawable closeButtonStateListDrawable = new StateListDrawable();
        closeButtonStateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xff434343));
        closeButtonStateListDrawable.addState(new int[]{}, new ColorDrawable(0xff525252));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeButton.setBackground(closeButtonStateListDrawable);
        } else {
            closeButton.setBackgroundDrawable(closeButtonStateListDrawable);
        }
        closeButton.setTextColor(0xffd8d8d8);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        closeButton.setText(nativeInterstitial.getCloseButtonLabel());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
        bottomBar.addView(closeButton);

        ScrollView scrollView = new ScrollView(this);
        RelativeLayout.LayoutParams layotParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The bottom margin equal to the bar height keeps the scrolling image from running under
        // the bar, which is aligned to the wrapper's bottom.
        layotParams1.setMargins(0, 0, 0, bottomBarHeight);
        scrollView.setLayoutParams(layotParams1);
        scrollView.setFadingEdgeLength(0);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

        LinearLayout contentWrapper = new LinearLayout(this);
        contentWrapper.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        ImageView contentImage = new ImageView(this);
        contentImage.setImageBitmap(imageBitmap);
        contentImage.setScaleType(ImageView.ScaleType.FIT_XY);
        contentImage.setAdjustViewBounds(true);
        // FIT_XY into a box of screen width by proportional height stretches the bitmap without
        // distortion, so a down-sampled bitmap still fills the width.
        contentImage.setLayoutParams(new FrameLayout.LayoutParams(this.calculateImageFinalWidth(), this.calculateImageFinalHeight(imageBitmap.getWidth(), imageBitmap.getHeight())));
        contentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickContent();
            }
        });
        contentWrapper.addView(contentImage);

        scrollView.addView(contentWrapper);
        // The impression is tracked here, after a successful decode, so a failed load records
        // none.
        trackCampaign(nativeInterstitial.getVimpAsk());

        wrapperLayout.addView(bottomBar);
        wrapperLayout.addView(scrollView);
        rootLayout.addView(wrapperLayout);

        setContentView(rootLayout);
      }

    private void trackCampaign(String ask) {
        ElbeLor.getInstance().getCore().trackCampaign(ask);
    }

    /**
     * Scales the height by the same factor that stretches the width to the screen, rounded down by
     * integer division. Example: a 540x810 bitmap on a 1080-pixel-wide screen gives 1080*810/540 =
     * 1620.
     */
    private int calculateImageFinalHeight(int imageWidth, int imageHeight) {
        Point screenSize = ScreenInfo.getScreenSize(this);
        return (screenSize.x * imageHeight) / imageWidth;
    }

    private int calculateImageFinalWidth() {
        Point screenSize = ScreenInfo.getScreenSize(this);
        return screenSize.x;
    }

    /**
     * Continuing the example with a 120-pixel bar on a 1920-pixel-high screen: min(1620 + 120,
     * 1920) = 1740, so the wrapper is centred with 90 pixels above and below; a taller image hits
     * the 1920 cap and scrolls.
     */
    private int calculateWrapperHeight(int imageWidth, int imageHeight, int bottomBarHeight) {
        Point screenSize = ScreenInfo.getScreenSize(this);
        int imageFinalHeight = this.calculateImageFinalHeight(imageWidth, imageHeight);
        return Math.min(imageFinalHeight + bottomBarHeight, screenSize.y);
    }

    /**
     * The click is tracked before either branch, so it is counted whether the content opens as
     * video or as URLs. The video branch passes the interstitial's close-on-complete, abort and
     * cancel flags along, and this activity is not finished here.
     */
    private void clickContent() {
        trackCampaign(nativeInterstitial.getClickAsk());
        if (nativeInterstitial.isOpenVideoOnClick()) {
            boolean endOnComplete = nativeInterstitial.getCloseOnVideoComplete();
            boolean endOnAbort = nativeInterstitial.getCloseOnVideoAbort();
            boolean endOnCancel = nativeInterstitial.getCloseOnVideoCancel();
            VPVideoActivity.validateAndInvoke(null, this, ad.getPlacement(), nativeInterstitial.getDestinationUrl1(), nativeInterstitial.getCviewAsk(), nativeInterstitial.getContentSeq(), nativeInterstitial.getRotatedAngle(), endOnComplete, endOnAbort, endOnCancel, null);
        } else {
            UrlUtils.openUrls(this, nativeInterstitial.getDestinationUrl1(), nativeInterstitial.getDestinationUrl2());
        }
    }

    private void close() {
        finish();
    }

    /**
     * Blocks this content sequence number under the CONTENT target until the timestamp from
     * getBlockUntilDate, then closes through finish(), which still notifies the listener.
     */
    private void dontShow() {
        PreferenceHelper.saveBlockSetting(MraidView.MraidViewListener.Target.CONTENT.toString(), nativeInterstitial.getContentSeq(), true, getBlockUntilDate());
        finish();
    }

    /**
     * Each close path, including the close button, back and the null-image case, passes through
     * here. The placement is marked closed in the core only when a listener is registered, and
     * that listener is told of the close before the activity finishes.
     */
    @Override
    public void finish() {
        ElbeLor.ElbeLorListener listener = ElbeLor.getInstance().getListener();
        if (listener != null) {
            ElbeLorCore.setInterstitialClosed(ad.getPlacement());
            listener.onClosedInterstitial(ElbeLor.getInstance(), ad.getPlacement());
        }

        super.finish();
    }

    /**
     * DAY and any duration other than FOREVER both give an offset of 1 from now; only FOREVER uses
     * foreverUTCTimestamp.
     */
    private String getBlockUntilDate() {
        if (nativeInterstitial.getDontShowDuration() == NativeInterstitial.DontShowDuration.DAY) {
            return DateTimeUtils.getUTCTimestampWithOffsetFromNow(1);
        } else if (nativeInterstitial.getDontShowDuration() == NativeInterstitial.DontShowDuration.FOREVER) {
            return DateTimeUtils.foreverUTCTimestamp();
        }

        return DateTimeUtils.getUTCTimestampWithOffsetFromNow(1);
    }

    /**
     * The null check and reset make a repeated release harmless, and any exception while recycling
     * is ignored.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            if (imageBitmap != null) {
                imageBitmap.recycle();
                imageBitmap = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * The extras class loader is set so the bundle can unparcel the SDK's ad types; the second
     * call replaces the first. The ad is read from a nested bundle stored under the key "bundle",
     * not from the top-level extras.
     */
    private void readParams() {
        Intent intent = getIntent();
        intent.setExtrasClassLoader(Ad.class.getClassLoader());
        intent.setExtrasClassLoader(NativeInterstitial.class.getClassLoader());
        Bundle bundle = intent.getBundleExtra("bundle");
        ad = bundle.getParcelable(PARAM_AD);
        if (ad != null) {
            nativeInterstitial = ad.getNativeInterstitial();
        }
    }

    /**
     * Forwards visibility changes to the SDK singleton so its start and stop calls stay paired
     * with this activity's.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ElbeLor.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ElbeLor.getInstance().onStop(this);
    }
}
