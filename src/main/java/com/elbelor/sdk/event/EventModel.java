/*
 * Builds one analytics event as a JSONObject. The setters fill the event's own fields, subclasses
 * add theirs through onToJson, and toJsonEvent then appends the shared fields (client, SDK,
 * session, timestamp, device, app and user info). Each shared value is read through getSafely, so
 * one that throws is left out and the rest still go out. AdQueryModel uses a bare instance only to
 * get these shared fields as request parameters.
 */
package com.elbelor.sdk.event;

import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.IdentifierManager;
import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.UserInfo;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DateTimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One analytics event. toJsonEvent gives the event's own fields plus the fields every event
 * carries (client, SDK, session, time, device and app) and the user info. Fields that cannot be
 * read are left out; null fields are not written.
 */
public class EventModel {
	private String eventName;
	private String eventCategory;
	private String eventLabel;
	private String eventValue;
	private Map<String, String> eventValues;
	private String referrer;
	/**
	 * Boxed so that an unset amount stays null and no revenueAmount key is written;
	 * setRevenueAmount boxes the double it is given.
	 */
	private Double revenueAmount;
	private String currency;
	private String productId;
	private String orderId;
	private String dspCampaignId;
	private String dspContentId;

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setEventCategory(String eventCategory) {
		this.eventCategory = eventCategory;
	}

	public void setEventLabel(String eventLabel) {
		this.eventLabel = eventLabel;
	}

	public void setEventValue(String eventValue) {
		this.eventValue = eventValue;
	}

	public void setEventValues(Map<String, String> eventValues) {
		this.eventValues = eventValues;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public void setRevenueAmount(double revenueAmount) {
		this.revenueAmount = revenueAmount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public void setDspCampaignId(String dspCampaignId) {
		this.dspCampaignId = dspCampaignId;
	}

	public void setDspContentId(String dspContentId) {
		this.dspContentId = dspContentId;
	}

	/**
	 * Keys are written in a fixed order and a later put with the same key replaces an earlier
	 * value.
	 */
	public JSONObject toJsonEvent(UserInfo userInfo) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("eventName", eventName);
		json.put("eventCategory", eventCategory);
		json.put("eventLabel", eventLabel);
		json.put("eventValue", eventValue);
		if (eventValues != null) {
			// The map's entries go in as a nested object under eventValues, not as top-level keys.
			json.put("eventValues", new JSONObject(eventValues));
		}
		json.put("referrer", referrer);
		json.put("revenueAmount", revenueAmount);
		json.put("currency", currency);
		json.put("productId", productId);
		json.put("orderId", orderId);
		json.put("dspCampaignId", dspCampaignId);
		json.put("dspContentId", dspContentId);
		// Runs after the event's own fields and before the shared ones, so a subclass key that
		// matches a shared key such as clientId is replaced by the shared value.
		onToJson(json);

		json.put("clientId", ElbeLor.getClientId());
		json.put("sdkCoreType", ElbeLor.SDK_CORE_TYPE);
		json.put("sdkCoreVersion", ElbeLor.SDK_CORE_VERSION);
		json.put("sdkType", ElbeLor.SDK_TYPE);
		json.put("sdkVersion", ElbeLor.SDK_VERSION);
		final SessionManager sessionManager = SessionManager.getInstance();
		// The session key is sent only while a session has been started; with no SessionManager
		// instance or before the start the key is left out.
		if (sessionManager != null && sessionManager.isStarted()) {
			json.put("session", sessionManager.getSessionKey());
		}
		putSafely(json, "eventTimestamp", () -> DateTimeUtils.getCurrentTimestamp());
		// The advertising id is read once and reused for both ifa and deviceId, so both come from
		// the same value; if reading it throws, getSafely returns null and that null is passed on.
		final String advertisingId = getSafely(() -> IdentifierManager.getInstance().acquireAdvertisingId());
		// The advertising id is sent only in AES form under the client secret key; if encryption
		// throws, ifa is left out.
		putSafely(json, "ifa", () -> Encryptor.Aes128FromString(advertisingId, ElbeLor.getSecretKey()));
		putSafely(json, "deviceId", () -> IdentifierManager.getInstance().acquireDeviceId(advertisingId));
		putSafely(json, "appVersion", () -> AppInfo.getApplicationVersion());
		putSafely(json, "appId", () -> AppInfo.getApplicationPackageName());
		putSafely(json, "country", () -> SystemInfo.getInstance().getCountry());
		putSafely(json, "carrier", () -> SystemInfo.getInstance().getCarrier());
		putSafely(json, "deviceModelName", () -> SystemInfo.getInstance().getModelName());
		putSafely(json, "deviceOs", () -> SystemInfo.getInstance().getOsName());
		putSafely(json, "deviceOsVersion", () -> SystemInfo.getInstance().getOsVersion());
		if (userInfo != null) {
			// The user info map is copied into a nested userInfo object.
			json.put("userInfo", new JSONObject(userInfo));
		}
		return json;
	}

	/** Subclasses add their own fields here. */
	protected void onToJson(JSONObject json) throws JSONException {
	}

	/**
	 * Any exception from the callable becomes null, which the caller treats as a missing value.
	 */
	private static String getSafely(Callable<String> value) {
		try {
			return value.call();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A null result leaves the key unset, so a failed read never adds an empty field.
	 */
	private static void putSafely(JSONObject json, String key, Callable<String> value) throws JSONException {
		json.put(key, getSafely(value));
	}
}
