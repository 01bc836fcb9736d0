/*
 * Wraps the camera's HTTP command interface as a single shared object. Most methods build a URL
 * with a new CameraRequest made from the given Context and pass it to HttpHelper along with the
 * caller's StringCallback. Replies therefore arrive asynchronously, and most methods return
 * nothing or null. login and syncTime wrap the callback and relay to it. getProductInfo and
 * loadMenuInfo parse the menu reply themselves and store the device id, firmware version and
 * camera count in SharedPrefs. The tagged list methods use a 20-second timeout, uploadFile runs on
 * its own thread, and openFile hands files to an Android viewer.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import dvr.oneed.com.ait_wifi_lib.bean.CameraStatus;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.net.HttpHelper;
import dvr.oneed.com.ait_wifi_lib.task.FileTask;
import dvr.oneed.com.ait_wifi_lib.util.FileUploader;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import okhttp3.Call;

/**
 * Camera GET api
 */
public class CameraApi implements CameraApiInterface {

	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;
	public static int retryCount = 0;

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static CameraApi instance = null;

	public Callback callback;

	private CameraApi() {

	}

	/**
	 * Get single instance of CameraApi
	 */
	public static CameraApi getInstance() {
		// The instance is built on the first call, and the same object is returned on every later
		// call.
		if (instance == null)
			instance = new CameraApi();
		return instance;
	}

	@Override
	public CameraStatus getStatus(StringCallback back) {
		return null;
	}

	/**
	 * Request record list
	 */
	@Override
	public void getRecordList(StringCallback back) {
	}

	/**
	 * Send command request
	 */
	@Override
	public void sendRequest(CameraRequest request, StringCallback callback) {
		// The request object already supplies the full URL, so no Context is needed here, unlike
		// the methods below that build a fresh CameraRequest.
		HttpHelper.getUrl(request.requestUrl(), callback);
	}

	/**
	 * Get capture for live view
	 */
	@Override
	public void getLiveView(StringCallback listener) {

	}

	/**
	 * Login
	 */
	@Override
	public void login(final Context context, final String uid, final String password, final StringCallback callback) {
		// The login URL carries uid and password. The wrapper only logs the reply before passing
		// it on, and errors go straight to the caller, so the caller sees the same two outcomes as
		// a plain request.
		HttpHelper.getUrl(new CameraRequest(context).loginRequest(uid, password),
				new StringCallback() {
					@Override
					public void onError(Call call, Exception e) {
						callback.onError(call, e);
					}

					@Override
					public void onResponse(String response) {
						// The response is logged, then handed to the caller's callback.
						parseResponse(response);
					}

					public void parseResponse(String response) {
						Logger.debug(response.toString());
						callback.onResponse(response);
					}
				});
	}

