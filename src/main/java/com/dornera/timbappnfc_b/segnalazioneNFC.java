/*
 * Lets the user pair a badge number with the serial of an NFC tag and send the pair to a web
 * service, while a clock keeps running on screen. The clock shows the wall-clock time stored by
 * utility plus the time elapsed since the chronometer base passed in the "time" extra, and a
 * background thread refreshes it every second through doWork. Tags reach the activity through
 * foreground dispatch, which is enabled in onResume and disabled in onPause; onNewIntent writes
 * each tag serial into txtnfc. btnSalva_Click checks the form, builds JSON from the stored row
 * with id "1" and runs TaskNetwork, and on success the callback closes the screen through Chiudi.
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
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class segnalazioneNFC extends AppCompatActivity {
    /**
     * Runs CountDownRunner and is interrupted in onDestroy, so the refresh loop ends together with
     * the activity.
     */
    Thread myThread;
     private NfcAdapter mAdapter;
    Chronometer simpleChronometer;
    /**
     * Briefly holds the chronometer base parsed from the intent, then the stored synchronised
     * wall-clock time in milliseconds for the rest of the activity's life.
     */
    public long startTime = 0;
    String serialNFC="";
    TextView timestampText;
    /**
     * True only when an adapter exists and is switched on; it guards both foreground dispatch
     * calls, so when it is false mAdapter is not used again.
     */
    boolean enabled_nfc=false;
    TaskNetwork mAuthTask = null;
    EditText mEtPwd;
    CheckBox mCbShowPwd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_segnalazione_nfc);
        TextView txtnfc = (TextView) findViewById(R.id.txtnfc);
        txtnfc.setText("");
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        // The extra is an elapsedRealtime value sent as a string, and using it as the base keeps
        // the chronometer counting from where the previous screen left off. A missing extra or a
        // non-numeric value throws here.
        startTime= Long.parseLong(getIntent().getExtras().getString("time")) ;
        simpleChronometer.setBase(startTime) ;
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        // Overwrites the parsed base with the stored synchronised time, and getTimeMills adds the
        // elapsed time to it: for example, a stored 1,000,000 ms plus 5,000 ms elapsed gives
        // 1,005,000 ms.
        startTime = utility.readPreferencesData(getApplicationContext());
        timestampText = (TextView) findViewById(R.id.textClock1);

        TextView textData = (TextView) findViewById(R.id.textData);
        textData.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills()));

        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();

        mEtPwd = (EditText) findViewById(R.id.txtpassword);
        mCbShowPwd = (CheckBox) findViewById(R.id.cbShowPwd);
        mCbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password, and checked shows it as plain text.
                if (!isChecked) {
                    // hide password
                    mEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    // show password
                    mEtPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });



        mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter, or with NFC turned off, enabled_nfc stays false, so no tag can ever
        // fill txtnfc and saving will stop at the empty-serial check.
        if ( mAdapter == null) {
            Toast.makeText(this, "Il dispositivo non supporta gli NFC.", Toast.LENGTH_LONG ).show();
        }
        else if (!mAdapter.isEnabled()) {
            Toast.makeText(this, "NFC disabilitato. Attivare NFC", Toast.LENGTH_SHORT ).show();
        }
        else {
            enabled_nfc=true;
        }

    }

    public void btnChiudi_Click(View v) {
        Chiudi();
    }

    /**
     * Passes the unchanged chronometer base back as "time", so OnePage keeps counting from the
     * same point; finish removes this screen from the back stack.
     */
    public void Chiudi(){
        Intent i = new Intent(segnalazioneNFC.this, OnePage.class);
        i.putExtra("time",""+simpleChronometer.getBase()) ;
        startActivity(i);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
String tagInfo = "";
        String action = intent.getAction();
        // Only ACTION_TAG_DISCOVERED matches the filter registered in setupForegroundDispatch, and
        // any other action only shows a toast.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)){

            Toast.makeText(this, "action True : Letura TAG",Toast.LENGTH_SHORT ).show();
            Tag tag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (tag != null) {
                byte[] tagId=tag.getId();
                // Bytes are read from last to first, so an id of {0x04, 0xA1, 0x2B} becomes
                // "2ba104"; the 0xFF mask keeps negative bytes to two hex digits. A null tag
                // leaves the string empty, which clears txtnfc.
                for (int i = tagId.length- 1; i >= 0; i--) {
                    tagInfo = tagInfo + String.format("%02x", tagId[i] &  0xFF);
                }
            }
            TextView txtnfc = (TextView) findViewById(R.id.txtnfc);
            txtnfc.setText(tagInfo);
        }
        else{
            Toast.makeText(this, "action False  : Letura TAG : " + action,Toast.LENGTH_SHORT ).show();
        }
    }



    public void btnSalva_Click(View v) {
        // Check for a password
        boolean pwvuota=((TextView) findViewById(R.id.txtpassword)).getText().toString().equals("");
        // Both operands of | are evaluated, and the save stops when the password differs from the
        // expected text or is empty.
        if(!((EditText) findViewById(R.id.txtpassword)).getEditableText().toString().equals("S10exS4") | pwvuota){
            Toast.makeText(this, "Password errata", Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty txtnfc means no tag has been read since the screen opened.
        boolean valorevuoto=((TextView) findViewById(R.id.txtnfc)).getText().toString().equals("");
        if(valorevuoto |((EditText) findViewById(R.id.txtNumeroBadge)).getEditableText().toString().equals("")){
            Toast.makeText(this, "Manca numero badge o NCF non letto", Toast.LENGTH_SHORT).show();
            return;
        }

        DbManager db = new DbManager(this);
        // Reads the settings row with id "1": column 3 must be non-empty, column 10 holds the
        // service URL and columns 1 and 2 the surname and name. With no row, or with an empty
        // column 3, nothing is sent and no message is shown.
        Cursor rs = db.query("1");
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                if(!rs.getString(3).equals("")) {
                    String url = rs.getString(10) ;
                    // The JSON is built by string concatenation, so each field value goes in
                    // exactly as stored or typed.
                    String strjson = "\"cognome\":\"" + rs.getString(1) + "\"";
                    strjson = strjson + ",\"nome\":\"" + rs.getString(2) + "\"";
                    strjson = strjson + ",\"badge\":\"" + ((EditText) findViewById(R.id.txtNumeroBadge)).getEditableText().toString() + "\"";
                    strjson = strjson + ",\"serialnfc\":\"" + ((TextView) findViewById(R.id.txtnfc)).getText().toString() + "\"";
                    strjson = "{" + strjson + "}";
                    mAuthTask = new TaskNetwork(this);
                    mAuthTask.setOnResultListener(asynResult);
                    mAuthTask.execute(new String[]{"setnfc", url, strjson});
                }
            }
            rs.close();
        }


    }

    /**
     * Both branches post their UI work through runOnUiThread, so the toast and Chiudi run on the
     * UI thread whatever thread TaskNetwork calls back on.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean resultCode,final String  messaggio) {

            Log.d("TaskNetwork","Chiudi");
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(segnalazioneNFC.this, "Dati "  + " salvati ", Toast.LENGTH_SHORT).show();
                    Chiudi();
                }
            });
        }
        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(segnalazioneNFC.this, "Dati "  + " NON salvati ", Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch has to be enabled again on every resume, because onPause turns it off.
        if(enabled_nfc) {
            setupForegroundDispatch(this, mAdapter);
        }

    }
    @Override
    public void onPause() {
        if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onPause();
        Chiudi();
    }


    /**
     * Sends tag intents to this activity while it is in the foreground; FLAG_ACTIVITY_SINGLE_TOP
     * makes the system deliver them to the running instance through onNewIntent instead of
     * starting a new one. The single ACTION_TAG_DISCOVERED filter with the default category,
     * together with the empty tech list, accepts any discovered tag.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);
        IntentFilter[] filters = new IntentFilter[1];
        String[][] techList = new String[][]{};
        filters[0] = new IntentFilter();
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);
        adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
    }
    /**
     * Called from the background thread; it hands the text update to the UI thread, and any
     * exception raised there is swallowed so that the loop keeps running.
     */
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    timestampText.setText(utility.convertTimeInMillisToTimeStringOnly(startTime+getTimeMills()));
                }catch (Exception e) {}
            }
        });
    }
    /**
     * Both values come from the elapsedRealtime clock, so changes to the device wall clock do not
     * affect the elapsed time.
     */
    public long getTimeMills(){
        return SystemClock.elapsedRealtime()-simpleChronometer.getBase();
    }
    class CountDownRunner implements Runnable{
        @Override
        public void run() {
            // Loops until interrupted: an interrupt during sleep sets the flag again so that the
            // while test sees it and exits, while any other exception is ignored and the loop goes
            // on.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000);
                }catch(InterruptedException e){
                    Thread.currentThread().interrupt();
                }catch(Exception e){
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
