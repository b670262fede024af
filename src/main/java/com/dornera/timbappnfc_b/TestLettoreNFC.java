/*
 * Test screen that shows a running date and time and reads NFC tag serials. The "time" extra
 * becomes the chronometer base, while the value from shared preferences becomes startTime. The
 * label therefore shows that stored time plus the time elapsed since the base, refreshed each
 * second by a background thread that posts to the UI thread. When an adapter exists and is
 * enabled, foreground dispatch is turned on in onResume and off in onPause, and each discovered
 * tag arrives in onNewIntent, which shows its id as hex.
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
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

public class TestLettoreNFC extends AppCompatActivity {
    /**
     * Ticker thread, started in onCreate and interrupted in onDestroy.
     */
    Thread myThread;
    private NfcAdapter mAdapter;

    Chronometer simpleChronometer;
    TextView timestampText;

    /**
     * Initialized to "OS"; in this class only that value leads to NFC setup.
     */
    String usata="OS";

    Boolean isConnectionExist=false;

    public  long startTime=0;
    private static final String MY_PREFERENCES = "MyPref";
    private static final String PREF_STARTTIME = "starttime";

    String serialNFC="";
    /**
     * True only when an adapter exists and is enabled; it guards both enabling and disabling
     * foreground dispatch, so the two calls always pair up.
     */
    boolean enabled_nfc= false;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_letore_nfc);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer); // initiate a chronometer

        // Requires an extras bundle holding a numeric "time" string; without it, getExtras()
        // returns null, or parseLong throws.
        Log.d("List", "time:" + getIntent().getExtras().getString("time"));
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        // The extra serves only as the chronometer base; readPreferencesData below replaces
        // startTime with the stored value.
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        // start the chronometer


        readPreferencesData();

        timestampText = (TextView) findViewById(R.id.txtDateTime);

        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            Toast.makeText(this,"Il dispositivo non supporta gli NFC.",Toast.LENGTH_LONG).show();

        } else {
            if (usata.equals("OS")) {
                if (!mAdapter.isEnabled()) {
                    Toast.makeText(this,"NFC disabilitato. Attivare NFC",Toast.LENGTH_SHORT).show();
                } else {
                    enabled_nfc = true;
                }
            }
        }




    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String tagInfo ="";
        // Only ACTION_TAG_DISCOVERED carries the tag; any other action is just reported.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Toast.makeText(this,"action True : Letura TAG",Toast.LENGTH_SHORT).show();
            Tag nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] id = null;
            if (nfcTag!=null) {
                id = nfcTag.getId();
                // seriale del tag in esadecimale, dal byte più significativo
                for (int i = id.length - 1; i >= 0; i--) {
                    // Bytes are read from last to first, so the id {0x04, 0xA1, 0x2B} becomes
                    // "2ba104".
                    tagInfo += String.format("%02x", id[i] & 0xff);
                }
            }
            ((TextView) findViewById(R.id.textserialNfCUtente)).setText(tagInfo);
        } else {
            Toast.makeText(this,"action False  : Letura TAG : "+action,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (enabled_nfc)
            setupForegroundDispatch(this,mAdapter);
    }

    @Override
    public void onPause() {
        if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // FLAG_ACTIVITY_SINGLE_TOP delivers the tag to the running instance through onNewIntent
        // instead of starting a new one.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];
        // Empty tech list; matching relies on the single TAG_DISCOVERED filter with the default
        // category.
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    //controllare sul manifest  android:launchMode="singleTop"

    @Override
    public void onBackPressed() {
        // Do nothing
    }


    /**
     * Reads the stored start time as a long, or 0 when the key is missing; a non-numeric stored
     * value makes parseLong throw.
     */
    public void readPreferencesData(){

        SharedPreferences sp = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String txtstarttime = sp.getString(PREF_STARTTIME, "No Preferences!");
        if (txtstarttime.equals("No Preferences!")){
            startTime=0;
        } else {
            startTime = Long.parseLong(txtstarttime);
        }
        Log.d("readPreferencesData",txtstarttime);

    }



    class CountDownRunner implements Runnable{
        @Override
        public void run() {

            // Restoring the interrupt flag after an InterruptedException ends the loop; other
            // exceptions are swallowed.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                }catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }catch(Exception e){

                }
            }
        }
    }


    public void doWork() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try{
                    // Shown time is the stored start time plus the time elapsed since the
                    // chronometer base; with startTime 1,000,000 and 5,000 ms elapsed, 1,005,000
                    // ms is formatted.
                    String dateString = utility.convertTimeInMillisToDateString(startTime+getTimeMills());
                    timestampText.setText(dateString);
                }catch (Exception e) {}
            }
        });
    }

    public long getTimeMills(){
        // Uses elapsedRealtime, the same clock that Chronometer measures its base against.
        return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker so it no longer posts updates to a destroyed activity.
        myThread.interrupt();
        super.onDestroy();
    }
}
