/*
 * Pins down TimeUtils by example. parseSeconds adds up unit terms given with or without spaces, in
 * either case and with fractions, truncates the total, and throws on an unknown unit or an empty
 * string. formatAgo renders elapsed time with two decimals in minutes, hours or days.
 */
package net.alsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.alsaza.util.TimeUtils;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {
    @Test
    void parseSecondsAddsEveryTerm() {
        // 7 × 86400 + 12 × 3600 = 604800 + 43200 = 648000; likewise 2w1m30s is 2 × 604800 + 60 +
        // 30.
        assertEquals(648000, TimeUtils.parseSeconds("7d 12h"));
        assertEquals(5400, TimeUtils.parseSeconds("1.5H"));
        assertEquals(1209600 + 90, TimeUtils.parseSeconds("2w1m30s"));
        assertEquals(0, TimeUtils.parseSeconds("0.5s"));
        assertEquals(60, TimeUtils.parseSeconds("x1my"));
        assertThrows(IllegalArgumentException.class, () -> TimeUtils.parseSeconds("10y"));
        assertThrows(IllegalArgumentException.class, () -> TimeUtils.parseSeconds(""));
    }

    @Test
    void formatAgoPicksMinutesHoursOrDays() {
        long now = TimeUtils.now();
        // 90 seconds ago is under an hour, so it shows as 90 / 60 = 1.50 minutes; 216000 seconds
        // is 216000 / 86400 = 2.50 days.
        assertEquals("1.50/m", TimeUtils.formatAgo(now - 90));
        assertTrue(TimeUtils.formatAgo(now - 3590).endsWith("/m"));
        assertEquals("2.00/h", TimeUtils.formatAgo(now - 7200));
        assertTrue(TimeUtils.formatAgo(now - 86390).endsWith("/h"));
        assertEquals("2.50/d", TimeUtils.formatAgo(now - 216000));
        // A time in the future shows as zero minutes, not as a negative value.
        assertEquals("0.00/m", TimeUtils.formatAgo(now + 1000));
    }
}
