/*
 * Shows a running clock and waits for an NFC tag, then displays the tag's id in reverse byte
 * order. onCreate takes the chronometer base from the launching intent's "time" extra and loads a
 * start time from shared preferences. It then starts a background thread that posts doWork to the
 * UI thread once per second, showing that start time plus the chronometer's elapsed time.
 * Foreground dispatch is turned on in onResume and off in onPause only when NFC was found present
 * and enabled, so tags arrive through onNewIntent. The two demo buttons record a code through
 * DbManager and move on to Main, passing the chronometer base along.
 */
package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

public class Login extends AppCompatActivity {
    Thread myThread;
    private static final String MY_PREFERENCES = "MyPref" ;
    /**
     * Formatter used by doWork to turn the computed millisecond value into the date-time text.
     */
    private utility cutility= new utility();
    private static final String PREF_STARTTIME = "starttime";
    TextView timestampText;

    Chronometer simpleChronometer;
    /**
     * Set twice in onCreate: first from the intent extra, then overwritten by readPreferencesData,
     * so the preference value is the one added to the elapsed time.
     */
    public long startTime = 0;

    private NfcAdapter mAdapter;
    String serialNFC= "";
    /**
     * Becomes true only when an adapter exists and is enabled; it gates both enabling and
     * disabling foreground dispatch so they stay paired.
     */
    boolean enabled_nfc = false;
    TextView txtSerialNumber;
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
    Boolean isConnectionExist =false;

    /**
     * Records "OS" through DbManager, then opens Main with the chronometer base as a decimal
     * string (Main parses it back with Long.parseLong) and a fixed demo serial.
     */
    public void btnDemoOS_Click(View w)  {
        DbManager db=new DbManager(this);
        db.AggiornaCampoUsata("OS");
        Intent nuovaActivity;

        nuovaActivity = new Intent(this, Main.class );
        nuovaActivity.putExtra("time", ""+ simpleChronometer.getBase() );
        nuovaActivity.putExtra("SerialNumber", "SerialNFCDemo" );
        startActivity(nuovaActivity);
        // Finishing removes this screen from the back stack, so Main does not return here.
        this.finish();
    }

    /**
     * Same flow as btnDemoOS_Click but records "OU".
     */
    public void btnDemo_Click(View w)  {
        DbManager db=new DbManager(this);
        db.AggiornaCampoUsata("OU");
        Intent nuovaActivity;

        nuovaActivity = new Intent(this, Main.class );
        nuovaActivity.putExtra("time", ""+ simpleChronometer.getBase() );
        nuovaActivity.putExtra("SerialNumber", "SerialNFCDemo" );
        startActivity(nuovaActivity);
        this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer); // initiate a chronometer

        // Requires the launching intent to carry extras with a "time" string holding a decimal
        // long; it becomes the chronometer base in the elapsedRealtime timebase.
        Log.d("List","time:"+ getIntent().getExtras().getString("time"));
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase( startTime);  // set starting time

        simpleChronometer.setFormat(null);
        simpleChronometer.start(); // start a chronometer
        // Replaces startTime with the stored preference value, while the chronometer base keeps
        // the value from the extra.
        readPreferencesData();
        this.timestampText = (TextView)findViewById(R.id.txtDateTime);
        // The clock thread runs until onDestroy interrupts it.
        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        txtSerialNumber = (TextView) findViewById(R.id.textView3) ;

        // Only the third case, adapter present and enabled, allows foreground dispatch; the other
        // two just explain the problem in the serial field.
        if (mAdapter == null) {
            txtSerialNumber.setText ("Il dispositivo non supporta gli NFC");
        } else if (!mAdapter.isEnabled()) {
            txtSerialNumber.setText ("NFC disabilitato. Attivare NFC");
        } else {

            enabled_nfc = true;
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
            // Shows an empty string when the intent carried no tag.
            txtSerialNumber.setText (tagInfo);
        } else {
            Toast.makeText(this, "action False  : Letura TAG : "+action , Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch must be enabled while the activity is in the foreground, so it is done after
        // super.onResume.
        if (enabled_nfc) setupForegroundDispatch(this, mAdapter);
    }


    @Override
    public void onPause() {
        // Disabled before super.onPause so dispatch is removed while the activity is still
        // resumed.
        if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }


    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());

        // SINGLE_TOP makes a tag deliver to this running instance through onNewIntent instead of
        // creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        // An empty tech list, so matching relies on the TAG_DISCOVERED filter below.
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
        // Consumes Back without calling super, so the key does nothing on this screen.
        return;
    }

    public void readPreferencesData() {
        SharedPreferences msharedPreferences= getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String txtstarttime = msharedPreferences.getString(PREF_STARTTIME, "No Preferences!");

        // The default string acts as a sentinel for "never saved" and maps to 0; any other stored
        // text must parse as a long.
        if (txtstarttime.equals("No Preferences!")) {
            startTime = 0;
        } else {
            startTime = Long.parseLong(txtstarttime);
        }
        Log.d("readPreferencesData", txtstarttime);
    }


    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Shows stored start plus elapsed time. With startTime 1,000,000 and 5,000 ms
                    // since the base, it formats 1,005,000. Errors are swallowed so one failed
                    // tick does not stop later ones.
                    timestampText.setText( cutility.convertTimeInMillisToDateString( startTime + getTimeMills()) );
                } catch (Exception e) {
                }
            }
        });
    }

    public long getTimeMills() {
        // Milliseconds since the chronometer base, on the same elapsedRealtime clock the base was
        // set in.
        return SystemClock.elapsedRealtime() -  simpleChronometer.getBase(  );
    }

    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    // Restores the interrupt flag cleared by sleep so the while condition sees it
                    // and the loop ends; other exceptions are ignored and the loop continues.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        myThread.interrupt();
        super.onDestroy();
    }
}
