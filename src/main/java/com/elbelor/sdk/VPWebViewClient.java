/*
 * Drives an MRAID-style JavaScript bridge in an ad WebView. When a page finishes, it sends change
 * events in a fixed order (state loading, default properties, supported features, state default)
 * and then a delayed ready event through window.mraidbridge. Each event is a JSON object written
 * into a javascript: URL and loaded in the WebView. The WebView and context are held weakly, so
 * calls do nothing once either is collected or the hosting activity is finishing.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbelor.sdk.system.ScreenInfo;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class VPWebViewClient extends WebViewClient {
    private static final String TAG = VPWebViewClient.class.getSimpleName();

    /**
     * Weak references let the WebView and activity be collected while this client is still
     * attached. Every use checks for null first.
     */
    private final WeakReference<WebView> webViewRef;
    private final WeakReference<Context> contextRef;

    public VPWebViewClient(WebView webView, Context context) {
        webViewRef = new WeakReference<WebView>(webView);
        contextRef = new WeakReference<>(context);

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        VPLog.v(TAG, "onPageFinished");

        // The page is told it is loading, given its properties and features, and moved to default
        // before ready, so it has its environment before the ready event. Ready alone is posted
        // 100 ms later.
        fireChangedEventState("loading");
        fireChangedEventWithDefaultProps();
        fireChangedEventWithSupports();
        fireChangedEventState("default");
        fireReadyEvent();
    }

    private void fireChangedEvent(final JSONObject jobj) {
        final String jsonStr = jobj.toString();
        // The && guard turns the call into a no-op on pages that do not define window.mraidbridge.
        callJavascript(String.format("window.mraidbridge && window.mraidbridge.fireChangeEvent(%s)", jsonStr));
    }

    /**
     * Public, so callers can push other state values after loading. A JSON failure is reported and
     * no event is sent.
     */
    public void fireChangedEventState(final String state) {
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("state", state);
        }
        catch (JSONException e) {
            VPExceptionHandler.report(e);
            return;
        }

        fireChangedEvent(jobj);
    }

    /**
     * maxSize uses the screen size and screenSize uses the display size, each converted to a dip
     * JSON object by ScreenInfo.
     */
    private void fireChangedEventWithDefaultProps() {
        JSONObject jobj = new JSONObject();

        try {
            jobj
                    .put("placementType", "interstitial")
                    .put("viewable", true)
                    .put("maxSize", ScreenInfo.toJsonObjectDipWithSize(ScreenInfo.getScreenSize(contextRef.get())))
                    .put("screenSize", ScreenInfo.toJsonObjectDipWithSize(ScreenInfo.getDisplaySize(contextRef.get())))
            ;
        }
        catch (JSONException e) {
            VPExceptionHandler.report(e);
            return;
        }

        fireChangedEvent(jobj);
    }

    /**
     * Fixed capability flags: sms, calendar and storePicture are reported as unsupported, and the
     * other three as supported.
     */
    private void fireChangedEventWithSupports() {
        JSONObject jobj = new JSONObject();

        try {
            JSONObject jprop = new JSONObject();

            jprop
                    .put("sms", false)
                    .put("calendar", false)
                    .put("storePicture", false)
                    .put("inlineVideo", true)
                    .put("blockCampaign", true)
                    .put("floatVideo", true)
            ;

            jobj.put("supports", jprop);
        }
        catch (JSONException e) {
            VPExceptionHandler.report(e);
            return;
        }

        fireChangedEvent(jobj);
    }

    private void fireReadyEvent() {
        // Only the ready event is delayed, by 100 ms, through the WebView's own queue.
        callJavascript("window.mraidbridge && window.mraidbridge.fireReadyEvent()", 100);
    }

    public void callJavascript(final String js) {
        VPLog.v(TAG, "javascript:" + js);

        // The activity check comes first, so no script is loaded into a page whose activity is
        // finishing.
        Runnable ready = new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if(context instanceof Activity
                        && SdkUtils.isActivityFinishing((Activity) context)) {
                    return;
                }
                try {
                    WebView webView = webViewRef.get();
                    if(webView != null) {
                        webView.loadUrl(String.format("javascript:%s", js));
                    }
                }
                catch (Exception e) {
                    VPExceptionHandler.report(e);
                }
            }
        };
        // Runs on the calling thread right away, unlike the delayed overload, which posts to the
        // WebView.
        ready.run();
    }

    private void callJavascript(final String js, long delay) {
        VPLog.v(TAG, "javascript:" + js);

        Runnable ready = new Runnable() {
            @Override
            public void run() {
                Context context = contextRef.get();
                if(context instanceof Activity
                        && SdkUtils.isActivityFinishing((Activity) context)) {
                    return;
                }
                try {
                    WebView webView = webViewRef.get();
                    if(webView != null) {
                        webView.loadUrl(String.format("javascript:%s", js));
                    }
                }
                catch (Exception e) {
                    VPExceptionHandler.report(e);
                }
            }
        };
        // If the WebView is already gone nothing is posted. Otherwise the same checks run again
        // when the Runnable fires after the delay.
        WebView webView = webViewRef.get();
        if(webView != null) {
            webView.postDelayed(ready, delay);
        }
    }
}
