/*
 * Joins the device to a Wi-Fi network named by SSID and password, reports the outcome through a
 * ConnectCallback, and keeps the credentials and gateway in shared preferences. connect and
 * connectNetwork turn Wi-Fi on and store the credentials. If the device is already on that network
 * they report it at once; otherwise they add or re-enable a WifiConfiguration. Completion arrives
 * as an EventBus WifiStateEvent in onEventBackgroundThread, which cancels the pending timeoutTask
 * on the supplied Handler, notifies the callback and saves the connection info. Events arrive only
 * while registered, and unregister, cancel, release or closing the dialog end an attempt.
 */
package dvr.oneed.com.ait_wifi_lib.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import dvr.oneed.com.ait_wifi_lib.R;
import dvr.oneed.com.ait_wifi_lib.dialog.LoadingDialog;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.event.WifiStateEvent;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

import static dvr.oneed.com.ait_wifi_lib.util.WifiUtils.findConfiguredNetwork;
import static dvr.oneed.com.ait_wifi_lib.util.WifiUtils.ipToString;
import static dvr.oneed.com.ait_wifi_lib.util.WifiUtils.isConnectedTo;
import static dvr.oneed.com.ait_wifi_lib.util.WifiUtils.retryEnableNetwork;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 该类用来根据SSID判断是否需要连接到设备的wifi
 * 该类会根据SSID来判定当前网络是否属于DVR,再根据密码连接.
 */
public class WifiConnector {

    /**
     * Static, so every WifiConnector instance reads and overwrites the same value; after a
     * confirmed join it holds the name without quotes.
     */
    private static String ssid;
    private String password;
    private String gatewayIp;
    public int retryCount;

    public void showDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static final int STATE_IDLE = 0;
    /**
     * These values are compared with WifiStateEvent.getState(); only CONNECTED and CONNECTING
     * change anything in onEventBackgroundThread.
     */
    public static final int STATE_CONNECTING = STATE_IDLE + 1;
    public static final int STATE_CONNECTED = STATE_IDLE + 2;
    /**
     * Deadline used when connect has to start a join; the already-connected path uses 2 s instead,
     * and the first CONNECTING event replaces it with 15 s.
     */
    public static final int CONNECT_TIMEOUT = 20 * 1000;
    WifiManager wifiManager;
    public Handler handler;
    Context context;
    private CameraRequest cameraRequest;
    public LoadingDialog dialog;

    /**
     * Runs on the supplied Handler when a deadline passes. It always stops event delivery, but
     * reports failure (code 0) only if the dialog exists and is no longer showing. While the
     * dialog is visible it stays silent.
     */
    Runnable timeoutTask = new Runnable() {
        public void run() {
            unregister();
            if (dialog != null && !dialog.isShowing()) {
                if (null != callback) {
                    callback.onFailure(0, "pwd is null,input the pwd");
                }
            }
        }
    };

