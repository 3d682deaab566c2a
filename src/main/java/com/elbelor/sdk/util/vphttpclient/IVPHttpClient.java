package com.elbelor.sdk.util.vphttpclient;

/**
 * The request handed back to its listener with the response.
 */
public interface IVPHttpClient {
}
