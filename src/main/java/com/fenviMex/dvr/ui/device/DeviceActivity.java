/*
 * Runs the live-preview screen for a DVR camera reached over its own Wi-Fi network: it plays the
 * camera's RTSP stream, sends photo, video and lock commands, and downloads each new capture so it
 * can be shared. onResume checks the link, starts UdpService and posts MSG_REFRESH_PREVIEW. That
 * message shows a spinner and then starts the player; onPrepared leads to MSG_PREVIEW_STARTED and
 * then MSG_QUERY_SETTINGS, which sets previewReady and reveals the capture pager. Capture taps
 * post delayed messages that call CameraApi, and the camera reports results through the
 * UdpListener callbacks, which download the file into sharedFiles and show the share bar. The
 * fields previewReady, captureReady, keepConnection, shareType and sharedFiles are shared by these
 * paths, and onStop drops the camera network unless keepConnection was set.
 */
package com.fenviMex.dvr.ui.device;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenviMex.dvr.BaseActivity;
import com.fenviMex.dvr.MainActivity;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.app.DvrApp;
import com.fenviMex.dvr.constant.Constant;
import com.fenviMex.dvr.ui.activity.ImageDetailsActivity;
import com.fenviMex.dvr.ui.activity.VideoDetailsActivity;
import com.fenviMex.dvr.ui.widget.CustomDialog;
import com.fenviMex.dvr.ui.widget.EmptyControlVideo;
import com.fenviMex.dvr.ui.widget.LoadingDialogs;
import com.fenviMex.dvr.utils.ConnectionHints;
import com.fenviMex.dvr.utils.DeviceUtils;
import com.fenviMex.dvr.utils.FileUtils;
import com.fenviMex.dvr.utils.StorageUtils;
import com.fenviMex.dvr.utils.ToastUtils;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.camera.FileManager;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.data.db.LocalFileStore;
import dvr.oneed.com.ait_wifi_lib.net.WifiConnector;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * All camera, dialog, pager and click events arrive on this one object, and most UI changes are
 * routed through messageHandler so they can be delayed, replaced or cancelled.
 */
