/* Replacement for the treasury base module's DateUtils: today and day truncation (local time
 * zone). */
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /** Today at 00:00:00.000. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The same calendar day at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
