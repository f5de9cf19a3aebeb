/*
 * Methods of an exchange-rate scenario (scenariomethod): the top currencies ranked by
 * net exposure, or currencies defined on the record.
 */
package kd.tmc.mrm.common.enums;

public enum ExScenarioMethodEnum {

    RANK("rank"),
    DEFINE("define");

    private final String value;

    ExScenarioMethodEnum(String value) {
        this.value = value;
    }

    /** True for the net-exposure ranking method. */
    public static boolean isRank(String value) {
        return RANK.value.equals(value);
    }

    /** True for the user-defined method. */
    public static boolean isDefine(String value) {
        return DEFINE.value.equals(value);
    }
}
