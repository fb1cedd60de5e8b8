/*
 * Checks TimeFormatter.format on millisecond counts: below a second it shows 0:00, under an hour
 * it uses m:ss, from an hour on h:mm:ss, and negatives give 0:00.
 */
package com.belrato.dangduttopreggaeskaoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMinutesHoursAndNegativeTimes() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("4:05", TimeFormatter.format(245000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
        assertEquals("0:00", TimeFormatter.format(-1));
    }
}
