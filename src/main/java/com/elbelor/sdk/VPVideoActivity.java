/*
 * Shows a full-screen video and reports how viewing ended to the SDK's listeners and optional
 * remote-control handlers. There are two entry points. validateAndInvoke checks the network, asks
 * the server whether the content is still valid, then launches the activity for a plain video URL.
 * invoke launches it straight away for a VAST LinearAd whose PlayerView already exists. Both store
 * an InvokeInfo in ActivityMetadataManager and pass only its index in the Intent; onCreate reads
 * it back and builds the player. Player callbacks, back presses and button clicks lead to
 * completedWatching, abortedWatching or notifyCanceled. These notify listeners and then close the
 * calling interstitial through BeforeClosingHandler.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.Tracking;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Runs in one of two modes, chosen by whether linearAd is null. In URL mode the video is tracked
 * by contentSeq and reported to VideoAdListener. In VAST mode the player sends VAST tracking
 * events and listener reporting is skipped.
 */
public final class VPVideoActivity extends Activity {

    private static final String TAG = VPVideoActivity.class.getSimpleName();

    /**
     * The Intent carries only this int index; the InvokeInfo object itself stays in
     * ActivityMetadataManager.
     */
    private static final String PARAM_METADATA_INDEX = "metadataIndex";

    /**
     * Black full-screen container created in onCreate; the player view is added to it in
     * initPlayerView and detached from it in onDestroy.
     */
    private FrameLayout rootView;

    /**
     * Set by onPlayRate once less than 1000 ms remain and reset by onPlayStart; it decides whether
     * an exit counts as completed or as aborted or canceled.
     */
    private boolean almostCompletedWatching;

    /**
     * Copied from invokeInfo in initParams; null means URL mode, and many calls below pass it to
     * VastUtils as is.
     */
    private LinearAd linearAd;
    /**
     * Stays null when the Intent has extras but no metadata index, because initParams still
     * reports success in that case.
     */
    @Nullable
    private InvokeInfo invokeInfo;

    // VAST
    private PlayerView playerView;
    /**
     * Context of the player view; re-pointed at this activity so that a PlayerView built for
     * another screen runs with this activity's context.
     */
    private MutableContextWrapper playerViewContextWrapper;

    /**
     * Guard for validateAndInvoke(): while set, new calls return at once. It is set when a flow
     * begins and cleared in onDestroy(), BeforeOpeningHandler.cancelOpeningVideo(), or when
     * validation ends without starting the activity.
     * invoke() neither reads nor sets it.
     */
    private static boolean activityPresented;

    /**
     * Status codes passed to VideoActivityClosingHandler.handleClosing by completedWatching,
     * abortedWatching and notifyCanceled.
     */
    public static final int CLOSE_STATUS_COMPLETE = 0;
    public static final int CLOSE_STATUS_ABORT = 1;
    public static final int CLOSE_STATUS_CANCEL = 2;

    // =============================================================================================
    // Static helper functions
    // =============================================================================================
    private static class InvokeInfo {
        /**
         * Launch parameters for one activity instance. Listeners and the source context are weak
         * references, so a pending InvokeInfo does not by itself keep them reachable.
         */
        WeakReference<MraidView> mraidViewRef;
        WeakReference<VideoAdListener> videoAdListenerRef;
        WeakReference<VPAdView.VideoListener> videoDisplayListenerRef;
        WeakReference<Context> contextFromRef;
        /**
         * The three close flags are read only when no VideoActivityClosingHandler is registered;
         * they decide whether the source interstitial is closed for each outcome.
         */
        boolean closeOnComplete = true;
        boolean closeOnAbort = false;
        boolean closeOnCancel = false;
        /**
         * Passed to listener callbacks and to the opening and closing handlers.
         */
        String placement;

        // unused for VAST but need to remember
        String videoUrl;
        /**
         * Sent to trackCampaign when a URL-mode video is watched to the end.
         */
        String videoWatchAsk;
        /**
         * Sent to the validation request, and passed to completion and closing callbacks as the
         * content identifier.
         */
        String contentSeq;
        /**
         * Applied with setRotatedAngle in initPlayerView; it stays 0 on the VAST path because
         * invoke never sets it.
         */
        int rotatedAngle;