public class DeviceActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, UdpService.UdpListener,
		CustomDialog.OnDialogButtonListener, WifiConnector.ConnectCallback {
	/**
	 * Message codes for messageHandler; each value selects one case in handleMessage, and the
	 * lifecycle and navigation paths cancel the pending ones by these codes.
	 */
	private static final int MSG_RETRY_CONNECT = 1;
	private static final int MSG_REFRESH_PREVIEW = 2;
	private static final int MSG_STATE_3 = 3;
	private static final int MSG_CAPTURE_PHOTO = 4;
	private static final String RECORDING_LABEL = "Recording";
	private static final int MSG_SHOW_LOADING = 18;
	private static final int MSG_HIDE_LOADING = 19;
	private static final int MSG_CAPTURE_VIDEO = 5;
	private static final int MSG_PREVIEW_STARTED = 6;
	private static final int MSG_SHOW_PLAY_BUTTON = 7;
	private static final int MSG_HIDE_CAPTURE_DIALOG = 8;
	/**
	 * Posted 3 s after the camera accepts a photo request. It re-enables capture and shows the
	 * picture share bar unless the download path removes it first.
	 */
	private static final int MSG_CAPTURE_TIMEOUT = 80;
	private static final int MSG_STATE_9 = 9;
	private static final int MSG_START_PLAYER = 10;
	private static final int MSG_HIDE_SHARE = 11;
	private static final int MSG_QUERY_SETTINGS = 12;
	private static final int MSG_SHOW_DEBUG_TITLE = 13;
	private static final int MSG_SDCARD_MISSING = 14;
	private static final int MSG_MEMORY_LOW = 15;
	private static final int MSG_LOCK_RESULT = 16;
	private static final int MSG_ENABLE_CAPTURE = 17;
	/**
	 * Counts play-button record-state replies that are not Idlemode. Below 3 each one schedules
	 * another refresh, and at 3 the debug title is shown instead.
	 */
	private int retryCount = 0;
	private int cameraCount = 0;
	/**
	 * Gates only the photo button. It is cleared while a photo request is in flight and set again
	 * by an error or failure reply, MSG_ENABLE_CAPTURE, MSG_CAPTURE_TIMEOUT, onCapturePic or
	 * onResume.
	 */
	private boolean captureReady = true;
	/**
	 * Both capture buttons and both tab titles do nothing until MSG_QUERY_SETTINGS sets this. It
	 * is cleared on entering settings or when the record-mode change fails.
	 */
	private boolean previewReady = false;
	private int shareType;
	/**
	 * Upper bound for the video progress dialog; a finished video download replaces this timer
	 * with a 10 ms one.
	 */
	private final static int VIDEO_CAPTURE_DELAY_MS = 23000;
	/**
	 * Shared delay for re-enabling capture, for the photo fallback timeout and for showing the
	 * lock result.
	 */
	private final static int MSG_DELAY_MS = 3000;
	private final static int MODE_RETURN_MAIN = 1;
	private final static int MODE_OTHER = 2;
	/**
	 * Static, so the value outlives a single activity instance; onExitRequested acts only in
	 * MODE_RETURN_MAIN, and onConnectCancelled sets it back to that mode.
	 */
	private static int exitMode = MODE_RETURN_MAIN;
	String wifiPassword;
	String ipAddress;
	String rtspUrl;
	CameraRequest cameraRequest;
	/**
	 * Default camera host, replaced by a non-empty "gateway" intent extra in initData and then
	 * given to cameraRequest.setHost.
	 */
	String gatewayIp = "203.0.113.1";
	WifiConnector netClient;
	/**
	 * When true, onStop leaves the camera Wi-Fi and UdpService running. It is set before opening
	 * settings, the file browsers or the share viewer, and cleared in onResume.
	 */
	boolean keepConnection = false;
	/**
	 * The five product fields are filled only when the "product_info" preference splits on ':'
	 * into exactly five parts; otherwise they keep their previous values.
	 */
	private String productName = "";
	private String productPrefix = "";
	private String productModel = "";
	private String productRegion = "";
	private String productVersion = "";
	/**
	 * Both are recomputed in onResume by the firmware file scan and are passed to
	 * DvrSettingActivity as intent extras.
	 */
	private boolean hasNewUpdate = false;
	private String updateFilePath = "";
	LocalFileStore localFileStore;
	CustomDialog connectDialog;
	CustomDialog progressDialog;
	/**
	 * One player serves both the shutter and the record sound; each play releases the previous
	 * instance first, and onDestroy releases the last one.
	 */
	MediaPlayer shutterPlayer;
	/**
	 * Holds at most one downloaded capture, because every add in downloadCapturedFile follows a
	 * clear; the share bar and the viewers read from it.
	 */
	private ArrayList<FileBrowser> sharedFiles;
	public boolean previewStopped = false;
	private ArrayList<FileBrowser> browserFiles;
	private FrameLayout playerFrame;
	private CapturePagerAdapter pagerAdapter;
	private EmptyControlVideo videoPlayer;
	private TextView playbackButton;
	private ImageView captureButton;
	private TextView captureFolderButton;
	private TextView videoTabTitle;
	private TextView picTabTitle;
	private Dialog loadingDialog;
	ViewPager captureViewPager;
	LinearLayout captureDisableLayout;
	ImageView captureDisableButton;
	ImageView switchCameraButton;
	ImageView playPreviewButton;
	RelativeLayout shareLayout;
	ImageView shareThumb;
	TextView shareButton;
	ImageView updateIcon;
	RelativeLayout loadingLayout;
	WifiManager wifiManager;
	String wifiSsid;
	/**
	 * Last switch state the camera acknowledged; a tap requests the opposite state and commits it
	 * only after a success reply.
	 */
	boolean cameraSwitchOn = true;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the activity and its cases may touch views. The delayed posts set the timing of the preview
	 * and capture steps.
	 */
	protected Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Starts the spinner and, 600 ms later, the player through showPreviewLoading.
			case MSG_REFRESH_PREVIEW:
				showPreviewLoading();
				break;
			// A player that exists but is not playing blocks the capture and frees the button
			// again. With no player at all, the request still goes ahead.
			case MSG_CAPTURE_PHOTO:
				if (videoPlayer != null
						&& !videoPlayer.getGSYVideoManager().isPlaying()) {
					ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_capture_init_fail), Toast.LENGTH_SHORT);
					captureReady = true;
				} else {
					playShutterSound();
					CameraApi.getInstance().capturePhoto(cameraRequest, new StringCallback() {
						@Override
						public void onBefore(Request request) {
							super.onBefore(request);
							captureReady = false;
						}

						@Override
						public void onError(Call call, Exception e) {
							Logger.debug(e+"------getPhotoShot");
							ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_catch_pic_fail), Toast.LENGTH_SHORT);
							captureReady = true;
						}

						@Override
						public void onResponse(String response) {
							handleResult(response);
						}

						public void handleResult(String response) {
							// On success the 3 s MSG_CAPTURE_TIMEOUT becomes the fallback that
							// unlocks capture and shows the share bar; handleFile removes it when
							// the picture arrives sooner.
							if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
								messageHandler
										.removeMessages(MSG_CAPTURE_TIMEOUT);
								messageHandler.sendEmptyMessageDelayed(
										MSG_CAPTURE_TIMEOUT, MSG_DELAY_MS);
								Logger.debug("capture------ok");
								captureReady=false;
							} else {
								ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_catch_pic_fail), Toast.LENGTH_SHORT);
								captureReady = true;
							}
						}

						@Override
						public void onAfter() {
							super.onAfter();
							if(!captureReady){
								messageHandler
										.removeMessages(MSG_ENABLE_CAPTURE);
								messageHandler.sendEmptyMessageDelayed(
										MSG_ENABLE_CAPTURE, MSG_DELAY_MS);
							}
						}
					});
				}
				break;
			// Unlike the photo path, video capture has no captureReady gate; only previewReady,
			// checked by the button, limits it.
			case MSG_CAPTURE_VIDEO:
				if (videoPlayer != null
						&& !videoPlayer.getGSYVideoManager().isPlaying()) {
					ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_capture_init_fail), Toast.LENGTH_SHORT);
				} else {
					playRecordSound();
					CameraApi.getInstance().captureVideo(cameraRequest, new StringCallback() {
						@Override
						public void onError(Call call, Exception e) {
							ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_catch_video_fail), Toast.LENGTH_SHORT);
							Logger.debug(e+"------getVideoShot");
						}

						@Override
						public void onResponse(String response) {
							handleResult(response);
						}

						public void handleResult(String response) {
							Logger.debug(response+"------getVideoShot");
							// On success the progress dialog is shown and scheduled to close after
							// 23 s. A finished video download shortens that to 10 ms.
							if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
								messageHandler.removeMessages(MSG_HIDE_CAPTURE_DIALOG);
								messageHandler.sendEmptyMessageDelayed(MSG_HIDE_CAPTURE_DIALOG, VIDEO_CAPTURE_DELAY_MS);
								if (progressDialog != null
										&& !progressDialog.isShowing()) {
									// cameraCount is the camera count from DeviceUtils; when it is 1
									// the video action is labelled as locking a clip instead of
									// capturing one.
									if(cameraCount==1){
										progressDialog.setContent(getString(R.string.dvr_lock_video_doing));
									}else{
										progressDialog.setContent(getString(R.string.dvr_catch_video_do_1));
									}
								}
								progressDialog.show();
							} else {
								ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_catch_video_fail), Toast.LENGTH_SHORT);
							}
						}
					});
				}
				break;
			// Arrives 3 s after onPrepared. It hides the play button, stores "m_preview" as the
			// current mode and, 1.5 s later, unlocks capture through MSG_QUERY_SETTINGS.
			case MSG_PREVIEW_STARTED:
				WifiUtils.resetAnimatedImage(playPreviewButton,
						R.mipmap.dvr_preview_play);
				playPreviewButton.setVisibility(View.INVISIBLE);
				SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(),
						"c_model", "m_preview");
				loadingLayout.setVisibility(View.GONE);
				messageHandler.sendEmptyMessageDelayed(MSG_QUERY_SETTINGS, 1500);
				break;
			case MSG_SHOW_PLAY_BUTTON:
				playPreviewButton.setVisibility(View.VISIBLE);
				WifiUtils.resetAnimatedImage(playPreviewButton,
						R.mipmap.dvr_preview_play);
				break;
			case MSG_HIDE_CAPTURE_DIALOG:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// shareType marks a downloaded video or a picture. Each dismissal path only
				// shows the share bar for its own type, and the bar hides itself after 5 s.
				if (sharedFiles.size() > 0 && shareType == Constant.SHARE_TYPE_VIDEO) {
					shareLayout.setVisibility(View.VISIBLE);
					messageHandler.removeMessages(MSG_HIDE_SHARE);
					messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SHARE,5000);
				}
				break;
			case MSG_HIDE_SHARE:
				shareLayout.setVisibility(View.INVISIBLE);
				break;
			// The play button is hidden while the stream starts; MSG_SHOW_PLAY_BUTTON would show
			// it again.
			case MSG_START_PLAYER:
				WifiUtils.resetAnimatedImage(playPreviewButton,
						R.mipmap.dvr_preview_play);
				playPreviewButton.setVisibility(View.INVISIBLE);
				startPreviewPlayer();
				break;
			// Capture is unlocked before the camera answers. The reply is then read for its record
			// status; for example, the line "Camera.Preview.MJPEG.status.record=Standby" gives
			// recordMode "Standby", which triggers setRecordMode(true), and an error on that call
			// clears previewReady again.
			case MSG_QUERY_SETTINGS:
				previewReady=true;
				captureDisableLayout.setVisibility(View.INVISIBLE);
				captureViewPager.setVisibility(View.VISIBLE);
				
				CameraApi.getInstance().getRecordState(DeviceActivity.this, new StringCallback() {
					@Override
					public void onError(Call call, Exception e) {
					}
					
					@Override
					public void onResponse(String response) {
						handleResult(response);
					}
					public void handleResult(String response) {
						Logger.debug(response+"-----setting");
						if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
							// The text after the key, up to the platform line separator (a newline
							// on Android), is taken; a reply without the key leaves recordMode
							// empty, so previewReady is set true.
							String[] recordModeArray = response
									.split("Camera.Preview.MJPEG.status.record=");
							String recordMode = "";
							if (recordModeArray.length > 1) {
								String[] recordModeArray2 = recordModeArray[1]
										.split(System.getProperty("line.separator"));
								if (recordModeArray2.length > 0) {
									recordMode = recordModeArray2[0];
								}
							}
							if (recordMode.contains("Standby")) {
								CameraApi.getInstance().setRecordMode(DeviceActivity.this, true, new StringCallback() {
									@Override
									public void onError(Call call, Exception e) {
										previewReady= false;
									}

									@Override
									public void onResponse(String response) {
										if (response
												.contains(CameraRequest.SUCCESS_TOKEN)) {
											previewReady=true;
										}
									}
								});
							}else{
								previewReady=true;
							}
						}
					}
				});
				
				break;
			// Posted by downloadCapturedFile when its storage checks fail, before any download
			// starts.
			case MSG_SDCARD_MISSING:
				ToastUtils.show(DeviceActivity.this, getString(R.string.rem_sdcard_exist), Toast.LENGTH_SHORT);
				break;
			case MSG_MEMORY_LOW:
				ToastUtils.show(DeviceActivity.this, getString(R.string.rem_sdcard_memory_not_enough), Toast.LENGTH_SHORT);
				break;
			// The dialog is created on first use and then reused, so repeated onStartPrepared
			// calls do not stack dialogs.
			case MSG_SHOW_LOADING:
				if (null == loadingDialog) {
					loadingDialog = LoadingDialogs
							.show(DeviceActivity.this, DeviceActivity.this
									.getString(R.string.rem_loading), true);
				}
				loadingDialog.show();
				break;
			case MSG_HIDE_LOADING:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			// Shown after the third non-idle record-state reply in the play-button path.
			case MSG_SHOW_DEBUG_TITLE:
				TextView textView = (TextView) findViewById(R.id.green_parent_title);
				textView.setText(R.string.dvr_preview_debug);
				break;
			// arg2 comes from onLockVideoResult: 0 means the lock succeeded, 1 means it failed.
			case MSG_LOCK_RESULT:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if(msg.arg2==0){
					ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_lock_video_done), Toast.LENGTH_SHORT);
				}else{
					ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_lock_video_been), Toast.LENGTH_SHORT);
				}
				break;
			case MSG_ENABLE_CAPTURE:
				captureReady = true;
				break;
			// Fallback end of a photo capture. It unlocks capture, closes the dialog and shows the
			// share bar only if the last download was a picture.
			case MSG_CAPTURE_TIMEOUT:
				captureReady = true;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (sharedFiles.size() > 0 && shareType == Constant.SHARE_TYPE_IMAGE) {
					shareLayout.setVisibility(View.VISIBLE);
					messageHandler.removeMessages(MSG_HIDE_SHARE);
					messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SHARE,5000);
				}
				break;
			}
		}
	};

	/**
	 * Keeps the screen on while previewing and wires the title bar: the left button leaves for
	 * MainActivity, and the right one opens settings only after the camera accepts enterSetting.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setupTitleBar(true, wifiSsid);
		setLeftButton(0, null, true, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// PREVIEW_STARTED is cleared here because backToMain clears only the other preview
				// steps.
				messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
				messageHandler.removeMessages(MSG_QUERY_SETTINGS);
				messageHandler.removeMessages(MSG_PREVIEW_STARTED);
				backToMain();
			}
		});
		setRightButton(R.drawable.shezhi, true, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Settings use isConnectedToSavedWifi, while the other actions compare against
				// wifiSsid with isConnectedTo.
				if (!WifiUtils.isConnectedToSavedWifi(wifiManager, DeviceActivity.this)) {
					ConnectionHints.show(DeviceActivity.this);
				} else {
					messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
					messageHandler.removeMessages(MSG_QUERY_SETTINGS);
					messageHandler.removeMessages(MSG_PREVIEW_STARTED);
					CameraApi.getInstance().enterSetting(DeviceActivity.this,
							new StringCallback() {
								@Override
								public void onError(Call call, Exception e) {
								}

								@Override
								public void onResponse(String response) {
									handleResult(response);
								}

								public void handleResult(String response) {
									// Leaving for settings must not drop the camera link in
									// onStop, so keepConnection is set, and previewReady is
									// cleared so capture stays locked until the preview restarts.
									if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
										previewReady =false;
										keepConnection = true;
										Intent intent = new Intent(
												DeviceActivity.this,
												DvrSettingActivity.class);
										intent.putExtra(
												Constant.IntentParameter.PARAM_NEW_DVR,
												hasNewUpdate);
										intent.putExtra(
												Constant.IntentParameter.PARAM_NEW_DVR_PATH,
												updateFilePath);
										startActivity(intent);
									}
								}
							});
				}
			}
		});
	}

	/**
	 * Resets per-visit flags and restarts the preview only when the phone is on the camera SSID,
	 * then scans for a newer firmware file.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hasNewUpdate = false;
		keepConnection = false;
		captureReady = true;
		if (WifiUtils.isConnectedTo(wifiManager, this, wifiSsid)) {
			DvrApp.inPlayback = false;
			DvrApp.inBrowser = false;
			DvrApp.inSetting = false;
			SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(),
					"c_model", "m_preview");
			// The running flag stops a second start of the service; onDestroy clears it with
			// setRunning(false).
			if(!UdpService.isRunning){
				startService(new Intent(this, UdpService.class));
			}
			// The disabled overlay, with an icon matching the current page, covers the pager until
			// MSG_QUERY_SETTINGS swaps them.
			captureDisableLayout.setVisibility(View.VISIBLE);
			captureViewPager.setVisibility(View.INVISIBLE);
			if (captureViewPager.getCurrentItem() == 0) {
				captureDisableButton
						.setImageResource(R.drawable.dvr_capture_press);
			} else {
				captureDisableButton
						.setImageResource(R.drawable.dvr_capture_video_press);
			}
			UdpService.setListener(this);
			if (netClient != null) {
				netClient.register();
			}
			loadingLayout.setVisibility(View.INVISIBLE);
			messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
			// The 1 s delay lets the listener and connector registration finish first; any earlier
			// pending refresh is dropped so only one runs.
			messageHandler
					.sendEmptyMessageDelayed(MSG_REFRESH_PREVIEW, 1000);
		} else {
			ConnectionHints.show(DeviceActivity.this);
		}

		// look for a newer firmware file for this product
		String productInfo = SharedPrefs.getString(this,
				"product_info", "").trim();
		try {
			if (!TextUtils.isEmpty(productInfo)) {
				String[] productInfoFields = productInfo.split(":");
				if (productInfoFields.length == 5) {
					productName = productInfoFields[0];
					productPrefix = productInfoFields[1];
					productModel = productInfoFields[2];
					productRegion = productInfoFields[3];
					productVersion = productInfoFields[4];
				}
			}
		} catch (Exception e) {
			
		}
		// File.listFiles returns null for a missing directory; the loop then throws, and the catch
		// ends the scan without an update.
		File[] files = new File(Constant.BASE_DIR).listFiles();
		try {
			// Only the first .bin file whose name starts with the prefix is examined, because the
			// loop breaks after it whether or not it matched.
			for (File file : files) {
				if (file.getName().endsWith(".bin")
						&& file.getName().startsWith(productPrefix)) {
					String fileName = file.getName();
					updateFilePath = file.getAbsolutePath();
					// For example, "PFX_M1_EU_1.3.bin" splits into PFX, M1, EU and 1.3. With a
					// matching model and region, 1.2 < 1.3 shows the update icon; an equal or
					// older version deletes the file. Names with fewer parts or a non-numeric
					// version throw and end the scan.
					String[] fileNameArray = fileName.replace(".bin", "")
							.split("_");
					if (productModel.equals(fileNameArray[1])
							&& productRegion.equals(fileNameArray[2])) {
						if (Float.valueOf(productVersion) < Float
								.valueOf(fileNameArray[3])) {
							updateIcon.setVisibility(View.VISIBLE);
							hasNewUpdate = true;
						} else {
							file.delete();
						}
					}
					break;
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * The stream is released whenever the screen leaves the foreground; onResume posts the refresh
	 * that rebuilds it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (videoPlayer != null) {
			videoPlayer.release();
		}
	}

	/**
	 * Detaches the connector, then, unless another screen of this feature holds the link, turns
	 * off the camera network (netId -1 when it is not configured), restores normal Wi-Fi and, when
	 * "bt_status" is set, Bluetooth, and stops UdpService.
	 */
	@Override
	protected void onStop() {
		if (netClient != null) {
			netClient.unregister();
		}
		if (netClient != null && netClient.callback != null) {
			netClient.setCallback(null);
		}
		if (!keepConnection) {
			int netId = WifiUtils.findConfiguredNetwork(wifiSsid, wifiManager) != null ? WifiUtils
					.findConfiguredNetwork(wifiSsid, wifiManager).networkId : -1;
			wifiManager.disableNetwork(netId);
			wifiManager.disconnect();
			WifiUtils.restoreWifi(wifiManager);
			if (SharedPrefs.getBoolean(this,
					"bt_status", false)) {
				WifiUtils.restoreBluetooth();
			}
			stopService(new Intent(this, UdpService.class));
		}
		// Pending preview and timeout steps are cancelled so they cannot fire while the activity
		// is stopped.
		messageHandler.removeMessages(MSG_START_PLAYER);
		messageHandler.removeMessages(1002);
		messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
		messageHandler.removeMessages(MSG_QUERY_SETTINGS);
		messageHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
		previewStopped = false;
		super.onStop();
	}

	/**
	 * Releases both players and detaches this activity from UdpService so no callbacks arrive
	 * after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoPlayer != null) {
			videoPlayer.release();
			videoPlayer = null;
		}
		if (shutterPlayer != null) {
			shutterPlayer.release();
			shutterPlayer = null;
		}
		messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
		UdpService.setListener(null);
		UdpService.setRunning(false);
	}

	/**
	 * Reads connection details from the launching intent; the "gateway" extra overrides the
	 * default host only when non-empty, and the camera request object is pointed at that host.
	 */
	@SuppressLint("WifiManagerLeak")
	@Override
	protected void initData() {
		localFileStore = new LocalFileStore(
				this);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		sharedFiles = new ArrayList<FileBrowser>();
		cameraCount = DeviceUtils.getCameraCount(this);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && !TextUtils.isEmpty(bundle.getString("gateway"))) {
			gatewayIp = bundle.getString("gateway");
		}
		wifiSsid = bundle.getString("wifi_ssid");
		ipAddress = bundle.getString("ip");
		rtspUrl = bundle.getString("rtspUrl");
		// Falls back to the library's default password when none has been saved.
		wifiPassword = SharedPrefs.getString(this,"wifi_pwd",AppConfig.DEFAULT_WIFI_PASSWORD);
		cameraRequest = new CameraRequest(this);
		cameraRequest.setHost(gatewayIp);
		startService(new Intent(this,DvrInitService.class));
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_device_02);
	}

	/**
	 * Binds the views and builds a two-page pager, photo first; the offscreen limit of 2 keeps
	 * both pages created, so each page's capture button keeps its listener.
	 */
	@Override
	protected void initViews() {
		playbackButton = (TextView) findViewById(R.id.tv_video_playback);
		playbackButton.setOnClickListener(this);
		playerFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
		playPreviewButton = (ImageView) findViewById(R.id.start_play_preview);
		playPreviewButton.setOnClickListener(this);
		switchCameraButton = (ImageView) findViewById(R.id.switch_camera);
		switchCameraButton.setOnClickListener(this);
		captureViewPager = (ViewPager) findViewById(R.id.capture_base_viewpager);
		captureViewPager.setOffscreenPageLimit(2);
		captureViewPager.setPageMargin(10);
		pagerAdapter = new CapturePagerAdapter();
		captureViewPager.setAdapter(pagerAdapter);
		captureViewPager.setCurrentItem(0);
		captureViewPager.addOnPageChangeListener(this);
		captureDisableLayout = (LinearLayout) findViewById(R.id.capture_base_disable);
		captureDisableLayout.setVisibility(View.VISIBLE);
		captureDisableButton = (ImageView) findViewById(R.id.device_catch_disable);
		// initial info window
		connectDialog = new CustomDialog(this, null, getResources()
				.getString(R.string.dvr_cut_connect),
				1, this);
		progressDialog = new CustomDialog(this, null, getResources().getString(
				R.string.dvr_catch_loading),
				5, null);
		captureFolderButton = (TextView) findViewById(R.id.get_capture_folder);
		captureFolderButton.setOnClickListener(this);
		videoTabTitle = (TextView) findViewById(R.id.dvr_catch_video_title);
		// The video tab reads as "lock video" on single-camera devices, matching the progress text
		// chosen in MSG_CAPTURE_VIDEO.
		if(cameraCount==1){
			videoTabTitle.setText(getString(R.string.dvr_lock_video));
		}else{
			videoTabTitle.setText(getString(R.string.dvr_catch_video_title));
		}
		videoTabTitle.setOnClickListener(this);
		picTabTitle = (TextView) findViewById(R.id.dvr_catch_pic_title);
		picTabTitle.setOnClickListener(this);
		videoPlayer = (EmptyControlVideo) findViewById(R.id.emptyControlVideo);
		shareLayout = (RelativeLayout) findViewById(R.id.minute_share_parent);
		shareThumb = (ImageView) findViewById(R.id.thumb_share);
		shareButton = (TextView) findViewById(R.id.minute_share);
		updateIcon = (ImageView) findViewById(R.id.iv_show_dvr_update);
		shareButton.setOnClickListener(this);
		loadingLayout = (RelativeLayout) findViewById(R.id.minute_green_parent);
	}

	/**
	 * With no player only the spinner starts; otherwise the player start follows 600 ms later.
	 */
	private void showPreviewLoading() {
		WifiUtils.playImageAnimation(playPreviewButton,
				R.drawable.progress_large_loading, true);
		if (videoPlayer != null) {
			videoPlayer.setKeepScreenOn(true);
			messageHandler.sendEmptyMessageDelayed(MSG_START_PLAYER, 600);
		}
	}

	/**
	 * Downloads one capture into dir and records it as the shareable file. The storage checks post
	 * a toast message and skip the download. The dir argument later decides whether the result is
	 * treated as a picture or a video.
	 */
	public void downloadCapturedFile(final String dir, final FileBrowser browser) {
		if(!StorageUtils.isSdCardExist()){
			messageHandler.sendEmptyMessage(MSG_SDCARD_MISSING);
		}else if(StorageUtils.getAvailableSpace()<100){
			messageHandler.sendEmptyMessage(MSG_MEMORY_LOW);
		}else{
		sharedFiles.clear();
		final String fileName = browser.getFileName();
		FileManager.getInstance().downloadFile(browser, new FileCallBack(dir,
				fileName) {

			@Override
			public void inProgress(float progress, long total) {

			}

			@Override
			public void onAfter() {
				super.onAfter();
			}

			// A failed download removes the partial file and clears the list, so the share bar
			// cannot open a missing file.
			@Override
			public void onError(Call call, Exception e) {
				shareLayout.setVisibility(View.INVISIBLE);
				FileUtils.deleteFile(dir + File.separator + fileName);
				messageHandler.removeMessages(MSG_HIDE_SHARE);
				sharedFiles.clear();
				Logger.debug("-----"+e);
			}

			@Override
			public void onResponse(File file) {
				handleFile(file);
			}

			// A response that is not a regular file is treated like a failure. On success the
			// entry is marked downloaded and pointed at the local copy.
			public void handleFile(File file) {
				if (!file.isFile()) {
					sharedFiles.clear();
					shareLayout.setVisibility(View.INVISIBLE);
					messageHandler.removeMessages(MSG_HIDE_SHARE);
				} else {
					sharedFiles.clear();
					browser.setDownload_status(1);
					browser.setFilePath(file.getPath());
					// The target directory decides the type: SHARE_PIC_DIR means a picture,
					// anything else a video.
					if (dir.equals(AppConfig.SHARE_PIC_DIR)) {
						shareType = Constant.SHARE_TYPE_IMAGE;
						messageHandler
								.removeMessages(MSG_HIDE_CAPTURE_DIALOG);
						messageHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						sharedFiles.add(browser);
						ToastUtils.show(DeviceActivity.this, getString(R.string.dvr_jpg_downLoad_ok), Toast.LENGTH_SHORT);
						shareLayout.setVisibility(View.VISIBLE);
						messageHandler.removeMessages(MSG_HIDE_SHARE);
						messageHandler.sendEmptyMessageDelayed(MSG_HIDE_SHARE,
								5000);
					} else {
						// A video replaces the 23 s dismissal with one 10 ms away; that handler
						// case then shows the share bar because shareType is now video.
						shareType = Constant.SHARE_TYPE_VIDEO;
						messageHandler
								.removeMessages(MSG_HIDE_CAPTURE_DIALOG);
						messageHandler.sendEmptyMessageDelayed(
								MSG_HIDE_CAPTURE_DIALOG, 10);
						sharedFiles.add(browser);
					}
				}
			}
		});
		}
	}

	/**
	 * A connection failure is only logged; the UI is left unchanged.
	 */
	@Override
	public void onFailure(int statusCode, String error_msg) {
		Logger.debug("devcie-onError-" + error_msg);
	}

	private ArrayList<FileBrowser> getLocalFiles() {
		return localFileStore.getFiles();
	}

	/**
	 * A completed connection restarts the preview after 200 ms.
	 */
	@Override
	public void onConnected(String deviceHost, String type,
			String brief, String flag) {
		messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_PREVIEW, 200);
		Logger.debug("devcie-onResponse-" + deviceHost);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Acts only while nothing is playing. The camera's mode line is checked: "Idlemode" enters
		// preview and then refreshes after 200 ms, while any other mode retries the refresh. For
		// example, the first two non-idle replies give retryCount 1 and 2 and retry, and the third
		// gives 3 and shows the debug title.
		case R.id.start_play_preview:
			if (!videoPlayer.getGSYVideoManager().isPlaying()) {
				if (!WifiUtils.isConnectedTo(wifiManager, this, wifiSsid)) {
					ConnectionHints.show(DeviceActivity.this);
				} else {
					messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
					messageHandler.removeMessages(MSG_PREVIEW_STARTED);
					WifiUtils.playImageAnimation(playPreviewButton,
							R.drawable.progress_large_loading, true);
					CameraApi.getInstance().getRecordState(this, new StringCallback() {
						@Override
						public void onError(Call call, Exception e) {
						}

						@Override
						public void onResponse(String response) {
							handleResult(response);
						}
						public void handleResult(String response) {
							Logger.debug(response+"-----setting");
							if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
								String[] recordModeArray = response
										.split("Camera.Preview.MJPEG.status.mode=");
								String recordMode = "";
								if (recordModeArray.length > 1) {
									String[] recordModeArray2 = recordModeArray[1]
											.split(System.getProperty("line.separator"));
									if (recordModeArray2.length > 0) {
										recordMode = recordModeArray2[0];
									}
								}
								if (recordMode.contains("Idlemode")) {
									CameraApi.getInstance().enterPreview(DeviceActivity.this, new StringCallback() {
										@Override
										public void onError(Call call, Exception e) {
											Logger.debug("this is deviceActivit-----exitPlayback-onError--"+e);
										}
										@Override
										public void onResponse(String response) {
											if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
												messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
												messageHandler.sendEmptyMessageDelayed(MSG_REFRESH_PREVIEW, 200);
											}
											Logger.debug("this is deviceActivit-----exitPlayback---"+response);
										}
									});
								} else {
									retryCount += 1;
									if (retryCount < 3) {
										messageHandler
												.removeMessages(MSG_REFRESH_PREVIEW);
										messageHandler
												.sendEmptyMessageDelayed(
														MSG_REFRESH_PREVIEW,
														200);
									} else {
										messageHandler
												.removeMessages(MSG_REFRESH_PREVIEW);
										messageHandler
												.removeMessages(MSG_SHOW_DEBUG_TITLE);
										messageHandler
												.sendEmptyMessage(MSG_SHOW_DEBUG_TITLE);
									}
								}
							}
						}
					});
				}
			}
			break;
		// The requested state is the opposite of the last acknowledged one; an error or
		// non-success reply leaves cameraSwitchOn unchanged, so the next tap asks for the same
		// state.
		case R.id.switch_camera:
			final boolean newState;
			if(cameraSwitchOn){
				newState = false;
			}else{
				newState = true;
			}
			CameraApi.getInstance().switchCamera(DeviceActivity.this,newState, new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {

				}

				@Override
				public void onResponse(String response) {
					handleResult(response);
				}
				public void handleResult(String response) {
					Logger.debug(response+"----this is switch  camera");
					if(response.contains(CameraRequest.SUCCESS_TOKEN)){
						cameraSwitchOn = newState;
					}
				}
			});
			break;
		case R.id.minute_share:
			// Set before checking the list so onStop keeps the camera link while the viewer is
			// open; with an empty list nothing is opened, so it stays unset.
			keepConnection = sharedFiles.size() > 0;
			if (sharedFiles.size() == 0) {
				shareLayout.setVisibility(View.INVISIBLE);
				messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
				messageHandler.removeMessages(MSG_QUERY_SETTINGS);
				messageHandler.removeMessages(MSG_PREVIEW_STARTED);
			} else if (shareType == Constant.SHARE_TYPE_IMAGE) {
				shareLayout.setVisibility(View.INVISIBLE);
				messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
				messageHandler.removeMessages(MSG_QUERY_SETTINGS);
				messageHandler.removeMessages(MSG_PREVIEW_STARTED);
				Intent intent = new Intent(this, ImageDetailsActivity.class);
				intent.putExtra("localMediaFileList", sharedFiles);
				intent.putExtra("image_position", 0);
				intent.putExtra("dir", AppConfig.SHARE_PIC_DIR);
				startActivity(intent);
			} else if (shareType == Constant.SHARE_TYPE_VIDEO) {
				messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
				messageHandler.removeMessages(MSG_QUERY_SETTINGS);
				messageHandler.removeMessages(MSG_PREVIEW_STARTED);
				shareLayout.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(this, VideoDetailsActivity.class);
				intent.putExtra("localMediaFileList", sharedFiles);
				intent.putExtra("video_position", 0);
				startActivity(intent);
			}
			break;
		// The player is released and pending preview steps are cancelled before the camera's
		// recordings browser opens; onResume restarts the preview on return.
		case R.id.tv_video_playback:
			if (!WifiUtils.isConnectedTo(wifiManager, this,wifiSsid)) {
				ConnectionHints.show(DeviceActivity.this);
			} else {
				if (videoPlayer != null) {
					videoPlayer.release();
				}
				messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
				messageHandler.removeMessages(MSG_QUERY_SETTINGS);
				messageHandler.removeMessages(MSG_PREVIEW_STARTED);
				messageHandler.removeMessages(MSG_HIDE_SHARE);
				shareLayout.setVisibility(View.INVISIBLE);
				openDvrFileBrowser();
			}
			break;
		case R.id.get_capture_folder:
			if (!WifiUtils.isConnectedTo(wifiManager, this, wifiSsid)) {
				ConnectionHints.show(DeviceActivity.this);
			} else {
				if (videoPlayer != null) {
					videoPlayer.release();
				}
				messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
				messageHandler.removeMessages(MSG_QUERY_SETTINGS);
				messageHandler.removeMessages(MSG_PREVIEW_STARTED);
				messageHandler.removeMessages(MSG_HIDE_SHARE);
				shareLayout.setVisibility(View.INVISIBLE);
				openCaptureFileBrowser();
			}
			break;
		// Tab titles switch pages only after preview is ready, matching the capture button gate.
		case R.id.dvr_catch_pic_title:
			if (previewReady) {
				captureViewPager.setCurrentItem(0, true);
			}
			break;
		case R.id.dvr_catch_video_title:
			if (previewReady) {
				captureViewPager.setCurrentItem(1, true);
			}
			break;
		}
	}

	/**
	 * Both browsers set keepConnection first so onStop keeps the camera link while they are shown.
	 */
	private void openDvrFileBrowser() {
		keepConnection = true;
		Intent intent = new Intent(DeviceActivity.this,
				DvrFileBrowserActivity.class);
		startActivity(intent);
	}

	private void openCaptureFileBrowser() {
		keepConnection = true;
		Intent intent = new Intent(DeviceActivity.this,
				CaptureFileBrowserActivity.class);
		startActivity(intent);
	}

	/**
	 * Back behaves like the title bar's left button.
	 */
	@Override
	public void onBackPressed() {
		backToMain();
	}

	@Override
	public void onCapturePic(String path) {
		if (!TextUtils.isEmpty(path)) {
			Logger.debug(path + "-----------onCapturePic");
			String thumbPath = "";
			if (path.indexOf("SD\\") < 0) {
				thumbPath = "http://" + cameraRequest.getHost() + "/thumb/" + path;
			} else {
				thumbPath = "http://"
						+ cameraRequest.getHost()
						+ "/thumb/"
						+ path.substring(path.indexOf("SD\\") + 3);
			}
			FileBrowser localFile = new FileBrowser();
			localFile.setFileType("JPG");
			localFile.setFilePath("http://" + cameraRequest.getHost() + File.separator
					+ path.replace("\\", "/"));
			localFile.setThumbPath(thumbPath.replace("\\", "/"));
			String[] pathParts = path.replace("\\", "/").split("/");
			if (pathParts.length > 0) {
				localFile.setFileName(pathParts[pathParts.length - 1]);
			}
			downloadCapturedFile(AppConfig.SHARE_PIC_DIR, localFile);
			captureReady = true;
		}
	}

	/**
	 * Same path handling as onCapturePic. The dialog text is changed through runOnUiThread, and
	 * then the calling thread sleeps 2.5 s before the download starts into the video share
	 * directory.
	 */
	@Override
	public void onCaptureVideo(final String path) {
		if (!TextUtils.isEmpty(path)) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setContent(getString(R.string.dvr_catch_video_do_2));
					}
				}
			});
			Logger.debug(path + "-----------onCaptureVideo");
			String thumbPath = "";
			if (path.indexOf("SD\\") < 0) {
				thumbPath = "http://" + cameraRequest.getHost() + "/thumb/" + path;
			} else {
				thumbPath = "http://"
						+ cameraRequest.getHost()
						+ "/thumb/"
						+ path.substring(path.indexOf("SD\\")
								+ 3);
			}
			FileBrowser localFile = new FileBrowser();
			localFile.setFileType("MP4");
			localFile.setFilePath("http://" + cameraRequest.getHost() + File.separator
					+ path.replace("\\", "/"));
			localFile.setThumbPath(thumbPath.replace("\\", "/"));
			String[] pathParts = path.replace("\\", "/").split("/");
			if (pathParts.length > 0) {
				localFile.setFileName(pathParts[pathParts.length - 1]);
			}
			// wait 2.5 s before starting the download
			try {
				Thread.sleep(2500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			downloadCapturedFile(AppConfig.SHARE_VIDEO_DIR, localFile);
		}
	}

	/**
	 * An empty path is ignored. Otherwise the result is shown 3 s later through MSG_LOCK_RESULT,
	 * replacing any result still pending.
	 */
	@Override
	public void onLockVideoResult(String path, boolean success) {
		if (!TextUtils.isEmpty(path)) {
			messageHandler.removeMessages(MSG_LOCK_RESULT);
			if (success) {
				Message msg = messageHandler.obtainMessage();
				msg.what = MSG_LOCK_RESULT;
				msg.arg2 = 0;
				messageHandler.sendMessageDelayed(msg, MSG_DELAY_MS);
			} else {
				Message msg = messageHandler.obtainMessage();
				msg.what = MSG_LOCK_RESULT;
				msg.arg2 = 1;
				messageHandler.sendMessageDelayed(msg, MSG_DELAY_MS);
			}
		}
	}

	/**
	 * In MODE_RETURN_MAIN this does the same as backToMain; MODE_OTHER leaves the screen as it is.
	 */
	@Override
	public void onExitRequested() {
		if (exitMode == MODE_RETURN_MAIN) {
			messageHandler.removeMessages(MSG_START_PLAYER);
			messageHandler.removeMessages(1002);
			messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
			messageHandler.removeMessages(MSG_QUERY_SETTINGS);
			messageHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("fragment_num", 0);
			intent.putExtra("from", "dvr");
			startActivity(intent);
			finish();
		} else if (exitMode == MODE_OTHER) {

		}
	}

	/**
	 * Cancels pending player, preview and timeout steps so none run after finish, then opens
	 * MainActivity on fragment 0, marked as coming from "dvr".
	 */
	private void backToMain() {
		messageHandler.removeMessages(MSG_START_PLAYER);
		messageHandler.removeMessages(1002);
		messageHandler.removeMessages(MSG_REFRESH_PREVIEW);
		messageHandler.removeMessages(MSG_QUERY_SETTINGS);
		messageHandler.removeMessages(MSG_CAPTURE_TIMEOUT);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("fragment_num", 0);
		intent.putExtra("from", "dvr");
		startActivity(intent);
		finish();
	}

	/**
	 * Closes the disconnect dialog and returns exitMode to the default.
	 */
	@Override
	public void onConnectCancelled() {
		if (connectDialog != null && connectDialog.isShowing()) {
			connectDialog.dismiss();
		}
		exitMode = MODE_RETURN_MAIN;
	}

	/**
	 * Page 0 makes captureButton a photo trigger and any other page a video trigger. Each tap
	 * drops a pending request of the same kind and posts a new one 500 ms later, so taps inside
	 * that window collapse into one request.
	 */
	public void setupCaptureButton(int position) {
		if (position == 0) {
			captureButton.setImageResource(R.drawable.dvr_capture_bt);
			captureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!WifiUtils.isConnectedTo(wifiManager, DeviceActivity.this,
							wifiSsid)) {
						ConnectionHints.show(DeviceActivity.this);
					} else {
						Logger.debug(previewReady + "----isCaptureOk-----" + captureReady);
						// Photos need both a ready preview and no photo in flight; the video
						// branch checks previewReady only.
						if (previewReady && captureReady) {
							messageHandler.removeMessages(MSG_HIDE_SHARE);
							shareLayout.setVisibility(View.INVISIBLE);
							messageHandler
									.removeMessages(MSG_CAPTURE_PHOTO);
							messageHandler.sendEmptyMessageDelayed(
									MSG_CAPTURE_PHOTO, 500);
						}
					}
				}
			});
		} else {
			captureButton.setImageResource(R.drawable.dvr_capture_video_bt);
			captureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!WifiUtils.isConnectedTo(wifiManager, DeviceActivity.this,
							wifiSsid)) {
						ConnectionHints.show(DeviceActivity.this);
					} else {
						if (previewReady){
							messageHandler.removeMessages(MSG_HIDE_SHARE);
							shareLayout.setVisibility(View.INVISIBLE);
							messageHandler
									.removeMessages(MSG_CAPTURE_VIDEO);
							messageHandler.sendEmptyMessageDelayed(
									MSG_CAPTURE_VIDEO, 500);
						}
					}
				}
			});
		}
	}

	/**
	 * Supplies the two capture pages, photo at position 0 and video at position 1, each inflated
	 * from the same item layout.
	 */
	class CapturePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(DeviceActivity.this).inflate(
					R.layout.dvr_switch_capture_item, null);
			// captureButton is reassigned for every inflated page, but setupCaptureButton binds
			// the listener at once, so each page's button keeps the action for its own position.
			captureButton = (ImageView) view.findViewById(R.id.device_catch_iv);
			if (position == 0) {
				setupCaptureButton(0);
			} else if (position == 1) {
				setupCaptureButton(1);
			}
			container.addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			container.removeView((View) object);
		}

	}

	/**
	 * Runs on every scroll step and gives the current page's title the first colour and the other
	 * title the second.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (captureViewPager.getCurrentItem() == 0) {
			picTabTitle.setTextColor(Color.parseColor("#ff8400"));
			videoTabTitle.setTextColor(Color.parseColor("#80000000"));
		} else if (captureViewPager.getCurrentItem() == 1) {
			picTabTitle.setTextColor(Color.parseColor("#80000000"));
			videoTabTitle.setTextColor(Color.parseColor("#ff8400"));
		}
	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Releasing the earlier player before creating the next one keeps a single sound instance
	 * alive.
	 */
	private void playShutterSound() {
		if (shutterPlayer != null) {
			shutterPlayer.release();
		}
		shutterPlayer = MediaPlayer.create(this,
				R.raw.shutter);
		shutterPlayer.start();
	}

	private void playRecordSound() {
		if (shutterPlayer != null) {
			shutterPlayer.release();
		}
		shutterPlayer = MediaPlayer.create(this,
				R.raw.record_short);
		shutterPlayer.start();
	}

	/**
	 * Runs only with a player and an RTSP URL. The old callback is removed before setUp so it
	 * cannot react to the new stream, and the option list is handed to GSYVideoManager before
	 * setUp and startPlayLogic.
	 */
	private void startPreviewPlayer() {
		if (videoPlayer != null && rtspUrl != null) {
			videoPlayer.setVideoAllCallBack(null);
			List<VideoOptionModel> playInfos = new ArrayList<VideoOptionModel>();
			playInfos.add(new VideoOptionModel(4, "reconnect", 3));
			playInfos.add(new VideoOptionModel(4, "packet-buffering", 0));
			GSYVideoManager.instance().setOptionModelList(playInfos);
			GSYVideoType.setShowType(-4);
			videoPlayer.setUp(rtspUrl, true, "");
			videoPlayer.setVideoAllCallBack(new VideoAllCallBack() {

				@Override
				public void onClickStartIcon(String url, Object... objects) {

				}

				// A play error only closes the loading dialog; the spinner on the play button is
				// left as it is.
				@Override
				public void onPlayError(String url, Object... objects) {
					messageHandler.sendEmptyMessage(MSG_HIDE_LOADING);
				}

				@Override
				public void onClickStartThumb(String url, Object... objects) {

				}

				@Override
				public void onClickBlank(String url, Object... objects) {

				}

				@Override
				public void onClickBlankFullscreen(String url, Object... objects) {

				}

				@Override
				public void onTouchScreenSeekVolume(String url, Object... objects) {

				}

				@Override
				public void onTouchScreenSeekPosition(String url, Object... objects) {

				}

				@Override
				public void onTouchScreenSeekLight(String url, Object... objects) {

				}

				@Override
				public void onAutoComplete(String url, Object... objects) {

				}

				@Override
				public void onEnterFullscreen(String url, Object... objects) {

				}

				@Override
				public void onQuitFullscreen(String url, Object... objects) {

				}

				@Override
				public void onQuitSmallWidget(String url, Object... objects) {

				}

				@Override
				public void onEnterSmallWidget(String url, Object... objects) {

				}

				@Override
				public void onClickStop(String url, Object... objects) {

				}

				@Override
				public void onClickStopFullscreen(String url, Object... objects) {

				}

				@Override
				public void onClickResume(String url, Object... objects) {

				}

				@Override
				public void onClickResumeFullscreen(String url, Object... objects) {

				}

				@Override
				public void onClickSeekbar(String url, Object... objects) {

				}

				@Override
				public void onClickSeekbarFullscreen(String url, Object... objects) {

				}

				// The loading layout shows at once, and the dialog follows 100 ms later through
				// MSG_SHOW_LOADING.
				@Override
				public void onStartPrepared(String url, Object... objects) {
					loadingLayout.setVisibility(View.VISIBLE);
					messageHandler.sendEmptyMessageDelayed(
							MSG_SHOW_LOADING, 100);
				}

				// The hide is posted at 110 ms so it lands after a show posted at 100 ms by
				// onStartPrepared; MSG_PREVIEW_STARTED follows 3 s later to unlock capture.
				@Override
				public void onPrepared(String url, Object... objects) {
					messageHandler.sendEmptyMessageDelayed(
							MSG_HIDE_LOADING, 110);
					loadingLayout.setVisibility(View.GONE);
					messageHandler.sendEmptyMessageDelayed(
							MSG_PREVIEW_STARTED, 3000);
				}

				@Override
				public void onClickStartError(String url, Object... objects) {

				}
			});
			videoPlayer.startPlayLogic();
		}
	}
}
