/* Stand-in for the host platform's DataSet column types. The in-memory DataSet keeps no column
 * types, so only the constant that callers name exists. */
package kd.bos.algo;

public final class DataType {

    public static final DataType StringType = new DataType();

    private DataType() {
    }
}