        // VAST
        private String vastAdId;
        /**
         * Reported through sendTrackingError when playback fails.
         */
        private String vastErrorUri;
        private LinearAd linearAd;
        /**
         * Player built by the caller of invoke and reused here instead of creating a new one.
         */
        private PlayerView playerView;

        /**
         * True when the LinearAd lists downloadable throughs; it switches the fullscreen button
         * label to GET_APP.
         */
        boolean isDownload;
    }

    /**
     * Uses the listener given at launch if it is still reachable, otherwise the global ElbeLor
     * listener. The result may still be null.
     */
    private static VideoAdListener getListener(InvokeInfo info) {
        // get() is called again on return, so a referent cleared between the two calls would yield
        // null.
        if (info != null && info.videoAdListenerRef != null && info.videoAdListenerRef.get() != null) {
            return info.videoAdListenerRef.get();
        } else {
            return ElbeLor.getInstance().getVideoAdListener();
        }
    }

    /**
     * Reports a URL-mode video that did not play. Reasons used in this file: 1 for no network or
     * failed request, 2 for an unreadable or rejected validation, 3 for playback that ended early
     * or failed.
     */
    private static void notifyCanceled(final InvokeInfo info, final int reason) {
        if (info == null) {
            return;
        }

        // VAST invocations never report cancellation through listeners or close the source
        // activity.
        if (info.linearAd != null) {
            return;
        }

        VPLog.cp(TAG, "video canceled - reason : " + reason);

        // The source is treated as an interstitial to close only if its context is still alive and
        // is an Activity; otherwise null goes to the closing handler.
        final Activity activity;
        if (info != null && info.contextFromRef != null && info.contextFromRef.get() instanceof Activity) {
            activity = (Activity) info.contextFromRef.get();
        } else {
            activity = null;
        }

        if (info.videoDisplayListenerRef != null && info.videoDisplayListenerRef.get() != null) {
            info.videoDisplayListenerRef.get().onVideoError(info.vastAdId, info.linearAd != null ? info.linearAd.getCreativeAdId() : null, reason);
        }

        if (getListener(info) != null) {
            getListener(info).onCanceled(info.placement, activity, reason);
        }

        // A registered closing handler takes over the decision, with an empty contentSeq. Without
        // one, the interstitial closes only if closeOnCancel was set.
        VideoActivityClosingHandler activityHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
        BeforeClosingHandler handler = new BeforeClosingHandler(activity, new Runnable() {
            @Override
            public void run() {
                removeInterstitial(activity);
            }
        });
        if (activityHandler != null) {
            activityHandler.handleClosing(info.placement, "", CLOSE_STATUS_CANCEL, handler);
        } else if (info.closeOnCancel) {
            handler.continueClosing();
        }
    }

