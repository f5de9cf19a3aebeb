/*
 * Computes an exchange-rate sensitivity analysis over the capital and interest cash flows of one
 * exposure draft. Each flow gets a direction and a time bucket, is converted into the base
 * currency, and is revalued under every simulated rate of a scenario simulation. The constructors
 * only fix the inputs; each analysis entry point first runs initParams or initParams_new. Those
 * set the draft time, the scenario service, the bucket model and the subject mappings that the
 * row-mapping functions read later. The older methods derive subjects from bill types, while the
 * _new methods apply each leaf subject's mapping filter. Results come back as DataSets or collect
 * in the detail list, with one sum row per organization and currency. Currency pairs with no quote
 * are kept for the caller to read.
 */
package kd.tmc.mrm.business.service.exrateopen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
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
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.mrm.business.service.scenariosimulation.ExScenarioSimulationService;
import kd.tmc.mrm.common.helper.ExRateGapAnalysisHelper;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.helper.OrgHelper;
import kd.tmc.mrm.common.helper.QFilterHelper;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds per-run state (draft time, mappings, quote cache, results) in fields, so one instance is
 * meant for one analysis. A second analysis(appId) or analysis_new(appId) call appends to the same
 * detail list, because nothing here clears it.
 */
public class ExRateSensitivityAnalysisModel {

    /**
     * Scenario simulation id. Each init method combines it with the draft time to build the
     * service that supplies the currency set, the scenario names and the simulated rates.
     */
    private final Long exScenarioSimulationId;
    /**
     * Null until initParams or initParams_new runs. The public addFields methods read it straight
     * away, so they can only be called after one of the init methods.
     */
    private ExScenarioSimulationService exScenarioSimulationService;
    /**
     * 分隔符
     */
    public static final String SEPARATOR1 = "-,,,-";
    /**
     * Separates several direction-and-subject entries when one forex bill type maps to more than
     * one subject. Readers split on it first and then on SEPARATOR1.
     */
    public static final String SEPARATOR2 = ",---,";

    /**
     * Keyed by the quote string as found, which may be the bill/base pair or its inverse, with the
     * sell price first and the buy price second. getExRate checks both orientations, so a pair
     * already fetched is not requested from market data again. A pair with no quote is cached as
     * 1/1.
     */
    private final ConcurrentHashMap<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new ConcurrentHashMap<>();
    // 取数时间
    private Date draftTime;
    /**
     * Built from sectionCfg and the draft time. get(date).getIndex() gives a flow's time bucket,
     * and the analysis methods drop every row whose index ends up as -1.
     */
    private SectionCfgModel sectionCfgModel;
    // 单据类型与科目名称对应关系；value 仅在外汇金融工具场景下才是需要用分隔符解析出来的多个科目名称，其余业务单据都是一个单据类型对应一个科目名称
    private final Map<String, String> billTypeToSubjectMap = new HashMap<>();
    // 科目名称与流入/流出方向的对应关系
    private Map<String, String> subjectName2inOrOutMap;
    /**
     * Bucket titles taken from the bucket model by the init methods; null before one of them has
     * run.
     */
    private String[] titles;
    // 敏感性分析明细（按组织、现金流币种、流入流出及合计）
    private List<DynamicObject> gapAnalysisDetails = new ArrayList<>();
    private final DynamicObject forexQuote;
    private final DynamicObject analysisObj;
    private final DynamicObject subjectSystem;
    private final DynamicObject sectionCfg;
    private final DynamicObject baseCurrency;
    /**
     * Fixed rate read from the sensitivity detail bill by the first constructor, and used for
     * every row whatever the currency pair. The second constructor leaves it null, so each row's
     * rate then comes from getExRate.
     */
    private final BigDecimal exRate;
    /**
     * Currency pairs for which no quote was found. Each init call recreates it empty, getExRate
     * fills it during row mapping, and callers read it through getTipPairs once an analysis has
     * run.
     */
    private Set<String> tipPairs;

    public DynamicObject getForexQuote() {
        return forexQuote;
    }


    public final String[] getTitles() {
        return this.titles;
    }

    public final List<DynamicObject> getGapAnalysisDetails() {
        return this.gapAnalysisDetails;
    }

    public Set<String> getTipPairs() {
        return tipPairs;
    }

