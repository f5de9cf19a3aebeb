package kd.tmc.mrm.exrate;

import static kd.tmc.mrm.TestData.plain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/** The sensitivity bill's analysis and reports, run as the example host runs them. */
class ExRateSensitivityAnalysisTest {

    /** Analyses the bill as its form does and returns the details, saved under the bill. */
    private static List<DynamicObject> analyse(long billId, BigDecimal changeUsdRateTo) {
        TestData.load("exrate-sens.json");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "mrm_exrate_sensitivity");
        DynamicObject system = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(bill.getDynamicObject("forexquote"),
                bill.getDynamicObject("currentanalysisobj"), system, bill.getDynamicObject("sectioncfg"),
                bill.getDynamicObject("basecurrency"), bill.getDynamicObject("scenariosimulation").getLong("id"));
        if (GapAnalysisHelper.judgeIsNew(system)) {
            model.analysis_new("mrm");
        } else {
            model.analysis("mrm");
        }
        List<DynamicObject> details = model.getGapAnalysisDetails();
        details.forEach(d -> {
            d.set("srcbillid", billId);
            if (changeUsdRateTo != null && d.getLong("cashflowcurrency") == 2L) {
                d.set("exrate", changeUsdRateTo);
            }
        });
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        return details;
    }

    /** currency, direction, then gap, balance1..N and pl1..N, as plain strings. */
    private static List<String> rows(List<DynamicObject> details, int n) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject d : details) {
            StringBuilder s = new StringBuilder(d.getLong("cashflowcurrency") + " " + d.getString("inorout") + " " + plain(d.getBigDecimal("gapamount")));
            for (String f : new String[]{"balance", "pl"}) {
                for (int i = 1; i <= n; i++) {
                    s.append(' ').append(plain(d.getBigDecimal(f + i)));
                }
            }
            rows.add(s.toString());
        }
        rows.sort(null);
        return rows;
    }

    private static List<String> cashFlows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row r : dataSet) {
            rows.add(r.get("bill") + " " + r.get("type") + " " + plain(r.getBigDecimal("exRate")) + " "
                    + plain(r.getBigDecimal("simulateExRate")) + " " + plain(r.getBigDecimal("pl")));
        }
        return rows;
    }

    @Test
    void customPercentSimulationGivesDetailsAndOneReportRowPerCashFlow() {
        // USD at 7.1: 1000 in (section 1: +10%/-10%/+1%), 100 in and 400 out (section 2: +20%/-20%/+2%);
        // EUR at 1/0.125 = 8: 200 in (+5%/-5%/0%). The CNY flow is in the base currency.
        // Org 101's USD and org 10's HKD (at 0.9: 20 in, +10%/-10%/0%) have a sum row each.
        assertEquals(List.of(
                "12 in 20 19.8 16.2 18 1.8 -1.8 0",
                "12 sum 20 19.8 16.2 18 1.8 -1.8 0",
                "2 in 10 78.1 63.9 71.71 7.1 -7.1 0.71",
                "2 in 1100 8662 6958 7895.2 852 -852 85.2",
                "2 out -400 -3408 -2272 -2896.8 -568 568 -56.8",
                "2 sum 10 78.1 63.9 71.71 7.1 -7.1 0.71",
                "2 sum 700 5254 4686 4998.4 284 -284 28.4",
                "3 in 200 1680 1520 1600 80 -80 0",
                "3 sum 200 1680 1520 1600 80 -80 0"), rows(analyse(70L, null), 3));
        DataSet report = new ExRateSensitivityAnalysisModel(70L, 2L).analysis_new(100L, 2L, 1, new HashMap<>());
        assertEquals(List.of("1001 cap 7.1 7.81 710", "1001 in 7.1 8.52 142", "1002 cap 7.1 8.52 -568"), cashFlows(report));
    }

    @Test
    void rankSingleSectionInRateFormOnAnOldSubjectSystem() {
        // 7.3 and 6.9 for every currency inside [draft day, +6m); later flows keep the current rate.
        // The loans leaf holds its mapping wrapped, as an upgraded leaf does; it is read all the same.
        assertEquals(List.of(
                "12 in 20 146 138 128 120",
                "12 sum 20 146 138 128 120",
                "2 in 10 73 69 2 -2",
                "2 in 1100 8010 7610 200 -200",
                "2 out -400 -2840 -2840 0 0",
                "2 sum 10 73 69 2 -2",
                "2 sum 700 5170 4770 200 -200",
                "3 in 200 1460 1380 -140 -220",
                "3 sum 200 1460 1380 -140 -220"), rows(analyse(71L, null), 2));
    }

    @Test
    void reportOfTheBillUsesTheRateSavedOnItsDetails() {
        analyse(70L, new BigDecimal("7"));
        DataSet report = new ExRateSensitivityAnalysisModel(70L, 2L).analysis_new(100L, 2L, 1, new HashMap<>());
        assertEquals(List.of("1001 cap 7 7.7 700", "1001 in 7 8.4 140", "1002 cap 7 8.4 -560"), cashFlows(report));
        // No detail of the base currency: the bill counts as changed.
        assertThrows(KDBizException.class, () -> new ExRateSensitivityAnalysisModel(70L, 1L));
    }
}
