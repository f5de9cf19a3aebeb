/*
 * The section a date fell into, as answered by SectionCfgModel.get: the section index (-1 when the
 * date is in no section, never null) and a short text of the placing rule, which the repricing
 * gap analysis stores as the detail's ruledesc. Immutable.
 */
package kd.tmc.mrm.common.model.section;

public class MatchResult {

    private final int index;

    private final String desc;

    public MatchResult(int index, String desc) {
        this.index = index;
        this.desc = desc;
    }

    /**
     * Index into SectionCfgModel.getSectionTitles(), or -1 when no section matched.
     */
    public int getIndex() {
        return index;
    }

    /**
     * The placing rule, e.g. "1m-3m: 2024-03-15 in [2024-02-01, 2024-04-01)".
     */
    public String getDesc() {
        return desc;
    }
}
