/*
 * Objects a draft task log is about (execobjtype): the draft or the analysis objects.
 */
package kd.tmc.mrm.common.enums;

public enum ExecObjEnum {

    EXRATE_DRAFT("exrate_draft"),
    EXRATE_ANALYSISOBJ("exrate_analysisobj");

    private final String value;

    ExecObjEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
