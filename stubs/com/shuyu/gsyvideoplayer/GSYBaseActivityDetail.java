// Stand-in for the video player's screen base: hands the options of i() to the player of l(); plays nothing.
package com.shuyu.gsyvideoplayer;

import android.app.Activity;

import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

public abstract class GSYBaseActivityDetail extends Activity {

    /** The player view this screen drives. */
    public abstract GSYBaseVideoPlayer l();

    /** The options for the player, built from the screen's current URL. */
    public abstract com.shuyu.gsyvideoplayer.a.a i();

    public abstract void j();

    public abstract boolean k();

    /** Requests a window feature (1 is no title); must run before setContentView. */
    public void a(int feature) {
        requestWindowFeature(feature);
    }

    /** Sets the player of l() up with the options of i(). */
    public void g() {
        i().applyTo(l());
    }
}
