/*
 * Makes an EditText show Italian grouped decimals, such as 1.234,50, while unfocused and plain
 * editable text while focused. attach installs a digit-only key listener, a watcher and one
 * formatter instance as the focus listener. On blur the typed text is saved in a view tag and then
 * formatted. On focus that saved text is restored, unless other code changed the text in the
 * meantime. A second tag marks the formatter's own setText calls, so the watcher does not discard
 * the saved text because of them.
 */
package com.selvito.quantotab;

import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DecimalFocusFormatter implements View.OnFocusChangeListener {
    /**
     * Italian symbols give a dot for thousands and a comma for decimals, always with two decimals:
     * 1234.5 shows as 1.234,50.
     */
    private final DecimalFormat formatter = new DecimalFormat(
            "#,##0.00", DecimalFormatSymbols.getInstance(Locale.ITALY));

    /**
     * True only while onFocusChange rewrites the text.
     */
    static boolean isUpdating(EditText field) {
        return Boolean.TRUE.equals(field.getTag(R.id.tag_decimal_updating));
    }

    /**
     * Passes true exactly when the field is a focused EditText, the same flag onFocusChange uses
     * when it parses text typed during focus.
     */
    static double value(TextView field) {
        return DecimalText.parse(field.getText().toString(),
                field instanceof EditText && field.hasFocus()).doubleValue();
    }

    static String normalized(TextView field) {
        return DecimalText.parse(field.getText().toString(),
                field instanceof EditText && field.hasFocus()).toPlainString();
    }

    /**
     * Replaces the field's click and focus listeners and adds a watcher each time it is called.
     */
    static void attach(EditText field) {
        field.setTag(R.id.tag_decimal_updating, false);
        field.setSelectAllOnFocus(false);
        field.setOnClickListener(null);
        int inputType = field.getInputType();
        field.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        // setKeyListener also changes the input type, so the original is restored to keep the same
        // keyboard while typing is limited to digits, dot and comma.
        field.setRawInputType(inputType);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change not made by this formatter drops the saved text, so the next focus
                // reparses what is shown instead of restoring stale input.
                if (!isUpdating(field)) field.setTag(R.id.tag_raw_text, null);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        field.setOnFocusChangeListener(new DecimalFocusFormatter());
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText field = (EditText) view;
        String current = field.getText().toString().trim();
        // An empty field stays empty and keeps no saved text.
        if (current.isEmpty()) {
            field.setTag(R.id.tag_raw_text, null);
            return;
        }
        field.setTag(R.id.tag_decimal_updating, true);
        try {
            if (hasFocus) {
                Object saved = field.getTag(R.id.tag_raw_text);
                // With no saved text, the shown value is parsed and trailing zeros are dropped, so
                // 1.234,50 becomes 1234.5 for editing.
                String raw = saved instanceof String ? (String) saved
                        : DecimalText.parse(current, false)
                        .stripTrailingZeros()
                        .toPlainString();
                field.setText(raw);
                field.setSelection(raw.length());
            } else {
                // The text is saved before parsing, so unparseable input is kept as typed; the
                // NumberFormatException then leaves the field as it was.
                field.setTag(R.id.tag_raw_text, current);
                BigDecimal number = DecimalText.parse(current, true);
                field.setText(formatter.format(number));
            }
        } catch (NumberFormatException ignored) {
        } finally {
            // Cleared in finally so a parse failure cannot leave the watcher ignoring later edits.
            field.setTag(R.id.tag_decimal_updating, false);
        }
    }
}
