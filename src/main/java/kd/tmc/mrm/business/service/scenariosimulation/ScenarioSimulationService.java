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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.mrm.common.model.section.SectionCfgModel;

public class ScenarioSimulationService {

    private final Date base;

    private final DynamicObjectCollection shifts;

    /** Reference rates loaded so far, by id. */
    private final Map<Long, DynamicObject> referenceRates = new ConcurrentHashMap<>();

    public ScenarioSimulationService(Long scenarioSimulationId, Date draftTime) {
        this.base = TcDateUtils.truncateDate(draftTime);
        this.shifts = BusinessDataServiceHelper.loadSingle(scenarioSimulationId, "mrm_scenario_sim").getDynamicObjectCollection("entryentity");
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
        boolean hasOwnRows = referenceRateId != null && shifts.stream().anyMatch(row -> referenceRateId.equals(getReferenceRateId(row)));
        Date latestStart = null;
        for (DynamicObject row : shifts) {
            Long rowRateId = getReferenceRateId(row);
            if (hasOwnRows ? !referenceRateId.equals(rowRateId) : rowRateId != null) {
                continue;
            }
            Date start = SectionCfgModel.addUnits(base, row.getInt("left"), row.getString("unit"));
            if (!start.after(gapDate) && (latestStart == null || start.after(latestStart))) {
                latestStart = start;
                rateInfo.put("bp", row.getBigDecimal("bp"));
            }
        }
        return rateInfo;
    }

    private static Long getReferenceRateId(DynamicObject row) {
        DynamicObject referenceRate = row.getDynamicObject("referencerate");
        return referenceRate == null ? null : referenceRate.getLong("id");
    }
}
