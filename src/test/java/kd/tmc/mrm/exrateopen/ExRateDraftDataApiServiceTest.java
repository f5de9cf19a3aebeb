/*
 * Runs ExRateDraftDataApiService the way an open API host would. Detail rows are parsed from JSON
 * into ExRateDraftDataDetail objects and executed under a fetch date, and the returned batch id is
 * used to read back what the run stored. Assertions go through three lookups: the saved
 * mrm_exrate_draft_data rows of a batch, the mrm_rate_draft_log entries of that batch per
 * execution object type, and the count entries of a draft. The tests cover partial failures logged
 * per data source, reruns that update rows in place, rows carried into new drafts, a refused
 * duplicate draft date, unresolved references and a failure logged after the log exists.
 */
package kd.tmc.mrm.exrateopen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.mrm.TestData;
import kd.tmc.mrm.business.service.exrateopen.ExRateDraftDataApiService;
import kd.tmc.mrm.common.openapi.exrate.ExRateDraftDataDetail;

/** The open API import of exchange-rate draft details, run as the example host runs it. */
class ExRateDraftDataApiServiceTest {

    /**
     * One yyyy-MM-dd format serves both the capdate fields the mapper reads and the fetch dates
     * that run parses, so both kinds of date follow the same day format.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Template of one detail row with five placeholders: an optional data source prefix, the bill
     * number, the currency, the amount of its single cash-flow entry dated 2025-01-15, and extra
     * fields appended before the closing brace, which must start with a comma.
     */
    private static final String ROW = "{%s\"bizbillno\": \"%s\", \"billtypetext\": \"Loan\", \"orgnum\": \"ORG01\","
            + " \"currency\": \"%s\", \"capcashflowentry\": [{\"capdate\": \"2025-01-15\", \"capamount\": %s}]%s}";

    /**
     * Returns what execute returns, which the tests use as the batch id: it is matched against
     * synbatchno on saved rows and taskid on log records.
     */
    private static String run(String date, String detailsJson) throws Exception {
        ExRateDraftDataDetail[] details = MAPPER.readValue(detailsJson, ExRateDraftDataDetail[].class);
        return new ExRateDraftDataApiService(MAPPER.getDateFormat().parse(date)).execute(Arrays.asList(details));
    }

    /** A detail row; a null source leaves the data source out. */
    private static String row(String source, String billNo, String currency, int amount, String more) {
        // For example row("loan", "L001", "USD", 100, "") yields a loan-sourced L001 row of 100
        // USD, while a null source omits the datasource key altogether.
        return String.format(ROW, source == null ? "" : "\"datasource\": \"" + source + "\", ", billNo, currency, amount, more);
    }

    /** The saved detail rows of a batch by business bill number. */
    private static Map<String, DynamicObject> rows(String batchId) {
        // Long.valueOf throws on a non-numeric batch id, and toMap throws on a repeated bill
        // number, so each batch is expected to hold one row per bill.
        return Arrays.stream(BusinessDataServiceHelper.load("mrm_exrate_draft_data", "id", new QFilter("synbatchno", "=", Long.valueOf(batchId)).toArray()))
                .collect(Collectors.toMap(r -> r.getString("bizbillno"), Function.identity()));
    }

    /**
     * Looks up the batch's log for one execution object type, such as exrate_draft or
     * exrate_analysisobj; the last test expects null when no such log was written.
     */
    private static DynamicObject log(String batchId, String execObj) {
        return BusinessDataServiceHelper.loadSingle("mrm_rate_draft_log", "id",
                new QFilter[]{new QFilter("taskid", "=", batchId), new QFilter("execobjtype", "=", execObj)});
    }

