// Stand-in for the video player's manager: keeps the stream options and whether a player is playing.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    private static final GSYVideoManager instance = new GSYVideoManager();

    public final List<VideoOptionModel> options = new ArrayList<>();
    GSYBaseVideoPlayer current;
    boolean playing;

    public static GSYVideoManager instance() {
        return instance;
    }

    /** The options handed to the player before the stream URL is set. */
    public void setOptionModelList(List<VideoOptionModel> options) {
        this.options.clear();
        this.options.addAll(options);
    }

    /** True while a started player is playing. */
    public boolean isPlaying() {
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
