/*
 * Helpers shared by the gap analyses.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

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
}
