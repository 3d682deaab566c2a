/*
 * Singleton that hands out ad adapters in three ways. getAdAdapter keeps one adapter per session
 * key and rebuilds it from the session's provider whenever the key changes. getAdAdapter(name)
 * reads a registry filled once by initInstance, and a per-placement map remembers which adapter
 * cached an interstitial. getInstance returns null until initInstance has run.
 */
package com.elbelor.sdk.ad.adapter;

import com.elbelor.sdk.SessionManager;
import com.elbelor.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class AdAdapterSelector {
    private static final String DEFAULT_PROVIDER = "vp";

    private static AdAdapterSelector instance;

    /**
     * Replaces any earlier instance, dropping its current adapter and its cached-placement map;
     * "vp" is always registered, and "adx" only when the Google ads class loads.
     */
    public static void initInstance() {
        instance = new AdAdapterSelector();

        instance.adapterMap.put("vp", new ElbeLorAdAdapter());

        try {
            // Class.forName throws when the library is not on the classpath; that exception is
            // swallowed, which leaves "adx" unregistered.
            Class klass = Class.forName("com.google.android.gms.ads.InterstitialAd");
            if (klass != null) {
                instance.adapterMap.put("adx", new GoogleAdXAdapter());
            }
        } catch (Exception e) {}
    }

    public static AdAdapterSelector getInstance() {
        return instance;
    }

    /**
     * latestAdapter and latestSessionKey form a pair: the adapter is reused only while the session
     * key stays the same.
     */
    private AdAdapter latestAdapter;
    private String latestSessionKey;

    private Map<String, AdAdapter> adapterMap;
    private Map<String, AdAdapter> cachedAdapter;

    private AdAdapterSelector() {
        this.adapterMap = new HashMap<>();
        this.cachedAdapter = new HashMap<>();
    }

    public void refresh() {
    }

    public AdAdapter getAdAdapter() {
        String sessionKey = SessionManager.getInstance().getSessionKey();

        boolean needsCreate = (latestAdapter == null);
        // Example: after an adapter was built for session key "A", a call under key "B" builds a
        // fresh adapter, and the old one's per-instance state is no longer reachable here.
        boolean hasSessionChanged = StringUtils.isDifferent(sessionKey, latestSessionKey);

        if (needsCreate || hasSessionChanged) {
            AdAdapter adapter = createAdAdapter();

            latestSessionKey = sessionKey;
            latestAdapter = adapter;
        }

        return latestAdapter;
    }

    public AdAdapter getAdAdapter(String name) {
        // Null for any name not registered, such as "adx" when the Google library is absent.
        return this.adapterMap.get(name);
    }

    public void pushCachedInterstitialAdapter(String placement, AdAdapter adapter) {
        // One adapter per placement; pushing the same placement again replaces the earlier entry.
        cachedAdapter.put(placement, adapter);
    }

    public AdAdapter getCachedInterstitialAdapter(String placemnet) {
        return cachedAdapter.get(placemnet);
    }

    public AdAdapter popCachedInterstitialAdapter(String placemnet) {
        // Removes the entry, so a following get for the same placement returns null.
        return cachedAdapter.remove(placemnet);
    }

    /**
     * GOOGLE and ADCOLONY are used only when their library class loads. Any other provider, or a
     * missing library, falls back to the ElbeLor adapter.
     */
    private AdAdapter createAdAdapter() {
        if (SessionManager.getInstance().getAdProvider() == SessionManager.AdProvider.GOOGLE) {
            try {
                Class klass = Class.forName("com.google.android.gms.ads.InterstitialAd");
                if (klass != null) {
                    return new GoogleAdXAdapter();
                }
            } catch (Exception e) {
                // it's okay, No Dependencies
            }
        }

        if (SessionManager.getInstance().getAdProvider() == SessionManager.AdProvider.ADCOLONY) {
            try {
                Class klass = Class.forName("com.jirbo.adcolony.AdColony");
                if (klass != null) {
                    return new AdColonyAdapter();
                }
            } catch (Exception e) {
                // it's okay, No Dependencies
            }
        }

        return new ElbeLorAdAdapter();
    }
}
