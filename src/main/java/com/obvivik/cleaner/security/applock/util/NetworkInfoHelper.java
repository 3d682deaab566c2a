package com.obvivik.cleaner.security.applock.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obvivik.cleaner.security.applock.log.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Safety checks of the current network, run on this device: the Wi-Fi encryption, the DNS
 * answers, the ARP table and the certificates HTTPS trusts. The checks block; run them off the
 * main thread.
 */
public class NetworkInfoHelper {
    private static final String TAG = "network_check";
    private static final String UNKNOWN_SSID = "<unknown ssid>";
    private static final String EMPTY_MAC = "00:00:00:00:00:00";

    private final WifiManager wifiManager;

    public NetworkInfoHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private WifiInfo connectionInfo() {
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    public String getBSSID() {
        WifiInfo info = connectionInfo();
        return info == null ? null : info.getBSSID();
    }

    public String getSSID() {
        WifiInfo info = connectionInfo();
        return info == null ? "" : convertValidString(info.getSSID());
    }

    /**
     * Encryption of the connected Wi-Fi, from the capabilities its access point announces in the
     * last scan: 0 none, 1 WEP, 2 WPA/WPA2/WPA3 personal, 3 enterprise (EAP), -1 unknown (no
     * connection, or the access point is not in the scan results).
     */
    public int getEncryptionType() {
        String bssid = getBSSID();
        if (bssid == null || wifiManager == null) {
            return -1;
        }
        try {
            List<ScanResult> results = wifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    if (bssid.equalsIgnoreCase(result.BSSID)) {
                        String capabilities = result.capabilities == null ? "" : result.capabilities;
                        if (capabilities.contains("EAP")) {
                            return 3;
                        }
                        if (capabilities.contains("PSK") || capabilities.contains("SAE")) {
                            return 2;
                        }
                        if (capabilities.contains("WEP")) {
                            return 1;
                        }
                        return 0;
                    }
                }
            }
        } catch (SecurityException e) {
            Logger.d(TAG, "scan results not allowed: " + e.getMessage());
        }
        return -1;
    }

    /**
     * True when DNS answers look honest: a name under the reserved ".invalid" domain (RFC 6761),
     * which never exists, must not resolve. A resolver that returns an address for it forges
     * answers.
     */
    public boolean checkDns() {
        String name = UUID.randomUUID().toString().replace("-", "") + ".invalid";
        try {
            InetAddress[] addresses = InetAddress.getAllByName(name);
            Logger.d(TAG, name + " resolved to " + addresses[0].getHostAddress());
            return false;
        } catch (UnknownHostException e) {
            return true;
        }
    }

    /**
     * True when the ARP table (/proc/net/arp) shows one hardware address for two IP addresses,
     * the trace of ARP spoofing.
     */
    public boolean checkArp() {
        Map<String, String> ipByMac = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            // header: IP address, HW type, Flags, HW address, Mask, Device
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] columns = line.trim().split("\\s+");
                if (columns.length < 4) {
                    continue;
                }
                String ip = columns[0];
                String mac = columns[3].toLowerCase();
                if (EMPTY_MAC.equals(mac)) {
                    continue;
                }
                String other = ipByMac.put(mac, ip);
                if (other != null && !other.equals(ip)) {
                    Logger.d(TAG, "arp: " + mac + " answers for " + other + " and " + ip);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "arp table not readable: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    /**
     * True when HTTPS can be intercepted: a user-installed CA certificate is trusted (aliases
     * "user:..." in the AndroidCAStore), so a proxy holding its key can read HTTPS traffic.
     */
    public boolean checkHttpsHook() {
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (alias.startsWith("user:")) {
                    Logger.d(TAG, "user CA certificate: " + alias);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "CA store not readable: " + e.getMessage());
        }
        return false;
    }

    /**
     * The SSID as people read it: the quotes WifiInfo puts around a readable name are removed, and
     * a missing or unknown SSID gives "".
     */
    public static String convertValidString(String ssid) {
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
