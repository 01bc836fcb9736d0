/*
 * Shows the dashcam's event videos in a two-column grid, paged from the device through CameraApi
 * and merged with local files by FileManager into date-grouped rows. A swipe refresh or an outside
 * call to loadIfPlaybackReady loads the first page, switching the device into playback first if
 * needed; scrolling to the end queues a delayed load-more. Long-press starts selection mode, where
 * the toolbar downloads or deletes the selected files one after another, each request's onAfter
 * starting the next. Before each request the code cancels the "heartbeat" tag and sets the
 * app-wide DvrApp.isRequesting flag, which every loader also checks. EventBus events from other
 * screens mark files as deleted or downloaded in the shared item list.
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
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenviMex.dvr.BaseFragment;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.adapter.FileListAdapter;
import com.fenviMex.dvr.app.DvrApp;
import com.fenviMex.dvr.event.DeleteFileEvent;
import com.fenviMex.dvr.event.DownloadFileEvent;
import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.ui.activity.VideoPlayerActivity;
import com.fenviMex.dvr.ui.fragment.OnFragmentInteractionListener;
import com.fenviMex.dvr.ui.widget.AutoLoadRecyclerView;
import com.fenviMex.dvr.ui.widget.SpaceItemDecoration;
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
 * Registered on the default EventBus from onCreate until onDetach, so delete and download events
 * reach it even while another activity, such as the player, is in front.
 */
public class ExigencyVideoFragment extends BaseFragment implements View.OnClickListener {

    public static final int MODE_PLAYBACK = 1;

    /**
     * Built in initViews over fileItems; the methods below read fileItems again right after
     * setData to count rows and find entries.
     */
    public FileListAdapter fileListAdapter;
    /**
     * swipe refresh
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * auto load recycler view
     */
    private AutoLoadRecyclerView recyclerView;

    /**
     * Mixed list of rows: FileBrowser entries are files, and any other ListItem produced by the
     * date grouping is skipped by the instanceof checks throughout.
     */
    private ArrayList<ListItem> fileItems;

    /**
     * selected video browsers
     */
    private List<FileBrowser> selectedBrowsers;

    private View toolBarView;

    private ImageButton downloadButton;

    private ImageButton deleteButton;

    private TextView cancelSelectText;

    private TextView selectAllText;

    private OnFragmentInteractionListener fragmentListener;

    /**
     * handler
     */
    Handler mainHandler;

    /**
     * app context
     */
    private Context appContext;

    /**
     * Set once a first page has been parsed; loadIfPlaybackReady uses it so outside callers
     * trigger the first load only once.
     */
    private boolean firstPageLoaded = false;

    /**
     * Stays -1 until a first page comes back full, then becomes 1 and grows by one for each full
     * load-more page; it feeds the offset in loadMorePage.
     */
    private int currentPage = -1;

    /**
     * Number of files asked for in the first request, with offset 0.
     */
    private int pageSize = 8;

    /**
     * Number of files asked for in each load-more request.
     */
    private int loadMoreSize = 6;

    /**
     * Set when a page returns fewer files than requested; onLoad then stops asking for more.
     */
    private boolean noMoreData = false;

    /**
     * True while files are being picked; item clicks toggle selection instead of playing, and
     * refresh and load-more are refused.
     */
    private boolean selectionMode = false;

    /**
     * True from the delete confirmation until the delete chain has emptied selectedBrowsers;
     * blocks clicks, refresh and load-more.
     */
    private boolean deleting = false;

    /**
     * True while a page request is pending or queued, so item clicks are ignored until it ends.
     */
    private boolean loading = false;

    /**
     * Set when a DeleteFileEvent removed an entry, so onResume regroups the list; cleared again
     * when the player is started.
     */
    private boolean deleted = false;

    /**
     * OkHttp tag of the running file download, used to cancel it from an item click or from
     * onPause.
     */
    private String downloadRequestTag;

    /**
     * Local destination of the file being downloaded; onError deletes the partial file there and a
     * success stores it as the item's filePath.
     */
    private String downloadSavePath;

    /**
     * Last whole percent shown, so the adapter is refreshed only when the integer percent changes.
     */
    private int downloadProgress = 0;

    private WifiManager wifiManager;

    /**
     * Head of selectedBrowsers when downloadSelected ran; every download callback updates this
     * item.
     */
    private FileBrowser currentDownloadBrowser;

    /**
     * True from onBefore until onAfter of a download; the four toolbar actions do nothing while it
     * is set.
     */
    private boolean downloadInProgress = false;

