package dvr.oneed.com.ait_wifi_lib.net;

/**
 * The outcome of a blocking backend call: the HTTP status (-1 when the server was not reached)
 * and the body or error text.
 */
public class HttpResult {
    /**
     * Fields that were never set read 0 and null.
     */
    public int responseCode;
    public String responseData;
}
