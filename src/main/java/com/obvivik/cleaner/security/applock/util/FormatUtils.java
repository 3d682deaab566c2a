package com.obvivik.cleaner.security.applock.util;

import android.content.Context;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number, size, power and percent texts. Sizes use 1024 steps: B, KB, MB, GB, TB.
 */
public class FormatUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * An integer with the grouping of the current locale, for example "1,234".
     */
    public static String formatLocaleInteger(long value) {
        return NumberFormat.getIntegerInstance(Locale.getDefault()).format(value);
    }

    /**
     * Size as number and unit, for example "1.5MB". A zero size gives zeroText[0] when one is
     * passed. shorter keeps fewer decimals.
     */
    public static String formatFileSize(Context context, long size, boolean shorter, String... zeroText) {
        if (size == 0 && zeroText != null && zeroText.length > 0) {
            return zeroText[0];
        }
        String[] parts = formatSizeByteToArray(context, size, shorter);
        return parts[0] + parts[1];
    }

    /**
     * The shorter form of formatFileSize.
     */
    public static String formatFileSize(Context context, long size, String... zeroText) {
        return formatFileSize(context, size, true, zeroText);
    }

    /**
     * Size with a whole number, for example "2MB"; ceil rounds up, otherwise to the nearest.
     */
    public static String formatSizeByteNoPoint(Context context, long size, boolean ceil) {
        int unit = unitIndex(size);
        double value = scaled(size, unit);
        long number = ceil ? (long) Math.ceil(value) : Math.round(value);
        return formatLocaleInteger(number) + UNITS[unit];
    }

    /**
     * {number, unit}, for example {"1.5", "MB"}.
     */
    public static String[] formatSizeByteToArray(Context context, long size, boolean shorter) {
        int unit = unitIndex(size);
        double value = scaled(size, unit);
        String number;
        if (unit == 0) {
            number = String.valueOf(size);
        } else if (value < 1) {
            number = String.format(Locale.getDefault(), "%.2f", value);
        } else if (value < 10) {
            number = String.format(Locale.getDefault(), shorter ? "%.1f" : "%.2f", value);
        } else if (value < 100) {
            number = String.format(Locale.getDefault(), shorter ? "%.0f" : "%.2f", value);
        } else {
            number = String.format(Locale.getDefault(), "%.0f", value);
        }
        return new String[]{number, UNITS[unit]};
    }

    private static int unitIndex(long size) {
        int unit = 0;
        double value = Math.abs((double) size);
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // 1000 to 1023 of a unit are shown in the next one, so the number keeps at most 3 digits.
        if (value >= 1000 && unit < UNITS.length - 1) {
            unit++;
        }
        return unit;
    }

    private static double scaled(long size, int unit) {
        return size / Math.pow(1024, unit);
    }

    /**
     * Power in mW, for example "120.5mW".
     */
    public static String powerFormat(double power) {
        return String.format(Locale.getDefault(), "%.1fmW", power);
    }

    /**
     * Drain as a share of a full battery per hour, for example 0.012 gives "1.20%/h".
     */
    public static String drainFormat(double drain) {
        return String.format(Locale.getDefault(), "%.2f%%/h", drain * 100);
    }

    /**
     * A fraction as a percent with one decimal, for example 0.125 gives "12.5%".
     */
    public static String percentFormat(double fraction) {
        return percentFormatPrecise(fraction, 1);
    }

    /**
     * A fraction as a percent with the given decimals, for example (1.0, 0) gives "100%".
     */
    public static String percentFormatPrecise(double fraction, int decimals) {
        return String.format(Locale.getDefault(), "%." + Math.max(decimals, 0) + "f%%", fraction * 100);
    }
}
