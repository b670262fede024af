/*
 * Settings screen that shows the first stored registration record in up to four tabs. It validates
 * and saves the user's personal data, count, days and connection data through DbManager, then runs
 * a confirmation step. onCreate first fills the form through caricaScheda, which also sets id,
 * SerialNumber and BitConferma; these fields then decide which tabs appear and whether salva_Click
 * inserts or updates. After saving, the record is reloaded. While it is unconfirmed, the screen
 * either requests a code through TaskNetwork, whose asynResult callbacks report to the status
 * label, or compares the typed code with part of the stored IUA before setting the confirmation
 * flag and returning to startTime.
 */
package com.dornera.timbappnfc_b;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Calendar;

public class Settaggio extends AppCompatActivity {

    TabHost host;
    /**
     * Handles all database access; it is created in onCreate before caricaScheda and before the
     * counters on the delete button are read.
     */
    private DbManager db = null;


    private RadioGroup radioGroup;

    /**
     * Filled by caricaScheda from column 5 of the record; it is sent with every code request and
     * stored when a new record is inserted.
     */
    String SerialNumber = "";
    String IUA = "";
    /**
     * Confirmation flag from column 17 of the record: 0 adds the Registrazione tab and enables the
     * code check on save, while 1 leaves that tab out.
     */
    Integer BitConferma = 0;

    /**
     * Record id from column 0; it stays 0 when no record exists, which makes salva_Click insert
     * instead of update.
     */
    Integer id = 0;

    TextView textView;

    private CursorAdapter adapter;


    /**
     * Latest network task; a new one is built for each request.
     */
    TaskNetwork mAuthTask = null;
    private String retmessage="";
    /**
     * Outcome of the save steps in salva_Click, read after its branches and inside the dialog
     * listener; each database call overwrites it, so after a successful record save it holds the
     * result of salvaTrasmissioneDati.
     */
    private boolean esito = false;


    /**
     * Callbacks for TaskNetwork results; both switch to the UI thread before touching views and
     * write the outcome into the status label txtmillisecondi, replacing the confirmed or
     * not-confirmed text set in onCreate.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult(){
        @Override
        public void onResultSuccess(boolean resultCode, String messaggio){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Settaggio.this,"Codice  Generato ",Toast.LENGTH_SHORT).show();
                    ((TextView)findViewById(R.id.txtmillisecondi)).setText("SMS inviato correttamente");
                }
            });
        }
        @Override
        public void onResultFail(boolean resultCode){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Settaggio.this, "Codice  NON Generato ",Toast.LENGTH_SHORT).show();
                    ((TextView)findViewById(R.id.txtmillisecondi)).setText("SMS non inviato controlla dati");
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settaggio);

        db = new DbManager(this);


        textView = (TextView) findViewById(R.id.txtmsg);
        /**Numberpicker aggiunta */

        NumberPicker npNumeroGiorni = (NumberPicker)findViewById(R.id.numerogiorni);
        // Days to keep: 10 to 100, starting at 30 until caricaScheda loads the stored value.
        npNumeroGiorni.setMaxValue(100);
        npNumeroGiorni.setMinValue(10);
        npNumeroGiorni.setValue(30);

        setNumberPickerTextColor(npNumeroGiorni, Color.WHITE);


        // Count picker limited to 0 to 10 and not editable by the user; salva_Click sets it to 1
        // or 5 for a new record, and caricaScheda loads the stored value.
        NumberPicker npMaxPrestazioni = (NumberPicker)findViewById(R.id.maxprestazioni);
        npMaxPrestazioni.setMaxValue(10);
        npMaxPrestazioni.setMinValue(0);
        npMaxPrestazioni.setValue(0);
        npMaxPrestazioni.setEnabled(false);
        setNumberPickerTextColor(npMaxPrestazioni, Color.WHITE);



        (findViewById(R.id.et_WS)).setEnabled(false);
        (findViewById(R.id.et_SMS)).setEnabled(false);

        ((RadioButton)findViewById(R.id.SMS)).setEnabled(false);
        ((RadioButton)findViewById(R.id.Internet)).setEnabled(false);
        ((RadioButton)findViewById(R.id.NoConnessione)).setEnabled(false);

        // Internet is preselected until caricaScheda checks the stored channel. With the connection
        // radios disabled, the user cannot change it.
        radioGroup = (RadioGroup) findViewById(R.id.rgConnessione);
        radioGroup.check (((RadioButton)findViewById(R.id.Internet)).getId());

