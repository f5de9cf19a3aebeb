/* Replacement for the treasury base module's DataSetHelper: builds an empty DataSet so callers
 * always get a DataSet instead of null. */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.RowMeta;

public class DataSetHelper {

    private DataSetHelper() {
    }

    /** A DataSet with the given columns and no rows; the in-memory DataSet keeps no column types. */
    public static DataSet createEmptyDataSet(String[] fieldNames, DataType[] fieldTypes) {
        return new ListDataSet(new RowMeta(fieldNames), new ArrayList<>());
    }
}
