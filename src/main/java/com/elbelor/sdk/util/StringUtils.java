package com.elbelor.sdk.util;

/**
 * Null-safe string checks.
 */
public final class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True when both are null or both hold the same text. */
	public static boolean isSame(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isSameIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static boolean isDifferent(String a, String b) {
		return !isSame(a, b);
	}
}
