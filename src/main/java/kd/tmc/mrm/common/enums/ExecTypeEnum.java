/*
 * How a draft task was started (exectype of the task log).
 */
package kd.tmc.mrm.common.enums;

public enum ExecTypeEnum {

    AUTO("auto"),
    MANUAL("manual");

    private final String value;

    ExecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
