package dvr.oneed.com.ait_wifi_lib.task;

/**
 * A file request in flight; the CameraApi list calls return none yet.
 */
public class FileTask {
}