    /**
     * 按敏感性分析单据及现金流币种取汇率的初始化模式
     *
     * @param sensitivityAnalysisBillId 敏感性分析 id
     * @param currencyId                现金流币种 id
     */
    public ExRateSensitivityAnalysisModel(Object sensitivityAnalysisBillId, Object currencyId) {
        // Loads only the references needed to rebuild the analysis inputs from a saved sensitivity
        // bill.
        DynamicObject sensitivityAnalysisBill = BusinessDataServiceHelper.loadSingle("mrm_exrate_sensitivity",
                "subjectSystem," +
                        "forexQuote," +
                        "currentAnalysisObj," +
                        "sectionCfg," +
                        "baseCurrency," +
                        "scenarioSimulation",
                new QFilter("id", "=", sensitivityAnalysisBillId).toArray());
        // A missing bill means it was deleted or changed since the page opened, so the user is
        // asked to reopen the page.
        if (sensitivityAnalysisBill == null) {
            throw new KDBizException(ResManager.loadKDString("数据发生变动，请关闭当前页面后再次打开。", "ExRateGapAnalysisModel_5", "tmc-mrm-business", new Object[0]));
        }
        // All six references are required; an empty one stops construction before any field is
        // set.
        if (EmptyUtil.isAnyoneEmpty(sensitivityAnalysisBill.get("forexquote")
                , sensitivityAnalysisBill.get("currentanalysisobj")
                , sensitivityAnalysisBill.get("subjectsystem")
                , sensitivityAnalysisBill.get("sectioncfg")
                , sensitivityAnalysisBill.get("baseCurrency")
                , sensitivityAnalysisBill.get("scenariosimulation"))) {
            throw new KDBizException("Build Sensitivity Analysis Model Exception.");
        }
        this.forexQuote = sensitivityAnalysisBill.getDynamicObject("forexquote");
        // 重新加载分析对象与科目体系
        this.analysisObj = BusinessDataServiceHelper.loadSingle(sensitivityAnalysisBill.getDynamicObject("currentanalysisobj").getPkValue(), "mrm_exrate_analysisobj");
        // The subject system comes from the cache, while the analysis object is always reloaded
        // from the database.
        this.subjectSystem = BusinessDataServiceHelper.loadSingleFromCache(sensitivityAnalysisBill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
        this.sectionCfg = sensitivityAnalysisBill.getDynamicObject("sectioncfg");
        this.baseCurrency = sensitivityAnalysisBill.getDynamicObject("baseCurrency");
        // 初始化情景模拟
        this.exScenarioSimulationId = sensitivityAnalysisBill.getDynamicObject("scenariosimulation").getLong("id");
        // 过滤其中一个有值且大于 0 的币种即可
        DynamicObject analysisDetailBill = QueryServiceHelper.queryOne("mrm_exrate_sens_detail",
                "exrate",
                new QFilter("srcbillid", "=", sensitivityAnalysisBillId)
                        .and("cashflowcurrency", "=", currencyId)
                        .and("exrate", ">", 0)
                        .toArray());
        // No detail row with a positive rate for this bill and currency is reported with the same
        // "data changed" message as a missing bill.
        if (analysisDetailBill == null) {
            throw new KDBizException(ResManager.loadKDString("数据发生变动，请关闭当前页面后再次打开。", "ExRateGapAnalysisModel_5", "tmc-mrm-business", new Object[0]));
        }
        // Any matching detail row will do, because rows of one bill and currency share the rate;
        // that rate then replaces quote lookups for every row.
        this.exRate = analysisDetailBill.getBigDecimal("exrate");
    }

    /**
     * 按机构汇总和报表查询的初始化模式
     *
     * @param forexQuote             外汇货币对
     * @param analysisObj            分析对象
     * @param subjectSystem          科目体系
     * @param sectionCfg             时间分段
     * @param baseCurrency           本位币
     * @param exScenarioSimulationId 情景模拟 id
     */
    public ExRateSensitivityAnalysisModel(DynamicObject forexQuote, DynamicObject analysisObj, DynamicObject subjectSystem, DynamicObject sectionCfg,
                                          DynamicObject baseCurrency, Long exScenarioSimulationId) {
        // The scenario simulation id is checked together with the objects, so a null id is
        // rejected here instead of failing later inside the scenario service.
        if (EmptyUtil.isAnyoneEmpty(forexQuote, analysisObj, subjectSystem, sectionCfg, baseCurrency, exScenarioSimulationId)) {
            throw new KDBizException("Build Sensitivity Analysis Model Exception.");
        }
        // A null rate makes every mapped row look up its own quote through getExRate against
        // forexQuote.
        this.exRate = null;
        this.forexQuote = forexQuote;
        // 重新加载分析对象
        this.analysisObj = BusinessDataServiceHelper.loadSingle(analysisObj.getPkValue(), "mrm_exrate_analysisobj");
        // The caller's subject system, bucket configuration and base currency are used as passed
        // in; only the analysis object is reloaded.
        this.subjectSystem = subjectSystem;
        this.sectionCfg = sectionCfg;
        this.baseCurrency = baseCurrency;
        this.exScenarioSimulationId = exScenarioSimulationId;
    }

    /**
     * Builds the saved sensitivity details for all permitted organizations. It queries the flows,
     * sums them per date, maps each row to a direction, bucket, rate and scenario values, then
     * aggregates per organization, currency and direction. One sum row per organization and
     * currency follows.
     */
    public void analysis(String appId) {
        // Must run first. It sets draftTime for the date filters below and creates the scenario
        // service used right after it. It also fills billTypeToSubjectMap, which getBaseQFilter
        // restricts on.
        initParams();
        QFilter filter = getBaseQFilter();
        // 权限
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId,
                "mrm_exrate_sensitivity");
        // A null list from the permission helper adds no organization restriction.
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // id > 0
        filter.and("org", ">", 0);

        // When the scenario names currencies, only those are analysed; otherwise any currency with
        // a positive id is taken.
        Set<Long> currencySet = exScenarioSimulationService.getCurrencySet();
        if (EmptyUtil.isNoEmpty(currencySet)) {
            filter.and("currency", "in", currencySet);
        } else {
            filter.and("currency", ">", 0L);
        }
        // 币种不等于本位币
        filter.and("currency", "!=", baseCurrency.getPkValue());
        // 并且币种信息不为空
        filter.and(QFilter.isNotNull("currency.number"));
        // 查询条件
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate")
                        .or("capcashflowentry.capdate", ">=", this.draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate")
                        .or("incashflowtentry.indate", ">=", this.draftTime));

        // Capital and interest sit in two different entries of the draft data, so each gets its
        // own query with the shared filter attached.
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        // Capital rows carry inAmount 0 and interest rows carry capAmount 0. After the union, the
        // two sums below therefore stay separate by kind.
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(), null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "incashflowtentry.inDate as date",
                        "0 as capAmount",
                        "incashflowtentry.inAmount as inAmount"),
                inFilter.toArray(), null);

        // The union mixes both kinds of flow before the per-date grouping merges them.
        DataSet dataSet = capDataSet.union(inDataSet);

        // 根据时间、现金流币种、组织、单据类型汇总本金和利息
        dataSet = dataSet.groupBy(new String[]{"currencyId",
                "currencyNumber",
                "orgId",
                "billTypeNumber",
                "fxcurrencydirect",
                "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();

        // The scenario count sets how many pl and balance columns exist. It must match what
        // addFields created, because the loops below name columns pl1 to plN and balance1 to
        // balanceN.
        int simulationCount = exScenarioSimulationService.getSimulateNameArr().length;
        // Adds exRate, sectionIndex, subjectName, inOrOut and reportGapAmount, plus one pl and one
        // balance column per scenario, and then fills them row by row.
        dataSet = addFields(dataSet);

        // 过滤掉不在期限范围的数据
        dataSet = dataSet.filter("sectionIndex != -1");
        // 科目无需汇总这里注意
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{
                        "orgId",
                        "currencyId",
                        "currencyNumber",
                        "inOrOut"})
                .max("exRate")
                .sum("reportGapAmount")
                .sum("capAmount")
                .sum("inAmount");
        // Loops from 0 but names the columns i + 1, so they are pl1 to plN, matching the 1-based
        // loops in the other analysis methods.
        for (int i = 0; i < simulationCount; i++) {
            groupedDataSet.sum("pl" + (i + 1));
        }
        for (int i = 0; i < simulationCount; i++) {
            groupedDataSet.sum("balance" + (i + 1));
        }
        dataSet = groupedDataSet.finish();
        // 按本位币精度生成敏感性分析明细
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtPrecision", new QFilter("id", "=", baseCurrency.getPkValue()).toArray());
        int amtPrecision = currency.getInt("amtPrecision");
        // Each grouped row becomes one detail with a newly generated global id, tagged with its
        // organization, cash-flow currency and direction.
        dataSet.forEach((row) -> {
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_sens_detail");
            detail.set("id", DBServiceHelper.genGlobalLongId());
            detail.set("inorout", inOrOut);
            detail.set("baseCurrency", baseCurrency.getPkValue());
            detail.set("org", row.get("orgId"));
            detail.set("cashflowcurrency", row.get("currencyId"));
            // The gap stays in the cash-flow currency. For example, an outflow with capital 800
            // and interest 200 gives -1000 before rounding. reportgapamount already carries its
            // sign from addFields.
            BigDecimal gap = capAmount.add(inAmount);
            if ("out".equals(inOrOut)) {
                gap = gap.negate();
            }
            detail.set("exRate", row.get("exRate"));
            detail.set("gapamount", gap.setScale(amtPrecision, RoundingMode.HALF_UP));
            detail.set("reportgapamount", reportGapAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
            // Scenario profit/loss and balance are rounded the same way as the gap amounts.
            for (int i = 1; i <= simulationCount; i++) {
                detail.set("pl" + i, row.getBigDecimal("pl" + i).setScale(amtPrecision, RoundingMode.HALF_UP));
                detail.set("balance" + i, row.getBigDecimal("balance" + i).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
            this.gapAnalysisDetails.add(detail);
        });
        // 将 orgId + cashflowCurrencyId 相同的流入流出汇总为合计行
        Map<String, List<DynamicObject>> groupedData = this.gapAnalysisDetails.stream().collect(
                Collectors.groupingBy(o -> o.getLong("org") + "_" +
                        o.getLong("cashflowcurrency")));
        for (Map.Entry<String, List<DynamicObject>> e : groupedData.entrySet()) {
            DynamicObject detail;
            List<DynamicObject> list = e.getValue();
            detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_sens_detail");
            // 复制首行字段，流入流出标记为合计
            DynamicObjectUtil.copy(list.get(0), detail);
            detail.set("inorout", "sum");
            // The grouping by organization, currency and direction leaves at most one "in" and one
            // "out" row per key. Finding more than two is treated as an error and stops the whole
            // analysis.
            if (list.size() > 2) {
                throw new KDBizException("analysis inOrOut Exception");
            }
            // With both directions, the already-rounded values are added: an inflow gap of 500 and
            // an outflow gap of -300 give a sum of 200. With only one row, the copied values
            // already form the sum.
            if (list.size() == 2) {
                detail.set("gapamount",
                        list.get(0).getBigDecimal("gapamount")
                                .add(list.get(1).getBigDecimal("gapamount")));
                detail.set("reportgapamount",
                        list.get(0).getBigDecimal("reportgapamount")
                                .add(list.get(1).getBigDecimal("reportgapamount")));
                for (int i = 1; i <= simulationCount; i++) {
                    String plProp = "pl" + i;
                    String balanceProp = "balance" + i;
                    detail.set(plProp,
                            list.get(0).getBigDecimal(plProp).add(list.get(1).getBigDecimal(plProp)));
                    detail.set(balanceProp,
                            list.get(0).getBigDecimal(balanceProp).add(list.get(1).getBigDecimal(balanceProp)));
                }
            }
            // Sum rows are appended after all detail rows, so the list holds every direction row
            // first and the sum rows last.
            this.gapAnalysisDetails.add(detail);
        }
    }

    /**
     * Returns a bucketed DataSet for one currency. Rows are grouped by section index, currency and
     * direction instead of by organization, and no detail objects are built. Organizations come
     * from the caller rather than from the permission helper.
     */
    public DataSet analysis(Object currencyId, List<Long> orgIds) {
        initParams();
        QFilter filter = getBaseQFilter();
        // 权限
        if (orgIds != null) {
            // A null list means no organization restriction. The base-currency exclusion of the
            // appId variant is not applied here.
            filter.and("org", "in", orgIds);
        }
        // id > 0
        filter.and("org", ">", 0);
        // 币种为传参币种
        filter.and("currency", "=", currencyId);
        // 查询条件
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate")
                        .or("capcashflowentry.capdate", ">=", this.draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate")
                        .or("incashflowtentry.indate", ">=", this.draftTime));

        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount"),
                capFilter.toArray(), null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "incashflowtentry.inDate as date",
                        "0 as capAmount",
                        "incashflowtentry.inAmount as inAmount"),
                inFilter.toArray(), null);

        DataSet dataSet = capDataSet.union(inDataSet);

        // 根据时间、现金流币种、组织、单据类型汇总本金和利息
        dataSet = dataSet.groupBy(new String[]{"currencyId",
                "currencyNumber",
                "orgId",
                "billTypeNumber",
                "fxcurrencydirect",
                "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();

        int simulationCount = exScenarioSimulationService.getSimulateNameArr().length;
        dataSet = addFields(dataSet);

        // 过滤掉不在期限范围的数据
        dataSet = dataSet.filter("sectionIndex != -1");
        // 科目无需汇总这里注意
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{
                        "sectionIndex",
                        "currencyId",
                        "currencyNumber",
                        "inOrOut"})
                .max("exRate")
                .sum("reportGapAmount")
                .sum("capAmount")
                .sum("inAmount");
        // Column names pl1 to plN and balance1 to balanceN, the same names addFields created.
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("pl" + i);
        }
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("balance" + i);
        }

        // Columns of the returned set: sectionIndex, currencyId, currencyNumber, inOrOut, exRate
        // and the summed amounts and scenario columns.
        return groupedDataSet.finish();
    }

    /**
     * Returns one row per cash-flow entry for a single organization and currency under one chosen
     * scenario. The report parameters add optional filters on source, bill type, date range,
     * amount range and direction.
     */
    public DataSet analysis(Object orgId, Long currencyId, int simulationNo, Map<String, Object> reportQueryParam) {
        initParams();
        QFilter filter = getBaseQFilter();
        // 组织
        filter.and("org", "=", orgId);
        // 币种
        filter.and("currency", "=", currencyId);
        // id > 0
        filter.and("org", ">", 0);
        // Every parameter is optional. A missing key reads as null and its filter is skipped, but
        // the map itself must not be null.
        String bizDataSource = (String) reportQueryParam.get("bizDataSource");
        MulBasedataDynamicObjectCollection billTypeCol = (MulBasedataDynamicObjectCollection) reportQueryParam.get("billType");
        String gapDirect = (String) reportQueryParam.get("gapDirect");
        Date startDate = (Date) reportQueryParam.get("startDate");
        Date endDate = (Date) reportQueryParam.get("endDate");
        BigDecimal minAmount = (BigDecimal) reportQueryParam.get("minAmount");
        BigDecimal maxAmount = (BigDecimal) reportQueryParam.get("maxAmount");
        if (EmptyUtil.isNoEmpty(bizDataSource)) {
            // bizDataSource is a comma-separated list of source keys.
            filter.and("bizdatasource", "in", bizDataSource.split(","));
        }
        if (EmptyUtil.isNoEmpty(billTypeCol)) {
            // The bill type filter matches on ids taken from each entry's fBaseDataId object.
            Set<Object> billTypeIdSet = billTypeCol.stream().map(o -> o.getDynamicObject("fBaseDataId").get("id")).collect(Collectors.toSet());
            filter.and("billtype", "in", billTypeIdSet);
        }
        // Unlike the other variants, these date filters start without the amount-not-null
        // condition, which is added further down only when no amount bound is given.
        QFilter capDateFilter = QFilter.isNull("capcashflowentry.capdate")
                .or("capcashflowentry.capdate", ">=", this.draftTime);
        QFilter inDateFilter = QFilter.isNull("incashflowtentry.indate")
                .or("incashflowtentry.indate", ">=", this.draftTime);
        // The date range applies only when both dates are set; a single start or end date is
        // ignored.
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            capDateFilter.and("capcashflowentry.capdate", ">=", startDate).and("capcashflowentry.capdate", "<=", endDate);
            inDateFilter.and("incashflowtentry.indate", ">=", startDate).and("incashflowtentry.indate", "<=", endDate);
        }
        // Each amount bound is applied to both the capital and the interest amount. Without any
        // bound, a non-null amount is required instead, as in the other variants.
        if (EmptyUtil.isNoEmpty(minAmount) || EmptyUtil.isNoEmpty(maxAmount)) {
            if (EmptyUtil.isNoEmpty(minAmount)) {
                capDateFilter = capDateFilter.and("capcashflowentry.capamount", ">=", minAmount);
                inDateFilter = inDateFilter.and("incashflowtentry.inamount", ">=", minAmount);
            }
            if (EmptyUtil.isNoEmpty(maxAmount)) {
                capDateFilter = capDateFilter.and("capcashflowentry.capamount", "<=", maxAmount);
                inDateFilter = inDateFilter.and("incashflowtentry.inamount", "<=", maxAmount);
            }
        } else {
            capDateFilter = capDateFilter.and(QFilter.isNotNull("capcashflowentry.capamount"));
            inDateFilter = inDateFilter.and(QFilter.isNotNull("incashflowtentry.inamount"));
        }
        QFilter capFilter = capDateFilter.and(filter);
        QFilter inFilter = inDateFilter.and(filter);

        // No currency or organization columns are selected because both are fixed by the filter.
        // type marks the entry kind ('cap' or 'in') and no is the entry's sequence number.
        DataSet capDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "id as bill",
                        "bizdatasource as srckey",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "'cap' as type",
                        "capCashFlowEntry.seq as no",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as amount"),
                capFilter.toArray(), null);
        DataSet inDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "id as bill",
                        "bizdatasource as srckey",
                        "billType.number as billTypeNumber",
                        "fxcurrencydirect",
                        "'in' as type",
                        "incashflowtentry.seq as no",
                        "incashflowtentry.inDate as date",
                        "incashflowtentry.inAmount as amount"),
                inFilter.toArray(), null);
        DataSet dataSet = capDataSet.union(inDataSet);

        // The currency number is passed down so that each row's rate can be found, because these
        // rows have no currency column.
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "number", new QFilter("id", "=", currencyId).toArray());
        // simulationNo picks one scenario, so the rows get single simulateExRate and pl columns
        // instead of numbered ones.
        dataSet = addFields(dataSet, simulationNo, currencyId, currency.getString("number"));

        // 过滤掉不在期限范围的数据
        dataSet = dataSet.filter("sectionIndex != -1");
        // gapDirect must be "in" or "out" to match the inOrOut values set during mapping. The
        // value is placed into the filter expression as it is.
        if (EmptyUtil.isNoEmpty(gapDirect)) {
            // 按流入流出进一步过滤
            dataSet = dataSet.filter("inOrOut = '" + gapDirect + "'");
        }
        return dataSet;
    }

    /**
     * Adds placeholder columns and then replaces every row through a map function. It fills in the
     * direction, bucket, base-currency rate, signed report gap and per-scenario revaluation, and
     * leaves the original columns unchanged.
     */
    public DataSet addFields(DataSet dataSet) {
        BigDecimal currentExRate = this.exRate;
        // The constant expressions only create the columns so they appear in the row meta. The map
        // function below writes the real values into them by column name.
        dataSet = dataSet.addFields(new String[]{"-1", "-1", "''", "''", "0.0"},
                new String[]{"exRate", "sectionIndex", "subjectName", "inOrOut", "reportGapAmount"});
        int simulationCount = exScenarioSimulationService.getSimulateNameArr().length;
        // Each scenario gets a pl and a balance column, both starting as -1 until the map
        // overwrites them.
        String[] expressionArray = new String[simulationCount];
        String[] PlArray = new String[simulationCount];
        String[] BalanceArray = new String[simulationCount];
        for (int i = 0; i < simulationCount; i++) {
            expressionArray[i] = "-1";
            PlArray[i] = "pl" + (i + 1);
            BalanceArray[i] = "balance" + (i + 1);
        }
        dataSet = dataSet.addFields(expressionArray, PlArray);
        dataSet = dataSet.addFields(expressionArray, BalanceArray);
        // Captured after every column is added. The map must return exactly one value per field in
        // this order, because the same meta is declared as the result meta.
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {

                List<Object> rowInfo = new ArrayList<>();
                // 非外汇金融工具，单据类型对应的科目名称就是它本身；
                // 外汇金融工具的一个单据类型对应多个方向下的科目，需要通过流入流出 + 外汇买卖方向确定最终的科目名称与期限
                int sectionIndex = -1;
                // getBaseQFilter admits only bill types present in the map, so every row here
                // finds a subject string.
                String billType = row.getString("billTypeNumber");
                String subjectName = billTypeToSubjectMap.get(billType);
                String inOrOut = null;
                // These four bill types are the forex financial instruments, whose map entry holds
                // several directions and subjects.
                boolean isForex = "tm_forex".equals(billType) || "tm_forex_forward".equals(billType)
                        || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType);
                Date date = row.getDate("date");
                // 如果是外汇现金流
                if (isForex) {
                    // 一个单据类型有买入流入和卖出流出两种可能，所以需要一个个分开比较买卖来判断流入和流出
                    String[] subjects = subjectName.split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");
                    for (String s : subjects) {
                        String[] ss = s.split(SEPARATOR1);
                        inOrOut = ss[0];
                        subjectName = ss[1];
                        if (("buy".equals(currencyDirect) && "in".equals(inOrOut)) || ("sell".equals(currencyDirect) && "out".equals(inOrOut))) {
                            // A bucket is only assigned when the trade direction matches an entry.
                            // If nothing matches, sectionIndex stays -1 and the row is dropped
                            // later, while inOrOut and subjectName keep the values from the last
                            // entry.
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                } else {
                    // 否则一个单据类型一个科目，所以取该科目对应的流入流出以及期限轴
                    inOrOut = subjectName2inOrOutMap.get(subjectName);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                // After the per-date grouping, a row may hold both capital and interest, so the
                // flow is their sum.
                BigDecimal cashFlowAmount = capAmount.add(inAmount);
                String billCurrency = row.getString("currencyNumber");
                Long currencyId = row.getLong("currencyId");
                // A fixed rate from the first constructor wins. Otherwise the bill currency is
                // quoted against the base currency's number through getExRate.
                BigDecimal exRate = currentExRate != null ? currentExRate : getExRate(billCurrency, baseCurrency.getString("number"), forexQuote);
                // For example, a flow of 1000 at rate 7.1 gives 7100.0000000000, which is negated
                // for an outflow.
                BigDecimal reportGapAmount = cashFlowAmount.multiply(exRate).setScale(10, RoundingMode.HALF_UP);
                if ("out".equals(inOrOut)) {
                    reportGapAmount = reportGapAmount.negate();
                }
                // The service returns one rate per scenario. When it returns nothing, every
                // scenario falls back to the current rate, which gives a pl of 0 and a balance
                // equal to the report gap.
                List<BigDecimal> simulateExRateList = exScenarioSimulationService.getSimulateExRateList(currencyId, date, exRate);
                if (EmptyUtil.isEmpty(simulateExRateList)) {
                    simulateExRateList = new ArrayList<>(5);
                    for (int i = 0; i < simulationCount; i++) {
                        simulateExRateList.add(exRate);
                    }
                }
                List<BigDecimal> BalanceList = new ArrayList<>();
                List<BigDecimal> PlList = new ArrayList<>();
                // Balance is the signed flow times the simulated rate, and pl is the signed flow
                // times the change in rate. For example, an inflow of 1000 with rate 7.1 and
                // simulated rate 7.3 gives a balance of 7300 and a pl of 200; an outflow gives
                // -7300 and -200.
                for (BigDecimal simulateExRate : simulateExRateList) {
                    if ("out".equals(inOrOut)) {
                        BalanceList.add(cashFlowAmount.negate().multiply(simulateExRate).setScale(10, RoundingMode.HALF_UP));
                        PlList.add(cashFlowAmount.negate().multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                    } else {
                        BalanceList.add(cashFlowAmount.multiply(simulateExRate).setScale(10, RoundingMode.HALF_UP));
                        PlList.add(cashFlowAmount.multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                    }
                }

                // Values are emitted in row-meta order, and the numbered scenario columns are
                // matched back to their list position.
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("exRate")) {
                        rowInfo.add(exRate);
                    } else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    } else if (fieldName.equals("subjectName")) {
                        rowInfo.add(subjectName);
                    } else if (fieldName.equals("inOrOut")) {
                        rowInfo.add(inOrOut);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else if (fieldName.contains("pl")) {
                        for (int i = 0; i < simulationCount; i++) {
                            if (fieldName.equals("pl" + (i + 1))) {
                                rowInfo.add(PlList.get(i));
                                break;
                            }
                        }
                    } else if (fieldName.contains("balance")) {
                        for (int i = 0; i < simulationCount; i++) {
                            if (fieldName.equals("balance" + (i + 1))) {
                                rowInfo.add(BalanceList.get(i));
                                break;
                            }
                        }
                    } else {
                        // Original query columns pass through unchanged.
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
     * Per-entry version for a single scenario. It adds direction, bucket, rate, simulated rate,
     * signed gap, report amount and pl, plus the report and bill currency ids as constant columns.
     */
    public DataSet addFields(DataSet dataSet, int simulationNo, Long currencyId, String currencyNumber) {
        // The last two expressions append an empty string to the base and bill currency ids,
        // giving the same constant value on every row.
        dataSet = dataSet.addFields(new String[]{
                        "0.0",
                        "-1",
                        "''",
                        "0.0",
                        "0.0",
                        "0.0",
                        "0.0",
                        baseCurrency.getPkValue() + "+''",
                        currencyId + "+''"},
                new String[]{"exRate",
                        "sectionIndex",
                        "inOrOut",
                        "simulateExRate",
                        "reportAmount",
                        "pl",
                        "gap",
                        "reportCurrency",
                        "billCurrency"});
        BigDecimal currentExRate = this.exRate;
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                // 非外汇金融工具，单据类型对应的科目名称就是它本身；
                // 外汇金融工具的一个单据类型对应多个方向下的科目，需要通过流入流出 + 外汇买卖方向确定流入流出与期限
                int sectionIndex = -1;
                String billType = row.getString("billTypeNumber");
                String subjectName = billTypeToSubjectMap.get(billType);
                String inOrOut = null;
                boolean isForex = "tm_forex".equals(billType) || "tm_forex_forward".equals(billType)
                        || "tm_forex_swaps".equals(billType) || "tm_forex_options".equals(billType);
                Date date = row.getDate("date");

                // The rate uses the currency number passed in, because these detail rows carry no
                // currency column.
                BigDecimal exRate = currentExRate != null ? currentExRate : getExRate(currencyNumber, baseCurrency.getString("number"), forexQuote);
                // Picks the simulationNo-th scenario rate. An empty result falls back to the
                // current rate, which makes pl zero.
                BigDecimal simulateExRate = exScenarioSimulationService.getSimulateExRateByIndex(currencyId, date, exRate, simulationNo);
                if (EmptyUtil.isEmpty(simulateExRate)) {
                    simulateExRate = exRate;
                }

                // 如果是外汇现金流
                if (isForex) {
                    // 一个单据类型有买入流入和卖出流出两种可能，所以需要一个个分开比较买卖来判断流入和流出
                    String[] subjects = subjectName.split(SEPARATOR2);
                    String currencyDirect = row.getString("fxcurrencydirect");
                    for (String s : subjects) {
                        String[] ss = s.split(SEPARATOR1);
                        inOrOut = ss[0];
                        if (("buy".equals(currencyDirect) && "in".equals(inOrOut)) || ("sell".equals(currencyDirect) && "out".equals(inOrOut))) {
                            sectionIndex = sectionCfgModel.get(date).getIndex();
                            break;
                        }
                    }
                } else {
                    // 否则一个单据类型一个科目，所以取该科目对应的流入流出以及期限轴
                    inOrOut = subjectName2inOrOutMap.get(subjectName);
                    sectionIndex = sectionCfgModel.get(date).getIndex();
                }
                BigDecimal amount = row.getBigDecimal("amount");
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("inOrOut")) {
                        rowInfo.add(inOrOut);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else if (fieldName.equals("simulateExRate")) {
                        rowInfo.add(simulateExRate);
                    } else if (fieldName.equals("exRate")) {
                        rowInfo.add(exRate);
                    } else if (fieldName.equals("gap")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate());
                        } else {
                            rowInfo.add(amount);
                        }
                    } else if (fieldName.equals("reportAmount")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate().multiply(exRate).setScale(10, RoundingMode.HALF_UP));
                        } else {
                            rowInfo.add(amount.multiply(exRate).setScale(10, RoundingMode.HALF_UP));
                        }
                    } else if (fieldName.equals("pl")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate().multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                        } else {
                            rowInfo.add(amount.multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                        }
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
     * 参数初始化
     */
    private void initParams() {
        // The draft's creation date is read again from the database rather than from the loaded
        // analysis object. Without it, the date filters and the bucket model have no reference
        // time, so the analysis stops.
        DynamicObject obj = QueryServiceHelper.queryOne("mrm_exrate_analysisobj",
                "draft.draftCreateDate",
                new QFilter("id", "=", this.analysisObj.getPkValue()).toArray());
        if (obj.getDate("draft.draftCreateDate") == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2", "tmc-mrm-business", new Object[0]));
        }
        draftTime = obj.getDate("draft.draftCreateDate");
        // The scenario service and the bucket model both need draftTime, so they can only be built
        // after it is read.
        exScenarioSimulationService = new ExScenarioSimulationService(exScenarioSimulationId, draftTime);
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime, false);
        // 期限标题行部分
        this.titles = sectionCfgModel.getSectionTitles();
        // 初始化科目相关数据
        initSubjectInfo();
        // 缺少汇率的货币对
        tipPairs = new HashSet<>(8);
    }

    /**
     * Base filter for the draft data. It restricts to the analysis object's draft, adds the
     * analysis object's saved filter when it parses, and limits bill types to those mapped to a
     * subject.
     */
    private QFilter getBaseQFilter() {
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        // A missing draft is reported using the display name of the draft property, so the message
        // follows the metadata's wording.
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的“%s”为空。", "ExRateGapAnalysisModel_0", "tmc-mrm-business", new Object[]{analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()}));
        } else {
            QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
            // An empty or unparseable filter string is expected to give null, which adds no
            // condition.
            QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
            if (schemaFilter != null) {
                filter.and(schemaFilter);
            }
            // Rows whose bill type is not mapped to any subject never reach the mapping functions,
            // which rely on finding a subject string for each bill type.
            filter.and("billType.number", "in", this.billTypeToSubjectMap.keySet());
            return filter;
        }
    }

    /**
     * Returns how many base-currency units one unit of the bill currency is worth. It first checks
     * the cache under both pair orientations, then asks market data for the quote of the given
     * forexQuote.
     */
    private BigDecimal getExRate(String billCurrency, String baseCurrency, DynamicObject forexQuote) {
        if (EmptyUtil.isEmpty(billCurrency)) {
            throw new KDBizException("billCurrency is null.");
        }
        String fxQuote;
        BigDecimal sellPrice;
        BigDecimal buyPrice;
        // For example, bill currency USD and base CNY give the pair "USD/CNY" and the inverse
        // "CNY/USD".
        String pair = billCurrency + "/" + baseCurrency;
        String inversePair = baseCurrency + "/" + billCurrency;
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
            // The service may answer with a quote in either orientation. The returned fxquote
            // string is what gets cached and then tested below.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            // A missing quote is recorded for getTipPairs and treated as a rate of 1. It is cached
            // too, so the pair is recorded only once per instance.
            if (info == null) {
                tipPairs.add(pair);
                fxQuote = pair;
                sellPrice = BigDecimal.ONE;
                buyPrice = BigDecimal.ONE;
            } else {
                fxQuote = info.getFxquote();
                sellPrice = info.getSellPrice();
                buyPrice = info.getBuyPrice();
            }
            forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
        }
        // A quote that starts with the bill currency is used directly at its buy price. An inverse
        // quote is turned around using its sell price: a sell price of 0.14 gives 1 / 0.14 =
        // 7.1428571429 at scale 10.
        if (fxQuote.startsWith(billCurrency)) {
            return buyPrice;
        } else {
            return BigDecimal.ONE.divide(sellPrice, 10, RoundingMode.HALF_UP);
        }
    }

    /**
     * Builds the bill-type-to-subject map from the leaf subjects' mapping conditions, and the
     * subject-name-to-direction map from every subject entry.
     */
    private void initSubjectInfo() {
        for (DynamicObject subjectTreeEntryRow : this.subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            String subjectName = subjectTreeEntryRow.getDynamicObject("subject").getString("name");
            // Only leaf subjects that have a mapping condition contribute bill types.
            if (subjectTreeEntryRow.getBoolean("isleaf") && EmptyUtil.isNoEmpty(subjectTreeEntryRow.getString("mapping_tag"))) {
                FilterCondition condition = GapAnalysisHelper.getMappingCondition(subjectTreeEntryRow.getString("mapping_tag"));
                List<SimpleFilterRow> filterRows = condition.getFilterRow();
                // Only the first filter row is read, and its base data values are taken as bill
                // type numbers.
                SimpleFilterRow firstFilterRow = filterRows.get(0);
                List<FilterValue> baseDataIds = firstFilterRow.getBaseDataIds();
                for (FilterValue baseDataId : baseDataIds) {
                    String billType = (String) baseDataId.getValue();
                    // 非外汇金融工具：一个单据类型对应一个科目
                    if (!"tm_forex".equals(billType) && !"tm_forex_forward".equals(billType)
                            && !"tm_forex_swaps".equals(billType)
                            && !"tm_forex_options".equals(billType)) {
                        // For ordinary bill types the last subject that lists the bill type
                        // replaces any earlier one.
                        billTypeToSubjectMap.put(billType, subjectName);
                    } else {
                        // 外汇金融工具：按 方向 + SEPARATOR1 + 科目名称 拼接，多个科目之间用 SEPARATOR2 分隔
                        String inOrOut = subjectTreeEntryRow.getString("direct");
                        // Each further forex subject is put in front of the existing string. For
                        // example, in/A followed by out/B gives "out-,,,-B,---,in-,,,-A".
                        if (billTypeToSubjectMap.get(billType) != null) {
                            String tempSubjectName = billTypeToSubjectMap.get(billType);
                            tempSubjectName = inOrOut + SEPARATOR1 + subjectName + SEPARATOR2 + tempSubjectName;
                            billTypeToSubjectMap.put(billType, tempSubjectName);
                        } else {
                            billTypeToSubjectMap.put(billType, inOrOut + SEPARATOR1 + subjectName);
                        }
                    }
                }
            }
        }
        // Covers all entries, leaves or not. When two entries share a subject name, the later
        // entry's direction wins.
        this.subjectName2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            this.subjectName2inOrOutMap.put(
                    row.getDynamicObject("subject").getString("name"),
                    row.getString("direct"));
        }
    }

    /**
     * Same outline and output as analysis(appId). Here each flow's subject and direction come from
     * the leaf subjects' mapping filters, evaluated by getAnalysisObjDataSet, rather than from a
     * bill type lookup.
     */
    public void analysis_new(String appId) {
        initParams_new();
        // No bill type restriction is added, because subject membership is decided later by the
        // mapping filters.
        QFilter filter = getBaseQFilter_new();
        // 权限
        List<Long> orgIds = OrgHelper.getPermOrgIds(null, null, null, appId,
                "mrm_exrate_sensitivity");
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // id > 0
        filter.and("org", ">", 0);

        // Same currency rule as the older variant: the scenario's currencies when it names any,
        // otherwise any positive id.
        Set<Long> currencySet = exScenarioSimulationService.getCurrencySet();
        if (EmptyUtil.isNoEmpty(currencySet)) {
            filter.and("currency", "in", currencySet);
        } else {
            filter.and("currency", ">", 0L);
        }
        // 币种不等于本位币
        filter.and("currency", "!=", baseCurrency.getPkValue());
        // 并且币种信息不为空
        filter.and(QFilter.isNotNull("currency.number"));
        // 查询条件
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate")
                        .or("capcashflowentry.capdate", ">=", this.draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate")
                        .or("incashflowtentry.indate", ">=", this.draftTime));

        // Returns null when no leaf subject has a mapping condition. In that case no details are
        // produced and the detail list is left untouched.
        DataSet dataSet = getAnalysisObjDataSet(filter, capDateFilter, inDateFilter);

        if (null == dataSet) {
            return;
        }

        // 根据时间、现金流币种、组织、科目汇总本金和利息
        dataSet = dataSet.groupBy(new String[]{"currencyId",
                "currencyNumber",
                "orgId",
                "subjectId",
                "inOrOut",
                "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();

        int simulationCount = exScenarioSimulationService.getSimulateNameArr().length;
        // 构建sectionIndex/ exRate/reportGapAmount/pl/Balance
        dataSet = addFields_new(dataSet);
        // 过滤掉不在期限范围的数据
        dataSet = dataSet.filter("sectionIndex != -1");
        // 科目无需汇总这里注意
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{
                        "orgId",
                        "currencyId",
                        "currencyNumber",
                        "inOrOut"})
                .max("exRate")
                .sum("reportGapAmount")
                .sum("capAmount")
                .sum("inAmount");
        for (int i = 0; i < simulationCount; i++) {
            groupedDataSet.sum("pl" + (i + 1));
        }
        for (int i = 0; i < simulationCount; i++) {
            groupedDataSet.sum("balance" + (i + 1));
        }
        dataSet = groupedDataSet.finish();
        // 按本位币精度生成敏感性分析明细
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtPrecision", new QFilter("id", "=", baseCurrency.getPkValue()).toArray());
        int amtPrecision = currency.getInt("amtPrecision");
        dataSet.forEach((row) -> {
            BigDecimal capAmount = row.getBigDecimal("capAmount");
            BigDecimal inAmount = row.getBigDecimal("inAmount");
            String inOrOut = row.getString("inOrOut");
            BigDecimal reportGapAmount = row.getBigDecimal("reportGapAmount");
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_sens_detail");
            detail.set("id", DBServiceHelper.genGlobalLongId());
            detail.set("inorout", inOrOut);
            detail.set("baseCurrency", baseCurrency.getPkValue());
            detail.set("org", row.get("orgId"));
            detail.set("cashflowcurrency", row.get("currencyId"));
            // Outflows are negated here, while reportgapamount and the scenario columns were
            // already signed during mapping.
            BigDecimal gap = capAmount.add(inAmount);
            if ("out".equals(inOrOut)) {
                gap = gap.negate();
            }
            detail.set("exRate", row.get("exRate"));
            detail.set("gapamount", gap.setScale(amtPrecision, RoundingMode.HALF_UP));
            detail.set("reportgapamount", reportGapAmount.setScale(amtPrecision, RoundingMode.HALF_UP));
            for (int i = 1; i <= simulationCount; i++) {
                detail.set("pl" + i, row.getBigDecimal("pl" + i).setScale(amtPrecision, RoundingMode.HALF_UP));
                detail.set("balance" + i, row.getBigDecimal("balance" + i).setScale(amtPrecision, RoundingMode.HALF_UP));
            }
            this.gapAnalysisDetails.add(detail);
        });
        // 将 orgId + cashflowCurrencyId 相同的流入流出汇总为合计行
        Map<String, List<DynamicObject>> groupedData = this.gapAnalysisDetails.stream().collect(
                Collectors.groupingBy(o -> o.getLong("org") + "_" +
                        o.getLong("cashflowcurrency")));
        for (Map.Entry<String, List<DynamicObject>> e : groupedData.entrySet()) {
            DynamicObject detail;
            List<DynamicObject> list = e.getValue();
            detail = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_sens_detail");
            // 复制首行字段，流入流出标记为合计
            DynamicObjectUtil.copy(list.get(0), detail);
            detail.set("inorout", "sum");
            // At most one "in" and one "out" row per organization and currency is expected,
            // matching the grouping by direction above.
            if (list.size() > 2) {
                throw new KDBizException("analysis inOrOut Exception");
            }
            // Adds the two direction rows; a single row's copied values already form the sum.
            if (list.size() == 2) {
                detail.set("gapamount",
                        list.get(0).getBigDecimal("gapamount")
                                .add(list.get(1).getBigDecimal("gapamount")));
                detail.set("reportgapamount",
                        list.get(0).getBigDecimal("reportgapamount")
                                .add(list.get(1).getBigDecimal("reportgapamount")));
                for (int i = 1; i <= simulationCount; i++) {
                    String plProp = "pl" + i;
                    String balanceProp = "balance" + i;
                    detail.set(plProp,
                            list.get(0).getBigDecimal(plProp).add(list.get(1).getBigDecimal(plProp)));
                    detail.set(balanceProp,
                            list.get(0).getBigDecimal(balanceProp).add(list.get(1).getBigDecimal(balanceProp)));
                }
            }
            // Sum rows follow all detail rows in the list.
            this.gapAnalysisDetails.add(detail);
        }
    }

    /**
     * Same draft and analysis-object filter as getBaseQFilter, without the bill type limit. The
     * _new variants decide subjects through mapping filters, so flows of any bill type can match.
     */
    private QFilter getBaseQFilter_new() {
        String filterStr = analysisObj.getString("filterconditionstr_tag");
        DynamicObject draft = analysisObj.getDynamicObject("draft");
        if (draft == null) {
            throw new KDBizException(ResManager.loadKDString("选择的分析对象里的“%s”为空。", "ExRateGapAnalysisModel_0", "tmc-mrm-business", new Object[]{analysisObj.getDataEntityType().getProperties().get("draft").getDisplayName().getLocaleValue()}));
        } else {
            QFilter filter = new QFilter("exratedraft", "=", draft.getPkValue());
            QFilter schemaFilter = QFilterHelper.getFilter("mrm_exrate_draft_data", filterStr);
            if (schemaFilter != null) {
                filter.and(schemaFilter);
            }
            return filter;
        }
    }

    /**
     * 参数初始化
     */
    private void initParams_new() {
        // Same checks and set-up order as initParams; only the subject initialisation step
        // differs.
        DynamicObject obj = QueryServiceHelper.queryOne("mrm_exrate_analysisobj",
                "draft.draftCreateDate",
                new QFilter("id", "=", this.analysisObj.getPkValue()).toArray());
        if (obj.getDate("draft.draftCreateDate") == null) {
            throw new KDBizException(ResManager.loadKDString("选择的存续分析对象无底稿取数时间。", "ExRateGapAnalysisModel_2", "tmc-mrm-business", new Object[0]));
        }
        draftTime = obj.getDate("draft.draftCreateDate");
        exScenarioSimulationService = new ExScenarioSimulationService(exScenarioSimulationId, draftTime);
        sectionCfgModel = new SectionCfgModel(sectionCfg, draftTime, false);
        // 期限标题行部分
        this.titles = sectionCfgModel.getSectionTitles();
        // 初始化科目相关数据
        initSubjectInfo_new();
        // 缺少汇率的货币对
        tipPairs = new HashSet<>(8);
    }

    /**
     * Maps every subject name to its direction, with the later entry winning when names repeat.
     */
    private void initSubjectInfo_new() {
        // 初始化 科目=>流入/流出
        this.subjectName2inOrOutMap = new HashMap<>(8);
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            this.subjectName2inOrOutMap.put(
                    row.getDynamicObject("subject").getString("name"),
                    row.getString("direct"));
        }
    }

    /**
     * Like addFields, but rows already carry subjectId and inOrOut from getAnalysisObjDataSet.
     * Only exRate, sectionIndex, reportGapAmount and the scenario columns are added, and there is
     * no forex branch.
     */
    public DataSet addFields_new(DataSet dataSet) {
        BigDecimal currentExRate = this.exRate;
        dataSet = dataSet.addFields(new String[]{"-1", "-1", "0.0"},
                new String[]{"exRate", "sectionIndex", "reportGapAmount"});
        int simulationCount = exScenarioSimulationService.getSimulateNameArr().length;
        String[] expressionArray = new String[simulationCount];
        String[] PlArray = new String[simulationCount];
        String[] BalanceArray = new String[simulationCount];
        for (int i = 0; i < simulationCount; i++) {
            expressionArray[i] = "-1";
            PlArray[i] = "pl" + (i + 1);
            BalanceArray[i] = "balance" + (i + 1);
        }
        dataSet = dataSet.addFields(expressionArray, PlArray);
        dataSet = dataSet.addFields(expressionArray, BalanceArray);
        // The map must return exactly one value per field in this order, as in addFields.
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {

                List<Object> rowInfo = new ArrayList<>();
                // 流入流出已由科目映射得出，这里只需确定期限
                int sectionIndex = -1;
                String inOrOut = row.getString("inOrOut");
                Date date = row.getDate("date");
                // Every row gets a bucket from its date. Rows that the bucket model reports as -1
                // are dropped by the caller.
                sectionIndex = sectionCfgModel.get(date).getIndex();
                BigDecimal capAmount = row.getBigDecimal("capAmount");
                BigDecimal inAmount = row.getBigDecimal("inAmount");
                BigDecimal cashFlowAmount = capAmount.add(inAmount);
                String billCurrency = row.getString("currencyNumber");
                Long currencyId = row.getLong("currencyId");
                // A fixed rate from the first constructor wins; otherwise the quote is looked up
                // per row's currency number.
                BigDecimal exRate = currentExRate != null ? currentExRate : getExRate(billCurrency, baseCurrency.getString("number"), forexQuote);
                BigDecimal reportGapAmount = cashFlowAmount.multiply(exRate).setScale(10, RoundingMode.HALF_UP);
                if ("out".equals(inOrOut)) {
                    reportGapAmount = reportGapAmount.negate();
                }
                // Falls back to the current rate for every scenario when the service returns
                // nothing, which gives a pl of 0.
                List<BigDecimal> simulateExRateList = exScenarioSimulationService.getSimulateExRateList(currencyId, date, exRate);
                if (EmptyUtil.isEmpty(simulateExRateList)) {
                    simulateExRateList = new ArrayList<>(5);
                    for (int i = 0; i < simulationCount; i++) {
                        simulateExRateList.add(exRate);
                    }
                }
                List<BigDecimal> BalanceList = new ArrayList<>();
                List<BigDecimal> PlList = new ArrayList<>();
                // Same signed revaluation as addFields: an outflow of 1000 at rate 7.1 with
                // simulated rate 7.3 gives a balance of -7300 and a pl of -200.
                for (BigDecimal simulateExRate : simulateExRateList) {
                    if ("out".equals(inOrOut)) {
                        BalanceList.add(cashFlowAmount.negate().multiply(simulateExRate).setScale(10, RoundingMode.HALF_UP));
                        PlList.add(cashFlowAmount.negate().multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                    } else {
                        BalanceList.add(cashFlowAmount.multiply(simulateExRate).setScale(10, RoundingMode.HALF_UP));
                        PlList.add(cashFlowAmount.multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                    }
                }
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("exRate")) {
                        rowInfo.add(exRate);
                    } else if (fieldName.equals("reportGapAmount")) {
                        rowInfo.add(reportGapAmount);
                    } else if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else if (fieldName.contains("pl")) {
                        for (int i = 0; i < simulationCount; i++) {
                            if (fieldName.equals("pl" + (i + 1))) {
                                rowInfo.add(PlList.get(i));
                                break;
                            }
                        }
                    } else if (fieldName.contains("balance")) {
                        for (int i = 0; i < simulationCount; i++) {
                            if (fieldName.equals("balance" + (i + 1))) {
                                rowInfo.add(BalanceList.get(i));
                                break;
                            }
                        }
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
     * Bucketed version of analysis_new for one currency, grouped by section index and direction;
     * organizations come from the caller.
     */
    public DataSet analysis_new(Object currencyId, List<Long> orgIds) {
        initParams_new();
        QFilter filter = getBaseQFilter_new();
        // 权限
        if (orgIds != null) {
            filter.and("org", "in", orgIds);
        }
        // id > 0
        filter.and("org", ">", 0);
        // 币种为传参币种
        filter.and("currency", "=", currencyId);
        // 查询条件
        QFilter capDateFilter = QFilter.isNotNull("capcashflowentry.capamount")
                .and(QFilter.isNull("capcashflowentry.capdate")
                        .or("capcashflowentry.capdate", ">=", this.draftTime));
        QFilter inDateFilter = QFilter.isNotNull("incashflowtentry.inamount")
                .and(QFilter.isNull("incashflowtentry.indate")
                        .or("incashflowtentry.indate", ">=", this.draftTime));
        DataSet dataSet = getAnalysisObjDataSet(filter, capDateFilter, inDateFilter);
        if (null == dataSet) {
            // Returns a one-column empty set instead of null, so callers always get a DataSet,
            // though it lacks the usual columns.
            return DataSetHelper.createEmptyDataSet(new String[]{"empty"}, new DataType[]{DataType.StringType});
        }
        // 根据时间、现金流币种、组织、科目汇总本金和利息
        dataSet = dataSet.groupBy(new String[]{"currencyId",
                        "currencyNumber",
                        "orgId",
                        "subjectId",
                        "inOrOut",
                        "date"})
                .sum("capAmount")
                .sum("inAmount")
                .finish();
        int simulationCount = exScenarioSimulationService.getSimulateNameArr().length;
        // 构建sectionIndex/ exRate/reportGapAmount/pl/Balance
        dataSet = addFields_new(dataSet);
        dataSet = dataSet.filter("sectionIndex != -1");
        GroupbyDataSet groupedDataSet = dataSet.groupBy(new String[]{
                        "sectionIndex",
                        "currencyId",
                        "currencyNumber",
                        "inOrOut"})
                .max("exRate")
                .sum("reportGapAmount")
                .sum("capAmount")
                .sum("inAmount");
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("pl" + i);
        }
        for (int i = 1; i <= simulationCount; i++) {
            groupedDataSet.sum("balance" + i);
        }
        return groupedDataSet.finish();
    }

    /**
     * Per-entry report rows for one organization and currency under one scenario. Subjects and
     * directions come from the mapping filters, and the optional report parameters are applied as
     * in the older report variant.
     */
    public DataSet analysis_new(Object orgId, Long currencyId, int simulationNo, Map<String, Object> reportQueryParam) {
        initParams_new();
        QFilter filter = getBaseQFilter_new();
        // 组织
        filter.and("org", "=", orgId);
        // 币种
        filter.and("currency", "=", currencyId);
        // id > 0
        filter.and("org", ">", 0);
        String bizDataSource = (String) reportQueryParam.get("bizDataSource");
        MulBasedataDynamicObjectCollection billTypeCol = (MulBasedataDynamicObjectCollection) reportQueryParam.get("billType");
        String gapDirect = (String) reportQueryParam.get("gapDirect");
        Date startDate = (Date) reportQueryParam.get("startDate");
        Date endDate = (Date) reportQueryParam.get("endDate");
        BigDecimal minAmount = (BigDecimal) reportQueryParam.get("minAmount");
        BigDecimal maxAmount = (BigDecimal) reportQueryParam.get("maxAmount");
        if (EmptyUtil.isNoEmpty(bizDataSource)) {
            filter.and("bizdatasource", "in", bizDataSource.split(","));
        }
        if (EmptyUtil.isNoEmpty(billTypeCol)) {
            Set<Object> billTypeIdSet = billTypeCol.stream().map(o -> o.getDynamicObject("fBaseDataId").get("id")).collect(Collectors.toSet());
            filter.and("billtype", "in", billTypeIdSet);
        }
        // The amount-not-null condition is only added below when no amount bound is given.
        QFilter capDateFilter = QFilter.isNull("capcashflowentry.capdate")
                .or("capcashflowentry.capdate", ">=", this.draftTime);
        QFilter inDateFilter = QFilter.isNull("incashflowtentry.indate")
                .or("incashflowtentry.indate", ">=", this.draftTime);
        // The date range applies only when both dates are given.
        if (!EmptyUtil.isAnyoneEmpty(startDate, endDate)) {
            capDateFilter.and("capcashflowentry.capdate", ">=", startDate).and("capcashflowentry.capdate", "<=", endDate);
            inDateFilter.and("incashflowtentry.indate", ">=", startDate).and("incashflowtentry.indate", "<=", endDate);
        }
        if (EmptyUtil.isNoEmpty(minAmount) || EmptyUtil.isNoEmpty(maxAmount)) {
            if (EmptyUtil.isNoEmpty(minAmount)) {
                capDateFilter = capDateFilter.and("capcashflowentry.capamount", ">=", minAmount);
                inDateFilter = inDateFilter.and("incashflowtentry.inamount", ">=", minAmount);
            }
            if (EmptyUtil.isNoEmpty(maxAmount)) {
                capDateFilter = capDateFilter.and("capcashflowentry.capamount", "<=", maxAmount);
                inDateFilter = inDateFilter.and("incashflowtentry.inamount", "<=", maxAmount);
            }
        } else {
            capDateFilter = capDateFilter.and(QFilter.isNotNull("capcashflowentry.capamount"));
            inDateFilter = inDateFilter.and(QFilter.isNotNull("incashflowtentry.inamount"));
        }
        // Extra columns named by the subjects' mapping conditions are selected as well, so the
        // filter strings built below can be evaluated on the DataSet.
        Set<String> columnSet = ExRateGapAnalysisHelper.getSelPropsFromFilter(subjectSystem);
        DataSet capAllDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "id as bill",
                        "bizdatasource as srckey",
                        "'cap' as type",
                        "capCashFlowEntry.seq as no",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as amount")
                        + columnSet.stream().map(column -> "," + column).collect(Collectors.joining()),
                new QFilter[]{filter, capDateFilter}, null);
        DataSet inAllDataSet = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "id as bill",
                        "bizdatasource as srckey",
                        "'in' as type",
                        "incashflowtentry.seq as no",
                        "incashflowtentry.inDate as date",
                        "incashflowtentry.inAmount as amount")
                        + columnSet.stream().map(column -> "," + column).collect(Collectors.joining()),
                new QFilter[]{filter, inDateFilter}, null);
        // Each leaf subject with a mapping becomes a separate slice of flows tagged with its
        // subject id and direction.
        DynamicObjectCollection projectEntry = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        List<DataSet> dataSetList = new ArrayList<>(projectEntry.size());
        for (int i = 0; i < projectEntry.size(); i++) {
            DynamicObject row = projectEntry.get(i);
            if (row.getBoolean("isleaf") && EmptyUtil.isNoEmpty(row.getString("mapping_tag"))) {
                CRCondition condition = SerializationUtils.fromJsonString(row.getString("mapping_tag"), CRCondition.class);
                FilterCondition filterCondition = condition.getFilterCondition();
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_exrate_draft_data");
                // Turns the saved condition into a QFilter for the draft data entity; its string
                // form is then used as a DataSet filter expression.
                FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
                fb.buildFilter(true);
                String filterDsStr = fb.getQFilter().toString();
                // Each subject filters its own copy, so the shared query result is still there for
                // the next subject. The select drops the mapping columns so that all slices have
                // the same columns for the union.
                DataSet capDataSet = capAllDataSet.copy().filter(filterDsStr).select("bill,srckey,type,no,date,amount");
                DataSet inDataSet = inAllDataSet.copy().filter(filterDsStr).select("bill,srckey,type,no,date,amount");
                DataSet proDs = capDataSet.union(inDataSet);
                // The direction is quoted so that it becomes a string literal column.
                String direct = "'" + row.getString("direct") + "'";
                proDs = proDs.addFields(new String[]{row.getString("subject.id"), direct},
                        new String[]{"subjectId", "inOrOut"});
                dataSetList.add(proDs);
            }
        }

        // Joins all subject slices; a flow matching several subjects appears in each of them.
        Optional<DataSet> dataSetOp = dataSetList.stream().reduce((r1, r2) -> r1.union(r2));
        if (!dataSetOp.isPresent()) {
            // No leaf subject with a mapping gives the one-column empty set.
            return DataSetHelper.createEmptyDataSet(new String[]{"empty"}, new DataType[]{DataType.StringType});
        }
        DataSet dataSet = dataSetOp.get();
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "number",
                new QFilter("id", "=", currencyId).toArray());
        // The inOrOut column is already present, so this variant only adds the rate, bucket and
        // amount columns.
        dataSet = addFields_new(dataSet, simulationNo, currencyId, currency.getString("number"));
        // 过滤掉不在期限范围的数据
        dataSet = dataSet.filter("sectionIndex != -1");
        // gapDirect must be "in" or "out", the direction values stored on the subjects.
        if (EmptyUtil.isNoEmpty(gapDirect)) {
            // 按流入流出进一步过滤
            dataSet = dataSet.filter("inOrOut" + " = " + "'" + gapDirect + "'");
        }
        return dataSet;
    }

    /**
     * Single-scenario per-entry mapping for the _new path. It matches the other single-scenario
     * addFields but reads inOrOut from the row instead of deriving it, and assigns a bucket to
     * every row.
     */
    public DataSet addFields_new(DataSet dataSet, int simulationNo, Long currencyId, String currencyNumber) {
        dataSet = dataSet.addFields(new String[]{
                        "0.0",
                        "-1",
                        "0.0",
                        "0.0",
                        "0.0",
                        "0.0",
                        baseCurrency.getPkValue() + "+''",
                        currencyId + "+''"},
                new String[]{"exRate",
                        "sectionIndex",
                        "simulateExRate",
                        "reportAmount",
                        "pl",
                        "gap",
                        "reportCurrency",
                        "billCurrency"});
        BigDecimal currentExRate = this.exRate;
        RowMeta rowMetas = dataSet.getRowMeta();
        dataSet = dataSet.map(new MapFunction() {
            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>();
                int sectionIndex = -1;
                // 流入流出由科目映射得出
                String inOrOut = row.getString("inOrOut");
                Date date = row.getDate("date");
                // The rate is derived from the currency number passed in, because these rows carry
                // no currency column.
                BigDecimal exRate = currentExRate != null ? currentExRate : getExRate(currencyNumber, baseCurrency.getString("number"), forexQuote);
                // Uses the simulationNo-th scenario rate, falling back to the current rate, which
                // makes pl zero.
                BigDecimal simulateExRate = exScenarioSimulationService.getSimulateExRateByIndex(currencyId, date, exRate, simulationNo);
                if (EmptyUtil.isEmpty(simulateExRate)) {
                    simulateExRate = exRate;
                }
                // 取期限
                sectionIndex = sectionCfgModel.get(date).getIndex();
                BigDecimal amount = row.getBigDecimal("amount");
                for (String fieldName : rowMetas.getFieldNames()) {
                    if (fieldName.equals("sectionIndex")) {
                        rowInfo.add(sectionIndex);
                    } else if (fieldName.equals("simulateExRate")) {
                        rowInfo.add(simulateExRate);
                    } else if (fieldName.equals("exRate")) {
                        rowInfo.add(exRate);
                    } else if (fieldName.equals("gap")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate());
                        } else {
                            rowInfo.add(amount);
                        }
                    } else if (fieldName.equals("reportAmount")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate().multiply(exRate).setScale(10, RoundingMode.HALF_UP));
                        } else {
                            rowInfo.add(amount.multiply(exRate).setScale(10, RoundingMode.HALF_UP));
                        }
                    } else if (fieldName.equals("pl")) {
                        if ("out".equals(inOrOut)) {
                            rowInfo.add(amount.negate().multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                        } else {
                            rowInfo.add(amount.multiply(simulateExRate.subtract(exRate)).setScale(10, RoundingMode.HALF_UP));
                        }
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
     * Queries capital and interest flows with the columns the subjects' mapping filters need,
     * slices them per leaf subject with a mapping, and tags each slice with its subject id and
     * direction. It returns the union of all slices, or null when no subject has a mapping.
     */
    private DataSet getAnalysisObjDataSet(QFilter filter, QFilter capDateFilter, QFilter inDateFilter) {
        Set<String> columnSet = ExRateGapAnalysisHelper.getSelPropsFromFilter(subjectSystem);
        // Capital rows carry inAmount 0 and interest rows capAmount 0, as in the older queries.
        // The mapping columns are appended after the trailing comma.
        DataSet proCashAllDs = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.capital",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "capCashFlowEntry.capDate as date",
                        "capCashFlowEntry.capAmount as capAmount",
                        "0 as inAmount")
                        + columnSet.stream().map(column -> "," + column).collect(Collectors.joining()),
                new QFilter[]{filter, capDateFilter}, null);
        DataSet proIntAllDs = QueryServiceHelper.queryDataSet("ExRateSensitivityAnalysisModel.interest",
                "mrm_exrate_draft_data",
                String.join(",",
                        "currency.id as currencyId",
                        "currency.number as currencyNumber",
                        "org.id as orgId",
                        "inCashFlowtEntry.inDate as date",
                        "0 as capAmount",
                        "inCashFlowtEntry.inAmount as inAmount")
                        + columnSet.stream().map(column -> "," + column).collect(Collectors.joining()),
                new QFilter[]{filter, inDateFilter}, null);
        DynamicObjectCollection projectEntry = subjectSystem.getDynamicObjectCollection("subjecttreeentry");
        List<DataSet> dataSetList = new ArrayList<>(projectEntry.size());
        for (int i = 0; i < projectEntry.size(); i++) {
            DynamicObject row = projectEntry.get(i);
            if (row.getBoolean("isleaf") && EmptyUtil.isNoEmpty(row.getString("mapping_tag"))) {
                CRCondition condition = SerializationUtils.fromJsonString(row.getString("mapping_tag"), CRCondition.class);
                FilterCondition filterCondition = condition.getFilterCondition();
                MainEntityType dataType = EntityMetadataCache.getDataEntityType("mrm_exrate_draft_data");
                FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
                fb.buildFilter(true);
                String filterDsStr = fb.getQFilter().toString();
                // Each subject filters its own copy of both query results. The select reduces them
                // to the common columns so the slices can be unioned.
                DataSet proCashDs = proCashAllDs.copy().filter(filterDsStr).select("currencyId,currencyNumber,orgId,date,capAmount,inAmount");
                DataSet proIntDs = proIntAllDs.copy().filter(filterDsStr).select("currencyId,currencyNumber,orgId,date,capAmount,inAmount");
                DataSet proDs = proCashDs.union(proIntDs);
                String direct = "'" + row.getString("direct") + "'";
                // subjectId is the subject's id as a constant expression, and inOrOut is its
                // direction as a quoted literal.
                proDs = proDs.addFields(new String[]{row.getString("subject.id"), direct},
                        new String[]{"subjectId", "inOrOut"});
                dataSetList.add(proDs);
            }
        }
        // Slices are unioned in subject order. A flow matching several subjects stays once per
        // subject and is summed separately per subjectId by the caller.
        Optional<DataSet> dataSetOp = dataSetList.stream().reduce((r1, r2) -> r1.union(r2));
        if (!dataSetOp.isPresent()) {
            return null;
        }
        return dataSetOp.get();
    }
}
