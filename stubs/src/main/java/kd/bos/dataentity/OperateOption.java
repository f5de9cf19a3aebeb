/* Stand-in for the host platform's OperateOption: options of an entity operation (none used by the stand-in). */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
