package kd.tmc.fbp.common.enums;

/**
 * Where an entry row came from.
 */
public enum BillSourceEnum {

    HAND("hand");

    private final String value;

    BillSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
