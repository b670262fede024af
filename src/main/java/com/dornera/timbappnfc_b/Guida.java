/*
 * Shows a running clock and date for a session whose start time is kept in shared preferences. The
 * chronometer base from the incoming "time" extra marks the elapsedRealtime origin, and the
 * elapsed time since that base is added to the stored start to give the time shown. A background
 * thread refreshes the clock label once a second through the UI thread. Closing hands the same
 * base back to OnePage so the count carries over.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

public class Guida extends AppCompatActivity {
	Thread myThread;
	
	Chronometer simpleChronometer;	
	TextView timestampText;
	public long startTime = 0;
	
	 private static final String MY_PREFERENCES = "MyPref";
	 private static final String PREF_STARTTIME = "starttime";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guida);
		
		simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer); // initiate a chronometer	
				
		// The extra is a decimal string of an elapsedRealtime value and becomes the chronometer
		// base; startTime holds it only until readPreferencesData below overwrites it.
		startTime = Long.parseLong(getIntent().getExtras().getString("time"));
		
		simpleChronometer.setBase(startTime);  
        simpleChronometer.setFormat(null);         
        simpleChronometer.start();      
			
		// Must run after setBase: it replaces startTime with the stored start, or with 0 when
		// nothing is saved, so the labels then show the epoch plus the elapsed time.
		readPreferencesData();
		
		timestampText = (TextView) findViewById(R.id.textClock1);
		
		TextView timestampData = (TextView) findViewById(R.id.textData);		
			//Prendo l'ora iniziale in milisecondi e aggiungo il tempo
	        timestampData.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills())); 	        
			
        Runnable runnable = new CountDownRunner();
 	    myThread = new Thread(runnable);
 	    myThread.start();	
		
	}	
	
	@Override
    public void onBackPressed() {
		this.Chiudi();   	 
    }
		
	public void readPreferencesData(){
		SharedPreferences sp = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		String txtstarttime = sp.getString(PREF_STARTTIME,"No Preferences!" );
		
		if(txtstarttime.equals("No Preferences!")){
			startTime = 0;
		}else{
			startTime = Long.parseLong(txtstarttime);
		}
		
		Log.d("readPreferencesData", txtstarttime);				
	}
	
	class CountDownRunner implements Runnable{		   
		public void run() {			
		       // An interrupt during sleep clears the flag, so the catch sets it again to end the
		       // loop; any other exception is ignored and the loop keeps ticking.
		       while(!Thread.currentThread().isInterrupted()){	            
		            try {
		                doWork();
		                Thread.sleep(1000); // Pause of 1 Second
		            } catch (InterruptedException ex) {
		            	Thread.currentThread().interrupt();
		            } catch (Exception e) { 
					}
		        }
		    }
		}

		public void doWork() {
			
		 // Views may only be touched on the UI thread, so the label update is posted there.
		 runOnUiThread(new Runnable() {
		        public void run() {
		        	try{
		        		timestampText.setText(utility.convertTimeInMillisToTimeStringOnly(startTime + getTimeMills()));		        			            			            			            	
		            }
		            catch (Exception e) { }
		           }		    
		    });
		}		
		
	/**
	 * Milliseconds since the chronometer base. Both sides use the elapsedRealtime clock, so
	 * changes to the wall clock do not affect it.
	 */
	public long getTimeMills(){				
		return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
	}		
	
	public void btnChiudi_Click(View view) {
		this.Chiudi();    	 
    }    
	
	public void Chiudi() {
		
		Intent myIntent = new Intent(this, OnePage.class);
		// Passes the unchanged base so the next screen keeps counting from the same origin.
		myIntent.putExtra("time", "" + simpleChronometer.getBase());
		startActivity(myIntent);
		finish();		 
	}   
	
	
	@Override
	protected void onDestroy() {
		// Stops the ticker thread, which would otherwise keep posting label updates.
		myThread.interrupt();
		super.onDestroy();
	}
}
