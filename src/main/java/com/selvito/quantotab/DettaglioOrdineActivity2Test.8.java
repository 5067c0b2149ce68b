package com.selvito.quantotab;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// Variabili di classe

public class DettaglioOrdineActivity2Test extends AppCompatActivity {

    /**
     * Of these values, only LAVORAZIONI changes behaviour in openEndTimePicker.
     */
    enum TipoTabella { COMPONENTI, ALLEGATI, ISTRUZIONI, LAVORAZIONI, PRESENZE, VERIFICHE, CONTROLLI}

    // Istanza della classe con le funzioni di connessione
    ConnettiTest connetti = new ConnettiTest();

    // Valore passato a connetti.CercaStatoFase
    int RefProd = 0;

    TextView QtaOrdinata;
    EditText QtaVersata;

    boolean VersamentoSaldo = false;

    //Valori Univoci x riga di ordine (non il valore associato all'intestazione tabella)
    String RefTipoArticolo;
    String RefIdArticolo;

    private String NCommessa;
    private String AnnoEsercizio;

    private int idDitta;
    private int idSede;
    private int IdTpDc;
    private int IdTpDcBase;
    private int NOrdine;

    private void onLavorazioniClick(HashMap valoriDinamici, View v) {
        Azione(TipoTabella.LAVORAZIONI, valoriDinamici, 1);
    }

    private void onPresenzeClick(HashMap valoriDinamici , View v) {
        Azione(TipoTabella.PRESENZE, valoriDinamici, 1);
    }

    private void onInvioClick(HashMap valoriDinamici, View v) {
        // Only an exactly empty field is rejected. Text of spaces passes on to the send path.
        if (QtaVersata.getText().toString().equals(""))
            Toast.makeText(this, "Attenzione, valore versamento necessario", Toast.LENGTH_LONG).show();
        else //invio versamento
        {
            // In saldo mode the final component values are set before the summary table is shown.
            // Otherwise the amount is sent directly.
            if (VersamentoSaldo) {
                SetvaloriComponentiInvioFinale(valoriDinamici);
                mostraTabellaSaldo(DecimalFocusFormatter.normalized(QtaOrdinata),
                        (float) DecimalFocusFormatter.value(QtaVersata));
            } else {
                InviaVersamento(valoriDinamici);
            }
        }
    }
    private boolean RiproduciSuono = true; // Variabile per controllare il suono
    private void onControlliClick(View v) {
        if (connetti.CercaStatoFase(
                idDitta, idSede, IdTpDc, IdTpDcBase, AnnoEsercizio,
                NOrdine, NCommessa, RefTipoArticolo, RefIdArticolo, RefProd
        )) {
            // The sound flag is cleared before the overlay opens. When CercaStatoFase returns
            // false, nothing happens.
            RiproduciSuono = false;
            mostraOverlayControlliQualita();
        }
    }

