/*
 * Tracks one process-wide analytics session through a singleton created by initInstance. It holds
 * the session key, start time, last ping time and the selected ad provider, which defaults to
 * ELBELOR. startIfNot and stop change the started flag under the instance lock and send the start
 * or stop request. A key is regenerated only when none exists or the ping window has lapsed, and
 * each regeneration also resets the start time and refreshes the ad adapter selection.
 */
package com.elbelor.sdk;

import com.elbelor.sdk.ad.adapter.AdAdapterSelector;
import com.elbelor.sdk.request.SessionStartRequest;
import com.elbelor.sdk.request.SessionStopRequest;
import com.elbelor.sdk.system.AppInfo;
import com.elbelor.sdk.system.Encryptor;
import com.elbelor.sdk.util.DateTimeUtils;
import com.elbelor.sdk.util.StringUtils;

import java.util.Random;

public final class SessionManager {
  private static final String TAG = "SessionManager";
  public static enum AdProvider { ELBELOR("ElbeLor"), GOOGLE("Google"), ADCOLONY("AdColony");
    private String value;
    private AdProvider(String v) { this.value = v; }
    public String getValue() { return value; }
  }
  
  private final Config config;
  private static SessionManager instance;
  private AdProvider adProvider = AdProvider.ELBELOR;
  private long startTimestamp = 0;
  private String sessionKey;
  private boolean started = false;
  private long lastPing = 0;
  
  protected SessionManager(Config config) {
    this.config = config;
  }
  
  public static void initInstance(Config config) {
    instance = new SessionManager(config);
  }
  /**
   * Returns null until initInstance has run.
   */
  public static SessionManager getInstance() {
    return instance;
  }
  
  public boolean isStarted() {
    return started;
  }
  
  public String getSessionKey() {
    // The first read starts the session, which generates the key as a side effect.
    if (sessionKey == null) {
      startIfNot();
    }
    
    return sessionKey;
  }
  
  public long getStartTimestamp(){
    return startTimestamp;
  }
  
  public long getPlayDuration(){
    // Gives whole seconds since start, truncated; it is 0 while stopped, because stop resets the
    // start time.
    return getStartTimestamp() > 0 ? ( System.currentTimeMillis() - getStartTimestamp() ) / 1000 : 0;
  }
  
  public void startIfNot() {
    synchronized (this) {
      if (!started) {
        started = true;
        updateSessionKey();
        new SessionStartRequest().send();
      }
    }
  }
  
  public void stop() {
    synchronized (this) {
      if (started) {
        new SessionStopRequest().send();
        started = false;
        // Zeroing both timestamps makes pingExpired true afterwards, so the next start builds a
        // fresh key even though the old one is kept.
        lastPing = 0;
        startTimestamp = 0;
      }
    }
  }
  
  public boolean pingExpired() {
    // Example: start at 1,000,000 ms, last ping at 1,030,000 and an interval of 60,000 means
    // expiry once the clock passes 1,090,000.
    long latestSessionTimestamp = Math.max(startTimestamp, lastPing);
    
    return ( latestSessionTimestamp + config.getPingInterval() < System.currentTimeMillis());  
  }
  
  public void updateSessionKey() {
    if (StringUtils.isEmpty(sessionKey) || pingExpired()) {
      // The random value, from 0 to 998, keeps keys apart when the other inputs coincide.
      int randomNum = new Random().nextInt(999);
      String input = IdentifierManager.getInstance().acquireDeviceId() + AppInfo.getApplicationPackageName() + DateTimeUtils.getCurrentTimestamp() + randomNum;
      byte[] sha256bytes = Encryptor.Sha256DataFromString(input);
      sessionKey = Encryptor.Base64StringFromHexData(sha256bytes);
      startTimestamp = System.currentTimeMillis();
      AdAdapterSelector.getInstance().refresh();
    }
  }
  
  public void updateLastPingTime() {
    lastPing = System.currentTimeMillis();
  }

  public void setAdProvider(AdProvider adProvider) {
    this.adProvider = adProvider;
  }

  public AdProvider getAdProvider() {
    return adProvider;
  }
  
}
