/*
 * Gathers the photos and clips already downloaded to the phone into one sorted list, taken from
 * the two share folders through the FileManager singleton. No state is kept, so each getFiles call
 * reads the folders again.
 */
package dvr.oneed.com.ait_wifi_lib.data.db;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.camera.FileManager;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;

/**
 * The captures already on the phone.
 */
public class LocalFileStore {

    /**
     * The context argument is not used.
     */
    public LocalFileStore(Context context) {
    }

    /** The downloaded photos and clips, newest first. */
    public ArrayList<FileBrowser> getFiles() {
        ArrayList<FileBrowser> files = FileManager.getInstance().listDownloaded(AppConfig.SHARE_PIC_DIR);
        files.addAll(FileManager.getInstance().listDownloaded(AppConfig.SHARE_VIDEO_DIR));
        Collections.sort(files);
        return files;
    }
}
