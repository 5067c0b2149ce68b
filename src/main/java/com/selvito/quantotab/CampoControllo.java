/*
 * Switches the value field of a check row between hidden, numeric and free text, using the row's
 * tipocampo string. The numeric setup lives on the EditText itself through tags, so it follows the
 * recycled view from bind to bind, not the row.
 */
package com.selvito.quantotab;

import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class CampoControllo {
    private CampoControllo() {}

    /**
     * tipocampo values, compared ignoring case and surrounding spaces, that take a number. Any
     * other non-blank value takes free text.
     */
    private static final List<String> TIPI_NUMERICI = Arrays.asList("numerico", "numero", "decimale");

    /**
     * Sets up the value field of a check row on every bind. A blank tipocampo hides the field.
     * Holders are recycled, so each call resets whatever an earlier call set. DecimalFocusFormatter
     * is attached once per view (attach adds a TextWatcher); its focus listener is kept in the tag
     * R.id.campoValore so a field that was switched to text can be made numeric again.
     */
    static void configure(EditText campoValore, String tipoCampo) {
        if (tipoCampo == null || tipoCampo.trim().isEmpty()) {
            campoValore.setVisibility(View.GONE);
            return;
        }
        campoValore.setVisibility(View.VISIBLE);
        // For example " Decimale " becomes "decimale" and matches, while "testo" goes to the text
        // branch.
        if (TIPI_NUMERICI.contains(tipoCampo.trim().toLowerCase(Locale.ROOT))) {
            campoValore.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Holds the focus listener read back right after attach. The text branch clears the
            // listener but never this tag, so the tag doubles as the "already attached" mark.
            Object formatter = campoValore.getTag(R.id.campoValore);
            if (formatter == null) {
                DecimalFocusFormatter.attach(campoValore);
                campoValore.setTag(R.id.campoValore, campoValore.getOnFocusChangeListener());
            } else {
                // Gives back what the text branch below took away, as attach set it.
                int inputType = campoValore.getInputType();
                // setKeyListener rewrites the input type, so the numeric type is read before it
                // and put back with setRawInputType after it.
                campoValore.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
                campoValore.setRawInputType(inputType);
                campoValore.setTag(R.id.tag_decimal_updating, false);
                campoValore.setOnFocusChangeListener((View.OnFocusChangeListener) formatter);
            }
        } else {
            // Without the tag_decimal_updating mark, validaNumeri no longer checks it as a number.
            campoValore.setInputType(InputType.TYPE_CLASS_TEXT);
            // Removes the stored formatter listener from focus changes while this view shows text.
            // The tag R.id.campoValore keeps it for a later numeric bind.
            campoValore.setOnFocusChangeListener(null);
            campoValore.setTag(R.id.tag_decimal_updating, null);
            campoValore.setTag(R.id.tag_raw_text, null);
        }
    }
}
