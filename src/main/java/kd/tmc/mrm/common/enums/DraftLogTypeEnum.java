/*
 * Risk type of a draft task log (risktype): exchange-rate drafts.
 */
package kd.tmc.mrm.common.enums;

public enum DraftLogTypeEnum {

    EXRATE("exrate");

    private final String value;

    DraftLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
