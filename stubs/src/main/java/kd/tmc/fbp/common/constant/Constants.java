/* Replacement for the treasury base module's Constants: shared numeric constants. */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);

    private Constants() {
    }
}
