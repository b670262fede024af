/*
 * Shows a meal summary screen with the same chronometer-driven clock as the monthly summary, plus
 * a grid of rows from the local database. btnMostra_Click reads year, month and a grouping choice
 * from the form and queries DbManager. It copies each cursor row into a two-item list inside
 * matrixElenco and hands that list to a new AdapterElenco. The adapter shows each pair in an
 * elencopasti row through a view holder. The "time" extra, Chiudi and the ticker thread work as in
 * the monthly screen: a once-a-second thread posts the clock text, and onDestroy interrupts it.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Chronometer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class RiepilogoPasti extends AppCompatActivity {
    Chronometer simpleChronometer ;
    public long startTime =0;
    TextView timestampText;
    private CursorAdapter adapter;
    private DbManager db = null;
    String SerialNumber ="";
	boolean  stopRun = false;
	TaskNetwork mAuthTask = null;
    Cursor rs = null;
    Thread myThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riepilogo_pasti);
        simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer);
        // The "time" extra must exist and parse as a long; it becomes the chronometer base.
        startTime = Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        // From here on, clock and date text are this preference value plus the time elapsed since
        // the base.
        startTime=utility.readPreferencesData(getApplicationContext());
        timestampText = (TextView) findViewById(R.id.textClock1);
        TextView textData = (TextView)findViewById(R.id.textData);
        textData.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills()));
        myThread = new Thread(new CountDownRunner());
        myThread.start();
    }
    @Override
    public void onBackPressed() {
		Chiudi();
    }
    public void btnChiudi_Click(View view) {
    	Chiudi();
    }
    public void Chiudi() {
		Intent myIntent = new Intent(this, OnePage.class);
		// Returns the base so OnePage continues the same elapsed count.
		myIntent.putExtra("time",""+simpleChronometer.getBase());
		startActivity(myIntent);
		finish();
    }


    public void btnMostra_Click(View view) {
        db = new DbManager(this);
        // Outer list of rows, each an inner list holding column 0 and then column 1.
        ArrayList matrixElenco = new ArrayList();
        String anno=((EditText)findViewById(R.id.etanno)).getEditableText().toString();
        String mese=((Spinner) findViewById(R.id.spinner_month)).getSelectedItem().toString();
        RadioGroup  rgraggruppa = (RadioGroup)findViewById(R.id.rgraggruppa);
        int selRadID = rgraggruppa.getCheckedRadioButtonId();
        String livello="";
        // rbdata maps to "d" and rbamese to "m". Any other state maps to "a", including no
        // selection, where getCheckedRadioButtonId returns -1.
        if(selRadID ==  ((RadioButton)findViewById(R.id.rbdata)).getId()){
            livello = "d";
        } else if(selRadID ==  ((RadioButton) findViewById(R.id.rbamese)).getId()){
            livello = "m";
        }else{
            livello = "a";
        }
        // The third argument is always "0" here.
        rs=db.elencoRiepilogoPasti(anno,mese,"0",livello);
        int cont=0;
        if(rs!=null){
            rs.moveToFirst();
            while (rs.isAfterLast() == false) {
                matrixElenco.add(new ArrayList());
                ((ArrayList) matrixElenco.get(cont)).add(rs.getString(0));
                // Only at month level is column 1 turned into a month name through
                // utility.nomeMese; other levels show it as stored.
                if(livello.equals("m")) {
                    ((ArrayList) matrixElenco.get(cont)).add(utility.nomeMese(rs.getString(1)));
                }else{
                    ((ArrayList) matrixElenco.get(cont)).add(rs.getString(1));
                }
                // cont tracks the index of the inner list just added.
                cont++;
                rs.moveToNext();
            }
            rs.close();
        }
        GridView gridView = (GridView) findViewById(R.id.gridview);
        // A new adapter is set on each click, so the grid shows only the latest result. A null
        // cursor gives an empty grid.
        gridView.setAdapter(new AdapterElenco(this,matrixElenco));
    }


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
       return SystemClock.elapsedRealtime()-simpleChronometer.getBase();
   }

    class CountDownRunner implements Runnable{
        @Override
        public void run() {
            // Runs until interrupted; the catch for InterruptedException sets the flag again,
            // since sleep clears it when it throws.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                }catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }catch(Exception e){
                }
            }
        }
    }
    /**
     * Caches the two row TextViews so recycled views skip findViewById.
     */
    class ViewHolderElenco {
        TextView textview;
        TextView textData;
        int id;
    }
    public class AdapterElenco extends BaseAdapter  {
        ArrayList matrixElenco = new ArrayList();
        private Context mContext;
        private LayoutInflater mInflater;

        /**
         * Keeps the caller's list itself, so later changes to it show up on the next redraw.
         */
        public AdapterElenco(Context c,  ArrayList matrix) {
            mContext = c;
            matrixElenco=matrix;
        }

        public int getCount() {
            return matrixElenco.size();
        }

        /**
         * Returns the position, not the row data.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderElenco holder;
            if (convertView == null) {
                holder = new ViewHolderElenco();
                // Text colour is set only when a view is first inflated, because recycled views
                // keep it.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.elencopasti,null);
                holder.textview = (TextView)convertView.findViewById(R.id.rowElenco);
                holder.textview.setTextColor(Color.WHITE);
                holder.textData = (TextView)convertView.findViewById(R.id.rowData);
                holder.textData.setTextColor(Color.WHITE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolderElenco) convertView.getTag();
            }
            // Reassigns the view id to the position on each bind.
            holder.textview.setId(position);
            // Column 0 of the row goes into rowElenco and column 1 into rowData.
            holder.textview.setText((String)((ArrayList)matrixElenco.get(position)).get(0));
            holder.textData.setText((String)((ArrayList)matrixElenco.get(position)).get(1));
            holder.id = position;
            return convertView;
        }
    }
    @Override
    protected void onDestroy() {
        myThread.interrupt();
        super.onDestroy();
    }
}
