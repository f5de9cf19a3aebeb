/* Stand-in for the host platform's FilterValue: one value of a saved filter row, JSON
 * {"value": <string|number>}. */
package kd.bos.entity.filter;

public class FilterValue {

    Object value;

    public Object getValue() {
        return value;
    }
}
