/*
 * Sends the records returned by elencoinvioDati to a web service, one network task per record, and
 * shows progress while doing so. A send first reads the service URL from configuration row 1. It
 * then walks the records, turns each into JSON text, and hands that text to a TaskNetwork together
 * with the record id. The shared esito field links the loop to the network listener: a success
 * sets it to 0, a failure to -1, and the loop starts no more tasks once it sees -1. A separate
 * button runs a timed progress dialog, driven from a background thread through a Handler.
 */
package com.dornera.timbappnfc_b;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import org.json.JSONObject;

public class trasmetti_dati extends AppCompatActivity {

    // progress bar
    private ProgressBar progressBar;
    private int progressStatus = 0;

    //Dichiaro la progress dialog
    Handler handle;
    /**
     * Created anew on each XbtnAvvia_Click and null until then, which is why btnChiudi_Click
     * checks it before dismissing.
     */
    ProgressDialog progressDialog;

    /**
     * Opened in onCreate; every query in this activity goes through it.
     */
    DbManager db=null;

    /**
     * Send state shared with the network callbacks: 0 means ready to send, -1 a failed send.
     */
    int esito = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trasmetti_dati);
        db=new DbManager(this);

        //gestione progressbar
        progressBar=(ProgressBar)findViewById(R.id.pBar);

        //gestione progressdialog
        handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each message from the background thread adds one step. The Handler is built in
                // onCreate with no looper argument, so it handles messages on the main thread.
                progressDialog.incrementProgressBy(1);
            }
        };
    }

    /**
     * Dismisses any open progress dialog, then ends this screen and opens startTime. finish only
     * marks the activity to close, so the startActivity after it still runs.
     */
    public void btnChiudi_Click(View v) {
        if(progressDialog != null)
            progressDialog.dismiss();

        Intent nuovaActivity = new Intent( this, startTime.class);
        finish();
        startActivity(nuovaActivity);

    }


    /**
     * Shows a 0 to 100 progress dialog that a background thread advances by one step every 200 ms,
     * so it fills in about 20 seconds and then closes itself.
     */
    public void XbtnAvvia_Click(View v) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMax(100);
        progressDialog.setMessage("Attendere...");
        progressDialog.setTitle("Trasmissione dati");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        // The back key cannot cancel it, so it stays open until the thread or btnChiudi_Click
        // dismisses it.
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {


            @Override
            public void run() {
                try {
                    while(progressDialog.getProgress()<=progressDialog.getMax()){
                        Thread.sleep(200);
                        handle.sendMessage(handle.obtainMessage());
                        if(progressDialog.getProgress() == progressDialog.getMax()){
                            progressDialog.dismiss();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();


    }

    /**
     * Sends nothing unless configuration row 1 yields a non-empty URL. Each task receives, in this
     * order, the action name inviatimbrature, the URL, the JSON text and the record id.
     */
    public void btnAvvia_Click(View v) {
        String IMEI = "";
        String log = "";

        String urlservizio = "";
        int id = 1;

        Cursor rs = db.query(Integer.toString(id));
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                // Column 10 is taken only when column 3 is non-empty; otherwise urlservizio stays
                // empty and the whole send is skipped.
                if(!rs.getString(3).equals(""))
                    urlservizio = rs.getString(10);
            }
            rs.close();
        }

        if(!urlservizio.equals("")){
            log = "1"+ urlservizio;
            Log.d("rmensile", log);

            // A fixed text goes into the IMEI field, not a value read from the device.
            IMEI = "IMEI";

            String message = "";

            //check timbrature da inviare
            rs = db.elencoinvioDati();
            rs.moveToFirst();
            rs.moveToLast();

            // getCount is the total number of rows whatever the cursor position, so the bar's
            // maximum equals the number of records, and the loop raises the bar by one per record.
            progressBar.setMax(rs.getCount());
            rs.moveToFirst();
            int conta=0;
            while (!rs.isAfterLast()) {
                conta++;
                progressBar.setProgress(conta);

                // Column 0 is the record id. It goes into the JSON as idTransizione and to the
                // task as its last argument.
                String idTimApp = rs.getString(0);

                // Values are placed between quotes exactly as stored, without escaping; only the
                // note in column 14 goes through JSONObject.quote. Column 12 is not read.
                message = "{\"giorno\":\""+rs.getString(1)+"\",\"mese\":\""+rs.getString(2)+"\",\"anno\":\""+rs.getString(3)+"\",\"ora\":\""+rs.getString(4)+"\"";
                message += ",\"minuti\":\""+rs.getString(5)+"\",\"nfcutente\":\""+rs.getString(6)+"\",\"nfcoperatore\":\""+rs.getString(7)+"\",\"codiceattivita\":\""+rs.getString(8)+"\"";
                message += ",\"latitudine\":\""+rs.getString(9)+"\",\"longitudine\":\""+rs.getString(10)+"\",\"verso\":\""+rs.getString(11)+"\",\"iua\":\""+rs.getString(13)+"\",\"idTransizione\":\""+idTimApp+"\"";
                // Concatenating with an empty string turns a null note into the text null, which
                // quote then sends as the JSON string "null".
                message += ",\"IMEI\":\""+IMEI+"\",\"Nota\":"+JSONObject.quote(""+rs.getString(14));
                message += ",\"Prestazioni\":@prestazioni@";
                message += "}";

                //Invio
                if ( esito == 0) {
                    // one task a record: an AsyncTask runs once, and the sends queue one after another
                    TaskNetwork mAuthTask = new TaskNetwork(this);
                    mAuthTask.setOnResultListener(asynResult);
                    mAuthTask.execute("inviatimbrature", urlservizio, message,idTimApp);

                    // The cursor moves on only after a task is started. Once esito is -1 the loop
                    // breaks, and the remaining records are not sent in this call.
                    rs.moveToNext();
                }else if (esito == -1 ) {
                    //errore di invio
                    break;
                }
            }
            rs.close();
        }
    }

    /**
     * Builds a JSON array of the RelTimAppTimbrature rows linked to the given record id, ordered
     * by Id, each row as an object made from columns 1 and 2. Two rows give [{...},{...}]. With no
     * rows, message is still the same empty literal it started as, so the test below holds and the
     * result is [{}].
     */
    public String invioPrestazione(String id){
        String message = "";
        String virgola = "";
        Cursor rs = db.querySelect( "RelTimAppTimbrature", "id_TimAppTimbrature='" + id + "'", "Id");
        rs.moveToFirst();
        while (!rs.isAfterLast()) {

            message += virgola + "{\"id_TimAppTimbrature\":\""+rs.getString(1)+"\",\"CodiceAttivita\":\""+rs.getString(2)+"\"}";
            virgola = ",";

            rs.moveToNext();
        }
        rs.close();
        if (message== "") {
            message = "{}";
        }
        message = "[" + message + "]";
        return message;
    }


    /**
     * Listener shared by every TaskNetwork. Both callbacks post their change of esito through
     * runOnUiThread, so the field is written only on the UI thread; the message text and result
     * flag passed in are ignored.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {

        @Override
        public void onResultSuccess(boolean resultCode, String messaggio) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    esito = 0;
                }
            });

        }

        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    esito = -1;
                }
            });
        }
    };

}
