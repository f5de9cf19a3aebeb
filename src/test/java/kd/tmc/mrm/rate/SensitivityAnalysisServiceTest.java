/*
 * Checks SensitivityAnalysisService against the gap details that GapAnalysisModelTest.analyse
 * saves for rate-gap.json, under scenario record 1. The helper sens mirrors the host form. It
 * takes the draft day of the bill's analysis object and loads the saved gap headers. It then
 * creates one empty sensitivity detail per header with the same subject and section, and calls
 * analysis. analysis fills the detail entries and collects currency pairs it could not quote into
 * tipPairs, and Result bundles the returned flag, all filled entries and those pairs.
 */
package kd.tmc.mrm.rate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;

/** Interest-rate sensitivity from the saved gap details of rate-gap.json, with scenario SIM-UP. */
class SensitivityAnalysisServiceTest {

    /**
     * isEmpty holds the flag analysis returns, which the tests read as no row repricing before the
     * evaluation end date.
     */
    record Result(boolean isEmpty, List<DynamicObject> rows, Set<String> tipPairs) {
        /** "bizbillno gapamount beforeamount afteramount changeamt" of every row. */
        Set<String> amounts() {
            // toPlainString keeps each amount's scale, so expected strings must match it exactly,
            // as in 1000000 against 8750.00.
            return rows.stream().map(r -> r.getString("bizbillno") + " " + r.getBigDecimal("gapamount").toPlainString() + " "
                    + r.getBigDecimal("beforeamount").toPlainString() + " " + r.getBigDecimal("afteramount").toPlainString() + " "
                    + r.getBigDecimal("changeamt").toPlainString()).collect(Collectors.toSet());
        }
    }

    /** The sensitivity form, as the example host does it: one sensitivity object per saved gap header, then the service. */
    static Result sens(DynamicObject bill, String evaluateEndDate) {
        // The draft creation time is cut to its day before it reaches both the service and the
        // scenario simulation.
        Date draftTime = TcDateUtils.truncateDate(bill.getDynamicObject("currentanalysisobj").getDynamicObject("draft").getDate("draftcreatetime"));
        DynamicObject[] gapDetails = BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "id,subject,sectionindex,entryentity",
                new QFilter("srcbillid", "=", bill.getPkValue()).toArray());
        // senDetails[i] mirrors gapDetails[i] in subject and section, and analysis receives both
        // arrays in that same order.
        DynamicObject[] senDetails = new DynamicObject[gapDetails.length];
        for (int i = 0; i < gapDetails.length; i++) {
            senDetails[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sensitivity_detail");
            senDetails[i].set("subject", gapDetails[i].getDynamicObject("subject").getPkValue());
            senDetails[i].set("sectionindex", gapDetails[i].get("sectionindex"));
        }
        Set<String> tipPairs = new HashSet<>();
        // The scenario type is read from the same record 1 that the ScenarioSimulationService is
        // built on.
        boolean isEmpty = SensitivityAnalysisService.analysis(tipPairs, draftTime, TestData.day(evaluateEndDate), false, gapDetails, senDetails,
                new ScenarioSimulationService(1L, draftTime), 1L, BusinessDataServiceHelper.loadSingle(1L, "mrm_scenario_sim").getString("scenariotype"),
                bill.getDynamicObject("reportcurrency"), bill.getDynamicObject("forexquote"));
        return new Result(isEmpty, Arrays.stream(senDetails).flatMap(d -> d.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toList()), tipPairs);
    }

    @Test
    void calculatesFloatingRowsRepricingBeforeTheEnd() {
        TestData.load("rate-gap.json");
        GapAnalysisModelTest.analyse(GapAnalysisModelTest.bill(1));
        Result result = sens(GapAnalysisModelTest.bill(1), "2024-06-30");
        assertFalse(result.isEmpty());
        assertEquals(Set.of(
                "LOAN-GRANTED 1000000 8750.00 9375.00 625.00", // 3.5% (rate of 2024-03-20) +25 bp, 90 days of 360
                "LOAN-FLOAT-USD -355000.00 -8875.00 -9762.50 -887.50", // 50,000 USD at 7.1; SOFR 5% +50 bp, 180 days
                "LOAN-FLOAT-USD -1065000.00 0 0 0", // reprices on 2024-07-01, after the end
                "LOAN-FIX -400000 0 0 0", "LOAN-FIX -600000 0 0 0", "P1 -500000 0 0 0", // fixed rate: copied only
                "BAL-CNY 800000 0 0 0", // reprices on the draft day
                "DEP-DEMAND 300000 0 0 0"), result.amounts()); // no gap date
        // The condition text runs from the row's gap date 2024-04-01 to the end date, then gives
        // the 25 bp shift and the reference rate.
        assertEquals("Interest Period: From 2024-04-01 to 2024-06-30; \nInterest Rate Change: 25 basis points (bp); \nReference Rate:LPR 1Y; \n",
                result.rows().stream().filter(r -> "LOAN-GRANTED".equals(r.getString("bizbillno"))).findFirst().get().getString("condition"));
        // No row reprices before this end: the answer is empty.
        assertTrue(sens(GapAnalysisModelTest.bill(1), "2024-01-02").isEmpty());
    }

    @Test
    void stopsOnAStaleGapAndCollectsMissingQuotes() {
        TestData.load("rate-gap.json");
        // Bill 2's gap was computed against an analysis object that has since changed, so the
        // service stops and asks for the gap to be recalculated first.
        assertEquals("所选的“重定价缺口分析”对象里的“存续业务分析对象”已更新，请先重新进行缺口计算，再进行敏感性分析。",
                assertThrows(KDBizException.class, () -> sens(GapAnalysisModelTest.bill(2), "2024-06-30")).getMessage());
        GapAnalysisModelTest.analyse(GapAnalysisModelTest.bill(1));
        DynamicObject bill = GapAnalysisModelTest.bill(1);
        bill.set("forexquote", 2L);
        // Quote 2 sets no quote method for USD/CNY, so the pair is collected in tipPairs instead
        // of stopping the run as the gap analysis does.
        Result result = sens(bill, "2024-06-30");
        assertEquals(Set.of("USD/CNY"), result.tipPairs());
        // The 50,000 USD stays in USD: 5% over 180 of 360 days gives -1250.00, 5.5% gives
        // -1375.00, and the difference is -125.00.
        assertTrue(result.amounts().contains("LOAN-FLOAT-USD -50000.00 -1250.00 -1375.00 -125.00")); // left unconverted
    }
}
