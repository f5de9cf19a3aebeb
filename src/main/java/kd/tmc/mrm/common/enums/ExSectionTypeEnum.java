/*
 * Section types of an exchange-rate scenario (sectiontype): one section or several
 * sections from the section entry.
 */
package kd.tmc.mrm.common.enums;

public enum ExSectionTypeEnum {

    SINGLE("single"),
    MULTI("multi");

    private final String value;

    ExSectionTypeEnum(String value) {
        this.value = value;
    }

    /** True for the single-section type. */
    public static boolean isSingleSection(String value) {
        return SINGLE.value.equals(value);
    }

    /** True for the multi-section type. */
    public static boolean isMutilSection(String value) {
        return MULTI.value.equals(value);
    }
}
