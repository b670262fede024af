/*
 * Synchronises the app clock at start-up and then opens the next screen. getdataora asks the SNTP
 * task for the time from one host per try and moves to the next host on each reload; once all
 * hosts have been tried, getdataoraNoConnesssione uses the device clock if the time zone and
 * automatic-time settings allow it. assegnadataora passes the received milliseconds through
 * oralegate to add a summer-time hour and stores the result in shared preferences. It then opens
 * OnePage or Settaggio depending on column 17 of the settings row "1", passing the chronometer
 * base as the "time" extra.
 */
package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class startTime extends AppCompatActivity {

    Chronometer simpleChronometer;
    String timeSettings;
    /**
     * Preference file and key under which the synchronised time is stored as a string of
     * milliseconds.
     */
    private static final String PREF_STARTTIME = "starttime";
    private static final String MY_PREFERENCES = "MyPref";
    TextView textView;
    Button reload;
    /**
     * Tried in order, one host per call to getdataora, with indicehosts as the index of the next
     * host to try.
     */
    String[] hosts = {"time.google.com", "0.it.pool.org", "ntp04.oal.ul.pt", "time.foo.com", "time.nist.gov" };
    int indicehosts=0;
    private DbManager db = null;
    Cursor rs = null;
    TaskNetwork mAuthTask = null;
    private utility cutility = new utility();
    public long startTime = 0;
    public String millisecondi="0";
    /**
     * Set to true by getTimeWS when the system automatic-time setting is "1".
     */
    Boolean chkAutoTime=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_time);
        textView = (TextView)findViewById(R.id.txtmsg);
        reload = (Button)findViewById(R.id.btnreload);

        // Without a connection the message is shown, but the first host is still tried.
        if(!cutility.isconnect(this)){
            textView.setText("CONNESSIONE Internet Assente!");
        }
        indicehosts=0;
        getdataora(indicehosts);
   }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * commit writes synchronously, so the value is stored before the next screen starts; a null
     * argument writes nothing.
     */
    public  void writePreferencesData(String txtmillisecondi) {
        SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (txtmillisecondi != null) {
            editor.putString(PREF_STARTTIME, txtmillisecondi);
            editor.commit();
        }
        Log.d("writePreferencesData",txtmillisecondi) ;
    }

    /**
     * Each press tries the next host, because the previous try already advanced indicehosts.
     */
    public void btnreload_Click(View v) {
        getdataora(indicehosts);
    }

    protected void getTimeWS(){
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        // Restarting the base at the current elapsedRealtime and writing "0" resets the stored
        // time, so elapsed time is measured from the moment of this request.
        simpleChronometer.stop();
        long systemCurrTime = SystemClock.elapsedRealtime();
        simpleChronometer.setBase(systemCurrTime);
        writePreferencesData("0");
        timeSettings = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME);
        if (timeSettings.contentEquals("1")) {
            chkAutoTime=true;
        }
        String strUrl = utility.urlWS(this);
        mAuthTask = new TaskNetwork(this);
        millisecondi=""+mAuthTask.execute(new String[]{"getTime", strUrl + "wsTimeNow.aspx"});
        mAuthTask.setOnResultListener(asynResult);

    }
    /**
     * Callbacks for the getTime request, whose success message is the server time in milliseconds
     * as text; Long.parseLong in sincronizza throws if it is not a number.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean resultCode,final String  messaggio) {

            runOnUiThread(new Runnable() {
                public void run() {
                    sincronizza(messaggio);
                }
            });
            }
        public void sincronizza(final String  messaggio) {

            reload.setEnabled(false);
            textView.setText("Orario Sincronizzato!"+utility.convertTimeInMillisToDateString(Long.parseLong(messaggio)));
            writePreferencesData(messaggio);
            simpleChronometer.start();

            boolean confermadati=false;
            db = new DbManager(startTime.this);
            rs = db.query("1");
            if (rs != null) {
                rs.moveToFirst();
                if (!rs.isAfterLast()) {
                    Log.d("(rs.getString(17)",""+rs.getString(17));
                    // Column 17 equal to 1 sends the IUA (URL from column 10, IUA from column 9)
                    // and opens OnePage; any other value, or no row at all, opens Settaggio with
                    // id "0". A column 17 that is not an integer throws here.
                    if(Integer.parseInt(rs.getString(17))==1) {
                        confermadati=true;
                    }
                }
            }
            final Intent myIntent;
            if(!confermadati) {
                myIntent = new Intent(startTime.this, Settaggio.class);
                myIntent.putExtra("id", "0");
            }
            else{
                setIUA(rs.getString(10),rs.getString(9));
                myIntent = new Intent(startTime.this, OnePage.class);
            }
            rs.close();
            myIntent.putExtra("time",""+simpleChronometer.getBase()) ;
            startActivity(myIntent);
            finish();
        }
        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("onResultFail", "" + resultCode);
                    // Sets the process-wide default time zone to UTC, which affects every later
                    // Calendar and date formatting in the app, then re-enables reload so the user
                    // can retry.
                    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
                    reload.setEnabled(true);
                }
            });
        }
    };

    getSNTPCurrentNetworkTime.OnAsyncResult asynResultdataora = new getSNTPCurrentNetworkTime.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean resultCode,final String  dataora) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("onResultSuccess","0");
                    // The SNTP task reports "0" when it got no time; the user must then press
                    // reload to try the next host.
                    if(!dataora.equals("0"))
                    {
                        assegnadataora(dataora) ;
                    }
                    else {
                        reload.setEnabled(true);
                        if ("0".equals(timeSettings)) {
                            Log.d("Atuotime","0");
                        }
                    }
                }
            });

        }

        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Log.d("onResultFail","0");
                    reload.setEnabled(true);
                }
            });


        }
    };

    private void getdataora(int indice){
        String strurl;
        // The label shows the count before this try, so for example "(2/5)" is shown while the
        // third host is being asked.
        reload.setText("Sincronizza orario ("+indicehosts+"/"+hosts.length +")");

        // Once every host has been tried, the device clock is used instead and the counter is
        // reset, so the next reload starts again from the first host.
        if(indicehosts>=hosts.length){
            getdataoraNoConnesssione();
            indicehosts=0;
        }
        else {
            strurl = hosts[indice];
            indicehosts++;

            // Reload stays disabled until a callback turns it back on, so a second press cannot
            // start another request while one is running.
            reload.setEnabled(false);
            simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
            simpleChronometer.stop();
            long systemCurrTime = SystemClock.elapsedRealtime();
            simpleChronometer.setBase(systemCurrTime);
            writePreferencesData("0");
            getSNTPCurrentNetworkTime oraGetTask = new getSNTPCurrentNetworkTime(this);
            oraGetTask.setOnResultListener(asynResultdataora);
            oraGetTask.execute(strurl);
        }
    }

    /**
     * Accepts the device clock only when the default zone contains europe/rome and automatic time
     * is on; the & operator evaluates both sides.
     */
    private void getdataoraNoConnesssione(){

        TimeZone mtz = TimeZone.getDefault();
        boolean orarioAutomatico=false;
        String timeSettings = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.AUTO_TIME);
        if (timeSettings.contentEquals("1")) {
            orarioAutomatico=true;
        }
        if((mtz.toString().toLowerCase().indexOf("europe/rome")!=-1)& orarioAutomatico ) {
            Calendar datacorrente = Calendar.getInstance();
            // The device time goes through assegnadataora just like a network time, so it also
            // receives the summer-time hour.
            assegnadataora("" + datacorrente.getTimeInMillis());
        }
        else
        {
            Toast.makeText(this, "Impostare data/ora e fuso orario in modo automatico",  Toast.LENGTH_LONG).show();
        }
    }



    /**
     * Parses day/month/year as midnight in the default zone; it returns null for null input, and
     * also for text that does not parse, because the ParsePosition form of parse returns null
     * instead of throwing.
     */
    private Date stringToDate(String aDate) {
        if(aDate==null) return null;
        ParsePosition pos = new ParsePosition(0);
        SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy");
        return simpledateformat.parse(aDate, pos);
    }


    /**
     * Returns the given milliseconds, plus one hour when the instant falls strictly between
     * midnight of the last Sunday of March and midnight of the last Sunday of October. DAY_OF_WEEK
     * runs from 1 for Sunday to 7 for Saturday, so 31 - day + 1 gives the last Sunday: a 31st that
     * is a Wednesday (4) gives 28, and one that is a Sunday (1) gives 31.
     */
    public Long oralegate(String dataora) {
        long dataoramillisecondi=0;
        Calendar datacorrente = Calendar.getInstance();
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        sdf1.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        datacorrente.setTimeInMillis(Long.parseLong(dataora));

        Date datautc = datacorrente.getTime();
        int Anno = datacorrente.get(Calendar.YEAR);

        //Date o con ora legale o senza +1 ora
        datacorrente.set(Anno, Calendar.MARCH, 31);
        int valore = (31 - datacorrente.get(Calendar.DAY_OF_WEEK)) + 1;
        //ora legale
        Date datalegaleInizio = stringToDate(valore + "/03/" + Anno);

        datacorrente.set(Anno, Calendar.OCTOBER, 31);
        valore = (31 - datacorrente.get(Calendar.DAY_OF_WEEK)) + 1;
        Date datalegaleFine = stringToDate(valore + "/10/" + Anno);

        //millisecondi
        datacorrente.setTimeInMillis(Long.parseLong(dataora));
        // Both bounds are midnight in the default zone, so the extra hour applies from that moment
        // rather than from the exact changeover time; sdf1 is used only for this log line.
        if (datautc.after(datalegaleInizio) & datautc.before(datalegaleFine)) {
            datacorrente.add(Calendar.MINUTE, 60);
            Log.d("Dataora",sdf1.format(datacorrente.getTime())+" "+dataoramillisecondi);
        }
        dataoramillisecondi=datacorrente.getTimeInMillis();
        return dataoramillisecondi;

    }

    /**
     * Used for both network and device time; dataora is milliseconds as text, and a non-numeric
     * value throws in oralegate.
     */
    public void assegnadataora(String dataora){

        String ora = "" + oralegate(dataora);
        textView.setText("Orario Sincronizzato!"+utility.convertTimeInMillisToDateString(Long.parseLong(ora)));
        writePreferencesData(ora);


        // The base was last set when a host request started in getdataora, and the next screen
        // receives that base as "time" to add the elapsed time to the stored value.
        simpleChronometer.start();

        boolean confermadati=false;
        db = new DbManager(startTime.this);
        rs = db.query("1");
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                Log.d("(rs.getString(17)",""+rs.getString(17));
                if(Integer.parseInt(rs.getString(17))==1) {
                    confermadati=true;
                }
            }
        }
        final Intent myIntent;
        if(!confermadati) {
            myIntent = new Intent(startTime.this, Settaggio.class);
            myIntent.putExtra("id", "0");
        }
        else{
            setIUA(rs.getString(10),rs.getString(9));
            myIntent = new Intent(startTime.this, OnePage.class);
        }
        rs.close();
        myIntent.putExtra("time",""+simpleChronometer.getBase()) ;
        startActivity(myIntent);
        finish();
    }

    /**
     * Sends the IUA, together with the version shown in txtversione, as JSON to strUrl; no result
     * listener is set, so the outcome is not reported on screen.
     */
    protected void setIUA(String strUrl, String IUA) {
        String strjson = "\"iua\":\"" + IUA + "\"";
        strjson = strjson + ",\"versione\":\"" + ((TextView) findViewById(R.id.txtversione)).getText().toString() + "\"";
        strjson = "{" + strjson + "}";
        mAuthTask = new TaskNetwork(this);
        millisecondi = "" + mAuthTask.execute(new String[]{"setiua", strUrl, strjson});
    }

}
