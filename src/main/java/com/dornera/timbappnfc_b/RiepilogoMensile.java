/*
 * Shows a monthly summary screen with a ticking clock and a date, and sends a request for the
 * month's data whose reply is printed on screen. The clock value is the stored preference time
 * plus the milliseconds elapsed since the chronometer base. That base arrives as the "time" extra
 * and is handed back to OnePage on close, so the count carries across screens. A background thread
 * calls doWork once a second, and onDestroy interrupts that thread. Network replies arrive through
 * asynResult, which switches to the UI thread before touching views.
 */
package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class RiepilogoMensile extends AppCompatActivity {
    Thread myThread;
    Chronometer simpleChronometer ;
    /**
     * Holds the chronometer base only briefly; onCreate then replaces it with the preference
     * value, which is the origin for displayed times.
     */
    public long startTime =0;
    TextView timestampText;
    private CursorAdapter adapter;
    private DbManager db = null;
    String SerialNumber ="";
	boolean  stopRun = false;
	TaskNetwork mAuthTask = null;
    Cursor rs = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riepilogo_mensile);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        // The "time" extra must be present and parse as a long, or onCreate throws. It is a base
        // on the elapsedRealtime clock, not a wall-clock time.
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();

        // The chronometer keeps the intent base, while the text uses the preference value as
        // origin. For example, a preference of 1000000 with 5000 ms elapsed shows 1005000.
        startTime=utility.readPreferencesData(getApplicationContext());
        timestampText = (TextView) findViewById(R.id.textClock1);
        TextView textData = (TextView) findViewById(R.id.textData);
        textData.setText(utility.convertTimeInMillisToDateStringOnly(startTime+getTimeMills()));
        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();
    }
    @Override
    public void onBackPressed() {
		Chiudi();
    }
    public void btnChiudi_Click(View view) {
    	Chiudi();
    }
    /**
     * Passes the current base as a string so OnePage can keep counting from the same origin, then
     * finishes this screen.
     */
    public void Chiudi() {
		Intent myIntent = new Intent(this, OnePage.class);
		myIntent.putExtra("time",""+simpleChronometer.getBase());
		startActivity(myIntent);
		finish();
    }

    public void btnMostra_Click(View view) {
        db = new DbManager(this);
        // Only the first row is read. Column 3 is the badge and column 10 is the sub-URL given to
        // TaskNetwork.
        rs=db.query("1");
        if(rs!=null){
            rs.moveToFirst();
            if (rs.isAfterLast() == false) {
                String badge = rs.getString(3);
                // An empty badge sends nothing and leaves txtdati unchanged.
                if(!badge.equals("")) {
                    String suburl=rs.getString(10);
                    String strjson = "\"badge\":\"" + rs.getString(3) + "\"";
                    strjson += ",\"anno\":\"" +((EditText)findViewById(R.id.etanno)).getEditableText().toString() + "\"";
                    strjson += ",\"mese\":\"" + ((Spinner) findViewById(R.id.spinner_month)).getSelectedItem().toString() + "\"";
                    // Values go in as typed. Badge 42, year text "x" and month item "y" give
                    // {"badge":"42","anno":"x","mese":"y"}.
                    strjson="{"+strjson+"}";
                    Log.d("rmensile","1"+strjson);
                    mAuthTask = new TaskNetwork(this);
                    mAuthTask.setOnResultListener(asynResult);
                    mAuthTask.execute(new String[]{"rmensile",suburl,strjson});
                }
            }
            // Closed whether or not a request started, since the request already holds its own
            // strings.
            rs.close();
        }

    }
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(final boolean resultCode, final String messaggio) {
            Log.d("TaskNetwork", "Chiudi");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView dati = (TextView) findViewById(R.id.txtdati);
                    // Each '@' in the reply becomes a line break.
                    dati.setText(messaggio.replace("@", System.getProperty("line.separator")));
                }
            });


        }
        @Override
        public void onResultFail(boolean resultCode) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView dati = (TextView) findViewById(R.id.txtdati);
                    dati.setText("Errore in fase di richiesta dati".replace("@", System.getProperty("line.separator")));
                }
            });
        }
    };


    /**
     * Runs on the ticker thread, so the view update is posted to the UI thread.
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

   public long getTimeMills(){
       // Uses the same clock as Chronometer, so the value matches the chronometer's own count.
       return SystemClock.elapsedRealtime()-simpleChronometer.getBase();
   }

    class CountDownRunner implements Runnable{
        @Override
        public void run() {
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                }catch (InterruptedException e) {
                    // Catching the exception from sleep clears the interrupt flag. Setting it
                    // again makes the loop condition false, so the thread ends after onDestroy.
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
