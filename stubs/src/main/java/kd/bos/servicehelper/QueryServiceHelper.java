/* Stand-in for the host platform's QueryServiceHelper: flat rows (one property per select item, named by its
 * alias or the item as written; references as ids, entries expanded as a left join) from the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.mem.Meta;
import kd.bos.mem.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /** orderBy like "f1 desc,f2" (empty: store order); top &lt;= 0: no limit. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType entity = Meta.entity(entityName);
        String[] names = Query.columns(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity.getName(), entity.getDisplayName());
        for (String name : names) {
            Meta.add(rowType, name, "any", null, null, null);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] values : Query.rows(entityName, selectFields, filters, orderBy, top)) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < names.length; i++) {
                row.set(names[i], values[i]);
            }
        }
        return rows;
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new ListDataSet(new RowMeta(Query.columns(selectFields)), Query.rows(entityName, selectFields, filters, orderBy, -1));
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.ids(Meta.entity(entityName), filters, null, 1).isEmpty();
    }

    /** Distinct pks (Long) of the matching records. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return new ArrayList<>(Query.ids(Meta.entity(entityName), filters, orderBy, top));
    }
}
