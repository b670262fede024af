/*
 * Shows one beneficiary, received in the "Beneficiario" and "CodicePAI" extras, with three
 * alternative panels: action buttons, a message panel and a meal-purchase form. The meal button
 * books or cancels a meal for the current time in the local database, then returns to
 * ElencoBeneficiari. The message and purchase actions post ';'-joined strings through TaskNetwork,
 * and their replies are handled in listener callbacks that run on the UI thread. The clock works
 * as in Fine: the chronometer base comes from the "time" extra, startTime from preferences, and a
 * background thread refreshes the time label each second until onDestroy interrupts it.
 */
package com.dornera.timbappnfc_b;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestioneBeneficiario extends AppCompatActivity {
    Thread myThread;

    Chronometer simpleChronometer;
    TextView timestampText;
    public long startTime = 0;
    private DbManager db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_beneficiario);

        db = new DbManager( this);

        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        //LETTURA DA ONPAGE

        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        // Continues the count from the previous screen's elapsedRealtime base.
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        // Data iniziale
        startTime = utility.readPreferencesData(getApplicationContext());

        timestampText = (TextView) findViewById(R.id.textClock1);
        TextView textData = (TextView) findViewById(R.id.textData);
        textData.setText( utility.convertTimeInMillisToDateStringOnly(startTime+getTimeMills()));

        TextView textbbeneficiario = (TextView) findViewById(R.id.textbeneficiario);
        textbbeneficiario.setText(getIntent().getExtras().getString("Beneficiario"));

        TextView textCodicePAI = (TextView) findViewById(R.id.textCodicePAI);
        textCodicePAI.setText(getIntent().getExtras().getString("CodicePAI"));

        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();

        FrameLayout flS= (FrameLayout)findViewById(R.id.framepulsanti);
        flS.setVisibility(View.VISIBLE);
        flS= (FrameLayout)findViewById(R.id.framemessaggio);
        flS.setVisibility(View.GONE);

        flS= (FrameLayout)findViewById(R.id.frameacquistopasti);
        flS.setVisibility(View.GONE);

        // Needs startTime and the code field set above, so it must run after them.
        etichettabtnPasto();

    }


    /**
     * A count label is shown for values ≥ 0 or below -99. Example: 3 gives "(3)", -5 gives no
     * label, -100 gives "(-100)". The button is enabled only above zero. The label reads
     * "Annulla" when a meal is already booked for the current time.
     */
    public void etichettabtnPasto(){

        String idpai = ""+((TextView)findViewById(R.id.textCodicePAI)).getText();
        // This one value sets both the label count and whether the button can be pressed.
        int numeroPasti = db.TrovaPastiPAI(idpai);

        String etichettaNumeroPasti="";
        if ((numeroPasti<-99)|(numeroPasti>=0))
            etichettaNumeroPasti="("+numeroPasti+")";

        ((Button)findViewById(R.id.btnPasto)).setEnabled(numeroPasti>0);

        // Pasto gia' prenotato
        String ret = db.TrovaConsumoPasto(idpai, startTime+ getTimeMills(), 1);
        if (ret.equals("1"))
            ((Button)findViewById(R.id.btnPasto)).setText("Annulla Pasto "+etichettaNumeroPasti);
        else
            ((Button)findViewById(R.id.btnPasto)).setText("Prenota Pasto "+etichettaNumeroPasti);
    }

    /**
     * The button's own label holds the booking state: text containing "Prenota" saves "1" and
     * anything else saves "0". The labels set in etichettabtnPasto must keep that word for this to
     * work.
     */
    public void btnPasto_Click(View v){
        String idpai = ""+((TextView)findViewById(R.id.textCodicePAI)).getText();

        Log.d("idpai:",idpai);
        String etichetta = ((Button)findViewById(R.id.btnPasto)).getText().toString();

        if (etichetta.indexOf("Prenota") != -1)
        {
            db.salvaConsumoPasto(idpai, "1", startTime+ getTimeMills());
            Log.d("Aggiungi","1");
        }
        else
            db.salvaConsumoPasto(idpai, "0", startTime+ getTimeMills());


        // Leaves right after saving; the button label is not refreshed on this screen.
        chiudiActvity();

    }

    public void btnInviaMessaggio_Click(View v){

        // Requests the stored info for this code. The reply fills the infosms text asynchronously
        // through asynResult while the message panel is shown.
        InfoSMS(utility.urlWS(this),""+((TextView)findViewById(R.id.textCodicePAI)).getText());
        FrameLayout flS= (FrameLayout)findViewById(R.id.framepulsanti);
        flS.setVisibility(View.GONE);
        flS= (FrameLayout)findViewById(R.id.framemessaggio);
        flS.setVisibility(View.VISIBLE);
    }


    public void btnInvia_Click(View v){

        // The message is the code and the typed text joined by ';'; for example, code A12 and text
        // hello give "A12;hello".
        InviaSMS(utility.urlWS(this),""+((TextView)findViewById(R.id.textCodicePAI)).getText() + ";"+((EditText)findViewById(R.id.editmsg)).getText());
    }



    @Override
    public void onBackPressed() {
        chiudiActvity();
    }

    /**
     * Sends the chronometer base back so the list screen keeps the same running count.
     */
    public void chiudiActvity(){
        Intent myIntent = new Intent(this, ElencoBeneficiari.class);
        myIntent.putExtra("time",  "" + simpleChronometer.getBase());
        startActivity(myIntent);
        finish();
    }

    class CountDownRunner implements Runnable{
        public void run() {
            // Ticks once a second. Re-setting the interrupt flag after an interrupted sleep ends
            // the loop, because the exception clears it.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                }catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch(Exception e){
                }
            }
        }
    }


    public void doWork() {
        // Label updates must run on the UI thread; any exception here is swallowed so the ticking
        // thread keeps going.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    timestampText.setText(utility.convertTimeInMillisToTimeStringOnly(startTime+ getTimeMills()));
                } catch (Exception e) {}
            }
        });

    }

    public long getTimeMills(){
        return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
    }

    /**
     * Each '@' in the reply becomes a line separator, so "a@b" shows on two lines; a failed
     * request clears the text.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(final boolean resultCode, final String messaggio) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Log.d("InfoSMS", messaggio.replace("@", System.getProperty("line.separator")));
                    ((TextView)findViewById(R.id.infosms)).setText(messaggio.replace("@", System.getProperty("line.separator")));
                }
            });
        }

        @Override
        public void onResultFail(final boolean resultCode) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    ((TextView)findViewById(R.id.infosms)).setText("");
                }
            });
        }
    };

    protected void InfoSMS(String URLWS, String codice) {
        TaskNetwork controlloAuthTask = new TaskNetwork(GestioneBeneficiario.this);
        controlloAuthTask.setOnResultListener(asynResult);
        controlloAuthTask.execute("infosms", URLWS, codice);
    }


    /**
     * On success the screen switches back to the buttons panel. On failure the message panel stays
     * open with the typed text, so it can be sent again.
     */
    TaskNetwork.OnAsyncResult asynResultInviaSMS = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(final boolean resultCode, final String messaggio) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Toast.makeText(GestioneBeneficiario.this, "Messaggio invia con successo" , Toast.LENGTH_SHORT).show();

                    FrameLayout flS= (FrameLayout)findViewById(R.id.framepulsanti);
                    flS.setVisibility(View.VISIBLE);
                    flS= (FrameLayout)findViewById(R.id.framemessaggio);
                    flS.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onResultFail(final boolean resultCode) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Toast.makeText(GestioneBeneficiario.this, "Messaggio NON INVIATO" , Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    protected void InviaSMS(String URLWS, String strmessage) {
        TaskNetwork controlloAuthTask = new TaskNetwork(GestioneBeneficiario.this);
        controlloAuthTask.setOnResultListener(asynResultInviaSMS);
        controlloAuthTask.execute("inviosms", URLWS, strmessage);
    }


    public void btnAcquistoPasti_Click(View v){

        FrameLayout flS= (FrameLayout)findViewById(R.id.framepulsanti);
        flS.setVisibility(View.GONE);
        flS= (FrameLayout)findViewById(R.id.frameacquistopasti);
        flS.setVisibility(View.VISIBLE);

    }


    public void btnInviaAcquistoPasti_Click(View v){

        // The badge is column 3 of the first row returned for "1", or empty when there is no row;
        // it is sent but not required.
        Cursor rs = db.query("1");
        String badge="";
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                badge=rs.getString(3);
            }
            rs.close();
        }

        boolean ok=true;
        // The non-short-circuit & evaluates every check; the code and all four inputs must be
        // non-empty.
        ok=ok&(((TextView)findViewById(R.id.textCodicePAI)).getText().length()!=0);
        ok=ok&!(""+((EditText) findViewById(R.id.editPasti)).getText()).isEmpty();
        ok=ok&!(""+((EditText) findViewById(R.id.editImporto)).getText()).isEmpty();
        ok=ok&!(""+((EditText) findViewById(R.id.editVCC)).getText()).isEmpty();
        ok=ok&!(""+((EditText) findViewById(R.id.editDataPagamento)).getText()).isEmpty();

        // Fields go in the fixed order code;meals;amount;VCC;date;badge, so an empty badge leaves
        // the string ending in ';'.
        if (ok)
            InviaAcquistoPasti(utility.urlWS(this), ""+((TextView)findViewById(R.id.textCodicePAI)).getText() + ";"+((EditText) findViewById(R.id.editPasti)).getText()+ ";"+((EditText) findViewById(R.id.editImporto)).getText()+ ";"+((EditText) findViewById(R.id.editVCC)).getText()+ ";"+((EditText) findViewById(R.id.editDataPagamento)).getText()+ ";"+badge);
        else
            Toast.makeText(GestioneBeneficiario.this, "Dati non completi", Toast.LENGTH_SHORT).show();
    }



    TaskNetwork.OnAsyncResult asynResultInviaAcquistoPasti = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(final boolean resultCode, final String messaggio) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){

                    //E' in formato json con esito=OK/KO e msg= numero pasti
                    String msg = "",esito = "";

                    try {

                        // The reply is one JSON object whose keys are matched case-insensitively.
                        // Any esito other than "KO", including a missing one, is treated as
                        // success.
                        JSONObject json = new JSONObject(messaggio);
                        JSONArray nameArray = json.names();
                        JSONArray valArray = json.toJSONArray(nameArray);

                        for (int i = 0; i< nameArray.length(); i++) {

                            switch (nameArray.getString(i).toLowerCase()) {
                                case "esito":   esito = valArray.getString(i);break;
                                case "msg":     msg = valArray.getString(i);break;
                            }
                        }

                        if (esito.equals("KO")) {
                            Toast.makeText(GestioneBeneficiario.this,  "Acquisto pasti NON INVIATO ["+msg+"]", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(GestioneBeneficiario.this, "Acquisto pasti avvenuto con successo" , Toast.LENGTH_SHORT).show();

                            int pastiNonTrasmessi= db.TrovaPastiNonInviati(""+((TextView)findViewById(R.id.textCodicePAI)).getText());
                            // msg must parse as an integer here. If it does not, the exception is
                            // caught below: no update happens and the purchase panel stays open.
                            int pastiAcquistati = Integer.parseInt(msg.trim());
                            // The subtraction is done by the database: msg "10" with 2 unsent
                            // meals writes NumeroPasti=10-2, stored as 8, on every row with this
                            // CodiceAttivita.
                            String strsql="update TimAppAP SET NumeroPasti="+pastiAcquistati+"-"+pastiNonTrasmessi;
                            strsql +=" Where CodiceAttivita='"+((TextView)findViewById(R.id.textCodicePAI)).getText().toString().replace("'", "''")+"'";
                            Log.d("salvaacqpasti:",strsql);
                         // Only a successful update refreshes the button label and returns to the
                         // buttons panel.
                         if (db.upgPastiPai(strsql)) {
                             etichettabtnPasto();
                             FrameLayout flS = (FrameLayout) findViewById(R.id.framepulsanti);
                             flS.setVisibility(View.VISIBLE);
                             flS = (FrameLayout) findViewById(R.id.frameacquistopasti);
                             flS.setVisibility(View.GONE);
                         }


                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        public void onResultFail(final boolean resultCode) {
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    Toast.makeText(GestioneBeneficiario.this, "Acquisto pasti NON INVIATO" , Toast.LENGTH_SHORT).show();
                }
            });
        }
    };



    protected void InviaAcquistoPasti(String URLWS, String strmessage) {
        TaskNetwork controlloAuthTask = new TaskNetwork(GestioneBeneficiario.this);
        controlloAuthTask.setOnResultListener(asynResultInviaAcquistoPasti);
        controlloAuthTask.execute("acquistopasti", URLWS, strmessage);
    }


    @Override
    protected void onDestroy() {
        // Stops the clock thread so it no longer posts label updates for this activity.
        myThread.interrupt();
        super.onDestroy();
    }
}
