/*
 * Org permission lookups for the analysis bills. The host's current user may access every org,
 * so the permitted orgs are the ones selected on a bill, and without a selection there is no
 * restriction at all.
 */
package kd.tmc.mrm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * Ids of the selected orgs (multi-reference rows of orgs) when there are any; otherwise null,
     * which callers read as "no org restriction". The org view, view type, app and entity do not
     * narrow the result further, since the current user holds every org.
     */
    public static List<Long> getPermOrgIds(DynamicObject orgView, DynamicObjectCollection orgs, String viewType,
                                           String appId, String entityNumber) {
        if (EmptyUtil.isEmpty(orgs)) {
            return null;
        }
        return orgs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
    }
}
