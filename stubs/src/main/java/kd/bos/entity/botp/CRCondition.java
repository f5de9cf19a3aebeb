/* Stand-in for the host platform's CRCondition: a saved condition wrapping a filter, JSON
 * {"filterCondition": FilterCondition}. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
}
