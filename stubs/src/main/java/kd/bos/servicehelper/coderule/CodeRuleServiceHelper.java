/* Stand-in for the host platform's CodeRuleServiceHelper: bill numbers from bos_coderule records (prefix + next
 * seq), or entity key + "-" + a number counted from the store when the entity has no rule. */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mem.Meta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> LAST_ISSUED = new HashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** The next number for the entity; the rule record's seq is updated in the current transaction scope. */
    public static synchronized String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        String entity = Meta.entity(entityName).getName();
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", "prefix,seq", new QFilter("entitynum", "=", entity).toArray());
        if (rule != null) {
            int seq = rule.getInt("seq") + 1;
            rule.set("seq", seq);
            SaveServiceHelper.save(new DynamicObject[]{rule});
            return (rule.getString("prefix") == null ? "" : rule.getString("prefix")) + String.format("%06d", seq);
        }
        int seq = Math.max(QueryServiceHelper.query(entity, "id", null).size(), LAST_ISSUED.getOrDefault(entity, 0)) + 1;
        LAST_ISSUED.put(entity, seq);
        return entity.toUpperCase() + "-" + String.format("%06d", seq);
    }
}
