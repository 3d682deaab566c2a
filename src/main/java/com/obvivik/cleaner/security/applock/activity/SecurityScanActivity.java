/*
 * Runs a scan screen that drives a ScanController through its actions, lists each action's
 * ScanResult as a row, and animates a percentage counter before passing the collected results to a
 * result screen. onCreate binds the layout, starts looping audio and an interstitial ad load, then
 * starts the scan after 500 ms. Scan callbacks store results in scanResults keyed by category type
 * and set pendingSteps, the number of percent steps still allowed; updatePercentage reschedules
 * progressTicker at a period that spreads those steps over a time budget. When the last action
 * ends, showResult records scan times and picks either the detailed result screen or a success
 * animation. canFinish blocks onFinish while that animation runs.
 */
package com.obvivik.cleaner.security.applock.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.scan.action.ScanCallbacks;
import com.obvivik.cleaner.security.applock.scan.action.ScanController;
import com.obvivik.cleaner.security.applock.log.Logger;
import com.obvivik.cleaner.security.applock.manager.PreferenceStore;
import com.obvivik.cleaner.security.applock.manager.HotDotManager;
import com.obvivik.cleaner.security.applock.manager.TypefaceHelper;
import com.obvivik.cleaner.security.applock.util.FormatUtils;
import com.obvivik.cleaner.security.applock.util.LanguageManager;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;
import com.obvivik.cleaner.security.applock.util.IntentUtils;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.model.event.TogglePair;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.model.pojo.SecurityProblemInfo;
import com.obvivik.cleaner.security.applock.view.FeatureFillView;
import com.obvivik.cleaner.security.applock.view.ViewHolderUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SecurityScanActivity extends BaseActivity {
    private ScanController scanner;
    private TextView percentText;
    private TextView percentSymbolText;
    private ListView resultList;
    private ScanItemAdapter adapter;
    /**
     * Percent steps the ticker may still advance; each scan callback resets it, and the ticker
     * counts it down and stops itself once it goes below zero.
     */
    private int pendingSteps;
    /**
     * Taken from the "scan_type" extra, default 0. It picks the page title, a single-package scan
     * for 16, and the feature value passed to the result screen.
     */
    private int scanType;
    private Animation rotateAnimation;
    public InterstitialAd mInterstitialAd;
    public ImageView mMuteAudio;
    public MediaPlayer mpintro;
    /**
     * Keyed by category type, so repeated callbacks for one action replace its row instead of
     * adding one. SparseArray keeps keys sorted, so valueAt order, and with it row order, follows
     * type values rather than arrival order.
     */
    private SparseArray<ScanResult> scanResults = new SparseArray<>();
    /**
     * Sticky flag: it only changes while false, so once any finished action is judged unsafe it
     * stays true.
     */
    private boolean hasProblem;
    /**
     * Once true, onFinish no longer opens the back-destination screen before finishing.
     */
    private boolean resultShown;
    private int progress = 0;
    /**
     * Random stop point from 90 to 98, where the ticker halts during the last action.
     */
    private int targetProgress = 0;
    private int BLUE = ResourceUtils.getColor(R.color.color_4A90E2);
    private int ORANGE = ResourceUtils.getColor(R.color.color_F5A623);
    /**
     * Set false while the success animation runs, so onFinish, and with it the back button, does
     * nothing until the animation's end sets it true again.
     */
    private boolean canFinish = true;

    /**
     * Starts loading the ad right away; showInterstitialAd shows it only if loading has completed
     * by then.
     */
    public void initInterstitialAd(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Flips the "audio_virus" preference, default true, together with the player. The icon uses
     * off_speaker while sound plays and on_speaker while paused, matching loadAudio.
     */
    public void onClickAudio(View view){
        if (PreferenceStore.getBoolean("audio_virus", true)){
            mpintro.pause();
            PreferenceStore.setBoolean("audio_virus", false);
            mMuteAudio.setImageResource(R.drawable.on_speaker);
        }else{
            mpintro.start();
            PreferenceStore.setBoolean("audio_virus", true);
            mMuteAudio.setImageResource(R.drawable.off_speaker);
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // Turkish gets a separate layout, so both layouts must contain every view id looked up
        // below.
        setContentView(LanguageManager.get().getLanguage().equals("tr")?R.layout.activity_security_scan_tr:R.layout.activity_security_scan);
        // These calls use findViewById, so they must run after setContentView.
        initInterstitialAd();
        loadAudio();
        applySavedLocale();
        // Starts the scan 500 ms later; the isFinishing check skips it if the user has already
        // left.
        TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable()
        {
            public void run()
            {
                if (!SecurityScanActivity.this.isFinishing()) {
                    SecurityScanActivity.this.startScan();
                }
            }
        });
    }

    /**
     * Called from both onFinish and onDestroy, so the player can be stopped after it was already
     * released; the exception that raises is caught and printed.
     */
    public void stopAudio(){
        try{
            mpintro.stop();
            mpintro.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The ad is shown on every call, even when canFinish blocks the rest. Otherwise the scan is
     * cancelled and, if no result was shown and MainActivity is not in the foreground, the back
     * destination opens before this screen finishes.
     */
    public void onFinish() {
        showInterstitialAd();
        if (canFinish) {
            stopAudio();
            if (scanner != null) {
                scanner.cancel();
            }
            if (!resultShown) {
                if (!MainActivity.isForeground) {
                    if(shouldBackToMain()) {
                        startActivity(HotDotManager.getBackDestIntent(this));
                    }
                }
            }
            finish();
        }
    }

    public void showInterstitialAd() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    public void loadAudio() {
        findViewById(R.id.layout_audio).setVisibility(View.VISIBLE);
        mMuteAudio = (ImageView) findViewById(R.id.audio_icon);
        mpintro = MediaPlayer.create(this, R.raw.virusscan);
        mpintro.setLooping(true);
        if (PreferenceStore.getBoolean("audio_virus", true)) {
            mMuteAudio.setImageResource(R.drawable.off_speaker);
            mpintro.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends TogglePair(true, feature extra, default 0) before leaving; showResult sends the
        // false form.
        EventBus.getDefault().post(new TogglePair(true, getIntent().getIntExtra(FeatureFillView.EXTRA_SECURITY_FEATURE, 0)));
        onFinish();
    }

    @Override
    protected void onDestroy() {
        stopAudio();
        super.onDestroy();
    }

    /**
     * Reads the scan type, binds the percent texts and the result list, starts the spinning icon,
     * and sets the title and fonts.
     */
    private void applySavedLocale() {
        scanType = getIntent().getIntExtra("scan_type", 0);
        percentText = (TextView) findViewById(R.id.tvPercent);
        percentSymbolText = (TextView) findViewById(R.id.tvPercent2);
        percentText.setText(FormatUtils.formatLocaleInteger(0));
        percentSymbolText.setText("%");
        resultList = (ListView) findViewById(R.id.lv_scan_process);
        adapter = new ScanItemAdapter(this);
        resultList.setAdapter(adapter);
        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The cover is hidden when the list is empty or its first visible row sits at top
                // 0, meaning the list is not scrolled; otherwise it is shown.
                if (absListView.getChildCount() == 0 || absListView.getChildAt(0).getTop() == 0) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
            }
        });

        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.infinity_rotate_animation);
        findViewById(R.id.iv_security_scanning).startAnimation(rotateAnimation);

        // 1 gives the Wi-Fi title, 4 and 16 the virus title, 32 the malware title, and any other
        // value the general security title.
        setPageTitle(1 == scanType ? R.string.page_wifi_scan :
                4 == scanType ? R.string.page_virus_scan :
                        32 == scanType ? R.string.page_malware_scan :
                                16 == scanType ? R.string.page_virus_scan :
                                        R.string.page_security_scan);
        TypefaceHelper.setFontTypeTransation(getWindow().getDecorView(), new int[]{R.id.tvPercent, R.id.tvPercent2, R.id.tv_secure});
    }

    public void startScan() {
        // Math.random() is in [0, 1), so 90 + [0, 9) truncates to an int from 90 to 98.
        targetProgress = (int) (90 + (Math.random() * 9));
        // Cancels any earlier scanner so a restart does not leave two scans feeding callbacks.
        if (scanner != null) {
            scanner.cancel();
        }
        progress = 0;
        scanResults.clear();
        adapter.notifyDataSetChanged();
        scanner = new ScanController(new ScanCallbacks.ScanListener() {
            @Override
            public void onScanActionStart(ScanResult result) {
                scanResults.put(result.category.getType(), result);
                adapter.notifyDataSetChanged();
                resultList.smoothScrollToPosition(scanResults.size() - 1);
                // Steps left up to the controller's current percentage. For example, getPercentage
                // 40 with progress 25 gives 15 steps, and a timestamp of 3000 then gives a tick
                // period of 200. The zero check avoids dividing by zero.
                pendingSteps = scanner.getPercentage() - progress;
                if (pendingSteps == 0)
                    return;
                updatePercentage(result.timestamp / pendingSteps);
            }

            @Override
            public void onScanActionUpdated(ScanResult result) {
                scanResults.put(result.category.getType(), result);
                // Shows the cover once more than three rows exist.
                if (scanResults.size() > 3) {
                    findViewById(R.id.iv_scan_item_cover).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onScanActionFinish(final ScanResult result) {
                scanResults.put(result.category.getType(), result);
                adapter.notifyDataSetChanged();
                // The safety check, the last-action handling and runNextAction run on the UI
                // thread, the same thread as the ticker that also reads and writes pendingSteps
                // and progress.
                TaskScheduler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!hasProblem) {
                            hasProblem = !isResultSafe(result);
                        }
                        // On the last action the remaining steps go up to 100, at least 1 to avoid
                        // division by zero. For example, progress 60 gives 40 steps and a period
                        // of 1000 / 40 = 25, so the counter moves within about a second.
                        // showResult then waits 1200 ms so the counter can run first.
                        if (scanner.isLastAction()) {
                            pendingSteps = 100 - progress;
                            if (pendingSteps == 0) {
                                pendingSteps = 1;
                            }
                            updatePercentage(1000 / pendingSteps);
                            TaskScheduler.scheduleTaskOnUiThread(1200L, new Runnable() {
                                @Override
                                public void run() {
                                    showResult();
                                }
                            });
                        }
                        scanner.runNextAction();
                    }
                });
            }

            @Override
            public void onError(final ScanResult result) {
                // Handles an error like a finish, except the work is queued with zero delay and
                // showResult is called at once, without the 1200 ms wait.
                scanResults.put(result.category.getType(), result);
                adapter.notifyDataSetChanged();
                TaskScheduler.scheduleTaskOnUiThread(0L, new Runnable() {
                    @Override
                    public void run() {
                        if (!hasProblem) {
                            hasProblem = !isResultSafe(result);
                        }
                        if (scanner.isLastAction()) {
                            pendingSteps = 100 - progress;
                            if (pendingSteps == 0) {
                                pendingSteps = 1;
                            }
                            updatePercentage(1000 / pendingSteps);


                            showResult();
                        }

                        scanner.runNextAction();
                    }
                });
            }
        }, scanType);

        // Scan type 16 checks one package named by the "package_name" extra; it is set before
        // init.
        if (16 == scanType) {
            scanner.setSingleAppInfo(getIntent().getStringExtra("package_name"));
        }
        scanner.init();
        scanner.start();
    }

    // Advances the shown percentage by one step on each tick
    Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingSteps--;
                    // The decrement and this check both run on the UI thread, so the ticker stops
                    // itself one tick after the step budget reaches zero.
                    if (pendingSteps < 0) {
                        TaskScheduler.removeScheduledTask(progressTicker);
                        return;
                    }

                    progress++;
                    // During the last action the ticker stops at targetProgress, so the counter
                    // ends between 90 and 98. If progress has already passed targetProgress,
                    // equality never matches and the ticker runs until pendingSteps is used up.
                    boolean lastAction = scanner.isLastAction();
                    if (progress == targetProgress & lastAction) {
                        progress = targetProgress;
                        TaskScheduler.removeScheduledTask(progressTicker);
                    }

                    // Uses a locale-formatted integer, so digits follow the current language.
                    percentText.setText(FormatUtils.formatLocaleInteger(progress) + "");
                    percentSymbolText.setText("%");
                }
            });
        }
    };

    /**
     * Removes the running ticker first so that only one schedule drives progress. The first tick
     * fires immediately with zero delay; scheduling errors are printed and then ignored.
     */
    public void updatePercentage(long period) {
        try {
            TaskScheduler.removeScheduledTask(progressTicker);
            TaskScheduler.scheduleTaskAtFixedRateIgnoringTaskRunningTime(0L, period, progressTicker);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the spinner, fades the scanning icon out over 100 ms, then starts the result animation
     * from the fade's end callback.
     */
    private void playHideAnimation(final ArrayList<ScanResult> results) {
        ImageView securityScanningIcon = findViewById(ImageView.class, R.id.iv_security_scanning);

        rotateAnimation.cancel();

        ObjectAnimator animator = ObjectAnimator.ofFloat(securityScanningIcon, "alpha", 1, 0);
        animator.setDuration(100);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                playResultAnimation(results);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.start();
    }

    /**
     * Over 1500 ms it fades out the scan area and the list while the accept icon fades in and
     * grows from 0.1 to full scale and the result text fades in. At the end it opens the ad result
     * screen and re-enables finishing.
     */
    private void playResultAnimation(final ArrayList<ScanResult> results) {
        RelativeLayout scanLayout = findViewById(RelativeLayout.class, R.id.layout_scan_action);
        ImageView resultIcon = findViewById(ImageView.class, R.id.iv_result_accept);
        RelativeLayout listLayout = findViewById(RelativeLayout.class, R.id.layout_list_container);

        LinearLayout resultLayout = findViewById(LinearLayout.class, R.id.layout_result_accept);

        ObjectAnimator scanAnimator = ObjectAnimator.ofFloat(scanLayout, "alpha", 1, 0);
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(listLayout, "alpha", 1, 0);
        ObjectAnimator iconAnimatior0 = ObjectAnimator.ofFloat(resultIcon, "alpha", 0, 1);
        ObjectAnimator iconAnimatior1 = ObjectAnimator.ofFloat(resultIcon, "scaleX", 0.1f, 1);
        ObjectAnimator iconAnimatior2 = ObjectAnimator.ofFloat(resultIcon, "scaleY", 0.1f, 1);

        ObjectAnimator textAnimatior = ObjectAnimator.ofFloat(resultLayout, "alpha", 0, 1);

        AnimatorSet set = new AnimatorSet();
        set.setDuration(1500);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                openResultScreen(false, results);
                canFinish = true;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // with() makes all six animators start together, each taking the set's 1500 ms duration.
        set.play(scanAnimator).with(listAnimator).with(iconAnimatior0).with(iconAnimatior1).with(iconAnimatior2).with(textAnimatior);
        set.start();
    }

    /**
     * Blocks onFinish for the whole success animation; playResultAnimation restores it.
     */
    private void finishWithResults(ArrayList<ScanResult> results) {
        canFinish = false;
        playHideAnimation(results);
    }

    /**
     * true opens SecurityScanResultActivity, false opens SecurityResultAdActivity. The feature
     * extra is 32 for a Wi-Fi scan (type 1) and 64 otherwise. resultShown is set before launch so
     * the onFinish that follows does not also open the back destination.
     */
    private void openResultScreen(boolean viewResultActivity, ArrayList<ScanResult> results) {
        final Intent intent = IntentUtils.createActivityStartIntent(this, viewResultActivity ? SecurityScanResultActivity.class : SecurityResultAdActivity.class);

        final String parentType = getIntent().getStringExtra("parent_type");

        intent.putExtra("scan_result", results);
        intent.putExtra("parent_type", parentType);
        intent.putExtra(FeatureFillView.EXTRA_SECURITY_FEATURE, 1 == scanType ? 32 : 64);
        intent.putExtra("back_to_main", shouldBackToMain());
        resultShown = true;
        // Waits 500 ms, then launches and finishes. On the animation path, canFinish is set true
        // right after this call returns, before the delay ends, so onFinish can close the screen.
        TaskScheduler.scheduleTaskOnUiThread(500L, new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    startActivity(intent);
                    onFinish();
                }
            }
        });
    }

    public void showResult() {
        if (!isFinishing()) {
            // Saves one timestamp as the last security scan and also as either the last Wi-Fi scan
            // (type 1) or the last virus scan (any other type).
            long lastTime = System.currentTimeMillis();
            PreferenceStore.setLong("last_security_scan", lastTime);

            if (1 == scanType) {
                PreferenceStore.setLong("last_wifi_scan", lastTime);
            } else {
                PreferenceStore.setLong("last_virus_scan", lastTime);
            }

            ArrayList<ScanResult> results = new ArrayList<>();
            // A local flag, separate from the field. It is recomputed from every stored result and
            // is true when any payload is a non-empty list.
            boolean hasProblem = false;
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.valueAt(i);
                results.add(result);

                if (null != result.payload && ((List) result.payload).size() > 0) {
                    hasProblem = true;
                }
            }

            // Problems open the detailed result screen at once; a clean scan plays the success
            // animation first.
            if (hasProblem) {
                openResultScreen(true, results);
            } else {
                finishWithResults(results);
            }

            EventBus.getDefault().post(new TogglePair(false, getIntent().getIntExtra(FeatureFillView.EXTRA_SECURITY_FEATURE, 0)));
            resultShown = true;
        }
    }

    /**
     * Virus and spite-app results are unsafe when their payload list is non-empty. A root result
     * is unsafe when its payload exists and flagged is false. Wi-Fi encryption, SSL, DNS and ARP
     * results always count as safe. Other categories are logged and also count as safe.
     */
    private boolean isResultSafe(ScanResult result) {
        switch (result.category) {
            case ACTION_VIRUS:
                if (result.payload != null && ((List) result.payload).size() > 0) {
                    return false;
                }
                break;
            case ACTION_SPITE_APP:
                if (result.payload != null && ((List) result.payload).size() > 0) {
                    return false;
                }
                break;
            case ACTION_ROOT_SAFE:
                if (result.payload != null) {
                    SecurityProblemInfo info = (SecurityProblemInfo) result.payload;
                    if (!info.flagged) {
                        return false;
                    }
                }
                break;
            case ACTION_WIFI_ENCRYPT:
                return true;
            case ACTION_SSL_SAFE:
                return true;
            case ACTION_DNS_SAFE:
                return true;
            case ACTION_ARP_SAFE:
                return true;
            default:
                Logger.error(new Exception("unhandled Action Result" + result.category));
        }

        return true;
    }

    /**
     * Reads scanResults directly, so each notifyDataSetChanged call shows the latest map contents
     * in key order.
     */
    class ScanItemAdapter extends BaseAdapter {
        public ScanItemAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return scanResults != null ? scanResults.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return scanResults.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convert = convertView;

            // The font is set only when a row is inflated; recycled rows keep it.
            if (convert == null) {
                convert = LayoutInflater.from(SecurityScanActivity.this).inflate(R.layout.layout_security_scan_item, null);
                TypefaceHelper.setFontType((TextView) convert.findViewById(R.id.tvDesc));

            }
            ScanResult info = scanResults.valueAt(position);

            ((TextView) ViewHolderUtils.get(convert, R.id.tvDesc)).setText(info.label);
            // Types 1 and 2 show the spinner. Types 3 and 4 show a warning or safe icon according
            // to hasProblem(). Any other type leaves the row's spinner and icon as the recycled
            // view had them.
            if (info.type == 1 || info.type == 2) {
                ((ProgressBar) ViewHolderUtils.get(convert, R.id.pb_scanning)).setVisibility(View.VISIBLE);
                ((ImageView) ViewHolderUtils.get(convert, R.id.iv_status)).setVisibility(View.GONE);
            } else if (info.type == 3 || info.type == 4) {
                ((ProgressBar) ViewHolderUtils.get(convert, R.id.pb_scanning)).setVisibility(View.GONE);
                ((ImageView) ViewHolderUtils.get(convert, R.id.iv_status)).setBackgroundResource(info.hasProblem() ? R.drawable.ic_result_warn : R.drawable.ic_result_safe);
                ((ImageView) ViewHolderUtils.get(convert, R.id.iv_status)).setVisibility(View.VISIBLE);
            }
            return convert;
        }
    }
}
