/*
 * Builds lists of FileBrowser entries for media files in local folders, choosing files by name
 * suffix, and merges them with lists from elsewhere by pouring both into a HashSet, then
 * re-filtering and sorting the result. The grouping methods walk a sorted list and insert a
 * DateHeaderItem each time the short date changes, giving one flat list of headers and entries.
 * Downloads go through HttpHelper or OkHttpUtils, and a malformed URL is reported to the
 * callback's onError instead of being thrown. The class is reached through a lazily created
 * singleton.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import android.text.TextUtils;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import dvr.oneed.com.ait_wifi_lib.bean.DateHeaderItem;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.net.HttpHelper;
import dvr.oneed.com.ait_wifi_lib.util.FileTimeParser;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileManager implements FileService {
    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static FileManager instance = null;
    public static int fileCount = 0;

    private FileManager() {
    }

    public static FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }


    /**
     * Returns an empty list when the directory cannot be listed; otherwise it returns photo
     * entries sorted by FileBrowser's own ordering.
     */
    @Override
    public ArrayList<FileBrowser> listPhotos(String path) {
        ArrayList<FileBrowser> browsers = new ArrayList<>();
        File dir = new File(path);
        if (!dir.exists()) {
            // Creates a missing folder so the listing below finds an empty directory instead of
            // failing on first use.
            dir.mkdirs();
        }
        // listFiles returns null when the path is not a readable directory, so that case ends with
        // an empty list.
        if (dir != null && dir.listFiles(new PhotoFilter()) != null) {
            if (dir.listFiles(new PhotoFilter()).length > 0) {
                File[] files = dir.listFiles(new PhotoFilter());
                for (File file : files) {
                    FileBrowser browser = new FileBrowser();
                    String time = FileTimeParser.parseFileTime(file.getName());
                    browser.setFileName(file.getName());
                    browser.setFilePath(file.getPath());
                    // Only upper-case .MP4, .JPG and .MOV paths get a thumbnail path; other
                    // suffixes leave it null (see thumbnailPath).
                    browser.setThumbPath(thumbnailPath(file.getPath()));
                    browser.setFileSize(file.length());
                    browser.setCreateTime(time);
                    browsers.add(browser);
                }
            }
            // Removes entries whose names fail the photo suffix test, using the same rule as the
            // directory filter above.
            keepPhotos(browsers);
            Collections.sort(browsers);
        }
        return browsers;
    }

    /**
     * Same steps as listPhotos, but uses the video suffix filter and keepVideos.
     */
    @Override
    public ArrayList<FileBrowser> listVideos(String path) {
        ArrayList<FileBrowser> browsers = new ArrayList<>();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir != null && dir.listFiles(new VideoFilter()) != null) {
            if (dir.listFiles(new VideoFilter()).length > 0) {
                File[] files = dir.listFiles(new VideoFilter());
                for (File file : files) {
                    String time = FileTimeParser.parseFileTime(file.getName());
                    FileBrowser browser = new FileBrowser();
                    browser.setFileName(file.getName());
                    browser.setFilePath(file.getPath());
                    browser.setThumbPath(thumbnailPath(file.getPath()));
                    browser.setFileSize(file.length());
                    browser.setCreateTime(time);
                    browsers.add(browser);
                }
            }
            keepVideos(browsers);
            Collections.sort(browsers);
        }
        return browsers;
    }

    /**
     * Lists every photo or video in the folder, marking each with download status 1 because the
     * file is already on the device.
     */
    @Override
    public ArrayList<FileBrowser> listDownloaded(String path) {
        ArrayList<FileBrowser> browsers = new ArrayList<>();
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (dir != null) {
            dir.listFiles();
            if (dir.listFiles(new MediaFilter()) != null) {
                if (dir.listFiles(new MediaFilter()).length > 0) {
                    File[] files = dir.listFiles(new MediaFilter());
                    for (File file : files) {
                        FileBrowser browser = new FileBrowser();
                        String time = FileTimeParser.parseFileTime(file.getName());
                        browser.setFileName(file.getName());
                        browser.setFilePath(file.getPath());
                        browser.setThumbPath(thumbnailPath(file.getPath()));
                        browser.setCreateTime(time);
                        browser.setDownload_status(1);
                        browser.setFileSize(file.length());
                        browsers.add(browser);
                    }
                }
                // Unlike listPhotos and listVideos, no suffix pass runs after listing, since
                // MediaFilter already accepts both kinds.
                Collections.sort(browsers);
            }
        }
        return browsers;
    }

    /**
     * 合并本地文件
     */
    public ArrayList<FileBrowser> mergeWithLocal(ArrayList<FileBrowser> listRemote) {
        // 移动端已经下载的列表
        ArrayList<FileBrowser> listLocal = listDownloaded(AppConfig.STORAGE_DIR);

        // Duplicates are found through FileBrowser's equals and hashCode; HashSet.add keeps the
        // element already present, so when a remote and a local entry are equal the remote one is
        // kept.
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        // No filtering or sorting here, so the order follows HashSet iteration and is not defined.
        return new ArrayList(set);
    }

    public ArrayList<FileBrowser> mergeWithEventDir(ArrayList<FileBrowser> listRemote){
        // 移动端已经下载的列表
        ArrayList<FileBrowser> listLocal = listDownloaded(AppConfig.EVENT_DIR);
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        ArrayList<FileBrowser> list = new ArrayList(set);
        // The set has no useful order, so the list is filtered to videos and sorted before it is
        // returned.
        keepVideos(list);
        Collections.sort(list);
        return list;
    }

    public ArrayList<FileBrowser> mergeWithCycleDir(ArrayList<FileBrowser> listRemote) {
        // 移动端已经下载的列表
        ArrayList<FileBrowser> listLocal = listDownloaded(AppConfig.CYCLE_DIR);
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        ArrayList<FileBrowser> list = new ArrayList(set);
        keepVideos(list);
        Collections.sort(list);
        return list;
    }

    /**
     * Merges two given lists instead of reading a folder; an entry in both is kept in its
     * listRemote form.
     */
    public ArrayList<FileBrowser> mergeVideoLists(ArrayList<FileBrowser> listRemote, ArrayList<FileBrowser> listLocal) {
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        ArrayList<FileBrowser> list = new ArrayList(set);
        keepVideos(list);
        Collections.sort(list);
        return list;
    }

    public ArrayList<FileBrowser> mergeWithShareVideoDir(ArrayList<FileBrowser> listRemote) {
        // 移动端已经下载的列表
        ArrayList<FileBrowser> listLocal = listDownloaded(AppConfig.SHARE_VIDEO_DIR);
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        ArrayList<FileBrowser> list = new ArrayList(set);
        keepVideos(list);
        Collections.sort(list);
        return list;
    }

    public ArrayList<FileBrowser> mergeWithSharePicDir(ArrayList<FileBrowser> listRemote) {
        // 移动端已经下载的列表
        ArrayList<FileBrowser> listLocal = listDownloaded(AppConfig.SHARE_PIC_DIR);
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        ArrayList<FileBrowser> list = new ArrayList(set);
        keepPhotos(list);
        Collections.sort(list);
        return list;
    }

    /**
     * Appends to items without clearing it; a null or empty input leaves items unchanged.
     */
    public void groupByDate(ArrayList<FileBrowser> fileBrowsers, ArrayList<ListItem> items) {
        String preDate = "";
        if (fileBrowsers == null || fileBrowsers.isEmpty()) {
            return;
        }

        // Sorting first matters: a header is added only when the date differs from the previous
        // entry, so dates split across the order would get repeated headers.
        Collections.sort(fileBrowsers);

        for (FileBrowser browser : fileBrowsers) {
            // Example with short dates A, A, B gives header A, file, file, header B, file; preDate
            // starts empty, so the first entry always gets a header unless its short date is also
            // empty.
            if (!preDate.equals(browser.getShortDate())) {
                items.add(new DateHeaderItem(browser.getShortDate()));
            }
            preDate = browser.getShortDate();
            // Marks the entry as a file row, distinct from the header rows added above.
            browser.itemType = 2;
            items.add(browser);
        }
    }

    /**
     * Combines the set merge with the grouping of groupByDate; as in the other merges, equal
     * entries keep the listRemote version.
     */
    public void mergeAndGroupByDate(ArrayList<FileBrowser> listRemote, ArrayList<FileBrowser> listLocal, ArrayList<ListItem> items) {
        String preDate = "";
        Set set = new HashSet();
        // 用集合去除重复值
        set.addAll(listRemote);
        set.addAll(listLocal);
        ArrayList<FileBrowser> fileBrowsers;
        fileBrowsers = new ArrayList(set);
        if (fileBrowsers == null || fileBrowsers.isEmpty()) {
            return;
        }

        Collections.sort(fileBrowsers);

        for (FileBrowser browser : fileBrowsers) {
            if (!preDate.equals(browser.getShortDate())) {
                items.add(new DateHeaderItem(browser.getShortDate()));
            }
            preDate = browser.getShortDate();
            browser.itemType = 2;
            items.add(browser);
        }
    }

    /**
     * A fileType of 1 lists photos and 2 lists videos; any other value adds nothing to fileGroups.
     */
    public void loadGroupedByType(String path, int fileType, ArrayList<ListItem> fileGroups) {
        String preDate = "";
        List<FileBrowser> fileBrowsers = null;
        if (fileType == 1) {
            fileBrowsers = FileManager.getInstance().listPhotos(path);
        } else if (fileType == 2) {
            fileBrowsers = FileManager.getInstance().listVideos(path);
        }
        if (fileBrowsers == null || fileBrowsers.isEmpty()) {
            return;
        }

        // The list helpers already sort, so this sort repeats that order before grouping.
        Collections.sort(fileBrowsers);

        // 分组
        for (FileBrowser browser : fileBrowsers) {
            if (!preDate.equals(browser.getShortDate())) {
                fileGroups.add(new DateHeaderItem(browser.getShortDate()));
            }
            preDate = browser.getShortDate();
            browser.itemType = 2;
            fileGroups.add(browser);
        }
    }

    /**
     * Walks from the end so removing index i does not shift entries not yet visited; null entries
     * are left in place.
     */
    public void keepPhotos(List<FileBrowser> fileBrowsers) {
        PhotoFilter photoFilter = new PhotoFilter();
        // Example: for names a.JPG, b.MP4, c.png, index 2 stays, index 1 is removed and index 0
        // stays, leaving a.JPG and c.png.
        for (int i = fileBrowsers.size() - 1; i >= 0; i--) {
            FileBrowser fb = fileBrowsers.get(i);
            if (fb != null && !photoFilter.acceptName(fb.getFileName())) {
                fileBrowsers.remove(i);
            }
        }
    }

    public void keepVideos(List<FileBrowser> fileBrowsers) {
        VideoFilter videoFilter = new VideoFilter();
        for (int i = fileBrowsers.size() - 1; i >= 0; i--) {
            FileBrowser fb = fileBrowsers.get(i);
            if (fb != null && !videoFilter.acceptName(fb.getFileName())) {
                fileBrowsers.remove(i);
            }
        }
    }

    /**
     * The file path is treated as a URL. A malformed one is logged and reported to the callback's
     * onError (its call null).
     */
    @Override
    public void downloadFile(FileBrowser browser, FileCallBack callBack) {
        try {
            // The entry's file path must be a full URL here, not a local path, or the catch below
            // reports the error.
            URL url = new URL(browser.getFilePath());
            HttpHelper.downloadFile(url, callBack);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callBack.onError(null, e);
        }
    }

    /**
     * Requests are tagged "gps_download", so OkHttpUtils can cancel all of them together by that
     * tag. A malformed URL is logged and reported to the callback's onError (its call null).
     */
    @Override
    public void downloadUrl(String url, FileCallBack callBack) {
        try {
            // validates the URL before starting the request
            new URL(url);
            // execute runs the request and passes its result and failures to callBack.
            OkHttpUtils.get().url(url).tag("gps_download").build().execute(callBack);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callBack.onError(null, e);
        }
    }

    /**
     * Example: /d/REC_01.MP4 becomes /d/REC_01.TMP; String.replace swaps every occurrence, and the
     * suffixes are checked in the order MP4, JPG, MOV, anywhere in the path.
     */
    public String thumbnailPath(String filePath) {
        String thumbPath = null;
        // lastIndexOf only tests whether the text occurs at all, not that it ends the path.
        if (filePath.lastIndexOf(".MP4") != -1) {
            thumbPath = filePath.replace(".MP4", ".TMP");
        } else if (filePath.lastIndexOf(".JPG") != -1) {
            thumbPath = filePath.replace(".JPG", ".TMP");
        } else if (filePath.lastIndexOf(".MOV") != -1) {
            thumbPath = filePath.replace(".MOV", ".TMP");
        }
        return thumbPath;
    }

    /**
     * Reverses the grouping: keeps only FileBrowser entries, in list order, dropping the
     * DateHeaderItem rows.
     */
    public ArrayList<FileBrowser> extractFileBrowsers(ArrayList<ListItem> items) {
        ArrayList<FileBrowser> fileBrowsers = new ArrayList<>();
        int i = 0;
        ListItem item = null;
        while (i < items.size()) {
            item = items.get(i);

            if (item instanceof FileBrowser) {
                fileBrowsers.add((FileBrowser) item);
            }
            i++;
        }
        return fileBrowsers;
    }

    /**
     * Accepts the union of the video and photo suffixes; the directory argument is ignored.
     */
    class MediaFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Suffix tests are case sensitive and cover only the all-lower or all-upper forms
            // listed, so a name such as clip.Mp4 is rejected; TextUtils.isEmpty also rejects null.
            return (!TextUtils.isEmpty(name)) && (name.endsWith(".MOV") ||
                    name.endsWith(".mov") ||
                    name.endsWith(".MP4") ||
                    name.endsWith(".mp4") ||
                    name.endsWith(".avi") ||
                    name.endsWith(".jpeg") ||
                    name.endsWith(".jpg") ||
                    name.endsWith(".JPEG") ||
                    name.endsWith(".png") ||
                    name.endsWith(".PNG") ||
                    name.endsWith(".JPG"));
        }


        /**
         * 文件名筛选
         */
        public boolean acceptName(String name) {
            // Same test as accept, for names held in FileBrowser entries rather than names found
            // while listing a folder.
            return (!TextUtils.isEmpty(name)) && (name.endsWith(".MOV") ||
                    name.endsWith(".mov") ||
                    name.endsWith(".MP4") ||
                    name.endsWith(".mp4") ||
                    name.endsWith(".avi") ||
                    name.endsWith(".jpeg") ||
                    name.endsWith(".jpg") ||
                    name.endsWith(".JPEG") ||
                    name.endsWith(".png") ||
                    name.endsWith(".PNG") ||
                    name.endsWith(".JPG"));
        }
    }

    /**
     * The video suffixes are .MOV, .MP4 and .avi in the case forms listed; an upper-case .AVI is
     * not accepted.
     */
    class VideoFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (!TextUtils.isEmpty(name)) && (name.endsWith(".MOV") ||
                    name.endsWith(".mov") ||
                    name.endsWith(".MP4") ||
                    name.endsWith(".mp4") ||
                    name.endsWith(".avi"));
        }

        /**
         * 文件名筛选
         */
        public boolean acceptName(String name) {
            // Used by keepVideos to filter lists that were not built from a directory listing,
            // such as merged remote lists.
            return (!TextUtils.isEmpty(name)) && (name.endsWith(".MOV") ||
                    name.endsWith(".mov") ||
                    name.endsWith(".MP4") ||
                    name.endsWith(".mp4") ||
                    name.endsWith(".avi"));
        }
    }

    /**
     * Accepts .jpeg, .jpg and .png in all-lower or all-upper case only.
     */
    class PhotoFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (!TextUtils.isEmpty(name)) && (
                    name.endsWith(".jpeg") ||
                            name.endsWith(".jpg") ||
                            name.endsWith(".JPEG") ||
                            name.endsWith(".png") ||
                            name.endsWith(".PNG") ||
                            name.endsWith(".JPG"));
        }

        /**
         * 文件名筛选
         */
        public boolean acceptName(String name) {
            // Used by keepPhotos so merged and listed photos pass the same suffix rule.
            return (!TextUtils.isEmpty(name)) && (
                    name.endsWith(".jpeg") ||
                    name.endsWith(".jpg") ||
                    name.endsWith(".JPEG") ||
                    name.endsWith(".png") ||
                    name.endsWith(".PNG") ||
                    name.endsWith(".JPG"));
        }
    }
}
