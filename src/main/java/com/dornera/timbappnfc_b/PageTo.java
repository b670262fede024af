/*
 * Shows a clock that continues from the previous screen. The "time" extra sets the chronometer
 * base and the stored preference value becomes startTime. A background thread then refreshes
 * textView1 once a second with startTime plus the time elapsed since the base, until onDestroy
 * interrupts it.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Chronometer;
import android.widget.TextView;

public class PageTo extends AppCompatActivity {
    Thread myThread;
    private utility cutility = new utility();
    TextView timestampText;
    public long startTime = 0;
    private static final String MY_PREFERENCES = "MyPref";
    private static final String PREF_STARTTIME = "starttime";
    Chronometer simpleChronometer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_to);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        Log.d("List","time:" + getIntent().getExtras().getString("time"));
        // Requires a "time" extra holding an elapsedRealtime value as a decimal string. The
        // startTime taken from it is replaced right after by readPreferencesData.
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        this.readPreferencesData();
        timestampText = (TextView) findViewById(R.id.textView1);
        Runnable runner = new CountDownRunner();
        myThread = new Thread(runner);
        myThread.start();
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
        // A missing preference falls back to 0. A stored value must parse as a long, or this
        // throws.
        if (txtstarttime.equals("No Preferences!")){startTime = 0;}else startTime=Long.parseLong(txtstarttime);
        Log.d("readPreferencesData",  txtstarttime);
    }

    class CountDownRunner implements Runnable {
        @Override
        public void run() {
            // InterruptedException clears the flag, so it is set again to end the loop. Other
            // exceptions are ignored and the next tick runs.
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
                    // With startTime 1,000,000 and 2,500 ms since the base, the formatted value is
                    // 1,002,500.
                    timestampText.setText(cutility.convertTimeInMillisToDateString(startTime+getTimeMills()));

                }
                catch (Exception e) {}
            }
        });
    }

    public long getTimeMills(){
        return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
    }


    @Override
    protected void onDestroy() {
        myThread.interrupt();
        super.onDestroy();
    }
}
