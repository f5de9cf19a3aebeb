/*
 * Computes an interest rate repricing gap. Draft rate records and optional forecast records are
 * selected by analysis object, permitted orgs and counterparty, then loaded and analysed in
 * batches. Each cash flow is placed in a time section, converted to the report currency and signed
 * by its subject's direction. Placed flows become detail rows under one header per section and
 * subject, and are saved batch by batch. queryResult instead reads saved details back into
 * per-subject section arrays, then rolls children into parents and into a net total row; the init
 * methods fill the shared subject maps that every later step reads.
 */
package kd.tmc.mrm.business.service.rateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.AnalysisObjTypeEnum;
import kd.tmc.mrm.common.enums.CounterPartyTypeEnum;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.MatchResult;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An instance holds the state of one run. The init methods add to the subject maps and resultData
 * without clearing them, so these maps accumulate across calls on the same instance. Worker
 * threads from the shared pool call analysis on the same instance for one batch. The header map
 * and quote cache are concurrent maps, and list appends go through a synchronized method.
 */
public class GapAnalysisModel {

    private static final Log logger = LogFactory.getLog(GapAnalysisModel.class);
    /**
     * Quote cache keyed by currency pair text such as bill/report; each value holds the sell price
     * as key and the buy price as value. A pair that has no quote is stored as one/one, so it is
     * looked up only once per run.
     */
    private ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();

    /**
     * Number of record ids loaded, analysed and saved per round in dispatchBatchAnalysis; 12000
     * ids give rounds of 5000, 5000 and 2000.
     */
    private static final int BATCH_COUNT = 5000;
    /**
     * Size of the shared pool and the number of slices split produces; Task also uses it to drain
     * the latch on failure.
     */
    private static final int THREAD_COUNT = 5;
    /**
     * Static, so every instance shares the same five workers.
     */
    private static final ThreadPool threadPool = ThreadPools.getOrCreateFixedThreadPool("GapAnalysis", THREAD_COUNT);
    /**
     * First failure reported by a Task; analysis_mulThread rethrows its message after the latch
     * opens. If several slices fail, only the last write survives.
     */
    private Exception exception;

    /**
     * Fixed sentinel id for the net gap row. It is used as a key in resultData, subSubjectsMap and
     * subjectId2SubjectName and is compared with no real subject id in this code.
     */
    public static final Long TOTAL_ENTRY_ROW_ID = 202210241024L;

    /**
     * Cut-off day taken from the draft, truncated in initParams. Cash flows before it are ignored,
     * and rate adjustments count only when they fall strictly after it.
     */
    private Date draftTime;
    private SectionCfgModel sectionCfgModel;

    /**
     * Bill type number to leaf subject id, filled from each leaf's mapping condition. analysis
     * uses it to decide which subject a record belongs to and skips records with no entry.
     */
    private Map<Object, Long> billTypeNumber2SubjectId = new HashMap<>();
    /**
     * Display name per subject id, in the current locale with the default item as fallback, plus
     * the net gap label under the total key.
     */
    private Map<Long, String> subjectId2SubjectName = new HashMap<>();
    /**
     * Parent subject id to its direct child subject ids. The total key lists leaf subjects rather
     * than top-level ones, so the net gap adds each leaf exactly once.
     */
    private Map<Long, List<Long>> subSubjectsMap = new HashMap<>();

    private String[] titles;
    /**
     * Subject id to one amount per section, with indexes aligned with titles. Iteration follows
     * the order in which subjects were registered.
     */
    private Map<Long, BigDecimal[]> resultData = new LinkedHashMap<>();
    /**
     * One header per section index and subject, shared by all detail rows of that pair across
     * batches and threads.
     */
    private ConcurrentHashMap<String, DynamicObject> gapAnalysisDetails = new ConcurrentHashMap<>();
    /**
     * Detail entry rows created in the current batch; they are saved and then cleared after every
     * batch, so the list never holds more than one batch.
     */
    private List<DynamicObject> gapAnalysisDetailList = new ArrayList<>();

    /**
     * Inputs read from the bill by the first constructor; the second constructor sets only
     * subjectSystem and sectionCfg.
     */
    private DynamicObject gapAnalysisBill;
    private DynamicObject forexQuote;
    private DynamicObject analysisObj;
    private MulBasedataDynamicObjectCollection futureAnalysisObjCol;
    private DynamicObject subjectSystem;
    private DynamicObject sectionCfg;
    private DynamicObject reportCurrency;
    /**
     * Application id passed to the org permission lookups.
     */
    String appId;

    /**
     * Once this set is non-empty, later batches are no longer saved, and analysis throws at the
     * end listing every pair it holds.
     */
    private Set<String> tipPairs;//提示缺少外汇报价的货币对
    /**
     * Org ids the user may access for this app. When it is empty, addPermFilter only requires a
     * positive org id.
     */
    private List<Long> permOrgIds;

    public String[] getTitles() {
        return titles;
    }

    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    /**
     * Returns the live map, so callers see headers added during analysis.
     */
    public ConcurrentMap<String, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    public Map<Long, List<Long>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    public Map<Long, String> getSubjectId2SubjectName() {
        return subjectId2SubjectName;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    //-------------------------------------------------key 为预测业务数据的业务类型 value 为对应的单据类型-----------------------------------------------------
    private static Map<String, String> bizType2BilltypeMap = new HashMap<>(15);
    static {
        // Forecast records carry a business type instead of a bill type. This map lets them reuse
        // the bill type to subject mapping and the rate-type rules. Its keys also limit which
        // forecast records getPredictQFilter selects.
        bizType2BilltypeMap.put("bankloan", "cfm_loanbill_b_l");
        bizType2BilltypeMap.put("notice", "cim_noticedeposit");
        bizType2BilltypeMap.put("invest", "cim_finsubscribe");
        bizType2BilltypeMap.put("deposit", "cim_deposit");
        bizType2BilltypeMap.put("corloan", "cfm_loanbill_e_l");
        bizType2BilltypeMap.put("bond", "cfm_loanbill_bond");
    }

    /**
     * Used for running an analysis: reads the quote table, forecast analysis objects, section
     * configuration and report currency from the bill. Everything except the forecast collection
     * must be non-empty or construction fails, because conversion, sectioning and filtering read
     * these values without null checks.
     */
    public GapAnalysisModel(DynamicObject gapAnalysisBill, DynamicObject analysisObj,
                            DynamicObject subjectSystem, String appId) {
        if (gapAnalysisBill == null) {
            throw new KDBizException("Build Gap Analysis Model Exception");
        }
        //获取报价表
        DynamicObject forexQuote = gapAnalysisBill.getDynamicObject("forexquote");
        //获取预测分析对象
        MulBasedataDynamicObjectCollection futureAnalysisObjCol = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection("futureanalysisobj");
        //获取分析区间
        DynamicObject sectionCfg = gapAnalysisBill.getDynamicObject("sectioncfg");
        //获取报告币种
        DynamicObject reportCurrency = gapAnalysisBill.getDynamicObject("reportcurrency");

        if (EmptyUtil.isAnyoneEmpty(forexQuote, analysisObj, subjectSystem, sectionCfg, reportCurrency, appId)) {
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        this.gapAnalysisBill = gapAnalysisBill;
        this.forexQuote = forexQuote;
        this.analysisObj = analysisObj;
        this.futureAnalysisObjCol = futureAnalysisObjCol;
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
        this.appId = appId;

    }

    /**
     * Lighter constructor for reading results. It loads only the subject system and section
     * configuration referenced by the saved bill, which is all queryResult needs besides its
     * arguments. analysis cannot run on such an instance, since analysisObj, forexQuote and
     * reportCurrency stay null.
     */
    public GapAnalysisModel(Object gapAnalysisBillId, String appId) {
        if (EmptyUtil.isEmpty(gapAnalysisBillId)) {
            throw new KDBizException("Build Gap Analysis Model Exception");
        }
        // Only the two reference ids are queried; the full records are then loaded so their entry
        // collections are available.
        DynamicObject dbBill = QueryServiceHelper.queryOne("mrm_gap_analysis", "subjectSystem,sectionCfg",
                new QFilter("id", "=", gapAnalysisBillId).toArray());
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingle(dbBill.getLong("subjectSystem"), "mrm_subject_system");
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(dbBill.getLong("sectionCfg"), "mrm_section_cfg");
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.appId = appId;
    }


    /**
     * Org ids the current user may access under the fund org view for this app, with no view or
     * orgs preselected; addPermFilter reads them.
     */
    private void initPermOrg() {
        permOrgIds = OrgHelper.getPermOrgIds(null, null,
                OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");
    }

    /**
     * Order matters. initParams sets draftTime, permOrgIds and the subject maps that the filter
     * builders and per-record analysis read. Draft records are processed first, then forecast
     * records, each in batches that are saved as they finish.
     */
    public void analysis() {
        initParams();

        QFilter draftQFilter = getDraftDataQFilter();
        QFilter predictQFilter = getPredictQFilter();

        // This check runs before counterparty filtering. It fails only when forecast objects were
        // chosen and neither source has rows. With no forecast objects, an empty draft set is
        // caught by the later check instead.
        if (!QueryServiceHelper.exists("mrm_rate_draft_data", draftQFilter.toArray()) && EmptyUtil.isNoEmpty(predictQFilter)
           && !QueryServiceHelper.exists("fbd_predict_biz_data", new QFilter[]{predictQFilter})) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。", "GapAnalysisModel_16", "tmc-mrm-business"));
        }
        // Counterparty conditions are added only after the first check, so an empty result caused
        // by them is reported by the second, counterparty-specific message.
        addCounterPartyFilter(draftQFilter);

        Set<Object> draftDataPks = queryPks("mrm_rate_draft_data", draftQFilter);

        Set<Object> predictDataPks = null;
        if (predictQFilter != null) {
            addCounterPartyFilter(predictQFilter);
            predictDataPks = queryPks("fbd_predict_biz_data", predictQFilter);
        }
        if (draftDataPks.isEmpty() && EmptyUtil.isEmpty(predictDataPks)) {
            throw new KDBizException(ResManager.loadKDString("根据选择的“分析对象、交易对手”未查询到有效数据，请重新选择。", "GapAnalysisModel_17", "tmc-mrm-business"));
        }
        //分批处理存续数据
        dispatchBatchAnalysis(draftDataPks.toArray(), t -> queryDraftData(t));
        if (predictDataPks != null) {
            //处理预测数据
            dispatchBatchAnalysis(predictDataPks.toArray(), t -> queryPredictData(t));
        }
        //提示外汇报价缺少货币对
        if (!tipPairs.isEmpty()) {
            // Thrown after all batches. Batches finished before the first missing pair was
            // recorded have already been saved; later batches were not.
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business"),
                String.join("、", tipPairs), forexQuote.getString("number")));
        }
    }

