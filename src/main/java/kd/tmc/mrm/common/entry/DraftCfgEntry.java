/*
 * One data-source entry of the draft configuration, as the collection service reads it from an
 * mrm_exrate_draft_cfg row: the data source (mrm_draft_datasource) id, the number and name of its
 * source bill, the key of the entity whose records are read, the target entity and the conversion
 * rule id. Immutable; the handler of that entry reads it from its context.
 */
package kd.tmc.mrm.common.entry;

public class DraftCfgEntry {

    private final Long sourceId;

    private final String sourceBillNumber;

    private final String sourceEntityNumber;

    private final String targetEntity;

    public DraftCfgEntry(Long sourceId, String sourceBillNumber, String sourceBillName, String sourceEntityNumber, String targetEntity, String ruleId) {
        this.sourceId = sourceId;
        this.sourceBillNumber = sourceBillNumber;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntity = targetEntity;
    }

    /** Id of the mrm_draft_datasource record; keys the draft entry and the task-log sub-row. */
    public Long getSourceId() {
        return sourceId;
    }

    /** Number of the data source's source bill; names the bill type of the extracted rows. */
    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    /** Key of the entity whose records the handler reads. */
    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    /** Entity the extracted rows are written to (mrm_exrate_draft_data). */
    public String getTargetEntity() {
        return targetEntity;
    }
}
