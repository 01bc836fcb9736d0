/*
 * Runs camera setup work for each intent on the IntentService's worker thread: it sends a
 * CameraRequest, pauses 150 ms, then asks CameraApi to load the menu info. The request is built
 * once in the constructor, pointed at the gateway stored under "wifi_gateway" or at a fixed
 * default address when none is stored.
 */
package com.fenviMex.dvr.ui.device;

import android.app.IntentService;
import android.content.Intent;

import com.fenviMex.dvr.app.DvrApp;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import org.m4m.controls.Logger;
import dvr.oneed.com.ait_wifi_lib.util.SharedPrefs;

import okhttp3.Call;

public class DvrInitService extends IntentService {
    static final String logTag = "tester";

    private CameraRequest cameraRequest;

    public DvrInitService() {
        super("com.fenviMex.dvr.ui.device.DvrInitService");
        Logger.verbose(this + " is constructed");
        // Read only at construction, so a gateway saved later is used only by a new service
        // instance.
        String ip = SharedPrefs.getString(DvrApp.getInstance().getApplicationContext(), "wifi_gateway", "203.0.113.1");
        cameraRequest = new CameraRequest(DvrApp.getInstance().getApplicationContext());
        cameraRequest.setGateway(ip);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.verbose("begin onHandleIntent() in " + this);
        try {
            // The callback only logs the response; errors are dropped.
            CameraApi.getInstance().sendRequest(cameraRequest, new StringCallback() {
                @Override
                public void onError(Call call, Exception e) {

                }

                @Override
                public void onResponse(String response) {
                    Logger.debug(response.toString() + "-----setCameraTime");

                }
            });

            // short pause between the two camera commands
            Thread.sleep(150);

            CameraApi.getInstance().loadMenuInfo(DvrInitService.this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.verbose("end onHandleIntent() in " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose(this + " is destroy");

    }

}
