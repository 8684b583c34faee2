package kd.tmc.fbp.common.enums;

/**
 * Bill status codes held in {@code billstatus} (or {@code status}).
 */
public enum BillStatusEnum {

    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
