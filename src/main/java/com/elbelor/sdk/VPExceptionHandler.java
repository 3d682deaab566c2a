/*
 * Reports throwables to an error endpoint. report starts a background thread for each throwable,
 * and that thread posts a parameter map built from the top stack frame, the full trace, SDK
 * identifiers and device and app details. It then logs whether the post succeeded. Each optional
 * field is read in its own try block, so one failing lookup drops only that key. The endpoint is
 * the configured host, or a built-in default when unset or empty, plus a fixed error path.
 */
package com.elbelor.sdk;

import android.util.Log;

import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.system.SystemInfo;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.VPHttpClient;

import java.util.HashMap;
import java.util.Map;

public class VPExceptionHandler {
  private static final String TAG = VPExceptionHandler.class.getSimpleName();

  private static String apiHost = null;

  public static void report(final Throwable e) {

    // A null throwable is ignored and nothing is sent.
    if(e != null) {
      Thread thread = new Thread() {
        @Override
        public void run() {
          boolean success = false;
          try {
            // Any exception from building the map or posting leaves success false, which leads to
            // the stack trace being printed locally instead.
            VPHttpClient.Post(getUrl(), makeParams(e), getHeaders(), null);
            success = true;
          } catch (Exception e) { }

          try {
            if(success) {
              String stackTrace = null;
              if(e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0] != null) {
                stackTrace = e.getStackTrace()[0].toString();
              }
              VPLog.cp(TAG, "Exception reported(" + e.getMessage() + ") : " + stackTrace);
            } else {
              VPLog.cp(TAG, "FAILED to report Exception(" + e.getMessage() + ")!!!");
              e.printStackTrace();
            }
          } catch (Exception e) { }
        }
      };

      thread.start();
    }
  }

  private static HashMap<String, String> makeParams(Throwable e) {
    HashMap<String, String> params = new HashMap<String, String>();

    params.put("methodName", getMethodName(e));
    params.put("className", getClassName(e));
    params.put("stackTrace", getStackTraceString(e));

    params.put("clientId", ElbeLor.getClientId());
    params.put("sdkCoreType", "Android");
    params.put("sdkCoreVersion", "1.2.4");
    params.put("sdkType", ElbeLor.SDK_TYPE);
    params.put("sdkVersion", ElbeLor.SDK_VERSION);

    try {
      // getSessionKey may start a session as a side effect; if no instance exists this throws, and
      // the key is omitted.
      params.put("session", SessionManager.getInstance().getSessionKey());
    } catch (Exception e1) {
    }

    try {
      params.put("eventTimestamp", DateTimeUtils.getCurrentTimestamp());
    } catch (Exception e1) {
    }

    String ifa = null;

    try {
      // ifa is declared outside the block so that deviceId can still use it; if the lookup itself
      // throws, ifa stays null for the deviceId call.
      ifa = IdentifierManager.getInstance().acquireAdvertisingId();
      params.put("ifa", Encryptor.Aes128FromString(ifa, ElbeLor.getSecretKey()));
    } catch (Exception e1) { }

    try {
      params.put("deviceId", IdentifierManager.getInstance().acquireDeviceId(ifa));
    } catch (Exception e1) { }

    try {
      params.put("appVersion", AppInfo.getApplicationVersion());
    } catch (Exception e1) { }

    try {
      params.put("appId", AppInfo.getApplicationPackageName());
    } catch (Exception e1) { }

    try {
      params.put("country", SystemInfo.getInstance().getCountry());
    } catch (Exception e1) { }

    try {
      params.put("carrier", SystemInfo.getInstance().getCarrier());
    } catch (Exception e1) { }

    try {
      params.put("deviceModelName", SystemInfo.getInstance().getModelName());
    } catch (Exception e1) { }

    try {
      params.put("deviceOs", SystemInfo.getInstance().getOsName());
    } catch (Exception e1) { }

    try {
      params.put("deviceOsVersion", SystemInfo.getInstance().getOsVersion());
    } catch (Exception e1) { }

    return params;
  }

  private static String getClassName(Throwable e) {
    // Class and method come from frame 0, the throw site; an empty or absent trace yields null.
    if(e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0] != null) {
      return e.getStackTrace()[0].getClassName();
    }

    return null;
  }

  private static String getMethodName(Throwable e) {
    if(e.getStackTrace() != null && e.getStackTrace().length > 0 && e.getStackTrace()[0] != null) {
      return e.getStackTrace()[0].getMethodName();
    }

    return null;
  }

  private static String getStackTraceString(Throwable e) {
    return Log.getStackTraceString(e);
  }

  public static void setApiHost(String apiHost) {
    VPExceptionHandler.apiHost = apiHost;
  }

  private static String getApiHost() {
    // A null or empty host falls back to the built-in default.
    return (StringUtils.isEmpty(apiHost)) ? "https://analytics.example" : apiHost;
  }

  public static String getUrl() {
    return getApiHost() + "/v2/error";
  }

  public static Map<String, String> getHeaders() {
    // No extra headers are supplied to the post.
    return null;
  }
}
