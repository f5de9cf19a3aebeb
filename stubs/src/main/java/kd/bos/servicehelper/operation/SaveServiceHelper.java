/* Stand-in for the host platform's SaveServiceHelper: upsert by pk into the in-memory store, inside the current
 * transaction scope of the thread (auto-commit without one). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mem.MemStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Inserts or updates the objects (entries and sub-entries included); a pk of 0 gets a new id. */
    public static Object[] save(DynamicObject[] objects) {
        return MemStore.save(objects);
    }
}
