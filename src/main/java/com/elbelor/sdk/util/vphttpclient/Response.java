package com.elbelor.sdk.util.vphttpclient;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * A finished HTTP exchange: status code (-1 when no answer came), content type and body bytes.
 */
public class Response {
	private final int statusCode;
	private final String contentType;
	private final byte[] body;

	public Response(int statusCode, String contentType, byte[] body) {
		this.statusCode = statusCode;
		this.contentType = contentType;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public boolean isSuccessful() {
		return statusCode >= 200 && statusCode < 300;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getBody() {
		return body;
	}

	/** The body as text in the charset the content type names (UTF-8 otherwise). */
	public String getBodyString() throws IOException {
		if (body == null) {
			throw new IOException("No response body (status " + statusCode + ")");
		}
		Charset charset = Charset.forName("UTF-8");
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					try {
						charset = Charset.forName(part.substring(8).replace("\"", ""));
					} catch (Exception e) { /* keep UTF-8 */ }
				}
			}
		}
		return new String(body, charset);
	}
}
