/* Stand-in for the host platform's DataSet MapFunction: turns one row into the values of an
 * output row, in the column order of getResultRowMeta. */
package kd.bos.algo;

public abstract class MapFunction {

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
