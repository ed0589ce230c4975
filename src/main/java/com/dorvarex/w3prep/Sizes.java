/*
 * Formats numbers for packer output: counts with a space between each group of three digits,
 * durations rounded to seconds or minutes, and byte sizes in 1024-based units with a dot as the
 * decimal mark.
 */
package com.dorvarex.w3prep;

import java.util.Locale;

/** Thousands-separated counts and human sizes, as the packer output prints them. */
public final class Sizes {

    private Sizes() { }

    public static String count(long value) {
        String raw = Long.toString(value);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            // A space goes before each group of three digits counted from the right, so 1234567
            // gives "1 234 567".
            if (i > 0 && (raw.length() - i) % 3 == 0) {
                out.append(' ');
            }
            out.append(raw.charAt(i));
        }
        return out.toString();
    }

    public static String duration(long seconds) {
        if (seconds < 60) {
            // Anything under a minute shows at least "1 s"; 90 seconds rounds 1.5 up to "about 2
            // min".
            return "about " + Math.max(1, seconds) + " s";
        }
        return "about " + Math.round(seconds / 60.0) + " min";
    }

    public static String format(long bytes) {
        // Locale.ROOT keeps the dot decimal mark; 1536 bytes is 1.5 KB and prints "2 KB", and 1.5
        // GB prints "1.50 GB".
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
        }
        if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
