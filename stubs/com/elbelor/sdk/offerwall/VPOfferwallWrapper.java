// Stand-in for the SDK's wrapper over the outside offerwall library (not served here): no
// offerwall is available, so init, usePoint and getPoint report failure and the rest only log.
package com.elbelor.sdk.offerwall;

import android.content.Context;

import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.util.VPLog;

public class VPOfferwallWrapper {
	private static final String TAG = "VPOfferwallWrapper";
	private static final String UNAVAILABLE = "offerwall library is not available";

	public VPOfferwallWrapper(Context context) {
	}

	public void init(Context context, String userId, String clientId, ElbeLor.OfferwallInitListener listener) {
		VPLog.cp(TAG, "init(" + userId + ") : " + UNAVAILABLE);
		if (listener != null) {
			listener.failedToInit();
		}
	}

	public void open(Context context, OnOfferwallClosedListener listener) {
		VPLog.cp(TAG, "open : " + UNAVAILABLE);
	}

	public void usePoint(Context context, int point, UsePointListener listener) {
		listener.failedToUse(UNAVAILABLE);
	}

	public void getPoint(Context context, GetPointListener listener) {
		listener.failedToGet(UNAVAILABLE);
	}

	public void appExecute(Context context, String clientId) {
		VPLog.cp(TAG, "appExecute : " + UNAVAILABLE);
	}

	public void joinComplete(Context context, String clientId) {
		VPLog.cp(TAG, "joinComplete : " + UNAVAILABLE);
	}

	public void missionComplete(Context context, String clientId) {
		VPLog.cp(TAG, "missionComplete : " + UNAVAILABLE);
	}
}