    /**
     * Set in onAfter of a download; onPause only cancels when a download has started and not yet
     * finished.
     */
    private boolean downloadCompleted = false;

    /**
     * Tells the download's onError that the failure came from a deliberate cancel, so the item is
     * not put back in the queue.
     */
    private boolean downloadCancelled = false;

    /**
     * Set when a download finished while the fragment was not resumed; onResume then restarts the
     * chain.
     */
    private boolean resumeRequested = false;

    private FileBrowser clickedBrowser;

    /**
     * Static, so the value given to the most recent newInstance call is the one every instance
     * sees.
     */
    private static int fragmentType;


    /**
     * Creates the fragment and records the type in the static field rather than in fragment
     * arguments.
     */
    public static ExigencyVideoFragment newInstance(int type) {
        ExigencyVideoFragment fragment = new ExigencyVideoFragment();
        fragmentType = type;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The matching unregister is in onDetach, and mainHandler posts the delayed load-more on
        // the main thread.
        EventBus.getDefault().register(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exigency_video, container, false);
        // Must run before initViews, because the adapter is constructed with fileItems and
        // appContext.
        initData();
        initViews(view);
        return view;
    }

    /**
     * Creates fresh, empty lists each time the view is built, so rows loaded earlier are not kept
     * across view recreation.
     */
    private void initData() {
        fileItems = new ArrayList<>();
        selectedBrowsers = new ArrayList<>();
        appContext = DvrApp.getInstance().getApplicationContext();
        // WifiManager is kept for the connection check made before each download.
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    private void initViews(View view) {
        toolBarView = view.findViewById(R.id.share_tool_bar);
        downloadButton = (ImageButton) view.findViewById(R.id.ib_download);
        deleteButton = (ImageButton) view.findViewById(R.id.ib_delete);
        cancelSelectText = (TextView) view.findViewById(R.id.tv_cancel_select);
        selectAllText = (TextView) view.findViewById(R.id.tv_select_all);

        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelSelectText.setOnClickListener(this);
        selectAllText.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_video);
        refreshLayout.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

        recyclerView = (AutoLoadRecyclerView) view.findViewById(R.id.xrv_media);
        fileListAdapter = new FileListAdapter(fileItems, appContext, new FileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FileBrowser fileBrowser) {
                // Clicks are dropped while a delete chain or a page load runs, so the list is not
                // changed under those requests.
                if (!deleting && !loading) {
                    if (selectionMode) {
                        // drop a pending download
                        if (fileBrowser.selector && fileBrowser.isWaitForDownload) {
                            fileBrowser.isWaitForDownload = false;
                        }
                        // cancel a running download
                        if (fileBrowser.selector && fileBrowser.isDownloading) {
                            fileBrowser.isDownloading = false;
                            fileBrowser.progress = 0;
                            // Only one download runs at a time, under downloadRequestTag, so
                            // cancelling that tag stops this item's transfer.
                            OkHttpUtils.getInstance().cancelTag(downloadRequestTag);
                            // Makes the download's onError clear the queued flag instead of
                            // re-queuing, since the user deselected the item on purpose.
                            downloadCancelled = true;
                        }

                        // Flags are cleared first, then the toggle decides membership: selecting
                        // adds the item to selectedBrowsers, deselecting removes it.
                        fileBrowser.selector = !fileBrowser.selector;
                        fileListAdapter.notifyItemChanged(position);

                        if (fileBrowser.selector) {
                            selectedBrowsers.add(fileBrowser);
                        } else {
                            selectedBrowsers.remove(fileBrowser);
                        }

                        // Deselecting the last item leaves selection mode, which also hides the
                        // toolbar; otherwise the toolbar is shown.
                        if (selectedBrowsers.size() == 0) {
                            exitSelectMode();
                        } else {
                            showToolBar();
                        }

                    } else {
                        clickedBrowser = fileBrowser;
                        // Playback starts only when the device is neither busy nor serving another
                        // request; otherwise the click does not open the player.
                        if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting) {
                            //play fileBrowser
                            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                            // The player gets the FileBrowser itself and the event directory, so
                            // it can play either a device URL or an already downloaded local path.
                            intent.putExtra("localMediaFile", fileBrowser);
                            intent.putExtra("dir", AppConfig.EVENT_DIR);
                            startActivity(intent);
                            // Cleared so onResume after the player regroups only if a
                            // DeleteFileEvent arrives while the player is open.
                            deleted = false;
                        } else {
                            mainHandler.postDelayed(emptyTask, 3000);
                        }
                    }
                }
            }
        });

        // Long-press switches on selection mode and then toggles the pressed item exactly as a
        // click in selection mode does; pressing an item that is already selected deselects it,
        // and if it was the only one, selection mode ends again.
        fileListAdapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser fileBrowser) {
                if (!deleting && !loading) {
                    enterSelectMode();
                    // drop a pending download
                    if (fileBrowser.selector && fileBrowser.isWaitForDownload) {
                        fileBrowser.isWaitForDownload = false;
                    }
                    // cancel a running download
                    if (fileBrowser.selector && fileBrowser.isDownloading) {
                        fileBrowser.isDownloading = false;
                        fileBrowser.progress = 0;
                        OkHttpUtils.getInstance().cancelTag(downloadRequestTag);
                        downloadCancelled = true;
                    }

                    fileBrowser.selector = !fileBrowser.selector;
                    fileListAdapter.notifyItemChanged(position);

                    if (fileBrowser.selector) {
                        selectedBrowsers.add(fileBrowser);
                    } else {
                        selectedBrowsers.remove(fileBrowser);
                    }

                    if (selectedBrowsers.size() == 0) {
                        exitSelectMode();
                    } else {
                        showToolBar();
                    }

                }
            }
        });

        fileListAdapter.setMediaType(Constant.FILE_TYPE_VIDEO);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(DvrApp.getInstance().getApplicationContext(), 2);
        // Two columns: view types 1 and 3 take the full width, type 2 and any other type take one
        // column. For example, a type 1 row fills both columns and the next two type 2 items sit
        // side by side.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                int spanSize = 1;
                if (fileListAdapter.getItemViewType(position) == 2) {
                    spanSize = 1;
                } else if (fileListAdapter.getItemViewType(position) == 1) {
                    spanSize = 2;
                } else if (fileListAdapter.getItemViewType(position) == 3) {
                    spanSize = 2;
                }
                return spanSize;
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        int space = getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
        // Same pixel gap around every cell, from the 4dp dimension.
        recyclerView.addItemDecoration(new SpaceItemDecoration(space));
        recyclerView.setAdapter(fileListAdapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is refused during selection or deletion, and the spinner is stopped at
                // once so it does not stay on.
                if (!selectionMode && !deleting) {
                    // With playback mode already confirmed the first page is reloaded; otherwise
                    // the device is asked to enter playback, and that answer starts the load.
                    if (devicePlaybackReady) {
                        startFirstPageLoad();
                    } else {
                        checkDeviceStatus();
                    }
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        recyclerView.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more runs only while more files may exist and no selection or delete is
                // active.
                if (!noMoreData && !selectionMode && !deleting) {
                    if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting) {
                        // Footer state 2 and the loading flags are set now, but the request itself
                        // starts after 2000 ms through loadMoreTask; onPause removes that task if
                        // it has not run yet.
                        fileListAdapter.setFooterState(2);
                        recyclerView.setLoading(true);
                        loading = true;
                        mainHandler.postDelayed(loadMoreTask, 2000);
                    } else {
                        recyclerView.setLoading(false);
                        loading = false;
                        showToast(getString(R.string.dvr_system_busy));
                        // When busy the footer is set to state 5 and the scroll loader is released
                        // so it can fire again later.
                        fileListAdapter.setFooterState(5);
                    }
                }
            }
        });

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Public so the host can set it once the device is known to be in playback mode;
     * checkDeviceStatus also sets it.
     */
    public boolean devicePlaybackReady;

    /**
     * Called from outside; loads only when playback is ready and no first page has been parsed
     * yet.
     */
    public void loadIfPlaybackReady() {
        if (devicePlaybackReady && !firstPageLoaded) {
            startFirstPageLoad();
        }
    }

    private void startFirstPageLoad() {
        // Set before the request so item clicks are ignored until onAfter clears it.
        loading = true;
        // 3 is the directory code passed to getFileList, the same one loadMoreTask uses.
        loadFirstPage(3);
    }

    private void checkDeviceStatus() {
        // Pending heartbeat requests are cancelled so the playback switch is not sent alongside
        // them.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            public void handleResponse(String response) {

                // A reply containing "OK" counts as success: the mode is saved as m_playback in
                // shared preferences and the first page is loaded. Any other reply only stops the
                // refresh spinner.
                if (response != null && response.contains("OK")) {
                    SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                    devicePlaybackReady = true;
                    startFirstPageLoad();
                } else {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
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
        // A file deleted elsewhere was removed from fileItems without regrouping, so the list is
        // rebuilt before it is shown again.
        if (deleted) {
            syncAdapterFromFiles();
            Logger.info("2. isDeleted:" + deleted);
        }
        // the download chain that a pause held goes on
        if (resumeRequested) {
            resumeRequested = false;
            downloadSelected();
        }
    }

    /**
     * Regroups the FileBrowser entries still in fileItems by date, without a network request.
     */
    private void syncAdapterFromFiles() {
        ArrayList<ListItem> newListItems = new ArrayList<>();
        ArrayList<FileBrowser> existingData = getFileBrowsers();
        FileManager.getInstance().groupByDate(existingData, newListItems);
        fileListAdapter.setData(newListItems);
    }

    /**
     * Appends every FileBrowser from fileItems to temp, then returns the position in temp whose
     * filePath matches, or -1. The index counts only file entries, so it differs from a fileItems
     * index whenever grouping rows come first, and temp should be empty on entry.
     */
    private int indexOfBrowser(ArrayList<FileBrowser> temp, FileBrowser data) {
        for (ListItem item : fileItems) {
            if (item instanceof FileBrowser) {
                temp.add((FileBrowser) item);
            }
        }

        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i).filePath.equals(data.filePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Delivered on the main thread; type 0 marks the list for regrouping in onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        removeBrowser(event.fileBrowser, 0);
        Logger.info("Exigency onEventDeleteFile:" + new Gson().toJson(event.fileBrowser));
    }

    /**
     * Finds the first entry with the same fileName and marks it downloaded, pointing its filePath
     * at the local copy so later deletes remove that copy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
        for (int i = 0; i < fileItems.size(); i++) {
            ListItem item = fileItems.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.equals(event.fileBrowser.fileName)) {
                ((FileBrowser) item).downLoadStatus = 1;
                ((FileBrowser) item).filePath = event.filePath;
                break;
            }
        }
        Logger.info("download file event: " + event.filePath);
        Logger.info("file name:" + event.fileBrowser.fileName);
    }


    /**
     * Removes the first entry whose filePath matches. Type 0 (from an event) sets the deleted
     * flag; type 1 (the delete chain) does not, because that chain regroups the list itself when
     * it ends.
     */
    private void removeBrowser(FileBrowser browser, int type) {
        int index = -1;
        for (int i = 0; i < fileItems.size(); i++) {
            ListItem item = fileItems.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).filePath.equals(browser.filePath)) {
                index = i;
                break;
            }
        }

        if (index >= 0 && fileItems.size() > 0) {
            fileItems.remove(index);
            if (type == 0) {
                deleted = true;
                Logger.info("1. Exigency isDeleted:" + deleted);
            }
        }
    }


    private void loadFirstPage(int dir) {

        // Another request or a busy device aborts the load; the spinner and loading flag are reset
        // here because no callback will run.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            refreshLayout.setRefreshing(false);
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
            return;
        }
        Logger.debug(fileListAdapter.getFooterState() + "---ex---loadFirstPage--" + DvrApp.isRequesting);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Set before the call so the load-more and delete paths see the device as busy; onAfter
        // always clears it.
        DvrApp.isRequesting = true;
        // Asks for pageSize files from offset 0 of directory dir, under the "load_data" tag.
        CameraApi.getInstance().getFileList(DvrApp.getInstance().getApplicationContext(), dir, 0, pageSize, new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                DvrApp.isRequesting = true;
                // Posted to the layout, so the spinner also shows when the request starts from a
                // call that was not a swipe.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            public void onError(Call call, Exception e) {
                showToast(appContext.getString(R.string.rem_data_load_fail_retry));
            }

            public void handleResponse(String response) {
                Logger.info("ex-loadFirstPage-------" + response);
                // A reply that is the server's 404 page is skipped, leaving the current list
                // unchanged.
                if (response != null && !response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                    parseFirstPage(response, 200);
                    DvrApp.isRequesting = false;
                }
            }

            // Runs after success or error, so the spinner, loading flag and global request flag
            // are always released.
            @Override
            public void onAfter() {
                super.onAfter();
                refreshLayout.setRefreshing(false);
                loading = false;
                DvrApp.isRequesting = false;
            }
        }, "load_data");
    }

    /**
     * Parses the reply as UTF-8 into file entries, merges them with the event directory and the
     * entries already shown, and replaces the adapter data with the date-grouped result.
     */
    private void parseFirstPage(String response, int statusCode) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream in = null;
        ArrayList<ListItem> newListData = new ArrayList<>();
        FileManager fileManager = FileManager.getInstance();
        try {
            in = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> fileBrowserList = parser.parse(in);
            ArrayList<FileBrowser> temp = fileManager.mergeWithEventDir(fileBrowserList);
            fileManager.mergeAndGroupByDate(temp, getFileBrowsers(), newListData);
            fileListAdapter.setData(newListData);
            // A short first page means there is nothing more to load. For example, 5 files for 8
            // requested sets noMoreData; the footer becomes state 3 if the list already holds at
            // least pageSize rows and state 0 otherwise.
            if (fileBrowserList.size() < pageSize) {
                noMoreData = true;
                if (fileItems.size() >= pageSize) {
                    fileListAdapter.setFooterState(3);
                } else {
                    fileListAdapter.setFooterState(0);
                }
            } else {
                // Only the first full page sets currentPage to 1; a later refresh leaves the
                // counter as it is.
                if (currentPage < 0) {
                    currentPage = 1;
                }
            }

            // Set even when the page was short, so loadIfPlaybackReady does not request the first
            // page again.
            firstPageLoaded = true;
            Logger.info("first page size = " + fileBrowserList.size());
            Logger.info("listData size = " + fileItems.size());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadMorePage(int dir) {

        // When busy, the scroll loader is released and the footer goes to state 5, because no
        // request callback will reset it.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            recyclerView.setLoading(false);
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
            fileListAdapter.setFooterState(5);
            return;
        }
        // Offset skips the first page and every load-more page fetched so far. For example,
        // currentPage 1 gives 6 × 0 + 8 = 8; after one full load-more page, currentPage 2 gives 6
        // × 1 + 8 = 14.
        int nextPageFrom = loadMoreSize * (currentPage - 1) + pageSize;
        Logger.debug(fileListAdapter.getFooterState() + "---type---loadMoreData--" + DvrApp.isRequesting);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Uses the same "load_data" tag as the first page and asks for loadMoreSize files from
        // nextPageFrom.
        CameraApi.getInstance().getFileList(DvrApp.getInstance().getApplicationContext(), dir, nextPageFrom, loadMoreSize, new StringCallback() {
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
                Logger.info("ex-loadMoreData-------" + response);
                if (response != null && !response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                    parseMorePage(response);
                    DvrApp.isRequesting = false;
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
                recyclerView.setLoading(false);
                loading = false;
                DvrApp.isRequesting = false;
            }
        }, "load_data");

        Logger.info("page =" + currentPage + ",from=" + nextPageFrom);
    }

    private void parseMorePage(String response) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> fileBrowserList = parser.parse(in);
            // A page shorter than loadMoreSize ends paging with footer state 3; only a full page
            // advances currentPage, so the next offset moves on by loadMoreSize.
            if (fileBrowserList == null || fileBrowserList.size() < loadMoreSize) {
                noMoreData = true;
                fileListAdapter.setFooterState(3);
            } else {
                currentPage++;
            }
            Logger.info("1. more page list size = " + fileBrowserList.size());
            // Files already in the list, matched by fileName, are dropped before merging so they
            // are not shown twice.
            removeExisting(fileBrowserList);
            refreshAdapterList(fileBrowserList);
            // After a full page the view scrolls to loadMoreSize rows before the end, which is
            // where the new rows start.
            if (fileItems.size() > loadMoreSize && !noMoreData) {
                recyclerView.smoothScrollToPosition(fileItems.size() - loadMoreSize);
            }
            Logger.info("listData size = " + fileItems.size());
            Logger.info("2. more page list size = " + fileBrowserList.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * @param newListData new added data
     */
    private void refreshAdapterList(ArrayList<FileBrowser> newListData) {
        // Merges the new files with the entries already shown and replaces the adapter data with
        // the date-grouped result.
        ArrayList<ListItem> currentData = new ArrayList<>();
        ArrayList<FileBrowser> existingData = getFileBrowsers();
        FileManager.getInstance().mergeAndGroupByDate(newListData, existingData, currentData);
        fileListAdapter.setData(currentData);
    }

    private void removeExisting(ArrayList<FileBrowser> newListData) {
        // Walks from the end so removing an entry does not shift the entries still to be checked.
        for (int i = newListData.size() - 1; i >= 0; i--) {
            if (containsBrowser(newListData.get(i))) {
                newListData.remove(i);
            }
        }
    }

    private boolean containsBrowser(FileBrowser newFile) {
        boolean contains = false;
        // Matches by fileName only, so a local copy and a device entry of the same file count as
        // the same file.
        for (int i = 0; i < fileItems.size(); i++) {
            ListItem item = fileItems.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.equals(newFile.fileName)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * @return existing file browsers
     */
    private ArrayList<FileBrowser> getFileBrowsers() {
        // Copies only the file entries, skipping grouping rows, into a new list the merge helpers
        // can use.
        ArrayList<FileBrowser> existingData = new ArrayList<>();
        for (int i = 0; i < fileItems.size(); i++) {
            ListItem listItem = fileItems.get(i);
            if (listItem instanceof FileBrowser) {
                existingData.add((FileBrowser) listItem);
            }
        }
        return existingData;
    }

    public void deliverResult(Uri uri) {
        // Passes the uri to the host activity only while attached; onDetach clears the listener.
        if (fragmentListener != null) {
            fragmentListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement OnFragmentInteractionListener; any other host fails at
        // attach time.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
        // Pending delayed tasks are removed so they cannot run after the fragment has left its
        // activity.
        mainHandler.removeCallbacks(emptyTask);
        mainHandler.removeCallbacks(loadMoreTask);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Every toolbar action is ignored while a download runs, so the selection list is not
        // changed during the chain.
        switch (v.getId()) {
            case R.id.tv_select_all: {
                if (!downloadInProgress) {
                    selectAll();
                }
                break;
            }
            case R.id.tv_cancel_select: {
                if (!downloadInProgress) {
                    exitSelectMode();
                }
                break;
            }
            case R.id.ib_download: {
                if (!downloadInProgress) {
                    downloadSelected();
                }
                break;
            }
            case R.id.ib_delete: {
                if (!downloadInProgress) {
                    confirmDelete();
                }
                break;
            }
        }
    }

    /**
     * Runs one step of the download chain: drops already downloaded files from the selection,
     * marks the rest as queued, and starts the first one. The next step is started from that
     * download's onAfter.
     */
    private void downloadSelected() {
        //clear downloaded data
        for (int i = selectedBrowsers.size() - 1; i >= 0; i--) {
            FileBrowser fb = selectedBrowsers.get(i);
            // downLoadStatus 1 marks a file already stored locally, so it is deselected and
            // skipped. Walking from the end keeps the indexes valid while removing.
            if (fb.downLoadStatus == 1) {
                fb.selector = false;
                selectedBrowsers.remove(i);
            }
        }

        fileListAdapter.notifyDataSetChanged();

        // Nothing left to download; selection mode stays on.
        if (selectedBrowsers.size() == 0) {
            return;
        }

        for (FileBrowser fileBrowser : selectedBrowsers) {
            fileBrowser.isWaitForDownload = true;
            fileBrowser.isDownloading = false;
        }

        fileListAdapter.notifyDataSetChanged();

        currentDownloadBrowser = selectedBrowsers.get(0);
        // Only one download runs at a time, so the tag is always "tag_download_0".
        downloadRequestTag = "tag_download_" + 0;
        downloadFile(downloadRequestTag, currentDownloadBrowser.filePath, AppConfig.EVENT_DIR);


        // The matching .NMEA file is downloaded into the NMEA directory alongside the video, with
        // its path and name taken from the video's by replacing the ".MP4" suffix.
        String nmeaPath = currentDownloadBrowser.getFilePath().replace(".MP4", ".NMEA");
        String nmeaName = currentDownloadBrowser.getFileName().replace(".MP4", ".NMEA");
        Logger.debug(nmeaName + "---this is nmea----" + nmeaPath);
        FileManager.getInstance().downloadUrl(nmeaPath, new FileCallBack(AppConfig.NMEA_DIR, nmeaName) {
            @Override
            public void onResponse(File response) {
                handleFile(response);
            }

            @Override
            public void onError(Call call, Exception e) {

            }

            public void handleFile(File file) {
            }

            @Override
            public void inProgress(float progress, long total) {
            }
        });


    }

    /**
     * Checks free space and the Wi-Fi link, then downloads url into dir under its own file name.
     * An early return shows a toast only; no callback runs, so the chain stops with the remaining
     * files still queued.
     */
    private void downloadFile(String tag, String url, String dir) {
        //no more space
        if (StorageUtils.getAvailableSpace() < 100) {
            showToast(appContext.getString(R.string.rem_sdcard_memory_not_enough));
            return;
        }

        //disconnect, pause download
        if (!WifiUtils.isConnectedToSavedWifi(wifiManager, appContext)) {
            showToast(appContext.getString(R.string.rem_dvr_disconnect_download_pause));
            return;
        }

        String fileName = FileUtils.getFileName(url);
        downloadSavePath = dir + File.separator + fileName;

        OkHttpUtils.getInstance().cancelTag("heartbeat");

        // Tagged so an item click or onPause can cancel this transfer.
        OkHttpUtils.get()
                .url(url)
                .tag(tag)
                .build()
                .execute(new FileCallBack(dir, fileName) {
                             @Override
                             public void onResponse(File response) {
                                 handleFile(response);
                             }

                             @Override
                             public void onBefore(Request request) {
                                 super.onBefore(request);

                                 // Marks the transfer as running and moves the item from queued to
                                 // downloading for the adapter.
                                 downloadInProgress = true;
                                 downloadCompleted = false;
                                 currentDownloadBrowser.isDownloading = true;
                                 currentDownloadBrowser.isWaitForDownload = false;
                                 fileListAdapter.notifyDataSetChanged();
                             }

                             @Override
                             public void onError(Call call, Exception e) {
                                 // A deliberate cancel leaves the item neither queued nor
                                 // downloading; any other error puts it back to queued. In both
                                 // cases the partial file is deleted.
                                 if (downloadCancelled) {
                                     currentDownloadBrowser.isDownloading = false;
                                     currentDownloadBrowser.isWaitForDownload = false;
                                     downloadCancelled = false;
                                 } else {
                                     currentDownloadBrowser.isDownloading = false;
                                     currentDownloadBrowser.isWaitForDownload = true;
                                 }
                                 FileUtils.deleteFile(downloadSavePath);
                                 fileListAdapter.notifyDataSetChanged();
                             }

                             // Marks the item downloaded and deselected, and points its filePath
                             // at the local copy, so playback and deletes use the local file.
                             public void handleFile(File file) {
                                 currentDownloadBrowser.isDownloading = false;
                                 currentDownloadBrowser.isWaitForDownload = false;
                                 currentDownloadBrowser.selector = false;
                                 currentDownloadBrowser.downLoadStatus = 1;
                                 currentDownloadBrowser.filePath = downloadSavePath;
                                 fileListAdapter.notifyDataSetChanged();
                             }

                             @Override
                             public void inProgress(float progress, long total) {
                                 // The library reports a fraction; for example, 0.376 becomes 37
                                 // percent.
                                 int progressCompleted = (int) (progress * 100);
                                 Logger.info(progressCompleted + "%  " + total);

                                 // Adapter refreshes happen only when the whole percent changes,
                                 // not on every progress callback.
                                 if (downloadProgress != progressCompleted) {
                                     currentDownloadBrowser.progress = progressCompleted;
                                     fileListAdapter.notifyDataSetChanged();
                                 }

                                 downloadProgress = progressCompleted;
                                 downloadInProgress = true;
                             }

                             @Override
                             public void onAfter() {
                                 super.onAfter();
                                 // Runs after both success and error. The current file is taken
                                 // off the list and the chain moves on, so a failed file is
                                 // skipped for this round even though it stays marked as queued.
                                 // While the fragment is paused the chain holds, this file still
                                 // selected, and onResume starts it again.
                                 downloadCompleted = true;
                                 downloadInProgress = false;
                                 downloadProgress = 0;
                                 if (!isResumed()) {
                                     resumeRequested = true;
                                     return;
                                 }

                                 // The chain moves on only while resumed; the finished or failed
                                 // file leaves the selection and the next head is started.
                                 selectedBrowsers.remove(currentDownloadBrowser);
                                 // continue with the next selected file
                                 if (selectedBrowsers.size() > 0) {
                                     downloadSelected();
                                 } else {
                                     exitSelectMode();
                                 }
                             }
                         }
                );
    }


    /**
     * Does nothing with an empty selection; otherwise asks for confirmation before starting the
     * delete chain.
     */
    private void confirmDelete() {

        if (selectedBrowsers.size() == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(buildDeleteMessage());
        builder.setTitle(appContext.getString(R.string.prompt));
        builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before the first request so clicks, refresh and load-more stay blocked until
                // the chain ends.
                deleting = true;
                // Deletes the head of the selection; each request's onAfter starts the next.
                deleteFile(selectedBrowsers.get(0));
            }
        });

        builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void deleteFile(final FileBrowser selectedFileBrowser) {

        // The device path is built from the fixed event folder and the file name, not from
        // filePath, which may already point to a local copy.
        final String dir = "/SD/Event/F";
        final String filePath = dir + "/" + selectedFileBrowser.fileName;
        // The cached thumbnail has the same file name under the thumbnail directory.
        final String thumbnailPath = Constant.VIDEO_THUMBNAILS_DIR + File.separator + selectedFileBrowser.fileName;

        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Held for the whole chain step and released at the end of onAfter.
        DvrApp.isRequesting = true;

        CameraApi.getInstance().deletePath(appContext, filePath, "del_tag", new StringCallback() {
            // Set only by onError and read in onAfter.
            private boolean failed;

            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                failed = true;
            }

            public void handleResponse(String response) {
                Logger.info("delSingleFile onResponse=" + response);
            }

            // Cleanup runs in onAfter once the device has answered; a request that failed or was
            // cancelled left the file on the device, so the local copy, the thumbnail and the list
            // entry stay.
            @Override
            public void onAfter() {
                super.onAfter();
                if (!failed) {
                    // A filePath that does not start with "http" is a downloaded local copy, so
                    // that copy is deleted too.
                    if (!selectedFileBrowser.filePath.startsWith("http")) {
                        FileUtils.deleteFile(selectedFileBrowser.filePath);
                    }

                    FileUtils.deleteFile(thumbnailPath);
                    removeBrowser(selectedFileBrowser, 1);
                }
                // The file leaves the selection whether or not the delete worked, so the chain
                // always advances and ends.
                selectedBrowsers.remove(selectedFileBrowser);

                if (selectedBrowsers.size() > 0) {
                    fileListAdapter.notifyDataSetChanged();
                    deleteFile(selectedBrowsers.get(0));
                } else {
                    deleting = false;
                    // The regroup happens once, at the end of the chain, because removeBrowser
                    // with type 1 only takes entries out of fileItems.
                    refreshAdapterAfterDelete();
                    exitSelectMode();
                }
                DvrApp.isRequesting = false;
            }
        });
    }


    /**
     * Regroups the remaining file entries by date after the delete chain, so grouping rows left
     * without files are rebuilt.
     */
    private void refreshAdapterAfterDelete() {
        ArrayList<ListItem> newListItems = new ArrayList<>();
        ArrayList<FileBrowser> existingData = getFileBrowsers();
        FileManager.getInstance().groupByDate(existingData, newListItems);
        fileListAdapter.setData(newListItems);
    }

    private String buildDeleteMessage() {
        return appContext.getString(R.string.sure_delete_video);
    }

    /**
     * Shows the selection checkbox on every file row; it does not select any file.
     */
    private void enterSelectMode() {
        selectionMode = true;
        for (ListItem item : fileItems) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = true;
            }
        }

        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the selection, hides the toolbar, and removes both the checkbox and the checked state
     * from every file row.
     */
    private void exitSelectMode() {
        selectionMode = false;
        selectedBrowsers.clear();
        toolBarView.setVisibility(View.GONE);

        for (ListItem item : fileItems) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = false;
                ((FileBrowser) item).selector = false;
            }
        }

        fileListAdapter.notifyDataSetChanged();
    }

    private void selectAll() {
        // Cleared first so files that were already selected are not added twice.
        selectedBrowsers.clear();
        selectionMode = true;
        for (ListItem item : fileItems) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = true;
                ((FileBrowser) item).selector = true;
                selectedBrowsers.add((FileBrowser) item);
            }
        }
        fileListAdapter.notifyDataSetChanged();
    }

    private void showToolBar() {
        toolBarView.setVisibility(View.VISIBLE);
        // The download button is made visible each time, together with the toolbar.
        downloadButton.setVisibility(View.VISIBLE);
    }

    Runnable loadMoreTask = new Runnable() {

        @Override
        public void run() {
            // Runs on the main handler after the load-more delay, with the same directory code as
            // the first page.
            loadMorePage(3);
        }
    };
    Runnable emptyTask = new Runnable() {
        @Override
        public void run() {
            //empty task
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (fileListAdapter != null) {
            // Guarded because onPause can run before onCreateView has built the adapter.
            fileListAdapter.pause();
        }

        if (deleting) {
            // A pending delete request is cancelled by its tag when the user leaves the screen.
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }

        // A load-more still waiting is removed below, so its flag is cleared here with it.
        if (loading) {
            recyclerView.setLoading(false);
            loading = false;
        }

        // A running download is cancelled and marked as deliberate, so its onError clears the
        // queued flag; its onAfter then sees the fragment paused and sets resumeRequested, and
        // onResume continues the chain.
        if (downloadInProgress && !downloadCompleted) {
            OkHttpUtils.getInstance().cancelTag(downloadRequestTag);
            downloadCancelled = true;

        }

        // Removes a load-more that is still waiting, matching the loading flag reset above.
        mainHandler.removeCallbacks(loadMoreTask);
        Logger.info("=================event fag pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
