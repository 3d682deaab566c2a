/*
 * Displays ads inside a FrameLayout, in one of two modes. A plain ad is rendered in an MraidView
 * web view, or handed to the ad's own representer. A VAST response is walked creative by creative:
 * a PlayerView plays the linear video, an MraidView can show a nonlinear banner, and companion ads
 * are pushed into other VPAdView instances registered as companion slots. A static registry groups
 * every instance under its context, so the static onResume, onPause and onDestroy calls reach
 * every view of an activity. While the view is attached, a 500 ms timer checks how much of it is
 * on screen, and uses that to request viewable impressions, switch the MRAID activity state and
 * start or pause the video.
 */
package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elbelor.sdk.ad.Ad;
import com.elbelor.sdk.ad.AdDisplayOptions;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.vast.CompanionAd;
import com.elbelor.sdk.ad.vast.ComplexAd;
import com.elbelor.sdk.ad.vast.Creative;
import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.NonLinearAd;
import com.elbelor.sdk.ad.vast.Tracking;
import com.elbelor.sdk.ad.vast.Vast;
import com.elbelor.sdk.ad.vast.VastAd;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class VPAdView extends FrameLayout {
    private static final String TAG = VPAdView.class.getSimpleName();
    /**
     * Registry of views grouped by the context they were created in or attached under. Both keys
     * and values are weak references, so entries do not keep activities or views alive.
     * WeakReference uses identity equality, so a lookup cannot call get on the map with a new
     * reference; every method iterates the keys and compares referents instead. Keys whose context
     * was collected are removed only by onDestroy(Context).
     */
    private static HashMap<WeakReference<Context>, Set<WeakReference<VPAdView>>> views = new HashMap<>();

    /**
     * Non-VAST ad currently shown. Each load path sets either this or vast and nulls the other, so
     * at most one of them is non-null.
     */
    private Ad ad;
    private Vast vast;
    /**
     * Cursor into vast.adList and into the current ad's creativeList. load(Vast) sets both to -1
     * to mean nothing is selected yet, and the first loadNextVast turns that into 0, 0.
     */
    private int vastAdIndex;
    private int vastCreativeIndex;

    /**
     * Single web view, used either for the plain ad, the VAST nonlinear banner or a companion
     * creative. removeMraidView tears it down and nulls it before another one is built.
     */
    private MraidView mraidView;
    private PlayerView playerView;
    private LinearAd selectedLinearAd;
    private NonLinearAd selectedNonLinearAd;
    private CompanionAd selectedCompanionAd;
    /**
     * Set on a companion slot view by the parent's addCompanionAdView. A click on the companion
     * uses it to pause the parent's video player.
     */
    private WeakReference<VPAdView> companionParent;
    /**
     * One companion slot per placement size. The key is the pair (placement width, placement
     * height), so registering a second view of the same size is refused.
     */
    private Map<Pair<Integer, Integer>, CompanionAdViewInfo> companionSubviews = new HashMap<>();

    /**
     * Becomes true once tryAutoLayoutIfNeed has applied layout params while the view had a parent.
     * After that, later loads keep the size already set.
     */
    private boolean autoLayoutDone;
    /**
     * True between onPause and onResume, and after destroy tears down a web view.
     * checkVisibilityRepeatly does nothing while this is set.
     */
    private boolean isViewBackground = false;
    /**
     * Result of VideoListener.shouldStartPlaying for the current linear creative. It stays true
     * when no video listener is supplied.
     */
    private boolean isAutoPlayablePlayerView = true;
    /**
     * Set by the first onPlayStart and never cleared. After that, onPlayReady continues playback
     * whatever the visibility, and shouldStartPlaying receives false as its initial-action flag.
     */
    private boolean isFirstLinearAdPlayed = false;
    private boolean isInterstitial;
    private Timer visibilityTimer;
    private Handler cleanUpHandler;
    /**
     * Heights reported by the player's title and control bars. They are used as the top and bottom
     * margins of an overlaid banner web view, so the banner does not cover those bars; a banner
     * created later picks them up in addMraidView.
     */
    private int nonLinearTopPadding = 0;
    private int nonLinearBottomPadding = 0;
    /**
     * MRAID activity state derived from visibility with hysteresis in checkVisibilityRepeatly. It
     * starts Inactive and reaches Active only once the view is fully visible.
     */
    private MraidView.ActivityType currentActivityType = MraidView.ActivityType.Inactive;
    /**
     * None means the current creative has no chosen banner. Top is set when pickFittestBannerAd
     * returns one. Only Bottom changes anything in addMraidView, where it anchors the banner to
     * the bottom instead of the top.
     */
    private CreativeAlign bannerAlign = CreativeAlign.None;

    private AdDisplayOptions adDisplayOptions;
    private Listener adViewListener;
    private OnEventResultListener eventResultListener;
    private VideoAdListener videoAdListener;

    /**
     * Kept here so a PlayerView created later by addPlayerView receives it.
     * setPlayerAudioTransparency forwards it to an existing player.
     */
    private int playerAudioTransparency = 3;
    /**
     * Bridges PlayerView events to VAST tracking, sent at the player's current position, and to
     * the optional VideoListener. It is attached to the player in addPlayerView and reattached in
     * onResume.
     */
    private PlayerView.PlayerListener playerListener = new PlayerView.PlayerListener() {
        @Override
        public void onPlayReady(PlayerView player, boolean initial) {
            VPLog.d(TAG, "playerView onPlayReady");

            // Decision table for a prepared video. With autoplay allowed and not blocked: continue
            // if more than 95% of the player is visible or an earlier linear ad already played,
            // otherwise show the tap-to-start view. For example, 60% visible on the first ad
            // waits, while 60% visible on a later ad continues. Without autoplay, the first ad
            // always waits for a tap, and later ones continue unless blocked.
            if (isAutoPlayablePlayerView) {
                if (!player.getAutoplayBlocked()) {
                    if (getVisibleRate(player) > 0.95f) {
                        player.continuePlayingFromReady();
                    } else if (isFirstLinearAdPlayed) {
                        player.continuePlayingFromReady();
                    } else {
                        player.showViewOnReadyToStart(false);
                    }
                }
            } else {
                if (!isFirstLinearAdPlayed) {
                    player.showViewOnReadyToStart(false);
                } else {
                    if (!player.getAutoplayBlocked()) {
                        player.continuePlayingFromReady();
                    } else {
                        player.showViewOnReadyToStart(false);
                    }
                }
            }
        }

        @Override
        public void onPlayStart(PlayerView player, boolean initial) {
            VPLog.d(TAG, "playerView onPlayStart");

            // The start of playback is what triggers the banner lookup and fills companion slots
            // registered for Start. Slots registered for Ready were already filled in
            // loadNextVast.
            loadBannerAd();
            loadCompanionAds(CompanionLoading.Start);

            isFirstLinearAdPlayed = true;
            player.updateButtonState();

            // The id passed is the current VAST ad's id, or an empty string when the cursor is
            // past the end of adList.
            if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null && selectedLinearAd != null) {
                VideoAd videoAd = getCurrentVastVideoAd();
                adDisplayOptions.getVideoListener().onVideoStart(videoAd != null ? videoAd.id : "", selectedLinearAd.getCreativeAdId());
            }

            // The initial flag separates the first start, tracked as Start, from a restart of the
            // same video, tracked as Rewind.
            if (initial) {
                VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Start, player.getCurrentPosition());
            } else {
                VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Rewind, player.getCurrentPosition());
            }
        }

        @Override
        public void onPlayPause(PlayerView player) {
            VPLog.d(TAG, "playerView onPlayPause");

            player.updateButtonState();
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Pause, player.getCurrentPosition());
        }

        @Override
        public void onPlayResume(PlayerView player) {
            VPLog.d(TAG, "playerView onPlayResume");

            player.updateButtonState();
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Resume, player.getCurrentPosition());
        }

        @Override
        public void onPlayDone(PlayerView player) {
            VPLog.d(TAG, "playerView onPlayDone");
            callVideoCompleted();
        }

        @Override
        public void onPlayClick(PlayerView player) {
        }

        @Override
        public void onPlayClickThrough(PlayerView player) {
            // Pauses playback and captures the current frame before the click-through opens. If
            // playback has not begun, the tap-to-start view is shown instead.
            if (player.isPlaying()) {
                player.pause();
                player.captureCurrentScene();
            } else if (!player.isInPlaybackState()) {
                player.showViewOnReadyToStart(false);
            }

            if (selectedLinearAd != null) {
                VastUtils.openClickThrough(getContext(), selectedLinearAd, player.getCurrentPosition());
            }
        }

        @Override
        public void onPlayError(PlayerView player, Exception e) {
            // Reason 0 is passed as is. callVideoCanceled turns the cancel into a completion when
            // less than one second of video remained.
            callVideoCanceled(0);

            if (selectedLinearAd != null) {
                VideoAd videoAd = getCurrentVastVideoAd();

                if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                    // The error code 3 is passed to the listener unchanged, together with the ad
                    // and creative ids.
                    adDisplayOptions.getVideoListener().onVideoError(
                            videoAd != null ? videoAd.id : "",
                            selectedLinearAd.getCreativeAdId(), 3);
                }

                if (videoAd != null) {
                    // Error tracking needs the VAST ad's error URI, so it is skipped when the
                    // cursor points past the ad list.
                    VastUtils.sendTrackingError(getContext(), videoAd.errorUri, 0, player.getCurrentPosition());
                }
            }
        }

        @Override
        public void onPlayStop(PlayerView player) {
        }

        @Override
        public void onPlayRate(PlayerView player, int current, int duration) {
            player.updateTimerView(current, duration);

            if (selectedLinearAd != null) {
                // Hands every progress tick's position and duration to the linear ad, after
                // updating the player's timer display.
                selectedLinearAd.checkVideoPlayingRate(getContext(), current, duration);
            }
        }

        @Override
        public void onAudioStatus(PlayerView player, int state) {
            // States 0 and 1 both send Mute and state 2 sends Unmute. Any other state sends
            // nothing.
            switch (state) {
                case 0:
                    VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Mute, player.getCurrentPosition());
                    break;

                case 1:
                    VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Mute, player.getCurrentPosition());
                    break;

                case 2:
                    VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Unmute, player.getCurrentPosition());
                    break;
            }
        }

        @Override
        public void onCloseView(PlayerView player) {
            // Close is tracked first. callVideoAborted then reports the abort, or a completion if
            // the video was within one second of its end.
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Close, player.getCurrentPosition());
            callVideoAborted();
        }

        @Override
        public void onPlayResized(PlayerView player, final int width, final int height) {
            // The reported width and height are not used. The view's size comes from the
            // listener's override params: if they differ from this view's current params they are
            // copied on. A WRAP_CONTENT override height also switches the player's height to wrap,
            // so this view can shrink to the video.
            if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                ViewGroup.LayoutParams overridedLayoutParams = adDisplayOptions.getVideoListener().overrideLayoutParams();
                ViewGroup.LayoutParams adViewLayoutParams = VPAdView.this.getLayoutParams();

                if (overridedLayoutParams != null) {
                    if (adViewLayoutParams != null && (adViewLayoutParams.width != overridedLayoutParams.width || adViewLayoutParams.height != overridedLayoutParams.height)) {
                        adViewLayoutParams.width = overridedLayoutParams.width;
                        adViewLayoutParams.height = overridedLayoutParams.height;

                        VPAdView.this.setLayoutParams(adViewLayoutParams);
                    }

                    if (overridedLayoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        ViewGroup.LayoutParams playerViewLayoutParams = player.getLayoutParams();

                        if (playerViewLayoutParams != null && playerViewLayoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                            playerViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            player.setLayoutParams(playerViewLayoutParams);
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayToggleExpand(PlayerView player) {
            expandPlayerView();
        }

        @Override
        public void onTitleAdjusted(PlayerView player, int height) {
            // Moves an overlaid banner below the player's title bar when its height changes. The
            // height is always recorded, so addMraidView applies it to a banner created later. The
            // cast relies on the web view being a child of this FrameLayout.
            if (selectedNonLinearAd != null && mraidView != null && nonLinearTopPadding != height) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mraidView.getLayoutParams();

                if (layoutParams.topMargin != height) {
                    layoutParams.topMargin = height;
                    mraidView.setLayoutParams(layoutParams);
                }
            }

            nonLinearTopPadding = height;
        }

        @Override
        public void onControlAdjusted(PlayerView player, int height) {
            // Same as onTitleAdjusted, but for the bottom control bar and the banner's bottom
            // margin.
            if (selectedNonLinearAd != null && mraidView != null && nonLinearBottomPadding != height) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mraidView.getLayoutParams();

                if (layoutParams.bottomMargin != height) {
                    layoutParams.bottomMargin = height;
                    mraidView.setLayoutParams(layoutParams);
                }
            }

            nonLinearBottomPadding = height;
        }
    };

    public VPAdView(Context context) {
        super(context);

        // Blocking descendant focus keeps the child web view and player from taking focus.
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Created directly by VPInterstitialActivity means interstitial mode: the player gets a
        // close button, and no viewable-impression request is made.
        isInterstitial = context instanceof VPInterstitialActivity;
        setBackgroundColor(Color.TRANSPARENT);
        // Registers the view under the constructing context. onAttachedToWindow registers it again
        // under the root view's activity when this context is not an activity.
        registerThisView(context);
        setId(39987);

        ViewTreeObserver view = getViewTreeObserver();
        // One-shot listener. It removes itself on the first global layout, then builds whatever
        // still needs building now that the view has a size. Before Jelly Bean the deprecated
        // removal method is the one available.
        view.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    VPAdView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    VPAdView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // A plain ad with no representer of its own needs a web view. createAdView does
                // nothing if one already exists.
                if (ad != null && ad.getAdViewRepresenter() == null) {
                    createAdView();
                }

                if (selectedCompanionAd != null) {
                    createAdView();
                }

                // VAST is loaded but nothing is selected yet, so the cursor is advanced to the
                // next creative.
                if (vast != null && selectedLinearAd == null && selectedNonLinearAd == null) {
                    if (!loadNextVast()) {
                        VPLog.d(TAG, "VPAdView - vast has no more ad.");
                    }
                }
            }
        });
    }

    /**
     * Runs three seconds after the view is detached, and acts only if it is still detached. For a
     * non-activity context it first removes this view's entry from that context's set, then
     * switches to the root view's activity. If that activity is registered and finishing, every
     * view under it is destroyed through onDestroy(Context).
     */
    private static void cleanUpActivity(@NonNull VPAdView adView) {
        if (adView.getWindowToken() == null) {
            Context context = adView.getContext();

            if (context == null || context instanceof Activity) {
            } else {
                // The labeled break leaves both loops as soon as the view's reference is removed,
                // so the set's iterator is not used after the removal. The plain break stops after
                // the matching context even when this view was not in its set.
                Iterator<WeakReference<Context>> iter = VPAdView.views.keySet().iterator();

                contextSearch:
                while (iter.hasNext()) {
                    WeakReference<Context> weakRefContext = iter.next();

                    if (weakRefContext.get() == context) {
                        Set<WeakReference<VPAdView>> weakRefViewSet = VPAdView.views.get(weakRefContext);
                        Iterator<WeakReference<VPAdView>> iterator = weakRefViewSet.iterator();

                        while (iterator.hasNext()) {
                            WeakReference<VPAdView> adViewRef = iterator.next();
                            if (adViewRef.get() == adView) {
                                weakRefViewSet.remove(adViewRef);
                                break contextSearch;
                            }
                        }

                        break;
                    }
                }

                View rootView = adView.getRootView();
                if (rootView != null) {
                    if (rootView.getContext() instanceof Activity) {
                        context = rootView.getContext();
                    }
                }
            }

            if (context instanceof Activity) {
                // The flag only records whether the activity has an entry in the registry; views
                // of unregistered activities are left alone.
                boolean remove = false;

                Iterator<WeakReference<Context>> iter = VPAdView.views.keySet().iterator();
                WeakReference<Context> weakRefContext;
                while (iter.hasNext()) {
                    weakRefContext = iter.next();
                    if (weakRefContext.get() == context) {
                        remove = true;
                        break;
                    }
                }

                if (remove) {
                    Activity activity = (Activity) context;
                    if (SdkUtils.isActivityFinishing(activity)) {
                        VPAdView.onDestroy(context);
                    }
                }
            }
        }
    }

    public static void onResume(Context context) {
        // WebView timers are paused and resumed process-wide, so the hook resumes them through the
        // first registered view that has a web view and stops there. The action then runs each
        // view's own onResume.
        runActionOnVPAdViews(context, new TimerActionOnContext() {
            @Override
            public void run(Context target, Set<WeakReference<VPAdView>> adViewSet) {
                Iterator<WeakReference<VPAdView>> iter = adViewSet.iterator();

                while (iter.hasNext()) {
                    WeakReference<VPAdView> ref = iter.next();

                    if (ref.get() == null) {
                        continue;
                    }

                    WebView webView = ref.get().mraidView;

                    if (webView != null) {
                        webView.resumeTimers();
                        break;
                    }
                }
            }
        }, new ActionOnVPAdView() {
            @Override
            public void run(VPAdView target) {
                target.onResume();
            }
        });
    }

    public static void onPause(Context context) {
        // Mirror of onResume(Context): pauses the process-wide WebView timers once, then calls
        // each view's onPause.
        runActionOnVPAdViews(context, new TimerActionOnContext() {
            @Override
            public void run(Context target, Set<WeakReference<VPAdView>> adViewSet) {
                Iterator<WeakReference<VPAdView>> iter = adViewSet.iterator();

                while (iter.hasNext()) {
                    WeakReference<VPAdView> ref = iter.next();

                    if (ref.get() == null) {
                        continue;
                    }

                    WebView webView = ref.get().mraidView;

                    if (webView != null) {
                        webView.pauseTimers();
                        break;
                    }
                }
            }
        }, new ActionOnVPAdView() {
            @Override
            public void run(VPAdView target) {
                target.onPause();
            }
        });
    }

    public static void onDestroy(Context context) {
        // Destroys every live view of the context, then drops that context's key and any key whose
        // context has been collected. The keys are gathered into a list first, so the map is not
        // changed while its key set is being iterated.
        runActionOnVPAdViews(context, null, new ActionOnVPAdView() {
            @Override
            public void run(VPAdView target) {
                target.destroy();
            }
        });

        List<WeakReference<Context>> derefereces = new ArrayList<>();
        Iterator<WeakReference<Context>> iterator = views.keySet().iterator();

        while (iterator.hasNext()) {
            WeakReference<Context> ref = iterator.next();

            if (ref.get() == null || ref.get() == context) {
                derefereces.add(ref);
            }
        }

        iterator = derefereces.iterator();

        while (iterator.hasNext()) {
            WeakReference<Context> ref = iterator.next();

            views.remove(ref);
        }
    }

    public void onResume() {
        if (mraidView != null) {
            // MraidView.onResume is called directly from Honeycomb on, and by reflection on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mraidView.onResume();
            } else {
                SdkUtils.invokeMethod(MraidView.class, mraidView, "onResume");
            }
        }

        if (ad != null) {
            if (ad.getAdViewRepresenter() != null) {
                ad.getAdViewRepresenter().resume();
            }
        }

        // Takes the player back if it was moved to another parent, for example by
        // expandPlayerView. It is only re-added when it runs on this view's context wrapper;
        // rebasing the wrapper ties it to the current context.
        if (playerView != null) {
            if (playerView.getParent() != null && playerView.getParent() != this) {
                ((ViewGroup) playerView.getParent()).removeView(playerView);
            }

            if (playerView.getParent() == null) {
                if (playerViewContextWrapper == playerView.getContext()) {
                    playerViewContextWrapper.setBaseContext(getContext());
                    playerView.setPlayerListener(playerListener);

                    FrameLayout.LayoutParams playerViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    playerViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                    // Index 0 keeps the player beneath any banner web view, since a FrameLayout
                    // draws later children on top. It comes back muted and collapsed.
                    addView(playerView, 0, playerViewLayoutParams);
                    playerView.setMuted(true);
                    playerView.setExpanding(false);
                    playerView.updateButtonState();
                }
            }
        }

        // Playback is picked up according to player state unless autoplay is blocked. A paused
        // player resumes, one in playback starts, and any other continues from ready. A blocked
        // player outside playback shows the tap-to-start view.
        if (playerView != null) {
            if (!playerView.getAutoplayBlocked()) {
                if (playerView.isInPausedState()) {
                    playerView.resume();
                } else if (playerView.isInPlaybackState()) {
                    playerView.start();
                } else {
                    playerView.continuePlayingFromReady();
                }
            } else {
                if (!playerView.isInPlaybackState()) {
                    playerView.showViewOnReadyToStart(false);
                }
            }
        }

        isViewBackground = false;
    }

    public void onPause() {
        if (mraidView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mraidView.onPause();
            } else {
                SdkUtils.invokeMethod(MraidView.class, mraidView, "onPause");
            }
        }

        if (ad != null) {
            if (ad.getAdViewRepresenter() != null) {
                ad.getAdViewRepresenter().pause();
            }
        }

        // A playing video is paused. A player not yet in playback is also paused and shows the
        // tap-to-start view, so it will not start on its own in the background.
        if (playerView != null) {
            if (playerView.isPlaying()) {
                playerView.pause();
            } else if (!playerView.isInPlaybackState()) {
                playerView.pause();
                playerView.showViewOnReadyToStart(false);
            }
        }

        isViewBackground = true;
    }

    public void destroy() {
        // Exceptions are swallowed so teardown continues. The web view is stopped, cleared,
        // destroyed, removed and nulled. The ad's representer is destroyed only when there was no
        // web view. The player is released but the field still holds it.
        try {
            if (mraidView != null) {
                isViewBackground = true;

                try {
                    mraidView.stopLoading();
                    mraidView.removeAllViews();
                    mraidView.clearCache(true);
                    mraidView.destroyDrawingCache();
                    mraidView.destroy();
                } catch (Exception e) {
                }

                removeView(mraidView);
                mraidView = null;
            } else if (ad != null) {
                if (ad.getAdViewRepresenter() != null) {
                    ad.getAdViewRepresenter().destroy();
                }
            }

            if (playerView != null) {
                playerView.release();
            }
        } catch (Exception e) {
        }
    }

    public void onLowMemory() {
        // WebView.freeMemory is deprecated from KitKat, so it is only called on older versions.
        if (mraidView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mraidView.freeMemory();
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the superclass state is saved, wrapped in a Bundle under "superState". No ad state
        // survives a restore.
        Parcelable superState = super.onSaveInstanceState();

        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Unwraps the bundle written by onSaveInstanceState. Any other Parcelable is passed to the
        // superclass as is.
        if (state instanceof Bundle) {
            state = ((Bundle) state).getParcelable("superState");
            super.onRestoreInstanceState(state);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A view built on a non-activity context is registered again under the activity that owns
        // its window, so the static lifecycle calls reach it.
        if (!(getContext() instanceof Activity)) {
            View rootView = getRootView();

            if (rootView != null) {
                if (rootView.getContext() instanceof Activity) {
                    registerThisView(rootView.getContext());
                }
            }
        }

        if (mraidView != null) {
            mraidView.resumeTimers();
        }

        // Cancelling first means repeated attaches never leave two timers running. The Timer
        // thread only posts the check to the main thread, because it touches views.
        invalidateTimer();
        visibilityTimer = new Timer();
        visibilityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                SdkUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        checkVisibilityRepeatly();
                    }
                });
            }
        }, 0, 500);

        // Re-attaching within three seconds cancels the pending cleanup, so a view moved between
        // parents is not unregistered.
        if (cleanUpHandler != null) {
            cleanUpHandler.removeCallbacksAndMessages(null);
            cleanUpHandler = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (cleanUpHandler != null) {
            cleanUpHandler.removeCallbacksAndMessages(null);
            cleanUpHandler = null;
        }

        // Cleanup is deferred three seconds, so a quick detach and re-attach never gets as far as
        // cleanUpActivity.
        cleanUpHandler = new Handler(Looper.getMainLooper());
        cleanUpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cleanUpActivity(VPAdView.this);
                cleanUpHandler = null;
            }
        }, 3000);

        invalidateTimer();
    }

    public void load(Ad ad) {
        load(ad, null, null);
    }

    public void load(Ad ad, Listener listener) {
        load(ad, null, listener);
    }

    /**
     * Ignores null ads, ads without a placement, and an ad equal to the one already loaded. A
     * VastAd is delegated to load(Vast). Otherwise vast is cleared, the view is sized, and the ad
     * is shown either by its own representer or in a freshly built web view.
     */
    public void load(Ad ad, AdDisplayOptions adDisplayOptions, Listener adViewListener) {
        if (ad == null) {
            VPLog.d(TAG, "ad is null");
        } else if (ad.getPlacement() == null) {
            VPLog.d(TAG, "ad.getPlacement() is null");
        } else if (alreadyLoaded(ad)) {
            VPLog.d(TAG, "alreadyLoaded!");
        } else if (ad instanceof VastAd) {
            VastAd vastAd = (VastAd) ad;
            this.load(vastAd.getVastObject(), adDisplayOptions, adViewListener);
        } else {
            this.vast = null;
            this.ad = ad;
            this.adDisplayOptions = adDisplayOptions;
            this.adViewListener = adViewListener;

            tryAutoLayoutIfNeed();

            if (ad.getAdViewRepresenter() != null) {
                ad.getAdViewRepresenter().addViewToParent(this, adViewListener);
            } else {
                // Drops any previous web view so createAdView builds and fills a new one.
                removeMraidView();
                createAdView();
                setupMraidViewForTextAd();
            }
        }
    }

    /**
     * Applies the caller's text style to the new web view. Resize requests from the text ad resize
     * this view through its parent's own LayoutParams type.
     */
    private void setupMraidViewForTextAd() {
        if (mraidView != null && adDisplayOptions != null && adDisplayOptions.getTextAdStyle() != null) {
            mraidView.setTextAdStyle(adDisplayOptions.getTextAdStyle());
        }

        if (mraidView != null) {
            mraidView.setOnTextAdResizeListener(new MraidView.TextAdResizeListener() {
                @Override
                public void resizeRequested(int newWidth, int newHeight) {
                    setSizeWithNewLayoutParams(VPAdView.this, newWidth, newHeight);
                }
            });
        }
    }

    public void load(Vast vast, AdDisplayOptions adDisplayOptions, Listener adViewListener) {
        // An empty ad list is rejected like a null Vast. Setting both indices to -1 makes
        // loadNextVast begin at the first ad's first creative.
        if (vast == null || vast.adList.isEmpty()) {
            VPLog.d(TAG, "vast is null");
        } else if (alreadyLoaded(vast)) {
            VPLog.d(TAG, "alreadyLoaded!");
        } else {
            this.vast = vast;
            this.vastAdIndex = -1;
            this.vastCreativeIndex = -1;

            this.ad = null;
            this.adDisplayOptions = adDisplayOptions;
            this.adViewListener = adViewListener;

            tryAutoLayoutIfNeed();

            if (!loadNextVast()) {
                VPLog.d(TAG, "VPAdView - vast has no more ad.");
            }
        }
    }

    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = videoAdListener;
    }

    void setEventResultListener(OnEventResultListener eventResultListener) {
        this.eventResultListener = eventResultListener;
    }

    /**
     * The value is stored for a player created later and passed to an existing player unchanged.
     */
    public void setPlayerAudioTransparency(int transparency) {
        playerAudioTransparency = transparency;

        if (playerView != null) {
            playerView.setAudioTransparency(transparency);
        }
    }

    public boolean addCompanionAdView(@NonNull VPAdView companionView, @NonNull AdDimension dimSize, AdDisplayOptions adDisplayOptions, Listener adViewListener) {
        return addCompanionAdView(companionView, CompanionLoading.Ready, dimSize, adDisplayOptions, adViewListener);
    }

    /**
     * Registers companionView as the slot for one of five standard sizes. It returns false for any
     * other size, or when a slot of that size already exists. selectionType decides when the slot
     * is filled: Ready fills it as each creative is selected in loadNextVast, and Start fills it
     * when the video starts.
     */
    public boolean addCompanionAdView(@NonNull VPAdView companionView, CompanionLoading selectionType, @NonNull AdDimension dimSize, AdDisplayOptions adDisplayOptions, Listener adViewListener) {
        boolean added = false;

        Pair<Integer, Integer> key = new Pair<>(dimSize.getPlacementWidth(), dimSize.getPlacementHeight());
        if (!companionSubviews.containsKey(key)) {
            if (dimSize.equals(AdDimension.BANNER)
                    || dimSize.equals(AdDimension.LARGE_BANNER)
                    || dimSize.equals(AdDimension.MEDIUM_RECTANGLE)
                    || dimSize.equals(AdDimension.INTERSTITIAL)
                    || dimSize.equals(AdDimension.LEADERBOARD)) {
                CompanionAdViewInfo info = new CompanionAdViewInfo();
                info.vpAdViewRef = new WeakReference<>(companionView);
                info.loading = selectionType;
                info.options = adDisplayOptions;
                info.listener = adViewListener;

                companionView.companionParent = new WeakReference<>(this);
                companionSubviews.put(key, info);

                added = true;
            }
        }

        return added;
    }

    /**
     * Unlinks each still-living companion view from this parent, then forgets every slot. The
     * companion views keep whatever they are currently showing.
     */
    public void removeAllCompanionAdViews() {
        Iterator<CompanionAdViewInfo> iterator = companionSubviews.values().iterator();

        while (iterator.hasNext()) {
            CompanionAdViewInfo info = iterator.next();

            if (info.vpAdViewRef.get() != null) {
                info.vpAdViewRef.get().companionParent = null;
            }
        }

        companionSubviews.clear();
    }

    private VideoAd getCurrentVastVideoAd() {
        VideoAd videoAd = null;

        // Returns null with no VAST loaded, before the first loadNextVast, or once the cursor has
        // moved past the last ad.
        if (vast != null && vastAdIndex >= 0 && vastAdIndex < vast.adList.size()) {
            videoAd = vast.adList.get(vastAdIndex);
        }

        return videoAd;
    }

    /**
     * Advances the cursor and sets up the creative it lands on. With two ads where the first has
     * two creatives, successive calls give (0,0), (0,1), (1,0). After the second ad's last
     * creative the cursor moves to (2,0) and the call returns false, and later calls return false
     * without moving. It returns true when a creative was set up.
     */
    private boolean loadNextVast() {
        VideoAd videoAd;

        if (vastAdIndex < 0 || vastCreativeIndex < 0) {
            vastAdIndex = 0;
            vastCreativeIndex = 0;
        } else {
            videoAd = getCurrentVastVideoAd();

            if (videoAd != null) {
                if (vastCreativeIndex + 1 >= videoAd.creativeList.size()) {
                    vastAdIndex += 1;
                    vastCreativeIndex = 0;
                } else {
                    vastCreativeIndex += 1;
                }
            } else {
                return false;
            }
        }

        videoAd = getCurrentVastVideoAd();

        if (videoAd != null) {
            // Within the creative set, the first creative found with a linear ad supplies the
            // video; the rest are only searched for banners and companions.
            Set<Creative> creativeSet = videoAd.creativeList.get(vastCreativeIndex);

            this.selectedLinearAd = null;

            Iterator<Creative> iterator = creativeSet.iterator();

            while (iterator.hasNext()) {
                Creative creative = iterator.next();

                if (creative.linearAd != null) {
                    this.selectedLinearAd = creative.linearAd;
                    break;
                }
            }

            VPLog.d(TAG, "VPAdView - trying to load to vast");

            if (this.selectedLinearAd != null) {
                // The Wi-Fi flag is passed to shouldStartPlaying together with whether any linear
                // ad has played yet. The answer decides both the tap-to-start view and the
                // autoplay block.
                boolean isWifi = (NetworkInfo.getNetworkType() == NetworkInfo.Type.Wifi);

                if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                    isAutoPlayablePlayerView = adDisplayOptions.getVideoListener().shouldStartPlaying(videoAd.id, selectedLinearAd.getCreativeAdId(), isWifi, !isFirstLinearAdPlayed);
                }

                // One player is reused across creatives. It is only created when the view has
                // none.
                if (playerView == null) {
                    addPlayerView();
                }

                Intent intent = new Intent(getContext(), VPVideoActivity.class);
                // The expand button is offered only when VPVideoActivity can be resolved from this
                // package.
                boolean showExpandableButton = intent.resolveActivityInfo(getContext().getPackageManager(), PackageManager.GET_META_DATA) != null;

                playerView.setShowCloseButton(isInterstitial);
                playerView.setShowExpandButton(showExpandableButton);
                playerView.setMuted(true);
                // The second argument is true when the linear ad lists downloadable throughs.
                playerView.setTitle(videoAd.adTitle, !selectedLinearAd.downloadableThroughs.isEmpty());
                playerView.initControls();
                playerView.showViewOnReadyToStart(isAutoPlayablePlayerView);
                playerView.setAutoplayBlocked(!isAutoPlayablePlayerView);

                LinearAd.MediaFile mediaFile = selectedLinearAd.getFirstMediaFile();
                // Without a media file, false is returned after the player was configured. That
                // happens before CreativeView, Impression tracking or onLoaded are sent.
                if (mediaFile == null) {
                    return false;
                }

                playerView.setScalable(mediaFile.scalable);
                playerView.setPreferredSize(mediaFile.width, mediaFile.height);
                playerView.setMetaDuration(selectedLinearAd.duration);
                playerView.load(mediaFile.src, mediaFile.poster);

                VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.CreativeView, 0);

                if (adViewListener != null) {
                    adViewListener.onLoaded();
                }

                // A black background fills the space around a video that does not cover the whole
                // view.
                setBackgroundColor(Color.BLACK);
            }

            // A creative without a linear ad does not keep the previous creative's player.
            if (this.selectedLinearAd == null) {
                if (playerView != null) {
                    removePlayerView();
                }
            }

            // When the creative has a linear ad, the player exists by this point, so
            // pickFittestBannerAd returns null and the else branch clears any banner. A banner is
            // only loaded here for creatives without video.
            NonLinearAd lastBannerAd = this.pickFittestBannerAd();

            if (lastBannerAd != null) {
                bannerAlign = CreativeAlign.Top;

                if (this.selectedLinearAd == null) {
                    setBackgroundColor(Color.TRANSPARENT);
                    loadBannerAd(lastBannerAd);
                }
            } else {
                bannerAlign = CreativeAlign.None;
                this.selectedNonLinearAd = null;
                removeMraidView();
            }

            // Slots registered for Ready are filled with this creative's companions. Impression
            // tracking for the VAST ad is then sent on every successful step of the cursor.
            loadCompanionAds(CompanionLoading.Ready);
            VastUtils.sendTrackingEvent(getContext(), videoAd, Tracking.Event.Impression, 0);

            return true;
        }

        return false;
    }

    /**
     * Builds the web view only when none exists, and fills it from one source in priority order:
     * the plain ad, then the companion, then the nonlinear banner.
     */
    private void createAdView() {
        if (mraidView == null) {
            tryAutoLayoutIfNeed();
            addMraidView();

            VPLog.d(TAG, "trying to load to webview");

            if (ad != null) {
                setBackgroundColor(Color.TRANSPARENT);

                // The plain ad's HTML is loaded only after its assets finish caching. Loading is
                // skipped if the owning activity is finishing, and the web view is checked again
                // because it may have been removed in the meantime.
                ad.runAfterCachingDone(new Runnable() {
                    @Override
                    public void run() {
                        VPLog.d(TAG, "caching assets done.");

                        if (getContext() instanceof Activity && SdkUtils.isActivityFinishing((Activity) getContext())) {
                            return;
                        }

                        try {
                            if (mraidView != null) {
                                mraidView.loadAdHtml(Impression.generateHtml(ad), null, ad.getAskOnClick());
                                mraidView.resumeTimers();
                            }
                        } catch (Exception e) {
                            VPExceptionHandler.report(e);
                        }
                    }
                });

                return;
            }

            if (selectedCompanionAd != null) {
                if (mraidView != null) {
                    mraidView.loadAdHtml(Impression.generateHtml(selectedCompanionAd), null, null);
                    mraidView.resumeTimers();
                }

                return;
            }

            if (selectedNonLinearAd != null) {
                if (mraidView != null) {
                    mraidView.loadAdHtml(Impression.generateHtml(selectedNonLinearAd), null, null);
                    mraidView.resumeTimers();
                }

                return;
            }
        }
    }

    private void addMraidView() {
        if (mraidView == null) {
            // Placement and rotation come from the plain ad. For VAST content they are null and 0.
            String placement = (ad != null ? ad.getPlacement() : null);
            int videoRotatedAngle = ad != null ? ad.getVideoRotatedAngle() : 0;

            mraidView = new MraidView(ElbeLor.getInstance().getCore(), getContext(), placement, videoRotatedAngle, null);
        }

        if (ad != null) {
            addView(mraidView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        if (selectedCompanionAd != null) {
            int adHeight = LayoutParams.MATCH_PARENT;

            // The height keeps the companion's expanded aspect ratio at this view's width. For
            // example, expanded 300×250 at width 600 gives 600 × 250 / 300 = 500.
            if (needsToUpdateCammpanionAdsHeight()) {
                adHeight = (selectedCompanionAd.expandedHeight * getWidth()) / selectedCompanionAd.expandedWidth;
            }

            addView(mraidView, new LayoutParams(LayoutParams.MATCH_PARENT, adHeight, Gravity.CENTER));
        }

        if (selectedNonLinearAd != null) {
            int nonLinearAdLayoutGravity = Gravity.CENTER;
            int nonLinearAdLayoutWidth = LayoutParams.MATCH_PARENT;
            int nonLinearAdLayoutHeight = LayoutParams.MATCH_PARENT;

            // Alongside a video, the banner is sized and anchored instead of filling the view. A
            // static scalable banner gets full width and its own height, a static fixed banner
            // gets its own width and height, and other types get full width and their own height.
            // Without video, the banner fills the view.
            if (selectedLinearAd != null) {
                if (selectedNonLinearAd.getResourceType() == ComplexAd.ResourceType.Static) {
                    if (selectedNonLinearAd.scalable) {
                        nonLinearAdLayoutWidth = getWidth();
                        nonLinearAdLayoutHeight = selectedNonLinearAd.height;
                    } else {
                        nonLinearAdLayoutWidth = selectedNonLinearAd.width;
                        nonLinearAdLayoutHeight = selectedNonLinearAd.height;
                    }
                } else {
                    nonLinearAdLayoutWidth = getWidth();
                    nonLinearAdLayoutHeight = selectedNonLinearAd.height;
                }

                nonLinearAdLayoutGravity = (bannerAlign == CreativeAlign.Bottom ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
            }

            FrameLayout.LayoutParams nonLinearAdLayoutParams = new FrameLayout.LayoutParams(nonLinearAdLayoutWidth, nonLinearAdLayoutHeight);
            // Margins equal to the player's title and control bar heights keep the banner clear of
            // those bars.
            nonLinearAdLayoutParams.topMargin = nonLinearTopPadding;
            nonLinearAdLayoutParams.bottomMargin = nonLinearBottomPadding;
            nonLinearAdLayoutParams.gravity = nonLinearAdLayoutGravity;

            addView(mraidView, nonLinearAdLayoutParams);
        }

        mraidView.setOnViewListener(new MraidView.MraidViewListener() {
            @Override
            public void onEventResult(int resultCode, Intent data) {
                if (eventResultListener != null) {
                    eventResultListener.onEventResult(resultCode, data);
                }
            }

            @Override
            public void onBlockChanged(MraidView.MraidViewListener.Target targetType, String adId, boolean blocked, String untilDate) {
                // Block settings are persisted through PreferenceHelper, keyed by the target
                // type's name and the ad id.
                PreferenceHelper.saveBlockSetting(targetType.toString(), adId, blocked, untilDate);
            }

            @Override
            public void onCloseStatus() {
                // A plain ad reports its close directly. A banner instead advances to the next
                // VAST creative, and onClosed fires only once the VAST has run out.
                if (ad != null) {
                    if (adViewListener != null) {
                        adViewListener.onClosed();
                    }
                }

                if (selectedNonLinearAd != null) {
                    if (!loadNextVast()) {
                        if (adViewListener != null) {
                            adViewListener.onClosed();
                        }
                    }
                }
            }

            @Override
            public void onShowStatus() {
                // The web view starts invisible to the listener's eyes until it reports shown.
                // Then it is made visible and onLoaded is sent. For VAST content this happens only
                // for a banner without video or for a companion.
                if (ad != null) {
                    VPLog.d(TAG, "setVisibility VISIBLE");

                    mraidView.setVisibility(VISIBLE);

                    if (adViewListener != null) {
                        adViewListener.onLoaded();
                    }
                }

                if ((selectedLinearAd == null && selectedNonLinearAd != null) || selectedCompanionAd != null) {
                    VPLog.d(TAG, "setVisibility VISIBLE - VAST");

                    mraidView.setVisibility(VISIBLE);

                    if (adViewListener != null) {
                        adViewListener.onLoaded();
                    }
                }
            }

            @Override
            public void onShowVideoView(VideoView videoView) {
                // Both listeners do nothing. The error listener returns false, so the error is not
                // marked as handled here.
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                    }
                });

                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        return false;
                    }
                });
            }

            @Override
            public void onHideVideoView() {
            }

            @Override
            public boolean shouldOverrideClickEvent(MotionEvent ev) {
                boolean handled = false;

                // A click on the banner opens the linear ad's click-through at the player's
                // position, or at 0 without a player.
                if (selectedNonLinearAd != null) {
                    int playTime = (playerView != null ? playerView.getCurrentPosition() : 0);
                    handled = VastUtils.openClickThrough(getContext(), selectedLinearAd, playTime);
                } else if (selectedCompanionAd != null) {
                    // A click on a companion first pauses the parent's video and captures its
                    // frame, or shows its tap-to-start view when it is not in playback. The
                    // companion's click-through then opens at this view's own player position, or
                    // 0 when it has none.
                    if (companionParent != null && companionParent.get() != null) {
                        PlayerView parentsPlayerView = companionParent.get().playerView;

                        if (parentsPlayerView != null) {
                            if (parentsPlayerView.isPlaying()) {
                                parentsPlayerView.pause();
                                parentsPlayerView.captureCurrentScene();
                            } else if (!parentsPlayerView.isInPlaybackState()) {
                                parentsPlayerView.showViewOnReadyToStart(false);
                            }
                        }
                    }

                    handled = VastUtils.openClickThrough(getContext(), selectedCompanionAd, (playerView != null ? playerView.getCurrentPosition() : 0));
                }

                return handled;
            }
        });
    }

    private void removeMraidView() {
        // Hides the web view and destroys it only if it is still attached, with exceptions
        // swallowed. The field is always nulled, so the next createAdView builds a new one.
        if (mraidView != null) {
            mraidView.setVisibility(INVISIBLE);

            if (mraidView.getParent() != null) {
                try {
                    mraidView.stopLoading();
                    mraidView.removeAllViews();
                    mraidView.clearCache(true);
                    mraidView.destroyDrawingCache();
                    mraidView.destroy();
                } catch (Exception e) {
                }

                removeView(mraidView);
            }

            mraidView = null;
        }
    }

    /**
     * Called on a slot view by its parent. The previous companion, options and listener are
     * cleared and the web view removed. The first companion whose width and height exactly equal
     * the slot's placement size is then shown; for example, a 320×50 slot takes only a 320×50
     * companion. If none matches, the passed-in listener's onClosed is called.
     */
    private void tryToLoadCompanionAd(int adWidth, int adHeight, List<CompanionAd> companionAds, AdDisplayOptions adDisplayOptions, Listener adViewListener) {
        this.selectedCompanionAd = null;
        this.adDisplayOptions = null;
        this.adViewListener = null;

        removeMraidView();

        Iterator<CompanionAd> iterator = companionAds.iterator();

        while (iterator.hasNext()) {
            CompanionAd companionAd = iterator.next();

            if (companionAd.width == adWidth && companionAd.height == adHeight) {
                this.selectedCompanionAd = companionAd;
                this.adDisplayOptions = adDisplayOptions;
                this.adViewListener = adViewListener;

                tryAutoLayoutIfNeed();
                createAdView();

                return;
            }
        }

        if (adViewListener != null) {
            adViewListener.onClosed();
        }
    }

    /**
     * Scans the banners of one resource type. An exact size match is returned at once. The first
     * candidate is taken whenever nothing is chosen yet, even if it is larger than the maximum. A
     * later candidate replaces the choice only if it fits within the maximum and is strictly
     * larger in both width and height. With a maximum of 320×50 and a current choice of 300×40,
     * 310×45 replaces it but 320×40 does not.
     */
    private NonLinearAd pickFitterBannerAd(int maxWidth, int maxHeight, List<NonLinearAd> nonlinearAds, ComplexAd.ResourceType resourceType, boolean scalable, NonLinearAd lastBestAd) {
        NonLinearAd result = lastBestAd;
        Iterator<NonLinearAd> iterator = nonlinearAds.iterator();

        while (iterator.hasNext()) {
            NonLinearAd nonLinearAd = iterator.next();

            if (nonLinearAd.getResourceType() != resourceType) {
                continue;
            }

            if (nonLinearAd.width == maxWidth && nonLinearAd.height == maxHeight) {
                return nonLinearAd;
            }

            if (result == null) {
                result = nonLinearAd;
            } else {
                // Once a static banner has been chosen, only static candidates with the requested
                // scalable flag may replace it.
                if (resourceType == ComplexAd.ResourceType.Static && nonLinearAd.scalable != scalable) {
                    continue;
                }

                if (nonLinearAd.width <= maxWidth && nonLinearAd.height <= maxHeight) {
                    if (nonLinearAd.width > result.width && nonLinearAd.height > result.height) {
                        result = nonLinearAd;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collects every banner in the current creative set and picks one, but only when no video is
     * playing in this view. Four passes run in order: Iframe, Html, static scalable, static fixed.
     * Each pass is seeded with the previous result, so an earlier pick survives unless a later
     * pass finds an exact match or a larger fitting banner.
     */
    private NonLinearAd pickFittestBannerAd() {
        NonLinearAd result = null;
        List<NonLinearAd> nonLinearAds = new ArrayList<>();
        VideoAd videoAd = getCurrentVastVideoAd();

        if (videoAd != null && vastCreativeIndex < videoAd.creativeList.size()) {
            Set<Creative> creativeSet = videoAd.creativeList.get(vastCreativeIndex);

            for (Creative creative : creativeSet) {
                for (NonLinearAd nonLinearAd : creative.nonLinearAds) {
                    nonLinearAds.add(nonLinearAd);
                }
            }

            if (!(selectedLinearAd != null && playerView != null)) {
                int adWidth = vast.adDimension.getPlacementWidth();
                int adHeight = vast.adDimension.getPlacementHeight();

                result = pickFitterBannerAd(adWidth, adHeight, nonLinearAds, ComplexAd.ResourceType.Iframe, true, result);
                result = pickFitterBannerAd(adWidth, adHeight, nonLinearAds, ComplexAd.ResourceType.Html, true, result);
                // Static banners are compared against the placement size converted from dip to
                // pixels. Iframe and Html banners are compared against the raw placement size.
                result = pickFitterBannerAd(DipUtils.convertDipToPixel(adWidth), DipUtils.convertDipToPixel(adHeight), nonLinearAds, ComplexAd.ResourceType.Static, true, result);
                result = pickFitterBannerAd(DipUtils.convertDipToPixel(adWidth), DipUtils.convertDipToPixel(adHeight), nonLinearAds, ComplexAd.ResourceType.Static, false, result);
            }
        }

        return result;
    }

    /**
     * Non-static banners are marked scalable on the shared ad object. The web view is built only
     * once this view has been measured; otherwise only the selection is stored.
     */
    private void loadBannerAd(NonLinearAd nonLinearAd) {
        this.selectedNonLinearAd = nonLinearAd;

        if (selectedNonLinearAd.getResourceType() != ComplexAd.ResourceType.Static) {
            selectedNonLinearAd.scalable = true;
        }

        removeMraidView();

        if (this.getMeasuredWidth() > 0 && this.getMeasuredHeight() > 0) {
            createAdView();
        }
    }

    /**
     * Picks the banner again only when one was chosen for this creative. It then shows the
     * existing web view, or builds one for the selected banner.
     */
    private void loadBannerAd() {
        if (bannerAlign != CreativeAlign.None) {
            this.selectedNonLinearAd = this.pickFittestBannerAd();
        }

        if (this.selectedNonLinearAd != null) {
            if (mraidView != null) {
                mraidView.setVisibility(VISIBLE);
            } else {
                this.loadBannerAd(this.selectedNonLinearAd);
            }
        }
    }

    /**
     * Flattens the companion ads of every creative in the current creative set. The list is empty
     * when the cursor points at no ad.
     */
    private List<CompanionAd> getCompanionAds() {
        List<CompanionAd> companionAds = new ArrayList<>();
        VideoAd videoAd = getCurrentVastVideoAd();

        if (videoAd != null && vastCreativeIndex < videoAd.creativeList.size()) {
            Set<Creative> creativeSet = videoAd.creativeList.get(vastCreativeIndex);

            for (Creative creative : creativeSet) {
                for (CompanionAd companionAd : creative.companionAds) {
                    companionAds.add(companionAd);
                }
            }
        }

        return companionAds;
    }

    /**
     * True when any companion of the current creative is exactly 320 wide and 480 high.
     */
    boolean hasInterstitialCompanionAd() {
        List<CompanionAd> companionAds = getCompanionAds();

        for (CompanionAd companionAd : companionAds) {
            if (companionAd.width == 320 && companionAd.height == 480) {
                return true;
            }
        }

        return false;
    }

    private void loadCompanionAds(CompanionLoading loadingType) {
        List<CompanionAd> companionAds = getCompanionAds();

        // Slots whose view has been collected stay in the map but are skipped. Only slots
        // registered for the given loading type are filled.
        Iterator<Pair<Integer, Integer>> iterator = companionSubviews.keySet().iterator();

        while (iterator.hasNext()) {
            Pair<Integer, Integer> dimSize = iterator.next();
            CompanionAdViewInfo info = companionSubviews.get(dimSize);

            if (info.vpAdViewRef != null && info.vpAdViewRef.get() != null) {
                if (info.loading == loadingType) {
                    info.vpAdViewRef.get().tryToLoadCompanionAd(dimSize.first, dimSize.second, companionAds, info.options, info.listener);
                }
            }
        }
    }

    /**
     * Created once per view and handed to the PlayerView as its context. Swapping the wrapper's
     * base context lets the same player move to another activity and come back to this one in
     * onResume.
     */
    private MutableContextWrapper playerViewContextWrapper;

    private void addPlayerView() {
        // An existing player built on a MutableContextWrapper is kept and rebased to this view's
        // context. Otherwise a new player is built on the view's wrapper, which is reused if it
        // already exists.
        if (playerView != null && playerView.getContext() instanceof MutableContextWrapper) {
            playerViewContextWrapper = (MutableContextWrapper) playerView.getContext();
            playerViewContextWrapper.setBaseContext(getContext());
        } else {
            if (playerViewContextWrapper == null) {
                playerViewContextWrapper = new MutableContextWrapper(getContext());
            }

            playerView = new PlayerView(playerViewContextWrapper, null, null, null);
            playerView.setPreventSurfaceManaging(true);
            playerView.setAudioTransparency(playerAudioTransparency);
        }

        playerView.setPlayerListener(playerListener);

        FrameLayout.LayoutParams playerViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        playerViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        addView(playerView, playerViewLayoutParams);
    }

    private void expandPlayerView() {
        if (playerView != null) {
            // Fullscreen and Expand are both tracked. The player is then detached from this view
            // and handed to VPVideoActivity, while the field keeps it so onResume can take it
            // back.
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Fullscreen, playerView.getCurrentPosition());
            VastUtils.sendTrackingEvent(getContext(), selectedLinearAd, Tracking.Event.Expand, playerView.getCurrentPosition());

            removeView(playerView);

            VPVideoActivity.invoke(getContext(), getPlacement(), this.selectedLinearAd, getCurrentVastVideoAd(), playerView, videoAdListener,
                    adDisplayOptions != null ? adDisplayOptions.getVideoListener() : null);
        }
    }

    private void removePlayerView() {
        if (playerView != null) {
            // Pauses the player and detaches it from the view, then drops it so the next linear
            // creative creates a new one.
            playerView.pause();
            removeView(playerView);
            playerView = null;
        }
    }

    // *<==========================================================================================================================>*
    // | Static functions                                                                                                           |
    // *<==========================================================================================================================>*

    private static Set<WeakReference<VPAdView>> getAdViewsOnContext(Context _context) {
        // Returns a new set holding the live references of the first registered context equal to
        // the given one. Because it is a copy, actions run on it may change the registry without
        // disturbing the iteration.
        Set<WeakReference<VPAdView>> adList = new HashSet<>();

        Iterator<WeakReference<Context>> iterContext = VPAdView.views.keySet().iterator();
        while (iterContext.hasNext()) {
            WeakReference<Context> weakRef = iterContext.next();
            Context weakContext = weakRef.get();
            if (weakContext != null && weakContext.equals(_context)) {
                Set<WeakReference<VPAdView>> set = VPAdView.views.get(weakRef);
                Iterator<WeakReference<VPAdView>> iterView = set.iterator();
                while (iterView.hasNext()) {
                    WeakReference<VPAdView> weakRefView = iterView.next();
                    if (weakRefView.get() != null) {
                        adList.add(weakRefView);
                    }
                }

                break;
            }
        }

        return adList;
    }

    /**
     * The hook sees the whole set once, for context-wide work such as WebView timers. The action
     * then runs once per view still alive.
     */
    private static void runActionOnVPAdViews(Context context, TimerActionOnContext hook, ActionOnVPAdView action) {
        Set<WeakReference<VPAdView>> adViewSet = getAdViewsOnContext(context);

        if (hook != null) {
            hook.run(context, adViewSet);
        }

        if (action != null) {
            Iterator<WeakReference<VPAdView>> iterator = adViewSet.iterator();

            while (iterator.hasNext()) {
                WeakReference<VPAdView> adViewRef = iterator.next();

                if (adViewRef.get() != null) {
                    action.run(adViewRef.get());
                }
            }
        }
    }

    // *<==========================================================================================================================>*
    // | Private functions                                                                                                          |
    // *<==========================================================================================================================>*

    private void invalidateTimer() {
        if (visibilityTimer != null) {
            visibilityTimer.cancel();
            visibilityTimer = null;
        }
    }
    
    private float getVisibleRate() {
        return getVisibleRate(this);
    }

    /**
     * Fraction of the view's area that is visible on screen. It returns 0 when the view is
     * detached, has zero size or is fully off screen. For example, a 300×250 view with a visible
     * rectangle of 300×125 gives 37500 / 75000 = 0.5.
     */
    private static float getVisibleRate(View view) {
        float rate = 0.f;

        if (view != null && view.getWindowToken() != null) {
            try {
                float totalArea = (view.getWidth() * view.getHeight());

                if (totalArea == 0)
                    return rate;

                Rect visibleRect = new Rect();
                boolean onLessUnVisibleOnScreen = view.getGlobalVisibleRect(visibleRect);
                float visibleArea = (!onLessUnVisibleOnScreen ? 0 : (visibleRect.width() * visibleRect.height()));

                rate = ((float) visibleArea / totalArea);
            } catch (Exception e) {
                VPExceptionHandler.report(e);
            }
        }

        return rate;
    }

    /**
     * Runs on the main thread every 500 ms while the view is attached. The owning activity comes
     * from the view's context or from its root view. Once that activity is finishing, the timer is
     * cancelled.
     */
    private void checkVisibilityRepeatly() {
        if (!isViewBackground) {
            Activity ownerActivity = null;

            if (getContext() instanceof Activity) {
                ownerActivity = (Activity) getContext();
            } else if (getRootView() != null && getRootView().getContext() instanceof Activity) {
                ownerActivity = (Activity) (getRootView().getContext());
            }

            if (ownerActivity != null) {
                if (SdkUtils.isActivityFinishing(ownerActivity)) {
                    invalidateTimer();
                } else {
                    if (mraidView != null) {
                        float rate = getVisibleRate();
                        
                        // When the plain ad is at all visible, the viewable-impression request is
                        // made once per web view. Interstitials skip the request but still resume
                        // timers.
                        if (ad != null && getRootView() != null && rate > 0) {
                            if (!mraidView.getVimpRequested()) {
                                mraidView.resumeTimers();

                                if (!isInterstitial) {
                                    VPLog.d(TAG, "VPAdView - on screen!");
                                    mraidView.requestVimpIfNotYet();
                                }
                            }
                        }

                        MraidView.ActivityType originType = currentActivityType;
                        
                        // Hysteresis: full visibility makes the state Active, Paused returns to
                        // Active at 50% or more, and Active drops to Paused below 50%. Inactive
                        // changes only at full visibility. For example, Inactive at 0.7 stays
                        // Inactive, 1.0 makes it Active, 0.6 keeps it Active, 0.4 pauses it and
                        // 0.6 reactivates it.
                        if (rate >= 1) {
                            currentActivityType = MraidView.ActivityType.Active;
                        } else if (rate >= 0.5 && currentActivityType == MraidView.ActivityType.Paused) {
                            currentActivityType = MraidView.ActivityType.Active;
                        } else if (rate < 0.5 && currentActivityType == MraidView.ActivityType.Active) {
                            currentActivityType = MraidView.ActivityType.Paused;
                        }
                        
                        // The web view is told only about actual changes of state.
                        if (originType != currentActivityType) {
                            mraidView.changeActivityType(currentActivityType);
                        }

                        // A banner or companion web view that has not finished loading gets its
                        // timers resumed and onResume called again on every tick until it reports
                        // loaded.
                        if (selectedNonLinearAd != null || selectedCompanionAd != null) {
                            if (!mraidView.isLoaded()) {
                                mraidView.resumeTimers();
                                onResume();
                            }
                        }
                    }

                    if (selectedLinearAd != null && playerView != null) {
                        float playerViewRate = getVisibleRate(playerView);

                        // ViewableImpression tracking is sent on every tick in which any part of
                        // the player is on screen.
                        if (playerViewRate > 0.f) {
                            VastUtils.sendTrackingEvent(getContext(), getCurrentVastVideoAd(), Tracking.Event.ViewableImpression, playerView.getCurrentPosition());
                        }

                        // With autoplay allowed and more than 95% of a player in playback on
                        // screen, a paused video resumes and a ready one continues. A video
                        // already playing just loses its tap-to-start view.
                        if (!playerView.getAutoplayBlocked()) {
                            if (playerViewRate > 0.95f && playerView.isInPlaybackState()) {
                                if (!playerView.isPlaying()) {
                                    if (playerView.isInPausedState()) {
                                        playerView.resume();
                                    } else {
                                        playerView.continuePlayingFromReady();
                                    }
                                } else {
                                    playerView.removeReadyToStartView();
                                }
                            }
                        }

                        // Pause playback once less than half of the player is visible
                        if (playerViewRate < 0.5f) {
                            // This runs even when autoplay is blocked, so a video the user started
                            // is also paused when scrolled half out of view.
                            if (playerView.isPlaying()) {
                                playerView.pause();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the view to the set of the first registered context equal to the given one, or creates
     * a new entry. Each call adds a new WeakReference object, and those compare by identity, so
     * calling it twice with the same context stores two entries for one view.
     */
    private void registerThisView(Context activityContext) {
        VPLog.d(TAG, "VPAdView - registerThisView : " + activityContext.toString());

        Iterator<WeakReference<Context>> iterContext = VPAdView.views.keySet().iterator();
        while (iterContext.hasNext()) {
            WeakReference<Context> weakRef = iterContext.next();
            Context context = weakRef.get();
            if (context != null && context.equals(activityContext)) {
                Set<WeakReference<VPAdView>> set = VPAdView.views.get(weakRef);
                set.add(new WeakReference<>(this));
                return;
            }
        }

        Set<WeakReference<VPAdView>> set = new HashSet<>();
        set.add(new WeakReference<>(this));
        VPAdView.views.put(new WeakReference<>(activityContext), set);
    }

    /**
     * Returns false when the target has no parent or no matching constructor is found.
     * getDeclaredClasses lists only classes declared by the parent's own runtime class, not
     * inherited ones.
     */
    private boolean setSizeWithNewLayoutParams(View target, int w, int h) {
        boolean result = false;
        ViewParent parentView = target.getParent();

        if (parentView == null) {
            return result;
        }

        // Look up the parent's own LayoutParams class and build it through its (int, int) constructor
        Class<?>[] subclasses = parentView.getClass().getDeclaredClasses();

        for (Class<?> subclassType : subclasses) {
            if (("LayoutParams").equals(subclassType.getSimpleName())) {
                try {
                    Constructor<?>[] constructors = subclassType.getDeclaredConstructors();

                    for (Constructor<?> constructor : constructors) {
                        Class<?>[] parameters = constructor.getParameterTypes();

                        // Matches a constructor taking two primitive ints, such as
                        // FrameLayout.LayoutParams(int width, int height).
                        if (parameters.length == 2 && ("int").equals(parameters[0].getName()) && ("int").equals(parameters[1].getName())) {
                            target.setLayoutParams((ViewGroup.LayoutParams) constructor.newInstance(w, h));

                            parentView.requestLayout();
                            result = true;

                            return result;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Applies the ad size once. With no parent, plain params are set and the method retries every
     * 300 ms until the view is attached, because autoLayoutDone stays false meanwhile. With a
     * parent, new parent-specific params are built or the existing ones are updated. A
     * WRAP_CONTENT height is then passed on to the player, and a companion's web view height is
     * recomputed.
     */
    private void tryAutoLayoutIfNeed() {
        if (!autoLayoutDone) {
            int adWidth = this.getAdWidth();
            int adHeight = this.getAdHeight();

            if (this.getParent() == null) {
                this.setLayoutParams(new ViewGroup.LayoutParams(adWidth, adHeight));
                SdkUtils.runDelayedOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        tryAutoLayoutIfNeed();
                    }
                }, 300);
            } else {
                ViewGroup.LayoutParams layoutParams = this.getLayoutParams();

                if (layoutParams == null) {
                    // Here autoLayoutDone follows the result, so a parent whose LayoutParams
                    // cannot be constructed leaves sizing to be tried again on a later load.
                    autoLayoutDone = this.setSizeWithNewLayoutParams(this, adWidth, adHeight);
                } else {
                    if (layoutParams.width != adWidth || layoutParams.height != adHeight) {
                        layoutParams.width = adWidth;
                        layoutParams.height = adHeight;
                        this.setLayoutParams(layoutParams);
                        this.getParent().requestLayout();
                    }

                    autoLayoutDone = true;
                }

                if (playerView != null) {
                    if (adHeight == LayoutParams.WRAP_CONTENT) {
                        ViewGroup.LayoutParams playerViewLayoutParams = playerView.getLayoutParams();

                        if (playerViewLayoutParams != null && playerViewLayoutParams.height != LayoutParams.WRAP_CONTENT) {
                            playerViewLayoutParams.height = LayoutParams.WRAP_CONTENT;
                            playerView.setLayoutParams(playerViewLayoutParams);
                        }
                    }
                }
                
                if (selectedCompanionAd != null && needsToUpdateCammpanionAdsHeight() && mraidView != null && mraidView.getLayoutParams() != null) {
                    ViewGroup.LayoutParams mraidViewLayoutParams = mraidView.getLayoutParams();
                    int iframeHeight = (selectedCompanionAd.expandedHeight * getWidth()) / selectedCompanionAd.expandedWidth;
                    
                    if (mraidViewLayoutParams.height != iframeHeight) {
                        mraidViewLayoutParams.height = iframeHeight;
                        mraidView.setLayoutParams(mraidViewLayoutParams);
                    }
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The companion's height is recomputed from the new width whenever layout changes. For
        // example, expanded 320×480 at a width of 640 gives 640 × 480 / 320 = 960.
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            if (selectedCompanionAd != null && needsToUpdateCammpanionAdsHeight() && mraidView != null && mraidView.getLayoutParams() != null) {
                ViewGroup.LayoutParams mraidViewLayoutParams = mraidView.getLayoutParams();
                int iframeHeight = (selectedCompanionAd.expandedHeight * (right - left)) / selectedCompanionAd.expandedWidth;

                if (mraidViewLayoutParams.height != iframeHeight) {
                    mraidViewLayoutParams.height = iframeHeight;
                    mraidView.setLayoutParams(mraidViewLayoutParams);
                }
            }
        }
    }

    /**
     * Both expanded dimensions must be positive, which keeps the height formula from dividing by
     * zero. The ad height must be WRAP_CONTENT and the view must already have a width.
     */
    private boolean needsToUpdateCammpanionAdsHeight() {
        return selectedCompanionAd != null && selectedCompanionAd.expandedWidth > 0 && selectedCompanionAd.expandedHeight > 0 && getAdHeight() == LayoutParams.WRAP_CONTENT && getWidth() > 0;
    }

    private boolean alreadyLoaded(Ad _ad) {
        return (ad != null && ad.equals(_ad));
    }

    private boolean alreadyLoaded(Vast _vast) {
        return (vast != null && vast.equals(_vast));
    }

    /**
     * Width in order of precedence. For a plain ad: a forced width, then the representer's width,
     * then the placement width, the last two converted from dip. For VAST: the video listener's
     * override width (only while a linear ad is selected), then a forced width, then the placement
     * width in pixels. For a companion: a forced width, then its own width in pixels. Forced and
     * overridden values are returned without conversion. The result is 0 when nothing is loaded.
     */
    private int getAdWidth() {
        int result = 0;

        if (ad != null) {
            AdDimension adDimension = ad.getAdDimension();

            if (adDisplayOptions != null && adDisplayOptions.isWidthForced()) {
                result = adDisplayOptions.getWidth();
            } else {
                if (ad.getAdViewRepresenter() != null && ad.getAdViewRepresenter().getWidth() > 0) {
                    result = DipUtils.convertDipToPixel(ad.getAdViewRepresenter().getWidth());
                } else {
                    result = DipUtils.convertDipToPixel(adDimension.getPlacementWidth());
                }
            }
        } else if (vast != null) {
            AdDimension adDimension = vast.adDimension;
            ViewGroup.LayoutParams overrideLayoutParams = null;

            if (adDisplayOptions != null) {
                if (adDisplayOptions.getVideoListener() != null && selectedLinearAd != null) {
                    overrideLayoutParams = adDisplayOptions.getVideoListener().overrideLayoutParams();
                }

                if (overrideLayoutParams != null) {
                    return overrideLayoutParams.width;
                } else if (adDisplayOptions.isWidthForced()) {
                    return adDisplayOptions.getWidth();
                }
            }

            result = DipUtils.convertDipToPixel(adDimension.getPlacementWidth());
        } else if (selectedCompanionAd != null) {
            if (adDisplayOptions != null && adDisplayOptions.isWidthForced()) {
                result = adDisplayOptions.getWidth();
            } else {
                result = DipUtils.convertDipToPixel(selectedCompanionAd.width);
            }
        }

        return result;
    }

    /**
     * Height follows the same order of precedence as getAdWidth, using the height fields.
     */
    private int getAdHeight() {
        int result = 0;

        if (ad != null) {
            AdDimension adDimension = ad.getAdDimension();

            if (adDisplayOptions != null && adDisplayOptions.isHeightForced()) {
                result = adDisplayOptions.getHeight();
            } else {
                if (ad.getAdViewRepresenter() != null && ad.getAdViewRepresenter().getHeight() > 0) {
                    result = DipUtils.convertDipToPixel(ad.getAdViewRepresenter().getHeight());
                } else {
                    result = DipUtils.convertDipToPixel(adDimension.getPlacementHeight());
                }
            }
        } else if (vast != null) {
            AdDimension adDimension = vast.adDimension;
            ViewGroup.LayoutParams overrideLayoutParams = null;

            if (adDisplayOptions != null) {
                if (adDisplayOptions.getVideoListener() != null && selectedLinearAd != null) {
                    overrideLayoutParams = adDisplayOptions.getVideoListener().overrideLayoutParams();
                }

                if (overrideLayoutParams != null) {
                    return overrideLayoutParams.height;
                } else if (adDisplayOptions.isHeightForced()) {
                    return adDisplayOptions.getHeight();
                }
            }

            result = DipUtils.convertDipToPixel(adDimension.getPlacementHeight());
        } else if (selectedCompanionAd != null) {
            if (adDisplayOptions != null && adDisplayOptions.isHeightForced()) {
                result = adDisplayOptions.getHeight();
            } else {
                result = DipUtils.convertDipToPixel(selectedCompanionAd.height);
            }
        }

        return result;
    }

    private boolean isAlmostPlayed() {
        // Less than one second of video remaining counts as played. For example, a duration of
        // 30000 ms at position 29200 leaves 800 ms, which is true.
        return playerView != null && playerView.getDuration() > 0 && (playerView.getDuration() - playerView.getCurrentPosition()) < 1000;
    }

    /**
     * Sends a final progress check with 0 and 0, then onVideoEnd. onCompletedWatching goes to this
     * view's listener, or else to the global one, tagged with the cursor, such as "[0, 1]". The
     * player is then blocked and shows its completion view, so the visibility timer will not
     * restart it.
     */
    private void callVideoCompleted() {
        if (selectedLinearAd != null) {
            selectedLinearAd.checkVideoPlayingRate(getContext(), 0, 0);

            if (adDisplayOptions != null && adDisplayOptions.getVideoListener() != null) {
                VideoAd videoAd = getCurrentVastVideoAd();

                adDisplayOptions.getVideoListener().onVideoEnd(videoAd != null ? videoAd.id : "", selectedLinearAd.getCreativeAdId());
            }
        }

        if (videoAdListener != null) {
            videoAdListener.onCompletedWatching(getPlacement(), String.format(Locale.getDefault(), "[%d, %d]", vastAdIndex, vastCreativeIndex));
        } else {
            VideoAdListener listener = ElbeLor.getInstance().getVideoAdListener();

            if (listener != null) {
                listener.onCompletedWatching(getPlacement(), String.format(Locale.getDefault(), "[%d, %d]", vastAdIndex, vastCreativeIndex));
            }
        }

        if (playerView != null) {
            playerView.setAutoplayBlocked(true);
            playerView.showViewOnComplete();
        }
    }

    /**
     * A cancel close enough to the end is reported as a completion instead. Otherwise the
     * tap-to-start view is removed and onCanceled goes to this view's listener or the global one.
     */
    private void callVideoCanceled(int reason) {
        if (isAlmostPlayed()) {
            callVideoCompleted();
        } else {
            if (playerView != null) {
                playerView.removeReadyToStartView();
            }

            if (videoAdListener != null) {
                videoAdListener.onCanceled(getPlacement(), null, reason);
            } else {
                VideoAdListener listener = ElbeLor.getInstance().getVideoAdListener();

                if (listener != null) {
                    listener.onCanceled(getPlacement(), null, reason);
                }
            }
        }
    }

    /**
     * Reports the position reached and the duration, with -1 as duration and 0 as position when
     * there is no player, unless the video was almost finished, in which case it reports a
     * completion.
     */
    private void callVideoAborted() {
        if (isAlmostPlayed()) {
            callVideoCompleted();
        } else {
            int duration = (playerView != null ? playerView.getDuration() : -1);
            int position = (playerView != null ? playerView.getCurrentPosition() : 0);

            if (videoAdListener != null) {
                videoAdListener.onAborted(getPlacement(), position, duration);
            } else {
                VideoAdListener listener = ElbeLor.getInstance().getVideoAdListener();

                if (listener != null) {
                    listener.onAborted(getPlacement(), position, duration);
                }
            }
        }
    }

    private String getPlacement() {
        // The plain ad's placement wins; otherwise the VAST placement is used, and null when
        // neither is loaded.
        return ad != null ? ad.getPlacement() : (vast != null ? vast.placement : null);
    }

    // *<===========================================================================================================================>*
    // | Interfaces                                                                                                                  |
    // *<===========================================================================================================================>*

    private interface ActionOnVPAdView {
        /**
         * Applied by runActionOnVPAdViews to each live view of a context.
         */
        void run(VPAdView target);
    }

    private interface TimerActionOnContext {
        /**
         * Run once per context with the whole set of its live views, before the per-view action.
         */
        void run(Context context, Set<WeakReference<VPAdView>> adList);
    }

    interface OnEventResultListener {
        /**
         * Receives event results forwarded from the web view's listener.
         */
        void onEventResult(int requestCode, Intent data);
    }

    /**
     * onLoaded can fire more than once per load, for instance once for each VAST creative that
     * loads a video.
     */
    public interface Listener {
        void onLoaded();

        void onClosed();
    }

    public interface VideoListener {
        /**
         * In this class the first argument passed is the VAST ad's id or an empty string, not a
         * placement. initalAction is true until a linear ad has started.
         */
        boolean shouldStartPlaying(String placement, String creativeAdId, boolean isWifi, boolean initalAction);

        void onVideoStart(String placement, String creativeAdId);

        void onVideoEnd(String placement, String creativeAdId);

        void onVideoError(String placement, String creativeAdId, int error);

        ViewGroup.LayoutParams overrideLayoutParams();
    }

    public interface VideoCacheListener {
        boolean shouldStartCaching(String placement, String creativeAdId, boolean isWifi, boolean initalAction);

        void onVideoAvailable(String placement, String creativeAdId, boolean fromCache);
    }

    // *<===========================================================================================================================>*
    // | Internal Class                                                                                                             |
    // *<===========================================================================================================================>*

    private enum CreativeAlign {
        /**
         * fromValue matches the lowercase string and falls back to None for any unknown value.
         */
        None("none"), Top("top"), Bottom("bottom");

        private String value;

        CreativeAlign(String value) {
            this.value = value;
        }

        static CreativeAlign fromValue(String value) {
            for (CreativeAlign e : CreativeAlign.values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }

            return None;
        }
    }

    private final class CompanionAdViewInfo {
        /**
         * Per-slot record: a weak reference to the slot view, when it is filled (Ready or Start),
         * and the options and listener handed to it when a companion is chosen.
         */
        WeakReference<VPAdView> vpAdViewRef;
        CompanionLoading loading;
        AdDisplayOptions options;
        Listener listener;
    }
}
