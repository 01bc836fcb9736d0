/*
 * Shows the recorder's saved videos in two tabs, cycle and event, after switching the camera into
 * playback mode, and switches it back to preview before leaving. onCreate shows a non-cancelable
 * loading dialog and posts enterPlaybackTask three seconds later; that task asks the camera for
 * playback, and its callback builds the pager with a flag telling both fragments whether playback
 * succeeded, then dismisses the dialog. onPause removes the pending task and onResume posts it
 * again until playbackEntered is set. Back and the left title button store preview mode under
 * "c_model" and send MSG_PREVIEW, delayed four seconds behind an exit dialog while DvrApp reports
 * the device busy or a request in flight.
 */
package com.fenviMex.dvr.ui.device;

import android.annotation.SuppressLint;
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

public class DvrFileBrowserActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,View.OnClickListener ,OnFragmentInteractionListener {
    /**
     * Message codes handled by messageHandler: MSG_PREVIEW switches the camera to preview and
     * finishes at once, MSG_PLAYBACK switches to playback and finishes after the request
     * completes.
     */
    private static final int MSG_PREVIEW = 1;
    private static final int MSG_PLAYBACK = 2;
    /**
     * Created lazily by TabPagerAdapter.getItem and kept so onPageSelected can reach both lists;
     * each stays null until the pager first asks for its page.
     */
    private ExigencyVideoFragment exigencyFragment;
    private CycleVideoFragment cycleFragment;

    private SmartTabLayout tabLayout;
    private ViewPager viewPager;

    private Dialog loadingDialog;
    private Dialog exitDialog;

    private TextView leftText;
    private TextView titleText;
    private ImageView rightIcon;
    private FrameLayout leftButton;
    private FrameLayout rightButton;
    /**
     * Replaced by a fresh, initialised instance on every onResume, so on first launch both
     * initWifi and onResume build one.
     */
    private CameraRequest cameraRequest;

    private WifiManager wifiManager;
    /**
     * Set at the very start of enterPlayback, before the camera answers, so onResume will not post
     * the task again even when the playback request fails.
     */
    private boolean playbackEntered;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for as long as this activity's window is shown.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_dvr_file_browser);

