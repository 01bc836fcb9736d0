package com.fenviMex.dvr.event;

/**
 * Leave selection mode and reload the list; mediaType 0 is the image list, 1 the video list.
 */
public class ClearEvent {
    /**
     * MainActivity fills this from a pager position, so 0 and 1 match its pages.
     */
    public final int mediaType;

    public ClearEvent(int mediaType) {
        this.mediaType = mediaType;
    }
}
