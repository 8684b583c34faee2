package kd.tmc.fbp.common.enums;

/**
 * Interest day-count bases (days counted / days in a year), see TermHelper.
 */
public enum BasisEnum {

    ACT_365("act_365"),
    ACT_360("act_360"),
    THIRTY_360("30_360"),
    ACT_ACT("act_act");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    /**
     * The basis with that code, or null.
     */
    public static BasisEnum getEnum(String code) {
        for (BasisEnum basis : values()) {
            if (basis.value.equals(code)) {
                return basis;
            }
        }
        return null;
    }
}
