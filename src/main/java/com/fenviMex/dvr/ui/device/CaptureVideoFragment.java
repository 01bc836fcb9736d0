/*
 * Lists the video files reported by the device in a two-column grid grouped by date. It downloads
 * every listed file that is not held yet into AppConfig.SHARE_VIDEO_DIR, and lets the user tick
 * files and delete them. A pull to refresh loads the first page through loadPage, first calling
 * connectAndRefresh to enter playback when not connected, and scrolling to the end loads later
 * pages through loadNextPage. Both parse the reply and fill pendingDownloads, which downloadFile
 * drains one file at a time, each request's onAfter starting the next unless paused. Deletion also
 * runs one request at a time. Page loads and deletions set DvrApp.isRequesting, and every device
 * request first cancels the heartbeat tag.
 */
package com.fenviMex.dvr.ui.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenviMex.dvr.BaseFragment;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.adapter.FileListAdapter;
import com.fenviMex.dvr.app.DvrApp;
import com.fenviMex.dvr.event.DeleteFileEvent;
import com.fenviMex.dvr.event.DownloadFileEvent;
import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.ui.activity.VideoDetailsActivity;
import com.fenviMex.dvr.ui.fragment.OnFragmentInteractionListener;
import com.fenviMex.dvr.ui.widget.AutoLoadRecyclerView;
import com.fenviMex.dvr.utils.DeviceUtils;
import com.fenviMex.dvr.utils.FileUtils;
import org.m4m.controls.Logger;
import com.fenviMex.dvr.utils.StorageUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.camera.FileBrowserParser;
import dvr.oneed.com.ait_wifi_lib.camera.FileManager;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as the click listener of the toolbar and download bar buttons; onClick dispatches by
 * view id.
 */
