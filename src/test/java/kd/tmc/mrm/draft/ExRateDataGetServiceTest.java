/*
 * Checks the exchange-rate draft collection service end to end on an in-memory fixture: each test
 * loads the fixture, runs the service through collect() as an automatic get or a manual update,
 * then queries the draft header, its data rows, the task log table and the analysis objects. The
 * assertions rely on load replacing earlier data, since blocks that reload expect a log list
 * holding only their own entries. Log positions are read by index, so each test's expectations
 * depend on how many logs earlier runs in the same test wrote.
 */
package kd.tmc.mrm.draft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.exrate.ExRateDataGetService;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;

/** Draft collection on exrate-collect.json: data sources 401 (DS-FX, tm_forex) and 402 (DS-LOAN), previous draft 601. */
class ExRateDataGetServiceTest {

    @Test
    void normalRunCreatesTodaysDraftCopiesTheSourcesAndPointsAnalysisObjectAtIt() {
        TestData.load("exrate-collect.json");
        collect(null, null);
        DynamicObject draft = todaysDraft();
        long draftId = draft.getLong("id");
        // The new number follows the fixture's earlier draft EXD-000001, the one named in the log
        // below.
        assertEquals("EXD-000002", draft.getString("billno"));
        assertEquals("finish", draft.getString("draftstatus"));
        // Source 401 gave FX-001 and FX-002 and source 402 gave LN-001; the carried-over manual
        // row M-001 is counted under neither source.
        assertEquals(Map.of(401L, 2, 402L, 1), counts(draft));
        // M-001 carried over; I-001 expired; the import row with bill number FX-002 gave way to the extracted one.
        assertEquals(List.of("FX-001 DS-FX", "FX-002 DS-FX", "LN-001 DS-LOAN", "M-001 manual"), rows(draftId));
        assertEquals(List.of("exrate_draft successful 根据底稿配置从接口成功获取“3”条业务数据；从底稿“EXD-000001”成功获取“1”条手工新增或导入的未到期的业务数据。",
                "exrate_analysisobj successful 底稿版本数据更新，系统自动更新1条汇率业务分析对象。"), logs());
        // Only analysis object 801 moves to the new draft, matching the "1" in the log; 802 stays
        // on draft 601.
        assertEquals(draftId, analysisDraft(801));
        assertEquals(601L, analysisDraft(802));
        // Extracted rows copy the same-named fields and entries of their source records.
        DynamicObject fx = row(draftId, "FX-001");
        // billno comes from the source record and differs from bizbillno, which row() matches on.
        assertEquals("HLDG-FX-001", fx.getString("billno"));
        assertEquals(301L, fx.getLong("billtype"));
        assertEquals(150L, fx.getLong("counterparty"));
        assertEquals(1000, fx.getDynamicObjectCollection("capcashflowentry").get(0).getBigDecimal("capamount").intValue());
        assertEquals(302L, row(draftId, "LN-001").getLong("billtype"));
        assertEquals(2, row(draftId, "LN-001").getDynamicObjectCollection("incashflowtentry").size());
        assertEquals(1, row(draftId, "M-001").getDynamicObjectCollection("capcashflowentry").size());
    }

    @Test
    void secondNormalRunTheSameDayIsRefused() {
        TestData.load("exrate-collect.json");
        collect(null, null);
        collect(null, null);
        // The fixture's draft 601 plus today's draft make two; the refused second run creates
        // none.
        assertEquals(2, QueryServiceHelper.query("mrm_exrate_draft", "id", null).size());
        // Index 2 because the first run wrote two logs.
        assertEquals("exrate_draft failed 当前系统日期已存在汇率底稿，不允许重复执行。", logs().get(2));
    }

