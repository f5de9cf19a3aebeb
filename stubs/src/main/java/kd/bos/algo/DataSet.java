/* Stand-in for the host platform's DataSet: an in-memory, eagerly evaluated table of rows that is
 * iterated once through its own cursor; every operation returns a new DataSet. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    /** Starts a grouping on the given key columns; no keys make one group of all rows. */
    GroupbyDataSet groupBy(String... fields);

    /** Keeps the rows for which the condition (comparisons, in, is null, and/or/not) is true. */
    DataSet filter(String expr);

    /** Projects the comma-separated columns, in the given order. */
    DataSet select(String fields);

    /** Appends the other set's rows by position; the result keeps this set's column names. */
    DataSet union(DataSet other);

    /** Appends one column per alias holding the value of the matching expression. */
    DataSet addFields(String[] expressions, String[] aliases);

    /** Replaces every row by the function's result, under the function's result meta. */
    DataSet map(MapFunction function);

    RowMeta getRowMeta();

    /** An independent set over the same rows with its own cursor. */
    DataSet copy();

    /** True when the set has no rows; the cursor is not moved. */
    boolean isEmpty();

    /** Releases the set: its cursor is at the end, so it yields no more rows. */
    void close();
}
