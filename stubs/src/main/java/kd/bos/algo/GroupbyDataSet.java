/* Stand-in for the host platform's DataSet grouping builder: sum and max add aggregates to this
 * builder, and finish gives one row per key tuple (keys, then aggregates in call order), with the
 * groups in the order their first row appears. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final int[] keys;
    private final List<Integer> columns = new ArrayList<>();
    private final List<Boolean> sums = new ArrayList<>();

    GroupbyDataSet(RowMeta meta, List<Object[]> rows, String[] keyFields) {
        this.meta = meta;
        this.rows = rows;
        this.keys = Arrays.stream(keyFields).mapToInt(meta::indexOf).toArray();
    }

    /** Exact BigDecimal sum of the field's numbers; nulls are skipped and no value gives zero. */
    public GroupbyDataSet sum(String field) {
        columns.add(meta.indexOf(field));
        sums.add(true);
        return this;
    }

    /** The largest non-null value of the field, compared numerically, keeping its type. */
    public GroupbyDataSet max(String field) {
        columns.add(meta.indexOf(field));
        sums.add(false);
        return this;
    }

    public DataSet finish() {
        int k = keys.length;
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>(k);
            for (int c : keys) {
                // Numbers of different types or scales with the same value fall in one group.
                key.add(r[c] instanceof Number ? Expr.number(r[c]).stripTrailingZeros() : r[c]);
            }
            Object[] out = groups.computeIfAbsent(key, x -> {
                Object[] o = new Object[k + columns.size()];
                for (int i = 0; i < k; i++) {
                    o[i] = r[keys[i]];
                }
                return o;
            });
            for (int i = 0; i < columns.size(); i++) {
                Object v = r[columns.get(i)];
                Object current = out[k + i];
                if (v == null) {
                    continue;
                }
                if (sums.get(i)) {
                    BigDecimal add = v instanceof BigDecimal d ? d : new BigDecimal(v.toString());
                    out[k + i] = current == null ? add : ((BigDecimal) current).add(add);
                } else if (current == null || Expr.compare(v, current) > 0) {
                    out[k + i] = v;
                }
            }
        }
        String[] names = new String[k + columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getFieldNames()[i < k ? keys[i] : columns.get(i - k)];
        }
        List<Object[]> result = new ArrayList<>(groups.values());
        for (Object[] o : result) {
            for (int i = 0; i < columns.size(); i++) {
                if (sums.get(i) && o[k + i] == null) {
                    o[k + i] = BigDecimal.ZERO;
                }
            }
        }
        return new ListDataSet(new RowMeta(names), result);
    }
}
