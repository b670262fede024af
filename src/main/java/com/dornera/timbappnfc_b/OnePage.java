/*
 * Runs the main screen: a navigation drawer, a live clock and date, the operator's stored
 * settings, and buttons that hand off to other screens. onCreate reads row "1" through DbManager
 * to fill the name, badge and connection labels, decide whether the data is confirmed and choose
 * which frame to show. It then starts network tasks through TaskNetwork and shows any activity
 * still open today. Screen changes first call stopmAuthTask and most pass the chronometer base as
 * the "time" extra so the clock keeps running in the next screen. A background thread refreshes
 * the time label once a second until onDestroy interrupts it.
 */
package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class OnePage extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    Thread myThread;

    private DbManager db = null;
    private CursorAdapter adapter;
    String SerialNumber = "";
    TextView txtrecinviati;
    TextView timestampText;
    Chronometer simpleChronometer;
    Intent nuovaActivity;
    boolean stopRun = false;
    /**
     * The main network task, created in onCreate only when the settings query returns a cursor.
     * stopmAuthTask dereferences it.
     */
    TaskNetwork mAuthTask = null;
    Cursor rs = null;
    public long startTime = 0;
    String serialNFC = "";
    private NfcAdapter mAdapter;
    boolean enabled_nfc = false;
    /**
     * Service address for the meal and version checks. It stays empty unless the settings row has
     * a non-empty badge.
     */
    String URLWS = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Hidden by default and shown again below only for operator type "CD".
        navigationView.getMenu().findItem(R.id.nav_riepilogopasti).setVisible(false);

        // Must run before the clock thread starts, since doWork reads the timestampText and
        // startTime that it sets.
        assegnadatatime();

        Runnable runner = new CountDownRunner();
        myThread = new Thread(runner);
        myThread.start();

        // The settings frame shows until the data is known to be confirmed; the swap happens after
        // the settings row is read.
        FrameLayout frameSettaggio = (FrameLayout) findViewById(R.id.frameSettaggio);
        frameSettaggio.setVisibility(View.VISIBLE);
        FrameLayout frameInizio = (FrameLayout) findViewById(R.id.frameInizio);
        frameInizio.setVisibility(View.GONE);

        Boolean confermadati = false;

        db = new DbManager(this);
        // Columns used below: 1 and 2 the displayed name, 3 badge, 5 serial, 7 and 8 connection
        // priority flags, 10 service URL, 13 SMS service, 14 operator type, 17 confirmed flag.
        rs = db.query("1");

        String url = "";
        String servizioSMS = "";
        String tipoOperatore = "";
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                // URLWS is filled only when a badge is stored, while url below always takes column
                // 10.
                if (!rs.getString(3).equals("")) {
                    URLWS = rs.getString(10);
                }
                // parseInt throws if column 17 is not a number, and only the value 1 counts as
                // confirmed.
                if (Integer.parseInt(rs.getString(17))==1){
                    confermadati = true;
                }

                url = rs.getString(10);
                servizioSMS = rs.getString(13);

                TextView txtUserName = (TextView) findViewById(R.id.textnominativo);
                txtUserName.setText(rs.getString(2) + " " + rs.getString(1));
                TextView txtBadge = (TextView) findViewById(R.id.textbadge);
                txtBadge.setText(rs.getString(3));

                // Column 7 equal to 1 takes precedence. Column 8 is checked only when 7 is not 1,
                // and trim allows padded values.
                if (Integer.parseInt(rs.getString(7).trim()) == 1) {
                    TextView txtconnessione = (TextView) findViewById(R.id.txtconnessione);
                    txtconnessione.setText("Connessione SMS/Internet");
                } else if (Integer.parseInt(rs.getString(8).trim()) == 1) {
                    TextView txtconnessione = (TextView) findViewById(R.id.txtconnessione);
                    txtconnessione.setText("Connessione Internet/SMS");
                } else {
                    TextView txtconnessione = (TextView) findViewById(R.id.txtconnessione);
                    txtconnessione.setText("Nessuna Priorità di connessione attiva ");
                }

                SerialNumber = rs.getString(5);

                tipoOperatore = rs.getString(14);
                if (tipoOperatore.equals("CD")) {
                    navigationView.getMenu().findItem(R.id.nav_riepilogopasti).setVisible(true);
                } else {
                    navigationView.getMenu().findItem(R.id.nav_riepilogopasti).setVisible(false);
                }
            }

            // Closed here because mostraDatiInizio later reassigns rs to another cursor.
            rs.close();

            mAuthTask = new TaskNetwork(this);
            // Unconfirmed data skips the main task and only reports its status. Confirmed data
            // starts it with the URL, serial and SMS service.
            if (confermadati == false){
                Toast.makeText(this, "Dati NON confermati " + mAuthTask.getStatus(), Toast.LENGTH_SHORT).show();
            } else {

                mAuthTask.execute("", url, SerialNumber, servizioSMS);
            }
            // These run even when the data is unconfirmed and use URLWS, which is empty when no
            // badge is stored.
            controllaPasti();
            controllaVersione();

            mostraDatiInizio(tipoOperatore);
            compilaRecordTR();
        }

        // Swaps to the start frame only for confirmed data. If the query returned no cursor, the
        // settings frame stays.
        if (confermadati == true){
            Toast.makeText(this, "tipoOperatore "+tipoOperatore, Toast.LENGTH_SHORT).show();
            frameInizio.setVisibility(View.VISIBLE);
            frameSettaggio.setVisibility(View.GONE);
        }

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
        }
    }

    public void assegnadatatime() {
        //-->Prendo data ora
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);

        // The "time" extra must hold an elapsedRealtime value as a decimal string. startTime is
        // replaced two lines on by the stored value, so the shown moment is that value plus the
        // time since the base.
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();

        startTime = utility.readPreferencesData(getApplicationContext());
        timestampText = (TextView) findViewById(R.id.textClock1);

        TextView txtDate = (TextView) findViewById(R.id.textData);
        // The date label is set only here, on create and on each resume, while the clock thread
        // updates just the time label.
        txtDate.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills()));
        Toast.makeText(this, "assegnadatatime.", Toast.LENGTH_LONG).show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Stopped before the switch so the main task does not keep running after this activity
        // finishes.
        stopmAuthTask();
        // nuovaActivity is a field, so an id matching no case leaves whatever Intent it last held.
        switch (id) {
            case R.id.nav_riepilogo:
                nuovaActivity = new Intent(this, Elenco.class);
                break;
            case R.id.nav_riepilogomensile:
                nuovaActivity = new Intent(this, RiepilogoMensile.class);
                break;
            case R.id.nav_riepilogopasti:
                nuovaActivity = new Intent(this, RiepilogoPasti.class);
                break;
            case R.id.nav_trasmetti_dati:
                stopmAuthTask();
                nuovaActivity = new Intent(this, trasmetti_dati.class);
                break;
            case R.id.nav_impostazioni:
                nuovaActivity = new Intent(this, Settaggio.class);
                break;
            case R.id.nav_dati:
                stopmAuthTask();
                nuovaActivity = new Intent(this, generadati.class);
                break;
            case R.id.nav_setNFC:
                nuovaActivity = new Intent(this, segnalazioneNFC.class);
                break;
            case R.id.nav_info:
                nuovaActivity = new Intent(this, Guida.class);
                break;
        }

        // Passing the base rather than the shown time lets the next screen continue the same
        // chronometer.
        nuovaActivity.putExtra("time", "" + simpleChronometer.getBase());
        nuovaActivity.putExtra("id", "1");
        startActivity(nuovaActivity);
        // This screen is finished so the next one replaces it. The drawer is still closed
        // afterwards.
        finish();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        String tagInfo = "";

        String action = intent.getAction();
        // Writes the tag id bytes from last to first as two lowercase hex digits each, so {0x01,
        // 0xAB} shows "ab01". A null tag clears the label.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Toast.makeText(this, "action True : Letura TAG", Toast.LENGTH_SHORT).show();
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                byte[] tagId = tag.getId();
                for (int i = tagId.length - 1; i >= 0; --i) {
                    tagInfo += String.format("%02x", tagId[i] & 0xff);
                }
            }
            TextView txtNfc = (TextView) findViewById(R.id.textView3);
            txtNfc.setText(tagInfo);

        } else {
            Toast.makeText(this, "action False  : Letura TAG : " + action, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-run on each resume, including right after onCreate, so the chronometer and date are
        // reset from the extra and the stored start value.
        assegnadatatime();
        // Foreground dispatch is registered only while enabled_nfc is true, and onPause removes it
        // under the same check.
        if (enabled_nfc){setupForegroundDispatch(this, mAdapter);}

    }
    @Override
    public void onPause() {
        if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    /**
     * Shared by the meal and version checks, so when both report, the later result decides the
     * button. Callbacks are posted to the UI thread before touching views. A result equal to "OK"
     * shows the upgrade button and anything else hides it.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean success, final String risultato) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (risultato.equals("OK")) {
                        Button btnUpg = (Button) findViewById(R.id.btnUpg);
                        btnUpg.setVisibility(View.VISIBLE);
                    } else {
                        Button btnUpg = (Button) findViewById(R.id.btnUpg);
                        btnUpg.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onResultFail(boolean success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Button btnUpg = (Button) findViewById(R.id.btnUpg);
                    btnUpg.setVisibility(View.GONE);
                }
            });
        }
    };

    protected void controllaPasti() {

        TaskNetwork controlloAuthTask = new TaskNetwork(this);
        controlloAuthTask.setOnResultListener(asynResult);
        // Sends the action name, the service URL and the badge text already shown, so it relies on
        // onCreate filling textbadge first.
        controlloAuthTask.execute("gettotalepasti", URLWS, "" + ((TextView) findViewById(R.id.textbadge)).getText());


    }

    protected void controllaVersione() {

        TaskNetwork controlloAuthTask = new TaskNetwork(this);
        controlloAuthTask.setOnResultListener(asynResult);
        // Sends the text of the version label as the value to check.
        controlloAuthTask.execute("getupg", URLWS,  "" + ((TextView) findViewById(R.id.textversione)).getText());

    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    public void assegnaid(String id) {
        txtrecinviati.setText(id);
    }

    /**
     * Milliseconds since the chronometer base.
     */
    public long getTimeMills() {
        return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
    }

    /**
     * Date part for the same moment the clock shows: the stored start value plus the elapsed
     * milliseconds.
     */
    public String dataCorrente() {
        return utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills());
    }

    public void mostraDatiInizio(String tipoOperatore)
    {
        // Starts from the locked state, with the unlock controls hidden and Fine disabled. They
        // are revealed only for an open activity dated today.
        String txtdata = ((TextView) findViewById(R.id.textData)).getText().toString();
        CheckBox chkSblocca = (CheckBox) findViewById(R.id.chkSblocca);
        chkSblocca.setVisibility(View.INVISIBLE);
        EditText edtInizioAttivita = (EditText) findViewById(R.id.txtdescrizioneattivita);
        edtInizioAttivita.setVisibility(View.INVISIBLE);
        Button btnSblocca = (Button) findViewById(R.id.btnSblocca);
        btnSblocca.setVisibility(View.INVISIBLE);
        Button btnFine = (Button) findViewById(R.id.btnFine);
        btnFine.setEnabled(false);

        // CD operators never get this view of an open activity.
        if (!tipoOperatore.equals("CD")) {

            rs = db.elencoReltimbratureAttivita();

            if (rs != null) {
                rs.moveToFirst();

                // & binds tighter than &&, so both string tests run only when the cursor has a
                // row. Column 12 must equal "E" after trimming, and columns 2, 3 and 4 joined with
                // slashes must equal the date label text exactly.
                if (!rs.isAfterLast() && rs.getString(12).trim().toString().equals("E")
                        & (rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4)).equals(txtdata))

                {
                    edtInizioAttivita.setVisibility(View.VISIBLE);
                    // Shows the activity from column 0, its date, and the start as column 5 ":"
                    // column 6.
                    edtInizioAttivita.setText("Attività in corso " + rs.getString(0) + "\n del " + rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4) + "\nInizio " + rs.getString(5) + ":" + rs.getString(6));

                    Button btnInizio = (Button) findViewById(R.id.btnInizio);
                    btnInizio.setEnabled(false);
                    chkSblocca.setVisibility(View.VISIBLE);
                    btnSblocca.setVisibility(View.VISIBLE);
                    btnFine.setEnabled(true);
                }
                rs.close();
            }
        }


    }

    /**
     * Restarting through btnInizio_Click needs the checkbox ticked first; otherwise the click does
     * nothing.
     */
    public void btnSblocca_Click(View v) {
        CheckBox chkBox = (CheckBox) findViewById(R.id.chkSblocca);
        if (chkBox.isChecked()) {
            btnInizio_Click(v);
        }
    }

    public  void compilaRecordTR(){
        TextView textRecordTr = (TextView) findViewById(R.id.textRecordTr);
        // Both counts arrive as strings. With 3 sent of 10 stored, the label reads "Tr.3/10". A
        // non-numeric count throws.
        int numerotrasmessi = Integer.parseInt(db.ConteggioinvioDati());
        int totaledati = Integer.parseInt(db.ConteggioDati());
        textRecordTr.setText("Tr."+ numerotrasmessi +"/"+ totaledati);
    }

    /**
     * This one neither finishes the screen nor sends "id".
     */
    public void btnElenco_Click(View w) {
        stopmAuthTask();
        Intent nuovaActivity = new Intent(this, Elenco.class);
        nuovaActivity.putExtra("time", "" + simpleChronometer.getBase());
        startActivity(nuovaActivity);
    }

    /**
     * Cancels the main network task. It expects mAuthTask to be non-null, as it is once onCreate
     * got a settings cursor.
     */
    public void stopmAuthTask(){
        Log.d("Lista btnElenco_Click ", " = btnElenco_Click ");
        mAuthTask.cancel(true);
        mAuthTask.onCancelled();
        if (mAuthTask != null){
            Log.d("Lista mAuthTask ", " = mAuthTask "+ mAuthTask.getStatus());
            mAuthTask.onCancelled();
            mAuthTask.cancel(true);


        }
    }

    /**
     * Opens settings with id "0" and closes this screen. btnImpostazione_Click passes "1" and
     * leaves this screen open.
     */
    public void btnSettaggio_Click(View w) {
        stopmAuthTask();
        Intent nuovaActivity = new Intent(this, Settaggio.class);
        nuovaActivity.putExtra("id", "0");
        startActivity(nuovaActivity);
        finish();
    }

    public void btnImpostazione_Click(View w) {
        stopmAuthTask();
        Intent nuovaActivity = new Intent(this, Settaggio.class);
        nuovaActivity.putExtra("id", "1");
        startActivity(nuovaActivity);
    }

    /**
     * Reads the operator type afresh from row "1". CD operators go to the beneficiary list and
     * others to Inizio.
     */
    public void btnInizio_Click(View w) {
        stopmAuthTask();

        db = new DbManager(this);

        rs = db.query("1");
        String tipoOperatore = "";
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                tipoOperatore = rs.getString(14);
            }
            rs.close();
        }

        // se è un operatore del CD va all'elenco dei beneficiari
        if (tipoOperatore.equals("CD")) {
            nuovaActivity = new Intent(this, ElencoBeneficiari.class);
        } else {
            nuovaActivity = new Intent(this, Inizio.class);
        }
        nuovaActivity.putExtra("time", "" + simpleChronometer.getBase());
        nuovaActivity.putExtra("id", "1");
        startActivity(nuovaActivity);
        finish();
    }

    public void btnFine_Click(View w) {
        stopmAuthTask();
        Intent nuovaActivity = new Intent(this, Fine.class);
        nuovaActivity.putExtra("time", "" + simpleChronometer.getBase());
        nuovaActivity.putExtra("id", "1");
        startActivity(nuovaActivity);
        finish();
    }

    /**
     * Leaves this screen open, unlike Inizio and Fine.
     */
    public void btnUpg_Click(View w) {
        stopmAuthTask();
        Intent nuovaActivity = new Intent(this, AggiornaAPK.class);
        nuovaActivity.putExtra("time", "" + simpleChronometer.getBase());
        startActivity(nuovaActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            // Loops until onDestroy interrupts it. The flag is set again after
            // InterruptedException so the loop ends, while other exceptions are dropped.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause di 1 secondi
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Shows only the time part of the stored start value plus elapsed
                    // milliseconds. Any exception is dropped until the next tick.
                    timestampText.setText(utility.convertTimeInMillisToTimeStringOnly(startTime + getTimeMills()));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Ends the clock loop so it stops posting to this activity.
        myThread.interrupt();
        super.onDestroy();
    }
}
