/*
 * Receives callbacks from the push service library and turns some of them into SDK actions. onBind
 * forwards a non-empty user id to ElbeLor as the push token. onMessage copies the "vp" and "aps"
 * entries of the message JSON into a Bundle for PushHelper.treatPushMessage. onNotificationClicked
 * reads the title, description and campaign ids into a PushModel, while the unbind, tag and
 * arrival callbacks only log.
 */
package com.elbelor.sdk.push;

import android.content.Context;
import android.os.Bundle;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.elbelor.sdk.ElbeLor;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VPBaiduPushReceiver extends PushMessageReceiver {

    @Override
    public void onBind(Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode
                + " appid=" + appid
                + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onBind : " + responseString);

        // Only a non-empty userId decides whether a token is registered; errorCode is logged but
        // not checked, and channelId is not forwarded.
        if (StringUtils.isNotEmpty(userId)) {
            ElbeLor.getInstance().registerPushToken(userId);
        }
    }

    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onUnbind " + errorCode + " " + requestId);
    }

    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onSetTags " + errorCode + " " + requestId);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onDelTags " + errorCode + " " + requestId);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onListTags " + errorCode + " " + requestId);
    }

    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onMessage " + message + " " + customContentString);

        try {
            // A message that is not valid JSON is printed and dropped, so PushHelper never sees
            // it.
            JSONObject jsonObject = new JSONObject(message);

            Bundle extra = new Bundle();
            // optString yields an empty string for a missing key and JSON text for a nested value.
            // For example, {"aps":{"alert":"hi"}} stores the string {"alert":"hi"} under "aps".
            extra.putString("vp", jsonObject.optString("vp"));
            extra.putString("aps", jsonObject.optString("aps"));

            PushHelper.treatPushMessage(context, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        PushModel pushModel = new PushModel();
        try {
            // If customContentString is not valid JSON, the exception is printed before any setter
            // runs, which leaves title and message unset too; missing "ci" or "tci" keys become
            // empty strings.
            JSONObject jsonObject = new JSONObject(customContentString);

            pushModel.setTitle(title);
            pushModel.setMessage(description);
            pushModel.setCampaignId(jsonObject.optString("ci"));
            pushModel.setTargetCampaignId(jsonObject.optString("tci"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onNotificationClicked " + title + " " + description + " " + customContentString);
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                                      String description, String customContentString) {
        // Arrival is only logged; no SDK state changes here.
        VPLog.d(TAG, "[BAIDU PUSH RECEIVER] onNotificationArrived " + title + " " + description + " " + customContentString);
    }
}
