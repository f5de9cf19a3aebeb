/*
 * Execution status of a draft task log (execstatus) and of its entry rows (e_execstatus).
 */
package kd.tmc.mrm.common.enums;

public enum ExecStatusEnum {

    EXECUTING("executing"),
    SUCCESSFUL("successful"),
    FAILED("failed"),
    DONE("done"),
    PARTIALSUCCESS("partialsuccess");

    private final String value;

    ExecStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
