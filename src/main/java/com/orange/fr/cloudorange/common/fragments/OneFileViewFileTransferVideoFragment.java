/*
 * Plays a transferred video file in the native player of the one-file view, with a bottom toolbar
 * of play, stop and seek controls. The cursor constructor, or onCreateView after re-creation,
 * inflates the video layout and starts loading the thumbnail. startLoading shows the thumbnail and
 * registers this fragment as the player listener, and stopLoading removes it and stops playback.
 * While registered, player callbacks drive the widgets that createToolBar builds: play icon,
 * elapsed and remaining time, progress and buffering. Playback errors raise at most one dialog
 * until playback starts again, and the video URI is parsed from filePath.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.model.CursorColumn;
import com.orange.fr.cloudorange.common.model.RenderMode;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;
import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;
import com.orange.fr.cloudorange.common.views.VideoPlayerListener;

/**
 * View to display videos wrapper
 *
 */
@SuppressLint("ValidFragment")
public class OneFileViewFileTransferVideoFragment extends OneFileViewFileTransferFragment implements VideoPlayerListener {

    private static final AppLogger logger = AppLogger.forClass(OneFileViewFileTransferVideoFragment.class);

   

    // Controls to manage the video
    ImageButton playButton;
    /**
     * These toolbar widgets are assigned in createToolBar and stay null until it runs; the player
     * callbacks below write to them.
     */
    TextView timeTextView;
    TextView totalTimeTextView;
    ProgressBar progressBar;
    /**
     * Cleared once an error dialog is shown and set again in onPlaybackStarted, so repeated errors
     * produce a single dialog.
     */
    boolean errorDialogEnabled = true;
    /**
     * Overlay play icon from the video layout; it is looked up whenever the layout is inflated and
     * shown only while not playing.
     */
    View playIcon;
    private ImageButton stopButton;
    private ImageButton nextButton;
    private ImageButton previousButton;

    /**
     * Thumbnail URI from the cursor row; it is saved in the bundle so loadThumbnail can reuse it
     * after re-creation.
     */
    private String thumbUri;

    private static String bundleThumbUriKey = "BundleThumbUri";

    public OneFileViewFileTransferVideoFragment() {

    }

    /**
     * Inflates the view here, so onCreateView inflates only when the no-argument constructor was
     * used.
     */
    public OneFileViewFileTransferVideoFragment(final Context context, final Cursor cursor) {

        super(context, cursor);

        thumbUri = cursor.getString(CursorColumn.thumbUri.ordinal());
        // create view
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_video, null);
        playIcon = view.findViewById(R.id.image_play);

