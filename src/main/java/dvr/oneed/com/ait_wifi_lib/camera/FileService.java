package dvr.oneed.com.ait_wifi_lib.camera;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * Files on the phone, and fetching the recorder's files to it.
 */
public interface FileService {

    ArrayList<FileBrowser> listPhotos(String path);

    ArrayList<FileBrowser> listVideos(String path);

    ArrayList<FileBrowser> listDownloaded(String path);

    /**
     * The outcome reaches callBack; this method itself returns nothing.
     */
    void downloadFile(FileBrowser browser, FileCallBack callBack);

    void downloadUrl(String url, FileCallBack callBack);
}