	/**
	 * 获得产品信息
	 */
	@Override
	public void getDeviceInfo(Context context, final StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).deviceInfoRequest(), callback);
	}

	/**
	 * 获得设置信息
	 */
	@Override
	public void enterPlayback(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).playbackModeRequest(), callback);
	}

	/**
	 * 获得Wifi信息
	 */
	@Override
	public void enterPreview(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).previewModeRequest(), callback);
	}

	/**
	 * 获得某个设置信息的值
	 */
	@Override
	public void getSettingValue(Context context, String tag, StringCallback callback) {
		// The settings URL does not depend on tag; the tag is handed unchanged to
		// HttpHelper.getUrlWithTag along with it.
		HttpHelper.getUrlWithTag(new CameraRequest(context).settingValueUrl(), tag, callback);
	}

	/**
	 * 获得SdCard信息
	 */
	@Override
	public void getSdCardInfo(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).sdCardRequest(), callback);
	}

	/**
	 * 设置视频录制
	 */
	@Override
	public void setRecordMode(Context context, boolean start, StringCallback callback) {
		URL url;
		// true selects the record-on URL and false the record-off URL; both replies go to the same
		// callback.
		if (start) {
			url = new CameraRequest(context).recordOnRequest();
		} else {
			url = new CameraRequest(context).recordOffRequest();
		}
		HttpHelper.getUrl(url, callback);
	}

	// Get product info.
	@Override
	public void getProductInfo(final Context context) {
		// No callback is taken: the reply is parsed here and its result is only stored in
		// SharedPrefs, while errors are dropped.
		URL url = new CameraRequest(context).productUrl();
		Logger.debug(url.toString() + "-----getProductInfo");
		// The request is sent only when the URL's text is non-empty.
		if (!TextUtils.isEmpty(url.toString())) {
			HttpHelper.getUrl(url, new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {
				}

				@Override
				public void onResponse(String response) {
					parseResponse(response);
				}

				public void parseResponse(String response) {
					Logger.debug(response.toString() + "-------getProductInfo");
					// Nothing is stored unless the reply contains CameraRequest.MENU_KEY.
					if (response.contains(CameraRequest.MENU_KEY)) {
						// Splitting on the DeviceID key leaves everything after the first
						// occurrence in element 1; as in loadMenuInfo, it is cut at the next
						// newline.
						String[] array = response.split("Camera.Menu.DeviceID=");
						if (array != null && array.length > 1) {
							String productInfo = array[1];
							// Only the text up to the first real newline is kept, so following
							// response lines do not stay attached to productInfo.
							productInfo = productInfo.split("\n")[0];
							// The DeviceID value is accepted only with exactly five
							// colon-separated fields. For example, a:b:c:d:e stores a:b:c:d:e as
							// product info and d, index 3, as product id. A value with four or six
							// fields stores nothing.
							if (productInfo.split(":").length == 5) {
								SharedPrefs.putString(context, AppConfig.PRODUCT_INFO_KEY, productInfo);
								SharedPrefs.putString(context, AppConfig.PRODUCT_ID_KEY,
										productInfo.split(":")[3]);
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void getProductUrl(Context context, StringCallback callback) {
		// Unlike getProductInfo, the raw reply goes to the caller and nothing is stored.
		HttpHelper.getUrl(new CameraRequest(context).productUrl(), callback);
	}

	// Get the photo list from the camera.
	@Override
	public void getPhotoList(Context context, int fileindex, StringCallback callback) {
		URL url = new CameraRequest(context).photoListRequest(fileindex, null);
		HttpHelper.getUrl(url, callback);
	}

	@Override
	public void getVideoList(Context context, int fileindex, StringCallback callback) {
		URL url = new CameraRequest(context).videoListRequest(fileindex, null);
		HttpHelper.getUrl(url, callback);
	}

	@Override
	public void getThumbList(Context context, int fileindex, StringCallback callback) {
		URL url = new CameraRequest(context).thumbListRequest(fileindex, null);
		HttpHelper.getUrl(url, callback);
	}

	@Override
	public void getMenuInfo(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).menuRequest(), callback);
	}

	@Override
	public void loadMenuInfo(final Context context) {
		// DeviceID is handled as in getProductInfo, and the firmware version and camera count are
		// also kept. Each is taken from the text after its key up to the next newline, and a
		// missing key leaves the earlier stored value in place.
		HttpHelper.getUrl(new CameraRequest(context).menuRequest(), new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
			}

			@Override
			public void onResponse(String response) {
				parseResponse(response);
			}

			public void parseResponse(String response) {
				Logger.debug(response.toString() + "-------getMenuInfo");
				if (response.contains(CameraRequest.MENU_KEY)) {
					String[] array = response.split("Camera.Menu.DeviceID=");
					if (array != null && array.length > 1) {
						String productInfo = array[1].split("\n")[0];
						if (productInfo.split(":").length == 5) {
							SharedPrefs.putString(context, AppConfig.PRODUCT_INFO_KEY, productInfo);
							SharedPrefs.putString(context, AppConfig.PRODUCT_ID_KEY,
									productInfo.split(":")[3]);
						}
					}

					// For example, a line Camera.Menu.FWversion=1.0 followed by a newline stores
					// the string 1.0.
					String[] version = response.split("Camera.Menu.FWversion=");
					if (version != null && version.length > 1) {
						String ver = version[1].split("\n")[0];
						SharedPrefs.putString(context, AppConfig.FW_VERSION_KEY, ver);
					}
					// the lens count, read by DeviceUtils.getCameraCount
					String[] cameras = response.split("Camera.Menu.CameraNum=");
					if (cameras.length > 1) {
						SharedPrefs.putString(context, AppConfig.CAMERA_NUM_KEY, cameras[1].split("\n")[0]);
					}
				}
			}
		});
	}

	@Override
	public void setBandwidth(Context context, String bandwidth, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).setBandwidthRequest(bandwidth), callback);
	}

	@Override
	public void syncTime(Context context, final StringCallback callback) {
		// The wrapper forwards both the error and the reply unchanged to the caller's callback.
		HttpHelper.getUrl(new CameraRequest(context).syncTimeRequest(), new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
				callback.onError(call, e);
			}

			@Override
			public void onResponse(String response) {
				parseResponse(response);
			}

			public void parseResponse(String response) {
				callback.onResponse(response);
			}
		});
	}

	@Override
	public void deletePath(Context context, String path, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).deletePathRequest(path), callback);
	}

	@Override
	public void deletePath(Context context, String path, String tag, StringCallback callback) {
		// Same URL as the untagged overload; the tag travels beside it to HttpHelper.
		HttpHelper.getUrlWithTag(new CameraRequest(context).deletePathRequest(path), tag,
				callback);
	}

	@Override
	public void getCapacity(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).capacityRequest(), callback);
	}

	@Override
	public void getFreeSpace(Context context, StringCallback callback) {
		// This sends the same capacityRequest URL as getCapacity, so both return the same reply
		// and the caller picks the value it needs from it.
		HttpHelper.getUrl(new CameraRequest(context).capacityRequest(), callback);
	}

	@Override
	public void getBattery(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).batteryRequest(), callback);
	}

	@Override
	public void getWifiConfig(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).wifiConfigRequest(), callback);
	}

	@Override
	public void getWifiPassword(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).wifiPasswordRequest(), callback);
	}

	@Override
	public void setWifiPassword(Context context, String password, StringCallback callback) {
		// The new password is not part of the URL built here; it reaches HttpHelper only as the
		// tag argument.
		HttpHelper.getUrlWithTag(new CameraRequest(context).setWifiPasswordRequest(), password,
				callback);
	}

	@Override
	public void getTime(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).timeRequest(), callback);
	}

	@Override
	public void getRecordState(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).recordStateRequest(), callback);
	}

	@Override
	public void uploadFile(final String path, final Context context,
			final FileUploader.UploadCallback callback) {
		// The upload runs on a new background thread, so the method returns at once and results
		// come only through the given callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(path);
				// The local file at path is uploaded to the fixed upload endpoint.
				FileUploader.uploadFile(file, CameraRequest.UPLOAD_BASE + CameraRequest.UPLOAD_PATH,
						callback);
			}
		}).start();
	}

	/**
	 * Type of the public callback field above.
	 */
	public interface Callback {
		public void onResult(String result);
	}

	@Override
	public void getUpgradeInfo(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).upgradeRequest(), callback);
	}

	@Override
	public FileTask queryFiles(Context context, int dir, int from, int count,
			final StringCallback callback) {

		// dir, from and count go straight into the list URL with the filter "all". The method
		// returns null, so listings arrive only through callback.
		HttpHelper.getUrl(
				new CameraRequest(context).fileListRequest(dir, from, "all", count),
				callback);
		return null;
	}

	@Override
	public FileTask listFiles(Context context, int dir, int from, int count,
			StringCallback callback, String tag) {

		// Same URL as queryFiles, but sent with a tag and a 20 000 ms timeout.
		HttpHelper.getUrlWithTimeout(new CameraRequest(context).fileListRequest(dir, from, "all",
				count), tag, 20 * 1000, callback);
		return null;
	}

	@Override
	public FileTask listPhotoFiles(Context context, int dir, int from, int count,
			StringCallback callback, String tag) {

		// Uses photoFileRequest instead of fileListRequest, still with the "all" filter and the
		// same 20-second timeout.
		HttpHelper.getUrlWithTimeout(new CameraRequest(context).photoFileRequest(dir, from, "all",
				count), tag, 20 * 1000, callback);
		return null;
	}

	@Override
	public FileTask listMp4Files(Context context, int dir, int from, int count,
			StringCallback callback, String tag) {

		// Only the filter differs from listFiles: "MP4" in place of "all".
		HttpHelper.getUrlWithTimeout(new CameraRequest(context).fileListRequest(dir, from, "MP4",
				count), tag, 20 * 1000, callback);
		return null;
	}

	@Override
	public FileTask deleteFile(Context context, int index, StringCallback callback) {
		// The file is chosen by index rather than by path, unlike deletePath.
		HttpHelper.getUrl(new CameraRequest(context).deleteFileRequest(index), callback);
		return null;
	}

	@Override
	public boolean startPreview(Context context, SurfaceView surface, StringCallback callback) {
		return false;
	}

	@Override
	public String getStreamUrl(CameraRequest req, StringCallback callback) {
		// req is built by the caller. The stream URL's reply goes to callback, and the method
		// returns null rather than the URL.
		HttpHelper.getUrl(req.streamUrl(), callback);
		return null;
	}

	@Override
	public String capturePhoto(CameraRequest req, StringCallback callback) {
		HttpHelper.getUrl(req.capturePhotoRequest(), callback);

		return null;
	}

	/**
	 * Records a clip, or locks one as an event on a one-camera recorder; its path comes later in a
	 * UDP notice.
	 */
	public void captureVideo(CameraRequest req, StringCallback callback) {
		HttpHelper.getUrl(req.captureVideoRequest(), callback);
	}

	/**
	 * Puts the camera in its settings mode.
	 */
	public void enterSetting(Context context, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).settingModeRequest(), callback);
	}

	/**
	 * Shows the front camera (true) or the rear one.
	 */
	public void switchCamera(Context context, boolean front, StringCallback callback) {
		HttpHelper.getUrl(new CameraRequest(context).switchCameraRequest(front), callback);
	}

	/**
	 * A page of the event recordings; dir is the callers' code for that list.
	 */
	public void getFileList(Context context, int dir, int from, int count, StringCallback callback,
			String tag) {
		// The URL comes from eventListRequest with only from and count, sent with a tag and a
		// 20-second timeout like the other list calls.
		HttpHelper.getUrlWithTimeout(new CameraRequest(context).eventListRequest(from, count), tag,
				20 * 1000, callback);
	}

	@Override
	public String startPlayback(String url, SurfaceView surface, StringCallback callback) {
		return null;
	}

	@Override
	public String openFile(final Context context, final String fileName, String path) {
		if (path.indexOf("MOV") != -1) {
			// uri隐式意图
			Uri uri = Uri.parse(fileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 设置意图的数据与类型
			Logger.debugTagged("URI:::::::::", uri.toString());
			intent.setDataAndType(uri, "video/mp4");
			context.startActivity(intent);

		} else if (path.indexOf("jpeg") != -1) {
			Uri uri = Uri.parse(fileName);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 设置意图的数据与类型
			intent.setDataAndType(uri, "image/*");
			context.startActivity(intent);
		}

		return null;
	}

	@Override
	public String downloadToFile(final Context context, String url, final String fileName,
			final FileCallBack callback) {
		// Only the parsed URL and the callback reach HttpHelper.downloadFile, so the destination
		// is whatever the FileCallBack was built with.
		try {
			// A malformed url is logged and reported to the callback.
			HttpHelper.downloadFile(new URL(url), callback);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// The Call argument is null here because no request was ever made.
			callback.onError(null, e);
		}
		return null;
	}

	@Override
	public void getSessionUrl(Context context, StringCallback back) {
		// The session request is sent only when the URL's text is non-empty; otherwise the
		// callback is never called.
		URL url = new CameraRequest(context).sessionUrl();
		if ((null == url || !TextUtils.isEmpty(url.toString())) && !TextUtils.isEmpty(url.toString())) {
			HttpHelper.getUrl(url, back);
		}
	}

}
