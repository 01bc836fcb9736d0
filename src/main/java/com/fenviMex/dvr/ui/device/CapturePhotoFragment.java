/*
 * Shows a Wi-Fi camera's photos in a two-column grid grouped by date, with pull-to-refresh and
 * load-more paging. Paging goes through CameraApi.listFiles, and each parsed page is split: files
 * already marked downloaded are shown at once, the others go to pendingDownloads. Those are
 * fetched one at a time into AppConfig.SHARE_PIC_DIR and regrouped into the adapter in batches by
 * flushCompleted. The static DvrApp.isDeviceBusy and isRequesting flags gate every camera command,
 * and the heartbeat request is cancelled before each one. Listing needs playbackReady, which
 * checkConnection sets once the camera accepts the playback command; select mode drives a chain of
 * one-by-one deletes.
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
import com.fenviMex.dvr.ui.activity.ImageDetailsActivity;
import com.fenviMex.dvr.ui.fragment.OnFragmentInteractionListener;
import com.fenviMex.dvr.ui.widget.AutoLoadRecyclerView;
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
 * Hosts the grid, the selection toolbar and the download bar, and receives clicks for all of them
 * through the single onClick switch.
 */
public class CapturePhotoFragment extends BaseFragment implements View.OnClickListener{

    /**
     * Selection toolbar; showShareBar shows it and exitSelectMode hides it.
     */
    private View shareToolBar;
    private ImageButton downloadButton,deleteButton;

    private TextView cancelSelectText;
    /**
     * Built over listData in initViews; other methods replace its contents through setData after
     * every regroup.
     */
    public FileListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    private AutoLoadRecyclerView recyclerView;

    /**
     * Size of the first page requested by requestPage. It is also the threshold below which a
     * first page ends paging.
     */
    private int initialPageSize = 10;//首次加载的列表长度
    /**
     * Size of each load-more page; requestMorePage uses it in the offset formula, and
     * handleMoreResponse uses it in the end-of-data test and the scroll target.
     */
    private int pageSize = 10;//上拉加载加载的列表长度
    /**
     * Stays at -1 until a full first page arrives, and then counts load-more pages for the offset
     * in requestMorePage.
     */
    private int currentPage = -1;

    /**
     * Set when a page comes back short; onLoad then ignores load-more until a full first page
     * resets it.
     */
    private boolean noMoreData = false;//加载完数据
    /**
     * Number of finished downloads gathered before handleFile regroups them into the grid.
     */
    private int maxDownloadBatch = 5;

    private ImageButton downloadControl, downloadBarClose;
    private View downloadBar;
    private TextView dataCountText;
    private ProgressBar progressBar;
    private TextView downloadTip;
    /**
     * True while items show selectors; it changes a tap from opening the detail screen to toggling
     * selection, and blocks refresh and load-more.
     */
    private boolean selectMode = false;
    private Context appContext;

    private WifiManager wifiManager;

    /**
     * True from the delete confirmation until the last selected file is handled; while set, taps
     * and refresh are ignored.
     */
    private boolean deleting = false;
    /**
     * True while a list request or a delayed load-more is pending; item taps are ignored
     * meanwhile.
     */
    private boolean loading = false;
    /**
     * Left public, so it can be set from outside as well as by checkConnection; while false,
     * refresh goes through checkConnection first.
     */
    public boolean playbackReady;

    private TextView selectAllText;
    /**
     * Set only when a DeleteFileEvent removes a row; it is cleared each time the detail screen
     * opens.
     */
    private boolean listDeleted = false;
    /**
     * Set by pauseDownload and cleared by resumeDownload or a list load. A download error seen
     * while it is set counts as a pause rather than a failed attempt.
     */
    private boolean downloadPaused = false;
    /**
     * True from the request's onBefore until a pause or an empty queue; a list response does not
     * restart downloads while it is set.
     */
    private boolean downloading = false;

    /**
     * Every download uses the same tag, so pauseDownload can cancel whichever file is in flight
     * with one cancelTag call.
     */
    private String downloadTag;
    private String downloadPath;
    /**
     * The head of pendingDownloads being fetched. The download callbacks update it and then remove
     * it from the queue.
     */
    private FileBrowser currentDownload;
    /**
     * Snapshot for a deferred detail screen, so openDetailRunnable opens the list and position
     * from the tap even if listData changes during the 3 second wait.
     */
    private ArrayList<FileBrowser> detailList;
    private int detailPosition;
    /**
     * Downloads completed since the last flush; they are held here, outside listData, until
     * flushCompleted merges them in.
     */
    private List<FileBrowser> finishedDownloads;
    /**
     * Download queue. Index 0 is always the next file, and an entry leaves only on success or
     * after repeated failures.
     */
    private ArrayList<FileBrowser> pendingDownloads;
    /**
     * Selected files in tap order; confirmDelete starts with index 0, and each delete callback
     * removes its file before starting the next.
     */
    private List<FileBrowser> selectedFiles;
    private ArrayList<ListItem> listData;

