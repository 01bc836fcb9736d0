/*
 * Switches between two panes in one activity: a device pane holding a single DeviceFragment, and
 * an album pane whose pager holds an image list and a video list. The pager index doubles as the
 * mediaType carried on every event posted to the lists, so edit bar clicks reach only the list in
 * view, and the lists answer with SelectionChangedEvent to show or hide the bar. The activity
 * registers on the default EventBus at the end of onCreate and unregisters in onDestroy.
 */
package com.fenviMex.dvr;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fenviMex.dvr.event.ClearEvent;
import com.fenviMex.dvr.event.DeleteEvent;
import com.fenviMex.dvr.event.SelectAllEvent;
import com.fenviMex.dvr.event.SelectEvent;
import com.fenviMex.dvr.event.SelectionChangedEvent;
import com.fenviMex.dvr.ui.fragment.DeviceFragment;
import com.fenviMex.dvr.ui.fragment.ImageListFragment;
import com.fenviMex.dvr.ui.fragment.OnFragmentInteractionListener;
import com.fenviMex.dvr.ui.fragment.VideoListFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: the device page (fragment_num 0) and the album page (1) with the photos (mediaType
 * 0) and clips (1) on the phone and an edit bar acting on the list shown.
 */
public class MainActivity extends FragmentActivity implements OnFragmentInteractionListener,
		View.OnClickListener {

	/**
	 * Kept so that permission results can be passed on to it.
	 */
	private DeviceFragment deviceFragment;
	private View devicePage;
	private View albumPage;
	private ViewPager albumPager;
	private View editBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		devicePage = findViewById(R.id.device_page);
		albumPage = findViewById(R.id.album_page);
		albumPager = (ViewPager) findViewById(R.id.album_viewpager);
		editBar = findViewById(R.id.album_edit_bar);
		// Only a fresh start adds the fragment; after recreation the manager restores it, and
		// adding it again would put a second one in the container.
		if (savedInstanceState == null) {
			deviceFragment = DeviceFragment.newInstance(null, null);
			getSupportFragmentManager().beginTransaction().add(R.id.device_page, deviceFragment).commit();
		} else {
			// recreated: the fragment manager has brought the device page back
			deviceFragment = (DeviceFragment) getSupportFragmentManager().findFragmentById(R.id.device_page);
		}
		albumPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Position 0 builds the image list and 1 the video list, matching mediaType 0 and
				// 1 in the events.
				return position == 0 ? ImageListFragment.newInstance(null, null)
						: VideoListFragment.newInstance(null, null);
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.image : R.string.video);
			}
		});
		albumPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// With two pages, 1 - position is the page just left: selecting page 1 clears list 0,
			// and selecting 0 clears list 1. The bar hides because the newly shown list starts
			// outside selection.
			@Override
			public void onPageSelected(int position) {
				// the other list leaves its selection
				EventBus.getDefault().post(new ClearEvent(1 - position));
				editBar.setVisibility(View.GONE);
			}
		});
		((SmartTabLayout) findViewById(R.id.album_tab)).setViewPager(albumPager);
		// All six controls share onClick, which tells them apart by view id.
		for (int id : new int[] { R.id.tab_device, R.id.tab_album, R.id.tv_album_select,
				R.id.tv_select_all, R.id.tv_album_delete, R.id.tv_cancel_select }) {
			findViewById(id).setOnClickListener(this);
		}
		// A missing extra gives 0, the device pane.
		showPage(getIntent().getIntExtra("fragment_num", 0));
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onNewIntent(android.content.Intent intent) {
		super.onNewIntent(intent);
		showPage(intent.getIntExtra("fragment_num", 0));
	}

	/**
	 * Only 0 means the device pane; any other value shows the album pane.
	 */
	private void showPage(int page) {
		devicePage.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
		albumPage.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Read before the switch so that every event targets the list on screen.
		int mediaType = albumPager.getCurrentItem();
		switch (v.getId()) {
		case R.id.tab_device:
			showPage(0);
			break;
		case R.id.tab_album:
			showPage(1);
			break;
		case R.id.tv_album_select:
			EventBus.getDefault().post(new SelectEvent(mediaType, true));
			editBar.setVisibility(View.VISIBLE);
			break;
		case R.id.tv_select_all:
			EventBus.getDefault().post(new SelectAllEvent(mediaType));
			break;
		case R.id.tv_album_delete:
			EventBus.getDefault().post(new DeleteEvent(mediaType));
			break;
		case R.id.tv_cancel_select:
			EventBus.getDefault().post(new ClearEvent(mediaType));
			editBar.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Runs on the main thread because it changes a view. Events from the list not in view are
	 * ignored, so a late reply from the hidden list cannot toggle the bar.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventSelectionChanged(SelectionChangedEvent event) {
		if (event.mediaType == albumPager.getCurrentItem()) {
			editBar.setVisibility(event.selecting ? View.VISIBLE : View.GONE);
		}
	}

	/** DeviceFragment asks through the activity, so the answer is handed on to it. */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		deviceFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate; without it the bus would keep delivering to a
		// destroyed activity.
		EventBus.getDefault().unregister(this);
	}
}
