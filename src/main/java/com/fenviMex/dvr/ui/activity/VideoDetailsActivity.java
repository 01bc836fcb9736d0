/*
 * Plays one clip chosen from a list passed in the intent, with the player view handling both a
 * local path and a URL. The title view shows the clip's name. onDestroy releases the player.
 */
package com.fenviMex.dvr.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenviMex.dvr.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;

/**
 * Plays the clip of "localMediaFileList" at "video_position", from the phone or the recorder.
 */
public class VideoDetailsActivity extends Activity {

	private StandardGSYVideoPlayer player;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_details);
		findViewById(R.id.fr_tv_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		player = (StandardGSYVideoPlayer) findViewById(R.id.video_view);
		ArrayList<FileBrowser> clips = (ArrayList<FileBrowser>) getIntent()
				.getSerializableExtra("localMediaFileList");
		// A negative index clamps to 0. A missing list, or an index past its end, leaves the title
		// blank and the player idle.
		int position = Math.max(0, getIntent().getIntExtra("video_position", 0));
		if (clips != null && position < clips.size()) {
			FileBrowser clip = clips.get(position);
			((TextView) findViewById(R.id.tv_title)).setText(clip.fileName);
			player.setUp(clip.filePath, true, clip.fileName);
			player.startPlayLogic();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Release runs whether or not a clip was set up.
		player.release();
	}
}
