/* Stand-in for the host platform's BaseDataRefenceKey: one record that references a base-data record. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    /** The entity key of the referencing record. */
    public String getRefEntityKey() {
        return refEntityKey;
    }
}
