/*
 * Plays video through a MediaPlayer inside a FrameLayout and draws its own overlays on top: a
 * ready-to-start cover, a bottom control bar with timer, progress strip, mute and expand buttons,
 * a title bar and an end-of-playback cover. Surface callbacks from either a TextureView or a
 * SurfaceView drive the lifecycle: surfaceCreated builds or reattaches the player, onPrepared
 * marks it ready, and start, pause, resume, restart and stop move currentState among the STATE_
 * constants. While playing, a 100 ms scheduled task hops to the main thread to read the position,
 * watch for stalls and report onPlayRate to the PlayerListener list. Default drawables, colors and
 * dimensions are kept in static maps that are rebuilt whenever bits 0xf0 of the SDK layout value
 * change.
 */
package com.elbelor.sdk.ui.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbelor.sdk.LocaleMap;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.VideoPlayerColor;
import com.elbelor.sdk.VideoPlayerDimension;
import com.elbelor.sdk.VideoPlayerDrawable;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.ui.view.drawable.VideoPlayerDrawableUtils;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.ImageUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class PlayerView extends FrameLayout implements MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    /**
     * Callbacks raised by this view. Each event is delivered to every registered listener in list
     * order, with the view itself as sender. onPlayRate is posted on the main looper about every
     * 100 ms for as long as the timer job runs.
     */
    public interface PlayerListener {
        void onAudioStatus(PlayerView sender, int status);

        /**
         * isInitialPrepare is true for the first onPrepared after load() and false for later
         * prepares, such as the re-prepare done when the timer job detects a stall.
         */
        void onPlayReady(PlayerView sender, boolean isInitialPrepare);
        /**
         * isInitialStart is true for the first start() after load(); start() clears it after
         * notifying, and restart() passes the current value on without clearing it.
         */
        void onPlayStart(PlayerView sender, boolean isInitialStart);
        void onPlayPause(PlayerView sender);
        void onPlayResume(PlayerView sender);
        void onPlayStop(PlayerView sender);
        void onPlayDone(PlayerView sender);
        void onPlayError(PlayerView sender, Exception e);

        /**
         * Both values are in milliseconds. duration may be the value from setMetaDuration instead
         * of the player's own when the two differ by more than 1.5 s.
         */
        void onPlayRate(PlayerView sender, int currentPosition, int duration);
        void onPlayClick(PlayerView sender);
        void onPlayClickThrough(PlayerView sender);
        void onPlayToggleExpand(PlayerView sender);

        /**
         * bottomYPos is the top of surfaceBase plus the height of the control bar. It is reported
         * only while rotatedAngle is 0.
         */
        void onControlAdjusted(PlayerView sender, int bottomYPos);
        void onTitleAdjusted(PlayerView sender, int bottomYPos);
        /**
         * Raised only when changeVideoSize actually changes the width or height of surfaceBase,
         * not on every size callback.
         */
        void onPlayResized(PlayerView sender, int width, int height);

        /**
         * Raised from release() when a player existed and the state was neither IDLE nor ERROR
         * before it was stopped.
         */
        void onCloseView(PlayerView sender);
    }

    private static final String TAG = PlayerView.class.getSimpleName();
    /**
     * Returned by the audio focus listener's toString, which gives the listener a fixed,
     * recognisable text form.
     */
    private static final String AUDIO_LISTENER_ID = PlayerView.class.getSimpleName() + ".OnAudioFocusChangeListener";
    /**
     * View id put on the title TextView so that setTitle can find it again with findViewById and
     * replace its text.
     */
    private static final int TITLE_TEXT_ID = 0x516;

    /**
     * The player states. Code that uses mp checks these through isInPlaybackState and its
     * siblings, which also require mp to be non-null.
     */
    public static final int STATE_ERROR              = -1;
    public static final int STATE_IDLE               = 0;
    public static final int STATE_PREPARING          = 1;
    public static final int STATE_PREPARED           = 2;
    public static final int STATE_PLAYING            = 3;
    public static final int STATE_PAUSED             = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Starts at -1, so the first call to getDefaultDrawables always builds the map, because a
     * value masked with 0xf0 is never negative.
     */
    private static int latestDrawablesLayout = -1;
    /**
     * Shared by every PlayerView in the process; it is thrown away and rebuilt when the masked
     * layout value changes.
     */
    private static Map<VideoPlayerDrawable, Drawable> defaultDrawables;

    private static int latestColorsLayout = -1;
    private static Map<VideoPlayerColor, Integer> defaultColors;

    private static int latestDimensionsLayout = -1;
    private static Map<VideoPlayerDimension, Number> defaultDimensions;

    /**
     * Set by setPreferredSize. While true, onVideoSizeChanged keeps the preferred videoWidth and
     * videoHeight instead of the size the player reports.
     */
    private boolean isSizePreferred;
    private boolean isExpanding;
    /**
     * Reset to true by load(); they decide the isInitialPrepare and isInitialStart flags passed to
     * listeners and let tryToggleControls show the controls before the first start.
     */
    private boolean isInitialPrepare;
    private boolean isInitialStart;
    /**
     * When true, surfaceCreated does not resume a reattached player and the screen-on and
     * user-present broadcasts do not continue playback. Cleared by start, restart and resume.
     */
    private boolean isAutoplayBlocked;
    private boolean showCloseButton;
    private boolean showDownloadIcon;
    private boolean showExpandButton;

    private int videoWidth;
    private int videoHeight ;

    /**
     * When false and not expanding, changeVideoSize sizes the video from its own dimensions
     * converted from dip, instead of fitting it to the view.
     */
    private boolean isScalable = true;
    /**
     * When true, surfaceDestroyed pauses but keeps the player, and surfaceCreated hands the new
     * surface to the same player instead of building a new one.
     */
    private boolean preventSurfaceManaging;
    /**
     * Set when the play button on the ready cover is tapped while the player is still IDLE or
     * PREPARING; showViewOnReadyToStart(false) consumes it.
     */
    private boolean playOnReady = false;
    /**
     * Stall counter used by the timer job: -1 turns stall detection off, and 0 or more counts 100
     * ms ticks in which the playback position did not move. Only resume() arms it by setting 0.
     */
    private int stockedCount = -1;
    /**
     * -1 until the timer job first runs in a playback state; getDuration returns it as is.
     */
    private int savedDuration = -1;
    /**
     * Last position recorded by the timer job or by surfaceDestroyed. It decides whether
     * continuePlayingFromReady starts from zero or resumes, and is seeked to after a surface is
     * recreated.
     */
    private int savedCurrentPosition = 0;

    /**
     * Duration supplied from outside through setMetaDuration; -1 means none, and the timer job
     * then relies on the player's own duration.
     */
    private int metaDuration = -1;

    /**
     * Seek target stored while the player cannot seek yet; onPrepared applies it and sets it back
     * to 0. A value of 0 means no pending seek.
     */
    private int seekWhenPrepared;

    /**
     * Handlers whose pending runnables are cancelled with removeCallbacksAndMessages before a new
     * fade or auto-hide is scheduled.
     */
    private Handler animatingControlsHandler;
    private Handler hidingControlsHandler;

    /**
     * Current player. stop(), pause() outside a playback state and startVideo() release it and set
     * it to null, so every use checks for null or a state method first.
     */
    private MediaPlayer mp;
    private AudioManager.OnAudioFocusChangeListener focusChangeListener;

    /**
     * Size of this view at the last changeVideoSize; onLayout compares against it to decide
     * whether the video must be refitted.
     */
    private int playerWidth;
    private int playerHeight;

    /**
     * Only one surface path is built by init: the TextureView fields on API 14+ in a
     * hardware-accelerated Activity window, the SurfaceView fields otherwise.
     */
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ViewGroup surfaceBase;
    private TextureView textureView;
    private SurfaceTexture surfaceTexture;
    private Surface textureHolder;

    /**
     * Runs the 100 ms progress job. A new executor is made on each start and shut down by
     * stopTimerUpdateJob.
     */
    private ScheduledThreadPoolExecutor executor;

    /**
     * Listeners added by the constructors or set by setPlayerListener; events are sent to each in
     * order.
     */
    private List<PlayerListener> playerListeners = new ArrayList<PlayerListener>();


    /**
     * One of the STATE_ constants. startVideo moves it to PREPARING, onPrepared to PREPARED, start
     * and resume to PLAYING, pause to PAUSED, onCompletion to PLAYBACK_COMPLETED.
     */
    private int currentState = STATE_IDLE;

    /**
     * Registered by setBroadcastReceivers when a surface is created and unregistered by
     * releaseBroadcastReceivers when it is destroyed.
     */
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver audioStatusReceiver;
    /**
     * Focus gain hint passed to requestAudioFocus; by default it asks for transient focus that
     * lets other audio duck.
     */
    private int audioTransparency = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;

    private boolean muted;
    private String videoUrl;
    private String videoTitle;

    /**
     * Bitmap used as the background of the ready and completion covers. It comes from a thumbnail
     * or from captureCurrentScene and is cleared when playback starts or resumes.
     */
    private Bitmap savedDrawingCache = null;

    /**
     * False while a control fade is running; taps on the controls and new transitions are ignored
     * until a posted runnable sets it back to true.
     */
    private boolean canToggle = true;
    /**
     * Whether the overlay controls are meant to be visible; tryToggleControls reads it to choose
     * between showing and hiding.
     */
    private boolean areControlsDisplayed = false;

    /**
     * Rotation in degrees applied to buttons and text. The code handles 0, 90, 180 and 270; any
     * other value falls into the default branches like 0.
     */
    private int rotatedAngle = 0;

    /**
     * Overlay views created once by initControls and its helpers; they stay null until
     * initControls runs.
     */
    private View progressView;
    private TextView timerView;
    private TextView elapsedTimeView;
    private TextView totalTimeView;
    private ImageButton muteButton;
    private ImageButton expandButton;
    private ImageButton playButton;
    private ImageButton closeButton;
    /**
     * Cover views added to surfaceBase; each show method removes the previous one before building
     * a new one.
     */
    private ViewGroup viewOnComplete;
    private ViewGroup viewOnReadyToStart;
    private ViewGroup viewForControls;
    private ViewGroup viewForTitle;

    /**
     * Fractions from 0.0 to 1.0 that setTimerDrawable uses to draw the played and buffered parts
     * of the timer and progress strip.
     */
    private float lastPlayedRate = 0.0f;
    private float lastBufferedRate = 0.0f;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * The given player is stored before init, but the first startVideo calls stop(), which stops
     * and releases it and creates a new one.
     */
    public PlayerView(Context context, AttributeSet attrs, PlayerListener listener, MediaPlayer mediaPlayer) {
        super(context, attrs);

        mp = mediaPlayer;
        init();

        if (listener != null) {
            playerListeners.add(listener);
        }
    }

    public PlayerView(Context context, PlayerListener listener) {
        super(context);

        init();
        if (listener != null) {
            playerListeners.add(listener);
        }
    }

    public PlayerView(Context context) {
        super(context);

        init();
    }

    /**
     * Builds the black surface base and picks the surface type. The choice is made once here and
     * is not revisited later.
     */
    @SuppressWarnings("deprecation")
    private void init() {
        setBackgroundColor(Color.BLACK);

        // Stays false below API 11 and for non-Activity contexts, which sends those cases to the
        // SurfaceView path.
        boolean hardwareAccelerated = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Context realContext;
            // An Activity is used as is; otherwise only one level of ContextWrapper is unwrapped.
            // The acceleration flag is read only when that context is an Activity; every other
            // case takes the SurfaceView path.
            if (getContext() instanceof ContextWrapper && !(getContext() instanceof Activity)) {
                realContext
                        = ((ContextWrapper)getContext()).getBaseContext();
            } else {
                realContext = getContext();
            }

            if (realContext instanceof Activity) {
                Activity activity = (Activity) realContext;
                WindowManager.LayoutParams params
                        = activity.getWindow().getAttributes();
                // Reads whether the window has hardware acceleration, which TextureView needs to
                // render.
                hardwareAccelerated = (params.flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) == WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            }
        }

        // surfaceBase holds the video surface and every overlay; changeVideoSize resizes it while
        // it stays centered in this view.
        surfaceBase = new FrameLayout(getContext());
        addView(surfaceBase, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER
                )
        );

        // TextureView needs API 14 and a hardware-accelerated window; otherwise a SurfaceView is
        // used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && hardwareAccelerated) {
            textureView = new TextureView(getContext());
            // TextureView on API 24 and later does not support background drawables, so the black
            // background is only set on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                textureView.setBackgroundColor(Color.BLACK);
            }
            // Texture callbacks are routed into the SurfaceHolder.Callback methods with a null
            // holder, so in this mode surfaceHolder stays null and code tells the modes apart by
            // textureView.
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    surfaceCreated(null);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    surfaceChanged(null, 0, width, height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release its SurfaceTexture after
                    // surfaceDestroyed has detached the player.
                    surfaceDestroyed(null);
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
            surfaceBase.addView(textureView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
            );
        } else {
            // surfaceView is null on a fresh view, so normally a new one is built; an existing one
            // is first detached from any parent so it can be added again.
            if (surfaceView != null) {
                if (surfaceView.getParent() != null) {
                    ViewGroup parent = (ViewGroup) surfaceView.getParent();
                    parent.removeView(surfaceView);
                }
            } else {
                surfaceView = new SurfaceView(getContext());
                surfaceView.setBackgroundColor(Color.BLACK);
            }

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            // This view receives surfaceCreated and surfaceDestroyed, which build and tear down
            // the player.
            surfaceHolder.addCallback(this);
            surfaceHolder.setKeepScreenOn(true);
            // Surfaces before API 11 must be set to push buffers for video output.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }

            surfaceBase.addView(surfaceView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    )
            );
        }

        // A tap anywhere on the view toggles the controls and raises onPlayClick.
        setOnClickListener(this);
    }

    /**
     * Stores the title and icon choice. A title view is built here only if the controls already
     * exist; otherwise initControls builds it later. An empty or null title leaves any existing
     * title text unchanged.
     */
    public void setTitle(String title, boolean shouldShowDownloadIcon) {
        videoTitle = title;
        showDownloadIcon = shouldShowDownloadIcon;
        if (!StringUtils.isEmpty(title)) {
            if (viewForControls != null && viewForTitle == null) {
                drawTitleView();
            }

            if (viewForTitle != null) {
                TextView textView = (TextView) viewForTitle.findViewById(TITLE_TEXT_ID);
                if (textView != null) {
                    textView.setText(videoTitle);
                }
            }
        }
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public void setShowExpandButton(boolean showExpandButton) {
        this.showExpandButton = showExpandButton;
    }

    /**
     * Builds a new MediaPlayer on the current surface and starts async preparation. Playback does
     * not begin here: the player reaches PREPARED, and start or resume must be called afterwards.
     */
    private void startVideo() {
        // Releases any previous player first, which also raises onPlayStop if one existed.
        stop();

        // Proceeds only if a surface is ready: below API 14, with a SurfaceHolder, or with an
        // available TextureView. Otherwise nothing happens and surfaceCreated calls this again
        // later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || surfaceHolder != null || (textureView != null && textureView.isAvailable())) {
            try {
                mp = new MediaPlayer();

                // In TextureView mode the SurfaceTexture is wrapped in a new Surface, and the
                // previous wrapper is released first so only one is held at a time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && textureView != null) {
                    if (textureHolder != null) {
                        textureHolder.release();
                    }
                    textureHolder = new Surface(textureView.getSurfaceTexture());
                    mp.setSurface(textureHolder);
                } else {
                    mp.setDisplay(surfaceHolder);
                    mp.setScreenOnWhilePlaying(true);
                }

                mp.setOnPreparedListener(this);
                mp.setOnCompletionListener(this);
                mp.setOnBufferingUpdateListener(this);
                mp.setOnInfoListener(this);
                mp.setOnVideoSizeChangedListener(this);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.setOnErrorListener(this);
                // Re-applies the stored mute flag to the new player, which sets its volume and
                // requests or abandons audio focus.
                setMuted(isMuted());

                // The data source must be set before prepareAsync; onPrepared later sets PREPARED
                // and applies seekWhenPrepared.
                setDataSource();
                mp.prepareAsync();

                currentState = STATE_PREPARING;

            } catch (Exception e) {
                // Any failure while setting up, including a bad URL or file, leaves the view in
                // ERROR and is reported through onPlayError.
                VPLog.w(TAG, "PlayerView initialize error : " + e.getMessage());
                currentState = STATE_ERROR;

                for (PlayerListener playerListener : playerListeners) {
                    playerListener.onPlayError(this, e);
                }
            }
        }
    }

    public void load(String videoUrl) {
        load(videoUrl, null);
    }

    /**
     * Resets position, duration and pending seek, starts preparing the video, then loads the
     * optional thumbnail as the cover image.
     */
    public void load(String videoUrl, String thumbnailUrl) {
        // Marks the next prepare and start as the initial ones for the listener flags.
        isInitialPrepare = true;
        isInitialStart = true;
        savedDuration = -1;
        savedCurrentPosition = 0;
        seekWhenPrepared = 0;

        this.videoUrl = videoUrl;

        // Nothing is prepared yet if the surface is not ready; surfaceCreated starts the video
        // later using the stored videoUrl.
        startVideo();

        if (StringUtils.isNotEmpty(thumbnailUrl)) {

            // check if thumbnailUrl is Base64 Encoded String
            Bitmap base64Bitmap = null;
            // Recognises inline data URIs for png, jpg or jpeg, case-insensitively; the Base64
            // payload starts right after the matched prefix.
            Pattern p = Pattern.compile("^data:image/(png|jpg|jpeg);base64,", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(thumbnailUrl);
            if (m.find()) {
                String base64Data = thumbnailUrl.substring(m.end());
                byte[] base64Byte = Base64.decode(base64Data, Base64.DEFAULT);
                InputStream is = new ByteArrayInputStream(base64Byte);
                base64Bitmap = EmbededBitmapDrawableUtil.getBitmapFromStream(getContext(), is);
            }

            // Keeps the image as the cover only while the video is not playing, paused or
            // completed, so a late thumbnail does not replace a captured frame. The ready cover's
            // background is refreshed from savedDrawingCache if that cover exists.
            ImageUtils.ImageLoadedListener imageLoadedListener = new ImageUtils.ImageLoadedListener() {
                @Override
                public void loaded(Bitmap image) {
                    if (image != null) {
                        if (!isPlaying() && !isInPausedState() && !isInCompletedState()) {
                            savedDrawingCache = image;
                        }

                        if (savedDrawingCache != null && viewOnReadyToStart != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                viewOnReadyToStart.setBackground(new BitmapDrawable(getResources(), savedDrawingCache));
                            } else {
                                viewOnReadyToStart.setBackgroundDrawable(new BitmapDrawable(getResources(), savedDrawingCache));
                            }
                        }
                    }
                }
            };

            // An inline image is applied at once on this thread; otherwise only http and https
            // URLs are fetched asynchronously, and any other scheme is ignored.
            if (base64Bitmap != null) {
                imageLoadedListener.loaded(base64Bitmap);
            } else {
                if (thumbnailUrl.startsWith("http://") || thumbnailUrl.startsWith("https://")) {
                    ImageUtils.loadBitmapAsync(thumbnailUrl, imageLoadedListener);
                }
            }

        }
    }

    /**
     * Paths beginning with /data are opened as files and handed to the player by file descriptor;
     * anything else is passed to MediaPlayer as a path or URI string.
     */
    private void setDataSource() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // A null videoUrl fails here with an exception, which startVideo catches and reports as an
        // error.
        if (videoUrl.startsWith("/data")) {
            FileInputStream fis = new FileInputStream(new File(videoUrl));
            try {
                mp.setDataSource(fis.getFD());
            } finally {
                fis.close();
            }
        } else {
            mp.setDataSource(videoUrl);
        }
    }

    /**
     * Called by the player when it learns the video size. A preferred size set earlier wins over
     * the reported one.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (isSizePreferred) {
            VPLog.v(TAG, "onVideoSizeChanged : " + width + "x" + height + " - not changed");
        } else {
            VPLog.v(TAG, "onVideoSizeChanged : " + width + "x" + height);
            videoWidth = width;
            videoHeight = height;
        }

        // Refits the video using the stored fields, so a preferred size is used even when the
        // player reports another.
        changeVideoSize(videoWidth, videoHeight);
    }

    /**
     * Fits the video into this view by resizing surfaceBase. The arguments only guard against
     * zero; the math reads videoWidth and videoHeight.
     */
    private void changeVideoSize(int width, int height) {
        // A zero dimension would divide by zero in the ratios below, so nothing is resized until
        // both are known.
        if (width == 0 || height == 0)
            return;

        playerWidth = getWidth();
        playerHeight = getHeight();

        float playerRatio = (float) playerWidth / playerHeight;
        float videoRatio  = (float) videoWidth / videoHeight;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        int toWidth;
        int toHeight;
        // Unscaled mode treats the video pixel size as dip; for example 320x240 at a 2.0 density
        // becomes 640x480 pixels.
        if (!isScalable && !isExpanding) {
            toWidth = DipUtils.convertDipToPixel(videoWidth);
            toHeight = DipUtils.convertDipToPixel(videoHeight);
        } else {
            // Fits width when the video is wider than the view or the height wraps content.
            // Example: view 1080x1920 (ratio 0.5625) and video 1920x1080 (ratio 1.78) give scale
            // 1080/1920 = 0.5625 and a 1080x607 surface.
            if (videoRatio > playerRatio || (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
                float scale = (float) playerWidth / videoWidth;
                toWidth = (int)((float) videoWidth * scale);
                toHeight = (int)((float) videoHeight * scale);
            } else {
                // Otherwise fits height. Example: view 1920x1080 (ratio 1.78) and video 640x480
                // (ratio 1.33) give scale 1080/480 = 2.25 and a 1440x1080 surface.
                float scale = (float) playerHeight / videoHeight;

                toWidth = (int)((float) videoWidth * scale);
                toHeight = (int)((float) videoHeight * scale);
            }
        }

        if (surfaceBase != null) {
            ViewGroup.LayoutParams lp = surfaceBase.getLayoutParams();

            // Layout and the onPlayResized callback happen only when the target size differs from
            // the current one.
            if (lp.width != toWidth || lp.height != toHeight) {
                lp.width = toWidth;
                lp.height = toHeight;

                surfaceBase.setLayoutParams(lp);

                for (PlayerListener playerListener : playerListeners) {
                    playerListener.onPlayResized(this, toWidth, toHeight);
                }
            }
        }
    }

    /**
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        VPLog.v(TAG, "onLayout " + changed + " " + l + " " + t + " " + r + " " + b);

        int width = r - l;
        int height = b - t;

        // Refits the video when layout changes this view's size, such as after rotation or
        // expansion.
        if (changed && (playerWidth != width || playerHeight != height)) {
            changeVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * Entry point for a new surface from either path; holder is null in TextureView mode.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VPLog.v(TAG, "surfaceCreated");
        surfaceHolder = holder;

        // Without a URL there is nothing to play yet; load() starts the video itself.
        if (StringUtils.isNotEmpty(videoUrl)) {
            // With surface managing prevented the existing player survives; it is pointed at the
            // new surface and resumed unless autoplay is blocked.
            if (preventSurfaceManaging && mp != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && textureView != null) {
                    if (textureHolder != null) {
                        textureHolder.release();
                    }
                    textureHolder = new Surface(textureView.getSurfaceTexture());
                    mp.setSurface(textureHolder);
                } else {
                    mp.setDisplay(surfaceHolder);
                    mp.setScreenOnWhilePlaying(true);
                }

                if (!getAutoplayBlocked()) {
                    resume();
                }
            } else {
                // Otherwise a fresh player is prepared and told to seek to the saved position.
                startVideo();
                // The player is still PREPARING here, so seekTo stores the position in
                // seekWhenPrepared and onPrepared applies it.
                if (savedCurrentPosition > 0) {
                    seekTo(savedCurrentPosition);
                }
            }
        }

        // Screen and volume receivers live only while a surface exists; surfaceDestroyed
        // unregisters them.
        setBroadcastReceivers();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Detaches the player from the disappearing surface, remembers the position, pauses, and
     * releases the player unless surface managing is prevented.
     */
    @SuppressLint("NewApi")
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VPLog.v(TAG, "surfaceDestroyed");

        // Only one surface path exists, so at most one of these two detach blocks runs.
        if (surfaceView != null) {
            if (mp != null) {
                mp.setDisplay(null);
            }
            surfaceHolder = null;
        }

        if (textureView != null) {
            if (mp != null) {
                if (textureHolder != null) {
                    textureHolder.release();
                }
                textureHolder = null;
                mp.setSurface(null);
            }
        }

        // The position is saved for the next surfaceCreated; outside a playback state it resets to
        // 0 so the video restarts from the beginning.
        if ((mp != null) && isInPlaybackState()) {
            savedCurrentPosition = mp.getCurrentPosition();
        } else {
            savedCurrentPosition = 0;
        }

        // Remembers whether playback was paused, so a later surfaceCreated does not resume a video
        // the user had stopped.
        if (preventSurfaceManaging) {
            setAutoplayBlocked(!isPlaying());
        }

        // In a playback state this pauses if playing; outside one it stops and releases the
        // player.
        pause();

        // Without prevention the player is torn down and onCloseView may fire.
        if (!preventSurfaceManaging) {
            release();
        }

        releaseBroadcastReceivers();
    }

    /**
     * Acts only when the player finishes from PLAYING; completion in any other state is ignored.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        VPLog.v(TAG, "onCompletion : " + currentState);
        if (currentState == STATE_PLAYING) {
            currentState = STATE_PLAYBACK_COMPLETED;
            // Grabs the last frame so the completion cover can show it as background.
            captureCurrentScene();

            // Forces canToggle so the hide below is not skipped because of a fade still in
            // progress.
            canToggle = true;
            transitControls(false, false);

            for (PlayerListener playerListener : playerListeners) {
                playerListener.onPlayDone(this);
            }

            stopTimerUpdateJob();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        VPLog.v(TAG, "onBufferingUpdate : " + percent);
        // Converts the percent to a fraction, for example 45 becomes 0.45, which setTimerDrawable
        // draws as the buffered part of the progress strip.
        lastBufferedRate = percent / 100.0f;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        VPLog.v(TAG, "onInfo " + what + " " + extra);
        switch (what) {
            default:
                return false;
        }
    }

    /**
     * Marks the player ready, applies a seek requested while preparing, then notifies listeners.
     * Playback is not started here.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        VPLog.v(TAG, "onPrepared " + mp);
        currentState = STATE_PREPARED;
        if (seekWhenPrepared > 0) {
            seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
        }

        for (PlayerListener playerListener : playerListeners) {
            playerListener.onPlayReady(this, isInitialPrepare);
        }

        isInitialPrepare = false;
    }

    /**
     * Returning false makes MediaPlayer go on to call onCompletion, which only acts while
     * currentState is PLAYING.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Plays from the beginning when the player is ready; otherwise builds a new player, and
     * playback then needs another start or resume after it is prepared.
     */
    public void start() {
        setAutoplayBlocked(false);

        // Covers PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player.
        if (isInPlaybackState()) {
            gainAudioFocus();

            // Seeks to 0 every time, so this always replays from the start; resume() continues
            // from the current position instead.
            mp.seekTo(0);
            mp.start();
            currentState = STATE_PLAYING;
            savedDrawingCache = null;
            areControlsDisplayed = false;
            // areControlsDisplayed was just cleared, so this shows the controls, which then
            // auto-hide after 3 s.
            tryToggleControls(true);
            // Starts polling until the video has advanced past 500 ms before clearing the black
            // background.
            tryClearBlackBackground();

            for (PlayerListener playerListener : playerListeners) {
                playerListener.onPlayStart(this, isInitialStart);
            }
            isInitialStart = false;
            // A fresh start turns stall detection off; only resume() arms it.
            stockedCount = -1;
            startTimerUpdateJob();
        } else {
            // Not ready: a new player is prepared from videoUrl.
            startVideo();
        }
    }

    /**
     * Replays from the beginning. The completed case restarts the existing player directly; any
     * other case seeks to 0 and goes through start().
     */
    public void restart() {
        setAutoplayBlocked(false);

        // Only a completed, non-playing player takes this shortcut.
        if (mp != null && !mp.isPlaying() && currentState == STATE_PLAYBACK_COMPLETED) {
            gainAudioFocus();

            mp.seekTo(0);
            mp.start();
            currentState = STATE_PLAYING;
            savedDrawingCache = null;
            areControlsDisplayed = false;
            tryToggleControls(true);
            tryClearBlackBackground();

            for (PlayerListener playerListener : playerListeners) {
                playerListener.onPlayStart(this, isInitialStart);
            }
            stockedCount = -1;
            startTimerUpdateJob();
        } else {
            // seekTo either seeks now or stores 0 as the pending seek, and start() then plays or
            // builds a new player.
            seekTo(0);
            start();
        }
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Stores the flag and, with a player present, applies it: muting sets volume 0 and gives up
     * audio focus; unmuting sets full volume and requests focus if not already held.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;

        if (mp != null) {
            // Without a player only the flag changes; startVideo applies it to the next player.
            if (muted) {
                mp.setVolume(0, 0);

                if (focusChangeListener != null) {
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    am.abandonAudioFocus(focusChangeListener);
                    focusChangeListener = null;
                }
            } else {
                mp.setVolume(1, 1);

                if (focusChangeListener == null) {
                    gainAudioFocus();
                }
            }
        }
    }

    /**
     * Non-positive values are ignored. Positive ones also mark the size as preferred, so reported
     * video sizes no longer override it.
     */
    public void setPreferredSize(int width, int height) {
        if (width > 0 && height > 0) {
            isSizePreferred = true;
            videoWidth = width;
            videoHeight = height;
        }
    }

    /**
     * Values of 0 or below make the timer job rely on the player's duration alone.
     */
    public void setMetaDuration(int duration) {
        this.metaDuration = duration;
    }

    /**
     * Stores the current video frame in savedDrawingCache for use as a cover background. Only one
     * surface path exists, so one of the two captures runs.
     */
    public void captureCurrentScene() {
        savedDrawingCache = null;

        if (surfaceView != null) {
            // The SurfaceView is drawn into a bitmap of its own size, with z-order moved on top
            // for the duration of the draw.
            Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            surfaceView.setZOrderOnTop(true);
            surfaceView.draw(canvas);
            surfaceView.setZOrderOnTop(false);
            savedDrawingCache = bitmap;
        }

        // TextureView can return its current frame directly as a bitmap.
        if (textureView != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            savedDrawingCache = textureView.getBitmap();
        }
    }

    /**
     * Shows the cover shown before playback. With showSpinner false, two cases skip the cover and
     * show the controls instead: a saved position, or a pending play request.
     */
    @SuppressLint("NewApi")
    public void showViewOnReadyToStart(boolean showSpinner) {
        removeReadyToStartView();

        // Returning to a video with a saved position shows the controls instead of a cover.
        if (!showSpinner && savedCurrentPosition > 0) {
            transitControls(true, false);
        } else if (!showSpinner && playOnReady) {
            if (currentState == STATE_PREPARED) {
                continuePlayingFromReady();
            }
            playOnReady = false;
            transitControls(true, false);
        } else {
            // Cover: the saved frame or thumbnail as background, a dimming layer, and a centered
            // play button or spinner.
            FrameLayout frameLayout = new FrameLayout(getContext());
            if (savedDrawingCache != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    frameLayout.setBackground(new BitmapDrawable(getResources(), savedDrawingCache));
                } else {
                    frameLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), savedDrawingCache));
                }
            }

            View dimmed = new View(getContext());
            // A color of 0, fully transparent, is treated as unset and replaced by a translucent
            // black whose alpha is 0x44 of 0xff.
            int backgroundColor = ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.FullControlBackground);
            if (backgroundColor == 0) {
                backgroundColor = 0x44000000;
            }
            dimmed.setBackgroundColor(backgroundColor);
            frameLayout.addView(dimmed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // An empty click listener consumes taps on the cover so they do not reach this view's
            // toggle handler.
            frameLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            Drawable playDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Play);

            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyle);
            progressBar.setBackgroundColor(Color.TRANSPARENT);
            final ImageButton button = new ImageButton(getContext());
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setImageDrawable(playDrawable);
            final ProgressBar pb = progressBar;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the player is already playable, playback continues; otherwise the play
                    // request is remembered and the button is swapped for a spinner.
                    if (isInPlaybackState()) {
                        continuePlayingFromReady();
                    } else {
                        // playOnReady is set only while idle or preparing; from ERROR the tap just
                        // shows the spinner.
                        if (currentState == STATE_IDLE || currentState == STATE_PREPARING) {
                            playOnReady = true;
                        }

                        // The button's parent is the RotatableLayout it was added to, which then
                        // holds the spinner in its place.
                        ViewGroup parent = (ViewGroup) button.getParent();
                        parent.removeView(button);
                        parent.addView(pb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                    }
                }
            });

            // Each choice is wrapped in a RotatableLayout and turned by rotatedAngle; rotateView
            // runs after addView because it reads the layout params.
            if (showSpinner) {
                RotatableLayout layout = new RotatableLayout(getContext());
                layout.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rotateView(progressBar);
                frameLayout.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            } else {
                RotatableLayout layout = new RotatableLayout(getContext());
                layout.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rotateView(button);
                frameLayout.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }

            // The cover sits on top of everything already in surfaceBase.
            surfaceBase.addView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewOnReadyToStart = frameLayout;
        }
    }

    /**
     * Removes the ready cover and plays: from the beginning when no position was saved, otherwise
     * from where it paused.
     */
    public void continuePlayingFromReady() {
        removeReadyToStartView();
        if (savedCurrentPosition == 0) {
            start();
        } else {
            resume();
        }
    }

    /**
     * Builds the end-of-playback cover: the last frame dimmed, with a replay action and, when a
     * title exists, a click-through action. It is inserted just above the controls.
     */
    @SuppressWarnings("NewApi")
    @SuppressLint("RtlHardcoded")
    public void showViewOnComplete() {
        if (viewOnComplete != null) {
            if (viewOnComplete.getParent() != null) {
                ((ViewGroup)viewOnComplete.getParent()).removeView(viewOnComplete);
            }
        }

        // The title bar is hidden so it does not overlap the completion cover.
        if (viewForTitle != null) {
            viewForTitle.setVisibility(View.GONE);
        }

        final FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout screenshotLayout = new FrameLayout(getContext());
        if (savedDrawingCache != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                screenshotLayout.setBackground(new BitmapDrawable(getResources(), savedDrawingCache));
            } else {
                screenshotLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), savedDrawingCache));
            }
        }

        View dimmed = new View(getContext());
        int backgroundColor = ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.FullControlBackground);
        if (backgroundColor == 0) {
            backgroundColor = 0x44000000;
        }
        dimmed.setBackgroundColor(backgroundColor);
        screenshotLayout.addView(dimmed, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        frameLayout.addView(screenshotLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // Bits 0xf000 of the layout value choose the arrangement: 0x2000 lines up the actions side
        // by side, any other value stacks them.
        final int landingOrientation = ElbeLor.getInstance().getVideoPlayerLayout() & 0xf000;

        LinearLayout linearLayout = new LinearLayout(getContext());
        // The outer layout runs opposite to each action group's inner direction, so a stacked list
        // holds horizontal icon-and-text rows, and vice versa.
        if (landingOrientation != 0x2000) {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.LEFT);
        } else {
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.TOP);
        }

        // Without a title only a replay icon is shown; tapping it removes the cover and replays.
        if (StringUtils.isEmpty(videoTitle)) {
            final ImageButton retryButton = new ImageButton(getContext());
            retryButton.setBackgroundColor(Color.TRANSPARENT);
            retryButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Replay));
            retryButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (frameLayout.getParent() != null) {
                        ((ViewGroup)frameLayout.getParent()).removeView(frameLayout);
                    }
                    restart();
                }
            });

            linearLayout.addView(retryButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            LinearLayout linearReplayLayout = new LinearLayout(getContext());
            if (landingOrientation != 0x2000) {
                linearReplayLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearReplayLayout.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                linearReplayLayout.setOrientation(LinearLayout.VERTICAL);
                linearReplayLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            linearReplayLayout.setClickable(true);

            ImageView retryButton = new ImageView(getContext());
            retryButton.setBackgroundColor(Color.TRANSPARENT);
            retryButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Replay));

            // Gap between icon and text: twice the 5 dp margin on the side facing the text, to the
            // right in rows and below in columns.
            int margin = DipUtils.convertDipToPixel(5);
            if (landingOrientation != 0x2000) {
                retryButton.setPadding(margin, margin, margin * 2, margin);
            } else {
                retryButton.setPadding(margin, margin, margin, margin * 2);
            }

            TextView retryText = new TextView(getContext());
            retryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            retryText.setTextColor(Color.WHITE);
            retryText.setTypeface(null, Typeface.BOLD);

            retryText.setText(LocaleMap.REPLAY.getLocalizedMessage(getContext()));

            linearReplayLayout.addView(retryButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearReplayLayout.addView(retryText, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearReplayLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (frameLayout.getParent() != null) {
                        ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
                    }
                    restart();
                }
            });

            LinearLayout linearLaunchLayout = new LinearLayout(getContext());
            if (landingOrientation != 0x2000) {
                linearLaunchLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLaunchLayout.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                linearLaunchLayout.setOrientation(LinearLayout.VERTICAL);
                linearLaunchLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            linearLaunchLayout.setClickable(true);

            ImageView launchButton = new ImageView(getContext());
            launchButton.setBackgroundColor(Color.TRANSPARENT);
            // The download icon and text pair is used when setTitle asked for it; otherwise the
            // generic go icon and text.
            if (showDownloadIcon) {
                launchButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.DownloadLarge));
            } else {
                launchButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.GoLarge));
            }

            margin = DipUtils.convertDipToPixel(5);
            if (landingOrientation != 0x2000) {
                launchButton.setPadding(margin, margin, margin * 2, margin);
            } else {
                launchButton.setPadding(margin, margin, margin, margin * 2);
            }

            LinearLayout launchTextLinearLayout = new LinearLayout(getContext());
            launchTextLinearLayout.setOrientation(LinearLayout.VERTICAL);
            if (landingOrientation != 0x2000) {
                launchTextLinearLayout.setGravity(Gravity.LEFT);
            } else {
                launchTextLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            TextView launchText1 = new TextView(getContext());
            launchText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            launchText1.setTextColor(Color.WHITE);
            launchText1.setTypeface(null, Typeface.BOLD);

            if (showDownloadIcon) {
                launchText1.setText(LocaleMap.GET_APP.getLocalizedMessage(getContext()));
            } else {
                launchText1.setText(LocaleMap.LEARN_MORE.getLocalizedMessage(getContext()));
            }

            launchTextLinearLayout.addView(launchText1, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Bits 0xf00 equal to 0x200 leave out the second text line showing the title; any
            // other value adds it.
            int landingDetails = ElbeLor.getInstance().getVideoPlayerLayout() & 0xf00;
            if (landingDetails != 0x200) {
                TextView launchText2 = new TextView(getContext());
                launchText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
                launchText2.setTextColor(Color.WHITE);
                launchText2.setText(videoTitle);

                launchTextLinearLayout.addView(launchText2, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            linearLaunchLayout.addView(launchButton, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLaunchLayout.addView(launchTextLinearLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            linearLaunchLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (PlayerListener playerListener : playerListeners) {
                        playerListener.onPlayClickThrough(PlayerView.this);
                    }
                }
            });

            // Side by side, the two groups get a 21 dp gap on the sides facing each other.
            if (landingOrientation == 0x2000) {
                linearReplayLayout.setPadding(0, 0, DipUtils.convertDipToPixel(21), 0);
                linearLaunchLayout.setPadding(DipUtils.convertDipToPixel(21), 0, 0, 0);
            }

            linearLayout.addView(linearReplayLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.addView(linearLaunchLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        RotatableLayout buttonLayout = new RotatableLayout(getContext());
        buttonLayout.addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        rotateView(linearLayout);
        frameLayout.addView(buttonLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Inserts the cover right above viewForControls. If the controls are the last child or
        // absent, index -1 appends it on top. Example: children [surface, controls, title] put it
        // at index 2, under the title.
        int addingIndex = -1;
        int cnt = surfaceBase.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View child = surfaceBase.getChildAt(i);
            if (child == viewForControls) {
                if (i < cnt - 1) {
                    addingIndex = i + 1;
                    break;
                }
            }
        }

        surfaceBase.addView(frameLayout, addingIndex, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewOnComplete = frameLayout;
    }

    /**
     * Returns the default icon map, built once per value of bits 0xf0 of the layout value and
     * shared by all instances; context is only used when building.
     */
    public static Map<VideoPlayerDrawable, Drawable> getDefaultDrawables(Context context) {
        // Example: a layout value of 0x1234 masks to 0x30, which selects the non-compact icons.
        int layout = ElbeLor.getInstance().getVideoPlayerLayout() & 0xf0;
        if (latestDrawablesLayout != layout) {
            latestDrawablesLayout = layout;
            defaultDrawables = null;
        }

        Map<VideoPlayerDrawable, Drawable> drawableMap;

        if (defaultDrawables != null) {
            drawableMap = defaultDrawables;
        } else {
            drawableMap = new HashMap<VideoPlayerDrawable, Drawable>();

            boolean useCompactIcons;
            // The masked values 0x10 and 0 pass true as the compact flag to the mute, expand,
            // collapse and close drawables; other values pass false.
            if (layout == 0x10 || layout == 0) {
                useCompactIcons = true;
            } else {
                useCompactIcons = false;
            }

            drawableMap.put(VideoPlayerDrawable.Play, VideoPlayerDrawableUtils.getPlayButtonDrawable(context));
            drawableMap.put(VideoPlayerDrawable.Pause, VideoPlayerDrawableUtils.getPauseButtonDrawable(context));
            drawableMap.put(VideoPlayerDrawable.Replay, VideoPlayerDrawableUtils.getReplayButtonDrawable(context));
            drawableMap.put(VideoPlayerDrawable.Mute, VideoPlayerDrawableUtils.getMuteOnButtonDrawable(context, useCompactIcons));
            drawableMap.put(VideoPlayerDrawable.Unmute, VideoPlayerDrawableUtils.getMuteOffButtonDrawable(context, useCompactIcons));
            drawableMap.put(VideoPlayerDrawable.Expand, VideoPlayerDrawableUtils.getExpandButtonDrawable(context, useCompactIcons));
            drawableMap.put(VideoPlayerDrawable.Collapse, VideoPlayerDrawableUtils.getCollapseButtonDrawable(context, useCompactIcons));
            drawableMap.put(VideoPlayerDrawable.Go, VideoPlayerDrawableUtils.getLaunchButtonDrawable(context));
            drawableMap.put(VideoPlayerDrawable.Download, VideoPlayerDrawableUtils.getGetAppButtonDrawable(context));
            drawableMap.put(VideoPlayerDrawable.GoLarge, VideoPlayerDrawableUtils.getLaunchBigButtonDrawable(context));
            drawableMap.put(VideoPlayerDrawable.DownloadLarge, VideoPlayerDrawableUtils.getGetAppBigButtonDrawable(context));
            // The close icon is drawn at a 32 dp square converted to pixels.
            drawableMap.put(VideoPlayerDrawable.Close, VideoPlayerDrawableUtils.getCloseButtonDrawable(DipUtils.convertDipToPixel(32), DipUtils.convertDipToPixel(32), useCompactIcons));
            defaultDrawables = drawableMap;
        }

        return drawableMap;
    }

    /**
     * Returns default ARGB colors, cached per value of bits 0xf0 of the layout value like the
     * drawables.
     */
    public static Map<VideoPlayerColor, Integer> getDefaultColors() {
        int layout = ElbeLor.getInstance().getVideoPlayerLayout() & 0xf0;
        if (latestColorsLayout != layout) {
            latestColorsLayout = layout;
            defaultColors = null;
        }

        Map<VideoPlayerColor, Integer> colorMap;

        if (defaultColors != null) {
            colorMap = defaultColors;

        } else {
            colorMap = new HashMap<VideoPlayerColor, Integer>();

            // Values are 0xAARRGGBB; for example 0x40ffffff is white with alpha 0x40 of 0xff.
            colorMap.put(VideoPlayerColor.ProgressbarBackground, 0x40ffffff);
            colorMap.put(VideoPlayerColor.ProgressbarBuffered, 0xb0ffffff);
            colorMap.put(VideoPlayerColor.Progressbar, 0xff11ccff);
            colorMap.put(VideoPlayerColor.ElapsedTimeText, 0xffffffff);
            colorMap.put(VideoPlayerColor.TotalTimeText, 0xaaffffff);
            colorMap.put(VideoPlayerColor.VendorTitle, 0xffffffff);
            colorMap.put(VideoPlayerColor.VendorTitleBackground, 0x44000000);
            // The masked values 0x10 and 0 give the bottom control bar a fully transparent
            // background; others give a translucent black.
            if (layout == 0x10 || layout == 0) {
                colorMap.put(VideoPlayerColor.BottomControlBackground, 0x00000000);
            } else {
                colorMap.put(VideoPlayerColor.BottomControlBackground, 0x44000000);
            }
            colorMap.put(VideoPlayerColor.FullControlBackground, 0x00000000);
            defaultColors = colorMap;
        }

        return colorMap;
    }

    /**
     * Returns default text units, sizes and margins, cached per value of bits 0xf0 of the layout
     * value.
     */
    public static Map<VideoPlayerDimension, Number> getDefaultDimensions() {
        int layout = ElbeLor.getInstance().getVideoPlayerLayout() & 0xf0;
        if (latestDimensionsLayout != layout) {
            latestDimensionsLayout = layout;
            defaultDimensions = null;
        }

        Map<VideoPlayerDimension, Number> dimensionMap;

        if (defaultDimensions != null) {
            dimensionMap = defaultDimensions;

        } else {
            dimensionMap = new HashMap<VideoPlayerDimension, Number>();
            // Unit entries hold TypedValue unit constants, and the matching size entries are
            // numbers in that unit, for example 11 dip for the time text.
            dimensionMap.put(VideoPlayerDimension.TimeTextUnit, TypedValue.COMPLEX_UNIT_DIP);
            dimensionMap.put(VideoPlayerDimension.TimeTextSize, 11);
            dimensionMap.put(VideoPlayerDimension.TitleTextUnit, TypedValue.COMPLEX_UNIT_DIP);
            dimensionMap.put(VideoPlayerDimension.TitleTextSize, 12);
            // Margins and heights are stored already converted to pixels, so callers use
            // intValue() directly as pixel values.
            dimensionMap.put(VideoPlayerDimension.TimeTextLeftMargin, DipUtils.convertDipToPixel(10));
            dimensionMap.put(VideoPlayerDimension.TimeTextRightMargin, DipUtils.convertDipToPixel(10));
            dimensionMap.put(VideoPlayerDimension.TitleTextLeftMargin, DipUtils.convertDipToPixel(10));
            dimensionMap.put(VideoPlayerDimension.TitleTextRightMargin, DipUtils.convertDipToPixel(2));
            dimensionMap.put(VideoPlayerDimension.ProgressbarHeight, DipUtils.convertDipToPixel(4));
            dimensionMap.put(VideoPlayerDimension.LaunchButtonMargin, DipUtils.convertDipToPixel(4));
            if (layout == 0x10 || layout == 0) {
                dimensionMap.put(VideoPlayerDimension.MuteButtonMargin, DipUtils.convertDipToPixel(10));
                dimensionMap.put(VideoPlayerDimension.ExpandButtonMargin, DipUtils.convertDipToPixel(10));
            } else {
                dimensionMap.put(VideoPlayerDimension.MuteButtonMargin, DipUtils.convertDipToPixel(4));
                dimensionMap.put(VideoPlayerDimension.ExpandButtonMargin, DipUtils.convertDipToPixel(4));
            }

            defaultDimensions = dimensionMap;
        }

        return dimensionMap;
    }

    /**
     * Registers screen and volume receivers once; the screenReceiver check keeps repeated
     * surfaceCreated calls from registering twice.
     */
    private void setBroadcastReceivers() {
        if (screenReceiver == null) {
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Screen off pauses playback.
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        pause();
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        // Screen on continues playback only when the keyguard is not restricting
                        // input, autoplay is not blocked and the video is not completed; otherwise
                        // USER_PRESENT handles it after unlock.
                        KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
                        if (!km.inKeyguardRestrictedInputMode() && !getAutoplayBlocked() && !isInCompletedState()) {
                            continuePlayingFromReady();
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                        // After unlock the same conditions apply, without the keyguard check.
                        if (!getAutoplayBlocked() && !isInCompletedState()) {
                            continuePlayingFromReady();
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            getContext().registerReceiver(screenReceiver, filter);

            // Reports the ringer mode to listeners each time a volume change is broadcast.
            audioStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                    for (PlayerListener playerListener : playerListeners) {
                        playerListener.onAudioStatus(PlayerView.this, audio.getRingerMode());
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // Matched by its action string because the platform offers no public constant for this
            // broadcast.
            intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            getContext().registerReceiver(audioStatusReceiver, intentFilter);
        }
    }

    /**
     * Undoes setBroadcastReceivers, gives up audio focus and stops the progress job. Each step
     * checks its own field, so calling it twice does no harm.
     */
    public void releaseBroadcastReceivers() {
        if (screenReceiver != null) {
            getContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (audioStatusReceiver != null) {
            getContext().unregisterReceiver(audioStatusReceiver);
            audioStatusReceiver = null;
        }

        // Abandoning focus needs the same listener object that requested it, so the stored
        // listener is passed and then cleared.
        if (focusChangeListener != null) {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(focusChangeListener);
            focusChangeListener = null;
        }

        // Also stops the progress job, so onPlayRate ends when the surface goes away.
        stopTimerUpdateJob();
    }

    /**
     * Requests audio focus once. Returns true when focus is already held or newly granted, and
     * false when muted or refused.
     */
    private boolean gainAudioFocus() {
        boolean focusGained = true;
        if (focusChangeListener == null) {
            // A muted player does not ask for focus; setMuted(false) asks later.
            if (isMuted()) {
                focusGained = false;
            } else {
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // The listener ignores focus changes; it mainly identifies this request so the
                // same object can abandon it.
                focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                    }

                    @Override
                    public String toString() {
                        return AUDIO_LISTENER_ID;
                    }
                };

                // Granted focus keeps focusChangeListener set, which stops later calls from asking
                // again. A refusal still leaves the listener stored.
                int result = am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, audioTransparency);
                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    focusGained = false;
                }
            }
        }
        return focusGained;
    }

    /**
     * Keeps the black background until the video has played past 500 ms, so no empty surface shows
     * at start, then makes the surface backgrounds transparent.
     */
    private void tryClearBlackBackground() {
        // Example: started at 0 ms, checks repeat about every 50 ms and clear the background on
        // the first check past 500 ms, roughly ten to eleven checks later.
        if (mp != null && mp.getCurrentPosition() > 500) {
            if (surfaceView != null) {
                surfaceView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (textureView != null) {
                textureView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            // Re-checks only while a SurfaceHolder exists; in TextureView mode surfaceHolder stays
            // null, so only the immediate check runs.
            if (surfaceHolder != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tryClearBlackBackground();
                    }
                }, 50);
            }
        }
    }

    /**
     * In a playback state, pauses only an actually playing player. Outside one, any existing
     * player is stopped and released.
     */
    public void pause() {
        // PREPARED, PAUSED and completed players are left untouched, with no callback.
        if (isInPlaybackState()) {
            if (mp.isPlaying()) {
                mp.pause();
                currentState = STATE_PAUSED;

                for (PlayerListener playerListener : playerListeners) {
                    playerListener.onPlayPause(this);
                }
                stockedCount = -1;
                stopTimerUpdateJob();
            }
        } else {
            // A preparing or errored player is discarded rather than paused, so a later start
            // builds a new one.
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;

                // Completion is kept so isInCompletedState-based logic still sees it; otherwise
                // the view returns to IDLE.
                if (currentState != STATE_PLAYBACK_COMPLETED) {
                    currentState = STATE_IDLE;
                }
                stockedCount = -1;
            }
        }
    }

    /**
     * Continues from the current position when paused or prepared; otherwise falls back to
     * start(), which replays from 0 or builds a player.
     */
    public void resume() {
        setAutoplayBlocked(false);

        // Both states need a live mp, so mp is non-null once this check passes.
        if ((isInPausedState() || isInPreparedState()) && !mp.isPlaying()) {
            gainAudioFocus();

            mp.start();
            currentState = STATE_PLAYING;
            savedDrawingCache = null;

            for (PlayerListener playerListener : playerListeners) {
                playerListener.onPlayResume(this);
            }
            // Arming the stall counter here lets the timer job re-prepare or fail a resumed player
            // that stops advancing.
            stockedCount = 0; // waiting for playing.
            startTimerUpdateJob();
        } else {
            // An already playing player is left alone; a missing or idle one goes through start().
            if (mp == null || !mp.isPlaying()) {
                start();
            }
        }
    }

    /**
     * Stops and frees the player and notifies onPlayStop; with no player, nothing happens and no
     * callback is sent.
     */
    private void stop() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;

            if (currentState != STATE_PLAYBACK_COMPLETED) {
                currentState = STATE_IDLE;
            }
            stockedCount = -1;

            for (PlayerListener playerListener : playerListeners) {
                playerListener.onPlayStop(this);
            }
        }
    }

    /**
     * Stops the player, reports onCloseView if it had been in use, and drops drawing caches.
     */
    @SuppressLint("NewApi")
    public void release() {
        // Computed before stop(), because stop() nulls mp and changes the state.
        boolean inPlay = mp != null && currentState != STATE_IDLE && currentState != STATE_ERROR;

        stop();

        if (inPlay) {
            for (PlayerListener playerListener : playerListeners) {
                playerListener.onCloseView(this);
            }
        }

        if (textureHolder != null) {
            preventSurfaceManaging = false;
        } else {
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }

        if (surfaceView != null) {
            surfaceView.destroyDrawingCache();
        }
        if (textureView != null) {
            textureView.destroyDrawingCache();
        }
    }

    /**
     * Cached by the timer job; -1 until it has run once in a playback state.
     */
    public int getDuration() {
        return savedDuration;
    }

    /**
     * Cached value, updated by the timer job and by surfaceDestroyed, not read live from the
     * player.
     */
    public int getCurrentPosition() {
        return savedCurrentPosition;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mp.isPlaying();
    }

    /**
     * Seeks at once when the player is playable; otherwise stores the target, replacing any
     * earlier pending seek, for onPrepared to apply.
     */
    public void seekTo(int pos) {
        if (isInPlaybackState()) {
            if (mp != null) {
                mp.seekTo(pos);
            }
        } else {
            // A target of 0 is stored as 0, which onPrepared treats as no seek.
            seekWhenPrepared = pos;
        }
    }

    /**
     * True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player, the states in
     * which MediaPlayer seek and start calls are valid.
     */
    public boolean isInPlaybackState() {
        return (mp != null) &&
                currentState != STATE_ERROR &&
                currentState != STATE_IDLE &&
                currentState != STATE_PREPARING;
    }

    public boolean isInPreparedState() {
        return (mp != null) && currentState == STATE_PREPARED;
    }

    public boolean isInPausedState() {
        return (mp != null) && currentState == STATE_PAUSED;
    }

    public boolean isInCompletedState() {
        return (mp != null) && currentState == STATE_PLAYBACK_COMPLETED;
    }

    public void setScalable(boolean isScalable) {
        this.isScalable = isScalable;
    }

    public void setPreventSurfaceManaging(boolean preventSurfaceManaging) {
        this.preventSurfaceManaging = preventSurfaceManaging;
    }

    public void setRotatedAngle(int angle) {
        rotatedAngle = angle;
    }

    public void setExpanding(boolean expanding) {
        isExpanding = expanding;
    }

    public void setAudioTransparency(int audioTransparency) {
        this.audioTransparency = audioTransparency;
    }

    /**
     * Replaces all listeners, including any passed to a constructor, with this one.
     */
    public void setPlayerListener(PlayerListener playerListener) {
        playerListeners.clear();
        playerListeners.add(playerListener);
    }

    public boolean getAutoplayBlocked() {
        return isAutoplayBlocked;
    }

    public void setAutoplayBlocked(boolean autoplayBlocked) {
        isAutoplayBlocked = autoplayBlocked;
    }

    /**
     * Detaches the ready cover. The field is cleared only when the cover had a parent.
     */
    public void removeReadyToStartView() {
        if (viewOnReadyToStart != null) {
            if (viewOnReadyToStart.getParent() != null) {
                ((ViewGroup) viewOnReadyToStart.getParent()).removeView(viewOnReadyToStart);
                viewOnReadyToStart = null;
            }
        }
    }

    /** View.OnClickListener **/
    @Override
    public void onClick(View v) {
        // The same handler serves taps on this view and on viewForControls: show or hide the
        // controls with a fade, then report the tap.
        tryToggleControls(true);

        for (PlayerListener playerListener : playerListeners) {
            playerListener.onPlayClick(this);
        }
    }

    /**
     * Restarts the 100 ms progress job. The executor thread only posts; all player and view access
     * runs on the main looper.
     */
    private void startTimerUpdateJob() {
        stopTimerUpdateJob();
        // A single worker thread is enough because each tick just posts a runnable and returns.
        executor = new ScheduledThreadPoolExecutor(1);
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Hopping to the main looper keeps MediaPlayer and view calls on one thread with
                // the rest of this class.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mp != null) {
                            int duration = mp.getDuration();
                            // Example: metaDuration 30000 with a player duration of 28000 differs
                            // by 2000, so 30000 is used; with 29500 the difference is 500 and
                            // 29500 stays.
                            if (metaDuration > 0) {
                                // Use the meta duration if the player's duration is missing or off by more than 1.5 s
                                if (duration <= 0 || Math.abs(metaDuration - duration) > 1500) {
                                    duration = metaDuration;
                                }
                            } else {
                                if (duration < 0) {
                                    duration = 0;
                                }
                            }
                            // Read every tick, even when not playing, so listeners get a position
                            // after pause or completion.
                            int currentPosition = mp.getCurrentPosition();

                            if (isPlaying()) {
                                // Counts ticks without movement only while armed, that is, after
                                // resume(); savedCurrentPosition still holds the previous tick's
                                // position here.
                                if (stockedCount >= 0 && savedCurrentPosition == currentPosition) {
                                    stockedCount++;
                                }

                                // Twelve ticks of 100 ms, about 1.2 s, without movement past a
                                // non-zero position trigger a reset and re-prepare of the same
                                // source; onPrepared then reports a non-initial ready.
                                if (currentPosition > 0 && stockedCount >= 12) {
                                    // stuck after resuming: reload the data source
                                    try {
                                        VPLog.w(TAG, "PlayerView is stocked while resuming");
                                        // reset() returns the player to its idle state, so the
                                        // data source must be set again before prepareAsync.
                                        mp.reset();
                                        setDataSource();
                                        mp.prepareAsync();
                                        currentState = STATE_PREPARING;
                                        stockedCount = -1;
                                    } catch (Exception e) {
                                        VPLog.w(TAG, "PlayerView reset error : " + e.getMessage());
                                        currentState = STATE_ERROR;
                                        for (PlayerListener playerListener : playerListeners) {
                                            playerListener.onPlayError(PlayerView.this, e);
                                        }
                                    }
                                }
                                // A position still at 0 after 100 ticks, about 10 s, is treated as
                                // a failed start: autoplay is blocked, the player stopped and a
                                // VIDEO_NETWORK_DISCONNECTED error reported.
                                if (currentPosition <= 0 && stockedCount >= 100) {
                                    // stuck before the first frame: give up and report an error
                                    setAutoplayBlocked(true);

                                    try {
                                        VPLog.w(TAG, "PlayerView is stocked while starting");
                                        mp.stop();
                                        stockedCount = -1;
                                        currentState = STATE_ERROR;
                                        Exception e = new Exception("VIDEO_NETWORK_DISCONNECTED");

                                        for (PlayerListener playerListener : playerListeners) {
                                            playerListener.onPlayError(PlayerView.this, e);
                                        }
                                    } catch (Exception e) {
                                        VPLog.w(TAG, "PlayerView reset error : " + e.getMessage());
                                        currentState = STATE_ERROR;
                                        for (PlayerListener playerListener : playerListeners) {
                                            playerListener.onPlayError(PlayerView.this, e);
                                        }
                                    }
                                }
                            }

                            // Cached values update only in a playback state, so a player that is
                            // preparing does not overwrite the saved position.
                            if (isInPlaybackState()) {
                                savedDuration = duration;
                                savedCurrentPosition = currentPosition;
                            }

                            // Sent on every tick whether or not the player is playing.
                            for (PlayerListener playerListener : playerListeners) {
                                playerListener.onPlayRate(PlayerView.this, currentPosition, duration);
                            }
                        }
                    }
                });
            }
        }, 0L, 100L, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdown() stops further periodic runs; a runnable already posted to the main looper still
     * runs, which is why it checks mp for null.
     */
    private void stopTimerUpdateJob() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Turns a view by rotatedAngle: with a real rotation on API 11 and later, otherwise through
     * its RotatableLayout parent. The view must already be added to a parent, since its layout
     * params are read.
     */
    private void rotateView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setRotation(rotatedAngle);
        } else {
            if (view.getParent() instanceof RotatableLayout) {
                RotatableLayout layout = (RotatableLayout) view.getParent();
                layout.setCustomRotation(rotatedAngle);
            }
        }

        // At 90 or 270 degrees the layout width and height are swapped; for example a MATCH_PARENT
        // by 4 px strip becomes 4 px by MATCH_PARENT.
        if (rotatedAngle == 90 || rotatedAngle == 270) {
            ViewGroup.LayoutParams p = view.getLayoutParams();

            int w = p.width;
            p.width = p.height;
            p.height = w;

            view.setLayoutParams(p);
            view.requestLayout();
        }
    }

    /**
     * Any rotation forces 0x10, the circular timer style; without rotation, bits 0xf0 of the
     * layout value decide.
     */
    private int getProgressLayout() {
        return rotatedAngle != 0 ? 0x10 : ElbeLor.getInstance().getVideoPlayerLayout() & 0xf0;
    }

    /**
     * Builds the time display once: separate elapsed and total texts with a progress strip for
     * most layouts, or a single circular countdown for layouts 0x10 and 0.
     */
    @SuppressWarnings({"deprecation", "RtlHardcoded"})
    private void drawTimer(FrameLayout elapseParent, FrameLayout totalParent, ViewGroup progressParent) {
        // Both fields stay null until the first build, so repeated initControls paths cannot add
        // the display twice.
        if (elapsedTimeView == null && timerView == null) {
            int unit = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextUnit).intValue();
            float size = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextSize).floatValue();

            int progressLayout = getProgressLayout();

            // Layouts other than 0x10 and 0 get the text-and-strip style.
            if (progressLayout != 0x10 && progressLayout != 0) {
                // elapsed time
                elapsedTimeView = new TextView(getContext());
                elapsedTimeView.setText("");
                elapsedTimeView.setTextColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.ElapsedTimeText));
                elapsedTimeView.setGravity(Gravity.CENTER);
                elapsedTimeView.setTextSize(unit, size);

                FrameLayout.LayoutParams elapsedLayout = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                int leftElapsedMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextLeftMargin).intValue();
                // Only layout 0x30 gives the elapsed text a 10 dp right padding.
                int rightElapsedMargin = (progressLayout == 0x30 ? DipUtils.convertDipToPixel(10) : DipUtils.convertDipToPixel(0));
                elapsedTimeView.setPadding(leftElapsedMargin, 0, rightElapsedMargin, 0);

                elapsedLayout.gravity = Gravity.CENTER;
                elapseParent.addView(elapsedTimeView, elapsedLayout);

                rotateView(elapsedTimeView);

                // total time
                totalTimeView = new TextView(getContext());
                totalTimeView.setText("");
                totalTimeView.setTextColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.TotalTimeText));
                totalTimeView.setGravity(Gravity.CENTER);
                totalTimeView.setTextSize(unit, size);

                FrameLayout.LayoutParams totalLayout = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                int rightTotalMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextRightMargin).intValue();
                totalTimeView.setPadding(0, 0, rightTotalMargin, 0);

                totalLayout.gravity = Gravity.CENTER;
                totalParent.addView(totalTimeView, totalLayout);

                rotateView(totalTimeView);

                // progress bar
                progressView = new View(getContext());

                int height = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.ProgressbarHeight).intValue();

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        height
                );

                // Layouts 0x20 and 0x30 put the strip inside its weighted slot of the bar; layout
                // 0x40 lays it across viewForControls at the edge chosen by rotation. Other values
                // attach it nowhere.
                switch (progressLayout) {
                    case 0x20:
                    case 0x30:
                        switch (rotatedAngle) {
                            case 90:
                                params.bottomMargin = DipUtils.convertDipToPixel(10);
                                params.gravity = Gravity.CENTER_HORIZONTAL;
                                break;
                            case 180:
                                params.leftMargin = DipUtils.convertDipToPixel(10);
                                params.gravity = Gravity.CENTER_VERTICAL;
                                break;
                            case 270:
                                params.topMargin = DipUtils.convertDipToPixel(10);
                                params.gravity = Gravity.CENTER_HORIZONTAL;
                                break;
                            default:
                                params.rightMargin = DipUtils.convertDipToPixel(10);
                                params.gravity = Gravity.CENTER_VERTICAL;
                                break;
                        }
                        progressParent.addView(progressView, params);
                        rotateView(progressView);
                        break;

                    // In layout 0x40 the strip is a direct child of viewForControls, so it lines
                    // the edge of the whole control area instead of sitting between the texts.
                    case 0x40:
                        switch (rotatedAngle) {
                            case 90:
                                params.gravity = Gravity.LEFT;
                                break;
                            case 180:
                                params.gravity = Gravity.TOP;
                                break;
                            case 270:
                                params.gravity = Gravity.RIGHT;
                                break;
                            default:
                                params.gravity = Gravity.BOTTOM;
                                break;
                        }
                        viewForControls.addView(progressView, params);
                        break;
                }

                // Draws an empty progress at once; sizes come from the strip's visible rect, which
                // is zero until layout.
                lastPlayedRate = 0.0f;
                setTimerDrawable();

            } else {
                // The countdown is a 28 dp circle with the remaining seconds in the middle.
                int timerSize = DipUtils.convertDipToPixel(28);

                timerView = new TextView(getContext());

                // The view has width 0 here, so the first ring is empty; later updateTimerView
                // calls redraw it at the laid-out size.
                lastPlayedRate = 0.0f;
                setTimerDrawable();

                timerView.setText("");
                timerView.setTextColor(0xffeeeeee);
                timerView.setGravity(Gravity.CENTER);
                timerView.setTextSize(unit, size);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(timerSize, timerSize);
                int leftMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextLeftMargin).intValue();
                int rightMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TimeTextRightMargin).intValue();
                // Margins follow the rotation so they end up on the visual left and right; at 90
                // degrees, for example, the left margin becomes the top margin.
                switch (rotatedAngle) {
                    case 90:
                        params.topMargin = leftMargin;
                        params.bottomMargin = rightMargin;
                        break;
                    case 180:
                        params.rightMargin = leftMargin;
                        params.leftMargin = rightMargin;
                        break;
                    case 270:
                        params.bottomMargin = leftMargin;
                        params.topMargin = rightMargin;
                        break;
                    default:
                        params.leftMargin = leftMargin;
                        params.rightMargin = rightMargin;
                        break;
                }

                params.gravity = Gravity.CENTER;

                elapseParent.addView(timerView, params);
                rotateView(timerView);
            }
        }
    }

    /**
     * Redraws the circular timer and the progress strip from lastPlayedRate and lastBufferedRate
     * as layered shape drawables set as backgrounds.
     */
    @SuppressWarnings("deprecation")
    private void setTimerDrawable() {
        // Snapping at 0.99 closes the ring near the end; for example 0.995 becomes 1.0.
        if (lastPlayedRate >= 0.99f) {
            lastPlayedRate = 1.0f;
        }

        if (timerView != null) {
            // The ring is drawn at the view's current width, so before layout the size is 0 and
            // nothing shows.
            int size = timerView.getWidth();
            int twoDip = DipUtils.convertDipToPixel(2);
            ShapeDrawable background = new ShapeDrawable(new OvalShape());
            background.setIntrinsicHeight(size);
            background.setIntrinsicWidth(size);
            background.setBounds(new Rect(0, 0, size, size));
            background.getPaint().setStyle(Paint.Style.FILL);
            background.getPaint().setColor(0x80000000);

            Path path = new Path();
            // The arc starts at -90 degrees, the top, and sweeps clockwise; for example a rate of
            // 0.25 gives a 90 degree quarter ring ending at the right, inset 2 dp from the edge.
            float angle = 360 * lastPlayedRate;
            path.arcTo(new RectF(twoDip, twoDip, size - twoDip, size - twoDip), -90, 0 + angle);
            ShapeDrawable str = new ShapeDrawable(new PathShape(path, size, size));
            str.getPaint().setStyle(Paint.Style.STROKE);
            str.getPaint().setStrokeWidth(twoDip);
            str.getPaint().setColor(0xffeeeeee);
            str.setIntrinsicWidth(size);
            str.setIntrinsicHeight(size);
            str.setBounds(0, 0, size, size);
            Drawable[] composite = {background, str};
            LayerDrawable layerDrawable = new LayerDrawable(composite);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                timerView.setBackground(layerDrawable);
            } else {
                timerView.setBackgroundDrawable(layerDrawable);
            }
        }

        if (progressView != null) {
            // The visible rect supplies the strip's current pixel size; it is empty before layout.
            Rect progressRect = new Rect();
            progressView.getLocalVisibleRect(progressRect);

            ShapeDrawable background = new ShapeDrawable(new RectShape());
            background.setIntrinsicWidth(progressRect.width());
            background.setIntrinsicHeight(progressRect.height());
            background.setBounds(0, 0, progressRect.width(), progressRect.height());
            background.getPaint().setStyle(Paint.Style.FILL);
            background.getPaint().setColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.ProgressbarBackground));

            Path path = new Path();
            // Each bar is a line along the middle, stroked as thick as the strip, so it fills the
            // full height. Example: width 600 with buffered 0.45 and played 0.2 gives 270 px and
            // 120 px.
            path.moveTo(0, progressRect.height() / 2);
            path.lineTo(progressRect.width() * lastBufferedRate, progressRect.height() / 2);
            ShapeDrawable buffered = new ShapeDrawable(new PathShape(path, progressRect.width(), progressRect.height()));
            buffered.getPaint().setStrokeWidth(progressRect.height());
            buffered.getPaint().setStyle(Paint.Style.STROKE);
            buffered.getPaint().setColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.ProgressbarBuffered));

            Path path1 = new Path();
            path1.moveTo(0, progressRect.height() / 2);
            path1.lineTo(progressRect.width() * lastPlayedRate, progressRect.height() / 2);
            ShapeDrawable str = new ShapeDrawable(new PathShape(path1, progressRect.width(), progressRect.height()));
            str.getPaint().setStrokeWidth(progressRect.height());
            str.getPaint().setStyle(Paint.Style.STROKE);
            str.getPaint().setColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.Progressbar));

            // Layer order is background, then buffered, then played, so the played bar covers the
            // buffered one.
            Drawable[] composite = {background, buffered, str};
            LayerDrawable layerDrawable = new LayerDrawable(composite);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                progressView.setBackground(layerDrawable);
            } else {
                progressView.setBackgroundDrawable(layerDrawable);
            }
        }
    }

    /**
     * Updates whichever time display exists from a position and duration in milliseconds; values
     * are not validated, and a failure blanks the texts.
     */
    public void updateTimerView(int currentPosition, int duration) {
        if (elapsedTimeView != null) {
            try {
                String oldValue = elapsedTimeView.getText().toString();

                // Example: 75400 ms becomes 75 seconds and displays as 01:15.
                int elapsed = currentPosition / 1000;
                String newValue = String.format(Locale.getDefault(), "%02d:%02d", elapsed / 60, elapsed % 60);

                // A duration of 0 or less gives a rate of 0 instead of dividing by zero; 75400 of
                // 180000 gives about 0.419.
                lastPlayedRate = (duration <= 0 ? 0.0f : (float)currentPosition / duration);
                setTimerDrawable();

                // Text is set only when it changes, so a tick every 100 ms does not relayout on
                // each one.
                if (StringUtils.isDifferent(oldValue, newValue)) {
                    elapsedTimeView.setText(newValue);
                }

                int layout = getProgressLayout();
                // Duration is rounded up to whole seconds and the remainder is clamped at 0.
                // Example: 180000 ms is 180 s, and at 75 s elapsed 105 s remain.
                int total = (int) Math.ceil(duration / 1000.0f);
                int left = total - elapsed < 0 ? 0 : total - elapsed;
                String oldTotalValue = totalTimeView.getText().toString();
                String newTotalValue;
                // 0x20 and 0x40 show the total as " / 03:00"; 0x30 shows the remaining time as
                // 01:45 in the example; other layouts show nothing.
                switch (layout) {
                    case 0x20:
                    case 0x40:
                        newTotalValue = String.format(Locale.getDefault(), " / %02d:%02d", total / 60, total % 60);
                        break;

                    case 0x30:
                        newTotalValue = String.format(Locale.getDefault(), "%02d:%02d", left / 60, left % 60);
                        break;

                    default:
                        newTotalValue = "";
                        break;
                }

                if (StringUtils.isDifferent(oldTotalValue, newTotalValue)) {
                    totalTimeView.setText(newTotalValue);
                }

            } catch (Exception e) {
                // Any exception while formatting blanks both texts instead of leaving stale
                // values.
                if (elapsedTimeView != null) {
                    elapsedTimeView.setText("");
                }
                if (totalTimeView != null) {
                    totalTimeView.setText("");
                }
            }
        }


        if (timerView != null) {
            // Remaining time is rounded up; example: (180000 - 75400) / 1000 = 104.6 becomes 105.
            double ceil = Math.ceil((duration - currentPosition) / 1000.0f);
            try {
                int left = (int) ceil;
                String oldValue = timerView.getText().toString();
                String newValue = String.valueOf(left);

                // The played fraction is 1 minus the remaining share; with the numbers above, 1 -
                // 104600/180000 is about 0.419.
                lastPlayedRate = (duration <= 0 ? 0.0f : 1.0f - (float)(duration - currentPosition) / (float)duration);
                setTimerDrawable();

                if (StringUtils.isDifferent(oldValue, newValue)) {
                    timerView.setText(newValue);
                }
            } catch (Exception e) {
                if (timerView != null) {
                    timerView.setText("");
                }
            }
        }
    }

    /**
     * Builds the centered play/pause button once. It starts GONE and appears with the other
     * controls through transitControls.
     */
    private void drawPlayButton() {
        if (playButton == null) {
            Drawable playDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Play);
            Drawable pauseDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Pause);
            // Selected shows the pause icon and anything else the play icon; updateButtonState
            // selects it while playing.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, pauseDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, playDrawable);
            playButton = new ImageButton(getContext());
            playButton.setBackgroundColor(Color.TRANSPARENT);
            // Hidden until transitControls shows it, so it does not flash before the controls
            // appear.
            playButton.setVisibility(View.GONE);
            RotatableLayout layout = new RotatableLayout(getContext());
            layout.addView(playButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            playButton.setImageDrawable(stateListDrawable);
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during a control fade are ignored; otherwise the auto-hide timer is
                    // restarted first.
                    if (canToggle) {
                        scheduleHidingControlsTask();

                        // Pausing by tap blocks autoplay, so screen-on and surface recreation do
                        // not resume a video the user paused.
                        if (isPlaying()) {
                            setAutoplayBlocked(true);
                            pause();
                        } else if (isInPlaybackState()) {
                            resume();
                        } else {
                            // Not playable: the button hides, the spinner cover appears and a new
                            // player is prepared.
                            playButton.setVisibility(View.GONE);
                            showViewOnReadyToStart(true);

                            if (isInCompletedState()) {
                                restart();
                            } else {
                                setAutoplayBlocked(false);
                                startVideo();
                            }
                        }
                    }
                }
            });
            rotateView(playButton);

            FrameLayout.LayoutParams params;
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            // Added to surfaceBase, not to the control bar, so it stays centered over the video.
            surfaceBase.addView(layout, params);
        }
    }

    /**
     * Builds the title bar once, only at rotation 0: title text that fills the free width plus a
     * go or download button, both raising onPlayClickThrough.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("RtlHardcoded")
    private void drawTitleView() {
        // With any rotation no title bar is built, and viewForTitle stays null.
        if (viewForTitle == null && rotatedAngle == 0) {
            PlayerControlLayout titleView = new PlayerControlLayout(getContext());
            titleView.setOrientation(LinearLayout.HORIZONTAL);
            titleView.setBackgroundColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.VendorTitleBackground));
            titleView.setVisibility(View.INVISIBLE);

            TextView titleText = new TextView(getContext());
            // The id lets setTitle find this TextView later to change its text.
            titleText.setId(TITLE_TEXT_ID);
            titleText.setBackgroundColor(Color.TRANSPARENT);
            titleText.setTextColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.VendorTitle));

            int unit = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextUnit).intValue();
            float size = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextSize).floatValue();
            titleText.setTextSize(unit, size);
            titleText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (PlayerListener playerListener : playerListeners) {
                        playerListener.onPlayClickThrough(PlayerView.this);
                    }
                }
            });
            titleText.setText(videoTitle);

            // The low 4 bits of the layout value align the title: 3 centers it, 2 puts it right,
            // anything else left.
            switch (ElbeLor.getInstance().getVideoPlayerLayout() & 0xf) {
                case 3:
                    titleText.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;

                case 2:
                    titleText.setGravity(Gravity.RIGHT);
                    break;

                default:
                    titleText.setGravity(Gravity.LEFT);
                    break;
            }

            LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Weight 1 lets the text take the width left over after the go button.
            textLayout.weight = 1;
            textLayout.gravity = Gravity.CENTER;

            textLayout.leftMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextLeftMargin).intValue();
            textLayout.rightMargin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.TitleTextRightMargin).intValue();

            titleView.addView(titleText, textLayout);

            final ImageButton goButton = new ImageButton(getContext());
            goButton.setBackgroundColor(Color.TRANSPARENT);

            if (showDownloadIcon) {
                goButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Download));
            } else {
                goButton.setImageDrawable(ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Go));
            }

            goButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (PlayerListener playerListener : playerListeners) {
                        playerListener.onPlayClickThrough(PlayerView.this);
                    }
                }
            });

            int padding = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.LaunchButtonMargin).intValue();
            goButton.setPadding(0, padding, padding, padding);

            LinearLayout.LayoutParams goLayout  = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            goLayout.gravity = Gravity.CENTER;
            titleView.addView(goButton, goLayout);

            Drawable close = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Close);
            int rightMargin;
            // With a close button shown, the bar leaves room on the right: 20 dp plus the close
            // drawable's bounds width.
            if (showCloseButton) {
                rightMargin = DipUtils.convertDipToPixel(20) + close.getBounds().width();
            } else {
                rightMargin = 0;
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 0;
            params.rightMargin = rightMargin;
            params.leftMargin = 0;
            params.topMargin = 0;

            viewForTitle = titleView;
            // Reports the bar's bottom edge after each layout so listeners can place views below
            // it.
            titleView.layoutListener = new PlayerControlLayout.LayoutListener() {
                @Override
                public void onControlLayout(boolean changed, int l, int t, int r, int b) {
                    if (rotatedAngle == 0) {
                        for (PlayerListener playerListener : playerListeners) {
                            playerListener.onTitleAdjusted(PlayerView.this, surfaceBase.getTop() + b - t);
                        }
                    }
                }
            };

            // The bar sits in a wrapper; setViewForTitleVisible toggles the wrapper while
            // transitControls toggles the bar itself.
            FrameLayout titleBase = new FrameLayout(getContext());
            titleBase.addView(titleView, params);

            FrameLayout.LayoutParams paramsBase = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            paramsBase.gravity = Gravity.TOP;

            // Added after viewForControls, so it draws above the controls in surfaceBase.
            surfaceBase.addView(titleBase, paramsBase);
        }
    }

    /**
     * Builds the close button once in the corner chosen by rotation; it only acts while expanded,
     * by asking listeners to toggle the expansion.
     */
    @SuppressLint("RtlHardcoded")
    private void drawCloseButton() {
        if (closeButton == null) {
            Drawable composite = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Close);
            closeButton = new ImageButton(getContext());
            closeButton.setBackgroundColor(Color.TRANSPARENT);

            FrameLayout.LayoutParams params;

            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);

            // The corner follows the rotation; see getCloseButtonLayoutGravity.
            params.gravity = getCloseButtonLayoutGravity();

            RotatableLayout layout = new RotatableLayout(getContext());
            layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int padding = DipUtils.convertDipToPixel(10);
            closeButton.setPadding(padding, padding, padding, padding);
            closeButton.setImageDrawable(composite);
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside expanded mode, or during a fade, a tap does nothing.
                    if (canToggle) {
                        if (isExpanding) {
                            for (PlayerListener playerListener : playerListeners) {
                                playerListener.onPlayToggleExpand(PlayerView.this);
                            }
                        }
                    }
                }
            });
            rotateView(closeButton);

            // Must be called after viewForControls exists, since the button lives inside it.
            viewForControls.addView(layout, params);
        }
    }

    /**
     * Builds the mute toggle once into the given bar slot. Its icon follows the selected state
     * that updateButtonState sets from isMuted.
     */
    @SuppressLint("RtlHardcoded")
    private void drawMuteButton(FrameLayout parentView) {
        if (muteButton == null) {
            Drawable muteOff = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Unmute);
            Drawable muteOn = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Mute);
            // Selected shows the Mute drawable and anything else the Unmute drawable.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, muteOn);
            stateListDrawable.addState(StateSet.WILD_CARD, muteOff);

            muteButton = new ImageButton(getContext());
            muteButton.setBackgroundColor(Color.TRANSPARENT);

            int margin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.MuteButtonMargin).intValue();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            // Layouts other than 0x10 and 0 drop the left padding, since the button sits next to
            // other bar items there.
            int layout = getProgressLayout();
            if (layout != 0x10 && layout != 0) {
                muteButton.setPadding(0, margin, margin, margin);
            } else {
                muteButton.setPadding(margin, margin, margin, margin);
            }

            muteButton.setImageDrawable(stateListDrawable);
            // A tap flips the mute flag, which also requests or abandons audio focus, and
            // refreshes the button icons.
            muteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canToggle) {
                        scheduleHidingControlsTask();
                        setMuted(!isMuted());
                        updateButtonState();
                    }
                }
            });

            parentView.addView(muteButton, params);
            rotateView(muteButton);
        }
    }

    /**
     * Builds the expand toggle once into the given bar slot; taps ask listeners to toggle the
     * expansion.
     */
    @SuppressLint("RtlHardcoded")
    private void drawExpandButton(FrameLayout parentView) {
        if (expandButton == null) {
            Drawable expandDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Expand);
            Drawable collapseDrawable = ElbeLor.getInstance().getVideoPlayerDrawable(VideoPlayerDrawable.Collapse);
            // Selected, set from isExpanding by updateButtonState, shows the Collapse drawable;
            // otherwise Expand.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, collapseDrawable);
            stateListDrawable.addState(StateSet.WILD_CARD, expandDrawable);

            expandButton = new ImageButton(getContext());
            expandButton.setBackgroundColor(Color.TRANSPARENT);
            expandButton.setImageDrawable(stateListDrawable);
            expandButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canToggle) {
                        scheduleHidingControlsTask();
                        for (PlayerListener playerListener : playerListeners) {
                            playerListener.onPlayToggleExpand(PlayerView.this);
                        }
                    }
                }
            });

            int margin = ElbeLor.getInstance().getVideoPlayerDimension(VideoPlayerDimension.ExpandButtonMargin).intValue();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;

            // The left padding is a fixed 1 px; the other sides use the configured margin.
            expandButton.setPadding(1, margin, margin, margin);
            parentView.addView(expandButton, params);
            rotateView(expandButton);
        }
    }

    /**
     * Builds the overlay controls once: a full-size click layer holding a six-slot bar whose
     * placement and slot order follow rotatedAngle, then the close, expand, mute, title, timer and
     * play views.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("RtlHardcoded")
    public void initControls() {
        // A second call does nothing, because every helper keys on viewForControls being null.
        if (viewForControls == null) {
            viewForControls = new FrameLayout(getContext());
            viewForControls.setBackgroundColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.FullControlBackground));
            viewForControls.setOnClickListener(this);
            // Starts invisible; tryToggleControls and transitControls reveal it.
            viewForControls.setVisibility(INVISIBLE);

            boolean reverse;
            PlayerControlLayout bottomLayout = new PlayerControlLayout(getContext());
            bottomLayout.setBackgroundColor(ElbeLor.getInstance().getVideoPlayerColor(VideoPlayerColor.BottomControlBackground));
            // Reports the bar's bottom edge after each layout, only at rotation 0.
            bottomLayout.layoutListener = new PlayerControlLayout.LayoutListener() {
                @Override
                public void onControlLayout(boolean changed, int l, int t, int r, int b) {
                    if (rotatedAngle == 0) {
                        for (PlayerListener playerListener : playerListeners) {
                            playerListener.onControlAdjusted(PlayerView.this, surfaceBase.getTop() + b - t);
                        }
                    }
                }
            };

            // The bar sits at the bottom for 0, on the left for 90, at the top for 180 and on the
            // right for 270. At 180 and 270 the slot order is mirrored so items keep their visual
            // order.
            switch (rotatedAngle) {
                case 270:
                    reverse = true;
                    bottomLayout.setOrientation(LinearLayout.VERTICAL);
                    viewForControls.addView(bottomLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
                    break;

                case 180:
                    reverse = true;
                    bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                    viewForControls.addView(bottomLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
                    break;

                case 90:
                    reverse = false;
                    bottomLayout.setOrientation(LinearLayout.VERTICAL);
                    viewForControls.addView(bottomLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
                    break;

                default:
                    reverse = false;
                    bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
                    viewForControls.addView(bottomLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    break;
            }

            FrameLayout.LayoutParams controlsLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            surfaceBase.addView(viewForControls, controlsLayout);

            if (showCloseButton) {
                drawCloseButton();
            }

            // Six slots in bar order. Unmirrored: 1 elapsed or countdown, 2 total, 3 progress, 4
            // remaining time in layout 0x30, 5 mute, 6 expand; mirrored runs 6 down to 1.
            FrameLayout bottom1 = new RotatableLayout(getContext());
            LinearLayout.LayoutParams layout1;
            layout1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout1.gravity = Gravity.CENTER;
            bottomLayout.addView(bottom1, layout1);

            FrameLayout bottom2 = new RotatableLayout(getContext());
            LinearLayout.LayoutParams layout2;
            layout2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout2.gravity = Gravity.CENTER;
            bottomLayout.addView(bottom2, layout2);

            FrameLayout bottom3 = new RotatableLayout(getContext());
            LinearLayout.LayoutParams layout3;
            layout3 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout3.gravity = Gravity.CENTER;
            bottomLayout.addView(bottom3, layout3);

            FrameLayout bottom4 = new RotatableLayout(getContext());
            LinearLayout.LayoutParams layout4;
            layout4 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout4.gravity = Gravity.CENTER;
            bottomLayout.addView(bottom4, layout4);

            FrameLayout bottom5 = new RotatableLayout(getContext());
            LinearLayout.LayoutParams layout5;
            layout5 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout5.gravity = Gravity.CENTER;
            bottomLayout.addView(bottom5, layout5);

            FrameLayout bottom6 = new RotatableLayout(getContext());
            LinearLayout.LayoutParams layout6;
            layout6 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout6.gravity = Gravity.CENTER;
            bottomLayout.addView(bottom6, layout6);

            // The expand button exists only if setShowExpandButton(true) was called before this.
            if (showExpandButton) {
                drawExpandButton(reverse ? bottom1 : bottom6);
            }

            drawMuteButton(reverse ? bottom2 : bottom5);

            if (StringUtils.isNotEmpty(videoTitle)) {
                drawTitleView();
            }

            // The progress slot gets weight 1, so it takes the space left along the bar; in the
            // vertical bars that space is height.
            FrameLayout progressLayout = (reverse ? bottom4 : bottom3);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressLayout.getLayoutParams();
            params.weight = 1;
            progressLayout.setLayoutParams(params);

            // Only layout 0x30 puts the second text in the slot after the progress strip; the
            // other cases use the slot before it.
            switch (getProgressLayout()) {
                case 0x20:
                    drawTimer(reverse ? bottom6 : bottom1, reverse ? bottom5 : bottom2, progressLayout);
                    break;

                case 0x30:
                    drawTimer(reverse ? bottom6 : bottom1, reverse ? bottom3 : bottom4, progressLayout);
                    break;

                case 0x40:
                    drawTimer(reverse ? bottom6 : bottom1, reverse ? bottom5 : bottom2, progressLayout);
                    break;

                default:
                    drawTimer(reverse ? bottom6 : bottom1, reverse ? bottom5 : bottom2, progressLayout);
                    break;
            }

            // Drawn last, so the play button sits above the controls and title in surfaceBase.
            drawPlayButton();
        }
    }

    /**
     * Hides shown controls; shows hidden ones only while playing, paused or before the first
     * start, so taps on an idle or completed view do not bring them up.
     */
    private void tryToggleControls(boolean setAnimation) {
        if (!areControlsDisplayed) {
            if (isPlaying() || isInPausedState() || isInitialStart) {
                transitControls(true, setAnimation);
            }
        } else {
            transitControls(false, setAnimation);
        }
    }

    /**
     * Fades the controls, play button and title in or out. canToggle blocks overlapping
     * transitions until a posted runnable re-enables them.
     */
    private void transitControls(boolean showControls, boolean setAnimation) {
        if (canToggle) {
            // An Activity that is finishing gets no transition at all, and canToggle is left
            // unchanged.
            if (getContext() instanceof Activity && getParent() != null) {
                Activity activity = (Activity) getContext();
                if (SdkUtils.isActivityFinishing(activity)) {
                    return;
                }
            }

            areControlsDisplayed = showControls;

            // Cancels a pending end-of-fade runnable from an earlier transition.
            if (animatingControlsHandler != null) {
                animatingControlsHandler.removeCallbacksAndMessages(null);
                animatingControlsHandler = null;
            }

            float fromAlpha;
            float toAlpha;
            if (showControls) {
                fromAlpha = 0.0f;
                toAlpha = 1.0f;
            } else {
                fromAlpha = 1.0f;
                toAlpha = 0.0f;
            }

            // 700 ms with animation, 0 without; the runnables below still post with that delay, so
            // canToggle returns on a later looper pass even at 0.
            int duration = (setAnimation ? 700 : 0);

            // Alpha animation needs API 11 or later; on older versions the views switch at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && setAnimation) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
                alphaAnimation.setDuration(duration);
                // Fill-after only when hiding, so the views stay transparent until the posted
                // runnable makes them GONE and clears the animation.
                alphaAnimation.setFillAfter(!showControls);

                if (viewForControls != null) {
                    viewForControls.startAnimation(alphaAnimation);
                }

                if (playButton != null) {
                    playButton.startAnimation(alphaAnimation);
                }

                if (viewForTitle != null) {
                    viewForTitle.startAnimation(alphaAnimation);
                }
            }

            // Showing makes the views visible at once, so the fade-in plays over visible views.
            if (showControls) {
                if (viewForControls != null) {
                    viewForControls.setVisibility(View.VISIBLE);
                }

                if (playButton != null) {
                    playButton.setVisibility(View.VISIBLE);
                }

                if (viewForTitle != null) {
                    viewForTitle.setVisibility(View.VISIBLE);
                }

                // Re-enables toggling after the fade-in.
                animatingControlsHandler = new Handler();
                animatingControlsHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        canToggle = true;
                    }
                }, duration);

            } else {
                // Animated hide: the views fade out first and become GONE 700 ms later, together
                // with clearing the animation and re-enabling toggling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && setAnimation) {
                    animatingControlsHandler = new Handler();
                    animatingControlsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (viewForControls != null) {
                                viewForControls.setVisibility(View.GONE);
                                viewForControls.clearAnimation();
                            }

                            if (playButton != null) {
                                playButton.setVisibility(View.GONE);
                                playButton.clearAnimation();
                            }

                            if (viewForTitle != null) {
                                viewForTitle.setVisibility(View.GONE);
                                viewForTitle.clearAnimation();
                            }

                            canToggle = true;
                        }
                    }, duration);

                } else {
                    // Immediate hide: views become GONE now, and toggling returns on the next
                    // looper pass.
                    if (viewForControls != null) {
                        viewForControls.setVisibility(View.GONE);
                    }

                    if (playButton != null) {
                        playButton.setVisibility(View.GONE);
                    }

                    if (viewForTitle != null) {
                        viewForTitle.setVisibility(View.GONE);
                    }

                    // Handler() binds to the calling thread's looper, which is the UI thread in
                    // the callers shown.
                    animatingControlsHandler = new Handler();
                    animatingControlsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            canToggle = true;
                        }
                    }, duration);
                }
            }

            // Set after the runnables are posted; they only run later on the looper, so they
            // reliably set it back to true.
            canToggle = false;
            // Restarts the 3 s auto-hide; it only schedules while the controls are shown and the
            // video plays.
            scheduleHidingControlsTask();
        }
    }

    /**
     * Syncs the selected state of the play, mute and expand buttons with the player, which swaps
     * their icons through the state lists.
     */
    public void updateButtonState() {
        if (playButton != null) {
            playButton.setSelected(isPlaying());
        }

        if (muteButton != null) {
            muteButton.setSelected(isMuted());
        }

        if (expandButton != null) {
            expandButton.setSelected(isExpanding);
        }
    }

    /**
     * Toggles the wrapper around the title bar, independently of transitControls; INVISIBLE keeps
     * its space in the layout.
     */
    public void setViewForTitleVisible(boolean bShow) {
        if (viewForTitle != null) {
            ViewGroup parent = (ViewGroup) viewForTitle.getParent();
            parent.setVisibility(bShow ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Cancels any pending auto-hide and, while controls are shown and the video plays, schedules a
     * new one 3 s later. Example: a tap at 0 s fades the controls in over 0.7 s, and they start
     * fading out at 3 s.
     */
    private void scheduleHidingControlsTask() {
        if (hidingControlsHandler != null) {
            hidingControlsHandler.removeCallbacksAndMessages(null);
            hidingControlsHandler = null;
        }

        // Paused or stopped videos keep their controls until tapped.
        if (areControlsDisplayed && isPlaying()) {
            hidingControlsHandler = new Handler(Looper.getMainLooper());
            hidingControlsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A view detached from its window is not animated; the handler is cleared and
                    // toggling re-enabled instead.
                    if (getWindowToken() != null) {
                        transitControls(false, true);
                    } else {
                        if (hidingControlsHandler != null) {
                            hidingControlsHandler.removeCallbacksAndMessages(null);
                            hidingControlsHandler = null;
                        }

                        canToggle = true;
                    }
                }
            }, 3000);
        }
    }

    /**
     * Returns the close button corner: top-right at 0 degrees, bottom-right at 90, bottom-left at
     * 180 and top-left at 270, which keeps the button at the same visual corner under rotation.
     */
    @SuppressLint("RtlHardcoded")
    private int getCloseButtonLayoutGravity() {
        int gravity;

        switch (rotatedAngle) {
            case 90:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;

            case 180:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;

            case 270:
                gravity = Gravity.TOP | Gravity.LEFT;
                break;

            default:
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
        }

        return gravity;
    }

    /**
     * LinearLayout that hands each completed layout pass to an optional listener; the control bar
     * and title bar use it to report their bottom edge.
     */
    private static final class PlayerControlLayout extends LinearLayout {

        LayoutListener layoutListener;

        public PlayerControlLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are laid out first, so the bounds passed to the listener are final for this
            // pass.
            super.onLayout(changed, l, t, r, b);

            if (layoutListener != null) {
                layoutListener.onControlLayout(changed, l, t, r, b);
            }
        }

        interface LayoutListener {
            void onControlLayout(boolean changed, int l, int t, int r, int b);
        }

    }
}
