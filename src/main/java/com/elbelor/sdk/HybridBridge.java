/*
 * Routes URLs a WebView tries to load: any URL with the vpbridge scheme is parsed as a command
 * (the host) plus query parameters and dispatched to an SDK call, while other URLs go back to
 * normal WebView handling. Most commands have their work posted to the activity's UI thread, and
 * init answers the page by loading a javascript: URL in the WebView. Both activity and WebView are
 * held weakly, so a collected activity makes work run on the calling thread and a collected
 * WebView drops the reply.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elbelor.sdk.event.EventModel;
import com.elbelor.sdk.util.QueryParamMap;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;

public final class HybridBridge {
    /**
     * Compared case-sensitively with URI.getScheme(), so only an exact lowercase vpbridge scheme
     * counts as a bridge call.
     */
    private static final String BRIDGE_SCHEME = "vpbridge";
    private static final String TAG = HybridBridge.class.getSimpleName();
    /**
     * Weak references keep the bridge from holding the activity and WebView alive; every use must
     * handle get() returning null.
     */
    private final WeakReference<Activity> activityRef;
    private final WeakReference<WebView> webViewRef;

    public HybridBridge(Activity activity, WebView webView) {
        activityRef = new WeakReference<>(activity);
        webViewRef = new WeakReference<>(webView);
    }

    public boolean shouldOverrideUrlLoading(String url) {
        boolean handled = false;
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            VPLog.v(TAG, "URISyntaxException");
            VPExceptionHandler.report(e);
            return handled;
        }

        if (BRIDGE_SCHEME.equals(uri.getScheme())) {
            String command = uri.getHost();
            // getRawQuery keeps the query undecoded, and a URL with no query passes null here.
            QueryParamMap param = new QueryParamMap(uri.getRawQuery());
            handleCommands(command, param);
            // Marked handled even when the command matches none of the branches in handleCommands,
            // so unknown bridge commands are still swallowed.
            handled = true;
        }

        return handled;
    }

    /**
     * Commands are matched by exact string, and an unknown or null command does nothing. Only
     * requestToOpenUrl runs inline; the rest go through runOnUiThread.
     */
    private void handleCommands(String command, QueryParamMap param) {
        if ("requestToInit".equals(command)) {
            requestToInit();
        } else if ("requestToTrack".equals(command)) {
            // The p parameter itself carries a whole query string, which requestToTrack parses a
            // second time.
            String queryString = param.get("p");
            requestToTrack(queryString);
        } else if ("requestToTrackAsk".equals(command)) {
            String ask = param.get("ask");
            requestToTrackAsk(ask);
        } else if ("requestToSetUserInfo".equals(command)) {
            String key = param.get("key");
            String val = param.get("val");
            requestToSetUserInfo(key, val);
        } else if ("requestToOpenUrl".equals(command)) {
            String url = param.get("url");
            String altUrl = param.get("altUrl");
            UrlUtils.openUrls(activityRef.get(), url, altUrl);
        }
    }

    public WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Short-circuit: when the bridge handles the URL, super is not consulted and the
                // returned true stops the WebView from loading it.
                return HybridBridge.this.shouldOverrideUrlLoading(url) || super.shouldOverrideUrlLoading(view, url);
            }
        };
    }


    /**
     * Activity.runOnUiThread runs the action at once when already on the UI thread and otherwise
     * posts it; without an activity the action runs synchronously on the caller's thread.
     */
    private void runOnUiThread(Runnable action) {
        Activity activity = activityRef.get();
        if (activity == null) {
            VPLog.v(TAG, "activity is null. so executing action right away...");
            action.run();
        } else {
            activity.runOnUiThread(action);
        }
    }

    private void requestToInit() {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToInit");

                try {
                    UserInfo userInfo = UserInfo.copy(ElbeLor.getUserInfo());
                    // The JSON text is inlined as a JavaScript literal, giving for example
                    // javascript:window.VP._initDoneFromBridge({...}) once runJavaScript adds its
                    // prefix.
                    String params = new EventModel().toJsonEvent(userInfo).toString();
                    runJavaScript(String.format("window.VP._initDoneFromBridge(%s)", params));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs script by loading a javascript: URL in the WebView; callers reach it through
     * runOnUiThread.
     */
    private void runJavaScript(String js) {
        WebView webView = webViewRef.get();
        if (webView == null) {
            VPLog.v(TAG, "runJavaScript : webView is missing");
        } else {
            VPLog.v(TAG, "runJavaScript : " + js);
            webView.loadUrl(String.format("javascript:%s", js));
        }
    }

    private void requestToTrack(String queryString) {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToTrack : " + queryString);

                QueryParamMap paramMap = new QueryParamMap(queryString);

                String category = paramMap.get("eventCategory");
                String action = paramMap.get("eventName");
                String label = paramMap.get("eventLabel");

                // The presence of revenueAmount alone selects a purchase event; currency, orderId
                // and productId are passed even if absent, and the last two arguments are always
                // null.
                if (paramMap.containsKey("revenueAmount")) {
                    float revenueAmount = paramMap.getFloat("revenueAmount");
                    String currency = paramMap.get("currency");
                    String orderId = paramMap.get("orderId");
                    String productId = paramMap.get("productId");

                    ElbeLor.getInstance().trackPurchaseEvent(
                            category, action, label,
                            revenueAmount, currency, orderId,
                            productId, null, null);
                } else {
                    float value = paramMap.getFloat("eventValue");
                    ElbeLor.getInstance().trackEvent(category, action, label, value);
                }
            }
        });
    }

    private void requestToTrackAsk(String ask) {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToTrackAsk : " + ask);
                ElbeLor.getInstance().getCore().trackCampaign(ask);
            }
        });
    }

    private void requestToSetUserInfo(String key, String val) {
        runOnUiThread(new SafeRunnable() {
            @Override
            protected void runInternal() {
                VPLog.v(TAG, "requestToSetUserInfo : " + key + ", " + val);

                // Unknown keys match no case and are ignored. friends and level must parse as
                // decimal integers: "12" sets 12, while "12a" throws NumberFormatException and
                // returns without changing anything.
                switch (key) {
                    case "accountType":
                        ElbeLor.setUserAccountType(val);
                        break;
                    case "birth":
                        ElbeLor.setUserBirth(val);
                        break;
                    case "friends":
                        Integer friends;
                        try {
                            friends = Integer.valueOf(val);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        ElbeLor.setUserFriends(friends);
                        break;
                    case "gender":
                        ElbeLor.setUserGender(val);
                        break;
                    case "userId":
                        ElbeLor.setUserId(val);
                        break;
                    case "level":
                        Integer level;
                        try {
                            level = Integer.valueOf(val);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        ElbeLor.setUserLevel(level);
                        break;
                    case "serverId":
                        ElbeLor.setUserServerId(val);
                        break;
                }
            }
        });
    }
}
