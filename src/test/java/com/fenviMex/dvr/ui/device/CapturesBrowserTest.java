/*
 * Drives CaptureFileBrowserActivity against a RecorderFixture that serves a temporary card. setUp
 * adds thirteen photos over two days and two clips, so with the card's own files there are
 * fourteen photos and three clips. It also points the saved and current Wi-Fi SSID at the
 * recorder, registers free phone storage, clears the DvrApp flags and empties the share folders.
 * open builds the activity, runs three seconds of main-looper time and waits for the pager's
 * adapter. tab, list and row then reach a tab's fragment, its RecyclerView and a bound row, and
 * files counts the rows of view type 2.
 */
package com.fenviMex.dvr.ui.device;

import static dvr.oneed.com.ait_wifi_lib.RecorderFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenviMex.dvr.R;
import com.fenviMex.dvr.ui.activity.ImageDetailsActivity;
import com.fenviMex.dvr.ui.activity.VideoDetailsActivity;
import com.fenviMex.dvr.app.DvrApp;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.RecorderFixture;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

/** The captures browser (photos and clips taken from the phone) as the live view opens it. */
@RunWith(RobolectricTestRunner.class)
public class CapturesBrowserTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    private RecorderFixture fixture;
    private ActivityController<CaptureFileBrowserActivity> controller;

    @Before
    public void setUp() throws Exception {
        fixture = RecorderFixture.start(temp.getRoot());
        // 14 photos over two days (the card's own one among them) and three clips
        for (int i = 0; i < 13; i++) {
            // The first six names are IMG161230-103000 to IMG161230-153000, the rest
            // IMG161231-163000 to IMG161231-223000; for example, i = 12 gives
            // IMG161231-223000.JPG, the newest photo.
            put(String.format("/SD/Photo/F/IMG16123%d-%02d3000.JPG", i < 6 ? 0 : 1, 10 + i));
        }
        put("/SD/Share/F/SHARE161231-140000.MP4");
        put("/SD/Share/F/SHARE161231-150000.MP4");
        // The saved SSID and the SSID the WifiManager reports are the same, so the activity finds
        // the phone on the recorder's network.
        SharedPrefs.putString(app, AppConfig.WIFI_SSID_KEY, "Recorder_DVR_80");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Recorder_DVR_80");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Registers storage figures for external storage; aBusyRecorderOrAFullPhoneSaysSo lowers
        // the last figure to 2 to make the phone count as full.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
        // isRequesting and isDeviceBusy are static, and some tests set isRequesting to true, so
        // every test starts with both false.
        DvrApp.isRequesting = false;
        // the share folders are fixed at first use, so each test empties them
        for (String dir : new String[] {AppConfig.SHARE_PIC_DIR, AppConfig.SHARE_VIDEO_DIR}) {
            File[] copies = new File(dir).listFiles();
            for (File copy : copies == null ? new File[0] : copies) {
                copy.delete();
            }
        }
        DvrApp.isDeviceBusy = false;
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    private void put(String path) throws Exception {
        // Writes 5000 zero bytes at path on the fixture's card.
        Files.write(fixture.file(path).toPath(), new byte[5000]);
    }

    /** Opens the browser as the live view does and waits out its three seconds. */
    private CaptureFileBrowserActivity open() {
        controller = Robolectric.buildActivity(CaptureFileBrowserActivity.class,
                new Intent(app, CaptureFileBrowserActivity.class)).setup();
        // Advances the main looper's clock by three seconds, which runs the work the activity
        // delays before it browses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.dvr_viewpager);
        // waitFor polls until the pager has an adapter, because tab reads that adapter.
        waitFor(() -> pager.getAdapter() != null);
        return controller.get();
    }

    private static int files(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // View type 2 marks file rows, as opposed to date headers (1) and the footer (3).
            count += list.getAdapter().getItemViewType(i) == 2 ? 1 : 0;
        }
        return count;
    }

    private static Fragment tab(CaptureFileBrowserActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.dvr_viewpager);
        // The tests use the returned fragment's view directly, so this relies on getItem giving
        // back the fragment attached at that position.
        return ((CaptureFileBrowserActivity.CaptureFileAdapter) pager.getAdapter()).getItem(position);
    }

    private static RecyclerView list(Fragment tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.xrv_media);
    }

    /** The list's row at position, scrolled into view. */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // A row that is off screen has no holder, so scrolling and idling first lets the lookup
        // return one.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pullToRefresh(Fragment tab) {
        // The refresh listener is read from the layout's private mListener field and called
        // directly, which skips the swipe gesture.
        SwipeRefreshLayout layout = tab.getView().findViewById(R.id.srl_video);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String get(String path) throws Exception {
        // Reads path from the fixture's HTTP server as UTF-8 text; the back test reads the camera
        // status this way.
        try (InputStream in = new URL("http://" + fixture.host + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void photosLoadPageByPageAndTheClipTabLoadsItsClips() {
        CaptureFileBrowserActivity activity = open();
        // Opening the browser stores m_playback under c_model.
        assertEquals("m_playback", SharedPrefs.getString(app, "c_model", ""));
        Fragment photos = tab(activity, 0);
        RecyclerView photoList = list(photos);
        // the newest ten come down into the share photo folder, the download bar up meanwhile, and
        // show, a date row heading each day
        View downloadBar = photos.getView().findViewById(R.id.download_bar);
        waitFor(() -> downloadBar.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.rem_download_dvr_data), text(downloadBar, R.id.download_tip));
        waitFor(() -> files(photoList) == 10);
        assertEquals(View.GONE, downloadBar.getVisibility());
        // Each listed photo has first been downloaded into the share photo folder, so the folder
        // holds as many copies as the list shows.
        assertEquals(10, new File(AppConfig.SHARE_PIC_DIR).list().length);
        // Ten files plus one date row for each of the two days give 12 rows: a header at 0, seven
        // photos of the 31st, a header at 8, then three photos of the 30th.
        assertEquals(12, photoList.getAdapter().getItemCount());
        assertEquals("2016-12-31", ((TextView) row(photoList, 0)).getText().toString());
        assertEquals("IMG161231-223000.JPG", text(row(photoList, 1), R.id.file_name));
        assertEquals(app.getString(R.string.file_downloaded), text(row(photoList, 1), R.id.file_state));
        assertEquals("2016-12-30", ((TextView) row(photoList, 8)).getText().toString());

        // the end of the list asks for the next page: the last four
        row(photoList, 11);
        // An idle scroll state with the last row shown asks for the next page; the request waits
        // two seconds, hence idleFor.
        photoList.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> files(photoList) == 14);
        assertEquals(14, new File(AppConfig.SHARE_PIC_DIR).list().length);

        // a long press selects and shows the selection bar; the clip tab hides it and loads the clips
        row(photoList, 1).performLongClick();
        // After the long press the tab's selection bar is up, and turning to the other tab must
        // hide it.
        View bar = photos.getView().findViewById(R.id.share_tool_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        assertEquals(View.GONE, bar.getVisibility());
        Fragment clips = tab(activity, 1);
        waitFor(() -> files(list(clips)) == 3);
        assertEquals(3, new File(AppConfig.SHARE_VIDEO_DIR).list().length);
        // and back: the clip tab's selection bar goes
        row(list(clips), 1).performLongClick();
        View clipBar = clips.getView().findViewById(R.id.share_tool_bar);
        assertEquals(View.VISIBLE, clipBar.getVisibility());
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(0);
        assertEquals(View.GONE, clipBar.getVisibility());
    }

    @Test
    public void aPhotoOpensInItsListAndAClipInThePlayer() {
        CaptureFileBrowserActivity activity = open();
        RecyclerView photoList = list(tab(activity, 0));
        waitFor(() -> files(photoList) == 10);
        // Row 9 is the first photo of 30 December; without the two date rows above it, its index
        // among the ten files is 7.
        row(photoList, 9).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries all ten listed files, not only the tapped one.
        assertEquals(10, ((ArrayList<?>) intent.getSerializableExtra("localMediaFileList")).size());
        assertEquals(7, intent.getIntExtra("image_position", -1));
        ImageDetailsActivity details = Robolectric.buildActivity(ImageDetailsActivity.class, intent).setup().get();
        assertEquals("IMG161230-153000.JPG", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());

        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        RecyclerView clipList = list(tab(activity, 1));
        waitFor(() -> files(clipList) == 3);
        // The clip rows are a header, SHARE161231-150000, SHARE161231-140000, a header, then the
        // card's own clip; row 2 is therefore clip index 1.
        row(clipList, 2).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("video_position", -1));
        // The clip is passed as a position within the share video folder, and the player shows the
        // name of the file at that position.
        assertEquals(AppConfig.SHARE_VIDEO_DIR, intent.getStringExtra("dir"));
        VideoDetailsActivity player = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        assertEquals("SHARE161231-140000.MP4", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void selectedCapturesAreDeletedOnTheRecorderAndThePhoneAndTheListRegroups() {
        CaptureFileBrowserActivity activity = open();
        RecyclerView photoList = list(tab(activity, 0));
        waitFor(() -> files(photoList) == 10);
        // the three of 30 December
        row(photoList, 9).performLongClick();
        // The long press on row 9 starts selection, so plain clicks on rows 10 and 11 add to it
        // instead of opening them.
        row(photoList, 10).performClick();
        row(photoList, 11).performClick();
        tab(activity, 0).getView().findViewById(R.id.ib_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With all three 30 December photos gone, their date row goes too, and 12 rows become 8.
        waitFor(() -> photoList.getAdapter().getItemCount() == 8);
        assertEquals("2016-12-31", ((TextView) row(photoList, 0)).getText().toString());
        assertFalse(fixture.file("/SD/Photo/F/IMG161230-153000.JPG").exists());
        assertFalse(fixture.file("/SD/Photo/F/IMG161230-133000.JPG").exists());
        assertFalse(new File(AppConfig.SHARE_PIC_DIR, "IMG161230-143000.JPG").exists());
        // Each deleted photo is removed from the card and from the phone, leaving seven copies in
        // the share folder.
        assertEquals(7, new File(AppConfig.SHARE_PIC_DIR).list().length);
        assertEquals(View.GONE, tab(activity, 0).getView().findViewById(R.id.share_tool_bar).getVisibility());

        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        RecyclerView clipList = list(tab(activity, 1));
        waitFor(() -> files(clipList) == 3);
        row(clipList, 4).performLongClick();
        tab(activity, 1).getView().findViewById(R.id.ib_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only 30 December clip removes it and its date row, so five rows become
        // three.
        waitFor(() -> clipList.getAdapter().getItemCount() == 3);
        assertFalse(fixture.file(RecorderFixture.CLIP).exists());
        assertFalse(new File(AppConfig.SHARE_VIDEO_DIR, "SHARE161230-130000.MP4").exists());
    }

    @Test
    public void leavingBeforeTheSwitchOrTheNextPageAndComingBackGoesOn() {
        // left within the three seconds and back: the camera still switches and the photos come
        controller = Robolectric.buildActivity(CaptureFileBrowserActivity.class,
                new Intent(app, CaptureFileBrowserActivity.class)).setup();
        // The activity is left before its three seconds run out; after restart the switch to
        // m_playback and the first page must still happen.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.dvr_viewpager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals("m_playback", SharedPrefs.getString(app, "c_model", ""));
        RecyclerView photoList = list(tab(controller.get(), 0));
        waitFor(() -> files(photoList) == 10);

        // left while the next page waits its two seconds and back: a long press still selects
        row(photoList, 11);
        photoList.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        // Pausing and resuming while the next page is pending must not leave the list unable to
        // select.
        controller.pause().resume();
        row(photoList, 1).performLongClick();
        assertEquals(View.VISIBLE, tab(controller.get(), 0).getView().findViewById(R.id.share_tool_bar).getVisibility());
    }

    @Test
    public void aPullWhileDownloadingQueuesNothingTwiceAndAFullFirstPageLetsPagingGoOn() throws Exception {
        CaptureFileBrowserActivity activity = open();
        Fragment photos = tab(activity, 0);
        RecyclerView photoList = list(photos);
        waitFor(() -> files(photoList) == 10);
        for (int i = 0; i < 5; i++) {
            // Five newer photos, IMG170101-100000 to IMG170101-140000, appear on the card after
            // the first page has loaded.
            put("/SD/Photo/F/IMG170101-1" + i + "0000.JPG");
        }
        pullTwice(photos);
        // After the two pulls the list and the share folder both hold 15 files, so no photo was
        // queued twice.
        assertEquals(15, files(photoList));
        assertEquals(15, new File(AppConfig.SHARE_PIC_DIR).list().length);

        // three clips are a short first page; with ten older ones on the card a pull brings a full
        // one, and the end of the list then asks for the rest
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        Fragment clips = tab(activity, 1);
        RecyclerView clipList = list(clips);
        waitFor(() -> files(clipList) == 3);
        for (int i = 10; i < 20; i++) {
            // Ten older clips, SHARE161229-100000 to SHARE161229-190000, make thirteen on the
            // card.
            put("/SD/Share/F/SHARE161229-" + i + "0000.MP4");
        }
        pullTwice(clips);
        // The pull reloads a full first page of ten, and load-more at the end then brings the last
        // three.
        assertEquals(10, files(clipList));
        row(clipList, clipList.getAdapter().getItemCount() - 1);
        clipList.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> files(clipList) == 13);
        assertEquals(13, new File(AppConfig.SHARE_VIDEO_DIR).list().length);
        // Paging the clip tab leaves the photo tab's 15 files as they were.
        assertEquals(15, files(photoList));
    }

    /** Pulls to refresh, pulls again as the new files start to come down, and waits for them. */
    private static void pullTwice(Fragment tab) throws InterruptedException {
        View bar = tab.getView().findViewById(R.id.download_bar);
        pullToRefresh(tab);
        // one task at a time, so the downloads go no further before the second pull
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until the download bar shows, sleeping 1 ms
        // whenever the looper is idle, and fails after 10000 rounds.
        for (int wait = 0; bar.getVisibility() != View.VISIBLE; wait++) {
            assertTrue("timed out", wait < 10000);
            if (looper.isIdle()) {
                Thread.sleep(1);
            } else {
                looper.runOneTask();
            }
        }
        pullToRefresh(tab);
        // Done only when no camera request runs and the download bar has gone again.
        waitFor(() -> !DvrApp.isRequesting && bar.getVisibility() == View.GONE);
    }

    @Test
    public void aCaptureTheRecorderDoesNotDeleteStaysOnThePhoneAndInTheList() {
        CaptureFileBrowserActivity activity = open();
        Fragment photos = tab(activity, 0);
        RecyclerView photoList = list(photos);
        waitFor(() -> files(photoList) == 10);
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        Fragment clips = tab(activity, 1);
        RecyclerView clipList = list(clips);
        waitFor(() -> files(clipList) == 3);
        // the recorder is gone while a photo and a clip are deleted
        fixture.stop();
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(0);
        // With the recorder stopped, the photo delete cannot succeed on the card; the selection
        // bar still closes, but the photo stays listed and its copy stays.
        row(photoList, 1).performLongClick();
        photos.getView().findViewById(R.id.ib_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View photoBar = photos.getView().findViewById(R.id.share_tool_bar);
        waitFor(() -> photoBar.getVisibility() == View.GONE);
        assertEquals(10, files(photoList));
        assertTrue(new File(AppConfig.SHARE_PIC_DIR, "IMG161231-223000.JPG").exists());

        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        row(clipList, 1).performLongClick();
        clips.getView().findViewById(R.id.ib_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View clipBar = clips.getView().findViewById(R.id.share_tool_bar);
        waitFor(() -> clipBar.getVisibility() == View.GONE);
        // The clip delete behaves the same way: three files remain listed and the copy stays in
        // the share video folder.
        assertEquals(3, files(clipList));
        assertTrue(new File(AppConfig.SHARE_VIDEO_DIR, "SHARE161231-150000.MP4").exists());
    }

    @Test
    public void backReturnsTheCameraToPreview() throws Exception {
        CaptureFileBrowserActivity activity = open();
        waitFor(() -> files(list(tab(activity, 0))) == 10);
        // The status reply contains Idlemode while browsing; after back it must contain Videomode,
        // and c_model must be m_preview.
        assertTrue(get("/cmd?action=get&property=status").contains("Idlemode"));
        activity.onBackPressed();
        waitFor(activity::isFinishing);
        // get throws while the request fails, and the poll treats that as not yet.
        waitFor(() -> { try { return get("/cmd?action=get&property=status").contains("Videomode"); } catch (Exception e) { return false; } });
        assertEquals("m_preview", SharedPrefs.getString(app, "c_model", ""));
    }

    @Test
    public void aBusyRecorderOrAFullPhoneSaysSo() {
        // the phone is full: the photos stay on the recorder and the download pauses
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 2);
        // With only 2 available blocks the free-space check fails: a toast says so, nothing is
        // listed, and the tip shows the pause text.
        CaptureFileBrowserActivity activity = open();
        RecyclerView photoList = list(tab(activity, 0));
        waitFor(() -> app.getString(R.string.rem_sdcard_memory_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, files(photoList));
        assertEquals(app.getString(R.string.rem_download_pause), text(tab(activity, 0).getView(), R.id.download_tip));

        // while the recorder is busy with another command, the next page and the clips say so
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 60000, 51200);
        // Once storage is restored, the download control starts the downloads again, and the first
        // page fills.
        tab(activity, 0).getView().findViewById(R.id.download_control).performClick();
        waitFor(() -> files(photoList) == 10);
        // With isRequesting set, the load-more check shows the busy toast instead of loading.
        DvrApp.isRequesting = true;
        row(photoList, 11);
        photoList.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(app.getString(R.string.dvr_system_busy), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Turning to the clip tab while still busy shows exactly one more busy toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.dvr_system_busy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsWhileTheCameraIsBusyOpenLaterAndOneCameraKeepsTheClipTabToThePhone() throws Exception {
        // a one-camera recorder locks events instead of sharing clips: only the phone's copies show
        SharedPrefs.putString(app, AppConfig.CAMERA_NUM_KEY, "1");
        // One phone copy is placed in the share video folder before the browser opens.
        new File(AppConfig.SHARE_VIDEO_DIR).mkdirs();
        Files.write(new File(AppConfig.SHARE_VIDEO_DIR, "SHARE161229-080000.MP4").toPath(), new byte[10]);
        CaptureFileBrowserActivity activity = open();
        RecyclerView photoList = list(tab(activity, 0));
        waitFor(() -> files(photoList) == 10);
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(1);
        RecyclerView clipList = list(tab(activity, 1));
        // With one camera, the clip tab lists only that copy and downloads nothing from the card,
        // so the folder still holds a single file.
        waitFor(() -> files(clipList) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SHARE161229-080000.MP4", text(row(clipList, 1), R.id.file_name));
        assertEquals(1, new File(AppConfig.SHARE_VIDEO_DIR).list().length);

        // while a camera command runs, a photo tapped twice opens once, three seconds later,
        // still within its list
        DvrApp.isRequesting = true;
        ((ViewPager) activity.findViewById(R.id.dvr_viewpager)).setCurrentItem(0);
        // Two taps while isRequesting is set start nothing at once; three seconds later exactly
        // one detail activity starts.
        row(photoList, 2).performClick();
        row(photoList, 2).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Row 2 is the second photo of the 31st, index 1 among the files, and the whole list of
        // ten goes with it.
        assertEquals(1, intent.getIntExtra("image_position", -1));
        assertEquals(10, ((ArrayList<?>) intent.getSerializableExtra("localMediaFileList")).size());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
