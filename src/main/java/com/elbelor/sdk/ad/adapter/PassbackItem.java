/*
 * Describes one candidate in a fallback chain: the adapter to use, the network-specific placement
 * that adapter sends to its network, and the original placement reported back to the app. It also
 * carries the ad dimension and per-network options such as the testing flag, the child-directed
 * flag, size overrides and string extras. Adapters read it while building requests; for example,
 * GoogleAdXAdapter uses the placement as ad unit id, the effective size for banners and the
 * child-directed flag. Both constructors make the original placement equal to the placement;
 * setOriginalPlacement can change it afterwards.
 */
package com.elbelor.sdk.ad.adapter;

import com.elbelor.sdk.AdDimension;
import com.elbelor.sdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public final class PassbackItem {

    /**
     * Key of the extra that ElbeLorAdAdapter forwards to AdManager as the content sequence.
     */
    public static final String EXTRA_KEY_CONTENT_SEQ = "contentSeq";

    private AdAdapter adAdapter;
    private String placement;
    private String originalPlacement;
    private AdDimension adDimension;
    private Map<String, String> extras;
    private boolean testing;
    private boolean childrenDirected;
    private String clickAsk;
    private int suggestedWidth;
    private int suggestedHeight;

    public PassbackItem() {

    }

    public PassbackItem(AdAdapter adAdapter, String placement, AdDimension adDimension) {
        this.adAdapter = adAdapter;
        this.placement = placement;
        this.originalPlacement = placement;
        this.adDimension = adDimension;
    }

    public PassbackItem(String providerString, String placement, AdDimension adDimension) throws Exception {
        // The provider string is resolved through AdAdapterSelector, and an unknown provider makes
        // construction fail instead of leaving a null adapter.
        this.adAdapter = AdAdapterSelector.getInstance().getAdAdapter(providerString);
        if (null == this.adAdapter) {
            throw new Exception("Provider '" + providerString + "' is not supported.");
        }

        this.placement = placement;
        this.originalPlacement = placement;
        this.adDimension = adDimension;
    }

    public void setAdAdapter(AdAdapter adAdapter) {
        this.adAdapter = adAdapter;
    }

    public AdAdapter getAdAdapter() {
        return adAdapter;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    public void setOriginalPlacement(String originalPlacement) {
        this.originalPlacement = originalPlacement;
    }

    public String getOriginalPlacement() {
        return originalPlacement;
    }

    public void setAdDimension(AdDimension adDimension) {
        this.adDimension = adDimension;
    }

    public AdDimension getAdDimension() {
        return adDimension;
    }

    public boolean isValid() {
        // Requires an adapter, a non-empty placement and a dimension; the options and extras are
        // not checked.
        return null != adAdapter && StringUtils.isNotEmpty(placement) && null != adDimension;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setChildrenDirected(boolean childrenDirected) {
        this.childrenDirected = childrenDirected;
    }

    public boolean isChildrenDirected() {
        return childrenDirected;
    }

    public String getClickAsk() {
        return clickAsk;
    }

    public void setClickAsk(String clickAsk) {
        this.clickAsk = clickAsk;
    }

    public void setSuggestedWidth(int suggestedWidth) {
        this.suggestedWidth = suggestedWidth;
    }

    public void setSuggestedHeight(int suggestedHeight) {
        this.suggestedHeight = suggestedHeight;
    }

    public int getEffectiveWidth() {
        // A non-zero suggestion wins; otherwise the dimension's width is used, e.g. suggested 0
        // with a 320-wide dimension gives 320, and no suggestion with no dimension gives 0.
        return suggestedWidth != 0 ? suggestedWidth : null == adDimension ? 0 : adDimension.getPlacementWidth();
    }

    public int getEffectiveHeight() {
        return suggestedHeight != 0 ? suggestedHeight : null == adDimension ? 0 : adDimension.getPlacementHeight();
    }

    public void putExtra(String key, String value) {
        // Empty keys and null values are ignored silently, so getExtra never returns a stored
        // null.
        if (StringUtils.isEmpty(key) || null == value) {
            return;
        }

        if (null == extras) {
            extras = new HashMap<String, String>();
        }

        extras.put(key, value);
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public String getExtra(String key) {
        // Null for an empty key, for an item with no extras yet, or for an absent key.
        return StringUtils.isEmpty(key) || null == extras ? null : extras.get(key);
    }
}
