/*
 * Plays one video inside a pager page, with a thumbnail and play button shown until playback
 * starts. togglePlayback first runs an AsyncTask that opens a cancelable loading popup, then asks
 * the player's view listener for an init error and a URI in the background, and finally loads,
 * seeks and starts the player on the UI thread. While initialized is true, scheduleUpdate posts a
 * delayed refresher, and reportPlaybackState pushes position, duration and live state to the view
 * listener. onLoadFinished, onLoadFailed, page changes, a cancelled loading popup, detach and
 * stopPlayback all clear initialized; onLoadFinished and stopPlayback also bring the thumbnail
 * back. currentPosition in milliseconds and duration survive configuration changes through
 * saveState and restoreState.
 */
package com.orange.fr.cloudorange.common.views;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.model.RenderMode;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

public class OneFileViewVideoView extends OneFileViewBaseView implements DialogListener, PagerStateListener {

    private static final AppLogger LOG = AppLogger.forClass(OneFileViewVideoView.class);

    /**
     * Obtained from playerComponent in setPlayerMode and null until then; most methods check for
     * that.
     */
    VideoPlayer player;
    private String thumbnailPath;
    private ImageView thumbnail;
    private View playButton;
    /**
     * Kept so setPlayerMode can attach it to each new player the component returns.
     */
    private VideoPlayerListener playerListener;

    /**
     * Bound to the looper of the thread that constructs the view; scheduleUpdate posts the
     * refresher through it.
     */
    private final Handler handler = new Handler();

    /**
     * True from a successful init task until a stop or load end. It gates refreshing, position
     * tracking and whether togglePlayback starts a new init task.
     */
    boolean initialized = false;
    /**
     * Changed only by togglePlayback and a successful init task; isPaused returns it as is.
     */
    private boolean paused = false;
    private boolean liveStream = false;

    /**
     * Playback position in milliseconds, -1 when unknown; startStreaming seeks to it when set.
     */
    private int currentPosition = -1;
    private int duration = -1;
    private int pendingPosition = -1;

    /**
     * When false, displayThumbnail leaves the current image untouched and only switches
     * visibility.
     */
    private boolean thumbnailVisible = true;

    private VideoPlayerComponent playerComponent;
    /**
     * Cast to BaseActivity whenever the loading popup is opened or closed, so the hosting context
     * must be one.
     */
    private Context context;

    private MediaPlayer.OnErrorListener errorListener = new VideoErrorListener(this);

    public OneFileViewVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LOG.info("GalleryVideoView", "Instantiate new GalleryVideoView");
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    protected void onFinishInflate() {
        this.playButton = findViewById(R.id.image_play);
        this.thumbnail = (ImageView) findViewById(R.id.videoThumb);
        this.playerComponent = (VideoPlayerComponent) findViewById(R.id.surface_view);

        super.onFinishInflate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG.info("GalleryVideoView", "Configuration changed");

        //Report current position before the configuration change
        reportPosition();

        // The position is pushed to the listener before the base handling so the listener holds it
        // across the change; the player is then asked to refresh its display.
        super.onConfigurationChanged(newConfig);

        //Refresh player display
        if(this.player != null){
            this.player.refreshDisplay();
        }
    }

    public void setPlayerMode(RenderMode playerMode) {
        LOG.debug("setPlayerMode", "Set player mode : " + playerMode);

        if(playerComponent != null) {
            playerComponent.setPlayerMode(playerMode);
            // A mode change can yield a different player, so the state listener and any stored
            // playerListener are attached again to whatever the component now returns.
            player = playerComponent.getVideoPlayer();
            this.player.setStateListener(this);

            if(this.playerListener != null){
                this.player.setPlayerListener(this.playerListener);
            }
        }
    }

    /**
     * <p> getPlayerMode.</p>
     *
     * @return a {@link RenderMode} object.
     */
    public RenderMode getPlayerMode() {
        // Falls back to NATIF_MODE when inflation did not find the component.
        RenderMode playerMode = RenderMode.NATIF_MODE;
        if(playerComponent != null) {
            playerMode = playerComponent.getPlayerMode();
        }
        return playerMode;
    }

    /**
     * <p> Setter for the field <code>thumbnailPath</code>.</p>
     *
     * @param thumbnailPath a {@link String} object.
     */
    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    /**
     * <p> Getter for the field <code>thumbnail</code>.</p>
     *
     * @return a {@link android.widget.ImageView} object.
     */
    public ImageView getThumbnail() {
        return thumbnail;
    }

