package org.calvanix.botsyncplus.models;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFi {

    private Context context;

    public WiFi(Context context) {
        this.context = context;
    }

    public boolean isWifiOnAndConnected() {

        WifiManager wifiMgr = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // Wi-Fi can be enabled without being associated with an access point. In that case the
            // network id is -1.
            if( wifiInfo.getNetworkId() == -1 ){
                return false; // Not connected to an access point
            }
            return true; // Connected to an access point
        }
        else {
            return false; // Wi-Fi adapter is OFF
        }
    }
}
