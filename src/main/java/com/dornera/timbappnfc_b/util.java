/*
 * Gets the current time from an NTP server pool over UDP, waiting at most 3 seconds, and returns
 * it as epoch milliseconds, or 0 when the lookup or the request fails.
 */
package com.dornera.timbappnfc_b;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class util {
    public static final String TIME_SERVER = "0.pool.ntp.org";

    public static long getCurrentNetworkTime() {
        NTPUDPClient lNTPUDPClient = new NTPUDPClient();
        lNTPUDPClient.setDefaultTimeout(3000); // Set the time to wait for a response from the server to 3 seconds.
        try {
            lNTPUDPClient.open();
            InetAddress lInetAddress = InetAddress.getByName(TIME_SERVER);
            TimeInfo lTimeInfo = lNTPUDPClient.getTime(lInetAddress);
            // Uses the server's transmit timestamp with no correction for network delay.
            return lTimeInfo.getMessage().getTransmitTimeStamp().getTime();
        } catch (Exception e) {
            e.printStackTrace();
            // A result of 0 means no time was obtained, not the epoch.
            return 0;
        } finally {
            lNTPUDPClient.close();
        }
    }
}
