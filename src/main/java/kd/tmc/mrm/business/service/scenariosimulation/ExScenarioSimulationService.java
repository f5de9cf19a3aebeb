/*
 * The exchange-rate scenario simulation (mrm_ex_scenario_sim) behind a sensitivity analysis,
 * loaded once for a draft day and kept read-only. It has simulatenum scenarios (columns
 * simulateexrate1..N, named "Scenario 1".."Scenario N", matching pl1..plN). The rates of a date
 * come from its section: multi-section records use their own sectionentry rows (left/unit from
 * the draft day, the rules of SectionCfgModel with matchAll false: last row open-ended, dates
 * before the first row in no section) and the section's simulatesubentry rows; single-section
 * records have one window [draft day, draft day + sectionvalue) (sectionvalue like "1y", "6m",
 * "90d" or "1y6m") and the header simulateentry rows. A null date counts as inside the last
 * section (multi) or the window (single), like an undated flow in SectionCfgModel. Custom
 * (define) records take the first row of the flow's currency; rank records the first row, for
 * every currency. Percent form gives exRate x (1 + v/100), rate form v itself. A date or currency
 * without a row gives no rate, so the caller keeps the current rate (pl 0).
 */
package kd.tmc.mrm.business.service.scenariosimulation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.enums.ExScenarioMethodEnum;
import kd.tmc.mrm.common.enums.ExSectionTypeEnum;
import kd.tmc.mrm.common.enums.ExSimulateFormEnum;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ExScenarioSimulationService {

    private final boolean percent;

    private final boolean define;

    private final String[] simulateNames;

    /** Multi-section records only; null for a single section. */
    private final SectionCfgModel sectionModel;

    /** Single section only: the window [singleStart, singleEnd). */
    private final Date singleStart;

    private final Date singleEnd;

    /** Per section (one for a single section): currency id (null key for rank) -> the N values. */
    private final List<Map<Long, BigDecimal[]>> sectionRates = new ArrayList<>();

    private final Set<Long> currencySet = new HashSet<>();

    public ExScenarioSimulationService(Long exScenarioSimulationId, Date draftTime) {
        DynamicObject simulation = BusinessDataServiceHelper.loadSingle(exScenarioSimulationId, "mrm_ex_scenario_sim");
        percent = ExSimulateFormEnum.isPercent(simulation.getString("simulateform"));
        define = ExScenarioMethodEnum.isDefine(simulation.getString("scenariomethod"));
        int simulateNum = simulation.getInt("simulatenum");
        simulateNames = new String[simulateNum];
        for (int i = 0; i < simulateNum; i++) {
            simulateNames[i] = "Scenario " + (i + 1);
        }
        Date base = TcDateUtils.truncateDate(draftTime);
        if (ExSectionTypeEnum.isMutilSection(simulation.getString("sectiontype"))) {
            sectionModel = new SectionCfgModel(simulation, base, false);
            singleStart = null;
            singleEnd = null;
            for (DynamicObject section : simulation.getDynamicObjectCollection("sectionentry")) {
                sectionRates.add(readRows(section.getDynamicObjectCollection("simulatesubentry"), "subsimulatecurrency", "subsimulateexrate", simulateNum));
            }
        } else {
            sectionModel = null;
            singleStart = base;
            Date end = base;
            Matcher matcher = Pattern.compile("(\\d+)\\s*([ymd])").matcher(String.valueOf(simulation.getString("sectionvalue")).toLowerCase());
            while (matcher.find()) {
                end = SectionCfgModel.addUnits(end, Integer.parseInt(matcher.group(1)), matcher.group(2));
            }
            singleEnd = end;
            sectionRates.add(readRows(simulation.getDynamicObjectCollection("simulateentry"), "simulatecurrency", "simulateexrate", simulateNum));
        }
    }

    /**
     * One name per scenario; its length is the number of pl/balance columns.
     */
    public String[] getSimulateNameArr() {
        return simulateNames.clone();
    }

    /**
     * Custom records: the currencies of their rows. Rank records: empty, i.e. no restriction,
     * because the top currencies by net exposure need the analysis' draft data and subject
     * directions, which this service does not have.
     */
    public Set<Long> getCurrencySet() {
        return Collections.unmodifiableSet(currencySet);
    }

    /**
     * The simulated rate of every scenario for a flow of the currency on the date, or an empty list
     * when the record has no row for them.
     */
    public List<BigDecimal> getSimulateExRateList(Long currencyId, Date date, BigDecimal exRate) {
        BigDecimal[] values = getValues(currencyId, date);
        if (values == null) {
            return Collections.emptyList();
        }
        List<BigDecimal> rates = new ArrayList<>(values.length);
        for (BigDecimal value : values) {
            rates.add(simulate(exRate, value));
        }
        return rates;
    }

    /**
     * The simulated rate of scenario simulationNo, 1-based like the columns pl1..plN; null when the
     * record has no row for the currency and date or no such scenario.
     */
    public BigDecimal getSimulateExRateByIndex(Long currencyId, Date date, BigDecimal exRate, int simulationNo) {
        BigDecimal[] values = getValues(currencyId, date);
        if (values == null || simulationNo < 1 || simulationNo > values.length) {
            return null;
        }
        return simulate(exRate, values[simulationNo - 1]);
    }

    private BigDecimal simulate(BigDecimal exRate, BigDecimal value) {
        return percent ? exRate.multiply(BigDecimal.ONE.add(value.movePointLeft(2))) : value;
    }

    private BigDecimal[] getValues(Long currencyId, Date date) {
        int index;
        if (sectionModel != null) {
            index = sectionModel.get(date).getIndex();
        } else {
            index = date == null || (!date.before(singleStart) && date.before(singleEnd)) ? 0 : -1;
        }
        return index < 0 ? null : sectionRates.get(index).get(define ? currencyId : null);
    }

    /**
     * Custom: the first row of each currency (rows without currency are skipped). Rank: the first
     * row, under the null key.
     */
    private Map<Long, BigDecimal[]> readRows(DynamicObjectCollection rows, String currencyField, String ratePrefix, int simulateNum) {
        Map<Long, BigDecimal[]> rates = new HashMap<>();
        for (DynamicObject row : rows) {
            DynamicObject currency = row.getDynamicObject(currencyField);
            if (define && currency == null) {
                continue;
            }
            Long key = define ? currency.getLong("id") : null;
            BigDecimal[] values = new BigDecimal[simulateNum];
            for (int j = 0; j < simulateNum; j++) {
                values[j] = row.getBigDecimal(ratePrefix + (j + 1));
            }
            rates.putIfAbsent(key, values);
            if (define) {
                currencySet.add(key);
            }
        }
        return rates;
    }
}
