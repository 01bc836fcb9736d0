package dvr.oneed.com.ait_wifi_lib.event;

import android.net.wifi.WifiManager;

/**
 * Posted when the phone's Wi-Fi link to a recorder changes: state 2 connected, 1 connecting.
 */
public class WifiStateEvent {
    private final int state;
    /**
     * Carried so that subscribers can query the link without a Context.
     */
    private final WifiManager wifiManager;

    public WifiStateEvent(int state, WifiManager wifiManager) {
        this.state = state;
        this.wifiManager = wifiManager;
    }

    public int getState() {
        return state;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }
}
