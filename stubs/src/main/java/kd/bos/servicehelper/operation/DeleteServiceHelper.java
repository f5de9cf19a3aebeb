/* Stand-in for the host platform's DeleteServiceHelper: deletes matching records from the in-memory store, inside
 * the current transaction scope of the thread. */
package kd.bos.servicehelper.operation;

import kd.bos.mem.MemStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        return MemStore.delete(entityName, filters);
    }
}
