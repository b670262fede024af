/*
 * Shows a live clock, the current date, the stored user's details and connection priority, and
 * decides which panel and action buttons are available. onCreate reuses the chronometer base
 * passed in "time", loads the preference start time and starts the once-per-second clock thread.
 * It then reads row "1" from DbManager. If that row's column 17 is 1, it runs TaskNetwork with the
 * url, serial and SMS columns and swaps the setup frame for the start frame. mostraDatiInizio
 * enables Inizio or Fine from the first record of elencoReltimbratureAttivita, and compilaRecordTR
 * shows two record counts. Every navigation button calls stopmAuthTask before starting another
 * activity, and Inizio and Fine also pass the chronometer base on and finish this screen.
 */
package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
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

public class Main extends AppCompatActivity {
    Thread myThread;
    private static final String MY_PREFERENCES = "MyPref" ;

    private CursorAdapter adapter;

    private DbManager db=null;

    String SerialNumber="";

    private static final String PREF_STARTTIME= "starttime"    ;
    TextView txtrecinviati;
           boolean stopRun = false;
    /**
     * Created in onCreate only when the row-"1" cursor is non-null; stopmAuthTask skips it while
     * null.
     */
    TaskNetwork mAuthTask = null;
    /**
     * Reused for both the row-"1" query and the activity list query; each use closes it before the
     * next.
     */
    Cursor rs=null;


    String usata="";

    public long startTime = 0;

    private NfcAdapter mAdapter;
    String serialNFC= "";
    boolean enabled_nfc = false;

    private final String[][] techList = new String[][] {
            new String[] {
                    NfcA.class.getName(),
                    NfcB.class.getName(),
                    NfcF.class.getName(),
                    NfcV.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName(),
                    Ndef.class.getName()
            }
    };

    TextView timestampText;

