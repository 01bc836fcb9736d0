package dvr.oneed.com.ait_wifi_lib.bean;

/**
 * A recorder network found in a Wi-Fi scan.
 */
public class Device {
    /**
     * The SSID is the only identity, set once in the constructor and never changed.
     */
    private String ssid;

    public Device(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }
}
