/*
 * Keeps the app's local SQLite data through one class. Methods get a database handle from the
 * shared DBhelper and work on five tables: Sistema is a settings row whose first row is read back
 * as the current configuration; TimAppAP lists activity codes and a NumeroPasti counter;
 * TimAppTimbrature holds time stamps with day, month, year, hour and minute as separate strings;
 * RelTimAppTimbrature links a stamp to extra activity codes; ConsumoPasti holds one meal record
 * per day and IDPAI. Stamps are written by the salvaInizio methods, listed unsent by
 * elencoinvioDati, flagged sent by salvainvioDati and later removed by the cleanup methods.
 * TimAppAP is seeded by SalvaTimAppAP and updated from server JSON by AggiornaDaWS_AP. Most
 * failures come back as false, null or an empty string rather than as exceptions.
 */
package com.dornera.timbappnfc_b;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbManager {

   /**
    * The only state of the class; database handles are requested from it on each call and not
    * closed here, while returned cursors are the caller's to close.
    */
   private DBhelper dbhelper;
   public DbManager(Context ctx) {
		dbhelper = new DBhelper(ctx);
		 
	  }
   
    /**
     * Changes only the four personal fields of the Sistema row with id strId and leaves the
     * transmission and limit settings as they are; returns false only when SQLite throws.
     */
    public boolean aggiornaAnagrafica(String Cognome,String Nome,String NumeroBadge,String Usata,String strId){
		boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		cv.put("Cognome",Cognome);
		cv.put("Nome",Nome);
		cv.put("NumeroBadge",NumeroBadge);
		cv.put("Usata",Usata);
		 
		try{
		
			 db.update("Sistema", cv, "id="+strId, null);
		}
		catch (SQLiteException e){
			  	    
			return retval=false;
			
		}
		return retval; 
    }
    
    /**
     * With an empty strId a new Sistema row is inserted and the default activities are added to
     * TimAppAP through SalvaTimAppAP, whose result becomes the return value. Otherwise the row
     * strId is updated with the same values, so DateTime, SMS, Network, the text settings, NUMPRE
     * (1), MaxNumeroTimb (30) and BitConferma are reset to these defaults as well.
     */
    public boolean salvaAnagrafica(String Cognome,String Nome,String NFC,String NumeroBadge,String Usata,String strId){
		boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		cv.put("Cognome",Cognome);
		cv.put("Nome",Nome);
	    cv.put("NumeroNFC",NFC);
		cv.put("NumeroBadge",NumeroBadge);
		cv.put("DateTime",0);
		cv.put("SMS",0);
		cv.put("Network",0);
		
		cv.put("IUA","");
		cv.put("WebServer","");
		cv.put("UserName","");
		cv.put("Password","");
		cv.put("ServizioSMS","");
		cv.put("Usata",Usata);
		cv.put("NUMPRE",1);
		cv.put("MaxNumeroTimb",30);
		cv.put("BitConferma",0);
		 
		try{
			if(strId=="") {
		         db.insert("Sistema", null, cv);
		        retval=SalvaTimAppAP();
		  
			 } else {
			db.update("Sistema", cv, "id="+strId, null);
			 }
		}
		catch (SQLiteException e){
			 
			
			return retval=false;
			
		}
		return retval; 
    }

 		/**
 		 * Updates only the four transmission settings of Sistema row strId; the other columns keep
 		 * their values.
 		 */
 		public boolean salvaTrasmissioneDati(Integer SMS,Integer Network,String WebServer,String ServizioSMS,String strId){
			boolean retval=true;
			SQLiteDatabase db= dbhelper.getWritableDatabase();
			ContentValues cv= new ContentValues();
			
			cv.put("SMS",SMS);
			cv.put("Network",Network);
			
			cv.put("WebServer",WebServer);
			
			cv.put("ServizioSMS",ServizioSMS);
			
			 
			try{
			
				 db.update("Sistema", cv, "id="+strId, null);
			}
			catch (SQLiteException e){
				 
				
				return retval=false;
				
			}
			return retval; 
		}
        
        /**
         * Saves one stamp. Day, month and year come from timeInMillis. Hour and minute come from
         * the string returned by utility.convertTimeInMillisToDateString, parsed again through the
         * Date(String) constructor, so they follow what that string holds. The where clause "1"
         * matches every Sistema row, and columns 5 and 9 of the first row are copied into the
         * stamp. BitTrasmissione starts at 0 so elencoinvioDati picks the row up.
         */
        public boolean salvaInizioDateTime( String NfCUtente,String CodiceAttivita,String Verso,long  timeInMillis ){
			boolean retval=false;
					
					String NFCoperatore="";
			        String IUA="";
					
					
					Date d=new Date(timeInMillis);
					 
					SimpleDateFormat   sdf = new SimpleDateFormat("dd");
					String giorno= sdf.format(d);
					
					SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
					String mese= sdf1.format(d);
					
					SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
					String anno= sdf2.format(d);
					     
					String timeStamp=utility.convertTimeInMillisToDateString( timeInMillis);
					 
					d=new Date(timeStamp);
					 
				    
					
					SimpleDateFormat   sdf4 = new SimpleDateFormat("HH",Locale.ITALIAN);
					String ora= sdf4.format(d);  
					
					
					SimpleDateFormat   sdf5 = new SimpleDateFormat("mm",Locale.ITALIAN);
					String minuti= sdf5.format(d);
					 
					
					Cursor  rs=query( "1");
				 
					rs.moveToFirst();
						
					if (!rs.isAfterLast()){
						 NFCoperatore=rs.getString(5);
						 IUA=rs.getString(9);
					}
					rs.close();
					
					 
					SQLiteDatabase db= dbhelper.getWritableDatabase();
					ContentValues cv= new ContentValues();
			 
					cv.put("Giorno",giorno);
					cv.put("Mese",mese);
					cv.put("Anno",anno);
					cv.put("Ora",ora);
					cv.put("Minuti",minuti);
				    
					cv.put("NFCUtente",NfCUtente);
					cv.put("NFCOperatore",NFCoperatore);
					cv.put("CodiceAttivita",CodiceAttivita);
					cv.put("Verso",Verso);
					
					cv.put("BitTrasmissione",0);
					cv.put("IUA",IUA);
					
					 
					try{
						
						db.insert("TimAppTimbrature", null, cv);
						retval=true;
						 
					}
					catch (SQLiteException e){
						 
						
						return retval=false;
						
					} 
	    
			return retval;
        }
 
        /**
         * Only the newest stamp of the join is examined. The minutes since it are subtracted from
         * NumeroPasti of the activity, and only when that stamp is an "E" stamp of the same day,
         * month, year and activity code. Indices are one higher than in a direct TimAppTimbrature
         * read because the join puts Descrizione first.
         */
        public void scalaminutiservizi( String CodiceAttivita,String Verso,long  timeInMillis ){
        		
        		int minutiTimbrati=0; 
        		
        		Date d=new Date(timeInMillis);
        		 
        		SimpleDateFormat   sdf = new SimpleDateFormat("dd");
        		String giorno= sdf.format(d);
        		
        		SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
        		String mese= sdf1.format(d);
        		
        		SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
        		String anno= sdf2.format(d);
        		     
        		String timeStamp=utility.convertTimeInMillisToDateString( timeInMillis);
        		 
        		d=new Date(timeStamp);
        		 
        	    
        		
        		SimpleDateFormat   sdf4 = new SimpleDateFormat("HH",Locale.ITALIAN);
        		String ora= sdf4.format(d);  
        		
        		
        		SimpleDateFormat   sdf5 = new SimpleDateFormat("mm",Locale.ITALIAN);
        		String minuti= sdf5.format(d); 
        		
        		
        		Cursor rs=  elencoReltimbratureAttivita();
        		if (rs!=null){
        			  
        		 	rs.moveToFirst();
        			 
        			if (!rs.isAfterLast()){
        				// Example: an "E" stamp at 09:15 gives 9*60+15 = 555; a call at 10:40
        				// gives 640 - 555 = 85 minutes to subtract. A stamp at 00:00 gives 0,
        				// which the check below treats as "no match".
        				if( rs.getString(12).trim().toString().equals("E") &  rs.getString(2).equals(giorno)
       				    & rs.getString(3).equals(mese)&rs.getString(4).equals(anno) & rs.getString(9).equals(CodiceAttivita))
        			    {
        			   minutiTimbrati=(Integer.parseInt(rs.getString(5))*60)+Integer.parseInt(rs.getString(6));}}}
        		rs.close();
        			if (minutiTimbrati>0){
        			minutiTimbrati=(Integer.parseInt(ora)*60)+Integer.parseInt(minuti)-minutiTimbrati;
        		 
				SQLiteDatabase db= dbhelper.getWritableDatabase();
					 
				// The NumeroPasti>0 condition stops further subtraction once the counter is zero
				// or negative, but one subtraction can take it below zero, for example 50 - 85 =
				// -35.
				db.execSQL("Update TimAppAP SET NumeroPasti=NumeroPasti-"+minutiTimbrati+" where  NumeroPasti>0 and CodiceAttivita=?", new Object[]{CodiceAttivita});
				 
        	}
		 
        }
        
        
        /**
         * Same stamp layout as salvaInizioDateTime plus a note. It also runs scalaminutiservizi
         * and records the extra activity codes in RelTimAppTimbrature.
         */
        public boolean salvaInizio_FineDateTime( String NfCUtente,String CodiceAttivita,String Verso,String Nota,ArrayList Prestazioni,long  timeInMillis  ){
			boolean retval=false;
					
					String NFCoperatore="";
			        String IUA="";
					
					
					Date d=new Date(timeInMillis);
					 
					SimpleDateFormat   sdf = new SimpleDateFormat("dd");
					String giorno= sdf.format(d);
					
					SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
					String mese= sdf1.format(d);
					
					SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
					String anno= sdf2.format(d);
					     
					String timeStamp=utility.convertTimeInMillisToDateString( timeInMillis);
					 
					d=new Date(timeStamp);
					 
				    
					
					SimpleDateFormat   sdf4 = new SimpleDateFormat("HH",Locale.ITALIAN);
					String ora= sdf4.format(d);  
					
					
					SimpleDateFormat   sdf5 = new SimpleDateFormat("mm",Locale.ITALIAN);
					String minuti= sdf5.format(d);
					 
					
					Cursor  rs=query( "1");
				 
					rs.moveToFirst();
						
					if (!rs.isAfterLast()){
						 NFCoperatore=rs.getString(5);
						 IUA=rs.getString(9);
					}
					rs.close();
					// Must run before the insert below so that the newest stamp it inspects is the
					// previous one and not the stamp being saved now.
					scalaminutiservizi( CodiceAttivita, Verso, timeInMillis); 
					 
					SQLiteDatabase db= dbhelper.getWritableDatabase();
					ContentValues cv= new ContentValues();
			 
					cv.put("Giorno",giorno);
					cv.put("Mese",mese);
					cv.put("Anno",anno);
					cv.put("Ora",ora);
					cv.put("Minuti",minuti);
				    
					cv.put("NFCUtente",NfCUtente);
					cv.put("NFCOperatore",NFCoperatore);
					cv.put("CodiceAttivita",CodiceAttivita);
					cv.put("Verso",Verso);
					
					cv.put("BitTrasmissione",0);
					cv.put("IUA",IUA);
					cv.put("NOTA", Nota);
					
					try{
						
						db.insert("TimAppTimbrature", null, cv);
						 
						
						if(Prestazioni.size()>0  ) {
					        // Column 0 of the highest-id row, taken right after the insert, is
					        // used as the id of the new stamp that the link rows point to.
					        String idUltimoInserito=UltimaTimbatura(0);
					        Log.d("Salva prestazioni ", "Prestazioni.size  ="+Prestazioni.size());
					        for(int jk=0;jk<Prestazioni.size();jk++ )    { 
					        	Log.d("Salva prestazioni ", "jk  ="+jk+" dato = "+Prestazioni.get(jk).toString());
					        	ContentValues cv1= new ContentValues();
					        	cv1.put("id_TimAppTimbrature",idUltimoInserito);
						 	    cv1.put("CodiceAttivita",Prestazioni.get(jk).toString());
						 	    
						 	    db.insert("RelTimAppTimbrature", null, cv1);
					        } 
					    }
						retval=true;
						 
					}
					catch (SQLiteException e){
						 
						
						return retval=false;
						
					} 
	    
			return retval;
        }
        
	        /**
	         * Returns column numerocampo of the TimAppTimbrature row with the highest id, or ""
	         * when the table is empty or the query fails.
	         */
	        public String UltimaTimbatura(int numerocampo){
	        	String retval="";
	        	Cursor rs=querySelect("TimAppTimbrature", "", "id desc");
		        if(rs!=null){
		  		rs.moveToFirst();
		  		 
				if (!rs.isAfterLast()){
					retval=rs.getString(numerocampo);
				}
				rs.close();}
		
			    return retval; 
	        }
       
    public boolean salvaDataTime( String timeStamp,String strId ){
		boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		cv.put("DateTime",timeStamp);
		
		 
		try{
		
			 db.update("Sistema", cv, "id="+strId, null);
		}
		catch (SQLiteException e){
			  	    
			return retval=false;
			
		}
		return retval; 
    }
    
    /**
     * Sets NUMPRE and MaxNumeroTimb of Sistema row strId, which salvaAnagrafica first sets to 1
     * and 30.
     */
    public boolean salvaMaxPrestazioni_numerogiorni( int maxprestazioni,int numerogiorni,String strId ){
		boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		cv.put("NUMPRE",maxprestazioni);
		cv.put("MaxNumeroTimb",numerogiorni);
		
		 
		try{
		
			 db.update("Sistema", cv, "id="+strId, null);
		}
		catch (SQLiteException e){
			  	    
			return retval=false;
			
		}
		return retval; 
    }
    
    /**
     * Sets NumeroTerminale and IUA of the row to SQL NULL, undoing the first two fields that
     * salvaSincDati writes.
     */
    public boolean svuotaSincDati(String strId){
		boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		
		 
		try{
		
			 db.execSQL("update sistema set NumeroTerminale =null ,IUA=null where id="+strId);
		}
		catch (SQLiteException e){
			  	    
			return retval=false;
			
		}
		return retval; 
    }
        public boolean salvaSincDati(String numeroTerminale,String IUA,String timeStamp,String sNFC,String strId){
		boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		cv.put("NumeroTerminale",numeroTerminale);
		cv.put("IUA",IUA);
		cv.put("DateTime",timeStamp);
		
		cv.put("NumeroNFC",sNFC);
		
		 
		try{
		
			 db.update("Sistema", cv, "id="+strId, null);
		}
		catch (SQLiteException e){
			  	    
			return retval=false;
			
		}
		return retval; 
    }
    /**
     * Marks one stamp as sent so elencoinvioDati no longer lists it and
     * cancellaTimbratureTrasmesse may delete it. Returns true even when no row has that id.
     */
    public boolean salvainvioDati(String strId){
		boolean retval=false;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		
		cv.put("BitTrasmissione","1");
		try{
			db.update("TimAppTimbrature", cv, "id="+strId, null);
		retval=true;
		}
		catch (SQLiteException e){
		}
		return retval;
	}
    
    public boolean salvaBitconferma(String strId){
		boolean retval=false;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		
		cv.put("BitConferma","1");
		try{
			db.update("Sistema", cv, "id="+strId, null);
		retval=true;
		}
		catch (SQLiteException e){
		}
		return retval;
	}
    /**
     * Returns column 5 of the first Sistema row by id, the same column the salvaInizio methods
     * copy into NFCOperatore, or "" when there is no row.
     */
    public String NFCOperatore(){
		String retvalNFCOperatore="";
		dbhelper.getWritableDatabase();
		
	Cursor crs=querySelect("Sistema", "", " id ");
		if(crs!=null){
			crs.moveToFirst();
			
			if (!crs.isAfterLast()) {
				
				retvalNFCOperatore=crs.getString(5).toString();
				 
			}}
		 crs.close();
		
		return retvalNFCOperatore;
		
	}
    /**
     * Returns column 11 of the newest TimAppAP row with that activity code, or "" when there is no
     * such row or the value is NULL.
     */
    public String NFCUtente(String codiceattivita){
		String retvalNFCUtente="";
		dbhelper.getWritableDatabase();
		
  Cursor crs=querySelect("TimAppAP", "CodiceAttivita=?", new String[]{codiceattivita}, " id desc");
		if(crs!=null){
			crs.moveToFirst();
			
			if (!crs.isAfterLast()) {
				
				if(crs.getString(11)!=null) {
				retvalNFCUtente=crs.getString(11).toString();}
				 
			}}
		 crs.close();
		
		return retvalNFCUtente;
		
	}
    
    /**
     * Parses a server reply. If any top-level key equals "esito" in any letter case and its value
     * is "KO", it returns "KO" at once. Otherwise each element of "messaggio" is applied as
     * service "servizio" says. It returns idws on success and "KO" when a JSON read fails or an
     * aggiornaAP upsert fails. An empty "messaggio" array leaves retvalJson empty, so idws is
     * returned.
     */
    public String AggiornaDaWS_AP(String line){
		String retvalJson="";
		String idws="";
  		try {
	  		JSONObject jsonRootObject = new JSONObject(line);
	       
	       JSONArray nameArray = jsonRootObject.names();
		     for (int i = 0; i<nameArray.length(); i++) {
		    	 if(nameArray.getString(i).toLowerCase().equals("esito")){
		    	 // toJSONArray returns the values in the order of nameArray, so index i gives the
		    	 // value of the "esito" key.
		    	 JSONArray valoriCampi = jsonRootObject.toJSONArray(nameArray);
		        
		    	 String esito=valoriCampi.getString(i);
		    	 if(esito.trim().equals("KO")) {
		    		 return "KO";
		    	 }
			     }   }
		    
	       
	       String servizio=jsonRootObject.getString("servizio");
	        idws=jsonRootObject.getString("idws");
	       
	       Log.d("json idws", jsonRootObject.getString("idws"));
	      
		    JSONArray  jsonArray =jsonRootObject.optJSONArray("messaggio");
      
   		for (int i = 0; i < jsonArray.length(); i++){
   		JSONObject jsonObject = jsonArray.getJSONObject(i);
  	  	// Set before each element is applied; a failed upsert sets "KO" and moves i to the end, so
  	  	// the loop stops and "KO" is kept.
  	  	retvalJson="OK";
  	if(servizio.equals("aggiornaAP") ) {
     if(  !AggiornaTimbAppAP(
   	   
	     jsonObject.optString("codiceattivita").toString(),
	   ""+jsonObject.optString("descrizione").toString()+"",
	     jsonObject.optString("tipo").toString(),
	   ""+jsonObject.optString("NFC").toString()+"",  
	     jsonObject.optString("usata").toString(),
	     jsonObject.optString("base").toString(),
	     jsonObject.optString("giorno").toString(),
	     jsonObject.optString("mese").toString(),
	     jsonObject.optString("anno").toString()) ) {retvalJson="KO";i=jsonArray.length();}
   
  	}
  	// cancellaAP first upserts the row so it exists, then tries to delete it; CancellaTimbAppAP
  	// keeps it when stamps still reference the code, and neither result changes the reply.
  	if(servizio.equals("cancellaAP") ) {
  		 
  		AggiornaTimbAppAP(
   	   
	     jsonObject.optString("codiceattivita").toString(),
	   ""+jsonObject.optString("descrizione").toString()+"",
	     jsonObject.optString("tipo").toString(),
	   ""+jsonObject.optString("NFC").toString()+"",  
	     jsonObject.optString("usata").toString(),
	     jsonObject.optString("base").toString(),
	     jsonObject.optString("giorno").toString(),
	     jsonObject.optString("mese").toString(),
	     jsonObject.optString("anno").toString()) ; 
		 
		CancellaTimbAppAP(	   
		     jsonObject.optString("codiceattivita").toString(),
			    	     jsonObject.optString("tipo").toString(), 
			    	     jsonObject.optString("usata").toString(),
			    	     jsonObject.optString("base").toString())  ; 
  		 
  		}
  	
  	}
	    }
  		catch (JSONException e) {
		  
	     retvalJson="KO";
	  
	  }
		 
			 String esitoFinale;
			 if(retvalJson.equals("KO")) {esitoFinale="KO";}else {esitoFinale=idws;}
				return esitoFinale;
				
		}
    
	/**
	 * Writes Usata to the Sistema row with id 1 only, not to the first row by order.
	 */
	public void AggiornaCampoUsata(String usata){
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		
		ContentValues cv= new ContentValues(); 
		cv.put("Usata",usata);
		 
        db.update("Sistema", cv, "id=1", null);
		 
    }
    
    
    /**
     * Renames the newest TimAppAP row with code X1 to code X2 and gives it the description below.
     */
    public void X1(){
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		
		String id="";
		Cursor crs=querySelect("TimAppAP", "CodiceAttivita='X1'"," id desc");
	if(crs!=null){
	    crs.moveToFirst();
	    
	    if (!crs.isAfterLast()) {
	    	
	    	id=crs.getString(0).toString();  
	    }
	    crs.close();}
      ContentValues cv= new ContentValues(); 
	    cv.put("CodiceAttivita","X2");
		cv.put("Descrizione","X2 Fine attività senza badge utente");
        
        db.update("TimAppAP", cv, "id="+id, null);
    
}
    
    /**
     * Empties the four activity, stamp and meal tables, then seeds the default activities again.
     * Sistema is left as it is.
     */
    public void CancellaTutto(){
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		
        db.delete("TimAppAP",null,null);
        db.delete("RelTimAppTimbrature",null,null);
        db.delete("TimAppTimbrature",null,null);
        db.delete("ConsumoPasti",null,null);
        
        SalvaTimAppAP();
	   
	 }
    
	/**
	 * Deletes sent stamps, with their link rows first, once they are at least numerogiorni days
	 * old. thatDay keeps the current time of day and only its date fields change, so the division
	 * gives whole days, rounded down.
	 */
	public void cancellaTimbratureTrasmesse(int numerogiorni){
	    Calendar dataOdierna=Calendar.getInstance();
		
		Calendar thatDay = Calendar.getInstance();
		 
	    SQLiteDatabase db= dbhelper.getWritableDatabase();
	    Boolean controlloUltimaTimbratura=false;
	    Cursor crs=querySelect("TimAppTimbrature", "BitTrasmissione=1"," id desc");
	    if( crs!=null){
	        	 
	        	crs.moveToFirst();
	        	
	            while (!crs.isAfterLast()) {
	            	 
	            	// The newest sent stamp is skipped when its column 11 is "E", whatever its
	            	// age; any older rows are checked normally.
	            	if(controlloUltimaTimbratura==false) {
	            		controlloUltimaTimbratura=true;
	            		if (crs.getString(11).toString().equals("E")) {
	            			crs.moveToNext();
	            			continue;
	            		}
	            	}
	            	
	            	thatDay.set(Calendar.DAY_OF_MONTH,Integer.parseInt(crs.getString(1).toString()));
	            	 
	    			thatDay.set(Calendar.MONTH,Integer.parseInt(crs.getString(2).toString())-1);
	    			 
	    			thatDay.set(Calendar.YEAR,Integer.parseInt(crs.getString(3).toString()));
	    			 
	    			long days = (dataOdierna.getTimeInMillis() - thatDay.getTimeInMillis())/DateUtils.DAY_IN_MILLIS;
	    			
	    			
	    			// Example: numerogiorni 30 and a stamp dated 31 days ago give days = 31, so
	    			// the stamp is deleted; at 29 days it is kept.
	    			if(days  >= numerogiorni){
	    				
	    				db.delete("RelTimAppTimbrature","id_TimAppTimbrature="+ crs.getString(0).toString() , null);
	    				db.delete("TimAppTimbrature","id="+ crs.getString(0).toString() , null);	    				
	    				 
	    			}
	               crs.moveToNext();
	                  }
	            } 
	      crs.close();
	    }
   /**
    * Deletes the TimAppAP row matched by code, type and base only when nothing uses it. An "A"
    * activity is kept if any stamp has its code. A "P" activity is kept if any RelTimAppTimbrature
    * row has it. Returns false when the row is missing, is still in use, or SQLite throws.
    */
   public boolean CancellaTimbAppAP(String codiceattivita,String tipo,String usata ,String base){
	    boolean retval=true;
   	    
   	    SQLiteDatabase db= dbhelper.getWritableDatabase();
   	   
   	 try{
   	 String id="";
   	 Cursor crs=querySelect("TimAppAP", "CodiceAttivita=? and TipoAP=? and Base=?", new String[]{codiceattivita,tipo,base},"");
   	 if(crs!=null){
   		    crs.moveToFirst();
   		    
   		    if (!crs.isAfterLast()) {
   		    	
   		    	id=crs.getString(0).toString();  
   		    }}
   	    crs.close();
   	   if( !id.equals("")) {
   	  ContentValues cv= new ContentValues(); 
   		
   	  cv.put("CodiceAttivita",codiceattivita);
   	  cv.put("TipoAP",tipo);
   	  cv.put("Usata",usata);  
   	 cv.put("Base",base);
   
   	    if(tipo.equals("A")) {
   	    	crs=querySelect("TimAppTimbrature", "CodiceAttivita=? ", new String[]{codiceattivita},"");
   	    	
   	    	if(crs!=null){
   	    		crs.moveToFirst();
   	    		    
   	    		if (!crs.isAfterLast()) {
   	    			
   	    		   retval=false;  
   	    		}}
   	   
   	     }
   	     crs.close();
   	    
   	        if(tipo.equals("P")) {
   		    	crs=querySelect("RelTimAppTimbrature", "CodiceAttivita=?", new String[]{codiceattivita},"");
   		    	if(crs!=null){
   	    		crs.moveToFirst();
   	    		 
   	    		if (!crs.isAfterLast()) {
   	    			
   	    		   retval=false;  
   	    		}}}
   	        crs.close();
   	     if(retval) {db.delete("TimAppAP","id="+ id , null);}
   	     return retval;
   	       }
   	   return false;
   	   
   	 }
   	  catch  (SQLiteException e) {
   	 	return false;
   	 }     
   	
   	    }
 
   /**
    * For each TimAppAP row with TipoAP 'A' and Base '1', passes column 1 as the code and column 0
    * as the id to Cancella_DopoScadenza, which shares this database handle.
    */
   public void CancellaTimbAppAP_DopoScadenza( ){
   	    
   	    SQLiteDatabase db= dbhelper.getWritableDatabase();
   	    
   	 	    Cursor crs=querySelect("TimAppAP", "TipoAP='A' and Base='1'","");
   	 		
   	 	 		    if(crs!=null){
   	 	    	crs.moveToFirst();
   	 	              while (!crs.isAfterLast()) {
   	 	                 Cancella_DopoScadenza(crs.getString(1).toString(),crs.getString(0).toString(),db );
   	 	            	crs.moveToNext();
   	 	                   }
   	 	                   }    
   	    crs.close();
   	          
   	    }
 
   /**
    * Deletes the TimAppAP row with the given id only when no stamp carries its activity code.
    */
   public void Cancella_DopoScadenza(String codiceattivita,String id,SQLiteDatabase db){
	   boolean retval=true;
  	 
  	    ContentValues cv= new ContentValues(); 
  
  	cv.put("CodiceAttivita",codiceattivita);
  	 	    	Cursor crs=querySelect("TimAppTimbrature", "CodiceAttivita=? ", new String[]{codiceattivita},"");
  	    	
  	    	if(crs!=null){
  	    		crs.moveToFirst();
  	    		    
  	    		if (!crs.isAfterLast()) {
  	    			
  	    		   retval=false;  
  	    		}}
  	     
  	     crs.close();
  	    
  	 	  	    if(retval) {db.delete("TimAppAP","id="+ id , null);}
  	 
  	    }
   /**
    * Finds TimAppAP rows of type 'A' and base 1 whose stored date is before today, and passes each
    * one's code and date columns (1, 6, 7, 8) to deleteScaduti. strftime expects a yyyy-mm-dd text
    * with two-digit month and day; any other format gives NULL, and such rows do not match.
    */
   public void TimbApp_delete(){
	   	 
		Date d=new Date();
		 
		SimpleDateFormat   sdf = new SimpleDateFormat("dd");
		String giorno= sdf.format(d);
		
		SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
		String mese= sdf1.format(d);
		
		SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
		String anno= sdf2.format(d);
		     
		
		
		String filtro="  TipoAP='A' and  Base=1";
		  String strdbdata=anno+"-"+mese+"-"+giorno;
		 
		 filtro+=" and strftime('%Y-%m-%d',anno || '-' || mese || '-' || giorno)<strftime('%Y-%m-%d','"+strdbdata+"')";
		
		 Cursor  rs=querySelect("TimAppAP", filtro, " anno,mese,giorno");
		
		if(rs!=null){
	    	
	    	rs.moveToFirst();
	    	 
	        while (!rs.isAfterLast()) {
	            deleteScaduti( rs.getString(1).toString(), rs.getString(6).toString(), rs.getString(7).toString(), rs.getString(8).toString()  );
	            
	        	rs.moveToNext();
	         
	            }}
	    
		rs.close();
 	    
 	}
    
    /**
     * Deletes the stamps of one activity dated before the given day, each with its link rows
     * first. It then deletes the meal records of that IDPAI dated before the same day. The date
     * arguments should be zero-padded, as the strftime comparison needs.
     */
    public void deleteScaduti(String codiceattivita,String giorno,String mese,String anno  ){

  	SQLiteDatabase db= dbhelper.getWritableDatabase();
  	
  	String strWhere="CodiceAttivita=?";
		
		strWhere+=" and strftime('%Y-%m-%d',anno || '-' || mese || '-' || giorno)<strftime('%Y-%m-%d',?)";
	  
  	 Cursor crs=querySelect("TimAppTimbrature",strWhere , new String[]{codiceattivita, anno+ "-"+mese+"-"+ giorno}, null);
   	   
   	    if(crs!=null){
   	    	crs.moveToFirst();
   	                  while (!crs.isAfterLast()) {
   	                	 
   	                	 db.delete("RelTimAppTimbrature","id_TimAppTimbrature="+ crs.getString(0).toString() , null);
   	       
   	                	 db.delete("TimAppTimbrature", "id="+crs.getString(0).toString(), null);
   	       
   	                	 crs.moveToNext();
   	                    }
   	                // Data is dd/mm/yyyy: compared as yyyy-mm-dd
   	                db.delete("ConsumoPasti","idPAI=? and substr(data,7,4)||'-'||substr(data,4,2)||'-'||substr(data,1,2)<strftime('%Y-%m-%d',?)", new String[]{codiceattivita, anno+"-"+mese+"-"+giorno});
   	                    }crs.close();
    
    }
    
    /**
     * Upserts a TimAppAP row using (CodiceAttivita, TipoAP, Base) as the key. An update leaves
     * NumeroPasti unchanged. An insert sets it to -999, which the >0 and >=0 conditions in
     * salvaConsumoPasto and scalaminutiservizi leave untouched until the counter is set in another
     * way, such as through upgPastiPai.
     */
    public boolean AggiornaTimbAppAP( String codiceattivita,String descrizione,String tipo,String serialNFC,String usata,String base,String giorno,String mese,String anno){
    	Log.d("AggiornaTimbAppAP", "1");
    	boolean retval=true;
    	 
    	SQLiteDatabase db= dbhelper.getWritableDatabase();
    	 
    	  ContentValues cv= new ContentValues();
    	  String id="";
    	  try{
    		  
      	  cv.put("CodiceAttivita",codiceattivita);
      	  cv.put("Descrizione",descrizione);
      	  cv.put("TipoAP",tipo );
      	  cv.put("Usata",usata);  
      	cv.put("Base",base);
      	cv.put("Giorno",giorno);
    	cv.put("Mese",mese );
    	cv.put("Anno",anno);
    	cv.put("NFC",serialNFC  );
    	
    	Cursor crs=querySelect("TimAppAP", "CodiceAttivita=? and TipoAP=? and Base=?", new String[]{codiceattivita,tipo,base},"");
    	if(crs!=null){
    		crs.moveToFirst();
    		    
    		if (!crs.isAfterLast()) {
    		 id=crs.getString(0).toString(); 
    		}
    		crs.close();}
    	
    	Log.d("agg", "TimAppAPid="+id );
    	if(!id.equals("")){
    	   db.update("TimAppAP", cv, "id="+id, null);
   		 
    	}
    	else{
    	cv.put("NumeroPasti",-999);
   	 db.insert("TimAppAP", null, cv);}
    	  
    	  }
    	 catch  (  SQLiteException e) {
    		     Log.d("agg -retval", "TimAppAPretval=" + retval );
    		 return retval=false;
    		 
    	 }

    	return retval;
    }
    
    /**
     * Sets NFC on every TimAppAP row with that code, whatever its type or base. It returns true
     * even when no row matches.
     */
    public boolean AggiornaTimbAppAP_NFC(String codiceattivita,String serialNFC){
    	 Log.d("AggiornaTimbAppAP", "NFC");
    	boolean retval=true;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		 
		ContentValues cv= new ContentValues();
		 
    	 try{
      	 
      	  cv.put("NFC",serialNFC);
      	 
      	db.update("TimAppAP", cv, "CodiceAttivita=?", new String[]{codiceattivita});
      	  }
       	 catch  (SQLiteException e) {
       		 retval=false;
       		 
       	 }
    	 Log.d("agg -retval", "TimAppAPretval=" + retval );
    	return retval;
    }
    
    /**
     * Inserts the default activities, 25 rows with Base 0: 23 of type "A" and 2 of type "P". It is
     * called after the first Sistema insert and by CancellaTutto. Rows already there are not
     * checked, so each call adds another set.
     */
    public boolean SalvaTimAppAP(){
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		boolean retval=false; 
		try{
			
			ContentValues cv= new ContentValues();
			 
			cv.put("CodiceAttivita","Ufficio");
			cv.put("Descrizione","Ufficio");
			cv.put("TipoAP","A");
			cv.put("Usata","OU");
			cv.put("Base",0);
		 
			db.insert("TimAppAP", null, cv);
			
		  ContentValues cv1= new ContentValues();
		 
			cv1.put("CodiceAttivita","AtenaLucana");
			cv1.put("Descrizione","Atena Lucana");
			cv1.put("TipoAP","A");
			cv1.put("Usata","OU");
			cv1.put("Base",0);
		 
			db.insert("TimAppAP", null, cv1);
			
			ContentValues cv2= new ContentValues();
			 
			cv2.put("CodiceAttivita","Auletta");
			cv2.put("Descrizione","Auletta");
			cv2.put("TipoAP","A");
			cv2.put("Usata","OU");
			cv2.put("Base",0);
		 
			db.insert("TimAppAP", null, cv2);
			
			ContentValues cv3= new ContentValues();
			 
			cv3.put("CodiceAttivita","Buonabitacolo");
			cv3.put("Descrizione","Buonabitacolo");
			cv3.put("TipoAP","A");
			cv3.put("Usata","OU");
			cv3.put("Base",0);
		 
			db.insert("TimAppAP", null, cv3);
			
			ContentValues cv4= new ContentValues();
			 
			cv4.put("CodiceAttivita","Caggiano");
			cv4.put("Descrizione","Caggiano");
			cv4.put("TipoAP","A");
			cv4.put("Usata","OU");
			cv4.put("Base",0);
			
			db.insert("TimAppAP", null, cv4);
			
			ContentValues cv5= new ContentValues();
			 
			cv5.put("CodiceAttivita","Casalbuno");
			cv5.put("Descrizione","Casalbuno");
			cv5.put("TipoAP","A");
			cv5.put("Usata","OU");
			cv5.put("Base",0);
		 
			db.insert("TimAppAP", null, cv5);
			
			ContentValues cv6= new ContentValues();
			 
			cv6.put("CodiceAttivita","MonteSanGiacomo");
			cv6.put("Descrizione","Monte San Giacomo");
			cv6.put("TipoAP","A");
			cv6.put("Usata","OU");
			cv6.put("Base",0);
		 
			db.insert("TimAppAP", null, cv6);
			
			ContentValues cv7= new ContentValues();
			 
			cv7.put("CodiceAttivita","MontesanoSM");
			cv7.put("Descrizione","Montesano S/M");
			cv7.put("TipoAP","A");
			cv7.put("Usata","OU");
			cv7.put("Base",0);
		 
			db.insert("TimAppAP", null, cv7);
			
			ContentValues cv8= new ContentValues();
			 
			cv8.put("CodiceAttivita","Padula");
			cv8.put("Descrizione","Padula");
			cv8.put("TipoAP","A");
			cv8.put("Usata","OU");
			cv8.put("Base",0);
		 
			db.insert("TimAppAP", null, cv8);
			
			ContentValues cv9= new ContentValues();
			 
			cv9.put("CodiceAttivita","Pertosa");
			cv9.put("Descrizione","Pertosa");
			cv9.put("TipoAP","A");
			cv9.put("Usata","OU");
			cv9.put("Base",0);
		 
			db.insert("TimAppAP", null, cv9);
			
			ContentValues cv10= new ContentValues();
			 
			cv10.put("CodiceAttivita","Petina");
			cv10.put("Descrizione","Petina");
			cv10.put("TipoAP","A");
			cv10.put("Usata","OU");
			cv10.put("Base",0);
		 
			db.insert("TimAppAP", null, cv10);
			
			ContentValues cv11= new ContentValues();
			 
			cv11.put("CodiceAttivita","Polla");
			cv11.put("Descrizione","Polla");
			cv11.put("TipoAP","A");
			cv11.put("Usata","OU");
			cv11.put("Base",0);
		 
			db.insert("TimAppAP", null, cv11);
			
			ContentValues cv12= new ContentValues();
			 
			cv12.put("CodiceAttivita","SanPietro");
			cv12.put("Descrizione","San Pietro al T.");
			cv12.put("TipoAP","A");
			cv12.put("Usata","OU");
			cv12.put("Base",0);
		 
			db.insert("TimAppAP", null, cv12);

			ContentValues cv13= new ContentValues();
			 
			cv13.put("CodiceAttivita","SanRufo");
			cv13.put("Descrizione","San Rufo");
			cv13.put("TipoAP","A");
			cv13.put("Usata","OU");
			cv13.put("Base",0);
		 
			db.insert("TimAppAP", null, cv13);

			ContentValues cv14= new ContentValues();
			 
			cv14.put("CodiceAttivita","SalaConsilina");
			cv14.put("Descrizione","Sala Consilina");
			cv14.put("TipoAP","A");
			cv14.put("Usata","OU");
			cv14.put("Base",0);
		 
			db.insert("TimAppAP", null, cv14);

			ContentValues cv15= new ContentValues();
			 
			cv15.put("CodiceAttivita","Salvitelle");
			cv15.put("Descrizione","Salvitelle");
			cv15.put("TipoAP","A");
			cv15.put("Usata","OU");
			cv15.put("Base",0);
		 
			db.insert("TimAppAP", null, cv15);

			ContentValues cv16= new ContentValues();
			 
			cv16.put("CodiceAttivita","SantArsenio");
			cv16.put("Descrizione","Sant'Arsenio");
			cv16.put("TipoAP","A");
			cv16.put("Usata","OU");
			cv16.put("Base",0);
		 
			db.insert("TimAppAP", null, cv16);
			
			ContentValues cv17= new ContentValues();
			 
			cv17.put("CodiceAttivita","Sanza");
			cv17.put("Descrizione","Sanza");
			cv17.put("TipoAP","A");
			cv17.put("Usata","OU");
			cv17.put("Base",0);
		 
			db.insert("TimAppAP", null, cv17);

			ContentValues cv18= new ContentValues();
			 
			cv18.put("CodiceAttivita","Sassano");
			cv18.put("Descrizione","Sassano");
			cv18.put("TipoAP","A");
			cv18.put("Usata","OU");
			cv18.put("Base",0);
		 
			db.insert("TimAppAP", null, cv18);

			ContentValues cv19= new ContentValues();
			 
			cv19.put("CodiceAttivita","Teggiano");
			cv19.put("Descrizione","Teggiano");
			cv19.put("TipoAP","A");
			cv19.put("Usata","OU");
			cv19.put("Base",0);
		 
			db.insert("TimAppAP", null, cv19);
			
			ContentValues cv20= new ContentValues();
			 
			cv20.put("CodiceAttivita","Esterno");
			cv20.put("Descrizione","Esterno");
			cv20.put("TipoAP","A");
			cv20.put("Usata","OU");
			cv20.put("Base",0);
		 
			db.insert("TimAppAP", null, cv20);
			
			
			ContentValues cv21= new ContentValues();
			 
			cv21.put("CodiceAttivita","genericaEP");
			cv21.put("Descrizione","Generica");
			cv21.put("TipoAP","P");
			cv21.put("Usata","OU");
			cv21.put("Base",0);
		 
			db.insert("TimAppAP", null, cv21);
			
			ContentValues cv22= new ContentValues();
			 
			cv22.put("CodiceAttivita","genericaEA");
			cv22.put("Descrizione","Generica");
			cv22.put("TipoAP","A");
			cv22.put("Usata","OS");
			cv22.put("Base",0);
		 
			db.insert("TimAppAP", null, cv22);
			
			
			ContentValues cv23= new ContentValues();
			 
			cv23.put("CodiceAttivita","SOS");
			cv23.put("Descrizione","Sostituzione");
			cv23.put("TipoAP","A");
			cv23.put("Usata","OS");
			cv23.put("Base",0);
		 
			db.insert("TimAppAP", null, cv23);
			
			
			ContentValues cv24= new ContentValues();
			 
			cv24.put("CodiceAttivita","genericaUP");
			cv24.put("Descrizione","Generica");
			cv24.put("TipoAP","P");
			cv24.put("Usata","OS");
			cv24.put("Base",0);
		 
			db.insert("TimAppAP", null, cv24);
			 
			retval=true;
		}catch (SQLiteException e){
		 	    
		return retval=false;
		
		}
		return retval;
		
    }
    /**
     * Deletes the rows where column campo equals id, compared as quoted text. Returns true only
     * when at least one row was removed.
     */
    public boolean delete(String NameTable,String campo,long id){
		boolean retval=false;
		SQLiteDatabase db=dbhelper.getWritableDatabase();
		try{
		String strWhere=campo+"='"+id+"'";
		
		int deleteItem= db.delete(NameTable, strWhere, null);
		if(deleteItem>0) 
			{ retval=true;}
					
		}
		catch (SQLiteException e){ 
				 
			return retval=false;  

		}
		   
		return retval;  
		}
	
	/**
	 * Empty order or where arguments are turned into null so that db.query leaves out the clause.
	 * On a SQLite error it logs and returns null, so callers check for null before using the
	 * cursor.
	 */
	public Cursor querySelect(String nameTable,String strWhere,String order){
		Cursor crs=null;
		Log.d("qs=",nameTable+" " +strWhere);
		try { 
			if(order=="") order=null;
			if(strWhere=="") strWhere=null;
			SQLiteDatabase db=dbhelper.getReadableDatabase();
		 	crs=db.query(nameTable, null, strWhere, null, null, null, order, null);
		}
		catch(SQLiteException e){
		  
		Log.d("errore=",strWhere);
		}
		return crs;
	}
	
	
	/**
	 * Same as the public variant, but values are bound to the ? placeholders from whereArgs. Only
	 * an empty order is turned into null; an empty filter has to be passed as null.
	 */
	private Cursor querySelect(String nameTable,String strWhere,String[] whereArgs,String order){
		Cursor crs=null;
		Log.d("qs=",nameTable+" " +strWhere);
		try { 
			if("".equals(order)) order=null;
			SQLiteDatabase db=dbhelper.getReadableDatabase();
		 	crs=db.query(nameTable, null, strWhere, whereArgs, null, null, order, null);
		}
		catch(SQLiteException e){
		Log.d("errore=",strWhere);
		}
		return crs;
	}
	
	/**
	 * All Sistema rows in storage order; null on a SQLite error.
	 */
	public Cursor query(){
		Cursor crs=null;
		try { 
			SQLiteDatabase db=dbhelper.getReadableDatabase();
			crs=db.query("Sistema", null, null, null, null, null, null, null);
	    
		}
		catch(SQLiteException e){	  
			 
		}
		return crs;
	}
	
	/**
	 * Sistema rows filtered by a raw where clause; callers pass "1", which SQLite treats as true
	 * for every row.
	 */
	public Cursor query(String strWhere){
		Cursor crs=null;
		try {
			SQLiteDatabase db=dbhelper.getReadableDatabase();
			crs=db.query("Sistema", null, strWhere, null, null, null, null, null);
		}
		catch(SQLiteException e){
		 
		}
		return crs;
	}
	
	/**
	 * Newest-first stamps, each with the description of its activity. Because the join is inner, a
	 * stamp whose code has no TimAppAP row is left out. A stamp whose code appears in several
	 * TimAppAP rows appears once per matching row.
	 */
	public Cursor elencoReltimbratureAttivita(){
		Cursor crs=null;
		String queryString="SELECT TimAppAP.Descrizione,TimAppTimbrature.* FROM "+
				" TimAppTimbrature INNER JOIN TimAppAP ON TimAppTimbrature.CodiceAttivita=TimAppAP.CodiceAttivita";
		
		  queryString+="  ORDER BY id desc ";     
		  Log.d("elencoRelTimb", queryString); 
	    try {   
	    	 SQLiteDatabase db= dbhelper.getReadableDatabase();
	    	 crs=db.rawQuery(queryString, null);
		  
		}
		catch(SQLiteException e){	  
			 
		}
		return crs;
	}
	
	/**
	 * Stamps not yet sent, oldest id first, ready to be transmitted and then flagged one at a time
	 * through salvainvioDati.
	 */
	public Cursor elencoinvioDati(){
		Cursor crs=null;
		String queryString="SELECT * FROM  TimAppTimbrature WHERE BitTrasmissione = 0 ";
		
		  queryString+=" ORDER BY id ";
		
	    try {   
	    	 SQLiteDatabase db= dbhelper.getReadableDatabase();
	    	 crs=db.rawQuery(queryString, null);
	    	 
		}
		catch(SQLiteException e){	  
			 
		}
		return crs;
	}
	
	/**
	 * Total number of stamps as text, "" if the count row is missing, null on a SQLite error.
	 */
	public String ConteggioDati(){
		Cursor crs=null;
		String conteggio="";
		 try {  
			String queryString="SELECT count(*) FROM  TimAppTimbrature";
			
			crs=this.dbhelper.getReadableDatabase().rawQuery(queryString, null);
			
			if(crs!=null){
				crs.moveToFirst();
				
				if (!crs.isAfterLast()) {
					conteggio=crs.getString(0).trim().toString();
				}
				crs.close();}
	    	 
		}
		catch(SQLiteException e){	  
			 return null;
		}
		 return conteggio;
	}
	/**
	 * Number of stamps already flagged as sent, as text; null on a SQLite error.
	 */
	public String ConteggioinvioDati(){
		Cursor crs=null;
		String conteggio="";
		 try {  
			String queryString="SELECT count(*) FROM  TimAppTimbrature  WHERE BitTrasmissione = 1 ";
			queryString+=" ORDER BY id ";
			crs=this.dbhelper.getReadableDatabase().rawQuery(queryString, null);
			
			if(crs!=null){
				crs.moveToFirst();
				
				if (!crs.isAfterLast()) {
					conteggio=crs.getString(0).trim().toString();
				}
				crs.close();}
	    	 
		}
		catch(SQLiteException e){	  
			 return null;
		}
		 return conteggio;
	}
	 
    /**
     * Code and direction of the stamps on the day of timeInMillis. The "dd", "MM" and "yyyy"
     * patterns are the same ones the salvaInizio methods use, so the zero-padded strings compare
     * equal.
     */
    public Cursor elencoBeneficiari_data(long  timeInMillis){
    	 
		Date d=new Date(timeInMillis);
		 
		SimpleDateFormat   sdf = new SimpleDateFormat("dd");
		String giorno= sdf.format(d);
		
		SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
		String mese= sdf1.format(d);
		
		SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
		String anno= sdf2.format(d);
		
		
		
		Cursor crs=null;
		String queryString="SELECT CodiceAttivita,TimAppTimbrature.Verso FROM "+
				" TimAppTimbrature";
		queryString+=" where  TimAppTimbrature.Giorno='"+giorno+"' and TimAppTimbrature.Mese='"+mese+"' and TimAppTimbrature.Anno='"+anno+"'";   
		 
		  queryString+="  ORDER BY  Id";
		  Log.d("elencoBeneficiari_data", queryString);
	    try {  
	    	SQLiteDatabase db= dbhelper.getReadableDatabase();
	    	crs=db.rawQuery(queryString, null);
	    	 
		}
		catch(SQLiteException e){	  
			 
		}
		return crs;
	}
    
    /**
     * Flags one ConsumoPasti row as sent; returns true even when no row has that id.
     */
    public boolean salvainvioPasto(String strId){
		boolean retval=false;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		  
		cv.put("BitTrasmissione","1");
		try{
			db.update("ConsumoPasti", cv, "id="+strId, null);
		retval=true;
		}
		catch (SQLiteException e){
		}
		return retval;
	}
    /**
     * Keeps one meal record per IDPAI and day: TrovaConsumoPasto finds the existing record to
     * update, and otherwise a new record is inserted. SINO "1" decrements NumeroPasti when it is
     * above 0; any other value increments it when it is 0 or more. Example: NumeroPasti 3 becomes
     * 2 with "1" and 4 with "0", while -999 stays as it is.
     */
    public boolean salvaConsumoPasto( String idpai,String SINO,long  timeInMillis ){
				boolean retval=false;
						 
						Date d=new Date(timeInMillis);
						 
						SimpleDateFormat   sdf = new SimpleDateFormat("dd");
						String giorno= sdf.format(d);
						
						SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
						String mese= sdf1.format(d);
						
						SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
						String anno= sdf2.format(d);
						     
						String timeStamp=utility.convertTimeInMillisToDateString( timeInMillis);
						 
						d=new Date(timeStamp);
						 
					     
						Cursor  rs=query( "1");
					 
						rs.moveToFirst();
							
						if (!rs.isAfterLast()){
							rs.getString(5);
							rs.getString(9);
						}
						rs.close();
						String idcp=TrovaConsumoPasto( idpai,  timeInMillis,0);
						
						Log.d("idcp :",idcp);
			
						SQLiteDatabase db= dbhelper.getWritableDatabase();
						ContentValues cv= new ContentValues();
						
						 cv.put("Data",giorno+"/"+mese+"/"+anno);
						
						cv.put("IDPAI",idpai);
						cv.put("SINO",SINO);
						
						cv.put("BitTrasmissione","0");
						
						Log.d("SINO:",SINO );
						 
						try{
							if(idcp=="")
							db.insert("ConsumoPasti", null, cv);
							else
							db.update("ConsumoPasti", cv, "id="+idcp, null);
							if(SINO.equals("1"))
						     db.execSQL("Update TimAppAP SET NumeroPasti=NumeroPasti-1 where  NumeroPasti>0 and CodiceAttivita=?", new Object[]{idpai});	
							else
							 db.execSQL("Update TimAppAP SET NumeroPasti=NumeroPasti+1 where  NumeroPasti>=0 and CodiceAttivita=?", new Object[]{idpai});	
							
							retval=true;
							 
						}
						catch (SQLiteException e){
							
						} 
					Log.d("retval:",retval+"" );
		    
				return retval;
	        }
    
    
    /**
     * Counts meals marked "1" and not yet sent for one IDPAI; the count query returns one row even
     * when nothing matches.
     */
    public int TrovaPastiNonInviati(String idpai    ){
    	int retval=0;
    	  
			String  queryString="Select count(*) from ConsumoPasti Where ";
			
				queryString+="SINO='1' and BitTrasmissione='0' and IDPAI=?";
			SQLiteDatabase db= dbhelper.getReadableDatabase();
			Cursor crs=  db.rawQuery(queryString  , new String[]{idpai});
			
			if(crs!=null){
				 
				crs.moveToFirst();
					
				if (!crs.isAfterLast())	  
				{ 
					
					retval=Integer.parseInt(crs.getString(0));
						}  }
			 crs.close();
		   	return retval;
    
    }
    
    /**
     * NumeroPasti of the first TimAppAP row with that code, or 0 when there is none. A row
     * inserted by AggiornaTimbAppAP gives -999.
     */
    public int TrovaPastiPAI( String idpai    ){
     
   	int retval=0;
	  	 
			String  queryString="Select NumeroPasti from TimAppAP Where ";
		 
			queryString+="CodiceAttivita=?";
			   Log.d("elencoTest", queryString);
			SQLiteDatabase db= dbhelper.getReadableDatabase();
			Cursor crs=  db.rawQuery(queryString  , new String[]{idpai});
			
			if(crs!=null){
				 
				crs.moveToFirst();
					
				if (!crs.isAfterLast())	  
				{ 
					Log.d("elentotest2:",crs.getString(0));
					retval=Integer.parseInt(crs.getString(0));
						} } 
			
			 Log.d("retval :" , retval+"");
			 crs.close();
		   	return retval;
    
    }
    
    /**
     * Looks up the meal record of IDPAI for the day of timeInMillis, using the dd/mm/yyyy text
     * that salvaConsumoPasto stores. Returns column 3 when tiporetval is 1 and column 0 otherwise,
     * or "" when there is no record.
     */
    public String TrovaConsumoPasto( String idpai,long  timeInMillis,int tiporetval ){
    	 Date d=new Date(timeInMillis);
   		 
   		SimpleDateFormat   sdf = new SimpleDateFormat("dd");
   		String giorno= sdf.format(d);
   		
   		SimpleDateFormat   sdf1 = new SimpleDateFormat("MM");
   		String mese= sdf1.format(d);
   		
   		SimpleDateFormat   sdf2 = new SimpleDateFormat("yyyy");
   		String anno= sdf2.format(d);
   		     
   		String data= giorno+"/"+mese+"/"+anno  ;
    	 
    		Cursor rs=querySelect("ConsumoPasti", "Data=? and IDPAI=?", new String[]{data,idpai},"");
    	 
    		String retvalperstampa="";
    		if(rs!=null){
    		 	rs.moveToFirst();
    			 
    			if (!rs.isAfterLast()){
    				Log.d("tiporetval :",tiporetval+"");
    				retvalperstampa= rs.getString(0);
    			 if(tiporetval==1)retvalperstampa= rs.getString(3);
    			     
    			}
    			rs.close();}
    		Log.d("retval :" , retvalperstampa);
    		    return retvalperstampa;
    
    }
    
    /**
     * With a dd/mm/yyyy date, lists that day's meals marked 1. With an empty string, it lists
     * unsent records whatever their SINO value.
     */
    public Cursor elencoPasti(String data){
		
		Cursor crs=null;
		String queryString="SELECT ConsumoPasti.* FROM  ConsumoPasti";
		queryString+=" where  ";   
		 
		if(!data.equals("")) {
			queryString+="   ConsumoPasti.SINO=1";
		    queryString+=" and  ConsumoPasti.Data='"+data+"'";
			  		  }
		else {
		queryString+="   ConsumoPasti.BitTrasmissione = 0";}
		
	    try {   
	    	 SQLiteDatabase db= dbhelper.getReadableDatabase();
	    	 crs=db.rawQuery(queryString, null);
	    	 
		}
		catch(SQLiteException e){	  
			 
		}
		return crs;
	}
	
    /**
     * Counts meals marked '1' grouped by year ("a"), month ("m") or full date ("d"). Year "" and
     * month or day "0" turn that filter off. For any other livello the select ends in ", FROM",
     * SQLite throws, and null is returned.
     */
    public Cursor elencoRiepilogoPasti(String anno ,String mese,String giorno,String livello){
    	//livello=a,m,d //anno mese giorno
	  String filtro="" ;
	  
	  mese=""+utility.numeroMese(mese);
	 
	  String strdbdata="ConsumoPasti.Data";
	  String strdbgiorno =  "substr(ConsumoPasti.Data, 1, 2)";
	  // as a number, so month 3 matches "03" and utility.nomeMese gets "3"
	  String strdbmese =  "cast(substr(ConsumoPasti.Data, 4, 2) as integer)";
	  String strdbanno =  "substr(ConsumoPasti.Data, 7, 4)";
	  
	  String strlivello="";
	  	  String queryString="SELECT  COUNT(ConsumoPasti.Id) AS pasti";  	// Seleziona i campi richiesti 

	  		  switch(livello.toLowerCase()){ 
	  		   
		  		 case "a":strlivello=strdbanno;
		  		break;
		  			 
		  		 case "m": strlivello=strdbmese; 
		  		  break;
		  			 
		  		case "d":  strlivello=strdbdata; 
		  		     break;
		  	   }		  
	  	  
	  	  queryString+=","+strlivello;            // Aggiunge il livello di aggregazione alla select
	  	queryString+=" FROM  ConsumoPasti";
	  	 
			 // Each piece starts with " and " because it is appended after the SINO condition.
			 // Example: anno '2020' and month 3 add substr(...,7,4)='2020' and
			 // cast(substr(...,4,2) as integer)='3'.
			 if(!anno.equals("")) filtro=" and "+strdbanno+"='"+anno+"'"; 
			   
		      if(!mese.equals("0"))filtro+="  and "+strdbmese+"='"+mese+"'"; 
			   
		      // The day is compared as a two-character substring, so giorno has to be zero-padded,
		      // for example "05" and not "5".
		      if(!giorno.equals("0"))filtro+="  and "+strdbgiorno+"='"+giorno+"'" ;
		     
		   Log.d("filtro", filtro);    
		   
	  	queryString+=" where ConsumoPasti.SINO='1' " + filtro;      // Aggiunge il where alla query
	  	
	  	queryString+=" group by "+strlivello;              // Aggiunge il raggruppamento alla query
	  	queryString+=" order by "+strlivello;              // Aggiunge l'ordine alla query
	  	Log.d("elencopasti", queryString);
		 Cursor crs=null;
	     try {   
	    	 SQLiteDatabase db= dbhelper.getReadableDatabase();
	    	 crs=db.rawQuery(queryString, null);
	    	 
		}
		catch(SQLiteException e){	  
			 
		}
		return crs;
        
    }
	
	/**
	 * Flags one ConsumoPasti row as sent, as salvainvioPasto does, and also logs the result.
	 */
	public boolean salvainvioDatiPasti(String strId){
		boolean retval=false;
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		ContentValues cv= new ContentValues();
		 
		cv.put("BitTrasmissione","1");
		try{
			db.update("ConsumoPasti", cv, "id="+strId, null);
		retval=true;
		}
		catch (SQLiteException e){
		}
		Log.d("salvainvioDatiPasti", ""+retval );
		return retval;
	}
	
	/**
	 * Runs the given SQL text as one statement and returns true unless SQLite throws; it is one of
	 * the ways to set NumeroPasti counters.
	 */
	public boolean upgPastiPai(String strsql){
		SQLiteDatabase db= dbhelper.getWritableDatabase();
		boolean retval=false;
		try{
			
			db.execSQL(strsql);
			  retval=true;
		 
		}
		catch(SQLiteException e){}
		 return  retval;
	    
	}
	
}
