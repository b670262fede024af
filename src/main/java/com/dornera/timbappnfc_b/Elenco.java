/*
 * Lists stored timbrature in a ListView and shows a running clock. fillElenco reads the cursor
 * from DbManager into matrixElenco, a list of two-string rows that AdapterElenco binds to each row
 * view. The chronometer base comes from the "time" intent extra. The shown time is the saved
 * preference time plus the time elapsed since that base. A background thread calls doWork once a
 * second, and doWork updates the clock on the UI thread. Closing, going back or reaching 23:59
 * returns to OnePage with the same base, so that activity continues the same timeline.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Elenco extends AppCompatActivity {
    /**
     * First holds the intent's base, then is overwritten with the saved preference value, which is
     * the one used for all displayed times.
     */
    public long startTime = 0;
    Chronometer simpleChronometer;
    TextView timestampText;
    Thread myThread;
    protected Context mContext;
    private ListView listview;
    private DbManager db=null;
    ArrayList matrixElenco = new ArrayList();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elenco);
        simpleChronometer = (Chronometer)findViewById(R.id.simpleChronometer);
        // The "time" extra must be a string holding a long in elapsedRealtime terms, matching what
        // ChiudiActivity sends.
        startTime=Long.parseLong(getIntent().getExtras().getString("time"));
        simpleChronometer.setBase(startTime);
        simpleChronometer.setFormat(null);
        simpleChronometer.start();
        startTime = utility.readPreferencesData(getApplicationContext()) ;
        timestampText = (TextView) findViewById(R.id.textClock1);
        TextView textData = (TextView) findViewById(R.id.textData);
        // For example, a preference of 1000000 with 5000 ms elapsed since the base shows the date
        // of 1005000 ms.
        textData.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills()));
        Runnable runnable = new CountDownRunner();
        myThread= new Thread(runnable);
        myThread.start();

        // Costruisco la matrice che conterrà le timbrature
        db = new DbManager(this);
        fillElenco();

        listview = (ListView) findViewById(R.id.listView1);
        listview.setAdapter(new AdapterElenco(this));


    }
    /** Called when the user clicks the close button */
    public void btnChiudi_Click(View view) {
        ChiudiActivity();
    }

    public void ChiudiActivity() {
        Intent myIntent = new Intent(this,OnePage.class);
        // Sends the unchanged base back, so the next activity's chronometer keeps counting from
        // the same point.
        myIntent.putExtra("time",""+simpleChronometer.getBase());
        startActivity(myIntent);
        finish();
    }
    private void fillElenco()
    {
        Cursor rs= db.elencoReltimbratureAttivita();
        if ( rs != null) {

            int riga = 0;
            // With an empty cursor, moveToFirst fails and isAfterLast is true, so the loop is
            // skipped and the list stays empty.
            rs.moveToFirst();
            while (!rs.isAfterLast()) {
                String tmpInOut = " ";
                // Columns are read by position, so this relies on the query's column order. For
                // example, "E" with 08 and 30 and a flag of "1" builds "  Inizio 08:30 (Tr)", and
                // any other value gives " Fine ".
                if(rs.getString(12).equals("E")) tmpInOut = tmpInOut + " Inizio ";
                else tmpInOut = tmpInOut + " Fine ";
                tmpInOut = tmpInOut + rs.getString(5)+":"+rs.getString(6);
                // The flag is trimmed and parsed as an int. Only 1 counts as sent; a non-numeric
                // value throws.
                if(Integer.parseInt(rs.getString(13).trim()) == 1) tmpInOut = tmpInOut + " (Tr)";
                else tmpInOut = tmpInOut + " (nTr)";

                // Each row holds two strings: element 0 is the first column, element 1 is
                // "day-month-year" followed by the text above.
                matrixElenco.add(new ArrayList());

                ((ArrayList)matrixElenco.get(riga)).add(rs.getString(0));
                ((ArrayList) matrixElenco.get(riga)).add(rs.getString(2) + "-" + rs.getString(3) + "-" + rs.getString(4) + tmpInOut);
                riga++;
                rs.moveToNext();
            }
            rs.close();
        }

    }
    @Override
    public void onBackPressed()
    {
        ChiudiActivity();
    }

    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    String data_ora=utility.convertTimeInMillisToTimeStringOnly(startTime + getTimeMills());
                    timestampText.setText(data_ora);

                    // Assumes an "HH:mm..." format. When the clock reaches 23:59, the thread stops
                    // and the activity closes; a shorter string throws and is swallowed by the
                    // catch below.
                    if(data_ora.substring(0,5).equals("23:59") )
                    {
                        myThread.interrupt();
                        ChiudiActivity();
                    }
                }catch (Exception e) {
                }
            }
        });
    }
    class CountDownRunner implements Runnable{
        public void run() {
            // The loop stops after an interrupt. Since sleep clears the flag when it throws, the
            // catch sets it again so the while test sees it.
            while(!Thread.currentThread().isInterrupted()){
                try {
                    doWork();
                    Thread.sleep(1000); // Pause of 1 Second
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch(Exception e){
                }
            }
        }
    }

    public long getTimeMills()
    {
        // Milliseconds since the chronometer base, on the same elapsedRealtime clock the base
        // uses.
        return (SystemClock.elapsedRealtime() - simpleChronometer.getBase());
    }
    public class AdapterElenco extends BaseAdapter {

        private LayoutInflater mInflater;

        public AdapterElenco(Context context) {
            // Stores the context in the activity's mContext field, which getView uses to inflate
            // rows.
            mContext = context;
        }

        public int getCount() {

            return matrixElenco.size();
        }

        /**
         * Returns the position rather than the row data; callers must read matrixElenco
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolderElenco holder;
            // A new row view is inflated only when none is recycled. Its two TextViews are cached
            // in a holder stored as the view's tag, so reused rows skip findViewById.
            if (convertView == null) {

                holder = new ViewHolderElenco();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.elenco, null);
                holder.textview = (TextView)convertView.findViewById(R.id.rowElenco);
                holder.textview.setTextColor(Color.WHITE);
                holder.textData = (TextView) convertView.findViewById(R.id.rowData);
                holder.textData.setTextColor(Color.WHITE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolderElenco) convertView.getTag();
            }
            // Sets the row TextView's view id to the position on every bind.
            holder.textview.setId(position);

            holder.textview.setText((String)((ArrayList)matrixElenco.get(position)).get(0));
            holder.textData.setText((String)((ArrayList)matrixElenco.get(position)).get(1));
            holder.id = position;

            return convertView;
        }
    }
    class ViewHolderElenco {
        TextView textview;
        TextView textData;
        int id;
    }


    @Override
    protected void onDestroy() {
        // Stops the refresh thread so it no longer posts updates to a destroyed activity.
        myThread.interrupt();
        super.onDestroy();
    }
}
