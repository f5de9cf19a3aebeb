/*
 * Helpers shared by the gap analyses.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;

public class GapAnalysisHelper {

    private GapAnalysisHelper() {
    }

    /**
     * True when the subject system has been upgraded (isold not set): its leaf mappings are
     * CRCondition JSON evaluated per leaf. Old systems map by bill type numbers.
     */
    public static boolean judgeIsNew(DynamicObject subjectSystem) {
        return !subjectSystem.getBoolean("isold");
    }

    /**
     * The filter condition of a leaf's mapping_tag, stored either as FilterCondition JSON or
     * wrapped in a CRCondition, so the bill-type paths read both.
     */
    public static FilterCondition getMappingCondition(String mappingTag) {
        FilterCondition condition = SerializationUtils.fromJsonString(mappingTag, FilterCondition.class);
        return condition.getFilterRow().isEmpty() ? SerializationUtils.fromJsonString(mappingTag, CRCondition.class).getFilterCondition() : condition;
    }
}
