/*
 * Runs the SDK's work. init stores the credentials and sets up application-wide helpers on the
 * caller's thread. It then, on a background thread, records the install or update and listens for
 * a referrer broadcast before resuming the task scheduler. Almost every action (events, purchases,
 * sessions, interstitials, push tokens, ad requests, deep links) is wrapped in a SafeRunnable and
 * queued through addTask, so it waits until that resume. Static fields hold the client id, secret
 * key, user info and per-placement interstitial close times. Sessions drive a Timer that queues
 * pings at the configured interval.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.applinks.AppLinkData;
import com.elbelor.sdk.ad.AdRequestOptions;
import com.elbelor.sdk.ad.AssetHelper;
import com.elbelor.sdk.ad.Impression;
import com.elbelor.sdk.ad.adapter.AdAdapter;
import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.ad.adapter.PassbackItem;
import com.elbelor.sdk.event.CustomTrackingModel;
import com.elbelor.sdk.push.PushHelper;
import com.elbelor.sdk.push.PushOpenSender;
import com.elbelor.sdk.request.CampaignRequest;
import com.elbelor.sdk.request.CustomEventRequest;
import com.elbelor.sdk.request.InstallReferrerRequest;
import com.elbelor.sdk.request.InstallRequest;
import com.elbelor.sdk.request.PingRequest;
import com.elbelor.sdk.request.PurchaseEventRequest;
import com.elbelor.sdk.request.UpdateRequest;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @brief ElbeLorCore 클래스는 SDK 의 기능들을 직접 실행하는 역할을 한다.
 */
public final class ElbeLorCore {
	private static final String TAG = "ElbeLorCore";
	/**
	 * Assigned only in setSecretKey, from what PreferenceHelper returns rather than the raw
	 * argument. The interstitial, push and ad tasks below skip their work while this or clientId
	 * is null or empty.
	 */
	private static String secretKey;
	private static String clientId;
	private static boolean isTest;

	/**
	 * Created paused in the constructor and resumed at the end of init's background thread, so
	 * every task queued before then waits rather than running.
	 */
	private TaskScheduler taskScheduler;
	private Context applicationContext;
	private Config config;
	private PushOpenSender pushOpenSender;
	private Timer pingTimer;
	private boolean initialized = false;
	/**
	 * Set on init's background thread: true when no install had been saved yet.
	 * trackAttributedFacebookDeepLink turns it into the {type} value install or launch.
	 */
	private boolean isFirstSessionEver;
	/**
	 * Starts as an empty map, and setUserInfo swaps null for a new empty map, so getUserInfo does
	 * not hand back null.
	 */
	private static HashMap<String, String> userInfo = new HashMap<String, String>();

	/* Interstitial Minimum Interval */
	protected static HashMap<String, Long> interstitialCloseTimestamp = new HashMap<String, Long>();
	/**
	 * Milliseconds a placement must wait after its close time before openInterstitial accepts it
	 * again. Example: closed at t=5000, a request at t=5800 fails because 5000+1000 > 5800, while
	 * one at t=6000 proceeds because 6000 > 6000 is false.
	 */
	protected static long interstitialMinimumInterval = 1000;
	/**
	 * openInterstitial sets this to false on both of its early-exit paths for
	 * vp_ending_interstitial. Nothing in this class sets it to true.
	 */
	protected static boolean blockAnotherRequestForEndingInterstitial = false;

	/**
	 * Pausing at construction holds every task added before init's background work finishes.
	 */
	protected ElbeLorCore() {
		taskScheduler = new TaskScheduler();
		taskScheduler.pause();
	}

	public String getInstallReferrer() {
		return PreferenceHelper.getReferrer();
	}

	Context getApplicationContext() {
		return applicationContext;
	}

	protected static void setSecretKey(String key) {
		VPLog.cp(TAG, "setSecretKey");
		// The stored key is the return value of getAndUpdateSecretKey, so it can differ from the
		// argument passed in.
		secretKey = PreferenceHelper.getAndUpdateSecretKey(key);
	}

	protected static void setClientId(String id) {
		VPLog.cp(TAG, "setClientId(" + id + ")");
		clientId = PreferenceHelper.getAndUpdateClientId(id);
	}

