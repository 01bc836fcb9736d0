/*
 * Drives MainActivity's album page under Robolectric against real files. Before each test, the
 * photo and clip folders are emptied and refilled with one-byte files whose names carry a capture
 * date and time; then the activity is built and the album tab clicked. Helpers switch tabs, fetch
 * grid cells and open detail screens from the intent the activity started. After each click the
 * main looper is idled, so posted UI work has run before anything is asserted. The tests cover the
 * date-grouped grid, opening a file, selection through the edit bar, the delete dialog and
 * reloading after a restart.
 */
package com.fenviMex.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenviMex.dvr.event.ClearEvent;
import com.fenviMex.dvr.event.SelectAllEvent;
import com.fenviMex.dvr.ui.activity.ImageDetailsActivity;
import com.fenviMex.dvr.ui.activity.VideoDetailsActivity;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;

import static org.robolectric.Shadows.shadowOf;

/** The album page of MainActivity: the photos and clips on the phone, opened, selected and deleted. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /**
     * The assertions read the digits after the prefix as yymmdd-hhmmss: 161230 appears under the
     * header 2016-12-30. So the photos fall on two days (one on the 31st, two on the 30th), and
     * the two clips on two days, one each.
     */
    private static final String[] PHOTOS = {"IMG161230-110000.JPG", "IMG161230-120000.JPG", "IMG161231-090000.JPG"};
    private static final String[] CLIPS = {"SHARE161229-100000.MP4", "SHARE161230-130000.MP4"};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void openAlbum() throws Exception {
        // The files are written before the activity is built, so the album is filled from them.
        write(AppConfig.SHARE_PIC_DIR, PHOTOS);
        write(AppConfig.SHARE_VIDEO_DIR, CLIPS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.tab_album);
    }

    @After
    public void close() {
        // Only the activity is torn down. The folders are cleared by the next test's setup, not
        // here.
        controller.pause().stop().destroy();
    }

    private static void write(String dir, String... names) throws Exception {
        File folder = new File(dir);
        folder.mkdirs();
        // Removes leftovers from earlier tests, including files a test added itself, so counts
        // start from the constants.
        for (File old : folder.listFiles()) {
            old.delete();
        }
        for (String name : names) {
            Files.write(new File(folder, name).toPath(), new byte[] {1});
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Lets the work posted by the click run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The grid of the photos (0) or the clips (1), with that tab shown. */
    private RecyclerView list(int mediaType) {
        ((SmartTabLayout) activity.findViewById(R.id.album_tab)).getTabAt(mediaType).performClick();
        ShadowLooper.idleMainLooper();
        // The tab index is also the ViewPager position. FragmentPagerAdapter tags its pages
        // "android:switcher:<pager id>:<position>", and that page's root view is the grid.
        return (RecyclerView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.album_viewpager + ":" + mediaType).getView();
    }

    private static View cell(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        // Idling lets layout bind the cells. findViewHolderForAdapterPosition returns null for a
        // position with no bound holder, so the dereference would then throw.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean checked(RecyclerView list, int position) {
        return ((CheckBox) cell(list, position).findViewById(R.id.file_check)).isChecked();
    }

    private boolean barShown() {
        return activity.findViewById(R.id.album_edit_bar).getVisibility() == View.VISIBLE;
    }

    @Test
    public void photosAndClipsByDateOpenedSelectedAndDeleted() throws Exception {
        RecyclerView photos = list(0);
        GridLayoutManager grid = (GridLayoutManager) photos.getLayoutManager();
        // There are three cells per row, and a header spans all three while a file takes one.
        assertEquals(3, grid.getSpanCount());
        // newest day first: header, 1 photo, header, 2 photos
        assertEquals(5, photos.getAdapter().getItemCount());
        // Positions 0 and 2 are headers. Within a day the later time comes first, so 120000 is at
        // position 3 and 110000 at position 4.
        assertEquals("2016-12-31", text(cell(photos, 0)));
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
        assertEquals("2016-12-30", text(cell(photos, 2)));
        assertEquals("IMG161230-110000.JPG", text(cell(photos, 4).findViewById(R.id.file_name)));

        cell(photos, 3).performClick();
        // The detail screen receives all three photos, not just that day's two, and titles itself
        // with the tapped file's name.
        assertEquals("IMG161230-120000.JPG", opened(ImageDetailsActivity.class, 3));

        // A long click enters selection with that cell checked; later taps toggle cells instead of
        // opening them.
        cell(photos, 1).performLongClick();
        assertTrue(barShown());
        assertTrue(checked(photos, 1));
        cell(photos, 3).performClick();
        assertTrue(checked(photos, 3));
        cell(photos, 3).performClick();
        assertFalse(checked(photos, 3));
        // Photo 1 is still checked, so the bar stays up.
        assertTrue(barShown());

        // Select all, then cancel the dialog: the selection survives. Confirming removes every
        // photo from disk, empties the grid with its headers and ends selection.
        click(R.id.tv_select_all);
        confirmDelete(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(barShown());
        assertTrue(checked(photos, 4));
        confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertFalse(barShown());
        assertEquals(0, photos.getAdapter().getItemCount());
        assertEquals(0, new File(AppConfig.SHARE_PIC_DIR).list().length);

        RecyclerView clips = list(1);
        // Two headers plus one clip on each day. Position 3 is the older clip, and its screen
        // receives both clips.
        assertEquals(4, clips.getAdapter().getItemCount());
        cell(clips, 3).performClick();
        assertEquals("SHARE161229-100000.MP4", opened(VideoDetailsActivity.class, 2));
        // Only the newer clip is selected, so deleting leaves the older one on disk.
        cell(clips, 1).performLongClick();
        confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[SHARE161229-100000.MP4]", Arrays.toString(new File(AppConfig.SHARE_VIDEO_DIR).list()));
    }

    /** The title of the detail screen just opened, after checking that it got the whole list. */
    @SuppressWarnings("unchecked")
    private String opened(Class<? extends Activity> screen, int files) {
        // Pops the intent that the cell's click started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(files, ((ArrayList<FileBrowser>) intent.getSerializableExtra("localMediaFileList")).size());
        // Builds the detail screen from that intent only to read its title, then destroys it.
        ActivityController<? extends Activity> details = Robolectric.buildActivity(screen, intent).setup();
        String title = text(details.get().findViewById(R.id.tv_title));
        details.pause().stop().destroy();
        return title;
    }

    private void confirmDelete(int button) {
        click(R.id.tv_album_delete);
        // The latest dialog is the delete confirmation opened by the click just before.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectionFollowsTapsAndTheBarActsOnTheListShownOnly() {
        RecyclerView photos = list(0);
        cell(photos, 1).performLongClick();
        // events for the clips leave the photos' selection alone
        EventBus.getDefault().post(new SelectAllEvent(1));
        EventBus.getDefault().post(new ClearEvent(1));
        assertTrue(barShown());
        assertTrue(checked(photos, 1));
        assertFalse(checked(photos, 3));

        // a repeated select all adds no photo twice: unchecking the three leaves selection
        click(R.id.tv_select_all);
        click(R.id.tv_select_all);
        // The bar must still be shown before each tap; only the third uncheck leaves nothing
        // selected.
        for (int position : new int[] {1, 3, 4}) {
            assertTrue(barShown());
            cell(photos, position).performClick();
        }
        assertFalse(barShown());
        // With selection over, the cells hide their checkboxes.
        assertEquals(View.GONE, cell(photos, 1).findViewById(R.id.file_check).getVisibility());

        // the Select button enters selection with nothing checked; cancel drops the selection
        click(R.id.tv_album_select);
        assertTrue(barShown());
        cell(photos, 3).performClick();
        assertTrue(checked(photos, 3));
        click(R.id.tv_cancel_select);
        assertFalse(barShown());
        assertFalse(checked(photos, 3));
        // After cancel, a tap opens the photo again rather than toggling it.
        cell(photos, 3).performClick();
        assertEquals(ImageDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the other tab drops the selection of the list left
        cell(photos, 1).performLongClick();
        // Showing the clips tab hides the bar; returning shows photo 1 unchecked.
        list(1);
        assertFalse(barShown());
        list(0);
        assertFalse(checked(photos, 1));
    }

    @Test
    public void theListsReloadWhenShownAgainAndTheSelectionEnds() throws Exception {
        RecyclerView photos = list(0);
        cell(photos, 1).performLongClick();
        Files.write(new File(AppConfig.SHARE_PIC_DIR, "IMG161231-100000.JPG").toPath(), new byte[] {1});
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        // The restart reloads the folder: three headers are not involved, only two headers plus
        // four photos, and the earlier selection is dropped.
        assertEquals(6, photos.getAdapter().getItemCount());
        assertFalse(barShown());
        // a new selection deletes only what it shows
        cell(photos, 4).performLongClick();
        confirmDelete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, new File(AppConfig.SHARE_PIC_DIR).list().length);
        // Position 4 is now IMG161230-120000, so only it is deleted. IMG161231-090000, which was
        // checked before the reload, survives, which shows the old selection was not carried over.
        assertTrue(new File(AppConfig.SHARE_PIC_DIR, "IMG161231-090000.JPG").exists());
    }
}
