package dvr.oneed.com.ait_wifi_lib.config;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

/**
 * Builds the recorder's request URLs, http://host/cmd?action=... for commands. The host is kept in
 * the wifi_gateway preference, so a fresh instance talks to the recorder last joined.
 */
public class CameraRequest {

	/** The recorder's reply marker for a command it carried out. */
	public static final String SUCCESS_TOKEN = "OK";
	/** Present in the replies that carry the recorder's menu values. */
	public static final String MENU_KEY = "Camera.Menu.";
	/** The firmware upload endpoint: the recorder's address, kept current by every instance, and the path. */
	public static String UPLOAD_BASE = "";
	public static final String UPLOAD_PATH = "/upload";

	/** Card folders of the list codes 1 (loop), 2 (photos) and 3 (clips). */
	private static final String[] FOLDERS = { null, AppConfig.SD_NORMAL_DIR,
			AppConfig.SD_PHOTO_DIR, AppConfig.SD_SHARE_DIR };

	private Context context;
	private String host;

	public CameraRequest(Context context) {
		this.context = context;
		init();
	}

	/** (Re)loads the host from the saved gateway. */
	public void init() {
		// UPLOAD_BASE is static, so whichever instance ran init or setHost last decides it for
		// every caller.
		host = SharedPrefs.getString(context, AppConfig.WIFI_GATEWAY_KEY, AppConfig.GATEWAY_IP);
		UPLOAD_BASE = "http://" + host;
	}

	public String getHost() {
		return host;
	}

	public String getAddress() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
		UPLOAD_BASE = "http://" + host;
		// Saved so that the next instance's init starts from this host.
		SharedPrefs.putString(context, AppConfig.WIFI_GATEWAY_KEY, host);
	}

	public void setGateway(String gateway) {
		setHost(gateway);
	}

	public void setAddress(String address) {
		setHost(address);
	}

	/** The phone joined the recorder's Wi-Fi: its DHCP gateway is the recorder. */
	public void onWifiConnected() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// DhcpInfo packs the gateway lowest byte first; ipToString turns it into the dotted form.
		setHost(WifiUtils.ipToString(wifiManager.getDhcpInfo().gateway));
	}

	private URL url(String path) {
		try {
			// The host goes in unescaped, so "host:port" works as well.
			return new URL("http://" + host + path);
		} catch (MalformedURLException e) {
			// Unchecked, so the builders can return URL without a throws clause.
			throw new IllegalArgumentException(e);
		}
	}

	private URL command(String query) {
		return url("/cmd?action=" + query);
	}

	private URL property(String name) {
		return command("get&property=" + name);
	}

	private URL list(String folder, int from, String format, int count) {
		// A negative count leaves the parameter out and the recorder picks the page size: folder
		// F, from 0, "all", -1 gives /cmd?action=list&folder=F&from=0&format=all.
		return command("list&folder=" + folder + "&from=" + from + "&format=" + format
				+ (count < 0 ? "" : "&count=" + count));
	}

	/** The request sent first on connect: the phone's clock to the recorder. */
	public URL requestUrl() {
		return syncTimeRequest();
	}

	public URL loginRequest(String uid, String pwd) {
		// Encoding keeps a '&' or '=' in the user or password from splitting the query.
		return command("login&user=" + Uri.encode(uid) + "&password=" + Uri.encode(pwd));
	}

	public URL logoutRequest() {
		return command("logout");
	}

	public URL deviceInfoRequest() {
		return property("product");
	}

	/** Enters playback, where the card's files can be listed and fetched. */
	public URL playbackModeRequest() {
		return command("mode&to=playback");
	}

	/** Leaves playback (or settings) for the live preview. */
	public URL previewModeRequest() {
		return command("mode&to=preview");
	}

	public URL settingModeRequest() {
		return command("mode&to=setting");
	}

	public URL settingValueUrl() {
		return property("menu");
	}

	public URL sdCardRequest() {
		return property("sdcard");
	}

	public URL recordOnRequest() {
		return command("record&on=1");
	}

	public URL recordOffRequest() {
		return command("record&on=0");
	}

	public URL productUrl() {
		return property("product");
	}

	public URL photoListRequest(int fileindex, String format) {
		return list(AppConfig.SD_PHOTO_DIR, fileindex, "all", -1);
	}

	public URL videoListRequest(int fileindex, String format) {
		return list(AppConfig.SD_NORMAL_DIR, fileindex, "MP4", -1);
	}

	/** The list replies name each file's thumbnail, so this is the loop list. */
	public URL thumbListRequest(int fileindex, String format) {
		return videoListRequest(fileindex, format);
	}

	public URL menuRequest() {
		return property("menu");
	}

	/** The preview bandwidth (the only value sent). */
	public URL setBandwidthRequest(String bandwidth) {
		return command("set&property=bandwidth&value=" + Uri.encode(bandwidth));
	}

	public URL syncTimeRequest() {
		// Locale.US keeps the digits ASCII whatever the phone's language; the time is in the
		// phone's zone. Uri.encode turns the space into %20 and each ':' into %3A.
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		return command("set&property=time&value=" + Uri.encode(now));
	}

	/** Deletes the file at this card path. */
	public URL deletePathRequest(String path) {
		// '/' is left unescaped so the path's separators survive; the other reserved characters
		// are escaped.
		return command("delete&path=" + Uri.encode(path, "/"));
	}

	public URL capacityRequest() {
		return property("sdcard");
	}

	public URL batteryRequest() {
		return property("battery");
	}

	public URL wifiConfigRequest() {
		return property("wifi");
	}

	public URL wifiPasswordRequest() {
		return property("wifipassword");
	}

	public URL setWifiPasswordRequest() {
		return command("set&property=wifipassword");
	}

	public URL timeRequest() {
		return property("time");
	}

	/** Replies with the record state and mode. */
	public URL recordStateRequest() {
		return property("status");
	}

	public URL upgradeRequest() {
		return property("upgrade");
	}

	/** A page of a card folder: dir is a list code (1 loop, 2 photos, 3 clips), format "all" or an extension. */
	public URL fileListRequest(int dir, int from, String format, int count) {
		// dir indexes FOLDERS directly: a code below 0 or above 3 throws
		// ArrayIndexOutOfBoundsException.
		return list(FOLDERS[dir], from, format, count);
	}

	public URL photoFileRequest(int dir, int from, String format, int count) {
		return list(AppConfig.SD_PHOTO_DIR, from, format, count);
	}

	public URL eventListRequest(int from, int count) {
		return list(AppConfig.SD_EVENT_DIR, from, "MP4", count);
	}

	public URL deleteFileRequest(int index) {
		return command("delete&index=" + index);
	}

	public URL streamUrl() {
		return url("/cgi-bin/liveMJPEG");
	}

	public URL capturePhotoRequest() {
		return command("capture&what=photo");
	}

	public URL captureVideoRequest() {
		return command("capture&what=video");
	}

	public URL switchCameraRequest(boolean front) {
		return command("camera&front=" + (front ? 1 : 0));
	}

	/** Replies with the preview stream's RTSP path number. */
	public URL sessionUrl() {
		return property("session");
	}
}
