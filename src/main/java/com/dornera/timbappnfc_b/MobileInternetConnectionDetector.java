/*
 * Reports whether the mobile network is currently connected, reaching ConnectivityManager through
 * the context given to the constructor.
 */
package com.dornera.timbappnfc_b;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MobileInternetConnectionDetector {

    private Context _context;

    public MobileInternetConnectionDetector(Context context){
        this._context = context;
    }

    /**
     * Returns false when the service, the TYPE_MOBILE info or its connection is absent.
     */
    public boolean checkMobileInternetConn(){
        ConnectivityManager connectivity = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {

            NetworkInfo info = connectivity
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (info != null) {
                if (info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

}
