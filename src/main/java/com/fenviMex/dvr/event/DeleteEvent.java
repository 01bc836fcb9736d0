package com.fenviMex.dvr.event;

/**
 * Ask to delete the selected files; mediaType 0 is the image list, 1 the video list.
 */
public class DeleteEvent {
    /**
     * MainActivity posts the pager position at tap time, so only the list on screen is targeted.
     */
    public final int mediaType;

    public DeleteEvent(int mediaType) {
        this.mediaType = mediaType;
    }
}
