/*
 * Checks DateChecker.checkDate on UTC days around today, in both the day form and the timestamp
 * form, and on dates it cannot read.
 */
package org.selnetia.oai.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The publication dates that decide whether a published document is exposed.
 */
public class DateCheckerTest
{
    @Test
    public void todayLiesWithinBothDaysIncluded()
    {
        // UTC, because DateChecker compares UTC days; with the local zone, today could differ from
        // DateChecker's today near midnight.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String today = day.format(new Date());
        assertTrue(DateChecker.checkDate(today, today));
        assertTrue(DateChecker.checkDate(today + "T00:00:00Z", "2999-01-01T00:00:00Z"));
        // The window ended in 2001, so today is outside even though the end is given as a
        // timestamp.
        assertFalse(DateChecker.checkDate("2000-01-01", "2001-01-01T23:59:59Z"));
        assertFalse(DateChecker.checkDate("2999-01-01", "2999-12-31"));
    }

    @Test
    public void unreadableDateIsOutside()
    {
        assertFalse(DateChecker.checkDate("someday", "2999-12-31"));
        // Month 13 is refused because the parser is not lenient.
        assertFalse(DateChecker.checkDate("2000-01-01", "2999-13-45"));
    }
}
