/*
 * Drives the library's recorder jobs (CameraApi menu, login, listing, upload and delete, and
 * FileManager download, merge and grouping) against a RecorderFixture server started on a fresh
 * temporary card before each test and stopped after it. Some tests point CameraRequest at a
 * MockWebServer instead, to script exact replies or to shut it down for the error path. Replies
 * arrive through callbacks on the main looper, so each test polls with RecorderFixture.waitFor
 * before asserting, and the shared reply field carries either the body or an error text.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.RecorderFixture;
import dvr.oneed.com.ait_wifi_lib.bean.DateHeaderItem;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.util.FileUploader;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import okhttp3.Call;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The recorder jobs of the library, as the app calls them, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * Each test gets a new folder, so the card files written by RecorderFixture.start never carry
     * over from an earlier test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /** A camera whose replies a test chooses. */
    @Rule
    public MockWebServer camera = new MockWebServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private RecorderFixture recorder;
    /**
     * Written only by replyCallback and null until a reply or error arrives, which is what waitFor
     * polls on; a test making a second call resets it to null first.
     */
    private String reply;

    /**
     * Stores the body on success and "error " plus the exception on failure, so one field serves
     * both outcomes and asserts tell them apart by the prefix.
     */
    private final StringCallback replyCallback = new StringCallback() {
        @Override
        public void onResponse(String response) {
            reply = response;
        }

        @Override
        public void onError(Call call, Exception e) {
            reply = "error " + e;
        }
    };

    /**
     * Runs before every test, so tests that talk only to MockWebServer also start with
     * CameraRequest's host set to the recorder; they override it afterwards.
     */
    @Before
    public void startRecorder() throws Exception {
        recorder = RecorderFixture.start(temp.getRoot());
    }

    @After
    public void stopRecorder() {
        recorder.stop();
    }

    @Test
    public void menuInfoIsStored() {
        CameraApi.getInstance().loadMenuInfo(context);
        // fw_version is the completion signal, so product_info and product_id must already be
        // stored by the time it is non-empty.
        waitFor(() -> !SharedPrefs.getString(context, "fw_version", "").isEmpty());
        assertEquals("Recorder:RC:R1:EU:1.0", SharedPrefs.getString(context, "product_info", ""));
        // With this device ID, product_id is its fourth colon-separated field: Recorder, RC, R1,
        // EU.
        assertEquals("EU", SharedPrefs.getString(context, "product_id", ""));
        assertEquals("1.0", SharedPrefs.getString(context, "fw_version", ""));
    }

    @Test
    public void productInfoIsTheDeviceIdLineAlone() {
        // The reply mixes an OK line, a DeviceID line and an FWversion line; only the DeviceID
        // value may end up in product_info.
        camera.enqueue(new MockResponse().setBody("OK\nCamera.Menu.DeviceID=Recorder:RC:R1:EU:1.0\nCamera.Menu.FWversion=1.0"));
        // The host carries the port because MockWebServer listens on a random port, unlike the
        // recorder's port 80.
        new CameraRequest(context).setHost(camera.getHostName() + ":" + camera.getPort());
        CameraApi.getInstance().getProductInfo(context);
        waitFor(() -> !SharedPrefs.getString(context, "product_info", "").isEmpty());
        assertEquals("Recorder:RC:R1:EU:1.0", SharedPrefs.getString(context, "product_info", ""));
        assertEquals("EU", SharedPrefs.getString(context, "product_id", ""));
    }

    @Test
    public void loginHandsTheCallerItsReplyOrItsError() throws Exception {
        camera.enqueue(new MockResponse().setBody("OK login"));
        camera.enqueue(new MockResponse().setBody("OK logout"));
        new CameraRequest(context).setHost(camera.getHostName() + ":" + camera.getPort());
        CameraApi.getInstance().login(context, "admin", "pw", replyCallback);
        waitFor(() -> reply != null);
        assertEquals("OK login", reply);
        // Two bodies are queued, but the request count shows the login made exactly one request.
        assertEquals(1, camera.getRequestCount());

        // With the server down the next login cannot connect and must reach onError; only the
        // error prefix is checked.
        camera.shutdown();
        reply = null;
        CameraApi.getInstance().login(context, "admin", "pw", replyCallback);
        waitFor(() -> reply != null);
        assertTrue(reply.startsWith("error"));
    }

    @Test
    public void loopPageIsListedParsedMergedWithLocalCopiesAndGrouped() throws Exception {
        // One local copy shares its name with the recorder's LOOP_OLD; the other, dated
        // 2016-12-29, exists only on the phone.
        File local = new File(AppConfig.CYCLE_DIR);
        local.mkdirs();
        Files.write(new File(local, "FILE161230-235959.MP4").toPath(), new byte[1]);
        Files.write(new File(local, "FILE161229-100000.MP4").toPath(), new byte[1]);

        // The recorder's Normal folder holds two MP4s and an NMEA file, and only the two MP4s come
        // back as parsed entries.
        CameraApi.getInstance().listMp4Files(context, 1, 0, 8, replyCallback, AppConfig.LOAD_DATA_KEY);
        waitFor(() -> reply != null);
        ArrayList<FileBrowser> remote = new FileBrowserParser(context)
                .parse(new ByteArrayInputStream(reply.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, remote.size());
        // Newest first: LOOP_NEW, from 161231, comes before LOOP_OLD.
        assertEquals(recorder.url(RecorderFixture.LOOP_NEW), remote.get(0).filePath);

        ArrayList<ListItem> items = new ArrayList<>();
        FileManager.getInstance().groupByDate(FileManager.getInstance().mergeWithCycleDir(remote), items);
        // Six items: header 2016-12-31 with LOOP_NEW, header 2016-12-30 with LOOP_OLD (the
        // recorder's URL wins over the same-named local copy), and header 2016-12-29 with the
        // local-only file.
        assertEquals(6, items.size());
        assertEquals("2016-12-31", ((DateHeaderItem) items.get(0)).getDate());
        assertEquals(recorder.url(RecorderFixture.LOOP_OLD), ((FileBrowser) items.get(3)).filePath);
        assertEquals("2016-12-29", ((DateHeaderItem) items.get(4)).getDate());
        // The local-only entry is the one carrying downLoadStatus 1.
        assertEquals(1, ((FileBrowser) items.get(5)).downLoadStatus);
    }

    @Test
    public void fileIsDownloadedToAFolderWithProgress() throws Exception {
        final File dir = temp.newFolder("downloads");
        // Keeps the last fraction and total reported; after completion they must be 1 and the
        // 20000 bytes each card file holds.
        final float[] progress = new float[2];
        final File[] saved = new File[1];
        FileManager.getInstance().downloadUrl(recorder.url(RecorderFixture.EVENT),
                new FileCallBack(dir.getPath(), "EMER161231-090000.MP4") {
                    @Override
                    public void inProgress(float fraction, long total) {
                        progress[0] = fraction;
                        progress[1] = total;
                    }

                    @Override
                    public void onResponse(File file) {
                        saved[0] = file;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        throw new AssertionError(e);
                    }
                });
        waitFor(() -> saved[0] != null);
        assertEquals(new File(dir, "EMER161231-090000.MP4"), saved[0]);
        // Byte-for-byte compare with the card file, whose content comes from a Random seeded with
        // its path's hash.
        assertArrayEquals(Files.readAllBytes(recorder.file(RecorderFixture.EVENT).toPath()),
                Files.readAllBytes(saved[0].toPath()));
        assertEquals(1f, progress[0], 0f);
        assertEquals(20000f, progress[1], 0f);
    }

    @Test
    public void firmwareIsUploadedToTheRecorder() throws Exception {
        // The recorder stores an upload at the card root under the same file name, which the last
        // assert reads back.
        File firmware = temp.newFile("SD_CarDV.bin");
        Files.write(firmware.toPath(), new byte[] {1, 2, 3});
        final String[] uploaded = new String[1];
        CameraApi.getInstance().uploadFile(firmware.getPath(), context, new FileUploader.UploadCallback() {
            @Override
            public void onUploaded(int code, String reply) {
                uploaded[0] = code + " " + reply;
            }
        });
        waitFor(() -> uploaded[0] != null);
        // The callback gets the HTTP status and the reply body, joined here into "200 OK".
        assertEquals("200 OK", uploaded[0]);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(recorder.card, "SD_CarDV.bin").toPath()));
    }

    @Test
    public void fileIsDeletedByItsCardPath() {
        // The file is named by its card path, not by its URL.
        CameraApi.getInstance().deletePath(context, RecorderFixture.EVENT, "del_tag", replyCallback);
        waitFor(() -> reply != null);
        assertTrue(reply.contains("OK"));
        // The file must be gone from the card itself, not just reported deleted.
        assertFalse(recorder.file(RecorderFixture.EVENT).exists());
    }
}