    /**
     * Walks the ids in slices of BATCH_COUNT. endIndex is inclusive, hence the +1 in the copy: for
     * 12000 ids the slices are 0-4999, 5000-9999 and 10000-11999. Each slice is loaded through
     * queryFunc, analysed, and its detail rows saved unless a quote is missing. The list is
     * cleared either way, so rows never carry over into the next slice.
     */
    private void dispatchBatchAnalysis(Object[] dataIds, Function<Object[], DynamicObject[]> queryFunc) {
        if (EmptyUtil.isEmpty(dataIds)) {
            return;
        }
        for (int startIndex = 0; startIndex < dataIds.length; startIndex += BATCH_COUNT) {
            //分批次
            int endIndex = Math.min(startIndex + BATCH_COUNT - 1, dataIds.length - 1);
            logger.info("startIndex: {}  endIndex: {}", startIndex, endIndex);
            Object[] batchIds = Arrays.copyOfRange(dataIds, startIndex, endIndex + 1);
            //查询单据数据
            DynamicObject[] dataArr = queryFunc.apply(batchIds);
            //数据分析逻辑
            analysis_mulThread(dataArr);
            //保存单据
            if (tipPairs.isEmpty()) {
                SaveServiceHelper.save(gapAnalysisDetailList.toArray(new DynamicObject[]{}));
            }
            gapAnalysisDetailList.clear();
        }

    }

    /**
     * Collects ids of the selected base data in a multi-select property. An empty selection yields
     * an empty set, which queryResult treats as no restriction.
     */
    private Set<Long> getMulBaseDataIds(DynamicObject gapAnalysisBill, String prop) {
        MulBasedataDynamicObjectCollection col = (MulBasedataDynamicObjectCollection) gapAnalysisBill.getDynamicObjectCollection(prop);
        return col.stream()
            .map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
    }


    /**
     * Rebuilds the report from saved details instead of recomputing it. Subject maps come from the
     * old or new mapping format according to isNew, and detail amounts are summed per section and
     * subject. Returns false when no saved detail matches the filters, leaving resultData at
     * zeros; otherwise it rolls the amounts up and returns true.
     */
    public boolean queryResult(DynamicObject gapAnalysisBill, String appId, boolean isNew) {
        // Sections are anchored on today here, whereas analysis anchors them on the draft day.
        sectionCfgModel = new SectionCfgModel(sectionCfg, DateUtils.getCurrentDate());
        titles = sectionCfgModel.getSectionTitles();

        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        if (isNew) {
            initSubjectInfo_new(sectionEntry.size());
        } else {
            initSubjectInfo(sectionEntry.size());
        }

        Object id = gapAnalysisBill.get("id");

        DynamicObject orgView = gapAnalysisBill.getDynamicObject("orgview");
        DynamicObjectCollection orgCol = gapAnalysisBill.getDynamicObjectCollection("orgs");
        // Orgs are limited to those selected on the bill within the user's permitted ones; a null
        // result adds no org condition.
        List<Long> orgIds = OrgHelper.getPermOrgIds(orgView, orgCol, OrgViewTypeEnum.IS_BANKROLL.getViewType(), appId, "mrm_gap_analysis");

        // Each of these sets adds a condition below only when it is non-empty.
        Set<Long> referenceRateIdSet = getMulBaseDataIds(gapAnalysisBill, "referencerate");
        Set<Long> currencyIdSet = getMulBaseDataIds(gapAnalysisBill, "currency");
        Set<Long> subjectIdSet = getMulBaseDataIds(gapAnalysisBill, "subjects");
        if (!subjectIdSet.isEmpty()) {
            //对查询结果的科目结构进行重新组装，列显示数据时显示为勾选的科目
            reAssembleSubjectInfo(subjectIdSet);
        }
        // The property is optional on the bill; without it, balance carry-forward is off.
        boolean isCalcBalance = gapAnalysisBill.containsProperty("iscalcbalance_ext") ? gapAnalysisBill.getBoolean("iscalcbalance_ext") : false;

        QFilter qFilter = new QFilter("srcbillid", "=", id);
        if (EmptyUtil.isNoEmpty(referenceRateIdSet)) {
            qFilter.and("entryentity.referencerate", "in", referenceRateIdSet);
        }
        if (EmptyUtil.isNoEmpty(currencyIdSet)) {
            qFilter.and("entryentity.entrycurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("entryentity.org", "in", orgIds);
        }
        if (EmptyUtil.isNoEmpty(subjectIdSet)) {
            qFilter.and("subject", "in", subjectIdSet);
        }
        // Grouped by section index and subject, so each row carries one summed gap amount. For
        // example, three detail rows of 100, -40 and 10 for one subject in section 2 become a
        // single row of 70.
        DataSet dataSet = QueryServiceHelper.queryDataSet("GapAnalysisEdit", "mrm_gap_analysis_detail",
            String.join(",", "sectionindex", "subject", "entryentity.gapamount as gapamount"), qFilter.toArray(), null)
            .groupBy(new String[]{"sectionindex", "subject"}).sum("gapamount").finish();
        if (dataSet.isEmpty()) {
            dataSet.close();
            return false;
        }
        //重新组装区间数量
        Integer sectionCount = sectionCfg.getDynamicObjectCollection("sectionentry").size();
        // When the first array's length differs from the configured section count, every subject
        // is reset to a zero array of the current count.
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(createArray(sectionCount));
            }
        }

