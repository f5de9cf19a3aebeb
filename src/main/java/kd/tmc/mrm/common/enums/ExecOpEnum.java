/*
 * Operations a draft task runs (execop of the task log): collect a new exchange-rate
 * draft, update an existing one, or import data through the open API.
 */
package kd.tmc.mrm.common.enums;

public enum ExecOpEnum {

    EXRATEDRAFT_GET("exratedraft_get"),
    EXRATEDRAFT_UPDATE("exratedraft_update"),
    EXRATEDRAFT_API("exratedraft_api");

    private final String value;

    ExecOpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** True when the operation updates an existing exchange-rate draft. */
    public static boolean isExratedraft_update(String value) {
        return EXRATEDRAFT_UPDATE.value.equals(value);
    }
}
