/*
 * The example host: does the platform's part of one job and no more. It loads the data file into
 * the in-memory store, calls the project's entry point as the platform would (a scheduled task,
 * an open API call, a form or report plug-in, a save operation, an upgrade step), prints what came
 * back and every record the job added, changed or deleted, and writes the store back so that one
 * job's output is the next one's input.
 *
 * Usage: ExampleHost <data.json> <job> [args...]
 *   import  <fetchDate> <details.json>                    open API import of draft details
 *   collect [<draftId> [<sourceId,...>]]                  draft collection (update run with a draft)
 *   exgap   <billId> [<currencyId>]                       exchange-rate exposure analysis
 *   exsens  <billId> [<currencyId> [<orgId> <simulationNo> [key=value...]]]  exchange-rate sensitivity
 *   gap     <billId>                                      interest-rate repricing gap analysis
 *   sens    <gapBillId> <scenarioSimId> <evaluateEndDate> [true|false]   interest-rate sensitivity
 *   save    <entity> <record.json>                        save with the entity's save validator
 *   upgrade                                               permission upgrade hook
 * Dates are yyyy-MM-dd.
 */
package kd.tmc.mrm.example;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.mem.MemStore;
import kd.bos.mem.Values;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.business.service.exrateopen.ExRateDraftDataApiService;
import kd.tmc.mrm.business.service.exrateopen.ExRateGapAnalysisModel;
import kd.tmc.mrm.business.service.exrateopen.ExRateSensitivityAnalysisModel;
import kd.tmc.mrm.business.service.integrate.draft.common.DataGetParam;
import kd.tmc.mrm.business.service.integrate.draft.exrate.ExRateDataGetService;
import kd.tmc.mrm.business.service.rateopen.GapAnalysisModel;
import kd.tmc.mrm.business.service.scenariosimulation.ScenarioSimulationService;
import kd.tmc.mrm.business.service.sensitivityanalysis.SensitivityAnalysisService;
import kd.tmc.mrm.business.upgrade.ImportAndExportAuthUpgradeService;
import kd.tmc.mrm.business.validate.scenariosimulation.ExScenarioSimulationSaveValidator;
import kd.tmc.mrm.business.validate.subject.SubjectSystemSaveValidator;
import kd.tmc.mrm.common.enums.ExecOpEnum;
import kd.tmc.mrm.common.enums.ExecTypeEnum;
import kd.tmc.mrm.common.helper.GapAnalysisHelper;
import kd.tmc.mrm.common.openapi.exrate.ExRateDraftDataDetail;

public class ExampleHost {

