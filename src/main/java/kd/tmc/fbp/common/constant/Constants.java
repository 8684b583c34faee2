package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * Shared numeric constants.
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /** Upper bound of a computed rate; the fee plug-in stores a larger result as zero. */
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("999999999999");
}
