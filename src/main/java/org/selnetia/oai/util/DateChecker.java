package org.selnetia.oai.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Checks publication dates, given as W3C dates: yyyy-MM-dd or a UTC
 * timestamp such as 2004-12-18T15:54:46Z.
 *
 */
public class DateChecker
{
    private static final String DAY_FORMAT = "yyyy-MM-dd";
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Tells if today lies within two publication dates, both days included.
     *
     * @param begin first day of publication
     * @param end last day of publication
     * @return false when one of the dates can't be read
     */
    public static boolean checkDate(String begin, String end)
    {
        try {
            String today = format(new Date());
            return (toDay(begin).compareTo(today) <= 0) && (today.compareTo(toDay(end)) <= 0);
        }
        catch (ParseException e) {
            return false;
        }
    }

    /**
     * Returns the UTC day (yyyy-MM-dd) of a W3C date.
     */
    private static String toDay(String date)
            throws ParseException
    {
        String pattern = (date.length() > DAY_FORMAT.length()) ? TIMESTAMP_FORMAT : DAY_FORMAT;
        SimpleDateFormat parser = utcFormat(pattern);
        return format(parser.parse(date));
    }

    private static String format(Date date)
    {
        return utcFormat(DAY_FORMAT).format(date);
    }

    private static SimpleDateFormat utcFormat(String pattern)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setLenient(false);
        return dateFormat;
    }
}