public class CaptureVideoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; notifyListener does nothing while it
     * is null.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Rows handed to FileListAdapter; every lookup, removal, selection and merge in this class
     * walks it and uses only its FileBrowser entries.
     */
    private ArrayList<ListItem> listItems;

    private SwipeRefreshLayout swipeRefresh;
    private AutoLoadRecyclerView videoList;
    /**
     * Set to true here only after enterPlayback answers with OK; while false, a pull to refresh
     * calls connectAndRefresh instead of loading directly.
     */
    public boolean isConnected;
    private Context appContext;
    private WifiManager wifiManager;
    public FileListAdapter adapter;
    Handler handler;
    /**
     * The first page asks for pageSize (10) entries from offset 0 and each later page for
     * pageSizeMore (6); pageIndex stays -1 until a first full page sets it to 1, then counts the
     * full later pages.
     */
    private int pageSize = 10, pageSizeMore = 6, pageIndex = -1;

    /**
     * noMoreData stops onLoad from fetching once a page comes back short; firstPageLoaded makes
     * refreshIfConnected load only once.
     */
    private boolean noMoreData = false, firstPageLoaded = false;
    /**
     * Queue head being fetched; the download callbacks raise its try count and mark it downloaded.
     */
    private FileBrowser currentDownload;
    /**
     * Files ticked in selection mode, in tap order; the delete chain consumes it from the front.
     */
    private List<FileBrowser> selectedFiles;
    /**
     * Device files not held yet, filled by filterDownloaded and queueMissingDownloads and drained
     * from the front by startDownload.
     */
    private ArrayList<FileBrowser> pendingDownloads;
    /**
     * With a batch size of 1, handleFile merges each finished file into the grid as soon as it
     * arrives.
     */
    private int downloadBatchSize = 1;
    /**
     * Finished downloads waiting for updateDownloadedList, which merges them into the grid and
     * empties this list.
     */
    private List<FileBrowser> downloadedFiles;
    /**
     * Taps and refresh are blocked by these: selectionMode while ticking, deleting during a delete
     * chain, loading while a page request is pending.
     */
    private boolean selectionMode = false, deleting = false, loading = false;
    /**
     * Saved at tap time so openDetailsRunnable can open the details screen with the same list and
     * index when it runs later.
     */
    private ArrayList<FileBrowser> detailsList;
    private int detailsPosition;
    /**
     * localFilePath is the target of the running download, removed again if it fails; downloadTag
     * is the tag pauseDownload cancels.
     */
    private String localFilePath, downloadTag;
    /**
     * Set when a DeleteFileEvent removes a listed file, and reset whenever the details screen is
     * opened.
     */
    private boolean deleted = false;

    private View shareToolBar, downloadBar;
    private ImageButton download, delete, downloadControl, closeDownloadBar;
    private TextView cancel, selectAllText, downloadTip, dataCountText;
    private ProgressBar downloadProgress;
    /**
     * Lets onError tell a cancel made by pauseDownload from a real failure, so a pause is not
     * counted as a failed try.
     */
    private boolean downloadPaused = false;
    /**
     * True from a download's onBefore until the queue empties or pauseDownload runs; new pages
     * start the queue only while it is false.
     */
    private boolean downloading = false;
    /**
     * True when DeviceUtils reports exactly one camera; each parsed page is then emptied before
     * use, so nothing from it is listed or queued.
     */
    private boolean clearOnLoad = false;

    /**
     * position is not read; each call returns a new fragment without arguments.
     */
    public static CaptureVideoFragment newInstance(int position) {
        return new CaptureVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDetach, so delete and download events reach the
        // fragment only between those two calls.
        EventBus.getDefault().register(this);
        // Main-looper handler for the delayed page load and the delayed opening of details;
        // onDetach removes both runnables.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cpature_video, container, false);
        // initData must run first, because the adapter created in initViews takes listItems and
        // the selection code uses the lists made there.
        initData();
        initViews(view);
        return view;
    }

    private void initData() {
        listItems = new ArrayList<>();
        selectedFiles = new ArrayList<>();
        pendingDownloads = new ArrayList<>();
        downloadedFiles = new ArrayList<>();
        appContext = DvrApp.getInstance().getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        clearOnLoad = DeviceUtils.getCameraCount(getActivity())==1;
    }

    private void initViews(View view) {
        shareToolBar = view.findViewById(R.id.share_tool_bar);
        download = (ImageButton) view.findViewById(R.id.ib_download);
        delete = (ImageButton) view.findViewById(R.id.ib_delete);
        cancel = (TextView) view.findViewById(R.id.tv_cancel_select);
        selectAllText = (TextView) view.findViewById(R.id.tv_select_all);
        download.setOnClickListener(this);
        delete.setOnClickListener(this);
        cancel.setOnClickListener(this);
        selectAllText.setOnClickListener(this);

        downloadBar = view.findViewById(R.id.download_bar);
        downloadBar.setVisibility(View.GONE);
        dataCountText = (TextView) view.findViewById(R.id.data_count);
        downloadProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        downloadTip = (TextView) view.findViewById(R.id.download_tip);
        downloadControl = (ImageButton) view.findViewById(R.id.download_control);
        closeDownloadBar = (ImageButton) view.findViewById(R.id.download_bar_close);
        downloadControl.setOnClickListener(this);
        closeDownloadBar.setOnClickListener(this);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.srl_video);
        swipeRefresh.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        videoList = (AutoLoadRecyclerView) view.findViewById(R.id.xrv_media);
        adapter = new FileListAdapter(listItems, DvrApp.getInstance().getApplicationContext(), new FileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FileBrowser item) {
                // Taps are ignored while a delete chain or page load runs; a running download is
                // paused before the tap is handled.
                if (deleting || loading) return;
                if (downloading) pauseDownload();

                if (selectionMode) {
                    // In selection mode a tap only flips the tick and keeps selectedFiles in step
                    // with it.
                    item.selector = !item.selector;
                    adapter.notifyItemChanged(position);
                    if (item.selector) {
                        selectedFiles.add(item);
                    } else {
                        selectedFiles.remove(item);
                    }
                    // Unticking the last file leaves selection mode; any other state shows the
                    // selection toolbar.
                    if (selectedFiles.size() == 0) {
                        exitSelectionMode();
                    } else {
                        showSelectionBar();
                    }
                } else {
                    // findPosition fills this empty list with the file entries of listItems and
                    // returns the tapped file's index by filePath, or -1.
                    ArrayList<FileBrowser> allFiles = new ArrayList<>();
                    int detailsPosition = findPosition(allFiles, item);
                    detailsList = allFiles;
                    CaptureVideoFragment.this.detailsPosition = detailsPosition;
                    // While another device request is running, opening details is retried once
                    // after 3 seconds instead of being dropped; a later tap replaces a pending one.
                    handler.removeCallbacks(openDetailsRunnable);
                    if(DvrApp.isDeviceBusy||DvrApp.isRequesting){
                        handler.postDelayed(openDetailsRunnable, 3000);
                    }else{
                        Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                        intent.putExtra("localMediaFileList", allFiles);
                        intent.putExtra("video_position", detailsPosition);
                        intent.putExtra("dir", AppConfig.SHARE_VIDEO_DIR);
                        startActivity(intent);
                        deleted = false;
                    }
                }
            }
        });

        adapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser item) {
                if (deleting || loading) return;
                if (downloading) pauseDownload();
                // A long press always turns selection mode on, then toggles the pressed file
                // exactly as a tap in that mode would.
                enterSelectionMode();
                item.selector = !item.selector;
                adapter.notifyItemChanged(position);
                if (item.selector) {
                    selectedFiles.add(item);
                } else {
                    selectedFiles.remove(item);
                }
                if (selectedFiles.size() == 0) {
                    exitSelectionMode();
                } else {
                    showSelectionBar();
                }
            }
        });

        adapter.setMediaType(Constant.FILE_TYPE_VIDEO);
        adapter.setGridMode(true);
        GridLayoutManager layoutManager = new GridLayoutManager(DvrApp.getInstance().getApplicationContext(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every other view type fills one of the two grid columns.
                int itemViewType = adapter.getItemViewType(position);
                // view types 1 and 3 take the full row width
                if (itemViewType != 1 &&
                        itemViewType != 3) {
                    return 1;
                } else return 2;
            }
        });
        videoList.setLayoutManager(layoutManager);
        videoList.setAdapter(adapter);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during selection or deletion only stops the spinner, so the list cannot
                // change under the ticks.
                if(selectionMode||deleting){
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                if(isConnected){
                    startRefresh();
                }else{
                    connectAndRefresh();
                }
            }
        });
        videoList.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // No fetch after a short page or while ticking files.
                if (noMoreData||selectionMode) return;
                // On a busy device the load is dropped with a toast and footer state 5; otherwise
                // footer state 2 is shown and the request starts 2 seconds later through
                // loadPageRunnable, which onPause and onDetach remove.
                if(DvrApp.isDeviceBusy||DvrApp.isRequesting) {
                    videoList.setLoading(false);
                    loading=false;
                    showToast(getString(R.string.dvr_system_busy));
                    adapter.setFooterState(5);
                }else{
                    adapter.setFooterState(2);
                    videoList.setLoading(true);
                    loading = true;
                    handler.postDelayed(loadPageRunnable, 2000);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Loads the first page only when connected and not loaded yet; after firstPageLoaded is set it
     * does nothing.
     */
    public void refreshIfConnected(){
        if(isConnected&&!firstPageLoaded){
            startRefresh();
        }
    }

    /**
     * loading is set before the request so taps are blocked; loadPage clears it on a busy device
     * or in its onAfter.
     */
    private void startRefresh(){
        loading = true;
        loadPage(3);
    }

    private void connectAndRefresh(){
        // The playback request runs once the heartbeat is cancelled; a reply containing OK stores
        // c_model as m_preview, marks the fragment connected and loads the first page, while any
        // other reply or an error only stops the spinner.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            public void handleResponse(String response) {
                if (response != null && response.contains("OK")) {
                    SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                    isConnected = true;
                    startRefresh();
                } else {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Regrouping on every resume redraws changes made while another screen was shown, such as
        // entries marked by DownloadFileEvent, which are not redrawn when the event arrives.
        reloadAdapterData();
    }

    private void reloadAdapterData() {
        ArrayList<ListItem> newDataList = new ArrayList<>();
        ArrayList<FileBrowser> allFiles = getFileBrowsers();
        // groupByDate builds new rows from the file entries alone, since getFileBrowsers drops
        // every other row type.
        FileManager.getInstance().groupByDate(allFiles, newDataList);
        adapter.setData(newDataList);
    }

    /**
     * Fills allFiles as a side effect so the caller's list and the returned index agree; entries
     * match by filePath and the first match wins.
     */
    private int findPosition(ArrayList<FileBrowser> allFiles, FileBrowser fileBrowser) {
        for (ListItem entry : listItems) {
            if (entry instanceof FileBrowser) {
                allFiles.add((FileBrowser) entry);
            }
        }
        for (int i = 0; i < allFiles.size(); i++) {
            if (allFiles.get(i).filePath.equals(fileBrowser.filePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the next-page load that onLoad scheduled 2 seconds earlier.
     */
    Runnable loadPageRunnable = new Runnable() {
        @Override
        public void run() {
            loadNextPage(3);
        }
    };

    /**
     * Uses the list and index saved at tap time; it calls getActivity(), so it must not run after
     * detach, which is why onDetach removes it.
     */
    Runnable openDetailsRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
            intent.putExtra("localMediaFileList", detailsList);
            intent.putExtra("video_position", detailsPosition);
            intent.putExtra("dir", AppConfig.SHARE_VIDEO_DIR);
            startActivity(intent);
            deleted = false;
        }
    };

    /**
     * Removes the entry with the same filePath and sets deleted through mode 0; the adapter is not
     * notified here, so the next regroup redraws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        removeFileFromList(event.fileBrowser, 0);
        Logger.debug("Exigency onEventDeleteFile:" + new Gson().toJson(event.fileBrowser));
    }

    /**
     * Marks the first entry with the same fileName as downloaded and points it at the local path;
     * nothing is redrawn until a later regroup such as onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
        FileBrowser browser;
        for (int i = 0; i < listItems.size(); i++) {
            ListItem item = listItems.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.equals(event.fileBrowser.fileName)) {
                browser = (FileBrowser) item;
                browser.downLoadStatus = 1;
                browser.filePath = event.filePath;
                break;
            }
        }
        Logger.debug("download file event: " + event.filePath);
        Logger.debug("file name:" + event.fileBrowser.fileName);
    }

    /**
     * Removes only the first entry whose filePath matches; no match leaves the list as is. Mode 0
     * (delete event) sets deleted, mode 1 (own delete chain) does not.
     */
    private void removeFileFromList(FileBrowser removeCandidate, int mode) {
        int index = -1;
        for (int i = 0; i < listItems.size(); i++) {
            ListItem item = listItems.get(i);
            if (item instanceof FileBrowser) {
                FileBrowser browser = (FileBrowser) item;
                if (browser.filePath.equals(removeCandidate.filePath)) {
                    index = i;break;
                }
            }
        }
        if (index >= 0 && listItems.size() > 0) {
            listItems.remove(index);
            if(mode==0){
                deleted = true;
                Logger.debug("1. Exigency isDeleted:" + deleted);
            }
        }
    }

    /**
     * Removes only the first queued file with the same fileName; no match leaves the queue
     * unchanged.
     */
    private void removePendingFile(FileBrowser removeCandidate, int mode) {
        int index = -1;
        for (int i = 0; i < pendingDownloads.size(); i++) {
            if (pendingDownloads.get(i).fileName.equals(removeCandidate.fileName)) {
                index = i;
                break;
            }
        }
        if (index >= 0 && pendingDownloads.size() > 0) {
            pendingDownloads.remove(index);
        }
    }

    private void loadPage(final int dir) {
        // isDeviceBusy and isRequesting act as a shared lock across the app so only one device request
        // runs at a time; while either is set the refresh is dropped with a busy toast instead of
        // queued.
        if(DvrApp.isDeviceBusy||DvrApp.isRequesting){
            swipeRefresh.setRefreshing(false);
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
        }else{
            // isRequesting is set before the request, so a second load or a delete started
            // meanwhile sees the device as busy.
            OkHttpUtils.getInstance().cancelTag("heartbeat");
            DvrApp.isRequesting = true;
            // Asks for pageSize entries from offset 0 of listing dir; the request is tagged
            // load_data.
            CameraApi.getInstance().listFiles(DvrApp.getInstance().getApplicationContext(), dir,
                    0, pageSize, new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onBefore(Request request) {
                            super.onBefore(request);
                            DvrApp.isRequesting = true;
                            swipeRefresh.post(new Runnable() {
                                @Override
                                public void run() {
                                    swipeRefresh.setRefreshing(true);
                                }
                            });
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            showToast(appContext.getString(R.string.rem_data_load_fail_retry));
                        }

                        public void handleResponse(String response) {
                            Logger.debug(response);
                            // A reply holding the 404 page is taken as no data: the list stays as
                            // it was and onAfter still clears the flags.
                            if (response != null && !response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                                handleFirstPage(response, 200);
                                DvrApp.isRequesting = false;
                            }
                        }

                        @Override
                        public void onAfter() {
                            super.onAfter();
                            // onAfter runs after success and failure alike, so the spinner,
                            // loading and the shared flag are always reset here.
                            swipeRefresh.setRefreshing(false);
                            loading = false;
                            DvrApp.isRequesting = false;
                        }
                    }, "load_data");
        }
    }

    private void handleFirstPage(String response, int statusCode) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        FileManager fileManager = FileManager.getInstance();
        ArrayList<ListItem> newDataList = new ArrayList<>();
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> incoming = parser.parse(inputStream);
            if (clearOnLoad) incoming.clear();

            // Entries already downloaded go straight into the list; every other entry not held yet
            // is appended to pendingDownloads by filterDownloaded, so this call also fills the
            // download queue.
            ArrayList<FileBrowser> downloadedIncoming = filterDownloaded(fileManager.mergeWithShareVideoDir(incoming));
            ArrayList<FileBrowser> allFiles = getFileBrowsers();
            // The new rows come from the files already listed plus this page's entries that are
            // already downloaded.
            fileManager.mergeAndGroupByDate(downloadedIncoming, allFiles, newDataList);
            adapter.setData(newDataList);
            // Example: 7 entries against pageSize 10 set noMoreData, with footer state 3 when
            // listItems holds at least 10 rows and 0 otherwise.
            if (incoming.size() < pageSize) {
                noMoreData = true;
                if (listItems.size() >= pageSize) {
                    adapter.setFooterState(3);
                } else {
                    adapter.setFooterState(0);
                }
            } else {
                // pageIndex is only set on the first full page, so a later refresh does not rewind
                // paging; a short first page leaves it at -1 and sets noMoreData instead, until a
                // refresh brings a full one.
                noMoreData = false;
                if (pageIndex < 0) pageIndex = 1;
            }
            firstPageLoaded = true;
            Logger.debug("listData size = " + listItems.size());
            Logger.debug("willDownloadData size = " + pendingDownloads.size());
            // A running queue takes up the new files itself.
            if (pendingDownloads.size() > 0 && !downloading) {
                // The bar is shown in its running state with the queue length before the first
                // file is fetched.
                downloadBar.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
                downloadTip.setText(appContext.getString(R.string.rem_download_dvr_data));
                downloadControl.setImageResource(R.drawable.pause);
                dataCountText.setText("" + pendingDownloads.size());
                downloadPaused = false;
                startDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadNextPage(final int dir) {
        if(DvrApp.isDeviceBusy||DvrApp.isRequesting){
                videoList.setLoading(false);
                loading = false;
                showToast(getString(R.string.dvr_system_busy));
                adapter.setFooterState(5);
        }else{
            // Offset after the first page and pageIndex - 1 later pages: pageIndex 1 gives 10 + 6
            // × 0 = 10, pageIndex 2 gives 16, pageIndex 3 gives 22.
            int from = pageSize + pageSizeMore * (pageIndex - 1);
            OkHttpUtils.getInstance().cancelTag("heartbeat");
            DvrApp.isRequesting = true;
            // Asks for pageSizeMore entries from that offset under the load_data tag.
            CameraApi.getInstance().listFiles(DvrApp.getInstance().getApplicationContext(), dir,
                    from, pageSizeMore, new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onBefore(Request request) {
                            super.onBefore(request);
                            DvrApp.isRequesting = true;
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            showToast(appContext.getString(R.string.rem_data_load_fail_retry));
                        }

                        public void handleResponse(String response) {
                            Logger.debug(response);
                            if (response != null && !response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                                handleNextPage(response);
                                DvrApp.isRequesting = false;
                            }
                        }

                        @Override
                        public void onAfter() {
                            super.onAfter();
                            videoList.setLoading(false);
                            loading = false;
                            DvrApp.isRequesting = false;
                        }
                    }, "load_data");
            Logger.debug("page =" + pageIndex + ",from=" + from);
        }
    }

    private void handleNextPage(String response) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> incoming = parser.parse(inputStream);
            if (clearOnLoad) incoming.clear();

            // Entries of a later page are only queued, not listed; each reaches the grid through
            // updateDownloadedList once it has been downloaded.
            queueMissingDownloads(incoming);
            // A page shorter than 6 entries ends paging with footer state 3; a full one moves
            // pageIndex on, so the next offset grows by 6.
            if (incoming == null || incoming.isEmpty() || incoming.size() < pageSizeMore) {
                noMoreData = true;
                adapter.setFooterState(3);
            } else {
                pageIndex++;
            }

            // Scrolls back to the sixth row from the end while more pages remain and the list
            // holds more than 6 rows.
            if (listItems.size() > pageSizeMore && !noMoreData) {
                videoList.smoothScrollToPosition(listItems.size() - pageSizeMore);
            }

            Logger.debug("listData size = " + listItems.size());
            Logger.debug("more page list size = " + incoming.size());
            Logger.debug("willDownloadData size = " + pendingDownloads.size());
            // resumeDownload also clears the pause flag and shows the bar before fetching the
            // queue head.
            if (pendingDownloads.size() > 0 && !downloading) {
                resumeDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues, in reverse order, each incoming file whose fileName is not yet in listItems or
     * pendingDownloads; files already shown or queued are skipped.
     */
    private void queueMissingDownloads(ArrayList<FileBrowser> incoming) {
        for (int i = incoming.size() - 1; i >= 0; i--) {
            FileBrowser newFile = incoming.get(i);
            if (!containsFile(newFile)) {
                pendingDownloads.add(newFile);
            }
        }
    }

    /**
     * Walks incoming from the end, so the returned list and the queued files come out in reverse
     * of the parsed order; entries with downLoadStatus 1 are kept, all others not held yet are
     * queued.
     */
    private ArrayList<FileBrowser> filterDownloaded(ArrayList<FileBrowser> incoming) {
        ArrayList<FileBrowser> downloadedItems = new ArrayList<>();
        for (int i = incoming.size() - 1; i >= 0; i--) {
            FileBrowser newFile = incoming.get(i);
            if(newFile.downLoadStatus==1){
                downloadedItems.add(newFile);
            }else if(!containsFile(newFile)){
                pendingDownloads.add(newFile);
            }
        }
        return downloadedItems;
    }

    /**
     * A file held either in the queue or in the list counts as contained, so neither filter queues
     * it twice.
     */
    private boolean containsFile(FileBrowser newFile) {
        // Matched by fileName, in the queue as in the list.
        boolean contains = pendingDownloads.contains(newFile);
        for (int i = 0; i < listItems.size(); i++) {
            ListItem entry = listItems.get(i);
            if (entry instanceof FileBrowser) {
                FileBrowser old = (FileBrowser) entry;
                if (old.fileName.equals(newFile.fileName)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Returns a new list with only the FileBrowser entries of listItems, in their order; other row
     * types are dropped so regrouping does not copy them.
     */
    private ArrayList<FileBrowser> getFileBrowsers() {
        ArrayList<FileBrowser> allFiles = new ArrayList<>();
        for (int i = 0; i < listItems.size(); i++) {
            ListItem entry = listItems.get(i);
            if (entry instanceof FileBrowser) {
                allFiles.add((FileBrowser) entry);
            }
        }
        return allFiles;
    }

    public void notifyListener(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other host makes
        // attaching throw.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Delayed runnables are removed here so neither runs against a detached fragment.
        handler.removeCallbacks(openDetailsRunnable);
        handler.removeCallbacks(loadPageRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_all:
                selectAll();
                break;
            case R.id.tv_cancel_select:
                exitSelectionMode();
                break;
            case R.id.download_control:
                toggleDownload();
                break;
            case R.id.download_bar_close:
                downloadBar.setVisibility(View.GONE);
                // Closing the bar also pauses the queue; its files stay queued and restart on the
                // next page load or the resume button.
                pauseDownload();
                break;
            case R.id.ib_download:
                startDownload();
                break;
            case R.id.ib_delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Resumes only when files are queued; with an empty queue the button does nothing.
     */
    private void toggleDownload() {
        if (downloading) {
            pauseDownload();
        } else if (pendingDownloads.size() > 0) {
            resumeDownload();
        }
    }

    private void startDownload() {
        // With less than 10 by StorageUtils.getAvailableSpace, or off the saved Wi-Fi, the queue
        // is paused with a toast instead of started and keeps its files.
        if (StorageUtils.getAvailableSpace() < 10L) {
            showToast(appContext.getString(R.string.rem_sdcard_memory_not_enough));
            pauseDownload();
        } else if (!WifiUtils.isConnectedToSavedWifi(wifiManager, appContext)) {
            showToast(appContext.getString(R.string.rem_dvr_disconnect_download_pause));
            pauseDownload();
        } else {
            // Always fetches the queue head; every file uses the same tag, so pauseDownload's
            // cancel reaches whichever request is running.
            currentDownload = pendingDownloads.get(0);
            downloadTag = "tag_download_0";
            downloadFile(downloadTag, currentDownload.filePath, AppConfig.SHARE_VIDEO_DIR);
        }
    }

    private void downloadFile(String tag, String url, String folder) {
        String fileName = FileUtils.getFileName(url);
        // Kept in a field so onError can delete a partial file and handleFile can record the local
        // path; it is the same path FileCallBack writes to.
        localFilePath = folder + File.separator + fileName;
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        OkHttpUtils.get().url(url).tag(tag).build().execute(new FileCallBack(folder, fileName) {
            @Override
            public void onResponse(File file) {
                handleFile(file);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                downloading = true;
            }

            @Override
            public void onError(Call call, Exception e) {
                // A cancel from pauseDownload arrives here with downloadPaused set: finished files
                // are merged and the current file stays queued.
                if (downloadPaused) {
                    downloading = false;
                    updateDownloadedList();
                    Logger.debug("onError file download pause");
                } else {
                    // A real failure raises the try count and leaves the file at the queue head,
                    // so onAfter retries it; the third failure (count 3 > 2) drops it.
                    currentDownload.downloadTryTimes++;
                    if(currentDownload.downloadTryTimes>2){
                        removePendingFile(currentDownload, 1);
                    }
                }
                Logger.debug("onError file download");
                // The partial local file is deleted after every error, paused or failed.
                FileUtils.deleteFile(localFilePath);
            }

            public void handleFile(File file) {
                // The entry now points at its local copy and leaves the queue; the first check
                // merges each file at batch size 1, the second merges what is left once the queue
                // is empty.
                currentDownload.downLoadStatus = 1;
                currentDownload.filePath = localFilePath;
                downloadedFiles.add(currentDownload);
                removePendingFile(currentDownload, 1);
                if (downloadedFiles.size() == downloadBatchSize) {
                    updateDownloadedList();
                } else if (downloadedFiles.size() != 0 && pendingDownloads.size() == 0) {
                    updateDownloadedList();
                }
            }

            @Override
            public void inProgress(float progress, long total) {
                int percent = (int) (progress * 100);
                int mbSize = (int) (total / 1024 / 1024);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // onAfter runs after success and error; unless paused it starts the queue head
                // again, so a failed file is retried before later ones.
                if (pendingDownloads.size() > 0 && !downloadPaused) {
                    startDownload();
                }

                // An empty queue ends downloading and hides the bar.
                if (pendingDownloads.size() == 0) {
                    downloading = false;
                    downloadBar.setVisibility(View.GONE);
                }

                if (pendingDownloads.size() == 0 && downloadedFiles.size() != 0) {
                    updateDownloadedList();
                }
                // The count shown is the number of files still queued.
                dataCountText.setText("" + pendingDownloads.size());
            }
        });
    }

    /**
     * Flags are set before the cancel, so the resulting onError is taken as a pause and onAfter
     * does not start the next file.
     */
    private void pauseDownload() {
        downloading = false;
        downloadPaused = true;
        downloadProgress.setVisibility(View.GONE);
        downloadControl.setImageResource(R.drawable.download);
        downloadTip.setText(appContext.getString(R.string.rem_download_pause));
        OkHttpUtils.getInstance().cancelTag(downloadTag);
    }

    /**
     * Clears the pause, shows the bar in its running state and fetches the queue head.
     */
    private void resumeDownload() {
        downloadPaused = false;
        downloadBar.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.VISIBLE);
        downloadControl.setImageResource(R.drawable.pause);
        downloadTip.setText(appContext.getString(R.string.rem_download_dvr_data));
        dataCountText.setText("" + pendingDownloads.size());
        startDownload();
    }

    /**
     * Appends the finished files to the listed files, empties the buffer and regroups everything
     * by date.
     */
    private void updateDownloadedList() {
        ArrayList<ListItem> newDataList = new ArrayList<>();
        ArrayList<FileBrowser> allFiles = getFileBrowsers();
        allFiles.addAll(downloadedFiles);
        downloadedFiles.clear();
        FileManager.getInstance().groupByDate(allFiles, newDataList);
        adapter.setData(newDataList);
    }

    private void confirmDelete() {
        // With nothing selected no dialog is shown.
        if (selectedFiles.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getDeleteMessage());
        builder.setTitle(appContext.getString(R.string.prompt));
        builder.setPositiveButton(appContext.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // deleting blocks taps, refresh and paging until the last file's onAfter
                        // clears it.
                        deleting = true;
                        deleteFile(selectedFiles.get(0));
                    }
                });
        builder.setNegativeButton(appContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void deleteFile(final FileBrowser browser) {
        // The local thumbnail and the device path are both built from fileName; the device path is
        // under /SD/Share/F/.
        final String thumbFile = Constant.VIDEO_THUMBNAILS_DIR + File.separator+browser.fileName;
        final String path = "/SD/Share/F/" + browser.fileName;
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        CameraApi.getInstance().deletePath(appContext, path, "del_tag", new StringCallback() {
            // Set when the delete request fails, times out or is cancelled.
            boolean failed;

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                failed = true;
            }

            public void handleResponse(String response) {
                Logger.debug("delSingleFile onResponse=" + response);
            }

            // Local file, thumbnail and list entry are removed in onAfter once the device
            // answered the delete; a failed one keeps them, and the next file follows either way.
            @Override
            public void onAfter() {
                super.onAfter();
                if (!failed) {
                    // An entry whose filePath starts with http has no local copy, so only its
                    // thumbnail and row are removed.
                    if (!browser.filePath.startsWith("http")) {
                        FileUtils.deleteFile(browser.filePath);
                    }
                    FileUtils.deleteFile(thumbFile);
                    removeFileFromList(browser, 1);
                }
                selectedFiles.remove(browser);
                // Released before the next delete takes the lock again.
                DvrApp.isRequesting = false;
                if (selectedFiles.size() > 0) {
                    // The grid is redrawn after each file so removed rows disappear while the
                    // chain runs.
                    adapter.notifyDataSetChanged();
                    deleteFile(selectedFiles.get(0));
                } else {
                    // After the last file the flag is cleared, the remaining files are regrouped
                    // and selection mode is left.
                    deleting = false;
                    refreshAdapterFromList();
                    exitSelectionMode();
                }
            }
        });
    }

    /**
     * Regroups the remaining file entries by date; used after a delete chain has removed rows.
     */
    private void refreshAdapterFromList() {
        ArrayList<FileBrowser> files = getFileBrowsers();
        ArrayList<ListItem> newDataList = new ArrayList<>();
        FileManager.getInstance().groupByDate(files, newDataList);
        adapter.setData(newDataList);
    }

    private String getDeleteMessage() {
        return appContext.getString(R.string.sure_delete_video);
    }

    /**
     * Shows the tick box on every file row; ticks already set are kept.
     */
    private void enterSelectionMode() {
        selectionMode = true;
        for (ListItem entry : listItems) {
            if (entry instanceof FileBrowser) {
                FileBrowser fileBrowser = (FileBrowser) entry;
                fileBrowser.showSelector = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears selectedFiles and every row's tick and box, and hides the selection toolbar.
     */
    void exitSelectionMode() {
        selectionMode = false;
        selectedFiles.clear();
        shareToolBar.setVisibility(View.GONE);
        for (ListItem entry : listItems) {
            if (entry instanceof FileBrowser) {
                FileBrowser fileBrowser = (FileBrowser) entry;
                fileBrowser.showSelector = false;
                fileBrowser.selector = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears selectedFiles first so selecting all again does not add a file twice.
     */
    private void selectAll() {
        selectedFiles.clear();
        selectionMode = true;
        for (ListItem entry : listItems) {
            if (entry instanceof FileBrowser) {
                FileBrowser fileBrowser = (FileBrowser) entry;
                fileBrowser.showSelector = true;
                fileBrowser.selector = true;
                selectedFiles.add(fileBrowser);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The download button is hidden while files are ticked, leaving the other toolbar actions.
     */
    private void showSelectionBar() {
        shareToolBar.setVisibility(View.VISIBLE);
        download.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pause();
        }
        // Cancelling del_tag stops the running delete; its onAfter still runs and continues with
        // the next selected file.
        if (deleting) {
            // Only requests under del_tag are cancelled; the per-file onAfter still runs, keeps
            // that file and goes on with the next.
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }
        // Only the load state is cleared here; a request already sent still finishes and runs its
        // onAfter.
        if (loading) {
            videoList.setLoading(false);
            loading = false;
        }
        // Leaving the screen pauses the queue; it restarts from the download bar or on the next
        // page load.
        if (downloading) {
            pauseDownload();
        }
        // A page load scheduled by onLoad is dropped so it does not start while the fragment is
        // paused.
        handler.removeCallbacks(loadPageRunnable);
        Logger.debug("=================event fag pause");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
