package com.dornera.timbappnfc_b;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.net.ntp.NTPUDPClient;

/**
 * Queries an SNTP server named by urls[0]. The outcome goes to the listener from the background
 * thread, not through onPostExecute; the returned string is always "0".
 */
public class getSNTPCurrentNetworkTime extends AsyncTask<String, String, String> {
    private Context mContext;
    ProgressDialog dialog;
    private Exception exception;
    public getSNTPCurrentNetworkTime(Context context) {
        this.mContext = context;
    }

    OnAsyncResult onAsyncResult;

    /**
     * A null listener is ignored and the previous one is kept. A listener must be set before
     * execute, because doInBackground calls it unchecked.
     */
    public void setOnResultListener(OnAsyncResult result) {
        if (result != null) {
            onAsyncResult = result;
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        NTPUDPClient timeClient = new NTPUDPClient();
        timeClient.setDefaultTimeout(3000);
        String is_date = "0";

         Log.d("getSNTP", "01");

        InetAddress inetAddress;
        //se l'url non viene convertita in InetAddress esco con risposta KO
        try {
            // InetAddr returns null rather than throwing on failure, so both branches report
            // failure.
            inetAddress = InetAddr(urls[0]);
            Log.d("getSNTP", "02");
            if (inetAddress == null)
            {
                onAsyncResult.onResultFail(false);
                return is_date;
            }
        }catch (Exception e) {
            onAsyncResult.onResultFail(false);
            return is_date;
        }

        //Richiesta daticon ora e misurate
        // the socket closes on every path, a failed exchange too
        try (DatagramSocket socket = new DatagramSocket()) {
            Log.d("getSNTP", "1");

            // A receive that waits past 3 s throws SocketTimeoutException, an IOException, and is
            // reported as failure.
            socket.setSoTimeout(3000);


            Log.d("Controllo", "1.2");

            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, inetAddress, NTP_PORT);

            // Mode goes in the low 3 bits and version in bits 3-5: 3 | (3 << 3) = 27.
            buffer[0] = NTP_MODE_CLIENT | (NTP_VERSION << 3);

            Log.d("Controllo", "2");

            // get current time and write it to the request packet
            long requestTime = System.currentTimeMillis();
            // elapsedRealtime is monotonic, so the measured interval is unaffected by wall-clock
            // changes during the exchange.
            long requestTicks = SystemClock.elapsedRealtime();
            // The server copies this transmit stamp back into the originate field of its reply.
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);

            socket.send(request);

            Log.d("Controllo", "3");
            // read the response
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);

            Log.d("Controllo", "4");
            socket.receive(response);

            Log.d("Controllo", "5");
            long responseTicks = SystemClock.elapsedRealtime();
            // Local wall time at reception, derived from the monotonic interval rather than read
            // again.
            long responseTime = requestTime + (responseTicks - requestTicks);

            socket.close();

