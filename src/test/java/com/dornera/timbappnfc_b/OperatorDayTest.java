/*
 * Drives the operator's daily screens (home page, activity start and end, punch list,
 * transmission, summaries, data generation, NFC report and APK download) against the WsStub
 * service that ServiceTest restarts with fresh data for each test. Most tests first call register,
 * then use the returned DbManager to seed or read punches, meals and activities, while home()
 * opens OnePage and waits until its exchange with the service is done. The static helpers read and
 * drive the screens: dialog for alerts, tick and rows for list adapters, punches for the punch
 * table, openAfter to shift a screen's clock and tag to deliver an NFC read. A screen started by
 * one step is found through nextStarted and then opened from that same intent, so each test
 * follows the app's own navigation.
 */
package com.dornera.timbappnfc_b;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ws.WsStub;

import static com.dornera.timbappnfc_b.OlderScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OperatorDayTest extends ServiceTest {

    /**
     * Reads only the most recent alert, so a click that opens no dialog leaves the earlier text in
     * place. Callers check it right after each click that should show a message; null means no
     * dialog has been shown yet.
     */
    static String dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Ticks row i of a list of activities or services, as a tap on its check box does. */
    static void tick(ListView list, int i) {
        ((ViewGroup) list.getAdapter().getView(i, null, list)).getChildAt(0).performClick();
    }

    /**
     * Builds a fresh row view for each adapter position and joins its first two TextViews with
     * "|", for example "Bianchi Maria(02:00)|PAI101". It accepts any AbsListView whose rows are
     * ViewGroups that start with two text views.
     */
    static List<String> rows(android.widget.AbsListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    /** Rows of the punch table: Verso, NFCUtente, CodiceAttivita, BitTrasmissione, NOTA. */
    static List<String> punches(DbManager db) {
        // Columns 11, 6, 8, 12 and 14 give the fields named above. A null column prints as "null",
        // which lets tests tell an entry with no note ("... 0 null") from an exit whose note is
        // empty ("... 0 ").
        Cursor rs = db.querySelect("TimAppTimbrature", "", "Id");
        List<String> all = new ArrayList<>();
        while (rs.moveToNext())
            all.add(rs.getString(11) + " " + rs.getString(6) + " " + rs.getString(8) + " " + rs.getString(12) + " " + rs.getString(14));
        rs.close();
        return all;
    }

    /** The screen opened with its clock "minutes" later than the synced time. */
    static <T extends android.app.Activity> T openAfter(Class<T> cls, int minutes) {
        // The 60000L literal keeps the product in long arithmetic. With 90 minutes the "time"
        // extra lies 5,400,000 ms before now, so the screen behaves as if 90 minutes have passed
        // since the synced start, and Fine later takes 90 minutes off a 120-minute credit.
        return open(new Intent(app(), cls).putExtra("time", "" + (SystemClock.elapsedRealtime() - minutes * 60000L)), cls);
    }

    /**
     * Wraps a Robolectric mock Tag that holds only the given id bytes, with no technologies or
     * extras, in an ACTION_TAG_DISCOVERED intent that a screen receives through newIntent. As the
     * tests' expected values show, the ids 04 0A FF are stored as "ff0a04".
     */
    static Intent tag(byte... id) {
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                Tag.createMockTag(id, new int[0], new Bundle[0], 0L));
    }

    /**
     * The first home() shows Tr.0/1, a label computed before sending. It then sends the pending
     * punch and meal, which turns their send flags (column 12 and column 4) to "1", and loads the
     * activities and their minute credits: PAI101 gets 120, and PAI102 returns -999 from
     * TrovaPastiPAI.
     */
    @Test
    public void onePageShowsTheOperatorAndExchangesEverythingWithTheService() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        db.salvaInizioDateTime("0a1b2c3d", "Ufficio", "E", NOW);
        db.salvaConsumoPasto("Ufficio", "1", NOW);
        OnePage home = home();
        assertEquals("Anna Rossi", text(home, R.id.textnominativo));
        assertEquals("B100", text(home, R.id.textbadge));
        assertEquals("Connessione Internet/SMS", text(home, R.id.txtconnessione));
        assertEquals("Tr.0/1", text(home, R.id.textRecordTr));
        assertEquals(View.VISIBLE, home.findViewById(R.id.frameInizio).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btnUpg).getVisibility());
        assertEquals(1, ws.punches.size());
        assertEquals(1, ws.meals.size());
        assertEquals(Arrays.asList("1"), column(db, "TimAppTimbrature", 12));
        assertEquals(Arrays.asList("1"), column(db, "ConsumoPasti", 4));
        assertEquals(120, db.TrovaPastiPAI("PAI101"));
        assertEquals(-999, db.TrovaPastiPAI("PAI102"));
        assertTrue(column(db, "TimAppAP", 1).contains("SrvIgiene"));
        assertEquals("the activities and the credit", 2, calls("confermaaggiornaAP"));

        // Reopening the home counts the punch as sent (Tr.1/1). It repeats neither the sending nor
        // the activity update: confermaaggiornaAP stays at 2, the credit stays at 120 and the stub
        // still holds one punch.
        assertEquals("Tr.1/1", text(home(), R.id.textRecordTr));
        assertEquals(2, calls("confermaaggiornaAP"));
        assertEquals(120, db.TrovaPastiPAI("PAI101"));
        assertEquals(1, ws.punches.size());
    }

    /**
     * Copies the stub's data file without the "versione;9.9" line and starts a new stub on it. The
     * first stub must be stopped before that, because both bind port 80. OnePage's version check
     * then finds no newer version and hides btnUpg.
     */
    @Test
    public void upgradeButtonHidesWhenTheServiceHasNoNewerVersion() throws Exception {
        register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        Path data = Files.createTempFile("wsdata", ".txt");
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/wsdata.txt")));
        lines.remove("versione;9.9");
        Files.write(data, lines);
        ws.stop();
        ws = WsStub.start(80, data);
        assertEquals(View.GONE, home().findViewById(R.id.btnUpg).getVisibility());
    }

    /**
     * The record is stored directly and never confirmed with a code, so the home shows
     * frameSettaggio instead of frameInizio and nothing reaches the service. items[i] pairs with
     * screens[i]: selecting each drawer item must start exactly that screen.
     */
    @Test
    public void drawerOpensEachScreenAndUnconfirmedDataShowTheSettingsFrame() {
        new DbManager(app()).salvaAnagrafica("Rossi", "Anna", "", "B100", "OU", "");
        int[] items = {R.id.nav_riepilogo, R.id.nav_riepilogomensile, R.id.nav_riepilogopasti, R.id.nav_trasmetti_dati,
                R.id.nav_impostazioni, R.id.nav_dati, R.id.nav_setNFC, R.id.nav_info};
        Class<?>[] screens = {Elenco.class, RiepilogoMensile.class, RiepilogoPasti.class, trasmetti_dati.class,
                Settaggio.class, generadati.class, segnalazioneNFC.class, Guida.class};
        for (int i = 0; i < items.length; i++) {
            // Each round opens a new OnePage, so one selection does not depend on the screen the
            // previous item started.
            OnePage home = open(OnePage.class);
            assertEquals(View.VISIBLE, home.findViewById(R.id.frameSettaggio).getVisibility());
            assertEquals(View.GONE, home.findViewById(R.id.frameInizio).getVisibility());
            NavigationView nav = home.findViewById(R.id.nav_view);
            home.onNavigationItemSelected(nav.getMenu().findItem(items[i]));
            Intent next = nextStarted();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Opening the started intent checks that each target screen can be created from what
            // the drawer passes to it.
            open(next, screens[i].asSubclass(android.app.Activity.class));
        }
        assertTrue(ws.calls.isEmpty());
    }

    /**
     * btnInizio_Click checks, in this order: at least one ticked row, no more than one, a badge
     * read, then a badge equal to the registered serial "0a1b2c3d". No punch is saved until every
     * check passes.
     */
    @Test
    public void inizioStartsTheTickedActivityWithTheOperatorSerial() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        home().btnInizio_Click(null);
        Inizio inizio = open(nextStarted(), Inizio.class);
        ListView list = inizio.findViewById(R.id.listView1);
        assertEquals(Arrays.asList("Bianchi Maria(02:00)|PAI101", "Verdi Luigi(ill.)|PAI102"), rows(list));
        assertEquals("0a1b2c3d", text(inizio, R.id.textserialNfCUtente));
        View start = inizio.findViewById(R.id.btnnext);

        inizio.btnInizio_Click(start);
        // The missing-selection message has the current serial appended with no separator, so the
        // expected text is the two strings joined.
        assertEquals("Selezionare almeno una attivita'0a1b2c3d", dialog());
        // Ticking rows 0 and 1 exceeds the limit of one. Ticking row 1 again at the next step
        // unticks it and leaves only PAI101 ticked.
        tick(list, 0);
        tick(list, 1);
        inizio.btnInizio_Click(start);
        assertEquals("Massimo numero di attivita' selezionabili 1", dialog());
        tick(list, 1);
        ((TextView) inizio.findViewById(R.id.textserialNfCUtente)).setText("");
        inizio.btnInizio_Click(start);
        assertEquals("Lettura badge NFC non effettuata", dialog());
        assertTrue(punches(db).isEmpty());

        ((TextView) inizio.findViewById(R.id.textserialNfCUtente)).setText("0a1b2c3d");
        inizio.btnInizio_Click(start);
        // A successful start stores one entry punch "E" for PAI101, not yet sent (0) and with no
        // note (null), and returns to OnePage.
        assertEquals(Arrays.asList("E 0a1b2c3d PAI101 0 null"), punches(db));
        OnePage home = open(nextStarted(), OnePage.class);
        assertEquals("Attività in corso Bianchi Maria\n del 05/03/2026\nInizio 10:00", text(home, R.id.txtdescrizioneattivita));
        // While an entry is open, Inizio is disabled and Fine is enabled.
        assertFalse(home.findViewById(R.id.btnInizio).isEnabled());
        assertTrue(home.findViewById(R.id.btnFine).isEnabled());
        // btnSblocca reopens Inizio only when chkSblocca is ticked; unticked, it starts nothing.
        home.btnSblocca_Click(null);
        assertNull(nextStarted());
        ((android.widget.CheckBox) home.findViewById(R.id.chkSblocca)).setChecked(true);
        home.btnSblocca_Click(null);
        assertEquals(Inizio.class.getName(), nextStarted().getComponent().getClassName());

        // A new start read from a different badge ("ffffffff") is refused as not matching, so the
        // table still holds only the first punch.
        Inizio again = open(Inizio.class);
        ((TextView) again.findViewById(R.id.textserialNfCUtente)).setText("ffffffff");
        tick(again.findViewById(R.id.listView1), 0);
        again.btnInizio_Click(again.findViewById(R.id.btnnext));
        assertEquals("Lettura badge NFC non coincidente", dialog());
        assertEquals(1, punches(db).size());
    }

    /**
     * An OS operator needs no start or end button: a tag intent on its own saves the entry, and on
     * Fine a tag intent saves the exit with the ticked service. The tag's serial "ff0a04" is
     * stored with activity PAI201.
     */
    @Test
    public void anOsOperatorStartsAndEndsOnTheBeneficiaryTag() {
        DbManager db = register("Gallo", "Marco", "B200", R.id.rbusata_OS);
        home();
        // home() runs first so that the activities are loaded before the tag arrives. newIntent
        // delivers the tag to an Inizio that is already set up.
        Robolectric.buildActivity(Inizio.class, screen(Inizio.class)).setup().newIntent(tag((byte) 0x04, (byte) 0x0A, (byte) 0xFF));
        assertEquals(Arrays.asList("E ff0a04 PAI201 0 null"), punches(db));
        assertEquals(OnePage.class.getName(), nextStarted().getComponent().getClassName());

        org.robolectric.android.controller.ActivityController<Fine> fine =
                Robolectric.buildActivity(Fine.class, screen(Fine.class)).setup();
        ListView services = fine.get().findViewById(R.id.listViewU);
        assertEquals(Arrays.asList("Generica|genericaUP", "Somministrazione pasto|SrvPasto"), rows(services));
        tick(services, 1);
        fine.newIntent(tag((byte) 0x04, (byte) 0x0A, (byte) 0xFF));
        // The exit's note column is "" and not null, unlike the entry's. Only the ticked row 1,
        // SrvPasto, is linked in RelTimAppTimbrature.
        assertEquals("U ff0a04 PAI201 0 ", punches(db).get(1));
        assertEquals(Arrays.asList("SrvPasto"), column(db, "RelTimAppTimbrature", 2));
    }

    /**
     * With no row ticked, the purchase is refused. With exactly row 1 ticked,
     * acquistaMinutiServizio receives that row's code and label as the "codiceattivita" and
     * "beneficiario" extras.
     */
    @Test
    public void acquistoOreOpensThePurchaseForExactlyOneTickedRow() {
        register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        home();
        Inizio inizio = open(Inizio.class);
        inizio.btnacquistoore_Click(null);
        assertEquals("Selezionare un solo beneficiario!", dialog());
        tick(inizio.findViewById(R.id.listView1), 1);
        inizio.btnacquistoore_Click(null);
        Intent next = nextStarted();
        assertEquals(acquistaMinutiServizio.class.getName(), next.getComponent().getClassName());
        assertEquals("PAI102", next.getStringExtra("codiceattivita"));
        assertEquals("Verdi Luigi(ill.)", next.getStringExtra("beneficiario"));
    }

    /**
     * Starts PAI101, then opens Fine 90 minutes later. The checks come in this order: a service
     * must be ticked, then the badge must match, with the read serial and the stored serial shown
     * in brackets. After that the note is saved verbatim, each ticked service is linked to the
     * exit and 90 minutes come off the 120-minute credit.
     */
    @Test
    public void fineSavesTheEndWithNoteAndServicesAndTakesTheMinutesOff() throws Exception {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        home();
        Inizio inizio = open(Inizio.class);
        tick(inizio.findViewById(R.id.listView1), 0);
        inizio.btnInizio_Click(inizio.findViewById(R.id.btnnext));

        Fine fine = openAfter(Fine.class, 90);
        ListView list = fine.findViewById(R.id.listViewU);
        assertEquals(Arrays.asList("Generica|genericaEP", "Igiene personale|SrvIgiene"), rows(list));
        fine.btnFine_Click(null);
        assertEquals("Selezionare almeno una prestazione", dialog());
        tick(list, 0);
        tick(list, 1);
        ((TextView) fine.findViewById(R.id.textserialNfCUtenteU)).setText("ffffffff");
        fine.btnFine_Click(null);
        assertEquals("Lettura badge NFC non coincidente [ffffffff] [0a1b2c3d]", dialog());
        assertEquals(1, punches(db).size());

        // The note panel replaces frameFine while it is open. btnChiudiNote shows frameFine again
        // and hides frameNote, and the typed text is kept for the next save.
        fine.btnNote_Click(null);
        assertEquals(View.GONE, fine.findViewById(R.id.frameFine).getVisibility());
        ((EditText) fine.findViewById(R.id.etNote)).setText("Tutto \"bene\"");
        fine.btnChiudiNote_Click(null);
        assertEquals(View.VISIBLE, fine.findViewById(R.id.frameFine).getVisibility());
        assertEquals(View.GONE, fine.findViewById(R.id.frameNote).getVisibility());
        ((TextView) fine.findViewById(R.id.textserialNfCUtenteU)).setText("0a1b2c3d");
        fine.btnFine_Click(null);
        assertEquals("U 0a1b2c3d PAI101 0 Tutto \"bene\"", punches(db).get(1));
        assertEquals(Arrays.asList("genericaEP", "SrvIgiene"), column(db, "RelTimAppTimbrature", 2));
        // Column 1 is the punch id: both linked services point to punch 2, the exit.
        assertEquals(Arrays.asList("2", "2"), column(db, "RelTimAppTimbrature", 1));
        assertEquals(120 - 90, db.TrovaPastiPAI("PAI101"));
        assertEquals(OnePage.class.getName(), nextStarted().getComponent().getClassName());
        // The next home() sends the exit. The stub's second JSON body carries the note under
        // "Nota" with its quotes intact, which the JSON parse proves.
        home();
        assertEquals("Tutto \"bene\"", new org.json.JSONObject(ws.punches.get(1)).getString("Nota"));
    }

    /**
     * Elenco lists the newest punch first. Each row shows the activity, the day, the kind (Inizio
     * or Fine) with its time, and "(Tr)" or "(nTr)" by send flag. Only id 1 is marked sent, and
     * the exit stored 45 minutes later shows 10:45 against 10:00.
     */
    @Test
    public void elencoListsEachPunchWithItsTimeAndSentMark() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        db.salvaInizioDateTime("0a1b2c3d", "Ufficio", "E", NOW);
        db.salvaInizioDateTime("0a1b2c3d", "Ufficio", "U", NOW + 45 * 60000L);
        db.salvainvioDati("1");
        Elenco elenco = open(Elenco.class);
        assertEquals(Arrays.asList("Ufficio|05-03-2026  Fine 10:45 (nTr)", "Ufficio|05-03-2026  Inizio 10:00 (Tr)"),
                rows(elenco.findViewById(R.id.listView1)));
    }

    /**
     * Three punches at NOW, NOW+1 min and NOW+2 min alternate E, U, E, and only id 1 is marked
     * sent. So the bar counts 2 to send, and the stub receives idtransizione 2 and then 3, each
     * exactly once.
     */
    @Test
    public void trasmettiDatiSendsEveryUnsentPunchOnce() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        for (int i = 0; i < 3; i++) db.salvaInizioDateTime("0a1b2c3d", "Ufficio", i % 2 == 0 ? "E" : "U", NOW + i * 60000L);
        db.salvainvioDati("1");
        trasmetti_dati screen = open(trasmetti_dati.class);
        screen.btnAvvia_Click(null);
        android.widget.ProgressBar bar = screen.findViewById(R.id.pBar);
        // The bar already reads 2 of 2 right after the click. The sends are then awaited until
        // every flag is "1", and pause(300) gives any repeated send time to arrive before the
        // count is checked.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        waitFor("the sends", () -> column(db, "TimAppTimbrature", 12).equals(Arrays.asList("1", "1", "1")));
        pause(300);
        assertEquals(2, ws.punches.size());
        assertTrue(ws.punches.get(0).contains("\"idtransizione\":\"2\""));
        assertTrue(ws.punches.get(1).contains("\"idtransizione\":\"3\""));
    }

    /**
     * An E/U pair 90 minutes apart, with setSelection(2) choosing the third entry of the
     * zero-based month spinner, gives one row of 01:30 and a total of 01:30. Afterwards
     * generadati, with a registered badge, succeeds, shows its toast and returns to OnePage.
     */
    @Test
    public void riepilogoMensileShowsTheServiceSummaryAndGeneradatiClosesOnSuccess() {
        DbManager db = register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        db.salvaInizioDateTime("0a1b2c3d", "Ufficio", "E", NOW);
        db.salvaInizioDateTime("0a1b2c3d", "Ufficio", "U", NOW + 90 * 60000L);
        home();
        RiepilogoMensile summary = open(RiepilogoMensile.class);
        ((EditText) summary.findViewById(R.id.etanno)).setText("2026");
        ((android.widget.Spinner) summary.findViewById(R.id.spinner_month)).setSelection(2);
        summary.btnMostra_Click(null);
        waitFor("the summary", () -> text(summary, R.id.txtdati).contains("Totale"));
        assertEquals("05/03/2026 01:30\nTotale 01:30", text(summary, R.id.txtdati));

        generadati gen = open(generadati.class);
        gen.btnGeneraDati_Click(null);
        waitFor("the data", gen::isFinishing);
        assertEquals("Dati  Generati ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(OnePage.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Badge B999 is written directly together with transmission settings and is never registered
     * with the stub, which refuses it. The screen toasts the failure, stays open and starts
     * nothing.
     */
    @Test
    public void generadatiStaysWhenTheServiceRefuses() {
        new DbManager(app()).salvaAnagrafica("Rossi", "Anna", "", "B999", "OU", "");
        new DbManager(app()).salvaTrasmissioneDati(2, 1, "http://service.example/ws/", "+39000000000", "1");
        generadati gen = open(generadati.class);
        gen.btnGeneraDati_Click(null);
        waitFor("the answer", () -> "Dati NON Generati ".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(gen.isFinishing());
        assertNull(nextStarted());
    }

    /**
     * btnSalva checks the password first, then requires both a badge number and a read tag. A tag
     * delivered through newIntent shows as "ab01"; saving then reports that serial to the stub for
     * badge B777 and returns to OnePage.
     */
    @Test
    public void segnalazioneNfcSendsTheTagForTheBadgeWithTheRightPassword() {
        register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        org.robolectric.android.controller.ActivityController<segnalazioneNFC> c =
                Robolectric.buildActivity(segnalazioneNFC.class, screen(segnalazioneNFC.class)).setup();
        segnalazioneNFC screen = c.get();
        ((EditText) screen.findViewById(R.id.txtpassword)).setText("sbagliata");
        screen.btnSalva_Click(null);
        assertEquals("Password errata", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.txtpassword)).setText("S10exS4");
        ((EditText) screen.findViewById(R.id.txtNumeroBadge)).setText("B777");
        screen.btnSalva_Click(null);
        assertEquals("Manca numero badge o NCF non letto", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        c.newIntent(tag((byte) 0x01, (byte) 0xAB));
        assertEquals("ab01", text(screen, R.id.txtnfc));
        screen.btnSalva_Click(null);
        waitFor("the report", screen::isFinishing);
        assertEquals("ab01", ws.serialOf("B777"));
        assertEquals(OnePage.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * AggiornaAPK loads the file name from the service before showing it. The button queues
     * exactly one DownloadManager request, whose URI is the service address followed by that file
     * name.
     */
    @Test
    public void aggiornaApkShowsTheFileAndQueuesItsDownload() {
        register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        AggiornaAPK screen = open(AggiornaAPK.class);
        waitFor("the file name", () -> text(screen, R.id.heading).length() > 0);
        assertEquals("TimbApp_B_9.9.apk", text(screen, R.id.heading));
        screen.findViewById(R.id.btn).performClick();
        android.app.DownloadManager dm = (android.app.DownloadManager) app().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://service.example/ws/TimbApp_B_9.9.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }
}
