/*
 * Splits a raw query on '&' and '=' and URL-decodes each key and value as UTF-8. The typed getters
 * turn a missing or bad value into 0 or false rather than throwing.
 */
package com.elbelor.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * A raw URL query ("a=1&b=x%20y") decoded into a map. The typed getters give 0 / false for a
 * missing or unreadable value instead of throwing.
 */
public class QueryParamMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public QueryParamMap(String rawQuery) {
		// A null or empty query leaves the map empty.
		if (rawQuery == null || rawQuery.length() == 0) {
			return;
		}
		for (String pair : rawQuery.split("&")) {
			// Empty pieces, such as those from "a=1&&b=2", are skipped.
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			// A pair without '=' maps its key to "", so "flag" gives flag=.
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// When a key repeats, the last value is kept; "a=1&a=2" gives a=2.
			put(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			// Besides '%' escapes, URLDecoder also turns '+' into a space; a malformed escape such
			// as "%zz" throws and the raw text is kept.
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return s;
		}
	}

	public int getInt(String key) {
		try {
			// A missing key makes get return null, which throws here and gives 0.
			return Integer.parseInt(get(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public float getFloat(String key) {
		try {
			return Float.parseFloat(get(key).trim());
		} catch (Exception e) {
			return 0f;
		}
	}

	public boolean getBoolean(String key) {
		// Only "true" in any case or exactly "1" count as true; a missing key gives false.
		return "true".equalsIgnoreCase(get(key)) || "1".equals(get(key));
	}
}
