// Stand-in for the video player's option builder: keeps the URL, the title and every other option it is given.
package com.shuyu.gsyvideoplayer.builder;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.HashMap;
import java.util.Map;

public class GSYVideoOptionBuilder {
    private String url;
    private String title;
    private final Map<String, Object> options = new HashMap<>();

    /** The URL or local path to play. */
    public GSYVideoOptionBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public GSYVideoOptionBuilder setVideoTitle(String title) {
        this.title = title;
        return this;
    }

    public GSYVideoOptionBuilder setShowFullAnimation(boolean value) {
        return option("showFullAnimation", value);
    }

    public GSYVideoOptionBuilder setSeekRatio(float value) {
        return option("seekRatio", value);
    }

    public GSYVideoOptionBuilder setRotateViewAuto(boolean value) {
        return option("rotateViewAuto", value);
    }

    public GSYVideoOptionBuilder setLockLand(boolean value) {
        return option("lockLand", value);
    }

    public GSYVideoOptionBuilder setIsTouchWiget(boolean value) {
        return option("isTouchWiget", value);
    }

    public GSYVideoOptionBuilder setCacheWithPlay(boolean value) {
        return option("cacheWithPlay", value);
    }

    public GSYVideoOptionBuilder setNeedLockFull(boolean value) {
        return option("needLockFull", value);
    }

    private GSYVideoOptionBuilder option(String name, Object value) {
        options.put(name, value);
        return this;
    }

    public void build(GSYBaseVideoPlayer player) {
        player.setUp(url, title, options);
    }
}
