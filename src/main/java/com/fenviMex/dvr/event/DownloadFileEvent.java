package com.fenviMex.dvr.event;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * A recorder file was downloaded; filePath is its local copy.
 */
public class DownloadFileEvent {
    /**
     * Both fields start null. Set them before posting.
     */
    public FileBrowser fileBrowser;
    public String filePath;
}
