/*
 * Plays one video, either a copy already saved in the local folder passed as "dir" or, when none
 * exists, the remote filePath of the FileBrowser passed in the Intent, and lets the user download
 * or delete it. onCreate reads the extras, then initView calls prepareVideo, which picks playUrl
 * before the inherited builder mode reads it through getGSYVideoOptionBuilder. Downloads go
 * through OkHttpUtils under the "v_download" tag and show a progress dialog whose dismissal always
 * cancels that tag, removes an unfinished file and restarts playback. Deletion asks the camera to
 * remove its copy under "del_tag", then removes the thumbnail and local copy, posts a
 * DeleteFileEvent and closes the screen.
 */
package com.fenviMex.dvr.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.event.DeleteFileEvent;
import com.fenviMex.dvr.event.DownloadFileEvent;
import com.fenviMex.dvr.utils.ConnectionHints;
import com.fenviMex.dvr.utils.FileUtils;
import org.m4m.controls.Logger;
import com.fenviMex.dvr.utils.StorageUtils;
import com.fenviMex.dvr.utils.ToastUtils;
import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.File;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

public class VideoPlayerActivity extends GSYBaseActivityDetail implements View.OnClickListener {

    // 视频地址
    private String playUrl = "";
    // 视频播放器
    private StandardGSYVideoPlayer videoPlayer;
    // 文件管理实体
    private FileBrowser fileBrowser;
    private WifiManager wifiManager;
    /**
     * The local folder searched for an existing copy and used as the download target; its value
     * also selects the camera-side folder in deleteVideo.
     */
    private String dir;
    private ProgressDialog progressDialog;
    private String downloadPath;
    /**
     * The last whole percentage shown, so the dialog text is rewritten only when the percentage
     * changes; onAfter resets it to 0 for the next download.
     */
    private int lastProgress;
    private ImageButton downloadButton;
    private ImageButton deleteButton;
    private boolean downloading;
    /**
     * False from onBefore until onAfter; while it is false, deleteDownloadedFile treats the local
     * copy as partial and removes it.
     */
    private boolean downloadFinished;
    /**
     * True while a camera delete request is running, so that onPause knows to cancel "del_tag".
     */
    private boolean deleting;
    /**
     * Does nothing itself, but pressing the dialog's negative button still dismisses the dialog,
     * and dismissListener then cancels the download.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal, whether it comes from Cancel, onPause or onAfter, so the
            // request is cancelled by tag, any unfinished copy is removed and playback is set up
            // again from whatever copy remains.
            OkHttpUtils.getInstance().cancelTag("v_download");
            deleteDownloadedFile();
            prepareVideo();
        }
    };

    @Override
    public GSYBaseVideoPlayer getGSYVideoPlayer() {
        return getVideoPlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(1);
        setContentView(R.layout.video_player);
        // Keeps the display on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 获取Intent携带的数据
        readIntentExtras();
        initView();
    }

    @Override
    @SuppressLint("WifiManagerLeak")
    protected void onResume() {
        super.onResume();
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!WifiUtils.isConnectedToSavedWifi(wifiManager, this)) {
            ConnectionHints.show(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here fires dismissListener, so leaving the screen also cancels a running
        // download and deletes its unfinished file.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (deleting) {
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.release();
        videoPlayer = null;
    }

    /**
     * 获取Intent携带的数据
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // fileBrowser stays null when the extra is missing; prepareVideo then shows a toast
            // and finishes.
            fileBrowser = (FileBrowser) intent.getSerializableExtra("localMediaFile");
            dir = intent.getStringExtra("dir");
        }
    }

    /**
     * 初始化视图
     */
    protected void initView() {
        // 头部
        findViewById(R.id.fr_tv_left).setOnClickListener(this);
        findViewById(R.id.fr_tv_right).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_title)).setText("" + getString(R.string.video_player));
        videoPlayer = (StandardGSYVideoPlayer) findViewById(R.id.video_view);
        downloadButton = (ImageButton) findViewById(R.id.ib_download);
        deleteButton = (ImageButton) findViewById(R.id.ib_delete);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // 准备播放
        prepareVideo();
        // 初始化下载对话框
        initProgressDialog();
    }

    /**
     * 初始化下载对话框
     */
    private void initProgressDialog() {
        // Built once and reused for every download; because it cannot be cancelled with back, it
        // closes only through its Cancel button or a dismiss call.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.rem_video_downloading));
        progressDialog.setProgress(0);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(dismissListener);
    }

    /**
     * 删除未下载完成的视频文件
     */
    private void deleteDownloadedFile() {
        // 缓存文件夹视频
        String saveFile = FileUtils.findInDir(FileUtils.getFileName(fileBrowser.filePath), dir);
        // A copy is kept when downloadFinished is true; when it is false, the copy is treated as
        // the remnant of an interrupted download.
        if (saveFile != null && !downloadFinished) {
            FileUtils.deleteFile(saveFile);
        }
    }

    /**
     * 准备视频
     */
    private void prepareVideo() {
        // Releasing first stops any current playback, because this method runs again after a
        // download is cancelled or fails.
        videoPlayer.release();
        if (fileBrowser == null) {
            ToastUtils.show(this, getString(R.string.video_Nonexitent), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // A local copy takes precedence: if dir holds a file with the name taken from
        // fileBrowser.filePath, it is played from disk; otherwise the remote filePath is streamed.
        String localPath = FileUtils.findInDir(FileUtils.getFileName(fileBrowser.filePath), dir);
        if (localPath != null) {
            playUrl = localPath;
        } else {
            playUrl = fileBrowser.filePath;
        }
        GSYVideoType.setShowType(0);
        initVideoBuilderMode();
        videoPlayer.startPlayLogic();
        // Looping is switched on after startPlayLogic, so the clip restarts each time it ends.
        videoPlayer.setLooping(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_tv_left:
                finish();
                break;
            case R.id.ib_download:
                // The remote filePath is always the download URL, even when playback is running
                // from a local copy.
                downloadVideo(fileBrowser.filePath, dir);
                break;
            case R.id.ib_delete:
                showDeleteConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * 下载视频
     */
    private void downloadVideo(String url, final String dir) {
        final long availableBlocks = StorageUtils.getAvailableSpace();
        // When StorageUtils.getAvailableSpace reports less than 100, only a toast is shown and no
        // request is made.
        if (availableBlocks < 100) {
            showToast(getString(R.string.rem_sdcard_memory_not_enough));
        } else {
            String fileName = FileUtils.getFileName(url);
            String filePath = FileUtils.findInDir(fileName, dir);
            // A file with the same name already in dir means nothing is fetched again.
            if (filePath != null) {
                showToast(getString(R.string.rem_video_downloaded));
            } else {
                downloadPath = dir + File.separator + fileName;
                // FileCallBack writes the body to dir plus fileName; the "v_download" tag is what
                // dismissListener cancels.
                OkHttpUtils.get().url(url).tag("v_download").build().execute(new FileCallBack(dir, fileName){

                    @Override
                    public void onResponse(File response) {
                        onDownloaded(response);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        progressDialog.setMessage(getString(R.string.rem_video_downloading));
                        progressDialog.show();
                        // Reset here so that a dismissal during this download removes the partial
                        // file.
                        downloadFinished = false;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // The broken file is removed first, so prepareVideo falls back to
                        // streaming the remote URL.
                        deleteDownloadedFile();
                        prepareVideo();
                    }

                    /**
                     * 下载结束
                     */
                    public void onDownloaded(File file) {
                        // 发布事件
                        DownloadFileEvent downloadFileEvent = new DownloadFileEvent();
                        // Subscribers receive both the FileBrowser entry and the absolute path of
                        // the saved file.
                        downloadFileEvent.fileBrowser = fileBrowser;
                        downloadFileEvent.filePath = file.getAbsolutePath();
                        EventBus.getDefault().post(downloadFileEvent);
                    }

                    @Override
                    public void inProgress(float progress, long total) {
                        // For example, progress 0.457 with total 52428800 bytes gives progress_int
                        // 45 and totalMb 50, both truncated by the int casts.
                        final int progress_int = (int) (progress * 100);
                        final int totalMb = (int) (total/1024/1024);
                        Logger.debug(progress_int+"%  "+total);
                        // Dialog updates are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only a change in whole percentage rewrites the message and bar,
                                // so repeated callbacks within the same percent leave the dialog
                                // untouched.
                                if (lastProgress != progress_int) {
                                    String msg = String.format(getString(R.string.fmt_video_progress), totalMb);
                                    progressDialog.setMessage(msg);
                                    progressDialog.setProgress(progress_int);
                                }
                                lastProgress = progress_int;
                            }
                        });
                        downloading = true;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // onAfter follows both success and failure; dismissing here runs
                        // dismissListener, and the flags are reset for the next download.
                        progressDialog.dismiss();
                        downloadFinished = true;
                        downloading = false;
                        lastProgress = 0;
                    }
                });
            }
        }
    }

    /**
     * 删除对话框
     */
    private void showDeleteConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.sure_delete_video));
        builder.setTitle(getString(R.string.prompt));
        builder.setPositiveButton(getString(R.string.ok),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteVideo();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 删除视频
     */
    private void deleteVideo() {
        String delName = null;
        // Maps the local folder to the matching camera folder; for example, CYCLE_DIR with
        // fileName "A.MP4" gives "/SD/Normal/F/A.MP4". Any other dir leaves delName null.
        if (AppConfig.SHARE_VIDEO_DIR.equals(dir)) {
            delName = "/SD/Share/F/" + fileBrowser.fileName;
        } else if (AppConfig.CYCLE_DIR.equals(dir)) {
            delName = "/SD/Normal/F/" + fileBrowser.fileName;
        } else if (AppConfig.EVENT_DIR.equals(dir)) {
            delName = "/SD/Event/F/" + fileBrowser.fileName;
        }
        deleting = true;
        CameraApi.getInstance().deletePath(this, delName, "del_tag", new StringCallback() {
            // Set by onError and read in onAfter, which runs after either reply path.
            private boolean failed;

            @Override
            public void onResponse(String response) {
                logDeleteResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                failed = true;
            }

            public void logDeleteResponse(String response) {
                Logger.debug("delSingleFile onResponse=" + response);
            }

            // Once the camera has answered, local files are removed, the deleted event is posted
            // and the screen closes; a request that failed or was cancelled leaves all as it was.
            @Override
            public void onAfter() {
                super.onAfter();
                if (failed) {
                    deleting = false;
                    return;
                }
                // Holds the file name taken from filePath, which is looked up in dir below.
                String folderPath = FileUtils.getFileName(fileBrowser.filePath);
                // Thumbnails are kept under Constant.VIDEO_THUMBNAILS_DIR by fileName, so this
                // path is removed whether or not a local video copy exists.
                String path = Constant.VIDEO_THUMBNAILS_DIR + File.separator
                        + fileBrowser.fileName;
                //删除缩略图
                FileUtils.deleteFile(path);
                String saveFile = FileUtils.findInDir(folderPath, dir);
                if (saveFile != null) {
                    FileUtils.deleteFile(saveFile);
                }
                // The toast and event come before finish, while fileBrowser is still set.
                postDeletedEvent();
                deleting = false;
                finish();
                Logger.debug("deleteVideo:" + new Gson().toJson(fileBrowser));
                Logger.debug("delSingleFile onAfter");
            }
        });

    }

    /**
     * 推送删除事件
     */
    private void postDeletedEvent() {
        showToast(getString(R.string.rem_video_deleted));
        DeleteFileEvent deleteFileEvent = new DeleteFileEvent();
        deleteFileEvent.fileBrowser = fileBrowser;
        EventBus.getDefault().post(deleteFileEvent);
    }

    public StandardGSYVideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    // 资源对应的构造器
    @Override
    public GSYVideoOptionBuilder getGSYVideoOptionBuilder() {
        // Builds the player options from playUrl, so prepareVideo must set playUrl before calling
        // initVideoBuilderMode.
        return new GSYVideoOptionBuilder()
                .setUrl(playUrl)
                .setCacheWithPlay(true)
                .setVideoTitle(" ")
                .setIsTouchWiget(true)
                .setRotateViewAuto(false)
                .setLockLand(false)
                .setShowFullAnimation(false)
                .setNeedLockFull(true)
                .setSeekRatio(1.0F);
    }

    @Override
    public void clickForFullScreen() {

    }

    @Override
    public boolean getDetailOrientationRotateAuto() {
        return true;
    }

    /**
     * toaster
     */
    protected void showToast(String msg) {
        ToastUtils.show(this, msg, Toast.LENGTH_SHORT);
    }
}
