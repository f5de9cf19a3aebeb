/* Stand-in for the host platform's DataSet implementation: rows held in a list of value arrays
 * in the column order of a RowMeta. The row list is never changed after construction. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(meta, rows, fields);
    }

    @Override
    public DataSet filter(String expr) {
        Predicate<Object[]> condition = Expr.condition(expr, meta);
        return new ListDataSet(meta, rows.stream().filter(condition).toList());
    }

    @Override
    public DataSet select(String fields) {
        String[] names = Arrays.stream(fields.split(",")).map(String::trim).toArray(String[]::new);
        int[] index = Arrays.stream(names).mapToInt(meta::indexOf).toArray();
        return new ListDataSet(new RowMeta(names), rows.stream()
                .map(r -> Arrays.stream(index).mapToObj(i -> r[i]).toArray()).toList());
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> all = new ArrayList<>(rows);
        all.addAll(((ListDataSet) other).rows);
        return new ListDataSet(meta, all);
    }

    @Override
    public DataSet addFields(String[] expressions, String[] aliases) {
        List<Function<Object[], Object>> values = Arrays.stream(expressions).map(e -> Expr.value(e, meta)).toList();
        int width = meta.getFieldNames().length;
        String[] names = Arrays.copyOf(meta.getFieldNames(), width + aliases.length);
        System.arraycopy(aliases, 0, names, width, aliases.length);
        return new ListDataSet(new RowMeta(names), rows.stream().map(r -> {
            Object[] out = Arrays.copyOf(r, names.length);
            for (int i = 0; i < values.size(); i++) {
                out[width + i] = values.get(i).apply(r);
            }
            return out;
        }).toList());
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            out.add(function.map(new Row(meta, r)));
        }
        return new ListDataSet(function.getResultRowMeta(), out);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, rows);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }
}
