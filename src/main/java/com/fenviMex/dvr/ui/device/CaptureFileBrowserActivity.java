/*
 * Switches the connected camera into playback mode, shows its captured photos and videos in two
 * tabs, and returns the camera to preview on exit. Three seconds after creation, enterPlaybackTask
 * sends the playback request; its result decides the flag handed to the tab fragments, and its
 * onAfter closes the loading dialog. The "c_model" shared preference records the mode
 * ("m_playback" or "m_preview"), and onDestroy reads it to decide whether "heartbeat" requests are
 * cancelled. Leaving through the header button or back sends MSG_EXIT_PLAYBACK to messageHandler,
 * delayed while DvrApp.isRequesting is true, and the screen finishes as soon as that preview
 * request starts.
 */
package com.fenviMex.dvr.ui.device;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.fenviMex.dvr.BaseFragment;
import com.fenviMex.dvr.R;
import com.fenviMex.dvr.app.DvrApp;
import com.fenviMex.dvr.ui.fragment.OnFragmentInteractionListener;
import com.fenviMex.dvr.ui.widget.LoadingDialogs;
import com.fenviMex.dvr.utils.ConnectionHints;
import com.fenviMex.dvr.utils.DimenUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import okhttp3.Call;
import okhttp3.Request;

public class CaptureFileBrowserActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener, View.OnClickListener, OnFragmentInteractionListener {
    private CaptureVideoFragment videoFragment;
    private CapturePhotoFragment photoFragment;
    private ViewPager viewPager;
    private TextView leftText;
    private TextView titleView;
    private ImageView rightIcon;
    private FrameLayout leftButton;
    private FrameLayout rightButton;
    private Dialog loadingDialog;
    private Dialog exitDialog;
    /**
     * Recreated and initialised in initWifi and again on every onResume.
     */
    private CameraRequest deviceConnector;
    private WifiManager wifiManager;
    private SmartTabLayout tabLayout;
    /**
     * Set as soon as enterPlayback starts; from then on, onResume no longer reposts the task or
     * reshows the loading dialog.
     */
    private boolean playbackRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_dvr_file_browser);
        initWifi();
        initViews();
    }

    protected void initWifi() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        deviceConnector = new CameraRequest(DvrApp.getInstance().getApplicationContext());
        deviceConnector.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceConnector = new CameraRequest(DvrApp.getInstance().getApplicationContext());
        deviceConnector.init();
        if (!WifiUtils.isConnectedToSavedWifi(wifiManager, this)) {
            ConnectionHints.show(this);
        }
        // A pause before the switch to playback removed its task and dismissed the dialog, so
        // both come back here until the switch has been sent.
        if (!playbackRequested && !loadingDialog.isShowing()) {
            loadingDialog.show();
            messageHandler.postDelayed(enterPlaybackTask, 3000L);
        }
    }

    protected void initViews() {
        bindViews();
        tabLayout = (SmartTabLayout) findViewById(R.id.dvr_tab);
        viewPager = (ViewPager) findViewById(R.id.dvr_viewpager);
        // Stays up until enterPlayback's onAfter runs, or until onPause dismisses it; onResume
        // shows it again while the switch is still to come.
        loadingDialog = LoadingDialogs.create(this, getString(R.string.rem_loading), true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        exitDialog = LoadingDialogs.create(this, getString(R.string.rem_exit_loading), true);
        exitDialog.setCancelable(false);
        // The switch to playback starts three seconds after creation. onPause removes the task, so
        // a quick exit never sends the request; onResume posts it again.
        messageHandler.postDelayed(enterPlaybackTask, 3000L);
    }

    private void enterPlayback() {
        playbackRequested = true;
        // Pending "heartbeat" requests are cancelled before the mode switch is sent to the camera.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                Logger.info("enterPlayback onError -> " + e.getMessage());
                // A failed request still builds the tabs, with playback marked as unavailable.
                setupViewPager(false);
            }

            public void handleResponse(String response) {
                // Any reply without the text "OK", including null, counts as a refusal; only a
                // success writes "m_playback" to c_model.
                if (response == null || !response.contains("OK")) {
                    setupViewPager(false);
                } else {
                    SharedPrefs.putString(CaptureFileBrowserActivity.this, "c_model", "m_playback");
                    setupViewPager(true);
                }
                Logger.info("enterPlayback onResponse -> " + response);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // onAfter follows both onResponse and onError, so the dialog closes either way.
                loadingDialog.dismiss();
            }
        });
    }

    private void setupViewPager(boolean playbackEnabled) {
        viewPager.setOffscreenPageLimit(1);
        // The title order sets the page order: position 0 is photos and position 1 is videos,
        // matching getItem.
        String[] titles = {getString(R.string.image),
                getString(R.string.video)};

        // The flag reaches the fragments only when getItem first creates them; fragments that
        // already exist keep their earlier value.
        viewPager.setAdapter(new CaptureFileAdapter(getSupportFragmentManager(), titles, playbackEnabled));
        viewPager.addOnPageChangeListener(this);
        tabLayout.setViewPager(viewPager);
    }

    private void bindViews() {

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.dvr_video_capture));

        leftButton = (FrameLayout) findViewById(R.id.fr_tv_left);
        rightButton = (FrameLayout) findViewById(R.id.fr_tv_right);

        leftText = (TextView) findViewById(R.id.tv_left);

        leftButton.setOnClickListener(this);

        rightIcon = (ImageView) findViewById(R.id.iv_right);
        rightIcon.setImageResource(R.drawable.fengxiang);
        findViewById(R.id.tv_right).setVisibility(View.INVISIBLE);
        // The right-hand header button and its text are hidden, although its icon is still set.
        rightButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Position 1 is the video tab: entering it leaves photo selection mode and refreshes
        // videos, while any other page leaves video selection mode. The getView checks skip
        // fragments whose view does not exist yet.
        if (position == 1 && videoFragment != null) {
            if (photoFragment != null && photoFragment.getView() != null) {
                photoFragment.exitSelectMode();
            }
            videoFragment.refreshIfConnected();
        } else if (videoFragment != null && videoFragment.getView() != null) {
            videoFragment.exitSelectionMode();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_tv_left:
                // c_model already reads "m_preview" before the camera is asked, even if the
                // request later fails.
                SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                // While DvrApp.isRequesting is true, the exit waits two seconds with the loading
                // dialog shown; otherwise the exit message is sent at once.
                if (DvrApp.isRequesting) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    messageHandler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 2000);
                } else {
                    messageHandler.sendEmptyMessage(MSG_EXIT_PLAYBACK);
                }
                break;
            case R.id.fr_tv_right:
                showSwitchCameraMenu();
                break;
            default:
                break;
        }
    }

    /**
     * A drop-down 120 by 132 dp in size, converted to pixels and anchored under the right header
     * button; choosing an entry dismisses it and calls switchCamera with true for front or false
     * for back.
     */
    private void showSwitchCameraMenu() {
        View menuView = getLayoutInflater().inflate(R.layout.switch_camera_menu, null);
        int dropWidth = DimenUtils.dpToPx(this, 120);
        int dropHeight = DimenUtils.dpToPx(this, 132);
        final PopupWindow popupWindow = new PopupWindow(menuView, dropWidth, dropHeight, true);
        // A focusable popup with a background drawable, so a touch outside closes it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        TextView front = (TextView) menuView.findViewById(R.id.switch_front);
        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                switchCamera(true);
            }
        });
        TextView back = (TextView) menuView.findViewById(R.id.switch_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                switchCamera(false);
            }
        });
        popupWindow.showAsDropDown(rightButton, 0, 0);
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera(boolean front) {
        // Sends setRecordMode with the chosen side; the reply is only logged.
        CameraApi.getInstance().setRecordMode(this, front, new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleSwitchResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
            }

            public void handleSwitchResponse(String response) {
                Logger.debug(response + "----this is switch  camera");
                if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
        if (DvrApp.isRequesting) {
            if (exitDialog != null && !exitDialog.isShowing()) {
                exitDialog.show();
            }
            // Back waits four seconds instead of two and shows exitDialog rather than the loading
            // dialog.
            messageHandler.sendEmptyMessageDelayed(MSG_EXIT_PLAYBACK, 4000);
        } else {
            messageHandler.sendEmptyMessage(MSG_EXIT_PLAYBACK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        String cModel = SharedPrefs.getString(getApplicationContext(), "c_model", "m_preview");
        // Heartbeat requests are cancelled only when the stored mode is not preview; the default
        // "m_preview" covers a missing value.
        if (!cModel.equals("m_preview")) {
            OkHttpUtils.getInstance().cancelTag("heartbeat");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("---this is onPause");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
        }
        // Removing the task prevents enterPlayback from running after the user has left; onResume
        // posts it again. The loading dialog is dismissed here as well.
        if (enterPlaybackTask != null) {
            messageHandler.removeCallbacks(enterPlaybackTask);
        }
    }

    /**
     * Message codes for messageHandler: 1 leaves playback through enterPreview, and 2 sends
     * enterPlayback again and closes the screen.
     */
    private static final int MSG_EXIT_PLAYBACK = 1;
    private static final int MSG_ENTER_PLAYBACK = 2;
    /**
     * Held in a field so that the same instance can be posted and later removed by onPause.
     */
    private Runnable enterPlaybackTask = new Runnable() {
        @Override
        public void run() {
            enterPlayback();
        }
    };
    /**
     * Built with the no-argument Handler constructor during field setup, so it handles messages on
     * the thread that creates the activity.
     */
    protected Handler messageHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_EXIT_PLAYBACK:

                    // The camera's enterPreview request is also the way out of playback.
                    OkHttpUtils.getInstance().cancelTag("heartbeat");
                    CameraApi.getInstance().enterPreview(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            handleExitResponse(response);
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            Logger.debug("---onError-----exitPlayback----"+e);
                        }

                        public void handleExitResponse(String response) {
                            Logger.debug("---onResponse-----exitPlayback----"+response);
                            if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                                SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                            }
                        }

                        @Override
                        public void onAfter() {
                            super.onAfter();
                            Logger.debug("---onAfter-----enterPlayback----");
                        }

                        @Override
                        public void onBefore(Request request) {
                            // finish is called when the request starts rather than when the camera
                            // answers, so the screen closes even if no reply comes; c_model is
                            // written again here.
                            super.onBefore(request);
                            SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                            finish();
                        }
                    });


                    break;
                case MSG_ENTER_PLAYBACK:

                    OkHttpUtils.getInstance().cancelTag("heartbeat");
                    // The same switch as enterPlayback, but here c_model is set on SUCCESS_TOKEN
                    // rather than "OK", and the screen finishes after the reply whatever its
                    // result.
                    CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
                        @Override
                        public void onResponse(String response) {
                            handleEnterResponse(response);
                        }

                        @Override
                        public void onError(Call call, Exception e) {
                            Logger.debug("---onError-----enterPlayback----"+e);

                        }

                        public void handleEnterResponse(String response) {
                            Logger.debug("---onResponse-----enterPlayback----"+response);
                            if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                                SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                            }
                        }

                        @Override
                        public void onAfter() {
                            super.onAfter();
                            Logger.debug("---onAfter-----enterPlayback----");
                            finish();
                        }
                    });

                    break;
            }
        }
    };

    /**
     * A page adapter with two titles; its fragments are stored in the activity's fields so that
     * onPageSelected can reach them.
     */
    public class CaptureFileAdapter extends FragmentPagerAdapter {

        String[] titles;
        boolean playbackEnabled;

        public CaptureFileAdapter(FragmentManager fm, String[] titles, boolean playbackEnabled) {
            super(fm);
            this.titles = titles;
            this.playbackEnabled = playbackEnabled;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when it has no fragment for a
                    // position; keeping the instance in the field also lets an adapter from a
                    // later setupViewPager call reuse it.
                    if (photoFragment == null) {
                        photoFragment = CapturePhotoFragment.newInstance(0);
                        photoFragment.playbackReady = playbackEnabled;
                    }
                    fragment = photoFragment;
                    break;
                case 1:
                    if (videoFragment == null) {
                        videoFragment = CaptureVideoFragment.newInstance(1);
                        videoFragment.isConnected = playbackEnabled;
                    }
                    fragment = videoFragment;
                    break;
                default:
                    break;
            }
            // Positions other than 0 and 1 return null; getCount equals titles.length, which is 2
            // here.
            return fragment;
        }
    }
}
