/*
 * Runs the app's server exchanges on a background thread. doInBackground chooses an operation from
 * its first parameter. Nearly every operation form-encodes a "servizio" and a "message" field and
 * posts them through ConnettiWS, which returns the first response line or null. Replies are either
 * handed back as raw text or read as a flat JSON object whose "esito" value must be "OK"; some
 * operations also read or write rows through the DbManager that doInBackground opens first.
 * Results reach the caller through the OnAsyncResult listener and the besito flag, and the upload
 * loops check running and isCancelled before each row.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask whose string parameters are the operation name followed by its arguments, usually a
 * base URL and then a payload; the result text is also the task's return value.
 */
public class TaskNetwork extends AsyncTask<String, String, String> {

    /**
     * Set in onPostExecute from the returned text; it is false when the task returns the empty
     * literal, which is what most operations return after an error.
     */
    public boolean besito=false;
    public String retmessage="";
    /**
     * Opened anew at the start of each doInBackground run and null before that, so any method
     * below that touches db must run only after that point.
     */
    DbManager db=null;
    private Context mContext;
    /**
     * Called from doInBackground on the background thread, not on the UI thread, so listeners must
     * hand UI work to the main thread themselves.
     */
    OnAsyncResult onAsyncResult;
    /**
     * Volatile because onCancelled writes it on the main thread while the upload loops read it on
     * the background thread.
     */
    private volatile boolean running = true;

    /**
     * onResultSuccess receives true and the operation's non-empty result text; onResultFail is
     * always passed false by this class.
     */
    public interface OnAsyncResult {
        void onResultSuccess(boolean success, String message);
        void onResultFail(boolean error);
    }
    public TaskNetwork(Context c) {
        this.mContext = c;
    }
    @Override
    protected void onPostExecute(String result) {
        Log.d("onPostExecute", result);
        if (result!="") besito=true;
        else besito=false;
    }

