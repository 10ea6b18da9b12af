/*
 * Classifies the active connection as mobile data or not, and treats missing information or any
 * failure as mobile.
 */
package com.Sellerix.LRM;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Network
{
    /**
     * Returns true (mobile) if the inner check throws.
     */
    static boolean isCurrentNetworkMobileData_noThrow(Context context)
    {
        try {
            return isCurrentNetworkMobileData(context);
        } catch (Exception e) {
            Log.w("LRM Error", "Network.isCurrentNetworkMobileData_noThrow: " + e);
        }
        return true;
    }

    static boolean isCurrentNetworkMobileData(Context context)
    {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service or no active network also counts as mobile.
            if (cm == null)
                return true;

            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni == null)
                return true;

            // Anything except Wi-Fi, Ethernet or VPN counts as mobile data. A Bluetooth link, for
            // example, returns true.
            return ni.getType() != ConnectivityManager.TYPE_WIFI
                && ni.getType() != ConnectivityManager.TYPE_ETHERNET
                && ni.getType() != ConnectivityManager.TYPE_VPN;
        } catch (Exception e) {
            Log.w("LRM Error", "Network.isCurrentNetworkMobileData: " + e);
        }
        return true;
    }
}
