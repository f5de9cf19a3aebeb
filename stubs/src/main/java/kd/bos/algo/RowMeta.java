/* Stand-in for the host platform's RowMeta: the column names of a DataSet, in order and with the
 * case they were written in; lookups by name ignore case. */
package kd.bos.algo;

public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames;
    }

    /** Column index of a name: an exact match first, otherwise one that differs only in case. */
    int indexOf(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("DataSet has no field " + name);
    }
}
