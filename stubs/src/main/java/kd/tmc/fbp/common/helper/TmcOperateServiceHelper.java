/* Replacement for the treasury base module's TmcOperateServiceHelper: runs an entity operation
 * on objects. Only the save operation is available; it saves inside the caller's current
 * transaction and throws on failure. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static void execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new KDBizException("Operation " + operationKey + " of " + entityNumber + " is not supported.");
        }
        SaveServiceHelper.save(dataEntities);
    }
}
