/*
 * Turns the condition stored on an analysis object (filterconditionstr_tag, a FilterCondition
 * JSON) into a QFilter against a given entity.
 */
package kd.tmc.mrm.common.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class QFilterHelper {

    private QFilterHelper() {
    }

    /**
     * A new QFilter on every call, so callers may combine it in place. Null when the text is
     * empty, has no condition rows, or cannot be parsed or built against the entity (for
     * example a field the entity does not have).
     */
    public static QFilter getFilter(String entityNumber, String filterStr) {
        if (EmptyUtil.isEmpty(filterStr)) {
            return null;
        }
        try {
            FilterCondition condition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if (condition == null || EmptyUtil.isEmpty(condition.getFilterRow())) {
                return null;
            }
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition, true);
            fb.buildFilter(true);
            return fb.getQFilter();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
