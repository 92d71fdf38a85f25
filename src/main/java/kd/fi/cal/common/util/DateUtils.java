package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/** Date helpers of the cost accounting. */
public class DateUtils {
    /** The start (00:00:00.000) of the day of the date; null stays null. */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Whether the day of date is the day of other or later. */
    public static boolean compareDate(Date date, Date other) {
        return !getDayStartTime(date).before(getDayStartTime(other));
    }

    /** The date of year, month (0 = January), day, hour, minute and second, at 0 milliseconds. */
    public static Date getDateByInt(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTime();
    }
}