        ((OneFileViewVideoView) view).setPlayerMode(RenderMode.NATIF_MODE);
        loadThumbnail();
    }

    /**
     * Hides the thumbnail, then asks the shared ImageLoader to fill it from thumbUri, cached in
     * memory, with the video list icon shown while loading.
     */
    private void loadThumbnail() {

    	 ((OneFileViewVideoView) view).setThumbnailVisible(false);

        final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnLoading(R.drawable.icon_video_list).build();
        ImageLoader.getInstance().displayImage(thumbUri, ((OneFileViewVideoView) view).getThumbnail(), displayOptions);

    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        if (view == null) {
            view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_video, null);
            playIcon = view.findViewById(R.id.image_play);
            loadThumbnail();
        }
        ((OneFileViewVideoView) view).displayThumbnail();
        return view;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View createToolBar(final int width, final int height) {
        // A null view is only logged; toolbar creation goes on and playIcon stays unset, so the
        // overlay gets no listener.
        if (view == null) {
            logger.error("getToolBar", "Current view is null");
        }

        final View toolBar = View.inflate(MyCo.getAppContext(), R.layout.toolbar_bottom_for_music, null);

        timeTextView = (TextView) toolBar.findViewById(R.id.timeTextView);
        totalTimeTextView = (TextView) toolBar.findViewById(R.id.totalTimeTextView);

        // Play button
        playButton = (ImageButton) toolBar.findViewById(R.id.playButton);
        // Each control may be missing from the layout, so every lookup is null-checked before it
        // is wired.
        if (playButton != null) {
            playButton.setOnClickListener(new FileTransferPlayListener(this));
            playButton.setImageResource(R.drawable.selector_play);
            playButton.setEnabled(true);
        }

        if (playIcon != null) {
            playIcon.setOnClickListener(new FileTransferOverlayPlayListener(this));
        }

        // Stop button
        stopButton = (ImageButton) toolBar.findViewById(R.id.stopButton);
        if (stopButton != null) {
            stopButton.setOnClickListener(new FileTransferStopListener(this));
        }

        // Progress bar
        progressBar = (SeekBar) toolBar.findViewById(R.id.progressBar1);
        if (progressBar != null) {
            // The whole toolbar and the bar itself get separate touch listeners, both bound to
            // this fragment.
            toolBar.setOnTouchListener(new FileTransferSeekBarTouchListener(this));
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            progressBar.setOnTouchListener(new FileTransferSeekListener(this));
        }

        // Next button
        nextButton = (ImageButton) toolBar.findViewById(R.id.nextButton);
        // Next and previous are disabled and made non-clickable, and nothing here enables them
        // again.
        if (nextButton != null) {
            nextButton.setClickable(false);
            nextButton.setEnabled(false);
        }

        // Previous button
        previousButton = (ImageButton) toolBar.findViewById(R.id.previousButton);
        if (previousButton != null) {
            previousButton.setClickable(false);
            previousButton.setEnabled(false);
        }

        if (totalTimeTextView != null) {
            // Total time starts at zero seconds until onProgressChanged reports a duration.
            totalTimeTextView.setText(TimeFormatter.formatSecondsAsTime(0));
        }
        return toolBar;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(bundleThumbUriKey, thumbUri);

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(bundleThumbUriKey)) {
                thumbUri = savedInstanceState.getString(bundleThumbUriKey);
            }

        }
    }

    /**
     * Reloads the thumbnail each time the page becomes active, then registers this fragment for
     * player callbacks before the superclass starts loading.
     */
    @Override
    public void startLoading() {
        loadThumbnail();
        ((OneFileViewVideoView) view).displayThumbnail();
        ((OneFileViewVideoView) view).setPlayerListener(this);
        super.startLoading();
    }


    /**
     * Method to call to properly dismiss video player.
     */
    @Override
    public void stopLoading(final boolean left) {
        // The listener is cleared before playback stops, so player callbacks after this point do
        // not reach this fragment's widgets; stopPlayback receives the inverse of left.
        logger.debug("onHidden", "Detach video view");

        ((OneFileViewVideoView) view).setPlayerListener((VideoPlayerListener) null);

        // Stop playback.
        ((OneFileViewVideoView) view).stopPlayback(!left);
        super.stopLoading(left);
    }


    @Override
    public ViewType getViewType() {
        return ViewType.Video;
    }


    /**
     * Position arrives in milliseconds and duration in seconds, as the conversions below show; for
     * example, position 65000 and duration 180 set progress 65 of 180 and remaining time as minus
     * 115 seconds.
     */
    @Override
    public void onProgressChanged(final boolean playing, final int position, final int duration, final boolean isLiveStreaming) {
        // Update widgets

        if (playIcon != null) {
            playIcon.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (playButton != null) {
            playButton.setImageResource(playing ? R.drawable.selector_button_pause : R.drawable.selector_play);
        }

        if (progressBar != null) {
            // For live streams the bar is left untouched, while the time labels still update.
            if (!isLiveStreaming) {
                progressBar.setMax(duration);
                progressBar.setProgress(position / 1000);
            }
        }

        if (timeTextView != null) {
            timeTextView.setText(TimeFormatter.formatMillisAsTime(position));
        }

        if (totalTimeTextView != null) {
            // Total time is not ready, display default value otherwise display it.
            if (duration < 0) {
                totalTimeTextView.setText("--:--");
            } else {
                totalTimeTextView.setText("-" + TimeFormatter.formatSecondsAsTime(duration - position / 1000));
            }
        }
    }

    @Override
    public void onBuffering(final int percent) {
        // Scales the buffered percent to the bar's maximum with integer division; for example, a
        // maximum of 180 at 50 percent gives 90.
        progressBar.setSecondaryProgress((progressBar.getMax() * percent) / 100);
    }

    /**
     * Resets the play icon, the progress and both time labels to zero after a failed start.
     */
    @Override
    public void onPlaybackFailed() {
        playButton.setImageResource(R.drawable.selector_play);
        progressBar.setProgress(0);
        timeTextView.setText(TimeFormatter.formatSecondsAsTime(0));
        totalTimeTextView.setText(TimeFormatter.formatSecondsAsTime(0));
    }

    @Override
    public void onPlaybackError(final int what, final int extra) {
        playButton.setImageResource(R.drawable.selector_play);

        ((OneFileViewVideoView) view).displayThumbnail();
        // Only the first error after a playback start shows a dialog; later errors just reset the
        // play icon and the thumbnail.
        if (errorDialogEnabled) {
            // Closes any loading popup first; the cast requires the host to be a BaseActivity.
            PopupManager.getInstance().closePopup((BaseActivity) getActivity(), PopupManager.PopupType.LOADING);

            logger.error("processError", "Error: " + what + "," + extra);
            int message;

            // Error code 200 selects the unrecognized-file message, and any other code gets the
            // generic video error.
            if (what == 200) {
                message = R.string.fileNotRecognizedByApplication;
            } else {
                message = R.string.errorVideoLabel;
            }
            final MessageDialog dialog = new MessageDialog(getActivity());
            dialog.setMessage(getString(message));
            dialog.setCancelable(false);
            // The dialog cannot be cancelled, so the user has to confirm with OK, which a listener
            // bound to this fragment handles.
            dialog.setPositiveButton(R.string.ok, new DialogDismissListener(this));
            dialog.show();

            // Only one error dialog until playback starts again
            errorDialogEnabled = false;
        }
    }

    @Override
    public void onPlaybackStopped() {

    }

    @Override
    public void onPlaybackStarted() {
        // Allow the error dialog again.
        errorDialogEnabled = true;

        playButton.setImageResource(R.drawable.selector_button_pause);

        // Stops music from the audio service so it does not play over the video.
        AudioServiceManager.clearConnection().stopMusic();
    }

    @Override
    public int getInitError() {
        return 0;
    }

    @Override
    public Uri getVideoUri() {
        return Uri.parse(filePath);
    }

    @Override
    public boolean hasPlayerControls() {
        return true;
    }
}
