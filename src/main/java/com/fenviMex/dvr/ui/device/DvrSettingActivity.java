/*
 * Lists the recorder's settings from its menu reply. When the caller flags a new firmware, it also
 * shows an update button that uploads the file at the passed path. The reply is read line by line
 * as key=value, and each line is shown as the key's last dotted segment plus its value. Leaving by
 * either back route first asks the recorder to enter preview, without waiting for the reply, then
 * finishes.
 */
package com.fenviMex.dvr.ui.device;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenviMex.dvr.R;
import com.fenviMex.dvr.constant.Constant;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.camera.CameraApi;
import dvr.oneed.com.ait_wifi_lib.config.CameraRequest;
import dvr.oneed.com.ait_wifi_lib.util.FileUploader;
import okhttp3.Call;

/**
 * The recorder's settings as its menu reports them; when the caller found a newer firmware file
 * it offers to send that file to the recorder.
 */
public class DvrSettingActivity extends Activity implements View.OnClickListener {

	private ArrayAdapter<String> settingsAdapter;
	private TextView updateResult;
	private String firmwarePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvr_setting);
		((TextView) findViewById(R.id.tv_title)).setText(R.string.dvr_setting);
		findViewById(R.id.fr_tv_left).setOnClickListener(this);
		settingsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		((ListView) findViewById(R.id.setting_list)).setAdapter(settingsAdapter);
		updateResult = (TextView) findViewById(R.id.tv_update_result);
		firmwarePath = getIntent().getStringExtra(Constant.IntentParameter.PARAM_NEW_DVR_PATH);
		if (getIntent().getBooleanExtra(Constant.IntentParameter.PARAM_NEW_DVR, false)) {
			View update = findViewById(R.id.tv_update);
			update.setVisibility(View.VISIBLE);
			update.setOnClickListener(this);
		}
		CameraApi.getInstance().getMenuInfo(this, new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
			}

			@Override
			public void onResponse(String response) {
				for (String line : response.split("\n")) {
					int split = line.indexOf('=');
					if (split > 0) {
						// lastIndexOf('.', split) searches back from the '='. So
						// "Camera.Menu.Video=1080P" shows as "Video: 1080P", and a key with no dot
						// gives -1 and is kept whole. Lines with no '=', or with '=' first, are
						// skipped.
						settingsAdapter.add(line.substring(line.lastIndexOf('.', split) + 1, split)
								+ ": " + line.substring(split + 1));
					}
				}
			}
		});
	}

	/** Back to the live view: the recorder leaves its settings for the preview, as the browsers leave playback. */
	@Override
	public void onBackPressed() {
		CameraApi.getInstance().enterPreview(this, new StringCallback() {
			@Override
			public void onError(Call call, Exception e) {
			}
		});
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fr_tv_left) {
			onBackPressed();
			return;
		}
		// The button is never re-enabled, so one visit to this screen sends the file at most once.
		v.setEnabled(false);
		updateResult.setText(R.string.dvr_update_sending);
		CameraApi.getInstance().uploadFile(firmwarePath, this, new FileUploader.UploadCallback() {
			@Override
			public void onUploaded(int code, final String reply) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Success is judged only by whether the reply text contains the library's
						// success token.
						updateResult.setText(reply.contains(CameraRequest.SUCCESS_TOKEN) ? R.string.dvr_update_sent
								: R.string.dvr_update_failed);
					}
				});
			}
		});
	}
}
