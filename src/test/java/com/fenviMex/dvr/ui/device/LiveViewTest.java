/*
 * Drives DeviceActivity under Robolectric against a RecorderFixture running in a temporary folder.
 * setUp fakes mounted storage, free space, the recorder's SSID and a DHCP gateway that points at
 * the fixture host. Each test then opens the screen with the extras the device page passes and
 * builds by hand the two services the screen requests. Time moves in two ways: idle steps the main
 * looper in 10 ms slices, and settle waits on the shared OkHttp dispatcher and then drains
 * main-thread callbacks. Most tests alternate taps with these two. Checks read the activity's
 * fields and views, the recorder's status through CameraApi, and the files on the fixture's card.
 */
package com.fenviMex.dvr.ui.device;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenviMex.dvr.MainActivity;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.ui.activity.ImageDetailsActivity;
import com.fenviMex.dvr.ui.activity.VideoDetailsActivity;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.zhy.http.okhttp.callback.RequestCall;
import com.zhy.http.okhttp.callback.StringCallback;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dvr.oneed.com.ait_wifi_lib.RecorderFixture;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The live-view screen as DeviceFragment opens it, with the recorder stand-in as the recorder. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    /**
     * One name serves the saved preference, the faked connection info and the intent extras, so
     * the screen always sees all three naming the same network.
     */
    private static final String SSID = "Recorder_DVR_80";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    private RecorderFixture fixture;
    private ActivityController<DeviceActivity> controller;
    private DeviceActivity activity;
    private ServiceController<UdpService> udp;

    /**
     * Used for requests whose answer the test does not read. Its empty onError drops failures, and
     * the effect is checked later through recorderStatus or the card.
     */
    private final StringCallback ignored = new StringCallback() {
        @Override
        public void onError(Call call, Exception e) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a fixture rooted in its own temporary folder, so card files from one test
        // do not reach the next.
        fixture = RecorderFixture.start(temp.getRoot());
        // Every media source the shadow player opens reports a 100 ms duration and no preparation
        // delay, so the shutter sounds can reach STARTED.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes total, free and available block counts. RecordingsBrowserTest lowers
        // the last count to reach the not-enough-memory path.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
        SharedPrefs.putString(app, "wifi_ssid", SSID);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        byte[] address = InetAddress.getByName(fixture.host).getAddress();
        for (int i = 0; i < 4; i++) {
            dhcp.gateway |= (address[i] & 0xff) << 8 * i;
        }
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        // A test that has already finished and destroyed the screen is skipped here, so its
        // lifecycle is not driven a second time.
        if (controller != null && !activity.isFinishing()) {
            controller.pause().stop().destroy();
        }
        if (udp != null) {
            // Destroys whichever UdpService is current. The photo-lock test replaces the one from
            // open, so this may be the second instance.
            udp.destroy();
        }
        fixture.stop();
    }

    /** Opens the screen as DeviceFragment does and starts the services it asks for, as startService would. */
    private void open() {
        open(fixture.host);
    }

    private void open(String gateway) {
        // The RTSP URL is built from the same gateway, so a test that points the gateway at
        // another server also moves the preview URL there.
        Intent intent = new Intent(app, DeviceActivity.class).putExtra("gateway", gateway)
                .putExtra("wifi_ssid", SSID).putExtra("ip", "127.0.0.2")
                .putExtra("rtspUrl", "rtsp://" + gateway + "/liveRTSP/av4");
        // setup() runs create, start, resume and makes the screen visible before any service is
        // looked at.
        controller = Robolectric.buildActivity(DeviceActivity.class, intent).setup();
        activity = controller.get();
        // Robolectric records startService calls instead of running them. Each requested service
        // is therefore popped in request order, checked by class and built here.
        Intent init = shadowOf(app).getNextStartedService();
        assertEquals(DvrInitService.class.getName(), init.getComponent().getClassName());
        Robolectric.buildService(DvrInitService.class, init).create().startCommand(0, 1);
        // UdpService is looked for only after DvrInitService has run its start command, so it is
        // found whether the screen or the init service asked for it.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UdpService.class.getName(), service.getComponent().getClassName());
        udp = Robolectric.buildService(UdpService.class, service).create().startCommand(0, 1);
    }

    /** Opens the screen and runs it until the preview is up and capture taps are accepted. */
    private void openAndPreview() {
        open();
        // 6300 ms covers the 1650 + 4550 = 6200 ms after which the first test sees the capture
        // pager become visible.
        idle(6300);
    }

    /** Runs the screen's timers for millis, in steps: idleFor alone skips ahead of the preview animation. */
    private static void idle(long millis) {
        // Steps are at most 10 ms. 1650 ms runs as 165 steps, a length that is not a multiple ends
        // with a shorter step (15 ms runs as 10 then 5), and zero runs nothing.
        for (long step = 0; step < millis; step += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - step)));
        }
    }

    /** Waits until every request sent has been answered and its callback has run. */
    private static void settle() {
        // The client is read by reflection from RequestCall's static CLIENT field, so its
        // dispatcher counts the calls that this client sends.
        Dispatcher calls = ((OkHttpClient) ReflectionHelpers.getStaticField(RequestCall.class, "CLIENT")).dispatcher();
        do {
            // Background calls are awaited first, then the main looper is drained so callbacks
            // that land on the main thread run. The loop repeats because such a callback can send
            // another request, for example a status reply that leads to a record command.
            waitFor(() -> calls.runningCallsCount() == 0);
            ShadowLooper.idleMainLooper();
        } while (calls.runningCallsCount() > 0);
    }

    /** Waits for a toast, letting the screen's timers run. */
    private void waitForToast(int text) {
        // The condition itself advances the screen's timers by 10 ms each time it is checked, so a
        // delayed toast can appear while waiting. Only the latest toast's text is compared.
        waitFor(() -> {
            idle(10);
            return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The capture button of page 0 (photo) or 1 (clip). */
    private View captureButton(int page) {
        // Relies on both capture pages already being children of the pager, with photo at index 0
        // and clip at index 1.
        return activity.captureViewPager.getChildAt(page).findViewById(R.id.device_catch_iv);
    }

    private GSYBaseVideoPlayer player() {
        return activity.findViewById(R.id.emptyControlVideo);
    }

    private String recorderStatus() {
        // A one-slot array carries the answer out of the anonymous callback. onError stores
        // "error" so the wait also ends on failure, and the callers' contains checks then fail.
        final String[] status = new String[1];
        CameraApi.getInstance().getRecordState(app, new StringCallback() {
            @Override
            public void onResponse(String response) {
                status[0] = response;
            }

            @Override
            public void onError(Call call, Exception e) {
                status[0] = "error";
            }
        });
        waitFor(() -> status[0] != null);
        return status[0];
    }

    /** Taps the shutter and waits for the recorder's answer. */
    private void shoot() {
        captureButton(0).performClick();
        // 500 ms lets the tap's timers run before settle waits for the capture request and its
        // callback.
        idle(500);
        settle();
    }

    private int cardPhotos() {
        // Tests compare this count before and after a capture, never the names, so only the number
        // of files in the card's photo folder matters.
        return fixture.file("/SD/Photo/F").list().length;
    }

    @Test
    public void openingLoadsTheMenuStartsThePreviewAndTellsAStandbyCameraToRecord() {
        // Puts the recorder in standby before the screen opens, so the final Recording status can
        // only come from the screen's own record command.
        CameraApi.getInstance().setRecordMode(app, false, ignored);
        settle();
        open();
        // fw_version and product_info are stored by the screen's menu load. product_info is the
        // colon-separated string that firmware file names are later matched against.
        waitFor(() -> !SharedPrefs.getString(app, "fw_version", "").isEmpty());
        assertEquals("Recorder:RC:R1:EU:1.0", SharedPrefs.getString(app, "product_info", ""));
        // At 1650 ms the preview already plays the intent's RTSP URL while the capture pager stays
        // hidden. After 6200 ms in total and a settle, the pager is shown.
        idle(1650);
        assertTrue(player().getGSYVideoManager().isPlaying());
        assertEquals("rtsp://" + fixture.host + "/liveRTSP/av4", ReflectionHelpers.getField(player(), "url"));
        assertEquals(View.INVISIBLE, activity.captureViewPager.getVisibility());
        idle(4550);
        settle();
        assertEquals(View.VISIBLE, activity.captureViewPager.getVisibility());
        assertTrue(recorderStatus().contains("record=Recording"));
    }

    @Test
    public void photoIsTakenDownloadedAndSharedAsAnImage() throws Exception {
        openAndPreview();
        captureButton(0).performClick();
        idle(500);
        // The photo tap plays the shutter sound; the clip tap in the next test plays record_short
        // instead.
        assertEquals(R.raw.shutter, shadowOf(activity.shutterPlayer).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.shutterPlayer).getState());
        waitFor(() -> activity.shareLayout.getVisibility() == View.VISIBLE);
        activity.shareButton.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The shared photo is a local copy in SHARE_PIC_DIR whose bytes match the card file of the
        // same name, so it was fetched whole.
        File photo = new File(((ArrayList<FileBrowser>) details.getSerializableExtra("localMediaFileList")).get(0).filePath);
        assertEquals(AppConfig.SHARE_PIC_DIR, photo.getParent());
        assertArrayEquals(Files.readAllBytes(fixture.file("/SD/Photo/F/" + photo.getName()).toPath()),
                Files.readAllBytes(photo.toPath()));
        // Building the details screen from the same intent checks that it accepts the list it was
        // given and titles itself with the file name.
        TextView title = Robolectric.buildActivity(ImageDetailsActivity.class, details).setup().get()
                .findViewById(R.id.tv_title);
        assertEquals(photo.getName(), title.getText().toString());
    }

    @Test
    public void clipIsCapturedDownloadedAndSharedAsAVideo() throws Exception {
        openAndPreview();
        captureButton(1).performClick();
        idle(500);
        assertEquals(R.raw.record_short, shadowOf(activity.shutterPlayer).getSourceResId());
        // The clip shows a progress dialog while it is made and fetched, and the dialog must be
        // gone once the share bar appears.
        waitFor(() -> activity.progressDialog.isShowing());
        // Timers must keep running while waiting for the share bar, hence the idle inside the
        // condition.
        waitFor(() -> {
            idle(10);
            return activity.shareLayout.getVisibility() == View.VISIBLE;
        });
        assertFalse(activity.progressDialog.isShowing());
        activity.shareButton.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), details.getComponent().getClassName());
        File clip = new File(((ArrayList<FileBrowser>) details.getSerializableExtra("localMediaFileList")).get(0).filePath);
        assertEquals(AppConfig.SHARE_VIDEO_DIR, clip.getParent());
        // Clips are fetched from the card's Share folder, not the Photo folder, and saved under
        // SHARE_VIDEO_DIR.
        assertArrayEquals(Files.readAllBytes(fixture.file("/SD/Share/F/" + clip.getName()).toPath()),
                Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void oneCameraRecorderLocksTheClipAndToastsTheResult() {
        // The recorder reports one lens, and loadMenuInfo stores that count under CAMERA_NUM_KEY
        // before the screen opens.
        fixture.recorder.setCameraCount(1);
        // an earlier visit loaded the recorder's menu, lens count included
        CameraApi.getInstance().loadMenuInfo(app);
        waitFor(() -> "1".equals(SharedPrefs.getString(app, AppConfig.CAMERA_NUM_KEY, "")));
        openAndPreview();
        // With one lens the clip page is titled as a lock. Its tap shows the lock progress text,
        // then a done toast, and the dialog closes.
        assertEquals(activity.getString(R.string.dvr_lock_video),
                ((TextView) activity.findViewById(R.id.dvr_catch_video_title)).getText().toString());
        captureButton(1).performClick();
        idle(500);
        waitFor(() -> activity.progressDialog.isShowing());
        assertEquals(activity.getString(R.string.dvr_lock_video_doing),
                ((TextView) activity.progressDialog.findViewById(R.id.dialog_content)).getText().toString());
        waitForToast(R.string.dvr_lock_video_done);
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void cameraSwitchTogglesOnlyWhenTheRecorderConfirms() {
        // The lens count is changed after the screen opened, so each tap's answer reflects the
        // recorder as it is then. cameraSwitchOn is read only after settle has run the reply's
        // callback.
        open();
        fixture.recorder.setCameraCount(1);
        activity.switchCameraButton.performClick();
        settle();
        assertTrue(activity.cameraSwitchOn);
        // With two lenses the same tap turns the flag back off.
        fixture.recorder.setCameraCount(2);
        activity.switchCameraButton.performClick();
        settle();
        assertFalse(activity.cameraSwitchOn);
    }

    @Test
    public void previewButtonLeavesPlaybackAndReloadsOrAfterThreeTriesShowsTheDebugTitle() {
        // The recorder is not in playback for these three taps. The debug title must be absent
        // before each tap and appears only after the third.
        open();
        TextView title = activity.findViewById(R.id.green_parent_title);
        for (int tries = 0; tries < 3; tries++) {
            assertFalse(activity.getString(R.string.dvr_preview_debug).equals(title.getText().toString()));
            activity.playPreviewButton.performClick();
            settle();
        }
        assertEquals(activity.getString(R.string.dvr_preview_debug), title.getText().toString());

        // With the recorder put in playback (Idlemode), a tap moves it back to Videomode and the
        // preview plays again within 850 ms.
        CameraApi.getInstance().enterPlayback(app, ignored);
        settle();
        assertTrue(recorderStatus().contains("mode=Idlemode"));
        activity.playPreviewButton.performClick();
        settle();
        assertTrue(recorderStatus().contains("mode=Videomode"));
        idle(850);
        assertTrue(player().getGSYVideoManager().isPlaying());
    }

    @Test
    public void settingsOpenWithTheNewerFirmwareWhichIsSentToTheRecorder() throws Exception {
        // Product info must be stored before the screen opens. "RC_R1_EU_1.1.bin" against
        // "Recorder:RC:R1:EU:1.0" has the same prefix, model and region and a newer version, so an
        // update is flagged.
        CameraApi.getInstance().getProductInfo(app);
        waitFor(() -> !SharedPrefs.getString(app, "product_info", "").isEmpty());
        File firmware = new File(Constant.BASE_DIR, "RC_R1_EU_1.1.bin");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[] {1, 2, 3});
        open();
        // The update badge shows on open, and the right title button opens settings with
        // PARAM_NEW_DVR set.
        assertEquals(View.VISIBLE, activity.updateIcon.getVisibility());
        activity.findViewById(R.id.fr_tv_right).performClick();
        settle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DvrSettingActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Constant.IntentParameter.PARAM_NEW_DVR, false));
        DvrSettingActivity settings = Robolectric.buildActivity(DvrSettingActivity.class, intent).setup().get();
        settle();
        ListView list = settings.findViewById(R.id.setting_list);
        // The settings list has more than three rows, with the firmware version from product info
        // in row 1.
        assertTrue(list.getCount() > 3);
        assertEquals("FWversion: 1.0", list.getItemAtPosition(1));
        // Tapping update sends the local file, and the recorder's card then holds an identical
        // copy under the same name.
        settings.findViewById(R.id.tv_update).performClick();
        TextView result = settings.findViewById(R.id.tv_update_result);
        waitFor(() -> settings.getString(R.string.dvr_update_sent).equals(result.getText().toString()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(fixture.card, firmware.getName()).toPath()));
        // Leaving settings finishes it and returns the recorder to Videomode.
        settings.findViewById(R.id.fr_tv_left).performClick();
        settle();
        assertTrue(settings.isFinishing());
        assertTrue(recorderStatus().contains("mode=Videomode"));
    }

    @Test
    public void browsersKeepTheLinkAndLeavingDropsItAndReturnsToTheDevicePage() {
        // WifiConfiguration keeps SSIDs in double quotes. The network is enabled so the test can
        // see whether leaving disables it.
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + SSID + "\"";
        int netId = wifi.addNetwork(config);
        wifi.enableNetwork(netId, false);
        open();
        // Both browser buttons only start activities here; each started intent is popped and
        // checked by class.
        activity.findViewById(R.id.tv_video_playback).performClick();
        assertEquals(DvrFileBrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.get_capture_folder).performClick();
        assertEquals(CaptureFileBrowserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Stopping the screen, as happens when a browser covers it, must neither stop a service
        // nor disable the recorder network.
        controller.pause().stop();
        assertNull(shadowOf(app).getNextStoppedService());
        assertTrue(shadowOf(wifi).isNetworkEnabled(netId));

        controller.restart().resume();
        // Back starts MainActivity with fragment_num 0 and finishes the screen. Only the later
        // destroy stops UdpService and disables the network.
        activity.onBackPressed();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("fragment_num", -1));
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(wifi).isNetworkEnabled(netId));
    }

    @Test
    public void withoutStorageOrTheRecorderWifiTheUserIsTold() {
        openAndPreview();
        // With storage removed, the photo tap gives the no-card toast, which may only come after
        // timers run, and the share bar stays hidden.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        captureButton(0).performClick();
        waitForToast(R.string.rem_sdcard_exist);
        assertEquals(View.INVISIBLE, activity.shareLayout.getVisibility());

        // An empty connection info has no SSID. With storage still removed, the tap toasts the
        // wifi message at once, before any idle, and no photo reaches the card even after the
        // tap's timers and requests have run.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        int photos = cardPhotos();
        captureButton(0).performClick();
        assertEquals(activity.getString(R.string.dvr_wifi_not_connected), ShadowToast.getTextOfLatestToast());
        idle(500);
        settle();
        assertEquals(photos, cardPhotos());
    }

    @Test
    public void theRecordStateIsReadFromAnOkStatusReplyAndOnlyStandbyIsToldToRecord() throws Exception {
        // status holds the reply the mock server gives to any path containing "status"; every
        // other path gets "OK". Paths go into a CopyOnWriteArrayList because the server records
        // them on its own threads while the test reads them.
        final String[] status = new String[1];
        final List<String> commands = new CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                commands.add(request.getPath());
                return new MockResponse().setBody(request.getPath().contains("status") ? status[0] : "OK");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The gateway carries the mock server's port, so the screen's requests go there instead of
        // to the fixture.
        open("127.0.0.1:" + server.getPort());
        // Each case pairs a status reply with "1" when the record command must follow. Standby in
        // either line order triggers it. A Recording reply, a reply without a record line, or a
        // first line other than OK (even with standby) does not.
        String[][] cases = {
                {"OK\nCamera.Preview.MJPEG.status.record=Standby\nCamera.Preview.MJPEG.status.mode=Videomode", "1"},
                {"OK\nCamera.Preview.MJPEG.status.mode=Videomode\nCamera.Preview.MJPEG.status.record=Standby", "1"},
                {"OK\nCamera.Preview.MJPEG.status.record=Recording\nCamera.Preview.MJPEG.status.mode=Videomode", "0"},
                {"OK\nCamera.Preview.MJPEG.status.mode=Videomode", "0"},
                {"503 Service Unavailable\nCamera.Preview.MJPEG.status.record=Standby", "0"}};
        for (String[] reply : cases) {
            status[0] = reply[0];
            commands.clear();
            // After each posted message, settle waits for the status request and any command it
            // causes. The reply text is the assertion message, so a failure names its case.
            activity.messageHandler.sendEmptyMessage(12);
            settle();
            assertEquals(reply[0], "1".equals(reply[1]), commands.contains("/cmd?action=record&on=1"));
        }
        server.shutdown();
    }

    @Test
    public void firmwareIsMatchedByPrefixModelAndRegionAndComparedByVersion() throws Exception {
        // Product info is loaded before opening so the firmware check has prefix, model, region
        // and version to compare with.
        CameraApi.getInstance().getProductInfo(app);
        waitFor(() -> !SharedPrefs.getString(app, "product_info", "").isEmpty());
        open();
        // name, flags an update, kept
        String[][] cases = {{"RC_R1_EU_1.1.bin", "true", "true"}, {"RC_R1_EU_1.0.bin", "false", "false"},
                {"RC_R1_EU_0.9.bin", "false", "false"}, {"RC_R2_EU_1.1.bin", "false", "true"},
                {"RC_R1_US_1.1.bin", "false", "true"}, {"XX_R1_EU_1.1.bin", "false", "true"},
                {"RC_R1_EU.bin", "false", "true"}};
        // Each file is written, then pause and resume rerun the check. The third column is what
        // file.delete() returns afterwards: false means the screen already removed the file, as
        // for the same or an older version (1.0, 0.9). A different prefix, model or region, or a
        // name without a version, is left in place, and deleting it here empties the folder for
        // the next case.
        for (String[] firmware : cases) {
            File file = new File(Constant.BASE_DIR, firmware[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[1]);
            controller.pause().resume();
            assertEquals(firmware[0], Boolean.valueOf(firmware[1]), ReflectionHelpers.getField(activity, "hasNewUpdate"));
            assertEquals(firmware[0], Boolean.valueOf(firmware[2]), file.delete());
        }
    }

    @Test
    public void aPhotoLocksCaptureUntilItsNoticeItsTimeoutOrItsFailure() throws Exception {
        // Each shoot taps, runs 500 ms of timers and waits for the request. This first one comes
        // before the preview is up and adds no photo.
        open();
        int photos = cardPhotos();
        shoot();
        assertEquals(photos, cardPhotos());
        idle(6300);
        // With UdpService gone no notice can arrive, so only time can free the lock. The second of
        // two quick shots adds nothing, and after another 2.5 s a shot is accepted again.
        udp.destroy();
        shoot();
        shoot();
        assertEquals(photos + 1, cardPhotos());
        idle(2500);
        shoot();
        assertEquals(photos + 2, cardPhotos());
        idle(3000);

        // A capture refused while the recorder is in playback toasts a failure and also frees the
        // lock. Back in preview, the next shot adds a photo straight away.
        CameraApi.getInstance().enterPlayback(app, ignored);
        settle();
        shoot();
        assertEquals(activity.getString(R.string.dvr_catch_pic_fail), ShadowToast.getTextOfLatestToast());
        CameraApi.getInstance().enterPreview(app, ignored);
        settle();
        shoot();
        assertEquals(photos + 3, cardPhotos());

        // the recorder's notice, here arriving after its answer, releases the lock at once
        udp = Robolectric.buildService(UdpService.class).create().startCommand(0, 1);
        byte[] notice = ("capture_pic=SD\\Photo\\F\\" + Collections.max(Arrays.asList(fixture.file("/SD/Photo/F").list())))
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(notice, notice.length, InetAddress.getByName("127.0.0.1"), UdpService.PORT));
        }
        // The share bar shows the notice was handled. The immediate next shot is then accepted, so
        // the lock did not wait for its time to run out.
        waitFor(() -> activity.shareLayout.getVisibility() == View.VISIBLE);
        shoot();
        assertEquals(photos + 4, cardPhotos());
    }
}
