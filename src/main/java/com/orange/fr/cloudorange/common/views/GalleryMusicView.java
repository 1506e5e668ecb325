/*
 * Shows one audio file with cover art, a play button, a progress bar and time labels, and drives
 * playback through AudioServiceManager. setFile records the file and loads the cover off the UI
 * thread. bindViews stores the controls and immediately runs handleClick. handleClick and the two
 * tasks check the uplink bitrate for hub files off the LAN; they then either register a new player
 * listener, through which the audio service reports back, or play the single track or the current
 * action's playlist. updateControls turns each reported player state into the button icon, overlay
 * visibility and loading popup, and isLoadingShown keeps popup shows and closes paired.
 */
package com.orange.fr.cloudorange.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.fragments.OneFileViewCallback;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.TaskListener;
import com.orange.fr.cloudorange.common.services.audio.PlayerStateListener;
import com.orange.fr.cloudorange.common.services.audio.PlaylistFsecureMediaplayer;
import com.orange.fr.cloudorange.common.services.audio.Releasable;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.LanWanDetector;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;

public class GalleryMusicView extends OneFileViewBaseView implements TaskListener, ItemCallback {

    static final AppLogger log = AppLogger.forClass(GalleryMusicView.class);
    private String fileName;
    String fileId;
    private FileDto file;
    private String playbackSource;
    /**
     * Static, so the value is shared by every instance rather than held per view.
     */
    private static boolean autoPlay = false;

    Universe mediaType;

    private Releasable playerHandle;
    private boolean useLocalSource;
    private ReturnSource playbackOptions;
    private boolean isLoadingShown = false;

    /**
     * Starts as INVALID, which PlaybackCheckTask treats the same as STOPPED when deciding whether
     * to register a new player.
     */
    private PlaylistFsecureMediaplayer.PlayerState playerStatus = PlaylistFsecureMediaplayer.PlayerState.INVALID;

    private boolean isPrepared = false;

    OneFileViewCallback hostFragment;

    /**
     * Set by PlaybackCheckTask before it registers a player; while true, PAUSED or STOPPED reports
     * leave the play overlay and button as they are.
     */
    boolean playRequested = false;

    PlayerStateListener playerListener = null;

    private ImageButton playButton;
    ProgressBar progressBar;
    TextView durationView;
    TextView positionView;
    /**
     * Created with the view, so its messages are handled on the thread that built it.
     * checkUplinkBitrate uses it to send a STOPPED state from background task code.
     */
    private StatusHandler statusHandler = new StatusHandler();
    private Context context;
    public GalleryMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    public static boolean isAutoPlay() {
        return autoPlay;
    }


    public void setPlaybackSource(String playbackSource) {
        this.playbackSource = playbackSource;
    }

    public static void setAutoPlay(boolean autoPlay) {
        Universe currentUniverse = ActionStackManager.getInstance().getCurrentUniverse();
        // Auto play is stored only when the current universe is MUSIC. For example,
        // setAutoPlay(true) while another universe is active stores false.
        GalleryMusicView.autoPlay = autoPlay && (currentUniverse == Universe.MUSIC);
    }

    public void setMediaType(Universe mediaType) {
        this.mediaType = mediaType;
    }

    public void setUseLocalSource(boolean useLocalSource) {
        this.useLocalSource = useLocalSource;
    }



    /**
     * Updates the GUI based on the player state.
     *
     * @param newPlayerStatus the new player state
     * @param id id of the file the state belongs to
     */


