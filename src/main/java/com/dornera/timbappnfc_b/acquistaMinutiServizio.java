/*
 * Lets the user send a purchase of service time for the beneficiary and activity code received in
 * the launching Intent. The hours and minutes fields become a minute total, and the badge is read
 * from the local database row. These are joined with the amount, VCC and payment date into one
 * semicolon-separated string, which a TaskNetwork task sends under the "acquistoore" command. The
 * JSON reply is read in asynResultInviaAcquisto and reported as a Toast, and closing or going back
 * returns to startTime.
 */
package com.dornera.timbappnfc_b;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class acquistaMinutiServizio extends AppCompatActivity {
    /**
     * Opened in onCreate and read only when a purchase is sent, to fetch the badge.
     */
    private DbManager db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acquista_minuti_servizio);
        // The two labels below are filled from the Intent extras, so the launcher must pass
        // extras; textCodicePAI later becomes the first field of the sent message.
        db=new DbManager(this);
        ((TextView) findViewById(R.id.textbeneficiario)).setText(getIntent().getExtras().getString("beneficiario"));
        ((TextView) findViewById(R.id.textCodicePAI)).setText(getIntent().getExtras().getString("codiceattivita"));

    }


    public void btnChiudi_Click(View v) {
        chiudiActvity();
    }
    /**
     * Starts startTime and finishes this screen so it is not left on the back stack; both the
     * close button and the back key go through here.
     */
    public void chiudiActvity(){
        Intent newActivity = new Intent(this, startTime.class);
        startActivity(newActivity);
        finish();
    }

    @Override
    public void onBackPressed() {
        chiudiActvity();
    }

    /**
     * An empty or non-numeric hours or minutes field throws while parsing and lands in the catch,
     * which shows the dialog built here instead of a Toast.
     */
    public void btnInviaAcquisto_Click(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Avviso");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        try {
            // Only positive values are added: hours "1" and minutes "30" give 1*60+30 = 90, while
            // hours "-2" and minutes "15" give 15.
            int minutitot =0;
            if ( Integer.parseInt("" + ((EditText) findViewById(R.id.ore)).getText()) > 0)
            {
                minutitot = Integer.parseInt("" + ((EditText) findViewById(R.id.ore)).getText()) * 60;
            }
            if ( Integer.parseInt("" + ((EditText) findViewById(R.id.minuti)).getText()) > 0)
            {
                minutitot = minutitot +Integer.parseInt("" + ((EditText) findViewById(R.id.minuti)).getText());
            }

            // A total of zero, with both fields 0 or negative, is refused before the database is
            // read.
            if (minutitot==0)
            {
                Toast.makeText(this, "Dati non completi",
                        Toast.LENGTH_SHORT).show();
            }else {
                Cursor rs;
                // Row "1" holds the badge in column 3; when the cursor is null or empty the badge
                // stays "" and the purchase is still sent with an empty last field.
                rs = db.query("1");
                String badge="";
                if (rs != null) {
                    rs.moveToFirst();
                    if(!rs.isAfterLast())
                    {
                        //prendo il badge dal db
                        badge =rs.getString(3);
                    }
                    rs.close();
                }
                // The code label and all five input fields must hold text before anything is sent.
                if(
                                (((TextView) findViewById(R.id.textCodicePAI)).getText().length() != 0 ) &
                                        (!("" + ((EditText) findViewById(R.id.ore)).getText()).isEmpty()) &
                                        (!("" + ((EditText) findViewById(R.id.minuti)).getText()).isEmpty()) &
                                        (!("" + ((EditText) findViewById(R.id.editImporto)).getText()).isEmpty() ) &
                                        (!("" + ((EditText) findViewById(R.id.editVCC)).getText()).isEmpty() ) &
                                        (!("" + ((EditText) findViewById(R.id.editDataPagamento)).getText()).isEmpty() )

                        )
                {
                    // Field order is code;minutes;amount;VCC;payment date;badge, and the minutes
                    // are the computed total, e.g. "A;90;12.5;V;D;B".
                    InviaAcquistoOre(utility.urlWS(this),   ((TextView) findViewById(R.id.textCodicePAI)).getText() + ";"
                            + minutitot + ";"
                            + ((EditText) findViewById(R.id.editImporto)).getText() + ";"
                            + ((EditText) findViewById(R.id.editVCC)).getText() + ";"
                            + ((EditText) findViewById(R.id.editDataPagamento)).getText() + ";"
                            + badge) ;
                }else
                {
                    Toast.makeText(this, "Dati non completi",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception e)
        {
            builder.setMessage("Riempire tutti i campi");
            builder.show();
        }
    }
    /**
     * Both callbacks post to the UI thread through runOnUiThread, so the Toasts are shown there
     * whichever thread TaskNetwork calls them from.
     */
    TaskNetwork.OnAsyncResult asynResultInviaAcquisto = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean resultCode, final String messaggio) {
            runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        String esito="";
                        String messaggioEsito="";
                        JSONObject json = new JSONObject(messaggio);
                        // Keys are matched case-insensitively, so "Esito" also sets esito, and
                        // other keys are ignored; an empty object makes names() return null, which
                        // ends in the catch as a failure.
                        JSONArray nameArray = json.names();
                        JSONArray valArray = json.toJSONArray(nameArray);
                        for (int i = 0; i < nameArray.length(); i++) {

                            switch (nameArray.getString(i).toLowerCase()) {
                                case "esito":
                                    esito = valArray.getString(i);
                                    break;
                                case "msg":
                                    messaggioEsito = valArray.getString(i);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Only an explicit "KO" counts as failure; a reply with no esito key, or
                        // any other value, is reported as success.
                        if (esito.equals("KO")) {
                            Toast.makeText(acquistaMinutiServizio.this, "Acquisto  NON INVIATO [" + messaggioEsito + "]",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(acquistaMinutiServizio.this, "Acquisto  avvenuto con successo",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e) {
                        // Malformed JSON ends here with a generic failure message that has no
                        // server text.
                        Toast.makeText(acquistaMinutiServizio.this, "Acquisto NON INVIATO",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(acquistaMinutiServizio.this, "Acquisto NON INVIATO",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    };


    /**
     * TaskNetwork gets the command name, the web-service URL and the payload as its three
     * arguments, and asynResultInviaAcquisto receives the outcome.
     */
    protected void InviaAcquistoOre(String URLWS, String strmessage) {
        TaskNetwork  controlloAuthTask = new TaskNetwork (this);
        controlloAuthTask.setOnResultListener(asynResultInviaAcquisto);
        controlloAuthTask.execute(new String[] { "acquistoore", URLWS, strmessage});

    }
}
