package com.fenviMex.dvr.utils;

import java.io.File;

/**
 * Local file helpers.
 */
public class FileUtils {

    /** Deletes a local file; a missing file is no error and gives false. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Also false when delete itself fails, as for a non-empty directory.
        return file.exists() && file.delete();
    }

    /** The last segment of a path or URL, "http://h/SD/Normal/F/A.MP4" gives "A.MP4". */
    public static String getFileName(String path) {
        // A path with no '/' comes back whole, since lastIndexOf gives -1.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The absolute path of dir/fileName when that file exists, else null; a null dir holds nothing. */
    public static String findInDir(String fileName, String dir) {
        if (dir == null || fileName == null) {
            return null;
        }
        File file = new File(dir, fileName);
        // isFile rejects a directory of that name.
        return file.isFile() ? file.getAbsolutePath() : null;
    }
}
