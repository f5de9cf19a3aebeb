/* Replacement for the treasury base module's MutexServiceHelper: a non-blocking mutex keyed by
 * (lock id, entity, key). In-process, since the stand-in runs one host process. */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexServiceHelper {

    private static final Set<List<String>> LOCKS = ConcurrentHashMap.newKeySet();

    private MutexServiceHelper() {
    }

    /** True when this call took the lock, false when it is already held. */
    public static boolean request(String lockId, String entityNumber, String lockKey) {
        return LOCKS.add(List.of(lockId, entityNumber, lockKey));
    }

    public static void release(String lockId, String entityNumber, String lockKey) {
        LOCKS.remove(List.of(lockId, entityNumber, lockKey));
    }
}
