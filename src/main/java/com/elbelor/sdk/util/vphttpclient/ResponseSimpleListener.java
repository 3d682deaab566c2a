package com.elbelor.sdk.util.vphttpclient;

/**
 * onComplete passes a 2xx response to onSuccess and anything else (including no answer) to
 * onFail; subclasses override what they need.
 */
public class ResponseSimpleListener implements IResponseListener {

	@Override
	public void onComplete(IVPHttpClient client, Response response) {
		if (response != null && response.isSuccessful()) {
			onSuccess(client, response);
		} else {
			onFail(client, response);
		}
	}

	@Override
	public void onSuccess(IVPHttpClient client, Response response) {
	}

	@Override
	public void onFail(IVPHttpClient client, Response response) {
	}
}
