// Stand-in for the video player view: keeps the URL and options, reports preparing and prepared when started; decodes nothing.
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

import java.util.HashMap;
import java.util.Map;

public class GSYBaseVideoPlayer extends FrameLayout {
    protected String url;
    protected String title;
    protected boolean looping;
    protected final Map<String, Object> options = new HashMap<>();
    private VideoAllCallBack callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable prepared = new Runnable() {
        @Override
        public void run() {
            GSYVideoManager.instance().started(GSYBaseVideoPlayer.this);
            if (callback != null) {
                callback.onPrepared(url);
            }
        }
    };

    public GSYBaseVideoPlayer(Context context) {
        super(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the stream up; the cache flag and title are kept with it. */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        Map<String, Object> given = new HashMap<>();
        given.put("cacheWithPlay", cacheWithPlay);
        setUp(url, title, given);
        return true;
    }

    public void setUp(String url, String title, Map<String, Object> options) {
        this.url = url;
        this.title = title;
        this.options.clear();
        this.options.putAll(options);
    }

    public void setVideoAllCallBack(VideoAllCallBack callback) {
        this.callback = callback;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public GSYVideoManager getGSYVideoManager() {
        return GSYVideoManager.instance();
    }

    /** Starts: reports preparing now and prepared on the next turn of the main loop. */
    public void startPlayLogic() {
        if (url == null) {
            return;
        }
        if (callback != null) {
            callback.onStartPrepared(url);
        }
        handler.removeCallbacks(prepared);
        // Prepared is reported without opening the URL, unlike the library's player, which reports
        // it once the media has loaded.
        handler.post(prepared);
    }

    /** Stops and releases. */
    public void release() {
        handler.removeCallbacks(prepared);
        GSYVideoManager.instance().stopped(this);
    }
}
