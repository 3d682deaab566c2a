package com.elbelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.elbelor.sdk.event.CustomTrackingModel;
import com.elbelor.sdk.event.EventModel;
import com.elbelor.sdk.request.VPEventRequest;
import com.elbelor.sdk.system.PreferenceHelper;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends analytics events to the event host (POST {event}/v2/event, form field "events" = JSON
 * array; "test" = "Y" in test mode) in batches of Config EventFetchMax, on its own thread. A
 * batch that fails is tried again every EventRetryInterval ms, at most EventRetryMax times; then
 * the events wait for the next event or the next start. Unsent events are kept in the
 * preferences (PREF_KEY_EVENT_CACHE), so they survive a restart. Once install, update or
 * install_referrer has been sent it is recorded, so it is not sent again.
 * CustomTrackingModel events are a plain GET of their URL instead.
 */
public final class EventQueue {
	private static final String TAG = "EventQueue";
	public static final String EVENT_PATH = "/v2/event";

	private static EventQueue instance;

	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ElbeLor-events");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final List<JSONObject> pending = new ArrayList<JSONObject>();
	private Context context;
	private ElbeLorCore core;
	private int retryCount = 0;
	private boolean retryScheduled = false;

	public static synchronized EventQueue getInstance() {
		if (instance == null) {
			instance = new EventQueue();
		}
		return instance;
	}

	public void init(Context applicationContext, ElbeLorCore core) {
		this.context = applicationContext;
		this.core = core;
		worker.execute(new SafeRunnable() {
			@Override
			protected void runInternal() {
				loadCache();
				flush();
			}
		});
	}

	public void addEvent(final EventModel event, final String logMessage) {
		VPLog.v(TAG, "addEvent : " + logMessage);
		if (event instanceof CustomTrackingModel) {
			worker.execute(new SafeRunnable() {
				@Override
				protected void runInternal() {
					VPHttpClient.Get(((CustomTrackingModel) event).getTrackingUrl(), null, null, null);
				}
			});
			return;
		}
		final JSONObject json;
		try {
			json = event.toJsonEvent(UserInfo.copy(ElbeLorCore.getUserInfo()));
		} catch (Exception e) {
			VPExceptionHandler.report(e);
			return;
		}
		worker.execute(new SafeRunnable() {
			@Override
			protected void runInternal() {
				pending.add(json);
				saveCache();
				retryCount = 0;
				flush();
			}
		});
	}

	/** Runs on the worker: sends batches until the queue is empty or a batch fails. */
	private void flush() {
		while (!pending.isEmpty() && !retryScheduled && core != null) {
			Config config = core.getConfig();
			final List<JSONObject> batch = new ArrayList<JSONObject>(pending.subList(0, Math.min(pending.size(), config.getEventFetchMax())));
			JSONArray events = new JSONArray();
			for (JSONObject json : batch) {
				events.put(json);
			}
			HashMap<String, String> form = new HashMap<String, String>();
			form.put("events", events.toString());
			if (ElbeLorCore.isTest()) {
				form.put("test", "Y");
			}
			final boolean[] sent = {false};
			VPHttpClient.Post(config.getApiEventUrl() + EVENT_PATH, form, null, new ResponseSimpleListener() {
				@Override
				public void onSuccess(IVPHttpClient client, Response response) {
					sent[0] = true;
				}
			});
			if (sent[0]) {
				pending.removeAll(batch);
				saveCache();
				retryCount = 0;
				recordSent(batch);
			} else if (retryCount < config.getEventRetryMax()) {
				retryCount++;
				retryScheduled = true;
				VPLog.v(TAG, "sending events failed; retry " + retryCount + " in " + config.getEventRetryInterval() + " ms");
				worker.schedule(new SafeRunnable() {
					@Override
					protected void runInternal() {
						retryScheduled = false;
						flush();
					}
				}, config.getEventRetryInterval(), TimeUnit.MILLISECONDS);
			} else {
				VPLog.v(TAG, "sending events failed; " + pending.size() + " kept for later");
				return;
			}
		}
	}

	private void recordSent(List<JSONObject> batch) {
		for (JSONObject json : batch) {
			String name = json.optString("eventName");
			if (VPEventRequest.EVENT_INSTALL.equals(name) || VPEventRequest.EVENT_UPDATE.equals(name)) {
				PreferenceHelper.saveInstalled();
			} else if (VPEventRequest.EVENT_INSTALL_REFERRER.equals(name)) {
				PreferenceHelper.saveSentReferrer();
			}
		}
	}

	private SharedPreferences prefs() {
		return PreferenceHelper.getSharedPreferences(context);
	}

	private void loadCache() {
		try {
			JSONArray cached = new JSONArray(prefs().getString(PreferenceHelper.PREF_KEY_EVENT_CACHE, "[]"));
			for (int i = 0; i < cached.length(); i++) {
				pending.add(cached.getJSONObject(i));
			}
		} catch (Exception e) {
			VPLog.v(TAG, "event cache unreadable : " + e);
		}
	}

	private void saveCache() {
		prefs().edit().putString(PreferenceHelper.PREF_KEY_EVENT_CACHE, new JSONArray(pending).toString()).commit();
	}
}
