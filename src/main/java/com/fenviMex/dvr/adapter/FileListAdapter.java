/*
 * Turns a mixed list of date headers and files into rows, with one extra footer row whenever
 * footerState is non-zero. Each file cell shows its name, a play mark for videos, a selection box,
 * a download state and a thumbnail. Thumbnails are decoded at reduced size on one background
 * thread, kept in a 40-entry memory cache, and set on the main thread only if the view still wants
 * the same path. pause drops that thread's queue, and the next bind that needs a decode starts a
 * new thread.
 */
package com.fenviMex.dvr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenviMex.dvr.R;
import com.fenviMex.dvr.constant.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dvr.oneed.com.ait_wifi_lib.bean.DateHeaderItem;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;

/**
 * The recorder's file lists: date headers (view type 1), file cells (2) and a footer (3) showing
 * the paging state. The adapter works on the caller's list, which setData refills in place.
 * Thumbnails are local only: a downloaded image itself, or the copy in the thumbnails folder.
 */
public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, FileBrowser fileBrowser);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position, FileBrowser fileBrowser);
    }

    /**
     * This is the caller's list itself; setData and the row lookups work on it directly.
     */
    private final ArrayList<ListItem> data;
    private final Context context;
    private final OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /** 1 for videos, anything else for images. */
    private int mediaType;
    private boolean gridMode = true;
    /** 0 no footer, 2 loading the next page, 3 no more files, 5 the recorder is busy. */
    private int footerState;
    /**
     * sizeOf is not overridden, so the limit counts 40 bitmaps, not bytes.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<>(40);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by loadThumbnail and discarded by pause.
     */
    private ExecutorService decoder;

    public FileListAdapter(ArrayList<ListItem> data, Context context, OnItemClickListener listener) {
        this.data = data;
        this.context = context;
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
        notifyDataSetChanged();
    }

    /** Cells as grid tiles (thumbnail over name) or as rows (thumbnail beside name). */
    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
        notifyDataSetChanged();
    }

    public void setData(ArrayList<ListItem> items) {
        // When the caller passes the list the adapter already holds, clearing it would empty it
        // before the copy, so the copy is skipped.
        if (items != data) {
            data.clear();
            data.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setFooterState(int footerState) {
        this.footerState = footerState;
        notifyDataSetChanged();
    }

    public int getFooterState() {
        return footerState;
    }

    public String getName() {
        return mediaType == 1 ? "videos" : "images";
    }

    /** Drops the thumbnail decoding still queued; refresh() draws again. */
    public void pause() {
        if (decoder != null) {
            decoder.shutdownNow();
            decoder = null;
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with footerState 2 give 11 rows, and the last of them is the footer.
        return data.size() + (footerState == 0 ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the data is the footer, and getItemCount allows at most one such row.
        if (position >= data.size()) {
            return 3;
        }
        return data.get(position) instanceof DateHeaderItem ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 1 ? R.layout.item_date_header
                : viewType == 3 ? R.layout.item_footer : R.layout.item_file;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            ((TextView) view).setText(((DateHeaderItem) data.get(position)).getDate());
        } else if (viewType == 3) {
            // State 2 shows the spinner and the loading text, and 5 shows the busy text. Any other
            // non-zero state, 3 included, shows the no-more text.
            boolean loading = footerState == 2;
            view.findViewById(R.id.footer_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.footer_text)).setText(loading ? R.string.rem_loading
                    : footerState == 5 ? R.string.dvr_system_busy : R.string.footer_no_more);
        } else {
            final FileBrowser file = (FileBrowser) data.get(position);
            bindFile(view, file);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The adapter position is taken at click time so it stays right after
                        // inserts or removals; it can be RecyclerView.NO_POSITION while the row is
                        // being removed.
                        clickListener.onItemClick(v, holder.getAdapterPosition(), file);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onItemLongClick(v, holder.getAdapterPosition(), file);
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * A recycled view may have been bound in the other mode, so the orientation and the frame
     * width are set again on every bind. The state label follows a priority: first downloading
     * with its percentage, then waiting, then downloaded (downLoadStatus 1); otherwise it is
     * hidden.
     */
    private void bindFile(View view, FileBrowser file) {
        ((LinearLayout) view).setOrientation(gridMode ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        view.findViewById(R.id.file_frame).getLayoutParams().width = gridMode ? ViewGroup.LayoutParams.MATCH_PARENT
                : view.getResources().getDimensionPixelSize(R.dimen.file_row_thumb_width);
        ((TextView) view.findViewById(R.id.file_name)).setText(file.fileName);
        view.findViewById(R.id.file_play).setVisibility(mediaType == 1 ? View.VISIBLE : View.GONE);
        CheckBox check = (CheckBox) view.findViewById(R.id.file_check);
        check.setVisibility(file.showSelector ? View.VISIBLE : View.GONE);
        check.setChecked(file.selector);

        TextView state = (TextView) view.findViewById(R.id.file_state);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.file_progress);
        progress.setVisibility(file.isDownloading ? View.VISIBLE : View.GONE);
        progress.setProgress(file.progress);
        state.setVisibility(View.VISIBLE);
        state.setTextColor(ContextCompat.getColor(context, file.isWaitForDownload && !file.isDownloading
                ? R.color.text_dark : R.color.title_text));
        if (file.isDownloading) {
            state.setText(context.getString(R.string.fmt_file_progress, file.progress));
            state.setBackgroundResource(R.color.state_downloading);
        } else if (file.isWaitForDownload) {
            state.setText(R.string.file_waiting);
            state.setBackgroundResource(R.color.state_waiting);
        } else if (file.downLoadStatus == 1) {
            state.setText(R.string.file_downloaded);
            state.setBackgroundResource(R.color.state_downloaded);
        } else {
            state.setVisibility(View.GONE);
        }
        loadThumbnail((ImageView) view.findViewById(R.id.file_thumb), thumbnailOf(file));
    }

    /** The image file itself when it is on the phone, else its copy in the thumbnails folder, else null. */
    private String thumbnailOf(FileBrowser file) {
        // Videos always use the copy in the thumbnails folder, found by file name. An image uses
        // its own file when filePath points to an existing file, and otherwise the same folder
        // lookup.
        if (mediaType != 1 && file.filePath != null && new File(file.filePath).isFile()) {
            return file.filePath;
        }
        File copy = new File(Constant.VIDEO_THUMBNAILS_DIR, file.fileName);
        return copy.isFile() ? copy.getPath() : null;
    }

    private void loadThumbnail(final ImageView view, final String path) {
        // The tag records which path this view wants, so a decode that finishes after the view was
        // recycled for another file is dropped by the check below.
        view.setTag(path);
        Bitmap cached = path == null ? null : thumbnails.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // The placeholder replaces any bitmap left from the view's previous file while the decode
        // runs.
        view.setImageResource(R.drawable.thumb_placeholder);
        if (path == null) {
            return;
        }
        if (decoder == null) {
            // A single thread decodes in queue order, so thumbnails appear one at a time.
            decoder = Executors.newSingleThreadExecutor();
        }
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeSmall(path);
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cache is filled on the main thread, the same thread that reads it in
                        // loadThumbnail.
                        thumbnails.put(path, bitmap);
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /** Decodes an image at a fraction of its size, about 160 px wide. */
    private static Bitmap decodeSmall(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while the next step would still leave at least 160 px. Example:
        // a 1920 px wide image goes 1, 2, 4, 8 and stops because 1920/16 = 120, so it decodes 240
        // px wide. An unreadable file leaves the width below 160 and the second decode returns
        // null, which the caller skips.
        while (options.outWidth / (options.inSampleSize * 2) >= 160) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
