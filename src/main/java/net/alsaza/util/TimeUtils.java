package net.alsaza.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Time helpers for compact values such as 7d 12h. */
public final class TimeUtils {
    /**
     * Each term is a whole or decimal number followed directly by one unit letter.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)?)([wdhms])");

    private TimeUtils() {}

    /** Returns the current Unix timestamp in seconds. */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Parses values like 7d, 12h or 30m into seconds. */
    public static long parseSeconds(String input) {
        // Spaces are removed, so "7d 12h" parses the same as "7d12h".
        String normalized = input.toLowerCase(Locale.ROOT).replace(" ", "");
        Matcher matcher = TIME_PATTERN.matcher(normalized);
        boolean matched = false;
        long total = 0;
        // Text between matched terms is ignored. "1.5h" gives 5400, and "7d 12h" gives 604800 +
        // 43200 = 648000.
        while (matcher.find()) {
            matched = true;
            double amount = Double.parseDouble(matcher.group(1));
            total += switch (matcher.group(2)) {
                // Each term is truncated to whole seconds on its own, so "0.5s" adds 0.
                case "s" -> (long) amount;
                case "m" -> (long) (amount * 60.0);
                case "h" -> (long) (amount * 3600.0);
                case "d" -> (long) (amount * 24.0 * 3600.0);
                case "w" -> (long) (amount * 7.0 * 24.0 * 3600.0);
                default -> 0L;
            };
        }
        // It throws only when no term at all was found.
        if (!matched) throw new IllegalArgumentException("Invalid time value: " + input);
        return total;
    }

    /** Formats the time elapsed since the given timestamp, such as 12.00/h. */
    public static String formatAgo(long epochSeconds) {
        // Timestamps in the future clamp to zero instead of giving a negative value.
        long diff = Math.max(0L, now() - epochSeconds);
        // 90 seconds gives "1.50/m", 7200 gives "2.00/h", and anything from one day up is shown in
        // days.
        if (diff < 3600L) return String.format(Locale.ROOT, "%.2f/m", diff / 60.0D);
        if (diff < 86400L) return String.format(Locale.ROOT, "%.2f/h", diff / 3600.0D);
        return String.format(Locale.ROOT, "%.2f/d", diff / 86400.0D);
    }
}
