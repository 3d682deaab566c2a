package com.elbelor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SdkStandInServer;

/**
 * Shared by the SDK tests: a stand-in server the host-app settings point at, a fresh SDK per
 * test (its singletons outlive a Robolectric test), bounded waiting with the main looper idled.
 */
public final class SdkTestSupport {
	public static final String CLIENT_ID = "test-client";
	public static final String SECRET_KEY = "0123456789abcdef";

	public final SdkStandInServer server;

	public SdkTestSupport() throws Exception {
		server = new SdkStandInServer().start();
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString(Config.META_API_HOST, server.baseUrl());
		metaData.putString(Config.META_EVENT_HOST, server.baseUrl());
		metaData.putString(Config.META_ERROR_HOST, server.baseUrl());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
		freshSdk();
	}

	/** A new ElbeLor (and event queue) as after a process start; preferences are kept. */
	static void freshSdk() throws Exception {
		Constructor<ElbeLor> constructor = ElbeLor.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		setStatic(ElbeLor.class, "gInstance", constructor.newInstance());
		setStatic(EventQueue.class, "instance", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The host activity: init and onStart as a host app does. */
	Activity startSdk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ElbeLor.init(activity, CLIENT_ID, SECRET_KEY);
		ElbeLor.getInstance().onStart(activity);
		return activity;
	}

	public void stop() {
		ElbeLor.getInstance().stopSessionNow();
		server.stop();
	}

	/** Every event the stand-in received, in order. */
	public List<JSONObject> events() {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (SdkStandInServer.Request request : server.requests(SdkStandInServer.EVENT_PATH)) {
			try {
				JSONArray batch = new JSONArray(request.form().get("events"));
				for (int i = 0; i < batch.length(); i++) {
					events.add(batch.getJSONObject(i));
				}
			} catch (Exception e) {
				throw new AssertionError("unreadable event batch: " + request.body, e);
			}
		}
		return events;
	}

	List<JSONObject> events(String name) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject event : events()) {
			if (name.equals(event.optString("eventName"))) {
				found.add(event);
			}
		}
		return found;
	}

	/** Idles the main looper until the condition holds; fails after 10 s. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
