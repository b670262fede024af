package com.dornera.timbappnfc_b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * WIFIInternetConnectionDetector class is used to check if a Wifi connection is available
 */
public class WIFIInternetConnectionDetector {

    private Context _context;

    public WIFIInternetConnectionDetector(Context context){
        this._context = context;
    }

    /**
     * Checking whether the Wifi network is connected
     */

    public boolean checkWifiInternetConn(){


        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Only the Wi-Fi network is checked. Any other connection, mobile data included,
            // returns false.
            NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if((networkInfo!=null) && (networkInfo.isConnected())){
                return true;
            }
        }
        return false;

    }


}