    public void updateControls(PlaylistFsecureMediaplayer.PlayerState newPlayerStatus, String id) {

        // The play overlay is looked up on every call; the PREPARED branch below uses it without a
        // null check.
        View view = findViewById(R.id.image_play);
        // States reported for another file, or with a null id, take the else branch and reset this
        // view to its idle look.
        if (CloudUtils.equalsNullable(fileId, id)) {

            playerStatus = newPlayerStatus;
            // PREPARING shows the loading popup once; isLoadingShown stops a second show while it
            // stays open.
            if ((playerStatus == PlaylistFsecureMediaplayer.PlayerState.PREPARING) && !isLoadingShown) {
                if (!isLoadingShown) {
                    isLoadingShown = true;
                    PopupManager.getInstance().showPopup((BaseActivity) context,
                            PopupManager.PopupType.LOADING);
                }
            } else {
                // Any other state closes a popup this view opened, before the controls are
                // updated.
                if ((playerStatus != PlaylistFsecureMediaplayer.PlayerState.PREPARING) && isLoadingShown) {
                    log.debug("updateControl", "popup dismiss");
                    PopupManager.getInstance().closePopup((BaseActivity) context,
                            PopupManager.PopupType.LOADING);
                    isLoadingShown = false;
                }
                if (playerStatus == PlaylistFsecureMediaplayer.PlayerState.PLAYING) {
                    if (playButton != null) {
                        playButton.setImageResource(R.drawable.selector_button_pause);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                } else if ((playerStatus == PlaylistFsecureMediaplayer.PlayerState.PAUSED)
                        || (playerStatus == PlaylistFsecureMediaplayer.PlayerState.STOPPED)) {
                    // While a play request is pending, a PAUSED or STOPPED report does not switch
                    // back to the play icon.
                    if (!playRequested) {
                        if (playButton != null) {
                            playButton.setImageResource(R.drawable.selector_play);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (playerStatus == PlaylistFsecureMediaplayer.PlayerState.PREPARED) {
                    view.setVisibility(View.GONE);
                }
            }
        } else {
            // Another file's state means this track is not playing. Progress and position are
            // zeroed, and the duration shows the file's length, or 0:00-style zero time when there
            // is no file.
            playerStatus = PlaylistFsecureMediaplayer.PlayerState.STOPPED;
            if (isLoadingShown) {
                PopupManager.getInstance().closePopup((BaseActivity) context,
                        PopupManager.PopupType.LOADING);
                isLoadingShown = false;
            }
            if (playButton != null) {
                playButton.setImageResource(R.drawable.selector_play);
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setMax(0);
                progressBar.setProgress(0);
            }
            if (positionView != null) {
                positionView.setText(TimeFormatter.formatSecondsAsTime(0));
            }
            if (durationView != null) {
                if (file!=null){
                    durationView.setText(TimeFormatter.formatSecondsAsTime(file.getLength()));
                }else {
                    durationView.setText(TimeFormatter.formatSecondsAsTime(0));
                }

            }
            if (isLoadingShown) {
                PopupManager.getInstance().closePopup((BaseActivity) context,
                        PopupManager.PopupType.LOADING);
                isLoadingShown = false;
            }
        }
    }
    /**
     * Registers the player listener if none is registered yet.
     */
    public void startPlayer() {
        // Passes false, so registerPlayer does nothing once a listener exists.
        registerPlayer(false);
    }

    public void registerPlayer(boolean forcePlayPlaylist) {
        // A forced call replaces an existing listener: releasePlayer disconnects the old handle
        // before the new observer is registered.
        if (playerListener == null || forcePlayPlaylist) {
            releasePlayer();
            playerListener = new MusicPlayerListener(this);
            playerHandle = AudioServiceManager.getInstance().registerObserver(playerListener);
            // Removing before adding keeps this view in the connection listener list once, however
            // many times it registers.
            AudioServiceManager.getInstance().removeServiceConnectionListener(this);
            AudioServiceManager.getInstance().addServiceConnectionListener(this);
        }
    }


    @Override
    public void setFile(FileDto file){
        // This compares with the previous fileId before it is overwritten, so the duration text is
        // rewritten only when the file changes.
        boolean isSameFile = file.getId().equals(this.fileId);
        this.fileId = file.getId();
        this.file = file;
        this.fileName = file.getName();
        // Load thumbnail async
        AsyncTaskManager.getInstance().execute(new LoadCoverTask((Activity) context),
                AsyncTaskManager.TaskUniqueness.not_unique);

        if (durationView != null) {
            if (!isSameFile && file!=null) {
                durationView.setText(TimeFormatter.formatSecondsAsTime(file.getLength()));
            }
        }
    }


    public boolean needsDownload() {
        // Returns true when playback may go ahead without waiting for the lib. That is the case
        // with no file, a non-hub file, or a platform without the lib. It is also the case when
        // the lib status is none of NOT_DOWNLOADED, DOWNLOADING or WAITING_NETWORK. A hub file
        // whose lib is DOWNLOADING gives false.
        return (file == null) || (file.getSource()!=Backend.HUB) ||
                (!VlcLibraryManager.getInstance().isVlcAvailableForCurrentPlateform()) ||
                ((VlcLibraryManager.getInstance().getLibVlcDownloadStatus() !=
                        VlcLibraryManager.LibVlcStatus.NOT_DOWNLOADED) &&
                (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() !=
                        VlcLibraryManager.LibVlcStatus.DOWNLOADING) &&
                (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() !=
                        VlcLibraryManager.LibVlcStatus.WAITING_NETWORK));
    }

    public void triggerHubDownload(){
        // Opens a file transfer connection only for a hub file on a supported platform while the
        // lib is still NOT_DOWNLOADED.
        if ((file != null) && (file.getSource()==Backend.HUB) && (VlcLibraryManager.getInstance().isVlcAvailableForCurrentPlateform())
             && (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.NOT_DOWNLOADED))
                FileTransferServiceManager.getInstance().createConnection();
    }

    /**
     * Runs triggerHubDownload first, so a missing lib starts downloading before the check. When
     * needsDownload is false, the popup is closed and a lib-transfer toast is shown instead of
     * playing.
     */
    public void startPlaybackCheck(){
        triggerHubDownload();
        if (needsDownload()) {
            // useLocalSource becomes PlayTask's shouldPlay flag: true plays the current action's
            // playlist, false plays the single track.
            PlayTask runPlayback = new PlayTask(((Activity) getContext()), useLocalSource);
            AsyncTaskManager.getInstance().execute(runPlayback, AsyncTaskManager.TaskUniqueness.not_unique, (Void[]) null);
        } else {
            PopupManager.getInstance().closePopup((BaseActivity) context,
                    PopupManager.PopupType.LOADING);
            isLoadingShown = false;
            CloudUtils.showToastMessage(context.getResources().getString(R.string.notifyLibVlcTransferProgressTitle),
                    Toast.LENGTH_LONG);
            updateControls(PlaylistFsecureMediaplayer.PlayerState.STOPPED, fileId);
        }

    }

    private void handleClick(){
        log.debug("doClick", "currentStatus = " + playerStatus);

        // While playing, a click only asks the audio service to connect; it does not go through
        // the bitrate check.
        if (playerStatus == PlaylistFsecureMediaplayer.PlayerState.PLAYING) {
            AudioServiceManager.getInstance().createConnection();
        } else if (needsDownload()) {
            // The bitrate check runs in the background; onCheckComplete decides between
            // registering a player and startPlaybackCheck.
            PlaybackCheckTask runPlayback = new PlaybackCheckTask(((Activity) getContext()));
            AsyncTaskManager.getInstance().execute(runPlayback, AsyncTaskManager.TaskUniqueness.not_unique, (Void[]) null);
        } else {
            triggerHubDownload();
            CloudUtils.showToastMessage(context.getResources().getString(R.string.notifyLibVlcTransferProgressTitle),
                    Toast.LENGTH_LONG);
            updateControls(PlaylistFsecureMediaplayer.PlayerState.STOPPED, fileId);

        }

    }

    /**
     * Runs inside the tasks' background step. The STOPPED state therefore goes through
     * statusHandler rather than a direct updateControls call.
     */
    private boolean checkUplinkBitrate() {
        boolean checkPassed = true;
        // Check that the uplink is high enough to stream the file,
        // only for hub files when not on the LAN
        if ((file.getSource()==Backend.HUB) && (LanWanDetector.getLanWanMode() != NetworkType.LAN)) {
            int currentUplink = NetworkLimitationManager.getInstance().getCurrentUplink();
            // Both values are in kbps. An uplink of 128 against a 192 kbps file fails: the error
            // is tracked, the controls are stopped, and the loading popup is replaced by a generic
            // error popup.
            if (currentUplink <  file.getBitrate()) {
                TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.NETWORK_KO,
                        MediaType.Music);
                log.warn("doClick", "currentUplink (" + currentUplink  + "kbps) not sufficient to read "
                        + file.getName()
                        + " (" + file.getBitrate() + "kbps required");
                String popupInfo = context.getString(R.string.errorMusicHubUnsufficientBitrateLabel);
                String popupMessage = context.getString(R.string.ok);
                Message msg = statusHandler.obtainMessage();
                msg.getData().putSerializable("playerStatus", PlaylistFsecureMediaplayer.PlayerState.STOPPED);
                msg.getData().putString("idFile", fileId);
                statusHandler.sendMessage(msg);

                PopupManager.getInstance().closePopup((BaseActivity) context,
                        PopupManager.PopupType.LOADING);
                isLoadingShown = false;
                PopupManager.getInstance().showPopupWithArgs((BaseActivity) context,
                        PopupManager.PopupType.GENERIC, true, true,
                        new String[]{popupInfo, null, popupMessage, null});
                checkPassed = false;
            }
        }
        return checkPassed;
    }

    /**
     * Binding the controls also acts as a click, so the playback check starts as soon as the views
     * are supplied.
     */
    public void bindViews(ImageButton playButton,ProgressBar progessBar,
                          TextView positionView, TextView durationView) {

        this.playButton = playButton;
        this.progressBar = progessBar;
        this.positionView = positionView;
        this.durationView = durationView;
        handleClick();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect){
        log.error("onFocusChanged");
        super.onFocusChanged(gainFocus,direction,previouslyFocusedRect);
    }

    public void setDurationView(TextView durationView) {
        this.durationView = durationView;
        if (file != null) {
            // A length of zero leaves the label's current text untouched.
            if (file.getLength()!=0) {
                durationView.setText(TimeFormatter.formatSecondsAsTime(file.getLength()));
            }
        }

    }

    public void setPlayButton(ImageButton playButton) {
        this.playButton = playButton;
    }

    public void setProgressBar(ProgressBar progessBar) {
        this.progressBar = progessBar;
    }

    public void setPositionView(TextView positionView) {
        this.positionView = positionView;
    }

    public void setHostFragment(OneFileViewCallback hostFragment) {
        this.hostFragment = hostFragment;
    }

    public void releasePlayer() {
        // The listener is cleared only when a handle exists, so with no handle a previous listener
        // survives.
        if (playerHandle != null) {
            playerHandle.disconnect();
            playerListener = null;
        }
    }

    /**
     * Unlike releasePlayer, this also drops the connection listener and stops the music.
     */
    public void unregisterPlayer() {
        playerListener = null;
        AudioServiceManager.getInstance().removeServiceConnectionListener(this);
        AudioServiceManager.getInstance().stopMusic();
    }

    public boolean isPlaying() {
        return (playerStatus != null) && (playerStatus.equals(PlaylistFsecureMediaplayer.PlayerState.PLAYING));
    }

    public void setPlaybackOptions(ReturnSource options) {
        this.playbackOptions = options;
    }


    @Override
    public void onFinish() {
        // no specific treatment for music view
    }

    @Override
    public void onError() {
        playerStatus = PlaylistFsecureMediaplayer.PlayerState.ERROR;
        updateControls(PlaylistFsecureMediaplayer.PlayerState.ERROR, null);
        AudioServiceManager.getInstance().removeServiceConnectionListener(this);
    }

    /**
     * Checks the uplink in the background, then asks the audio service for playback with the
     * options set on the view.
     */
    private class PlayTask extends ActivityTask<Void, Void, Boolean> {

        private boolean shouldPlay;

        public PlayTask(Activity context, boolean shouldPlay) {
            super(context);
            this.shouldPlay = shouldPlay;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkBitrate(params);
        }

        @Override
        protected void handleResult(Boolean result) {
            onCheckPassed(result);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        protected void onCheckPassed(Boolean check) {
            // A failed check does nothing here, because checkUplinkBitrate has already stopped the
            // controls and shown the error popup.
            if (check) {
                if (shouldPlay) {
                    // The playlist comes from the current action's files, starting at this file.
                    AudioServiceManager.getInstance().playPlaylist(fileId, true,
                            ActionStackManager.getInstance().getCurrentAction().getFiles(),
                            mediaType, playbackOptions);
                } else {
                    AudioServiceManager.getInstance().playMusic(fileId, true, playbackSource,
                            mediaType, playbackOptions);
                }
            }
        }

        protected Boolean checkBitrate(Void... params) {
            Boolean checkPassed = true;

            if (!checkUplinkBitrate()) {
                checkPassed = false;
            }
            return checkPassed;
        }
    }



    /**
     * Checks the uplink before a play click is acted on. From INVALID or STOPPED it starts a fresh
     * player; in other states it goes through startPlaybackCheck.
     */
    private class PlaybackCheckTask extends ActivityTask<Void, Void, Boolean> {
        public PlaybackCheckTask(Activity context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkUplink(params);
        }

        @Override
        protected void handleResult(Boolean result) {
            onCheckComplete(result);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }


        protected void onCheckComplete(Boolean check) {
            if (check) {
                // From INVALID or STOPPED, the loading popup is shown and isLoadingShown set so a
                // later state can close it. A forced registration then replaces any existing
                // listener.
                if ((playerStatus == PlaylistFsecureMediaplayer.PlayerState.INVALID) || (playerStatus == PlaylistFsecureMediaplayer.PlayerState.STOPPED)) {
                    playRequested = true;
                    isLoadingShown = true;
                    PopupManager.getInstance().showPopup((BaseActivity) context,
                            PopupManager.PopupType.LOADING);
                    registerPlayer(true);
                }
                else
                    startPlaybackCheck();
            }
        }
            protected Boolean checkUplink (Void...params){
                Boolean downloadCheckPassed = true;
                if (!checkUplinkBitrate()) {
                    downloadCheckPassed = false;
                }


                return downloadCheckPassed;
            }
    }


    /**
     * Reads the "playerStatus" and "idFile" keys written by checkUplinkBitrate and passes them to
     * updateControls.
     */
    private class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlaylistFsecureMediaplayer.PlayerState newStatus =
                    (PlaylistFsecureMediaplayer.PlayerState) msg.getData().getSerializable("playerStatus");

           String id = msg.getData().getString("idFile");
            updateControls(newStatus, id);

        }
    }



    private class LoadCoverTask extends ActivityTask<Void, Void, String> {
        public LoadCoverTask(Activity context) {
            super(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            return loadCoverUri(params);
        }

        @Override
        protected void handleResult(String coverPathUri) {
            showCover(coverPathUri);
        }

        @Override
        public boolean isCancellable() {
            return true;
        }

        /**
         * Returns a URI only for a cached, already downloaded thumbnail. A null file or a missing
         * thumbnail yields null, which showCover turns into the default icon.
         */
        protected String loadCoverUri(Void... params) {
            String fullPathUri = null;
            if (file == null) {
                log.error("loadImage", "File is null !");
            } else if (CacheManager.getInstance().isThumbnailDownloaded(fileId)) {
                fullPathUri = CacheManager.getInstance().getThumbnailUri(fileId);
            }
            return fullPathUri;
        }

        protected void showCover(String fullPathUri) {
            ImageView coverView = (ImageView) findViewById(R.id.coverView);
            if (fullPathUri != null) {
                try {
                    // A URI that fails to load into the view lands in the catch, which shows the
                    // default icon.
                    coverView.setImageURI(Uri.parse(fullPathUri));
                    findViewById(R.id.textNoCover).setVisibility(View.GONE);
                } catch (Exception e) {
                    log.info("[LoadImageTask] Error when decoding image", "", e);
                    // The fallback is the default music icon, centred, with the "no cover" label
                    // shown.
                    coverView.setImageResource(R.drawable.icon_ofv_music);
                    coverView.setScaleType(ImageView.ScaleType.CENTER);
                    findViewById(R.id.textNoCover).setVisibility(View.VISIBLE);
                }
            } else {
                coverView.setImageResource(R.drawable.icon_ofv_music);
                coverView.setScaleType(ImageView.ScaleType.CENTER);
                findViewById(R.id.textNoCover).setVisibility(View.VISIBLE);
            }
        }

    }


}
