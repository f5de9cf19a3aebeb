/*
 * Builds or refreshes the exchange-rate draft for one fetch date from detail rows pushed in
 * through an API, and records each run in task logs. execute finds or creates the draft and opens
 * a log. It converts the rows into draft details, resolving base data and collecting per-source
 * error messages, and for a new draft copies the previous draft's unexpired manual and imported
 * rows. It then replaces the matching stored details and saves the draft summary in its own
 * transaction. Only when that succeeds does it repoint analysis objects at the draft, under a
 * second log. Every log is saved in a separate new transaction so it persists even when the
 * business save rolls back.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;
import kd.tmc.mrm.common.helper.ResManagerHelper;
import kd.tmc.mrm.common.openapi.exrate.ExRateDraftDataCapEntry;
import kd.tmc.mrm.common.openapi.exrate.ExRateDraftDataDetail;
import kd.tmc.mrm.common.openapi.exrate.ExRateDraftDataIntEntry;

import org.apache.commons.lang3.tuple.Pair;

public class ExRateDraftDataApiService {

    /**
     * Cap on the length of an exception message written to a log's dolog field; longer messages
     * are cut to this many characters by getAppointLengthMsg.
     */
    private static final Integer MAX_LENGTH = 1990;
    /**
     * Fetch date that picks the draft to update; it is fixed per instance and read by execute to
     * find the draft and to decide whether it is the latest.
     */
    private Date draftDate;

    public ExRateDraftDataApiService(Date draftDate) {
        this.draftDate = draftDate;
    }

    /**
     * Runs the whole import and returns the batch id that every log row of this run carries in
     * taskid. Failures after the log is created are recorded in the log rather than thrown, so
     * callers read the outcome from the logs. Only the duplicate-draft check throws to the caller.
     */
    public String execute(List<ExRateDraftDataDetail> apiDtlList) {
        QFilter qFilter = new QFilter("draftcreatedate", "=", draftDate);
        QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        List<Object> dbIdList = QueryServiceHelper.queryPrimaryKeys("mrm_exrate_draft", new QFilter[]{qFilter, billStatusFilter}, "", -1);
        int dbDraftSize = dbIdList.size();
        // Two or more audited drafts on one fetch date make the target ambiguous, so the call is
        // refused with a bad-request error before any log is written.
        if(dbDraftSize > 1){
            throw new RestApiException(ResManager.loadKDString("当前底稿取数日期存在%s份底稿数据，请检查。", "ExRateDraftDataApiService_1",
                    "tmc-mrm-business", dbDraftSize), HttpStatusCode.BAD_REQUEST, "mrm.100002");
        }

        // With exactly one audited draft it is loaded and updated. With none, a new unsaved draft
        // is built and is only persisted by the save further down.
        DynamicObject draftDO = dbDraftSize == 1 ? BusinessDataServiceHelper.loadSingle(dbIdList.get(0), "mrm_exrate_draft") : initDraft(draftDate);
        boolean isAddNew = dbDraftSize == 0;
        // 生成一个id作为整个任务批的序列号
        Long batchId = DBServiceHelper.genGlobalLongId();
        // initLog saves the log at once with an executing status, so a record of the run exists
        // even if later steps fail; the finally block saves it again with the final values.
        DynamicObject logDO = initLog(draftDO, batchId, ExecObjEnum.EXRATE_DRAFT.getValue());
        boolean hasError = false;
        // 1.明细获取任务
        try {
            // Collects error messages per data source number; generateDtlData and setCounterParty
            // fill it, and fillLogEntry turns it into fail counts.
            Map<String, List<String>> failMap = new HashMap<>(apiDtlList.size());
            // The key holds the details that passed validation; the value holds ids of stored
            // details that match those rows by source and bill number, which must be removed
            // before the new rows are saved.
            Pair<List<DynamicObject>, Collection<Long>> pair = generateDtlData(apiDtlList, draftDO, batchId, failMap);
            // 保存日志分录数据
            fillLogEntry(logDO, pair.getKey(), failMap);
            // 新增底稿时，带入上一版本手工新增或导入的未到期数据
            Pair<String, List<DynamicObject>> preVerPair = null;
            // Carrying forward previous-version data happens only for a brand-new draft; an update
            // of an existing draft keeps its own manual and imported rows untouched.
            if(isAddNew){
                preVerPair = movePreversionData(draftDO, batchId);
            }
            // The delete and the saves share one new transaction, so a failure in any of them
            // rolls back all detail and draft changes together.
            TXHandle tx = TX.requiresNew();
            try {
                // 底稿更新场景下，需要执行删除操作
                Collection<Long> existDtlIds = pair.getValue();
                // Matched rows reuse the stored id, see createDraftDetail, so the old records are
                // deleted first and the new ones are then saved under the same primary key.
                if(EmptyUtil.isNoEmpty(existDtlIds)){
                    DeleteServiceHelper.delete("mrm_exrate_draft_data", new QFilter[]{new QFilter("id", "in", existDtlIds)});
                }
                TmcOperateServiceHelper.execOperate("save", "mrm_exrate_draft_data", pair.getKey().toArray(new DynamicObject[0]), OperateOption.create());
                if(null != preVerPair){
                    TmcOperateServiceHelper.execOperate("save", "mrm_exrate_draft_data", preVerPair.getValue().toArray(new DynamicObject[0]), OperateOption.create());
                }
                draftDO.set("draftstatus", DraftStatusEnum.FINISH.getValue());
                // 填充底稿汇总信息
                fillDraftEntry(draftDO);
                TmcOperateServiceHelper.execOperate("save", "mrm_exrate_draft", new DynamicObject[]{draftDO}, OperateOption.create());
            } catch (Exception e) {
                tx.markRollback();
                // Rethrowing after marking rollback lets the outer catch write the failure into
                // the task log.
                throw e;
            } finally {
                tx.close();
            }
            // 填充日志信息
            setEndLog(logDO, pair.getKey().size(), preVerPair);
        } catch (Exception e) {
            // Any failure, including validation-unrelated ones from the queries above, marks every
            // log row failed and skips the analysis-object step below.
            setExceptionLog(logDO, e);
            hasError = true;
        } finally {
            // 保存task日志
            TXHandle tx = TX.requiresNew();
            try {
                // The task log is saved in its own new transaction, independent of the business
                // transaction, so the failure record is not rolled back with it.
                SaveServiceHelper.save(new DynamicObject[]{logDO});
            } finally {
                if (tx != null) {
                    tx.close();
                }
            }
        }

        // 更新分析对象并保存其日志
        if(!hasError){
            DynamicObject analysisLogDO = initLog(draftDO, batchId, ExecObjEnum.EXRATE_ANALYSISOBJ.getValue());
            try {
                // Reads the newest audited draft date; this draft is audited and already saved, so
                // it is among the candidates.
                DynamicObjectCollection dbCols = QueryServiceHelper.query("mrm_exrate_draft", "draftcreatedate", new QFilter[]{billStatusFilter}, "draftcreatedate desc", 1);
                boolean isLatest = true;
                if(EmptyUtil.isNoEmpty(dbCols)){
                    // Example: if another audited draft has a later fetch date than this one,
                    // isLatest becomes false and only analysis objects already bound to this draft
                    // are touched.
                    if(dbCols.get(0).getDate("draftcreatedate").compareTo(draftDate) > 0){
                        isLatest = false ;
                    }
                }
                // Sets the analysis log message as a side effect and returns the objects repointed
                // at this draft; an empty list is still saved without error.
                List<DynamicObject> analysisList = dealAnalysisObject(analysisLogDO, draftDO, isLatest);
                TXHandle tx = TX.requiresNew();
                try {
                    SaveServiceHelper.save(analysisList.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                } finally {
                    tx.close();
                }
                setAnalysisEndLog(analysisLogDO);
            } catch (Exception e) {
                // On failure the analysis log gets the cut exception message and a failed status;
                // the draft and its details stay saved.
                analysisLogDO.set("dolog", getAppointLengthMsg(e));
                analysisLogDO.set("execstatus", ExecStatusEnum.FAILED.getValue());
            } finally {
                // 保存分析对象日志
                TXHandle tx = TX.requiresNew();
                try {
                    SaveServiceHelper.save(new DynamicObject[]{analysisLogDO});
                } finally {
                    if (tx != null) {
                        tx.close();
                    }
                }
            }
        }
        return String.valueOf(batchId);
    }

    /**
     * Finds stored details of this draft that share a data source and bill number with incoming
     * rows and maps "source_billno" to their id. Incoming rows are grouped by source so that each
     * source adds one filter of the form source equals X and bill number in its set.
     */
    private Map<String, Long> queryDbDtl(List<ExRateDraftDataDetail> bizDtlList, DynamicObject draftDO) {
        Map<String, Set<String>> sourceGroupMap = bizDtlList.stream().collect(Collectors.groupingBy(r -> getDataSourceKey(r), Collectors.mapping(r -> r.getBizbillno(), Collectors.toSet())));
        QFilter qFilter = new QFilter("exratedraft", "=", draftDO.getLong("id"));
        QFilter dtlFilter = null;
        for(Map.Entry<String, Set<String>> entry : sourceGroupMap.entrySet()){
            QFilter srcFilter = new QFilter("bizdatasource", "=", entry.getKey())
                        .and(new QFilter("bizbillno", "in", entry.getValue()));
            if(null == dtlFilter){
                dtlFilter = srcFilter;
            }else {
                // Later groups are joined onto the first filter with OR, giving one condition that
                // covers every source.
                dtlFilter.or(srcFilter);
            }
        }
        if(null != dtlFilter){
            qFilter.and(dtlFilter);
        }
        List<Object> dbDtlIds = QueryServiceHelper.queryPrimaryKeys("mrm_exrate_draft_data", new QFilter[]{qFilter}, "", -1);
        if(EmptyUtil.isEmpty(dbDtlIds)){
            return new HashMap<>();
        }
        DynamicObject[] dbDtlArr = TmcDataServiceHelper.load(dbDtlIds.toArray(), MetadataServiceHelper.getDataEntityType("mrm_exrate_draft_data"));
        // The key format must match the lookup built in createDraftDetail; when two stored rows
        // share a key, the first id found is kept.
        return Arrays.stream(dbDtlArr).collect(Collectors.toMap(r -> r.getString("bizdatasource") + "_" + r.getString("bizbillno"), r -> r.getLong("id"), (v1, v2) -> v1));
    }

    /**
     * When the draft is the latest, enabled objects that either auto-update or already point at
     * this draft are selected; otherwise only enabled objects already pointing at it are selected,
     * so an older draft never takes over auto-updating objects.
     */
    private QFilter[] getAnalyObjFilter(DynamicObject draftDO, boolean isLatest){
        QFilter filter = new QFilter("enable", "=", "1");
        QFilter qFilter;
        if(isLatest){
            qFilter = new QFilter("isautoupdate", "=", "1").or("draft", "=", draftDO.getLong("id"));
        } else {
            qFilter = new QFilter("draft", "=", draftDO.getLong("id"));
        }
        return new QFilter[]{filter, qFilter};
    }

    /**
     * Points each selected analysis object at the draft and stamps its modify time. It writes a
     * localized summary with the count into the analysis log, or a nothing-found message when no
     * object matches.
     */
    private List<DynamicObject> dealAnalysisObject(DynamicObject analysisLogDO, DynamicObject draftDO, boolean isLatest){
        List<DynamicObject> analysisList = new ArrayList<>(16);
        DynamicObject[] anlyObjs = TmcDataServiceHelper.load("mrm_exrate_analysisobj", "draft,isautoupdate,modifytime", getAnalyObjFilter(draftDO, isLatest));
        if(EmptyUtil.isEmpty(anlyObjs)){
            LocaleString localString = ResManagerHelper.getLocalString(ResManager.getLocaleString("没有查询到需要更新的分析对象。",
                    "IntRateDataGetService_3", "tmc-mrm-business"));
            analysisLogDO.set("dolog", localString);
            return analysisList;
        }
        for(DynamicObject anlyObj : anlyObjs){
            anlyObj.set("draft", draftDO.getPkValue());
            anlyObj.set("modifytime", new Date());
            analysisList.add(anlyObj);
        }

        LocaleString localString = ResManagerHelper.getLocalString(ResManager.getLocaleString("底稿版本数据更新，系统自动更新%s条汇率业务分析对象。", "ExRateDataGetService_6", "tmc-mrm-business"), anlyObjs.length);
        analysisLogDO.set("dolog", localString);
        return analysisList;
    }

    /**
     * Turns API rows into draft detail objects. It first gathers all organization, currency, bank
     * and account numbers so that each base-data type is resolved with one query rather than one
     * per row. Rows with any error message go to failMap under their data source and are left out
     * of the returned list.
     */
    private Pair<List<DynamicObject>, Collection<Long>> generateDtlData(List<ExRateDraftDataDetail> bizDtlList, DynamicObject draftDO, Long batchId, Map<String, List<String>> failMap){
        int size = bizDtlList.size();
        Set<String> orgNumSet = new HashSet<>(size);
        Set<String> currencySet = new HashSet<>(size);
        Set<String> bankSet = new HashSet<>(size);
        Set<String> acctSet = new HashSet<>(size);
        for(ExRateDraftDataDetail bizDtl : bizDtlList){
            orgNumSet.add(bizDtl.getOrgnum());
            currencySet.add(bizDtl.getCurrency());
            bankSet.add(bizDtl.getBank());
            acctSet.add(bizDtl.getBankaccount());
        }
        Map<String, Long> orgMap = buildBaseDataNo2IdMap(orgNumSet, "bos_org");
        Map<String, Long> currencyMap = buildBaseDataNo2IdMap(currencySet, "bd_currency");
        Map<String, Long> finorgMap = buildBaseDataNo2IdMap(bankSet, "bd_finorginfo");
        Map<String, DynamicObject> acctMap = buildBaseDataNo2DynMap(acctSet, "bd_accountbanks");
        Map<String, Long> srcBillno2IdMap = queryDbDtl(bizDtlList, draftDO);
        List<DynamicObject> dtlList = new ArrayList<>(bizDtlList.size());
        for(ExRateDraftDataDetail bizDtl : bizDtlList){
            Pair<DynamicObject, String> draftDtlPair = createDraftDetail(bizDtl, orgMap, currencyMap, finorgMap, acctMap, srcBillno2IdMap, batchId);
            DynamicObject draftDtl = draftDtlPair.getKey();
            String errMsg = draftDtlPair.getValue();
            if(EmptyUtil.isEmpty(errMsg)){
                // Only valid rows are linked to the draft; failed rows are discarded here.
                draftDtl.set("exratedraft", draftDO);
                dtlList.add(draftDtl);
            }else {
                List<String> errMsgList = failMap.computeIfAbsent(getDataSourceKey(bizDtl), k -> new ArrayList<>());
                errMsgList.add(errMsg);
            }
        }
        // Counterparty matching runs last and may move more rows into failMap, so the returned
        // list can be shorter than the valid rows above.
        dtlList = setCounterParty(dtlList, failMap);
        // The value holds the stored ids of the rows kept, so a stored detail whose replacement
        // failed stays as it is.
        return Pair.of(dtlList, dtlList.stream().map(r -> r.getLong("id")).filter(new HashSet<>(srcBillno2IdMap.values())::contains).collect(Collectors.toList()));
    }

    /**
     * Resolves counterparty names to base-data records. counterpartytype is used directly as the
     * entity to query, and counterpartytext is matched against that entity's name field. Rows
     * whose type is empty or "fbd_other", or whose text is empty, skip the lookup.
     */
    private List<DynamicObject> setCounterParty(List<DynamicObject> list, Map<String, List<String>> failMap){
        Map<String, List<DynamicObject>> conterTypeGroups = list.stream().filter(r -> EmptyUtil.isNoEmpty(r.getString("counterpartytype"))
                && !"fbd_other".equals(r.getString("counterpartytype")) && EmptyUtil.isNoEmpty(r.getString("counterpartytext")))
                .collect(Collectors.groupingBy(r -> r.getString("counterpartytype"), Collectors.toList()));
        for(Map.Entry<String, List<DynamicObject>> entry : conterTypeGroups.entrySet()){
            Set<String> conterNameSet = entry.getValue().stream().map(r -> r.getString("counterpartytext")).collect(Collectors.toSet());
            // One query per counterparty type fetches all names of that type at once; when names
            // repeat in the result, the first record is kept.
            DynamicObjectCollection baseCols = QueryServiceHelper.query(entry.getKey(), "id,name", new QFilter[]{new QFilter("name", "in", conterNameSet)});
            Map<String, DynamicObject> conterName2DynMap = baseCols.stream().collect(Collectors.toMap(r -> r.getString("name"), r -> r, (r1, r2) -> r1));
            // A name with no match sets counterparty to null, which the filtering loop below
            // treats as a failure.
            entry.getValue().forEach(r -> {
                String conterName = r.getString("counterpartytext");
                DynamicObject counterparty = conterName2DynMap.get(conterName);
                r.set("counterparty", counterparty);
            });
        }

        List<DynamicObject> result = new ArrayList<>(list.size());
        for(DynamicObject r : list){
            // Rows needing a counterparty are kept only when it resolved; the others become "value
            // not found" errors under their data source and are dropped. Rows with a type but no
            // text also end up here, since no lookup set a value for them.
            if(EmptyUtil.isNoEmpty(r.getString("counterpartytype")) && !"fbd_other".equals(r.getString("counterpartytype"))){
                Object counterparty = r.get("counterparty");
                if(EmptyUtil.isNoEmpty(counterparty)){
                    result.add(r);
                }else {
                    String dataSource = r.getString("bizdatasource");
                    List<String> errMsgList = failMap.computeIfAbsent(dataSource, k -> new ArrayList<>());
                    StringBuilder sb = new StringBuilder();
                    addValueErrMsg(sb, r.getString("bizbillno"), "counterpartytext");
                    errMsgList.add(sb.toString());
                }
            } else {
                // 无需匹配交易对手的明细直接保留
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Rebuilds the draft's summary rows with one row per outer data source and its count of stored
     * details. Manual and imported details are excluded from the counts.
     */
    private void fillDraftEntry(DynamicObject draftDO) {
        // 先查已有明细里的业务数据源
        QFilter qFilter = new QFilter("exratedraft", "=", draftDO.getPkValue());
        // Example: a draft holding 5 rows from an outer source "A" and 2 manual rows gets one
        // summary row for "A" with count 5 and none for the manual rows.
        qFilter.and(new QFilter("bizdatasource", "not in", new String[]{"import", "manual"}));
        DynamicObjectCollection allDtlCols = QueryServiceHelper.query("mrm_exrate_draft_data", "id,bizdatasource", qFilter.toArray(), "");
        Map<String, List<DynamicObject>> sourceGroupMap = allDtlCols.stream().collect(Collectors.groupingBy(r -> r.getString("bizdatasource")));
        // 再按外部数据源重建底稿分录行
        QFilter sourceFilter = new QFilter("number", "in", sourceGroupMap.keySet());
        // Only sources registered with type "outer" get a summary row; details whose source number
        // is not registered that way are not counted anywhere.
        sourceFilter.and(new QFilter("bizsrctype", "=", "outer"));
        DynamicObjectCollection sourceCols = QueryServiceHelper.query("mrm_draft_datasource", "id,number", new QFilter[]{sourceFilter});
        Map<String, Long> sourceNo2IdMap = sourceCols.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r.getLong("id"), (r1, r2) -> r1));
        DynamicObjectCollection entry = draftDO.getDynamicObjectCollection("entryentity");
        // Existing summary rows for the sources being rebuilt are removed first, so a rerun
        // replaces their counts instead of adding duplicate rows; rows for other sources are left
        // as they are.
        entry.removeIf(r -> sourceNo2IdMap.values().contains(r.getLong("datasource.id")));
        for(Map.Entry<String, List<DynamicObject>> mapEntry : sourceGroupMap.entrySet()){
            Long sourceId = sourceNo2IdMap.get(mapEntry.getKey());
            if(EmptyUtil.isNoEmpty(sourceId)){
                DynamicObject row = entry.addNew();
                row.set("datasource", sourceId);
                row.set("count", mapEntry.getValue().size());
            }
        }
    }

    /**
     * Adds one log row per data source that appears in either the successes or the failures, with
     * success count, fail count and the joined error text. Sources not found in the data source
     * table get no row, so their counts are not logged.
     */
    private void fillLogEntry(DynamicObject logDO, List<DynamicObject> dtlList, Map<String, List<String>> failMap){
        Map<String, List<DynamicObject>> sourceGroupMap = dtlList.stream().collect(Collectors.groupingBy(r -> r.getString("bizdatasource")));
        Set<String> sourceSet = new HashSet<>(sourceGroupMap.keySet());
        sourceSet.addAll(failMap.keySet());
        QFilter sourceFilter = new QFilter("number", "in", sourceSet);
        DynamicObjectCollection sourceCols = QueryServiceHelper.query("mrm_draft_datasource", "id,number", new QFilter[]{sourceFilter});
        Map<String, Long> sourceNo2IdMap = sourceCols.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r.getLong("id"), (r1, r2) -> r1));
        DynamicObjectCollection logEntry = logDO.getDynamicObjectCollection("entryentity");
        for(Map.Entry<String, Long> mapEntry : sourceNo2IdMap.entrySet()){
            DynamicObject newRow = logEntry.addNew();
            newRow.set("e_datasource", mapEntry.getValue());
            newRow.set("e_execstatus", ExecStatusEnum.EXECUTING.getValue());
            newRow.set("e_starttime", new Date());
            // Example: source "A" with 3 valid rows and 1 error gets e_count 3 and e_failcount 1;
            // a source with only errors gets e_count 0.
            int successNum = Optional.ofNullable(sourceGroupMap.get(mapEntry.getKey())).map(List::size).orElse(0);
            newRow.set("e_count", successNum);
            int failedNum = 0;
            String errMsg = "";
            List<String> errMsgList = failMap.get(mapEntry.getKey());
            if(EmptyUtil.isNoEmpty(errMsgList)){
                failedNum = errMsgList.size();
                // Messages are joined with a single space; each message already ends with a
                // newline from the add*ErrMsg helpers.
                errMsg = String.join(" ", errMsgList);
            }
            newRow.set("e_failcount", failedNum);
            newRow.set("e_detail_tag", errMsg);
        }
    }

    /**
     * Marks the task successful and sets its duration in whole seconds, since integer division
     * drops the fraction (2500 ms gives 2). It picks the message with or without the
     * carried-forward part and sets each row's status from its counts.
     */
    private void setEndLog(DynamicObject logDO, int apiCount, Pair<String, List<DynamicObject>> preVerPair){
        logDO.set("execstatus", ExecStatusEnum.SUCCESSFUL.getValue());
        Date endTime = new Date();
        logDO.set("endtime", endTime);
        long costtime = logDO.getDate("endtime").getTime() - logDO.getDate("starttime").getTime();
        logDO.set("costtime", costtime/1000);
        String logMsg;
        // A null pair means nothing was carried forward: either the draft already existed or no
        // earlier draft had manual or imported data.
        if(null == preVerPair){
            // 通过API接口成功获取/更新%s条业务明细数据。
            logMsg = ResManager.loadKDString("通过API接口成功获取/更新%s条业务明细数据。", "ExRateDraftDataApiService_2", "tmc-mrm-business", apiCount);
        } else {
            // 通过API接口成功获取/更新%s条业务明细数据；从底稿“%s”成功获取%s条手工新增或导入的未到期的业务数据。
            logMsg = ResManager.loadKDString("通过API接口成功获取/更新%1$s条业务明细数据；从底稿“%2$s”成功获取%3$s条手工新增或导入的未到期的业务数据。", "ExRateDraftDataApiService_3", "tmc-mrm-business", apiCount, preVerPair.getKey(), preVerPair.getValue().size());
        }
        logDO.set("dolog", new LocaleString(logMsg));
        DynamicObjectCollection logRows = logDO.getDynamicObjectCollection("entryentity");
        for(DynamicObject row : logRows){
            int successNum = row.getInt("e_count");
            int failedNum = row.getInt("e_failcount");
            String rowStatus;
            // Status rule: no successes gives failed even if there were no errors either, some
            // errors with some successes gives partial success, otherwise done. Example: 3
            // successes and 1 failure gives partial success.
            if(successNum == 0){
                rowStatus = ExecStatusEnum.FAILED.getValue();
            }else if(failedNum > 0){
                rowStatus = ExecStatusEnum.PARTIALSUCCESS.getValue();
            } else {
                rowStatus = ExecStatusEnum.DONE.getValue();
            }
            row.set("e_execstatus", rowStatus);
            row.set("e_endtime", endTime);
            // Every row gets the same cost as the whole task, since both are taken from the task's
            // start and end times.
            long perRowCost = logDO.getDate("endtime").getTime() - logDO.getDate("starttime").getTime();
            row.set("e_costtime", perRowCost/1000);
        }
    }

    /**
     * Marks the analysis log successful and sets its duration in whole seconds from the start time
     * stamped by initLog.
     */
    private void setAnalysisEndLog(DynamicObject analysisLogDO){
        analysisLogDO.set("execstatus", ExecStatusEnum.SUCCESSFUL.getValue());
        analysisLogDO.set("endtime", new Date());
        long costtime = analysisLogDO.getDate("endtime").getTime() - analysisLogDO.getDate("starttime").getTime();
        analysisLogDO.set("costtime", costtime/1000);
    }

    /**
     * Marks every log row failed with a zero success count, because the transaction rollback
     * leaves none of their rows saved; the fail counts from validation stay as they were.
     */
    private void setExceptionLog(DynamicObject logDO, Exception e){
        DynamicObjectCollection logEntry = logDO.getDynamicObjectCollection("entryentity");
        for(DynamicObject row : logEntry){
            row.set("e_execstatus", ExecStatusEnum.FAILED.getValue());
            row.set("e_endtime", new Date());
            row.set("e_count", 0);
        }
        logDO.set("dolog", getAppointLengthMsg(e));
        logDO.set("execstatus", ExecStatusEnum.FAILED.getValue());
    }

    /**
     * Wraps the exception message for the log, cutting it to MAX_LENGTH characters; a null or
     * empty message is passed through unchanged.
     */
    private LocaleString getAppointLengthMsg(Exception e){
        String message = e.getMessage();
        if(EmptyUtil.isNoEmpty(message) && message.length() > MAX_LENGTH){
            message = message.substring(0, MAX_LENGTH);
        }
        return new LocaleString(message);
    }

    /**
     * Maps base-data number to id for one entity with a single query; if several records share a
     * number, the first one returned is kept.
     */
    private Map<String, Long> buildBaseDataNo2IdMap(Set<String> numSet, String baseDataEntity){
        QFilter numberFilter = new QFilter("number", "in", numSet);
        DynamicObjectCollection baseDataCols = QueryServiceHelper.query(baseDataEntity, "id,number", new QFilter[]{numberFilter});
        return baseDataCols.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id"), (r1, r2) -> r1));
    }

    /**
     * Like buildBaseDataNo2IdMap but returns whole cached records with their currency list, which
     * createDraftDetail needs to check account currencies. Empty numbers are removed first, since
     * rows without an account are allowed.
     */
    private Map<String, DynamicObject> buildBaseDataNo2DynMap(Set<String> numSet, String baseDataEntity){
        numSet = numSet.stream().filter(num -> EmptyUtil.isNoEmpty(num)).collect(Collectors.toSet());
        QFilter numberFilter = new QFilter("number", "in", numSet);
        Map<Object, DynamicObject> id2DynMap = BusinessDataServiceHelper.loadFromCache(baseDataEntity, "id,number,currency", new QFilter[]{numberFilter});
        return id2DynMap.values().stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v, (r1, r2) -> r1));
    }

    /**
     * The data source a detail is stored and keyed under: "fromapi" when it names none.
     */
    private static String getDataSourceKey(ExRateDraftDataDetail bizDtl) {
        return Optional.ofNullable(bizDtl.getDatasource()).orElse("fromapi");
    }

    /**
     * Builds one detail object and returns it with its accumulated error text; an empty text means
     * the row is valid. The object is always returned, even with errors, and the caller decides
     * whether to keep it.
     */
    private Pair<DynamicObject, String> createDraftDetail(ExRateDraftDataDetail bizDtl, Map<String, Long> orgMap, Map<String, Long> currencyMap, Map<String, Long> finorgMap, Map<String, DynamicObject> acctMap, Map<String, Long> srcBillno2IdMap, Long batchId){
        StringBuilder sb = new StringBuilder();
        DynamicObject draftDtl = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft_data");
        Long existDtlId = srcBillno2IdMap.get(getDataSourceKey(bizDtl) + "_" + bizDtl.getBizbillno());
        // Reusing the stored id for the same source and bill number makes the later
        // delete-then-save act as an update in place; new rows get a fresh global id.
        if(EmptyUtil.isNoEmpty(existDtlId)){
            draftDtl.set("id", existDtlId);
        }else {
            draftDtl.set("id", DBServiceHelper.genGlobalLongId());
        }
        draftDtl.set("synbatchno", batchId);
        String bizbillno = bizDtl.getBizbillno();
        draftDtl.set("billno", "HLDG-" + bizbillno);
        // A missing data source is stored as "fromapi", and that is also the key under which its
        // errors are grouped in failMap.
        String dataSource = getDataSourceKey(bizDtl);
        draftDtl.set("bizdatasource", dataSource);
        String billTypeText = bizDtl.getBilltypetext();
        if(EmptyUtil.isEmpty(billTypeText)){
            addErrMsg(sb, bizbillno, "billtypetext");
        }
        draftDtl.set("billtypetext", billTypeText);

        String orgNum = bizDtl.getOrgnum();
        // An empty organization number adds both a "must not be empty" and a "not found" message,
        // since the lookup then also fails.
        if(EmptyUtil.isEmpty(orgNum)){
            addErrMsg(sb, bizbillno, "orgnum");
        }
        Long orgId = orgMap.get(orgNum);
        if(EmptyUtil.isEmpty(orgId)){
            addValueErrMsg(sb, bizbillno, "orgnum");
        }
        draftDtl.set("org", orgId);
        draftDtl.set("bizbillno", bizbillno);
        draftDtl.set("bizbillstatus", bizDtl.getBizbillstatus());
        draftDtl.set("bizstatus", bizDtl.getBizstatus());
        draftDtl.set("counterpartytype", bizDtl.getCounterpartytype());
        draftDtl.set("counterpartytext", bizDtl.getCounterpartytext());
        String bankAcct = bizDtl.getBankaccount();
        // Bank account and bank are optional, so they are only flagged when given but not found.
        if(EmptyUtil.isNoEmpty(bankAcct) && EmptyUtil.isEmpty(acctMap.get(bankAcct))){
            addValueErrMsg(sb, bizbillno, "bankaccount");
        }
        draftDtl.set("bankaccount", acctMap.get(bankAcct));
        String bank = bizDtl.getBank();
        if(EmptyUtil.isNoEmpty(bank) && EmptyUtil.isEmpty(finorgMap.get(bank))){
            addValueErrMsg(sb, bizbillno, "bank");
        }
        draftDtl.set("bank", finorgMap.get(bizDtl.getBank()));
        String currency = bizDtl.getCurrency();
        if(EmptyUtil.isEmpty(currency)){
            addErrMsg(sb, bizbillno, "currency");
        }
        Long currencyId = currencyMap.get(currency);
        if(EmptyUtil.isEmpty(currencyId)){
            addValueErrMsg(sb, bizbillno, "currency");
        }
        draftDtl.set("currency", currencyId);

        // 校验账号是否包含该币种
        if(EmptyUtil.isNoEmpty(acctMap.get(bankAcct))){
            DynamicObject acctDyn = acctMap.get(bankAcct);
            DynamicObjectCollection currCols = acctDyn.getDynamicObjectCollection("currency");
            List<Long> hasCurrList = currCols.stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            // If the currency itself did not resolve, contains finds no null id, so this account
            // message is added as well.
            if(!hasCurrList.contains(currencyId)){
                addNotContainCurErrMsg(sb, bizbillno, bankAcct, currency);
            }
        }

        Date startDate = bizDtl.getStartdate();
        if(EmptyUtil.isNoEmpty(startDate)){
            // Dates are truncated to the day so that stored dates and the duplicate checks below
            // compare whole days only.
            draftDtl.set("startdate", DateUtils.truncateDate(startDate));
        }
        Date interestDate = bizDtl.getInterestdate();
        if(EmptyUtil.isNoEmpty(interestDate)){
            draftDtl.set("interestdate", DateUtils.truncateDate(interestDate));
        }
        Date endDate = bizDtl.getEnddate();
        if(EmptyUtil.isNoEmpty(endDate)){
            draftDtl.set("enddate", DateUtils.truncateDate(endDate));
        }
        draftDtl.set("ratetype", bizDtl.getRatetype());
        draftDtl.set("contracttype", bizDtl.getContracttype());
        draftDtl.set("fxcurrencydirect", bizDtl.getFxcurrencydirect());
        draftDtl.set("swapdir", bizDtl.getSwapdir());
        // 表明数据是来源外部
        draftDtl.set("isoutdata", Boolean.TRUE);

        // Extra fields are applied after all fixed fields, so an extra key that names a fixed
        // property overwrites it, including isoutdata.
        setValueByExMap(draftDtl, bizDtl.getExMap(), draftDtl.getDynamicObjectType().getProperties());
        List<ExRateDraftDataCapEntry> capList = bizDtl.getCapcashflowentry();
        BigDecimal capTotal = BigDecimal.ZERO;
        // Principal rows are numbered from 1 in input order. Missing dates or amounts are flagged
        // but the row is still added.
        if(EmptyUtil.isNoEmpty(capList)){
            DynamicObjectCollection capCols = draftDtl.getDynamicObjectCollection("capcashflowentry");
            Set<Date> capDateSet = new HashSet<>(capCols.size());
            for(int i = 0; i < capList.size(); i++){
                ExRateDraftDataCapEntry capRow = capList.get(i);
                DynamicObject newRow = capCols.addNew();
                newRow.set("seq", i+1);
                Date capdate = capRow.getCapdate();
                if(EmptyUtil.isEmpty(capdate)){
                    addErrMsg(sb, bizbillno, "capdate");
                }else {
                    capdate = DateUtils.truncateDate(capdate);
                    newRow.set("capdate", capdate);
                    // Example: two rows dated different times of the same day truncate to one
                    // date, so the second add fails and a duplicate message is added.
                    if(!capDateSet.add(capdate)){
                        addDuplitCapErrMsg(sb, bizbillno);
                    }
                }

                BigDecimal capAmt = capRow.getCapamount();
                if(EmptyUtil.isEmpty(capAmt)){
                    addErrMsg(sb,bizbillno, "capamount");
                }
                newRow.set("capamount", capAmt);
                newRow.set("capmodifydate", new Date());
                // A null amount is flagged above and left out of the sum, which keeps the
                // BigDecimal addition from failing.
                if(capAmt != null){
                    capTotal = capTotal.add(capAmt);
                }
                setValueByExMap(newRow, capRow.getCapExMap(), capCols.getDynamicObjectType().getProperties());
            }
        }
        // The detail amount is the sum of all principal amounts, for example 100 plus 250 gives
        // 350, and zero when no principal rows were sent.
        draftDtl.set("amount", capTotal);
        // 利息现金流
        List<ExRateDraftDataIntEntry> intList = bizDtl.getIncashflowtab();
        // Interest rows have no required fields; only a date repeated after truncation to the day
        // is reported.
        if(EmptyUtil.isNoEmpty(intList)){
            DynamicObjectCollection incol = draftDtl.getDynamicObjectCollection("incashflowtentry");
            Set<Date> intDateSet = new HashSet<>(incol.size());
            for(int i = 0; i < intList.size(); i++){
                ExRateDraftDataIntEntry intRow = intList.get(i);
                DynamicObject newRow = incol.addNew();
                newRow.set("seq", i+1);
                Date indate = intRow.getIndate();
                if(EmptyUtil.isNoEmpty(indate)){
                    indate = DateUtils.truncateDate(indate);
                    newRow.set("indate", indate);
                    if(!intDateSet.add(indate)){
                        addDuplitIntErrMsg(sb, bizbillno);
                    }
                }
                newRow.set("inamount", intRow.getInamount());
                setValueByExMap(newRow, intRow.getInExMap(), incol.getDynamicObjectType().getProperties());
            }
        }
        return Pair.of(draftDtl, sb.toString());
    }

    /**
     * Appends a "must not be empty" line for the bill; every error helper uses the same
     * "bizbillno=..., message" line format, ending in a newline.
     */
    private void addErrMsg(StringBuilder sb, String bizbillno, String requestField){
        String errMsg= ResManager.loadKDString("%s不能为空;", "ExRateDraftDataApiService_4", "tmc-mrm-business", requestField);
        sb.append("bizbillno=").append(bizbillno).append(',').append(errMsg).append("\n");
    }

    private void addDuplitCapErrMsg(StringBuilder sb, String bizbillno){
        // 本金现金流分录行日期不允许重复
        String errMsg= ResManager.loadKDString("本金现金流分录行日期不允许重复;", "ExRateDraftDataApiService_6", "tmc-mrm-business", new Object[0]);
        sb.append("bizbillno=").append(bizbillno).append(',').append(errMsg).append("\n");
    }

    private void addDuplitIntErrMsg(StringBuilder sb, String bizbillno){
        // 利息现金流分录行日期不允许重复
        String errMsg= ResManager.loadKDString("利息现金流分录行日期不允许重复;", "ExRateDraftDataApiService_7", "tmc-mrm-business", new Object[0]);
        sb.append("bizbillno=").append(bizbillno).append(',').append(errMsg).append("\n");
    }

    private void addNotContainCurErrMsg(StringBuilder sb, String bizbillno, String bankAcct, String currency){
        // 账号“%1$s”无币种“%2$s”
        String errMsg= ResManager.loadKDString("账号“%1$s”无币种“%2$s”;", "ExRateDraftDataApiService_8", "tmc-mrm-business", bankAcct, currency);
        sb.append("bizbillno=").append(bizbillno).append(',').append(errMsg).append("\n");
    }

    private void addValueErrMsg(StringBuilder sb, String bizbillno, String requestField){
        String errMsg= ResManager.loadKDString("%s值在系统内找不到;", "ExRateDraftDataApiService_5", "tmc-mrm-business", requestField);
        sb.append("bizbillno=").append(bizbillno).append(',').append(errMsg).append("\n");
    }

    /**
     * Copies only keys that name a property of the target type; other keys are ignored without any
     * message. A null or empty map leaves the object unchanged.
     */
    private void setValueByExMap(DynamicObject newRow, Map<String, Object> exMap, DataEntityPropertyCollection propCols){
        if(EmptyUtil.isNoEmpty(exMap)) {
            for(Map.Entry<String,Object> row : exMap.entrySet()) {
                String propName = row.getKey();
                if(propCols.containsKey(propName)) {
                    newRow.set(propName, row.getValue());
                }
            }
        }
    }

    /**
     * Creates a task log for one step of the run and saves it at once in its own new transaction,
     * so it exists with an executing status before any work starts. The returned object is saved
     * again when the step ends.
     */
    public DynamicObject initLog(DynamicObject draftDO, Long batchId, String execObjType) {
        DynamicObject taskLogDO = BusinessDataServiceHelper.newDynamicObject("mrm_rate_draft_log");
        long id = DBServiceHelper.genGlobalLongId();
        taskLogDO.set("id", id);
        taskLogDO.set("billno", String.valueOf(id));
        taskLogDO.set("risktype", DraftLogTypeEnum.EXRATE.getValue());
        taskLogDO.set("exectype", ExecTypeEnum.AUTO.getValue());
        taskLogDO.set("execobjtype", execObjType);
        // 执行操作
        taskLogDO.set("execop", ExecOpEnum.EXRATEDRAFT_API.getValue());
        taskLogDO.set("execdate", DateUtils.getCurrentDate());
        taskLogDO.set("execstatus", ExecStatusEnum.EXECUTING.getValue());
        taskLogDO.set("starttime", new Date());
        taskLogDO.set("creator", RequestContext.get().getCurrUserId());
        taskLogDO.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        taskLogDO.set("taskid", batchId);
        taskLogDO.set("draftid", draftDO.getLong("id"));
        taskLogDO.set("draftno", draftDO.getString("billno"));
        TXHandle tx = TX.requiresNew();
        try {
            SaveServiceHelper.save(new DynamicObject[]{taskLogDO});
        } finally {
            tx.close();
        }
        return taskLogDO;
    }

    /**
     * 初始化指定取数日期的底稿
     */
    private DynamicObject initDraft(Date draftDate){
        DynamicObject rateDraft = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");
        rateDraft.set("id", DBServiceHelper.genGlobalLongId());
        // The id is set before the bill number is requested, so the coding rule sees an object
        // that already has its primary key.
        rateDraft.set("billno", CodeRuleServiceHelper.getNumber("mrm_exrate_draft", rateDraft, null));
        rateDraft.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        rateDraft.set("draftcreatedate", DateUtils.truncateDate(draftDate));
        // Starts in a running state; execute sets it to finish just before the draft is saved.
        rateDraft.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
        rateDraft.set("creator", RequestContext.get().getCurrUserId());
        return rateDraft;
    }

    /**
     * Copies manual and imported details from the newest audited draft with an earlier fetch date
     * onto the new draft, skipping rows that ended before the new fetch date. Returns null when
     * there is no earlier draft or it holds no such rows.
     */
    private Pair<String, List<DynamicObject>> movePreversionData(DynamicObject draftDO, Long batchId) {
        List<DynamicObject> preVersionList = new ArrayList<>(16);
        QFilter draftFilter = new QFilter("id", "!=", draftDO.getLong("id"));
        draftFilter.and(new QFilter("draftcreatedate", "<", draftDO.getDate("draftcreatedate")));
        draftFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Only the single newest earlier draft is used; on equal dates the higher bill number
        // wins.
        DynamicObjectCollection draft = QueryServiceHelper.query("mrm_exrate_draft", "id,billno", draftFilter.toArray(), "draftcreatedate desc,billno desc", 1);
        if (EmptyUtil.isEmpty(draft)) {
            return null;
        }
        DynamicObject previousVersionDraft = draft.get(0);
        String preVerBillNo = previousVersionDraft.getString("billno");
        // 读取上版本手工新增或者导入的数据
        QFilter draftDataFilter = new QFilter("exratedraft", "=", previousVersionDraft.getLong("id"));
        draftDataFilter.and("bizdatasource", "in", new String[]{"import","manual"});
        List<Object> preDataIds = QueryServiceHelper.queryPrimaryKeys("mrm_exrate_draft_data", new QFilter[]{draftDataFilter}, "", -1);
        if(EmptyUtil.isEmpty(preDataIds)){
            return null;
        }
        DynamicObject[] draftDataArr = TmcDataServiceHelper.load(preDataIds.toArray(), MetadataServiceHelper.getDataEntityType("mrm_exrate_draft_data"));
        Date draftCreateDate = draftDO.getDate("draftcreatedate");
        for(int i = 0; i < draftDataArr.length; i++){
            DynamicObject draftData = draftDataArr[i];
            Date date = draftData.getDate("enddate");
            // A row ending strictly before the new fetch date is expired and skipped. A row with
            // no end date, or ending on that date, is copied.
            if (date != null && date.before(draftCreateDate)) {
                continue;
            }
            DynamicObject cloneDraftData = TmcDataServiceHelper.clone(draftData);
            cloneDraftData.set("exratedraft", draftDO);
            cloneDraftData.set("synbatchno", batchId);
            // Copies are tied to the new draft and this batch; nothing is saved here, since
            // execute saves them inside its transaction.
            preVersionList.add(cloneDraftData);
        }
        // The pair is returned even when every row expired, so the log then reports zero
        // carried-forward rows from the named draft.
        return Pair.of(preVerBillNo, preVersionList);
    }
}
