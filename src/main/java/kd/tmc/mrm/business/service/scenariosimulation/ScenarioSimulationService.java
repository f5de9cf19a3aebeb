/*
 * The interest-rate scenario simulation (mrm_scenario_sim) behind an interest-rate sensitivity
 * analysis, loaded once for a draft day. Its entryentity rows {referencerate, left, unit, bp} give
 * the shift in basis points of a reference rate from draft day + left units on (the latest row
 * started on or before the date applies, so the last one is open-ended); rows without a reference
 * rate apply to reference rates that have no row of their own (and to flows without one). The rate
 * before the shift is the reference rate's (bd_referencerate entryentity {ratedate, rate}, in
 * percent) with the latest ratedate on or before the date. The scenario type is not read here: the
 * caller passes it to the analysis itself.
 */
package kd.tmc.mrm.business.service.scenariosimulation;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ScenarioSimulationService {

    /**
     * The rows' shifts by reference rate id (null: rows without one): start day -> bp; of rows
     * starting on the same day the first counts.
     */
    private final Map<Long, TreeMap<Date, BigDecimal>> shifts = new HashMap<>();

    /** Reference rates loaded so far, by id. */
    private final Map<Long, DynamicObject> referenceRates = new ConcurrentHashMap<>();

    public ScenarioSimulationService(Long scenarioSimulationId, Date draftTime) {
        Date base = TcDateUtils.truncateDate(draftTime);
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(scenarioSimulationId, "mrm_scenario_sim").getDynamicObjectCollection("entryentity")) {
            DynamicObject referenceRate = row.getDynamicObject("referencerate");
            shifts.computeIfAbsent(referenceRate == null ? null : referenceRate.getLong("id"), id -> new TreeMap<>())
                    .putIfAbsent(SectionCfgModel.addUnits(base, row.getInt("left"), row.getString("unit")), row.getBigDecimal("bp"));
        }
    }

    /**
     * Keys: before_rate (percent, absent without a reference rate or a rate on or before the date),
     * bp (absent when no row applies) and ref_rate (the reference rate's name).
     */
    public Map<String, Object> getRate(Date gapDate, Long referenceRateId) {
        Map<String, Object> rateInfo = new HashMap<>(4);
        if (referenceRateId != null) {
            DynamicObject referenceRate = referenceRates.computeIfAbsent(referenceRateId,
                    id -> BusinessDataServiceHelper.loadSingle(id, "bd_referencerate"));
            rateInfo.put("ref_rate", referenceRate.getString("name"));
            Date latest = null;
            for (DynamicObject row : referenceRate.getDynamicObjectCollection("entryentity")) {
                Date rateDate = row.getDate("ratedate");
                if (rateDate != null && !rateDate.after(gapDate) && (latest == null || rateDate.after(latest))) {
                    latest = rateDate;
                    rateInfo.put("before_rate", row.getBigDecimal("rate"));
                }
            }
        }
        TreeMap<Date, BigDecimal> rows = shifts.containsKey(referenceRateId) ? shifts.get(referenceRateId) : shifts.get(null);
        Map.Entry<Date, BigDecimal> shift = rows == null ? null : rows.floorEntry(gapDate);
        if (shift != null) {
            rateInfo.put("bp", shift.getValue());
        }
        return rateInfo;
    }
}
