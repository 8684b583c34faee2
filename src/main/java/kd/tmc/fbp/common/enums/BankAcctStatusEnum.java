package kd.tmc.fbp.common.enums;

/**
 * Status of a bank account (bd_accountbanks.acctstatus).
 */
public enum BankAcctStatusEnum {

    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
