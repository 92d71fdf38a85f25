/*
 * Turns a null BigDecimal into zero so sums and products can use it.
 */
package kd.fi.cal.common.helper;

import java.math.BigDecimal;

public class DecimalHelper {
    public static BigDecimal getNotNullDecimal(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