    /** The draft log's rows by data source id. */
    private static Map<Long, DynamicObject> logRows(String batchId) {
        // Keyed on e_datasource.id, so the draft log is expected to hold one entry per data
        // source.
        return log(batchId, "exrate_draft").getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getLong("e_datasource.id"), Function.identity()));
    }

    /** The draft's count entries: data source id -> count. */
    private static Map<Long, Integer> counts(Object draftId) {
        return BusinessDataServiceHelper.loadSingle(draftId, "mrm_exrate_draft").getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getLong("datasource.id"), r -> r.getInt("count")));
    }

    @Test
    void importKeepsTheGoodRowAndLogsTheErrorsPerSource() throws Exception {
        TestData.load("exrate-import.json");
        String batchId = run("2024-06-28", TestData.text("exrate-import-details.json"));

        Map<String, DynamicObject> rows = rows(batchId);
        // Only L001 is stored: L002 fails on an unknown currency and D001 on repeated cash-flow
        // dates, as the log messages below record.
        assertEquals("[L001]", rows.keySet().toString());
        DynamicObject l001 = rows.get("L001");
        assertEquals(1001L, l001.getLong("exratedraft.id"));
        assertEquals(0, new BigDecimal("350").compareTo(l001.getBigDecimal("amount")));
        assertEquals(501L, l001.getLong("counterparty.id"));
        assertEquals(401L, l001.getLong("bankaccount.id"));
        assertEquals(Map.of(601L, 1), counts(1001L));

        DynamicObject log = log(batchId, "exrate_draft");
        // The draft-level log reads successful even though source 601 is partial and source 602
        // failed entirely.
        assertEquals("successful", log.getString("execstatus"));
        Map<Long, DynamicObject> logRows = logRows(batchId);
        // Source 601 had one good row and one bad row, hence partialsuccess, while the only row of
        // 602 failed.
        assertEquals("partialsuccess", logRows.get(601L).getString("e_execstatus"));
        assertEquals("bizbillno=L002,currency值在系统内找不到;\n", logRows.get(601L).getString("e_detail_tag"));
        assertEquals("failed", logRows.get(602L).getString("e_execstatus"));
        assertEquals("bizbillno=D001,本金现金流分录行日期不允许重复;\n", logRows.get(602L).getString("e_detail_tag"));
        // The analysis-object log of the same batch reports that two exchange-rate analysis
        // objects were updated automatically.
        assertEquals("底稿版本数据更新，系统自动更新2条汇率业务分析对象。", log(batchId, "exrate_analysisobj").getString("dolog"));
    }

    @Test
    void rerunReplacesRowsOfEverySourceUnderTheirIdsAndCountsOnlyOuterSources() throws Exception {
        TestData.load("exrate-import.json");
        // Rows without a data source are stored and logged under "fromapi".
        String firstBatch = run("2024-06-28", "[" + row("loan", "L001", "USD", 100, "") + "," + row("bond", "B001", "USD", 10, "")
                + "," + row(null, "F001", "USD", 20, "") + "," + row(null, "F002", "XYZ", 1, "") + "]");
        Map<String, DynamicObject> first = rows(firstBatch);
        assertEquals("fromapi", first.get("F001").getString("bizdatasource"));
        // The rejected F002 row without a source is logged under source 604, the same place as the
        // stored F001 row.
        assertEquals("bizbillno=F002,currency值在系统内找不到;\n", logRows(firstBatch).get(604L).getString("e_detail_tag"));
        String batchId = run("2024-06-28", "[" + row("loan", "L001", "USD", 300, "") + "," + row("bond", "B001", "USD", 30, "")
                + "," + row(null, "F001", "USD", 40, "") + "]");

        Map<String, DynamicObject> second = rows(batchId);
        for (String billNo : new String[]{"L001", "B001", "F001"}) {
            // A rerun updates each bill's stored row under its existing id instead of inserting a
            // new one.
            assertEquals(first.get(billNo).getLong("id"), second.get(billNo).getLong("id"));
        }
        assertEquals(0, new BigDecimal("30").compareTo(second.get("B001").getBigDecimal("amount")));
        assertEquals(5, QueryServiceHelper.query("mrm_exrate_draft_data", "id", new QFilter("exratedraft", "=", 1001L).toArray()).size());
        // bond is registered as inner: its row is saved and logged, but the draft does not count it.
        assertEquals(Map.of(601L, 1, 604L, 1), counts(1001L));
        assertEquals("done", logRows(batchId).get(603L).getString("e_execstatus"));
        // A changed row that fails validation leaves its stored row as it was.
        run("2024-06-28", "[" + row("bond", "B001", "XYZ", 50, "") + "]");
        // The row is reloaded by id so the assertion reads what is stored, not the object loaded
        // earlier.
        DynamicObject b001 = BusinessDataServiceHelper.loadSingle(second.get("B001").getLong("id"), "mrm_exrate_draft_data");
        assertEquals(0, new BigDecimal("30").compareTo(b001.getBigDecimal("amount")));
    }

    @Test
    void newDraftsCarryManualRowsForwardAndOnlyTheNewestTakesAutoObjects() throws Exception {
        TestData.load("exrate-import.json");
        String batchId = run("2024-06-30", TestData.text("exrate-import-details-2.json"));
        // The draft log records the id of the draft the run wrote to.
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(log(batchId, "exrate_draft").getLong("draftid"), "mrm_exrate_draft");
        // The fetch date 2024-06-30 gets its own draft, numbered HLDG000002 and finished by the
        // run.
        assertEquals("HLDG000002", draft.getString("billno"));
        assertEquals("finish", draft.getString("draftstatus"));
        // M002 ended on 2024-06-29, before the new fetch date.
        assertEquals("[L001, M001]", rows(batchId).keySet().stream().sorted().collect(Collectors.toList()).toString());
        // Analysis object 1101 moves to the new draft, while 1102 stays on draft 1001.
        assertEquals(draft.getLong("id"), BusinessDataServiceHelper.loadSingle(1101L, "mrm_exrate_analysisobj").getLong("draft.id"));
        assertEquals(1001L, BusinessDataServiceHelper.loadSingle(1102L, "mrm_exrate_analysisobj").getLong("draft.id"));

        // A draft for an earlier date than the newest one: rows ending on its date are carried, and no
        // analysis object is bound to it, so the auto-updating one stays on the newest draft.
        String olderBatch = run("2024-06-29", "[" + row("loan", "L009", "USD", 5, "") + "]");
        assertEquals("[L009, M001, M002]", rows(olderBatch).keySet().stream().sorted().collect(Collectors.toList()).toString());
        assertEquals(draft.getLong("id"), BusinessDataServiceHelper.loadSingle(1101L, "mrm_exrate_analysisobj").getLong("draft.id"));
        // The analysis-object log of the older run reports that no analysis object needed
        // updating.
        assertEquals("没有查询到需要更新的分析对象。", log(olderBatch, "exrate_analysisobj").getString("dolog"));
    }

    @Test
    void twoAuditedDraftsOnOneDateAreRefusedBeforeAnyLog() throws Exception {
        TestData.load("exrate-import.json");
        // A second draft with billstatus C on 2024-06-28 gives the fetch date two drafts.
        DynamicObject twin = BusinessDataServiceHelper.newDynamicObject("mrm_exrate_draft");
        twin.set("billstatus", "C");
        twin.set("draftcreatedate", MAPPER.getDateFormat().parse("2024-06-28"));
        SaveServiceHelper.save(new DynamicObject[]{twin});

        RestApiException e = assertThrows(RestApiException.class, () -> run("2024-06-28", TestData.text("exrate-import-details.json")));
        assertEquals(HttpStatusCode.BAD_REQUEST, e.getStatusCode());
        assertEquals("mrm.100002", e.getErrorCode());
        assertEquals("当前底稿取数日期存在2份底稿数据，请检查。", e.getMessage());
        // The refusal comes before anything is logged, so the log table stays empty.
        assertTrue(QueryServiceHelper.query("mrm_rate_draft_log", "id", null).isEmpty());
    }

    @Test
    void rowsWhoseAccountOrCounterpartyDoesNotResolveAreLeftOut() throws Exception {
        TestData.load("exrate-import.json");
        String batchId = run("2024-06-28", "[" + String.join(",",
                row("loan", "L003", "USD", 1, ", \"counterpartytype\": \"bd_bizpartner\", \"counterpartytext\": \"Nobody Ltd\""),
                row("loan", "L004", "USD", 1, ", \"counterpartytype\": \"fbd_other\", \"counterpartytext\": \"Someone\""),
                row("loan", "L005", "EUR", 1, ", \"bankaccount\": \"6222001\""),
                row("loan", "L006", "USD", 1, ", \"counterpartytype\": \"bos_org\", \"counterpartytext\": \"Head office\"")) + "]");

        Map<String, DynamicObject> rows = rows(batchId);
        // L003 (business partner not found) and L005 (account 6222001 has no EUR) are left out;
        // L004 is kept with no counterparty, and L006 resolves to record 101.
        assertEquals("[L004, L006]", rows.keySet().stream().sorted().collect(Collectors.toList()).toString());
        assertNull(rows.get("L004").get("counterparty"));
        assertEquals(101L, rows.get("L006").getDynamicObject("counterparty").getLong("id"));
        DynamicObject logRow = logRows(batchId).get(601L);
        // The two left-out rows count as failures of source 601, each with its own message.
        assertEquals(2, logRow.getInt("e_failcount"));
        String errors = logRow.getString("e_detail_tag");
        assertTrue(errors.contains("bizbillno=L003,counterpartytext值在系统内找不到;"), errors);
        assertTrue(errors.contains("bizbillno=L005,账号“6222001”无币种“EUR”;"), errors);
    }

    @Test
    void aFailureAfterTheLogIsOpenedIsLoggedNotThrown() throws Exception {
        TestData.load("exrate-import.json");
        // The unusable startdate in exMap makes the run fail after its log exists, so the failure
        // is recorded instead of thrown.
        String batchId = run("2024-06-28", "[" + row("loan", "L007", "USD", 1, ", \"exMap\": {\"startdate\": \"soon\"}") + "]");

        assertEquals("failed", log(batchId, "exrate_draft").getString("execstatus"));
        assertTrue(rows(batchId).isEmpty());
        // No analysis-object log is written and 1101 stays on draft 1001, so nothing after the
        // failure took effect.
        assertNull(log(batchId, "exrate_analysisobj"));
        assertEquals(1001L, BusinessDataServiceHelper.loadSingle(1101L, "mrm_exrate_analysisobj").getLong("draft.id"));
    }
}
