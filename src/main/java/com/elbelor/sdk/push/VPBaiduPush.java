package com.elbelor.sdk.push;

import android.content.Context;

@SuppressWarnings("UnusedDeclaration")
public class VPBaiduPush {

    /**
     * Starts the Baidu push service; the bind result arrives in onBind.
     */
    public static void init(Context context, String apiKey) {
        // login type 0: authenticate with the API key
        com.baidu.android.pushservice.PushManager.startWork(context, 0, apiKey);
    }
}
