/*
 * Displays one stored music file in the file pager through a GalleryMusicView and builds the
 * bottom player toolbar that drives it. The origin, search flag, universe and listener are pushed
 * into the view as they are set. createToolBar hands the toolbar's time labels, seek bar and play
 * button to the view. On start the fragment releases the player and may restart it, records the
 * playback source and, after a manual swipe, either checks playback or stops music; on stop it
 * releases the player. isNavigable returns false.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.NavDirection;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.GalleryMusicView;
import com.orange.fr.cloudorange.common.views.ItemCallback;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;

@SuppressLint("ValidFragment")
public class OneFileViewMyCoMusicFragment extends OneFileViewMyCoFragment {

	static final AppLogger musicLogger = AppLogger.forClass(OneFileViewMyCoMusicFragment.class);
	/**
	 * The toolbar widgets are assigned in createToolBar and stay null until it runs; imagePlay
	 * comes from the main view instead.
	 */
	ImageButton playButton;
	private ImageButton stopButton, nextButton, previousButton;
	TextView timeText;
	TextView totalTimeText;
	ProgressBar progressBar;
	View imagePlay;

	public OneFileViewMyCoMusicFragment() {
	}
	
	public OneFileViewMyCoMusicFragment(Context context, Cursor c) {
		super(context, c);
		// Inflateur pour gerer le xml.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// On inflate la view correspondante à la musique.
		this.view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_streaming_music, null);
		// The play icon is only looked up here; its click listener is attached later, in
		// createToolBar.
		this.imagePlay = view.findViewById(R.id.image_play);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null) {
			this.view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_streaming_music, null);
			this.imagePlay = view.findViewById(R.id.image_play);
		}
		
		try {
			((ItemCallback) view).setFile(this.file);
		} catch (Exception e) {
			musicLogger.error("onCreateView", "Error while creating view", e);
			setPendingPosition(R.string.erreur_general);
		}
		return view;
	}
	
	@Override
	public void refresh() {
		musicLogger.debug("refresh", "Refresh cover");
		// Setting the file again refreshes the view, such as its cover. Unlike in onCreateView, a
		// failure here is only logged and no toast is queued.
		try {
			((ItemCallback) view).setFile(this.file);
		} catch (Exception e) {
			musicLogger.error("refresh", "Error while creating view", e);
		}
		
		super.refresh();
	}

	@Override
	public void setUniverse(Universe universe) {
		// With the no-arg constructor the view does not exist before onCreateView, so a universe
		// set earlier reaches only the field.
		if (view != null) {
			((GalleryMusicView) this.view).setMediaType(universe);
		}
		
		super.setUniverse(universe);
	}
	
	@Override
	public boolean allowsBackgroundPlay() {
		// Each call clears the shared auto-play flag. That flag also decides which icon the play
		// button gets in any toolbar built afterwards.
		GalleryMusicView.setAutoPlay(false);
		return false;
	}
	
	@Override
	public void setPaginationVisible(boolean visible) {
		// No pagination in this view
		super.setPaginationVisible(false);
	}

	@Override
	public void stopLoading(boolean out) {
		((GalleryMusicView) this.view).releasePlayer();
		super.stopLoading(out);		
	}
	
	@Override
	protected View createToolBar(int position, int count) {
		// The null view is only logged; the casts at the end of this method still need the view.
		if (this.view == null) {
			musicLogger.error("getToolBar", "Current view is null");
		}
		
		// Inflate the bottom toolbar layout
		View result = View.inflate(MyCo.getAppContext(), R.layout.toolbar_bottom_for_music, null);
		this.timeText = (TextView) result.findViewById(R.id.timeTextView);
		this.totalTimeText = (TextView) result.findViewById(R.id.totalTimeTextView);
		this.playButton = (ImageButton) result.findViewById(R.id.playButton);
		if (playButton != null) {
			// If auto play is on, then put the "pause" button.
			if (GalleryMusicView.isAutoPlay()) {
				this.playButton.setImageResource(R.drawable.selector_button_pause);
			} else {
				this.playButton.setImageResource(R.drawable.selector_play);
			}
			this.playButton.setOnClickListener(new MusicPlayClickListener(this));
		}
		if (imagePlay != null) {
			imagePlay.setOnClickListener(new MusicIconPlayClickListener(this));
		}
		this.stopButton = (ImageButton) result.findViewById(R.id.stopButton);
		if (stopButton != null) {
			this.stopButton.setOnClickListener(new MusicStopClickListener(this));
		}
		this.progressBar = (SeekBar) result.findViewById(R.id.progressBar1);
		if (progressBar != null) {
			// The touch listener is set on the whole toolbar, and only when a seek bar is found.
			result.setOnTouchListener(new GalleryTouchListener(this));
		}
		this.nextButton = (ImageButton) result.findViewById(R.id.nextButton);
		if (nextButton != null) {
			// The next button is disabled on the last page, for example position 4 of count 5, and
			// the previous button is disabled at position 0. Both checks use the parameters, not
			// the position field.
			if (position == count - 1) {
				nextButton.setClickable(false);
				nextButton.setEnabled(false);
			} else {
				nextButton.setOnClickListener(new MusicNextClickListener(this));
			}
		}
		this.previousButton = (ImageButton) result.findViewById(R.id.previousButton);
		if (previousButton != null) {
			if (position == 0) {
				previousButton.setClickable(false);
				previousButton.setEnabled(false);
			} else {
				previousButton.setOnClickListener(new MusicPreviousClickListener(this));
			}
		}
		
		// Associate player linked views
		((GalleryMusicView) this.view).setDurationView(totalTimeText);
		((GalleryMusicView) this.view).setProgressBar(progressBar);
		((GalleryMusicView) this.view).setPositionView(timeText);
		((GalleryMusicView) this.view).setPlayButton(playButton);		
		
		return result;		
	}

	@Override
	public void startLoading() {
		((GalleryMusicView) this.view).releasePlayer();
		// Playback restarts only if the audio service is already running. Origins other than the
		// flat and tree views leave the playback source unchanged.
		if (AudioServiceManager.getInstance().isServiceRunning()) {
			((GalleryMusicView) this.view).startPlayer();
		}
		// Update the source of the playback records
		if (origin == ReturnSource.fromFlatView) {
			((GalleryMusicView) this.view).setPlaybackSource("FLAT_VIEW");
		} else if (origin == ReturnSource.fromTreeView && this.file != null) {
			((GalleryMusicView) this.view).setPlaybackSource(this.file.parentId);
		}
		// A manual swipe within the music universe, unless the origin is fromLastContent, runs a
		// playback check; any other manual arrival stops music. The origin is then reset, so this
		// happens only once.
		if (fragmentOrigin == NavDirection.fromNextManual || fragmentOrigin == NavDirection.fromPreviousManual) {
			if (universe == Universe.MUSIC && origin != ReturnSource.fromLastContent) {
				startPlaybackCheck();
			} else {
				AudioServiceManager.getInstance().stopMusic();
			}
			fragmentOrigin = NavDirection.fromDefault;
		}
		
		super.startLoading();		
	}
	
	/**
	 * Like setFromSearch and setOrigin, this casts the view without a null check. It therefore
	 * needs the view to exist first, as it does after the Context constructor or onCreateView.
	 */
	@Override
	public void setListener(OneFileViewCallback listener) {
		((GalleryMusicView) this.view).setHostFragment(listener);
		super.setListener(listener);
	}
	
	@Override
	public boolean isNavigable() {
		return false;
	}
	
	@Override
	public void prepareMenu(Menu menu, MenuInflater inflater, boolean toolBarOpen) {
		super.prepareMenu(menu, inflater, toolBarOpen);
		
		hideMenuItem(menu, R.id.rotateLeftMenuItem);
		hideMenuItem(menu, R.id.rotateRightMenuItem);
	}
	
	@Override
	public ViewType getViewType() {
		return OneFileViewFragment.ViewType.Music;
	}
	
	@Override
	public void onDialogButton(DialogHolder dialog, PopupManager.PopupType type, PopupManager.ButtonType button) {
		if (type == PopupManager.PopupType.DELETE_ALERT && button == PopupManager.ButtonType.POSITIVE) {
			// If the file was being played, stop its playback
			String playingId = PreferencesManager.getInstance().getString(com.orange.fr.cloudorange.common.model.PreferenceKey.IdAudioFilePlaying , null);
			// The stored id of the playing file is compared with this file's id, so deleting a
			// different file leaves playback running.
			if (playingId != null && playingId.equals(this.file.getId())) {
				AudioServiceManager.getInstance().stopMusic();
			}
		}

		// The dialog event is always passed on to the base handler, after any stop.
		super.onDialogButton(dialog, type, button);
	}
	
	@Override
	public boolean hasPlayerControls() {
		return true;
	}
	
	/**
	 * startLoading also calls this after a manual swipe within the music universe.
	 */
	public void startPlaybackCheck() {
		((GalleryMusicView) view).startPlaybackCheck();
	}

	/**
	 * The search flag decides whether the view uses a local source.
	 */
	@Override
	public void setFromSearch(boolean value) {
		((GalleryMusicView) view).setUseLocalSource(value);
		super.setFromSearch(value);
	}
	
	@Override
	public void setOrigin(ReturnSource origin) {
		((GalleryMusicView) view).setPlaybackOptions(origin);
		super.setOrigin(origin);
	}
}
