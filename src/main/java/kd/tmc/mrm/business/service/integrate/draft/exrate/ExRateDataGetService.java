/*
 * Builds an exchange-rate draft (mrm_exrate_draft) by extracting data from every data source
 * listed in the single enabled draft configuration. A network mutex lets only one run proceed at a
 * time. execute takes the mutex and calls doExecute, which reads the configuration, rejects a
 * conflicting run, then creates or reloads the draft. On a normal run it copies unexpired manual
 * or imported rows from the previous draft, then has one handler per configuration entry extract
 * rows, recording each count in the draft's entries. draftDO and taskLog are instance state shared
 * by these steps, so one instance serves one run.
 */
package kd.tmc.mrm.business.service.integrate.draft.exrate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetContext;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetTaskLog;
import kd.tmc.mrm.business.service.integrate.draft.exrate.handler.ExRateDataGetHandler;
import kd.tmc.mrm.common.entry.DraftCfgEntry;
import kd.tmc.mrm.common.enums.DraftLogTypeEnum;
import kd.tmc.mrm.common.enums.DraftStatusEnum;
import kd.tmc.mrm.common.enums.ExecObjEnum;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecStatusEnum;
import kd.tmc.mrm.common.helper.ResManagerHelper;

/**
 * @Description: 汇率底稿数据采集服务
 */
public class ExRateDataGetService {

    private static Log logger = LogFactory.getLog(ExRateDataGetService.class);

    /**
     * LOCKID, the entity name and LOCKKEY together identify the mutex; execute releases it with
     * the same triple it requested, so these values must stay paired.
     */
    private static final String LOCKID = "exrate_drafttask_lockid";

    private static final String LOCKKEY = "GetExRateDraftData";

    /**
     * Null until buildRateDraft assigns it; doExecute, the copy step, insertDraftEntry and
     * updateAnalysisObj all read it afterwards, so buildRateDraft must run first.
     */
    private DynamicObject draftDO;

    /**
     * Created with the instance and initialised in doExecute; every exit path of doExecute ends
     * and persists it, so reusing the instance for another run would reuse the same log object.
     */
    private DataGetTaskLog taskLog = DataGetTaskLog.createTaskLog();

