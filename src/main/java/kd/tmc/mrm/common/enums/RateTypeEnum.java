/*
 * Interest rate types of rate draft data (ratetype).
 */
package kd.tmc.mrm.common.enums;

public enum RateTypeEnum {

    FIXED("fixed"),
    FLOAT("float"),
    AGREE("agree");

    private final String value;

    RateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
