/*
 * Types of analysis data rows (datatype of gap detail rows): current draft data
 * or future (forecast) data.
 */
package kd.tmc.mrm.common.enums;

public enum AnalysisObjTypeEnum {

    CURRENT("current"),
    FUTURE("future");

    private final String value;

    AnalysisObjTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
