/*
 * Types of interest-rate scenarios passed to the sensitivity analysis.
 */
package kd.tmc.mrm.common.enums;

public enum ScenarioTypeEnum {

    INTEREST_CHANGE("interest_change");

    private final String value;

    ScenarioTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
