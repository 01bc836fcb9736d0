// Stand-in for the video player's global mode setting (0 for files, -4 for the live stream); kept, used by nothing.
package com.shuyu.gsyvideoplayer.f;

public class f {
    public static int mode;

    public static void a(int value) {
        mode = value;
    }
}
