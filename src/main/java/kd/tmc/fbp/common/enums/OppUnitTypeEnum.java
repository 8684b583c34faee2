package kd.tmc.fbp.common.enums;

/**
 * Counterparty types: the entity the counterparty is picked from, or OTHER for free text.
 */
public enum OppUnitTypeEnum {

    FINORGINFO("bd_finorginfo", "金融机构"),
    CUSTOMER("bd_customer", "客户"),
    SUPPLIER("bd_supplier", "供应商"),
    OTHER("other", "其他");

    private final String value;

    private final String name;

    OppUnitTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
