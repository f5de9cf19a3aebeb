/* Stand-in for the host platform's PermissionServiceHelper: role permissions are perm_roleperm records (role,
 * entitynum, permitem) in the in-memory store. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /**
     * For each non-empty item {entity1, item1, entity2, item2, Long[]}: every role holding item1 on entity1 gets
     * item2 on entity2 unless it has it already. A malformed item or a store failure gives a result that is not
     * ok, with the reason appended to processInfo; then nothing is saved.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> items, StringBuilder processInfo) {
        try {
            List<String[]> perms = new ArrayList<>();
            Set<String> held = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "role,entitynum,permitem", null)) {
                String[] perm = {row.getString("role"), row.getString("entitynum"), row.getString("permitem")};
                perms.add(perm);
                held.add(String.join("|", perm).toLowerCase());
            }
            List<DynamicObject> added = new ArrayList<>();
            for (Object[] item : items) {
                if (item == null || item.length == 0) {
                    continue;
                }
                if (item.length < 4 || !Arrays.stream(item, 0, 4).allMatch(x -> x instanceof String)) {
                    processInfo.append("Invalid permission item: ").append(Arrays.deepToString(item));
                    return new PermResult(false);
                }
                for (String[] perm : new ArrayList<>(perms)) {
                    String[] grant = {perm[0], (String) item[2], (String) item[3]};
                    if (((String) item[0]).equalsIgnoreCase(perm[1]) && item[1].equals(perm[2])
                            && held.add(String.join("|", grant).toLowerCase())) {
                        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                        record.set("role", grant[0]);
                        record.set("entitynum", grant[1]);
                        record.set("permitem", grant[2]);
                        added.add(record);
                        perms.add(grant);
                    }
                }
            }
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
            return new PermResult(true);
        } catch (RuntimeException e) {
            processInfo.append(e.getMessage());
            return new PermResult(false);
        }
    }
}
