/*
 * Computes foreign-exchange cash-flow exposure from draft data (mrm_exrate_draft_data) and fills
 * two results: per-subject, per-section gap totals in resultData and detail objects in
 * gapAnalysisDetails. An analysis run first loads the draft time, section model, titles and
 * subject tree through initParams or initParams_new. It then queries principal and interest
 * cash-flow entries, maps each row to a leaf subject, a direction and a time section, and sums the
 * amounts. Results are either turned into detail objects, with amounts converted to the report
 * currency through a cached forex quote, or written into resultData and rolled up the subject tree
 * into a total row.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 汇率敞口数据模型
 *
 */
public class ExRateGapAnalysisModel {
    /**
     * Joins a direction and a subject id inside one forex bill-type mapping, and SEPARATOR2 joins
     * several such pairs. For example, an "in" leaf with subject 11, then an "out" leaf with
     * subject 12, for the same forex bill type give "out-,,,-12,---,in-,,,-11", with the newest
     * pair first.
     */
    public static final String SEPARATOR1 = "-,,,-";
    /**
     * Separates the direction/subject pairs that initSubjectInfo stores for one forex bill type;
     * addFields splits on it first, then on SEPARATOR1.
     */
    public static final String SEPARATOR2 = ",---,";
    //cashflow中的汇率报价缓存
    private ConcurrentHashMap<String,Pair<BigDecimal,BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();

    //合计行，分录ID固定值
    public final static Long TOTAL_ENTRY_ROW_ID = 202310241024L;
    //分析对象底稿取数时间
    private Date draftTime;
    //分析参数-期限配置
    private SectionCfgModel sectionCfgModel;
    //映射关系-单据类型与科目映射关系
    private Map<String, Object> billType2SubjectIdMap = new HashMap<>();
    //父-子级科目集合
    private Map<Long, List<Long>> subSubjectsMap = new HashMap<>();
    //科目ID-科目是流入或者流出
    private Map<Long, String> subjectId2inOrOutMap;
    //分析标题
    private String[] titles;
    //资金流敞口汇总数据<科目ID，列数据>
    private Map<Long, BigDecimal[]> resultData = new LinkedHashMap<>();

    //汇率资金敞口明细数据<区间+汇总科目+币种+组织，敞口明细单数据>
    private ConcurrentHashMap<String, DynamicObject> gapAnalysisDetails = new ConcurrentHashMap<>();

    //分析里的报价
    private DynamicObject forexQuote;
    //分析对象
    private DynamicObject analysisObj;
    //科目体系
    private DynamicObject subjectSystem;
    //期限配置
    private DynamicObject sectionCfg;
    //报告币
    private DynamicObject reportCurrency;
    //未找到市场价的币对，用于提示
    private Set<String> tipPairs;

    public String[] getTitles() {
        return titles;
    }

    /**
     * Keys are subject ids in subject-tree order, with TOTAL_ENTRY_ROW_ID added last, and each
     * array holds one gap amount per time section. After addUp, parent and total entries hold sums
     * and null cells of summed subjects become zero.
     */
    public Map<Long, BigDecimal[]> getResultData() {
        return resultData;
    }

    /**
     * Keys join section index, subject id, currency id and org id with "_"; values are
     * unsaved mrm_exrate_gap_detail objects built by analysis or analysis_new.
     */
    public ConcurrentMap<String, DynamicObject> getGapAnalysisDetails() {
        return gapAnalysisDetails;
    }

    /**
     * Maps a parent tree-entry row id (the child's pid) to its child subject ids, and
     * TOTAL_ENTRY_ROW_ID to every leaf subject that has a mapping; addUp and addUpTotalRow sum
     * along these lists.
     */
    public Map<Long, List<Long>> getSubSubjectsMap() {
        return subSubjectsMap;
    }

    /**
     * Null until initParams or initParams_new runs; it then collects "bill/report" currency pairs
     * for which exChangeAmount found no market quote.
     */
    public Set<String> getTipPairs() {
        return tipPairs;
    }

    public DynamicObject getSubjectSystem() {
        return subjectSystem;
    }

