/*
 * Sends one HTTP request per call and hands the result to the listener as a Response. Request
 * builds an instance holding the method, URL, parameters, headers and listener, then runs execute
 * on the calling thread or on a new one. execute encodes the parameters, connects, reads the whole
 * body, disconnects and only then calls onComplete once. A failure in any of these steps, such as
 * a bad URL or a timeout, becomes a Response with status -1 and no body or content type.
 */
package com.elbelor.sdk.util.vphttpclient;

import com.elbelor.sdk.util.VPLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP client on HttpURLConnection. The forms without the async flag run on the calling thread and
 * have told the listener before they return; async=true runs the request on a new thread. GET
 * parameters go into the query string, POST parameters into a form body. The listener (may be
 * null) always gets onComplete, with a status of -1 when the request failed.
 */
public class VPHttpClient implements IVPHttpClient {
	private static final String TAG = "VPHttpClient";
	/**
	 * Applies separately to connecting and to each blocking read, so a slow transfer can take
	 * longer than 15 seconds in total.
	 */
	private static final int TIMEOUT_MS = 15000;

	private final String method;
	private final String url;
	private final Map<String, String> params;
	private final Map<String, String> headers;
	private final IResponseListener listener;

	private VPHttpClient(String method, String url, Map<String, String> params, Map<String, String> headers, IResponseListener listener) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.headers = headers;
		this.listener = listener;
	}

	public static void Get(String url, Map<String, String> query, Map<String, String> headers, IResponseListener listener) {
		Request("GET", url, query, headers, listener, false);
	}

	public static void Get(String url, Map<String, String> query, Map<String, String> headers, IResponseListener listener, boolean async) {
		Request("GET", url, query, headers, listener, async);
	}

	public static void Post(String url, Map<String, String> form, Map<String, String> headers, IResponseListener listener) {
		Request("POST", url, form, headers, listener, false);
	}

	public static void Request(String method, String url, Map<String, String> params, Map<String, String> headers, IResponseListener listener, boolean async) {
		final VPHttpClient client = new VPHttpClient(method, url, params, headers, listener);
		if (async) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					client.execute();
				}
			}).start();
		} else {
			client.execute();
		}
	}

	private void execute() {
		Response response;
		HttpURLConnection connection = null;
		try {
			boolean isGet = "GET".equalsIgnoreCase(method);
			String encoded = encode(params);
			String target = url;
			if (isGet && encoded.length() > 0) {
				target += (url.contains("?") ? "&" : "?") + encoded;
			}
			VPLog.v(TAG, method + " " + target);
			connection = (HttpURLConnection) new URL(target).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod(method.toUpperCase());
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// Every method other than GET sends the encoded parameters as a form body; the fixed
			// length streams it with a known Content-Length, and the Content-Type set here
			// replaces any passed in headers.
			if (!isGet) {
				byte[] body = encoded.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and up are read from the error stream, which can be null; readAll
			// turns that into an empty body, so these still arrive with their real status.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			response = new Response(status, connection.getContentType(), readAll(in));
		} catch (Exception e) {
			VPLog.v(TAG, method + " " + url + " failed : " + e);
			response = new Response(-1, null, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// The listener runs after disconnect, on whichever thread ran execute.
		if (listener != null) {
			listener.onComplete(this, response);
		}
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		if (in == null) {
			return new byte[0];
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Pairs with a null key or value are skipped; the rest are joined with '&' as
				// key=value, both sides URL-encoded in UTF-8, so {q: "a b"} gives "q=a+b".
				if (param.getKey() == null || param.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
