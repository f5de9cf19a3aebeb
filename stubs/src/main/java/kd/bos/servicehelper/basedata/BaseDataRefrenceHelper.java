/* Stand-in for the host platform's BaseDataRefrenceHelper: finds references to a record in the in-memory store. */
package kd.bos.servicehelper.basedata;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.mem.MemStore;

public class BaseDataRefrenceHelper {

    private BaseDataRefrenceHelper() {
    }

    /** One key per record of another entity whose reference fields (header or entry) point to (entityName, pk). */
    public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
        return MemStore.referrers(entityName, pk).stream().map(BaseDataRefenceKey::new).collect(Collectors.toList());
    }
}
