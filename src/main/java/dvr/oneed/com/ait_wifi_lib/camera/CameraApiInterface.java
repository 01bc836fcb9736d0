/*
 * Declares the recorder commands, most of them asynchronous, with a StringCallback receiving the
 * reply text. The settings screen calls getMenuInfo, uploadFile and enterPreview by these names on
 * CameraApi.getInstance(). The list queries return a FileTask handle. Several commands return a
 * String besides delivering to their callback.
 */
package dvr.oneed.com.ait_wifi_lib.camera;

import android.content.Context;
import android.view.SurfaceView;

import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.CameraStatus;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.task.FileTask;
import dvr.oneed.com.ait_wifi_lib.util.FileUploader;

/**
 * The recorder's commands over HTTP; every reply reaches the callback.
 */
public interface CameraApiInterface {

	/**
	 * Returns a CameraStatus alongside the callback; that class declares no fields, so the
	 * returned object carries no state.
	 */
	CameraStatus getStatus(StringCallback back);

	void getRecordList(StringCallback back);

	void sendRequest(CameraRequest request, StringCallback callback);

	void getLiveView(StringCallback listener);

	void login(Context context, String uid, String password, StringCallback callback);

	void getDeviceInfo(Context context, StringCallback callback);

	void enterPlayback(Context context, StringCallback callback);

	void enterPreview(Context context, StringCallback callback);

	void getSettingValue(Context context, String tag, StringCallback callback);

	void getSdCardInfo(Context context, StringCallback callback);

	void setRecordMode(Context context, boolean start, StringCallback callback);

	/**
	 * Like loadMenuInfo, this takes no callback and returns nothing, so the caller receives no
	 * reply.
	 */
	void getProductInfo(Context context);

	void getProductUrl(Context context, StringCallback callback);

	void getPhotoList(Context context, int fileindex, StringCallback callback);

	void getVideoList(Context context, int fileindex, StringCallback callback);

	void getThumbList(Context context, int fileindex, StringCallback callback);

	void getMenuInfo(Context context, StringCallback callback);

	void loadMenuInfo(Context context);

	void setBandwidth(Context context, String bandwidth, StringCallback callback);

	void syncTime(Context context, StringCallback callback);

	void deletePath(Context context, String path, StringCallback callback);

	/**
	 * Differs from the overload above only by the added tag string.
	 */
	void deletePath(Context context, String path, String tag, StringCallback callback);

	void getCapacity(Context context, StringCallback callback);

	void getFreeSpace(Context context, StringCallback callback);

	void getBattery(Context context, StringCallback callback);

	void getWifiConfig(Context context, StringCallback callback);

	void getWifiPassword(Context context, StringCallback callback);

	void setWifiPassword(Context context, String password, StringCallback callback);

	void getTime(Context context, StringCallback callback);

	void getRecordState(Context context, StringCallback callback);

	/**
	 * Takes the path before the context, unlike the other commands. It reports through
	 * FileUploader.UploadCallback, with a code and a reply string, instead of a StringCallback.
	 */
	void uploadFile(String path, Context context, FileUploader.UploadCallback callback);

	void getUpgradeInfo(Context context, StringCallback callback);

	/**
	 * This and the three list methods below take dir, from and count and return a FileTask; the
	 * three list variants add a tag.
	 */
	FileTask queryFiles(Context context, int dir, int from, int count, StringCallback callback);

	FileTask listFiles(Context context, int dir, int from, int count, StringCallback callback, String tag);

	FileTask listPhotoFiles(Context context, int dir, int from, int count, StringCallback callback, String tag);

	FileTask listMp4Files(Context context, int dir, int from, int count, StringCallback callback, String tag);

	FileTask deleteFile(Context context, int index, StringCallback callback);

	boolean startPreview(Context context, SurfaceView surface, StringCallback callback);

	String getStreamUrl(CameraRequest req, StringCallback callback);

	String capturePhoto(CameraRequest req, StringCallback callback);

	String startPlayback(String url, SurfaceView surface, StringCallback callback);

	String openFile(Context context, String fileName, String path);

	/**
	 * Uses okhttp's FileCallBack, the callback type ImageDetailsActivity uses to save photos into
	 * its cache.
	 */
	String downloadToFile(Context context, String url, String fileName, FileCallBack callback);

	void getSessionUrl(Context context, StringCallback back);
}