    private void openDatePicker(EditText EditData, View v) {
        final Calendar calendar = Calendar.getInstance();

        String currentDate = EditData.getText().toString();
        if (!currentDate.isEmpty() && currentDate.matches("\\d{2}/\\d{2}/\\d{4}")) {
            try {
                String[] parts = currentDate.split("/");
                int day = Integer.parseInt(parts[0]);
                // Calendar months are 0-based, so "07/03/2024" sets MONTH to 2. The regex checks
                // shape, not range. With Calendar's default lenient mode, "31/02/2024" rolls over
                // to 2 March 2024.
                int month = Integer.parseInt(parts[1]) - 1; // 0-based
                int year = Integer.parseInt(parts[2]);
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this,
                (view, year, month, day) -> {
                    // Adds 1 to return to 1-based months and pads with zeros, so day 7, month 2,
                    // year 2024 becomes "07/03/2024". This is the shape the regex above accepts.
                    String date = String.format(Locale.getDefault(), "%02d/%02d/%04d", day, month + 1, year);
                    EditData.setText(date); // Imposta la data nel campo EditText
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
         datePickerDialog.show();
    }

    private void openStartTimePicker(EditText EditInzio, EditText EditFine, View v) {
        Calendar calendar = Calendar.getInstance();

        String currentValue = EditInzio.getText().toString();
        // Only the colon is checked. "9:5" opens at 09:05, while "ab:cd" throws
        // NumberFormatException, is caught, and leaves the picker at the current time.
        if (!currentValue.isEmpty() && currentValue.contains(":")) {
            try {
                String[] parts = currentValue.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);

                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String oraConfronto = EditFine.getText().toString();

        TimePickerDialog timePickerDialog = new TimePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                (view, hourOfDay, minute1) -> {
                    String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute1);
                    EditInzio.setText(time); // Imposta l'ora nel campo EditText

                    try {
                        // Both strings parse to the same day, so only time of day is compared. A
                        // range that crosses midnight, such as 22:00 to 02:00, is always rejected.
                        SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        Date timeSelected = sdfh.parse(time);
                        // If the end field is empty or not HH:mm, parse throws and the catch
                        // restores the previous text. A start can only be chosen once a valid end
                        // exists.
                        Date timeMin = sdfh.parse(oraConfronto);

                        if (timeSelected != null && timeMin != null) {
                            if (timeSelected.after(timeMin)) {
                                // The selection is rolled back before the alert, so a start later
                                // than the end is never left in the field. The check uses strict
                                // after(), so a start equal to the end is accepted. oraConfronto
                                // was read when the picker opened, so later edits to the end field
                                // are not seen here.
                                EditInzio.setText(currentValue);

                                new AlertDialog.Builder(this)
                                        .setTitle("Attenzione")
                                        .setMessage("Orario non valido. Seleziona un orario prima delle " + oraConfronto)
                                        .setPositiveButton("OK", (dialogTime, which) -> {
                                            try {
                                                String[] originalParts = currentValue.split(":");
                                                int originalHour = Integer.parseInt(originalParts[0]);
                                                int originalMinute = Integer.parseInt(originalParts[1]);

                                                // Opens the retry picker 200 ms after OK on the main
                                                // looper, once the alert has closed. The retry value
                                                // is written as chosen, without the range check. If
                                                // the previous value does not split into hour and
                                                // minute, the catch skips the retry and no picker
                                                // opens.
                                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                    TimePickerDialog newTimePicker = new TimePickerDialog(
                                                            this,
                                                            android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                                                            (v2, h, m) -> {
                                                                String retryTime = String.format(Locale.getDefault(), "%02d:%02d", h, m);
                                                                EditInzio.setText(retryTime);
                                                            },
                                                            originalHour, originalMinute, true
                                                    );
                                                    newTimePicker.show();
                                                }, 200);

                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();

                            } else {
                                // Both fields go back to black only when the pair is accepted.
                                EditInzio.setTextColor(Color.parseColor("#000000"));
                                EditFine.setTextColor(Color.parseColor("#000000"));
                            }
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                        EditInzio.setText(currentValue);
                    }
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true // formato 24 ore
        );

        timePickerDialog.show();
    }


    private void openEndTimePicker(EditText EditFine, TipoTabella Tipo, EditText EditInzio, View v) {
        Calendar calendar = Calendar.getInstance();
        String currentValue = EditFine.getText().toString();

        // Per le lavorazioni senza ora di fine valida si deve usare il tasto di interruzione
        boolean Interrompi = false;
        // Only LAVORAZIONI blocks the picker when the end is empty, has no colon, or is "00:00".
        // Other types fall through, and an unparseable value leaves the picker at the current
        // time.
        if (Tipo.equals(TipoTabella.LAVORAZIONI))
            if (currentValue.isEmpty() || !currentValue.contains(":") || currentValue.equals("00:00"))
                Interrompi = true;

        if (!Interrompi) {
            try {
                String[] parts = currentValue.split(":");
                int hour = Integer.parseInt(parts[0]);
                int minute = Integer.parseInt(parts[1]);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String OraConfronto = EditInzio.getText().toString();

            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    this,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                    (view, hourOfDay, minute1) -> {
                        String time = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute1);
                        EditFine.setText(time);

                        try {
                            SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            Date timeSelected = sdfh.parse(time);
                            Date timeMin = sdfh.parse(OraConfronto);

                            if (timeSelected != null && timeMin != null) {
                                // Uses strict before(), so an end equal to the start is accepted.
                                // A range such as start 22:00 and end 02:00 is refused.
                                if (timeSelected.before(timeMin)) {
                                    EditFine.setText(currentValue);

                                    new AlertDialog.Builder(this)
                                            .setTitle("Attenzione")
                                            .setMessage("Orario non valido. Seleziona un orario dopo le " + OraConfronto)
                                            .setPositiveButton("OK", (dialogTime, which) -> {
                                                try {
                                                    String[] originalParts = currentValue.split(":");
                                                    int originalHour = Integer.parseInt(originalParts[0]);
                                                    int originalMinute = Integer.parseInt(originalParts[1]);

                                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                                        TimePickerDialog newTimePicker = new TimePickerDialog(
                                                                this,
                                                                android.R.style.Theme_Holo_Light_Dialog_NoActionBar,
                                                                (v2, h, m) -> {
                                                                    String retryTime = String.format(Locale.getDefault(), "%02d:%02d", h, m);
                                                                    EditFine.setText(retryTime);
                                                                },
                                                                originalHour,
                                                                originalMinute,
                                                                true
                                                        );
                                                        newTimePicker.show();
                                                    }, 200);

                                                } catch (Exception e2) {
                                                    e2.printStackTrace();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();

                                } else {
                                    EditInzio.setTextColor(Color.parseColor("#000000"));
                                    EditFine.setTextColor(Color.parseColor("#000000"));
                                }
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                            EditFine.setText(currentValue);
                        }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
            );

            timePickerDialog.show();

        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Attenzione")
                    .setMessage("Usare il tasto \"Interrompi lavorazione\"")
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Writes only the current time as HH:mm, with no date.
     */
    private void updateDateTime(EditText Campo) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String currentDateTime = sdf.format(new Date());
        Campo.setText(currentDateTime);
    }



}