    /**
     * Also clears lastEventTime, so the first CONNECTED event of the next attempt is not taken for
     * a repeat.
     */
    public void unregister() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        lastEventTime = 0L;
    }

    /**
     * The isRegistered check makes repeated calls harmless, since EventBus would otherwise reject
     * a second registration of the same subscriber.
     */
    public void register() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        lastEventTime = 0L;
    }

    /**
     * Stops the running attempt: no timeout report and no more events.
     */
    public void cancel() {
        handler.removeCallbacks(timeoutTask);
        unregister();
    }

    /**
     * Ends the connector's work, the attempt and its dialog.
     */
    public void release() {
        cancel();
        dismissDialog();
    }

    public interface ConnectCallback {

        void onFailure(int code, String errorMsg);

        /**
         * @param gateway  wifi的网关
         * @param ip       wifi的ip
         * @param ssid     wifi名
         * @param password wifi密码
         */
        void onConnected(String gateway, String ip, String ssid, String password);
    }

    public ConnectCallback callback;

    /**
     * Registers at once, so connection events are handled from construction on. The saved SSID,
     * password and gateway are loaded, with built-in defaults when nothing was stored yet.
     */
    public WifiConnector(Context context, Handler handler) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        this.handler = handler;
        ssid = SharedPrefs.getString(context, "wifi_ssid", "");
        password = SharedPrefs.getString(this.context, "wifi_pwd", "1234567890");
        gatewayIp = SharedPrefs.getString(context, "wifi_gateway", "203.0.113.1");
        register();
        cameraRequest = new CameraRequest(this.context);
        // Closing the dialog unregisters and drops the callback, which abandons the attempt:
        // neither a later connected event nor the timeout can report to the old callback.
        dialog = new LoadingDialog(this.context, this.context.getResources().getString(R.string.add_device_dvr), new LoadingDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                unregister();
                callback = null;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    public void connect(Context con, String newSsid, String newPassword) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // The given context replaces the stored one, so later preference writes in
        // saveConnectionInfo use it.
        this.context = con;
        setCredentials(newSsid, newPassword);
        register();
        SharedPrefs.putString(this.context, "wifi_ssid", ssid);
        SharedPrefs.putString(this.context, "wifi_pwd", password);
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
        // When the device is already on newSsid, the callback gets the current DHCP gateway and IP
        // right away, and the timeout is shortened to 2 s, after which it unregisters.
        if (isConnectedTo(wifiManager, con, newSsid)) {
            DhcpInfo di = wifiManager.getDhcpInfo();
            WifiInfo wi = wifiManager.getConnectionInfo();
            // WifiInfo.getSSID returns the name wrapped in double quotes, so they are stripped
            // before the name is reported or stored.
            ssid = wi.getSSID().replace("\"", "");
            if (null != callback) {
                callback.onConnected(ipToString(di.gateway), ipToString(di.ipAddress), ssid, password);
            }
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 2 * 1000);
        } else {
            handler.removeCallbacks(timeoutTask);
            // The deadline is armed before the configuration is touched, so a failure anywhere
            // below still ends with the timeout.
            handler.postDelayed(timeoutTask, CONNECT_TIMEOUT);
            ssid = newSsid;
            password = newPassword;
            WifiConfiguration wifi = new WifiConfiguration();
            // WifiConfiguration expects text SSIDs and WPA keys in double quotes; an SSID of CAM
            // becomes "CAM" with the quotes included.
            wifi.SSID = String.format("\"%s\"", ssid);
            wifi.preSharedKey = String.format("\"%s\"", password);
            WifiConfiguration savedConfig = findConfiguredNetwork(ssid, wifiManager);
            if (null != savedConfig) {
                int networkId = findConfiguredNetwork(ssid, wifiManager).networkId;
                if (networkId >= 0) {
                    // From API 23 the saved entry is removed and replaced by a new one that
                    // carries the new password and the highest priority. Below 23 the saved entry
                    // is re-enabled with its stored settings.
                    if (Build.VERSION.SDK_INT >= 23) {
                        wifiManager.removeNetwork(networkId);
                        wifiManager.saveConfiguration();
                        wifi.status = WifiConfiguration.Status.ENABLED;
                        wifi.hiddenSSID = false;
                        assignPriority(wifi);
                        int res = wifiManager.addNetwork(wifi);
                        // addNetwork returns -1 when the system rejects the configuration; only a
                        // real network id is enabled.
                        if(res != -1) {
                            retryEnableNetwork(wifiManager,res);
                        }
                    } else if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 19) {
                        wifiManager.disconnect();
                        // Passing true disables the other saved networks, so the system joins this
                        // one rather than returning to a previous network.
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                    } else {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                    }
                }
            } else {
                wifi.status = WifiConfiguration.Status.ENABLED;
                wifi.hiddenSSID = false;
                // With no saved entry, the new network gets a priority above all others from API
                // 19 on; older versions add it with the default priority.
                if(Build.VERSION.SDK_INT >= 19) {
                    assignPriority(wifi);
                }
                int res = wifiManager.addNetwork(wifi);
                if(res != -1) {
                    retryEnableNetwork(wifiManager,res);
                }
            }

        }

    }


    /**
     * Gives the network a priority one above the current maximum, so the system prefers it. If
     * that would exceed 9000, all saved networks are renumbered first. For example, saved
     * priorities 3, 7 and 9001 lead to 9002, which exceeds 9000, so they become 0, 1 and 2, and
     * this network gets 3.
     */
    public WifiConfiguration assignPriority(final WifiConfiguration config) {

        int priority = getMaxPriority() + 1;
        if (priority > 9000) {
            priority = reassignPriorities();
        }
        config.priority = priority;
        wifiManager.updateNetwork(config);
        return config;
    }

    private int getMaxPriority() {
        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        // A null list yields 40, so the new network gets priority 41.
        if (configurations == null) {
            return 40;
        }
        // Starting at 0 means an empty list gives 0 and the new priority is 1, and negative
        // priorities never count as the maximum.
        int pri = 0;
        for (final WifiConfiguration config : configurations) {
            if (config.priority > pri) {
                pri = config.priority;
            }
        }
        return pri;

    }

    /**
     * Sorts the saved networks by ascending priority and sets each priority to its list index,
     * which keeps their relative order. It then saves and returns the count, which is one above
     * every new value.
     */
    private int reassignPriorities() {
        final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        sortByPriority(configurations);

        int size = configurations.size();
        for (int i = 0; i < size; i++) {
            final WifiConfiguration config = configurations.get(i);
            config.priority = i;
            wifiManager.updateNetwork(config);
        }
        wifiManager.saveConfiguration();
        return size;
    }

    private void sortByPriority(final List<WifiConfiguration> configurations) {
        Collections.sort(configurations, new PriorityComparator());
    }

    /**
     * Orders by ascending priority. Collections.sort is stable, so networks with equal priority
     * keep their list order.
     */
    class PriorityComparator implements Comparator {

        @Override
        public int compare(final Object o1, final Object o2) {
            return comparePriority((WifiConfiguration) o1, (WifiConfiguration) o2);
        }

        public int comparePriority(final WifiConfiguration config1, final WifiConfiguration config2) {
            return config1.priority - config2.priority;
        }
    }


    /**
     * Works like connect, but it shows no dialog and keeps the stored context. It never arms the
     * timeout, and it sets no priority on the configuration it adds.
     */
    public void connectNetwork(Context con, String newSsid, String newPassword) {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        // The new credentials are taken and stored first, as in connect.
        setCredentials(newSsid, newPassword);
        SharedPrefs.putString(this.context, "wifi_ssid", ssid);
        SharedPrefs.putString(this.context, "wifi_pwd", password);

        if (isConnectedTo(wifiManager, con, newSsid)) {
            DhcpInfo di = wifiManager.getDhcpInfo();
            WifiInfo wi = wifiManager.getConnectionInfo();
            ssid = wi.getSSID().replace("\"", "");
            if (null != callback) {
                callback.onConnected(ipToString(di.gateway), ipToString(di.ipAddress), ssid, password);
            }
            // Already joined, so no deadline is left to report a failure, and the attempt ends.
            handler.removeCallbacks(timeoutTask);
            unregister();
        } else {
            // Registering only when a join is started lets the resulting CONNECTED event reach
            // onEventBackgroundThread.
            register();
            ssid = newSsid;
            password = newPassword;
            SharedPrefs.putString(this.context, "wifi_ssid", ssid);
            SharedPrefs.putString(this.context, "wifi_pwd", password);
            WifiConfiguration wifi = new WifiConfiguration();
            wifi.SSID = String.format("\"%s\"", ssid);
            wifi.preSharedKey = String.format("\"%s\"", password);
            WifiConfiguration savedConfig = findConfiguredNetwork(ssid, wifiManager);
            if (null != savedConfig) {
                int networkId = findConfiguredNetwork(ssid, wifiManager).networkId;
                if (Build.VERSION.SDK_INT >= 23) {
                    wifiManager.removeNetwork(networkId);
                    wifiManager.saveConfiguration();
                    wifi.status = WifiConfiguration.Status.ENABLED;
                    wifi.hiddenSSID = false;
                    int res = wifiManager.addNetwork(wifi);
                    retryEnableNetwork(wifiManager,res);
                } else if (Build.VERSION.SDK_INT < 23 && Build.VERSION.SDK_INT >= 19) {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(networkId, true);
                    wifiManager.reconnect();
                } else {
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(networkId, true);
                    wifiManager.reconnect();
                }
            } else {
                wifi.status = WifiConfiguration.Status.ENABLED;
                wifi.hiddenSSID = false;
                int res = wifiManager.addNetwork(wifi);
                retryEnableNetwork(wifiManager,res);
            }

        }

    }


    /**
     * Writes the static ssid, so the change is seen by every instance.
     */
    public void setCredentials(String newSsid, String newPassword) {
        ssid = newSsid;
        password = newPassword;
    }

    public void setCallback(ConnectCallback callback) {
        this.callback = callback;
    }

    /**
     * Uptime of the last CONNECTED event that was handled; 0 means none is pending.
     */
    long lastEventTime = 0;
    /**
     * Set to false by the first CONNECTING event and never set back in this class, so only one
     * CONNECTING event per instance re-arms the timeout.
     */
    boolean firstAttempt = true;

    //1200毫秒内连续收到的连接成功事件只处理第一个
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(WifiStateEvent event) {

        // The first CONNECTED event records its uptime and is handled. A second one 500 ms later
        // falls under 1200 ms, so it is dropped and clears the mark. A third one after that finds
        // 0 and is handled again.
        if (event.getState() == STATE_CONNECTED) {
            if (lastEventTime == 0) {
                lastEventTime = SystemClock.uptimeMillis();
            } else {
                if (SystemClock.uptimeMillis() - lastEventTime < 1200) {
                    lastEventTime = 0;
                    return;
                }
            }
            // The WifiManager carried by the event replaces the one obtained in the constructor
            // for this and all later calls.
            wifiManager = event.getWifiManager();
            handler.removeCallbacks(timeoutTask);
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            DhcpInfo di = wifiManager.getDhcpInfo();
            String gateway = ipToString(di.gateway);
            Logger.info(wifiinfo.getSSID() + "###" + ipToString(wifiinfo.getIpAddress()) + "###" + gateway);
            // The camera request side is told about the connection before the callback runs.
            cameraRequest.onWifiConnected();
            // Read once: closing the dialog on the main thread may drop the callback meanwhile.
            ConnectCallback connected = callback;
            if (null != connected) {
                // Reports the ssid and password stored by the last connect call, not the SSID from
                // the event; saveConnectionInfo then replaces ssid with the live name.
                connected.onConnected(ipToString(di.gateway), ipToString(di.ipAddress), ssid, password);
            }
            saveConnectionInfo();
        } else {
            if (event.getState() == STATE_CONNECTING) {
                if (firstAttempt) {
                    firstAttempt = false;
                    handler.removeCallbacks(timeoutTask);
                    // The first CONNECTING event replaces the pending deadline with 15 s counted
                    // from now.
                    handler.postDelayed(timeoutTask, 15 * 1000);
                }
            }
        }

        Logger.debug("onEventAsync收到了消息" + "--wifiConnect---：" + event.getState());
    }

    /**
     * Wifi连接成功，保存wifi相关信息
     */
    public void saveConnectionInfo() {
        // Unregistering ends the attempt, so later WifiStateEvents are ignored until register is
        // called again. The saved gateway becomes the default for the next constructed instance.
        DhcpInfo di = wifiManager.getDhcpInfo();
        unregister();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ssid = wifiInfo.getSSID().replace("\"", "");
        SharedPrefs.putString(context,"wifi_gateway", ipToString(di.gateway));
        SharedPrefs.putString(context, "wifi_ssid", ssid);
        SharedPrefs.putString(context, "wifi_pwd", password);
    }

}
