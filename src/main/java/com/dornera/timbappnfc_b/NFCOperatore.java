/*
 * Shows a running clock and reads NFC tag identifiers. onCreate takes the chronometer base from
 * the launching Intent's "time" extra and the starting clock value from shared preferences. A
 * background thread then asks the UI thread once a second to show that value plus the time elapsed
 * since the base. When NFC is present and switched on, onResume routes discovered tags to this
 * activity and onPause stops that. onNewIntent writes each tag's id as hex into the serial-number
 * label.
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

public class NFCOperatore extends AppCompatActivity {
    Thread myThread;

    private utility cutility = new utility();
    TextView timestampText;
    public long startTime = 0;
    private static final String MY_PREFERENCES = "MyPref";
    private static final String PREF_STARTTIME = "starttime";
    Chronometer simpleChronometer;
    String serialNFC = "";
    private NfcAdapter mAdapter;
    boolean enabled_nfc = false;
    private final String[][] techList = new String[][]{new String[]{
            NfcA.class.getName(), NfcB.class.getName(), NfcF.class.getName(), NfcV.class.getName(), IsoDep.class.getName(),
            MifareClassic.class.getName(), MifareUltralight.class.getName(), Ndef.class.getName()}};
    TextView txtSerialNumber;
    Boolean isConnectionExist = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);

        // The launcher must put "time" as a decimal string holding a SystemClock.elapsedRealtime
        // value, or this throws. Used as the chronometer base, it lets elapsed time carry on from
        // the previous screen instead of restarting at zero.
        Log.d("List","time:" + getIntent().getExtras().getString("time"));

        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        // Overwrites the startTime just parsed from the extra, so from here on startTime is the
        // stored clock value and only the chronometer keeps the extra.
        this.readPreferencesData();
        timestampText = (TextView) findViewById(R.id.txtDateTime);
        Runnable runner = new CountDownRunner();
        myThread = new Thread(runner);
        myThread.start();
        mAdapter = NfcAdapter.getDefaultAdapter(this);
        txtSerialNumber  = (TextView) findViewById(R.id.textView3);
        // NFC availability is checked only here, so enabled_nfc decides both the enable in
        // onResume and the disable in onPause for the life of the activity.
        if (mAdapter == null) {
            txtSerialNumber.setText("Il dispositivo non supporta gli NFC");
        } else if (!mAdapter.isEnabled()) {
            txtSerialNumber.setText("NFC disabilitato. Attivare NFC");
        } else {
            enabled_nfc = true;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        String tagInfo = "";

        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Toast.makeText(this, "action True : Letura TAG", Toast.LENGTH_SHORT).show();
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                byte[] tagId = tag.getId();
                // Bytes are written last to first, each as two hex digits. For example,
                // id {0x04, 0x0A, 0xFF} gives "ff0a04". The & 0xff stops a negative byte such as -1
                // turning into "ffffffff".
                for (int i = tagId.length - 1; i >= 0; --i) {
                    tagInfo += String.format("%02x", tagId[i] & 0xff);
                }
            }
            // Runs even when tag was null, in which case the label is set to an empty string.
            TextView txtNfc = (TextView) findViewById(R.id.textView3);
            txtNfc.setText(tagInfo);

        } else {
            Toast.makeText(this, "action False  : Letura TAG : " + action, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (enabled_nfc) {
            setupForegroundDispatch(this, mAdapter);
        }

    }
    @Override
    public void onPause() {
        // The disable must happen before super.onPause, pairing with the enable in onResume,
        // because foreground dispatch only holds while the activity is in front.
        if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // Targets this same activity class with SINGLE_TOP so a tag reaches the running instance
        // through onNewIntent rather than starting a new one.
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

        final IntentFilter[] filters = new IntentFilter[1];
        // Only the ACTION_TAG_DISCOVERED filter is registered, and the tech list is empty, so no
        // tech-based matching is requested.
        final String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }

    /**
     * Left empty so the back key does not close this screen.
     */
    @Override
    public void onBackPressed() {
        // DO NOTHING
    }

    public void readPreferencesData() {
        SharedPreferences sharedPreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        String txtstarttime = sharedPreferences.getString(PREF_STARTTIME, "No Preferences!");
        // The default string marks a missing preference and maps to 0. Any other stored value must
        // parse as a long, for example "1500" gives 1500, or parseLong throws.
        if (txtstarttime.equals("No Preferences!")) {
            startTime = 0;
        } else startTime = Long.parseLong(txtstarttime);
        Log.d("readPreferencesData", txtstarttime);
    }

    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            // Runs until onDestroy interrupts it. Catching InterruptedException clears the flag,
            // so it is set again to end the loop, while any other exception is dropped and the
            // next tick still runs.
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
                    // With startTime 1,000,000 and 3,000 ms since the base, the text is formatted
                    // from 1,003,000. Any exception is swallowed until the next tick.
                    timestampText.setText(cutility.convertTimeInMillisToDateString(startTime + getTimeMills()));

                } catch (Exception e) {
                }
            }
        });
    }

    public long getTimeMills() {
        // Milliseconds since the chronometer base, on the same elapsedRealtime clock the base came
        // from.
        return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
    }


    @Override
    protected void onDestroy() {
        // Ends the clock loop so it stops posting updates once this activity is gone.
        myThread.interrupt();
        super.onDestroy();
    }
}