    /**
     * Exactly one enabled configuration is required: none or several throw KDBizException. The
     * query fetches only the id, so the full object with its entries is loaded separately.
     */
    protected DynamicObject readDraftConfig() {
        // 读取底稿设置
        QFilter filter = new QFilter("enable", "=", true);
        DynamicObjectCollection configs = QueryServiceHelper.query("mrm_exrate_draft_cfg", "id", filter.toArray());
        if (EmptyUtil.isEmpty(configs)) {
            throw new KDBizException(ResManager.loadKDString("未查询到启用的“汇率底稿配置”，请检查。", "ExRateDataGetService_0", "tmc-mrm-business", new Object[0]));
        }
        if (configs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("存在多条启用的“汇率底稿配置”，请检查。", "ExRateDataGetService_1", "tmc-mrm-business", new Object[0]));
        }
        return BusinessDataServiceHelper.loadSingle(configs.get(0).get("id"), "mrm_exrate_draft_cfg");
    }

    /**
     * Extraction runs only when the mutex is obtained. Otherwise a failure log is written, tied to
     * the draft when the param carries a positive draft id and to a null draft otherwise.
     * Exceptions are logged and rethrown. The finally block releases the lock only when this call
     * acquired it, so a failed request never releases another run's lock.
     */
    public void execute(DataGetParam param) {
        // 并发控制
        boolean isLock = MutexServiceHelper.request(LOCKID,"mrm_exrate_draft",LOCKKEY);
        try {
            if (isLock) {
                doExecute(param);
            } else {
                Long draftId = param.getDraftId();
                DynamicObject draft = null;
                // A null, zero or negative id means there is no existing draft, the same rule
                // buildRateDraft applies.
                if(draftId != null && draftId > 0L){
                    draft = TmcDataServiceHelper.loadSingle(draftId, "mrm_exrate_draft");
                }
                DataGetTaskLog.createFailLog(draft, param.getTaskId(), DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_DRAFT.getValue(), param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue(),
                        ResManagerHelper.getLocalString(ResManager.getLocaleString("获取不到网络互斥，可能存在正在执行的任务，请检查。", "ExRateDataGetService_7", "tmc-mrm-business")));
            }
        }catch (Exception e){
            logger.error(e);
            throw e;
        } finally {
            if (isLock) {
                MutexServiceHelper.release(LOCKID,"mrm_exrate_draft",LOCKKEY);
            }
        }
    }

    /**
     * Failures before the draft exists (configuration errors, no data sources, a conflicting run)
     * end the task log as failed and return without touching any draft. Once buildRateDraft has
     * run, the finally block marks the draft FINISH and saves it even after an extraction error.
     * Analysis objects are updated only when no exception occurred.
     */
    public void doExecute(DataGetParam param) {

        String execType = param.getExecTypeEnum().getValue();
        final long beginTime = System.currentTimeMillis();

        taskLog.initMainTask(param.getTaskId(), DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_DRAFT.getValue(),
                param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());

        List<DraftCfgEntry> ruleCfgEntryList;

        try {
            DynamicObject draftConfig = readDraftConfig();
            ruleCfgEntryList = parseRuleCfg(draftConfig, param);
            if (EmptyUtil.isEmpty(ruleCfgEntryList)) {
                logger.info("没有配置数据源。");
                taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), ResManagerHelper.getLocalString(ResManager.getLocaleString("没有配置数据源。", "ExRateDataGetService_2", "tmc-mrm-business")));
                taskLog.persist(true);
                return;
            }
        }catch (Exception e){
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), new LocaleString(e.getMessage()));
            taskLog.persist(true);
            return;
        }

        // Checked after the configuration is parsed but before buildRateDraft, so a conflict
        // neither creates a draft nor sets an existing one to RUNNING.
        LocaleString errorMsg = checkIfTaskRunning(param);
        if (errorMsg != null) {
            taskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), errorMsg);
            taskLog.persist(true);
            return;
        }
        logger.info("开始抽取底稿数据");
        // 抽取、拷贝及删除的数据数量
        int totalCount = 0;
        int copyCount = 0;
        int deleteCount = 0;
        // Stays empty on update runs or when no previous draft exists; the finally block uses this
        // to choose which success message to write.
        String previousVersionDraftNumber = "";
        boolean hasError = false;

        // 创建汇率底稿
        buildRateDraft(param);

        // 初始化任务日志子任务
        taskLog.initSubTask(ruleCfgEntryList);
        // draftDO is set at this point, because buildRateDraft either assigns it or throws.
        taskLog.initDraft(draftDO);

        try {
            // Update runs refresh an existing draft in place, so they skip copying from the
            // previous version; only normal runs, which start a new draft, copy.
            if(!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())){
                // 正常抽取汇率底稿时，自动拷贝上一版底稿中的未到期的手工新增/导入的数据
                DynamicObject previousVersionDraft = getPreviousVersionDraft(draftDO);
                // previousVersionDraft may be null; copyDataFromPreviousVersion then returns 0.
                if(previousVersionDraft != null){
                    previousVersionDraftNumber = previousVersionDraft.getString("billno");
                }
                // copy未到期的手工新增/导入的数据
                copyCount = copyDataFromPreviousVersion(draftDO, previousVersionDraft);
            }

            // Each configuration entry gets its own context and handler, and counts accumulate
            // across entries. An exception from any handler ends the loop, so later sources are
            // not extracted in that run.
            for (DraftCfgEntry cfg : ruleCfgEntryList) {
                DataGetContext cxt = new DataGetContext();
                // 底稿
                cxt.setDraftDO(draftDO);
                //当前处理的采集规则分录
                cxt.setCurrentRuleCfg(cfg);
                //执行类型
                cxt.setExecType(execType);
                cxt.setParam(param);
                //初始化任务日志
                cxt.setTaskLog(taskLog);

                ExRateDataGetHandler handler = ExRateDataGetHandlerFactory.createDraftDataGetHandler(cfg);
                handler.initContext(cxt);
                int count = handler.doExtract();
                // Changes only the in-memory entries of draftDO; they are stored by the save in
                // the finally block.
                this.insertDraftEntry(draftDO, cfg.getSourceId(), count);
                totalCount += count;
                // Deletions reported by handlers are subtracted from copyCount in the success
                // message; for example, 12 copied and 2 deleted reports 10 carried-over rows.
                deleteCount += handler.getDeleteCount();
            }

        }catch (Exception e){
            // hasError suppresses the success message and updateAnalysisObj; as in the success
            // branches, the task log is ended with a null status.
            hasError = true;
            taskLog.endTaskLog(null, this.failedMsg(e));
            taskLog.persist(true);
            logger.error(e);
        }
        finally {
            if(!hasError){
                // 写task日志
                if(ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())){
                    taskLog.endTaskLog(null, ResManagerHelper.getLocalString(ResManager.getLocaleString("本次成功更新底稿共“%s”条存续汇率业务明细。", "ExRateDataGetService_8", "tmc-mrm-business"), totalCount));
                } else {
                    if(EmptyUtil.isEmpty(previousVersionDraftNumber)){
                        taskLog.endTaskLog(null, ResManagerHelper.getLocalString(ResManager.getLocaleString("根据底稿配置从接口成功获取“%s”条业务数据。", "ExRateDataGetService_9", "tmc-mrm-business"), totalCount));
                    } else {
                        taskLog.endTaskLog(null, ResManagerHelper.getLocalString(ResManager.getLocaleString("根据底稿配置从接口成功获取“%1$s”条业务数据；从底稿“%2$s”成功获取“%3$s”条手工新增或导入的未到期的业务数据。", "ExRateDataGetService_4", "tmc-mrm-business"), totalCount, previousVersionDraftNumber, (copyCount - deleteCount)));
                    }
                }
                taskLog.persist(true);
            }
            // 改变底稿的状态
            draftDO.set("draftstatus", DraftStatusEnum.FINISH.getValue());
            draftDO.set("modifytime", new Date());
            // Runs whether or not extraction failed and inside the caller's transaction, so the
            // draft leaves the RUNNING status that buildRateDraft committed.
            SaveServiceHelper.save(new DynamicObject[]{draftDO});
        }
        final long endTime = System.currentTimeMillis();
        // The elapsed time starts from beginTime, so it includes configuration reading and draft
        // creation.
        logger.info("完成抽取数{},耗时{}ms", totalCount, (endTime - beginTime));
        if(!hasError){
            updateAnalysisObj(param);
        }
    }

    /**
     * Returns the draft with the latest draftcreatedate other than the current one, whatever its
     * status. The result is a query row holding only id and billno, or null when no other draft
     * exists.
     */
    private DynamicObject getPreviousVersionDraft(DynamicObject draftDO) {
        long id = draftDO.getLong("id");
        QFilter draftFilter = new QFilter("id", "!=", id);
        DynamicObjectCollection draft = QueryServiceHelper.query("mrm_exrate_draft", "id,billno", draftFilter.toArray(), "draftcreatedate desc", 1);
        if(!EmptyUtil.isEmpty(draft)){
            return draft.get(0);
        }
        return null;
    }

    /**
     * Only rows whose bizdatasource is import or manual are candidates. A row is kept when its
     * enddate is null or not before the current draft's creation date: with a draft created on the
     * 10th, an enddate of the 9th is skipped and one of the 10th or later is copied. Each clone is
     * re-pointed to the current draft.
     */
    private int copyDataFromPreviousVersion(DynamicObject draftDO, DynamicObject previousVersionDraft) {
        int copyCount = 0;
        //获取当前版本的保存日期
        Date draftCreateDate = draftDO.getDate("draftcreatedate");
        if (!EmptyUtil.isEmpty(previousVersionDraft)) {
            // 拷贝上一版底稿数据mrm_exrate_draft_data中到期日为空或不早于draftCreateDate的手工/导入数据
            QFilter draftDataFilter = new QFilter("exratedraft", "=", previousVersionDraft.getLong("id"));
            draftDataFilter.and("bizdatasource", "in", new String[]{"import", "manual"});
            DynamicObjectCollection draftDatas = QueryServiceHelper.query("mrm_exrate_draft_data", "id", draftDataFilter.toArray());
            Object[] draftDataIds = draftDatas.stream().map(e -> e.getLong("id")).toArray();
            // The query returned only ids, so full objects are loaded to let the clone carry every
            // field.
            DynamicObject[] draftDataArr = TmcDataServiceHelper.load(draftDataIds, MetadataServiceHelper.getDataEntityType("mrm_exrate_draft_data"));
            if (!EmptyUtil.isEmpty(draftDataArr)) {
                List<DynamicObject> cloneDraftDatas = new ArrayList<>(draftDataArr.length);
                for (int i = 0; i < draftDataArr.length; i++) {
                    DynamicObject draftData = draftDataArr[i];
                    Date date = draftData.getDate("enddate");
                    if (date == null || !date.before(draftCreateDate)) {
                        DynamicObject cloneDraftData = TmcDataServiceHelper.clone(draftData);
                        cloneDraftData.set("exratedraft", draftDO);
                        cloneDraftDatas.add(cloneDraftData);
                    }
                }
                // Counts the clones selected for copying; the value is set before the save below
                // runs and is reset to zero when the save fails.
                copyCount = cloneDraftDatas.size();
                // The save runs in its own new transaction. A failure is logged, marks that
                // transaction for rollback and is not rethrown, so extraction continues.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        TmcDataServiceHelper.save(cloneDraftDatas.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        logger.error(e);
                        copyCount = 0;
                        tx.markRollback();
                    }
                }
            }
        }
        return copyCount;
    }

    /**
     * Places the exception text, cut to at most 1990 characters by getExceptionInfo, into the
     * localized failure message.
     */
    private LocaleString failedMsg(Exception e) {
        return ResManagerHelper.getLocalString(ResManager.getLocaleString("失败原因：%s", "IntRateDataGetService_2", "tmc-mrm-business"), getExceptionInfo(e, 1990) );
    }

    /**
     * Joins the message (or a placeholder when it is null), the cause's class name when present,
     * and up to the top ten stack frames, then cuts the result to maxLength characters. For
     * example, a 2500-character text with maxLength 1990 keeps its first 1990 characters. A null
     * exception gives an empty string.
     */
    public String getExceptionInfo(Exception e, int maxLength) {
        if (e == null) {
            return "";
        }

        StringBuilder errorInfo = new StringBuilder();

        // 1. 基本异常信息
        errorInfo.append("Message: ").append(e.getMessage() != null ? e.getMessage() : "no detailMessage").append("\n");

        // 2. 异常根源（如果有 cause）
        if (e.getCause() != null) {
            errorInfo.append("Exception Root: ").append(e.getCause().getClass().getName()).append("\n");
        }

        // 3. 堆栈信息（顶层的关键堆栈，可选前几行）
        errorInfo.append("stack: ").append("\n");
        StackTraceElement[] stackTrace = e.getStackTrace();
        // Math.min keeps subList in range for traces shorter than ten frames, including empty
        // ones.
        List<StackTraceElement> keyStacks = new ArrayList<>(Arrays.asList(stackTrace).subList(0, Math.min(stackTrace.length, 10))); // 前10行堆栈

        for (StackTraceElement element : keyStacks) {
            errorInfo.append("  at ").append(element.toString()).append("\n");
        }

        String result = errorInfo.toString();

        // 4. 控制整体长度
        if (result.length() > maxLength) {
            return result.substring(0, maxLength);
        }

        return result;
    }

    /**
     * 解析底稿配置中的数据源分录
     * @param draftConfig 底稿配置
     * @param param 取数参数
     * @return 数据源采集规则分录
     */
    private List<DraftCfgEntry> parseRuleCfg(DynamicObject draftConfig, DataGetParam param) {
        // 遍历分录 循环处理
        DynamicObjectCollection entries = draftConfig.getDynamicObjectCollection("entryentity");
        List<DraftCfgEntry> entryList = new ArrayList<>(entries.size());

        // 如果是更新存续汇率业务明细，则只更新更新选择的数据源
        if(ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())){
             // On update runs with a non-empty id list, entries whose sourcebill id is not listed
             // are removed from the loaded configuration collection itself. A null or empty list
             // keeps every entry.
             List<Long> sourceIds = param.getSourceIds();
             if(sourceIds != null && sourceIds.size() > 0){
                 entries.removeIf(e -> !sourceIds.contains(e.getDynamicObject("sourcebill").getLong("id")));
             }
        }

        // A row with an empty sourcebill makes getDraftCfgEntry return null and is skipped, so the
        // list may end up empty, which doExecute treats as failure.
        for (DynamicObject row : entries) {
            String ruleId = row.getString("ruleid");
            DynamicObject dataSource = row.getDynamicObject("sourcebill");

            DraftCfgEntry draftCfgEntry = this.getDraftCfgEntry(dataSource, ruleId);
            if(draftCfgEntry != null){
                entryList.add(draftCfgEntry);
            }
        }
        return entryList;
    }

    /**
     * The row's sourcebill object holds its own nested sourcebill and sourceentity references.
     * Their numbers and name, together with the outer object's id and ruleId, build the entry,
     * whose target entity is always mrm_exrate_draft_data.
     */
    private DraftCfgEntry getDraftCfgEntry(DynamicObject dataSource, String ruleId) {
        String targetEntity = getTargetEntity();

        if(!EmptyUtil.isEmpty(dataSource)){
            DynamicObject sourcebill = dataSource.getDynamicObject("sourcebill");
            DynamicObject sourceentity = dataSource.getDynamicObject("sourceentity");
            return new DraftCfgEntry(dataSource.getLong("id"), sourcebill.getString("number"), sourcebill.getString("name"), sourceentity.getString("number"), targetEntity, ruleId);
        }
        return null;
    }

    /**
     * Returns null when the run may proceed. An update run is blocked only when the chosen draft
     * is RUNNING. A normal run is blocked when any draft already has today's draftcreatedate,
     * whatever its status, so a normal run creates at most one draft per day.
     */
    protected LocaleString checkIfTaskRunning(DataGetParam param) {

        LocaleString msg = null;
        if(ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())){
            Long draftId = param.getDraftId();
            //选中更新汇率业务明细时
            QFilter filter = new QFilter("id", "=", draftId);
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus", filter.toArray());
            if(draft != null){
                String draftStatus = draft.getString("draftstatus");
                if(DraftStatusEnum.RUNNING.getValue().equals(draftStatus)){
                    msg = ResManager.getLocaleString("取数失败，存在正在执行的底稿取数任务，请结束后再试。", "ExRateDataGetService_3", "tmc-mrm-business");
                }
            }
        } else {
            QFilter filter = new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate());
            DynamicObject draft = QueryServiceHelper.queryOne("mrm_exrate_draft", "billno,draftstatus",filter.toArray());
            if(draft != null){
                msg = ResManager.getLocaleString("当前系统日期已存在汇率底稿，不允许重复执行。", "ExRateDataGetService_5", "tmc-mrm-business");
            }
        }
        return msg;
    }

    /**
     * 底稿数据更新后，更新汇率业务分析对象
     * @param param 取数参数
     */
    private void updateAnalysisObj(DataGetParam param) {
        // A normal run loads enabled, auto-update analysis objects and points each one at the new
        // draft. An update run loads objects that are auto-update or already point to this draft,
        // and leaves their draft reference unchanged. Every loaded object gets a new modifytime.
        QFilter filter = null;
        if(!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())){
            filter = new QFilter("enable", "=", "1").and("isautoupdate","=", "1");
        }else {
            filter = new QFilter("isautoupdate","=", "1").or("draft", "=", draftDO.getLong("id"));
        }

        // 记录日志
        DataGetTaskLog anlTaskLog = DataGetTaskLog.createTaskLog();
        anlTaskLog.initMainTask("", DraftLogTypeEnum.EXRATE.getValue(), ExecObjEnum.EXRATE_ANALYSISOBJ.getValue(),
                param.getExecTypeEnum().getValue(), DateUtils.getCurrentDate(), param.getExecOpEnum().getValue());
        anlTaskLog.initDraft(draftDO);
        // The log is stored before any work and again in finally, so a started record exists even
        // if loading fails.
        anlTaskLog.persist(true);
        // Analysis objects are saved in their own transaction. A failure rolls it back, ends this
        // log as failed and is not rethrown, so the finished draft is unaffected.
        try (TXHandle tx = TX.requiresNew()) {
            try{
                DynamicObject[] anlyObjs = TmcDataServiceHelper.load("mrm_exrate_analysisobj", "draft,isautoupdate,modifytime", filter == null ? new QFilter[0] : filter.toArray());
                if(!EmptyUtil.isEmpty(anlyObjs) && anlyObjs.length != 0){
                    int count = 0;
                    long currDraftId = draftDO.getLong("id");
                    for (DynamicObject analysisObj : anlyObjs) {
                        long draftId = 0L;
                        if(!ExecOpEnum.isExratedraft_update(param.getExecOpEnum().getValue())){
                            // 非更新存续汇率业务明细，更新底稿
                            draftId = draftDO.getLong("id");
                            analysisObj.set("draft", draftId);
                        } else {
                            // 更新存续汇率业务明细
                            DynamicObject draft = analysisObj.getDynamicObject("draft");
                            if(draft != null){
                                draftId = draft.getLong("id");
                            }
                        }
                        boolean isautoupdate = analysisObj.getBoolean("isautoupdate");
                        // On normal runs draftId always equals currDraftId, so every loaded object
                        // is counted. On update runs only auto-update objects or those pointing to
                        // this draft count.
                        if(isautoupdate || draftId == currDraftId){
                            count++;
                        }
                        analysisObj.set("modifytime", new Date());
                    }
                    SaveServiceHelper.save(anlyObjs);
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(), ResManagerHelper.getLocalString(ResManager.getLocaleString("底稿版本数据更新，系统自动更新%s条汇率业务分析对象。", "ExRateDataGetService_6", "tmc-mrm-business"), count));
                } else {
                    anlTaskLog.endTaskLog(ExecStatusEnum.SUCCESSFUL.getValue(), ResManagerHelper.getLocalString(ResManager.getLocaleString("没有查询到需要更新的分析对象。", "IntRateDataGetService_3", "tmc-mrm-business")));
                }
            } catch (Exception e){
                tx.markRollback();
                anlTaskLog.endTaskLog(ExecStatusEnum.FAILED.getValue(), this.failedMsg(e));
                logger.error(e);
            }
            finally {
                anlTaskLog.persist(true);
            }
        }
    }

    /**
     * With a positive draft id, reloads that draft and sets it to RUNNING; otherwise creates a new
     * draft. Either way the object is saved in a new transaction, so the RUNNING status is
     * committed separately from later work, and draftDO is assigned in both branches.
     */
    protected DynamicObject buildRateDraft(DataGetParam param) {
        Long draftid = param.getDraftId();
        if(draftid != null && draftid > 0L){
            draftDO = TmcDataServiceHelper.loadSingle(draftid, "mrm_exrate_draft");
            draftDO.set("draftstatus", DraftStatusEnum.RUNNING.getValue());
            save(draftDO, true);
            return draftDO;
        }
        DynamicObject rateDraft = createDraft();
        save(rateDraft, true);
        draftDO = rateDraft;
        return rateDraft;
    }

    /**
     * 创建汇率底稿
     */
    private DynamicObject createDraft() {
        // The new draft gets a global id before its bill number is generated from the code rule.
        // It is audited, dated today, RUNNING, and owned by the current user.
        DynamicObject rateDraft = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");
        rateDraft.set("id", DBServiceHelper.genGlobalLongId());
        rateDraft.set("billno", CodeRuleServiceHelper.getNumber("mrm_exrate_draft", rateDraft, null));
        rateDraft.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
        rateDraft.set("draftcreatedate", DateUtils.getCurrentDate());
        rateDraft.set("draftstatus",DraftStatusEnum.RUNNING.getValue());
        rateDraft.set("creator", RequestContext.get().getCurrUserId());
        return rateDraft;
    }

    /**
     * With newTrans the save runs in its own transaction; a failure marks rollback, is logged and
     * rethrown, so callers such as buildRateDraft see the error. Without it the caller's
     * transaction is used.
     */
    private void save(DynamicObject dyObj,boolean newTrans){
        if (newTrans){
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{dyObj});
                }catch (Exception e){
                    tx.markRollback();
                    logger.error(e);
                    throw e;
                }
            }
        }else{
            SaveServiceHelper.save(new DynamicObject[]{dyObj});
        }
    }

    /**
     * Used as the target entity of every DraftCfgEntry that parseRuleCfg builds.
     */
    protected static String getTargetEntity() {
        return "mrm_exrate_draft_data";
    }

    /**
     * 在底稿分录中记录各数据源本次抽取的数量
     */
    private void insertDraftEntry(DynamicObject draft, Long sourceId, int count) {
        if (draft == null) {
            return;
        }
        DynamicObjectCollection entries = draft.getDynamicObjectCollection("entryentity");
        boolean insert = true;
        for (DynamicObject entry : entries) {
            Object datasource = entry.get("datasource");
            if (datasource instanceof Long) {
                Long datasourceId = (Long) datasource;
                if (datasourceId.equals(sourceId)) {
                    entry.set("count", count);
                    insert = false;
                }
            }
            if (datasource instanceof DynamicObject) {
                DynamicObject data = (DynamicObject) datasource;
                if (data.getLong("id") == sourceId) {
                    entry.set("count", count);
                    insert = false;
                }
            }
        }
        if (insert) {
            DynamicObject newEntry = entries.addNew();
            newEntry.set("datasource", sourceId);
            newEntry.set("count", count);
        }
    }

}
