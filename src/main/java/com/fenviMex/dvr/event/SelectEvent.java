package com.fenviMex.dvr.event;

/**
 * Enter selection mode when enabled; mediaType 0 is the image list, 1 the video list.
 */
public class SelectEvent {
    public final int mediaType;
    /**
     * MainActivity posts only true, and it shows the edit bar at the same time.
     */
    public final boolean enabled;

    public SelectEvent(int mediaType, boolean enabled) {
        this.mediaType = mediaType;
        this.enabled = enabled;
    }
}
