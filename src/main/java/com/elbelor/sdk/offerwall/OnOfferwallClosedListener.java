package com.elbelor.sdk.offerwall;

/**
 * Passed to ElbeLor.openOfferwall for the offerwall library; the SDK calls no member of it.
 */
public interface OnOfferwallClosedListener {
}
