/*
 * Turns repricing-gap detail rows into interest-rate sensitivity rows. For each gap analysis
 * detail it finds the sensitivity object with the same subject and section index and copies every
 * gap entry into a new entry there. Each amount is converted into the report currency, and
 * floating-rate entries that reprice between draftTime and evaluateEndDate get interest computed
 * before and after the scenario's basis-point shift. analysis drives the loop and calls
 * exChangeAmount, sharing a per-call quote cache with it, and currency pairs with no quote are
 * collected in tipPairs for the caller. The scenario service supplies the rate and bp for each gap
 * date.
 */
package kd.tmc.mrm.business.service.sensitivityanalysis;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.common.enums.RateTypeEnum;
import kd.tmc.mrm.common.enums.ScenarioTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 利率敏感度分析（使用缺口明细）
 */
public class SensitivityAnalysisService {

    private SensitivityAnalysisService(){}

    /**
     * Returns true when no entry reached the interest calculation, so the caller can tell the
     * result is empty; the senAnalysisDetails objects are changed in place.
     */
    public static boolean analysis(Set<String> tipPairs, Date draftTime, Date evaluateEndDate, Boolean isContains,
                             DynamicObject[] gapAnalysisDetails, DynamicObject[] senAnalysisDetails, ScenarioSimulationService scenarioSimulationService,
                             Long scenarioSimulationId, String scenarioType, DynamicObject reportCurrency, DynamicObject forexQuote) {
        boolean isEmpty = true;
        // Keyed by pair text such as "USD/CNY" with (sell, buy) prices, so each pair is fetched
        // from market data at most once per call.
        Map<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache = new HashMap<>();
        //缺口计算日期，作为变化后的计算参数值
        String evaluateEndDateStr = TcDateUtils.formatString(evaluateEndDate, "yyyy-MM-dd");
        for(DynamicObject gapAnalysisDetail : gapAnalysisDetails){
            //获取与缺口分析对象科目、区间相同的敏感度分析对象
            DynamicObject sensitivityObj = Arrays.stream(senAnalysisDetails).filter(o ->
                    o.getDynamicObject("subject").getPkValue().equals(gapAnalysisDetail.getDynamicObject("subject").getPkValue()) &&
                    o.get("sectionindex").equals(gapAnalysisDetail.get("sectionindex"))).findFirst().orElse(null);
            // Every gap detail needs a matching sensitivity object; a missing one aborts the whole
            // analysis after earlier objects have already been filled.
            if(sensitivityObj == null){
                throw new KDBizException("sensitivity obj is null");
            }
            sensitivityObj.set("scenariosimulationf7", scenarioSimulationId);
            //获取缺口分析明细
            DynamicObjectCollection entryEntity = gapAnalysisDetail.getDynamicObjectCollection("entryentity");
            for(DynamicObject gapAnalysisDetailRow: entryEntity){
                DynamicObjectCollection sensEntryEntity = sensitivityObj.getDynamicObjectCollection("entryentity");
                // Every gap entry is copied, including those later skipped for calculation, so the
                // sensitivity entries list all cash flows.
                DynamicObject sensDetailRow = sensEntryEntity.addNew();
                sensDetailRow.set("draftdata", gapAnalysisDetailRow.get("draftdata"));
                sensDetailRow.set("entrycurrency", gapAnalysisDetailRow.get("entrycurrency"));
                sensDetailRow.set("capcashflowno", gapAnalysisDetailRow.get("capcashflowno"));
                sensDetailRow.set("date", gapAnalysisDetailRow.get("date"));
                sensDetailRow.set("nextdate", gapAnalysisDetailRow.get("nextdate"));
                sensDetailRow.set("amount", gapAnalysisDetailRow.get("amount"));
                sensDetailRow.set("ruledesc", gapAnalysisDetailRow.get("ruledesc"));
                sensDetailRow.set("org", gapAnalysisDetailRow.get("org"));
                sensDetailRow.set("bizbillno", gapAnalysisDetailRow.getString("bizbillno"));
                sensDetailRow.set("ratetype", gapAnalysisDetailRow.get("ratetype"));
                sensDetailRow.set("referencerate", gapAnalysisDetailRow.get("referencerate"));
                sensDetailRow.set("srcdraftdataid", gapAnalysisDetailRow.get("srcdraftdataid"));
                sensDetailRow.set("bizbilltype", gapAnalysisDetailRow.get("bizbilltype"));
                BigDecimal gapAmount;
                // Only amounts in a currency other than the report currency are converted and
                // rounded to 2 decimals; same-currency amounts keep their own scale.
                if(!reportCurrency.getPkValue().equals(gapAnalysisDetailRow.getDynamicObject("entrycurrency").getPkValue())) {
                    gapAmount = exChangeAmount(tipPairs, forexQuoteCache, gapAnalysisDetailRow.getDynamicObject("entrycurrency").getString("number"),
                            reportCurrency.getString("number"), forexQuote, gapAnalysisDetailRow.getBigDecimal("amount")).setScale(2, RoundingMode.HALF_UP);
                } else {
                    gapAmount = gapAnalysisDetailRow.getBigDecimal("amount");
                }
                // The sign comes from the row's gapamount, not from amount: amount 1000 with
                // gapamount -1000 gives -1000 here, so a negative gap gets a negative interest
                // change.
                if(gapAnalysisDetailRow.getBigDecimal("gapamount").compareTo(BigDecimal.ZERO) < 0){
                    gapAmount = gapAmount.negate();
                }
                sensDetailRow.set("gapamount", gapAmount);
                sensDetailRow.set("datatype", gapAnalysisDetailRow.get("datatype"));
                sensDetailRow.set("viewdraftdata", "view");
                Date gapDate = gapAnalysisDetailRow.getDate("gapdate");
                String rateType = gapAnalysisDetailRow.getString("ratetype");
                // Calculation applies only to floating-rate entries whose gap date is set and
                // earlier than evaluateEndDate, or on it when isContains is set.
                if(!RateTypeEnum.FLOAT.getValue().equals(rateType) || gapDate == null || (isContains && gapDate.compareTo(evaluateEndDate) > 0) ||
                        (!isContains && gapDate.compareTo(evaluateEndDate) >= 0)) {
                    continue;
                }
                //重定价的缺口分析日期与当前所选的缺口计算日期相同-->没有缺口分录, 则不计算利息变化额
                if(gapDate.compareTo(draftTime) == 0){
                    continue;
                }
                //重定价的缺口分析日期早于当前所选的缺口计算日期，需要重新进行缺口计算
                if(gapDate.compareTo(draftTime) < 0){
                    throw new KDBizException(ResManager.loadKDString("所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先" +
                            "重新进行缺口计算，再进行敏感性分析。", "SensitivityAnalysisService_8", "tmc-mrm-business", new Object[0]));
                }
                // Cleared only once an entry passes every skip check and reaches the calculation.
                isEmpty = false;

                //利率水平+基点
                //获得相关参数
                DynamicObject referenceRate = gapAnalysisDetailRow.getDynamicObject("referencerate");
                // The gap date is truncated to the day before the lookup, and a missing reference
                // rate passes a null id; a missing before_rate or bp counts as zero.
                Map<String, Object> rateInfo = scenarioSimulationService.getRate(TcDateUtils.truncateDate(gapDate), referenceRate != null ? referenceRate.getLong("id"): null);
                BigDecimal beforeRate = rateInfo.get("before_rate") != null ? (BigDecimal)rateInfo.get("before_rate") : BigDecimal.ZERO;
                //情景模拟中的基点
                BigDecimal bp = rateInfo.get("bp") != null ? (BigDecimal)rateInfo.get("bp"): BigDecimal.ZERO;
                // Rates here are in percent, so bp is divided by 100: before 3.5 with bp 25 gives
                // afterRate 3.75.
                BigDecimal afterRate = beforeRate.add(bp.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP));
                // 组装计算参数信息
                String calcParam = String.format("Interest Period: From %s to %s", TcDateUtils.formatString(gapDate, "yyyy-MM-dd"),
                        evaluateEndDateStr) + "; \n";
                // For the interest change scenario type the description omits the pre- and
                // post-change rates and shows only bp and the optional curve and reference rate.
                if(!ScenarioTypeEnum.INTEREST_CHANGE.getValue().equals(scenarioType)){
                    calcParam += "Pre-Change Interest Rate:" + beforeRate.stripTrailingZeros().toPlainString()+ "%; \n";
                    calcParam += "Post-Change Interest Rate:" + afterRate.stripTrailingZeros().toPlainString() + "%; \n";
                }
                //利率的基点值
                calcParam += String.format("Interest Rate Change: %s basis points (bp)", bp.stripTrailingZeros().toPlainString()) + "; \n";
                if(rateInfo.get("yield_curve") != null){
                    calcParam += "Yield Curve:" + rateInfo.get("yield_curve") + "; \n";
                }
                if(rateInfo.get("ref_rate") != null){
                    calcParam += "Reference Rate:" + rateInfo.get("ref_rate") + "; \n";
                }

                //缺口日一年天（默认：Actual_360）
                String basisStr = gapAnalysisDetailRow.getString("basis");
                // A non-empty basis that matches no BasisEnum constant name makes valueOf throw
                // IllegalArgumentException.
                BasisEnum basis = EmptyUtil.isNoEmpty(basisStr) ? BasisEnum.valueOf(basisStr) : BasisEnum.Actual_360;
                // yrBasis is the factor for the period from gapDate to evaluateEndDate under the
                // chosen basis, and it multiplies amount times rate below.
                BigDecimal yrBasis = TermHelper.getBaseBasis(gapDate, evaluateEndDate, basis, null);

                //变化前利率(转成小数)
                beforeRate = beforeRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
                //变化后利率(转成小数)
                afterRate = afterRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP);
                sensDetailRow.set("condition", calcParam);

                //计算利息变化额=缺口金额 * 利率 * 转成利率后的yrBasis
                BigDecimal beforeAmount = gapAmount.multiply(beforeRate).multiply(yrBasis);
                BigDecimal afterAmount = gapAmount.multiply(afterRate).multiply(yrBasis);
                beforeAmount = beforeAmount.setScale(2, RoundingMode.HALF_UP);
                afterAmount = afterAmount.setScale(2, RoundingMode.HALF_UP);
                sensDetailRow.set("beforeamount", beforeAmount);
                sensDetailRow.set("afteramount", afterAmount);
                sensDetailRow.set("changeamt", afterAmount.subtract(beforeAmount));
            }
        }
        return isEmpty;
    }

    /**
     * 根据汇率对金额进行报告货币汇率转换
     */
    private static BigDecimal exChangeAmount(Set<String> tipPairs, Map<String, Pair<BigDecimal, BigDecimal>> forexQuoteCache,
                                             String billCurrency, String reportCurrency, DynamicObject forexQuote, BigDecimal amount) {
        // Both directions are looked up in the cache, because a fetched quote is stored under its
        // own fxquote key, which may be the inverse pair.
        String pair = billCurrency + "/" + reportCurrency;
        String inversePair = reportCurrency + "/" + billCurrency;
        String fxQuote;
        BigDecimal sellPrice, buyPrice;

        if(forexQuoteCache.containsKey(pair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(pair);
            fxQuote = pair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else if(forexQuoteCache.containsKey(inversePair)) {
            Pair<BigDecimal, BigDecimal> v = forexQuoteCache.get(inversePair);
            fxQuote = inversePair;
            sellPrice = v.getKey();
            buyPrice = v.getValue();
        } else {
            // Only the bill/report direction is requested; the returned quote's own name decides
            // the direction used below.
            ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(forexQuote.getLong("id"), pair, null, null);
            // With no quote the pair is recorded for the caller and cached as 1/1, so later rows
            // with the same pair also return their amount unchanged without another lookup.
            if(info == null) {
                tipPairs.add(pair);
                forexQuoteCache.put(pair, Pair.of(BigDecimal.ONE, BigDecimal.ONE));
                return amount;
            } else {
                fxQuote = info.getFxquote();
                sellPrice = info.getSellPrice();
                buyPrice = info.getBuyPrice();
                forexQuoteCache.put(fxQuote, Pair.of(sellPrice, buyPrice));
            }
        }

        // A quote written as report/bill is applied by dividing by the sell price; otherwise the
        // amount is multiplied by the buy price. For a bill in USD and a report in CNY, "CNY/USD"
        // with sell 0.14 turns 100 into 714.2857142857, and "USD/CNY" with buy 7.1 turns it into
        // 710.
        if(fxQuote.startsWith(reportCurrency)) {
            // An empty sell price stops the run with a message naming the quote's number and the
            // pair.
            if(EmptyUtil.isEmpty(sellPrice)) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "外汇报价“%1$s”中货币对为“%2$s”的卖出价为空，请检查。" , "SensitivityAnalysisService_10",
                        "tmc-mrm-business", new Object[0]), forexQuote.get("number"), pair));
            }
            return amount.divide(sellPrice, 10, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(buyPrice);
        }
    }
}