        initWifi();
        initViews();

    }
    @SuppressLint("WifiManagerLeak")
    protected void initWifi(){
        // Taken from the application context rather than the activity; onResume uses it for the
        // saved-network check.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        cameraRequest = new CameraRequest(DvrApp.getInstance().getApplicationContext());
        cameraRequest.init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraRequest = new CameraRequest(DvrApp.getInstance().getApplicationContext());
        cameraRequest.init();
        // When the phone is not on the saved network only a hint is shown; the playback switch
        // below is still posted.
        if(!WifiUtils.isConnectedToSavedWifi(wifiManager,this)){
            ConnectionHints.show(this);
        }
        // The playback switch that onPause removed before it ran is posted again behind the
        // loading dialog; on the first resume the dialog still shows and onCreate's task waits.
        if (!playbackEntered && !loadingDialog.isShowing()) {
            loadingDialog.show();
            messageHandler.postDelayed(enterPlaybackTask, 3000);
        }
    }
    protected void initViews() {
        initTitleBar();
        tabLayout = (SmartTabLayout) findViewById(R.id.dvr_tab);
        viewPager = (ViewPager) findViewById(R.id.dvr_viewpager);
        // Shown at once and not cancelable; it is closed by enterPlayback's onAfter, or by onPause
        // and onDestroy if still open.
        loadingDialog = LoadingDialogs.create(this, this.getString(R.string.rem_loading), true);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        exitDialog = LoadingDialogs.create(this, this.getString(R.string.rem_exit_loading), true);
        exitDialog.setCancelable(false);
        // The pager is not built until this task runs, so both tabs stay empty for three seconds
        // and the loading dialog covers the wait; onPause removes the task and onResume posts it
        // again.
        this.messageHandler.postDelayed(this.enterPlaybackTask, 3000);
    }

    private Runnable enterPlaybackTask = new Runnable() {
        public void run() {
            enterPlayback();
        }
    };

    private void enterPlayback() {
        playbackEntered = true;
        // Any in-flight requests tagged "heartbeat" are cancelled before the playback command is
        // sent; the MSG_PREVIEW and MSG_PLAYBACK handlers do the same.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                Logger.info("enterPlayback onError -> " + e.getMessage());
                setupPager(false);
            }

            @Override
            public void onResponse(String response) {
                // A response containing "OK" counts as success and records playback mode; a null
                // or other response builds the pager in non-playback mode, the same as onError.
                if (response != null && response.contains("OK")) {
                    SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                    setupPager(true);
                } else {
                    setupPager(false);
                }
                Logger.info("enterPlayback onResponse -> " + response);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // Runs after either outcome, so the loading dialog closes whether or not playback
                // was entered.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Each call sets a new adapter and adds another page listener; with two tabs an offscreen
     * limit of 1 keeps both fragments alive, and title index 0 (cycle) and 1 (event) match the
     * positions in getItem.
     */
    private void setupPager(boolean playbackMode) {
        viewPager.setOffscreenPageLimit(1);
        String[] titles = {getString(R.string.dvr_video_cycle), getString(R.string.dvr_video_event)};
        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), titles, playbackMode));
        viewPager.addOnPageChangeListener(this);
        tabLayout.setViewPager(viewPager);
    }

    private void initTitleBar() {
        titleText = findViewById(R.id.tv_title);
        titleText.setText(getString(R.string.dvr_video_playback));
        leftButton = findViewById(R.id.fr_tv_left);
        rightButton=findViewById(R.id.fr_tv_right);
        leftText = findViewById(R.id.tv_left);
        leftButton.setOnClickListener(this);
        rightIcon = findViewById(R.id.iv_right);
        rightIcon.setImageResource(R.drawable.fengxiang);
        // The right side of the title bar is hidden and only the left button gets this activity as
        // click listener.
        findViewById(R.id.tv_right).setVisibility(View.INVISIBLE);
        rightButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Created while the activity is constructed, so it runs messages on the main thread's looper,
     * where finish() and dialogs may be touched.
     */
    protected Handler messageHandler = new Handler() {
        public void handleMessage(Message message) {
           switch (message.what){
               case MSG_PREVIEW:
                   OkHttpUtils.getInstance().cancelTag("heartbeat");
                   CameraApi.getInstance().enterPreview(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
                       @Override
                       public void onBefore(Request request) {
                           super.onBefore(request);
                           SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(),"c_model","m_preview");
                          // finish() runs in onBefore, before the request goes out, so the
                          // activity closes without waiting for the camera; the later callbacks
                          // only log or store the same preview value again.
                          finish();
                       }

                       @Override
                       public void onError(Call call, Exception e) {
                           Logger.debug("---onError-----enterPlayback----"+e);
                       }

                       @Override
                       public void onResponse(String response) {
                           Logger.debug("---onResponse-----enterPlayback----"+response);
                           // Unlike enterPlayback, success here is judged by
                           // CameraRequest.SUCCESS_TOKEN rather than the literal "OK".
                           if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                               SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(),"c_model","m_preview");
                           }
                       }

                       @Override
                       public void onAfter() {
                           super.onAfter();
                           Logger.debug("---onAfter-----enterPlayback----");

                       }
                   });
                   break;
               case MSG_PLAYBACK:
                   OkHttpUtils.getInstance().cancelTag("heartbeat");
                   CameraApi.getInstance().enterPlayback(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
                       @Override
                       public void onError(Call call, Exception e) {
                           Logger.debug("---onError-----enterPlayback----"+e);
                       }

                       @Override
                       public void onResponse(String response) {
                           Logger.debug("---onResponse-----enterPlayback----"+response);
                           if (response.contains(CameraRequest.SUCCESS_TOKEN)) {
                               SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                           }
                       }

                       @Override
                       public void onAfter() {
                           super.onAfter();
                           Logger.debug("---onAfter-----enterPlayback----");
                           // Here the activity finishes only after the response or error has been
                           // handled.
                           finish();
                       }
                   });
                   break;
           }
        }
    };

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position)
    {
        // Position 1 is the event tab: the cycle list is refreshed and the event fragment loads if
        // playback is ready; the null checks cover pages and adapters not yet created.
        if ((position == 1) && (exigencyFragment != null)) {
            if ((cycleFragment != null) && (cycleFragment.adapter != null)) {
                cycleFragment.adapter.refresh();
            }
            exigencyFragment.loadIfPlaybackReady();
            Logger.debug("---onPageSelected--DvrFileBrowserActivity--"+position);
        } else {
            Logger.debug("---onPageSelected-DvrFileBrowserActivity--"+position);
               // Moving back to the cycle tab refreshes the event list instead, if it exists.
               if (exigencyFragment!=null&&exigencyFragment.fileListAdapter!=null){
                   exigencyFragment.fileListAdapter.refresh();
               }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // fragment callback
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fr_tv_left:
                // Preview mode is stored before the switch is sent, so onDestroy later reads
                // "m_preview" and leaves heartbeat requests alone.
                SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
                if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting) {
                    messageHandler.sendEmptyMessage(MSG_PREVIEW);
                } else {
                    // Each press queues another MSG_PREVIEW; the isShowing check only keeps the
                    // exit dialog from being shown twice.
                    if (exitDialog != null && !exitDialog.isShowing())
                        exitDialog.show();
                    // Example: with isDeviceBusy true, the exit dialog appears and the preview
                    // switch and finish happen 4000 ms later.
                    messageHandler.sendEmptyMessageDelayed(MSG_PREVIEW, 4000);
                }
               break;
            case R.id.fr_tv_right:
                showCameraMenu();
                break;
        }
    }

    private void showCameraMenu() {
        View menuView = getLayoutInflater().inflate(R.layout.switch_camera_menu, null);
        // 120 by 132 dp and focusable; a background drawable is set so a touch outside can dismiss
        // it.
        final PopupWindow popup = new PopupWindow(menuView, DimenUtils.dpToPx(this, 120), DimenUtils.dpToPx(this, 132), true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        TextView front = menuView.findViewById(R.id.switch_front);
        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                switchCamera(true);
            }
        });
        TextView back = menuView.findViewById(R.id.switch_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                switchCamera(false);
            }
        });
        popup.showAsDropDown(rightButton, 0, 0);
    }
    public void switchCamera(final boolean isFront) {
        // Sends the chosen camera as record mode; the response is only logged and errors are
        // ignored.
        CameraApi.getInstance().setRecordMode(this, isFront, new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String response) {
                Logger.debug(response+"----this is switch  camera");
                if (response.contains(CameraRequest.SUCCESS_TOKEN)){

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the activity closes only when MSG_PREVIEW's
        // onBefore calls finish().
        SharedPrefs.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_preview");
        if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting){
            messageHandler.sendEmptyMessage(MSG_PREVIEW);
        }else{
            if (exitDialog != null && !exitDialog.isShowing()) {
                exitDialog.show();
            }
            messageHandler.sendEmptyMessageDelayed(MSG_PREVIEW, 4000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((this.loadingDialog != null) && (this.loadingDialog.isShowing())) {
            this.loadingDialog.dismiss();
        }
        // The default "m_preview" means a missing value is treated as preview; heartbeat requests
        // are cancelled only when another mode, such as "m_playback", is stored.
        if (!SharedPrefs.getString(this.getApplicationContext(), "c_model", "m_preview").equals("m_preview")) {
            OkHttpUtils.getInstance().cancelTag("heartbeat");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("---this is onPause");
        if ((this.loadingDialog != null) && (this.loadingDialog.isShowing())) {
            this.loadingDialog.dismiss();
        }
        if ((this.exitDialog != null) && (this.exitDialog.isShowing())) {
            this.exitDialog.dismiss();
        }
        // enterPlaybackTask is never null, so its pending callback is always removed here. This
        // stops setupPager from running on a paused activity; onResume posts it again.
        if (this.enterPlaybackTask != null) {
            this.messageHandler.removeCallbacks(enterPlaybackTask);
        }
    }

    /**
     * Hands out the activity's cached fragments, so each is created once; playbackMode is copied
     * into a fragment only at creation, and positions other than 0 and 1 return null.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        String[] titles;
        boolean playbackMode;

        public TabPagerAdapter(FragmentManager fm, String[] titles, boolean playbackMode) {
            super(fm);
            this.titles = titles;
            this.playbackMode = playbackMode;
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
                case 1: {
                    if (exigencyFragment == null) {
                        // Both fragments are created through newInstance with the argument 1.
                        exigencyFragment = ExigencyVideoFragment.newInstance(1);
                        exigencyFragment.devicePlaybackReady = playbackMode;
                    }
                    fragment = exigencyFragment;
                    break;
                }
                case 0: {
                    if (cycleFragment == null) {
                        cycleFragment = CycleVideoFragment.newInstance(1);
                        cycleFragment.playbackReady = playbackMode;
                    }
                    fragment = cycleFragment;
                    break;
                }
            }
            return fragment;
        }
    }
}
