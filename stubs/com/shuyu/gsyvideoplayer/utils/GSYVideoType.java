// Stand-in for the video player's global mode setting (0 for files, -4 for the live stream); kept, used by nothing.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    public static int mode;

    public static void setShowType(int value) {
        mode = value;
    }
}
