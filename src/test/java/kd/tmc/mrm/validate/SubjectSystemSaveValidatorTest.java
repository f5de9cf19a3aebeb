/*
 * Tests the save validator for risk-analysis subject systems. Each test builds or loads a system,
 * adds subject tree rows with row, and compares the validator's messages with an expected ordered
 * list. The cases cover leaves that need both a mapping and a cash-flow direction, non-leaves that
 * carry either one, an empty tree and an old system. They also cover systems referenced by
 * analysis bills, where the reference message is the only one given.
 */
package kd.tmc.mrm.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.validate.subject.SubjectSystemSaveValidator;

class SubjectSystemSaveValidatorTest {

    /**
     * A mapping tag whose filter row keeps bill type tm_forex; the tests only vary whether a row
     * carries it.
     */
    private static final String MAPPING = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billtype\","
            + "\"compareType\":\"in\",\"baseDataIds\":[{\"value\":\"tm_forex\"}]}]}}";
    private static final String NON_LEAF = "仅最子级节点可设置到期现金流方向和映射，请修改。";

    @Test
    void newSystemWithFaultsIsRejectedUntilFixed() {
        TestData.load("validators.json");
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("mrm_subject_system");
        DynamicObject root = row(system, "FX", false, MAPPING, null);
        row(system, "FX01", true, MAPPING, "in");
        DynamicObject leaf = row(system, "FX02", true, MAPPING, null);
        // FX02 is a leaf with no direction and the root is a non-leaf with a mapping; the leaf's
        // message comes first.
        assertEquals(List.of("“FX02”的到期现金流方向未维护，请维护。", NON_LEAF), validate(system));
        // Removing the root's mapping and giving FX02 a direction leaves no fault.
        root.set("mapping_tag", null);
        leaf.set("direct", "out");
        assertEquals(List.of(), validate(system));
    }

    @Test
    void referencedSystemGivesOnlyTheReferenceMessageNamingEveryBill() {
        TestData.load("validators.json");
        DynamicObject system = BusinessDataServiceHelper.loadSingle(10L, "mrm_subject_system");
        // System 10 comes from the loaded data; the added leaf lacks both values, yet only the
        // reference message is given.
        row(system, "FX02", true, null, null);
        assertEquals(List.of("该风险分析科目体系已被“汇率敏感性分析”引用，不允许修改。"), validate(system));
        DynamicObject gap = BusinessDataServiceHelper.newDynamicObject("mrm_gap_analysis");
        gap.set("subjectsystem", 10L);
        // Saving a gap analysis that points at system 10 adds a second referencing bill, so the
        // single message names both.
        SaveServiceHelper.save(new DynamicObject[]{gap});
        List<String> messages = validate(system);
        assertEquals(1, messages.size());
        // The pattern accepts the two bill names in either order, so the test holds whichever
        // order the validator lists them in.
        assertTrue(messages.get(0).matches("该风险分析科目体系已被(“汇率敏感性分析”、“利率重定价缺口分析”|“利率重定价缺口分析”、“汇率敏感性分析”)引用，不允许修改。"),
                messages.get(0));
    }

    @Test
    void leafNeedsBothValuesAndNonLeavesAreFlaggedOnce() {
        TestData.load("validators.json");
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("mrm_subject_system");
        // Non-leaves A and B carry a direction and a mapping respectively, yet NON_LEAF appears
        // once; leaf B01 gets its mapping message before its direction message.
        row(system, "A", false, null, "in");
        row(system, "B", false, MAPPING, null);
        row(system, "B01", true, null, null);
        assertEquals(List.of("“B01”的映射未维护，请维护。", "“B01”的到期现金流方向未维护，请维护。", NON_LEAF), validate(system));
    }

    @Test
    void emptyTreeAndOldSystemAreRejected() {
        TestData.load("validators.json");
        DynamicObject system = BusinessDataServiceHelper.newDynamicObject("mrm_subject_system");
        assertEquals(List.of("科目体系配置不能为空。"), validate(system));
        // Once isold is set, the old-system message is the only one, even though the row below is
        // a complete leaf.
        system.set("isold", true);
        // An old system maps by bill type numbers in a plain filter condition.
        row(system, "FX01", true, "{\"filterRow\":[{\"baseDataIds\":[{\"value\":\"tm_forex\"}]}]}", "in");
        assertEquals(List.of("风险分析科目体系已经升级改造（可灵活自定义科目映射关系），不支持对旧的风险分析科目体系进行修改。"), validate(system));
    }

    /**
     * Appends one subject tree row; a null mapping or direct leaves that value unmaintained.
     */
    private static DynamicObject row(DynamicObject system, String ordernum, boolean leaf, String mapping, String direct) {
        DynamicObject row = system.getDynamicObjectCollection("subjecttreeentry").addNew();
        row.set("ordernum", ordernum);
        row.set("isleaf", leaf);
        row.set("mapping_tag", mapping);
        row.set("direct", direct);
        return row;
    }

    private static List<String> validate(DynamicObject system) {
        return TestData.validate(new SubjectSystemSaveValidator(), system);
    }
}
