package com.elbelor.sdk.ad.vast;

/** A VAST Companion (shown next to the video, e.g. the 320x480 interstitial end card). */
public class CompanionAd extends ComplexAd {
}