    /**
     * 构造函数，分析时调用
     *
     * @param forexQuote    指定的市场报价表，用于取汇率
     * @param analysisObj   分析对象
     * @param subjectSystem 科目体系
     * @param sectionCfg    期限设置
     * @param reportCurrency 报告币
     */
    public ExRateGapAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem,
                                  DynamicObject sectionCfg, DynamicObject reportCurrency) {
        // All five inputs are required, since the analysis methods read every one of them, and an
        // empty one ends construction at once.
        if (EmptyUtil.isAnyoneEmpty(forexQuote, analysisObj, subjectSystem, sectionCfg, reportCurrency)) {
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        this.forexQuote = forexQuote;
        // The analysis object is reloaded by primary key so that its filter string and draft
        // reference are fully present, whatever fields the passed-in object carried.
        this.analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_exrate_analysisobj");
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.reportCurrency = reportCurrency;
    }

    /**
     * Builds a model only for reading saved results through queryResult. It loads the subject
     * system and section configuration referenced by the saved analysis bill and leaves the quote,
     * analysis object and report currency unset.
     */
    public ExRateGapAnalysisModel(Object billId) {
        if (EmptyUtil.isEmpty(billId)) {
            throw new KDBizException("Build Gap Analysis Model Exception.");
        }
        // Reads just the two reference ids from the saved analysis bill; each is then loaded as a
        // full object because the subject tree and section entries are needed.
        DynamicObject dbBill = QueryServiceHelper.queryOne("mrm_exrate_gap_analysis",
                "subjectSystem,sectionCfg", ((new QFilter("id", "=", billId)).toArray()));
        DynamicObject subjectSystem = BusinessDataServiceHelper.loadSingle(dbBill.getLong("subjectSystem"),
                "mrm_subject_system");
        DynamicObject sectionCfg = BusinessDataServiceHelper.loadSingle(dbBill.getLong("sectionCfg"),
                "mrm_section_cfg");
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
    }

    /**
     * 	分析汇率敞口
     */
    public void analysis(String appId) {
        // Must run first: it sets draftTime, sectionCfgModel, titles, the bill-type mappings and
        // tipPairs, which the filter, addFields and detail building below all read.
        initParams();

        // Optional extra condition saved on the analysis object; QFilterHelper turns it into a
        // filter on the draft data, or returns null when there is none.
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        // Without a draft there is no data source, so the error names the draft field by its
        // localized display name.
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的“%s”为空。", "ExRateGapAnalysisModel_0",
                    "tmc-mrm-business", analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()));
        }

        // 合并条件
        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }

        // 权限过滤
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId,
                "mrm_exrate_gap_analysis");
        // A null list from OrgHelper adds no org restriction; a list restricts rows to orgs
        // permitted for the gap-analysis entity.
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }

        // 过滤掉所有不需要的单据类型
        filter.and("billType.number", "in", billType2SubjectIdMap.keySet());

        // 去掉没有组织的数据
        filter.and("org", ">", 0);

        // 去掉没有币种的数据和报告币数据
        filter.and("currency", ">", 0);
        // Only foreign-currency flows create exchange exposure, so report-currency rows are
        // removed here; every remaining row is therefore converted in getReportGapAmount.
        filter.and("currency", "!=", reportCurrency.getPkValue());

        // 筛去本金流、利息流明细日期早于底稿日期的数据
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", ">=", draftTime));
        // The two date filters keep an entry only when its amount is present and its date is
        // either missing or not earlier than the draft time. Each is combined with the shared
        // filter so the principal and interest queries see the same bill conditions.
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        // Principal flows carry a constant 0 inAmount, and the interest query below carries a 0
        // capAmount, so both results share one column layout and can be unioned.
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber",
                        "org.id as orgId", "billType.number as billTypeNumber", "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date", "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(), null);

        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber",
                        "org.id as orgId", "billType.number as billTypeNumber", "fxcurrencydirect",
                        "inCashFlowtEntry.inDate as date", "0 as capAmount",
                        "inCashFlowtEntry.inAmount as inAmount"),
                inFilter.toArray(), null);
        // After the union a draft row contributes one principal row and one interest row per
        // entry. The first groupBy sums amounts with the same currency, org, bill type, forex
        // direction and date.
        DataSet dataSet = capDataSet.union(inDataSet);
        dataSet = dataSet.groupBy(new String[]{"currencyId","currencyNumber", "orgId", "billTypeNumber", "fxcurrencydirect", "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();

        // Adds sectionIndex, subjectId, inOrOut, signed gapAmount and report-currency
        // reportGapAmount per row; the true flag turns on the report-currency conversion.
        dataSet = addFields(dataSet, true);
        // Rows that got no section are dropped, including forex rows whose buy/sell direction
        // matched none of the bill type's mapped subjects.
        dataSet = dataSet.filter("sectionIndex != -1");
        // Aggregates to one row per section, subject, org and currency; these are the grains of
        // the detail objects built below.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex", "subjectId", "orgId", "currencyId","currencyNumber", "inOrOut"})
                .sum("capAmount")
                .sum("inAmount")
                .sum("gapAmount")
                .sum("reportGapAmount")
                .finish();

        // Each aggregated row becomes one unsaved detail object with a fresh global id; nothing is
        // written to the database here.
        dataSet.forEach(row -> {
            int sectionIndex = row.getInteger("sectionIndex");
            long subjectId = Long.parseLong(row.getString("subjectId"));
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            // 添加一行汇率资金敞口明细数据
            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_gap_detail");
            gapAnalysisDetail.set("id", DBServiceHelper.genGlobalLongId());
            // titles comes from the same SectionCfgModel that produced sectionIndex, so the index
            // selects the matching section title.
            gapAnalysisDetail.set("section", titles[sectionIndex]);
            gapAnalysisDetail.set("subject", subjectId);
            gapAnalysisDetail.set("inorout", inOrOut);
            gapAnalysisDetail.set("reportcurrency", reportCurrency.getPkValue());
            gapAnalysisDetail.set("sectionindex", sectionIndex);
            gapAnalysisDetail.set("org", row.get("orgId"));
            gapAnalysisDetail.set("cashflowcurrency", row.get("currencyId"));
            gapAnalysisDetail.set("capcashflow", capAmount); //本金流金额
            gapAnalysisDetail.set("lncashflow", inAmount); //利息流金额
            gapAnalysisDetail.set("gapamount", row.get("gapAmount")); //资金流敞口
            // Report-currency amounts were summed at full precision and are rounded to 2 places
            // only here, so rounding error does not build up across rows.
            gapAnalysisDetail.set("reportgapamount", reportGapAmount.setScale(2, RoundingMode.HALF_UP));// 报告币资金流敞口
            // 以[区间]+[汇总科目]+[币种]+[组织]为key
            String key = row.get("sectionIndex") + "_" + subjectId + "_" + row.get("currencyId") + "_" + row.get("orgId");
            // Example key: section 1, subject 100, currency 7, org 9 gives "1_100_7_9"; a later row
            // with the same key replaces the earlier detail.
            gapAnalysisDetails.put(key, gapAnalysisDetail);
        });
    }


    //分析数据
    public boolean analysis(String appId, Object currencyId) {
        // Sensitivity variant: it fills resultData for a single currency instead of building
        // details, and returns false when no draft data falls in any section.
        initParams();

        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的“%s”为空。", "ExRateGapAnalysisModel_0",
                    "tmc-mrm-business", analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()));
        }

        // 合并条件
        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }

        // 权限过滤
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId,
                "mrm_exrate_sensitivity");
        // Permissions are checked against the sensitivity entity here, not the gap-analysis entity
        // used by analysis(String).
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }

        // 过滤掉所有不需要的单据类型
        filter.and("billType.number", "in", billType2SubjectIdMap.keySet());

        // 去掉没有组织的数据
        filter.and("org", ">", 0);

        // 与传入的币种一致
        filter.and("currency", "=", currencyId);

        // 筛去本金流、利息流明细日期早于底稿日期的数据
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", ">=", draftTime));
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber",
                        "org.id as orgId", "billType.number as billTypeNumber", "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date", "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(), null);

        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber",
                        "org.id as orgId", "billType.number as billTypeNumber", "fxcurrencydirect",
                        "inCashFlowtEntry.inDate as date", "0 as capAmount",
                        "inCashFlowtEntry.inAmount as inAmount"),
                inFilter.toArray(), null);
        DataSet dataSet = capDataSet.union(inDataSet);
        dataSet = dataSet.groupBy(new String[]{"currencyId","currencyNumber", "orgId", "billTypeNumber", "fxcurrencydirect", "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();

        // The false flag skips report-currency conversion, so only gapAmount in the chosen
        // currency is meaningful.
        dataSet = addFields(dataSet, false);
        dataSet = dataSet.filter("sectionIndex != -1");
        // Orgs and currencies are merged, leaving one gap total per section and subject to place
        // in resultData.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex", "subjectId"})
                .sum("gapAmount")
                .finish();

        // An empty result leaves resultData untouched and tells the caller that nothing was found.
        if (dataSet.isEmpty()) {
            return false;
        }
        // Counts sections as the highest section index with data plus one; copy() is used so that
        // this extra pass does not consume dataSet before the loop below. For example, indexes 0
        // and 2 give 3.
        DataSet maxDataSet = dataSet.copy().groupBy().max("sectionIndex").finish();
        Integer sectionCount = maxDataSet.iterator().next().getInteger("sectionIndex") + 1;
        maxDataSet.close();
        // If that count differs from the current array length, every array, the total row
        // included, is replaced by an empty array of the new length. Sections after the last one
        // holding data therefore drop out of resultData.
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Rows for subjects absent from the subject tree have no array and are skipped.
            if (resultData.get(row.getLong("subjectId")) == null) {
                continue;
            }
            // Only leaf cells are set here; parent and total cells are filled afterwards by addUp.
            resultData.get(row.getLong("subjectId"))[row.getInteger("sectionIndex")] = row.getBigDecimal("gapAmount");
        }
        // 向上累加
        addUp();
        return true;
    }

    /**
     * Adds placeholder columns and then rewrites every row through a MapFunction, deciding each
     * row's section, subject, direction and signed amounts. Callers group on the added columns
     * afterwards, so the column names must stay as set here.
     */
    public DataSet addFields(DataSet dataSet, boolean dealReportGapAmount) {
        // The literal defaults create the new columns in the row meta; their values are replaced
        // in map below, and -1 stays only for rows that get no section.
        dataSet = dataSet.addFields(new String[]{"-1", "''", "''", "0.0", "0.0"},
                new String[]{"sectionIndex", "subjectId", "inOrOut", "gapAmount", "reportGapAmount"});
        // The meta taken after addFields is both the order in which map builds each output array
        // and the schema returned by getResultRowMeta, so the two always agree.
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                String billType = row.getString("billTypeNumber");
                // 科目id
                Object subjectId = billType2SubjectIdMap.get(billType);
                String inOrOut = null;
                // These four bill types map to an encoded string of direction/subject pairs; every
                // other bill type maps to a single Long subject id.
                boolean isForex = "tm_forex".equals(billType) || "tm_forex_forward".equals(billType)
                        || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType);
                Date date = row.getDate("date");
                if (isForex) {
                    // Walks the direction/subject pairs in stored order and keeps the first one
                    // whose direction fits the row. When none fits, sectionIndex stays -1 and the
                    // row is later filtered out.
                    String[] subjects = ((String) subjectId).split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");
                    for (String s : subjects) {
                        String[] ss = s.split(ExRateGapAnalysisModel.SEPARATOR1);
                        inOrOut = ss[0]; // in 或 out
                        subjectId = ss[1]; // 科目id
                        // A "buy" row uses the subject with direction "in" and a "sell" row the
                        // subject with direction "out"; the section is looked up only after a
                        // match.
                        if (("buy".equals(currencyDirect) && "in".equals(inOrOut)) || ("sell".equals(currencyDirect) && "out".equals(inOrOut))) {
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                } else {
                    // The direction comes from the subject's own "direct" setting, keyed by the
                    // Long subject id from the mapping.
                    inOrOut = subjectId2inOrOutMap.get(subjectId);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }
                BigDecimal reportGapAmount = BigDecimal.ZERO;
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                // Principal and interest are added because each grouped row carries one of them
                // and a zero for the other.
                BigDecimal cashFlowAmount = capAmount.add(inAmount);
                // Conversion runs only on the detail path; the sensitivity path leaves
                // reportGapAmount at zero.
                if (dealReportGapAmount) {
                    String billCurrency = row.getString("currencyNumber");
                    reportGapAmount = getReportGapAmount(cashFlowAmount, inOrOut, billCurrency);
                }
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("subjectId")) {
                        // The subject id is written as a string because the forex branch yields a
                        // String and the other branch a Long; readers parse it back with
                        // Long.parseLong or Row.getLong.
                        rowInfo.add(String.valueOf(subjectId));
                    } else if (fieldName.equals("inOrOut")) {
                        rowInfo.add(inOrOut);
                    }else if (fieldName.equals("gapAmount")) {
                        // Outflows are negated so that summing a section gives the net gap. For
                        // example, an inflow of 100 and an outflow of 30 give 70.
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(cashFlowAmount.negate());
                        } else {
                            rowInfo.add(cashFlowAmount);
                        }
                    } else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                // Returns the meta captured before mapping, so the output keeps exactly the input
                // columns plus the added ones.
                return rowMetas;
            }
        });
        return dataSet;
    }

    /**
     * Rebuilds resultData from saved detail rows of the bill with the given id instead of from
     * draft data. An empty currency set or a null org list means that filter is not applied.
     */
    public boolean queryResult(Set<Long> currencyIdSet, List<Long> orgIds, Object id, boolean isNew) {
        // 先初始化参数
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        // The subject-tree setup must match the way the saved details were produced:
        // initSubjectInfo_new for the mapping-condition path, initSubjectInfo for the bill-type
        // path.
        if (isNew) {
            initSubjectInfo_new(sectionEntry);
        } else {
            initSubjectInfo(sectionEntry);
        }
        QFilter qFilter = new QFilter("srcBill", "=", id);
        if (EmptyUtil.isNoEmpty(currencyIdSet)){
            qFilter.and("cashFlowCurrency", "in", currencyIdSet);
        }
        if (orgIds != null) {
            qFilter.and("org", "in", orgIds);
        }
       // The saved details are re-summed by section and subject, which merges orgs and currencies
       // just as the sensitivity analysis does.
       DataSet dataSet = QueryServiceHelper.queryDataSet("GapAnalysisEdit", "mrm_exrate_gap_detail",
                String.join(",", "sectionIndex", "subject", "gapAmount"),
                qFilter.toArray(), null)
                .groupBy(new String[]{"sectionIndex", "subject"})
                .sum("gapAmount")
                .finish();
        if (dataSet.isEmpty()) {
            return false;
        }
        // Same column-count rule as in analysis: the highest saved section index plus one, with
        // all arrays reset when that differs from their length.
        DataSet maxDataSet = dataSet.copy().groupBy().max("sectionIndex").finish();
        int sectionCount = maxDataSet.iterator().next().getInteger("sectionIndex") + 1;
        maxDataSet.close();
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (resultData.get(row.getLong("subject")) == null) {
                continue;
            }
            // Saved subject ids are Longs, so the "subject" column is read directly; rows whose
            // subject is not in the current tree are skipped above.
            resultData.get(row.getLong("subject"))[row.getInteger("sectionIndex")] = row.getBigDecimal("gapAmount");
        }
        // 向上累加
        addUp();
        return true;
    }

    /**
     * Prepares shared state for the bill-type path; the analysis object must already be set, so
     * only the five-argument constructor supports it.
     */
    private void initParams() {
        DynamicObject obj = QueryServiceHelper.queryOne("mrm_exrate_analysisobj", "draft.draftCreateDate",
                (new QFilter("id", "=", analysisObj.getPkValue()).toArray()));
        // Sections are measured from the draft's creation date, so an analysis object without one
        // cannot be analysed.
        if (obj.getDate("draft.draftCreateDate") == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2",
                    "tmc-mrm-business"));
        }
        draftTime = obj.getDate("draft.draftCreateDate");
        // The draft time is the base date from which section boundaries are computed; titles and
        // the later section lookups come from this same model.
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime, false);
        // 分析标题
        titles = sectionCfgModel.getSectionTitles();
        // 科目信息初始化
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        // Fills the subject maps and the bill-type mappings, and sizes resultData to the number of
        // configured section entries.
        initSubjectInfo(sectionEntry);

        // 记录未取到市价的币对
        tipPairs = new HashSet<>(8);
    }

    /**
     *单据金额换算为报告币
     * @param billCurrency  单据币种
     * @param reportCurrency  报告币
     * @param forexQuote  指定的市场报价
     * @param amount  金额
     * @return 报告币金额
     */
    private BigDecimal exChangeAmount(String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {
        // With no bill currency there is nothing to convert, so the amount is returned unchanged.
        if (EmptyUtil.isEmpty(billCurrency)) {
            return amount;
        }
        //币对：单据币/报告币，及其反向币对：报告币/单据币
        String pair = billCurrency + "/" + reportCurrency;
        // A quote may be stored under either direction, so both the direct and the inverse pair
        // are tried in the cache before the market data service is asked.
        String inversePair = reportCurrency + "/" + billCurrency;
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;
        // Cache values are (sellPrice, buyPrice) keyed by the quote's own pair string, which may
        // be the inverse of the requested pair.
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
            // The service is asked only for the direct pair; fxQuote then tells which direction
            // the returned prices are in.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            // A missing quote is recorded in tipPairs for the user and cached as (1, 1), so the
            // pair is looked up only once. Later calls find it under the direct pair and multiply
            // by 1, leaving the amount unconverted.
            if (info == null) {
                tipPairs.add(pair);
                forexQuoteCache.put(pair,Pair.of(BigDecimal.ONE,BigDecimal.ONE));
                return amount;
            }
            fxQuote = info.getFxquote();
            sellPrice = info.getSellPrice();
            buyPrice = info.getBuyPrice();
            // Caching under the returned fxQuote lets a later lookup of either direction hit the
            // cache.
            forexQuoteCache.put(fxQuote,Pair.of(sellPrice,buyPrice));
        }
        //币对：报告币/单据币, 例如CNY/USD, 兑换后的金额 = 金额 / sellPrice
        if (fxQuote.startsWith(reportCurrency)) {
            // Division needs a sell price, so an empty one stops the analysis with the quote
            // number and the pair in the message.
            if (EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString("外汇报价“%1$s”中货币对为“%2$s”的卖出价为空，请检查。", "ExRateGapAnalysisModel_4", "tmc-mrm-business"),
                        forexQuote.get("number"), pair));
            }
            // A quote that starts with the report currency prices one report unit in bill
            // currency, so the amount is divided. For example, CNY/USD with sell 0.14 turns 100
            // USD into 714.2857142857 CNY, at 10 decimals, rounded half up.
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        } else{//币对：单据币/报告币, 例如USD/CNY, 兑换后的金额 = 金额 * buyPrice
            // A quote in bill/report order prices one bill unit in report currency. For example,
            // USD/CNY with buy 7.1 turns 100 USD into 710.0 CNY.
            return amount.multiply(buyPrice);
        }
    }

    /**
     *
     * @param amount 现金流金额
     * @param inOrOut  默认in，out需要乘以-1
     * @param billCurrency 科目该对应现金流的币种
     * @return 报告币敞口金额
     */
    private BigDecimal getReportGapAmount(BigDecimal amount, String inOrOut, String billCurrency) {
        // Currencies are compared by number; equal numbers mean the amount is already in report
        // currency.
        if (!reportCurrency.getString("number").equals(billCurrency)) {//报告币和科目现金流币种不一致才进行转换
            // 非报告币的敞口转为报告币敞口
            amount = exChangeAmount(billCurrency, reportCurrency.getString("number"), forexQuote, amount);
        }
        // The sign is applied after conversion and follows the same rule as gapAmount, so outflows
        // are negative in both currencies.
        if ("out".equals(inOrOut)) {
            amount = amount.negate();
        }
        return amount;
    }

    /**
     * Rolls leaf amounts up the subject tree and then fills the total row. It throws when the tree
     * has no levels, since then there is no depth to start from.
     */
    private void addUp() {
        Optional<Integer> maxSubjectLevelOptional = subjectSystem.getDynamicObjectCollection("subjecttreeentry")
                .stream().map(row -> row.getInt("level")).max(Comparator.comparingInt(o -> o));
        if (!maxSubjectLevelOptional.isPresent()) {
            throw new KDBizException("max subject level not find.");
        }
        int maxSubjectLevel = maxSubjectLevelOptional.get();
        // Levels are processed from the deepest parent level up to level 1, so a parent's children
        // already hold their own sums. For example, leaves 5 and 7 under a level-2 parent give it
        // 12, and its level-1 parent then adds that 12.
        for (int i = maxSubjectLevel - 1; i >= 1; i--) {
            for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
                if (i != row.getInt("level")) {
                    continue;
                }
                // Children are found by this row's entry id, matching the pid under which
                // initSubjectInfo filed them, while the amounts themselves are keyed by subject
                // id.
                List<Long> subSubjectIds = subSubjectsMap.get(row.getLong("id"));
                if (subSubjectIds == null) {
                    continue;
                }
                Long subjectId = row.getDynamicObject("subject").getLong("id");
                BigDecimal[] amounts = resultData.get(subjectId);
                for (Long subSubjectId : subSubjectIds) {
                    BigDecimal[] subAmounts = resultData.get(subSubjectId);
                    // Null cells count as zero, and empty child cells are set to zero in place, so
                    // every summed array ends without nulls. Child sums are added on top of any
                    // amount the parent already held.
                    for (int j = 0; j < subAmounts.length; j++) {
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
        // The total row is filled after the roll-up, from mapped leaves only, so parent sums are
        // not counted twice.
        addUpTotalRow();
    }

    private void addUpTotalRow() {
        BigDecimal[] amounts = resultData.get(TOTAL_ENTRY_ROW_ID);
        List<Long> subSubjectIds = subSubjectsMap.get(TOTAL_ENTRY_ROW_ID);
        // Adds each mapped leaf's section amounts into the total array cell by cell, treating
        // nulls as zero as addUp does.
        for (Long subSubjectId : subSubjectIds) {
            BigDecimal[] subAmounts = resultData.get(subSubjectId);
            for (int j = 0; j < subAmounts.length; j++) {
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
     * Builds the bill-type path's lookups from the subject tree: bill type to subject mapping,
     * parent-to-children lists, subject direction, and one empty resultData array per subject plus
     * the total row.
     */
    private void initSubjectInfo(DynamicObjectCollection sectionEntry) {
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        // 初始化下单据科目映射关系
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            // Only leaves with a mapping condition are linked to bill types and counted in the
            // total row; other rows still get a resultData array and parent links.
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = GapAnalysisHelper.getMappingCondition(subjectTreeEntryRow.getString("mapping_tag"));
                List<SimpleFilterRow> filterRows = condition.getFilterRow();
                // Only the first filter row of the condition is read, and its base-data values are
                // taken as bill type numbers.
                SimpleFilterRow firstFilterRow = filterRows.get(0);
                List<FilterValue> baseDataIds = firstFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    String billType = (String) baseDataId.getValue();
                    // Forex bill types can map to several leaves that differ in direction, so
                    // their pairs are accumulated instead of replaced.
                    if ("tm_forex".equals(billType) || "tm_forex_forward".equals(billType)
                            || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType)) {
                        String inOrOut = subjectTreeEntryRow.getString("direct");
                        // 如果已经存在映射关系则进行拼接
                        if (billType2SubjectIdMap.get(billType) != null) {
                            Object temp = billType2SubjectIdMap.get(billType);
                            temp = inOrOut + SEPARATOR1 + subjectId + SEPARATOR2 + temp;
                            billType2SubjectIdMap.put(billType, temp);
                        } else {
                            billType2SubjectIdMap.put(billType, inOrOut + SEPARATOR1 + subjectId);
                        }
                    } else {
                        // For other bill types a later leaf replaces an earlier mapping, so each
                        // of them maps to exactly one subject.
                        billType2SubjectIdMap.put(billType, subjectId);
                    }
                }
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
            }
            Long pid = subjectTreeEntryRow.getLong("pid");
            // Rows with an empty pid are top-level and are added to no child list.
            if (EmptyUtil.isNoEmpty(pid)) {
                subSubjectsMap.computeIfAbsent(pid, k -> new ArrayList<>());
                subSubjectsMap.get(pid).add(subjectId);
            }
            // 初始化下数据结构,科目id、敞口
            resultData.put(subjectId, new BigDecimal[sectionEntry.size()]);
        }
        // Every subject in the tree, leaf or not, gets its direction here; addFields reads it for
        // non-forex rows.
        subjectId2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            subjectId2inOrOutMap.put(row.getDynamicObject("subject").getLong("id"), row.getString("direct"));
        }
        // Put last, so the LinkedHashMap keeps the total after every subject; a subject whose id
        // equaled TOTAL_ENTRY_ROW_ID would share this entry.
        resultData.put(TOTAL_ENTRY_ROW_ID, new BigDecimal[sectionEntry.size()]);
    }

    /**
     * 	分析汇率敞口（按科目映射条件取数）
     */
    public void analysis_new(String appId,String entityName) {
        // Detail-building variant where rows are matched to leaves by each leaf's mapping
        // condition instead of by bill type. With no mapped leaf there is no data set and nothing
        // is built.
        DataSet dataSet = getAnalysisObjDataSet(appId,entityName,null);
        if (null == dataSet){
            return;
        }
        // Subject and direction are already attached per leaf, so grouping can merge them with
        // currency, org and date before sections are assigned.
        dataSet = dataSet.groupBy(new String[]{"currencyId","currencyNumber", "orgId", "subjectId","inOrOut", "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();
        // Only the section, the signed gap and the report-currency gap are added; the subject and
        // direction come from getAnalysisObjDataSet.
        dataSet = addFields_new(dataSet, true);
        dataSet = dataSet.filter("sectionIndex != -1");
        // Same aggregation and detail building as in analysis(String), with the same key format
        // and rounding.
        dataSet = dataSet.groupBy(new String[]{"sectionIndex", "subjectId", "orgId", "currencyId","currencyNumber", "inOrOut"})
                .sum("capAmount")
                .sum("inAmount")
                .sum("gapAmount")
                .sum("reportGapAmount")
                .finish();
        dataSet.forEach(row -> {
            int sectionIndex = row.getInteger("sectionIndex");
            long subjectId = Long.parseLong(row.getString("subjectId"));
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            // 添加一行汇率资金敞口明细数据
            DynamicObject gapAnalysisDetail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_gap_detail");
            gapAnalysisDetail.set("id", DBServiceHelper.genGlobalLongId());
            gapAnalysisDetail.set("section", titles[sectionIndex]);
            gapAnalysisDetail.set("subject", subjectId);
            gapAnalysisDetail.set("inorout", inOrOut);
            gapAnalysisDetail.set("reportcurrency", reportCurrency.getPkValue());
            gapAnalysisDetail.set("sectionindex", sectionIndex);
            gapAnalysisDetail.set("org", row.get("orgId"));
            gapAnalysisDetail.set("cashflowcurrency", row.get("currencyId"));
            gapAnalysisDetail.set("capcashflow", capAmount); //本金流金额
            gapAnalysisDetail.set("lncashflow", inAmount); //利息流金额
            gapAnalysisDetail.set("gapamount", row.get("gapAmount")); //资金流敞口
            gapAnalysisDetail.set("reportgapamount", reportGapAmount.setScale(2, RoundingMode.HALF_UP));// 报告币资金流敞口
            // 以[区间]+[汇总科目]+[币种]+[组织]为key
            String key = row.get("sectionIndex") + "_" + subjectId + "_" + row.get("currencyId") + "_" + row.get("orgId");
            // Example key: section 0, subject 55, currency 3, org 8 gives "0_55_3_8"; an equal key
            // replaces the earlier detail.
            gapAnalysisDetails.put(key, gapAnalysisDetail);
        });
    }

    /**
     * Same setup as initParams, except that it calls initSubjectInfo_new, which builds no
     * bill-type mapping because the mapping-condition path does not use one.
     */
    private void initParams_new() {
        DynamicObject obj = QueryServiceHelper.queryOne("mrm_exrate_analysisobj", "draft.draftCreateDate",
                (new QFilter("id", "=", analysisObj.getPkValue()).toArray()));
        if (obj.getDate("draft.draftCreateDate") == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2",
                    "tmc-mrm-business"));
        }
        draftTime = obj.getDate("draft.draftCreateDate");
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime, false);
        // 分析标题
        titles = sectionCfgModel.getSectionTitles();
        // 科目信息初始化
        DynamicObjectCollection sectionEntry = sectionCfg.getDynamicObjectCollection("sectionentry");
        // Sizes resultData to the configured section entries and registers mapped leaves for the
        // total row.
        initSubjectInfo_new(sectionEntry);

        // 记录未取到市价的币对
        tipPairs = new HashSet<>(8);
    }

    /**
     * Like initSubjectInfo without parsing mapping conditions: mapped leaves feed the total row,
     * pids build the child lists, and every subject gets an empty array and a direction.
     */
    private void initSubjectInfo_new(DynamicObjectCollection sectionEntry) {
        subSubjectsMap.put(TOTAL_ENTRY_ROW_ID, new ArrayList<>());
        for (DynamicObject subjectTreeEntryRow : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            Long subjectId = subjectTreeEntryRow.getDynamicObject("subject").getLong("id");
            // The mapping condition is only checked for presence here; getAnalysisObjDataSet
            // parses it later.
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                subSubjectsMap.get(TOTAL_ENTRY_ROW_ID).add(subjectId);
            }
            Long pid = subjectTreeEntryRow.getLong("pid");
            if (EmptyUtil.isNoEmpty(pid)) {
                subSubjectsMap.computeIfAbsent(pid, k -> new ArrayList<>());
                subSubjectsMap.get(pid).add(subjectId);
            }
            // 初始化下数据结构,科目id、敞口
            resultData.put(subjectId, new BigDecimal[sectionEntry.size()]);
        }
        subjectId2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            subjectId2inOrOutMap.put(row.getDynamicObject("subject").getLong("id"), row.getString("direct"));
        }
        resultData.put(TOTAL_ENTRY_ROW_ID, new BigDecimal[sectionEntry.size()]);
    }

    /**
     * Like addFields, but subjectId and inOrOut are already columns, so only the section index and
     * the two signed gap amounts are computed per row.
     */
    public DataSet addFields_new(DataSet dataSet, boolean dealReportGapAmount) {
        dataSet = dataSet.addFields(new String[]{"-1", "0.0", "0.0"},
                new String[]{"sectionIndex","gapAmount", "reportGapAmount"});
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                Date date = row.getDate("date");
                // Every row gets a section from its date; rows outside every section are dropped
                // by the later sectionIndex filter.
                sectionIndex = sectionCfgModel.get(date).getIndex();
                BigDecimal reportGapAmount = BigDecimal.ZERO;
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                BigDecimal cashFlowAmount = capAmount.add(inAmount);
                // Direction comes from the leaf's "direct" value attached in
                // getAnalysisObjDataSet; "out" negates both gap amounts.
                String inOrOut = row.getString("inOrOut");
                if (dealReportGapAmount) {
                    String billCurrency = row.getString("currencyNumber");
                    reportGapAmount = getReportGapAmount(cashFlowAmount, inOrOut, billCurrency);
                }
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("gapAmount")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(cashFlowAmount.negate());
                        } else {
                            rowInfo.add(cashFlowAmount);
                        }
                    } else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }
        });
        return dataSet;
    }

    /**
     *
     * @param entityName mrm_exrate_gap_analysis 敞口分析 mrm_exrate_sensitivity 敏感性分析
     */
    public boolean analysis_new(String appId, Object currencyId, String entityName) {
        // Sensitivity variant using the mapping-condition path; the entity name decides the
        // permission check and the currency rule in getAnalysisObjFilter.
        DataSet dataSet = getAnalysisObjDataSet(appId,entityName,currencyId);
        if (null == dataSet){
            return false;
        }
        // Amounts for the same currency, org, subject, direction and date are merged before
        // sections are assigned.
        dataSet = dataSet.groupBy(new String[]{"currencyId","currencyNumber", "orgId", "subjectId", "inOrOut","date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();

        dataSet = addFields_new(dataSet, false);
        dataSet = dataSet.filter("sectionIndex != -1");
        dataSet = dataSet.groupBy(new String[]{"sectionIndex", "subjectId"})
                .sum("gapAmount")
                .finish();

        // No sectioned data means resultData is left unchanged and false is returned.
        if (dataSet.isEmpty()) {
            return false;
        }
        //期限设置有多少段，就多少列
        DataSet maxDataSet = dataSet.copy().groupBy().max("sectionIndex").finish();
        Integer sectionCount = maxDataSet.iterator().next().getInteger("sectionIndex") + 1;
        maxDataSet.close();
        // When the data reaches a different number of sections than the arrays hold, every array
        // is replaced by an empty one of that length.
        if (resultData.entrySet().iterator().next().getValue().length != sectionCount) {
            for (Map.Entry<Long, BigDecimal[]> entry : resultData.entrySet()) {
                entry.setValue(new BigDecimal[sectionCount]);
            }
        }

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (resultData.get(row.getLong("subjectId")) == null) {
                continue;
            }
            // Only leaf cells are set here; rows for subjects not in resultData are skipped, and
            // addUp fills parents and the total row.
            resultData.get(row.getLong("subjectId"))[row.getInteger("sectionIndex")] = row.getBigDecimal("gapAmount");
        }
        // 向上累加
        addUp();
        return true;
    }

    /**
     * Builds the shared draft-data filter: draft, optional saved condition, permitted orgs,
     * non-empty org and currency, and a currency rule that depends on the analysis entity. Any
     * other entity name gets no currency rule.
     */
    private QFilter getAnalysisObjFilter(String appId, String entityName,Object currencyId){
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的“%s”为空。", "ExRateGapAnalysisModel_0",
                    "tmc-mrm-business", analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()));
        }

        // 合并条件
        QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
        QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
        if (schemaFilter != null) {
            filter.and(schemaFilter);
        }

        // 权限过滤
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId,
                entityName);
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // 去掉没有组织的数据
        filter.and("org", ">", 0);
        // 去掉没有币种的数据
        filter.and("currency", ">", 0);

        // 按分析类型区分币种条件
        if ("mrm_exrate_gap_analysis".equals(entityName)){
            // 去掉报告币数据
            filter.and("currency", "!=", reportCurrency.getPkValue());
        } else if ("mrm_exrate_sensitivity".equals(entityName)){
            // 与传入的币种一致
            filter.and("currency", "=", currencyId);
        }
        // The date conditions are added by the caller, because principal and interest entries are
        // filtered on different fields.
        return filter;
    }

    /**
     * Returns one data set of principal and interest rows per mapped leaf, each tagged with the
     * leaf's subject id and direction, or null when no leaf has a mapping. It sets up shared state
     * through initParams_new first.
     */
    private DataSet getAnalysisObjDataSet(String appId,String entityName,Object currencyId){

        // 先初始化参数
        initParams_new();
        // initParams_new must run first because the date filters below need draftTime.
        QFilter filter = getAnalysisObjFilter(appId, entityName, currencyId);
        // 筛去本金流、利息流明细日期早于底稿日期的数据
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate").or("capcashflowentry.capdate", ">=", draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate").or("incashflowtentry.indate", ">=", draftTime));

        //收集各叶子科目映射条件中用到的字段
        DynamicObjectCollection projectEntry = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        // Collects every property that any leaf condition tests, so both queries fetch the columns
        // needed to apply those conditions in memory.
        Set<String> columnSet = new HashSet<>(projectEntry.size());
        for (int i = 0; i < projectEntry.size(); i++) {
            DynamicObject row = projectEntry.get(i);
            if (row.getBoolean("isleaf") && EmptyUtil.isNoEmpty(row.getString("mapping_tag"))) {
                // mapping_tag is read here as a CRCondition, whose inner FilterCondition is turned
                // into QFilters against the draft-data entity.
                CRCondition condition = SerializationUtils.fromJsonString(row.getString("mapping_tag"), CRCondition.class);
                FilterCondition filterCondition = condition.getFilterCondition();
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_exrate_draft_data");
                 FilterBuilder fb = new FilterBuilder(dataType, filterCondition,true);
                 fb.buildFilter(true);
                List<QFilter> qFilters = fb.getQFilters();
                qFilters.forEach(r-> columnSet.add(r.getProperty()));
            }
        }
        // Loads principal rows once for all leaves; each leaf filters its own copy instead of
        // querying again.
        DataSet proCashAllDs = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.capital", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber",
                        "org.id as orgId",
                        "capCashFlowEntry.capDate as date", "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount")
                        + columnSet.stream().map(column -> "," + column).collect(Collectors.joining()),
                new QFilter[]{filter,capDateFilter}, null);

        // Loads interest rows with the same extra columns, with a zero capAmount so they line up
        // with the principal rows.
        DataSet proIntAllDs = QueryServiceHelper.queryDataSet("ExRateGapAnalysisModel.interest", "mrm_exrate_draft_data",
                String.join(",", "currency.id as currencyId", "currency.number as currencyNumber",
                        "org.id as orgId",
                        "inCashFlowtEntry.inDate as date", "0 as capAmount",
                        "inCashFlowtEntry.inAmount as inAmount")
                        + columnSet.stream().map(column -> "," + column).collect(Collectors.joining()),
                new QFilter[]{filter,inDateFilter}, null);
        // One data set per mapped leaf; a draft row that satisfies several leaf conditions appears
        // once under each of those leaves.
        List<DataSet> dataSetList =new ArrayList<>(projectEntry.size());
        for (int i = 0; i < projectEntry.size(); i++) {
            DynamicObject row = projectEntry.get(i);
            if (row.getBoolean("isleaf") && EmptyUtil.isNoEmpty(row.getString("mapping_tag"))) {
                CRCondition condition = SerializationUtils.fromJsonString(row.getString("mapping_tag"), CRCondition.class);
                FilterCondition filterCondition = condition.getFilterCondition();
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_exrate_draft_data");
                FilterBuilder fb = new FilterBuilder(dataType, filterCondition,true);
                fb.buildFilter(true);
                // The leaf condition is turned into a filter string and applied to the in-memory
                // data sets instead of the database query.
                String filterDsStr = fb.getQFilter().toString();
                // copy() gives each leaf its own pass over the shared source, and the select trims
                // both sides to the same six columns so they can be unioned.
                DataSet proCashDs = proCashAllDs.copy().filter(filterDsStr).select("currencyId,currencyNumber,orgId,date,capAmount,inAmount");
                DataSet proIntDs = proIntAllDs.copy().filter(filterDsStr).select("currencyId,currencyNumber,orgId,date,capAmount,inAmount");
                DataSet proDs = proCashDs.union(proIntDs);
                // Quotes the direction so it is added as a string literal; the subject id is added
                // as a literal value, giving every row of this leaf the same subjectId and
                // inOrOut.
                String direct = "'"+row.getString("direct")+"'";
                proDs = proDs.addFields(new String[]{row.getString("subject.id"),direct}, new String[]{"subjectId", "inOrOut"});
                dataSetList.add(proDs);
            }
        }
        // Unions all leaf data sets into one; an empty list yields no value, which happens when no
        // leaf has a mapping.
        Optional<DataSet> dataSetOp = dataSetList.stream().reduce((r1, r2) -> r1.union(r2));
        if (!dataSetOp.isPresent()){
            // Callers treat null as no data: analysis_new(String, String) returns, and the
            // sensitivity variant returns false.
            return null;
        }
        return dataSetOp.get();

    }

}
