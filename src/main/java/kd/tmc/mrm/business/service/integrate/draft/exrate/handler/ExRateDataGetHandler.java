/*
 * Extracts the records of one configured data source into the exchange-rate draft. It reads every
 * record of the source entity the data source names and writes each as one mrm_exrate_draft_data
 * row of the draft, and records the sub-task result in the run's task log.
 * The configuration entry's ruleid names a conversion rule of the host platform; this class uses
 * the plain stand-in for it: fields (and entry rows' fields) that both entities have are copied by
 * name, references by id.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;

public class ExRateDataGetHandler {

    private static final String DRAFT_DATA = "mrm_exrate_draft_data";

    private DataGetContext cxt;

    /** Carried-over manual/import rows of the draft that doExtract deleted. */
    private int deleteCount;

    public void initContext(DataGetContext cxt) {
        this.cxt = cxt;
    }

    /**
     * Writes the source's records as draft rows and returns their count. On an update run the
     * source's earlier rows of the draft are deleted first. Manual or imported rows of the draft
     * whose bizbillno equals an extracted one are deleted and counted (getDeleteCount). Deletes and
     * saves share one transaction; on failure it rolls back, the sub-task is logged FAILED and the
     * exception is rethrown.
     */
    public int doExtract() {
        DraftCfgEntry cfg = cxt.getCurrentRuleCfg();
        Date startTime = new Date();
        try {
            DynamicObject draft = cxt.getDraftDO();
            long draftId = draft.getLong("id");
            // Rows carry the data source's own number, as the open API import writes them.
            String bizDataSource = QueryServiceHelper.queryOne("mrm_draft_datasource", "number",
                    new QFilter("id", "=", cfg.getSourceId()).toArray()).getString("number");
            List<DynamicObject> rows = convert(loadSourceRecords(cfg.getSourceEntityNumber()), cfg, draft, bizDataSource);
            Set<String> billNos = new HashSet<>(rows.size());
            rows.forEach(r -> billNos.add(r.getString("bizbillno")));
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    if (ExecOpEnum.isExratedraft_update(cxt.getParam().getExecOpEnum().getValue())) {
                        QFilter sourceFilter = new QFilter("exratedraft", "=", draftId).and("bizdatasource", "=", bizDataSource);
                        DeleteServiceHelper.delete(DRAFT_DATA, sourceFilter.toArray());
                    }
                    QFilter dupFilter = new QFilter("exratedraft", "=", draftId).and("bizdatasource", "in", new String[]{"manual", "import"})
                            .and("bizbillno", "in", billNos);
                    deleteCount = DeleteServiceHelper.delete(DRAFT_DATA, dupFilter.toArray());
                    SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            cxt.getTaskLog().endSubTask(cfg.getSourceId(), startTime, rows.size(), ExecStatusEnum.DONE.getValue());
            return rows.size();
        } catch (RuntimeException e) {
            cxt.getTaskLog().endSubTask(cfg.getSourceId(), startTime, 0, ExecStatusEnum.FAILED.getValue());
            throw e;
        }
    }

    public int getDeleteCount() {
        return deleteCount;
    }

    /** Every record of the source entity, loaded in full (entries included). */
    private DynamicObject[] loadSourceRecords(String sourceEntity) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(sourceEntity, new QFilter[0], "", -1);
        return TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(sourceEntity));
    }

    /**
     * One new draft row per source record: same-named fields copied, then the draft link, the data
     * source's number, the source record's number, the bill type (the bos_billtype whose number is
     * the data source's source bill number, empty when there is none) and billno "HLDG-" +
     * bizbillno, under a fresh id.
     */
    private List<DynamicObject> convert(DynamicObject[] sources, DraftCfgEntry cfg, DynamicObject draft, String bizDataSource) {
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id", new QFilter("number", "=", cfg.getSourceBillNumber()).toArray());
        List<DynamicObject> rows = new ArrayList<>(sources.length);
        for (DynamicObject src : sources) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(cfg.getTargetEntity());
            copySameNamed(src, row);
            String bizBillNo = src.getDynamicObjectType().getProperties().containsKey("billno") ? src.getString("billno") : src.getString("number");
            row.set("id", DBServiceHelper.genGlobalLongId());
            row.set("exratedraft", draft);
            row.set("bizdatasource", bizDataSource);
            row.set("bizbillno", bizBillNo);
            row.set("billtype", billType == null ? null : billType.getLong("id"));
            row.set("billno", "HLDG-" + bizBillNo);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Copies the properties both objects have, except id and seq: values as they are (text as
     * text), references by id, entries row by row with the same rule (seq renumbered from 1).
     * Properties whose kind differs (value, reference, entry) and multi-references are skipped.
     */
    private static void copySameNamed(DynamicObject src, DynamicObject dst) {
        DataEntityPropertyCollection srcProps = src.getDynamicObjectType().getProperties();
        for (IDataEntityProperty prop : dst.getDynamicObjectType().getProperties()) {
            String name = prop.getName();
            if ("id".equalsIgnoreCase(name) || "seq".equalsIgnoreCase(name) || !srcProps.containsKey(name)) {
                continue;
            }
            String kind = kindOf(prop.getType());
            if (!kind.equals(kindOf(srcProps.get(name).getType()))) {
                continue;
            }
            if ("entry".equals(kind)) {
                DynamicObjectCollection dstRows = dst.getDynamicObjectCollection(name);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                    DynamicObject dstRow = dstRows.addNew();
                    copySameNamed(srcRow, dstRow);
                    dstRow.set("seq", dstRows.size());
                }
            } else if ("ref".equals(kind)) {
                long id = src.getLong(name);
                dst.set(name, id == 0L ? null : id);
            } else if ("text".equals(prop.getType())) {
                dst.set(name, src.getString(name));
            } else if ("value".equals(kind)) {
                dst.set(name, src.get(name));
            }
        }
    }

    /** "entry", "ref", "multiref" or "value" for a schema type word. */
    private static String kindOf(String type) {
        if ("entry".equals(type)) {
            return "entry";
        }
        if (type.startsWith("multiref:")) {
            return "multiref";
        }
        return type.startsWith("ref:") ? "ref" : "value";
    }
}
