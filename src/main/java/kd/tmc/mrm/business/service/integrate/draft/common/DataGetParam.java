/*
 * What the host passes to one draft-collection run: the task id written to the task log, how the
 * run was started (exec type), what it does (exec operation: a normal collection or an update of
 * an existing draft), the draft to update and, for an update, the data sources to refresh (null
 * or empty means all configured sources).
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.List;

import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

public class DataGetParam {

    private final String taskId;

    private final ExecTypeEnum execTypeEnum;

    private final ExecOpEnum execOpEnum;

    private final Long draftId;

    private final List<Long> sourceIds;

    /**
     * draftId null, 0 or negative means no existing draft (a normal run creates a new one);
     * sourceIds are mrm_draft_datasource ids and only matter on update runs.
     */
    public DataGetParam(String taskId, ExecTypeEnum execTypeEnum, ExecOpEnum execOpEnum, Long draftId, List<Long> sourceIds) {
        this.taskId = taskId;
        this.execTypeEnum = execTypeEnum;
        this.execOpEnum = execOpEnum;
        this.draftId = draftId;
        this.sourceIds = sourceIds;
    }

    public String getTaskId() {
        return taskId;
    }

    public ExecTypeEnum getExecTypeEnum() {
        return execTypeEnum;
    }

    public ExecOpEnum getExecOpEnum() {
        return execOpEnum;
    }

    public Long getDraftId() {
        return draftId;
    }

    public List<Long> getSourceIds() {
        return sourceIds;
    }
}
