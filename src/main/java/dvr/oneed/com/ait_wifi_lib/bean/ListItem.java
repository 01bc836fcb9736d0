package dvr.oneed.com.ait_wifi_lib.bean;

import java.io.Serializable;

/**
 * A row of a grouped file list: a date header (itemType 1) or a file (itemType 2).
 */
public class ListItem implements Serializable {
    /**
     * 0 until set. DateHeaderItem sets 1 in its constructor, and FileBrowser leaves the value to
     * its creator.
     */
    public int itemType;
}
