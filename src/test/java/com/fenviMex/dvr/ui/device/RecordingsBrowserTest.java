/*
 * Exercises DvrFileBrowserActivity and VideoPlayerActivity against a RecorderFixture whose card
 * gets extra loop and event recordings in setUp, after the local copy folders are emptied. Tests
 * reach each tab's fragment through the fragment manager and read its item list by reflection.
 * They drive the tabs through RecyclerView cells, the selection tool bar, pull-to-refresh and
 * end-of-list scrolling. names() flattens a tab into recording stamps and "#" date headers, which
 * is how order, paging and removal are asserted. Downloads are checked against the recorder's
 * bytes and the local folders, and deletes against both the card and those folders.
 */
package com.fenviMex.dvr.ui.device;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenviMex.dvr.R;
import com.fenviMex.dvr.adapter.FileListAdapter;
import com.fenviMex.dvr.ui.activity.VideoPlayerActivity;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import dvr.oneed.com.ait_wifi_lib.RecorderFixture;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** The recordings browser: loop and event tabs, paging, selection, download, delete, play. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsBrowserTest {
    private static final String SSID = "Recorder_DVR_80";
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private RecorderFixture recorder;
    private ActivityController<DvrFileBrowserActivity> browser;

    @Before
    public void setUp() throws Exception {
        // The AppConfig folders lie outside the temporary folder and keep files between tests, so
        // they are emptied first. listFiles gives null for a folder that does not exist yet.
        for (String dir : new String[] {AppConfig.CYCLE_DIR, AppConfig.EVENT_DIR, AppConfig.NMEA_DIR}) {
            File[] files = new File(dir).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
        recorder = RecorderFixture.start(temp.getRoot());
        // with the fixture's: 15 loop recordings over three days, three event recordings over three
        String[] loops = {"161231-070000", "161231-060000", "161231-050000", "161231-040000", "161230-220000",
                "161230-210000", "161230-200000", "161230-190000", "161229-230000", "161229-220000",
                "161229-210000", "161229-200000", "161229-190000"};
        // Each recording is a 3000-byte file. The fixture's own LOOP_NEW (161231-080000), LOOP_OLD
        // (161230-235959) and EVENT (161231-090000) complete the set, as the download and delete
        // checks show.
        for (String stamp : loops) {
            write(recorder.file("/SD/Normal/F/FILE" + stamp + ".MP4"));
        }
        write(recorder.file("/SD/Event/F/EMER161230-100000.MP4"));
        write(recorder.file("/SD/Event/F/EMER161229-100000.MP4"));
        SharedPrefs.putString(app, "wifi_ssid", SSID);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Leaves enough available blocks for downloads; tests that need a full card lower the last
        // count to 20.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
    }

    @After
    public void tearDown() {
        if (browser != null) {
            browser.pause().stop().destroy();
        }
        recorder.stop();
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Only size and presence matter, except where a download is compared byte for byte with
        // the fixture's own files.
        Files.write(file.toPath(), new byte[3000]);
    }

    /** The list as stamps of its recordings ("161231-080000"), "#" for a date header. */
    private static List<String> names(Fragment tab) {
        List<String> names = new ArrayList<>();
        for (ListItem item : items(tab)) {
            // A name is a four-letter prefix and then the stamp:
            // "FILE161231-080000.MP4".substring(4, 17) is "161231-080000", and EMER names split
            // the same way. Any other item is a date header.
            names.add(item instanceof FileBrowser ? ((FileBrowser) item).fileName.substring(4, 17) : "#");
        }
        return names;
    }

    private static List<ListItem> items(Fragment tab) {
        // The loop fragment keeps its rows in listData and the event fragment in fileItems; both
        // lists include the headers.
        return ReflectionHelpers.getField(tab, tab instanceof CycleVideoFragment ? "listData" : "fileItems");
    }

    private static FileBrowser item(Fragment tab, String stamp) {
        for (ListItem item : items(tab)) {
            // Returns the first match by substring. null means the recording is no longer listed,
            // which the delete tests rely on.
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.contains(stamp)) {
                return (FileBrowser) item;
            }
        }
        return null;
    }

    private static RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.xrv_media);
    }

    /** The cell of a recording, scrolled into view. */
    private static View cell(Fragment tab, String stamp) {
        // The list scrolls first because RecyclerView only binds holders for rows in view, and
        // idling the looper lets that layout pass run.
        RecyclerView list = list(tab);
        int position = items(tab).indexOf(item(tab, stamp));
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Scrolls to the last row and lets the scroll come to rest there. */
    private static void scrollToEnd(Fragment tab) {
        // After the jump, the idle scroll state is delivered directly. In these tests the footer
        // changes and the next page loads after this call.
        RecyclerView list = list(tab);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ShadowLooper.idleMainLooper();
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    private static void click(Fragment tab, int id) {
        tab.getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void pullToRefresh(Fragment tab) {
        // Calls the listener that SwipeRefreshLayout keeps in its private mListener, as a finished
        // pull would, without faking touches.
        SwipeRefreshLayout layout = tab.getView().findViewById(R.id.srl_video);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    private static int footer(Fragment tab) {
        // The adapter's footer state; tests compare it as a bare number.
        return ((FileListAdapter) list(tab).getAdapter()).getFooterState();
    }

    private ActivityController<DvrFileBrowserActivity> open() {
        // Right after setup the pager has no adapter yet. The tabs are attached later, so the
        // looper is advanced 3 s and then the loop tab is awaited with its first rows.
        ActivityController<DvrFileBrowserActivity> controller = Robolectric.buildActivity(DvrFileBrowserActivity.class).setup();
        browser = controller;
        assertNull(((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).getAdapter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> tab(controller, 0) != null && !items(tab(controller, 0)).isEmpty());
        return controller;
    }

    /** The recorder's mode line: Idlemode in playback, Videomode in preview. */
    private String recorderMode() {
        // Asks the recorder directly, not through the app, and returns what follows the last '=':
        // "mode=Idlemode" gives "Idlemode". This relies on the mode line coming last.
        try {
            String status = new OkHttpClient().newCall(new Request.Builder()
                    .url("http://" + recorder.host + "/cmd?action=get&property=status").build()).execute().body().string();
            return status.substring(status.lastIndexOf('=') + 1);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Fragment tab(ActivityController<DvrFileBrowserActivity> controller, int position) {
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments == null ? new ArrayList<Fragment>() : fragments) {
            // Position 0 picks the CycleVideoFragment; any other position picks the first fragment
            // that is not one. A null list is treated as empty.
            if (fragment instanceof CycleVideoFragment == (position == 0)) {
                return fragment;
            }
        }
        return null;
    }

    @Test
    public void browseLoopAndEventRecordings() throws Exception {
        // Opening the browser stores m_playback and puts the recorder in Idlemode.
        ActivityController<DvrFileBrowserActivity> controller = open();
        assertEquals("m_playback", SharedPrefs.getString(app, "c_model", ""));
        assertEquals("Idlemode", recorderMode());
        Fragment loop = tab(controller, 0);
        // The first page holds eight recordings and two date headers: five from 161231 and three
        // from 161230.
        assertEquals(Arrays.asList("#", "161231-080000", "161231-070000", "161231-060000", "161231-050000",
                "161231-040000", "#", "161230-235959", "161230-220000", "161230-210000"), names(loop));
        assertEquals(0, footer(loop));

        // Reaching the end changes the footer to 2. After the timers run, the next page adds seven
        // rows: two more from 161230, a header and four from 161229.
        scrollToEnd(loop);
        assertEquals(2, footer(loop));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> items(loop).size() == 17);
        assertEquals(Arrays.asList("161230-200000", "161230-190000", "#", "161229-230000", "161229-220000",
                "161229-210000", "161229-200000"), names(loop).subList(10, 17));
        // The last recording comes alone, making 15 recordings and 3 headers. The footer then
        // stays 3 however often the end is reached again.
        scrollToEnd(loop);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> items(loop).size() == 18);
        assertEquals("161229-190000", names(loop).get(17));
        assertEquals(3, footer(loop));
        scrollToEnd(loop);
        assertEquals(3, footer(loop));

        // Each event recording is on its own day, so every one gets a header. With only three
        // recordings the footer stays 0.
        Fragment event = tab(controller, 1);
        ((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        waitFor(() -> !items(event).isEmpty());
        assertEquals(Arrays.asList("#", "161231-090000", "#", "161230-100000", "#", "161229-100000"), names(event));
        assertEquals(0, footer(event));

        // A recording on a new day: after refresh the list has 20 rows, the 18 from before plus
        // its header and itself, and it comes first.
        write(recorder.file("/SD/Normal/F/FILE170101-000000.MP4"));
        pullToRefresh(loop);
        waitFor(() -> items(loop).size() == 20);
        assertEquals(Arrays.asList("#", "170101-000000", "#"), names(loop).subList(0, 3));

        // Leaving stores m_preview, and once the screen has finished the recorder is back in
        // Videomode.
        controller.get().onBackPressed();
        assertEquals("m_preview", SharedPrefs.getString(app, "c_model", ""));
        waitFor(() -> controller.get().isFinishing());
        waitFor(() -> "Videomode".equals(recorderMode()));
    }

    @Test
    public void selectDownloadAndDeleteLoopAndEventRecordings() throws Exception {
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment loop = tab(controller, 0);
        View toolBar = loop.getView().findViewById(R.id.share_tool_bar);
        // A long press opens the tool bar and selects that row. Later taps toggle rows, so 070000
        // tapped twice ends unselected.
        cell(loop, "161231-080000").performLongClick();
        assertEquals(View.VISIBLE, toolBar.getVisibility());
        cell(loop, "161230-235959").performClick();
        cell(loop, "161231-070000").performClick();
        cell(loop, "161231-070000").performClick();
        assertFalse(item(loop, "161231-070000").selector);
        click(loop, R.id.tv_select_all);
        assertTrue(item(loop, "161231-070000").selector);
        // Cancel hides the bar and clears both selection flags, checked here on the long-pressed
        // row.
        click(loop, R.id.tv_cancel_select);
        assertEquals(View.GONE, toolBar.getVisibility());
        assertFalse(item(loop, "161231-080000").selector || item(loop, "161231-080000").showSelector);

        // a new recording, alone on its day
        write(recorder.file("/SD/Normal/F/FILE170101-000000.MP4"));
        pullToRefresh(loop);
        waitFor(() -> item(loop, "170101-000000") != null);
        cell(loop, "170101-000000").performLongClick();
        cell(loop, "161230-235959").performClick();
        // The download queues every selected row. 235959 is marked waiting at once, and both rows
        // later reach status 1.
        loop.getView().findViewById(R.id.ib_download).performClick();
        assertTrue(item(loop, "161230-235959").isWaitForDownload);
        File saved = new File(AppConfig.CYCLE_DIR, "FILE161230-235959.MP4");
        waitFor(() -> item(loop, "161230-235959").downLoadStatus == 1);
        assertEquals(1, item(loop, "170101-000000").downLoadStatus);
        // A finished row shows progress 100 and now points at the local copy, whose bytes equal
        // the recorder's LOOP_OLD. An NMEA file with the same stamp is saved too.
        assertEquals(100, item(loop, "161230-235959").progress);
        assertEquals(saved.getPath(), item(loop, "161230-235959").filePath);
        assertArrayEquals(Files.readAllBytes(recorder.file(RecorderFixture.LOOP_OLD).toPath()), Files.readAllBytes(saved.toPath()));
        waitFor(() -> new File(AppConfig.NMEA_DIR, "FILE161230-235959.NMEA").isFile());
        assertEquals(View.GONE, toolBar.getVisibility());

        cell(loop, "170101-000000").performLongClick();
        cell(loop, "161231-080000").performClick();
        // After the confirm, both rows leave the list and their files leave the card and the local
        // folder. Since 170101 was alone on its day, its header goes too and "#", 070000 head the
        // list.
        click(loop, R.id.ib_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> item(loop, "161231-080000") == null && item(loop, "170101-000000") == null);
        assertFalse(recorder.file("/SD/Normal/F/FILE170101-000000.MP4").exists());
        assertFalse(recorder.file(RecorderFixture.LOOP_NEW).exists());
        assertFalse(new File(AppConfig.CYCLE_DIR, "FILE170101-000000.MP4").exists());
        assertEquals(Arrays.asList("#", "161231-070000"), names(loop).subList(0, 2));
        assertEquals(View.GONE, toolBar.getVisibility());

        Fragment event = tab(controller, 1);
        ((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        waitFor(() -> !items(event).isEmpty());
        cell(event, "161229-100000").performLongClick();
        // Select all in the event tab downloads all three recordings, leaving exactly three files
        // in EVENT_DIR.
        click(event, R.id.tv_select_all);
        click(event, R.id.ib_download);
        waitFor(() -> item(event, "161229-100000").downLoadStatus == 1 && item(event, "161231-090000").downLoadStatus == 1);
        assertEquals(3, new File(AppConfig.EVENT_DIR).list().length);
        cell(event, "161231-090000").performLongClick();
        click(event, R.id.ib_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> item(event, "161231-090000") == null);
        assertFalse(recorder.file(RecorderFixture.EVENT).exists());
        assertFalse(new File(AppConfig.EVENT_DIR, "EMER161231-090000.MP4").exists());
        assertEquals(Arrays.asList("#", "161230-100000", "#", "161229-100000"), names(event));
    }

    private static String playing(VideoPlayerActivity player) {
        // Reads the player's private url field, which holds a recorder URL or a local path.
        return ReflectionHelpers.getField(player.getVideoPlayer(), "url");
    }

    /** Taps a recording and opens the screen the tap starts. */
    private static ActivityController<VideoPlayerActivity> play(Fragment tab, String stamp) {
        cell(tab, stamp).performClick();
        Intent intent = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // the extras cross to the new screen as a copy, as on a device
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Robolectric.buildActivity(VideoPlayerActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
    }

    @Test
    public void playDownloadAndDeleteFromThePlayer() throws Exception {
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment loop = tab(controller, 0);
        write(recorder.file("/SD/Normal/F/FILE170101-000000.MP4"));
        pullToRefresh(loop);
        waitFor(() -> item(loop, "170101-000000") != null);
        ActivityController<VideoPlayerActivity> player = play(loop, "161231-080000");
        // Playing from the list starts with the recorder URL. After the player's download the
        // player switches to the local file, and the browser's row also gets the local path,
        // although the player received only a parcelled copy.
        assertEquals(recorder.url(RecorderFixture.LOOP_NEW), playing(player.get()));
        player.get().findViewById(R.id.ib_download).performClick();
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        File saved = new File(AppConfig.CYCLE_DIR, "FILE161231-080000.MP4");
        waitFor(() -> item(loop, "161231-080000").downLoadStatus == 1 && !progress.isShowing());
        assertEquals(100, progress.getProgress());
        assertEquals(saved.getPath(), item(loop, "161231-080000").filePath);
        assertTrue(saved.isFile());
        assertEquals(saved.getPath(), playing(player.get()));
        player.pause().stop().destroy();

        // A second play of the same row opens the local copy.
        player = play(loop, "161231-080000");
        assertEquals(saved.getPath(), playing(player.get()));
        player.pause().stop().destroy();

        player = play(loop, "170101-000000");
        // The browser is stopped, as it would be behind the player. The player's delete must still
        // remove the row, and the restarted browser shows 161231-080000 first again.
        controller.pause().stop();
        player.get().findViewById(R.id.ib_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VideoPlayerActivity shown = player.get();
        waitFor(() -> shown.isFinishing());
        assertEquals(app.getString(R.string.rem_video_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.file("/SD/Normal/F/FILE170101-000000.MP4").exists());
        assertNull(item(loop, "170101-000000"));
        controller.restart().resume();
        assertEquals(Arrays.asList("#", "161231-080000"), names(loop).subList(0, 2));
    }

    @Test
    public void whileAnotherRecorderRequestRunsTheLoopTabIsBusy() {
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment loop = tab(controller, 0);
        RecyclerView list = list(loop);
        // Jumps to the last row without reporting the idle state, so nothing loads yet; the last
        // cell is taken before the tab switch.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        View last = cell(loop, "161230-210000");
        ((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        String busy = app.getString(R.string.dvr_system_busy);

        // Load more and refresh are both refused with the busy toast; the footer shows 5 and the
        // refresh indicator is off.
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(busy, ShadowToast.getTextOfLatestToast());
        assertEquals(5, footer(loop));
        ShadowToast.reset();
        pullToRefresh(loop);
        assertEquals(busy, ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) loop.getView().findViewById(R.id.srl_video)).isRefreshing());
        // a tap plays three seconds later, once however often it came
        last.performClick();
        last.performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The one player start carries the recorder URL of the tapped row, and no second start
        // follows.
        assertEquals(recorder.url("/SD/Normal/F/FILE161230-210000.MP4"), ((FileBrowser) intent.getSerializableExtra("localMediaFile")).filePath);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aPauseBeforeThePlaybackSwitchOrALoadMoreLeavesTheTabsWorking() throws Exception {
        // Six more event recordings on 161228 give the event tab a second page, so reaching its
        // end has something to load.
        for (int hour = 11; hour < 17; hour++) {
            write(recorder.file("/SD/Event/F/EMER161228-" + hour + "0000.MP4"));
        }
        ActivityController<DvrFileBrowserActivity> controller = Robolectric.buildActivity(DvrFileBrowserActivity.class).setup();
        browser = controller;
        // Pause and resume come before the delayed tab setup, which must still run afterwards.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> tab(controller, 0) != null && !items(tab(controller, 0)).isEmpty());
        Fragment loop = tab(controller, 0);
        Fragment event = tab(controller, 1);
        ((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        waitFor(() -> !items(event).isEmpty());

        // both tabs wait to load more when the screen pauses; taps work again after it
        scrollToEnd(event);
        scrollToEnd(loop);
        assertEquals(2, footer(event));
        assertEquals(2, footer(loop));
        // After this pause and resume, taps in either tab start an activity straight away, with no
        // delay.
        controller.pause().resume();
        cell(event, "161231-090000").performClick();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
        cell(loop, "161231-070000").performClick();
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aPauseHoldsTheDownloadQueuesAndAResumeGoesOn() {
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment loop = tab(controller, 0);
        Fragment event = tab(controller, 1);
        ((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        waitFor(() -> !items(event).isEmpty());
        cell(loop, "161231-080000").performLongClick();
        cell(loop, "161231-070000").performClick();
        cell(event, "161231-090000").performLongClick();
        cell(event, "161230-100000").performClick();
        // Two rows are queued in each tab. The pause lets each running download finish but holds
        // each second row: neither is downloading and both stay at status 0.
        loop.getView().findViewById(R.id.ib_download).performClick();
        event.getView().findViewById(R.id.ib_download).performClick();
        controller.pause();
        waitFor(() -> item(loop, "161231-080000").downLoadStatus == 1 && item(event, "161231-090000").downLoadStatus == 1);
        ShadowLooper.idleMainLooper();
        for (FileBrowser next : new FileBrowser[] {item(loop, "161231-070000"), item(event, "161230-100000")}) {
            assertFalse(next.isDownloading);
            assertEquals(0, next.downLoadStatus);
        }

        // Resume continues both queues. Both second rows finish, the event copy is on disk and
        // both tool bars close.
        controller.resume();
        waitFor(() -> item(loop, "161231-070000").downLoadStatus == 1 && item(event, "161230-100000").downLoadStatus == 1);
        assertTrue(new File(AppConfig.EVENT_DIR, "EMER161230-100000.MP4").isFile());
        assertEquals(View.GONE, loop.getView().findViewById(R.id.share_tool_bar).getVisibility());
        assertEquals(View.GONE, event.getView().findViewById(R.id.share_tool_bar).getVisibility());
    }

    @Test
    public void aDeleteTheRecorderNeverAnswersKeepsTheCopyAndTheEntry() throws Exception {
        // Local copies with a stamp the recorder lacks, one per folder, so the entry appears in
        // both tabs.
        File[] copies = {new File(AppConfig.CYCLE_DIR, "FILE161228-120000.MP4"), new File(AppConfig.EVENT_DIR, "EMER161228-120000.MP4")};
        for (File copy : copies) {
            write(copy);
        }
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment event = tab(controller, 1);
        ((ViewPager) controller.get().findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        waitFor(() -> !items(event).isEmpty());
        // With the recorder stopped, each delete gets no answer. The tool bar still closes, but
        // the entry and the local copy both stay.
        recorder.stop();
        for (Fragment tab : new Fragment[] {tab(controller, 0), event}) {
            cell(tab, "161228-120000").performLongClick();
            click(tab, R.id.ib_delete);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> tab.getView().findViewById(R.id.share_tool_bar).getVisibility() == View.GONE);
            assertNotNull(item(tab, "161228-120000"));
        }
        assertTrue(copies[0].exists() && copies[1].exists());
    }

    @Test
    public void localCopiesMergeWithTheRecordersListAndItsEntryWins() throws Exception {
        // One local copy of a recording the recorder also has, and one of a recording it lacks.
        write(new File(AppConfig.CYCLE_DIR, "FILE161231-080000.MP4"));
        File gone = new File(AppConfig.CYCLE_DIR, "FILE161228-120000.MP4");
        write(gone);
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment loop = tab(controller, 0);
        // The shared recording is listed once, with the recorder's URL and status 0. The
        // local-only one gets its own day header at rows 10 and 11, with its local path and status
        // 1.
        assertEquals(Arrays.asList("#", "161231-080000"), names(loop).subList(0, 2));
        assertEquals(Arrays.asList("#", "161228-120000"), names(loop).subList(10, 12));
        assertEquals(recorder.url(RecorderFixture.LOOP_NEW), item(loop, "161231-080000").filePath);
        assertEquals(0, item(loop, "161231-080000").downLoadStatus);
        assertEquals(gone.getPath(), item(loop, "161228-120000").filePath);
        assertEquals(1, item(loop, "161228-120000").downLoadStatus);
        // Although the recorder's entry wins in the list, playing it opens the local copy's
        // absolute path.
        ActivityController<VideoPlayerActivity> player = play(loop, "161231-080000");
        assertEquals(new File(AppConfig.CYCLE_DIR, "FILE161231-080000.MP4").getAbsolutePath(), playing(player.get()));
        player.pause().stop().destroy();

        // Deleting the local-only row removes its file and its header, so 12 rows become 10.
        cell(loop, "161228-120000").performLongClick();
        click(loop, R.id.ib_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> item(loop, "161228-120000") == null);
        assertFalse(gone.exists());
        assertEquals(10, items(loop).size());
    }

    @Test
    public void theDownloadQueueGoesOnAfterAFailureAndStopsForStorageOrWifi() throws Exception {
        ActivityController<DvrFileBrowserActivity> controller = open();
        Fragment loop = tab(controller, 0);
        // Removing LOOP_NEW from the card makes the download of 161231-080000 fail.
        assertTrue(recorder.file(RecorderFixture.LOOP_NEW).delete());
        cell(loop, "161231-080000").performLongClick();
        cell(loop, "161231-070000").performClick();
        click(loop, R.id.ib_download);
        // The queue moves on: 070000 finishes, while 080000 stays waiting at status 0 with no
        // local file, and the bar still closes.
        waitFor(() -> item(loop, "161231-070000").downLoadStatus == 1);
        assertTrue(item(loop, "161231-080000").isWaitForDownload);
        assertEquals(0, item(loop, "161231-080000").downLoadStatus);
        assertFalse(new File(AppConfig.CYCLE_DIR, "FILE161231-080000.MP4").exists());
        assertEquals(View.GONE, loop.getView().findViewById(R.id.share_tool_bar).getVisibility());

        // With only 20 available blocks the download is refused with the not-enough-memory toast.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 20);
        cell(loop, "161231-060000").performLongClick();
        click(loop, R.id.ib_download);
        assertEquals(app.getString(R.string.rem_sdcard_memory_not_enough), ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
        // With space restored but another network connected, the tap gives the disconnect toast,
        // and a second later nothing has been saved.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        click(loop, R.id.ib_download);
        assertEquals(app.getString(R.string.rem_dvr_disconnect_download_pause), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(new File(AppConfig.CYCLE_DIR, "FILE161231-060000.MP4").exists());
    }

    @Test
    public void thePlayerStopsForStorageAndItsCancelRemovesThePartialFile() throws Exception {
        // 200000 bytes sent at 20000 bytes per second take about ten seconds, so the download is
        // still running when it is cancelled.
        MockWebServer slow = new MockWebServer();
        slow.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200000])).throttleBody(20000, 1, TimeUnit.SECONDS));
        FileBrowser recording = new FileBrowser();
        recording.fileName = "FILE161231-080000.MP4";
        recording.filePath = slow.url(RecorderFixture.LOOP_NEW).toString();
        // The player is opened directly, with a recording whose path points at the slow server and
        // CYCLE_DIR as the save folder.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("localMediaFile", recording)
                .putExtra("dir", AppConfig.CYCLE_DIR);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // With low space first, the tap only toasts.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 20);
        player.findViewById(R.id.ib_download).performClick();
        assertEquals(app.getString(R.string.rem_sdcard_memory_not_enough), ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);

        player.findViewById(R.id.ib_download).performClick();
        File partial = new File(AppConfig.CYCLE_DIR, recording.fileName);
        // Waits until bytes reach the partial file; the progress dialog must be showing by then.
        waitFor(() -> partial.length() > 0);
        ShadowLooper.idleMainLooper();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Cancel removes the partial file. It is checked again after 300 ms so a late write cannot
        // bring it back unseen, and the player still plays the remote URL.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !partial.exists());
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(partial.exists());
        assertEquals(recording.filePath, playing(player));
        slow.shutdown();
    }
}
