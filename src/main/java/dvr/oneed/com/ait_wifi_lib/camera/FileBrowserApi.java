/*
 * Declares how a recorder's file-list reply stream becomes a list of entries, and how such a list
 * becomes text.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import java.io.InputStream;
import java.util.List;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * Reads the recorder's file-list replies.
 */
public interface FileBrowserApi {

    List parseStream(InputStream is) throws Exception;

    String serialize(List<FileBrowser> fileBrowsers) throws Exception;
}
