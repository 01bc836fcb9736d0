/*
 * Finds a dashcam's Wi-Fi network, connects the phone to it, and then opens the live-view screen.
 * Entry points are the "my device" tap, the add-device popup, the scan-retry dialog and a
 * reconnect flag checked in onResume. Each of them attaches this fragment as the WifiConnector
 * callback and either connects directly or posts messages to the handler. On success, onConnected
 * schedules a product-info request, and its reply picks a stream URL and starts DeviceActivity. On
 * failure, onFailure retries once and then shows a scan dialog. The saved SSID and password, the
 * retry flags and the handler's pending messages are shared by all these paths, and onStop clears
 * every one of those messages.
 */
package com.fenviMex.dvr.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenviMex.dvr.BaseFragment;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.adapter.DeviceListAdapter;
import com.fenviMex.dvr.app.DvrApp;
import com.fenviMex.dvr.ui.device.DeviceActivity;
import com.fenviMex.dvr.ui.device.UdpService;
import com.fenviMex.dvr.ui.widget.CustomDialog;
import com.fenviMex.dvr.ui.widget.DevicePopupWindow;
import com.fenviMex.dvr.utils.DeviceUtils;
import com.fenviMex.dvr.utils.ToastUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.Device;
import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.config.AppConfig;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.net.WifiConnector;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * Acts as the WifiConnector callback, so onConnected and onFailure are invoked here once
 * setCallback(this) has run. Also acts as the click listener for the header button, the two text
 * views, the help icon and the popup's close control.
 */
public class DeviceFragment extends BaseFragment implements View.OnClickListener, WifiConnector.ConnectCallback {


    /**
     * Built in onCreateView. Confirming it connects to the chosen SSID with the default password,
     * and showConnectDialog fills it with an SSID and a failed flag before it is shown.
     */
    CustomDialog connectDialog;
    CustomDialog helpDialog;
    private OnFragmentInteractionListener listener;
    /**
     * Created with the fragment's handler. The callback is attached lazily by whichever entry
     * point runs first, detached in onStop, and the connector is then released.
     */
    WifiConnector connector;
    private ImageView helpImage;
    CustomDialog scanDialog;
    CustomDialog unStableDialog;
    DevicePopupWindow devicePopup;
    DeviceListAdapter deviceAdapter;
    /**
     * Assigned only in onResume, so the handler, onClick, the dialog buttons and resolveSsid all
     * expect onResume to have run first.
     */
    WifiManager wifiManager;
    TextView myDeviceText;
    /**
     * Replaced in onCreateView with the same list the adapter is built on. showDevicePopup
     * receives its own list parameter and does not use this field.
     */
    ArrayList<Device> devices = new ArrayList<>();


    private static final int MSG_START_SCAN = 1;
    private static final int MSG_SCAN_TIMEOUT = 2;
    private static final int MSG_DISMISS_POPUP = 3;
    private static final int MSG_RECONNECT = 4;
    private static final int MSG_LOAD_PRODUCT_INFO = 5;
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Loaded from the "wifi_ssid" preference and overwritten by the connect dialog, the popup item
     * click, reconnectWifi and onConnected. It is used as the header title and as the connect
     * target.
     */
    String wifiSsid = null;
    /**
     * Defaults to AppConfig.DEFAULT_WIFI_PASSWORD when no "wifi_pwd" is stored. onConnected
     * replaces it with the password the connector reports.
     */
    String wifiPassword = null;
    /**
     * When true, onResume starts a scan-then-connect cycle by itself; onStop resets it to false.
     */
    private boolean reconnecting = false;
    private final int initialState = 1;
    /**
     * Chooses the onFailure branch. reconnectWifi sets it to false for a first attempt, and
     * reconnectWifiAgain sets it to true for the second.
     */
    private boolean retrying = false;
    /**
     * Gates the MSG_RECONNECT post in onFailure. It starts true and is set to true again whenever
     * the connect dialog is confirmed.
     */
    boolean retryEnabled = true;
    /**
     * Filled by onConnected and passed to DeviceActivity as the "gateway" extra. deviceAddress,
     * below, becomes the "ip" extra.
     */
    private String gatewayAddress = null;
    private String deviceAddress = null;
    CustomDialog bluetoothOffDialog;//蓝牙关闭提示框
    BluetoothAdapter bluetoothAdapter;
    private CameraRequest cameraRequest;
    /**
     * Cancels any connect in progress, then offers the connect dialog in its failed mode for the
     * current SSID, unless that dialog is already open.
     */
    Runnable pendingRetry = new Runnable() {

        @Override
        public void run() {
            connector.cancel();
            if (connectDialog != null && !connectDialog.isShowing()) {
                showConnectDialog(wifiSsid, true);
            }
        }
    };


