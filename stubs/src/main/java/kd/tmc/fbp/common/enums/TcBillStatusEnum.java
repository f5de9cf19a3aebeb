/* Replacement for the treasury base module's TcBillStatusEnum: bill status codes of treasury
 * bills, the same codes as BillStatusEnum. */
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    AUDIT("C");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
