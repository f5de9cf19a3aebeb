package kd.tmc.mrm.rate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;

/** Interest-rate repricing gap analysis of the bills in rate-gap.json (draft day 2024-01-01). */
class GapAnalysisModelTest {

    static final Long TOTAL = GapAnalysisModel.TOTAL_ENTRY_ROW_ID;

    static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mrm_gap_analysis");
    }

    private static DynamicObject subjectSystem(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("subjectsystem").getPkValue(), "mrm_subject_system");
    }

    /** The bill's form, as the example host does it: analyse (the model saves the rows), then save the headers under the bill. */
    static void analyse(DynamicObject bill) {
        DynamicObject subjectSystem = subjectSystem(bill);
        DynamicObject analysisObj = BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("currentanalysisobj").getPkValue(), "mrm_analysisobj");
        GapAnalysisModel model = new GapAnalysisModel(bill, analysisObj, subjectSystem, "mrm");
        if (GapAnalysisHelper.judgeIsNew(subjectSystem)) {
            model.analysis_new();
        } else {
            model.analysis();
        }
        model.getGapAnalysisDetails().values().forEach(d -> d.set("srcbillid", bill.getPkValue()));
        SaveServiceHelper.save(model.getGapAnalysisDetails().values().toArray(new DynamicObject[0]));
    }

    /** The result table read back from the saved details: subject id -> amounts per section. */
    static Map<Long, String> table(DynamicObject bill) {
        GapAnalysisModel saved = new GapAnalysisModel(bill.getPkValue(), "mrm");
        saved.queryResult(bill, "mrm", GapAnalysisHelper.judgeIsNew(subjectSystem(bill)));
        Map<Long, String> table = new LinkedHashMap<>();
        saved.getResultData().forEach((id, amounts) -> table.put(id, Arrays.toString(amounts)));
        return table;
    }

    /** "section bizbillno gapdate nextdate gapamount" of every saved row of the bill. */
    static Set<String> rows(long billId) {
        return QueryServiceHelper.query("mrm_gap_analysis_detail", "sectionindex,entryentity.bizbillno as no,"
                        + "entryentity.gapdate as gapdate,entryentity.nextdate as nextdate,entryentity.gapamount as gapamount",
                new QFilter("srcbillid", "=", billId).toArray()).stream()
                .map(r -> r.getInt("sectionindex") + " " + r.getString("no") + " " + day(r.getDate("gapdate")) + " "
                        + day(r.getDate("nextdate")) + " " + r.getBigDecimal("gapamount").toPlainString())
                .collect(Collectors.toSet());
    }

    private static String day(Date date) {
        return date == null ? "-" : TcDateUtils.formatString(date, "yyyy-MM-dd");
    }

    @Test
    void placesConvertsSignsAndSumsUpTheTree() {
        TestData.load("rate-gap.json");
        DynamicObject bill = bill(1);
        analyse(bill);
        assertEquals(Set.of(
                // fixed rate: its rate adjustment does not move it; the flow before the draft day is dropped
                "0 LOAN-FIX 2024-03-15 - -400000.00", "2 LOAN-FIX 2024-09-15 - -600000.00",
                // 50,000 and 150,000 USD at 7.1; the flow after the first adjustment moves to it
                "0 LOAN-FLOAT-USD 2024-01-02 2024-07-01 -355000.00", "2 LOAN-FLOAT-USD 2024-07-01 2024-07-01 -1065000.00",
                "3 DEP-DEMAND - - 300000.00", // no end date: one undated flow of the amount, last section
                "0 BAL-CNY 2024-01-01 - 800000.00",
                "1 LOAN-GRANTED 2024-04-01 2024-04-01 1000000.00",
                "2 P1 2024-10-31 - -500000.00"), rows(1)); // the forecast record
        Map<Long, String> table = table(bill);
        assertEquals("[800000.00, 1000000.00, 0, 300000.00]", table.get(1L));
        assertEquals("[-755000.00, 0, -2165000.00, 0]", table.get(5L)); // two levels up
        assertEquals("[45000.00, 1000000.00, -2165000.00, 300000.00]", table.get(TOTAL));
        // The table keeps the chosen currency and subjects.
        bill.getDynamicObjectCollection("currency").addNew().set("fbasedataid", 2L);
        bill.getDynamicObjectCollection("subjects").addNew().set("fbasedataid", 7L);
        table = table(bill);
        assertEquals(List.of(7L, 6L, 5L, TOTAL), new ArrayList<>(table.keySet()));
        assertEquals("[-355000.00, 0, -1065000.00, 0]", table.get(5L));
        assertEquals("[-355000.00, 0, -1065000.00, 0]", table.get(TOTAL));
        // Twelve sections: section 1 of subject 12 and section 11 of subject 2 are two headers.
        DynamicObject months = bill(6);
        analyse(months);
        table = table(months);
        assertEquals("[0, 100.00, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", table.get(12L));
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 500.00]", table.get(2L));
    }

    @Test
    void newMappingSelectsByEachLeafsCondition() {
        TestData.load("rate-gap.json");
        DynamicObject bill = bill(4);
        analyse(bill);
        Map<Long, String> table = table(bill);
        assertEquals("[-355000.00, 0, -1065000.00, 0]", table.get(8L)); // bank loans with a floating rate
        assertEquals("[-400000.00, 0, -1100000.00, 0]", table.get(9L)); // fixed rate, and the forecast record by its bill type
        assertEquals("[45000.00, 1000000.00, -2165000.00, 300000.00]", table.get(TOTAL));
    }

    @Test
    void counterpartyChoiceNarrowsTheRecords() {
        TestData.load("rate-gap.json");
        analyse(bill(3));
        assertEquals(Set.of("0 LOAN-FIX 2024-03-15 - -400000.00", "2 LOAN-FIX 2024-09-15 - -600000.00",
                "3 DEP-DEMAND - - 300000.00"), rows(3));
    }

    @Test
    void stopsWithItsMessage() {
        TestData.load("rate-gap.json");
        assertEquals("选择的分析对象无数据，重定价缺口计算为空，请重新选择分析对象。",
                assertThrows(KDBizException.class, () -> analyse(bill(5))).getMessage());
        DynamicObject bill = bill(3);
        bill.set("counterpartytype", "fbd_other");
        bill.set("counterpartyother", "Nobody");
        assertEquals("根据选择的“分析对象、交易对手”未查询到有效数据，请重新选择。",
                assertThrows(KDBizException.class, () -> analyse(bill)).getMessage());
        DynamicObject noQuote = bill(1);
        noQuote.set("forexquote", 2L);
        assertEquals("货币对“USD/CNY”在外汇报价“FX-EMPTY”中未设置报价方式，请先设置。",
                assertThrows(KDBizException.class, () -> analyse(noQuote)).getMessage());
        // A configuration without sections places no cash flow.
        DynamicObject noSections = BusinessDataServiceHelper.newDynamicObject("mrm_section_cfg");
        SaveServiceHelper.save(new DynamicObject[]{noSections});
        DynamicObject unsectioned = bill(1);
        unsectioned.set("sectioncfg", noSections.getPkValue());
        analyse(unsectioned);
        // no row saved besides the one of the data file
        assertEquals(1, QueryServiceHelper.query("mrm_gap_analysis_detail_e", "id", new QFilter("id", ">", 0L).toArray()).size());
    }
}
