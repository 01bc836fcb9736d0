package com.fenviMex.dvr.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * External storage state and free space.
 */
public class StorageUtils {

    public static boolean isSdCardExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Free space of the external storage in MB. */
    public static long getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Cast to long before multiplying, so large volumes do not overflow int: 1,000,000 blocks
        // of 4096 bytes give 3906 MB, rounded down.
        return (long) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
    }
}
