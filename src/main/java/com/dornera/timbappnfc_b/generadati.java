/*
 * Asks the server to generate data for a chosen month of the current or other year, while a clock
 * runs on screen. The clock shows a stored start time from preferences plus the time elapsed since
 * the Chronometer base passed in the "time" extra, and a background thread refreshes it each
 * second until onDestroy interrupts it. The request is a small JSON object built from the badge
 * and server address in the local database and is sent by TaskNetwork under "gendati". Closing,
 * going back or a successful request returns to OnePage with the same base.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class generadati extends AppCompatActivity {
    Thread myThread;
    Chronometer simpleChronometer;
    public long startTime = 0;
    TextView timestampText;
    private CursorAdapter adapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generadati);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        // The "time" extra is a String holding a base on the elapsedRealtime scale, so the
        // Chronometer continues from it instead of starting at zero.
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();

        // startTime is replaced by the stored time, so the extra survives only as the Chronometer
        // base; the time shown is stored time + (elapsedRealtime - base).
        startTime=utility.readPreferencesData(getApplicationContext()); //recupero orario
        timestampText=(TextView) findViewById(R.id.textClock1);
       ((TextView) findViewById(R.id.textData) ).setText( utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills()));

        // Started after timestampText is assigned, since doWork writes to it every second.
        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();
        ((RadioGroup)findViewById(R.id.rgAnno)).check(((RadioButton)findViewById(R.id.rbanncorrente)).getId());


    }

    public void btnChiudi_Click(View v) {
        Chiudi();
    }
    String SerialNumber = "";

    /**
     * Builds and sends the request only when row "1" exists and its badge in column 3 is
     * non-empty; otherwise nothing is sent and no message appears.
     */
    public void btnGeneraDati_Click(View v) {
        int selectedId = ((RadioGroup)findViewById(R.id.rgAnno)).getCheckedRadioButtonId();

       db=new DbManager(this);
        rs=db.query("1");
        if (rs != null) {
            rs.moveToFirst();
            if(!rs.isAfterLast() )
            {
                if (!rs.getString(3).equals(""))
                {
                    // Column 10 of the same row gives the server address passed as the task's
                    // second argument.
                    String pServerAddress =rs.getString(10);
                    rs.getString(13);
                    String  strjson = "\"badge\":\"" + rs.getString(3) + "\"" ;


                        // anno is "0" for the current-year button and "1" for any other choice;
                        // badge B, current year and month item "3" give
                        // {"badge":"B","anno":"0","mese":"3"}.
                        if (selectedId ==  ((RadioButton)findViewById(R.id.rbanncorrente)).getId())
                        {
                            strjson = strjson + ",\"anno\":\"0\"";
                        }else {
                            strjson = strjson + ",\"anno\":\"1\"";
                        }

                    strjson = strjson + ",\"mese\":\"" + ((Spinner) findViewById(R.id.spinner_month)).getSelectedItem().toString() + "\"";
                    strjson = "{" + strjson + "}";


                    Log.d("generaDati", "1" +strjson);

                    mAuthTask = new TaskNetwork(this);
                    mAuthTask.setOnResultListener(asynResult);
                    mAuthTask.execute(new String[] { "gendati", pServerAddress, strjson});
                }
            }
        }

        rs.close();


    }
    TaskNetwork mAuthTask = null;
    Cursor rs = null;
    private DbManager db = null;

    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean resultCode, String messaggio) {
            Log.d("TaskNetwork", "Chiudi");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   Toast.makeText(generadati.this, "Dati  Generati "  ,
                           Toast.LENGTH_SHORT).show();
                    // Only a successful request leaves the screen; after a failure the user stays
                    // and can retry.
                    Chiudi();
                }
            });

        }

        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(generadati.this, "Dati NON Generati ",
                            Toast.LENGTH_SHORT).show();

                }
            });
        }
    };

    /**
     * Passes the Chronometer base back as the "time" extra so OnePage keeps counting from the same
     * point.
     */
    public void Chiudi()
    {
        Intent myIntent = new Intent(this, OnePage.class);
        myIntent.putExtra("time", "" + simpleChronometer.getBase());
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Chiudi();
    }

    //Task che aggiorna l'ora in real time leggendo da SystemClock
     // region runnable
    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    // Setting the interrupt flag again makes the while test fail, so the thread
                    // ends after onDestroy; other exceptions are ignored and the loop goes on.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    public void doWork() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    timestampText.setText(utility.convertTimeInMillisToTimeStringOnly(startTime+getTimeMills()));

                } catch (Exception e) {
                }
            }
        });
    }
    /**
     * Milliseconds since the Chronometer base: a base of 5000 with elapsedRealtime 65000 gives
     * 60000, one minute added to startTime.
     */
    public long getTimeMills() {
        return SystemClock.elapsedRealtime() -simpleChronometer.getBase();
    }


    //endregion
    @Override
    protected void onDestroy() {
        // Stops the refresh thread so it no longer posts clock updates once the activity is gone.
        myThread.interrupt();
        super.onDestroy();
    }
}
