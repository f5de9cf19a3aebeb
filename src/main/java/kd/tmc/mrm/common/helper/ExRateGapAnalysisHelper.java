/*
 * Helpers shared by the exchange-rate exposure and sensitivity analyses.
 */
package kd.tmc.mrm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ExRateGapAnalysisHelper {

    private ExRateGapAnalysisHelper() {
    }

    /**
     * The properties of mrm_exrate_draft_data that any leaf mapping condition of the subject
     * system tests, so a query can select them and the conditions can then run in memory.
     */
    public static Set<String> getSelPropsFromFilter(DynamicObject subjectSystem) {
        Set<String> columnSet = new HashSet<>();
        for (DynamicObject row : subjectSystem.getDynamicObjectCollection("subjecttreeentry")) {
            if (row.getBoolean("isleaf") && EmptyUtil.isNoEmpty(row.getString("mapping_tag"))) {
                CRCondition condition = SerializationUtils.fromJsonString(row.getString("mapping_tag"), CRCondition.class);
                FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType("mrm_exrate_draft_data"),
                        condition.getFilterCondition(), true);
                fb.buildFilter(true);
                fb.getQFilters().forEach(q -> columnSet.add(q.getProperty()));
            }
        }
        return columnSet;
    }
}
