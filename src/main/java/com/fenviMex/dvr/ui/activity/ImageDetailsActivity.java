/*
 * Pages through a photo list passed in the intent, one ImageView per page, with the current
 * photo's name in the title bar. The pager adapter builds each page on demand and hands its photo
 * to showPhoto. A local path is decoded at once. An http path is first downloaded into the cache
 * directory and decoded when the download completes. All downloads share one tag, so onDestroy can
 * cancel those still pending.
 */
package com.fenviMex.dvr.ui.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenviMex.dvr.R;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import okhttp3.Call;

/**
 * Shows the photos of "localMediaFileList", starting at "image_position"; a photo still on the
 * recorder is fetched into the cache first.
 */
public class ImageDetailsActivity extends Activity {

	private ArrayList<FileBrowser> photos;
	private TextView titleView;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_details);
		photos = (ArrayList<FileBrowser>) getIntent().getSerializableExtra("localMediaFileList");
		// A missing extra becomes an empty list, so getCount and the page listener never read
		// null; the pager then has no pages.
		if (photos == null) {
			photos = new ArrayList<>();
		}
		titleView = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.fr_tv_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ViewPager pager = (ViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView imageView = new ImageView(ImageDetailsActivity.this);
				showPhoto(imageView, photos.get(position));
				container.addView(imageView);
				return imageView;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				titleView.setText(photos.get(position).fileName);
			}
		});
		// A negative extra clamps to 0, and an index past the end is ignored. For example,
		// position 5 with 3 photos leaves page 0 showing with no title. The title is set here
		// directly rather than left to the page listener.
		int position = Math.max(0, getIntent().getIntExtra("image_position", 0));
		if (position < photos.size()) {
			pager.setCurrentItem(position);
			titleView.setText(photos.get(position).fileName);
		}
	}

	private void showPhoto(final ImageView imageView, FileBrowser photo) {
		// A null or non-http path is decoded synchronously on the UI thread; if it cannot be
		// decoded, the page stays blank.
		if (photo.filePath == null || !photo.filePath.startsWith("http")) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(photo.filePath));
			return;
		}
		// The download is saved under the photo's own file name in the cache directory. onResponse
		// decodes it into the ImageView this page created. Errors are dropped, which leaves the
		// page blank.
		OkHttpUtils.get().url(photo.filePath).tag("image_details").build()
				.execute(new FileCallBack(getCacheDir().getPath(), photo.fileName) {
					@Override
					public void onError(Call call, Exception e) {
					}

					@Override
					public void onResponse(File file) {
						imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
					}

					@Override
					public void inProgress(float progress, long total) {
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels by tag any photo downloads still pending for this screen.
		OkHttpUtils.getInstance().cancelTag("image_details");
	}
}
