/*
 * Exercises the day-centre screens through their real views. ElencoBeneficiari moves people
 * between the absent and present lists with synthesized swipe gestures and menu taps.
 * GestioneBeneficiario books and cancels meals, sends messages and buys meals.
 * acquistaMinutiServizio buys service minutes, and RiepilogoPasti groups meals by day, month and
 * year. The touch helpers feed MotionEvents through SwipeMenuListView's dispatch path and idle the
 * main looper after each one. The tests check both the local database and what the ws double
 * received, waiting for background sends with waitFor.
 */
package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dornera.timbappnfc_b.swipemenulistview.SwipeMenuListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dornera.timbappnfc_b.OlderScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DayCentreTest extends ServiceTest {

    /**
     * The value is long, so 40 * DAY = 3,456,000,000 ms does not overflow int arithmetic.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Keeps the list's order, so the assertions also check the sort order.
     */
    static List<String> names(List<Model> list) {
        List<String> names = new ArrayList<>();
        for (Model m : list) names.add(m.getName());
        return names;
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event uses the same down and event time; idle runs any tasks the event posted
        // before the next event is sent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    /** Swipes the row in the direction (1: right to left, -1: left to right) and returns its menu. */
    static ViewGroup swipe(SwipeMenuListView list, int row, int direction) {
        idle();
        // Rows are indexed from the first visible position, the same way startGesture looks them
        // up.
        ViewGroup r = (ViewGroup) list.getChildAt(row - list.getFirstVisiblePosition());
        // The gesture starts 10 px inside the edge the swipe moves away from, at the row's
        // vertical centre.
        float y = r.getTop() + r.getHeight() / 2f, x = direction == 1 ? list.getWidth() - 10 : 10;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // After the four moves dx is -200 times direction, so the row's offset is min(200, menu
        // width). That opens any menu up to 400 px wide, because ACTION_UP keeps the offset from
        // the last move.
        for (int i = 0; i < 4; i++) touch(list, MotionEvent.ACTION_MOVE, x -= 50 * direction, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        // Child 1 is the menu, because SwipeMenuLayout inserts the content at index 0.
        return (ViewGroup) r.getChildAt(1);
    }

    static void swipeAndTap(SwipeMenuListView list, int row) {
        // Taps the first menu button, which goes through SwipeMenuListView.onMenuItemClick.
        swipe(list, row, 1).getChildAt(0).performClick();
        idle();
    }

    DbManager dayCentre() {
        // Registers with the rbusata_CD choice and checks that starting the day leads to
        // ElencoBeneficiari.
        DbManager db = register("Ferri", "Lucia", "B300", R.id.rbusata_CD);
        home().btnInizio_Click(null);
        assertEquals(ElencoBeneficiari.class.getName(), nextStarted().getComponent().getClassName());
        return db;
    }

    @Test
    public void elencoBeneficiariMovesPeopleBetweenAbsentAndPresentBySwipe() {
        DbManager db = dayCentre();
        db.salvaConsumoPasto("PAI302", "1", NOW);
        db.salvaConsumoPasto("PAI999", "1", NOW); // a code that is not in the list
        ElencoBeneficiari screen = open(ElencoBeneficiari.class);
        SwipeMenuListView absent = screen.findViewById(R.id.listView), present = screen.findViewById(R.id.listViewPresenti);
        assertEquals(Arrays.asList("Amato Bruno", "Colombo Dora*", "Esposito Franco"), names(screen.modelArrayList));
        // The count covers both saved meals, including the one for the code that is not in the
        // list.
        assertEquals("Pasti: 2", text(screen, R.id.txtpasti));
        TextView colombo = ((ViewGroup) absent.getChildAt(1)).findViewById(R.id.tv_name);
        // Colombo's code, PAI302, has a meal saved today, and the name is expected in green.
        assertEquals(Color.GREEN, colombo.getCurrentTextColor());

        // Swiping and tapping absent row 1 moves Colombo to the present list; one punch is then
        // expected at ws.
        swipeAndTap(absent, 1);
        assertEquals(Arrays.asList("Amato Bruno", "Esposito Franco"), names(screen.modelArrayList));
        assertEquals(Arrays.asList("Colombo Dora*"), names(screen.modelArrayListPresenti));
        waitFor("the entry sent", () -> ws.punches.size() == 1);
        swipeAndTap(present, 0);
        assertEquals(Arrays.asList("Amato Bruno", "Colombo Dora*", "Esposito Franco"), names(screen.modelArrayList));
        swipeAndTap(absent, 0);
        // Records in save order: entry and exit for Colombo, then entry for Amato, whose code is
        // PAI301.
        assertEquals(Arrays.asList("E PAI302", "U PAI302", "E PAI301"), verso(db));
        waitFor("the data sent", () -> ws.punches.size() == 3);

        // A fresh screen rebuilds both lists from the stored records: Amato present, Colombo
        // absent.
        ElencoBeneficiari reopened = open(ElencoBeneficiari.class);
        assertEquals(Arrays.asList("Colombo Dora*", "Esposito Franco"), names(reopened.modelArrayList));
        assertEquals(Arrays.asList("Amato Bruno"), names(reopened.modelArrayListPresenti));

        ((ViewGroup) ((SwipeMenuListView) reopened.findViewById(R.id.listView)).getChildAt(0))
                .findViewById(R.id.tv_name).performClick();
        // Tapping a name opens GestioneBeneficiario with that row's code and name as extras.
        Intent next = nextStarted();
        assertEquals(GestioneBeneficiario.class.getName(), next.getComponent().getClassName());
        assertEquals("PAI302", next.getStringExtra("CodicePAI"));
        assertEquals("Colombo Dora*", next.getStringExtra("Beneficiario"));
    }

    @Test
    public void optionMenuSetsTheSwipeDirection() {
        dayCentre();
        ElencoBeneficiari screen = open(ElencoBeneficiari.class);
        SwipeMenuListView absent = screen.findViewById(R.id.listView);
        MenuItem right = new RoboMenuItem(R.id.action_right), left = new RoboMenuItem(R.id.action_left);
        // After action_right, a right-to-left swipe leaves the menu hidden and a left-to-right
        // swipe shows it, so action_right selects direction -1.
        screen.onOptionsItemSelected(right);
        // The returned view is the menu, which is visible only while the row's offset is above 0.
        assertEquals(View.INVISIBLE, swipe(absent, 0, 1).getVisibility());
        assertEquals(View.VISIBLE, swipe(absent, 0, -1).getVisibility());
        screen.onOptionsItemSelected(left);
        assertEquals(View.VISIBLE, swipe(absent, 1, 1).getVisibility());
    }

    static List<String> verso(DbManager db) {
        List<String> v = new ArrayList<>();
        // Pairs each record's direction with its code, in the order column returns them.
        List<String> code = column(db, "TimAppTimbrature", 8), dir = column(db, "TimAppTimbrature", 11);
        for (int i = 0; i < code.size(); i++) v.add(dir.get(i) + " " + code.get(i));
        return v;
    }

    static GestioneBeneficiario gestione(String pai) {
        // Opens GestioneBeneficiario the way the list does, with a fixed name and the given code.
        return open(screen(GestioneBeneficiario.class).putExtra("Beneficiario", "Amato Bruno").putExtra("CodicePAI", pai),
                GestioneBeneficiario.class);
    }

    @Test
    public void gestioneBeneficiarioBooksAndCancelsTodaysMeal() {
        DbManager db = dayCentre();
        GestioneBeneficiario g = gestione("PAI301");
        Button meal = g.findViewById(R.id.btnPasto);
        // Booking lowers the count from 10 to 9 and returns to ElencoBeneficiari; cancelling
        // restores 10 and the button label switches back.
        assertEquals("Prenota Pasto (10)", meal.getText().toString());
        g.btnPasto_Click(null);
        assertEquals(9, db.TrovaPastiPAI("PAI301"));
        assertEquals(ElencoBeneficiari.class.getName(), nextStarted().getComponent().getClassName());
        g = gestione("PAI301");
        assertEquals("Annulla Pasto (9)", ((Button) g.findViewById(R.id.btnPasto)).getText().toString());
        g.btnPasto_Click(null);
        assertEquals(10, db.TrovaPastiPAI("PAI301"));
        assertEquals("Prenota Pasto (10)", ((Button) gestione("PAI301").findViewById(R.id.btnPasto)).getText().toString());

        // With no meals left for PAI303, the meal button is disabled.
        db.upgPastiPai("update TimAppAP SET NumeroPasti=0 Where CodiceAttivita='PAI303'");
        assertFalse(gestione("PAI303").findViewById(R.id.btnPasto).isEnabled());
    }

    @Test
    public void gestioneBeneficiarioSendsMessagesAndMealPurchases() {
        DbManager db = dayCentre();
        db.salvaConsumoPasto("PAI301", "1", NOW);
        // PAI301 now has 0 meals in TimAppAP and one consumption saved.
        db.upgPastiPai("update TimAppAP SET NumeroPasti=0 Where CodiceAttivita='PAI301'");
        GestioneBeneficiario g = gestione("PAI301");
        g.btnInviaMessaggio_Click(null);
        assertEquals(View.VISIBLE, g.findViewById(R.id.framemessaggio).getVisibility());
        ((EditText) g.findViewById(R.id.editmsg)).setText("Portare la ricetta");
        g.btnInvia_Click(null);
        waitFor("the message", () -> g.findViewById(R.id.framepulsanti).getVisibility() == View.VISIBLE);
        // The message text and its key are expected in lower case at ws.
        assertEquals(Arrays.asList("portare la ricetta"), ws.sms.get("pai301"));
        g.btnInviaMessaggio_Click(null);
        // Reopening the message frame loads the sent text back into infosms.
        waitFor("the info", () -> text(g, R.id.infosms).equals("portare la ricetta"));

        g.btnAcquistoPasti_Click(null);
        ((EditText) g.findViewById(R.id.editPasti)).setText("20");
        ((EditText) g.findViewById(R.id.editImporto)).setText("100");
        ((EditText) g.findViewById(R.id.editVCC)).setText("123");
        // Without a payment date the purchase stops at a toast, and nothing reaches ws.
        g.btnInviaAcquistoPasti_Click(null);
        assertEquals("Dati non completi", ShadowToast.getTextOfLatestToast());
        assertTrue(ws.purchases.isEmpty());
        ((EditText) g.findViewById(R.id.editDataPagamento)).setText("05/03/2026");
        g.btnInviaAcquistoPasti_Click(null);
        waitFor("the purchase", () -> g.findViewById(R.id.frameacquistopasti).getVisibility() == View.GONE);
        // Fields are joined with ';' in this order: code, meals, amount, VCC, date and
        // registration code, all in lower case.
        assertEquals(Arrays.asList("pai301;20;100;123;05/03/2026;b300"), ws.purchases);
        // Worked example: 0 + 20 - 1 = 19.
        assertEquals("20 bought, 1 not sent yet", 19, db.TrovaPastiPAI("PAI301"));
        assertEquals("Annulla Pasto (19)", ((Button) g.findViewById(R.id.btnPasto)).getText().toString());
        assertTrue("bought meals enable the button", g.findViewById(R.id.btnPasto).isEnabled());
    }

    @Test
    public void acquistaMinutiServizioSendsTheMinutesThatComeBackAsCredit() {
        register("Rossi", "Anna", "B100", R.id.rbusata_OU);
        home();
        acquistaMinutiServizio a = open(screen(acquistaMinutiServizio.class)
                .putExtra("beneficiario", "Bianchi Maria").putExtra("codiceattivita", "PAI101"), acquistaMinutiServizio.class);
        ((EditText) a.findViewById(R.id.ore)).setText("0");
        ((EditText) a.findViewById(R.id.minuti)).setText("0");
        a.btnInviaAcquisto_Click(null);
        assertEquals("Dati non completi", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.ore)).setText("");
        a.btnInviaAcquisto_Click(null);
        assertEquals("Riempire tutti i campi", OperatorDayTest.dialog());
        ((EditText) a.findViewById(R.id.ore)).setText("1");
        ((EditText) a.findViewById(R.id.minuti)).setText("30");
        a.btnInviaAcquisto_Click(null);
        assertEquals("Dati non completi", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.editImporto)).setText("45");
        ((EditText) a.findViewById(R.id.editVCC)).setText("999");
        ((EditText) a.findViewById(R.id.editDataPagamento)).setText("05/03/2026");
        a.btnInviaAcquisto_Click(null);
        waitFor("the purchase", () -> "Acquisto  avvenuto con successo".equals(ShadowToast.getTextOfLatestToast()));
        // 1 h 30 min is sent as 90 minutes.
        assertEquals(Arrays.asList("pai101;90;45;999;05/03/2026;b100"), ws.purchases);
        home();
        // The expected credit is 210: 120 plus the 90 minutes that were sent.
        assertEquals(120 + 90, new DbManager(app()).TrovaPastiPAI("PAI101"));
    }

    @Test
    public void riepilogoPastiGroupsTheMealsByDayMonthAndYear() {
        DbManager db = dayCentre();
        db.salvaConsumoPasto("PAI301", "1", NOW);
        db.salvaConsumoPasto("PAI302", "1", NOW);
        db.salvaConsumoPasto("PAI301", "1", NOW + DAY);
        db.salvaConsumoPasto("PAI303", "1", NOW + 40 * DAY);
        RiepilogoPasti r = open(RiepilogoPasti.class);
        ((EditText) r.findViewById(R.id.etanno)).setText("2026");
        ((Spinner) r.findViewById(R.id.spinner_month)).setSelection(2);
        int[] levels = {R.id.rbdata, R.id.rbamese, R.id.rbanno};
        List<List<String>> shown = new ArrayList<>();
        // Each level redraws the grid, and its rows are read as count|label. The meal saved 40
        // days on appears at none of the three levels.
        for (int level : levels) {
            ((RadioButton) r.findViewById(level)).setChecked(true);
            r.btnMostra_Click(null);
            shown.add(OperatorDayTest.rows((GridView) r.findViewById(R.id.gridview)));
        }
        assertEquals(Arrays.asList(Arrays.asList("2|05/03/2026", "1|06/03/2026"), Arrays.asList("3|Marzo"),
                Arrays.asList("3|2026")), shown);
    }
}
