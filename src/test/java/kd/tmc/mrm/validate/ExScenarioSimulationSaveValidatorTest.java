/*
 * Tests the save validator for exchange-rate scenario simulation records. Each test builds a
 * header in memory with sim, adds section entries with section and rate rows with rate, and
 * compares the validator's messages with an expected ordered list. Many tests then fix the faults
 * on the same object and validate again. The cases cover the define and rank methods, single and
 * multi section types, and the rate and percent forms. The expected messages ask rate values to be
 * above zero and percent values to lie between -100 and 100 inclusive.
 */
package kd.tmc.mrm.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.validate.scenariosimulation.ExScenarioSimulationSaveValidator;

class ExScenarioSimulationSaveValidatorTest {

    private static final Long USD = 2L;

    @Test
    void customMultiSectionWithFaultsIsRejectedUntilFixed() {
        TestData.load("validators.json");
        // Percent form with two columns: 120 lies outside -100..100, so row 1 of "0-3m" is
        // reported. The "3m-1y" section, which has no rows yet, gets the empty-section message.
        DynamicObject sim = sim("define", "multi", "percent", 2);
        DynamicObject row = rate(section(sim, "0-3m", 0, "m"), USD, -5, 120);
        DynamicObjectCollection second = section(sim, "3m-1y", 3, "m");
        assertEquals(List.of("“0-3m”区间段的模拟汇率分录第“1”行的模拟汇率应大于或等于-100且小于或等于100。",
                "“3m-1y”区间段的模拟汇率分录不能为空。"), validate(sim));
        // Setting column 2 to 20 and giving the second section rows clears both faults; the -100
        // in the last row passes because the bound is inclusive.
        row.set("subsimulateexrate2", BigDecimal.valueOf(20));
        rate(second, USD, -8, 30);
        rate(second, 3L, 4, -100);
        assertEquals(List.of(), validate(sim));
    }

    @Test
    void headerChecksAndReference() {
        TestData.load("validators.json");
        DynamicObject sim = sim("rank", "single", "rate", 1);
        // Clearing currency, rankcount and sectionvalue gives three header messages in this order;
        // the single 1.1 row adds none.
        sim.set("currency", null);
        sim.set("rankcount", null);
        sim.set("sectionvalue", null);
        rate(sim.getDynamicObjectCollection("simulateentry"), USD, 1.1);
        assertEquals(List.of("”集团总部”分析主体无法找到对应的本位币，请先维护本位币。", "净敞口排名靠前币种数不能为空。",
                "“汇率波动区间（ymd）”不能为空。"), validate(sim));
        // Record 30 is read from the data loaded above and yields only the reference message.
        assertEquals(List.of("已被敏感性分析单据引用，不能修改。"),
                validate(BusinessDataServiceHelper.loadSingle(30L, "mrm_ex_scenario_sim")));
    }

    @Test
    void sectionRowsAreCountedAndChecked() {
        TestData.load("validators.json");
        DynamicObject sim = sim("define", "multi", "rate", 1);
        // With no section entries only the missing-section message appears; one section replaces
        // it with the at-least-two message.
        assertEquals(List.of("缺口区间段没有设置。"), validate(sim));
        rate(section(sim, "0-3m", 0, null), USD, 1.1);
        assertEquals(List.of("至少设置2个缺口区间段。"), validate(sim));
        rate(section(sim, "3m-6m", 0, "m"), USD, 1.1);
        rate(section(sim, "6m-1y", 6, "m"), USD, 1.1);
        // Both row 1 and row 2 start at 0, but only row 2 is reported; row 1's null unit gives the
        // time-length message.
        assertEquals(List.of("第2行的区间段左侧点没有设置。", "区间段时间长度没有设置。"), validate(sim));
        // Adding 48 more gives 51 sections, and the over-50 message then stands alone, though rows
        // 1 and 2 are unchanged.
        for (int i = 0; i < 48; i++) {
            rate(section(sim, "s" + i, 0, "m"), USD, 1.1);
        }
        assertEquals(List.of("缺口区间段个数不能超过50。"), validate(sim));
    }

    @Test
    void customSingleSectionChecksEveryRow() {
        TestData.load("validators.json");
        DynamicObject sim = sim("define", "single", "rate", 1);
        assertEquals(List.of("模拟汇率分录不能为空。"), validate(sim));
        DynamicObjectCollection rows = sim.getDynamicObjectCollection("simulateentry");
        rate(rows, null, 1.1);
        rate(rows, USD, 0, -1);
        assertEquals(List.of("模拟汇率分录第1行币种未填。", "模拟汇率分录第2行的模拟汇率要大于0。"), validate(sim));
        // In percent form row 2's 0 and -1 are in range, so only row 3's -101 joins the
        // still-missing currency of row 1.
        sim.set("simulateform", "percent");
        rate(rows, USD, -101);
        assertEquals(List.of("模拟汇率分录第1行币种未填。", "模拟汇率分录第3行的模拟汇率要大于或等于-100且小于或等于100。"), validate(sim));
    }

