/*
 * Shows the day's people in two swipeable lists, those not yet entered and those present, and
 * moves a person between them when the swipe button is pressed. onCreate fills both lists through
 * popolaList, which loads the people, marks meals with popoladaPasti and replays today's entries
 * and exits. Each swipe then saves an "E" or "U" record with Operazione and moves the row with
 * popoladaSwipe, which also starts a network send. Every time value is startTime plus
 * getTimeMills, and a background thread refreshes the clock each second and leaves for OnePage at
 * 23:59.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornera.timbappnfc_b.swipemenulistview.BaseSwipListAdapter;
import com.dornera.timbappnfc_b.swipemenulistview.SwipeMenu;
import com.dornera.timbappnfc_b.swipemenulistview.SwipeMenuCreator;
import com.dornera.timbappnfc_b.swipemenulistview.SwipeMenuItem;
import com.dornera.timbappnfc_b.swipemenulistview.SwipeMenuListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ElencoBeneficiari extends AppCompatActivity {

	/**
	 * mListView and mAdapter show people not yet entered, and the Presenti pair show people
	 * present. Each adapter keeps the list object it was built with, so the lists must be changed
	 * in place for notifyDataSetChanged to show the change.
	 */
	private SwipeMenuListView mListView,mListViewPresenti;
	private AppAdapter mAdapter,mAdapterPresenti;
	public ArrayList <Model> modelArrayList;
	public ArrayList <Model> modelArrayListPresenti;
	public int posizione;
	private DbManager db = null;
	private String url ;
	/**
	 * Taken first from the "time" extra, then replaced by readPreferencesData. Added to
	 * getTimeMills, it gives the clock milliseconds used for dates, records and the on-screen
	 * time.
	 */
	public long startTime = 0;
	TextView timestampText;
	Thread myThread ;
	Chronometer simpleChronometer;

	private static final String MY_PREFERENCES = "MyPref";
	private static final String PREF_STARTTIME = "starttime";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		simpleChronometer = (Chronometer) findViewById(R.id.simpleChronometer); // initiate a chronometer
		Bundle extra = getIntent().getExtras();
		// The "time" extra must exist and hold a decimal long, or this line throws. It becomes the
		// chronometer base that getTimeMills subtracts from elapsedRealtime.
		startTime=Long.parseLong(extra.getString("time"));
		simpleChronometer.setBase(startTime); // pass a ref time to base
		simpleChronometer.setFormat(null);
		simpleChronometer.start();

		// Runs after the base is set, so startTime takes the stored preference value while the
		// chronometer keeps the extra as its base.
		readPreferencesData();
		timestampText = (TextView)findViewById(R.id.textClock1);
		TextView textData = (TextView)findViewById(R.id.textData);

		// For example, startTime 1,000,000 with 5,000 ms since the base gives 1,005,000 ms, which
		// is formatted as a date.
		textData.setText(utility.convertTimeInMillisToDateStringOnly(startTime+getTimeMills()));

		Runnable runnable = new CountDownRunner();
		myThread= new Thread(runnable);
		myThread.start();

		// Must be created before popolaList, because the replay inside it moves rows into this
		// list.
		modelArrayListPresenti=new ArrayList<>();
		modelArrayList= popolaList();
		mAdapter = new AppAdapter(modelArrayList);
		mAdapterPresenti = new AppAdapter(modelArrayListPresenti);

		mListView = (SwipeMenuListView) findViewById(R.id.listView);
		mListView.setAdapter(mAdapter);

		mListViewPresenti = (SwipeMenuListView) findViewById(R.id.listViewPresenti);
		mListViewPresenti.AssegnaDirezione(1);
		mListViewPresenti.setAdapter(mAdapterPresenti);


		// create a MenuCreator

		SwipeMenuCreator creatorEntrata = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// Each row menu holds one button, so the click listeners below receive index 0.
				SwipeMenuItem EnterItem = new SwipeMenuItem(
						getApplicationContext());
				EnterItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				// 90 dp converted to pixels for the current screen density.
				EnterItem.setWidth(dp2px(90));
				EnterItem.setIcon(R.drawable.ic_entrata);
				menu.addMenuItem(EnterItem);


			}
		};

		SwipeMenuCreator creatorUscita = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				SwipeMenuItem ExitItem = new SwipeMenuItem(
						getApplicationContext());
				ExitItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
				ExitItem.setWidth(dp2px(90));
				ExitItem.setIcon(R.drawable.ic_uscita);
				menu.addMenuItem(ExitItem);


			}
		};

		// set creator
		mListView.setMenuCreator(creatorEntrata);
		mListViewPresenti.setMenuCreator(creatorUscita);

		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Order matters: popoladaSwipe copies the row at position before remove deletes
				// it, and both adapters are refreshed afterwards.
				switch (index) {
					case 0:
					case 1:
						Operazione("E",modelArrayList.get(position).getCode());
						// popoladaSwipe returns the destination list itself, so this assignment
						// keeps the list the Presenti adapter is bound to.
						modelArrayListPresenti= popoladaSwipe(position,modelArrayList,modelArrayListPresenti);
						modelArrayList.remove(position);
						mAdapter.notifyDataSetChanged();
						mAdapterPresenti.notifyDataSetChanged();
						break;


				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});

		mListViewPresenti.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				switch (index) {
					case 0:
					case 1:
						// Mirrors the entry case: an "U" record is saved and the row moves back to
						// the first list.
						Operazione("U",modelArrayListPresenti.get(position).getCode());
						Log.d("Uscita idpai",modelArrayListPresenti.get(position).getCode());
						modelArrayList=popoladaSwipe(position,modelArrayListPresenti,modelArrayList);
						modelArrayListPresenti.remove(position);
						mAdapter.notifyDataSetChanged();
						mAdapterPresenti.notifyDataSetChanged();
						break;


				}
				// false : close the menu; true : not close the menu
				return false;
			}
		});

		// set SwipeListener
		mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

		// set MenuStateChangeListener
		mListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
			@Override
			public void onMenuOpen(int position) {
			}

			@Override
			public void onMenuClose(int position) {
			}
		});

		// test item long click
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}
		});




	}


	/**
	 * Passes the chronometer base on as "time", the same extra onCreate parses, then finishes this
	 * screen.
	 */
	public void ChiudiActivity() {
		Intent myIntent = new Intent(this, OnePage.class);
		myIntent.putExtra("time",simpleChronometer.getBase()+"");
		startActivity(myIntent);
		finish();
	}

	/**
	 * Copies name, icon, code and pasto into a new Model, adds it to the destination and re-sorts
	 * by name. It leaves the source unchanged, so callers remove the row themselves.
	 */
	private ArrayList <Model> popoladaSwipe(int posizione, ArrayList <Model> listaSorgente, ArrayList <Model> listaDestinazione)  {

		Model model = new Model();
		model.setName(listaSorgente.get(posizione).getName());
		model.setImage_drawable(listaSorgente.get(posizione).getImage_drawable());
		model.setCode(listaSorgente.get(posizione).getCode());
		model.setPasto(listaSorgente.get(posizione).getPasto());
		listaDestinazione.add(model);
		//Ordino la nuova lista
		Collections.sort(listaDestinazione, new Comparator<Model>(){
			public int compare(Model o1, Model o2)
			{
				return o1.getName().compareTo(o2.getName());
			}
		});

		// Runs on every move, including each move made by the startup replay in popolaList.
		trasmetti();


		return listaDestinazione;

	}

	/**
	 * Counts today's meal rows, marks the matching people and shows the count in txtpasti.
	 */
	private ArrayList <Model> popoladaPasti(ArrayList <Model> listaSorgente)  {
		int posizione=0;
		Long timeInMillis=startTime+getTimeMills();
		int contapasti=0;
		db = new DbManager(this);

		Date d =new Date(timeInMillis);
		// Day and month are zero-padded, so day 5 of month 3 gives "05/03/" followed by the
		// four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		String giorno = sdf.format(d);
		SimpleDateFormat sdf1 = new SimpleDateFormat("MM");
		String mese = sdf1.format(d);
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy");
		String anno = sdf2.format(d);
		String data = giorno+"/"+mese+"/"+anno;

		Cursor rs= db.elencoPasti(data);
		rs.moveToFirst();
		while (rs.isAfterLast() == false) {
			contapasti++;
			// Column 1 is the person's code. Each meal row marks that person with a "*" and pasto
			// "1", and the adapter shows names containing "*" in green. A code listed twice gets
			// two stars and is counted twice; a code not in the list is only counted.
			posizione=PosInArryList(listaSorgente,rs.getString(1).toString());
			if (posizione>=0) {
				listaSorgente.get(posizione).setName(listaSorgente.get(posizione).getName()+"*");
				listaSorgente.get(posizione).setPasto("1");
			}
			rs.moveToNext();
		}
		rs.close();
		TextView txtpasti = (TextView) findViewById(R.id.txtpasti);
		// The count includes rows whose code is not in the list.
		txtpasti.setText("Pasti: "+contapasti);

		return listaSorgente;

	}

	/**
	 * Builds the not-yet-entered list and fills modelArrayListPresenti as a side effect.
	 */
	private ArrayList <Model> popolaList()  {
		ArrayList<Model>  list = new ArrayList<>();
		db = new DbManager(this);

		Long timeInMillis=startTime+getTimeMills();
		Date d =new Date(timeInMillis);
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		String giorno= sdf.format(d);
		sdf = new SimpleDateFormat("MM");
		String mese = sdf.format(d);
		sdf = new SimpleDateFormat("yyyy");
		String anno= sdf.format(d);
		boolean base=false;

		Cursor rs= db.query();
		if (rs!= null) {
			rs.moveToFirst();
			if (rs.isAfterLast() == false) {
				rs.getString(14).trim();
				// Column 10 of the first settings row is kept as url for trasmetti. If no row is
				// found, url stays null.
				url= rs.getString(10);
			}
			rs.close();
		}


		String usata = "OS";
		if (usata!="") {
			// First choice: type 'A' rows with Base 1 and usata "OS" whose date, built from the
			// anno, mese and giorno columns, is today or later.
			rs = db.querySelect("TimAppAP",
					" TipoAP='A' and  Base=" + 1 + " and usata='" + usata + "' and strftime('%Y-%m-%d',anno || '-' || mese || '-' || giorno)>=strftime('%Y-%m-%d','" + anno + "-" + mese + "-" + giorno + "')",
					" id");
			if (rs != null) {
				rs.moveToFirst();
				if (rs.isAfterLast() == false) {
					base = true;
				}
			}
			Log.d("Elenco beneficiari:", "" + base);
			// Fallback when the first query finds nothing: Base 0 rows with no date filter.
			if (base == false) {
				rs.close();
				rs = db.querySelect("TimAppAP", " TipoAP='A' and  Base=" + 0 + " and usata='" + usata + "' ", " id");
				if (rs != null) {
					rs.moveToFirst();
					if (rs.isAfterLast() == false) {
						base = true;
					}
				}
			}
			if (base == true) {
				rs.moveToFirst();
				while (rs.isAfterLast() == false) {
					Log.d("Elenco beneficiari:", rs.getString(0).toString() + " " + rs.getString(1).toString() + " " + rs.getString(2).toString() + " " + rs.getString(3).toString() + " " + rs.getString(4).toString() + " " + rs.getString(5).toString());
					Model model = new Model();
					// Column 2 gives the shown name and column 1 the code. Pasto starts at "0"
					// until popoladaPasti marks it.
					model.setName(rs.getString(2).toString());
					model.setImage_drawable(R.drawable.ic_person_white_24dp);
					model.setCode(rs.getString(1).toString());
					model.setPasto("0");
					list.add(model);
					rs.moveToNext();
				}

			}

			//Popola pasti
			list=popoladaPasti(list);
			//Ordino la lista
			Collections.sort(list, new Comparator<Model>() {
				public int compare(Model o1, Model o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

			//Popola quelli già in entrata

			int posizione;

			rs.close();
			// Replays today's records in cursor order, so the last one for a code wins. For
			// example, an entry followed by an exit leaves the person in the first list.
			rs=db.elencoBeneficiari_data(startTime+getTimeMills());
			if (rs!=null){
				rs.moveToFirst();
				while (rs.isAfterLast() == false) {
					// Column 1 "U" moves the code out of the present list; any other value moves
					// it into it. A code not found in the source list is skipped.
					if (rs.getString(1).equals("U")) {
						//Elimino il PAI dall'elenco presenti
						rs.getString(0);
						posizione = PosInArryList(modelArrayListPresenti,rs.getString(0));
						if (posizione>=0) {
							list = popoladaSwipe(posizione, modelArrayListPresenti, list);
							modelArrayListPresenti.remove(posizione);
						}

					} else {
						//Elimino il PAI dall'elenco tumo
						posizione = PosInArryList(list,rs.getString(0));
						if (posizione>=0) {
							modelArrayListPresenti = popoladaSwipe(posizione, list, modelArrayListPresenti);
							list.remove(posizione);
						}
					}
					rs.moveToNext();

				}
				rs.close();
			}
		}
		return list;
	}


	/**
	 * Linear search by code that returns the first match, or -1 when no element matches.
	 */
	private int PosInArryList(ArrayList <Model> listaSorgente,String item) {
		for (int i = 0; i < listaSorgente.size(); i++) {
			if (listaSorgente.get(i).getCode().equals(item)) {
				return i;
			}
		}
		return -1;
	}


	private void Operazione(String Verso,String idPai) {

		db = new DbManager(this);
		String codstaz="1";
		Cursor rs = db.query(codstaz);
		if (rs != null) {
			rs.moveToFirst();
			if (rs.isAfterLast() == false) {
				codstaz= rs.getString(5);
			}
			rs.close();
		}
		// Saves the move with the value db.NFCUtente returns for the code, the code, the direction
		// and the current clock time.
		db.salvaInizioDateTime(db.NFCUtente(idPai), idPai, Verso,startTime+getTimeMills());


	}


	private void trasmetti() {
		/* Trasmetto la modifica nel server*/
		TaskNetwork mAuthTask = new TaskNetwork(this);
		// Only the second element is set, to url. The other three are empty strings.
		mAuthTask.execute(new String[] { "", url, "", "" });

	}

	private int dp2px(int dp) {
		// Scales by display density, so 90 dp at density 2.0 gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());

	}

	/**
	 * Renders a shared Model list. Swiping and clicking only read the list; the activity changes
	 * it.
	 */
	class AppAdapter extends BaseSwipListAdapter {

		private ArrayList<Model > ModelArrayList;

		public AppAdapter(ArrayList<Model> ModelArrayList) {
			this.ModelArrayList = ModelArrayList;
		}

		@Override
		public int getCount() {
			// A null list shows as empty instead of throwing.
			return ModelArrayList == null ? 0 : ModelArrayList.size();
		}

		@Override
		public ApplicationInfo getItem(int position) {
			// Returns null for every position, and the row id is just the position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row view gets a ViewHolder stored in its tag. Recycled views reuse that tag.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_list_app, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tv_name.setText(ModelArrayList.get(position).getName());
			holder.iv_icon.setImageResource(ModelArrayList.get(position).getImage_drawable());
			// A "*" from popoladaPasti turns the name green. Setting white otherwise is needed
			// because a recycled view keeps its last color.
			if (ModelArrayList.get(position).getName().indexOf("*")!=-1){
				holder.tv_name.setTextColor(Color.GREEN);
			}else {
				holder.tv_name.setTextColor(Color.WHITE);
			}

			holder.iv_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(ElencoBeneficiari.this, "iv_icon_click1", Toast.LENGTH_SHORT).show();
				}
			});
			// Listeners are set again on every bind, so the captured position always matches the
			// current row. The name passed on includes any "*".
			holder.tv_name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(ElencoBeneficiari.this, GestioneBeneficiario.class);
					myIntent.putExtra("time",simpleChronometer.getBase()+"");
					myIntent.putExtra("Beneficiario",ModelArrayList.get(position).getName()+"");
					myIntent.putExtra("CodicePAI",ModelArrayList.get(position).getCode()+"");
					startActivity(myIntent);
				}
			});

			return convertView;
		}

		@Override
		public boolean getSwipEnableByPosition(int position) {
			return true;
		}

		class ViewHolder {
			ImageView iv_icon;
			TextView tv_name;

			public ViewHolder(View view) {
				iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(this);
			}
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menuswipe, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		boolean result = true;
		int id = item.getItemId();
		// Only the first list's swipe direction changes. The present list keeps the direction
		// given in onCreate.
		if (id == R.id.action_left) {

			mListView.setSwipeDirection(1);
		} else if (id == R.id.action_right) {

			mListView.setSwipeDirection(-1);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


	@Override
	public void onBackPressed() {

		ChiudiActivity();
	}


	/**
	 * "No Preferences!" is the default for a missing key and maps to 0. Any other value must parse
	 * as a long, or this throws.
	 */
	public void readPreferencesData() {
		SharedPreferences sharedpreferences = getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
		String restoredText = sharedpreferences.getString(PREF_STARTTIME, "No Preferences!");
		if (restoredText.equals("No Preferences!")) {
			startTime=0;
		} else {
			startTime=Long.parseLong(restoredText);
		}
	}


	/**
	 * Posts to the UI thread because the caller is the background thread, which cannot touch
	 * views.
	 */
	public void doWork() {
		runOnUiThread(new Runnable() {
			public void run() {
				try{
					String orario= utility.convertTimeInMillisToTimeStringOnly(startTime+getTimeMills());
					timestampText.setText(orario);
					// Once the clock shows 23:59, this stops the thread and leaves for OnePage. A
					// string shorter than five characters throws, and the empty catch swallows it.
					if (orario.substring(0,5).equals("23:59")) {
						myThread.interrupt();
						ChiudiActivity();
					}

				}catch(Exception e){}
			}
		});
	}

	/**
	 * Milliseconds elapsed since the chronometer base, measured on the boot-relative clock.
	 */
	public long getTimeMills() {
		return (SystemClock.elapsedRealtime() - simpleChronometer.getBase());
	}


	class CountDownRunner implements Runnable{
		@Override
		public void run(){
			// Catching InterruptedException clears the flag, so it is set again to end the loop.
			// Interrupting during doWork also ends it at the next check.
			while(!Thread.currentThread().isInterrupted()){
				try {
					doWork();
					Thread.sleep(1000); // Pause of 1 Second
				}catch(InterruptedException e){
					Thread.currentThread().interrupt();
				}catch(Exception e){
				}
			}
		}
	}


	@Override
	protected void onDestroy() {
		// Stops the ticking thread so it no longer posts clock updates after the activity is
		// destroyed.
		myThread.interrupt();
		super.onDestroy();
	}
}
