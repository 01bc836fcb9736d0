// Stand-in for the video player's option builder: keeps the URL, the title and every other option it is given.
package com.shuyu.gsyvideoplayer.a;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

import java.util.HashMap;
import java.util.Map;

public class a {
    private String url;
    private String title;
    private final Map<String, Object> options = new HashMap<>();

    /** The URL or local path to play. */
    public a b(String url) {
        this.url = url;
        return this;
    }

    public a c(String title) {
        this.title = title;
        return this;
    }

    public a b(boolean value) {
        return option("b", value);
    }

    public a b(float value) {
        return option("b(float)", value);
    }

    public a d(boolean value) {
        return option("d", value);
    }

    public a e(boolean value) {
        return option("e", value);
    }

    public a h(boolean value) {
        return option("h", value);
    }

    public a m(boolean value) {
        return option("m", value);
    }

    public a q(boolean value) {
        return option("q", value);
    }

    private a option(String name, Object value) {
        options.put(name, value);
        return this;
    }

    public void applyTo(GSYBaseVideoPlayer player) {
        player.setUp(url, title, options);
    }
}
