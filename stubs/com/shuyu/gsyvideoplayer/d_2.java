// Stand-in for the video player's manager: keeps the stream options and whether a player is playing.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.d.c;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class d_2 {
    private static final d_2 instance = new d_2();

    public final List<c> options = new ArrayList<>();
    GSYBaseVideoPlayer current;
    boolean playing;

    public static d_2 a() {
        return instance;
    }

    /** The options handed to the player before the stream URL is set. */
    public void a(List<c> options) {
        this.options.clear();
        this.options.addAll(options);
    }

    /** True while a started player is playing. */
    public boolean w() {
        return playing;
    }

    public void started(GSYBaseVideoPlayer player) {
        current = player;
        playing = true;
    }

    public void stopped(GSYBaseVideoPlayer player) {
        if (current == player) {
            current = null;
            playing = false;
        }
    }
}
