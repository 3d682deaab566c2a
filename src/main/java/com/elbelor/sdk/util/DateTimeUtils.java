/*
 * Formats instants as ISO-8601-style strings with a colon in the zone offset, and compares such
 * strings. All formatting shares one lazily built SimpleDateFormat; the UTC variants clone it
 * before changing its time zone so the shared instance keeps the device's default zone.
 */
package com.elbelor.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils {
	private static final String TAG = DateTimeUtils.class.getSimpleName();

	private static SimpleDateFormat dateFormat = null;

	public static String getCurrentTimestamp() {
		final SimpleDateFormat format = getSimpleDateFormat();
		final Date now = new Date();

		// The pattern's Z prints offsets such as +0900; putting a colon before the last two digits
		// gives +09:00.
		return format.format(now).replaceFirst("(\\d\\d)$", ":$1");
	}

	public static String getCurrentUTCTimestamp() {
		// Cloned because setTimeZone would otherwise switch the shared formatter to UTC for every
		// later caller.
		final SimpleDateFormat format = (SimpleDateFormat) getSimpleDateFormat().clone();
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		final Date now = new Date();

		return format.format(now).replaceFirst("(\\d\\d)$", ":$1");
	}

	public static String getUTCTimestampWithOffsetFromNow(int numberOfDaysFromNow) {
		final SimpleDateFormat format = (SimpleDateFormat) getSimpleDateFormat().clone();
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		// Adds whole calendar days in the default zone before formatting in UTC; negative values
		// go back in time.
		c.add(Calendar.DATE, numberOfDaysFromNow);

		return format.format(c.getTime()).replaceFirst("(\\d\\d)$", ":$1");
	}

	public static String foreverUTCTimestamp() {
		return "9999-12-01T00:00:00+00:00";
	}

	public static String getTimestamp(long unixTimestamp) {
		final SimpleDateFormat format = getSimpleDateFormat();
		final Date now = new Date(unixTimestamp);

		return format.format(now).replaceFirst("(\\d\\d)$", ":$1");
	}

	/**
	 * Tries Locale.ENGLISH, then Locale.US, then Locale.GERMAN, moving on whenever construction
	 * throws an AssertionError; once built, the formatter is reused.
	 */
	private static SimpleDateFormat getSimpleDateFormat() {
		if (dateFormat == null) {
			try {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
			} catch (AssertionError e) {
				// 아래에서 다른 Locale 로 다시 시도합니다.
			}
		}

		if (dateFormat == null) {
			try {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			} catch (AssertionError e) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.GERMAN);
			}
		}

		return dateFormat;
	}

	/**
	 * 
	 * @param target 측정하고자 하는 시간
	 * @param now 기준 시간
	 * @return now 를 기준으로 target 이 지난 시간이면 true, 지나지 않았다면 false 를 반환합니다. target 이
	 * null 일 경우 기본적으로 true. now 와 target 이 같은 시간이면 false.
	 */
	public static boolean isPast(String target, String now) {
		boolean retValue = true;

		if (target != null) {
			// Only the first 19 characters, date and time without the offset, are compared; the
			// fixed-width fields from year down to second make string order match time order, so
			// both values must be in the same zone.
			int minlen = "yyyy-MM-ddTHH:mm:ss".length();
			minlen = Math.min(minlen, target.length());
			minlen = Math.min(minlen, now.length());

			int compared = now.substring(0, minlen).compareTo(target.substring(0, minlen));
			retValue = compared > 0;

			VPLog.cp(TAG, "is " + target + " past to " + now + "? " + retValue);
		} else {
			VPLog.cp(TAG, "is null past to " + now + "? " + retValue);
		}

		return retValue;
	}
}
