/* Replacement for the treasury base module's TermHelper: year fraction of a period under a
 * day-count basis. */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.tmc.fbp.common.enums.BasisEnum;

public class TermHelper {

    private TermHelper() {
    }

    /**
     * Calendar days from start to end (times cut off) divided by the basis year, scale 10; for
     * example 90 days under Actual_360 give 0.25. The last argument is not used.
     */
    public static BigDecimal getBaseBasis(Date start, Date end, BasisEnum basis, Object option) {
        ZoneId zone = ZoneId.systemDefault();
        long days = ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
        int yearDays = switch (basis) {
            case Actual_360 -> 360;
            case Actual_365 -> 365;
        };
        return BigDecimal.valueOf(days).divide(BigDecimal.valueOf(yearDays), 10, RoundingMode.HALF_UP);
    }
}