            // extract the results
            long originateTime = readTimeStamp(buffer, ORIGINATE_TIME_OFFSET);
            long receiveTime = readTimeStamp(buffer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(buffer, TRANSMIT_TIME_OFFSET);
            // Server hold time is excluded, e.g. 200 ms elapsed with the server holding it 20 ms
            // gives 180.
            long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
            // receiveTime = originateTime + transit + skew
            // responseTime = transmitTime + transit - skew
            // clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2
            // = ((originateTime + transit + skew - originateTime) + (transmitTime - (transmitTime + transit - skew))/2
            // = ((transit + skew) + (transmitTime - transmitTime - transit + skew))/2
            // = (transit + skew - transit + skew)/2
            // = (2 * skew)/2 = skew

            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;


            /////////GET DATE from millis/////////////////////////
            Calendar cal=Calendar.getInstance();

            SimpleDateFormat loc_date = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            // Logs use a fixed GMT+1 offset with no daylight-saving adjustment.
            TimeZone tz_local = TimeZone.getTimeZone("GMT+1");
            loc_date.setTimeZone(tz_local);


            // Ticks, round-trip time and offset are durations, not epoch times, so their formatted
            // dates only read as offsets from 1970.
            cal.setTimeInMillis(responseTicks);
            Log.d("Controllo responseTicks", "" + responseTicks +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(requestTicks);
            Log.d("Controllo requestTicks", "" + requestTicks +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(requestTime);
            Log.d("Controllo requestTime", "" + requestTime +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(responseTime);
            Log.d("Controllo responseTime", "" + responseTime +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(originateTime);
            Log.d("Controllo originateTime", "" + originateTime +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(receiveTime);
            Log.d("Controllo receiveTime", "" + receiveTime +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(transmitTime);
            Log.d("Controllo transmitTime", "" + transmitTime +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(roundTripTime);
            Log.d("Controllo roundTripTime", "" + roundTripTime +" " +(loc_date.format(cal.getTime())));
            cal.setTimeInMillis(clockOffset);
            Log.d("Controllo clockOffset", "" + clockOffset +" " +(loc_date.format(cal.getTime())));

            // Corrected time valid at the moment responseTicks was taken.
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks ;
            mRoundTripTime = roundTripTime;

            // The listener receives the server receive stamp in ms since 1970 as text, not the
            // corrected mNtpTime.
            onAsyncResult.onResultSuccess(true ,receiveTime+"" );

        } catch (UnknownHostException e) {
            onAsyncResult.onResultFail(false);
        }catch (IOException ee)
        {
            onAsyncResult.onResultFail(false);
        }
        return is_date;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground. onPostExecute dismisses this dialog.
        dialog = new ProgressDialog(this.mContext);
        this.dialog.setTitle("Attendere");
        this.dialog.setMessage("Sincronizzazione orario");
        dialog.show();
    }

    @Override
    protected void onPostExecute(String result)
    {

        super.onPostExecute(result);
        if (dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    //Converte l'url da stringa a InetAddress; se fallisce restituisce null.
    protected InetAddress InetAddr(String url) throws Exception{
        //get the address of the host
        InetAddress serverAddress = null;
        try{
            // resolve the host name
            serverAddress = InetAddress.getByName(url);
        } catch (Exception e){
            serverAddress = null;
        }
        return serverAddress;
    }
    // responses
    private static final int ORIGINATE_TIME_OFFSET = 24;
    /**
     * Originate, receive and transmit stamps are 8 bytes each inside the 48-byte NTP header.
     */
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    private static final int NTP_PACKET_SIZE = 48;

    private static final int NTP_PORT = 123;
    private static final int NTP_MODE_CLIENT = 3;
    private static final int NTP_VERSION = 3;

    // Number of seconds between Jan 1, 1900 and Jan 1, 1970
    // 70 years plus 17 leap days
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    private static final int REFERENCE_TIME_OFFSET = 16;

    private long mNtpTime;
    private long mNtpTimeReference;
    private long mRoundTripTime;


    /**
     * Reads 4 bytes of the buffer and returns the long value
     * @param buffer
     * @param offset
     * @return
     */
    private long read32(byte[] buffer, int offset)
    {
        // Big-endian unsigned, each byte mapped to 0..255, e.g. 01 02 03 04 gives 16909060.
        byte b0 = buffer[offset];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        // convert signed bytes to unsigned values
        int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
        int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
        int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
        int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);

        return ((long)i0 << 24) + ((long)i1 << 16) + ((long)i2 << 8) + (long)i3;

    }

    /**
     * Reads the NTP time stamp at the given offset in the buffer and returns
     * it as a system time (milliseconds since January 1, 1970).
     */
    private long readTimeStamp(byte[] buffer, int offset)
    {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction is in units of 1/2^32 s, e.g. 0x80000000 adds 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);

    }

    /**
     * Writes system time (milliseconds since January 1, 1970)
     * as an NTP time stamp at the given offset in the buffer.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long time)
    {
        // For example, 1500 ms gives 1 s plus the 1900 offset and a fraction of 500 * 2^32 / 1000
        // = 0x80000000.
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;

        // write seconds in big endian format
        buffer[offset++] = (byte)(seconds >> 24);
        buffer[offset++] = (byte)(seconds >> 16);
        buffer[offset++] = (byte)(seconds >> 8);
        buffer[offset++] = (byte)(seconds >> 0);

        long fraction = milliseconds * 0x100000000L / 1000L;
        // write fraction in big endian format
        buffer[offset++] = (byte)(fraction >> 24);
        buffer[offset++] = (byte)(fraction >> 16);
        buffer[offset++] = (byte)(fraction >> 8);
        // low order bits should be random data
        buffer[offset++] = (byte)(Math.random() * 255.0);

    }


/*Esito della richiesta al time server */
    public interface OnAsyncResult {
        /**
         * Both methods are called from the background thread.
         */
        void onResultSuccess(boolean resultCode, String messaggio);
        void onResultFail(boolean resultCode);
    }
}
