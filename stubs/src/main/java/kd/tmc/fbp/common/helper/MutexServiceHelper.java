/* Replacement for the treasury base module's MutexServiceHelper: a non-blocking mutex keyed by
 * (lock id, entity, key), held as a bos_mutex record of the store (the server's lock table), so a
 * lock held by another run can stand in the data file. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MutexServiceHelper {

    private MutexServiceHelper() {
    }

    /** True when this call took the lock, false when it is already held. */
    public static synchronized boolean request(String lockId, String entityNumber, String lockKey) {
        if (QueryServiceHelper.exists("bos_mutex", key(lockId, entityNumber, lockKey))) {
            return false;
        }
        DynamicObject lock = BusinessDataServiceHelper.newDynamicObject("bos_mutex");
        lock.set("lockid", lockId);
        lock.set("entitynum", entityNumber);
        lock.set("lockkey", lockKey);
        SaveServiceHelper.save(new DynamicObject[]{lock});
        return true;
    }

    public static synchronized void release(String lockId, String entityNumber, String lockKey) {
        DeleteServiceHelper.delete("bos_mutex", key(lockId, entityNumber, lockKey));
    }

    private static QFilter[] key(String lockId, String entityNumber, String lockKey) {
        return new QFilter("lockid", "=", lockId).and("entitynum", "=", entityNumber).and("lockkey", "=", lockKey).toArray();
    }
}
