package kd.tmc.fbp.common.enums;

import java.util.Arrays;

/**
 * Guarantee ways. Forms keep them either as text codes or as number codes, in a multi-select
 * value that joins the codes with commas and wraps them in commas (",ensure,pledge,"). Each
 * form also offers an "all" option; choosing it is replaced by every way (without "all").
 */
public enum GuaranteeWayEnum {

    ENSURE("ensure", "2"),
    ENSUAMT("ensuamt", "3"),
    MORTGAGE("mortgage", "4"),
    PLEDGE("pledge", "5");

    /** Code of the "all" option in text-coded forms. */
    private static final String ALL_VALUE = "all";

    /** Code of the "all" option in number-coded forms. */
    private static final String ALL_NUM_VALUE = "1";

    private final String value;

    private final String numberValue;

    GuaranteeWayEnum(String value, String numberValue) {
        this.value = value;
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }

    /**
     * True when "all" is in the new text-coded value but was not in the old one.
     */
    public static boolean isAllValueSelect(String newValue, String oldValue) {
        return contains(newValue, ALL_VALUE) && !contains(oldValue, ALL_VALUE);
    }

    public static boolean isAllNumValueSelect(String newValue, String oldValue) {
        return contains(newValue, ALL_NUM_VALUE) && !contains(oldValue, ALL_NUM_VALUE);
    }

    public static String genAllGuaranteeWayValues() {
        StringBuilder sb = new StringBuilder(",");
        for (GuaranteeWayEnum way : values()) {
            sb.append(way.value).append(',');
        }
        return sb.toString();
    }

    public static String genAllGuaranteeWayNumValues() {
        StringBuilder sb = new StringBuilder(",");
        for (GuaranteeWayEnum way : values()) {
            sb.append(way.numberValue).append(',');
        }
        return sb.toString();
    }

    private static boolean contains(String multiValue, String code) {
        return multiValue != null && Arrays.asList(multiValue.split(",")).contains(code);
    }
}
