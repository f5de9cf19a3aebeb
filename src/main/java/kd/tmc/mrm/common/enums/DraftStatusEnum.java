/*
 * Status of a draft (draftstatus): data collection running or finished.
 */
package kd.tmc.mrm.common.enums;

public enum DraftStatusEnum {

    RUNNING("running"),
    FINISH("finish");

    private final String value;

    DraftStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
