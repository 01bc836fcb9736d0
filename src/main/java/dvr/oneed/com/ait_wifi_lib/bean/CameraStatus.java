package dvr.oneed.com.ait_wifi_lib.bean;

/**
 * The recorder's state; CameraApi.getStatus returns none yet.
 */
public class CameraStatus {
}
