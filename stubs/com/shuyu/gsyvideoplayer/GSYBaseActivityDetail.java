// Stand-in for the video player's screen base: hands the options of getGSYVideoOptionBuilder() to the player of getGSYVideoPlayer(); plays nothing.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public abstract class GSYBaseActivityDetail extends Activity {

    /** The player view this screen drives. */
    public abstract GSYBaseVideoPlayer getGSYVideoPlayer();

    /** The options for the player, built from the screen's current URL. */
    public abstract GSYVideoOptionBuilder getGSYVideoOptionBuilder();

    public abstract void clickForFullScreen();

    public abstract boolean getDetailOrientationRotateAuto();

    /** Requests a window feature (1 is no title); must run before setContentView. */
    public void a(int feature) {
        requestWindowFeature(feature);
    }

    /** Sets the player of getGSYVideoPlayer() up with the options of getGSYVideoOptionBuilder(). */
    public void initVideoBuilderMode() {
        // No callback is set here, unlike the library, which sets this screen as the player's
        // callback.
        getGSYVideoOptionBuilder().build(getGSYVideoPlayer());
    }
}
