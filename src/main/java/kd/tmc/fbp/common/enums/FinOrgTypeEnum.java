package kd.tmc.fbp.common.enums;

/**
 * Types of financial organizations (bd_finorgtype), by the number of their record.
 */
public enum FinOrgTypeEnum {

    BANK("01"),
    CLEARINGHOUSE("02"),
    TRDPARTPAY("03"),
    FINCOMP("04");

    private final String number;

    FinOrgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
