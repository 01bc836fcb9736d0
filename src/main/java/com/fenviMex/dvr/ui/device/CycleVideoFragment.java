/*
 * Shows a dashcam's loop-recorded videos in a two-column grid. The list is fetched from the camera
 * over HTTP one page at a time and merged with local copies into date-grouped rows. A
 * pull-to-refresh first switches the device into playback mode when playbackReady is false, then
 * requests the first page; reaching the end of the list schedules a delayed request for the next
 * page, with the offset taken from currentPage. Selections gathered in selectedList feed a
 * download queue and a delete queue that each handle one file at a time, and each step starts the
 * next from its HTTP onAfter callback. The shared DvrApp.isDeviceBusy and isRequesting flags gate
 * the list requests, and the "heartbeat" tag is cancelled before each request to the device.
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
 * Serves as the click listener for the four select-mode toolbar views; onClick dispatches on the
 * view id.
 */
public class CycleVideoFragment extends BaseFragment implements View.OnClickListener {

    public static final int MODE_LIST = 1;
    /**
     * Static, so each newInstance call overwrites it for every instance of this class, not only
     * for the fragment it returns.
     */
    private static int startMode = -1;

    public FileListAdapter adapter;
    /**
     * True once the device has answered enterPlayback with "OK". While it is false, a
     * pull-to-refresh calls enterPlayback before requesting the list.
     */
    public boolean playbackReady;

    private SwipeRefreshLayout refreshLayout;
    private AutoLoadRecyclerView recyclerView;

    /**
     * Passed to the adapter as its backing list. It can hold ListItem rows that are not
     * FileBrowser, so every scan below filters with instanceof.
     */
    private ArrayList<ListItem> listData;
    private Context appContext;
    private WifiManager wifiManager;
    /**
     * Stays at -1 until a first page comes back full. After that it counts the extra pages loaded,
     * and loadMoreData uses it to compute the skip offset.
     */
    private int currentPage = -1; //当前是第几页

    /**
     * The first request asks for 8 files and each later page asks for 6. These sizes decide the
     * skip formula and the "last page" checks.
     */
    private int firstPageSize = 8;
    private int morePageSize = 6;
    /**
     * Set when a page returns fewer files than requested. onLoad then stops asking for more.
     */
    private boolean noMoreData = false;//当前页是不是最后一页
    private List<FileBrowser> selectedList;
    private boolean selectMode = false;
    /**
     * True from the delete confirmation until the last file in selectedList has been handled.
     * Taps, long-presses and refresh are ignored meanwhile.
     */
    private boolean deleting = false;
    private FileBrowser pendingFile;
    /**
     * Set while a first-page or next-page load is pending or in flight. Item taps and long-presses
     * are ignored while it is set.
     */
    private boolean loadingMore = false;
    /**
     * Set only by a DeleteFileEvent. onResume then regroups the rows, and launching the player
     * clears it.
     */
    private boolean fileDeleted = false;


    /**
     * Main-looper handler that runs the delayed playVideoTask and loadMoreTask. onDetach and
     * onPause remove their pending posts.
     */
    Handler mainHandler;

    private OnFragmentInteractionListener listener;

    /**
     * Returns a fragment that takes no arguments Bundle; the mode goes only into the static
     * startMode.
     */
    public static CycleVideoFragment newInstance(int mode) {
        CycleVideoFragment fragment = new CycleVideoFragment();
        startMode = mode;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDetach, so events keep arriving while the view is
        // destroyed and recreated.
        EventBus.getDefault().register(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cycle_video, container, false);
        // Must run before initViews, because initViews hands listData and appContext to the
        // adapter constructor.
        initData();
        initViews(view);
        return view;
    }

    private void initData() {
        listData = new ArrayList<>();
        selectedList = new ArrayList<>();
        // Uses the application context so the adapter, WifiManager and string lookups do not hold
        // the activity.
        appContext = DvrApp.getInstance().getApplicationContext();
        wifiManager = (WifiManager) appContext
                .getSystemService(Context.WIFI_SERVICE);
    }

    private View toolBar;
    private ImageButton downloadButton;
    private ImageButton deleteButton;
    private TextView cancelSelectView, selectAllView;