    @Test
    void rankSingleSectionAllowsOneRow() {
        TestData.load("validators.json");
        DynamicObject sim = sim("rank", "single", "percent", 2);
        DynamicObjectCollection rows = sim.getDynamicObjectCollection("simulateentry");
        // Under the rank method row 1's missing currency is not reported; 100 sits on the
        // inclusive bound and only -100.5 fails.
        rate(rows, null, 100, -100.5);
        assertEquals(List.of("模拟汇率分录第1行的模拟汇率要大于或等于-100且小于或等于100。"), validate(sim));
        sim.set("simulateform", "rate");
        rows.get(0).set("simulateexrate2", BigDecimal.valueOf(0.9));
        assertEquals(List.of(), validate(sim));
        // A second row gives only the one-row limit message, even though its rate of 0 is not
        // above zero.
        rate(rows, USD, 0);
        assertEquals(List.of("模拟汇率分录最多只能有一行。"), validate(sim));
    }

    @Test
    void rankMultiSectionAllowsOneRowPerSection() {
        TestData.load("validators.json");
        DynamicObject sim = sim("rank", "multi", "rate", 2);
        DynamicObjectCollection first = section(sim, "0-3m", 0, "m");
        // Two rows in "0-3m" break the one-row limit. The 0 in column 2 of the "3m-1y" row is
        // reported by its row number within that section, and its null currency is not. "1y-3y"
        // has no rows.
        rate(first, USD, 1.1, 1.2);
        rate(first, USD, 1.1, 1.2);
        rate(section(sim, "3m-1y", 3, "m"), null, 1.1, 0);
        section(sim, "1y-3y", 12, "m");
        assertEquals(List.of("“0-3m”区间段的模拟汇率分录最多只能有一行。", "“3m-1y”区间段的模拟汇率分录第“1”行的模拟汇率要大于0。",
                "“1y-3y”区间段的模拟汇率分录不能为空。"), validate(sim));
        // In percent form the 0 is within range, so "3m-1y" drops out, and -120 in the remaining
        // "0-3m" row is reported instead.
        sim.set("simulateform", "percent");
        first.remove(1);
        first.get(0).set("subsimulateexrate1", BigDecimal.valueOf(-120));
        assertEquals(List.of("“0-3m”区间段的模拟汇率分录第“1”行的模拟汇率应大于或等于-100且小于或等于100。",
                "“1y-3y”区间段的模拟汇率分录不能为空。"), validate(sim));
    }

    @Test
    void customMultiSectionChecksEverySubRow() {
        TestData.load("validators.json");
        DynamicObject sim = sim("define", "multi", "rate", 1);
        rate(section(sim, "0-3m", 0, "m"), USD, 1.1);
        DynamicObjectCollection second = section(sim, "3m-1y", 3, "m");
        // Under the define method every sub-row is checked, and the missing currency and the -0.5
        // rate are each numbered within "3m-1y".
        rate(second, null, 1.1);
        rate(second, USD, -0.5);
        assertEquals(List.of("“3m-1y”区间段的模拟汇率分录第“1”行币种未填。", "“3m-1y”区间段的模拟汇率分录第“2”行的模拟汇率要大于0。"),
                validate(sim));
    }

    /** A record of the org with its base currency, one simulated column per unit of num. */
    private static DynamicObject sim(String method, String sectionType, String form, int num) {
        DynamicObject sim = BusinessDataServiceHelper.newDynamicObject("mrm_ex_scenario_sim");
        sim.set("org", 1L);
        sim.set("currency", 1L);
        sim.set("scenariomethod", method);
        // Rank records start with a rank count of 3 and define records with 0.
        sim.set("rankcount", "rank".equals(method) ? 3 : 0);
        sim.set("sectiontype", sectionType);
        sim.set("sectionvalue", "1y");
        sim.set("simulateform", form);
        sim.set("simulatenum", num);
        return sim;
    }

    /**
     * Adds a section entry and returns its sub-entry collection, so rate rows go under that
     * section; a null unit leaves the time length unset.
     */
    private static DynamicObjectCollection section(DynamicObject sim, String desc, int left, String unit) {
        DynamicObject section = sim.getDynamicObjectCollection("sectionentry").addNew();
        section.set("sectiondesc", desc);
        section.set("left", left);
        section.set("unit", unit);
        return section.getDynamicObjectCollection("simulatesubentry");
    }

    /** A rate row of the header entry or of a section's sub-entry. */
    private static DynamicObject rate(DynamicObjectCollection rows, Long currency, double... rates) {
        DynamicObject row = rows.addNew();
        // The field prefix follows the row's entity name. For example, rate(section(...), USD, -5,
        // 120) sets subsimulatecurrency and subsimulateexrate1 = -5, subsimulateexrate2 = 120,
        // while a header row gets simulatecurrency and simulateexrate1.
        String prefix = "simulatesubentry".equals(row.getDynamicObjectType().getName()) ? "subsimulate" : "simulate";
        row.set(prefix + "currency", currency);
        for (int i = 0; i < rates.length; i++) {
            // BigDecimal.valueOf goes through Double.toString, so 1.1 is stored as 1.1 and not as
            // its binary expansion.
            row.set(prefix + "exrate" + (i + 1), BigDecimal.valueOf(rates[i]));
        }
        return row;
    }

    private static List<String> validate(DynamicObject sim) {
        return TestData.validate(new ExScenarioSimulationSaveValidator(), sim);
    }
}