        // Balance carry-forward applies only when a balance subject exists, has saved data, and is
        // among the selected subjects or no subjects were selected. Otherwise amounts are used as
        // stored.
        if (isCalcBalance) {
            Object balanceSubjectId = getBalanceSubjectId();
            //过滤出结存科目的查询记录，如果所有勾选的科目中没有结存科目的数据，则还是按取数逻辑处理
            boolean existsBalanceSubjectData = QueryServiceHelper.exists("mrm_gap_analysis_detail", qFilter.and("subject", "=", balanceSubjectId).toArray());

            if (existsBalanceSubjectData && EmptyUtil.isNoEmpty(balanceSubjectId) &&
                (subjectIdSet.isEmpty() || subjectIdSet.contains(balanceSubjectId))) {
                //dataset只能遍历一次，计算结存金额前先复制一份
                DataSet dataSetCopy = dataSet.copy();

                // Must run before calcBalance, which reads the balance subject's already filled
                // amounts of earlier sections.
                intoResultData(dataSet);

                calcBalance(balanceSubjectId, dataSetCopy);
                dataSetCopy.close();
            } else {
                intoResultData(dataSet);
            }
        } else {
            intoResultData(dataSet);
        }
        // Rollup runs last, after any balance carry-forward, so parents and the total include the
        // carried balances.
        addUp();
        dataSet.close();
        return true;
    }

    /**
     * Copies each grouped sum into its subject's slot at sectionindex. Rows of subjects missing
     * from resultData, such as unselected ones after reassembly, are skipped. Assigning rather
     * than adding is enough because the dataset is already grouped.
     */
    private void intoResultData(DataSet dataSet) {
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long subjectId = row.getLong("subject");
            if (resultData.get(subjectId) == null) {
                continue;
            }
            resultData.get(subjectId)[row.getInteger("sectionindex")] = row.getBigDecimal("gapamount");
        }
    }

    /**
     * 根据选择的科目对科目和分组信息重新组装
     *
     * @param subjectIdSet
     */
    private void reAssembleSubjectInfo( Set<Long> subjectIdSet) {
        // Prunes the tree to the selected leaves and their ancestors. Rows are visited deepest
        // level first: a selected leaf registers itself under the total and under its parent, and
        // a non-leaf is kept only if a child has already registered it. For example, with leaves A
        // and B under parent P and only A selected, A is kept and adds P, B is skipped, and P is
        // kept at its level because it has A.
        Map<Long, Long> rowId2subjectId = new HashMap<>();
        // Entry row id to subject id, so that pid, which refers to a row id, can be turned into
        // the parent's subject id.
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            rowId2subjectId.put(subjectTreeEntryRow.getLong("id"), subjectTreeEntryRow.getDynamicObject("subject").getLong("id"));
        }

        Integer sectionCount = sectionCfg.getDynamicObjectCollection("sectionentry").size();
        resultData.clear();
        subSubjectsMap.clear();
        //科目组织结构
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        // Deepest level in the tree. It is zero when the tree is empty, in which case no subject
        // is kept and only the total remains.
        Integer maxLevel = subjectSystem.getDynamicObjectCollection("subjecttreeentry").stream()
            .map(o -> o.getInt("level")).max(Comparator.comparing(o -> o)).orElse(0);
        //从最深层级向上逐层组装
        for (int i = maxLevel; i >= 1; i--) {
            for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (subjectTreeEntryRow.getInt("level") != i) {
                    continue;
                }
                Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
                Long pid = subjectTreeEntryRow.getLong("pid");

                Long parentSubjectId = rowId2subjectId.get(pid);
                if (subjectTreeEntryRow.getBoolean("isleaf") && subjectIdSet.contains(subjectId)) {
                    //是叶子行并且是勾选的科目
                    subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);

                } else {
                    //不是叶子行的科目行并且算过数据了
                    if (!subSubjectsMap.containsKey(subjectId)) {
                        continue;
                    }
                }
                // Fresh zero array for every kept subject, so intoResultData and addUp have a slot
                // to fill.
                resultData.put(subjectId, createArray(sectionCount));
                //父到子存在keyvalue
                if (EmptyUtil.isNoEmpty(parentSubjectId)) {
                    subSubjectsMap.computeIfAbsent(parentSubjectId, k -> new ArrayList<>());
                    subSubjectsMap.get(parentSubjectId).add(subjectId);
                }
            }
        }
        // The total row is inserted last, after all kept subjects.
        resultData.put(TOTAL_ENTRY_ROW_ID, createArray(sectionCount));
    }

    /**
     * Fills slots with zero rather than leaving them null, so additions in addUp and calcBalance
     * start from zero.
     */
    private BigDecimal[] createArray(Integer count) {
        BigDecimal[] array = new BigDecimal[count];
        for (Integer i = 0; i < count; i++) {
            array[i] = BigDecimal.ZERO;
        }
        return array;
    }


    /**
     * Carries the balance forward. From section 1 on, a section whose balance amount is zero or
     * negative is replaced by the previous section's balance plus the previous section's summed
     * gap of all other subjects. Example: balances 100, 0, 0 with other subjects at -30 in section
     * 0 and 20 in section 1 give 100, 70, 90. Section 0 is never changed, and a positive stored
     * balance is kept.
     */
    private void calcBalance(Object balanceSubjectId, DataSet dataSetCopy) {
        // Dataset filter expression that excludes the balance subject; the remaining subjects are
        // summed per section.
        String filerStr = String.format("subject != %s", balanceSubjectId);
        DataSet otherSubjectDataSet = dataSetCopy.filter(filerStr)
            .groupBy(new String[]{"sectionindex"}).sum("gapamount").finish();
        LinkedHashMap<Integer, BigDecimal> otherSubjectGapSumMap = new LinkedHashMap<>(8);
        while (otherSubjectDataSet.hasNext()) {
            Row row = otherSubjectDataSet.next();
            otherSubjectGapSumMap.put(row.getInteger("sectionindex"), row.getBigDecimal("gapamount"));
        }
        otherSubjectDataSet.close();

        // Highest section index. The loop starts at 1 because section 0 has no predecessor.
        Integer maxIndex = sectionCfg.getDynamicObjectCollection("sectionentry").size() - 1;
        for (Integer i = 1; i <= maxIndex; i++) {
            if (resultData.get(balanceSubjectId)[i].compareTo(BigDecimal.ZERO) <= 0) {
                BigDecimal otherSubjectLastSectionSumGap = otherSubjectGapSumMap.get(i - 1) != null ?
                    otherSubjectGapSumMap.get(i - 1) : BigDecimal.ZERO;
                resultData.get(balanceSubjectId)[i] = resultData.get(balanceSubjectId)[i - 1].add(otherSubjectLastSectionSumGap);
            }
        }
    }

    /**
     * Returns the primary key of the first leaf whose mapping condition (in either format) lists
     * the bank balance bill type among the values of its first filter row, or null if no leaf
     * does. Only the first filter row of each leaf is examined; leaves without a mapping are
     * skipped.
     */
    private Object getBalanceSubjectId() {

        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = GapAnalysisHelper.getMappingCondition(subjectTreeEntryRow.getString("mapping_tag"));
                //通过映射条件获取单据类型
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_rate_draft_data");
                FilterBuilder fb = new FilterBuilder(dataType, condition, true);
                fb.buildFilter(true);
                List<SimpleFilterRow> filterRows = condition.getFilterRow();
                SimpleFilterRow firstFilterRow = filterRows.get(0);
                List<FilterValue> baseDataIds = firstFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {

                    if ("bei_bankbalance".equals(baseDataId.getValue())) {
                        return subjectTreeEntryRow.getDynamicObject("subject").getPkValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Prepares state for analysis: the cut-off day from the analysis object's draft, the sections
     * anchored on that day, subject maps in the older mapping format, an empty missing-pair set
     * and the permitted orgs. It must run before any filter is built, since the filters read
     * draftTime and permOrgIds.
     */
    private void initParams() {
        //取数截止日期
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        draftTime = draft.getDate("draftcreatetime");
        if (draftTime == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "GapAnalysisModel_0", "tmc-mrm-business"));
        }
        // Truncated to the day, so a cash flow dated on the draft day passes the not-before test
        // in analysis.
        draftTime = TcDateUtils.truncateDate(draftTime);
        //组装分析区间实体
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime);

        titles = sectionCfgModel.getSectionTitles();

        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");

        //组装科目关系
        initSubjectInfo(sectionEntry.size());

        // Reset for each run; the save in every batch depends on it staying empty. Pool workers
        // add to it at once, so it is a concurrent set.
        tipPairs = ConcurrentHashMap.newKeySet(8);

        initPermOrg();
    }

    public Long getTotalRowSubjectId() {
        return TOTAL_ENTRY_ROW_ID;
    }


    //组装预测数据QFilter
    private QFilter getPredictQFilter() {
        if (EmptyUtil.isNoEmpty(futureAnalysisObjCol)) {
            Set<Long> analysisIdSet = futureAnalysisObjCol.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

            DynamicObjectCollection analysisObjs = QueryServiceHelper.query("mrm_analysisobj",
                    "filterconditionstr,filterconditionstr_tag", new QFilter("id", "in", analysisIdSet).toArray());
            // True when any chosen object has no condition. Such an object matches everything, so
            // no per-object condition is added.
            boolean anyWithoutCondition = analysisObjs.stream().anyMatch(o -> EmptyUtil.isEmpty(o.getString("filterconditionstr_tag")));
            // Always-true seed, so every later condition can be joined with and.
            QFilter predictFilter = new QFilter("1", "=", 1);
            predictFilter.and(QFilter.isNotNull("currency.number"));
            predictFilter.and(new QFilter("biztype", "in", bizType2BilltypeMap.keySet()));
            predictFilter.and(QFilter.isNull("enddate").or("capcashflowentry.capdate", ">=", draftTime));
            if (!anyWithoutCondition) {
                // 将预测类型的数据过滤出来
                QFilter analysisObjFilter = null;
                for (DynamicObject futureAnalysisObj : analysisObjs) {
                    String conditionStr = futureAnalysisObj.getString("filterconditionstr_tag");
                    // If any object's condition cannot be turned into a filter, the combined
                    // condition is dropped entirely and only the base conditions apply.
                    QFilter singleFilter = QFilterHelper.getFilter("fbd_predict_biz_data", conditionStr);
                    if (singleFilter == null) {
                        analysisObjFilter = null;
                        break;
                    }
                    if (analysisObjFilter == null) {
                        analysisObjFilter = singleFilter;
                        continue;
                    }
                    // Conditions of several objects are ORed together, so a record matching any
                    // chosen object is included.
                    analysisObjFilter.or(singleFilter);
                }

                if (analysisObjFilter != null) {
                    predictFilter.and(analysisObjFilter);
                }
            }

            // Org permission applies to forecast data as well.
            addPermFilter(predictFilter);

            return predictFilter;
        }
        return null;
    }

    /**
     * Reads only ids, into a set, so a record returned more than once is analysed once.
     */
    private Set<Object> queryPks(String entity, QFilter filter) {
        Set<Object> idSet = new HashSet<>(999);
        DataSet rows = QueryServiceHelper.queryDataSet("GapAnalysisModel.queryPks", entity, "id", filter.toArray(), null);
        while (rows.hasNext()) {
            Row row = rows.next();
            idSet.add(row.get("id"));
        }
        rows.close();
        return idSet;
    }

    // 添加组织管控过滤
    private QFilter addPermFilter(QFilter currentQF) {
        // Adds the condition to the passed filter in place and returns that same filter. With no
        // permitted orgs, the filter only requires a positive org id.
        if (!EmptyUtil.isEmpty(permOrgIds)) {
            currentQF.and("org", "in", permOrgIds);
        } else {
            currentQF.and("org", ">", 0L);
        }
        return currentQF;
    }


    //组装取数QFilter
    private QFilter getDraftDataQFilter() {

        // Selects draft rows of the analysis object's draft that have a currency, narrowed by the
        // object's stored condition when it parses, and by permitted orgs.
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        QFilter filter = new QFilter("ratedraft", "=", draft.getPkValue());
        filter.and(QFilter.isNotNull("currency.number"));
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_rate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }

        addPermFilter(filter);
        return filter;
    }


    /**
     * Adds the bill's counterparty conditions to the given filter in place. The type decides which
     * multi-select supplies ids, or, for the other type, a free-text name. Each condition is added
     * only when set, so a bill with no counterparty type leaves the filter unchanged. A null
     * filter, as when there is no forecast data, is ignored.
     */
    private void addCounterPartyFilter(QFilter filter) {
        if (filter == null) {
            return;
        }
        String counterPartyType = gapAnalysisBill.getString("counterpartytype");

        String counterPartyText = null;
        Object[] counterPartyIds = null;
        //过滤交易对手类型
        if (CounterPartyTypeEnum.BD_FINORGINFO.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyFinOrgCol = gapAnalysisBill.getDynamicObjectCollection("counterpartyfinorgs");
            counterPartyIds = counterPartyFinOrgCol.stream()
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                .toArray();
        } else if (CounterPartyTypeEnum.BOS_ORG.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyOrgCol = gapAnalysisBill.getDynamicObjectCollection("counterpartyorgs");
            counterPartyIds = counterPartyOrgCol.stream()
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                .toArray();
        } else if (CounterPartyTypeEnum.BD_BIZPARTNER.getValue().equals(counterPartyType)) {
            DynamicObjectCollection counterPartyBizPartnerCol = gapAnalysisBill.getDynamicObjectCollection("counterpartybizpartners");
            counterPartyIds = counterPartyBizPartnerCol.stream()
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                .toArray();
        } else if (CounterPartyTypeEnum.FBD_OTHER.getValue().equals(counterPartyType)) {
            counterPartyText = gapAnalysisBill.getString("counterpartyother");
        }

        if (EmptyUtil.isNoEmpty(counterPartyType)) {
            filter.and("counterpartytype", "=", counterPartyType);
        }
        if (EmptyUtil.isNoEmpty(counterPartyIds)) {

            filter.and("counterparty", "in", counterPartyIds);
        }
        if (EmptyUtil.isNoEmpty(counterPartyText)) {
            filter.and("counterpartytext", "=", counterPartyText);
        }
    }


    private void predictDataFilterOld(QFilter filter) {
        if (EmptyUtil.isNoEmpty(futureAnalysisObjCol)) {
            Set<Long> futureAnalysisIdSet = futureAnalysisObjCol.stream()
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

            DynamicObject[] futureAnalysisObjs = BusinessDataServiceHelper.load("mrm_analysisobj",
                "filterconditionstr,filterconditionstr_tag", new QFilter("id", "in", futureAnalysisIdSet).toArray());
            boolean anyWithoutCondition = Arrays.stream(futureAnalysisObjs).anyMatch(o -> EmptyUtil.isEmpty(o.getString("filterconditionstr_tag")));

            QFilter predictFilter = new QFilter("predict", "=", true);
            predictFilter.and(QFilter.isNull("enddate").or("capcashflowentry.capdate", ">=", draftTime));
            if (!anyWithoutCondition) {
                // 将预测类型的数据过滤出来
                QFilter futureAnalysisObjFilter = null;
                for (DynamicObject futureAnalysisObj : futureAnalysisObjs) {
                    String futureAnalysisObjFilterStr = futureAnalysisObj.getString("filterconditionstr_tag");
                    QFilter singleFilter = QFilterHelper.getFilter("mrm_rate_draft_data", futureAnalysisObjFilterStr);
                    if (singleFilter == null) {
                        futureAnalysisObjFilter = null;
                        break;
                    }
                    if (futureAnalysisObjFilter == null) {
                        futureAnalysisObjFilter = singleFilter;
                        continue;
                    }
                    futureAnalysisObjFilter.or(singleFilter);
                }

                if (futureAnalysisObjFilter != null) {
                    predictFilter.and(futureAnalysisObjFilter);
                }
            }

            filter.or(predictFilter);
        }
    }


    /**
     * Loads the full draft records of one batch with only the listed fields, including the cash
     * flow and rate adjustment fields that analysis reads.
     */
    private DynamicObject[] queryDraftData(Object[] draftIds) {
        QFilter filter = new QFilter("id", "in", draftIds);
        return BusinessDataServiceHelper.load("mrm_rate_draft_data",
            String.join(",", "billno", "bizbillno", "predict", "org", "counterpartytype",
                "counterparty", "counterpartytext", "currency", "enddate", "amount", "ratetype",
                "referencerate", "billtype", "capdate", "capamount", "raconfirmdate", "basis"), new QFilter[]{filter});
    }


    /**
     * Forecast records have no bill type field; getBizBilltypeNumber derives one from biztype
     * instead.
     */
    private DynamicObject[] queryPredictData(Object[] predictDataIds) {
        QFilter filter = new QFilter("id", "in", predictDataIds);
        return BusinessDataServiceHelper.load("fbd_predict_biz_data",
            String.join(",", "billno", "biztype", "org", "counterpartytype",
                "counterparty", "counterpartytext", "currency", "enddate", "amount", "ratetype",
                "referencerate", "capdate", "capamount", "raconfirmdate", "basis"), new QFilter[]{filter});
    }


    //拆分成多线程
    private List<DynamicObject[]> split(DynamicObject[] draftData) {
        // Up to 1000 records returns an empty list, which the caller reads as run in the current
        // thread. Larger arrays are cut into five slices of length/5, with the last slice taking
        // the remainder: 5003 records give four slices of 1000 and one of 1003.
        if (EmptyUtil.isEmpty(draftData) || draftData.length <= 1000) {
            return Collections.emptyList();
        } else {
            int batchSize = draftData.length / THREAD_COUNT;
            List<DynamicObject[]> result = new ArrayList<>(THREAD_COUNT);
            for (int i = 0; i < THREAD_COUNT; i++) {
                int start = i * batchSize;
                int end = i == THREAD_COUNT - 1 ? draftData.length : start + batchSize;
                result.add(Arrays.copyOfRange(draftData, start, end));
            }
            return result;
        }
    }


    /**
     * Runs analysis inline for small batches. Otherwise it hands each slice to the shared pool and
     * blocks until the latch reaches zero; the count of five matches the five slices from split. A
     * worker failure is rethrown here, so the caller does not save that batch.
     */
    private void analysis_mulThread(DynamicObject[] draftData) {
        List<DynamicObject[]> list = split(draftData);

        if (list.isEmpty()) {
            analysis(draftData);
        } else {
            CountDownLatch latch = new CountDownLatch(THREAD_COUNT);
            for (DynamicObject[] data : list) {
                threadPool.execute(new Task(data, latch));
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error("GapAnalysisEdit Thread Sleep InterruptedException.");
                logger.error(e);
                Thread.currentThread().interrupt();
                throw new KDBizException("Thread Sleep InterruptedException.");
            }
            if (exception != null) {
                logger.error(exception);
                throw new KDBizException(exception.getMessage() + "");
            }
        }

    }

    /**
     * Draft records carry a bill type reference. Forecast records are recognised by entity name
     * and mapped from their business type, giving null for a type not in the map.
     */
    private String getBizBilltypeNumber(DynamicObject bizData) {
        boolean isPredictData = "fbd_predict_biz_data".equals(bizData.getDynamicObjectType().getName());
        if (isPredictData) {
            return bizType2BilltypeMap.get(bizData.getString("biztype"));
        }
        return bizData.getDynamicObject("billtype").getString("number");
    }


    /**
     * For each record, finds its leaf subject through its bill type, reads that subject's
     * direction, builds the list of cash flows to place, and writes one detail row per cash flow.
     * Records whose bill type maps to no subject produce nothing. For large batches, several
     * worker threads run this at once on different slices.
     */
    private void analysis(DynamicObject[] draftDatas) {
        for (DynamicObject bizData : draftDatas) {

            String billTypeNumber = getBizBilltypeNumber(bizData);

            // Forecast types outside bizType2BilltypeMap yield null and are skipped here.
            if (EmptyUtil.isEmpty(billTypeNumber) || !billTypeNumber2SubjectId.containsKey(billTypeNumber)) {
                continue;
            }

            Long subjectId = billTypeNumber2SubjectId.get(billTypeNumber);

            //去subjectSystem查direct值，匹配in和out
            Optional<DynamicObject> entryRowOptional = subjectSystem.getDynamicObjectCollection("subjecttreeentry")
                .stream().filter(row -> subjectId.equals(row.getDynamicObject("subject").getLong("id"))).findFirst();
            String inOrOut = entryRowOptional.get().getString("direct");
            // Currency code, compared with the report currency number in getGapAmount.
            String billCurrency = bizData.getDynamicObject("currency").getString("number");
            Date endDate = bizData.getDate("enddate");

            DynamicObject[] capCashFlowRows;
            // A non-balance record without an end date has its cash flows and rate adjustments
            // replaced in memory by one synthetic flow that carries the full amount and no date.
            // Clearing the adjustments sends it down the no-adjustment path below.
            if (!"ifm_accountbalance".equals(billTypeNumber) && !"bei_bankbalance".equals(billTypeNumber) && endDate == null) {
                bizData.getDynamicObjectCollection("capcashflowentry").clear();
                bizData.getDynamicObjectCollection("rateadjustentry").clear();
                DynamicObject capCashFlowRow = bizData.getDynamicObjectCollection("capcashflowentry").addNew();
                capCashFlowRow.set("capamount", bizData.getBigDecimal("amount"));
                capCashFlowRows = new DynamicObject[]{capCashFlowRow};
            } else {
                // Otherwise only dated cash flows on or after the draft day are placed; earlier or
                // undated flows are dropped.
                capCashFlowRows = bizData.getDynamicObjectCollection("capcashflowentry")
                    .stream().filter(o -> o.getDate("capdate") != null && !o.getDate("capdate").before(draftTime)).toArray(DynamicObject[]::new);
            }

            Set<String> loanBillTypes = new HashSet<>(Arrays.asList("cfm_loanbill_b_l", "cfm_loanbill_e_l", "cfm_loanbill_bond"));
            Set<String> otherBillTypes = new HashSet<>(Arrays.asList("cim_finsubscribe", "cim_deposit", "cim_noticedeposit", "bei_bankbalance", "ifm_accountbalance"));
            Set<String> rateTypes = new HashSet<>(Arrays.asList(RateTypeEnum.FIXED.getValue(), RateTypeEnum.AGREE.getValue()));
            // && binds before ||, so this reads as a loan type with a fixed or agreed rate, or any
            // type in otherBillTypes. These records are placed on their own cash flow dates. All
            // other records may be moved earlier to their next rate adjustment.
            if (loanBillTypes.contains(billTypeNumber) && rateTypes.contains(bizData.get("ratetype"))
                || otherBillTypes.contains(billTypeNumber)) {
                //不考虑利率调整，现金流日期就是gapdate
                for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                    DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                    MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                    int index = matchResult.getIndex();
                    String rule = matchResult.getDesc();
                    BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                    createGapAnalysisDetail(bizData, subjectId, inOrOut, null,
                            capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                }
            } else {

                //其他 ：现金流日期与首个利率调整日比较，取较早日期
                Optional<Date> dateOptional = bizData.getDynamicObjectCollection("rateadjustentry")
                    .stream().map(o -> o.getDate("raconfirmdate"))
                    .filter(o -> o != null && draftTime.before(o))
                    .min(Comparator.naturalOrder());
                // The earliest adjustment confirm date strictly after the draft day is the
                // repricing date. Example: draft on day 0, first adjustment on day 60, flows on
                // day 30 and day 180. The day 30 flow stays in its own section, while the day 180
                // flow goes into the section of day 60 with gap date day 60 and keeps its own
                // amount.
                if (dateOptional.isPresent()) {
                    Date rateAdjustDate = dateOptional.get();
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];

                        Date date = capCashFlowRow.getDate("capdate");
                        if (date != null && date.compareTo(rateAdjustDate) <= 0) {
                            //现金流日期，小于等于第一条利率调整日期
                            MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));

                            int index = matchResult.getIndex();
                            String rule = matchResult.getDesc();
                            BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                            createGapAnalysisDetail(bizData, subjectId, inOrOut, rateAdjustDate,
                                    capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);

                        } else {
                            //现金流日期，大于第一条利率调整日期
                            MatchResult matchResult = sectionCfgModel.get(rateAdjustDate);

                            int index = matchResult.getIndex();
                            String rule = matchResult.getDesc();
                            BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                            createGapAnalysisDetail(bizData, subjectId, inOrOut, rateAdjustDate,
                                    rateAdjustDate, cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                        }
                    }
                } else {
                    //不存在利率调整，现金流日期就是gapdate
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                        MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                        int index = matchResult.getIndex();
                        String rule = matchResult.getDesc();
                        BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                        createGapAnalysisDetail(bizData, subjectId, inOrOut, null,
                                capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                    }

                }

            }

        }
    }


    /**
     * Writes one detail entry row for a placed cash flow and links it to the header of its section
     * and subject. The header is created on first use with a pre-generated id, so rows can
     * reference it by pid without it being stored first. Because putIfAbsent is followed by a
     * fresh get, when two threads race both rows point at the header that won. A flow in no
     * section (index -1) has no header and is left out.
     */
    private void createGapAnalysisDetail(DynamicObject draftBill, Object subjectId, String inOrOut, Date rateAdjustDate,
                                         Date gapDate, int cashFlowNo, DynamicObject capCashFlowRow, int index, BigDecimal gapAmount, String rule) {
        if (index == -1) {
            return;
        }

        boolean isPredictData = "fbd_predict_biz_data".equals(draftBill.getDynamicObjectType().getName());

        //生成汇总行,index+subjectId作key，保证唯一
        String k = index + "_" + subjectId;
        if (gapAnalysisDetails.get(k) == null) {
            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail");
            long[] ids = DBServiceHelper.genLongIds("mrm_gap_analysis_detail", 1);
            gapAnalysisDetail.set("id", ids[0]);
            gapAnalysisDetail.set("section", titles[index]);
            gapAnalysisDetail.set("subject", subjectId);
            gapAnalysisDetail.set("currency", reportCurrency.getPkValue());
            gapAnalysisDetail.set("subjecttype", inOrOut);
            gapAnalysisDetail.set("sectionindex", index);
            gapAnalysisDetails.putIfAbsent(k, gapAnalysisDetail);
        }

        DynamicObject detailRow = newDetailRow();
        detailRow.set("pid", gapAnalysisDetails.get(k).get("id"));
        detailRow.set("viewdraftdata", "view");
        detailRow.set("draftdata", draftBill.getPkValue());
        detailRow.set("entrycurrency", draftBill.getDynamicObject("currency").getPkValue());
        // The cash flow number is 1-based and set only for dated flows, so the synthetic undated
        // flow gets none.
        if (EmptyUtil.isNoEmpty(capCashFlowRow.getDate("capdate"))) {
            detailRow.set("capcashflowno", cashFlowNo + 1);
        }

        detailRow.set("date", capCashFlowRow.getDate("capdate"));
        // nextdate holds the repricing date when one applied and is null otherwise; gapdate is the
        // date whose section was used.
        detailRow.set("nextdate", rateAdjustDate);
        detailRow.set("gapdate", gapDate);
        // amount keeps the original cash flow amount in bill currency; gapamount is the converted,
        // signed value rounded half up to two places.
        detailRow.set("amount", capCashFlowRow.getBigDecimal("capamount"));
        detailRow.set("ruledesc", rule);
        detailRow.set("gapamount", gapAmount.setScale(2, RoundingMode.HALF_UP));
        detailRow.set("org", draftBill.get("org"));
        if (isPredictData) {
            detailRow.set("datatype", AnalysisObjTypeEnum.FUTURE.getValue());
            detailRow.set("biztype", draftBill.get("biztype"));
            detailRow.set("bizbillno", draftBill.getString("billno"));
        } else {
            detailRow.set("bizbilltype", draftBill.getDynamicObject("billtype"));
            detailRow.set("bizbillno", draftBill.getString("bizbillno"));
            // Draft rows flagged as predict count as future data; all other draft rows count as
            // current.
            detailRow.set("datatype", draftBill.getBoolean("predict") ? AnalysisObjTypeEnum.FUTURE.getValue() : AnalysisObjTypeEnum.CURRENT.getValue());
        }
        detailRow.set("srcdraftdataid", draftBill.getPkValue());
        detailRow.set("ratetype", draftBill.get("ratetype"));
        detailRow.set("referencerate", draftBill.get("referencerate"));
        detailRow.set("counterpartytype", draftBill.get("counterpartytype"));
        detailRow.set("counterparty", draftBill.get("counterparty"));
        detailRow.set("counterpartytext", draftBill.get("counterpartytext"));
        detailRow.set("basis", draftBill.get("basis"));
    }

    /**
     * Synchronized because worker threads append to the same ArrayList. Creating and registering
     * the row in one step keeps the list in step with the rows handed out.
     */
    private synchronized DynamicObject newDetailRow() {
        DynamicObject detailRow = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis_detail_e");
        gapAnalysisDetailList.add(detailRow);
        return detailRow;
    }


    /**
     * Converts an amount from the bill currency into the report currency. It looks up the pair
     * bill/report, then its inverse, in the cache before asking the quote service. A pair with no
     * quote is recorded in tipPairs, cached as one/one, and the amount is returned unchanged, so
     * the run continues and collects every missing pair. An empty bill currency also returns the
     * amount unchanged.
     */
    private BigDecimal exChangeAmount(String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {

        if (EmptyUtil.isEmpty(billCurrency)) {
            return amount;
        }
        //按照单据币种信息 , 去货币兑查找
        //单据币种 >>>向 >>>>报告币种
        String pair = billCurrency + "/" + reportCurrency;
        String inversePair = reportCurrency + "/" + billCurrency;

        String fxQuote;
        BigDecimal sellPrice, buyPrice;
        //先从缓存中取货币对报价，取不到再查询外汇报价
        if (forexQuoteCache.containsKey(pair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else if (forexQuoteCache.containsKey(inversePair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else {
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            if (info == null) {
                tipPairs.add(pair);
                //由于需要收集全部错误汇率，只能取一个值替代状态
                forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            }
            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            // Cached under the pair the service actually quotes, which may be the inverse, so the
            // inverse branch above finds it next time.
            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }
        // Direction is judged by which currency the quote starts with. For a report/bill quote,
        // the amount is divided by the sell price to ten places, for example 100 / 0.14 =
        // 714.2857142857. For a bill/report quote, it is multiplied by the buy price, for example
        // 100 × 7.1 = 710.
        if (fxQuote.startsWith(reportCurrency)) {
            //反向报价，外币金额除以汇率得本币
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价“%1$s”中货币对为“%2$s”的卖出价为空，请检查。", "GapAnalysisModel_4", "tmc-mrm-business"), forexQuote.get("number"), pair));

            }

            return amount.divide(sellPrice,10, RoundingMode.HALF_UP);
        }
        //正向报价，外币金额乘以买入价得本币
        return amount.multiply(buyPrice);
    }


    /**
     * An index of -1 means the date matched no section, which gives zero. Otherwise the cash flow
     * amount is converted when the bill currency differs from the report currency, then negated
     * for out subjects: 500 on an out subject becomes -500.
     */
    private BigDecimal getGapAmount(DynamicObject capCashFlowRow, int index, String inOrOut, String billCurrency) {

        if (index != -1) {
            BigDecimal amount = capCashFlowRow.getBigDecimal("capamount");
            if (!reportCurrency.getString("number").equals(billCurrency)) {
                //币种转换
                amount = exChangeAmount(billCurrency, reportCurrency.getString("number"), forexQuote, amount);
            }
            //资产负债类型
            if ("out".equals(inOrOut)) {
                amount = amount.negate();
            }
            return amount;
        }
        return BigDecimal.ZERO;
    }


    /**
     * Rolls amounts up the tree from the second-deepest level to level 1, adding each child's
     * array into its parent's. Going deepest first means a level 2 parent already holds its level
     * 3 children's totals before level 1 adds it in. Null slots count as zero. It finishes by
     * filling the total row.
     */
    private void addUp() {
        //向上一级遍历汇总
        Optional<Integer> maxSubjectLevelOptional = subjectSystem.getDynamicObjectCollection("subjecttreeentry")
            .stream().map(row -> row.getInt("level")).max(Comparator.comparingInt(o -> o));
        if (!maxSubjectLevelOptional.isPresent()) {
            // An empty subject tree has no level and fails here.
            throw new KDBizException("max subject level not find.");
        }
        int maxSubjectLevel = maxSubjectLevelOptional.get();

        for (int i = maxSubjectLevel - 1; i >= 1; i--) {
            for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (i != row.getInt("level")) {
                    continue;
                }
                Long subjectId = row.getDynamicObject("subject").getLong("id");
                // Leaves and pruned subjects have no child list and are skipped.
                List<Long> subSubjectIds = subSubjectsMap.get(subjectId);

                if (subSubjectIds == null) {
                    continue;
                }

                BigDecimal[] amounts = resultData.get(subjectId);
                for (Long subSubjectId : subSubjectIds) {
                    BigDecimal[] subAmounts = resultData.get(subSubjectId);
                    for (int j = 0; j < subAmounts.length; j++) {
                        // 初始赋0值
                        if (amounts[j] == null) {
                            amounts[j] = BigDecimal.ZERO;
                        }
                        if (subAmounts[j] == null) {
                            subAmounts[j] = BigDecimal.ZERO;
                        }
                        amounts[j] = amounts[j].add(subAmounts[j]);
                    }
                }
            }
        }
        addUpTotalRow();

    }

    /**
     * Adds every leaf registered under the total key into the net gap row. Since those are leaves,
     * each amount is counted once whatever the tree depth.
     */
    private void addUpTotalRow() {
        BigDecimal[] amounts = resultData.get(TOTAL_ENTRY_ROW_ID);
        List<Long> subSubjectIds = subSubjectsMap.get(TOTAL_ENTRY_ROW_ID);
        for (Long subSubjectId : subSubjectIds) {
            BigDecimal[] subAmounts = resultData.get(subSubjectId);
            for (int j = 0; j < subAmounts.length; j++) {
                // 初始赋0值
                if (amounts[j] == null) {
                    amounts[j] = BigDecimal.ZERO;
                }
                if (subAmounts[j] == null) {
                    subAmounts[j] = BigDecimal.ZERO;
                }
                amounts[j] = amounts[j].add(subAmounts[j]);
            }
        }
    }

    /**
     * Builds the subject maps from the tree in its stored order, reading leaf mappings as bill
     * types: the first row of the mapping's filter condition (plain or wrapped) lists bill type
     * values. Every subject gets a zero array and a name. Leaves with a mapping are listed under
     * the total key, and each row with a parent is listed under its parent's subject. If two
     * leaves list the same bill type, the later row wins.
     */
    private void initSubjectInfo(int sectionCount) {
        // Entry row id to subject id, so that pid, which refers to a row id, can be turned into
        // the parent's subject id.
        Map<Long, Long> rowId2subjectId = new HashMap<>();
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            rowId2subjectId.put(subjectTreeEntryRow.getLong("id"), subjectTreeEntryRow.getDynamicObject("subject").getLong("id"));
        }

        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        subjectId2SubjectName.put(TOTAL_ENTRY_ROW_ID, ResManager.loadKDString("净缺口", "GapAnalysisModel_14", "tmc-mrm-business"));

        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            // Locale name, falling back to the default item when empty.
            String subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getLocaleValue();
            if( EmptyUtil.isEmpty(subjectName))
            {
                subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getDefaultItem();
            }
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            subjectId2SubjectName.put(subjectId, subjectName);

            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {

                FilterCondition condition = GapAnalysisHelper.getMappingCondition(subjectTreeEntryRow.getString("mapping_tag"));
                List<SimpleFilterRow> filterRows = condition.getFilterRow();
                SimpleFilterRow firstFilterRow = filterRows.get(0);
                List<FilterValue> baseDataIds = firstFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    billTypeNumber2SubjectId.put(baseDataId.getValue(), subjectId);
                }
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
            }

            Long pid = subjectTreeEntryRow.getLong("pid");
            // Top-level rows have no pid and are listed as nobody's child.
            if (EmptyUtil.isNoEmpty(pid)) {
                Long parentSubjectId = rowId2subjectId.get(pid);
                //父到子存在keyvalue
                subSubjectsMap.computeIfAbsent(parentSubjectId, k -> new ArrayList<>());
                subSubjectsMap.get(parentSubjectId).add(subjectId);
            }

            // Zero array for each subject, inserted in tree order; the total row follows after the
            // loop.
            resultData.put(subjectId, createArray(sectionCount));
        }
        resultData.put(TOTAL_ENTRY_ROW_ID, createArray(sectionCount));
    }


    /**
     * Wraps one slice for the pool. On success it counts down once. On failure it records the
     * exception and counts the latch down THREAD_COUNT more times, which together with the finally
     * step empties a count of five at once, so the waiting thread wakes without waiting for the
     * other slices.
     */
    private class Task implements Runnable {

        private DynamicObject[] data;
        private CountDownLatch latch;

        public Task(DynamicObject[] data, CountDownLatch latch) {
            this.data = data;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                analysis(data);
            } catch (Exception e) {
                exception = e;
                // 出错时把计数全部释放，避免主线程一直等待
                for (long i = 0; i < THREAD_COUNT; i++) {
                    latch.countDown();
                }
            } finally {
                latch.countDown();
            }

        }
    }


    /**
     * Same flow as analysis, except that draft data is fetched per leaf subject using each leaf's
     * own mapping condition in the newer format, instead of by bill type lookup. Forecast data
     * still goes through bill type lookup, using the map filled by initSubjectInfo_new.
     */
    public void analysis_new() {

        initParams_new();

        QFilter draftQFilter = getDraftDataQFilter();
        QFilter predictQFilter = getPredictQFilter();

        if (!QueryServiceHelper.exists("mrm_rate_draft_data", draftQFilter.toArray()) && EmptyUtil.isNoEmpty(predictQFilter)
                && !QueryServiceHelper.exists("fbd_predict_biz_data", new QFilter[]{predictQFilter})) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。", "GapAnalysisModel_16", "tmc-mrm-business"));
        }
        addCounterPartyFilter(draftQFilter);

        Set<Object> draftDataPks = queryPks("mrm_rate_draft_data", draftQFilter);

        Set<Object> predictDataPks = null;
        if (predictQFilter != null) {
            addCounterPartyFilter(predictQFilter);
            predictDataPks = queryPks("fbd_predict_biz_data", predictQFilter);
        }

        if (draftDataPks.isEmpty() && EmptyUtil.isEmpty(predictDataPks)) {
            throw new KDBizException(ResManager.loadKDString("根据选择的“分析对象、交易对手”未查询到有效数据，请重新选择。", "GapAnalysisModel_17", "tmc-mrm-business"));
        }
        //分配处理存续数据
        dispatchBatchAnalysis_new(draftDataPks.toArray());
        if (predictDataPks != null) {
            //处理预测数据
            dispatchBatchAnalysis(predictDataPks.toArray(), t -> queryPredictData(t));
        }
        //提示外汇报价缺少货币对
        if (!tipPairs.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("货币对“%1$s”在外汇报价“%2$s”中未设置报价方式，请先设置。", "GapAnalysisModel_5", "tmc-mrm-business"),
                    String.join("、", tipPairs), forexQuote.getString("number")));
        }
    }

    /**
     * Same preparation as initParams, except that the subject maps are read from the newer mapping
     * format.
     */
    private void initParams_new() {
        //取数截止日期
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        draftTime = draft.getDate("draftcreatetime");
        if (draftTime == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "GapAnalysisModel_0", "tmc-mrm-business"));
        }
        draftTime = TcDateUtils.truncateDate(draftTime);
        //组装分析区间实体
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime);

        titles = sectionCfgModel.getSectionTitles();

        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");

        //组装科目关系
        initSubjectInfo_new(sectionEntry.size());

        tipPairs = ConcurrentHashMap.newKeySet(8);

        initPermOrg();
    }

    /**
     * @description : 组装科目信息 新版本
     * @param sectionCount
     * @return void
     */
    private void initSubjectInfo_new(int sectionCount) {
        // Same as initSubjectInfo, but mapping_tag holds a conversion rule condition that wraps
        // the filter condition. A leaf with no filter row or no values is still listed under the
        // total but adds no bill type mapping.
        Map<Long, Long> rowId2subjectId = new HashMap<>();
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            rowId2subjectId.put(subjectTreeEntryRow.getLong("id"), subjectTreeEntryRow.getDynamicObject("subject").getLong("id"));
        }

        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        subjectId2SubjectName.put(TOTAL_ENTRY_ROW_ID, ResManager.loadKDString("净缺口", "GapAnalysisModel_14", "tmc-mrm-business"));

        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getLocaleValue();
            if (EmptyUtil.isEmpty(subjectName)) {
                subjectName = ((OrmLocaleValue) subjectTreeEntryRow.getDynamicObject("subject").get("name")).getDefaultItem();
            }
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            subjectId2SubjectName.put(subjectId, subjectName);

            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
                CRCondition crCondition = SerializationUtils.fromJsonString(subjectTreeEntryRow.getString("mapping_tag"), CRCondition.class);
                FilterCondition filterCondition = crCondition.getFilterCondition();
                List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                if (EmptyUtil.isNoEmpty(filterRows)) {
                    SimpleFilterRow firstFilterRow = filterRows.get(0);
                    if (EmptyUtil.isNoEmpty(firstFilterRow) && EmptyUtil.isNoEmpty(firstFilterRow.getBaseDataIds())) {
                        List<FilterValue> baseDataIds = firstFilterRow.getBaseDataIds();
                        for (FilterValue baseDataId : baseDataIds) {
                            billTypeNumber2SubjectId.put(baseDataId.getValue(), subjectId);
                        }
                    }
                }


            }

            Long pid = subjectTreeEntryRow.getLong("pid");
            if (EmptyUtil.isNoEmpty(pid)) {
                Long parentSubjectId = rowId2subjectId.get(pid);
                //父到子存在keyvalue
                subSubjectsMap.computeIfAbsent(parentSubjectId, k -> new ArrayList<>());
                subSubjectsMap.get(parentSubjectId).add(subjectId);
            }

            resultData.put(subjectId, createArray(sectionCount));
        }
        resultData.put(TOTAL_ENTRY_ROW_ID, createArray(sectionCount));
    }

    /**
     * @description : 分发批量处理数据
     * @param dataIds
     * @return void
     */
    private void dispatchBatchAnalysis_new(Object[] dataIds) {
        // Runs one query per mapped leaf: all given ids in a single in list, ANDed with the leaf's
        // condition built against the draft entity. It then analyses the matches with that leaf's
        // subject and saves them. A record matching several leaves is placed once per leaf, and
        // one matching none produces nothing. Everything runs on the current thread.
        if (EmptyUtil.isEmpty(dataIds)) {
            return;
        }
            DynamicObjectCollection proEntry = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
            QFilter idFilter = new QFilter("id", "in", dataIds);
            //遍历节点
            for (DynamicObject row : proEntry) {
                if (row.getBoolean("isleaf") && !EmptyUtil.isEmpty(row.getString("mapping_tag"))) {
                    // 按每个叶子科目的映射条件取数
                    CRCondition crCondition = SerializationUtils.fromJsonString(row.getString("mapping_tag"), CRCondition.class);
                    FilterCondition filterCondition = crCondition.getFilterCondition();
                    MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_rate_draft_data");
                    FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
                    fb.buildFilter(true);
                    QFilter proFilter = fb.getQFilter();
                    //增加计算规则
                    DynamicObject[] proCols = queryDraftData_new(new QFilter[]{idFilter, proFilter});
                    //数据分析逻辑
                    analysis_new(proCols, row);
                    //保存单据
                    if (tipPairs.isEmpty()) {
                        // Saved per leaf, and only while no quote is missing, as on the older
                        // path.
                        SaveServiceHelper.save(gapAnalysisDetailList.toArray(new DynamicObject[]{}));
                    }
                    gapAnalysisDetailList.clear();
                }
            }
    }

    /**
     * Loads the same draft fields as queryDraftData, but with filters supplied by the caller.
     */
    private DynamicObject[] queryDraftData_new(QFilter[] qFilters) {
        return BusinessDataServiceHelper.load("mrm_rate_draft_data",
                String.join(",", "billno", "bizbillno", "predict", "org", "counterpartytype",
                        "counterparty", "counterpartytext", "currency", "enddate", "amount", "ratetype",
                        "referencerate", "billtype", "capdate", "capamount", "raconfirmdate", "basis"), qFilters);
    }

    /**
     * @description : 数据分析逻辑(上面是对于项目算法的处理重构)
     * @param draftDatas
     * @param projectRow 项目直连映射的那一行
     * @return void
     */
    private void analysis_new(DynamicObject[] draftDatas, DynamicObject projectRow) {
        // Same placement rules as analysis, but subject and direction come straight from the leaf
        // row that selected these records. A record is therefore skipped only when its bill type
        // number is empty, not when it is missing from the mapping.
        for (DynamicObject bizData : draftDatas) {
            String billTypeNumber = getBizBilltypeNumber(bizData);

            if (EmptyUtil.isEmpty(billTypeNumber)) {
                continue;
            }
            //直接拿科目主键
            Long subjectId = projectRow.getLong("subject.id");
            String inOrOut = projectRow.getString("direct");
            String billCurrency = bizData.getDynamicObject("currency").getString("number");
            Date endDate = bizData.getDate("enddate");

            DynamicObject[] capCashFlowRows;
            if (!"ifm_accountbalance".equals(billTypeNumber) && !"bei_bankbalance".equals(billTypeNumber) && endDate == null) {
                bizData.getDynamicObjectCollection("capcashflowentry").clear();
                bizData.getDynamicObjectCollection("rateadjustentry").clear();
                DynamicObject capCashFlowRow = bizData.getDynamicObjectCollection("capcashflowentry").addNew();
                capCashFlowRow.set("capamount", bizData.getBigDecimal("amount"));
                capCashFlowRows = new DynamicObject[]{capCashFlowRow};
            } else {
                capCashFlowRows = bizData.getDynamicObjectCollection("capcashflowentry")
                        .stream().filter(o -> o.getDate("capdate") != null && !o.getDate("capdate").before(draftTime)).toArray(DynamicObject[]::new);
            }

            Set<String> loanBillTypes = new HashSet<>(Arrays.asList("cfm_loanbill_b_l", "cfm_loanbill_e_l", "cfm_loanbill_bond"));
            Set<String> otherBillTypes = new HashSet<>(Arrays.asList("cim_finsubscribe", "cim_deposit", "cim_noticedeposit", "bei_bankbalance", "ifm_accountbalance"));
            Set<String> rateTypes = new HashSet<>(Arrays.asList(RateTypeEnum.FIXED.getValue(), RateTypeEnum.AGREE.getValue()));
            // Same precedence as in analysis: a loan type with a fixed or agreed rate, or any type
            // in otherBillTypes.
            if (loanBillTypes.contains(billTypeNumber) && rateTypes.contains(bizData.get("ratetype"))
                    || otherBillTypes.contains(billTypeNumber)) {
                //不考虑利率调整，现金流日期就是gapdate
                for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                    DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                    MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                    int index = matchResult.getIndex();
                    String rule = matchResult.getDesc();
                    BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);

                    createGapAnalysisDetail(bizData, subjectId, inOrOut, null,
                            capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                }
            } else {

                //其他 ：现金流日期与首个利率调整日比较，取较早日期
                Optional<Date> dateOptional = bizData.getDynamicObjectCollection("rateadjustentry")
                        .stream().map(o -> o.getDate("raconfirmdate"))
                        .filter(o -> o != null && draftTime.before(o))
                        .min(Comparator.naturalOrder());
                if (dateOptional.isPresent()) {
                    Date rateAdjustDate = dateOptional.get();
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];

                        Date date = capCashFlowRow.getDate("capdate");
                        if (date != null && date.compareTo(rateAdjustDate) <= 0) {
                            //现金流日期，小于等于第一条利率调整日期
                            MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));

                            int index = matchResult.getIndex();
                            String rule = matchResult.getDesc();
                            BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                            createGapAnalysisDetail(bizData, subjectId, inOrOut, rateAdjustDate,
                                    capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);

                        } else {
                            //现金流日期，大于第一条利率调整日期
                            MatchResult matchResult = sectionCfgModel.get(rateAdjustDate);

                            int index = matchResult.getIndex();
                            String rule = matchResult.getDesc();
                            BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                            createGapAnalysisDetail(bizData, subjectId, inOrOut, rateAdjustDate,
                                    rateAdjustDate, cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                        }
                    }
                } else {
                    //不存在利率调整，现金流日期就是gapdate
                    for (int cashFlowNo = 0; cashFlowNo < capCashFlowRows.length; cashFlowNo++) {
                        DynamicObject capCashFlowRow = capCashFlowRows[cashFlowNo];
                        MatchResult matchResult = sectionCfgModel.get(capCashFlowRow.getDate("capdate"));
                        int index = matchResult.getIndex();
                        String rule = matchResult.getDesc();
                        BigDecimal gapAmount = getGapAmount(capCashFlowRow, index, inOrOut, billCurrency);
                        createGapAnalysisDetail(bizData, subjectId, inOrOut, null,
                                capCashFlowRow.getDate("capdate"), cashFlowNo, capCashFlowRow, index, gapAmount, rule);
                    }

                }

            }

        }

    }

}
