package com.elbelor.sdk.event;

import android.content.Context;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.UserInfo;
import com.elbelor.sdk.system.ScreenInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The query of an ad request (/mimp, /mview): placement, size, number of ads and orientation, plus
 * the fields every event carries; the user info goes as one JSON-encoded parameter.
 */
public class AdQueryModel {
	private final Context context;
	private final String placement;
	private final AdDimension dimension;
	private final int numberToRequest;

	public AdQueryModel(Context context, String placement, AdDimension dimension, int numberToRequest) {
		this.context = context;
		this.placement = placement;
		this.dimension = dimension;
		this.numberToRequest = numberToRequest;
	}

	public HashMap<String, String> toJsonEncodedParams(HashMap<String, String> userInfo) {
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			JSONObject common = new EventModel().toJsonEvent(UserInfo.copy(userInfo));
			Iterator<String> keys = common.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				params.put(key, common.get(key).toString());
			}
		} catch (JSONException e) {
			// the ad query goes out with its own parameters only
		}
		params.put("placement", placement);
		if (dimension != null) {
			params.put("width", String.valueOf(dimension.getPlacementWidth()));
			params.put("height", String.valueOf(dimension.getPlacementHeight()));
		}
		params.put("count", String.valueOf(numberToRequest));
		if (context != null) {
			params.put("orientation", ScreenInfo.isScreenLandscape(context) ? "landscape" : "portrait");
		}
		return params;
	}
}