    /**
     * <p> setThumbnailVisible.</p>
     *
     * @param thumbnailVisible a boolean.
     */
    public void setThumbnailVisible(boolean thumbnailVisible) {
        this.thumbnailVisible = thumbnailVisible;
    }

    /**
     * Display video thumbnail
     */
    public void displayThumbnail() {
        // A null path or an exception while decoding falls back to the default video icon,
        // centered. Whatever thumbnailVisible is, the thumbnail view is shown and the player
        // hidden.
        if (thumbnailVisible) {
            if(thumbnailPath ==null){
                LOG.warn("displayThumbnail", "Current thumbnail is null, display default image");
                thumbnail.setImageResource(R.drawable.icon_ofv_video);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER);
            }else{
                try {
                    thumbnail.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
                } catch (Exception e) {
                    LOG.error("displayThumbnail", "Error when decoding image", e);
                    thumbnail.setImageResource(R.drawable.icon_ofv_video);
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        }
        thumbnail.setVisibility(VISIBLE);
        if(this.player != null) {
            this.player.setVisibility(GONE);
        }
    }

    public void togglePlayback() {
        // There are three paths. A non-playable player shows its error message and stops without
        // keeping the position; a first start runs VideoInitTask; otherwise playback flips between
        // pause and resume and a refresh is scheduled.
        if (this.player.isPlayable()) {

            //Start video
            if (!initialized) {
                // The task opens the loading popup and completes the start in onPostExecute.
                new VideoInitTask().execute();
            } else {
                if (this.player != null) {
                    if (this.player.isPlayingVideo()) {
                        //Pausing playback
                        paused = true;
                        player.pauseVideo();
                        if (playButton != null) {
                            playButton.setVisibility(VISIBLE);
                        }
                    } else {
                        //Resuming x stopped playback
                        paused = false;
                        player.startVideo();
                        if (playButton != null) {
                            playButton.setVisibility(GONE);
                        }
                        this.player.setVisibility(VISIBLE);
                    }
                }

                scheduleUpdate();
            }

        } else {
            //Display toast and stop video
            CloudUtils.showToastMessage(this.player.getErrorMessage(), Toast.LENGTH_LONG);
            stopPlayback(false);
        }
    }

    final void reportPlaybackState() {
        //Update position
        if (this.player != null && this.player.isPlayingVideo()) {
            // A player that reports playing counts as a started session even if the init task did
            // not set the flag.
            this.initialized = true;
        }
        if (this.initialized) {
            if (!this.liveStream) {
                if(this.player!=null){
                    long currentPosition = this.player.getVideoPosition();
                    // Zero or negative positions are ignored, keeping the last good or restored
                    // value.
                    if (currentPosition > 0) {
                        this.currentPosition = (int) currentPosition;
                    }
                }
            } else {
                // Live streams take pendingPosition instead of asking the player, and only when it
                // is above 0.
                if (this.pendingPosition > 0) {
                    this.currentPosition = this.pendingPosition;
                }
            }

            // Duration is fetched only while still unknown and divided by 1000 after the cast to
            // int. Example: 125400 becomes 125.
            if(duration <= 0 && this.player != null) {
                long duration = this.player.getVideoDuration();
                if (duration > 0) {
                    this.duration = ((int) duration / 1000);
                }
            }
        }

        // The listener is notified on every call, even when not initialized, so stopPlayback also
        // pushes its final state through here.
        if(this.player != null && this.player.getViewListener() != null) {
            // Update view listener
            this.player.getViewListener().onProgressChanged(this.player.isPlayingVideo(), currentPosition, this.duration, this.liveStream);
        }
    }

    final void scheduleUpdate() {

        if(this.player != null){
            // Nothing is posted when the player is missing or playback is not initialized; each
            // call posts a single refresher 100 ms later.
            VideoViewRefresher refresher = new VideoViewRefresher(this);
            if(this.initialized){
                handler.postDelayed(refresher, 100);
            }
        }
    }

    public void refreshLiveState() {
        // Caches the player's live flag; seekTo clears it.
        this.liveStream = isLiveStream();
    }

    /**
     * <p> isLiveStream.</p>
     *
     * @return a boolean.
     */
    public boolean isLiveStream() {
        boolean isLiveStream;

        if(this.player != null) {
            isLiveStream = this.player.isLiveStream();
        }else{
            isLiveStream = false;
        }
        return isLiveStream;
    }

    public void seekTo(int seconds) {
        // A value of 0 is ignored. Otherwise the position is stored in milliseconds (42 becomes
        // 42000) so a later startStreaming seeks there too, and the live flag is cleared.
        if (seconds != 0) {
            this.liveStream = false;
            this.currentPosition = seconds * 1000;
            if(this.player != null){
                this.player.seekVideoTo(seconds * 1000);
            }

            scheduleUpdate();
        }
    }

    public void setPlayerListener(VideoPlayerListener listener) {
        // Stored even without a player so setPlayerMode can apply it later.
        playerListener = listener;
        if (player != null) {
            player.setPlayerListener(listener);
        }
    }

    public void stopPlayback(boolean updatePosition) {
        // Free current video Loading popup
        PopupManager.getInstance().closePopup((BaseActivity) context, PopupManager.PopupType.LOADING);

        // initialized is cleared and the player stopped before reportPlaybackState, because that
        // method sets initialized back to true if the player still reports playing. With
        // updatePosition false the position becomes -1, so the next start begins without a seek.
        this.initialized = false;
        if(this.player != null) {
            this.player.stopVideo();
        }

        if (!updatePosition) {
            currentPosition = -1;
        }
        displayThumbnail();
        reportPlaybackState();

        if(this.player != null && this.player.getViewListener() != null){
            this.player.getViewListener().onPlaybackStopped();
        }
    }

    public boolean isPlaying() {
        return this.player != null && this.player.isPlayingVideo();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching also discards the position and closes any loading popup through stopPlayback.
        stopPlayback(false);
    }

    /**
     * <p> saveState.</p>
     *
     * @param data a {@link Bundle} object.
     */
    public void saveState(Bundle data) {
        // Only known values are written; restoreState reads them back with getLong and casts them
        // to int.
        if (currentPosition != -1) {
            data.putLong("BundleCurrentPosition", currentPosition);
            LOG.info("GalleryVideoView", "Save position to '" + currentPosition + "'");
        }

        if (this.duration != -1) {
            data.putLong("BundleDuration", duration);
            LOG.info("GalleryVideoView", "Save duration to '" + this.duration + "'");
        }
    }

    private void reportPosition() {
        // Pushes only when position and duration are both known and a view listener exists;
        // restoreState and configuration changes use this path.
        if (currentPosition != -1 && duration > 0 && this.player != null && this.player.getViewListener() != null) {
            // Update view listener
            this.player.getViewListener().onProgressChanged(this.player.isPlayingVideo(), currentPosition, duration, liveStream);
        }
    }

    /**
     * <p> restoreState.</p>
     *
     * @param savedInstanceState a {@link Bundle} object.
     */
    public void restoreState(Bundle savedInstanceState) {
        // Keys missing from the bundle leave the current values as they are.
        if (savedInstanceState.containsKey("BundleCurrentPosition")) {
            currentPosition = (int) savedInstanceState.getLong("BundleCurrentPosition");
            LOG.info("GalleryVideoView", "Restore position to '" + currentPosition + "'");
        }

        if (savedInstanceState.containsKey("BundleDuration")) {
            duration = (int) savedInstanceState.getLong("BundleDuration");
            LOG.info("GalleryVideoView", "Restore duration to '" + duration + "'");
        }
        reportPosition();
    }

    /** {@inheritDoc} */
    @Override
    public void onDialogShow(PopupManager.PopupType popupType) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDialogDismiss(PopupManager.PopupType popupType) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType popupType, PopupManager.ButtonType buttonType) {
    }