    /**
     * Bound to the main looper so both delayed runnables touch views on the UI thread; its
     * callbacks are removed in onPause and onDetach.
     */
    Handler mainHandler;
    /**
     * Posted by onLoad with a 2 second delay, so the footer shows its loading state before the
     * load-more request is sent.
     */
    Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            requestMorePage(2);
        }
    };

    /**
     * Posted by the item tap when the camera is busy; it repeats the tap's own Intent using
     * detailList and detailPosition saved at tap time.
     */
    Runnable openDetailRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
            intent.putExtra("localMediaFileList", detailList);
            intent.putExtra("image_position", detailPosition);
            startActivity(intent);
            listDeleted = false;
        }
    };


    private OnFragmentInteractionListener listener;

    /**
     * The index argument is not read; every call returns a fresh fragment with no arguments.
     */
    public static CapturePhotoFragment newInstance(int index) {
        return new CapturePhotoFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDetach, so delete and download events from other
        // screens reach this fragment across view recreation.
        EventBus.getDefault().register(this);
        mainHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_capture_photo, container, false);
        // initData must run before initViews, because the adapter built in initViews takes the
        // listData list created here.
        initData();
        initViews(rootView);
        return rootView;
    }

    private void initData() {
        listData = new ArrayList<>();

        pendingDownloads = new ArrayList<>();

        selectedFiles = new ArrayList<>();
        finishedDownloads = new ArrayList<>();

        appContext = DvrApp.getInstance().getApplicationContext();
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
    }

    private void initViews(View rootView) {
        shareToolBar = rootView.findViewById(R.id.share_tool_bar);
        downloadButton = (ImageButton) rootView.findViewById(R.id.ib_download);
        deleteButton = (ImageButton) rootView.findViewById(R.id.ib_delete);

        cancelSelectText = (TextView) rootView.findViewById(R.id.tv_cancel_select);
        selectAllText = (TextView) rootView.findViewById(R.id.tv_select_all);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        cancelSelectText.setOnClickListener(this);
        selectAllText.setOnClickListener(this);

        downloadBar = rootView.findViewById(R.id.download_bar);
        downloadBar.setVisibility(View.GONE);
        dataCountText = (TextView)rootView.findViewById(R.id.data_count);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        downloadTip = (TextView)rootView.findViewById(R.id.download_tip);
        downloadControl = (ImageButton)rootView.findViewById(R.id.download_control);
        downloadBarClose = (ImageButton)rootView.findViewById(R.id.download_bar_close);
        downloadControl.setOnClickListener(this);
        downloadBarClose.setOnClickListener(this);


        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.srl_video);
        refreshLayout.setColorSchemeResources(R.color.color1,R.color.color2,R.color.color3,R.color.color4);

        recyclerView = (AutoLoadRecyclerView)rootView.findViewById(R.id.xrv_media);

        adapter = new FileListAdapter(listData, DvrApp.getInstance().getApplicationContext(), new FileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, FileBrowser fileBrowser) {
                // A tap that arrives during a delete or a list load is dropped. A running download
                // is paused first, so the camera is free for the detail screen or the selection.
                if (deleting || loading) {
                    return;
                }
                if (downloading) {
                    pauseDownload();
                }
                if (selectMode) {
                    // Toggles the flag on the item and keeps selectedFiles in step; when the last
                    // selection is cleared, select mode ends instead of showing an empty toolbar.
                    fileBrowser.selector = !fileBrowser.selector;
                    adapter.notifyItemChanged(position);
                    if (fileBrowser.selector) {
                        selectedFiles.add(fileBrowser);
                    } else {
                        selectedFiles.remove(fileBrowser);
                    }
                    if (selectedFiles.size() == 0) {
                        exitSelectMode();
                    } else {
                        showShareBar();
                    }
                } else {
                    // 이미지 Detail
                    ArrayList<FileBrowser> dataList = new ArrayList<>();
                    // findPhotoIndex fills dataList with only the photo rows, leaving out date
                    // headers, so the index lines up with the list the detail screen gets; -1
                    // means the tapped path was not found.
                    int index = findPhotoIndex(dataList, fileBrowser);
                    detailList = dataList;
                    detailPosition = index;
                    // While the camera is busy, the detail screen opens after 3 seconds using the
                    // index saved in detailPosition; a later tap replaces a pending one.
                    mainHandler.removeCallbacks(openDetailRunnable);
                    if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                        mainHandler.postDelayed(openDetailRunnable,3000);
                        return;
                    }
                    Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
                    intent.putExtra("localMediaFileList", dataList);
                    intent.putExtra("image_position", index);
                    startActivity(intent);
                    listDeleted = false;
                }
            }
        });

        /*롱클릭 이벤트*/
        adapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position, FileBrowser fileBrowser) {
                // A long press always enters select mode and then toggles the pressed item, so a
                // long press on an item already selected unselects it and may leave select mode
                // again.
                if(deleting || loading) return;

                if(downloading){
                    pauseDownload();
                }
                enterSelectMode();
                fileBrowser.selector = !fileBrowser.selector;
                adapter.notifyItemChanged(position);
                if(fileBrowser.selector){
                    selectedFiles.add(fileBrowser);
                }else{
                    selectedFiles.remove(fileBrowser);
                }
                if(selectedFiles.size() == 0){
                    exitSelectMode();
                }else{
                    showShareBar();
                }

            }
        });
        // The adapter is told it holds images; this fragment never changes the media type
        // afterwards.
        adapter.setMediaType(Constant.FILE_TYPE_IMAGE);

        // Two columns; the span lookup below decides how many of them each view type fills.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(DvrApp.getInstance().getApplicationContext(),2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 2 takes one column, types 1 and 3 span the full row
                int spanSize = 1;
                // Any view type other than 1, 2 or 3 keeps the default span of 1.
                if (adapter.getItemViewType(position) != 2) {
                    if (adapter.getItemViewType(position) == 1) {
                        spanSize = 2;
                    } else if (adapter.getItemViewType(position) == 3) {
                        spanSize = 2;
                    }
                }

                return spanSize;

            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);

        //下拉刷新
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is refused in select mode or while deleting, and the spinner is stopped
                // right away so it does not keep turning.
                if(selectMode || deleting){
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // With playback confirmed the list reloads directly; otherwise checkConnection
                // sends the playback command first and reloads only if the camera answers OK.
                if(playbackReady){
                    startRefresh();
                }else {
                    checkConnection();
                }

            }
        });
        //上拉加载
        recyclerView.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // Returns without resetting the view's loading state; in the busy case below, the
                // state is reset and footer state 5 is shown with a toast.
                if(noMoreData  || selectMode){
                    return;
                }
                if(DvrApp.isDeviceBusy || DvrApp.isRequesting){
                    recyclerView.setLoading(false);
                    loading = false;
                    showToast(getString(R.string.dvr_system_busy));
                    adapter.setFooterState(5);
                    return;
                }
                // Footer state 2 and the loading flags are set now, and the request follows 2
                // seconds later from loadMoreRunnable; onPause removes that runnable.
                adapter.setFooterState(2);
                recyclerView.setLoading(true);
                loading = true;
                mainHandler.postDelayed(loadMoreRunnable,2000);
            }
        });
    }

    /**
     * Runs the first load once the activity exists, but only if playbackReady is already set;
     * otherwise the first pull-to-refresh enters playback.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onVisibleRefresh();
    }

    public void onVisibleRefresh() {
        if(playbackReady){
            startRefresh();
        }
    }

    /*屏幕刷新*/
    private void startRefresh(){
        // loading is raised before the request so item taps are ignored; requestPage clears it
        // again in its busy branch or in onAfter.
        loading = true;
        requestPage(2);
    }

    private void checkConnection() {
        // The heartbeat is cancelled before the playback command, as before each camera command in
        // this class.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                if(refreshLayout.isRefreshing()){
                    refreshLayout.setRefreshing(false);
                }
            }

            public void handleResponse(String response) {
                // Success means any response containing OK. The playback mode is then stored in
                // SharedPrefs under c_model before the list loads.
                if(response != null && response.contains("OK")){
                    SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                    playbackReady = true;
                    startRefresh();
                }else {
                    if(refreshLayout.isRefreshing()){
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

    /**
     * Uses dataList as an output: it is filled with every FileBrowser in listData in order, and
     * the return value is the first position whose filePath matches curItem.
     */
    private int findPhotoIndex(ArrayList<FileBrowser> dataList, FileBrowser curItem) {
        for(ListItem item:listData) {
            if (item instanceof FileBrowser) {
                dataList.add((FileBrowser) item);
            }
        }
        int index = -1;
        for (int i = 0; i < dataList.size(); i++) {
            FileBrowser item = dataList.get(i);
            if (item.filePath.equals(curItem.filePath)) {
                index =  i;
                break;
            }
        }
        return index;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Regrouping on resume picks up rows removed by DeleteFileEvent while the detail screen
        // was in front, without asking the camera again.
        reloadAdapterData();
    }

    private  void reloadAdapterData(){
        ArrayList<ListItem> groupedItems = new ArrayList<>();
        ArrayList<FileBrowser> fileList = collectFileBrowsers();
        FileManager.getInstance().groupByDate(fileList,groupedItems);
        adapter.setData(groupedItems);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        // Mode 0 marks the removal as coming from another screen, which sets listDeleted; this
        // fragment's own deletes use mode 1.
        removeFromListData(event.fileBrowser, 0);

        Logger.debug("Capture Photo onEventDeleteFile:" + new Gson().toJson(event.fileBrowser));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
        // The row is matched by fileName, and only the first match is updated; its path changes to
        // the local copy given in the event, with downLoadStatus 1.
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                if(((FileBrowser) item).fileName.equals(event.fileBrowser.fileName)){
                    ((FileBrowser) item).downLoadStatus = 1;
                    ((FileBrowser) item).filePath = event.filePath;
                    break;
                }
            }
        }
        Logger.debug("download file event: " + event.filePath);
        Logger.debug("file name:"+event.fileBrowser.fileName);
    }

    /*ListData 중에 파일을 삭제한다*/
    private void removeFromListData(FileBrowser file, int mode) {

        // Matching is by filePath, not fileName, so a row whose path already points at a
        // downloaded local copy is matched only by that local path.
        int index = -1;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                if (((FileBrowser) item).filePath.equals(file.filePath)) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0 && listData.size() > 0) {
            listData.remove(index);
            if (mode == 0) {
                listDeleted = true;
                Logger.debug( "1. ListData isDeleted:"+listDeleted);
            }
        }
    }

    /*待下载列表에서 파일을 삭제하다*/
    private void removeFromPending(FileBrowser file, int mode) {

        // Matches by fileName and removes only the first hit; a file not in the queue leaves the
        // queue unchanged.
        int index = -1;
        for (int i = 0; i < pendingDownloads.size(); i++) {
            FileBrowser item = pendingDownloads.get(i);
            if (item.fileName.equals(file.fileName)) {
                index = i;
                break;
            }
        }
        if (index >= 0 && pendingDownloads.size() > 0) {
            pendingDownloads.remove(index);
        }
    }


    /*HTTP Loading*/
    /*数据请求*/
    /*初始化数据*/
    private void requestPage(int dir) {
        // DvrApp.isDeviceBusy and isRequesting serve as a shared lock on the camera, so only one
        // command is in flight; while the camera is busy the refresh is dropped with a toast
        // rather than queued.
        if(DvrApp.isDeviceBusy || DvrApp.isRequesting){
            refreshLayout.setRefreshing(false);
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
            return;
        }
        // The heartbeat request is cancelled before each camera command, and isRequesting is set
        // before sending so another request cannot start in the meantime.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // The first page always starts at offset 0 and asks for initialPageSize entries. dir is
        // passed through to CameraApi unchanged.
        CameraApi.getInstance().listFiles(DvrApp.getInstance().getApplicationContext(), dir, 0, initialPageSize, new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                DvrApp.isRequesting = true;
                // Posted to the refresh layout instead of called directly, so the spinner starts
                // on its next frame even if this callback runs mid-layout.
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
                Logger.debug(response);
                // A response containing the camera's HTML 404 body is ignored and the list is left
                // unchanged; onAfter still clears the flags.
                if (response != null && !response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                    handleListResponse(response,200);
                    DvrApp.isRequesting =false;
                }
            }

            // onAfter runs after both success and error, so it alone is enough to release
            // isRequesting and the loading state.
            @Override
            public void onAfter() {
                super.onAfter();
                refreshLayout.setRefreshing(false);
                loading = false;
                DvrApp.isRequesting = false;
            }
        },"load_data");



    }

    private void handleListResponse(String response, int statusCode) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        FileManager fileManager = FileManager.getInstance();
        ArrayList<ListItem> groupedItems = new ArrayList<>();
        ByteArrayInputStream inputStream = null;
        try {
            // The parser reads a stream, so the response text is wrapped as UTF-8 bytes; the
            // stream is closed in finally whether parsing fails or not.
            inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> fileList = parser.parse(inputStream);
            // The parsed list goes first through FileManager.mergeWithSharePicDir and then through
            // filterDownloaded, which keeps only entries with downLoadStatus 1 and queues the
            // rest.
            ArrayList<FileBrowser> filteredList = fileManager.mergeWithSharePicDir(fileList);
            filteredList = filterDownloaded(filteredList);
            // The shown entries are merged with the photos already in listData and grouped by date
            // into headers and rows before the adapter gets them.
            fileManager.mergeAndGroupByDate(filteredList,collectFileBrowsers(), groupedItems);
            adapter.setData(groupedItems);

            // The test uses the raw parsed count, before filtering. For example, 7 files on a
            // first page of 10 end paging, even if only 3 of them were already downloaded and
            // shown.
            if (fileList.size() < initialPageSize) {
                noMoreData = true;
                //최초 데이터 요청 중 데이터가 목록 길이보다 적으면
                if(listData.size() >= initialPageSize){
                    adapter.setFooterState(3);
                }else{
                    adapter.setFooterState(0);
                }

            } else {
                // currentPage starts at -1, so it becomes 1 only after a full first page; a short
                // first page leaves it at -1 and sets noMoreData, which blocks further load-more
                // requests until a refresh brings a full first page.
                noMoreData = false;
                if (currentPage < 0) {
                    currentPage = 1;
                }
            }
            Logger.debug( "listData size = " + listData.size());
            Logger.debug( "willDownloadData size = " + pendingDownloads.size());
            // Files left undownloaded by this load start downloading straight away, and the
            // download bar is reset to its running look; a running queue takes them up itself.
            if (pendingDownloads.size() > 0 && !downloading) {
                downloadBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                downloadTip.setText(appContext.getString(R.string.rem_download_dvr_data));
                downloadControl.setImageResource(R.drawable.pause);
                dataCountText.setText(pendingDownloads.size() + "");
                downloadPaused = false;
                startDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }


    private void requestMorePage(int dir) {

        if(DvrApp.isDeviceBusy || DvrApp.isRequesting){
            recyclerView.setLoading(false);
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
            adapter.setFooterState(5);
            return;
        }
        /*需要更新当前页 */
        int from = initialPageSize + pageSize * (currentPage - 1);
        OkHttpUtils.getInstance()
                .cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Requests pageSize entries from the computed offset, under the same load_data tag as the
        // first page.
        CameraApi.getInstance().listFiles(DvrApp.getInstance().getApplicationContext(),dir, from, pageSize, new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                DvrApp.isRequesting =true;

            }

            @Override
            public void onError(Call call, Exception e) {
                showToast(appContext.getString(R.string.rem_data_load_fail_retry));

            }

            public void handleResponse(String response) {
                Logger.debug(response);
                // The same 404 check as the first page applies, and a matching response leaves
                // paging state untouched.
                if (response != null && !response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                    handleMoreResponse(response);
                    DvrApp.isRequesting = false;
                }

            }

            @Override
            public void onAfter() {
                super.onAfter();
                loading = false;
                recyclerView.setLoading(false);
                DvrApp.isRequesting = false;
            }
        },"load_data");
        Logger.debug( "page =" + currentPage + ",from=" + from);
    }


    /**
     * Nothing from a load-more page goes straight into the grid. Every new file is queued, and it
     * appears only when its download finishes and a flush regroups the list.
     */
    private void handleMoreResponse(String response) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> fileList = parser.parse(inputStream);
            // Files are queued before the end-of-data test, so even a short last page has its
            // files downloaded.
            queueNewDownloads(fileList);

            // A page with at least pageSize files moves to the next page; a shorter or empty page
            // sets noMoreData and footer state 3.
            if (fileList != null && !fileList.isEmpty() && fileList.size() >= this.pageSize) {
                //具备更多数据: page count +1;
                currentPage++;
            } else {
                //无更多数据
                noMoreData = true;
                adapter.setFooterState(3);
            }
            /*列表滚动*/
            if(listData.size()>pageSize && !noMoreData ){
                // Scrolls to where the new page would begin; with 30 entries in listData and
                // pageSize 10 the target is position 20.
                recyclerView.smoothScrollToPosition(listData.size()-pageSize);
            }

            Logger.debug( "listData size = " + listData.size());
            Logger.debug( "more page list size = " + fileList.size());
            Logger.debug( "willDownloadData size = " + pendingDownloads.size());
            //开始加载下载列表数据
            if(pendingDownloads.size()>0 && !downloading){
                resumeDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Queues the files that are not in the list data yet for download.
     */
    private void queueNewDownloads(ArrayList<FileBrowser> fileList) {

        // Files already shown, queued or waiting in a finished batch are skipped, so a page that
        // overlaps them does not queue them twice.
        for (int i = fileList.size() - 1; i >= 0; i--) {
            FileBrowser item = fileList.get(i);
            if (!containsFile(item)) {
                pendingDownloads.add(item);
            }
        }
    }

    /**
     * Builds a new list and does not change fileList; the returned entries come out in reverse of
     * the parsed order.
     */
    private ArrayList<FileBrowser> filterDownloaded(ArrayList<FileBrowser> fileList) {
        ArrayList<FileBrowser> downloadItems = new ArrayList<>();
        // Only items with downLoadStatus 1 are returned for display; every other item not held yet
        // is appended to pendingDownloads, so a parsed file shows up in the list only after its
        // download finishes and flushCompleted regroups it.
        for (int i = fileList.size() - 1; i >= 0; i--) {
            FileBrowser item = fileList.get(i);
            if(item.downLoadStatus == 1){
                downloadItems.add(item);
            }else if(!containsFile(item)){
                //下载失败的数据加入到未下载队列
                pendingDownloads.add(item);
            }
        }
        return downloadItems;
    }

    /**
     * Checks the pending queue and the finished batch with List.contains, which relies on
     * FileBrowser's equals, and the shown rows with an explicit fileName comparison.
     */
    private boolean containsFile(FileBrowser item) {
        // Matched by fileName, in the queue and the finished batch as in the list.
        boolean contained = pendingDownloads.contains(item) || finishedDownloads.contains(item);
        for (int i = 0; i < listData.size(); i++) {
            ListItem data = listData.get(i);
            if (data instanceof FileBrowser) {
                if (((FileBrowser) data).fileName.equals(item.fileName)) {
                    contained = true;
                    break;
                }
            }
        }
        return contained;
    }
    /*收集照片列表数据*/
    private ArrayList<FileBrowser> collectFileBrowsers() {
        // Returns a new list, so callers can add to it, as flushCompleted does, without touching
        // listData.
        ArrayList<FileBrowser> fileList = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                fileList.add((FileBrowser) item);
            }
        }
        return fileList;
    }
    /**
     * Does nothing when no listener is attached, as after onDetach.
     */
    public void notifyListener(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }
    /**
     * The host activity must implement OnFragmentInteractionListener, or attaching throws a
     * RuntimeException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Removes both delayed runnables and the EventBus registration from onCreate, so no event or
     * delayed tap reaches a fragment whose host has gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        mainHandler.removeCallbacks(openDetailRunnable);
        mainHandler.removeCallbacks(loadMoreRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            /*全选*/
            case R.id.tv_select_all:
                selectAll();
                break;
            /*取消选择*/
            case R.id.tv_cancel_select:
                exitSelectMode();
                break;
            // The play/pause button on the download bar: it pauses a running queue, and resumes a
            // stopped one only when files are left.
            case R.id.download_control:
                toggleDownload();
                break;
            // Closing the bar also pauses the queue; the queued files stay in pendingDownloads for
            // the next resume or list load.
            case R.id.download_bar_close:
                downloadBar.setVisibility(View.GONE);
                pauseDownload();
                break;
            // Starts the queue directly without resetting downloadPaused or the bar's look.
            case R.id.ib_download:
                startDownload();
                break;
            case R.id.ib_delete:
                /*删除*/
                confirmDelete();
                break;
        }
    }

    /**
     * With nothing running and an empty queue the click does nothing, so startDownload is never
     * reached with an empty list here.
     */
    private void toggleDownload() {
        if(downloading){
            pauseDownload();
        }else  if(pendingDownloads.size()>0){
            resumeDownload();
        }
    }

    /*开始下载*/
    private void startDownload() {

        // Low space, below 10 as reported by StorageUtils, or a connection other than the saved
        // Wi-Fi pauses the queue with a toast instead of sending a request.
        if(StorageUtils.getAvailableSpace() < 10){
            showToast(appContext.getString(R.string.rem_sdcard_memory_not_enough));
            pauseDownload();
            return;
        }

        if(!WifiUtils.isConnectedToSavedWifi(wifiManager, appContext)){
            showToast(appContext.getString(R.string.rem_dvr_disconnect_download_pause));
            pauseDownload();
            return;
        }

        // Always takes the head of the queue; a failed file stays at index 0 and is therefore
        // retried next.
        currentDownload = pendingDownloads.get(0);
        downloadTag = "tag_download_0";
        downloadFile(downloadTag, currentDownload.filePath, AppConfig.SHARE_PIC_DIR);
    }

    /*下载文件*/
    private void downloadFile(final String tag, String fileUrl, String dirDestination) {

        // The saved file keeps the name from the camera URL, and downloadPath records where it
        // lands so success can repoint the row and failure can delete the partial file.
        String fileName = FileUtils.getFileName(fileUrl);
        downloadPath = dirDestination + File.separator + fileName;
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // The request carries downloadTag, so pauseDownload's cancel reaches it, and FileCallBack
        // writes the body to dirDestination under fileName.
        OkHttpUtils.get().url(fileUrl)
                .tag(tag)
                .build()
                .execute(new FileCallBack(dirDestination, fileName) {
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
                        // A cancel from pauseDownload ends up here; it stops the queue and flushes
                        // the finished batch without counting an attempt against the file.
                        if (downloadPaused) {
                            downloading = false;
                            flushCompleted();
                            Logger.debug("onError file download pause");
                        }else{

                            // Any other error counts an attempt, and once the counter passes 2 the
                            // file leaves the queue; starting from 0 that is the third failure,
                            // after which onAfter moves to the next file.
                            currentDownload.downloadTryTimes ++;
                            if(currentDownload.downloadTryTimes>2){
                                removeFromPending(currentDownload,1);
                            }
                        }
                        Logger.debug( "onError file download");

                        // The partial file at downloadPath is removed after every error, paused or
                        // not.
                        FileUtils.deleteFile(downloadPath);
                    }

                    // The finished file is repointed to its local copy and moved from the queue to
                    // the finished batch.
                    public void handleFile(File file) {
                        currentDownload.downLoadStatus = 1;
                        currentDownload.filePath = downloadPath;
                        finishedDownloads.add(currentDownload);
                        removeFromPending(currentDownload, 1);
                        // Flushes every maxDownloadBatch files, or when the queue runs dry. With 7
                        // queued, the grid updates after the fifth file with 5 rows, and after the
                        // seventh with the last 2.
                        if (finishedDownloads.size() == maxDownloadBatch) {
                            flushCompleted();
                        }else if(finishedDownloads.size()!=0 && pendingDownloads.size()==0){
                            flushCompleted();
                        }

                    }

                    // Progress is computed here but not shown; the bar only shows the number of
                    // files left, set in onAfter.
                    @Override
                    public void inProgress(float progress, long total) {
                        int percent = (int) (progress * 100);
                        int size = (int) (total / 1024 / 1024);
                    }

                    // Runs after both success and failure, so it alone chains to the next file;
                    // the chain stops when the queue is empty or a pause is set.
                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // downloadPaused also covers the storage and Wi-Fi checks, since
                        // startDownload calls pauseDownload when they fail, which ends the chain
                        // there.
                        if(pendingDownloads.size() >0 && !downloadPaused){
                            startDownload();

                        }
                        //下载完成
                        if(pendingDownloads.size() == 0){
                            // With the queue empty, the queue stops and the bar hides even if the
                            // last file failed.
                            downloading = false;

                            /*隐藏进度条*/
                            downloadBar.setVisibility(View.GONE);
                        }
                        //没有待下载列表且有 完成列表
                        if(pendingDownloads.size() == 0 && finishedDownloads.size()!=0){
                            // This catches a batch left over when the last queued file was dropped
                            // after failing, which handleFile never sees.
                            flushCompleted();
                        }
                        dataCountText.setText(pendingDownloads.size() + "");
                    }
                });
    }

    /*暂停下载*/
    private void pauseDownload() {
        // The flags change before the cancel, so the cancelled request's onError sees
        // downloadPaused and treats the cancel as a pause.
        downloading = false;
        downloadPaused = true;
        progressBar.setVisibility(View.GONE);
        downloadControl.setImageResource(R.drawable.download);
        downloadTip.setText(appContext.getString(R.string.rem_download_pause));
        // Cancelling the shared tag also stops the current request if one is in flight; with none
        // running, only the flags and the bar change.
        OkHttpUtils.getInstance().cancelTag(downloadTag);
    }

    /*恢复下载*/
    private void resumeDownload() {
        // Resets the bar to its running look and clears the pause before startDownload, which may
        // pause again right away if storage or Wi-Fi checks fail.
        downloadPaused = false;
        downloadBar.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        downloadControl.setImageResource(R.drawable.pause);
        downloadTip.setText(appContext.getString(R.string.rem_download_dvr_data));
        dataCountText.setText(pendingDownloads.size() + "");
        startDownload();
    }

    /*完成列表*/
    private void flushCompleted() {
        // The shown photos and the finished batch are regrouped together by date, and the batch is
        // emptied so the same files cannot be added twice.
        ArrayList<ListItem> groupedItems = new ArrayList<>();
        ArrayList<FileBrowser> fileList = collectFileBrowsers();
        fileList.addAll(finishedDownloads);
        finishedDownloads.clear();
        // group list
        FileManager.getInstance().groupByDate(fileList, groupedItems);
        adapter.setData(groupedItems);
    }

    /*照片删除*/
    private void confirmDelete() {
        // Does nothing with no selection; otherwise it asks first, and on confirm it starts the
        // chain with the first selected file.
        if (selectedFiles.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getDeleteMessage());
        builder.setTitle(appContext.getString(R.string.prompt));
        builder.setPositiveButton(appContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Set before the first request so taps and refresh are ignored until the last
                // delete callback clears it.
                deleting = true;
                deleteFile(selectedFiles.get(0));
            }
        });
        builder.setNegativeButton(appContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * single file delete
     */
    private void deleteFile(final FileBrowser fileBrowser) {
        // The local thumbnail for the file lives under VIDEO_THUMBNAILS_DIR with the same file
        // name, and it is deleted along with the camera copy.
        final String localFilePath = Constant.VIDEO_THUMBNAILS_DIR + File.separator + fileBrowser.fileName;
        // The camera-side path is built from this fixed folder plus the file name, whatever the
        // row's filePath holds.
        String REMOTE_ROOT_PATH = "/SD/Photo/F/";
        String remotePath = REMOTE_ROOT_PATH + fileBrowser.fileName;
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Sent under del_tag, which onPause cancels while deleting is set.
        CameraApi.getInstance().deletePath(appContext, remotePath, "del_tag", new StringCallback() {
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
                Logger.debug( "delSingleFile onResponse=" + response);
            }

            @Override
            public void onAfter() {

                super.onAfter();

                // Local copies and the row go only once the camera answered the delete; a failed
                // one keeps them, and the next selected file follows either way.
                if (!failed) {
                    // A filePath that starts with http points at the camera, so there is no local
                    // download to remove; other paths are local copies and are deleted.
                    if (!fileBrowser.filePath.startsWith("http")) {
                        FileUtils.deleteFile(fileBrowser.filePath);
                    }
                    FileUtils.deleteFile(localFilePath);
                    removeFromListData(fileBrowser, 1);
                }
                // The file leaves the selection even when its delete failed, so the chain always
                // moves forward and ends after one attempt per file.
                selectedFiles.remove(fileBrowser);
                // Released before the next delete takes the lock again.
                DvrApp.isRequesting = false;
                // Each delete starts the next one from its own onAfter, so the camera gets only
                // one delete at a time; after the last, the grid is regrouped and select mode
                // ends.
                if (selectedFiles.size() > 0) {
                    adapter.notifyDataSetChanged();
                    deleteFile(selectedFiles.get(0));
                } else {
                    deleting = false;

                    refreshAfterDelete();
                    exitSelectMode();
                }
            }

        });

    }
    /**
     * Regroups listData after the removals made with mode 1, so the date headers are rebuilt for
     * the rows that remain.
     */
    private void refreshAfterDelete(){
        ArrayList<FileBrowser> fileList = collectFileBrowsers();
        ArrayList<ListItem> groupedItems = new ArrayList<>();
        // group list
        FileManager.getInstance().groupByDate(fileList, groupedItems);
        adapter.setData(groupedItems);
    }
    private String getDeleteMessage() {
        return appContext.getString(R.string.sure_delete_photo);
    }

    /**
     * Shows a selector on every photo row but selects none; the caller toggles the row it was
     * started from.
     */
    private void enterSelectMode() {
        selectMode = true;
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears both the visible selector and the selected flag on every row, so the next select mode
     * starts empty.
     */
    void exitSelectMode() {
        selectMode = false;
        selectedFiles.clear();
        shareToolBar.setVisibility(View.GONE);
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = false;
                ((FileBrowser) item).selector = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void selectAll() {
        // The selection is cleared first, so rows that were already selected are not added to
        // selectedFiles twice.
        selectedFiles.clear();
        selectMode = true;
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = true;
                ((FileBrowser) item).selector = true;
                selectedFiles.add((FileBrowser) item);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides the download button, so the toolbar offers delete but not download of the selection.
     */
    private void showShareBar() {
        shareToolBar.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
    }

    /**
     * Stops work that uses the camera when the fragment leaves the screen: it cancels a delete,
     * resets a pending load, and pauses the queue.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(adapter!=null) adapter.pause();
        /*状态切换时暂停数据更新*/
        if(deleting){
            // Cancelling makes the current delete fail, so its onAfter keeps the file on disk and
            // moves on to the next selected file.
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }
        // Only the loading flag and the load view are reset here; a list request already sent
        // keeps running until its own onAfter.
        if(loading){
            recyclerView.setLoading(false);
            loading = false;
        }
        // Pausing instead of cancelling keeps pendingDownloads, so the queue resumes from the same
        // file on a later list load or button press.
        if(downloading){
            pauseDownload();

        }

        // The pending load-more is dropped on pause, its loading flag cleared above; the delayed
        // detail screen is removed only in onDetach.
        mainHandler.removeCallbacks(loadMoreRunnable);
        Logger.debug( "==============cycle fag pause");
    }

    /**
     * Nothing is released here; the EventBus registration and handler callbacks are cleared in
     * onDetach instead.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
