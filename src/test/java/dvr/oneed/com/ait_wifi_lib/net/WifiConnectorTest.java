/*
 * Exercises WifiConnector and WifiUtils on Robolectric's shadow WifiManager. Scan results are
 * filtered to recorder SSIDs without duplicates, connect adds and enables a network, and a
 * CONNECTED broadcast or WifiStateEvent leads to onConnected with gateway, IP, SSID and password,
 * which are also saved to preferences and to CameraRequest. The connector posts to a main-looper
 * Handler, so tests advance that looper to reach its timeout. The test also subscribes to EventBus
 * to count events, and tearDown releases the connector and unregisters the test so no subscriber
 * leaks into the next one.
 */
package dvr.oneed.com.ait_wifi_lib.net;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.event.WifiStateEvent;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

/** Joining the recorder's Wi-Fi: scan, connect, the system's broadcast, the connected callback. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    private static final String SSID = "Car_DVR_0001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    private WifiConnector connector;
    /**
     * volatile because the EventBus subscriber and the connector's callbacks may write these from
     * a thread other than the test's.
     */
    private volatile String result;
    /**
     * Counts WifiStateEvents seen by this test's own subscriber.
     */
    private volatile int events;
    /**
     * Counts onConnected calls, to tell handled events from ignored ones.
     */
    private volatile int connects;

    @Before
    public void setUp() {
        // A main-looper Handler puts the connector's delayed work, such as the timeout, on the
        // looper that ShadowLooper advances.
        connector = new WifiConnector(app, new Handler(Looper.getMainLooper()));
        connector.setCallback(new WifiConnector.ConnectCallback() {
            @Override
            public void onFailure(int code, String errorMsg) {
                result = "failure " + code;
            }

            @Override
            public void onConnected(String gateway, String ip, String ssid, String password) {
                result = gateway + " " + ip + " " + ssid + " " + password;
                connects++;
            }
        });
    }

    @After
    public void tearDown() {
        connector.release();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** The system has joined SSID: recorder gateway 127.0.0.7, phone 127.0.0.8. */
    private void joined() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.8"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 127 | 7 << 24;
        dhcp.ipAddress = 127 | 8 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * BACKGROUND delivery may run off the posting thread, hence the volatile counter and the
     * polling.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onWifiState(WifiStateEvent event) {
        events++;
    }

    @Test
    public void joiningTheRecorderWifiEndsInOnConnectedWithTheSavedGateway() throws Exception {
        ScanResult recorder = new ScanResult();
        recorder.SSID = SSID;
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        // Home is not a recorder SSID and the recorder appears twice, yet the scan must return it
        // once.
        shadowOf(wifi).setScanResults(Arrays.asList(home, recorder, recorder));
        assertEquals(SSID, WifiUtils.scanDvrDevices(app).get(0).getSsid());
        assertEquals(1, WifiUtils.scanDvrDevices(app).size());

        connector.connect(app, SSID, "12345678");
        int netId = WifiUtils.findConfiguredNetwork(SSID, wifi).networkId;
        // connect must have added a configured network for the SSID and enabled exactly that
        // network id.
        assertEquals(netId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // The connection and DHCP info are set before the broadcast, so the connector reads the
        // new gateway when the CONNECTED NetworkInfo arrives.
        joined();
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        // Waits for the saved SSID as well as the callback, so the preference asserts below don't
        // race it.
        waitFor(() -> result != null && SSID.equals(SharedPrefs.getString(app, "wifi_ssid", "")));
        assertEquals("127.0.0.7 127.0.0.8 " + SSID + " 12345678", result);
        assertEquals("127.0.0.7", SharedPrefs.getString(app, "wifi_gateway", ""));
        assertEquals("12345678", SharedPrefs.getString(app, "wifi_pwd", ""));
        // CameraRequest's host now follows the saved gateway.
        assertEquals("127.0.0.7", new CameraRequest(app).getHost());
    }

    @Test
    public void aBurstOfConnectedEventsIsHandledOnceUntilTheNextRegistration() throws Exception {
        joined();
        EventBus.getDefault().register(this);
        EventBus.getDefault().post(new WifiStateEvent(2, wifi));
        EventBus.getDefault().post(new WifiStateEvent(2, wifi));
        // Both earlier events are delivered before the third is posted, so all three count against
        // a single onConnected.
        waitFor(() -> events == 2);
        EventBus.getDefault().post(new WifiStateEvent(2, wifi));
        waitFor(() -> events == 3);
        // Three events of state 2 produced one onConnected; repeats after the first are ignored.
        assertEquals(1, connects);

        connector.register();
        EventBus.getDefault().post(new WifiStateEvent(2, wifi));
        // After register, one more such event yields a second onConnected.
        waitFor(() -> connects == 2);
    }

    @Test
    public void connectNetworkOnTheJoinedNetworkReportsTheConnectionAndNoFailure() throws Exception {
        joined();
        connector.connectNetwork(app, SSID, "1234567890");
        // On an SSID already joined, connectNetwork reports onConnected at once, before any looper
        // idling.
        assertEquals("127.0.0.7 127.0.0.8 " + SSID + " 1234567890", result);
        // Advancing past CONNECT_TIMEOUT must not replace that result with a failure.
        ShadowLooper.idleMainLooper(WifiConnector.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        assertEquals("127.0.0.7 127.0.0.8 " + SSID + " 1234567890", result);
    }

    @Test
    public void anAttemptThatNeverJoinsFailsAtTheTimeout() {
        connector.connect(app, SSID, "12345678");
        // the failure is reported only once the dialog is gone
        connector.dismissDialog();
        ShadowLooper.idleMainLooper(WifiConnector.CONNECT_TIMEOUT - 1, TimeUnit.MILLISECONDS);
        // One millisecond short of CONNECT_TIMEOUT nothing has been reported.
        assertNull(result);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // The final millisecond fires the timeout with failure code 0.
        assertEquals("failure 0", result);
        // After the timeout the connector no longer listens on EventBus.
        assertFalse(EventBus.getDefault().isRegistered(connector));
    }
}
