package com.normerel.zalsalix.util;

/**
 * Lenient string-to-number conversion.
 *
 * A null or empty token, "-" or "_" yields the default (0 for the
 * one-argument forms); any other token is trimmed and parsed, and a malformed
 * token yields the default instead of throwing.
 *
 * The int and long variants fall back to parsing a double and truncating it.
 */
public final class SafeParse {
    private SafeParse() {
    }

    private static boolean blank(final String text) {
        return text == null || text.isEmpty() || "-".equals(text) || "_".equals(text);
    }

    public static float parseFloat(final String text, final float defaultValue) {
        if (blank(text)) {
            return defaultValue;
        }
        try {
            // Out-of-range values give infinity, not the default.
            return Float.parseFloat(text.trim());
        }
        catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(final String text, final int defaultValue) {
        if (blank(text)) {
            return defaultValue;
        }
        final String trimmed = text.trim();
        try {
            return Integer.parseInt(trimmed);
        }
        catch (final NumberFormatException e) {
            try {
                // The cast truncates toward zero and clamps: "2.9" gives 2, "-2.9" gives -2,
                // "1e10" gives Integer.MAX_VALUE, "NaN" gives 0.
                return (int) Double.parseDouble(trimmed);
            }
            catch (final NumberFormatException e2) {
                return defaultValue;
            }
        }
    }

    public static long parseLong(final String text) {
        if (blank(text)) {
            return 0L;
        }
        final String trimmed = text.trim();
        try {
            // Long is tried first because values beyond 2^53 lose precision through double.
            return Long.parseLong(trimmed);
        }
        catch (final NumberFormatException e) {
            try {
                // Same truncation as parseInt, clamped to the long range.
                return (long) Double.parseDouble(trimmed);
            }
            catch (final NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static float parseFloat(final String text) {
        return parseFloat(text, 0f);
    }

    public static int parseInt(final String text) {
        return parseInt(text, 0);
    }
}
