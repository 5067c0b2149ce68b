/*
 * Turns decimal text from the UI into a BigDecimal, reading '.' and ',' according to whether the
 * field is being edited.
 */
package com.selvito.quantotab;

import java.math.BigDecimal;

final class DecimalText {
    private DecimalText() {}

    /**
     * editing false: the displayed Italian form, where '.' groups thousands and ',' is the decimal
     * mark, so "1.234,50" gives 1234.50. editing true: the text typed in a focused field, where a
     * lone '.' or ',' is the decimal mark ("1234.5", "1234,5"); with both, '.' groups and ',' is
     * the decimal mark. Empty or malformed text throws NumberFormatException.
     */
    static BigDecimal parse(String text, boolean editing) {
        String valore = text.trim();
        // For example, editing "1.234,5" gives "1234.5", and editing "1.5" keeps the dot and gives
        // 1.5. When not editing, "1.5" loses its dot and gives 15.
        if (!editing || valore.contains(",")) {
            valore = valore.replace(".", "").replace(",", ".");
        }
        return new BigDecimal(valore);
    }
}
