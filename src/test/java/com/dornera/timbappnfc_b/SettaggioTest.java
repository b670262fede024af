/*
 * Tests the registration screen Settaggio and its maintenance buttons against the WsStub service.
 * Registration takes two saves: the first stores the record and asks the service for a code sent
 * by SMS, and the second, with the current code, confirms the record and opens startTime. Other
 * tests cover the field checks, keeping stored settings on a later save, and deleting old punches,
 * expired activities or all data.
 */
package com.dornera.timbappnfc_b;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettaggioTest extends ServiceTest {

    static final long DAY = 24 * 3600 * 1000L;

    static Settaggio settaggio() {
        return open(new Intent(app(), Settaggio.class).putExtra("id", "0"), Settaggio.class);
    }

    /**
     * Unlike the dialog helper that returns null, this one fails when no dialog has been shown, so
     * it fits only steps that must show one.
     */
    static String dialog() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void salvaWithAMissingFieldShowsItsDialogAndStoresNothing() {
        Settaggio s = settaggio();
        ((EditText) s.findViewById(R.id.nome)).setText("Anna");
        s.salva_Click(null);
        assertEquals("Manca indicazione COGNOME", dialog());
        ((EditText) s.findViewById(R.id.txt_cognome)).setText("Rossi");
        ((EditText) s.findViewById(R.id.badge)).setText("B100");
        s.salva_Click(null);
        assertEquals("Manca indicazione \"APP in uso\" ", dialog());
        assertFalse(new DbManager(app()).query().moveToFirst());
    }

    @Test
    public void registrationStoresTheRecordAndConfirmsItWithTheTextedCode() {
        Settaggio s = settaggio();
        ((EditText) s.findViewById(R.id.txt_cognome)).setText("Rossi");
        ((EditText) s.findViewById(R.id.nome)).setText("Anna");
        ((EditText) s.findViewById(R.id.badge)).setText("B100");
        s.findViewById(R.id.rbusata_OU).performClick();
        s.salva_Click(null);
        DbManager db = new DbManager(app());
        // After the first save the record holds the surname, name, badge, use "OU", the service
        // address and a confirmation flag of "0", and the default activities are stored.
        assertEquals("Rossi Anna B100 OU http://service.example/ws/ 0", field(db, 1) + " " + field(db, 2) + " "
                + field(db, 3) + " " + field(db, 14) + " " + field(db, 10) + " " + field(db, 17));
        assertTrue(column(db, "TimAppAP", 1).containsAll(Arrays.asList("Ufficio", "genericaEP", "genericaUP")));
        // The screen moves to its code tab and waits for the SMS result. Once it arrives, field 9
        // holds the stub's IUA for the badge and field 5 holds the serial.
        assertEquals("Tab quattro", ((TabHost) s.findViewById(R.id.tabHost)).getCurrentTabTag());
        waitFor("the code", () -> ((TextView) s.findViewById(R.id.txtmillisecondi)).getText().toString()
                .equals("SMS inviato correttamente"));
        assertEquals(ws.iuaFor("B100"), field(db, 9));
        assertEquals("0a1b2c3d", field(db, 5));

        String first = ws.codeFor("B100");
        // A new code replaces the first. Entering the old code leaves the flag at "0" and starts
        // nothing; only the current code sets it to "1" and opens startTime.
        s.btnGeneraCodice_Click(null);
        waitFor("a new code", () -> !first.equals(ws.codeFor("B100")));
        waitFor("the new IUA", () -> field(db, 9).equals(ws.iuaFor("B100")));

        ((EditText) s.findViewById(R.id.etIUA)).setText(first);
        s.salva_Click(null);
        assertEquals("0", field(db, 17));
        assertNull(nextStarted());

        ((EditText) s.findViewById(R.id.etIUA)).setText(ws.codeFor("B100"));
        s.salva_Click(null);
        assertEquals("1", field(db, 17));
        assertEquals(startTime.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void savingAgainKeepsTheStoredDaysAndMaxServices() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        Settaggio s = settaggio();
        ((NumberPicker) s.findViewById(R.id.numerogiorni)).setValue(50);
        s.salva_Click(null);
        settaggio().salva_Click(null);
        assertEquals("1 50", field(db, 15) + " " + field(db, 16));
    }

    @Test
    public void gestioneDeletesOldSentPunchesExpiredActivitiesAndEverything() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        long now = System.currentTimeMillis();
        db.salvaInizioDateTime("s", "Ufficio", "E", now - 40 * DAY);
        db.salvaInizioDateTime("s", "Ufficio", "U", now - 40 * DAY);
        db.salvaInizioDateTime("s", "Ufficio", "E", now - 5 * DAY);
        db.salvaInizioDateTime("s", "Ufficio", "U", now - 50 * DAY);
        db.salvaInizioDateTime("s", "Ufficio", "E", now - 45 * DAY); // the latest sent, still open: kept
        for (String id : Arrays.asList("1", "2", "3", "5")) db.salvainvioDati(id);
        Settaggio s = settaggio();
        ((TabHost) s.findViewById(R.id.tabHost)).setCurrentTabByTag("Tab tre");
        assertEquals("Cancella dati trasmessi Tr.4/5",
                ((TextView) s.findViewById(R.id.btncancellaTimbrature)).getText().toString());
        ((NumberPicker) s.findViewById(R.id.numerogiorni)).setValue(30);
        s.findViewById(R.id.btncancellaTimbrature).performClick();
        assertEquals(Arrays.asList("3", "4", "5"), column(db, "TimAppTimbrature", 0));

        // PAI900 gets an expiry that falls after its first punch and meal. cancellaattivita
        // removes punch 6 and meal 1, which precede the expiry, and keeps punch 7 and meal 2,
        // which are dated now.
        db.AggiornaTimbAppAP("PAI900", "Scaduto", "A", "NFC1", "OU", "1", "31", "01", "2020");
        db.salvaInizioDateTime("s", "PAI900", "E", 1578650400000L); // 10/01/2020
        db.salvaInizioDateTime("s", "PAI900", "E", now);
        db.salvaConsumoPasto("PAI900", "1", 1578650400000L);
        db.salvaConsumoPasto("PAI900", "1", now);
        s.cancellaattivita_Click(null);
        assertEquals(Arrays.asList("3", "4", "5", "7"), column(db, "TimAppTimbrature", 0));
        assertEquals("the meal before the expiry goes", Arrays.asList("2"), column(db, "ConsumoPasti", 0));

        // cancellatutto empties the punch table and drops PAI900, yet Ufficio remains among the
        // activities.
        s.cancellatutto_Click(null);
        assertTrue(column(db, "TimAppTimbrature", 0).isEmpty());
        assertFalse(column(db, "TimAppAP", 1).contains("PAI900"));
        assertTrue(column(db, "TimAppAP", 1).contains("Ufficio"));
    }
}
