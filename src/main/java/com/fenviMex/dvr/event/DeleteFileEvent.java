package com.fenviMex.dvr.event;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * A recorder file was deleted from the player screen.
 */
public class DeleteFileEvent {
    /**
     * Null until the poster sets it. There is no constructor that fills it.
     */
    public FileBrowser fileBrowser;
}
