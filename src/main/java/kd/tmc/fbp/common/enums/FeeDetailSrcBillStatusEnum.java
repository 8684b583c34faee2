package kd.tmc.fbp.common.enums;

/**
 * Status of the source bill of a fee bill entry (its srcstatus).
 */
public enum FeeDetailSrcBillStatusEnum {

    NOAUDIT("noaudit");

    private final String value;

    FeeDetailSrcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
