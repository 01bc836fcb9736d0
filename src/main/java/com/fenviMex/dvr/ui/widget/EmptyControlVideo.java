package com.fenviMex.dvr.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The live-view player: the recorder's stream without playback controls.
 */
public class EmptyControlVideo extends StandardGSYVideoPlayer {

    /**
     * Both constructors pass straight through. The two-argument one is used when inflating from a
     * layout.
     */
    public EmptyControlVideo(Context context) {
        super(context);
    }

    public EmptyControlVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