    /**
     * A null argument is ignored, so an earlier listener is not cleared by passing null.
     */
    public void setOnResultListener(OnAsyncResult onAsyncResult) {
        if (onAsyncResult != null) {
            this.onAsyncResult = onAsyncResult;
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onCancelled() {
        cancel(true);
        // Clearing this flag stops the row loops in InviaDatiTimb, invioPrestazione and
        // InviaDatiPasti at their next loop check.
        running = false;
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... params) {
        // Every helper below reaches the local database through this one instance.
        db=new DbManager(mContext);
        String ret_val="";
            try {

                // params[1] is the base URL for every case and is lowercased. For setiua, getupg,
                // setnfc and gendati the payload keeps its case; the other cases lowercase it. For
                // example, ("inviosms", url, text) posts the lowercased text.
                switch (params[0].toLowerCase()){
                    case "getapk":{ret_val=getapk(params[1].toLowerCase());break;}
                    case "infosms":{ret_val=infosms(params[1].toLowerCase(),params[2].toLowerCase());break;}
                    case "setiua":{ret_val=setIUA(params[1].toLowerCase(),params[2]);break;}
                    case "getupg":{ret_val=getupg(params[1].toLowerCase(),params[2]);break;}
                    case "setnfc":{ret_val=setNFC(params[1].toLowerCase(),params[2]);break;}
                    case "gendati":{ret_val=getDati(params[1].toLowerCase(),params[2]);break;}
                    // gettime passes ret_val, still the empty string here, as the POST body.
                    case "gettime":{ret_val=getTime(params[1].toLowerCase(),ret_val);break;}
                    // rmensile forwards the operation name itself as the "servizio" value, so the
                    // server sees "rmensile".
                    case "rmensile":{ret_val=getServizio(params[0].toLowerCase(),params[1].toLowerCase(),params[2].toLowerCase());break;}
                    case "gettotalepasti":{ret_val=getTotalePasti(params[1].toLowerCase(),params[2].toLowerCase());break;}
                    case "acquistopasti":{ret_val=acquistopasti(params[1].toLowerCase(),params[2].toLowerCase());break;}
                    case "acquistoore":{ret_val=acquistoore(params[1].toLowerCase(),params[2].toLowerCase());break;}
                    case "inviosms":{ret_val=inviosms(params[1].toLowerCase(),params[2].toLowerCase());break;}
                    case "inviatimbrature":{ret_val=inviatimbrature(params[1].toLowerCase(),params[2].toLowerCase(),params[3].toLowerCase());break;}
                    // The device's stored identity row is turned into JSON first and then posted.
                    // With no row, an empty message is sent.
                    case "sincdati":{
                        ret_val = preparaSincDati();
                        ret_val = SincDati(params[1].toLowerCase(),ret_val);
                        break;
                    }

                    // Any unrecognised operation name runs the full sync in three steps: pull
                    // updates, upload timbrature, upload pasti. A cancel check comes before each
                    // step, and ret_val stays empty, so this path ends in onResultFail.
                    default:
                    {
                        Log.d("sincdati1", "default");
                        if (isCancelled()) return "";
                        SincDatiWS(params[1].toLowerCase(),params[2].toLowerCase());
                        Log.d("sincdati1", "InviaDatiTimb");
                        if (isCancelled()) return "";
                        InviaDatiTimb(params[1].toLowerCase());
                        if (isCancelled()) return "";
                        Log.d("sincdati1", "InviaDatiPasti");
                        InviaDatiPasti(params[1].toLowerCase());
                        Log.d("sincdati1", "finedoInBackground");
                    }
                }
                // A non-empty result counts as success even when it is "KO". getupg and
                // getTotalePasti can return "KO", so callers must read the message text as well.
                if (ret_val!="") onAsyncResult.onResultSuccess(true,ret_val);
                else onAsyncResult.onResultFail(false);

            } catch (Exception ex) {
                // This also catches index errors from too few parameters. Because it tests for a
                // missing listener, a failure still reaches a listener set later, but never a null
                // one.
                if (onAsyncResult != null) onAsyncResult.onResultFail(false);
            }

            return ret_val;
        }


    /**
     * Posts the given service name with the message and returns the first reply line unchanged, or
     * "" when there is no reply.
     */
    public String getServizio(String servizio,String url,String message) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode(servizio, "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                retval=line;
            }
        } catch (Exception ex) {
        }
        return retval;
    }
    /**
     * Returns "OK" only when the reply is a JSON object whose "esito" key, matched without regard
     * to case, holds exactly "OK". It returns "" for no reply, another value or a parse error.
     */
    public String setIUA(String url,String message) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("setiua", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                String  esito="";
                JSONObject json = new JSONObject(line);
                JSONArray nameArray = json.names();
                // names() and toJSONArray(names) give matching key and value arrays, so index i
                // pairs each key with its value.
                JSONArray valArray = json.toJSONArray(nameArray);
                for (int i = 0; i < nameArray.length(); i++) {
                    switch (nameArray.getString(i).toLowerCase()){
                        case "esito":{
                            esito=valArray.getString(i);
                            break;
                        }

                    }
                }
                if (esito.equals("OK")) retval="OK";

            }
        } catch (Exception ex) {
        }

        return retval;
    }

    /**
     * Same exchange and "esito" check as setIUA, with service "setnfc".
     */
    public String setNFC(String url,String message) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("setnfc", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                String  esito="";
                JSONObject json = new JSONObject(line);
                JSONArray nameArray = json.names();
                JSONArray valArray = json.toJSONArray(nameArray);
                for (int i = 0; i < nameArray.length(); i++) {
                    switch (nameArray.getString(i).toLowerCase()){
                        case "esito":{
                            esito=valArray.getString(i);
                            break;
                        }
                    }
                }
                Log.d("getDati","4"+esito);
                if (esito.equals("OK")) retval="OK";

            }
        } catch (Exception ex) {
        }

        return retval;
    }


    /**
     * Same exchange and "esito" check as setIUA, with service "gendati".
     */
    public String getDati(String url,String message) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("gendati", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                // Create a new JSONObject from the JSON data.
                JSONObject json = new JSONObject(line);
                JSONArray nameArray = json.names();
                JSONArray valArray = json.toJSONArray(nameArray);
                String  esito="";
                for (int i = 0; i < nameArray.length(); i++) {
                    switch (nameArray.getString(i).toLowerCase()){
                        case "esito":{
                            esito=valArray.getString(i);
                            break;
                        }

                    }
                }
                if (esito.equals("OK")) retval="OK";

            }
        } catch (Exception ex) {
        }

        return retval;
    }
    /**
     * Starts at "KO", so a missing reply or a non-OK esito returns "KO", which doInBackground
     * reports as success text. Only an exception turns the result into "", which reports failure.
     */
    public String getupg(String url,String message) throws UnsupportedEncodingException {
        String retval="KO";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("aggiornamentitimbapp", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                // Create a new JSONObject from the JSON data.
                JSONObject json = new JSONObject(line);
                JSONArray nameArray = json.names();
                JSONArray valArray = json.toJSONArray(nameArray);
                String  esito="";
                for (int i = 0; i < nameArray.length(); i++) {
                    switch (nameArray.getString(i).toLowerCase()){
                        case "esito":{
                            esito=valArray.getString(i);
                            break;
                        }

                    }
                }
                if (esito.equals("OK")) retval="OK";

            }
        } catch (Exception ex) {
            retval="";
        }

        return retval;
    }

    /**
     * Sends an empty message and returns the raw first reply line, or "" when there is none.
     */
    public String getapk(String url) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("getapk", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                retval=line;
            }
        } catch (Exception ex) {
        }
        return retval;
    }
    /**
     * Applies meal counts pushed by the server to TimAppAP. The reply must hold a "pasti" array
     * whose entries have idpai, pasti, servizio and id. Each entry that updates locally is
     * confirmed back to the server. The method returns "KO" when it finishes and "" if any step
     * throws; rows handled before the exception stay updated.
     */
    public String getTotalePasti(String url,String message) throws UnsupportedEncodingException {
        String retval="KO";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("pastipai", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        String strsql="";
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                JSONObject json = new JSONObject(line);
                JSONArray arrayPasti = json.getJSONArray("pasti");
                for (int i=0;i<arrayPasti.length();i++){
                    JSONObject pasto = arrayPasti.getJSONObject(i);
                    String idpai=pasto.getString("idpai");
                    String numeropasti=pasto.getString("pasti");
                    // sqlEscapeString wraps the value in single quotes. With pasti "3", "add" and
                    // idpai "12", the statement becomes "... SET NumeroPasti= case when
                    // NumeroPasti=-999 then '3' else NumeroPasti+'3' end  Where
                    // CodiceAttivita='12'".
                    String sqlNumeroPasti=DatabaseUtils.sqlEscapeString(numeropasti);
                    strsql="update TimAppAP SET NumeroPasti=";
                    // "add" replaces a stored -999 and otherwise adds to the count; "set"
                    // overwrites the count.
                    if (pasto.getString("servizio").equals("add")){
                        strsql+=" case when NumeroPasti=-999 then "+sqlNumeroPasti
                                +" else NumeroPasti+"+sqlNumeroPasti+" end ";
                    }
                    else if (pasto.getString("servizio").equals("set")){
                        strsql+=sqlNumeroPasti;
                    }
                    strsql += " Where CodiceAttivita="+DatabaseUtils.sqlEscapeString(idpai);
                    Log.d("Lista json",idpai+"  "+numeropasti+" "+strsql);
                    // A confirmation is sent only after the local update succeeds, and the
                    // server's reply to the confirmation is ignored.
                    if (db.upgPastiPai(strsql)) {
                        // Construct data
                        data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("confermaaggiornaAP", "UTF-8");
                        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" +
                                URLEncoder.encode(pasto.getString("id"), "UTF-8");
                        ConnettiWS(url,data);
                    }

                }
            }
        } catch (Exception ex) {
            retval="";
        }
        return retval;
    }
    /**
     * Raw pass-through with service "acquistopasti": returns the first reply line, or "" when
     * there is none.
     */
    public String acquistopasti(String url,String strmessage) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("acquistopasti", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(strmessage, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                retval=line;
            }
        } catch (Exception ex) {
        }
        return retval;
    }

    /**
     * Raw pass-through with service "acquistoore", same contract as acquistopasti.
     */
    public String acquistoore(String url,String strmessage) throws UnsupportedEncodingException {
        Log.d("acquistoore","Inizio");
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("acquistoore", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(strmessage, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                retval=line;
            }
        } catch (Exception ex) {
        }
        return retval;
    }

    /**
     * Raw pass-through with service "infosms", sending the code as the message.
     */
    public String infosms(String url,String codice) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("infosms", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(codice, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                retval=line;
            }
        } catch (Exception ex) {
        }
        return retval;
    }

    /**
     * Raw pass-through with service "inviosms", same contract as acquistopasti.
     */
    public String inviosms(String url,String strmessage) throws UnsupportedEncodingException {
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("inviosms", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(strmessage, "UTF-8");
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                retval=line;
            }
        } catch (Exception ex) {
        }
        return retval;
    }