    private static final String APP_ID = "mrm";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true))
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd"))
            .setTimeZone(TimeZone.getDefault());

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: ExampleHost <data.json> <job> [args...] (see the class comment)");
            System.exit(2);
        }
        Path dataFile = Path.of(args[0]);
        MemStore.loadFile(dataFile);
        JsonNode before = MAPPER.readTree(MemStore.toJson());
        int exitCode = 0;
        try {
            runJob(args[1], Arrays.copyOfRange(args, 2, args.length));
        } catch (RestApiException e) {
            // The open API answers with the status and error code the service chose.
            System.out.println("Error " + e.getStatusCode() + " " + e.getErrorCode() + ": " + e.getMessage());
            exitCode = 1;
        } catch (RuntimeException e) {
            System.out.println("Error: " + e.getMessage());
            exitCode = 1;
        }
        printChanges(before, MAPPER.readTree(MemStore.toJson()));
        MemStore.saveFile(dataFile);
        // The platform's thread pools may hold non-daemon threads.
        System.exit(exitCode);
    }

    private static void runJob(String job, String[] a) throws Exception {
        switch (job) {
            case "import": {
                List<ExRateDraftDataDetail> details = Arrays.asList(MAPPER.readValue(new File(a[1]), ExRateDraftDataDetail[].class));
                System.out.println("batch id: " + new ExRateDraftDataApiService(Values.toDate(a[0])).execute(details));
                break;
            }
            case "collect": {
                String taskId = String.valueOf(System.currentTimeMillis());
                DataGetParam param = a.length == 0
                        ? new DataGetParam(taskId, ExecTypeEnum.AUTO, ExecOpEnum.EXRATEDRAFT_GET, null, null)
                        : new DataGetParam(taskId, ExecTypeEnum.MANUAL, ExecOpEnum.EXRATEDRAFT_UPDATE, Long.valueOf(a[0]),
                        a.length > 1 ? Arrays.stream(a[1].split(",")).map(Long::valueOf).collect(Collectors.toList()) : null);
                new ExRateDataGetService().execute(param);
                break;
            }
            case "exgap":
                exRateGap(Long.valueOf(a[0]), a.length > 1 ? Long.valueOf(a[1]) : null);
                break;
            case "exsens":
                exRateSensitivity(a);
                break;
            case "gap":
                rateGap(Long.valueOf(a[0]));
                break;
            case "sens":
                rateSensitivity(Long.valueOf(a[0]), Long.valueOf(a[1]), Values.toDate(a[2]), a.length > 3 && Boolean.parseBoolean(a[3]));
                break;
            case "save":
                save(a[0], MAPPER.readTree(new File(a[1])));
                break;
            case "upgrade": {
                UpgradeResult r = new ImportAndExportAuthUpgradeService().afterExecuteSqlWithResult("", "", "", "");
                System.out.println("success: " + r.isSuccess() + ", level: " + r.getEl() + ", log: " + r.getLog()
                        + ", error: " + r.getErrorInfo());
                break;
            }
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    /** The exposure bill's form: analyse, save the details under the bill, then the one-currency table and the read-back. */
    private static void exRateGap(Long billId, Long currencyId) {
        String entity = "mrm_exrate_gap_analysis";
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        DynamicObject subjectSystem = bill.getDynamicObject("subjectsystem");
        boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        ExRateGapAnalysisModel model = new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), bill.getDynamicObject("currentanalysisobj"),
                subjectSystem, bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("reportcurrency"));
        if (isNew) {
            model.analysis_new(APP_ID, entity);
        } else {
            model.analysis(APP_ID);
        }
        saveDetails("mrm_exrate_gap_detail", "srcbill", billId, model.getGapAnalysisDetails().values());
        System.out.println((isNew ? "analysis_new" : "analysis") + ", sections: " + Arrays.toString(model.getTitles()));
        System.out.println("pairs without quote: " + model.getTipPairs());
        if (currencyId != null) {
            ExRateGapAnalysisModel table = new ExRateGapAnalysisModel(bill.getDynamicObject("forexquote"), bill.getDynamicObject("currentanalysisobj"),
                    subjectSystem, bill.getDynamicObject("sectioncfg"), bill.getDynamicObject("reportcurrency"));
            // As analysis(appId, currencyId), the one-currency variant goes by the sensitivity entity: only it keeps one currency.
            boolean found = isNew ? table.analysis_new(APP_ID, currencyId, "mrm_exrate_sensitivity") : table.analysis(APP_ID, currencyId);
            System.out.println("table of currency " + currencyId + " (data found: " + found + ")");
            printTable(table.getTitles(), table.getResultData());
        }
        ExRateGapAnalysisModel saved = new ExRateGapAnalysisModel(billId);
        Set<Long> currencyIds = currencyId == null ? Collections.emptySet() : Collections.singleton(currencyId);
        System.out.println("saved details read back (data found: " + saved.queryResult(currencyIds, null, billId, isNew) + ")");
        // queryResult sets no titles; the form still shows the analysis' sections.
        printTable(model.getTitles(), saved.getResultData());
    }

    /** The sensitivity bill's form and report: analyse, save the details under the bill, then the report queries. */
    private static void exRateSensitivity(String[] a) {
        Long billId = Long.valueOf(a[0]);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "mrm_exrate_sensitivity");
        DynamicObject subjectSystem = bill.getDynamicObject("subjectsystem");
        boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        ExRateSensitivityAnalysisModel model = new ExRateSensitivityAnalysisModel(bill.getDynamicObject("forexquote"),
                bill.getDynamicObject("currentanalysisobj"), subjectSystem, bill.getDynamicObject("sectioncfg"),
                bill.getDynamicObject("basecurrency"), bill.getDynamicObject("scenariosimulation").getLong("id"));
        if (isNew) {
            model.analysis_new(APP_ID);
        } else {
            model.analysis(APP_ID);
        }
        saveDetails("mrm_exrate_sens_detail", "srcbillid", billId, model.getGapAnalysisDetails());
        System.out.println((isNew ? "analysis_new" : "analysis") + ", pairs without quote: " + model.getTipPairs());
        if (a.length < 2) {
            return;
        }
        Long currencyId = Long.valueOf(a[1]);
        ExRateSensitivityAnalysisModel report = new ExRateSensitivityAnalysisModel(billId, currencyId);
        System.out.println("report of currency " + currencyId + ":");
        printDataSet(isNew ? report.analysis_new(currencyId, null) : report.analysis(currencyId, null));
        if (a.length < 4) {
            return;
        }
        Long orgId = Long.valueOf(a[2]);
        int simulationNo = Integer.parseInt(a[3]);
        Map<String, Object> params = new HashMap<>();
        for (String kv : Arrays.copyOfRange(a, 4, a.length)) {
            String key = kv.substring(0, kv.indexOf('='));
            String value = kv.substring(kv.indexOf('=') + 1);
            params.put(key, key.endsWith("Date") ? Values.toDate(value) : key.endsWith("Amount") ? new BigDecimal(value) : value);
        }
        report = new ExRateSensitivityAnalysisModel(billId, currencyId);
        System.out.println("cash flows of org " + orgId + ", scenario " + simulationNo + " " + params + ":");
        printDataSet(isNew ? report.analysis_new(orgId, currencyId, simulationNo, params)
                : report.analysis(orgId, currencyId, simulationNo, params));
    }

    /** The gap bill's form: analyse (the model saves the rows), save the headers under the bill, then read the table back. */
    private static void rateGap(Long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "mrm_gap_analysis");
        DynamicObject subjectSystem = bill.getDynamicObject("subjectsystem");
        DynamicObject analysisObj = bill.getDynamicObject("currentanalysisobj");
        boolean isNew = GapAnalysisHelper.judgeIsNew(subjectSystem);
        // The rows of earlier headers are linked records that deleting the headers leaves behind.
        List<Object> oldHeaderIds = QueryServiceHelper.query("mrm_gap_analysis_detail", "id", new QFilter("srcbillid", "=", billId).toArray())
                .stream().map(o -> o.get("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete("mrm_gap_analysis_detail_e", new QFilter("pid", "in", oldHeaderIds).toArray());
        GapAnalysisModel model = new GapAnalysisModel(bill, analysisObj, subjectSystem, APP_ID);
        if (isNew) {
            model.analysis_new();
        } else {
            model.analysis();
        }
        saveDetails("mrm_gap_analysis_detail", "srcbillid", billId, model.getGapAnalysisDetails().values());
        System.out.println((isNew ? "analysis_new" : "analysis") + ", sections: " + Arrays.toString(model.getTitles()));
        GapAnalysisModel saved = new GapAnalysisModel(billId, APP_ID);
        System.out.println("saved details read back (data found: " + saved.queryResult(bill, APP_ID, isNew) + ")");
        printTable(saved.getTitles(), saved.getResultData());
    }

    /** The sensitivity form: one sensitivity object per saved gap header, filled by the service, then saved. */
    private static void rateSensitivity(Long gapBillId, Long scenarioSimId, Date evaluateEndDate, boolean isContains) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(gapBillId, "mrm_gap_analysis");
        DynamicObject analysisObj = bill.getDynamicObject("currentanalysisobj");
        // The draft day, truncated as the gap analysis truncates it.
        Date draftTime = TcDateUtils.truncateDate(analysisObj.getDynamicObject("draft").getDate("draftcreatetime"));
        QFilter[] ofBill = new QFilter("srcbillid", "=", gapBillId).toArray();
        DynamicObject[] gapDetails = BusinessDataServiceHelper.load("mrm_gap_analysis_detail", "id,subject,sectionindex,entryentity", ofBill);
        DynamicObject[] senDetails = new DynamicObject[gapDetails.length];
        for (int i = 0; i < gapDetails.length; i++) {
            senDetails[i] = BusinessDataServiceHelper.newDynamicObject("mrm_sensitivity_detail");
            senDetails[i].set("srcbillid", gapBillId);
            senDetails[i].set("subject", gapDetails[i].getDynamicObject("subject").getPkValue());
            senDetails[i].set("sectionindex", gapDetails[i].get("sectionindex"));
        }
        String scenarioType = BusinessDataServiceHelper.loadSingle(scenarioSimId, "mrm_scenario_sim").getString("scenariotype");
        Set<String> tipPairs = new HashSet<>();
        boolean isEmpty = SensitivityAnalysisService.analysis(tipPairs, draftTime, evaluateEndDate, isContains, gapDetails, senDetails,
                new ScenarioSimulationService(scenarioSimId, draftTime), scenarioSimId, scenarioType,
                bill.getDynamicObject("reportcurrency"), bill.getDynamicObject("forexquote"));
        DeleteServiceHelper.delete("mrm_sensitivity_detail", ofBill);
        SaveServiceHelper.save(senDetails);
        System.out.println("no row calculated: " + isEmpty + ", pairs without quote: " + tipPairs);
    }

    /**
     * The save operation: build the record, hand the validator the record with the fields its
     * getSelector() names (and the id), and save the whole record only without errors.
     */
    private static void save(String entity, JsonNode record) {
        DynamicObject obj = MemStore.newObject(entity, record);
        AbstractTmcBizOppValidator validator = "mrm_subject_system".equals(entity) ? new SubjectSystemSaveValidator()
                : new ExScenarioSimulationSaveValidator();
        Set<String> selected = validator.getSelector().stream().map(s -> s.split("\\.")[0].toLowerCase()).collect(Collectors.toSet());
        selected.add("id");
        DynamicObject held = MemStore.newObject(entity, ((ObjectNode) record.deepCopy()).retain(selected));
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(held)});
        validator.validate();
        List<String> errors = validator.getErrorMessages();
        errors.forEach(m -> System.out.println("error: " + m));
        if (errors.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[]{obj});
            System.out.println("saved " + entity + " " + obj.getPkValue());
        } else {
            System.out.println("not saved");
        }
    }

    /** Replaces the bill's earlier details by the new ones, as the form does after an analysis. */
    private static void saveDetails(String entity, String billField, Long billId, Collection<DynamicObject> details) {
        DeleteServiceHelper.delete(entity, new QFilter(billField, "=", billId).toArray());
        details.forEach(d -> d.set(billField, billId));
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /** One line per subject (name from mrm_subject, the total row last) with one amount per section. */
    private static void printTable(String[] titles, Map<Long, BigDecimal[]> data) {
        Map<Object, String> names = new HashMap<>();
        QueryServiceHelper.query("mrm_subject", "id,name", new QFilter("id", "in", data.keySet()).toArray())
                .forEach(subject -> names.put(subject.get("id"), subject.getString("name")));
        System.out.println("subject\t" + String.join("\t", titles));
        data.forEach((subjectId, amounts) -> System.out.println(names.getOrDefault(subjectId, "total") + "\t"
                + Arrays.stream(amounts).map(String::valueOf).collect(Collectors.joining("\t"))));
    }

    private static void printDataSet(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        System.out.println(String.join("\t", names));
        for (Row row : dataSet) {
            List<String> values = new ArrayList<>();
            for (String name : names) {
                Object v = row.get(name);
                values.add(v instanceof Date d ? new SimpleDateFormat("yyyy-MM-dd").format(d)
                        : v instanceof BigDecimal b ? b.toPlainString() : String.valueOf(v));
            }
            System.out.println(String.join("\t", values));
        }
    }

    /** Every record the job added (+), changed (~) or deleted (-), by comparing the store before and after. */
    private static void printChanges(JsonNode before, JsonNode after) {
        for (Iterator<String> it = after.fieldNames(); it.hasNext(); ) {
            String entity = it.next();
            Map<Long, JsonNode> old = new HashMap<>();
            before.path(entity).forEach(r -> old.put(r.path("id").asLong(), r));
            for (JsonNode r : after.get(entity)) {
                JsonNode was = old.remove(r.path("id").asLong());
                if (!r.equals(was)) {
                    System.out.println((was == null ? "+ " : "~ ") + entity + " " + r);
                }
            }
            old.keySet().forEach(id -> System.out.println("- " + entity + " " + id));
        }
    }
}
