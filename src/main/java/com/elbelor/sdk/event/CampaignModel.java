package com.elbelor.sdk.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "campaign" event carrying the ad's ask (its tracking token).
 */
public class CampaignModel extends EventModel {
	private String ask;

	public void setAsk(String ask) {
		this.ask = ask;
	}

	@Override
	protected void onToJson(JSONObject json) throws JSONException {
		json.put("ask", ask);
	}
}
