/*
 * Static helpers shared by the app: the web service address from configuration, date and time text
 * in a fixed GMT+1 zone, hours-and-minutes text, Italian month names and numbers, a simple alert,
 * SMS sending, and a start time read from shared preferences. The class extends Activity, but its
 * static helpers take a Context argument instead. isconnect is the only instance method; it tries
 * Wi-Fi before mobile data.
 */
package com.dornera.timbappnfc_b;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.telephony.SmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class utility extends Activity {
    /**
     * Returns the built-in default unless configuration row 1 exists with a non-empty column 3. In
     * that case column 10 is returned, even if it is empty. Each call opens a new DbManager.
     */
    public static String urlWS(Context ctx){
        String URLWS="http://service.example/ws/";
        DbManager db = new DbManager(ctx);
        Cursor rs = db.query("1");
        if (rs != null) {
            rs.moveToFirst();
            if (!rs.isAfterLast()) {
                if(!rs.getString(3).equals(""))
                    URLWS = rs.getString(10);
            }
            rs.close();
        }
        return URLWS;
    }

    public static String convertTimeInMillisToDateString(long timeInMillis) {
        Date d = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN);
        // The fixed offset applies no daylight saving, so times stay at UTC+1 all year; for
        // example 0 ms formats as 01/01/1970 01:00:00.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        return sdf.format(d);
    }

    public static String convertTimeInMillisToDateStringOnly(long timeInMillis) {
        Date d = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALIAN);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        return sdf.format(d);
    }

    public static String convertTimeInMillisToTimeStringOnly(long timeInMillis) {
        Date d = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.ITALIAN);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+1"));

        return sdf.format(d);
    }

    /**
     * Asks the mobile detector only when the Wi-Fi detector reports no connection; the result is
     * true if either detector reports one.
     */
    public boolean isconnect(Context mContext){
        boolean connesso = false;

        //controllo se c'e connessione
        // creating connection detector class instance
        WIFIInternetConnectionDetector cwf = new WIFIInternetConnectionDetector(mContext);
        // get Internet status
        connesso = cwf.checkWifiInternetConn();
        if(!connesso){
            MobileInternetConnectionDetector cd = new MobileInternetConnectionDetector(mContext);
            // get Internet status
            connesso = cd.checkMobileInternetConn();
        }
        return connesso;
    }

    /**
     * Turns a minute count into HH:MM text with at least two hour digits. For example, 125 gives
     * 02:05 and 600 gives 10:00. Hours do not wrap, so 1500 gives 25:00.
     */
    public static String formatoOre(int minuti) {

        int hh = minuti / 60;
        int mm = minuti % 60;

        String retval = "";
        if (hh < 10) {
            retval ="0";
        }
        retval = retval + hh + ":";
        if (mm < 10) {
            retval = retval + "0";
        }
        retval = retval +  mm;

        return retval;
    }

    public static void showAlertDialog(Context context, String title, String message,
                                       Boolean status) {
        // The OK button's listener does nothing, so pressing it only closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Setting OK Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Returns true once the default SmsManager accepts the message without throwing, and false on
     * any exception. No sent or delivery intents are passed, so true does not confirm delivery.
     */
    public static boolean InviaTimbAppSMS(String message, String number) {
        boolean returnValue = false;

        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(number, null, message, null, null);
            returnValue = true;

        } catch (Exception e) {}



        return returnValue;

    }


    /**
     * Name of the preferences file and key where the start time is stored as the text of a
     * millisecond count.
     */
    private static final String MY_PREFERENCES = "MyPref";
    private static final String PREF_STARTTIME = "starttime";


    /**
     * Returns 0 when no start time has been saved. A stored value that is not a whole number makes
     * parseLong throw NumberFormatException.
     */
    public static Long readPreferencesData(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(MY_PREFERENCES, MODE_PRIVATE);
        String txtstarttime = pref.getString(PREF_STARTTIME, "No Preferences!");
        if (txtstarttime.equals("No Preferences!")) {
            return 0L;
        } else {
            return Long.parseLong(txtstarttime);
        }

    }

    /**
     * Maps an Italian month name in any letter case to 1 through 12, for example "Marzo" to 3. Any
     * other text gives 0, and null throws from toLowerCase.
     */
    public static int numeroMese(String mese){
        switch (mese.toLowerCase()) {
            case "gennaio":
                return 1;
            case "febbraio":
                return 2;
            case "marzo":
                return 3;
            case "aprile":
                return 4;
            case "maggio":
                return 5;
            case "giugno":
                return 6;
            case "luglio":
                return 7;
            case "agosto":
                return 8;
            case "settembre":
                return 9;
            case "ottobre":
                return 10;
            case "novembre":
                return 11;
            case "dicembre":
                return 12;
            default:
                return 0;
        }

    }

    /**
     * Inverse of numeroMese for the texts 1 through 12 without leading zeros: "3" gives "Marzo",
     * but "03" gives an empty string.
     */
    public static String nomeMese(String mese){
        switch (mese.toLowerCase()) {
            case "1":
                return "Gennaio";
            case "2":
                return "Febbraio";
            case "3":
                return "Marzo";
            case "4":
                return "Aprile";
            case "5":
                return "Maggio";
            case "6":
                return "Giugno";
            case "7":
                return "Luglio";
            case "8":
                return "Agosto";
            case "9":
                return "Settembre";
            case "10":
                return "Ottobre";
            case "11":
                return "Novembre";
            case "12":
                return "Dicembre";
            default:
                return "";
        }

    }

}
