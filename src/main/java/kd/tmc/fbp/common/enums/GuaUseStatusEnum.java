package kd.tmc.fbp.common.enums;

/**
 * Status of a guarantee row (entry field gstatus).
 */
public enum GuaUseStatusEnum {

    // 担保中
    GUARANTEEING("A"),
    // 已结清
    SETTLED("B"),
    // 已解除
    RELIEVED("C");

    private final String value;

    GuaUseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
