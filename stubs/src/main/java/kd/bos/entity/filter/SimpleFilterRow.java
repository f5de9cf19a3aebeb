/* Stand-in for the host platform's SimpleFilterRow: one condition of a saved filter, JSON
 * {"fieldName": f, "compareType": op, "value": [FilterValue...], "baseDataIds": [FilterValue...],
 *  "logic": "and"|"or"}; logic joins the row to the previous one. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    String fieldName;
    String compareType;
    List<FilterValue> value = new ArrayList<>();
    List<FilterValue> baseDataIds = new ArrayList<>();
    String logic;

    /** The base data values of the row, identified by their number. */
    public List<FilterValue> getBaseDataIds() {
        return baseDataIds;
    }
}
