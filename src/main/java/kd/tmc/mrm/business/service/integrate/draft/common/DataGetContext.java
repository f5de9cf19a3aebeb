/*
 * Holder of what one data-source handler works with during a collection run: the draft being
 * filled, the configuration entry being processed, the run parameters and the run's task log
 * (where the handler records its sub-task result). One instance per configuration entry.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.mrm.common.entry.DraftCfgEntry;

public class DataGetContext {

    private DynamicObject draftDO;

    private DraftCfgEntry currentRuleCfg;

    /** Exec type value of the run (ExecTypeEnum); set by the service, not needed by the handler. */
    private String execType;

    private DataGetParam param;

    private DataGetTaskLog taskLog;

    public DynamicObject getDraftDO() {
        return draftDO;
    }

    public void setDraftDO(DynamicObject draftDO) {
        this.draftDO = draftDO;
    }

    public DraftCfgEntry getCurrentRuleCfg() {
        return currentRuleCfg;
    }

    public void setCurrentRuleCfg(DraftCfgEntry currentRuleCfg) {
        this.currentRuleCfg = currentRuleCfg;
    }

    public void setExecType(String execType) {
        this.execType = execType;
    }

    public DataGetParam getParam() {
        return param;
    }

    public void setParam(DataGetParam param) {
        this.param = param;
    }

    public DataGetTaskLog getTaskLog() {
        return taskLog;
    }

    public void setTaskLog(DataGetTaskLog taskLog) {
        this.taskLog = taskLog;
    }
}
