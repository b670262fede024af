/*
 * Checks for and installs an app update. On start it runs a TaskNetwork task with the command
 * "getapk" against the web-service URL from utility.urlWS. Its success callback writes the
 * returned message into the heading, and a failure clears it. The heading text is then used as the
 * APK file name. Pressing the button queues a DownloadManager download of base URL plus that name
 * and registers a receiver. When the download completes, the receiver opens the package installer
 * on the local file. The dManager and downloadId fields are set when the download is queued and
 * read later by that receiver.
 */
package com.dornera.timbappnfc_b;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class AggiornaAPK extends AppCompatActivity {

    TextView heading;
    ProgressDialog bar;
    private DownloadManager dManager;
    private BroadcastReceiver upgradeReceiver;
    /**
     * Set by enqueue and used by the receiver to query only this download; a second button press
     * overwrites it with the newer download's id.
     */
    private long downloadId;// fetch download id
    private static String TAG = "AggiornaAPK";
    public static String downloadDirectory = "Downloads";
    String strUrl;

    /**
     * Both callbacks switch to the UI thread before touching the heading. Clearing it on failure
     * leaves the heading empty, so the update button does nothing.
     */
    TaskNetwork.OnAsyncResult asynResult = new TaskNetwork.OnAsyncResult() {
        @Override
        public void onResultSuccess(boolean resultCode,String messaggio) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView  txtTmp=(TextView)findViewById(R.id.heading);
                    txtTmp.setText(messaggio);
                }
            });
        }
        @Override
        public void onResultFail(boolean resultCode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView  txtTmp=(TextView)findViewById(R.id.heading);
                    txtTmp.setText("");
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aggiorna_apk);
        heading= (TextView) findViewById(R.id.heading);
        Button update_btn = (Button)findViewById(R.id.btn);


        // The same base URL is used both for the version request and as the prefix of the APK
        // download URL.
        strUrl=utility.urlWS(this);
        controllaVersione(strUrl);

        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // download only when a file name has been received
                if(heading.getText().length() > 0) {
                    // The heading text at click time becomes the file name, so the message shown
                    // on success must be exactly the APK name.
                    downloadAndInstall(strUrl, "" +((TextView)findViewById(R.id.heading)).getText());
                }
            }
        });
    }

    /**
     * Downloads the apk and prompts its installation once the download completes
     * @param downloadURL base url of the apk to be downloaded
     * @param apkFileName name of the apk file, appended to the url
     */

    private void downloadAndInstall(final String downloadURL, final String apkFileName)
    {
        //getting download path from the Environment
        String destination = Environment.DIRECTORY_DOWNLOADS;

        dManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);//get download service and initialize it to dManager
        // Plain concatenation with no separator added: a base ending in "/ws/" and name "app.apk"
        // give ".../ws/app.apk", so the base must already end with the path separator.
        Uri uri = Uri.parse(downloadURL +apkFileName); //Parsing the url
        Log.d("upg",downloadURL +apkFileName);
        DownloadManager.Request request = new DownloadManager.Request(uri); //create a download request
        // Saves into the app's own external files area, under the Downloads subdirectory, keeping
        // the server's file name.
        request.setDestinationInExternalFilesDir(AggiornaAPK.this, destination, apkFileName); //setting the destination for download
        request.setDescription("TimbApp_B"); //description for the downloading app data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)//if SDK greater thn 11 make the download notification visible
        {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();
        }
        // Marks the download as an Android package, the same MIME type the install intent uses
        // below.
        request.setMimeType("application/vnd.android.package-archive");
        request.setVisibleInDownloadsUi(true);
        downloadId = dManager.enqueue(request);//enqueue the download request to dManager

        upgradeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();//check the intent it recieves
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                {
                    DownloadManager.Query query = new DownloadManager.Query();
                    // Filtering by the stored id keeps completions of any other download from
                    // being handled; an empty cursor skips the install.
                    query.setFilterById(downloadId);
                    Cursor c = dManager.query(query);
                    if (c.moveToFirst())
                    {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex))
                        {
                            int fileNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                            String downloadPathSuccessfull = c.getString(fileNameIndex);
                            // get path
                            String filePath = downloadPathSuccessfull.substring(0,downloadPathSuccessfull.lastIndexOf("/")+1);
                            String fileName = downloadPathSuccessfull.substring(downloadPathSuccessfull.lastIndexOf("/") + 1);
                            Log.d(TAG,downloadPathSuccessfull);
                            // The receiver is unregistered here, on the successful-download path.
                            unregisterReceiver(upgradeReceiver);
                            Intent promptInstall = new Intent(Intent.ACTION_VIEW);

                            promptInstall.setDataAndType(Uri.fromFile(new File(downloadPathSuccessfull)), "application/vnd.android.package-archive");
                            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(promptInstall);
                        }
                    }
                    c.close();
                }
                else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
                {

                }
                else if (DownloadManager.ACTION_VIEW_DOWNLOADS.equals(action))
                {

                }
            }
        };
        //register receiver for when .apk download is compete
        registerReceiver(upgradeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    /**
     * Back opens startTime and finishes this activity, so it is not left on the back stack.
     */
    public void onBackPressed()
    {
        Intent myIntent = new Intent(this,startTime.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * Results arrive asynchronously through asynResult; the third argument to the task is passed
     * as an empty string.
     */
    protected   void controllaVersione(String URLWS)
    {
        Log.d("Upg:", URLWS);
        TaskNetwork controlloAuthTask = new TaskNetwork(this);
        controlloAuthTask.setOnResultListener(asynResult);
        controlloAuthTask.execute("getapk",URLWS,"");
    }
}
