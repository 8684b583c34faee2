package kd.tmc.fbp.common.enums;

/**
 * Creditor (or debtor) type codes. OTHER means the party is given as text, not as a record.
 */
public enum CreditorTypeEnum {

    OTHER("other"),
    SETTLECENTER("settlecenter");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSettleCenter(String type) {
        return SETTLECENTER.value.equals(type);
    }
}
