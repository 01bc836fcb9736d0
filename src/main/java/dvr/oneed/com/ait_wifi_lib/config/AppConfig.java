/*
 * Holds the shared constants for the library: key strings, device network and firmware defaults,
 * device SD-card paths, HTTP error bodies, and phone-side storage folders. It also keeps a lazily
 * created instance and a static application Context. Because setContext stores the context and
 * makes its receiver the instance, getContext and getResources return null until setContext has
 * run.
 */
package dvr.oneed.com.ait_wifi_lib.config;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import java.io.File;

/**
 * The storage path constants call Environment during class initialization, so the first use of any
 * AppConfig member fixes them to the external storage path at that moment.
 */
public class AppConfig {

	public static final String IS_PLAYBACK_KEY = "is_playback";

	public static final String HEARTBEAT_KEY = "heartbeat";
	public static final String LOAD_DATA_KEY = "load_data";

	public static final String PREVIEW_KEY = "m_preview";
	public static final String SETTING_KEY = "m_setting";
	public static final String PLAYBACK_KEY = "m_playback";
	public static final String MODEL_KEY = "c_model";
	public static final String BT_STATUS_KEY = "bt_status";

	/**
	 * wifi ssid key
	 */
	public static final String WIFI_SSID_KEY = "wifi_ssid";
	/** Wifi password Key */
	public static final String WIFI_PWD_KEY = "wifi_pwd";
	/**
	 * Key names for the Wi-Fi settings; the default password and the gateway and camera IP
	 * constants below are plain values, not keys.
	 */
	public static final String WIFI_GATEWAY_KEY = "wifi_gateway";

	/**
	 * 车机wi-fi初始密码
	 */
	public static final String DEFAULT_WIFI_PASSWORD = "1234567890";

	/**
	 * 车机网关地址
	 */
	public static final String GATEWAY_IP = "192.72.1.1";

	/**
	 * 摄像头默认IP地址
	 */
	public static final String CAMERA_IP = "192.72.1.100";

	/**
	 * 固件名称
	 */
	public static final String FIRMWARE_BIN_NAME = "SD_CarDV.bin";

	/**
	 * 空字符串
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * DVR设备标识
	 */
	public static final String DVR_TAG = "_DVR_";

	/**
	 * 分隔号
	 */
	public static final String SEPARATOR_TAG = "-e-";

	/**
	 * productname
	 */
	public static final String PRODUCT_NAME = "360\u884c\u8f66\u8bb0\u5f55\u4eea";

	/**
	 * 叮咚派设备标识
	 */
	public static final String DDPAI_TAG = "_DDPai_";

	/**
	 * product_info key
	 */
	public static final String PRODUCT_INFO_KEY = "product_info";

	/**
	 * fw_version
	 */
	public static final String FW_VERSION_KEY = "fw_version";

	/**
	 * 语言列表
	 */
	public static final String LANGUAGE_LIST_KEY = "language_list";
	/**
	 * camera_num
	 */
	public static final String CAMERA_NUM_KEY = "camera_num";
	/**
	 * 产品ID
	 */
	public static final String PRODUCT_ID_KEY = "product_id";

	/**
	 * These two app key strings differ only in their numeric suffix.
	 */
	public static final String APP_KEY_001 = "oneed_001";
	public static final String APP_KEY_002 = "oneed_002";
	// ======================设备SD卡目录 ================================//
	/**
	 * 事件视频目录
	 */
	public static final String SD_EVENT_DIR = "/SD/Event/F/";

	/**
	 * 普通视频目录
	 */
	public static final String SD_NORMAL_DIR = "/SD/Normal/F/";

	/**
	 * 图片目录
	 */
	public static final String SD_PHOTO_DIR = "/SD/Photo/F/";

	/**
	 * 分享文件目录
	 */
	public static final String SD_SHARE_DIR = "/SD/Share/F/";

	// ======================HTTPD SERVER================================//

	/**
	 * 404 HTML
	 */
	public static final String NOT_FOUND_HTML = "<html><body><h1>404 Not Found</h1></body></html>";

	/**
	 * 503 服务不可用
	 */
	public static final String SERVICE_UNAVAILABLE_MSG = "503 Service Unavailable";

	// ======================设备存储目录定义 ===========================//

	public static final String ROOT_DIR = Environment
			.getExternalStorageDirectory().getPath() + File.separator
			+ "cheyuncld" + File.separator;

	/**
	 * 根目录
	 */
	public static final String STORAGE_DIR = Environment
			.getExternalStorageDirectory().getPath() + File.separator
			+ "cheyuncld" + File.separator;

	/**
	 * 事件文件目录
	 */
	public static final String EVENT_DIR = STORAGE_DIR + "event";

	/**
	 * 循环文件目录
	 */
	public static final String CYCLE_DIR = STORAGE_DIR + "cycle";
	/**
	 * 本地图片目录
	 */
	public static final String SHARE_PIC_DIR = STORAGE_DIR + "share/pic";
	/**
	 * 视频目录
	 */
	public static final String SHARE_VIDEO_DIR = STORAGE_DIR + "share/video";

	// 隐藏文件
	/**
	 * (隐藏)事件文件目录
	 */
	public static final String HIDDEN_EVENT_DIR = STORAGE_DIR + ".event";

	/**
	 * (隐藏)循环文件目录
	 */
	public static final String HIDDEN_CYCLE_DIR = STORAGE_DIR + ".cycle";
	/**
	 * (隐藏)图片文件目录
	 */
	public static final String HIDDEN_SHARE_PIC_DIR = STORAGE_DIR + ".share/pic";
	/**
	 * (隐藏)视频文件目录
	 */
	public static final String HIDDEN_SHARE_VIDEO_DIR = STORAGE_DIR
			+ ".share/video";

	/**
	 * 隐藏目录 nmea
	 */
	public static final String NMEA_DIR = STORAGE_DIR + ".nmea";

	// =============================================================//
	private AppConfig() {
	}

	/**
	 * Stays null until getInstance or setContext assigns it.
	 */
	private static AppConfig instance;

	public static AppConfig getInstance() {
		// The instance is built only on the first call that finds it null, and later calls reuse
		// it.
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	/**
	 * Because this field is public and static, code can assign it directly, but then instance is
	 * not updated the way setContext updates it.
	 */
	public static Context appContext;

	/**
	 * This is an instance method, so callers first get an object, usually from getInstance(). It
	 * also sets instance to this object, so later getInstance calls return this receiver.
	 */
	public void setContext(Context appContext) {
		AppConfig.appContext = appContext;
		instance = this;
	}

	public static Context getContext() {
		return appContext;
	}

	public static Resources getResources() {
		// Returns null rather than throwing when no context has been set, so callers must check
		// the result before reading resources.
		return appContext == null ? null : appContext.getResources();
	}
}
