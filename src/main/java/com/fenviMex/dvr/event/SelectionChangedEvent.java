package com.fenviMex.dvr.event;

/**
 * Posted by a local list when its selection starts (selecting true) or ends, so the host can show
 * or hide its selection controls.
 */
public class SelectionChangedEvent {
    /**
     * MainActivity acts only when this equals the current pager position, and it reads selecting
     * rather than message.
     */
    public final int mediaType;
    public final String message;
    public final boolean selecting;

    public SelectionChangedEvent(int mediaType, String message, boolean selecting) {
        this.mediaType = mediaType;
        this.message = message;
        this.selecting = selecting;
    }
}