    Chronometer simpleChronometer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer); // initiate a chronometer

        // Requires a "time" extra holding a decimal long, as sent by Login; it becomes the
        // chronometer base.
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase( startTime);  // set starting time
        Log.d("MainMilli=",""+startTime);

        simpleChronometer.setFormat(null);
        simpleChronometer.start(); // start a chronometer

        // Overwrites startTime with the stored preference, leaving the chronometer base from the
        // extra.
        readPreferencesData();

        timestampText = (TextView)findViewById(R.id.textClock1);

        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();


        TextView Campodata = (TextView) findViewById(R.id.textData);
        // Date text is computed once here, while the clock text is refreshed every second by
        // doWork.
        Campodata.setText(dataCorrente());

        FrameLayout frameSettaggio=(FrameLayout)findViewById(R.id.frameSettaggio);
        // Starts with the setup frame shown and the start frame hidden; they are swapped later
        // only if the data is confirmed.
        frameSettaggio.setVisibility(View.VISIBLE);

        FrameLayout frameInizio=(FrameLayout)findViewById(R.id.frameInizio);
        frameInizio.setVisibility(View.GONE);

        boolean confermadati =false;

        String url="";
        String servizioSMS="";

        db = new DbManager(this);
        rs = db.query("1");

        if ( rs !=null) {
            rs.moveToFirst();
            // An empty cursor leaves url, servizioSMS and SerialNumber empty and confermadati
            // false.
            if (rs.isAfterLast() == false) {

                // Column 17 must parse as an int; only the value 1 counts as confirmed.
                if (Integer.parseInt(rs.getString(17)) == 1)
                { confermadati =true; }

                url = rs.getString(10);
                servizioSMS= rs.getString(13);
                TextView textnominativoView = (TextView) findViewById(R.id.textnominativo);
                // The name line is column 2, a space, then column 1.
                textnominativoView.setText( rs.getString(2) + " " +  rs.getString(1));

                TextView textbadgeView = (TextView) findViewById(R.id.textbadge);
                textbadgeView.setText( rs.getString(3));

                // Column 7 equal to 1 wins over column 8. For example, 0 and 1 give
                // "Internet/SMS", and 0 and 0 give the no-priority text.
                if  (Integer.parseInt(rs.getString(7).trim()) ==1)
                {
                    TextView txtconnessione = (TextView) findViewById(R.id.txtconnessione);
                    txtconnessione.setText("Connessione SMS/Internet");
                } else
                {
                    if  (Integer.parseInt(rs.getString(8).trim()) ==1)
                    {
                        TextView txtconnessione = (TextView) findViewById(R.id.txtconnessione);
                        txtconnessione.setText("Connessione Internet/SMS");
                    }  else {
                        TextView txtconnessione = (TextView) findViewById(R.id.txtconnessione);
                        txtconnessione.setText("Nessuna Priorit\u00e0 di connessione attiva ");
                    }
                }

                SerialNumber = rs.getString(5);

            }
            rs.close();
            // The task is created even when not confirmed so the toast below can report its
            // status.
            mAuthTask = new TaskNetwork(this);


            if (!confermadati) { Toast.makeText(Main.this, "Dati NON confermati "+mAuthTask.getStatus() , Toast.LENGTH_SHORT).show(); } else
            {

                // Runs only for confirmed data, with arguments "", url, serial and SMS service in
                // that order.
                mAuthTask.execute( "", url, SerialNumber, servizioSMS);
            }

            // Runs only when the first cursor was non-null, after it is closed, since
            // mostraDatiInizio reassigns rs.
            mostraDatiInizio();
            compilaRecordTR();
        }

        // Confirmed data shows the start frame and hides the setup frame.
        if (confermadati)

        {
            FrameLayout inizio=(FrameLayout)findViewById(R.id.frameInizio);
            inizio.setVisibility(View.VISIBLE);

            FrameLayout settaggio=(FrameLayout)findViewById(R.id.frameSettaggio);
            settaggio.setVisibility(View.GONE);
        }

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            Toast.makeText(this, "Il dispositivo non supporta gli NFC.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Toast.makeText(this, "action True : Letura TAG", Toast.LENGTH_SHORT ).show();
            byte[] idtag = null;
            String tagInfo = "";

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Bytes are emitted from last to first, each masked to 0..255 and printed as two hex
            // digits. A null tag leaves the text empty.
            if (tag != null) {
                idtag = tag.getId();
                // tag id bytes in reverse order
                for(int i = idtag.length - 1; i>=0; i--){
                    tagInfo += String.format("%02x", idtag[i] & 0xFF);
                }
            }

            // show the tag id
            TextView txtSerialNumber =
                    (TextView) findViewById(R.id.textView3) ;
            txtSerialNumber.setText (tagInfo);
        } else {
            Toast.makeText(this, "action False  : Letura TAG : "+action , Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Foreground dispatch is enabled here and disabled in onPause only while enabled_nfc is
        // true, keeping the two calls paired.
        if (enabled_nfc) setupForegroundDispatch(this, mAdapter);
    }


    @Override
    public void onPause() {
        if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }


    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());

        // SINGLE_TOP routes tag intents to this running instance through onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        String[][] techList = new String[][]{};

        // you can add more filters here
        IntentFilter[] filters = new IntentFilter[1];
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    @Override
    public void onBackPressed() {
        // Back is consumed without calling super, so it does nothing here.
        return;
    }

    public void assegnaid(String id) {
        txtrecinviati.setText(id);
    }

    public long getTimeMills() {
        return SystemClock.elapsedRealtime() -  simpleChronometer.getBase(  ) ;
    }
    public void readPreferencesData() {
        SharedPreferences msharedPreferences= getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String txtstarttime = msharedPreferences.getString(PREF_STARTTIME, "No Preferences!");

        // The default string is a sentinel for no stored value and maps to 0; other stored text
        // must parse as a long.
        if (txtstarttime.equals("No Preferences!")) {
            startTime = 0;
        } else {
            startTime = Long.parseLong(txtstarttime);
        }

    }
    public String dataCorrente(){
        // Date-only text for stored start time plus milliseconds elapsed since the chronometer
        // base.
        return utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills() );
    }

    public void mostraDatiInizio(){
        // All three unlock controls start hidden; only an in-progress record below shows them
        // again.
        CheckBox chk=(CheckBox)findViewById(R.id.chkSblocca);
        chk.setVisibility(View.INVISIBLE);

        EditText edtInizioAttivita=(EditText)  findViewById(R.id.txtdescrizioneattivita);
        edtInizioAttivita.setVisibility(View.INVISIBLE);

        Button btnSblocca=(Button)  findViewById(R.id.btnSblocca);
        btnSblocca.setVisibility(View.INVISIBLE);

        rs = db.elencoReltimbratureAttivita();
        if ( rs !=null) {
            rs.moveToFirst();
            if (rs.isAfterLast() == false) {

                // Column 12 equal to "E" (after trim) means an activity is shown as in progress.
                // The text is built from column 0, columns 2/3/4 joined by "/", and columns 5:6 as
                // the start time. In that case Inizio is disabled and the unlock controls appear.
                if  (rs.getString(12).trim().toString().equals("E"))
                { edtInizioAttivita=(EditText)  findViewById(R.id.txtdescrizioneattivita);
                    edtInizioAttivita.setVisibility(View.VISIBLE);
                    edtInizioAttivita.setText("Attivit\u00e0 in corso " + rs.getString(0) + "\n del " + rs.getString(2) + "/" + rs.getString(3) + "/" + rs.getString(4)+"\nInizio " + rs.getString(5)+":" + rs.getString(6));
                Button btnInizio = (Button) findViewById(R.id.btnInizio);
                btnInizio.setEnabled(false); //disable

                chk=(CheckBox)findViewById(R.id.chkSblocca);
                chk.setVisibility(View.VISIBLE);

                btnSblocca=(Button)  findViewById(R.id.btnSblocca);
                btnSblocca.setVisibility(View.VISIBLE);

            } else {
                    // Any other column-12 value, an empty cursor or a null cursor disables Fine
                    // instead, so exactly one of Inizio and Fine is disabled.
                    Button btnFine = (Button) findViewById(R.id.btnFine);
                    btnFine.setEnabled(false); //disable
                }

            } else {
                Button btnFine = (Button) findViewById(R.id.btnFine);
                btnFine.setEnabled(false); //disable
            }
            rs.close();
        }   else { Button btnFine = (Button) findViewById(R.id.btnFine);
                   btnFine.setEnabled(false); //disable
                }
    }

    public void btnSblocca_Click(View v){
        CheckBox chkBox = (CheckBox) findViewById(R.id.chkSblocca);

        // The unlock path reaches btnInizio_Click even though the Inizio button was disabled, but
        // only with the checkbox ticked.
        if(chkBox.isChecked()) {
        btnInizio_Click(v);
        }
    }

    public void compilaRecordTR(){
        TextView textRecordTr= (TextView)findViewById(R.id.textRecordTr);
        // Formats as "Tr." + ConteggioinvioDati + "/" + ConteggioDati. For example, 3 and 10 give
        // "Tr.3/10".
        textRecordTr.setText("Tr."+db.ConteggioinvioDati()+ "/"+ db.ConteggioDati());
    }

    public void btnElenco_Click(View w)  {
       apriElenco();
    }

    public void apriElenco(){
        stopmAuthTask();
        Intent nuovaActivity;

        nuovaActivity = new Intent(this, Elenco.class );
        // The chronometer base goes along as a decimal string so the next screen can keep the same
        // clock.
        nuovaActivity.putExtra("time", ""+ simpleChronometer.getBase() );
        startActivity(nuovaActivity);

    }

    public  void stopmAuthTask(){
        Log.d("Lista btnElenco_Click "," = btnElenco_Click " );

        // With no task created, nothing is cancelled. Otherwise cancel(true) and onCancelled are
        // each called twice around the status log.
        if(mAuthTask!=null) {
            mAuthTask.cancel(true);
            mAuthTask.onCancelled();
            Log.d("Lista mAuthTask "," = mAuthTask " + mAuthTask.getStatus());
            mAuthTask.onCancelled();
            mAuthTask.cancel(true);
        }

    }

    public void btnSettaggio_Click(View w)  {
        stopmAuthTask();

        Intent nuovaActivity;
        nuovaActivity = new Intent(this, Settaggio.class );
        // Settaggio is opened with id "0" here, while btnImpostazione_Click and the settings menu
        // item pass "1".
        nuovaActivity.putExtra("id", "0" );
        startActivity(nuovaActivity);
    }

    public void btnImpostazione_Click(View w)  {
        stopmAuthTask();

        Intent nuovaActivity;
        nuovaActivity = new Intent(this, Settaggio.class );
        nuovaActivity.putExtra("id", "1" );
        startActivity(nuovaActivity);

    }

    public void btnInizio_Click(View w)  {

        // Elenco is started first through apriElenco, then Inizio, and then this screen finishes.
        apriElenco();

        stopmAuthTask();

        Intent nuovaActivity;

        nuovaActivity = new Intent(this, Inizio.class );
        nuovaActivity.putExtra("time", ""+ simpleChronometer.getBase() );
        nuovaActivity.putExtra("id", "1" );
        startActivity(nuovaActivity);
        this.finish();

    }

    public void btnFine_Click(View w)  {
        stopmAuthTask();

        Intent nuovaActivity;

        nuovaActivity = new Intent(this, Fine.class );
        nuovaActivity.putExtra("time", ""+ simpleChronometer.getBase() );
        nuovaActivity.putExtra("id", "1" );
        startActivity(nuovaActivity);
        this.finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

        @Override
        public boolean onOptionsItemSelected (MenuItem item) {
        Intent nuovaActivity;
        int id = item.getItemId();
         // Only action_settings is handled here; other items go to the superclass.
         if (id == R.id.action_settings) {
             nuovaActivity = new Intent(this, Settaggio.class );
             nuovaActivity.putExtra("id", "1" );
             startActivity(nuovaActivity);
                return true;
         }
         return super.onOptionsItemSelected(item);
       }

    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag cleared by sleep so the loop exits after
                    // onDestroy interrupts the thread; other exceptions are ignored.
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
                    // Time-only text for stored start plus elapsed time. Exceptions are swallowed
                    // so the per-second loop keeps running.
                    timestampText.setText( utility.convertTimeInMillisToTimeStringOnly(startTime + getTimeMills() ));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        myThread.interrupt();
        super.onDestroy();
    }
    }
