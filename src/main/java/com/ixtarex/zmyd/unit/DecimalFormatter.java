/*
 * Formats a float with a DecimalFormat pattern chosen by the caller.
 */
package com.ixtarex.zmyd.unit;

import java.text.DecimalFormat;

public class DecimalFormatter {

    /**
     * With "##0.0", 5.5 gives "5.5" and 4 gives "4.0".
     */
    public static String format(float value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }
}