    @Test
    void updateRunRefreshesOnlyTheChosenSourceAndIsRefusedWhileTheDraftRuns() {
        TestData.load("exrate-collect.json");
        collect(null, null);
        DynamicObject draft = todaysDraft();
        long draftId = draft.getLong("id");
        // Kept to prove later that an update of source 401 leaves the 402 row in place rather than
        // recreating it.
        long loanRowId = row(draftId, "LN-001").getLong("id");
        DynamicObject fx1 = BusinessDataServiceHelper.loadSingle(1001L, "tm_forex");
        fx1.set("amount", 1200);
        SaveServiceHelper.save(new DynamicObject[]{fx1});
        // Deleting record 1002 is what makes FX-002 vanish from the draft after the update.
        DeleteServiceHelper.delete("tm_forex", new QFilter("id", "=", 1002L).toArray());

        collect(draftId, List.of(401L));
        assertEquals(List.of("FX-001 DS-FX", "LN-001 DS-LOAN", "M-001 manual"), rows(draftId));
        assertEquals(1200, row(draftId, "FX-001").getBigDecimal("amount").intValue());
        assertEquals(loanRowId, row(draftId, "LN-001").getLong("id"));
        assertEquals(Map.of(401L, 1, 402L, 1), counts(todaysDraft()));
        assertEquals("exrate_draft successful 本次成功更新底稿共“1”条存续汇率业务明细。", logs().get(2));

        draft = todaysDraft();
        // Marking the draft running imitates a collection still in progress.
        draft.set("draftstatus", "running");
        SaveServiceHelper.save(new DynamicObject[]{draft});
        collect(draftId, List.of(401L, 402L));
        // The successful update wrote the logs at indexes 2 and 3, so the refusal is the fifth and
        // last.
        assertEquals("exrate_draft failed 取数失败，存在正在执行的底稿取数任务，请结束后再试。", logs().get(4));
        assertEquals(5, logs().size());
    }

    @Test
    void configurationFaultsEndTheLogFailed() {
        TestData.load("exrate-collect.json");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(501L, "mrm_exrate_draft_cfg");
        // Turning off config 501 leaves no enabled configuration.
        cfg.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        collect(null, null);
        assertEquals(List.of("exrate_draft failed 未查询到启用的“汇率底稿配置”，请检查。"), logs());
        assertNull(todaysDraft());

        TestData.load("exrate-collect.json");
        // A second enabled config makes the configuration ambiguous.
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft_cfg");
        second.set("enable", true);
        SaveServiceHelper.save(new DynamicObject[]{second});
        collect(null, null);
        assertEquals(List.of("exrate_draft failed 存在多条启用的“汇率底稿配置”，请检查。"), logs());

        TestData.load("exrate-collect.json");
        // Source 999 is not in the configuration, so the update finds no data source to run.
        collect(601L, List.of(999L));
        assertEquals(List.of("exrate_draft failed 没有配置数据源。"), logs());
        // The failed update leaves draft 601 in status finish rather than stuck running.
        assertEquals("finish", BusinessDataServiceHelper.loadSingle(601L, "mrm_exrate_draft").getString("draftstatus"));
    }

    @Test
    void runWithoutTheMutexOnlyWritesAFailureLog() {
        TestData.load("exrate-collect.json");
        // Holding the mutex under the key the service uses makes both runs below fail to get it.
        assertTrue(MutexServiceHelper.request("exrate_drafttask_lockid", "mrm_exrate_draft", "GetExRateDraftData"));
        collect(null, null);
        collect(601L, null);
        String msg = " failed 获取不到网络互斥，可能存在正在执行的任务，请检查。";
        assertEquals(List.of("exrate_draft" + msg, "exrate_draft" + msg), logs());
        // The second log, from the update of 601, records that draft id.
        assertEquals(601L, QueryServiceHelper.query("mrm_rate_draft_log", "draftid", null).get(1).getLong("draftid"));
        assertNull(todaysDraft());
    }

