/*
 * Listens for Android network broadcasts and announces over EventBus when the phone has joined the
 * recorder's Wi-Fi. On a Wi-Fi state change it reads NetworkInfo from the intent, and the current
 * SSID and DHCP gateway from WifiManager. It posts a WifiStateEvent with STATE_CONNECTED only for
 * a connected Wi-Fi network whose SSID contains _DVR_ or -e- and whose gateway is not all zeros.
 * Connectivity-change broadcasts are read but produce no event.
 */
package dvr.oneed.com.ait_wifi_lib.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.greenrobot.eventbus.EventBus;

import dvr.oneed.com.ait_wifi_lib.event.WifiStateEvent;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

public class WifiBrodCastReceiver extends BroadcastReceiver {

    /**
     * Dotted form of a zero gateway, compared with WifiUtils.ipToString output. A network whose
     * DHCP gateway is still zero is not reported as connected.
     */
    public static final String ZERO_GATEWAY="0.0.0.0";
    @Override
    public void onReceive(final Context context, Intent intent) {

        //wifi状态变化的action
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // SSID and gateway come from WifiManager's current state, not from the intent, so they
            // reflect the link at the moment the broadcast is handled.
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            //wifi 已连接
            if (info != null && info.isConnected()) {
                // Both the connected flag and TYPE_WIFI must hold before the SSID is examined. The
                // SSID match uses indexOf, so it finds the marker anywhere in the name.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    Logger.debug(info.isConnected()+"@@@@@@"+connectionInfo.getSSID()+"----"+WifiUtils.ipToString(dhcpInfo.gateway));
                    //连接 dvr
                    if ((connectionInfo.getSSID().indexOf("_DVR_")!=-1||connectionInfo.getSSID().indexOf("-e-")!=-1)&&!WifiUtils.ipToString(dhcpInfo.gateway).equals(ZERO_GATEWAY)) {
                        // 发送eventbus 消息
                        EventBus.getDefault().post(new WifiStateEvent(WifiConnector.STATE_CONNECTED, wifiManager));
                    }
                    else if((connectionInfo.getSSID().indexOf("-e-")!=-1&&connectionInfo.getSSID().indexOf("-e-")!=-1)||WifiUtils.ipToString(dhcpInfo.gateway).equals(ZERO_GATEWAY))
                    {
                    }

                }

            }
            else {


            }
        }
        //网络连接状态变化的action
        else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

            // Stays false when the broadcast carries no NetworkInfo.
            boolean isWifiConnected = false;
            if (info != null) {
                isWifiConnected = info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            }
            //当前 使用的是wifi 网络
            if (isWifiConnected) {
            } else {

            }
        }
    }

}