        //RIEMPIRE CAMPI
        caricaScheda();

        // BitConferma is only known after caricaScheda has run, so this label has to follow that
        // call.
        if (BitConferma == 1){
            ((TextView)findViewById(R.id.txtmillisecondi)).setText("Dati confermati");
        } else {
            ((TextView)findViewById(R.id.txtmillisecondi)).setText("Dati NON confermati");
        }

        // questo set up della TabHost consente di utilizzare i valori xml

        host = (TabHost)findViewById(R.id.tabHost);
        // setup() must run before any addTab on a TabHost found by id.
        host.setup();


        // Tab tags are matched as strings in the change listener; renaming "Tab tre" here would
        // stop the Salva button from being hidden on Gestione.
        TabHost.TabSpec spec = host.newTabSpec("Tab uno");
        spec.setContent(R.id.tab1);
        spec.setIndicator("Impostazioni ");

        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Tab due");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Impostazioni avanzate");

        host.addTab(spec);

        //Tab 3
        spec = host.newTabSpec("Tab tre");
        spec.setContent(R.id.tab3);
        spec.setIndicator("Gestione");

        host.addTab(spec);


        //Tab 4
        spec = host.newTabSpec("Tab quattro");
        spec.setContent(R.id.tab4);
        spec.setIndicator("Registrazione");

        ((Button)findViewById(R.id.btncancellaTimbrature)).setText("Cancella dati trasmessi Tr."+db.ConteggioinvioDati()+"/"+db.ConteggioDati());




        // la scheda di registrazione compare solo se i dati non sono ancora confermati
        if  (BitConferma == 0) {
            host.addTab(spec);
        }



        /** Iniziallizazione modifiche tabhost */

        host.getTabWidget().getChildAt(host.getCurrentTab()).setBackgroundColor(Color.parseColor("#FDD030"));

        TextView tv = (TextView) host.getTabWidget().getChildAt(host.getCurrentTab()).findViewById(android.R.id.title);
        tv.setTextColor(Color.WHITE);

        // This loop runs after the current tab's title was set, so every title, including the
        // selected one, starts white; the change listener later uses black for the selected title.
        for (int i = 0; i < host.getTabWidget().getChildCount(); i++) {
            TextView tvc = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tvc.setTextColor(Color.WHITE);
        }




        /** Fine Iniziallizazione modifiche tabhost */

        /** Implementazione per il cambiamento di colore sui tab e vincolo registrazione*/
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {


                // Salva is hidden only on Gestione, whose delete buttons act on their own.
                if (tabId.equals("Tab tre")){
                    (findViewById(R.id.btnSalva)).setVisibility(View.INVISIBLE);
                }else{
                    (findViewById(R.id.btnSalva)).setVisibility(View.VISIBLE);
                }

                // All tabs are reset first and then the current one is highlighted, so exactly one
                // tab carries the highlight after each change.
                for(int i=0; i< host.getTabWidget().getChildCount(); i++)
                {
                    host.getTabWidget().getChildAt(i).setBackgroundColor(Color.TRANSPARENT); // non selected
                    ((TextView)host.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.WHITE); //Unselected Tabs
                }

                host.getTabWidget().getChildAt(host.getCurrentTab()).setBackgroundColor(Color.parseColor("#FDD030")); // selected TAB
                ((TextView)host.getTabWidget().getChildAt(host.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.BLACK); // selected
            }
        });
        /** Implementazione per il cambiamento di colore sui tab e vincolo registrazione*/








    }

    /**
     * Recolors both the picker's edit text and its selector wheel, whose paint is a private field.
     * It returns true after the first EditText child is recolored; a reflection failure is
     * swallowed and the loop moves on, ending with false when no child succeeds. getDeclaredField
     * searches only the runtime class, so on a NumberPicker subclass the lookup fails and false is
     * returned.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    // il colore della ruota di selezione è accessibile solo tramite reflection
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    // Redraws at once so the new wheel color shows without waiting for a scroll.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                }
                catch(IllegalAccessException e){
                }
                catch(IllegalArgumentException e){
                }
            }
        }
        return false;
    }


    @Override
    public void onBackPressed() {

        // Back always opens startTime and finishes this screen instead of returning to the
        // previous one.
        Intent myIntent = new Intent(this, startTime.class);
        startActivity(myIntent);
        finish();
    }



    public void cancellatimbrature_Click(View v)
    {
        // Passes the days value from the picker, which ranges from 10 to 100; DbManager decides
        // which transmitted records that value removes.
        db.cancellaTimbratureTrasmesse(((NumberPicker)findViewById(R.id.numerogiorni)).getValue());
        utility.showAlertDialog(this, "Gestione","Operazione eseguita", true);
    }



    public void cancellaattivita_Click(View v)
    {
        db.TimbApp_delete();
        utility.showAlertDialog(this, "Gestione","Operazione eseguita", true);
    }



    public void cancellatutto_Click(View v)
    {
        db.CancellaTutto();
        utility.showAlertDialog(this, "Cancella tutto", "Operazione eseguita", true);
    }



    public void btnGeneraCodice_Click(View v)
    {
        // Reads the server and SMS number fields even though the user cannot edit them; their
        // values come from caricaScheda.
        String ws =((EditText)findViewById(R.id.et_WS)).getEditableText().toString();
        String servizioSMS =((EditText)findViewById(R.id.et_SMS)).getEditableText().toString();

        mAuthTask = new TaskNetwork(this);
        mAuthTask.setOnResultListener(asynResult);
        // Runs "sincdati" with the server, serial and SMS number in that order; the outcome
        // arrives in asynResult.
        mAuthTask.execute("sincdati", ws, SerialNumber, servizioSMS);

    }

    public void salva_Click(View v)
    {

        String _nfc=SerialNumber;
        EditText _cognome = (EditText)findViewById(R.id.txt_cognome);
        EditText _nome = (EditText)findViewById(R.id.nome);

        EditText _badge = (EditText)findViewById(R.id.badge);

        /** LEGGE DATA TIME TELEFONO */
        Calendar c = Calendar.getInstance();
        // Adds the zone and daylight offsets to the UTC millis to get local wall-clock millis; in
        // a +1h zone with DST active, 7,200,000 ms are added.
        int utcOffset = c.get(Calendar.ZONE_OFFSET) +
                c.get(Calendar.DST_OFFSET);
                Long localMilliseconds =  c.getTimeInMillis() + utcOffset;
        /** FINE LEGGE DATA TIME TELEFONO */


        radioGroup = (RadioGroup) findViewById(R.id.rgUsata);
        // Maps the checked app-use radio to its code; with none checked, usata stays empty and the
        // validation below stops the save.
        int selectedId = radioGroup.getCheckedRadioButtonId();
        String usata = "";
        if(selectedId == (findViewById(R.id.rbusata_OS)).getId()) {
            usata = "OS";
        } else if (selectedId == (findViewById(R.id.rbusata_OU)).getId()){
            usata = "OU";
        } else if (selectedId == (findViewById(R.id.rbusata_CD)).getId()){
            usata = "CD";
        }




        // Checks stop at the first missing field and show a single dialog, in this order: surname,
        // name, badge, app use, server, SMS number.
        if (_cognome.length() == 0) {
            utility.showAlertDialog(this, "Impostazioni", "Manca indicazione COGNOME", true);
        }

        else if (_nome.length() == 0) {
                utility.showAlertDialog(this, "Impostazioni", "Manca indicazione NOME", true);
            }

        else if (_badge.length() == 0) {
                utility.showAlertDialog(this, "Impostazioni", "Manca indicazione NUMERO BADGE", true);
            }


        else if (usata.length() == 0){
        utility.showAlertDialog(this, "Impostazioni", "Manca indicazione \"APP in uso\" ",true);
        }



        else {
                String ws = ((EditText) findViewById(R.id.et_WS)).getEditableText().toString();

                if (ws.length() == 0) {
                    utility.showAlertDialog(this, "Impostazioni", "Manca indicazione \"web server\" ", true);
                } else {
                    String servizioSMS = ((EditText) findViewById(R.id.et_SMS)).getEditableText().toString();



                    if (servizioSMS.length() == 0) {
                        utility.showAlertDialog(this, "Impostazioni", "Manca indicazione \"Numero cellulare WEBSMS\" ", true);
                    } else {


                        // Always true once the checks above have passed; esito is preset to true
                        // before the database calls.
                        if ((ws.length()>0) && (servizioSMS.length()>0) && (usata != "")) {


                            esito = true;
                        // id 0 means caricaScheda found no record, so a new one is inserted with
                        // the serial and an empty last value; otherwise the stored record is
                        // updated without the serial.
                        if (id == 0) {


                            esito = db.salvaAnagrafica(_cognome.getEditableText().toString(),
                                    _nome.getEditableText().toString(),
                                    _nfc.toString(),
                                    _badge.getEditableText().toString(),
                                    usata,
                                    ""
                            );

                            // Default count for a new record: 1 for OU, 5 for OS or CD.
                            if (selectedId == (findViewById(R.id.rbusata_OU)).getId()) {
                                ((NumberPicker)findViewById(R.id.maxprestazioni)).setValue(1);
                            } else {
                                ((NumberPicker)findViewById(R.id.maxprestazioni)).setValue(5);
                            }
                        } else {

                            esito = db.aggiornaAnagrafica(_cognome.getEditableText().toString(),
                                    _nome.getEditableText().toString(),
                                    _badge.getEditableText().toString(),
                                    usata,
                                    "1"
                            );

                        }
                        if (esito) {
                            // Clamps a negative count to 0 before it is stored together with the
                            // days value.
                            if (((NumberPicker)findViewById(R.id.maxprestazioni)).getValue()<0){
                                ((NumberPicker)findViewById(R.id.maxprestazioni)).setValue(0);
                            }


                            db.salvaMaxPrestazioni_numerogiorni(((NumberPicker)findViewById(R.id.maxprestazioni)).getValue(), ((NumberPicker)findViewById(R.id.numerogiorni)).getValue(),"1");
                            // The save time is stored only when the status label is empty.
                            if (((TextView)findViewById(R.id.txtmillisecondi)).getText().toString().equals("")){
                                db.salvaDataTime(localMilliseconds.toString(),"1");
                            }


                            radioGroup = (RadioGroup) findViewById(R.id.rgConnessione);
                            selectedId = radioGroup.getCheckedRadioButtonId();

                            // Channel codes: 1 marks the chosen channel and 2 the other one; with
                            // neither radio checked both stay 0, and caricaScheda then leaves the
                            // radio group as it was.
                            int SMS = 0;
                            int Internet = 0;
                            if(selectedId == (findViewById(R.id.SMS)).getId()) {
                                SMS = 1;
                                Internet = 2;
                            } else if (selectedId == (findViewById(R.id.Internet)).getId()){
                                SMS = 2;
                                Internet = 1;
                            }

                            esito = db.salvaTrasmissioneDati(
                                    SMS,
                                    Internet,
                                    ((EditText) findViewById(R.id.et_WS)).getEditableText().toString(),
                                    ((EditText) findViewById(R.id.et_SMS)).getEditableText().toString(),
                                    "1"
                            );


                        }


                        // This dialog reports the outcome; it is shown only on failure paths,
                        // because the success paths finish the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Impostazioni");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (esito) {

                                }

                            }
                        });


                        if (esito) {

                            // Reloads so that BitConferma, SerialNumber and the field locks
                            // reflect what was just saved.
                            caricaScheda();
                            if (BitConferma == 0) {
                                String _IUA = ((EditText) findViewById(R.id.etIUA)).getText().toString();

                                // An empty IUA means no code has been issued yet, so a code
                                // request is sent and the view moves to the Registrazione tab at
                                // index 3, which exists because BitConferma is 0.
                                IUA = LeggiIUA("1");
                                Log.d("IUA", "" + IUA);
                                if (IUA.equals("")) {
                                    Log.d("IUA", "SI");
                                    mAuthTask = new TaskNetwork(this);
                                    mAuthTask.setOnResultListener(asynResult);
                                    mAuthTask.execute("sincdati", ws, SerialNumber, servizioSMS);

                                    host.setCurrentTab(3);
                                } else {
                                    // With an IUA stored, the typed code is checked only when the
                                    // code field is not empty; an empty field stays on the screen
                                    // without a message.
                                    if (!(((EditText) findViewById(R.id.etIUA)).getText().toString().equals(""))) {
                                            // The typed code must equal the 8 characters at
                                            // positions 3 to 10 of the stored IUA; for
                                            // "XYZ12345678" the expected code is "12345678". The
                                            // IUA needs at least 11 characters, or substring
                                            // throws.
                                            IUA = IUA.substring(3, 11);

                                        if(_IUA.equals(IUA)) {
                                            // Only a confirmation flag that was stored
                                            // successfully leads back to startTime.
                                            if (db.salvaBitconferma("1")) {
                                                builder.setMessage("Operazione effettuata! ");
                                                Intent myIntent = new Intent(this, startTime.class);
                                                startActivity(myIntent);
                                                finish();
                                            } else {
                                                builder.setMessage("Operazione NON effettuata!");
                                                builder.show();
                                            }
                                        } else {
                                            builder.setMessage("Operazione NON effettuata!");
                                            builder.show();
                                        }

                                    }
                                }
                            } else {
                                // When the record is already confirmed, saving just returns to
                                // startTime.
                                Intent myIntent = new Intent(this, startTime.class);
                                startActivity(myIntent);
                                finish();
                            }
                        } else {
                            builder.setMessage("Operazione NON effettuata!");
                            builder.show();
                        }


                        }
                    }
                }
            }
    }


    /**
     * Returns column 9 of the first row for the given id, or "" when the query has no rows; the
     * cursor is closed before returning.
     */
    public String LeggiIUA(String strId){


        String  IUA = "";

        Cursor rs = db.query(strId);
        rs.moveToFirst();
        if(!rs.isAfterLast()){
            IUA =  rs.getString(9);
        }

        rs.close();


        return IUA;

    }



    /**
     * Copies the first stored record into the form and into id, SerialNumber and BitConferma; with
     * no row nothing changes and id stays 0. Numeric columns go through Integer.parseInt, so a
     * null or non-numeric value there throws. Columns used: 0 id, 1 surname, 2 name, 3 badge, 5
     * serial, 7 and 8 channel flags, 9 IUA, 10 server, 13 SMS number, 14 app use, 15 count, 16
     * days, 17 confirmation.
     */
    public void caricaScheda(){
        EditText _cognome = (EditText)findViewById(R.id.txt_cognome);
        EditText _nome = (EditText)findViewById(R.id.nome);
        EditText _badge = (EditText)findViewById(R.id.badge);
        TextView timestampText = (TextView) findViewById(R.id.txtmillisecondi);
        // Keeps the soft keyboard from opening over the loaded form.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        Cursor rs = db.query();
        rs.moveToFirst();


        if(!rs.isAfterLast()){

            id = Integer.parseInt(rs.getString(0));
            _cognome.setText(rs.getString(1));
            _nome.setText(rs.getString(2));
            _badge.setText(rs.getString(3));
            SerialNumber=rs.getString(5);
            BitConferma = Integer.parseInt(rs.getString(17));

            ((NumberPicker)findViewById(R.id.maxprestazioni)).setValue(Integer.parseInt(rs.getString(15).toString().trim()));
            ((NumberPicker)findViewById(R.id.numerogiorni)).setValue(Integer.parseInt(rs.getString(16).toString().trim()));

            radioGroup = (RadioGroup) findViewById(R.id.rgConnessione);
            // SMS wins when its flag is 1; Internet is checked only otherwise, and with neither
            // flag at 1 the earlier selection stays.
            if (Integer.parseInt(rs.getString(7).toString().trim()) == 1){
                radioGroup.check (((RadioButton)findViewById(R.id.SMS)).getId());
            }  else {
                if (Integer.parseInt(rs.getString(8).toString().trim()) == 1){
                    radioGroup.check (((RadioButton)findViewById(R.id.Internet)).getId());
                }
            }



            radioGroup = (RadioGroup) findViewById(R.id.rgUsata);
            // An unknown app-use code checks no radio, so salva_Click rejects the save until one
            // is chosen.
            if (rs.getString(14).toString().trim().equals("OS")){
                radioGroup.check (((RadioButton)findViewById(R.id.rbusata_OS)).getId());
            }else  {
                if (rs.getString(14).toString().trim().equals("OU")){
                    radioGroup.check (((RadioButton)findViewById(R.id.rbusata_OU)).getId());
                } else {
                    if (rs.getString(14).toString().trim().equals("CD")){
                        radioGroup.check (((RadioButton)findViewById(R.id.rbusata_CD)).getId());
                    }
                }

            }


            ((EditText)findViewById(R.id.et_WS)).setText(rs.getString(10));
            ((EditText)findViewById(R.id.et_SMS)).setText(rs.getString(13));



            // con IUA presente i dati anagrafici non sono più modificabili, salvo per il badge "A0458"
            if(((rs.getString(9).equals("")? false: true)) & ((rs.getString(3).equals("A0458")? false: true))){
                (findViewById(R.id.rbusata_OS)).setEnabled(false);
                (findViewById(R.id.rbusata_OU)).setEnabled(false);
                (findViewById(R.id.rbusata_CD)).setEnabled(false);
                radioGroup.setEnabled(false);
                _cognome.setEnabled(false);
                _nome.setEnabled(false);
                _badge.setEnabled(false);
            }
        }

        rs.close();
    }



}
