package com.elbelor.sdk.util.vphttpclient;

/**
 * Told of a finished request. onComplete is called once for every request, answered or failed.
 */
public interface IResponseListener {
	void onComplete(IVPHttpClient client, Response response);

	void onSuccess(IVPHttpClient client, Response response);

	void onFail(IVPHttpClient client, Response response);
}