    public DeviceFragment() {

    }


    /**
     * Only "param1" and "param2" go into the arguments. "isReconnect" is not set, so reconnecting
     * starts false unless setReconnect is called.
     */
    public static DeviceFragment newInstance(String param1, String param2) {
        DeviceFragment fragment = new DeviceFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Bundle.getBoolean returns false when the key is absent, which is the case for arguments
        // built by newInstance.
        reconnecting = getArguments().getBoolean("isReconnect");
        connector = new WifiConnector(getActivity(), handler);
        devices = new ArrayList<>();
        deviceAdapter = new DeviceListAdapter(devices, getActivity());
        // An empty string means no device has been saved. The header then shows the generic device
        // title, and reconnectWifi falls back to the device list.
        wifiSsid = SharedPrefs.getString(getActivity(), "wifi_ssid", "");
        wifiPassword = SharedPrefs.getString(getActivity(), "wifi_pwd", AppConfig.DEFAULT_WIFI_PASSWORD);
        //点击获取wifi连接失败的ssid
        connectDialog = new CustomDialog(getActivity(), null, true, new CustomDialog.OnDialogConfirmListener() {
            @Override
            public void onConfirm(String ssid, String password) {
                retryEnabled = true;
                wifiSsid = ssid;
                wifiPassword = AppConfig.DEFAULT_WIFI_PASSWORD;
                connector.connect(getActivity(), wifiSsid, wifiPassword);
            }


            @Override
            public void onCancel() {

            }
        });
        View inflateView = inflater.inflate(R.layout.fragment_device, container, false);
        initViews(inflateView);
        return inflateView;
    }


    /**
     * Builds every dialog once per view. Their listeners read wifiSsid and wifiPassword when a
     * button is pressed, not when the dialog is built, so later changes to those fields are
     * honored.
     */
    private void initViews(View root) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        myDeviceText = (TextView) root.findViewById(R.id.get_into_my_device);
        myDeviceText.setOnClickListener(this);
        TextView addDeviceTextView = (TextView) root.findViewById(R.id.add_new_device_tv);
        addDeviceTextView.setOnClickListener(this);

