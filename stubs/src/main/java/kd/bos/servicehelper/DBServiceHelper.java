/* Stand-in for the host platform's DBServiceHelper: ids from the in-memory store's generator (thread-safe, larger
 * than any id in the store). */
package kd.bos.servicehelper;

import kd.bos.mem.MemStore;

public class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return MemStore.newId();
    }

    public static long[] genLongIds(String entityOrTable, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemStore.newId();
        }
        return ids;
    }
}
