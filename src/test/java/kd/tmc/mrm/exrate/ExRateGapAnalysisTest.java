package kd.tmc.mrm.exrate;

import static kd.tmc.mrm.TestData.plain;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/** The exposure bill's analysis, its one-currency table and the read-back, run as the example host runs them. */
class ExRateGapAnalysisTest {

    private static final String APP = "mrm";
    private static final String GAP = "mrm_exrate_gap_analysis";
    private static final long USD = 2L;
    private static final long JPY = 4L;

    /** section subject currency principal interest gap report-gap, sorted; org 11's USD row and org 1's HKD row are apart. */
    private static final List<String> DETAILS = List.of(
            "0 3 2 0 10 10 71", "0 3 2 40 0 40 284", "0 3 21 20 0 20 18", "0 3 3 0 5 5 40",
            "0 3 4 10000 0 10000 10000", "0 4 2 200 0 200 1420",
            "1 3 2 1000 12 1012 7185.2", "1 6 3 300 0 -300 -2400", "2 3 3 500 0 500 4000", "2 6 2 150 0 -150 -1065");

    /** The USD table: subjects in tree order (in, deposits, time deposits, FX bought, out, FX sold), then the total. */
    private static final List<String> USD_TABLE = List.of("1: 250 1012 0", "2: 50 1012 0", "3: 50 1012 0",
            "4: 200 0 0", "5: 0 0 -150", "6: 0 0 -150", "202310241024: 250 1012 -150");

    private static ExRateGapAnalysisModel model(long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, GAP);
        DynamicObject system = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
        return new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), bill.getDynamicObject("currentanalysisobj"),
                system, bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("reportcurrency"));
    }

    /** Analyses the bill as its form does and saves the details under it. */
    private static ExRateGapAnalysisModel analyse(long billId) {
        ExRateGapAnalysisModel model = model(billId);
        if (GapAnalysisHelper.judgeIsNew(model.getSubjectSystem())) {
            model.analysis_new(APP, GAP);
        } else {
            model.analysis(APP);
        }
        Collection<DynamicObject> details = model.getGapAnalysisDetails().values();
        details.forEach(d -> d.set("srcbill", billId));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        return model;
    }

    /** The details as DETAILS lines, sorted. */
    private static List<String> details(ExRateGapAnalysisModel model) {
        List<String> lines = new ArrayList<>();
        for (DynamicObject d : model.getGapAnalysisDetails().values()) {
            lines.add(d.getInt("sectionindex") + " " + d.getDynamicObject("subject").getLong("id") + " " + d.getLong("cashflowcurrency")
                    + " " + plain(d.getBigDecimal("capcashflow")) + " " + plain(d.getBigDecimal("lncashflow"))
                    + " " + plain(d.getBigDecimal("gapamount")) + " " + plain(d.getBigDecimal("reportgapamount")));
        }
        lines.sort(null);
        return lines;
    }

    /** The one-currency table of a fresh model, the way the form asks for it. */
    private static List<String> table(long billId, long currencyId) {
        ExRateGapAnalysisModel model = model(billId);
        if (GapAnalysisHelper.judgeIsNew(model.getSubjectSystem())) {
            model.analysis_new(APP, currencyId, "mrm_exrate_sensitivity");
        } else {
            model.analysis(APP, currencyId);
        }
        return rows(model.getResultData());
    }

    private static List<String> rows(Map<Long, BigDecimal[]> data) {
        List<String> rows = new ArrayList<>();
        data.forEach((subject, amounts) -> {
            StringBuilder s = new StringBuilder(subject + ":");
            for (BigDecimal a : amounts) {
                s.append(' ').append(plain(a));
            }
            rows.add(s.toString());
        });
        return rows;
    }

    @Test
    void analysesTheBillAndReadsTheSameTableBack() {
        // Bill 1's subject system maps by bill type (old format), bill 2's by conditions (new format).
        for (long billId : new long[]{1L, 2L}) {
            TestData.load("exrate-gap.json");
            ExRateGapAnalysisModel model = analyse(billId);
            assertArrayEquals(new String[]{"0m-3m", "3m-1y", "1y+"}, model.getTitles());
            // USD quoted directly (x 7.1), EUR only as CNY/EUR (/ 0.125), JPY not at all; CNY rows, flows before
            // the draft date and the bill outside the analysis object's condition are left out.
            assertEquals(DETAILS, details(model), "bill " + billId);
            assertEquals(Set.of("JPY/CNY"), model.getTipPairs());
            assertEquals(USD_TABLE, table(billId, USD), "bill " + billId);
            ExRateGapAnalysisModel saved = new ExRateGapAnalysisModel(billId);
            assertTrue(saved.queryResult(Set.of(USD), null, billId, billId == 2L));
            assertEquals(USD_TABLE, rows(saved.getResultData()), "bill " + billId);
        }
    }

    @Test
    void flowsFallIntoSectionsByDateAndUnmatchedForexRowsDrop() {
        for (long billId : new long[]{1L, 2L}) {
            TestData.load("exrate-gap.json");
            // A section starts on its own first day, an undated flow goes to the last section, a flow
            // before the draft date to none; a forex deal without buy/sell direction matches no subject.
            DynamicObject deposit = draftRow(1L, null);
            addFlow(deposit, "2024-03-31", 1);
            addFlow(deposit, "2024-04-01", 2);
            addFlow(deposit, null, 4);
            addFlow(deposit, "2025-01-01", 8);
            addFlow(deposit, "2023-12-31", 16);
            DynamicObject forex = draftRow(2L, null);
            addFlow(forex, "2024-02-01", 100);
            SaveServiceHelper.save(new DynamicObject[]{deposit, forex});
            assertEquals(List.of("1: 10001 2 12", "2: 10001 2 12", "3: 10001 2 12", "4: 0 0 0", "5: 0 0 0", "6: 0 0 0",
                    "202310241024: 10001 2 12"), table(billId, JPY), "bill " + billId);
        }
    }

    private static DynamicObject draftRow(long billType, String direction) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft_data");
        row.set("exratedraft", 1L);
        row.set("billtype", billType);
        row.set("org", 1L);
        row.set("currency", JPY);
        row.set("bizbillstatus", "C");
        row.set("fxcurrencydirect", direction);
        return row;
    }

    private static void addFlow(DynamicObject row, String date, int amount) {
        DynamicObject flow = row.getDynamicObjectCollection("capcashflowentry").addNew();
        flow.set("capdate", date == null ? null : TestData.day(date));
        flow.set("capamount", BigDecimal.valueOf(amount));
    }

    @Test
    void analysisObjectWithoutDraftStops() {
        // Bill 3 with the old (1), then the new (2) subject system.
        for (long systemId : new long[]{1L, 2L}) {
            TestData.load("exrate-gap.json");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(3L, GAP);
            bill.set("subjectsystem", systemId);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            KDBizException e = assertThrows(KDBizException.class, () -> analyse(3L));
            assertEquals("选择的存续分析对象无底稿取数时间。", e.getMessage(), "system " + systemId);
        }
    }
}
