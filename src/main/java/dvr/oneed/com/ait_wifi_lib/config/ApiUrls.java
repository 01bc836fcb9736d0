/*
 * Turns each backend endpoint into a full URL by appending its fixed path to the base address held
 * in the "api_base_url" preference. The preference is read again on every call and nothing is
 * cached, so a changed base takes effect on the next request. When AppConfig.getContext() gives
 * null, the base counts as empty and only the path comes back, for example "/friend/add".
 */
package dvr.oneed.com.ait_wifi_lib.config;

import android.content.Context;

import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

/**
 * The backend's request URLs. The base address is a setting, the "api_base_url" preference; it is
 * empty until set.
 */
public class ApiUrls {

	/**
	 * The path is appended exactly as given, with no separator added or removed: a base B gives B
	 * + "/user/auth". A base that ends in "/" therefore yields a double slash.
	 */
	private static String url(String path) {
		Context context = AppConfig.getContext();
		return (context == null ? "" : SharedPrefs.getString(context, "api_base_url", "")) + path;
	}

	/**
	 * Every accessor below is a single line that hands one fixed path to url. A new endpoint needs
	 * only another such method.
	 */
	public static String friendAddUrl() { return url("/friend/add"); }
	public static String friendDelUrl() { return url("/friend/del"); }
	public static String friendQueryUrl() { return url("/friend/query"); }
	public static String friendUpdateUrl() { return url("/friend/update"); }
	public static String queryAllFriendUrl() { return url("/friend/queryAll"); }
	public static String mieUrl() { return url("/mie"); }
	public static String userAuthUrl() { return url("/user/auth"); }
	public static String defaultUserRegUrl() { return url("/user/defaultReg"); }
	public static String logOutUrl() { return url("/user/logout"); }
	public static String queryUserInfoUrl() { return url("/user/queryInfo"); }
	public static String updateUserInfoUrl() { return url("/user/updateInfo"); }
	public static String firstFillPwdUrl() { return url("/user/firstFillPwd"); }
	public static String uploadPicUrl() { return url("/upload/pic"); }
	public static String captchaPicUrl() { return url("/captcha/pic"); }
	public static String imAddUrl() { return url("/im/add"); }
	public static String imUpdateUrl() { return url("/im/update"); }
	public static String imQueryUrl() { return url("/im/query"); }
	public static String imDelUrl() { return url("/im/del"); }
	public static String imFriendAddUrl() { return url("/imFriend/add"); }
	public static String imFriendDelUrl() { return url("/imFriend/del"); }
	public static String imFriendQueryUrl() { return url("/imFriend/query"); }
	public static String imFriendUpdateUrl() { return url("/imFriend/update"); }
	public static String imFriendQueryAllUrl() { return url("/imFriend/queryAll"); }
	public static String imWebexAddUrl() { return url("/imWebex/add"); }
	public static String imWebexQueryUrl() { return url("/imWebex/query"); }
	public static String imWebexDelUrl() { return url("/imWebex/del"); }
	public static String imWebexUpdateUrl() { return url("/imWebex/update"); }
	public static String pkAddUrl() { return url("/pk/add"); }
	public static String pkDelUrl() { return url("/pk/del"); }
	public static String pkQueryUrl() { return url("/pk/query"); }
	public static String pkUpdateUrl() { return url("/pk/update"); }
	public static String pkQueryAllUrl() { return url("/pk/queryAll"); }
	public static String deviceAddUrl() { return url("/device/add"); }
	public static String deviceQueryUrl() { return url("/device/query"); }
	public static String createVideoRootUrl() { return url("/video/createRoot"); }
	public static String currentWbxVersionUrl() { return url("/wbx/currentVersion"); }
	public static String orderListUrl() { return url("/order/list"); }
}