    /** {@inheritDoc} */
    @Override
    public void onDialogCancel(PopupManager.PopupType popupType) {
        // Cancelling the loading popup opened by VideoInitTask aborts the start and discards the
        // position.
        if(PopupManager.PopupType.LOADING == popupType) {
            stopPlayback(false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDialogCreated(Dialog dia, PopupManager.PopupType popupType) {
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadStarted() {
        // Free current video Loading popup
        PopupManager.getInstance().closePopup((BaseActivity) context, PopupManager.PopupType.LOADING);
        //Display video
        this.thumbnail.setVisibility(GONE);

        if (this.playButton != null) {
            this.playButton.setVisibility(GONE);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadFinished() {
        // End of playback returns to the thumbnail and play button and resets initialized and the
        // position, so the next togglePlayback runs VideoInitTask again with no seek.
        this.thumbnail.setVisibility(VISIBLE);
        if(this.player != null) {
            this.player.setVisibility(GONE);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(VISIBLE);
        }
        initialized = false;
        currentPosition = -1;

        if(this.player != null && this.player.getViewListener() != null){
            this.player.getViewListener().onPlaybackStopped();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPageChanged(int oldPosition, int newPosition) {
        // Leaving the page only clears the session flag here, without stopping the player; the
        // view listener receives the old and new page positions through onPlaybackError.
        this.initialized = false;
        if(this.player != null && this.player.getViewListener() != null){
            this.player.getViewListener().onPlaybackError(oldPosition, newPosition);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onLoadFailed() {
        // A failed load clears initialized and notifies the view listener; the thumbnail is not
        // restored here.
        this.initialized = false;
        if(this.player != null && this.player.getViewListener() != null){
            this.player.getViewListener().onPlaybackFailed();
        }
    }

    /**
     * Runs the listener checks off the UI thread, then starts playback in onPostExecute on the UI
     * thread. videoUri is written in doInBackground and read in startStreaming, and AsyncTask runs
     * the second after the first.
     */
    private class VideoInitTask extends AsyncTask<Void, Void, Integer> {

        private Uri videoUri = null;

        @Override
        protected Integer doInBackground(Void... unused) {
            // 0 means success. A non-zero init error from the view listener is returned unchanged,
            // and -287 marks a missing URI or any exception in these steps.
            Integer error = 0;

            try {
                //Init error
                if(OneFileViewVideoView.this.player != null && OneFileViewVideoView.this.player.getViewListener() != null){
                    error = OneFileViewVideoView.this.player.getViewListener().getInitError();
                    if (error != 0) {
                        return error;
                    }
                }

                //Video Uri
                if(OneFileViewVideoView.this.player != null && OneFileViewVideoView.this.player.getViewListener() != null) {
                    videoUri = OneFileViewVideoView.this.player.getViewListener().getVideoUri();
                }

                if (videoUri == null) {
                    LOG.error("VideoInitTask.doInBackground", "Video Uri is null");
                    error = -287;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = -287;
            }
            return error;
        }

        @Override
        protected void onPostExecute(Integer error) {
            // initialized is set before startStreaming because scheduleUpdate posts nothing while
            // it is false.
            if (error == 0) {
                //Start video
                initialized = true;
                paused = false;

                if (startStreaming()) {
                    if(OneFileViewVideoView.this.player != null && OneFileViewVideoView.this.player.getViewListener() != null) {
                        OneFileViewVideoView.this.player.getViewListener().onPlaybackStarted();
                    }

                    if (playButton != null) {
                        playButton.setVisibility(GONE);
                    }
                } else {
                    // A failed start goes through stopPlayback, which also closes the loading
                    // popup and drops the position.
                    stopPlayback(false);
                }

            } else {
                // Free current video Loading popup
                PopupManager.getInstance().closePopup((BaseActivity) context, PopupManager.PopupType.LOADING);
                // Both a listener init error and the missing-URI failure are reported here.
                if(OneFileViewVideoView.this.player != null && OneFileViewVideoView.this.player.getViewListener() != null) {
                    OneFileViewVideoView.this.player.getViewListener().onPlaybackError(error, -1);
                }
            }
            super.onPostExecute(error);
        }

        @Override
        protected void onPreExecute() {
            // The loading popup routes cancellation to onDialogCancel. It is closed by
            // onLoadStarted, stopPlayback or a failed start in onPostExecute.
            PopupManager.getInstance().newPopupBuilder((BaseActivity) context, PopupManager.PopupType.LOADING)
                .setData(OneFileViewVideoView.this)
                .setDismissable(true)
                .setCancelable(Boolean.valueOf(true))
                .show();

            super.onPreExecute();
        }

        /**
         * <p> startStreamingVideo.</p>
         * @return a boolean.
         */
        public boolean startStreaming() {
            // videoUri is non-null here, since doInBackground returns 0 only after obtaining it.
            // The method loads, seeks to any remembered position in milliseconds and then starts;
            // startVideo's result decides success, and with no player it returns false.
            boolean success = false;

            if(OneFileViewVideoView.this.player != null){
                OneFileViewVideoView.this.player.loadVideo(videoUri.toString());
            }

            if(OneFileViewVideoView.this.player != null && currentPosition != -1) {
                LOG.debug("[startStreamingVideo] Seek to " + currentPosition + " ms");
                OneFileViewVideoView.this.player.seekVideoTo(currentPosition);
            }

            if(OneFileViewVideoView.this.player != null){
                success = OneFileViewVideoView.this.player.startVideo();
                OneFileViewVideoView.this.player.setVisibility(VISIBLE);
                scheduleUpdate();
            }
            return success;
        }
    }
}
