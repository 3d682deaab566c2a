package com.elbelor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;

import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.offerwall.GetPointListener;
import com.elbelor.sdk.offerwall.OnOfferwallClosedListener;
import com.elbelor.sdk.offerwall.UsePointListener;
import com.elbelor.sdk.offerwall.VPOfferwallWrapper;
import com.elbelor.sdk.push.PushHelper;
import com.elbelor.sdk.push.PushManager;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * ElbeLor SDK 의 입구 클래스입니다. 싱글턴 객체를 내부에서 관리하며, 어플리케이션에서 사용하기 위한 인터페이스를 제공합니다.
 *
 */
public final class ElbeLor {

    /**
     * Local constants
     */

    private static final String TAG = "ElbeLor";


    /**
     * Public constants
     */

    /**
     * @exclude
     */
    public static final String SDK_CORE_TYPE     = "Android";
    /**
     * @exclude
     */
    public static final String SDK_CORE_VERSION  = "1.2.4";
    /**
     * @exclude
     */
    public static final String VP_ENDING_INTERSTITIAL = "vp_ending_interstitial";

    public static String SDK_TYPE = SDK_CORE_TYPE;
    public static String SDK_VERSION = SDK_CORE_VERSION;
    public static String KEY_USER_INFO_USER_ID = "userId";
    public static String KEY_USER_INFO_SERVER_ID = "serverId";
    public static String KEY_USER_INFO_FRIENDS = "friends";
    public static String KEY_USER_INFO_LEVEL = "level";
    public static String KEY_USER_INFO_GENDER = "gender";
    public static String KEY_USER_INFO_BIRTHDAY = "birth";
    public static String KEY_USER_INFO_ACCOUNT_TYPE = "accountType";

    private static ElbeLor gInstance = new ElbeLor();

    private BeforeOnReadyHandler beforeOnReadyHandler;
    private EndingInterstitialHandler endingInterstitialHandler;
    private CustomActionHandler customActionHandler;

    private int                                             sessionCount = 0;

    private ElbeLorListener                             listener;
    private WeakReference<ElbeLorListener>              listenerRef;
    private VideoAdListener videoAdListener;
    private WeakReference<VideoAdListener> videoAdListenerRef;
    private VideoActivityOpeningHandler videoOpeningHandler;
    private WeakReference<VideoActivityOpeningHandler> videoOpeningHandlerRef;

    private VideoActivityClosingHandler videoClosingHandler;
    private WeakReference<VideoActivityClosingHandler> videoClosingHandlerRef;

    private Map<VideoPlayerDrawable, Drawable> videoDrawableMap = new HashMap<>();
    private Map<VideoPlayerColor, Integer> videoColorMap = new HashMap<>();
    private Map<VideoPlayerDimension, Number> videoDimensionMap = new HashMap<>();
    private int videoLayout = 4369;

    private ElbeLorCore core = new ElbeLorCore();

    private VPOfferwallWrapper offerwallWrapper;

    private ElbeLor() {
    }

    protected ElbeLorCore getCore() {
        if (core == null) {
            synchronized (this) {
                core = new ElbeLorCore();
            }
        }

        return core;
    }


    //----------------------------------------------------------------
    // Public API of ElbeLor
    //----------------------------------------------------------------
    /**
     * 현재 프로젝트가 테스트 모드인지 알려줍니다.
     *
     * @return 테스트 모드일 경우 true, 아닐 경우 false
     */
    public static boolean isTest() {
        return ElbeLorCore.isTest();
    }

    /**
     * 현재 프로젝트를 테스트 모드로 사용하게 합니다. <br />
     * 테스트 모드일 경우 데이터가 수집되지 않습니다. <br />
     * <br />
     * 테스트가 끝나면 반드시 이 메소드를 제거해야 합니다!
     *
     * @param isTest 설정할 테스트 모드
     */
    @Deprecated
    public static void setTest(boolean isTest) {
        // The core flag is set before the warning banner is logged. The banner appears only when
        // turning test mode on.
        ElbeLorCore.setTest(isTest);

        if (isTest) {
        Log.e("Elbelor", "#############################################################");
        Log.e("Elbelor", " 현재 밸류포션을 테스트 모드로 사용하고 계십니다.");
        Log.e("Elbelor", " 이 빌드에서는 데이터가 집계되지 않습니다.");
        Log.e("Elbelor", " 배포시에는 꼭 ElbeLor.setTest(true); 를 제거해주세요!");
        Log.e("Elbelor", "#############################################################");
        Log.e("Elbelor", "#");
        Log.e("Elbelor", "#############################################################");
        Log.e("Elbelor", " You're using Elbelor as TEST mode.");
        Log.e("Elbelor", " For now, your data will not be collected.");
        Log.e("Elbelor", " Before deploy, you must remove `ElbeLor.setTest(true);`");
        Log.e("Elbelor", "#############################################################");
        }
    }

