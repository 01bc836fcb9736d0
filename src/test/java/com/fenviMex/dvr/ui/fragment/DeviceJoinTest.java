/*
 * Robolectric tests that drive the device page of MainActivity against a RecorderFixture served
 * from a temporary folder, faking the scan list, the joined network, DHCP and Bluetooth through
 * shadows. setUp starts the fixture and fakes the scan, each test builds the page itself into
 * page, and tearDown destroys that page before stopping the fixture, so every test must assign
 * page. phoneOnRecorderWifi and systemJoins fake the network side of a join, and runUntil steps
 * the main looper's clock until the page has reacted.
 */
package com.fenviMex.dvr.ui.fragment;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import com.fenviMex.dvr.MainActivity;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.ui.device.DeviceActivity;
import com.fenviMex.dvr.ui.device.UdpService;

import dvr.oneed.com.ait_wifi_lib.RecorderFixture;
import dvr.oneed.com.ait_wifi_lib.dialog.LoadingDialog;
import dvr.oneed.com.ait_wifi_lib.net.WifiConnector;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

/** Finding the recorder's Wi-Fi on the device page, joining it and opening the live view. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJoinTest {
    /**
     * One of the three scanned names, and the SSID that every join test expects in intent extras
     * and saved preferences.
     */
    private static final String SSID = "Car_DVR_0001";
    /**
     * Action of the intent the platform starts when an activity requests runtime permissions; the
     * first test checks for it after the permission request.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow is given the scan results, connection info, DHCP info and, in one test, an
     * add-network failure.
     */
    private final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    private RecorderFixture fixture;
    private ActivityController<MainActivity> page;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The fixture must run before any page is built, since the page talks to fixture.host.
        fixture = RecorderFixture.start(temp.getRoot());
        // the gateway must come from the DHCP info of the joined network
        app.getSharedPreferences("wifi_info", 0).edit().remove("wifi_gateway").commit();
        setUpScan();
        // With Bluetooth off, taps go on without the Bluetooth dialog unless a test switches it on
        // first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    /** A scan shows a home network, the recorder and another recorder. */
    private void setUpScan() {
        ScanResult[] results = new ScanResult[3];
        String[] names = {"Home", SSID, "Cam-e-0002"};
        // Only the SSID is set on each result; the first test expects two rows from these three
        // networks.
        for (int i = 0; i < 3; i++) {
            results[i] = new ScanResult();
            results[i].SSID = names[i];
        }
        shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    @After
    public void tearDown() {
        // the connectors leave the app-wide event bus
        page.pause().stop().destroy();
        // Stopped after the page is destroyed, so the page is not torn down against a dead
        // fixture.
        fixture.stop();
    }

    /** The phone is on SSID; DHCP names the recorder as gateway. */
    private void phoneOnRecorderWifi() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        String[] parts = fixture.host.split("\\.");
        for (int i = 3; i >= 0; i--) {
            dhcp.gateway = dhcp.gateway << 8 | Integer.parseInt(parts[i]);
        }
        dhcp.ipAddress = 127 | 8 << 24;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The system joined SSID and says so. */
    private void systemJoins() {
        phoneOnRecorderWifi();
        // A connected Wi-Fi NetworkInfo in the network-state broadcast is what tells the page the
        // system has joined.
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
    }

    /** Runs the main looper, its clock going on 100 ms a round, until done holds. */
    private static void runUntil(BooleanSupplier done) {
        waitFor(() -> {
            // Each round runs the tasks due within 100 ms of fake time before checking, so elapsed
            // time grows in 100 ms steps and deadline checks stay coarse by that much.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    @Test
    public void addNewDeviceJoinsThePickedRecorderAndOpensTheLiveView() throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be
        // clicked.
        page = Robolectric.buildActivity(MainActivity.class).setup();
        activity = page.get();
        activity.findViewById(R.id.add_new_device_tv).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        shadowOf(app).grantPermissions(asked);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The result is handed to the activity directly, with the request code of the last
        // request, as a granted answer.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        RecyclerView list = (RecyclerView) popup.getContentView().findViewById(R.id.device_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The row is built and bound through the adapter itself, so the click lands on the first
        // listed network.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        // Switched on just before the tap so the page raises its Bluetooth question.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        row.itemView.performClick();
        // Bluetooth stays on, so the live view asks for the lower bandwidth
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();

        // Taken before the broadcast, so the check below measures from the moment the system
        // joined.
        long joined = SystemClock.uptimeMillis();
        systemJoins();
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // opened on the broadcast, not on a retry after the deadline
        assertTrue(SystemClock.uptimeMillis() - joined < WifiConnector.CONNECT_TIMEOUT);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(fixture.host, live.getStringExtra("gateway"));
        assertEquals(SSID, live.getStringExtra("wifi_ssid"));
        assertEquals("127.0.0.8", live.getStringExtra("ip"));
        assertEquals("rtsp://" + fixture.host + "/liveRTSP/av4", live.getStringExtra("rtspUrl"));
        // Joining also starts the UDP service alongside the live view.
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The join stores the product info, the product id taken from it, and the network's
        // gateway, SSID and password.
        assertEquals("Recorder:RC:R1:EU:1.0", SharedPrefs.getString(app, "product_info", ""));
        assertEquals("EU", SharedPrefs.getString(app, "product_id", ""));
        assertEquals(fixture.host, SharedPrefs.getString(app, "wifi_gateway", ""));
        assertEquals(SSID, SharedPrefs.getString(app, "wifi_ssid", ""));
        assertEquals("1234567890", SharedPrefs.getString(app, "wifi_pwd", ""));
        // Reads the recorder's current bandwidth over HTTP; the \A delimiter makes next() return
        // the whole reply.
        try (Scanner reply = new Scanner(new URL(fixture.url("/cmd?action=get&property=bandwidth")).openStream())) {
            assertEquals("OK\nCamera.Menu.bandwidth=1750000", reply.useDelimiter("\\A").next());
        }
    }

    /** The device page with SSID saved as the recorder last joined. */
    private MainActivity openWithSavedRecorder() {
        // With an SSID saved, "my device" targets that recorder without the pick list.
        SharedPrefs.putString(app, "wifi_ssid", SSID);
        page = Robolectric.buildActivity(MainActivity.class).setup();
        return page.get();
    }

    private String latestDialogText() {
        // Text of the content view of whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
    }

    @Test
    public void myDeviceNeedsTheRecorderInRangeAndBothBluetoothAnswersGoOnJoining() {
        // An empty scan means the saved recorder is out of range, so the tap only toasts.
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        activity = openWithSavedRecorder();
        View myDevice = activity.findViewById(R.id.get_into_my_device);
        myDevice.performClick();
        assertEquals(activity.getString(R.string.dvr_not_near), ShadowToast.getTextOfLatestToast());

        setUpScan();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        for (int answer : new int[] {R.id.dialog_positive, R.id.dialog_negative}) {
            shadowOf(bluetooth).setEnabled(true);
            myDevice.performClick();
            assertEquals(activity.getString(R.string.is_bt_close_msg), latestDialogText());
            ShadowDialog.getLatestDialog().findViewById(answer).performClick();
            // The positive answer turns Bluetooth off and the negative one leaves it on; both then
            // go on joining.
            assertEquals(answer == R.id.dialog_negative, bluetooth.isEnabled());
            // the answer also ends the Wi-Fi scans the tap began
            shadowOf(Looper.getMainLooper()).idle();
            // Broadcasts already sent are cleared, so the check below sees only those from the
            // following 500 ms.
            shadowOf(app).clearBroadcastIntents();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
            Dialog joining = ShadowDialog.getLatestDialog();
            assertTrue(joining instanceof LoadingDialog && joining.isShowing());
            // Dismissed so the next round's latest dialog is the one that round opens.
            joining.dismiss(); // gone before the next try
        }
    }

    @Test
    public void aFailedJoinRetriesOnceThenOffersTheRescanAndHelpOpensAndCloses() {
        // Adding the network fails, so the system never joins and only the timeouts move the page
        // on.
        shadowOf(wifi).setAddNetworkFailure();
        activity = openWithSavedRecorder();
        activity.findViewById(R.id.get_into_my_device).performClick();
        // the system never joins: the spinner goes, the deadline passes, the network is tried again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WifiConnector.CONNECT_TIMEOUT + 400));
        // After the first deadline the retry shows the loading dialog again.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the second deadline, then 2 s on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WifiConnector.CONNECT_TIMEOUT + 2100));
        assertEquals(activity.getString(R.string.dialog_rescan_msg), latestDialogText());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Help works while the rescan dialog is up, and its positive button closes it.
        activity.findViewById(R.id.add_new_device_help).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_help_msg), latestDialogText());
        help.findViewById(R.id.dialog_positive).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void aBusyRecorderAndAFailedProductInfoStopTheJoinWithTheirToasts() {
        // The phone already reports the recorder's network, so the join goes straight to asking
        // the recorder.
        phoneOnRecorderWifi();
        activity = openWithSavedRecorder();
        // A busy recorder makes the page stop with the dvr_more_connect toast.
        fixture.recorder.setBusy(true);
        activity.findViewById(R.id.get_into_my_device).performClick();
        runUntil(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.dvr_more_connect), ShadowToast.getTextOfLatestToast());

        // With the fixture down the product-info requests fail, which ends the join with the
        // timeout toast.
        fixture.stop();
        long start = SystemClock.uptimeMillis();
        activity.findViewById(R.id.get_into_my_device).performClick();
        runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.rem_dvr_get_product_info_timeout), ShadowToast.getTextOfLatestToast());
        // asked 2 s after the link, once more 1.5 s after the first failure
        assertTrue(SystemClock.uptimeMillis() - start >= 300 + 2000 + 1500);
        // Neither failure opens the live view.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
