package com.fenviMex.dvr.event;

/**
 * Select every file of the list; mediaType 0 is the image list, 1 the video list.
 */
public class SelectAllEvent {
    /**
     * MainActivity posts the pager position at tap time, so only the list on screen is targeted.
     */
    public final int mediaType;

    public SelectAllEvent(int mediaType) {
        this.mediaType = mediaType;
    }
}