    /**
     * 푸시 기능 사용 여부를 설정합니다.
     *
     * @param context 현재 Context
     * @param enabled 설정할 푸시 기능 사용 여부
     */
    public static void setPushEnable(Context context, boolean enabled) {
        try {
            ElbeLorCore.setPushEnable(context, enabled);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 푸시 기능 사용 여부를 반환합니다.
     *
     * @param context 현재 Context
     * @return 설정된 푸시 기능 사용 여부, 에러 발생 시 true
     */
    public static boolean isPushEnabled(Context context) {
        // If the lookup throws, this reports true.
        boolean isPushEnabled = true; // default value
        try {
            isPushEnabled = ElbeLorCore.isPushEnabled(context);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
        return isPushEnabled;
    }

    /**
     * 유저 정보를 설정합니다.
     *
     * DO NOT USE THIS METHOD!
     *
     * @param userInfo 설정할 유저 정보
     * @deprecated
     */
    @Deprecated
    public static void setUserInfo(HashMap<String, String> userInfo) {
        try {
            VPLog.cp(TAG, "setUserInfo(HashMap<String, String>)");

            ElbeLorCore.setUserInfo(userInfo);
            getInstance().getCore().trackPing("setUserInfo with a map");

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저 레벨을 설정합니다.
     *
     * @param userLevel 설정할 유저 레벨
     */
    public static void setUserLevel(final double userLevel) {
        try {
            VPLog.cp(TAG, "setUserLevel(" + userLevel + ")");
            // String.valueOf(double) always gives a decimal form, so level 3 is stored as "3.0".
            // The same applies to friends.
            setUserInfo(KEY_USER_INFO_LEVEL, String.valueOf(userLevel));

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저의 친구 수를 설정합니다.
     *
     * @param userFriends 설정할 유저의 친구 수
     */
    public static void setUserFriends(final double userFriends) {
        try {
            VPLog.cp(TAG, "setUserFriends(" + userFriends + ")");
            setUserInfo(KEY_USER_INFO_FRIENDS, String.valueOf(userFriends));

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }


    /**
     * 유저의 아이디를 설정합니다.
     *
     * @param userId 설정할 유저 아이디
     */
    public static void setUserId(String userId) {
        try {
            VPLog.cp(TAG, "setUserId(" + userId + ")");
            // A null id only logs a warning and leaves the stored id unchanged. An empty string is
            // passed through and stored.
            if (userId == null) {
                VPLog.w(TAG, "setUserId(String). First arg is null. It needs an ID of a gamer.");

            } else {
                setUserInfo(KEY_USER_INFO_USER_ID, userId);
            }

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 서버의 아이디를 설정합니다.
     *
     * @param serverId 설정할 서버 아이디
     */
    public static void setUserServerId(final String serverId) {
        try {
            VPLog.cp(TAG, "setUserServerId(" + serverId + ")");
            if (serverId == null) {
                VPLog.w(TAG, "setUserServerId(String). First arg is null. It needs an ID of a game server.");

            } else {
                setUserInfo(KEY_USER_INFO_SERVER_ID, serverId);
            }

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저의 성별을 설정합니다.
     *
     * @params userGender 속성 값 (M, F 중 하나)
     */
    @SuppressLint("DefaultLocale")
    public static void setUserGender(String userGender) {
        try {
            VPLog.cp(TAG, "setUserGender(" + userGender + ")");
            if (userGender == null) {
                VPLog.w(TAG, "setUserGender(String). First arg is null. It needs \"M\" or \"F\".");
            } else {
                // Upper-casing uses the default locale. Input "m" is stored as "M". Anything other
                // than M or F after upper-casing is dropped with a warning.
                userGender = userGender.toUpperCase();
                if (!(userGender.equals("M") || userGender.equals("F"))) {
                    VPLog.w(TAG, "setUserGender(String). First arg is not valid. It needs \"M\" or \"F\".");
                    return;
                }
                setUserInfo(KEY_USER_INFO_GENDER, userGender);
            }

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저의 생년월일을 설정합니다. YYYYMMDD 의 String 형태이어야 합니다.
     *
     * @param userBirth 설정할 생년월일
     */
    public static void setUserBirth(String userBirth) {
        try {
            VPLog.cp(TAG, "setUserBirth(" + userBirth + ")");
            if (userBirth == null) {
                VPLog.w(TAG, "setUserBirth(String). First arg is null. It needs \"YYYYMMDD\" formatted string.");

            } else {
                setUserInfo(KEY_USER_INFO_BIRTHDAY, userBirth);
            }

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저의 계정 정보를 세팅합니다.
     *
     * @params userAccountType 속성 값
     */
    public static void setUserAccountType(final String userAccountType) {
        try {
            VPLog.cp(TAG, "setAccountType(" + userAccountType + ")");
            if (userAccountType == null) {
                VPLog.w(TAG, "setAccountType(String). First arg is null. It needs a string.");

            } else {
                setUserInfo(KEY_USER_INFO_ACCOUNT_TYPE, userAccountType);
            }

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저 정보를 설정합니다. 값이 바뀐 경우에만 갱신합니다.
     *
     * @param key 설정할 키
     * @param value 설정할 키에 해당하는 값
     */
    public static void setUserInfo(String key, String value) {
        try {
            // A ping is sent only when the value changes. For example, calling setUserLevel(3)
            // twice stores "3.0" once and pings once. If both the old and new value are null, a
            // put and a ping still happen on every call.
            String oldValue = ElbeLorCore.getUserInfo().get(key);
            if (oldValue==null || !oldValue.equals(value)) {
                ElbeLorCore.getUserInfo().put(key, value);
                getInstance().getCore().trackPing("setUserInfo(" + key + " <= " + value + ")");
            }
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 문자열 가변 파라미터(키, 값 순서)로 유저 정보를 설정합니다.
     *
     * <strong>Not recommended!</strong> <br />
     * 사용은 권장되지 않습니다.
     *
     * @param userInfo 설정할 문자열 파라미터
     * @deprecated
     */
    @Deprecated
    public static void setUserInfo(String... userInfo) {
        try {
            // Arguments are read as key, value pairs. ("level", "3", "gender", "M") becomes
            // {level=3, gender=M}. If a key repeats, the later value wins. Lengths 0 and 1 stop at
            // this check, and odd lengths such as 3 stop at the next.
            if (userInfo.length < 2) {
                VPLog.w(TAG, "setUserInfo(String...). Not enough args. It needs more than 2.");

            } else if (userInfo.length % 2 != 0) {
                VPLog.w(TAG, "setUserInfo(String...). Invalid args. It needs even number of args.");

            } else {
                HashMap<String, String> userInfoMap = new HashMap<String, String>();
                for (int i = 0; i < userInfo.length; i += 2) {
                    userInfoMap.put(userInfo[i], userInfo[i+1]);
                }
                // The map is handed to the core as is, and no ping is sent here, unlike the map
                // overload above.
                ElbeLorCore.setUserInfo(userInfoMap);
            }

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 유저 정보를 반환합니다.
     *
     * @return 유저 정보, 에러 발생 시 null
     */
    public static HashMap<String, String> getUserInfo() {
        // This returns null if the core lookup throws, so callers must handle null.
        HashMap<String, String> map = null;
        try {
            map = ElbeLorCore.getUserInfo();

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }

        return map;
    }

    /**
     * 전면 광고 간의 최소 간격을 설정합니다.
     *
     * @param interstitialMinimumInterval 두 전면 광고간의 최소 간격 (밀리초)
     */
    public static void setInterstitialMinimumInterval(long interstitialMinimumInterval) {
        // The value is written straight to the core's static field, in milliseconds, without any
        // range check.
        ElbeLorCore.interstitialMinimumInterval = interstitialMinimumInterval;
    }

    /**
     * 클라이언트의 아이디를 반환합니다.
     *
     * @return 클라이언트 아이디
     */
    public static String getClientId() {
        return ElbeLorCore.getClientId();
    }

    /**
     * 클라이언트의 시크릿 키를 반환합니다.
     *
     * @return 클라이언트 시크릿 키
     */
    public static String getSecretKey() {
        return ElbeLorCore.getSecretKey();
    }

    /**
     * 클라이언트의 시크릿 키를 설정합니다.
     *
     * @param context 현재 Context
     * @param secretKey 설정할 시크릿 키
     */
    public static void setSecretKey(Context context, final String secretKey) {
        try {
            ElbeLorCore.setSecretKey(secretKey);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 클라이언트의 아이디를 설정합니다.
     *
     * @param context 현재 Context
     * @param clientId 설정할 클라이언트 아이디
     */
    public static void setClientId(Context context, final String clientId) {
        try {
            ElbeLorCore.setClientId(clientId);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * ElbeLorListener getter
     *
     * @return ElbeLorListener
     */
    public ElbeLorListener getListener() {
        // A strong reference wins over the weak one. The result may be null, and callers check for
        // that.
        return listener != null ? listener : listenerRef != null ? listenerRef.get() : null;
    }

    /**
     * ElbeLorListener setter. Activity 인 리스너는 약한 참조로 보관합니다.
     *
     * @param elbeLorListener 설정할 ElbeLorListener
     */
    public void setListener(ElbeLorListener elbeLorListener) {
        // Both fields are cleared first, so that at most one of them holds the listener and
        // passing null removes it. An Activity is held only weakly, so the singleton does not keep
        // a finished Activity alive. After it is collected, getListener returns null.
        listener = null;
        listenerRef = null;
        if (elbeLorListener instanceof Activity) {
            listenerRef = new WeakReference<ElbeLorListener>(elbeLorListener);
        } else {
            listener = elbeLorListener;
        }
    }

    /**
     * This follows the same rule as setListener: an Activity is kept weakly, anything else
     * strongly, and null clears both.
     */
    public void setVideoAdListener(VideoAdListener videoAdListener) {
        this.videoAdListener = null;
        this.videoAdListenerRef = null;
        if (videoAdListener instanceof Activity) {
            videoAdListenerRef = new WeakReference<>(videoAdListener);
        } else {
            this.videoAdListener = videoAdListener;
        }
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener != null ? videoAdListener : videoAdListenerRef != null ? videoAdListenerRef.get() : null;
    }

    public void setVideoActivityOpeningHandler(VideoActivityOpeningHandler opener) {
        this.videoOpeningHandler = null;
        this.videoOpeningHandlerRef = null;
        if (opener instanceof Activity) {
            videoOpeningHandlerRef = new WeakReference<>(opener);
        } else {
            this.videoOpeningHandler = opener;
        }
    }

    public VideoActivityOpeningHandler getVideoActivityOpeningHandler() {
        return this.videoOpeningHandler != null ? videoOpeningHandler : videoOpeningHandlerRef != null ? videoOpeningHandlerRef.get() : null;
    }

    public void setVideoActivityClosingHandler(VideoActivityClosingHandler closer) {
        this.videoClosingHandler = null;
        this.videoClosingHandlerRef = null;
        if (closer instanceof Activity) {
            videoClosingHandlerRef = new WeakReference<>(closer);
        } else {
            videoClosingHandler = closer;
        }
    }

    public VideoActivityClosingHandler getVideoActivityClosingHandler() {
        return videoClosingHandler != null ? videoClosingHandler : videoClosingHandlerRef != null ? videoClosingHandlerRef.get() : null;
    }

    public void setBeforeOnReadyHandler(BeforeOnReadyHandler beforeOnReadyHandler) {
        this.beforeOnReadyHandler = beforeOnReadyHandler;
    }

    protected BeforeOnReadyHandler getBeforeOnReadyHandler() {
        return this.beforeOnReadyHandler;
    }

    protected EndingInterstitialHandler getEndingInterstitialHandler() {
        return endingInterstitialHandler;
    }

    public void setEndingInterstitialHandler(EndingInterstitialHandler endingInterstitialHandler) {
        this.endingInterstitialHandler = endingInterstitialHandler;
    }

    public CustomActionHandler getCustomActionHandler() {
        return customActionHandler;
    }

    private void setCustomActionHandler(CustomActionHandler customActionHandler) {
        this.customActionHandler = customActionHandler;
    }

    /**
     * ElbeLor 인스턴스 반환.
     *
     * 어플리케이션이 실행 된 뒤 단 한번만 생성되고, 이후는 생성 된 인스턴스를 그대로 반환합니다.
     *
     * @return 생성 혹은 반환 된 인스턴스.
     */
    @NonNull
    public static ElbeLor getInstance() {
        // gInstance is created when the class loads, so this branch runs only if the field has
        // been set to null. The method never returns null.
        if (gInstance == null) {
            synchronized (ElbeLor.class) {
                gInstance = new ElbeLor();
            }
        }
        return gInstance;
    }

    /**
     * ElbeLor 초기화.
     *
     * 다음은 AndroidManifest 에서 클라이언트 아이디와 시크릿 키를 정의하는 예시입니다. <pre>
     * {@code <application>
     *     ...생략...
     *     <meta-data android:name="vp_client_id" android:value="YOUR_CLIENT_ID" />
     *     <meta-data android:name="vp_secret_key" android:value="YOUR_SECRET_KEY" />
     * </application>}
     * </pre>
     *
     * @param activity 현재 Activity
     * @param clientId 클라이언트 아이디
     * @param secretKey 시크릿 키
     * @return ElbeLor 인스턴스
     */
    public static ElbeLor init(Activity activity, String clientId, String secretKey) {
        // Exceptions from core initialization are reported and not thrown. The instance is still
        // returned even if the core failed to initialize.
        ElbeLor vp = null;
        try {
            vp = getInstance();
            vp.getCore().init(activity, clientId, secretKey);

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }

        return vp;
    }

    /**
     * 종료 전면광고를 미리 캐시합니다.
     *
     * @param activity 현재 Activity
     */
    public void cacheEndingInterstitial(Activity activity) {
        // This caches under the same placement name that onBackPressed opens.
        this.cacheInterstitial(activity, VP_ENDING_INTERSTITIAL);
    }

    /**
     * <strong>Elbelor 의 백버튼 핸들러입니다.</strong>
     *
     * 종료 전면광고를 열고, 광고에서 앱 종료 요청이 오면 Activity 를 닫습니다.
     * 결과를 받기 전에 다시 호출되면 요청을 취소하고 리스너에 실패를 알립니다.
     *
     * @param activity 현재 Activity
     */
    public void onBackPressed(Activity activity) {
        // This method only ever sets the flag. While it is set, every further back press skips the
        // ad and reports VPErrorTypeRequestedTooSoon to the listener, if one is present.
        if (ElbeLorCore.blockAnotherRequestForEndingInterstitial) {
            VPLog.cp(TAG, "openInterstitial(" + VP_ENDING_INTERSTITIAL + ") is canceled because it's requested again before receiving result for Ending Interstitial.");

            ElbeLorListener listener = getInstance().getListener();
            if (listener != null) {
                listener.onFailedToOpenInterstitial(getInstance(), VP_ENDING_INTERSTITIAL, Error.ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
            }

        } else {
            ElbeLorCore.blockAnotherRequestForEndingInterstitial = true;
            // Each back press replaces any previously set custom action handler. Only action type
            // "app_close" is acted on, and other types are ignored.
            setCustomActionHandler(new CustomActionHandler() {
                @Override
                public void customAction(String actionType, HashMap<String, String> params) {
                    if ("app_close".equals(actionType)) {
                        // ending_delay is read in milliseconds. For "1500", the Activity finishes
                        // 1.5 s later. If the key is missing or the value is not an integer, the
                        // delay is 0 and finish is posted to the next main-loop turn.
                        int temp = 0;
                        if (params.containsKey("ending_delay")) {
                            try {
                                temp = Integer.parseInt(params.get("ending_delay"));
                            } catch (Exception e) { /* ending_delay has no value to use. */ }
                        }
                        final int endingDelay = temp;

                        // 호스트 앱 종료를 권장합니다.
                        EndingInterstitialHandler handler = getEndingInterstitialHandler();
                        // If the host's handler returns true, it has taken care of closing, and
                        // this code does not finish the Activity. If no handler is set, or it
                        // returns false, the Activity is finished here.
                        boolean appClosed = handler != null && handler.appClose();

                        if (!appClosed) {
                            // 호스트 앱에서 appClose 콜백을 처리하지 않은 경우
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.finish();
                                }
                            }, endingDelay);
                        }
                    }
                }
            });
            // The handler above is installed before the ad is requested, so it is in place for any
            // action the ad sends.
            setInterstitialPlacement(activity, VP_ENDING_INTERSTITIAL);
        }
    }

    /**
     * <strong>주어진 placement 의 전면광고를 엽니다.</strong>
     *
     * @param activity 현재 Activity
     * @param placement 적용할 전면광고 placement 이름
     */
    public void setInterstitialPlacement(Activity activity, String placement) {
        // This opens the interstitial right away with no contentSeq. Nothing is stored by this
        // call.
        getCore().openInterstitial(activity, placement, null);
    }

    /**
     * 기본 전면광고를 보여줍니다.
     *
     * @param activity 전면광고가 적용될 Activity
     * @deprecated
     */
    @Deprecated
    public void openInterstitial(Activity activity) {
        getCore().openInterstitial(activity, "default", null);
    }

    /**
     * 주어진 placement 의 전면광고를 보여줍니다.
     *
     * @param activity 전면광고가 적용될 Activity
     * @param placement placement 이름
     * @deprecated
     */
    @Deprecated
    public void openInterstitial(Activity activity, String placement) {
        getCore().openInterstitial(activity, placement, null);
    }

    public void openInterstitial(Activity activity, String placement, String contentSeq) {
        getCore().openInterstitial(activity, placement, contentSeq);
    }

    /**
     * 전면광고를 띄울 준비를 합니다.
     *
     * 이 메소드로 전면광고를 미리 로딩해 놓고, 추후 캐시 여부를 확인하여 <br />
     * 원하는 시점에 전면광고를 띄울 수 있습니다. <br />
     *
     * @param activity 전면광고가 부착될 Activity
     * @param placement placement 이름
     */
    public void cacheInterstitial(Activity activity, String placement) {
        getCore().cacheInterstitial(activity, placement, null);
    }

    public void cacheInterstitial(Activity activity, String placement, String contentSeq) {
        getCore().cacheInterstitial(activity, placement, contentSeq);
    }

    /**
     * 캐시된 전면광고가 존재하는지 여부를 반환합니다.
     *
     * @param placement placement 이름
     * @return placement 의 캐시된 전면광고가 있으면 true, 없으면 false.
     */
    public boolean hasCachedInterstitial(String placement) {
        boolean result = false;
        try {
            result = getCore().hasCachedInterstitial(placement);
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
        return result;
    }

    public boolean hasCachedInterstitial(String placement, String contentSeq) {
        boolean result = false;
        try {
            // The lookup uses the key built from placement and contentSeq, not the bare placement
            // name used by the one-argument overload.
            result = getCore().hasCachedInterstitial(AdManager.getCacheKeyWithContentSeq(placement, contentSeq));
        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
        return result;
    }

    /**
     * 모든 전면광고 요청을 취소합니다.
     */
    public void cancelAllInterstitials() {
        AdManager.requestToCancelAllInterstitials();
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param action 발생한 이벤트에 대한 설명
     */
    public void trackEvent(String action) {
        getCore().trackEvent(null, action, null, (String) null);
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param action 발생한 이벤트에 대한 설명
     * @param value 발생한 이벤트에 대한 값
     * @deprecated
     */
    @Deprecated
    public void trackEvent(String action, String value) {
        getCore().trackEvent(null, action, null, value);
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param action 발생한 이벤트에 대한 설명
     * @param value 발생한 이벤트에 대한 값
     */
    public void trackEvent(String action, double value) {
        getCore().trackEvent(null, action, null, String.valueOf(value));
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param action 발생한 이벤트에 대한 설명
     * @param value 발생한 이벤트에 대한 값
     */
    public void trackEvent(String action, int value) {
        // The int is widened to double before formatting, so 5 is sent as "5.0", the same as the
        // double overload. The four-argument int overload sends "5".
        getCore().trackEvent(null, action, null, String.valueOf((double) value));
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param action 발생한 이벤트에 대한 설명
     * @param value 발생한 이벤트에 대한 값
     */
    public void trackEvent(String action, float value) {
        // The float is formatted as a float, so 1.1f is sent as "1.1", the same as the
        // four-argument float overload.
        getCore().trackEvent(null, action, null, String.valueOf(value));
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param action 발생한 이벤트에 대한 설명
     * @param values 발생한 이벤트에 대한 값
     * @deprecated
     */
    @Deprecated
    public void trackEvent(String action, Map<String, String> values) {
        getCore().trackEvent(action, values);
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param category 이벤트의 범주
     * @param action 발생한 이벤트에 대한 설명
     * @param label 이벤트 라벨
     */
    public void trackEvent(String category, String action, String label) {
        getCore().trackEvent(category, action, label, (String) null);
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param category 이벤트의 범주
     * @param action 발생한 이벤트에 대한 설명
     * @param label 이벤트 라벨
     * @param value 발생한 이벤트에 대한 값
     */
    public void trackEvent(String category, String action, String label, double value) {
        getCore().trackEvent(category, action, label, String.valueOf(value));
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param category 이벤트의 범주
     * @param action 발생한 이벤트에 대한 설명
     * @param label 이벤트 라벨
     * @param value 발생한 이벤트에 대한 값
     */
    public void trackEvent(String category, String action, String label, float value) {
        getCore().trackEvent(category, action, label, String.valueOf(value));
    }

    /**
     * 이벤트 트래킹 메소드입니다.
     *
     * @param category 이벤트의 범주
     * @param action 발생한 이벤트에 대한 설명
     * @param label 이벤트 라벨
     * @param value 발생한 이벤트에 대한 값
     */
    public void trackEvent(String category, String action, String label, int value) {
        getCore().trackEvent(category, action, label, String.valueOf(value));
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param action 상품구매에 대한 설명
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @deprecated
     */
    @Deprecated
    public void trackPurchaseEvent(String action, double revenue, String currency) {
        getCore().trackPurchaseEvent(null, action, null, revenue, currency, null, null, null, null);
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param action 상품구매에 대한 설명
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @param purchase 구매정보 (VPPurchase 타입)
     * @deprecated
     */
    @Deprecated
    public void trackPurchaseEvent(String action, double revenue, String currency, VPPurchase purchase) {
        // purchase is dereferenced directly with no try block, so a null purchase throws
        // NullPointerException to the caller.
        getCore().trackPurchaseEvent(null, action, null, revenue, currency, null, purchase.getProductId(), purchase.getCampaignId(), purchase.getContentId());
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param action 상품구매에 대한 설명
     * @param purchaseId 상품계약식별정보
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @deprecated
     */
    @Deprecated
    public void trackPurchaseEvent(String action, double revenue, String currency, String purchaseId) {
        getCore().trackPurchaseEvent(null, action, null, revenue, currency, purchaseId, null, null, null);
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param action 상품구매에 대한 설명
     * @param purchaseId 상품계약식별정보
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @param purchase 구매정보 (VPPurchase 타입)
     * @deprecated
     */
    @Deprecated
    public void trackPurchaseEvent(String action, double revenue, String currency, String purchaseId, VPPurchase purchase) {
        getCore().trackPurchaseEvent(null, action, null, revenue, currency, purchaseId, purchase.getProductId(), purchase.getCampaignId(), purchase.getContentId());
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param action 상품구매에 대한 설명
     * @param purchaseId 상품계약식별정보
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @param productId 구매한 상품 이름
     */
    public void trackPurchaseEvent(String action, double revenue, String currency, String purchaseId, String productId) {
        getCore().trackPurchaseEvent(null, action, null, revenue, currency, purchaseId, productId, null, null);
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param action 상품구매에 대한 설명
     * @param purchaseId 상품계약식별정보
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @param productId 구매한 상품 이름
     * @param campaignId 캠페인 식별정보
     * @param contentId 컨텐츠 정보
     */
    public void trackPurchaseEvent(String action, double revenue, String currency, String purchaseId, String productId, String campaignId, String contentId) {
        getCore().trackPurchaseEvent(null, action, null, revenue, currency, purchaseId, productId, campaignId, contentId);
    }

    /**
     * 유료상품구매 트래킹 메소드입니다.
     *
     * @param category 이벤트 범주
     * @param action 상품구매에 대한 설명
     * @param label 이벤트 라벨
     * @param revenue 상품 가격
     * @param currency 통화코드 (ISO 4217)
     * @param purchaseId 상품계약식별정보
     * @param productId 구매한 상품 이름
     * @param campaignId 캠페인 식별정보
     * @param contentId 컨텐츠 정보
     */
    public void trackPurchaseEvent(String category, String action, String label, double revenue, String currency, String purchaseId, String productId, String campaignId, String contentId) {
        getCore().trackPurchaseEvent(category, action, label, revenue, currency, purchaseId, productId, campaignId, contentId);
    }

    /**
     * 새 Intent 를 받을 때 호출합니다. 로그만 남깁니다.
     *
     * @param context 현재 Activity
     * @param intent NEW Intent
     * @deprecated
     */
    @Deprecated
    public void onNewIntent(Activity context, Intent intent) {
        VPLog.cp(TAG, "onNewIntent");
    }

    /**
     * Activity 결과를 받을 때 사용하는 receiver [미사용]
     *
     * @param currentActivity 현재 Activity
     * @param requestCode 요청 코드
     * @param resultCode 결과 코드
     * @param data {@link android.content.Intent} 데이터
     * @return 항상 false
     * @deprecated
     */
    @Deprecated
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Activity 의 onStart 에서 호출합니다. 처음 시작된 Activity 일 경우 세션을 시작합니다.
     */
    public void onStart(final Activity activity) {
        VPLog.cp(TAG, "onStart from Activity");

        getCore().registerPushOpenSender(activity);
        getCore().handlePushOpenIfExists(activity);

        // Push-open registration and handling above run on every onStart. The session itself
        // starts only on the 0 to 1 transition of the count.
        sessionCount++;
        boolean needStart = sessionCount == 1;
        if (needStart) {
            VPLog.v(TAG, "do onStart");
            getCore().startSession();
        }
    }

    /**
     * Activity 의 onStop 에서 호출합니다. 지연 후 남은 Activity 가 없으면 세션을 종료합니다.
     */
    public void onStop(final Activity activity) {
        // The session count is lowered only after a delay, and the session stops only if the count
        // then reaches 0. During a screen change, activity A's onStop is followed by activity B's
        // onStart. For example, with A started the count is 1. B's onStart raises it to 2. About
        // 3000 ms later A's runnable lowers it to 1, so the session is kept and no stop or start
        // is sent.
        VPLog.cp(TAG, "onStop from Activity " + sessionCount);
        /*
         * 화면 전환 중에는 onStop 과 onStart 가 연달아 호출되므로, 일정 시간 뒤에 세션 수를 줄이고
         * 그때 남은 Activity 가 없을 때만 세션을 종료한다.
         */
        Runnable doOnStop = new Runnable() {

            @Override
            public void run() {
                try {
                    sessionCount--;
                    boolean needStop = sessionCount == 0;
                    if (needStop) {
                        VPLog.cp(TAG, "do stop session");
                        // The push-open sender is unregistered with the Activity whose stop
                        // brought the count to 0. This is not necessarily the Activity that
                        // registered it first.
                        getCore().unregisterPushOpenSender(activity);
                        getCore().stopSession();
                    } else {
                        VPLog.cp(TAG, "do keep session");
                    }

                } catch (Exception e) {
                    VPExceptionHandler.report(e);
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, as the main thread does in Activity.onStop. The delayed runnable also
        // keeps the Activity reachable until it runs.
        Handler handler = new Handler();
        handler.postDelayed(doOnStop, getOnStopDelay());
    }

    private int getOnStopDelay() {
        try {
            return getCore().getConfig().getOnStopDelay();
        } catch (Exception e) { /* Use default value */ }
        // This is the fallback when the config lookup throws for any reason. The delay is in
        // milliseconds.
        return 3000;
    }

    /**
     * 세션을 즉시 종료합니다.
     */
    public void stopSessionNow() {
        getCore().stopSession();
    }


    /**
     * 푸시 토큰을 등록합니다.
     */
    public void registerPushToken(String pushToken) {
        getCore().registerPushToken(pushToken);
    }

    /**
     * 푸시 토큰 등록을 해제합니다.
     */
    public void unregisterPushToken() {
        getCore().unregisterPushToken();
    }

    /**
     * 노티피케이션을 띄웁니다.
     *
     * @param context 현재 Context
     * @param id 노티피케이션 아이디
     * @param title 푸시메시지에 적용할 title
     * @param body 푸시메시지에 적용할 body
     * @param isPopup 팝업으로 띄울지 여부
     */
    public static void showNotification(Context context, int id, String title, String body, boolean isPopup) {
        try {
            // isPopup chooses between the "Popup_Normal" and "Notification" styles passed to
            // PushHelper.
            PushHelper.showNotification(context, id, title, body, isPopup ? "Popup_Normal" : "Notification");

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    //----------------------------------------------------------------
    // Push related APIs
    //----------------------------------------------------------------

    /**
     * GCM을 초기화합니다.
     *
     * @param context 현재 Context 입니다.
     * @param senderId Google 개발자 센터에서 받아온 센더아이디 값
     */
    public static void initGCM(final Context context, final String senderId) {
        // The GCM init is queued on the core's task runner, so it runs after this method returns,
        // not during the call.
        getInstance().getCore().addTask(new SafeRunnable() {
            @Override
            public void runInternal() {
                PushManager.initGCM(context, senderId);
            }
        });
    }

    /**
     * 노티피케이션 라이트의 ARGB 색상 및 켜짐/꺼짐 시간을 설정합니다.
     *
     * @param context 현재 Context
     * @param ledArgb 노티피케이션 라이트 색상
     * @param ledOnMS 노티피케이션 라이트가 켜져있는 시간(ms)을 설정합니다.
     * @param ledOffMS 노티피케이션 라이트가 꺼져있는 시간(ms)을 설정합니다.
     */
    public static void setNotificationLights(Context context, int ledArgb, int ledOnMS, int ledOffMS) {
        try {
            PreferenceHelper.setNotificationLights(context, ledArgb, ledOnMS, ledOffMS);

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 노티피케이션 라이트 설정을 기본 값으로 세팅합니다.
     *
     * @param context 현재 Context
     */
    public static void useDefaultNotificationLights(Context context) {
        try {
            // Passing all zeros marks the notification lights as back to their default.
            PreferenceHelper.setNotificationLights(context, 0, 0, 0);

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 알림시 진동 패턴(ms 단위)을 설정합니다.
     *
     * @param context 현재 Context
     * @param pattern 진동 패턴
     */
    public static void setNotificationVibrate(Context context, long[] pattern) {
        try {
            PreferenceHelper.setNotificationVibrate(context, pattern);

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    /**
     * 노티피케이션에 대한 진동을 기본값으로 설정합니다.
     *
     * @param context 현재 Context
     */
    public static void useDefaultNotificationVibrate(Context context) {
        try {
            // A null pattern marks vibration as back to its default.
            PreferenceHelper.setNotificationVibrate(context, null);

        } catch (Exception e) {
            VPExceptionHandler.report(e);
        }
    }

    //----------------------------------------------------------------
    // Internally used APIs
    //----------------------------------------------------------------
    public static boolean treatPushMessage(Context context, Bundle payload) {
        return PushHelper.treatPushMessage(context, payload);
    }

    /**
     * 열린 푸시가 있으면 처리합니다.
     *
     * @param context 현재 Context
     */
    public void handlePushOpenIfExists(Context context) {
        getCore().handlePushOpenIfExists(context);
    }

    @Override
    protected void finalize() throws Throwable {
        VPLog.i(TAG, "ElbeLor Destroyed");
        super.finalize();
    }

    public void requestAd(AdRequestOptions options) {
        getCore().requestAd(options);
    }

    public void setVideoPlayerDrawableResource(VideoPlayerDrawable res, @DrawableRes int drawableRes) {
        setVideoPlayerDrawableResource(res, drawableRes, null);
    }

    public void setVideoPlayerDrawableResource(VideoPlayerDrawable res, @DrawableRes int drawableRes, Resources.Theme theme) {
        // Resource id 0 removes the custom drawable, and getVideoPlayerDrawable then falls back to
        // the PlayerView default.
        if (drawableRes == 0) {
            videoDrawableMap.remove(res);
        } else {
            Drawable drawable;
            // getDrawable(int, Theme) exists only from LOLLIPOP. Older devices use the theme-less
            // call, and the theme argument is ignored there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = getCore().getApplicationContext().getResources().getDrawable(drawableRes, theme);
            } else {
                drawable = getCore().getApplicationContext().getResources().getDrawable(drawableRes);
            }
            setVideoPlayerDrawable(res, drawable);
        }
    }

    public void setVideoPlayerDrawable(VideoPlayerDrawable res, Drawable drawable) {
        if (drawable == null) {
            videoDrawableMap.remove(res);
        } else {
            videoDrawableMap.put(res, drawable);
        }
    }

    public void setVideoPlayerColorResource(VideoPlayerColor res, @ColorRes int colorRes) {
        setVideoPlayerColorResource(res, colorRes, null);
    }

    public void setVideoPlayerColorResource(VideoPlayerColor res, @ColorRes int colorRes, Resources.Theme theme) {
        // Resource id 0 removes the custom color. setVideoPlayerColor has no removal path, so this
        // is the way to return to the default.
        if (colorRes == 0) {
            videoColorMap.remove(res);
        } else {
            int color;
            // getColor(int, Theme) exists only from API 23 (M). Older devices ignore the theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = getCore().getApplicationContext().getResources().getColor(colorRes, theme);
            } else {
                color = getCore().getApplicationContext().getResources().getColor(colorRes);
            }
            setVideoPlayerColor(res, color);
        }
    }

    public void setVideoPlayerColor(VideoPlayerColor res, @ColorInt int colorInt) {
        videoColorMap.put(res, colorInt);
    }

    public void setVideoPlayerDimension(VideoPlayerDimension res, Number number) {
        if (number == null) {
            videoDimensionMap.remove(res);
        } else {
            // Units, margins and progress bar height are stored as int, so 12.7 becomes 12. Text
            // sizes are stored as float. A constant not listed in this switch is not stored.
            switch (res) {
                case TimeTextUnit:
                case TitleTextUnit:
                case TimeTextLeftMargin:
                case TimeTextRightMargin:
                case TitleTextLeftMargin:
                case TitleTextRightMargin:
                case ProgressbarHeight:
                    videoDimensionMap.put(res, number.intValue());
                    break;
                case TimeTextSize:
                case TitleTextSize:
                    videoDimensionMap.put(res, number.floatValue());
                    break;
            }
        }
    }

    public void setVideoPlayerLayout(int layout) {
        this.videoLayout = layout;
    }

    public Drawable getVideoPlayerDrawable(VideoPlayerDrawable res) {
        Drawable drawable = videoDrawableMap.get(res);
        // Custom values win. Otherwise the default is looked up again on every call.
        if (drawable == null) {
            Map<VideoPlayerDrawable, Drawable> defaultMap = PlayerView.getDefaultDrawables(getCore().getApplicationContext());
            drawable = defaultMap.get(res);
        }
        return drawable;
    }

    public boolean isVideoPlayerColorCustom(VideoPlayerColor res) {
        Integer c = videoColorMap.get(res);
        return c != null;
    }

    public int getVideoPlayerColor(VideoPlayerColor res) {
        Integer c = videoColorMap.get(res);
        // The custom color wins. Otherwise the value comes from PlayerView's default colors and is
        // unboxed to int.
        return c != null ? c : PlayerView.getDefaultColors().get(res);
    }

    @NonNull
    public Number getVideoPlayerDimension(VideoPlayerDimension res) {
        Number number = videoDimensionMap.get(res);
        if (number == null) {
            Map<VideoPlayerDimension, Number> defaultMap = PlayerView.getDefaultDimensions();
            number = defaultMap.get(res);
        }
        return number;
    }

    public int getVideoPlayerLayout() {
        return this.videoLayout;
    }

    public void initOfferwall(Context context, String userId) {
        initOfferwall(context, userId, null);
    }

    public void initOfferwall(
            final Context context,
            final String userId,
            final OfferwallInitListener listener) {
        // The wrapper is built on the caller's thread before the task is queued. If its
        // constructor throws, offerwallWrapper stays null and the queued task reports failedToInit
        // to the listener, if one is given.
        prepareOfferwallWrapper(context);
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                if (offerwallWrapper == null) {
                    VPLog.cp(TAG, "You CANNOT use offerwall now.");
                    VPLog.cp(TAG, "You must contain offerwall library.");
                    VPLog.cp(TAG, "Android : contain innovalue-vX.jar.");
                    VPLog.cp(TAG, "Unity : contain ElbeLorOfferwall/libs/offerwall_vX.jar.");
                    if (listener != null) {
                        listener.failedToInit();
                    }
                    return;
                }

                offerwallWrapper.init(context, userId, getClientId(), listener);
            }
        });
    }

    private void prepareOfferwallWrapper(Context context) {
        // The wrapper is created at most once. A construction failure is only printed, so the next
        // call tries again.
        if (offerwallWrapper == null) {
            try {
                offerwallWrapper = new VPOfferwallWrapper(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void openOfferwall(Context context) {
        openOfferwall(context, null);
    }

    public void openOfferwall(
            final Context context,
            final OnOfferwallClosedListener offerwallClosedListener) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                // openOfferwall never creates the wrapper itself. An earlier initOfferwall,
                // appExecute, joinComplete or missionComplete must have done so, or this only
                // logs.
                if (offerwallWrapper == null) {
                    VPLog.cp(TAG, "You CANNOT use offerwall now.");
                    VPLog.cp(TAG, "You must initialize it first.");
                    VPLog.cp(TAG, "Android : Call ElbeLor.getInstance().initOfferwall(...).");
                    VPLog.cp(TAG, "Unity : Call ElbeLorManager.InitOfferwall(...).");
                    return;
                }
                offerwallWrapper.open(context, offerwallClosedListener);
            }
        });
    }

    public void usePoint(final Context context, final int point, final UsePointListener usePointListener) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                // Without a listener nothing is done, even when the wrapper exists. With a
                // listener and no wrapper, failure is reported through the listener.
                if (usePointListener != null) {
                    if (offerwallWrapper == null) {
                        usePointListener.failedToUse("");
                        return;
                    }
                    offerwallWrapper.usePoint(context, point, usePointListener);
                }
            }
        });
    }

    public void getPoint(final Context context, final GetPointListener getPointListener) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                if (getPointListener != null) {
                    if (offerwallWrapper == null) {
                        getPointListener.failedToGet("");
                        return;
                    }
                    offerwallWrapper.getPoint(context, getPointListener);
                }
            }
        });
    }

    public void appExecute(final Context context) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                // The wrapper is created on the task's thread here if no earlier call made it.
                prepareOfferwallWrapper(context);
                offerwallWrapper.appExecute(context, getClientId());
            }
        });
    }

    public void joinComplete(final Context context) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                prepareOfferwallWrapper(context);
                offerwallWrapper.joinComplete(context, getClientId());
            }
        });
    }

    public void missionComplete(final Context context) {
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                prepareOfferwallWrapper(context);
                offerwallWrapper.missionComplete(context, getClientId());
            }
        });
    }

    public void checkFacebookDeepLink(Context context) {
        getCore().checkFacebookDeepLink(context);
    }

    public void trackAttributedFacebookDeepLink(final Uri contentUri) {
        // The deep-link tracking is queued as a task, while checkFacebookDeepLink above calls the
        // core directly on the caller's thread.
        getCore().addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
                getCore().trackAttributedFacebookDeepLink(contentUri);
            }
        });
    }

    public interface OfferwallInitListener {
        void inited();

        void failedToInit();
    }


    //----------------------------------------------------------------
    // Inner class - Listeners
    //----------------------------------------------------------------
    public interface ElbeLorListener {
        void onReadyToOpenInterstitial(ElbeLor sdk, String clientId);

        void onRequestedOpen(ElbeLor sdk, String clientId, String referrer);

        void onRequestedReward(ElbeLor sdk, String clientId, ArrayList<VPReward> rewards);

        void onRequestedPurchase(ElbeLor elbeLor, String clientId, VPPurchase purchase);
        void onCachedInterstitial(ElbeLor sdk, String clientId);
        void onFailedToCacheInterstitial(ElbeLor sdk, String clientId, String errorMessage);
        void onClosedInterstitial(ElbeLor sdk, String clientId);
        void onFailedToOpenInterstitial(ElbeLor sdk, String clientId, String errorMessage);

        @Deprecated
        void onCompleteConversion(ElbeLor sdk, String clientId);
    }

    //----------------------------------------------------------------
    // Inner class - Handlers
    //----------------------------------------------------------------
    public static abstract class BeforeOnReadyHandler {
        private boolean readyToInvoke;

        private Runnable continueCallback;
        private Runnable invokeCallback;
        private Runnable cancelCallback;

        public abstract void beforeOnReady(Activity activity, String placement);

        /**
         * 전면광고 열기를 계속 진행합니다.
         * allowInvokingAfterOpening() 이 true 이면 곧바로 전면광고도 띄웁니다.
         */
        public void continueOpeningInterstitial() {
            // continueCallback runs first, then the handler is marked ready. With the default
            // allowInvokingAfterOpening() of true, the ad is invoked right away.
            if (continueCallback != null) {
                continueCallback.run();
            }
            readyToInvoke = true;

            if (allowInvokingAfterOpening()) {
                continueInvokingInterstitial();
            }
        }

        /**
         * continueOpeningInterstitial() 이 호출된 뒤라면 전면광고를 띄웁니다.
         *
         * allowInvokingAfterOpening() 가 false 일 경우 continueOpeningInterstitial() 호출 후
         * 이 메소드를 호출해야 전면광고가 열립니다.
         */
        public void continueInvokingInterstitial() {
            // The ad is invoked at most once for each continueOpeningInterstitial call, because
            // readyToInvoke is cleared after running. A call made before
            // continueOpeningInterstitial does nothing.
            if (readyToInvoke) {
                if (invokeCallback != null) {
                    invokeCallback.run();
                }
                readyToInvoke = false;
            }
        }

        /**
         * 열려고 하던 전면광고를 취소합니다.
         */
        public void cancelOpeningInterstitial() {
            // The cancel callback does not touch readyToInvoke. If cancel comes after
            // continueOpeningInterstitial with invoking deferred, a later
            // continueInvokingInterstitial will still run the invoke callback.
            if (cancelCallback != null) {
                cancelCallback.run();
            }
        }

        /**
         * continueOpeningInterstitial() 호출 시 곧바로 전면광고를 띄울지 여부입니다. 기본값은 true 이며,
         * false 로 override 하면 continueInvokingInterstitial() 호출 시점까지 띄우기를 미룹니다.
         */
        public boolean allowInvokingAfterOpening() {
            return true;
        }

        /**
         * The callbacks are filled in through these protected setters. Until then, continue and
         * cancel only change readyToInvoke.
         */
        protected void setContinueInvokeCallback(Runnable continueCallback, Runnable invokeCallback) {
            this.continueCallback = continueCallback;
            this.invokeCallback = invokeCallback;
        }

        protected void setCancelCallback(Runnable cancelCallback) {
            this.cancelCallback = cancelCallback;
        }

    }

    public abstract static class CustomActionHandler {
        public abstract void customAction(String actionType, HashMap<String, String> actionData);
    }

    public interface EndingInterstitialHandler {
        boolean appClose();
        boolean adNotFound();
    }
}
