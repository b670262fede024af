/*
 * Lets an operator pick an activity from a list and record its start, either through a button once
 * a badge serial is present or directly when an NFC tag is read. onCreate sets up the clock first.
 * It then builds the list from the database using today's date taken from that clock, sizes the
 * selection flags to the list and attaches the adapter. The entries in matrixPrestazioni and the
 * flags in thumbnailsselection share the same index, and the adapter's checkbox clicks write into
 * the flags. Saving a start stores the serial, the activity code, "E" and the current clock time,
 * then returns to OnePage.
 */
package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Inizio extends AppCompatActivity {
	Thread myThread;
	
	Chronometer simpleChronometer;	
	TextView timestampText;
	public long startTime = 0;
	
	private DbManager db = null;	
	private int count;	
	private ListView listview;
	/**
	 * One flag per entry of matrixPrestazioni, at the same index; the checkbox clicks in
	 * ImageAdapter set and clear them.
	 */
	private boolean[] thumbnailsselection;
	/**
	 * Upper bound on checked entries that btnInizio_Click accepts.
	 */
	private long maxSelectItem = 1;

	/**
	 * Each element is a two-item list filled by fillAttivita: [0] is the description plus an hours
	 * suffix, and [1] is the activity code.
	 */
	ArrayList matrixPrestazioni = new ArrayList();
	
	private NfcAdapter mAdapter; 
	
	/**
	 * Taken from column 14 of the first row of db.query(). "OS" turns on NFC reading, and "OU"
	 * loads the operator serial into the field instead.
	 */
	String usata = "";
	
	String serialNFC = "";
	
	/**
	 * True only when an adapter exists, usata is "OS" and NFC is switched on; it guards foreground
	 * dispatch in onResume and onPause.
	 */
	boolean enabled_nfc = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inizio);
    	
		// Must come first: fillAttivita below derives today's date from startTime and from the
		// chronometer set here.
		assegnadatatime(); 
		
		Runnable runnable = new CountDownRunner();
 	    myThread = new Thread(runnable);
 	    myThread.start();
				
		db = new DbManager(this);	
		
		fillAttivita();
		
		// count feeds the adapter's getCount and fixes the size of the flag array, so both must
		// follow fillAttivita.
		count = matrixPrestazioni.size();
			
		thumbnailsselection = new boolean[count];
				
		listview = (ListView) findViewById(R.id.listView1);		
		listview.setAdapter(new ImageAdapter(this));	
		
		mAdapter = NfcAdapter.getDefaultAdapter(this);

		// Check for available NFC Adapter 
		if (mAdapter == null) { 
			Toast.makeText(this, "Il dispositivo non supporta gli NFC.",
					Toast.LENGTH_LONG).show(); 		    
		}else
		if (usata.equals("OS")){
		      if (!mAdapter.isEnabled()) { 	
				  Toast.makeText(this, "NFC disabilitato. Attivare NFC",
							Toast.LENGTH_SHORT).show(); 	
				  // Returning here leaves enabled_nfc false, so no tag dispatch is set up for the
				  // life of this instance.
				  return;
		      }
		    enabled_nfc = true;
		}
		
		// In "OU" mode the serial field is filled from the operator record rather than from a tag.
		if (usata.equals("OU")){
			TextView textserialNfCUtente = (TextView) findViewById(R.id.textserialNfCUtente);	
			textserialNfCUtente.setText(db.NFCOperatore());		
		}
			
	}		
	
	public void assegnadatatime(){		
		simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer); // initiate a chronometer		
		startTime = Long.parseLong(getIntent().getExtras().getString("time"));
		simpleChronometer.setBase(startTime);	
        simpleChronometer.setFormat(null);         
        simpleChronometer.start();    		
		// The chronometer keeps the extra as its base, while startTime becomes the stored start,
		// so the time shown is the stored start plus the time since that base.
		startTime = utility.readPreferencesData(getApplicationContext()); 		
		
		timestampText = (TextView) findViewById(R.id.textClock1);
		
		TextView timestampData = (TextView) findViewById(R.id.textData);		
		//Prendo l'ora iniziale in milisecondi e aggiungo il tempo
        timestampData.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills())); 
					
	}
	
	public void btnacquistoore_Click(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Avviso");
		builder.setPositiveButton(
				"OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		
		String codiceattivita = "";
		String beneficiario = "";
		
		int conta = 0;
		// Each checked entry overwrites the captured code and beneficiary, so with exactly one
		// checked entry they belong to it; brackets are stripped from the stored strings.
		for (int i = 0; i < thumbnailsselection.length; i++) {
			if (thumbnailsselection[i]) { 					
				codiceattivita = ""+ ((String) ((ArrayList) matrixPrestazioni.get(i)).get(1)).replace("[", "").replace("]", "");
				beneficiario = ""+ ((String) ((ArrayList) matrixPrestazioni.get(i)).get(0)).replace("[", "").replace("]", "");
				conta++;
		        Log.d("possel",codiceattivita);
		        }
		}
		
			// When zero or several entries are checked, the warning is shown instead of opening
			// the purchase screen.
			if (conta==1){
			Intent myIntent = new Intent(this, acquistaMinutiServizio.class);
			myIntent.putExtra("codiceattivita", "" + codiceattivita);	
			myIntent.putExtra("beneficiario", "" + beneficiario);
			startActivity(myIntent);
			finish();
			}else {
				Log.d("conta",""+conta);
				builder.setMessage("Selezionare un solo beneficiario!");
				builder.show();				
		}
		
		
			
    }

	public void btnChiudi_Click(View view) {
		Intent myIntent = new Intent(this, OnePage.class);
		myIntent.putExtra("time", "" + simpleChronometer.getBase());
		startActivity(myIntent);
		finish();		 
    } 
	
    public void btnInizio_Click(View view) {
    	
    	serialNFC = ((TextView) findViewById(R.id.textserialNfCUtente)).getText().toString();
    	// A demo operator record forces the demo serial, whatever the field holds.
    	if(db.NFCOperatore().equals("SerialNFCDemo")){
    		serialNFC = "SerialNFCDemo";
    	}
    	
    	int conta = 0;
		// Only btnnext proceeds; for any other view using this handler, nothing happens after the
		// serial is read.
		if (view.getId() == R.id.btnnext) {
			ArrayList<String> posSel = new ArrayList<String>();
			posSel.clear(); 
			String strNFCUtente="";
			for (int i = 0; i < thumbnailsselection.length; i++) {
				if (thumbnailsselection[i]) {	
					posSel.add((String) ((ArrayList) matrixPrestazioni.get(i)).get(1));					
					conta++;
			        Log.d("possel",posSel.toString().replace("[", "").replace("]", ""));
			        }
			}			
			
			for (int jk = 0; jk < posSel.size(); jk++) {				
				 Log.d("possel fine  ",posSel.toString().replace("[", "").replace("]", ""));
			}
			
			if (conta == 0) {
				utility.showAlertDialog(Inizio.this, "Inizio attivita'",
						"Selezionare almeno una attivita'" + serialNFC, true);				
			}else
				if (conta > maxSelectItem) {
					utility.showAlertDialog(Inizio.this,
							"Seleziona attivita'",
							"Massimo numero di attivita' selezionabili "
									+ maxSelectItem, true);			
				}
					else{
					if (!serialNFC.equals("")){	
						 // For a single checked code "12", posSel.toString() gives "[12]", and
						 // stripping the brackets yields "12"; with maxSelectItem at 1, only one
						 // code reaches this lookup.
						 strNFCUtente = db.NFCUtente(posSel.toString().replace("[", "").replace("]", "").toString());
												
						// An activity with no badge ("NFC1" or empty) is bound to the current
						// serial and saved, so the match test below passes.
						if (strNFCUtente.equals("NFC1") | strNFCUtente.equals("")) {
							strNFCUtente = serialNFC;
							db.AggiornaTimbAppAP_NFC(posSel.toString().replace("[", "").replace("]", ""),serialNFC);
						}
						
						// The read serial must equal the bound badge, while "SOS" accepts any
						// serial.
						if (serialNFC.equals(strNFCUtente) | strNFCUtente.equals("SOS")) {	
							
														
							Intent myIntent = new Intent(this, OnePage.class);
							myIntent.putExtra("time", "" + simpleChronometer.getBase());
							Log.d("Inizio", utility.convertTimeInMillisToDateString(startTime + getTimeMills()));
							// OnePage opens only if the start record was saved; otherwise the
							// screen stays as it is.
							if(db.salvaInizioDateTime(serialNFC, posSel.toString().replace("[", "").replace("]", ""), "E", startTime + getTimeMills())){
								startActivity(myIntent);
								finish();	
							}
						}else {							
							utility.showAlertDialog(Inizio.this, "Inizio attivita'", "Lettura badge NFC non coincidente", true);//activ,title,message,status
						}
												
					}else {
						utility.showAlertDialog(Inizio.this, "Inizio attivita'",  "Lettura badge NFC non effettuata", true);//activ,title,message,status
					} 					
				
				}
		 
		 }		
	}
    
    public void Iniziopre() {
    	serialNFC = ((TextView) findViewById(R.id.textserialNfCUtente)).getText().toString();
    	ArrayList<String> posSel = new ArrayList<String>();    
		// Checks every entry, checked or not. Each entry whose assigned badge equals the serial
		// gets a start record and a move to OnePage, and the loop goes on after finish().
		for (int i = 0; i < thumbnailsselection.length; i++) {
			posSel.clear();
			posSel.add((String) ((ArrayList) matrixPrestazioni.get(i)).get(1));
			String strNFCUtente = db.NFCUtente(posSel.toString().replace("[", "").replace("]", "").toString());
						
			if (serialNFC.equals(strNFCUtente)) {
				Intent myIntent = new Intent(this, OnePage.class);
				myIntent.putExtra("time", "" + simpleChronometer.getBase());
				Log.d("Inizio",
						utility.convertTimeInMillisToDateString(startTime
								+ getTimeMills()));
				if (db.salvaInizioDateTime(serialNFC,
						posSel.toString().replace("[", "").replace("]", ""),
						"E", startTime + getTimeMills())) {
					startActivity(myIntent);
					finish();
				}
			}
		}
	}

	public void inizioAttivita() {
		int contaserialenfc = 0;
		int posseriale = 0;
		serialNFC = ((TextView) findViewById(R.id.textserialNfCUtente)).getText().toString();
		ArrayList<String> posSel = new ArrayList<String>();
		String strNFCUtente;
		// First pass: counts the entries whose assigned badge equals the read serial and remembers
		// the index of the last one.
		for (int i = 0; i < thumbnailsselection.length; i++) {
			posSel.clear();
			posSel.add((String) ((ArrayList) matrixPrestazioni.get(i)).get(1));
			strNFCUtente = db.NFCUtente(posSel.toString().replace("[", "").replace("]", "").toString());

			if (serialNFC.equals(strNFCUtente)) {
				posseriale = i;
				contaserialenfc = contaserialenfc + 1;
			}
		}

		// A single match starts that activity regardless of the checkboxes. Example: if serial
		// "a104" is assigned only to entry 2, entry 2 is started.
		if (contaserialenfc == 1) {
			posSel.clear();
			posSel.add((String) ((ArrayList) matrixPrestazioni.get(posseriale)).get(1));
			Intent myIntent = new Intent(this, OnePage.class);
			myIntent.putExtra("time", "" + simpleChronometer.getBase());
			Log.d("Inizio",
					utility.convertTimeInMillisToDateString(startTime
							+ getTimeMills()));
			if (db.salvaInizioDateTime(serialNFC,
					posSel.toString().replace("[", "").replace("]", ""), "E",
					startTime + getTimeMills())) {
				startActivity(myIntent);
				finish();
			}
		} else {
			// With no match nothing is saved. With several matches, only the checked entries whose
			// badge matches are started.
			for (int i = 0; i < thumbnailsselection.length; i++) {
				if (thumbnailsselection[i]) {
					posSel.clear();
					posSel.add((String) ((ArrayList) matrixPrestazioni.get(i))
							.get(1));
					strNFCUtente = db.NFCUtente(posSel.toString()
							.replace("[", "").replace("]", "").toString());

					if (serialNFC.equals(strNFCUtente)) {
						Intent myIntent = new Intent(this, OnePage.class);
						myIntent.putExtra("time", ""
								+ simpleChronometer.getBase());
						if (db.salvaInizioDateTime(serialNFC, posSel.toString()
								.replace("[", "").replace("]", ""), "E",
								startTime + getTimeMills())) {
							startActivity(myIntent);
							finish();
						}
					}
				}
			}
		}
	}
    
    /**
     * Same steps as Iniziopre.
     */
    public void OLD_Vesrione_Funzionante_Inizio() {
    	serialNFC = ((TextView) findViewById(R.id.textserialNfCUtente)).getText().toString();
    	ArrayList<String> posSel = new ArrayList<String>();    
		for (int i = 0; i < thumbnailsselection.length; i++) {
			posSel.clear();
			posSel.add((String) ((ArrayList) matrixPrestazioni.get(i)).get(1));			
			String strNFCUtente = db.NFCUtente(posSel.toString().replace("[", "").replace("]", "").toString());
						
			if (serialNFC.equals(strNFCUtente)) {
				Intent myIntent = new Intent(this, OnePage.class);
				myIntent.putExtra("time", "" + simpleChronometer.getBase());
				Log.d("Inizio",
						utility.convertTimeInMillisToDateString(startTime
								+ getTimeMills()));
				if (db.salvaInizioDateTime(serialNFC,
						posSel.toString().replace("[", "").replace("]", ""),
						"E", startTime + getTimeMills())) {
					startActivity(myIntent);
					finish();
				}
			}
		}
	}

	class ViewHolder {
		CheckBox checkbox;
		TextView textview;
		TextView textview1;
		int id;
	}

	private void fillAttivita() {

		int i = 0;
		String giorno = "";
		String mese = "";
		String anno = "";
		// Today's date comes from the app clock rather than the device clock. The "dd" and "MM"
		// patterns zero-pad, so the joined string is yyyy-MM-dd, which strftime parses.
		Long timeInMillis = startTime + getTimeMills();
		Date d = new Date(timeInMillis);
		DateFormat sdf = new SimpleDateFormat("dd");
		giorno = sdf.format(d);
		DateFormat sdf1 = new SimpleDateFormat("MM");
		mese = sdf1.format(d);
		DateFormat sdf2 = new SimpleDateFormat("yyyy");
		anno = sdf2.format(d);
		boolean base = false;

		String sqlq = "";
		Cursor c = db.query();

		if (c != null) {
			// Only column 14 of the first row is used.
			c.moveToFirst();
			if (!c.isAfterLast()) {
				usata = c.getString(14).trim();
			}
			c.close();
		}

		// An empty usata leaves the list empty.
		if (!usata.equals("")) {

			// Base services: type 'A' and this usata, with meals left (or -999) and a date from
			// today onward, sorted by description.
			sqlq = " (NumeroPasti>0 or NumeroPasti=-999) and TipoAP='A' and  Base=1 and usata='"
					+ usata
					+ "' and strftime('%Y-%m-%d',anno || '-' || mese || '-' || giorno)>=strftime('%Y-%m-%d','"
					+ anno + "-" + mese + "-" + giorno + "')";
			c = db.querySelect("TimAppAP", sqlq, " descrizione");

			if (c != null) {
				c.moveToFirst();
				if (!c.isAfterLast()) {
					base = true;
				}
			}
			// da implementare anche caso in cui servizio base = true ma tutti i
			// minuti sono consumati, se ci sono servizi non base allora leggere
			// quelli !

			if (!base) {
				// Fallback when no base service qualifies: non-base services of this usata in id
				// order, with no date or count filter.
				c.close();
				sqlq = " TipoAP='A' and  Base=0 and usata='" + usata + "' ";
				c = db.querySelect("TimAppAP", sqlq, " id");
				if (c != null) {
					c.moveToFirst();
					if (!c.isAfterLast()) {
						base = true;
					}
				}
			}

			if (base) {

				c.moveToFirst();
				while (!c.isAfterLast()) {

					// Column 13 sets the suffix. A positive number n becomes "(" + formatoOre(n) +
					// ")", zero or a negative number keeps "(ill.)", and a parse failure gives no
					// suffix.
					String oreservizio = "(ill.)";
					
					matrixPrestazioni.add(new ArrayList());
					
					try {					
						if(c.getString(13).toString()!= "" && Integer.parseInt(c.getString(13).toString())>0) {
							oreservizio = "("
									+ utility.formatoOre(Integer.parseInt(c.getString(13).toString()))
									+ ")";
						}
					} catch (Exception e) {
						oreservizio = "";
					}						

					((ArrayList) matrixPrestazioni.get(i)).add(c.getString(2).toString() + oreservizio);
					((ArrayList) matrixPrestazioni.get(i)).add(c.getString(1).toString());
					// i indexes the entry just added, so entries keep the cursor order.
					i = i + 1;
					c.moveToNext();
				}
			}
			c.close();
		}
	}

	
	@Override
	protected void onNewIntent(Intent intent) {
		String tagInfo = "";
		String action = intent.getAction();
		// Only tag-discovered intents are handled. If the extra holds no tag, the field is set to
		// empty and inizioAttivita still runs.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
			Tag tag = intent
					.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if (tag != null) {
				// The ID bytes are read from last to first, each as two hex digits. For
				// example, bytes {0x04, 0xA1} become "a104".
				byte[] tagId = tag.getId();
				// tag id bytes in reverse order, each as hex
				for (int i = tagId.length - 1; i >= 0; --i)
					tagInfo += String.format("%02x", tagId[i] & 0xff);
			}

			Toast.makeText(this, "action True : Lettura TAG [" + tagInfo + "]",
					Toast.LENGTH_SHORT).show();
			TextView textserialNfCUtente = (TextView) findViewById(R.id.textserialNfCUtente);
			// inizioAttivita() reads the serial back from this field, so it must be set first.
			textserialNfCUtente.setText(tagInfo);

			inizioAttivita();

		} else {
			Toast.makeText(this, "action False  : Lettura TAG : " + action,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Enables dispatch on every resume, because it is disabled on every pause.
		if (enabled_nfc) {
			setupForegroundDispatch(this, mAdapter);
		}
	}

	@Override
	public void onPause() {
		// Dispatch is turned off before super.onPause, matching the enable in onResume, so tags
		// are not routed here while paused.
		if (enabled_nfc) mAdapter.disableForegroundDispatch(this);
		super.onPause();
	}

	public static void setupForegroundDispatch(final Activity activity,
			NfcAdapter adapter) {
		final Intent intent = new Intent(activity.getApplicationContext(),
				activity.getClass());
		// SINGLE_TOP makes the tag intent reach this running instance through onNewIntent instead
		// of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				activity.getApplicationContext(), 0, intent, 0);
		IntentFilter[] filters = new IntentFilter[1];
		// An empty tech list with the single filter takes any tag delivered as
		// ACTION_TAG_DISCOVERED.
		String[][] techList = new String[][] {};
		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		adapter.enableForegroundDispatch(activity, pendingIntent, filters,
				techList);
	}

	/**
	 * Back is ignored; the screen is left only through its buttons or after a start is saved.
	 */
	@Override
    public void onBackPressed() {		
 	 
    }
	
	class CountDownRunner implements Runnable{		   
		public void run() {			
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
			
		 runOnUiThread(new Runnable() {
		        public void run() {
		        	try{	
		        		String orario = utility.convertTimeInMillisToTimeStringOnly(startTime + getTimeMills());
		        		timestampText.setText(orario);
		        		
		        		// The date label is refreshed in the first minute of the day, while the
		        		// shown time begins with "00:00". A shorter string throws, and the catch
		        		// below swallows it.
		        		if (orario.substring(0,5).equals("00:00")) {		        		
		        		TextView timestampData = (TextView) findViewById(R.id.textData);
		        		timestampData.setText(utility.convertTimeInMillisToDateStringOnly(startTime + getTimeMills())); 
		        		}
		            }
		            catch (Exception e) { }
		           }		    
		    });
		}		
		
	public long getTimeMills(){				
		return SystemClock.elapsedRealtime() - simpleChronometer.getBase();
	}	
		
	
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		protected Context mContext;

		public ImageAdapter(Context context) {
			this.mContext = context;
		}

		public int getCount() {

			// count is set once in onCreate and matches the sizes of matrixPrestazioni and the
			// flag array.
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.row, null);

				holder.textview = (TextView) convertView.findViewById(R.id.row);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.itemCheckBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The view ids carry the row position, so the click handler knows which flag to
			// toggle. They are reset on every bind because views are recycled.
			holder.checkbox.setId(position);
			holder.textview.setId(position);
					
			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int id = cb.getId();
					// Toggles the flag and the box together, so they stay in step.
					if (thumbnailsselection[id]) {
						cb.setChecked(false);
						thumbnailsselection[id] = false;
					} else {
						cb.setChecked(true);
						thumbnailsselection[id] = true;
					}
				}
			});

			holder.textview.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					v.getId();
				}
			});

		
			// The checked state is restored from the flags, because a recycled checkbox keeps the
			// state of its previous row.
			holder.checkbox.setChecked(thumbnailsselection[position]);
			// The checkbox shows entry [0], the description with hours, and the label shows entry
			// [1], the activity code.
			holder.checkbox.setText((String) ((ArrayList) matrixPrestazioni
					.get(position)).get(0));
			holder.textview.setText((String) ((ArrayList) matrixPrestazioni
					.get(position)).get(1));
			holder.id = position;
			return convertView;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops the ticker thread; its catch sets the interrupt flag again, so the loop exits.
		myThread.interrupt();
		super.onDestroy();
	}
}
