/* Replacement for the treasury base module's BasisEnum: day-count bases of interest. The
 * constant names are the values stored in the basis fields (read back with valueOf). */
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    /** Actual days / 360. */
    Actual_360,
    /** Actual days / 365. */
    Actual_365
}
