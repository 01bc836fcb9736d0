package dvr.oneed.com.ait_wifi_lib.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import dvr.oneed.com.ait_wifi_lib.bean.Device;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;

/**
 * Wi-Fi helpers for finding and joining the recorder's network.
 */
public class WifiUtils {

    /** A recorder's network: its SSID holds "_DVR_" or "-e-". */
    private static boolean isDvrSsid(String ssid) {
        return ssid != null && (ssid.contains(AppConfig.DVR_TAG) || ssid.contains(AppConfig.SEPARATOR_TAG));
    }

    /** The address int of DhcpInfo and WifiInfo (lowest byte first) as a dotted quad. */
    public static String ipToString(int ip) {
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    /** True when the phone is on the network named ssid (getSSID() comes quoted). */
    public static boolean isConnectedTo(WifiManager wifiManager, Context context, String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // An empty ssid never matches, so an unset preference reads as not connected.
        return ssid != null && !ssid.isEmpty() && info != null && info.getSSID() != null
                && info.getSSID().replace("\"", "").equals(ssid);
    }

    /** True when the phone is on the recorder's Wi-Fi saved under "wifi_ssid". */
    public static boolean isConnectedToSavedWifi(WifiManager wifiManager, Context context) {
        return isConnectedTo(wifiManager, context, SharedPrefs.getString(context, AppConfig.WIFI_SSID_KEY, ""));
    }

    /** The saved configuration of ssid, or null. */
    public static WifiConfiguration findConfiguredNetwork(String ssid, WifiManager wifiManager) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // Saved configurations keep the SSID in quotes, unlike scan results.
                if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    /** Enables the network, trying three times; a negative id is no network. */
    public static boolean retryEnableNetwork(WifiManager wifiManager, int netId) {
        // A negative id skips the loop and gives false. The tries run back to back, with no pause
        // between them.
        for (int i = 0; netId >= 0 && i < 3; i++) {
            if (wifiManager.enableNetwork(netId, true)) {
                // Enabling alone does not join; reconnect does.
                wifiManager.reconnect();
                return true;
            }
        }
        return false;
    }

    /** True when a fresh scan shows ssid. */
    public static boolean isSsidVisible(String ssid, WifiManager wifiManager) {
        // startScan only starts a scan; getScanResults returns the last finished one, which may be
        // older.
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (result.SSID != null && result.SSID.equals(ssid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The recorder networks in a fresh scan, one entry per SSID. */
    public static ArrayList<Device> scanDvrDevices(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.startScan();
        ArrayList<Device> devices = new ArrayList<>();
        // One network can show up several times (several access points or bands); this keeps one
        // entry per name.
        ArrayList<String> seen = new ArrayList<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // isDvrSsid also turns away a null SSID.
                if (isDvrSsid(result.SSID) && !seen.contains(result.SSID)) {
                    seen.add(result.SSID);
                    devices.add(new Device(result.SSID));
                }
            }
        }
        return devices;
    }

    /** Shows resId on the button and, when animate is set, turns it until resetAnimatedImage. */
    public static void playImageAnimation(ImageView imageView, int resId, boolean animate) {
        imageView.setImageResource(resId);
        if (!animate) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        } else {
            // Pivots on the view's centre; one linear turn per second keeps the speed even.
            RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotation.setDuration(1000);
            rotation.setRepeatCount(Animation.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
            imageView.startAnimation(rotation);
        }
    }

    /** Stops the animation and shows the still image resId. */
    public static void resetAnimatedImage(ImageView imageView, int resId) {
        imageView.clearAnimation();
        if (imageView.getDrawable() instanceof Animatable) {
            ((Animatable) imageView.getDrawable()).stop();
        }
        imageView.setImageResource(resId);
    }

    /** Back to the phone's own networks: every saved network but the recorders' is enabled again. */
    public static void restoreWifi(WifiManager wifiManager) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // The quotes around a configured SSID do not matter, since the check uses
                // contains.
                if (!isDvrSsid(configuration.SSID)) {
                    // false enables the network without disabling the others; reconnect then lets
                    // the system choose.
                    wifiManager.enableNetwork(configuration.networkId, false);
                }
            }
        }
        wifiManager.reconnect();
    }

    /** Turns Bluetooth back on (it was switched off for the recorder's link). */
    public static void restoreBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            // enable() works asynchronously and needs the BLUETOOTH_ADMIN permission.
            adapter.enable();
        }
    }
}
