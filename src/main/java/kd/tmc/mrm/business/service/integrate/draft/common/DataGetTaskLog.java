/*
 * Task log of a draft-collection run, kept as one mrm_rate_draft_log record with the same fields
 * the API import writes: a header for the run (task, risk type, object, exec type/op, status,
 * times, linked draft, message) and one entryentity row per data source (sub-task). The record
 * gets its id when the main task is initialised, so persist can save it any number of times as an
 * upsert; persist saves in its own transaction so the log survives a business rollback.
 */
package kd.tmc.mrm.business.service.integrate.draft.common;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecStatusEnum;

public class DataGetTaskLog {

    private static final String LOG_ENTITY = "mrm_rate_draft_log";

    /** Created by initMainTask; null before, so createTaskLog stays cheap. */
    private DynamicObject logDO;

    private DataGetTaskLog() {
    }

    /** An empty log; initMainTask fills it. */
    public static DataGetTaskLog createTaskLog() {
        return new DataGetTaskLog();
    }

    /**
     * Writes one FAILED log with the message, linked to the draft when one is given, and saves it
     * in its own transaction.
     */
    public static void createFailLog(DynamicObject draft, String taskId, String riskType, String execObjType, String execType, Date execDate, String execOp, LocaleString msg) {
        DataGetTaskLog log = createTaskLog();
        log.initMainTask(taskId, riskType, execObjType, execType, execDate, execOp);
        if (draft != null) {
            log.initDraft(draft);
        }
        log.endTaskLog(ExecStatusEnum.FAILED.getValue(), msg);
        log.persist(true);
    }

    /** Starts the header: a fresh id (billno = id), EXECUTING, start time now, current user. */
    public void initMainTask(String taskId, String riskType, String execObjType, String execType, Date execDate, String execOp) {
        logDO = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        long id = DBServiceHelper.genGlobalLongId();
        logDO.set("id", id);
        logDO.set("billno", String.valueOf(id));
        logDO.set("risktype", riskType);
        logDO.set("exectype", execType);
        logDO.set("execobjtype", execObjType);
        logDO.set("execop", execOp);
        logDO.set("execdate", execDate);
        logDO.set("execstatus", ExecStatusEnum.EXECUTING.getValue());
        logDO.set("starttime", new Date());
        logDO.set("creator", RequestContext.get().getCurrUserId());
        logDO.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        logDO.set("taskid", taskId);
    }

    /** One EXECUTING sub-task row per configuration entry, keyed by its data source. */
    public void initSubTask(List<DraftCfgEntry> cfgs) {
        DynamicObjectCollection rows = logDO.getDynamicObjectCollection("entryentity");
        Date now = new Date();
        for (DraftCfgEntry cfg : cfgs) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            row.set("e_datasource", cfg.getSourceId());
            row.set("e_execstatus", ExecStatusEnum.EXECUTING.getValue());
            row.set("e_starttime", now);
        }
    }

    /** Links the log to the draft (id and bill number). */
    public void initDraft(DynamicObject draft) {
        logDO.set("draftid", draft.getLong("id"));
        logDO.set("draftno", draft.getString("billno"));
    }

    /**
     * Records the result of one data source's sub-task: its status (ExecStatusEnum, DONE or
     * FAILED), the number of rows written, and its start and end time.
     */
    public void endSubTask(Long sourceId, Date startTime, int count, String execStatus) {
        for (DynamicObject row : logDO.getDynamicObjectCollection("entryentity")) {
            if (row.getLong("e_datasource") == sourceId) {
                row.set("e_starttime", startTime);
                row.set("e_count", count);
                row.set("e_failcount", 0);
                end(row, "e_", execStatus, new Date());
            }
        }
    }

    /**
     * Ends the run with the status and message. Sub-task rows still EXECUTING never reported a
     * result, so they are closed as FAILED. A null status is derived from the sub-task rows: any
     * FAILED row makes the run FAILED, otherwise it is SUCCESSFUL.
     */
    public void endTaskLog(String execStatus, LocaleString msg) {
        Date endTime = new Date();
        boolean anyFailed = false;
        for (DynamicObject row : logDO.getDynamicObjectCollection("entryentity")) {
            if (ExecStatusEnum.EXECUTING.getValue().equals(row.getString("e_execstatus"))) {
                end(row, "e_", ExecStatusEnum.FAILED.getValue(), endTime);
            }
            anyFailed |= ExecStatusEnum.FAILED.getValue().equals(row.getString("e_execstatus"));
        }
        if (execStatus == null) {
            execStatus = anyFailed ? ExecStatusEnum.FAILED.getValue() : ExecStatusEnum.SUCCESSFUL.getValue();
        }
        end(logDO, "", execStatus, endTime);
        logDO.set("dolog", msg);
    }

    /**
     * Sets the status, the end time and the cost time (whole seconds since the start time) of the
     * header (prefix "") or of a sub-task row (prefix "e_").
     */
    private static void end(DynamicObject obj, String prefix, String execStatus, Date endTime) {
        obj.set(prefix + "execstatus", execStatus);
        obj.set(prefix + "endtime", endTime);
        obj.set(prefix + "costtime", (endTime.getTime() - obj.getDate(prefix + "starttime").getTime()) / 1000);
    }

    /**
     * Saves (inserts or updates) the log in its own transaction, so it is kept even when the
     * caller's transaction rolls back. Every caller asks for that (newTrans true).
     */
    public void persist(boolean newTrans) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{logDO});
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
