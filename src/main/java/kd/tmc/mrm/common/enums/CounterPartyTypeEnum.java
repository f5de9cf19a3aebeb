/*
 * Counterparty types. Each value is the key of the entity the counterparty refers to;
 * fbd_other stands for a counterparty given as free text.
 */
package kd.tmc.mrm.common.enums;

public enum CounterPartyTypeEnum {

    BD_FINORGINFO("bd_finorginfo"),
    BOS_ORG("bos_org"),
    BD_BIZPARTNER("bd_bizpartner"),
    FBD_OTHER("fbd_other");

    private final String value;

    CounterPartyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
