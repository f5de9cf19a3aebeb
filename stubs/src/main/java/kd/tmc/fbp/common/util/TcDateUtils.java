/* Replacement for the treasury base module's TcDateUtils: day truncation and date formatting. */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TcDateUtils {

    private TcDateUtils() {
    }

    /** The same calendar day at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        return DateUtils.truncateDate(date);
    }

    /** The date formatted with a SimpleDateFormat pattern such as "yyyy-MM-dd". */
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
