/*
 * Checks the launcher activity under Robolectric, one step after another in a single test. It
 * seeds one photo and one clip into the share folders, then checks that the device page shows
 * first with exactly one DeviceFragment. A tap on the album tab must hide that page and fill two
 * lists. A new intent with fragment_num 0 must bring the device page back, and a recreate must not
 * add a second DeviceFragment.
 */
package com.fenviMex.dvr;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenviMex.dvr.ui.fragment.DeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import dvr.oneed.com.ait_wifi_lib.config.AppConfig;

/** The start: the launcher on its device page, and its album page over the share folders. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheDevicePageAndItsAlbumShowsTheShareFolders() throws Exception {
        for (String path : new String[] {AppConfig.SHARE_PIC_DIR + "/IMG161230-120000.JPG",
                AppConfig.SHARE_VIDEO_DIR + "/SHARE161230-130000.MP4"}) {
            // the share folders are fixed at first use, so other tests' files may be there
            File[] left = new File(path).getParentFile().listFiles();
            // listFiles returns null when the folder does not exist yet, so an empty array takes
            // its place and the loop does nothing.
            for (File file : left == null ? new File[0] : left) {
                file.delete();
            }
            // The folder is created after the clearing, so the write below succeeds even on a
            // first run.
            new File(path).getParentFile().mkdirs();
            Files.write(new File(path).toPath(), new byte[] {1});
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs the main-thread work that setup posted, such as fragment transactions, before any
        // visibility is read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_page).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.album_page).getVisibility());
        assertEquals(1, deviceFragments(activity));

        activity.findViewById(R.id.tab_album).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, activity.findViewById(R.id.device_page).getVisibility());
        int lists = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Only fragments whose root view is a RecyclerView are counted, and exactly two such
            // lists are expected.
            if (fragment.getView() instanceof RecyclerView) {
                // a date header and the one file
                assertEquals(2, ((RecyclerView) fragment.getView()).getAdapter().getItemCount());
                lists++;
            }
        }
        assertEquals(2, lists);

        // the live view returns to the device page
        controller.newIntent(new Intent().putExtra("fragment_num", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.device_page).getVisibility());
        // a rotation keeps one device page
        controller.recreate();
        assertEquals(1, deviceFragments(controller.get()));
        controller.pause().stop().destroy();
    }

    /**
     * Counts the DeviceFragment instances the activity holds; after recreate this must still be
     * one.
     */
    private static int deviceFragments(MainActivity activity) {
        int count = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            count += fragment instanceof DeviceFragment ? 1 : 0;
        }
        return count;
    }
}