        initHeader(root);
        setBackVisible(false);
        setRightButton(getResources().getString(R.string.device_new_add), false, this);
        // Falls back to the generic device title when no SSID is saved, the same rule onResume
        // applies.
        setHeaderTitle(!TextUtils.isEmpty(wifiSsid) ? wifiSsid : getResources().getString(R.string.device_dvr));
        // Shown by MSG_RECONNECT after the second failed connect. Its positive button restarts the
        // scan cycle with the 300 ms timeout, and unlike the "my device" tap it never shows the
        // Bluetooth prompt.
        scanDialog = new CustomDialog(getActivity(), null, null, 7, new CustomDialog.OnDialogButtonListener() {
            @Override
            public void onPositiveClick() {

                if (scanDialog != null && scanDialog.isShowing()) {
                    scanDialog.dismiss();
                }
                wifiManager.startScan();
                // Checks whether the saved SSID is among the scan results. If it is not, only a
                // toast is shown and no scan loop is started.
                if (!WifiUtils.isSsidVisible(wifiSsid, wifiManager)) {
                    ToastUtils.show(getActivity(), getString(R.string.dvr_not_near), Toast.LENGTH_LONG);
                    return;
                }
                if (connector.callback == null) {
                    connector.setCallback(DeviceFragment.this);
                }
                handler.sendEmptyMessage(MSG_START_SCAN);
                handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, 300);
            }

            @Override
            public void onNegativeClick() {

            }
        });
        helpDialog = new CustomDialog(getActivity(), null, null, 11, new CustomDialog.OnDialogButtonListener() {
            @Override
            public void onPositiveClick() {
                helpDialog.dismiss();
            }

            @Override
            public void onNegativeClick() {
                helpDialog.dismiss();
            }
        });

        helpImage = (ImageView) root.findViewById(R.id.add_new_device_help);
        helpImage.setOnClickListener(this);


        //蓝牙提示的弹框
        String msg = getString(R.string.is_bt_close_msg);
        // Both buttons connect to the current wifiSsid with the current wifiPassword. Positive
        // switches Bluetooth off first; negative connects with Bluetooth left on.
        bluetoothOffDialog = new CustomDialog(getActivity(), null, msg, 12, new CustomDialog.OnDialogButtonListener() {
            @Override
            public void onPositiveClick() {
                bluetoothAdapter.disable();
                connector.connect(getActivity(), wifiSsid, wifiPassword);
            }

            @Override
            public void onNegativeClick() {
                connector.connect(getActivity(), wifiSsid, wifiPassword);
            }
        });
        // Closing the prompt ends the scan rounds that tapping "my device" started before it.
        bluetoothOffDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeMessages(MSG_START_SCAN);
            }
        });
    }





    /**
     * Reuses the popup if it is still alive, and rebinds the touch interceptor, item listener and
     * dismiss listener on every call. needScanAgain is not read.
     */
    private void showDevicePopup(ArrayList<Device> devices, boolean needScanAgain) {
        if (devicePopup == null) {
            devicePopup = new DevicePopupWindow(getActivity(), deviceAdapter, this);
        }
        // The adapter is emptied first and refilled only when the list is non-empty, so an empty
        // or null scan shows an empty popup rather than stale entries.
        deviceAdapter.clear();

        devicePopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With setOutsideTouchable(true) set below, a tap outside the window arrives as
                // ACTION_OUTSIDE and closes it.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    devicePopup.dismiss();
                    return true;
                }
                return false;
            }
        });
        deviceAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, Device device) {
                if (devicePopup != null && devicePopup.isShowing()) {
                    devicePopup.dismiss();
                }

                //本地保存的密码与扫描出来的wifi密码的判断
                //已经绑定过的设备
                if (!TextUtils.isEmpty(wifiPassword)) {
                    // The tapped SSID is saved before the Bluetooth check, so the prompt's buttons
                    // connect to this device.
                    wifiSsid = device.getSsid();
                    //点击后判断蓝牙是否开启
                    if (isBluetoothEnabled()) {
                        if (bluetoothOffDialog != null) {
                            if (!bluetoothOffDialog.isShowing()) {
                                bluetoothOffDialog.show();
                            }
                        }
                    } else {
                        //连接已配对成功的的设备
                        connector.connect(getActivity(), device.getSsid(), wifiPassword);
                    }
                    // Also nulls devicePopup through the handler, so the next showDevicePopup call
                    // builds a new window.
                    handler.sendEmptyMessage(MSG_DISMISS_POPUP);
                } else {
                    if (connectDialog != null) {
                        //弹出保存了新SSID，但是没有输入密码的对话框
                        if (!connectDialog.isShowing())
                            showConnectDialog(device.getSsid(), false);
                    }
                }
            }
        });
        if (devices != null && devices.size() > 0) {
            deviceAdapter.setDevices(devices);
        }
        devicePopup.prepare();
        devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                devicePopup.reset();
            }
        });
        devicePopup.setOutsideTouchable(true);
        // Anchored to the "my device" view at the top centre. getView() must be non-null, so this
        // only works while the fragment's view exists.
        devicePopup.showAtLocation((View) getView().findViewById(R.id.get_into_my_device), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        devicePopup.update();
    }


    /**
     * Does nothing while listener is null, which is the case after onStop until the next onAttach
     * sets it again.
     */
    public void notifyListener(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }


    @Override
    @SuppressLint("WifiManagerLeak")
    public void onResume() {
        super.onResume();
        // The reference is refreshed on every resume, and the title is recomputed so that an SSID
        // saved elsewhere shows up on return.
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        String ssid = TextUtils.isEmpty(wifiSsid) ? getResources().getString(R.string.device_dvr) : wifiSsid;
        headerTitle.setText(ssid);
        // Starts the same cycle as the scan dialog: scans repeat every 50 ms, then after 300 ms
        // the timeout stops them and calls reconnectWifi.
        if (reconnecting) {

            if (connector.callback == null) {
                connector.setCallback(this);
            }
            handler.sendEmptyMessage(MSG_START_SCAN);
            handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, 300);
        }
    }


    /**
     * The order matters: pending connects are cancelled and the callback is detached before the
     * five message types are removed, so no delayed scan, reconnect or product request reaches a
     * stopped fragment. Only then is the connector released.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (connector != null) {
            connector.cancel();
        }
        if (connector.callback != null) {
            connector.setCallback(null);
        }
        handler.removeMessages(MSG_LOAD_PRODUCT_INFO);
        handler.removeMessages(MSG_RECONNECT);
        handler.removeMessages(MSG_SCAN_TIMEOUT);
        handler.removeMessages(MSG_DISMISS_POPUP);
        handler.removeMessages(MSG_START_SCAN);
        reconnecting = false;
        listener = null;
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }
        if (devicePopup != null && devicePopup.isShowing()) {
            devicePopup.dismiss();
        }

        if (connector != null) {
            connector.release();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails at once with a message naming the activity.
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Takes effect at the next onResume, which reads the flag; onStop clears it again.
     */
    public void setReconnect(boolean isReconnect) {
        this.reconnecting = isReconnect;
    }

    /**
     * Re-reads the saved SSID, ignoring any in-memory value. For example, with "wifi_ssid" set to
     * "camA" it connects to camA with the default password; with nothing saved it shows the
     * scanned device list instead.
     */
    public void reconnectWifi() {
        // Marks this as a first attempt, so a failure leads onFailure to try once more before
        // giving up.
        retrying = false;
        wifiSsid = SharedPrefs.getString(getActivity(), "wifi_ssid", "");
        if (!TextUtils.isEmpty(wifiSsid)) {
            Logger.debug(wifiSsid + "--------reConnectWifi" + wifiPassword);
            connector.connect(getActivity(), wifiSsid, AppConfig.DEFAULT_WIFI_PASSWORD);
        } else {
            ArrayList<Device> devices = WifiUtils.scanDvrDevices(getActivity());
            showDevicePopup(devices, false);
        }
    }

    /**
     * Second attempt, using the in-memory SSID. When wifiSsid is empty, nothing is sent and
     * retrying stays false.
     */
    public void reconnectWifiAgain() {
        if (!TextUtils.isEmpty(wifiSsid)) {
            retrying = true;
            Logger.debug(wifiSsid + "--------reConnectWifiAgain----" + wifiPassword);
            connector.connect(getActivity(), wifiSsid, AppConfig.DEFAULT_WIFI_PASSWORD);
        }
    }


    public void onWifiStateChanged() {

    }




    @Override
    public void onClick(View v) {
        // Dispatch is by view id, because one listener serves every clickable control in this
        // fragment.
        switch (v.getId()) {
            case R.id.get_into_my_device:
                wifiManager.startScan();
                if (!WifiUtils.isSsidVisible(wifiSsid, wifiManager)) {
                    ToastUtils.show(getActivity(), getString(R.string.dvr_not_near), Toast.LENGTH_LONG);
                    return;
                }
                if (connector.callback == null) {
                    connector.setCallback(DeviceFragment.this);
                }
                // The scan loop starts before the Bluetooth check. With Bluetooth on, no timeout
                // is posted, so reconnectWifi is not called and the prompt's buttons start the
                // connect instead.
                handler.sendEmptyMessage(MSG_START_SCAN);
                //判断蓝牙是否处于开启状态
                if (isBluetoothEnabled()) {
                    if (bluetoothOffDialog != null) {
                        if (!bluetoothOffDialog.isShowing()) {
                            bluetoothOffDialog.show();
                        }
                    }
                } else {
                    // With Bluetooth off, this gives roughly 300 ms of scans at 50 ms steps before
                    // reconnectWifi connects.
                    handler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, 300);
                }
                break;
            case R.id.add_new_device_tv:
                // Opens the device list only when location permission is held; otherwise it asks
                // for permission first.
                requestLocationPermission();
                break;
            case R.id.add_new_device_help:
                showHelpDialog();
                break;
            case R.id.close_popu:
                // Sent by the popup's close control, which reaches this listener because the popup
                // was built with it.
                handler.sendEmptyMessage(MSG_DISMISS_POPUP);
                break;
        }
    }

    private void showHelpDialog() {
        if (helpDialog != null) {
            if (!helpDialog.isShowing()) {
                helpDialog.show();
            }
        }
    }

    /**
     * Main-thread handler that drives the scan and connect cycle. MSG_START_SCAN keeps re-arming
     * itself every 50 ms until MSG_SCAN_TIMEOUT removes it, so every path that posts
     * MSG_START_SCAN also posts the timeout or shows the Bluetooth prompt, whose closing removes
     * it; otherwise the scan loop never ends until onStop.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_SCAN:
                    // Each pass only asks the system to rescan; results are read later by
                    // WifiUtils when visibility is checked or devices are listed.
                    wifiManager.startScan();
                    // This self-repost is the only thing keeping the scan going; MSG_SCAN_TIMEOUT,
                    // the closing Bluetooth prompt and onStop are the only places that stop it.
                    handler.sendEmptyMessageDelayed(MSG_START_SCAN, 50);
                    break;
                case MSG_SCAN_TIMEOUT:
                    // Removes the queued scan before connecting, so no rescans run alongside the
                    // connect attempt.
                    handler.removeMessages(MSG_START_SCAN);
                    reconnectWifi();
                    break;
                case MSG_DISMISS_POPUP:
                    if (devicePopup != null && devicePopup.isShowing()) {
                        // Resetting before dismissing, then dropping the reference, makes the next
                        // showDevicePopup create a new window.
                        devicePopup.reset();
                        devicePopup.dismiss();
                        devicePopup = null;
                    }
                    break;
                case MSG_RECONNECT:
                    // Reached 2 s after a second failure. It aborts the connector and lets the
                    // user start a new cycle from the scan dialog.
                    connector.cancel();
                    if (scanDialog != null && !scanDialog.isShowing()) {
                        scanDialog.show();
                    }
                    break;
                case MSG_LOAD_PRODUCT_INFO:
                    requestProductInfo();
                    break;
            }
        }
    };

    /**
     * With an empty gateway the callback is ignored, and no retry or dialog follows. Otherwise the
     * connection details are stored for openDeviceActivity.
     */
    @Override
    public void onConnected(String gateway, String ip, String ssid, String pwd) {

        if (!TextUtils.isEmpty(gateway)) {
            // A connect that succeeds cancels any pending failure dialog and closes the device
            // popup.
            handler.removeMessages(MSG_RECONNECT);
            handler.sendEmptyMessage(MSG_DISMISS_POPUP);
            Logger.info("the connect ip is ------" + gateway);
            cameraRequest = new CameraRequest(getActivity());
            cameraRequest.setAddress(gateway);

            wifiSsid = ssid;
            wifiPassword = pwd;
            gatewayAddress = gateway;
            deviceAddress = ip;
            // Removing before posting keeps a single product request queued. Two quick onConnected
            // calls end up as one request 2 s after the last one.
            handler.removeMessages(MSG_LOAD_PRODUCT_INFO);

            handler.sendEmptyMessageDelayed(MSG_LOAD_PRODUCT_INFO, 2 * 1000);

        }
    }

    /**
     * Trace: reconnectWifi fails, retrying is false, so the same SSID is tried again with retrying
     * true. If that also fails, MSG_RECONNECT opens the scan dialog 2 s later, provided
     * retryEnabled is set.
     */
    @Override
    public void onFailure(int code, String data) {
        if (!retrying) {
            Logger.debug("this is reconncetAgain----");
            handler.removeMessages(MSG_RECONNECT);
            reconnectWifiAgain();
        } else {
            Logger.debug("this is -----" + data);
            if (retryEnabled) {
                handler.sendEmptyMessageDelayed(MSG_RECONNECT, 2 * 1000);
            }
        }
    }


    /**
     * Asks the camera for its product data. Success stores the device ID and then moves on to the
     * stream screen, while errors are retried once. The callbacks use getActivity() without a null
     * check.
     */
    public void requestProductInfo() {
        CameraApi.getInstance().getProductUrl(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // productInfoRetries is 0 on the first error, so it becomes 1 and the request runs
                // again after 1.5 s. A second error shows the timeout toast, resets the counter to
                // 0 and releases the connector.
                if (productInfoRetries < 1) {
                    productInfoRetries++;
                    handler.removeMessages(MSG_LOAD_PRODUCT_INFO);
                    handler.sendEmptyMessageDelayed(MSG_LOAD_PRODUCT_INFO, 1500);
                } else {
                    ToastUtils.show(getActivity(), getActivity().getString(R.string.rem_dvr_get_product_info_timeout), Toast.LENGTH_SHORT);
                    productInfoRetries = 0;
                    connector.release();
                }
            }

            @Override
            public void onResponse(String response) {
                // A reply without the success marker and without a 503 text is silently dropped,
                // and nothing is retried.
                if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                    connector.release();
                    productInfoRetries = 0;
                    Logger.debug(response.toString() + "-------getProductInfo");
                    SharedPrefs.putString(getActivity(), "c_model", "m_preview");
                    Intent intent = new Intent(getActivity(), UdpService.class);
                    getActivity().startService(intent);
                    // The DeviceID value is the text after the marker, up to the first line
                    // break, so following response lines do not stay attached to it.
                    String deviceIdParts[] = response.split("Camera.Menu.DeviceID=");
                    if (deviceIdParts != null && deviceIdParts.length > 1) {
                        String productInfo = deviceIdParts[1];
                        productInfo = productInfo.split("\n")[0];

                        // Only a five-field value is stored. For example, "a:b:c:d:e" saves the
                        // whole string as product_info and "d", the field at index 3, as
                        // product_id; any other field count stores nothing.
                        if (productInfo.split(":").length == 5) {
                            SharedPrefs.putString(getActivity(), "product_info", productInfo);
                            SharedPrefs.putString(getActivity(), "product_id", productInfo.split(":")[3]);
                        }
                    }

                    DeviceUtils.getCameraCount(getActivity());
                    // The stream host is read from a fresh CameraRequest on the application
                    // context, not from the cameraRequest field set in onConnected.
                    String serverAddress = new CameraRequest(DvrApp.getInstance().getApplicationContext()).getAddress();
                    String rtspUrl = "http://" + serverAddress + "/cgi-bin/liveMJPEG";
                    try {
                        switch (4) {
                            case 1:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/av1";
                                break;
                            case 2:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/v1";
                                break;
                            case 3:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/av2";
                                break;
                            case 4:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/av4";

                                break;
                            case 5:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/v3";
                                break;
                        }
                    } catch (Exception e) {
                        // ignored, the MJPEG url is used
                    }
                    Logger.debug(rtspUrl + "@@@@@@@");

                    openDeviceActivity(rtspUrl);

                } else if (response.contains("503 Service Unavailable")) {
                    ToastUtils.show(getActivity(), getString(R.string.dvr_more_connect), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Counts product-info errors for the current connection. It is shared across requests and
     * returns to 0 on success or after the final error.
     */
    private int productInfoRetries = 0;

    private void openDeviceActivity(final String url) {
        // Asks for a lower rate when Bluetooth is on: "1750000" instead of "2500000". The value is
        // sent to the camera as a string.
        String bandwidth = "2500000";
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bandwidth = "1750000";
        }
        CameraApi.getInstance().setBandwidth(getContext(), bandwidth, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(String response) {

            }

            // The device screen opens in onAfter, so it opens whether setBandwidth succeeds or fails.
            // It is skipped if the fragment is already detached.
            @Override
            public void onAfter() {
                super.onAfter();
                if (getActivity() == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), DeviceActivity.class);
                intent.putExtra("gateway", gatewayAddress);
                intent.putExtra("wifi_ssid", wifiSsid);
                intent.putExtra("ip", deviceAddress);
                intent.putExtra("rtspUrl", url);
                getActivity().startActivity(intent);

            }
        });
    }


    /**
     * Like requestProductInfo, but the camera reports the stream mode, so the URL is chosen from
     * the reply rather than fixed. Errors are only logged.
     */
    public void requestCameraRtspUrl() {

        CameraApi.getInstance().getSessionUrl(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Logger.debug(e.toString() + "-----%%%%%%");
            }

            @Override
            public void onResponse(String response) {
                Logger.debug(response.toString() + "------#####getCameraRtspUrl");

                if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                    SharedPrefs.putString(getActivity(), "c_model", "m_preview");
                    Intent intent = new Intent(getActivity(), UdpService.class);
                    getActivity().startService(intent);
                    String avParts[] = response.split("Camera.Preview.RTSP.av=");
                    // Reads the value up to the platform line separator. If the key is missing,
                    // avParts[1] throws here, outside the try below.
                    int avMode = Integer.valueOf(avParts[1].split(System.getProperty("line.separator"))[0]);
                    String serverAddress = new CameraRequest(DvrApp.getInstance().getApplicationContext()).getAddress();
                    String rtspUrl = "http://" + serverAddress + "/cgi-bin/liveMJPEG";
                    // The try only wraps the switch over avMode, so only that part falls back to
                    // the MJPEG default.
                    try {
                        switch (avMode) {
                            case 1:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/av1";
                                break;
                            case 2:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/v1";
                                break;
                            case 3:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/av2";
                                break;
                            case 4:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/av4";

                                break;
                            case 5:
                                rtspUrl = "rtsp://" + serverAddress + "/liveRTSP/v3";
                                break;
                        }
                    } catch (Exception e) {
                        // ignored, the MJPEG url is used
                    }

                    Logger.debug(rtspUrl + "@@@@@@@");
                    openDeviceActivity(rtspUrl);
                } else if (response.contains("503 Service Unavailable")) {
                    ToastUtils.show(getActivity(), getString(R.string.dvr_more_connect), Toast.LENGTH_SHORT);
                }
            }
        });
    }


    /**
     * Does nothing while the dialog is open, so a second request cannot overwrite the SSID the
     * user is looking at.
     */
    public void showConnectDialog(String ssid, boolean isFailed) {
        if (!connectDialog.isShowing()) {
            connectDialog.setData(ssid, isFailed);
            connectDialog.show();
        }
    }


    /**
     * Turns Wi-Fi on if needed, then returns the saved SSID when it is visible and non-empty. When
     * it is not visible but any camera is found, it returns a fixed SSID literal; otherwise it
     * returns null.
     */
    public String resolveSsid() {

        String ssid = null;
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        wifiManager.startScan();
        if (!WifiUtils.isSsidVisible(wifiSsid, wifiManager)) {
            ArrayList<Device> devices = WifiUtils.scanDvrDevices(getActivity());
            if (devices.size() > 0) {
                ssid = "dvrcam_001";
            }


        } else {
            if (!TextUtils.isEmpty(wifiSsid)) {
                ssid = wifiSsid;
            }
        }
        return ssid;
    }


    /**
     * 获取蓝牙是否打开的状态
     */
    public boolean isBluetoothEnabled() {
        // Re-reads the default adapter on each call and stores the result as "bt_status" as a side
        // effect. The value returned is the live state, not the stored one.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnable = bluetoothAdapter.isEnabled();
        SharedPrefs.putBoolean(getActivity(), "bt_status", isEnable);
        return isEnable;
    }


    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Asks for location and both storage permissions together under one request code. The
            // popup is shown here only when location is already granted.
            ActivityCompat.requestPermissions(getActivity(), new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_LOCATION_PERMISSION);

        } else {
            // Attaches the callback before the popup, so a connect started from a list item
            // reports back to this fragment.
            if (connector.callback == null) {
                connector.setCallback(DeviceFragment.this);
            }
            ArrayList<Device> devices = WifiUtils.scanDvrDevices(getActivity());
            showDevicePopup(devices, true);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // Only the first result, fine location, is checked, and the storage results do not
                // affect the outcome. A denial or an empty result does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (connector.callback == null) {
                        connector.setCallback(DeviceFragment.this);
                    }
                    ArrayList<Device> devices = WifiUtils.scanDvrDevices(getActivity());
                    showDevicePopup(devices, true);

                }
            }
        }
    }

}
