package kd.tmc.fbp.common.enums;

/**
 * How a fee scheme fixes the fee (its feecaltype): by ratio fixes the rate; any other type fixes
 * the amount.
 */
public enum FeeCalTypeEnum {

    ratio("ratio");

    private final String value;

    FeeCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