    @Test
    void failingSourceEndsTheLogFailedAndLeavesAnalysisObjectsAlone() {
        TestData.load("exrate-collect.json");
        DynamicObject loanEntity = BusinessDataServiceHelper.loadSingle(202L, "bos_entityobject");
        // Renaming entity object 202 breaks the lookup for source 402 only, so source 401 still
        // succeeds.
        loanEntity.set("number", "no_such_entity");
        SaveServiceHelper.save(new DynamicObject[]{loanEntity});
        collect(null, null);
        DynamicObject draft = todaysDraft();
        assertEquals("finish", draft.getString("draftstatus"));
        assertEquals(Map.of(401L, 2), counts(draft));
        List<String> logs = logs();
        assertEquals(1, logs.size());
        // Only the prefix is checked, because the remainder is the text of the caught exception.
        assertTrue(logs.get(0).startsWith("exrate_draft failed 失败原因：Message: "), logs.get(0));
        // One log entry per source, in run order: 401 done, then 402 failed.
        assertEquals(List.of("done", "failed"), QueryServiceHelper.query("mrm_rate_draft_log", "entryentity.e_execstatus", null)
                .stream().map(r -> r.getString("entryentity.e_execstatus")).toList());
        assertEquals(601L, analysisDraft(801));
    }

    /**
     * A null draftId means an automatic get with no draft and no source list; otherwise a manual
     * update of that draft limited to sourceIds.
     */
    private static void collect(Long draftId, List<Long> sourceIds) {
        new ExRateDataGetService().execute(draftId == null
                ? new DataGetParam("task", ExecTypeEnum.AUTO, ExecOpEnum.EXRATEDRAFT_GET, null, null)
                : new DataGetParam("task", ExecTypeEnum.MANUAL, ExecOpEnum.EXRATEDRAFT_UPDATE, draftId, sourceIds));
    }

    /**
     * Matches the draft created on today's date; returns null when there is none, which the
     * failure tests assert.
     */
    private static DynamicObject todaysDraft() {
        return BusinessDataServiceHelper.loadSingle("mrm_exrate_draft", "billno,draftstatus,entryentity.datasource,entryentity.count",
                new QFilter("draftcreatedate", "=", DateUtils.getCurrentDate()).toArray());
    }

    /**
     * A TreeMap of source id to row count; Map.equals compares contents, so entry order does not
     * matter, and a repeated source would keep only its last count.
     */
    private static Map<Long, Integer> counts(DynamicObject draft) {
        Map<Long, Integer> counts = new TreeMap<>();
        draft.getDynamicObjectCollection("entryentity").forEach(e -> counts.put(e.getDynamicObject("datasource").getLong("id"), e.getInt("count")));
        return counts;
    }

    /** "bizbillno bizdatasource" of the draft's rows, sorted. */
    private static List<String> rows(long draftId) {
        // Sorted so that assertions do not depend on storage order.
        return QueryServiceHelper.query("mrm_exrate_draft_data", "bizbillno,bizdatasource", new QFilter("exratedraft", "=", draftId).toArray())
                .stream().map(r -> r.getString("bizbillno") + " " + r.getString("bizdatasource")).sorted().toList();
    }

    /**
     * Expects at most one row per bill number within a draft.
     */
    private static DynamicObject row(long draftId, String bizBillNo) {
        return BusinessDataServiceHelper.loadSingle("mrm_exrate_draft_data", "id,billno,billtype,counterparty,amount,capcashflowentry,incashflowtentry",
                new QFilter("exratedraft", "=", draftId).and("bizbillno", "=", bizBillNo).toArray());
    }

    /** "execobjtype execstatus dolog" of every task log, in order of writing. */
    private static List<String> logs() {
        // Ordered by id so that list positions follow the order in which logs were written.
        return QueryServiceHelper.query("mrm_rate_draft_log", "execobjtype,execstatus,dolog", null, "id").stream()
                .map(r -> r.getString("execobjtype") + " " + r.getString("execstatus") + " " + r.getString("dolog")).toList();
    }

    /**
     * Reads which draft the analysis object currently points at.
     */
    private static long analysisDraft(long analysisObjId) {
        return BusinessDataServiceHelper.loadSingle(analysisObjId, "mrm_exrate_analysisobj").getDynamicObject("draft").getLong("id");
    }
}
