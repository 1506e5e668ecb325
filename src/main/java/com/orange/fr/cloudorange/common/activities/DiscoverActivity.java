/*
 * Presents a ViewPager of discovery pages with four bullet indicators that follow the selected
 * page and send a tracking step. An intent without extras gives startMode 0. In that mode the
 * connect button is shown and wired, and back opens the quit dialog. Any extras give startMode 1.
 * Then the connect button is hidden, an optional "parameter" extra becomes the action bar title,
 * and back returns to the assistance screen. The current page survives recreation through the
 * saved-state bundle. Configuration changes rebuild the pager at that page.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.DiscoverPagerAdapter;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;

public class DiscoverActivity extends BaseActivity {

	// Views
	ViewPager pager;
	private ImageView bullet1Image, bullet2Image, bullet3Image, bullet4Image;
	private Button connectButton;

	// Listeners
	private OnClickListener connectClickListener;
	/**
	 * Optional extra used as the action bar title; when null, the action bar is hidden.
	 */
	private String parameter;
	/**
	 * 0 means a plain launch with the connect button; 1 means a launch with extras, used for back
	 * navigation as well.
	 */
	private int startMode;

	/**
	 * Restored by restoreState and saved under the same key; defaults to the first page.
	 */
	int currentPage = 0;
	DiscoverPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent pageIntent = getIntent();
		if (pageIntent != null) {
			if (pageIntent.getExtras() != null) {
				// Must be read before onShowControls, which uses it to decide between titling and
				// hiding the action bar.
				parameter = pageIntent.getExtras().getString("parameter");
			}
		}

		// Sets the content view, so it has to run before bindViews looks up the pager and bullets.
		onShowControls();

		// Bind views
		bindViews();

		// Setup pager
		setupPager();

		// A non-null intent with no extras at all selects startMode 0, with the listener attached
		// and the status check disabled.
		if (pageIntent != null && pageIntent.getExtras() == null) {
			// Set connect button click listener
			setConnectClickListener();
			startMode = 0;
			checkStatusOnResume = false;
		} else {
			hideConnectButton();
			startMode = 1;
		}

		// Sets the final visibility: invisible in mode 1, visible in mode 0.
		if (startMode == 1) {
			// Hide connect button
			connectButton.setVisibility(View.INVISIBLE);
		}
		else {
			connectButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {

		// Listeners and adapter views are released before super.onDestroy so the pager and button
		// no longer reference this activity.
		pager.setOnPageChangeListener(null);

		connectButton.setOnClickListener(null);

		AsyncTaskManager.getInstance().clearFinishedTasks();
		
		// Releases the page views the adapter holds before the reference is dropped.
		pagerAdapter.clearViews();
		pagerAdapter = null;
		
		super.onDestroy();
	}


	/**
	 * Hide Connect Button
	 */
	private final void hideConnectButton() {
		connectButton.setVisibility(View.GONE);
	}

	/**
	 * Triggers call of platform UI features
	 */
	private final void onShowControls() {
		if (DeviceInfo.isSmartphone()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set Content View
		this.setContentView(R.layout.activity_discover);

		// Enable hardware acceleration
		Window window = getWindow();
		// Requests hardware acceleration for this window, applied alongside setContentView.
		window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		if (parameter != null) {
			configureActionBarDefault();
			getSupportActionBar().setTitle(parameter.toLowerCase());
		} else {
			getSupportActionBar().hide();
		}
	}

	private final void bindViews() {
		pager = (ViewPager) findViewById(R.id.discover_pager);
		bullet1Image = (ImageView) findViewById(R.id.bullet1);
		bullet2Image = (ImageView) findViewById(R.id.bullet2);
		bullet3Image = (ImageView) findViewById(R.id.bullet3);
		bullet4Image = (ImageView) findViewById(R.id.bullet4);
		connectButton = (Button) findViewById(R.id.connect_button);
	}

	private final void setupPager() {
		pagerAdapter = new DiscoverPagerAdapter(MyCo.getAppContext());
		pager.setAdapter(pagerAdapter);

		// Updates bullets and tracking for the restored page before the pager shows it.
		selectPage(currentPage);
		pager.setCurrentItem(currentPage);

		// The change listener receives this activity, so page swipes can call back into
		// selectPage.
		pager.setOnPageChangeListener(new DiscoverPageChangeListener(this));
	}

	public final void selectPage(int position) {

		// The adapter is told the position before the bullets and tracking change.
		pagerAdapter.setInitialPosition(position);

		// Tracking steps are one-based: position 0 sends step 1, and position 2 sends step 3 and
		// lights the third bullet.
		if (position == 0) {
			TrackingManager.getInstance().trackServiceDiscoveryStep(1);
			bullet1Image.setImageResource(R.drawable.round_orange);
			bullet2Image.setImageResource(R.drawable.round_grey);
			bullet3Image.setImageResource(R.drawable.round_grey);
			bullet4Image.setImageResource(R.drawable.round_grey);
		}
		else if (position == 1) {
			TrackingManager.getInstance().trackServiceDiscoveryStep(2);
			bullet1Image.setImageResource(R.drawable.round_grey);
			bullet2Image.setImageResource(R.drawable.round_orange);
			bullet3Image.setImageResource(R.drawable.round_grey);
			bullet4Image.setImageResource(R.drawable.round_grey);
		}
		else if (position == 2) {
			TrackingManager.getInstance().trackServiceDiscoveryStep(3);
			bullet1Image.setImageResource(R.drawable.round_grey);
			bullet2Image.setImageResource(R.drawable.round_grey);
			bullet3Image.setImageResource(R.drawable.round_orange);
			bullet4Image.setImageResource(R.drawable.round_grey);
		}
		else {
			// Any other position, including negatives or values above 3, is treated as the fourth
			// page.
			TrackingManager.getInstance().trackServiceDiscoveryStep(4);
			bullet1Image.setImageResource(R.drawable.round_grey);
			bullet2Image.setImageResource(R.drawable.round_grey);
			bullet3Image.setImageResource(R.drawable.round_grey);
			bullet4Image.setImageResource(R.drawable.round_orange);
		}
	}

	/**
	 * Set the Connect Button's Click Listener
	 */
	private final void setConnectClickListener() {
		// The listener is created and attached only in startMode 0.
		connectClickListener = new DiscoverAddListener(this);
		// Attach listener to view
		connectButton.setOnClickListener(connectClickListener);
	}

	@Override
	public boolean canGoBack() {
		if (startMode == 1){
			this.startActivity(new Intent(this, AssistanceActivity.class));
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			this.finish();
		}
		else {
			PopupManager.getInstance().showPopup(DiscoverActivity.this, PopupType.QUIT_DIALOG);
		}
		// Returns false in both branches; mode 1 has already finished itself, and mode 0 leaves
		// the choice to the quit dialog.
		return false;
	}

	//nothing to add in this subclass
	@Override
	public void handleTopicMessage(TopicMessage topicMessage) {}

	@Override
	protected void restoreState(Bundle savedInstanceState) {

		if (savedInstanceState != null) {
			// Falls back to the first page when the key is missing.
			currentPage = savedInstanceState.getInt("discover_pager_position", 0);
		}

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

		// Replaces the adapter and restores currentPage before the base class handles the change.
		setupPager();
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// Same key as restoreState, so the pager reopens on the page last stored in
			// currentPage.
			outState.putInt("discover_pager_position", currentPage);
		}
		super.onSaveInstanceState(outState);
	}
	
	
	
}