	protected static String getSecretKey() {
		return secretKey;
	}

	protected static String getClientId() {
		return clientId;
	}

	protected static HashMap<String, String> getUserInfo() {
		return userInfo;
	}

	protected static void setUserInfo(HashMap<String, String> userInfo) {
	    // A null argument becomes a fresh empty map instead of clearing the field to null.
	    ElbeLorCore.userInfo = null == userInfo ? new HashMap<String, String>() : userInfo;
	}

	protected Config getConfig() {
		return config;
	}

	/**
	 * @brief 별도의 스레드에서 동작할 작업을 추가한다.
	 *        단, 해당 스케쥴러가 일시정지된 상태라면, 작업은 즉시 실행되지 않습니다.
	 * @param task 비동기로 실행할 작업.
	 */
	public void addTask(SafeRunnable task) {
		// While the scheduler is paused, the task is held rather than run.
		taskScheduler.schedule(task);
	}

	/**
	 * @brief SDK 를 초기화한다.
	 * @param clientId 발급받은 클라이언트 아이디
	 * @param secretKey 발급받은 시크릿 키
	 */
	public void init(final Activity activity, final String clientId, final String secretKey) {
	    // Reset on every call, even when already initialized, so calling init again forgets
	    // earlier close times and the next interstitial request passes the interval check.
	    interstitialCloseTimestamp  = new HashMap<String, Long>();

		// Only the first call sets things up. Later calls, even with other credentials, stop here
		// after the timestamp reset.
		if(!initialized) {
			initialized = true;
			// Runs on the caller's thread before the background thread starts, so config,
			// preferences and the singletons exist before any task or the code below uses them.
			initializeMembersAndSingletons(activity);

			new Thread(new SafeRunnable() {
				@Override
				public void runInternal() {
					VPLog.cp(TAG, "init");

					// Credentials are set on the background thread, so they may still be null when
					// init returns. Queued tasks still wait, because the scheduler stays paused
					// until the end of this run.
					setClientId(clientId);
					setSecretKey(secretKey);

					// Missing credentials are only logged. Init carries on, and the guarded tasks
					// later skip their work.
					if(ElbeLorCore.clientId == null || ElbeLorCore.secretKey == null) {
						VPLog.cp(TAG, "INVALID CLIENT_ID(" + ElbeLorCore.clientId + "), SECRETKEY(" + (ElbeLorCore.secretKey == null ? "null" : "***") + ")");
					}

					IdentifierManager.getInstance().init(applicationContext);
					PreferenceHelper.clearExpiredBlock(activity);
					try {
						AssetHelper assetHelper = new AssetHelper(activity);
						assetHelper.clearAssets();
					} catch(Impression.ImpressionCacheException e) {
						VPLog.v(TAG, "Cache is not supported");
					}

					VPLog.v(TAG, "try to treat installed");
					// With no saved install this is treated as the first session and an install
					// request is queued. Otherwise an update request is queued, and it sends only
					// if the app version differs from the saved one.
					if(!PreferenceHelper.hasSavedInstalled()) {
						isFirstSessionEver = true;
						trackInstall();
					} else {
						isFirstSessionEver = false;
						VPLog.v(TAG, "already install saved");
						VPLog.v(TAG, "try to update check");
						trackUpdate();
					}

					// The receiver is registered only while the referrer is unsent. onReceive
					// checks again, so a broadcast that arrives after sending is only logged.
					if(!PreferenceHelper.hasSentReferrer()) {
						VPLog.cp(TAG, "LISTENING ACTION_RECEIVED_INSTALL_REFERRER");
						BroadcastReceiver installReferrerReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								if(!PreferenceHelper.hasSentReferrer()) {
									VPLog.cp(TAG, "RECV ACTION_RECEIVED_INSTALL_REFERRER : " + PreferenceHelper.getReferrer());
									trackInstallReferrer();
								} else {
									VPLog.cp(TAG, "ALREADY SENT ACTION_RECEIVED_INSTALL_REFERRER : " + PreferenceHelper.getReferrer());
								}
							}
						};
						IntentFilter filter = new IntentFilter("com.elbelor.sdk.VPInstallReceiver.ACTION_RECEIVED_INSTALL_REFERRER");
						try {
							getApplicationContext().registerReceiver(installReferrerReceiver, filter);
						} catch (Exception e) {
							VPExceptionHandler.report(e);
						}

						// Covers a referrer stored before the receiver was registered, which no
						// broadcast would otherwise report. A broadcast that arrives later is
						// still only logged if the referrer is already marked as sent.
						if(PreferenceHelper.getReferrer() != null) {
							VPLog.cp(TAG, "RECV ACTION_RECEIVED_INSTALL_REFERRER BEFORE : " + PreferenceHelper.getReferrer());
							trackInstallReferrer();
						}
					}

					VPLog.v(TAG, "core is initialized from init()");
					// Released only after the steps above, so no queued task runs before
					// credentials, identifiers and the install or update task are set.
					taskScheduler.resume();
				}
			}).start();
		}
	}

	/**
	 * A failure in any step is reported, and the steps after it are skipped, so members set later,
	 * such as config, stay null.
	 */
	private void initializeMembersAndSingletons(Activity activity) {
		try {
			applicationContext = activity.getApplicationContext();
			config = new Config().putHostsFromMetaData(applicationContext);
			EventQueue.getInstance().init(applicationContext, this);
			VPExceptionHandler.setApiHost(config.getApiErrorUrl());
			PreferenceHelper.setApplicationContext(applicationContext);
			NetworkInfo.initUserAgentString(activity);
			NetworkInfo.setApplicationContext(applicationContext);
			AppInfo.setApplicationContext(applicationContext);
			SystemInfo.initInstance(applicationContext);
			AdAdapterSelector.initInstance();
			DipUtils.init(activity);
			ApiManager.initInstance(config);
			AdManager.initInstance();
			SessionManager.initInstance(config);
		}
        catch (Exception e) {
            VPExceptionHandler.report(e);
		}
	}

	protected void trackPing(final String cause) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				// Queued like other tasks, so timer-driven pings also wait for the scheduler and
				// run on its thread, not the Timer's.
				new PingRequest(cause).send();
			}
		});

	}

	/**
	 * @brief  서버에 이벤트 정보를 전송한다.
	 * @param category 이벤트 카테고리
	 * @param eventName 이벤트 이름
	 * @param label 이벤트 라벨
	 * @param value 이벤트 값
	 */
	public void trackEvent(final String category, final String eventName, final String label, final String value) {
		// Only the request is built and sent inside the task; the arguments are captured as given,
		// with no checks here.
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				new CustomEventRequest(eventName)
						.category(category)
						.label(label)
						.value(value)
						.send();
			}
			});
	}

	@Deprecated
	public void trackEvent(final String eventName, final Map<String, String> values) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				new CustomEventRequest(eventName)
						.values(values)
						.send();
			}
		});
	}

	/**
	 * @brief  서버에 구매 정보를 전송한다.
	 * @param action 이벤트 이름
	 * @param revenueAmount 구매 금액
	 * @param currency 통화 종류
	 * @param orderId 구매 번호
	 * @param productId 상품 아이디
     * @param campaignId 캠페인 아이디
     * @param contentId 컨텐츠 아이디
     */
	public void trackPurchaseEvent(final String category, final String action, final String label, final double revenueAmount, final String currency, final String orderId, final String productId, final String campaignId, final String contentId) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				// The product and order ids go to the constructor in the order productId, orderId,
				// which differs from this method's parameter order.
				new PurchaseEventRequest(action, revenueAmount, currency, productId, orderId)
						.campaignId(campaignId)
						.contentId(contentId)
						.category(category)
						.label(label)
						.send();
			}
		});
	}

	/**
	 * @brief 서버로 install referrer 정보를 전송한다.
	 */
	protected void trackInstallReferrer() {
		VPLog.d(TAG, "before addTask : trackInstallReferrer");

		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				VPLog.d(TAG, "inside addTask : trackInstallReferrer");
				// The referrer is read when the task runs, not when it is queued, so a value
				// stored in between is the one sent.
				String referrer = PreferenceHelper.getReferrer();
				new InstallReferrerRequest(referrer).send();
			}
		});
	}

	protected void trackInstall() {
		VPLog.d(TAG, "before addTask : trackInstall");

		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				VPLog.d(TAG, "inside addTask : trackInstall");
				new InstallRequest().send();
			}
		});
	}

	/**
	 * Example: a saved version of null against a current version of 2.0 counts as changed. An
	 * exception, such as a null current version failing in equals, is reported and yields false,
	 * so no update is sent.
	 */
	private boolean hasVersionChanged() {
		boolean changed = false;
		try {
			String currentVersion= AppInfo.getApplicationVersion();
			String version = PreferenceHelper.getSavedVersion();
			if (!currentVersion.equals(version)) {
				changed = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
            VPExceptionHandler.report(e);
		}
		return changed;
	}

	protected void trackUpdate() {
		VPLog.d(TAG, "before addTask : trackUpdate");
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				VPLog.d(TAG, "inside addTask : trackUpdate");

				if(hasVersionChanged()) {
					VPLog.d(TAG, "inside addTask(2) : trackUpdate");
					new UpdateRequest(AppInfo.getApplicationVersion()).send();
				}
			}
		});
	}

	public void trackCampaign(final String ask) {
		// A null or empty ask is dropped before anything is queued.
		if (!StringUtils.isEmpty(ask)) {
			addTask(new SafeRunnable() {
				@Override
				public void runInternal() {
					new CampaignRequest(ask).send();
				}
			});
		}
	}


	/**
	 * @brief 세션을 시작한다.
	 */
	protected synchronized void startSession() {
		// synchronized covers only the queuing. Starting the session and the ping timer happens
		// later on the scheduler thread.
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				SessionManager.getInstance().startIfNot();
				VPLog.cp(TAG, "clientId : " + ElbeLor.getClientId());
				VPLog.cp(TAG, "deviceId : " + IdentifierManager.getInstance().acquireDeviceId());
				VPLog.cp(TAG, "sessionKey : " + SessionManager.getInstance().getSessionKey());

				startPingTimer();
			}
		});
	}

	/**
	 * Cancels any earlier timer first, so repeated session starts keep a single ping timer. The
	 * first ping is queued at once (delay 0) and then one every config.getPingInterval()
	 * milliseconds.
	 */
	private void startPingTimer() {
		stopPingTimer();
		pingTimer = new Timer();
		pingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				trackPing("by scheduler");
			}
		}, 0, config.getPingInterval());
	}

	/**
	 * @brief 세션을 중단한다.
	 */
	protected synchronized void stopSession() {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				// When no session is started, nothing happens, including leaving any timer alone.
				if(SessionManager.getInstance().isStarted()) {
					stopPingTimer();
					SessionManager.getInstance().stop();
				}
			}
		});
	}

	private void stopPingTimer() {
		// The null check lets stopPingTimer run repeatedly. Clearing the field marks that no timer
		// is running.
		if(pingTimer != null) {
			pingTimer.cancel();
			pingTimer.purge();
			pingTimer = null;
		}
	}

	/**
	 * @brief 서버로부터 Interstitial 을 불러와 화면에 보여준다.
	 * @param placement 해당광고 위치
	 * @param activity 이 메소드를 호출한 activity
	 */
	public void openInterstitial(final Activity activity, final String placement, final String contentSeq) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				// The current time, compared against this placement's last close time.
				long diffTimestamp = System.currentTimeMillis();

				// containsKey runs first, so a placement that has never closed skips the lookup
				// that would unbox a missing value.
				if(interstitialCloseTimestamp.containsKey(placement)
						&& interstitialCloseTimestamp.get(placement) + interstitialMinimumInterval > diffTimestamp) {
					VPLog.cp(TAG, "openInterstitial(" + placement + ") is canceled because it's requested again in " + interstitialMinimumInterval + " millis." );
					ElbeLor.ElbeLorListener listener = ElbeLor.getInstance().getListener();
					if (null != listener) {
						// The listener is told the request came too soon, so the caller gets a
						// failure instead of silence.
						listener.onFailedToOpenInterstitial(ElbeLor.getInstance(), placement, Error.ErrorCode.VPErrorTypeRequestedTooSoon.getErrorMessage());
					}
					if("vp_ending_interstitial".equals(placement)) {
					    blockAnotherRequestForEndingInterstitial = false;
					}
				}
				else {
					VPLog.cp(TAG, "openInterstitial(" + placement + ")");

					// Without credentials the request is only logged. The ending placement's flag
					// is still cleared so it matches the early-exit path above.
					if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretKey)) {
						VPLog.w(TAG, "Please set up your ClientID");
						if("vp_ending_interstitial".equals(placement)) blockAnotherRequestForEndingInterstitial = false;
					} else {
						// An adapter cached under this placement and contentSeq is preferred. A
						// null result falls back to the adapter from getAdAdapter.
						AdAdapter adapter = AdAdapterSelector.getInstance().popCachedInterstitialAdapter(AdManager.getCacheKeyWithContentSeq(placement, contentSeq));
						if (null == adapter) {
							adapter = AdAdapterSelector.getInstance().getAdAdapter();
						}
						PassbackItem item = new PassbackItem(adapter, placement, AdManager.INTERSTITIAL_DIMENSION);
						// contentSeq is attached only when it is not empty, and is matched by the
						// cache key built above.
						if(StringUtils.isNotEmpty(contentSeq)) {
							item.putExtra("contentSeq", contentSeq);
						}
						adapter.openInterstitial(activity, item, new ArrayList<PassbackItem>());
					}

				}
			}
		});
	}

	/**
	 * Runs synchronously, not through the scheduler, and looks up by placement alone, while
	 * openInterstitial looks up by a key built from placement and contentSeq.
	 */
	public boolean hasCachedInterstitial(final String placement) {
		AdAdapter adapter = AdAdapterSelector.getInstance().getCachedInterstitialAdapter(placement);
		return null != adapter && adapter.hasCachedInterstitial(placement);
	}

	/**
	 * @brief 서버로부터 Interstitial 을 미리 불러와 캐시한다.
	 * @param placement 해당광고 위치
	 * @param activity 이 메소드를 호출한 activity
	 */
	public void cacheInterstitial(final Activity activity, final String placement, final String contentSeq) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				VPLog.cp(TAG, "cacheInterstitial(" + placement + ")");

				if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretKey)) {
					VPLog.w(TAG, "Please set up your ClientID");
				} else {
					// Always uses getAdAdapter, so the adapter chosen here is the one that caches
					// the item.
					AdAdapter adapter = AdAdapterSelector.getInstance().getAdAdapter();
					PassbackItem item = new PassbackItem(adapter, placement, AdManager.INTERSTITIAL_DIMENSION);
					if(StringUtils.isNotEmpty(contentSeq)) {
						item.putExtra("contentSeq", contentSeq);
					}
					adapter.cacheInterstitial(activity, item, new ArrayList<PassbackItem>());
				}
			}
		});
	}

	public void registerPushToken(final String pushToken) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				// Both credentials are needed here, even though only clientId is passed to the
				// server.
				if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretKey)) {
					VPLog.w(TAG, "Please set up your ClientID");
				} else {
					VPLog.cp(TAG, "registerPushToken(" + pushToken + ")");
					ApiManager.getInstance().registerPushToken(clientId, pushToken);
				}
			}
		});
	}

	public void unregisterPushToken() {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretKey)) {
					VPLog.w(TAG, "Please set up your ClientID");
				} else {
					VPLog.cp(TAG, "unregisterPushToken");
					ApiManager.getInstance().unregisterPushToken(clientId);
				}
			}
		});
	}

	@Override
	protected void finalize() throws Throwable {
		VPLog.cp(TAG, "ElbeLorCore Destroyed");
		super.finalize();
	}

	public static boolean isTest() {
		return isTest;
	}

	public static void setTest(boolean isTest) {
		ElbeLorCore.isTest = isTest;
	}

	public static void setPushEnable(Context context, boolean enabled) {
		VPLog.cp(TAG, "setPushEnable(" + enabled + ")");
		PreferenceHelper.setPushEnable(context, enabled);
	}

	public static boolean isPushEnabled(Context context) {
		return PreferenceHelper.isPushEnabled(context);
	}

	public void handlePushOpenIfExists(final Context context) {
		addTask(new SafeRunnable() {
			@Override
			public void runInternal() {
				// Handed this core so PushHelper can work with it once the scheduler runs the
				// task.
				PushHelper.handlePushOpenIfExists(context, ElbeLorCore.this);
			}
		});
	}

	/**
	 * The receiver is kept in pushOpenSender so unregisterPushOpenSender removes the same
	 * instance. Calling this again replaces the field with a new receiver.
	 */
	public void registerPushOpenSender(Activity activity) {
		try {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.elbelor.sdk.push.PushOpenSender");
			pushOpenSender = new PushOpenSender();
			Context applicationContext = activity.getApplicationContext();
			applicationContext.registerReceiver(pushOpenSender, intentFilter);
		}
        catch (Exception e) {
            VPExceptionHandler.report(e);
		}
	}

	/**
	 * Any exception from unregistering, such as for a receiver that was never registered, is
	 * reported rather than thrown.
	 */
	public void unregisterPushOpenSender(Activity activity) {
		try {
			Context applicationContext = activity.getApplicationContext();
			applicationContext.unregisterReceiver(pushOpenSender);
		}
		catch (Exception e) {
            VPExceptionHandler.report(e);
		}
	}

	public void requestAd(@NonNull final AdRequestOptions options) {
		addTask(new SafeRunnable() {
			@Override
			protected void runInternal() {
				VPLog.cp(TAG, "requestAd(" + options.getPlacement() + ")");
				if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretKey)) {
					VPLog.w(TAG, "Please set up your ClientID");
				} else {
					AdAdapter adapter = AdAdapterSelector.getInstance().getAdAdapter();
					// The size comes from the options, while interstitials use
					// AdManager.INTERSTITIAL_DIMENSION.
					PassbackItem item = new PassbackItem(adapter, options.getPlacement(), options.getDimension());
					adapter.requestAd(options, item, new ArrayList<PassbackItem>());
				}
			}
		});

	}

	/**
	 * The class is first looked up by reflection, so apps without the Facebook library return
	 * early instead of failing when AppLinkData is touched.
	 */
	public void checkFacebookDeepLink(final Context context) {
        try {
            Class.forName("com.facebook.applinks.AppLinkData");
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        addTask(new SafeRunnable() {
            @Override
            protected void runInternal() {
						// The callback arrives later; a null result means no deferred link and
						// nothing is tracked.
						AppLinkData.fetchDeferredAppLinkData(context, new AppLinkData.CompletionHandler() {
								@Override
								public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
									VPLog.d(TAG, "onDeferredAppLinkDataFetched");
									if(appLinkData != null) {
										// The deep link was received
										Uri targetUrl = appLinkData.getTargetUri();
										trackAttributedFacebookDeepLink(targetUrl);
									}
								}
						});
            }
        });

    }

	/**
	 * Example: a vp_tracking_url of id={ifa}&e={type} with ifa abc on a first session becomes
	 * id=abc&e=install. A missing ifa becomes an empty string. A link without the parameter is
	 * ignored, and the result is queued on EventQueue rather than sent here.
	 */
	public void trackAttributedFacebookDeepLink(final Uri targetUrl) {
		String trackingUrl = targetUrl.getQueryParameter("vp_tracking_url");
		VPLog.d(TAG, "onDeferredAppLinkDataFetched - TrackingUrl : " + trackingUrl);
		if (trackingUrl == null) {
			return;
		}

		String ifa = IdentifierManager.getInstance().getIfa();
		trackingUrl = trackingUrl.replace("{ifa}", ifa == null ? "" : ifa);
		trackingUrl = trackingUrl.replace("{type}", isFirstSessionEver ? "install" : "launch");

		VPLog.cp(TAG, "onDeferredAppLinkDataFetched - TrackingUrl evaluated : " + trackingUrl);

		EventQueue.getInstance()
				.addEvent(
						new CustomTrackingModel(trackingUrl),
						"Facebook Attribution Tracking(" + trackingUrl + ")"
				);
	}

	public static void setInterstitialClosed(String placement) {
	    // This timestamp starts the minimum-interval window that openInterstitial checks for the
	    // placement.
	    interstitialCloseTimestamp.put(placement, System.currentTimeMillis());
	}
}
