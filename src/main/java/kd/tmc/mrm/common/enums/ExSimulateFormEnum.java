/*
 * Forms of the simulated values of an exchange-rate scenario (simulateform): a
 * percentage change of the rate or the rate itself.
 */
package kd.tmc.mrm.common.enums;

public enum ExSimulateFormEnum {

    PERCENT("percent"),
    RATE("rate");

    private final String value;

    ExSimulateFormEnum(String value) {
        this.value = value;
    }

    /** True when the simulated values are percentage changes. */
    public static boolean isPercent(String value) {
        return PERCENT.value.equals(value);
    }
}
