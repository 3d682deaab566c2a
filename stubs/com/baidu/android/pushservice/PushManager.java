// Stand-in for the Baidu cloud push service client (a push service, not reachable here):
// startWork only logs; the service never binds, so no token (userId) is ever delivered.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
		Log.i(PushMessageReceiver.TAG, "startWork(" + loginType + ") : push service not available, no registration");
	}
}
