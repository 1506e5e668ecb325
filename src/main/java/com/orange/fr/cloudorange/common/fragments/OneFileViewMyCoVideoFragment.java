/*
 * Shows a single video in the swipeable one-file viewer: it inflates a video view, loads a cached
 * thumbnail in the background, builds a bottom toolbar of play, stop, seek, next and previous
 * controls, and keeps those controls in step with player events. Playback starts in playVideo,
 * which toggles the view's player. Player events then arrive through the listener callbacks, which
 * redraw the toolbar and, on failure, show a single error dialog. The fragment's isPlaying flag
 * keeps thumbnail loads from replacing a running video, and playbackEnabled allows only one error
 * dialog per playback. The toolbar fields are assigned only in createToolBar, so the callbacks
 * that use them without null checks (onBuffering, onImageLoaded, onPlaybackError,
 * onPlaybackStarted) need it to have run first.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.FileRotateTask;
import com.orange.fr.cloudorange.common.login.ResultCallback;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NavDirection;
import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.model.RenderMode;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.LanWanDetector;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;
import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;
import com.orange.fr.cloudorange.common.views.VideoPlayerListener;

import java.io.File;

/**
 * Video fragment.
 */
@SuppressLint("ValidFragment")
public class OneFileViewMyCoVideoFragment extends OneFileViewMyCoFragment
		implements ResultCallback, VideoPlayerListener {

	private static final AppLogger LOG = AppLogger
			.forClass(OneFileViewMyCoVideoFragment.class);

	/**
	 * Holds the SeekBar from createToolBar. Its max is the duration in seconds and its secondary
	 * progress is the buffered share.
	 */
	ProgressBar progressBar;
	private ImageButton playButton;
	private ImageButton stopButton;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private TextView timeTextView;
	private TextView totalTimeTextView;
	private FileRotateTask rotateTask;
	/**
	 * Fragment-side playing flag, separate from the view's own isPlaying. refresh and
	 * LoadImageTask.handleResult read it to skip thumbnail loads while a video runs.
	 */
	private boolean isPlaying = false;
	/**
	 * Stays true until an error dialog has been shown. playVideo and onPlaybackStarted set it back
	 * to true, so the next playback can report its own error.
	 */
	boolean playbackEnabled = true;

	/**
	 * Play image.
	 */
	View playImage;

	/**
	 * Covers the video while a swipe is in progress. beginSwipe shows it and endSwipe hides it.
	 */
	private View placeholder;

	/**
	 * Default constructor.
	 */
	public OneFileViewMyCoVideoFragment() {

	}


	/**
	 * Creates the fragment and inflates its video view.
	 * 
	 * @param context
	 *            the context
	 * @param cursor
	 *            the cursor
	 */
	public OneFileViewMyCoVideoFragment(final Context context,
			final Cursor cursor) {
		// The inherited file field is read right after this call to choose the render mode and the
		// duration.
		super(context, cursor);

		// Inflating here lets onCreateView reuse this view instead of building a second one; state
		// restore only happens on that later inflate path.
		view = (OneFileViewBaseView) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_gallery_video, null);
		playImage = view.findViewById(R.id.image_play);

		placeholder = view.findViewById(R.id.placeholder);

		// Cloud files use the native player and every other backend uses VLC. For example, a
		// Backend.HUB file starts in VLC_MODE.
		final RenderMode mode = file.getSource() == Backend.CLOUD ? RenderMode.NATIF_MODE : RenderMode.VLC_MODE;
		((OneFileViewVideoView) view).setPlayerMode(mode);
		((OneFileViewVideoView) view).setDuration(file.getLength());

		// The fragment is not attached yet, so getActivity() returns null at this point and the
		// task receives that null activity.
		AsyncTaskManager.getInstance().execute(new LoadImageTask(getActivity()), AsyncTaskManager.TaskUniqueness.unique_keep_new);
	}

	@Override
	public boolean isRefreshable() {
		// The pager may refresh this page only while the view's player is not playing.
		return !((OneFileViewVideoView) view).isPlaying();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// A view built by the constructor is kept as is, and savedInstanceState is then ignored.
		// Saved state is restored only into a freshly inflated view.
		if (view == null) {
			// create view container
			view = (OneFileViewBaseView) inflater.inflate(
					R.layout.view_gallery_video, null);
			playImage = view.findViewById(R.id.image_play);
			placeholder = view.findViewById(R.id.placeholder);

			// set video state
			if (savedInstanceState != null) {
				((OneFileViewVideoView) view).restoreState(savedInstanceState);
			}
		}

		// load video thumbnail
		AsyncTaskManager.getInstance().execute(new LoadImageTask(getActivity()), AsyncTaskManager.TaskUniqueness.unique_keep_new);
		return view;
	}

	@Override
	public void setPaginationVisible(final boolean paginationVisible) {
		// Ignores the argument and always hides pagination for video pages.
		super.setPaginationVisible(false);
	}

	@Override
	public void stopLoading(boolean transientStop) {
		// The player listener is cleared before stopPlayback, so events raised by the stop no
		// longer reach this fragment's controls. stopPlayback receives true only for a
		// non-transient stop.
		LOG.debug("onHidden", "Detach video view");

		// reset playback UI
		resetPlaybackUi();

		// stop playing video if necessary

		((OneFileViewVideoView) view).setPlayerListener((VideoPlayerListener) null);
		((OneFileViewVideoView) view).stopPlayback(!transientStop);

		super.stopLoading(transientStop);
	}

	@Override
	public void onDestroy() {
		((OneFileViewVideoView) view).setPlayerListener((VideoPlayerListener) null);

		super.onDestroy();
	}

	@Override
	public void refresh() {
		// A thumbnail reload is scheduled only when both the view and the fragment flag report
		// that nothing is playing; super.refresh runs in either case.
		if (!((OneFileViewVideoView) view).isPlaying() && !isPlaying) {
			LOG.debug("refresh", "Refresh video fragment");

			try {
				AsyncTaskManager.getInstance().execute(new LoadImageTask(getActivity()), AsyncTaskManager.TaskUniqueness.unique_keep_new);
			} catch (Exception e) {
				LOG.error("refresh", "Error while creating view", e);
			}
		}
		super.refresh();
	}

	/**
	 * Play video .
	 */
	public void playVideo() {
		// Set only when playback is allowed; onImageLoaded, onPlaybackError and onPlaybackStopped
		// clear it.
		TrackingManager.getInstance().trackPlay();

		LOG.trace("playVideo", "Play video");
		// Playback needs either a network connection or an offline copy that is ready; otherwise
		// only a toast is shown and no state changes.
		if (NetworkHelper.isNetworkAvailable()
				|| OfflineFileManager.getInstance().getOfflineStatus(file.getId()).isReady()) {
			isPlaying = true;
			// Hide the play image.
			playImage.setVisibility(View.GONE);
			playbackEnabled = true;
			// toggle playback
			((OneFileViewVideoView) view).togglePlayback();
		} else {
			CloudUtils.showToastMessage(MyCo.getAppContext().getString(
					R.string.unavailableFunctionMessage),
					Toast.LENGTH_LONG);
		}
	}

	@Override
	public View createToolBar(final int index, final int count) {
		if (view == null) {
			// A null view is only logged; the toolbar is still built.
			LOG.error("getToolBar", "Current view is null");
		}

		// The bottom toolbar reuses the music toolbar layout, inflated with the application
		// context.
		View info = View.inflate(MyCo.getAppContext(),
				R.layout.toolbar_bottom_for_music, null);

		timeTextView = (TextView) info.findViewById(R.id.timeTextView);
		totalTimeTextView = (TextView) info
				.findViewById(R.id.totalTimeTextView);

		playButton = (ImageButton) info.findViewById(R.id.playButton);
		if (playButton != null) {
			playButton.setOnClickListener(new VideoPlayClickListener(this));
			playButton.setImageResource(R.drawable.selector_play);
			playButton.setEnabled(true);
		}
		if (playImage != null) {
			playImage.setOnClickListener(new VideoRefreshClickListener(this));
		}

		stopButton = (ImageButton) info.findViewById(R.id.stopButton);
		if (stopButton != null) {
			stopButton.setOnClickListener(new VideoStopClickListener(this));
		}

		// The control is cast to SeekBar although the field is typed ProgressBar.
		progressBar = (SeekBar) info.findViewById(R.id.progressBar1);
		if (progressBar != null) {
			// The touch listener on the whole toolbar is installed only when a progress bar
			// exists.
			info.setOnTouchListener(new VideoTouchListener(this));
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
			progressBar.setOnTouchListener(new MyCoSeekBarListener(this));
		}

		nextButton = (ImageButton) info.findViewById(R.id.nextButton);
		if (nextButton != null) {
			// The last item disables next and the first disables previous. For index 4 of count 5,
			// next is disabled; with count 1 both are disabled.
			if (index == count - 1) {
				nextButton.setClickable(false);
				nextButton.setEnabled(false);
			} else {
				nextButton.setOnClickListener(new MyCoNextListener(this));
			}
		}

		previousButton = (ImageButton) info.findViewById(R.id.previousButton);
		if (previousButton != null) {
			if (index == 0) {
				previousButton.setClickable(false);
				previousButton.setEnabled(false);
			} else {
				previousButton.setOnClickListener(new MyCoPreviousListener(this));
			}
		}

		// file.getLength() is in seconds. A zero length leaves the total-time label as the layout
		// defines it.
		if (file != null && file.getLength() != 0) {
			totalTimeTextView.setText(TimeFormatter
					.formatSecondsAsTime(Integer.valueOf(file.getLength())));
		}

		return info;
	}

	/**
	 * Puts the controls back in their idle state and sends a Stop command to the callback. Each
	 * control is null-checked, so this can run before createToolBar has built the toolbar.
	 */
	final void resetPlaybackUi() {

		if (playButton != null) {
			playButton.setImageResource(R.drawable.selector_play);
		}

		if (timeTextView != null) {
			// Elapsed time is formatted from milliseconds, while the total below is formatted from
			// seconds.
			timeTextView.setText(TimeFormatter.formatMillisAsTime(Integer.valueOf(0)));
		}
		if (totalTimeTextView != null && file != null) {
			// Update duration

			totalTimeTextView.setText(TimeFormatter
					.formatSecondsAsTime(Integer.valueOf(file.getLength())));
		}

		if (progressBar != null) {
			progressBar.setProgress(0);
		}

		if (playImage != null) {
			playImage.setVisibility(View.VISIBLE);
		}

		// Tells the inherited callback that playback stopped, after the controls have been reset.
		if (callback != null) {
			callback.onCommand(VideoControlListener.VideoCommand.Stop);
		}

	}

	// *****************************************
	// **************** Options ****************
	// *****************************************

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// The player is stopped before the parent handles the detag item; execution then
			// continues into the parent call shared with the next two cases.
			case R.id.detagOfflineFile:
				((OneFileViewVideoView) view).stopPlayback(false);
				// falls through to the parent handling
			case R.id.parentFolderMenuItem:
			case R.id.tagOfflineFile:
				handled = super.onOptionsItemSelected(item);
				break;
			default:

				// While offline, only items that open a submenu go on. Others show a toast and
				// leave handled as true.
				if (!NetworkHelper.isNetworkAvailable() && !item.hasSubMenu()) {
					CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
					break;
				}

				switch (item.getItemId()) {
					case R.id.rotateLeftMenuItem:
						// In read-only mode the rotation is refused with a toast and reported as
						// handled.
						if (UserJourneyManager.getInstance().isReadOnly(false)) {
							CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
							return handled;
						}
						TrackingManager.getInstance().trackRotateVideoLeft();
						// Left rotation passes -90 degrees and right rotation passes 90.
						rotateVideo(getActivity(), -90);
						break;

					case R.id.rotateRightMenuItem:
						if (UserJourneyManager.getInstance().isReadOnly(false)) {
							CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
							return handled;
						}
						TrackingManager.getInstance().trackRotateVideoRight();
						rotateVideo(getActivity(), 90);
						break;

					// Any other item goes to the parent once and returns. The rotation items also
					// reach the parent, through the call after this switch.
					default:
						handled = super.onOptionsItemSelected(item);
						return handled;
				}
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Rotate video.
	 * 
	 * @param activity
	 *            the activity
	 * @param rotate
	 *            the angle.
	 */
	public void rotateVideo(final Activity activity, final int rotate) {
		// Stops the player and then starts FileRotateTask with the file id and the angle as
		// strings, for example {id, "-90"}. This fragment is passed as the ResultCallback, and its
		// onResult clears and redisplays the thumbnail.
		if (file != null) {

			// Pause video

			((OneFileViewVideoView) view).stopPlayback(false);

			rotateTask = new FileRotateTask(activity, this);
			rotateTask.execute(new String[] { file.getId(), String.valueOf(rotate) });
		}
	}

	@Override
	public void startLoading() {
		// Reattaches the player listener that stopLoading cleared. After a manual swipe the music
		// is stopped, and in the VIDEO universe the video autoplays unless the page was reopened
		// from the last content. fragmentOrigin is then reset, so the autoplay happens only once
		// for that swipe.
		AsyncTaskManager.getInstance().execute(new LoadImageTask(getActivity()), AsyncTaskManager.TaskUniqueness.unique_keep_new);
		((OneFileViewVideoView) view).setPlayerListener(this);

		// after a manual swipe, stop the music and start the video if needed
		if (fragmentOrigin == NavDirection.fromNextManual || fragmentOrigin == NavDirection.fromPreviousManual) {
			AudioServiceManager.clearConnection().stopMusic();
			if (universe == Universe.VIDEO && origin != ReturnSource.fromLastContent) {
				playVideo();
			}
			fragmentOrigin = NavDirection.fromDefault;
		}

		super.startLoading();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The view's player state goes into the same bundle that onCreateView restores from when
		// it inflates a new view.
		super.onSaveInstanceState(outState);

		((OneFileViewVideoView) view).saveState(outState);
	}

	// *****************************************
	// ************* Utility methods ***********
	// *****************************************

	@Override
	public void prepareMenu(final Menu menu, final MenuInflater menuInflater,
							final boolean menuStatus) {
		super.prepareMenu(menu, menuInflater, menuStatus);
	}

	@Override
	public OneFileViewFragment.ViewType getViewType() {
		return OneFileViewFragment.ViewType.Video;
	}


	// ************************************************** //
	// ************  Callback from Activity ************* //
	// ************************************************** //

	@Override
	public void onProgressChanged(final boolean playing, final int position, final int duration,
									final boolean seeking) {

		// position is in milliseconds and duration in seconds. For position 65000 and duration
		// 300, the bar shows 65 of 300 and the remaining label shows "-" plus 235 seconds. The bar
		// is left alone while the user is seeking, so the drag is not overwritten.
		if (playImage != null) {
			playImage.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (playButton != null) {
			playButton.setImageResource(playing ? R.drawable.selector_button_pause
					: R.drawable.selector_play);
		}

		if (progressBar != null && !seeking) {
			progressBar.setMax(duration);
			progressBar.setProgress(position / 1000);
		}

		if (timeTextView != null) {
			// Update seek time.
			timeTextView.setText(TimeFormatter.formatMillisAsTime(Integer.valueOf(position)));
		}

		if (totalTimeTextView != null) {
			// A negative duration means the length is unknown and shows "--:--".
			if (duration < 0) {
				totalTimeTextView.setText("--:--");
			} else {
				// Update remaining time
				final int remaining = duration - position / 1000;
				totalTimeTextView.setText("-" + TimeFormatter.formatSecondsAsTime(Integer.valueOf(remaining)));
			}
		}
	}

	@Override
	public void onBuffering(final int bufferProgress) {
		// bufferProgress is a percentage of the bar's max. With max 300 and 40 percent this gives
		// 120; multiplying before dividing keeps integer precision.
		progressBar.setSecondaryProgress(progressBar.getMax() * bufferProgress / 100);
	}

	/**
	 * Runs after a thumbnail is displayed. It resets the controls without null checks, and when a
	 * listener exists and visible is set, it clears visible and asks the listener to show the
	 * controls.
	 */
	public void onImageLoaded() {
		isPlaying = false;
		playButton.setImageResource(R.drawable.selector_play);
		progressBar.setProgress(0);
		timeTextView.setText(TimeFormatter.formatSecondsAsTime(Integer.valueOf(0)));
		totalTimeTextView.setText("-" + TimeFormatter.formatSecondsAsTime(Integer.valueOf(file.getLength())));
		if (listener != null && visible) {
			visible = false;
			listener.onShowControls();
		}
	}

	/**
	 * Rotation result: all parameters are ignored; the thumbnail path is cleared and the thumbnail
	 * is redrawn.
	 */
	@Override
	public void onResult(final String path, final int action, final int winWidth, final int winHeight, final boolean crop) {
		((OneFileViewVideoView) view).setThumbnailPath((String) null);
		((OneFileViewVideoView) view).displayThumbnail();
	}

	@Override
	public void onPlaybackError(final int errorCode, final int bitrate) {
		// The play icon and thumbnail are restored on every error, but the rest runs only while
		// playbackEnabled is still true.
		isPlaying = false;
		playButton.setImageResource(R.drawable.selector_play);
		((OneFileViewVideoView) view).displayThumbnail();

		// the error message is displayed only once per playback
		if (playbackEnabled) {
			// not connected and not available offline: don't display error message
			if (!NetworkHelper.isNetworkAvailable() && !OfflineFileManager.getInstance().getOfflineStatus(file.getId()).isReady()) {
				LOG.warn("onError", "An error is occurred but not connected, don't display error message");
				return;
			}

			// reset playback
			resetPlaybackUi();

			final int errorResId;

			final Activity activity = getActivity();

			// The host activity is cast to BaseActivity to close the loading popup.
			final BaseActivity baseActivity = (BaseActivity) activity;
			PopupManager.getInstance().closePopup(baseActivity, PopupManager.PopupType.LOADING);

			LOG.error("processError", "Error: " + errorCode + "," + bitrate);

			// Code 200 always gives the unrecognized-file message. Other codes are interpreted
			// only for hub files; every non-hub error gets the streaming message.
			if (errorCode == 200) {
				errorResId = R.string.fileNotRecognizedByApplication;
			} else if (file.getSource() == Backend.HUB) {
				// -286 and -224 match the codes getInitError returns for a refused hub
				// playback and for an unreachable hub or failed user-info update.
				if (errorCode == -286) {
					TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.NETWORK_KO, MediaType.Video);
					errorResId = R.string.errorVideoHubUnsufficientBitrateLabel;
				} else if (errorCode == -224) {
					TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.UNAVAILABLE, MediaType.Video);
					errorResId = R.string.errorVideoHubUnavailable;
				} else if (errorCode == -288 && LanWanDetector.getLanWanMode(false) == NetworkType.WAN) {
					LOG.error("onError", "Internal error detected in VLC => try to play with native player");
					// skip VLC and play again with the native player
					VlcLibraryManager.getInstance().skipLibVlc();
					((OneFileViewVideoView) view).setPlayerMode(RenderMode.NATIF_MODE);
					playVideo();
					return;
				} else {
					// Other hub codes, including -287, show the same message in both player modes;
					// only VLC mode also records a VLC error.
					TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.OTHER, MediaType.Video);
					if (((OneFileViewVideoView) view).getPlayerMode() == RenderMode.VLC_MODE) {
						TrackingManager.getInstance().trackVlcError();
						errorResId = R.string.errorVideoVlcLabel;
					} else {
						errorResId = R.string.errorVideoVlcLabel;
					}
				}
			} else {
				errorResId = R.string.errorStreamingVideoLabel;
			}

			final MessageDialog videoErrorDialog = new MessageDialog(getActivity());
			videoErrorDialog.setMessage(getString(errorResId));
			videoErrorDialog.setCancelable(false);
			videoErrorDialog.setPositiveButton(R.string.ok, new DismissDialogListener(this));
			videoErrorDialog.show();
			// Cleared after the dialog so that later errors of the same playback show no second
			// dialog.
			playbackEnabled = false;
		}
	}

	@Override
	public void onPlaybackStopped() {
		// The player is stopped explicitly before the controls are reset.
		isPlaying = false;
		((OneFileViewVideoView) view).stopPlayback(false);
		resetPlaybackUi();
	}

	@Override
	public void onPlaybackFailed() {
		// Only resets the controls; isPlaying is left unchanged.
		resetPlaybackUi();
	}

	@Override
	public void onPlaybackStarted() {
		// Re-enables the error dialog and shows the pause icon.
		isPlaying = true;
		playbackEnabled = true;
		playButton.setImageResource(R.drawable.selector_button_pause);

		// Stop the music that may be playing.
		AudioServiceManager.clearConnection().stopMusic();
	}

	// ************************************************** //
	// ************* Callback to Activity ************* //
	// ************************************************** //

	/**
	 * If backend is HUB, check if the user traffic is limited before play.
	 */
	@Override
	public int getInitError() {
		// Returns 0 when the file is ready offline, or when the session is valid and the file is
		// not a hub file reached outside the LAN. For a hub file on WAN: updateUserInfo false or
		// HUB_UNREACHABLE gives -224, a refused hub quota gives -286, and other mediation failures
		// or an invalid session give -287.
		if (!OfflineFileManager.getInstance().getOfflineStatus(file.getId()).isReady()) {
			if (SessionManager.getInstance().checkMediationSession(false)) {
				if (file.getSource() == Backend.HUB && LanWanDetector.getLanWanMode() != NetworkType.LAN) {
					try {
						if (SessionManager.getInstance().updateUserInfo()) {
							if (!NetworkLimitationManager.getInstance().canPlayFromHub(file)) {
								return -286;
							}
						} else {
							return -224;
						}
					} catch (MediationException e) {
						LOG.info("onVideoInitializing", "", e);
						if (e.getErrorType() == MediationException.MediationErrorCode.HUB_UNREACHABLE) {
							return -224;
						} else {
							return -287;
						}
					} catch (MediationBaseException e) {
						LOG.info("onVideoInitializing", "", e);
						return -287;
					}
				}
			} else {
				return -287;
			}
		}
		return 0;
	}


	/**
	 * Find the URI of the video to play.
	 */
	@Override
	public Uri getVideoUri() {
		// A ready offline copy is played from its cached local path; otherwise the backend URL is
		// requested. The result is null when neither gives a location, including when the URL
		// lookup throws.
		Uri videoUri = null;
		// If offline, get file path in the cache
		if (OfflineFileManager.getInstance().getOfflineStatus(file.getId()).isReady()) {
			String cachedFilePath = CacheManager.getInstance().getLocalFileUri(file.getId());
			LOG.debug("onGetUri", "Get file Uri from offline cache : " + cachedFilePath);
			if (cachedFilePath != null) {
				videoUri = Uri.fromFile(new File(cachedFilePath));
			}
		} else {
			String videoUrl;
			try {
				videoUrl = FileUrlResolver.getInstance().getVideoUrl(file.getId());
			} catch (MediationBaseException e) {
				LOG.info("onGetUri", "", e);
				videoUrl = null;
			}
			LOG.debug("onGetUri", "Get file Uri from backend : " + videoUrl);
			if (videoUrl != null) {
				videoUri = Uri.parse(videoUrl);
			}
		}

		return videoUri;
	}


	@Override
	public boolean hasPlayerControls() {
		return true;
	}

	@Override
	public void beginSwipe() {
		super.beginSwipe();
		// During a swipe both the placeholder and the thumbnail are shown, so no live video
		// surface is visible while pages move.
		placeholder.setVisibility(View.VISIBLE);
		((OneFileViewVideoView)view).findViewById(R.id.videoThumb).setVisibility(View.VISIBLE);

	}

	@Override
	public void endSwipe() {
		super.endSwipe();
		// The thumbnail is hidden again only when the player is playing or paused; otherwise it
		// stays shown as the page's image.
		placeholder.setVisibility(View.GONE);
		if (((OneFileViewVideoView) view).isPlaying() || ((OneFileViewVideoView) view).isPaused()) {
			// hide the thumbnail while a video is playing or paused
			((OneFileViewVideoView) view).findViewById(R.id.videoThumb).setVisibility(View.GONE);
		}
	}

	/**
	 * The Class LoadImageTask.
	 */
	private class LoadImageTask extends ActivityTask<Void, Void, String> {

		/**
		 * Init a LoadImageTask.
		 * 
		 * @param activity
		 *            the activity
		 */
		public LoadImageTask(final Activity activity) {
			super(activity);
		}

		@Override
		public boolean isCancellable() {
			// Lets the task manager cancel an earlier thumbnail load.
			return true;
		}

		@Override
		protected String doInBackground(final Void... params) {
			// Returns the cached thumbnail path only when it is already downloaded; otherwise it
			// returns null and nothing is drawn.
			String path = null;
			if (file == null) {
				LOG.error("loadImage", "File is null !");
			} else if (CacheManager.getInstance()
					.isThumbnailDownloaded((file.getId()))) {
				path = CacheManager.getInstance().getThumbnailUri(file.getId());
			}
			return path;
		}

		/**
		 * Show image.
		 * 
		 * @param path
		 *            the path
		 */
		@Override
		protected void handleResult(final String path) {

			// Null results, cancelled tasks and loads that finish after playback began are
			// dropped, so a late thumbnail never covers a running video.
			if (path != null && !isCancelled() && !isPlaying) {
				((OneFileViewVideoView) view).setThumbnailPath(path);
				((OneFileViewVideoView) view).displayThumbnail();
				onImageLoaded();
			}
		}
	}

}
