/*
 * Defines what an ad view presenter must do: attach itself into a VPAdView, report its size and
 * follow lifecycle calls.
 */
package com.elbelor.sdk.ad;

import com.elbelor.sdk.VPAdView;

public interface AdViewRepresenter {

    void destroy();

    void pause();

    void resume();

    int getHeight();

    VPAdView.Listener getAdViewListener();

    void addViewToParent(VPAdView adView, VPAdView.Listener adViewListener);

    int getWidth();

}