/**
 * Tries three sources in order: the caller's URL, then a fixed time service, then the device
 * clock. The first non-empty text wins, and "" comes back only if the clock step also fails.
 */
public String getTime(String url,String data) {
    // The URL is used exactly as given; unlike ConnettiWS, no page name is appended.
    String line=getTimeURL(url,data);
    if (line.equals("")){
         line=getTimeURL("http://timeserver.example/wsapp/wsTimeNow.aspx","");
         Log.d("getline 2","["+line+"]");
        if (line.equals("")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN);
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));
                Date now = new Date();
                // Formatting to seconds and parsing back in the same zone gives epoch milliseconds
                // cut to whole seconds. A clock reading of 10:15:30.750 yields the value for
                // 10:15:30.000.
                line = "" + sdf.parse(sdf.format(now)).getTime();
                Log.d("getline 3", "["+line+"]");
            } catch (Exception ex) {
                Log.d("errore", "" + ex.getMessage());
                line = "";

            }
        }
    }
    return line;
}


    /**
     * Posts data to the exact URL and returns the first reply line. It returns "" on any error, on
     * an empty reply, or when closing the reader fails, even after a line was read.
     */
    public String getTimeURL(String url,String data) {
        Log.d("getURL", url+" ["+data+"]");
        BufferedReader reader = null;
        String line="";
            try {

                // Defined URL  where to send data
                URL local_url = new URL(url);

                // Send POST data request
                URLConnection conn = local_url.openConnection();
                // Enabling output makes an HTTP connection send the body as a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
                // Get the server response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Only the first line is read, so the time must come on one line.
                    line = reader.readLine();
                    if (line==null) line="";

            } catch (Exception ex) {
                Log.d("errore gettimeurl", ""+ex.getMessage());
                line = "";
            } finally {
                try {
                    if (reader!=null)
                    {
                        reader.close();
                    }
                } catch (Exception ex) {
                    Log.d("erroretry", ""+ex.getMessage());
                    line = "";

                }
            }
        Log.d("retun gettimeurl","["+line+"]");


            
        return line;
    }

    /**
     * Appends the fixed page name "wsappjsonsincDati.aspx" straight onto url, so the base must
     * already end with its path separator. It returns null for an error, no reply or an empty
     * first line, so callers only need a null check.
     */
    public String ConnettiWS(String url,String data) {
        BufferedReader reader = null;
        String line=null;
            try {

                // Defined URL  where to send data
                URL local_url = new URL(url+"wsappjsonsincDati.aspx");
                Log.d("ConnettiWS","#1"+url+"wsappjsonsincDati.aspx");
                // Send POST data request
                URLConnection conn = local_url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();
                // Get the server response
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // Only the first line is read, so JSON replies must arrive on a single line.
                    line = reader.readLine();
                    if (line!=null){
                        if (line.equals("")) line=null;
                    }
            } catch (Exception ex) {
                Log.d("ConnettiWS","#2Error "+ex.getStackTrace());
                line=null;
            }
            finally {
                try {
                    if (reader!=null)
                    {
                        reader.close();
                    }
                } catch (Exception ex) {}
            }

        return line;
    }

    /**
     * Builds the identity JSON from the first row of db.query("1"), using columns 1, 2, 3 and 5 as
     * cognome, nome, badge and serialnfc. Values are inserted without JSON escaping, and it
     * returns "" when there is no row.
     */
    public String preparaSincDati(){
            String retval="";
            Cursor rslocal=db.query("1");
            rslocal.moveToFirst();
            if (!rslocal.isAfterLast()) {
                retval="{\"cognome\":\""+rslocal.getString(1) +"\"," +
                        "\"nome\":\""+rslocal.getString(2) +"\"," +
                        "\"badge\":\""+rslocal.getString(3) +"\"," +
                        "\"serialnfc\":\""+rslocal.getString(5) +"\"" +
                        "}";
            }
            // The cursor is closed on both paths before returning.
            rslocal.close();
            return retval;
    }

    /**
     * Posts the identity with service "sincdati" and reads five keys case-insensitively from the
     * reply. Only when esito is "OK" are the terminal number, IUA, datetime and serial stored
     * through salvaSincDati and "OK" returned. Missing keys are stored as "".
     */
    public String SincDati(String url,String message) throws UnsupportedEncodingException {
        Log.d("url",url);
        String retval="";
        // Construct data
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("sincdati", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
        try {
                String line = ConnettiWS(url,data);
                if (line!=null){
                    JSONObject json = new JSONObject(line);
                    JSONArray nameArray = json.names();
                    JSONArray valArray = json.toJSONArray(nameArray);
                    String  esito="",numeroterminale="",IUA="",millisencondi="",sNFC="";
                    for (int i = 0; i < nameArray.length(); i++) {
                        switch (nameArray.getString(i).toLowerCase()){
                            case "esito":{
                                esito=valArray.getString(i);
                                break;
                            }
                            case "numeroterminale":{
                                numeroterminale=valArray.getString(i);
                                break;
                            }
                            case "iua":{
                                IUA=valArray.getString(i);
                                break;
                            }
                            case "datetime":{
                                millisencondi=valArray.getString(i);
                                break;
                            }
                            case "serialnfc":{
                                sNFC=valArray.getString(i);
                                break;
                            }
                        }
                    }
                    if (esito.equals("OK")){
                        db.salvaSincDati(numeroterminale,IUA,millisencondi,sNFC,"1");
                        retval="OK";
                    }
                }
            } catch (Exception ex) {
                Log.d("SincDati","Error "+ex.getStackTrace());
                retval="";
            }

        return retval;
    }

    /**
     * Sends the serial with service "aggiornaAP" and hands the raw reply to db.AggiornaDaWS_AP.
     * Unless that call returns "KO", its returned text is sent back with service
     * "confermaaggiornaAP", and that second reply is ignored. The method always returns "".
     */
    public String SincDatiWS(String url,String SerialNFC) throws UnsupportedEncodingException {
        String retval="";
        String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("aggiornaAP", "UTF-8");
        data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(SerialNFC, "UTF-8");
        Log.d("SincDatiWS ","data = "+data+" ");
        String line = ConnettiWS(url,data);
        if (line!=null){
            Log.d("sincDati ","line  ="+line);
            String message=db.AggiornaDaWS_AP(line);
            Log.d("SincDatiWS ","message = "+message);
            if (!message.equals("KO")){
                // Construct data
                data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("confermaaggiornaAP", "UTF-8");
                data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
                line = ConnettiWS(url,data);
            }

        }
        return retval;
    }

    /**
     * Uploads each row from db.elencoinvioDati as its own "inviodati" post; a row is marked as
     * sent only when the server answers OK. The single & evaluates all three loop conditions every
     * pass, and the loop stops once the cursor ends or a cancel arrives.
     */
    public void InviaDatiTimb(String url) throws UnsupportedEncodingException {
        String message="";
        String data = "",IMEI="IMEI";
        Cursor rs=db.elencoinvioDati();
        rs.moveToFirst();
        String id;
        while (!rs.isAfterLast() & running & !isCancelled()) {
            id=rs.getString(0);
           // Columns 1 to 11 and 13 are copied as quoted text without escaping. Column 12 is not
           // sent, and the row's own id becomes idTransizione.
           message="{\"giorno\":\""+rs.getString(1) +"\"," +
                    "\"mese\":\""+rs.getString(2) +"\"," +
                    "\"anno\":\""+rs.getString(3) +"\"," +
                    "\"ora\":\""+rs.getString(4) +"\"";
            message=message+ "," +
                    "\"minuti\":\""+rs.getString(5) +"\"," +
                    "\"nfcutente\":\""+rs.getString(6) +"\"," +
                    "\"nfcoperatore\":\""+rs.getString(7) +"\"," +
                    "\"codiceattivita\":\""+rs.getString(8) +"\"";
            message=message+ "," +
                    "\"latitudine\":\""+rs.getString(9) +"\"," +
                    "\"longitudine\":\""+rs.getString(10) +"\"," +
                    "\"verso\":\""+rs.getString(11) +"\"," +
                    "\"iua\":\""+rs.getString(13) +"\"," +
                    "\"idTransizione\":\""+id +"\"";
            message=message+ "," +
                    "\"IMEI\":\""+IMEI +"\"," +
                    "\"Nota\":"+JSONObject.quote(""+rs.getString(14));
            message=message+ "," +
                    "\"Prestazioni\":"+invioPrestazione(id);
            message=message+ "}";
            // Construct data
            data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("inviodati", "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
            ConnettiInviaDatiTimb(url,data,id);
            rs.moveToNext();
        }
        rs.close();
    }

    /**
     * Collects RelTimAppTimbrature rows whose id_TimAppTimbrature equals id, sending columns 1 and
     * 2. Two rows give "[{...},{...}]", and no rows give "[{}]" rather than "[]".
     */
    public String invioPrestazione(String id) {
        String retval="";

        String stringJSONprestazioni="";
        String virgola="";
        // The id is placed inside single quotes in the filter text rather than passed as a bound
        // argument.
        Cursor rs=db.querySelect("RelTimAppTimbrature","id_TimAppTimbrature='"+id +"'","Id");
        rs.moveToFirst();
        // Uses the same cancel checks as the upload loops, so a cancel can return a partial array.
        while (!rs.isAfterLast() & running & !isCancelled()) {
            stringJSONprestazioni=stringJSONprestazioni+virgola+ "{" +
                    "\"id_TimAppTimbrature\":\""+rs.getString(1) +"\"," +
                    "\"CodiceAttivita\":\""+rs.getString(2) +"\"" +
                    "}";
            virgola=",";
            rs.moveToNext();
        }
        rs.close();
        retval=(stringJSONprestazioni=="")?"{}":stringJSONprestazioni;
        retval="["+retval+"]";
        return retval;
    }

    /**
     * Marks the row as sent through salvainvioDati only when the reply's esito is "OK". A missing
     * reply, a parse error or any other esito leaves the row unmarked and is not reported.
     */
    public void ConnettiInviaDatiTimb(String url, String data,String id) {

            try {
                String line=ConnettiWS(url,data);
                if (line!=null){
                    JSONObject json = new JSONObject(line);
                    JSONArray nameArray = json.names();
                    JSONArray valArray = json.toJSONArray(nameArray);
                    for (int i = 0; i < nameArray.length(); i++) {
                        switch (nameArray.getString(i).toLowerCase()){
                            case "esito":{
                                if (valArray.getString(i).equals("OK")){
                                    db.salvainvioDati(id);
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }

    }
    public String inviatimbrature(String url, String message,String id) {
        String retval="KO";
        // Construct data
        try {
                String stringJSONprestazioni=invioPrestazione(id);
                // The message arrives lowercased from doInBackground, which leaves the
                // all-lowercase placeholder intact.
                message=message.replace("@prestazioni@",stringJSONprestazioni);
                String data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("inviodati", "UTF-8");
                data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
                ConnettiInviaDatiTimb(url,data,id);
            retval="OK";
            } catch (Exception ex) {
            }

        return retval;
    }

    /**
     * Uploads each meal row from db.elencoPasti("") with service "inviopasti". Every row carries
     * the operator serial, taken from column 5 of the first db.query("1") row, or "" when that
     * query has no rows.
     */
    public void InviaDatiPasti(String url) throws UnsupportedEncodingException {
        String message="";
        String data = "",NFCOperatore="";
        Cursor rs=db.query("1");
        if (rs!=null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                NFCOperatore=rs.getString(5);
            }
            rs.close();
        }
        rs=db.elencoPasti("");
        rs.moveToFirst();
        String id;
        // Uses the same per-row cancel checks as InviaDatiTimb, so rows not yet posted wait for a
        // later run.
        while (!rs.isAfterLast() & running & !isCancelled()) {
            id=rs.getString(0);
            message="{\"idpai\":\""+rs.getString(1) +"\"," +
                    "\"data\":\""+rs.getString(2) +"\"," +
                    "\"SINO\":\""+rs.getString(3) +"\"," +
                    "\"NFCOperatore\":\""+NFCOperatore +"\"";
            message=message+ "}";
            // Construct data
            data = URLEncoder.encode("servizio", "UTF-8") + "=" + URLEncoder.encode("inviopasti", "UTF-8");
            data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");
            ConnettiInviaDatiPasti(url,data,id);
            rs.moveToNext();
        }
        rs.close();
    }

    /**
     * Marks the meal row through salvainvioDatiPasti only on an "OK" esito. Failures are
     * swallowed, leaving the row unmarked.
     */
    public void ConnettiInviaDatiPasti(String url, String data,String id) {
        try {
            String line=ConnettiWS(url,data);
            if (line!=null){
                // Create a new JSONObject from the JSON data.
                JSONObject json = new JSONObject(line);
                JSONArray nameArray = json.names();
                JSONArray valArray = json.toJSONArray(nameArray);
                for (int i = 0; i < nameArray.length(); i++) {
                    switch (nameArray.getString(i).toLowerCase()){
                        case "esito":{
                            if (valArray.getString(i).equals("OK")){
                                db.salvainvioDatiPasti(id);
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

}
