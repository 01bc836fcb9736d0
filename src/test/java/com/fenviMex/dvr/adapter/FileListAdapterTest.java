/*
 * Tests FileListAdapter on its own, without a RecyclerView. Each case fills the list it shares
 * with the adapter, and bind creates a holder for a row's view type and binds it the way a
 * RecyclerView would. The first test checks the view types of header, file and footer rows, and
 * how the footer's bar and text follow the footer state. The second test rebinds one file cell
 * after each change to its selection and download fields and checks what the cell shows.
 */
package com.fenviMex.dvr.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenviMex.dvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import dvr.oneed.com.ait_wifi_lib.bean.DateHeaderItem;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ArrayList<ListItem> list = new ArrayList<>();
    /**
     * The adapter is built on this same list, so items added to list reach the adapter without
     * setData; setData also fills it, as the size check shows.
     */
    private final FileListAdapter adapter = new FileListAdapter(list, context, null);

    private static FileBrowser file(String name) {
        FileBrowser file = new FileBrowser();
        file.fileName = name;
        file.filePath = "/SD/Normal/F/" + name;
        return file;
    }

    /**
     * Passes a bare FrameLayout as the parent and the view type the adapter reports for position,
     * binds, and returns the row's root view.
     */
    private View bind(int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context),
                adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void headersFilesAndAFooterThatFollowsTheFooterState() {
        adapter.setData(new ArrayList<ListItem>(Arrays.asList(new DateHeaderItem("2024-05-01"), file("A.MP4"), file("B.MP4"))));
        assertEquals(3, list.size());
        // state 0: no footer row
        assertEquals(3, adapter.getItemCount());
        // View type 1 is the date header at 0 and view type 2 is a file at 2; the footer row below
        // gets view type 3.
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(2, adapter.getItemViewType(2));

        // State 2 adds a footer row after the three items, so the count goes from 3 to 4 and the
        // footer sits at position 3.
        adapter.setFooterState(2);
        assertEquals(4, adapter.getItemCount());
        assertEquals(3, adapter.getItemViewType(3));
        View footer = bind(3);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.footer_progress).getVisibility());
        assertEquals(context.getString(R.string.rem_loading), text(footer, R.id.footer_text));

        // State 3 hides the progress bar and shows the no-more text; state 5 below shows the busy
        // text.
        adapter.setFooterState(3);
        footer = bind(3);
        assertEquals(View.GONE, footer.findViewById(R.id.footer_progress).getVisibility());
        assertEquals(context.getString(R.string.footer_no_more), text(footer, R.id.footer_text));
        adapter.setFooterState(5);
        assertEquals(context.getString(R.string.dvr_system_busy), text(bind(3), R.id.footer_text));
    }

    @Test
    public void aFileCellShowsItsSelectionAndDownloadState() {
        FileBrowser file = file("A.MP4");
        list.add(file);
        file.showSelector = true;
        file.selector = true;
        file.isWaitForDownload = true;
        // showSelector plus selector shows a checked box, and waiting for download shows the
        // waiting text while the bar stays hidden.
        View cell = bind(0);
        CheckBox check = (CheckBox) cell.findViewById(R.id.file_check);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertTrue(check.isChecked());
        assertEquals(context.getString(R.string.file_waiting), text(cell, R.id.file_state));
        assertEquals(View.GONE, cell.findViewById(R.id.file_progress).getVisibility());

        file.isWaitForDownload = false;
        file.isDownloading = true;
        file.progress = 42;
        cell = bind(0);
        ProgressBar progress = (ProgressBar) cell.findViewById(R.id.file_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(42, progress.getProgress());
        // A progress of 42 drives both the bar's value and the state text, giving 42%.
        assertEquals("42%", text(cell, R.id.file_state));

        file.isDownloading = false;
        file.downLoadStatus = 1;
        file.showSelector = false;
        // downLoadStatus 1 with no download running shows the downloaded text, and with
        // showSelector false the checkbox is gone.
        cell = bind(0);
        assertEquals(View.GONE, cell.findViewById(R.id.file_check).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.file_progress).getVisibility());
        assertEquals(context.getString(R.string.file_downloaded), text(cell, R.id.file_state));

        file.downLoadStatus = 0;
        // With status 0 and no waiting or downloading flag set, the state text is hidden
        // altogether.
        assertEquals(View.GONE, bind(0).findViewById(R.id.file_state).getVisibility());
    }
}