    /**
     * Opens a URL-mode video after checks. The guard, the optional opening handler, the network
     * state and a server validation must all allow it. The activity starts only when the
     * validation body equals "true" ignoring case, so "TRUE" passes while "1" or "yes" cancel with
     * reason 2.
     */
    public static void validateAndInvoke(final MraidView mraidView, final Context from, final String placement, final String videoUrl, final String videoWatchAsk, final String contentSeq, final int rotatedAngle, final boolean closeOnComplete, final boolean closeOnAbort, final boolean closeOnCancel, final VideoAdListener videoAdListener) {
        // Only a VideoActivity is allowed
        if (!activityPresented) {

            // Set before the opening handler is asked, so repeat calls are dropped while it
            // decides. That handler must call continueOpeningVideo or cancelOpeningVideo, or later
            // calls stay blocked.
            activityPresented = true;

            // Add remote-controlled handler
            VideoActivityOpeningHandler activityHandler = ElbeLor.getInstance().getVideoActivityOpeningHandler();
            BeforeOpeningHandler handler = new BeforeOpeningHandler(new Runnable() {
                public void run() {
                    // InvokeInfo is built only when opening proceeds, so a canceled opening leaves
                    // nothing in ActivityMetadataManager.
                    final InvokeInfo invokeInfo = new InvokeInfo();
                    invokeInfo.videoAdListenerRef = new WeakReference<>(videoAdListener);
                    invokeInfo.mraidViewRef = new WeakReference<>(mraidView);
                    invokeInfo.contextFromRef = new WeakReference<>(from);
                    invokeInfo.closeOnComplete = closeOnComplete;
                    invokeInfo.closeOnAbort = closeOnAbort;
                    invokeInfo.closeOnCancel = closeOnCancel;
                    invokeInfo.placement = placement;
                    invokeInfo.videoUrl = videoUrl;
                    invokeInfo.videoWatchAsk = videoWatchAsk;
                    invokeInfo.contentSeq = contentSeq;
                    invokeInfo.rotatedAngle = rotatedAngle;

                    // Offline: the guard is released before notifying, so a listener may retry
                    // from its callback.
                    if (!NetworkInfo.isConnected()) {
                        activityPresented = false;
                        notifyCanceled(invokeInfo, 1);
                    } else {
                        // validate
                        ApiManager.getInstance().getAdValidationAsync((Activity) from, contentSeq, new ResponseSimpleListener() {
                            @Override
                            public void onSuccess(IVPHttpClient httpClient, Response response) {
                                try {
                                    String data = null;
                                    try {
                                        // A body that cannot be read is handled like an empty
                                        // response: cancel with reason 2.
                                        data = response.getBodyString();
                                    } catch (IOException e) {
                                        data = null;
                                    }

                                    if (data == null) {
                                        activityPresented = false;
                                        notifyCanceled(invokeInfo, 2);
                                    } else {

                                        boolean isValidAd = "true".equalsIgnoreCase(data);
                                        if (!isValidAd) {

                                            activityPresented = false;
                                            notifyCanceled(invokeInfo, 2);

                                        } else {
                                            // The guard stays set from here until onDestroy of the
                                            // launched activity clears it.
                                            int metadataIndex = ActivityMetadataManager.putMetadata(VPVideoActivity.class, invokeInfo);

                                            final Intent intent = new Intent(from, VPVideoActivity.class);
                                            intent.putExtra(PARAM_METADATA_INDEX, metadataIndex);
                                            from.startActivity(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                    activityPresented = false;
                                    VPExceptionHandler.report(e);
                                }
                            }

                            // Request failure counts as reason 1, the same as being offline.
                            public void onFail(IVPHttpClient httpClient, Response response) {
                                activityPresented = false;
                                notifyCanceled(invokeInfo, 1);
                            }
                        });
                    }
                }
            });
            // Without a remote handler the flow continues at once on the calling thread.
            if (activityHandler == null) {
                handler.continueOpeningVideo();
            } else {
                activityHandler.handleOpening(placement, handler);
            }
        }
    }

    /**
     * Launches a VAST video with no guard, no network check and no validation; the activity starts
     * on every call.
     */
    public static void invoke(final Context from, final String placement, final LinearAd linearAd, final VideoAd ad, final PlayerView playerView, final VideoAdListener videoAdListener, final VPAdView.VideoListener videoListener) {
        final InvokeInfo invokeInfo = new InvokeInfo();
        invokeInfo.videoAdListenerRef = new WeakReference<>(videoAdListener);
        // Left null when no display listener is given, which notifyCanceled checks before use.
        if (videoListener != null) {
            invokeInfo.videoDisplayListenerRef = new WeakReference<>(videoListener);
        }
        invokeInfo.contextFromRef = new WeakReference<>(from);
        invokeInfo.placement = placement;
        invokeInfo.linearAd = linearAd;
        if (ad != null) {
            invokeInfo.vastAdId = ad.id;
            invokeInfo.vastErrorUri = ad.errorUri;
        }
        invokeInfo.playerView = playerView;
        if (linearAd != null) {
            // Example: a LinearAd with one downloadable through gives isDownload true, and the
            // button reads GET_APP.
            invokeInfo.isDownload = linearAd.downloadableThroughs.isEmpty() ? false : true;
        }

        int metadataIndex = ActivityMetadataManager.putMetadata(VPVideoActivity.class, invokeInfo);

        final Intent intent = new Intent(from, VPVideoActivity.class);
        intent.putExtra(PARAM_METADATA_INDEX, metadataIndex);
        from.startActivity(intent);
    }

    // =============================================================================================
    // Life cycle of activity
    // =============================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing Intent extra, or a stored entry that cannot be found, closes the activity
        // before any window or view setup.
        boolean parseOK = initParams();
        if (!parseOK) {
            finish();
        } else {
            // Window features must be requested before setContentView below, or the framework
            // rejects them.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // URL-mode videos always lock orientation; VAST videos lock it only when the SDK
            // reports the activity cannot change orientation. LOCKED needs API 18, so older
            // devices use NOSENSOR.
            boolean configurationChangable = SdkUtils.isActivityOrientationChangable(this);
            if (linearAd == null) {
                // dummy
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                }
            } else {
                // VAST
                if (!configurationChangable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    }
                }
            }

            rootView = new FrameLayout(this);
            FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootView.setLayoutParams(rootLp);
            rootView.setBackgroundColor(Color.BLACK);
            setContentView(rootView);

            // Must run before initPlayerView so that a caller's PlayerView is reused and not
            // replaced.
            if (invokeInfo != null) {
                playerView = invokeInfo.playerView;
            }
            // Needs rootView to exist, because it adds the player to it.
            initPlayerView();

            // Adds a label button at the top right that performs clickThrough, and hides the
            // player's own title.
            if (isFullscreenButtonLayout()) {

                // hide title in fullscreen button layout
                playerView.setViewForTitleVisible(false);

                final Button fullscreenButton = new Button(this);
                if (invokeInfo != null && invokeInfo.isDownload) {
                    fullscreenButton.setText(LocaleMap.GET_APP.getLocalizedMessage(this));
                } else {
                    fullscreenButton.setText(LocaleMap.LEARN_MORE.getLocalizedMessage(this));
                }
                fullscreenButton.setTextColor(Color.WHITE);
                fullscreenButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                // 12 dip of horizontal and 6 dip of vertical padding, converted to pixels for the
                // current display.
                int hPadding = DipUtils.convertDipToPixel(12.0d);
                int vPadding = DipUtils.convertDipToPixel(6.0d);
                fullscreenButton.setPadding(hPadding, vPadding, hPadding, vPadding);
                // Background comes from an embedded nine-patch; setBackground exists only from API
                // 16, so older devices use the deprecated setter.
                Drawable drawable = EmbededBitmapDrawableUtil.getEmbededDrawable(this, "sdk_video_button.9");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fullscreenButton.setBackground(drawable);
                } else {
                    fullscreenButton.setBackgroundDrawable(drawable);
                }
                fullscreenButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickThrough();
                    }
                });
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
                lp.topMargin = DipUtils.convertDipToPixel(6.0d);
                lp.rightMargin = DipUtils.convertDipToPixel(6.0d);
                rootView.addView(fullscreenButton, lp);
            }

            // Only URL-mode launches carry a videoUrl; the VAST path never sets it, so nothing is
            // loaded here for VAST.
            if (invokeInfo != null && StringUtils.isNotEmpty(invokeInfo.videoUrl)) {
                VPLog.d(TAG, "loading video : " + invokeInfo.videoUrl);
                playerView.load(invokeInfo.videoUrl);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-attaches the player if something detached it. Otherwise it resumes a paused player,
        // but not when autoplay was blocked, which completedWatching does for VAST.
        if (playerView != null && playerView.getParent() == null) {
            rootView.addView(playerView);
        } else if (playerView != null && playerView.isInPausedState()) {
            if (!playerView.getAutoplayBlocked()) {
                playerView.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            if (isFullscreenButtonLayout()) {
                playerView.setViewForTitleVisible(true);
            }
            if (playerView.getParent() == rootView) {
                rootView.removeView(playerView);
            }
        }

        activityPresented = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Lifecycle start and stop are forwarded to the SDK singleton with this activity.
        ElbeLor.getInstance().onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ElbeLor.getInstance().onStop(this);
    }

    /**
     * Returns false when there are no extras, or when an index is present but no stored InvokeInfo
     * is found. With extras but no index it returns true and leaves invokeInfo null.
     */
    private boolean initParams() {
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        boolean parseOK = false;

        if (extras != null) {
            parseOK = true;

            // Default -1 marks an absent index, since indices below zero are skipped.
            int metadataIndex = extras.getInt(PARAM_METADATA_INDEX, -1);
            if (metadataIndex >= 0) {
                invokeInfo = (InvokeInfo) ActivityMetadataManager.popMetadata(getClass(), metadataIndex);
                if (invokeInfo == null) {
                    parseOK = false;
                } else {
                    if (invokeInfo.linearAd != null) {
                        linearAd = invokeInfo.linearAd;
                    }
                }
            }
        }
        return parseOK;
    }

    /**
     * Adds the player to rootView, configures its controls for the current mode, wires its
     * callbacks to the tracking and closing logic, and sends CreativeView.
     */
    private void initPlayerView() {
        // Reused player: its MutableContextWrapper is re-based on this activity, and the same view
        // object is kept.
        if (playerView != null && playerView.getContext() instanceof MutableContextWrapper) {
            playerViewContextWrapper = (MutableContextWrapper) playerView.getContext();
            playerViewContextWrapper.setBaseContext(this);
        } else {
            if (playerViewContextWrapper == null) {
                playerViewContextWrapper = new MutableContextWrapper(this);
            }
            // No reusable player: a new one is built on a wrapper around this activity.
            playerView = new PlayerView(playerViewContextWrapper, null, null, null);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        playerView.setLayoutParams(layoutParams);
        rootView.addView(playerView);

        playerView.setRotatedAngle(invokeInfo != null ? invokeInfo.rotatedAngle : 0);
        playerView.setMuted(false);
        // URL mode shows a close button and VAST shows an expand button; toggling expand is what
        // ends VAST playback.
        playerView.setShowCloseButton(linearAd == null);
        playerView.setShowExpandButton(linearAd != null);
        playerView.setExpanding(true);
        // -1 when there is no VAST duration to show.
        playerView.setMetaDuration(linearAd != null ? linearAd.duration : -1);
        playerView.initControls();
        playerView.updateButtonState();
        playerView.setPlayerListener(new PlayerView.PlayerListener() {
            @Override
            public void onPlayReady(PlayerView playerView, boolean ready) {
                VPLog.d(TAG, "playerView onPlayReady");
                // With autoplay blocked the player stays ready until the user presses play.
                if (playerView.getAutoplayBlocked()) {
                    // waiting for user clicking play button
                } else {
                    playerView.start();
                }
            }

            @Override
            public void onPlayStart(PlayerView playerView, boolean initStarting) {
                VPLog.d(TAG, "playerView onPlayStart");
                almostCompletedWatching = false;
                playerView.updateButtonState();

                // The first start is tracked as Start; any later start, such as a replay, is
                // tracked as Rewind.
                if (initStarting) {
                    VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Start, playerView.getCurrentPosition());
                } else {
                    VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Rewind, playerView.getCurrentPosition());
                }
            }

            @Override
            public void onPlayPause(PlayerView playerView) {
                VPLog.d(TAG, "playerView onPlayPause");
                playerView.updateButtonState();
                VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Pause, playerView.getCurrentPosition());
            }

            @Override
            public void onPlayStop(PlayerView playerView) {
            }

            @Override
            public void onPlayResume(PlayerView playerView) {
                VPLog.d(TAG, "playerView onPlayResume");
                playerView.updateButtonState();
                VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Resume, playerView.getCurrentPosition());
            }

            // Updates the timer and lets the LinearAd fire any progress tracking for this
            // position.
            @Override
            public void onPlayRate(PlayerView playerView, int currentPosition, int duration) {
                playerView.updateTimerView(currentPosition, duration);
                if (linearAd != null) {
                    linearAd.checkVideoPlayingRate(VPVideoActivity.this, currentPosition, duration);
                }
                // Example: duration 30000 and position 29200 leave 800 ms, under 1000, so the view
                // counts as complete. A negative duration means unknown and never counts.
                if (duration >= 0 && (duration - currentPosition) < 1000) {
                    almostCompletedWatching = true;
                }
            }

            @Override
            public void onPlayResized(PlayerView playerView, int width, int height) {
            }

            @Override
            public void onAudioStatus(PlayerView playerView, int status) {
                // Ringer silent and vibrate both count as Mute, and normal counts as Unmute; any
                // other status sends nothing.
                switch (status) {
                    case AudioManager.RINGER_MODE_SILENT:
                        VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Unmute, playerView.getCurrentPosition());
                        break;
                }
            }

            @Override
            public void onCloseView(PlayerView playerView) {
                VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Close, playerView.getCurrentPosition());
            }

            // Collapse is tracked first. Then the session is completed or aborted depending on how
            // close playback got to the end, and the activity closes.
            @Override
            public void onPlayToggleExpand(PlayerView playerView) {
                if (playerView != null) {
                    VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Collapse, playerView.getCurrentPosition());
                }
                if (almostCompletedWatching) {
                    completedWatching();
                } else {
                    int duration = -1;
                    if (playerView != null) {
                        duration = playerView.getDuration();
                    }
                    // Falls back to position 0 and duration -1 when there is no player.
                    int currentPosition = playerView != null ? playerView.getCurrentPosition() : 0;
                    abortedWatching(currentPosition, duration);
                }
                finish();
            }

            @Override
            public void onTitleAdjusted(PlayerView playerView, int titleBottom) {
            }

            @Override
            public void onControlAdjusted(PlayerView playerView, int controlTop) {
            }

            // checkVideoPlayingRate with 0 and 0 lets the LinearAd handle the end of playback.
            // Ending more than 1000 ms before the end counts as a cancel with reason 3, not as an
            // abort.
            @Override
            public void onPlayDone(PlayerView playerView) {
                VPLog.d(TAG, "onPlayDone : currentPosition = " + playerView.getCurrentPosition());
                if (linearAd != null) {
                    linearAd.checkVideoPlayingRate(VPVideoActivity.this, 0, 0);
                }
                if (almostCompletedWatching) {
                    completedWatching();
                } else {
                    VPLog.v(TAG, "video not completed because it's canceled during play due to unknown reason");
                    notifyCanceled(invokeInfo, 3);
                }
                finish();
            }
            @Override
            public void onPlayError(PlayerView playerView, Exception e) {
                notifyCanceled(invokeInfo, 3);
                if (invokeInfo != null) {
                    VastUtils.sendTrackingError(VPVideoActivity.this, invokeInfo.vastErrorUri, 0, playerView.getCurrentPosition());
                }
            }

            @Override
            public void onPlayClick(PlayerView playerView) {

            }

            @Override
            public void onPlayClickThrough(PlayerView playerView) {
                clickThrough();
            }
        });
        // Sent once per initPlayerView at position 0, before any playback.
        VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.CreativeView, 0);
        // 'Start' will send when onPlayStart
    }

    /**
     * super.onBackPressed finishes the activity first; the outcome is then judged the same way as
     * for the expand toggle.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (almostCompletedWatching) {
            completedWatching();
        } else {
            int duration = -1;
            if (playerView != null) {
                duration = playerView.getDuration();
            }
            int currentPosition = playerView != null ? playerView.getCurrentPosition() : 0;
            abortedWatching(currentPosition, duration);
        }
    }

    /**
     * Pauses playback and, in VAST mode, opens the click-through at the current position; the
     * activity closes in both modes.
     */
    private void clickThrough() {
        if (playerView != null) {
            playerView.pause();
            if (linearAd != null) {
                VastUtils.openClickThrough(this, linearAd, playerView.getCurrentPosition());
            }
        }
        finish();
    }

    /**
     * In VAST mode it only blocks autoplay and shows the completion view, and callers finish the
     * activity. In URL mode it tracks the campaign, notifies the listener and routes closing with
     * status COMPLETE.
     */
    private void completedWatching() {
        if (invokeInfo != null) {
            if (invokeInfo.linearAd != null) {
                if (playerView != null) {
                    playerView.setAutoplayBlocked(true);
                    playerView.showViewOnComplete();
                }
            } else {
                VPLog.cp(TAG, "video - completedWatching : " + invokeInfo.contentSeq);
                ElbeLor.getInstance().getCore().trackCampaign(invokeInfo.videoWatchAsk);

                final Activity activity;
                if (invokeInfo != null && invokeInfo.contextFromRef != null && invokeInfo.contextFromRef.get() instanceof Activity) {
                    activity = (Activity) invokeInfo.contextFromRef.get();
                } else {
                    activity = null;
                }

                if (getListener(invokeInfo) != null) {
                    VPLog.d(TAG, "executing onCompletedWatching Listener");
                    getListener(invokeInfo).onCompletedWatching(invokeInfo.placement, invokeInfo.contentSeq);
                } else {
                    VPLog.d(TAG, "failed to get video listener");
                }

                VideoActivityClosingHandler activityHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
                BeforeClosingHandler handler = new BeforeClosingHandler(activity, new Runnable() {
                    @Override
                    public void run() {
                        removeInterstitial(activity);
                    }
                });
                if (activityHandler != null) {
                    activityHandler.handleClosing(invokeInfo.placement, invokeInfo.contentSeq, CLOSE_STATUS_COMPLETE, handler);
                } else if (invokeInfo.closeOnComplete) {
                    handler.continueClosing();
                }
            }
        }
    }

    /**
     * Closes the source only if it is one of the two interstitial types: the native one with
     * finish, the other with executeClose. Any other context, or null, is ignored.
     */
    private static void removeInterstitial(Context activity) {
        if (activity != null && activity instanceof VPNativeInterstitialActivity) {
            VPLog.d(TAG, "finishing VPNativeInterstitialActivity");
            ((VPNativeInterstitialActivity) activity).finish();
        } else if (activity != null && activity instanceof VPInterstitialActivity) {
            VPLog.d(TAG, "finishing VPInterstitialActivity");
            ((VPInterstitialActivity) activity).executeClose();
        }
    }

    /**
     * URL mode only: the listener gets the stopping position and total duration, in the player's
     * units. Closing is then routed with status ABORT.
     */
    private void abortedWatching(int currentPosition, int totalDuration) {
        if (invokeInfo == null || invokeInfo.linearAd != null) {
            return;
        }

        VPLog.cp(TAG, "video - abortedWatching : " + invokeInfo.contentSeq);

        final Activity activity;
        if (invokeInfo != null && invokeInfo.contextFromRef != null && invokeInfo.contextFromRef.get() instanceof Activity) {
            activity = (Activity) invokeInfo.contextFromRef.get();
        } else {
            activity = null;
        }

        if (getListener(invokeInfo) != null) {
            getListener(invokeInfo).onAborted(invokeInfo.placement, currentPosition, totalDuration);
        }

        VideoActivityClosingHandler activityHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
        BeforeClosingHandler handler = new BeforeClosingHandler(activity, new Runnable() {
            @Override
            public void run() {
                VPLog.v(TAG, "BeforeClosingHandler run : " + activity);
                removeInterstitial(activity);
            }
        });
        if (activityHandler != null) {
            // A registered closing handler decides. Otherwise the source interstitial closes only
            // if closeOnAbort was set.
            activityHandler.handleClosing(invokeInfo.placement, invokeInfo.contentSeq, CLOSE_STATUS_ABORT, handler);
        } else if (invokeInfo != null && invokeInfo.closeOnAbort) {
            handler.continueClosing();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Reads bits 16 to 19 of the layout setting. Example: 0x20000 or 0x2ABCD give true, 0x10000
     * gives false.
     */
    private boolean isFullscreenButtonLayout() {
        return (ElbeLor.getInstance().getVideoPlayerLayout() & 0xf0000) == 0x20000;
    }

    // =============================================================================================
    // For remote-control
    // =============================================================================================
    public static class BeforeOpeningHandler {
        /**
         * Resumes the opening flow in validateAndInvoke; it is given to
         * VideoActivityOpeningHandler, which decides when or whether to run it.
         */
        private Runnable callback;

        private BeforeOpeningHandler(Runnable callback) {
            this.callback = callback;
        }

        /**
         * The callback is not cleared, so each call runs the network check and validation again.
         */
        public void continueOpeningVideo() {
            if (callback != null) {
                callback.run();
            }
        }

        /**
         * Only releases the guard; no listener is told that opening was canceled.
         */
        public void cancelOpeningVideo() {
            activityPresented = false;
        }
    }

    /**
     * Given to VideoActivityClosingHandler so it can check the source interstitial and decide when
     * to close it.
     */
    public static class BeforeClosingHandler {
        private Runnable callback;
        private Activity activity;

        private BeforeClosingHandler(Activity activity, Runnable callback) {
            this.activity = activity;
            this.callback = callback;
        }

        /**
         * The activity that opened the video, or null if its context was gone or was not an
         * Activity.
         */
        public Activity getInterstitialActivity() {
            return activity;
        }

        /**
         * Runs removeInterstitial on the captured activity; each call runs it again.
         */
        public void continueClosing() {
            if (callback != null) {
                callback.run();
            }
        }
    }
}