    private void initViews(View parentView) {
        toolBar = parentView.findViewById(R.id.share_tool_bar);
        downloadButton = parentView.findViewById(R.id.ib_download);
        deleteButton = parentView.findViewById(R.id.ib_delete);
        cancelSelectView = parentView.findViewById(R.id.tv_cancel_select);
        selectAllView = parentView.findViewById(R.id.tv_select_all);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelSelectView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);

        refreshLayout = (SwipeRefreshLayout) parentView
                .findViewById(R.id.srl_video);
        refreshLayout.setColorSchemeResources(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);

        recyclerView = (AutoLoadRecyclerView) parentView
                .findViewById(R.id.xrv_media);
        // Each FileBrowser row is toggled in select mode and starts playback otherwise.
        adapter = new FileListAdapter(listData, appContext,
                new FileListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position, FileBrowser fileBrowser) {
                        // Ignores taps while a delete queue or a page load is running, so
                        // selectedList and the rows do not change under those operations.
                        if (deleting || loadingMore)
                            return;
                        if (selectMode) {
                            // Deselecting a queued item clears its waiting mark. Deselecting the
                            // item now downloading cancels its request by downloadTag and sets
                            // downloadCancelled, so onError clears its marks instead of queueing
                            // it again.
                            if (fileBrowser.selector && fileBrowser.isWaitForDownload) {
                                fileBrowser.isWaitForDownload = false;
                            }
                            if (fileBrowser.selector && fileBrowser.isDownloading) {
                                fileBrowser.isDownloading = false;
                                fileBrowser.progress = 0;
                                OkHttpUtils.getInstance().cancelTag(downloadTag);
                                downloadCancelled = true;
                            }
                            fileBrowser.selector = !fileBrowser.selector;
                            adapter.notifyItemChanged(position);
                            if (fileBrowser.selector)
                                selectedList.add(fileBrowser);
                            else
                                selectedList.remove(fileBrowser);
                            // With nothing left selected the toolbar hides and every row's
                            // checkbox is cleared; otherwise the toolbar stays shown.
                            if (selectedList.size() == 0)
                                exitSelectMode();
                            else
                                showToolBar();

                        } else {//播放视频
                            pendingFile = fileBrowser;
                            // When the device is busy, playback is retried once after 3000 ms with
                            // pendingFile; a later tap replaces pendingFile and drops the earlier
                            // retry, so only the latest choice plays, once.
                            mainHandler.removeCallbacks(playVideoTask);
                            if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                                mainHandler.postDelayed(playVideoTask, 3000L);
                            } else {
                                // The FileBrowser itself travels as an extra, and "dir" tells the
                                // player which local folder belongs to loop recordings.
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                intent.putExtra("localMediaFile", fileBrowser);
                                intent.putExtra("dir", AppConfig.CYCLE_DIR);
                                startActivity(intent);
                                // Cleared at launch, so onResume regroups only if a delete event
                                // arrives after this point.
                                fileDeleted = false;
                            }
                        }
                    }

                });

        // Long-press turns on checkboxes for every row, then toggles the pressed item exactly as a
        // select-mode tap does. On an unselected item this selects it and shows the toolbar.
        adapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser fileBrowser) {
                if (deleting || loadingMore)
                    return;
                enterSelectMode();
                if (fileBrowser.selector && fileBrowser.isWaitForDownload) {
                    fileBrowser.isWaitForDownload = false;
                }
                if (fileBrowser.selector && fileBrowser.isDownloading) {
                    fileBrowser.isDownloading = false;
                    fileBrowser.progress = 0;
                    OkHttpUtils.getInstance().cancelTag(downloadTag);
                    downloadCancelled = true;
                }
                fileBrowser.selector = !fileBrowser.selector;
                adapter.notifyItemChanged(position);
                if (fileBrowser.selector)
                    selectedList.add(fileBrowser);
                else
                    selectedList.remove(fileBrowser);
                if (selectedList.size() == 0)
                    exitSelectMode();
                else
                    showToolBar();
            }
        });

        adapter.setMediaType(Constant.FILE_TYPE_VIDEO);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(DvrApp
                .getInstance().getApplicationContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 1 and 3 fill both columns of the two-span grid, while type 2 and any
                // other type take one column. For example, a type 1 row spans 2, and two type 2
                // rows sit side by side.
                return adapter.getItemViewType(position) == 2 ? 1
                        : adapter.getItemViewType(position) == 1 ? 2
                        : adapter.getItemViewType(position) == 3 ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        int dimension = getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
        recyclerView.addItemDecoration(new SpaceItemDecoration(dimension));
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is refused in select mode or during deletes, and the spinner is stopped
                // so it does not keep turning.
                if (!selectMode && !deleting) {
                    if (playbackReady) {
                        refreshPlaybackList();
                    } else {
                        checkDeviceAndRefresh();
                    }
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        recyclerView.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // No request is made when the last page is already loaded, rows are being
                // selected, or a download runs. In these cases the loading state is not reset
                // here.
                if (noMoreData || selectMode || downloading) {
                    return;
                }
                // When the device is busy, the footer is set to state 5 and the loading flags are
                // cleared at once. Otherwise the footer is set to state 2 and loadMoreTask fires
                // after 2000 ms.
                if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                    recyclerView.setLoading(false);
                    loadingMore = false;
                    showToast(getString(R.string.dvr_system_busy));
                    adapter.setFooterState(5);
                } else {
                    adapter.setFooterState(2);
                    recyclerView.setLoading(true);
                    loadingMore = true;
                    mainHandler.postDelayed(loadMoreTask, 2000);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the list only when playback mode is already known; otherwise the user's
        // pull-to-refresh enters it first.
        loadIfReady();
    }

    /**
     * Public entry point that reloads the first page when playbackReady is set and does nothing
     * otherwise.
     */
    public void loadIfReady() {
        if (playbackReady) {
            refreshPlaybackList();
        }
    }

    private void refreshPlaybackList() {
        // Blocks item taps until requestPage's busy branch or its onAfter clears the flag.
        loadingMore = true;
        requestPage(1);
    }

    private void checkDeviceAndRefresh() {
        // Cancels pending "heartbeat" requests before switching the device mode.
        OkHttpUtils
                .getInstance()
                .cancelTag("heartbeat");
        CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {

            @Override
            public void onResponse(String response) {
                parseResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }

            public void parseResponse(String response) {
                // Only a non-null response containing "OK" counts as success. On success the mode
                // string is stored under "c_model", playbackReady is set, and the first page is
                // requested; anything else just stops the spinner.
                if (response == null || !response.contains("OK")) {
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                } else {
                    SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(),
                            "c_model", "m_playback");
                    playbackReady = true;
                    refreshPlaybackList();
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }
        });
    }

    /**
     * Fills the caller's temp list with the FileBrowser rows of listData, then returns the first
     * index in temp whose filePath matches, or -1. The index refers to temp, not to listData.
     */
    private int findIndexByPath(ArrayList<FileBrowser> temp, FileBrowser file) {

        for (ListItem listItem : listData) {
            if (listItem instanceof FileBrowser)
                temp.add((FileBrowser) listItem);
        }
        int index = -1;
        for (int i = 0; i < temp.size(); i++) {
            FileBrowser tempFile = temp.get(i);
            if (tempFile.filePath.equals(file.filePath)) {
                index = i;
                break;
            }
        }
        return index;
    }


    @Override
    public void onResume() {
        super.onResume();
        // A delete event removed a row without regrouping, so the date groups are rebuilt here
        // from the remaining files.
        if (fileDeleted) {
            reloadAdapterData();
            Logger.info("2. isDeleted:" + fileDeleted);
        }
        // the download queue that a pause held goes on
        if (resumeRequested) {
            resumeRequested = false;
            downloadSelected();
        }
    }

    private void reloadAdapterData() {
        // Keeps only the FileBrowser rows and lets FileManager.groupByDate rebuild the grouped
        // list, which then replaces the adapter's data.
        ArrayList<ListItem> newList = new ArrayList<>();
        ArrayList<FileBrowser> listMp4 = collectFileBrowsers();
        FileManager.getInstance().groupByDate(listMp4, newList);
        adapter.setData(newList);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        removeFromList(event.fileBrowser, 0);

        Logger.info("Cycle onEventDeleteFile:" + new Gson().toJson(event.fileBrowser));

    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
        // Matches by fileName rather than filePath, because filePath switches from the device URL
        // to a local path once a download completes. Only the first match is updated.
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.equals(event.fileBrowser.fileName)){
                ((FileBrowser) item).downLoadStatus=1;
                ((FileBrowser) item).filePath=event.filePath;
                break;
            }
        }

        Logger.info("download file event: " + event.filePath);
        Logger.info("file name:" + event.fileBrowser.fileName);
    }

    /**
     * Removes the first FileBrowser row whose filePath equals file.filePath, and does nothing when
     * none matches. Only type 0, from the event, sets fileDeleted; type 1 comes from deleteFile,
     * whose last step regroups the rows itself.
     */
    private void removeFromList(FileBrowser file, int type) {

        int index = -1;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).filePath.equals(file.filePath)) {
                index = i;
                break;
            }
        }

        if (index >= 0 && listData.size() > 0) {
            listData.remove(index);
            if (type == 0) {
                fileDeleted = true;
                Logger.info("1. ListData isDeleted:" + fileDeleted);
            }
        }


    }

    /**
     * dir is passed to listMp4Files as the first argument; refreshPlaybackList always passes 1.
     * The start offset is 0 and the count is firstPageSize.
     */
    private void requestPage(int dir) {
        // While the device or another request is busy, the refresh ends at once with a toast and
        // no request is sent.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            refreshLayout.setRefreshing(false);
            loadingMore = false;
            showToast(getString(R.string.dvr_system_busy));
            return;
        }
        Logger.debug(adapter.getName() + "---cy---loadFirstPage--" + DvrApp.isRequesting);

        OkHttpUtils
                .getInstance()
                .cancelTag("heartbeat");
        // Set before the call so other paths see the request at once. onBefore sets it again, and
        // onAfter clears it.
        DvrApp.isRequesting = true;

        CameraApi.getInstance().listMp4Files(DvrApp.getInstance()
                .getApplicationContext(), dir, 0, firstPageSize,
                new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        DvrApp.isRequesting = true;
                        // The spinner is started through the view's message queue rather than
                        // directly.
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

                    public void parseResponse(String response) {
                        Logger.info(response);
                        // A null response or the 404 page leaves the rows unchanged. onAfter still
                        // resets the spinner and the flags.
                        if (response == null
                                || response
                                .contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                        } else {
                            parseFirstPage(response, 200);
                            DvrApp.isRequesting = false;
                        }

                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        refreshLayout.setRefreshing(false);
                        loadingMore = false;
                        DvrApp.isRequesting = false;
                    }
                }, "load_data");

    }

    /**
     * Parses the device's listing into FileBrowser objects and passes them through
     * FileManager.mergeWithCycleDir. It then merges them with the current FileBrowser rows, groups
     * them by date and replaces the adapter data. statusCode is not read.
     */
    private void parseFirstPage(String result, int statusCode) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp
                .getInstance().getApplicationContext());
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
            ArrayList<FileBrowser> listMp4 = parser.parse(inputStream);
            FileManager fileManager = FileManager.getInstance();

            ArrayList<FileBrowser> listFile = fileManager.mergeWithCycleDir(listMp4);
            ArrayList<ListItem> newList = new ArrayList<>();
            ArrayList<FileBrowser> listLocal = collectFileBrowsers();
            fileManager.mergeAndGroupByDate(listFile, listLocal, newList);
            adapter.setData(newList);

            // A short first page means the device has no more files. Footer state 3 is used when
            // the rows already number at least 8, and state 0 otherwise. For example, 5 returned
            // files with only 5 rows give footer 0.
            if (listMp4.size() < firstPageSize) {
                noMoreData = true;
                if (listData.size() >= firstPageSize) {
                    adapter.setFooterState(3);
                } else {
                    adapter.setFooterState(0);
                }
            } else {
                // Set to 1 only on the first full page. A later refresh leaves an advanced
                // currentPage as it is, and the next load-more computes its skip from that value.
                if (currentPage < 0) {
                    currentPage = 1;
                }
            }

            Logger.info("first page size = " + listMp4.size());
            Logger.info("listData size = " + listData.size());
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
     * Posted by onLoad with a 2000 ms delay. onPause and onDetach remove it so it never fires on a
     * hidden or detached fragment.
     */
    Runnable loadMoreTask = new Runnable() {
        @Override
        public void run() {
            loadMoreData(1);
        }
    };

    private void loadMoreData(int dir) {
        // Checked again because the busy state can change during the 2000 ms delay.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            recyclerView.setLoading(false);
            loadingMore = false;
            showToast(getString(R.string.dvr_system_busy));
            adapter.setFooterState(5);
            return;
        }
        // Skips the first page and every extra page already loaded. With 8 and 6, currentPage 1
        // gives skip 8 and currentPage 2 gives skip 14. At the initial -1 it would give 8 - 12 =
        // -4.
        int skip = (currentPage - 1) * morePageSize + firstPageSize;
        Logger.debug(adapter.getName() + "---cy---loadMoreData--" + DvrApp.isRequesting);
        OkHttpUtils
                .getInstance()
                .cancelTag("heartbeat");
        DvrApp.isRequesting = true;

        CameraApi.getInstance().listMp4Files(DvrApp
                .getInstance().getApplicationContext(), dir, skip,
                morePageSize, new StringCallback() {

                    // Shares the "load_data" tag and the same flag handling as requestPage's
                    // callback.
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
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

                    public void parseResponse(String response) {
                        Logger.info("--loadMoreData--" + response);
                        if (response == null
                                || response
                                .contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                        } else {
                            parseMorePage(response);
                            DvrApp.isRequesting = false;
                        }

                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        recyclerView.setLoading(false);
                        // Clears the loading state after success or error so the list can ask for
                        // more again.
                        loadingMore = false;
                        DvrApp.isRequesting = false;
                    }
                }, "load_data");
        Logger.info("page =" + currentPage + ",from=" + skip);
    }

    private void parseMorePage(String result) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp
                .getInstance().getApplicationContext());
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
            ArrayList<FileBrowser> listMp4 = parser.parse(inputStream);
            // Only a full page of 6 advances currentPage, moving the next skip forward by 6. A
            // shorter or null result marks the end and shows footer state 3.
            if (listMp4 != null && listMp4.size() >= morePageSize) {
                currentPage++;
            } else {
                noMoreData = true;
                adapter.setFooterState(3);
            }

            Logger.info("1. more page list size = " + listMp4.size());
            // Drops files whose fileName is already shown, so overlapping pages do not add
            // duplicates before the merge.
            removeDuplicates(listMp4);
            Logger.info("2. more page list size = " + listMp4.size());
            mergeList(listMp4);
            Logger.info("3. more page list size = " + listMp4.size());
            // Scrolls toward the first newly added row, about 6 rows before the end, but only
            // while more pages remain.
            if (listData.size() > morePageSize && !noMoreData) {
                recyclerView.smoothScrollToPosition(listData.size()
                        - morePageSize);
            }
            Logger.info("listData size = " + listData.size());
            Logger.info("2. more page list size = " + listMp4.size());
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
     * Rebuilds the whole grouped list from the new page plus the current FileBrowser rows, then
     * hands it to the adapter.
     */
    private void mergeList(ArrayList<FileBrowser> fileList) {
        ArrayList<ListItem> newList =new ArrayList<>();
        ArrayList<FileBrowser> listLocal = collectFileBrowsers();

        FileManager.getInstance().mergeAndGroupByDate(fileList,listLocal,newList);
        adapter.setData(newList);


    }

    private void removeDuplicates(ArrayList<FileBrowser> listMp4Files) {
        // Walks backwards so that removing an element does not shift the indices still to be
        // visited.
        for (int i = listMp4Files.size() - 1; i >= 0; i--) {
            FileBrowser file = listMp4Files.get(i);
            if (containsFileName(file)) {
                listMp4Files.remove(i);
            }
        }
    }

    /**
     * Linear scan over listData comparing fileName only, so each call costs time in proportion to
     * the number of rows.
     */
    private boolean containsFileName(FileBrowser file) {
        boolean hasSameItem = false;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser){
                if (((FileBrowser) item).fileName.equals(file.fileName)) {
                    hasSameItem = true;
                    break;
                }
            }

        }
        return hasSameItem;
    }

    /**
     * Returns a new list of the FileBrowser rows in listData order, leaving out every other
     * ListItem.
     */
    private ArrayList<FileBrowser> collectFileBrowsers() {
        ArrayList<FileBrowser> temp = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            ListItem listItem = listData.get(i);
            if (listItem instanceof FileBrowser) {
                temp.add((FileBrowser) listItem);
            }
        }
        return temp;
    }

    /**
     * Passes a Uri to the host activity, and does nothing once the fragment is detached.
     */
    public void dispatchUri(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener, or attaching throws a
        // RuntimeException.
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
        // Drops the delayed playback and load-more posts so neither starts an activity or a
        // request after detach.
        mainHandler.removeCallbacks(playVideoTask);
        mainHandler.removeCallbacks(loadMoreTask);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Every toolbar action is ignored while a file download is running.
        switch (v.getId()) {
            case R.id.tv_select_all:
                if (!downloading) {
                    selectAll();
                }
                break;
            case R.id.tv_cancel_select:
                if (!downloading) {
                    exitSelectMode();
                }
                break;
            case R.id.ib_download:
                if (!downloading) {
                    downloadSelected();
                }
                break;
            case R.id.ib_delete:
                if (!downloading) {
                    confirmDelete();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared between the download callback and the row that is being fetched. downloadTag is
     * always "tag_download_0", so one cancelTag call reaches the active request, and downloadPath
     * is its local target.
     */
    private FileBrowser currentBrowser;
    private String downloadTag;
    private String downloadPath;

    private void downloadSelected() {
        // Removes already downloaded items (downLoadStatus 1) from the selection, walking
        // backwards so removal is index-safe. If nothing is left, the queue ends here.
        for (int i = selectedList.size() - 1; i >= 0; i--) {
            FileBrowser fileBrowser = selectedList.get(i);
            if (fileBrowser.downLoadStatus == 1) {
                fileBrowser.selector = false;
                selectedList.remove(i);
            }
        }
        adapter.notifyDataSetChanged();
        if (selectedList.size() == 0)
            return;
        // Every remaining item is marked as waiting, and only the first one, selectedList.get(0),
        // is fetched now. Each onAfter removes the finished item and calls this method again for
        // the next one.
        for (FileBrowser fileBrowser : selectedList) {
            fileBrowser.isWaitForDownload = true;
            fileBrowser.isDownloading = false;
        }
        adapter.notifyDataSetChanged();
        currentBrowser = selectedList.get(0);
        downloadTag = "tag_download_0";
        downloadFile(downloadTag, currentBrowser.filePath, AppConfig.CYCLE_DIR);
        //下载nmea文件
        String nmeaPath = currentBrowser.getFilePath().replace(".MP4",".NMEA");
        String nmeaName = currentBrowser.getFileName().replace(".MP4",".NMEA");
        Logger.debug(nmeaName+"---this is nmea----"+nmeaPath);
        FileManager.getInstance().downloadUrl(nmeaPath, new FileCallBack(AppConfig.NMEA_DIR,nmeaName) {
            @Override
            public void onResponse(File response) {
                onDownloaded(response);
            }

            @Override
            public void inProgress(float progress, long total) {

            }

            public void onDownloaded(File rawResponse) {

            }

            @Override
            public void onError(Call call, Exception e) {

            }
        });

    }


    /**
     * downloading is true from onBefore to onAfter and blocks toolbar actions and load-more.
     * downloadCancelled tells onError that a cancel was on purpose. resumeRequested carries an
     * interrupted queue over to onResume.
     */
    private boolean downloading = false;
    private boolean downloadFinished = false;
    private boolean downloadCancelled = false;
    private boolean resumeRequested = false;


    private void downloadFile(String dlTag, String url, String dir) {
        // Returns before any request when free space or the camera Wi-Fi is missing. No callbacks
        // then run, so the item stays marked as waiting and the queue does not advance.
        if (StorageUtils.getAvailableSpace() < 100) {
            showToast(appContext.getString(R.string.rem_sdcard_memory_not_enough));
            return;
        }

        if (!WifiUtils.isConnectedToSavedWifi(wifiManager, appContext)) {
            showToast(appContext.getString(R.string.rem_dvr_disconnect_download_pause));
            return;
        }

        String fileName = FileUtils.getFileName(url);
        // Remembered here so onError can delete a partial file and onDownloaded can point the row
        // at its local copy.
        downloadPath = dir + File.separator + fileName;
        OkHttpUtils
                .getInstance()
                .cancelTag("heartbeat");
        OkHttpUtils.get()//
                .url(url)//
                .tag(dlTag)//
                .build()
                .execute(new FileCallBack(dir, fileName) {
                    @Override
                    public void onResponse(File response) {
                        onDownloaded(response);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        // Marks the download as started only once the request is really built,
                        // which also blocks the toolbar buttons.
                        downloading = true;
                        downloadFinished = false;
                        currentBrowser.isDownloading = true;
                        currentBrowser.isWaitForDownload = false;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // A deliberate cancel clears both marks and consumes the downloadCancelled
                        // flag. Any other error puts the item back to waiting. In both cases the
                        // partial file is deleted.
                        if (downloadCancelled) {
                            currentBrowser.isDownloading = false;
                            currentBrowser.isWaitForDownload = false;
                            downloadCancelled = false;
                        } else {
                            currentBrowser.isDownloading = false;
                            currentBrowser.isWaitForDownload = true;
                        }
                        FileUtils.deleteFile(downloadPath);
                        adapter.notifyDataSetChanged();
                    }

                    // The row now points at the local copy and counts as downloaded, so
                    // downloadSelected skips it later and deleteFile removes this local file.
                    public void onDownloaded(File response) {
                        currentBrowser.isDownloading = false;
                        currentBrowser.isWaitForDownload = false;
                        currentBrowser.selector = false;
                        currentBrowser.downLoadStatus = 1;
                        currentBrowser.filePath = downloadPath;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void inProgress(float progress, long total) {
                        // Turns the 0 to 1 fraction into a whole percent, for example 0.374 into
                        // 37, and refreshes the adapter only when that percent changes.
                        int percent = (int) (progress * 100);
                        Logger.info(percent + "%  " + (int) (total / 1024 / 1024));
                        if (lastProgress != percent) {
                            currentBrowser.progress = percent;
                            adapter.notifyDataSetChanged();
                        }
                        lastProgress = percent;
                        downloading = true;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();

                        // Runs after both success and failure, so one failed file does not stop
                        // the rest of the queue. While the fragment is paused the queue holds, this
                        // file still in it, and onResume starts it again.
                        downloadFinished = true;
                        downloading = false;
                        lastProgress = 0;
                        if (!isResumed()) {
                            resumeRequested = true;
                            return;
                        }
                        // Removing the finished item makes the next one index 0, which
                        // downloadSelected then starts.
                        selectedList.remove(currentBrowser);
                        if (selectedList.size() > 0) {
                            downloadSelected();
                        } else {
                            exitSelectMode();
                        }
                    }
                });
    }

    /**
     * Last percent shown, used to skip redundant adapter refreshes. onAfter resets it to 0 for the
     * next file.
     */
    private int lastProgress = 0;

    private void confirmDelete() {
        // With nothing selected no dialog is shown.
        if (selectedList.size() == 0)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getDeleteMessage());
        builder.setTitle(appContext.getString(R.string.prompt));
        builder.setPositiveButton(appContext.getString(R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleting = true;
                        // Files are deleted one per request; each onAfter removes a deleted file
                        // and starts the next, and the fragment leaves select mode after the last one.
                        deleteFile(selectedList.get(0));

                    }
                });
        builder.setNegativeButton(appContext.getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();

    }

    private void deleteFile(final FileBrowser file) {
        // The device-side path is a fixed folder prefix plus the file name; the thumbnail is
        // looked up by the same name in the local thumbnail folder.
        String filePath = "/SD/Normal/F/" + file.fileName;
        final String thumbnailPath = Constant.VIDEO_THUMBNAILS_DIR + File.separator + file.fileName;
        OkHttpUtils
                .getInstance()
                .cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        CameraApi.getInstance().deletePath(appContext, filePath, "del_tag",
                new StringCallback() {
                    // Per request, so a failure of one file does not affect how the next file's
                    // onAfter treats its own result.
                    private boolean failed;

                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        failed = true;
                    }

                    public void parseResponse(String response) {
                        Logger.info("delSingleFile onResponse=" + response);
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // A request that failed, timed out or was cancelled left the file on the
                        // device, so its local copy, thumbnail and entry stay. A local copy is
                        // deleted only when filePath no longer points at the device over HTTP.
                        if (!failed) {
                            if(!file.filePath.startsWith("http")) {
                                FileUtils.deleteFile(file.filePath);
                            }
                            FileUtils.deleteFile(thumbnailPath);
                            removeFromList(file, 1);
                        }
                        // Removed from the queue even after a failure, so the loop always moves on
                        // and ends.
                        selectedList.remove(file);

                        if (selectedList.size() > 0) {
                            adapter.notifyDataSetChanged();
                            deleteFile(selectedList.get(0));
                        } else {
                            // Cleared before regrouping and leaving select mode so taps and
                            // refresh work again at once.
                            deleting = false;
                           refreshAfterDelete();
                            exitSelectMode();
                        }
                        DvrApp.isRequesting = false;
                    }
                });
    }

    /**
     * Rebuilds the date groups from the surviving FileBrowser rows after removeFromList dropped
     * the deleted ones.
     */
    private void refreshAfterDelete() {
        ArrayList<FileBrowser> listMp4 = collectFileBrowsers();
        ArrayList<ListItem> newList = new ArrayList<>();
        FileManager.getInstance().groupByDate(listMp4 ,newList);
        adapter.setData(newList);
    }

    private String getDeleteMessage() {
        return appContext.getString(R.string.sure_delete_video);
    }

    /**
     * Shows a checkbox on every FileBrowser row without changing which rows are selected.
     */
    private void enterSelectMode() {
        selectMode = true;
        for (ListItem listItem : listData) {
            if (listItem instanceof FileBrowser)
                ((FileBrowser) listItem).showSelector = true;
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Clears the selection, hides the toolbar and resets every row's checkbox and selected mark in
     * one pass.
     */
    private void exitSelectMode() {
        selectMode = false;
        selectedList.clear();
        toolBar.setVisibility(View.GONE);
        for (ListItem listItem : listData) {
            if (listItem instanceof FileBrowser) {
                ((FileBrowser) listItem).showSelector = false;
                ((FileBrowser) listItem).selector = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void selectAll() {
        // Cleared first so rows selected earlier are not added a second time.
        selectedList.clear();
        selectMode = true;
        for (ListItem listItem : listData) {
            if (listItem instanceof FileBrowser) {
                ((FileBrowser) listItem).showSelector = true;
                ((FileBrowser) listItem).selector = true;
                selectedList.add((FileBrowser) listItem);
            }
        }
        adapter.notifyDataSetChanged();
    }


    private void showToolBar() {
        toolBar.setVisibility(View.VISIBLE);
        // Makes the download button visible each time the toolbar is shown.
        downloadButton.setVisibility(View.VISIBLE);
    }



    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.pause();
        }
        // Cancels the in-flight delete by its tag. Its onAfter then treats that file as failed and
        // goes on with the queue.
        if (deleting){
            OkHttpUtils
                    .getInstance()
                    .cancelTag("del_tag");
        }
        // A load-more still waiting is removed below, so its flag is cleared here with it.
        if (loadingMore){
            recyclerView.setLoading(false);
            loadingMore = false;
        }
        // Cancels a running download and flags it as deliberate. onAfter, finding the fragment not
        // resumed, sets resumeRequested so onResume restarts the same file.
        if (downloading && !downloadFinished) {
            OkHttpUtils.getInstance().cancelTag(downloadTag);
            downloadCancelled = true;
        }
        mainHandler.removeCallbacks(loadMoreTask);
        Logger.info("==============cycle fag pause");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Started either directly from a tap after a busy delay or never. It reads pendingFile when it
     * fires, so it plays the latest tapped file.
     */
    Runnable playVideoTask = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("localMediaFile", pendingFile);
            intent.putExtra("dir", AppConfig.CYCLE_DIR);
            startActivity(intent);
            fileDeleted = false;
        }
    };

    /**
     * Has a View parameter so it can serve as a layout click handler. It opens the player for a
     * FileBrowser whose only set field is a fixed device filePath.
     */
    public void playTestVideo(View view) {
        FileBrowser fileBrowser = new FileBrowser();
        fileBrowser.filePath = "http://203.0.113.1/SD/Normal/FILE480101-000231F.MP4";
        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
        intent.putExtra("localMediaFile", fileBrowser);
        intent.putExtra("dir", AppConfig.CYCLE_DIR);
        startActivity(intent);

    }
}
