/*
 * Ends a timed activity. The screen lists services from the local database as checkboxes and gets
 * the operator's badge serial in one of two ways: from an NFC tag scan, or in "OU" mode from the
 * database. It then saves the end record with the chosen services and an optional note. onCreate
 * must call fillPrestazioni before the NFC check, because that method sets usata, which selects
 * the mode. A background thread refreshes the clock label each second from the chronometer base
 * received in the "time" extra, and that base is passed back to OnePage on leaving so the count
 * carries over. A tag scan arrives through foreground dispatch in onNewIntent, which fills the
 * badge field and runs fineAttivita directly.
 */
package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class Fine extends AppCompatActivity {
    Thread myThread;

    Chronometer simpleChronometer;
    TextView timestampText;

    public long startTime = 0;
    /**
     * One flag per row of matrixPrestazioni, at the same index; onCreate sizes it from count, so
     * it must only be created after fillPrestazioni has run.
     */
    private boolean[] thumbnailsselection;
    private int count;
    private ListView listview;
    private DbManager db = null;
    private long maxSelectItem = 1;

    /**
     * Each element is an ArrayList of two strings built by fillPrestazioni. Index 0 comes from
     * cursor column 2 and is the checkbox text. Index 1 comes from column 1, is shown in the row
     * text, and is what gets saved for each checked row.
     */
    ArrayList matrixPrestazioni=new ArrayList();
    /**
     * Set from column 14 of the first db.query() row. "OS" turns on NFC scanning, "OU" pre-fills
     * the badge field, and the value also filters which TimAppAP rows are listed.
     */
    String usata = "";
    String serialNFC = "";

    private String serialId="";

    Boolean isConnectionExist = false;
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    /**
     * True only when usata is "OS" and an NFC adapter exists and is on; onResume and onPause start
     * and stop tag dispatch only in that case.
     */
    boolean enabled_nfc = false;
    private String[] itemsSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fine);

        abilitaFrame(0);

        db = new DbManager( this);

        assegnadatatime();

        Runnable runnable = new CountDownRunner();
        myThread = new Thread(runnable);
        myThread.start();


        fillPrestazioni();

        // The selection array, maxSelectItem and the adapter's row count all come from this one
        // size, which keeps their indices aligned.
        count=matrixPrestazioni.size();
        thumbnailsselection = new boolean[count];
        maxSelectItem = count;

        listview = (ListView) findViewById(R.id.listViewU);
        listview.setAdapter(new ImageAdapter(this));

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null)
        {
            Toast.makeText(this, "Il dispositivo non supporta gli NFC.",Toast.LENGTH_LONG).show();
        } else {
            // Outside "OS" mode the NFC state is not checked and enabled_nfc stays false, so no
            // tag dispatch is ever set up.
            if (usata.equals("OS"))
                if (!mAdapter.isEnabled()) {
                    Toast.makeText(this, "NFC disabilitato. Attivare NFC",Toast.LENGTH_SHORT).show();
                    // This return skips only the "OU" block below, which cannot apply in "OS" mode
                    // anyway.
                    return;
                } else {
                    enabled_nfc = true;
                }
        }


        // Leggi operatore
        if (usata.equals("OU")) {
            // In "OU" mode the badge field is pre-filled from the database, so fineAttivita() can proceed
            // without a tag scan.
            TextView tutente = (TextView) findViewById(R.id.textserialNfCUtenteU);
            tutente.setText(db.NFCOperatore());
        }

    }

    public void assegnadatatime(){
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        //LETTURA DA ONPAGE
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        // The "time" extra is the previous screen's chronometer base, an elapsedRealtime value;
        // reusing it keeps the same running count across activities.
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        // startTime is then replaced by the start value stored in preferences. From here on,
        // startTime + getTimeMills() is the time shown and saved; for example, a stored 1 000 000
        // with 90 000 ms elapsed gives 1 090 000.
        startTime = utility.readPreferencesData(getApplicationContext());
        timestampText = (TextView) findViewById(R.id.textClock1);
        TextView textData = (TextView) findViewById(R.id.textData);
        textData.setText( utility.convertTimeInMillisToDateStringOnly(startTime+getTimeMills()));

    }

    public void btnChiudi_Click(View v){
        ChiudiActivity();
    }


    public void ChiudiActivity(){
        Intent myIntent = new Intent(this, OnePage.class);
        // Passing the base back lets OnePage continue the same count.
        myIntent.putExtra("time",  "" + simpleChronometer.getBase());
        startActivity(myIntent);
        finish();
    }

    public void btnFine_Click(View v){
        fineAttivita();
    }

    /**
     * Validates and saves the end record. It is called by the button and also directly after each
     * tag scan, so it reads the badge from the text field rather than from the tag.
     */
    public void fineAttivita(){

        TextView tutente = (TextView) findViewById(R.id.textserialNfCUtenteU);
        serialNFC = tutente.getText().toString();
        int conta=0;

        // When the database operator value is the demo marker, the badge field is overridden with
        // that same value, so the match check below passes.
        if (db.NFCOperatore().equals("SerialNFCDemo"))
            serialNFC = "SerialNFCDemo";

        if (serialNFC.equals("")){
            utility.showAlertDialog(Fine.this, "Fine attivita'", "Lettura badge NFC non effettuata", true );
            return;}

        ArrayList<String> posSel = new ArrayList<String>();
        posSel.clear();
        // Counts the checked rows and collects their index-1 values in list order.
        for(int i=0;i<thumbnailsselection.length;i++) {
            if (thumbnailsselection[i]) {
                conta=conta+1;

                ArrayList riga = (ArrayList) matrixPrestazioni.get(i);
                posSel.add((String) riga.get(1));
            }
        }

        if (conta==0){
            utility.showAlertDialog(Fine.this, "Fine attivita'", "Selezionare almeno una prestazione", true );}
        else if (conta>maxSelectItem){
            utility.showAlertDialog(Fine.this, "Seleziona prestazione'", "Massimo numero di prestazioni selezionabili "+maxSelectItem, true );}
        else{

            // The badge must equal the value db.UltimaTimbatura returns for 6; on a mismatch the
            // alert shows both values.
            String strNFCUtente = db.UltimaTimbatura(6);
            if  (serialNFC.equals(strNFCUtente)){

                Intent myIntent = new Intent(this, OnePage.class);
                myIntent.putExtra("time",  "" + simpleChronometer.getBase());

                EditText etNote = (EditText)findViewById(R.id.etNote);
                String Note =  etNote.getEditableText().toString();
                // The screen is left only when the save reports success; otherwise it stays open
                // with the selection intact.
                if (db.salvaInizio_FineDateTime(serialNFC, db.UltimaTimbatura(8), "U",Note, posSel, (startTime+getTimeMills() ))) {
                    startActivity(myIntent);
                    finish();
                }
            }
            else {
                utility.showAlertDialog(Fine.this, "Fine attivita'", "Lettura badge NFC non coincidente ["+serialNFC+"] ["+strNFCUtente+"]", true );
            }

        }

    }

    /**
     * Fills matrixPrestazioni from the database. If usata is empty, no service query runs and the
     * list stays empty, which makes count zero.
     */
    private void fillPrestazioni(){

        boolean base=false;
        Cursor rs = db.query();
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                usata = rs.getString(14).trim();
            }
            rs.close();
        }
        if (!usata.equals("")) {
            // Single quotes are doubled so usata stays a valid SQL string literal; for example,
            // O'S becomes O''S.
            rs = db.querySelect("TimAppAP", " TipoAP='P' and  Base=1 and usata='" + usata.replace("'", "''") + "'", " id");
            if (rs != null) {
                rs.moveToFirst();
                if (!rs.isAfterLast()) {
                    base=true;
                }
            }


            if (base==false)
            {
                // senza prestazioni con Base=1 si usano quelle con Base=0
                rs.close();
                rs = db.querySelect("TimAppAP", " TipoAP='P' and  Base=0 and usata='" + usata.replace("'", "''") + "'", " id");
                if (rs != null) {
                    rs.moveToFirst();
                    if (!rs.isAfterLast()) {
                        base=true;
                    }
                }
            }



            if (base==true){

                int i=0;

                // Rewinds because the check above already moved the cursor; each remaining row
                // then adds one two-string entry.
                rs.moveToFirst();
                while (!rs.isAfterLast()) {

                    matrixPrestazioni.add(new ArrayList());
                    ((ArrayList) matrixPrestazioni.get(i)).add(rs.getString(2).toString());
                    ((ArrayList) matrixPrestazioni.get(i)).add(rs.getString(1).toString());

                    i++;
                    rs.moveToNext();
                }
            }
            rs.close();
        }

    }


    /**
     * 0 shows only frameFine, 1 shows only frameNote, and any other value hides both.
     */
    public void abilitaFrame(int intFrame){
        FrameLayout flS= (FrameLayout)findViewById(R.id.frameFine);
        if (intFrame==0)
            flS.setVisibility(View.VISIBLE);
        else
            flS.setVisibility(View.GONE);

        flS= (FrameLayout)findViewById(R.id.frameNote);
        if (intFrame==1)
            flS.setVisibility(View.VISIBLE);
        else
            flS.setVisibility(View.GONE);
    }

    public void btnNote_Click(View v){
        abilitaFrame(1);
    }

    public void btnChiudiNote_Click(View v){
        abilitaFrame(0);
    }

    /**
     * Stored in each row view's tag so that recycled rows skip findViewById; id records the
     * position last bound.
     */
    class ViewHolder {
        int id;
        CheckBox checkbox;
        TextView textview;
        TextView textview1;
    }

    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        protected Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
        }


        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * The ListView reuses rows, so every call rebinds the ids, listeners, checked state and
         * texts from position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.row, null);

                holder.textview = (TextView) convertView
                        .findViewById(R.id.row);
                holder.checkbox = (CheckBox) convertView
                        .findViewById(R.id.itemCheckBox);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The view id carries the row index into the click listener, which reads it back from
            // the clicked view.
            holder.checkbox.setId(position);
            holder.textview.setId(position);

            holder.checkbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    int id = cb.getId();

                    // The selection array is the source of truth: a click flips the flag and
                    // forces the box to match it.
                    if (thumbnailsselection[id]){
                        cb.setChecked(false);
                        thumbnailsselection[id] = false;
                    } else {
                        cb.setChecked(true);
                        thumbnailsselection[id] = true;
                    }
                }
            });

            holder.textview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.getId();
                }
            });

            // Restores the stored state; without this, a recycled row would keep the check mark of
            // its previous position.
            holder.checkbox.setChecked(thumbnailsselection[position]);

            holder.checkbox.setText((String) ((ArrayList) matrixPrestazioni.get(position)).get(0));
            holder.textview.setText((String) ((ArrayList) matrixPrestazioni.get(position)).get(1));

            holder.id = position;
            return convertView;

        }

    }


    @Override
    protected void onNewIntent(Intent intent) {

        String action = intent.getAction();
        String tagInfo="";
        // Only ACTION_TAG_DISCOVERED is handled, which matches the single filter registered in
        // setupForegroundDispatch.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Toast.makeText(this, "onResume() : Lettura TAG", Toast.LENGTH_SHORT).show();
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {

                byte[] tagId = tag.getId();
                // Bytes are read last to first and each is printed as two hex digits. Example:
                // {0x04, 0x0A, 0xFF} gives "ff0a04". A null tag leaves the string empty, which
                // fineAttivita() reports as no badge read.
                for (int i = tagId.length-1; i >= 0 ; i--) {

                    tagInfo+=String.format("%02x", tagId[i] & 0xFF);
                }


            }

            TextView tnutente = (TextView)findViewById(R.id.textserialNfCUtenteU);
            tnutente.setText(tagInfo);

            // Saves at once, so a single scan both fills the badge and ends the activity when the
            // selection is valid.
            fineAttivita();     // fine lavoro

        } else {
            Toast.makeText(this, "else onNewIntent: " + action, Toast.LENGTH_SHORT).show();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (enabled_nfc == true)
            setupForegroundDispatch(this, mAdapter);
    }

    @Override
    public void onPause() {
        // Dispatch is disabled before super.onPause, because NfcAdapter requires the call while
        // the activity is still resumed.
        if (enabled_nfc) stopForegroundDispatch(this, mAdapter);
        super.onPause();
    }

    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        // The pending intent targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP. A
        // scan therefore reaches onNewIntent of the running instance instead of starting a new
        // one.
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

    @Override
    public void onBackPressed() {
        ChiudiActivity();
    }



    public void doWork() {
        // Views may only be touched on the UI thread, so the label update is posted there; any
        // exception it throws is ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    timestampText.setText(utility.convertTimeInMillisToTimeStringOnly(startTime+ getTimeMills()));
                } catch (Exception e) {}
            }
        });

    }

    public long getTimeMills(){
        // Milliseconds since the chronometer base, measured on the same elapsedRealtime clock the
        // base was set from.
        return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
    }

    class CountDownRunner implements Runnable{
        public void run() {
            // Ticks once a second until onDestroy interrupts the thread. An interrupted sleep
            // clears the flag, so the catch sets it again to end the loop.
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


    @Override
    protected void onDestroy() {
        myThread.interrupt();
        super.onDestroy();
    }
}
