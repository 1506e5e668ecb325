/*
 * Relays audio player events to a GalleryMusicView. Most callbacks turn the event into a
 * PlayerState and pass it to view.updateControls with the event's file id. Progress and state
 * updates also refresh the progress bar and the position and remaining-time labels, but only when
 * the id matches the view's fileId. Track changes and resumes adjust the host fragment's title and
 * bars for MUSIC views. Title updates and close are ignored. The progress bar, labels and host
 * fragment are each null-checked before use.
 */
package com.orange.fr.cloudorange.common.views;

import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.audio.PlayerStateListener;
import com.orange.fr.cloudorange.common.services.audio.PlaylistFsecureMediaplayer;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;

/** 
 * Listener pour controller la lecture d'un fichier musique.
 */
class MusicPlayerListener implements PlayerStateListener {
	
	/** La vue associée. */
	final GalleryMusicView view;

	/**
	 * Le constructeur par une vue.
	 * @param view La vue associée.
	 */
	MusicPlayerListener(final GalleryMusicView view) {
		this.view = view;
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#updateTitle(java.lang.String, java.lang.String)
	 */
	@Override
	public void updateTitle(final String title, final String idFile) {
		// Nothing to do
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#setMediaId(java.lang.String)
	 */
	@Override
	public void setMediaId(final String id) {
		view.updateControls(PlaylistFsecureMediaplayer.PlayerState.PREPARED, id);
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#startPlayback(java.lang.String, java.lang.String, java.lang.String, java.lang.String, com.orange.fr.cloudorange.common.model.Universe)
	 */
	@Override
	public void startPlayback(final String idHeader,
			final String cover,
			final String id,
			final String title,
			final Universe universe) {
		view.updateControls(PlaylistFsecureMediaplayer.PlayerState.PLAYING, id);
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onPause(java.lang.String)
	 */
	@Override
	public void onPause(final String id) {
		view.updateControls(PlaylistFsecureMediaplayer.PlayerState.PAUSED, id);
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#updateState(com.orange.fr.cloudorange.common.services.audio.PlaylistFsecureMediaplayer.PlayerState, java.lang.String, int, int)
	 */
	@Override
	public void updateState(final PlaylistFsecureMediaplayer.PlayerState state,
			final String idFile,
			final int position,
			final int duration) {
		GalleryMusicView.log.debug("Player get status : " + state + " idfile :" + idFile); //$NON-NLS-1$ //$NON-NLS-2$
		// Controls are updated for every state report, even one about another file. Only the
		// progress widgets below are limited to this view's fileId.
		view.updateControls(state, idFile);
		if (CloudUtils.equalsNullable(view.fileId, idFile)) {
			if (view.progressBar != null) {
				// duration is treated as time left, not total length. With position 30 and
				// duration 90, the bar gets max 120 and progress 30, and the duration label shows
				// a minus sign followed by 90 seconds formatted.
				view.progressBar.setMax(position + duration);
				view.progressBar.setProgress(position);
			}
			if (view.positionView != null) {
				view.positionView.setText(TimeFormatter.formatSecondsAsTime(position));
			}
			if (view.durationView != null) {
				// A zero duration shows the formatted zero with no minus sign.
				if (duration == 0) {
					view.durationView.setText(TimeFormatter.formatSecondsAsTime(0));
				}
				else {
					view.durationView.setText("-" + TimeFormatter.formatSecondsAsTime(duration)); //$NON-NLS-1$
				}
			}
		}
		// playRequested is a one-shot flag. It is cleared before startPlaybackCheck, so the check
		// runs once, on the first state report after the request, whatever file that report
		// concerns.
		if (view.playRequested) {
			view.playRequested = false;
			view.startPlaybackCheck();
		}
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onPreparing(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onPreparing(final String title, final String image, final String id) {
		view.updateControls(PlaylistFsecureMediaplayer.PlayerState.PREPARING, id);
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onBufferingChanged(int)
	 */
	@Override
	public void onBufferingChanged(final int percentBuffered) {
		if (view.progressBar != null) {
			// Buffering is scaled to the bar's current max with integer math. Multiplying first
			// keeps small percents from truncating to zero: a max of 120 at 50 percent gives 60.
			// The max is the one set by the last progress or state update for this file.
			view.progressBar.setSecondaryProgress(view.progressBar.getMax() * percentBuffered / 100);
		}
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onStop(java.lang.String)
	 */
	@Override
	public void onStop(final String id) {
		view.updateControls(PlaylistFsecureMediaplayer.PlayerState.STOPPED, id);
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onError(java.lang.String, int)
	 */
	@Override
	public void onError(final String id, final int errorCode) {
		// Only error codes 1 and 13 change the controls, to ERROR and LIB_VLC. Any other code is
		// ignored here.
		if (errorCode == 1) {
			view.updateControls(PlaylistFsecureMediaplayer.PlayerState.ERROR, id);
		}
		else if (errorCode == 13) {
			view.updateControls(PlaylistFsecureMediaplayer.PlayerState.LIB_VLC, id);
		}
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onResume(java.lang.String)
	 */
	@Override
	public void onResume(final String id) {
		// Only acts for this view's file, in the MUSIC universe, when a host is attached: the
		// host stops hiding its bars on its own.
		if (CloudUtils.equalsNullable(view.fileId, id)) {
			if (view.hostFragment != null && view.mediaType == Universe.MUSIC) {
				view.hostFragment.onVisibilityChanged(false);
			}
		}
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onProgress(int, int, java.lang.String)
	 */
	@Override
	public void onProgress(final int position, final int duration, final String id) {
		if (CloudUtils.equalsNullable(view.fileId, id)) {
			if (view.progressBar != null) {
				// Same layout as in updateState: position 30 with 90 left gives max 120 and
				// progress 30.
				view.progressBar.setMax(position + duration);
				view.progressBar.setProgress(position);
			}
			if (view.positionView != null) {
				view.positionView.setText(TimeFormatter.formatSecondsAsTime(position));
			}
			if (view.durationView != null) {
				if (duration == 0) {
					view.durationView.setText(TimeFormatter.formatSecondsAsTime(0));
				}
				else {
					view.durationView.setText("-" + TimeFormatter.formatSecondsAsTime(duration)); //$NON-NLS-1$
				}
			}
			// Every progress tick for this file also marks the controls as PLAYING, whereas
			// updateState passes on whatever state was reported.
			view.updateControls(PlaylistFsecureMediaplayer.PlayerState.PLAYING, id);
		}
	}

	/**
	 * When the track change, we update the title.
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onTrackChanged(java.lang.String, java.lang.String)
	 */
	@Override
	public void onTrackChanged(final String file, final String title) {
		if (CloudUtils.equalsNullable(view.fileId, file) && view.hostFragment != null && view.mediaType == Universe.MUSIC) {
			// An empty title hides the title instead of setting an empty one. This happens only
			// for this view's file, in the MUSIC universe, with a host attached.
			if (title.equals("")) { //$NON-NLS-1$
				view.hostFragment.setTitleVisible(false);
			}
			else {
				view.hostFragment.setActionBarTitle(title);
			}
		}
	}

	/*
	 * @see com.orange.fr.cloudorange.common.services.audio.PlayerStateListener#onClose()
	 */
	@Override
	public void onClose() {
		// Nothing to do
	}

}
