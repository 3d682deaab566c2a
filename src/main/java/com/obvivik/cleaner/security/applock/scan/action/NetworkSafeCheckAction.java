/*
 * Runs one network safety check chosen by a ScanAction and reports it through the inherited
 * ScanCallbacks methods. run() announces start and update, stores the check's outcome in safe
 * through a NetworkInfoHelper, then calls responseFinish. getResponseResult turns safe and the
 * inherited state into a ScanResult with a start or finish label for that action. After a Wi-Fi
 * encryption check, the network's BSSID and SSID are also stored through WifiDao on a
 * TaskScheduler task.
 */
package com.obvivik.cleaner.security.applock.scan.action;

import android.content.Context;

import com.obvivik.cleaner.security.applock.R;
import com.obvivik.cleaner.security.applock.app.ApplicationEx;
import com.obvivik.cleaner.security.applock.model.dao.WifiDao;
import com.obvivik.cleaner.security.applock.model.pojo.ScanResult;
import com.obvivik.cleaner.security.applock.task.TaskScheduler;
import com.obvivik.cleaner.security.applock.util.NetworkInfoHelper;
import com.obvivik.cleaner.security.applock.util.ResourceUtils;

public class NetworkSafeCheckAction extends ScanCallbacks {
    private Context appContext = ApplicationEx.getInstance().getApplicationContext();
    private boolean safe = true;
    private NetworkInfoHelper netInfo;

    public NetworkSafeCheckAction(ScanAction action, ScanListener listener) {
        super(listener);

        this.action = action;
        this.netInfo = new NetworkInfoHelper(appContext);
        // The cast truncates 1 + 2 * random, which lies in [1, 3), to 1 or 2 before multiplying,
        // so minDuration is 1000 or 2000; for example random 0.6 gives 2.2, then 2, then 2000.
        minDuration = (long) (1 + 2 * Math.random()) * 1000;
    }

    @Override
    public void run() {
        responseStart();
        responseUpdated();

        switch (action) {
            case ACTION_WIFI_ENCRYPT:
                int encryptionType = netInfo.getEncryptionType();
                // Encryption types 0 and -1 count as unsafe; every other value from
                // getEncryptionType counts as safe.
                safe = encryptionType != 0 && encryptionType != -1;
                break;
            case ACTION_DNS_SAFE:
                // The DNS result is used as is, while the ARP and HTTPS-hook results below are
                // negated: a true from checkArp or checkHttpsHook marks the network unsafe.
                safe = netInfo.checkDns();
                break;
            case ACTION_ARP_SAFE:
                safe = !netInfo.checkArp();
                break;
            case ACTION_SSL_SAFE:
                safe = !netInfo.checkHttpsHook();
                break;
            // Other actions leave safe at its initial true.
            default:
                break;
        }

        responseFinish();

        // Recording runs after responseFinish on a TaskScheduler task, so the result is reported
        // without waiting for the WifiDao write.
        if(ScanAction.ACTION_WIFI_ENCRYPT == action) {
            TaskScheduler.run(new Runnable() {
                @Override
                public void run() {
                    WifiDao.addCheckedWifiInfo(new NetworkInfoHelper(ApplicationEx.getInstance()).getBSSID(), new NetworkInfoHelper(ApplicationEx.getInstance()).getSSID());
                }
            });
        }
    }

    @Override
    protected ScanResult getResponseResult() {
        ScanResult result = new ScanResult();
        // safe is copied at every state, so a result built before the check has run reports the
        // initial true.
        result.safe = safe;
        // For each of the four actions, state 1 or 2 selects the start string and state 3 or 4 the
        // finish string; any other state or action leaves label unassigned.
        switch (action) {
            case ACTION_WIFI_ENCRYPT:
                if (1 == state) {
                    result.label = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                } else if (2 == state) {
                    result.label = ResourceUtils.getString(R.string.wifi_encrypt_scan_start);
                } else if (3 == state || 4 == state) {
                    result.label = ResourceUtils.getString(R.string.wifi_encrypt_scan_finish);
                }
                break;
            case ACTION_DNS_SAFE:
                if (1 == state) {
                    result.label = ResourceUtils.getString(R.string.dns_safe_scan_start);
                } else if (2 == state) {
                    result.label = ResourceUtils.getString(R.string.dns_safe_scan_start);
                } else if (3 == state || 4 == state) {
                    result.label = ResourceUtils.getString(R.string.dns_safe_scan_finish);
                }
                break;
            case ACTION_ARP_SAFE:
                if (1 == state) {
                    result.label = ResourceUtils.getString(R.string.arp_attack_scan_start);
                } else if (2 == state) {
                    result.label = ResourceUtils.getString(R.string.arp_attack_scan_start);
                } else if (3 == state || 4 == state) {
                    result.label = ResourceUtils.getString(R.string.arp_attack_scan_finish);
                }
                break;
            case ACTION_SSL_SAFE:
                if (1 == state) {
                    result.label = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                } else if (2 == state) {
                    result.label = ResourceUtils.getString(R.string.ssl_safe_scan_start);
                } else if (3 == state || 4 == state) {
                    result.label = ResourceUtils.getString(R.string.ssl_safe_scan_finish);
                }
                break;
        }

        return result;
    }
}
