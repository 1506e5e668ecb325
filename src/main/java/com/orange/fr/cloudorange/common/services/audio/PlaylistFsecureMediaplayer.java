package com.orange.fr.cloudorange.common.services.audio;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RenderMode;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.FileUrlResolver;
import com.orange.fr.cloudorange.common.support.LanWanDetector;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.views.PagerStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Media player wrapper managing a playlist and providing convenience methods.
 */
public class PlaylistFsecureMediaplayer implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, PagerStateListener {

    static final AppLogger LOG = AppLogger.forClass(PlaylistFsecureMediaplayer.class);

    /**
     * Application related instance to avoid multiple instance of this object and to avoid context issue
     */
    private static PlaylistFsecureMediaplayer instance = null;

    long currentSeconds;

    long remainingSeconds;

    /**
     * Media Player
     */
    MediaPlayerBase player;
    private List<Disposable> playlistListeners;

    /*
     * Objects to know and manage the playlist
     */
    private Cursor cursor;

    private String parentId;

    private Universe universe;
    private UniverseView sortOrigin;
    private ReturnSource viewOrigin;
    FileDto currentFile;

    private boolean loopEnabled;

    private RenderMode playerMode;

    private String errorLabel;

    /*
     * Other objects
     */
    private Context context;
    private AudioManager audioManager;
    private PreferencesManager preferences;

    private boolean fromSearch = false;
    private boolean playWhenFocusGain = false;

    private PlaylistFsecureMediaplayer(Context context) {
        this.context = context;
        audioManager = (AudioManager) MyCo.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        preferences = PreferencesManager.getInstance();
        playlistListeners = new LinkedList<Disposable>();
    }

    public enum PlayerState {

        PLAYING(true), PAUSED(true), PREPARING(true), STOPPED(false), ERROR(false), INVALID(false), PREPARED(true), LIB_VLC(
                false);

        /**
         * the status is something the user can play
         */
        public boolean playable;

        PlayerState(boolean playable) {
            this.playable = playable;
        }
    }


    private final Handler handler = new Handler();

    PlayerState status = PlayerState.STOPPED;
    ArrayList<Messenger> messengers = new ArrayList<Messenger>();

    private boolean retryAllowed = true;

    private void loadCurrentFile() {
        String idFile = getCurrentId();

        // An empty id means no file is loaded, and currentFile is set to null.
        if ("".equals(idFile)) {
            LOG.error("initNewFile", "idFile = ''");
            currentFile = null;
        } else {
            currentFile = CacheManager.getInstance().getFileById(idFile);
            LOG.trace("retrieveCurrentFile", "file:" + currentFile);
        }
    }

    /**
     * Add a playlist listener that will be notified of all updates
     *
     * @param playlistListener
     * @see Disposable
     */
    public void addPlaylistListener(Disposable playlistListener) {
        playlistListeners.add(playlistListener);
    }

    /**
     * Get the application instance of this object
     *
     * @return the application instance
     */
    public synchronized static PlaylistFsecureMediaplayer getInstance() {
        // Lazily created once with the application context, and guarded by the class lock.
        if (instance == null) {
            instance = new PlaylistFsecureMediaplayer(MyCo.getAppContext());
        }
        return instance;
    }

    /**
     * Clear the playing file flag and cancel the music notification
     */
    public void releaseResources() {
        // Remove playing file flag
        savePlayingFileId(null);
        MusicNotifier.cancelNotification();
    }

    /**
     * @return the current file id
     */
    final String getCurrentId() {
        String idFile;
        try {
            // Never returns null. An empty string means no file: there is no cursor, the cursor is
            // empty, the _id is null, or reading it failed. Callers test for "" to mean nothing is
            // loaded.
            if (cursor == null //
                    || cursor.getCount() == 0 //
                    || cursor.getString(FileAttribute._id.ordinal()) == null) {
                LOG.debug("getCurrentId", "No music is playing or the currentPlayList is null, empty or didn't have _id column");
                // if something goes wrong when retrieving the current file, return empty id
                idFile = "";
            } else {
                idFile = cursor.getString(FileAttribute._id.ordinal());
            }
        } catch (Exception e) {
            LOG.error("getCurrentId", "Error when getting current file ID", e);
            idFile = "";
        }
        return idFile;
    }

    /**
     * Run the progress task delayed by 500 ms
     */
    final void postProgressUpdate() {

        ProgressUpdater delayedProgressTask = new ProgressUpdater(this);
        // The handler was created on the thread that built this instance, so the task runs on that
        // thread's looper.
        handler.postDelayed(delayedProgressTask, 500);
    }

    /**
     * Prepare the media player
     */
    public boolean setPlayerMode(RenderMode renderMode) {

        // The previous player is reset and dropped before a new one is built, so two players never
        // exist at once.
        if (player != null) {
            player.reset();
            player = null;
        }

        boolean libVLCAvailable = VlcLibraryManager.getInstance().isVlcAvailableForCurrentPlateform();

        // Case of Vlc not available for this build configuration !
        // we can't let the render to VLC because the app won't find Vlc
        if (renderMode == RenderMode.VLC_MODE && !libVLCAvailable) {
            playerMode = RenderMode.NATIF_MODE;
        } else {
            playerMode = renderMode;
        }
        boolean isPlayerReady = true;

        // A mode other than VLC or native leaves player null. initPlayer then throws, and this
        // method returns false. A constructor failure also returns false.
        try {
            if (playerMode == RenderMode.VLC_MODE) {
                player = new VlcPlayer(context, this);
            }

            if (playerMode == RenderMode.NATIF_MODE) {
                player = new AndroidMediaPlayer(context, this);
            }

            initPlayer();

        } catch (Exception e) {
            LOG.error("setPlayerMode", "Audio Player Create problem", e);
            isPlayerReady = false;
        }

        return isPlayerReady;
    }

    /**
     * Initialize the MediaPlayer object by initializing listeners and release any previous resources
     */
    private void initPlayer() {
        // Also clears the saved playing-file id and cancels the music notification, so a new
        // player starts with no stale flag.
        releaseResources();
        player.setBufferingListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Registers the client's reply messenger and sends it a snapshot right away: current id,
     * status, and the progress seconds truncated to int.
     */
    public void registerAndGetStatus(Message msg) {
        messengers.add(msg.replyTo);
        Message msg_ = Message.obtain();
        msg_.what = 6;
        msg_.getData().putString("currentIdPlayed", getCurrentId());
        msg_.getData().putSerializable("status", status);
        msg_.getData().putParcelable("messenger", msg.replyTo);
        msg_.getData().putInt("current", (int) currentSeconds);
        msg_.getData().putInt("remaining", (int) remainingSeconds);
        try {
            msg.replyTo.send(msg_);
        } catch (RemoteException e) {
            LOG.error("registerAndGetStatus", "exception", e);
        }
    }

    /**
     * Update playlist currently played by the player
     *
     * @param newCursor the new playlist
     * @param universeFile the new universe origin
     * @param idFolder the new folder id
     */
    public void updatePlaylist(Cursor newCursor, Universe universeFile, String idFolder) {

        LOG.info("updatePlaylist", "Try to update playlist (currentUniverse=" + universe + ", universe=" + universeFile
                + ", idFolder=" + idFolder + ", idParent=" + parentId + ")");

        if (newCursor == null) {
            LOG.error("updatePlaylist", "Playlist is null !");
        } else if (status != PlayerState.ERROR //
                && status != PlayerState.INVALID //
                && status != PlayerState.STOPPED) {
            if (universe != universeFile) {
                LOG.debug("updatePlaylist", "Different universe (currentUniverse=" + universe + ", universe=" + universeFile
                        + "), don't update playlist");
            } else if (idFolder != null && !idFolder.equals(parentId) //
                    || (parentId != null && !parentId.equals(idFolder))) {

                LOG.debug("updatePlaylist", "Different folder (idParent=" + parentId + ", idFolder=" + idFolder
                        + "), don't update playlist");
            } else {
                // The new cursor is moved to the file that is playing before it replaces the old
                // one, so the current track keeps its place in the refreshed list. The old cursor
                // is closed because this class owns whichever cursor it holds.
                newCursor.moveToPosition(DataSource.findFilePosition(newCursor, getCurrentId()));
                if (cursor != null) {
                    cursor.close();
                }
                cursor = newCursor;
                notifyPlaylistUpdated();
            }
        } else {
            LOG.debug("updatePlaylist", "Player status is '" + status + "', don't update playlist");
        }
    }

    /**
     * Starts the player with the file list received in parameter.
     *
     * @param playList the playlist to play from
     * @param position the position of the current file
     * @param loop true if the list has to be looped
     * @param idParent the parent folder id to start from
     * @param msg the calling message
     * @param isFromSearch acutally from search view or not
     * @param universeFile the universe origin
     * @return false if the playlist is empty or the player could not be set up, else true
     */
    public boolean startPlaylist(Cursor playList, int position, boolean loop, String idParent, Message msg, boolean isFromSearch,
                                 Universe universeFile, ReturnSource oneFileViewOrigins) {
        LOG.debug("start", "start loop: " + loop + ", idParent: " + idParent + ", universe: " + universeFile
                + ", oneFileViewOrigins:" + oneFileViewOrigins + ", current player status: " + status);
        boolean success;
        // Reset error message
        errorLabel = context.getResources().getString(R.string.errorStreamingMusicLabel);
        loopEnabled = loop;
        fromSearch = isFromSearch;
        viewOrigin = oneFileViewOrigins;

        if (playList == null || playList.getCount() == 0) {
            LOG.warn("start", "Current cursor is null or empty !");
            success = false;
        } else {
            if (oneFileViewOrigins == ReturnSource.fromFlatView) {
                sortOrigin = UniverseView.UniverseFlatView;
            } else if (oneFileViewOrigins == ReturnSource.fromLastContent) {
                sortOrigin = UniverseView.LastContent;
            } else if (oneFileViewOrigins == ReturnSource.fromOfflineView) {
                sortOrigin = UniverseView.Offline;
            } else {
                sortOrigin = UniverseView.UniverseTreeView;
            }
            LOG.trace("start", "New sortOrigin : " + sortOrigin);

            // Move to the correct position
            if (position >= 0) {
                playList.moveToPosition(position);
            } else {
                playList.moveToFirst();
            }
            // Check if the file fileAction is not already played
            String currentFileId = getCurrentId();

            String intentFileId = playList.getString(FileAttribute._id.ordinal());
            LOG.trace("start", "start loop: " + loop + ", idParent: " + idParent + ", current player status: "
                    + status + ", fromSearch:" + isFromSearch);

            // The same file is already loaded and is paused or stopped, so it is started again in
            // the existing player without rebuilding it.
            if ((CloudUtils.equalsNullable(intentFileId, currentFileId)) //
                    && (status == PlayerState.PAUSED || status == PlayerState.STOPPED)) {
                // The user wants to play the same file that is already loaded
                // and this file is paused or stopped
                // We need to replay the music
                LOG.debug("play", "same file, same playlist and status: " + status + ", restart music");
                playCurrent();
            } else {

                // a new file is play or a new playlist

                //cleanup or notification and media player
                if (status != PlayerState.STOPPED) {
                    stop();
                }

                // Request audio focus to start play music
                if (requestAudioFocus()) {
                    LOG.debug("start", "OCC Application have audio focus, start playing music !");

                    parentId = idParent;
                    universe = universeFile;

                    // Set playlist
                    if (cursor != null) {
                        cursor.close();
                    }

                    cursor = playList;

                    // Prepare Current file
                    LOG.debug("start", "launch PrepareMediaAsyncTask");

                    boolean renderModeSet;
                    CacheManager cacheManager = CacheManager.getInstance();
                    FileDto openedFile = cacheManager.getFileById(intentFileId);
                    // Is playable file on the hub
                    if (openedFile.getSource() == Backend.HUB) {
                        renderModeSet = setPlayerMode(RenderMode.VLC_MODE);
                    } else {
                        renderModeSet = setPlayerMode(RenderMode.NATIF_MODE);
                    }

                    // VLC mode is only usable once the library is downloaded. Otherwise the method
                    // returns false with errorLabel set to the transfer message. The new cursor
                    // and parent id are already in place at that point.
                    if (playerMode.equals(RenderMode.VLC_MODE) && VlcLibraryManager.getInstance().getLibVlcDownloadStatus() != VlcLibraryManager.LibVlcStatus.DOWNLOADED) {
                        errorLabel = context.getResources().getString(R.string.notifyLibVlcTransferProgressTitle);
                        return false;
                    }

                    if (!renderModeSet) {
                        stop();
                        releaseResources();
                        // The player could not be created
                        CloudUtils.showToastResource(R.string.errorStreamingMusicLabel, Toast.LENGTH_LONG);
                        return false;
                    }

                    // currentFile must be loaded before the task runs, because doInBackground
                    // reads it from a background thread.
                    loadCurrentFile();

                    new PrepareMediaAsyncTask().execute();
                } else {
                    LOG.error("start", "OCC Application does not have audio focus, stop playing music !");
                }
            }
            success = true;
        }
        return success;
    }

    public void resumeFromNotifier() {
        if (status == PlayerState.PAUSED && player != null) {
            LOG.debug("playFromNotifier", "play from Notifier and MediaPlayer on pause ==> continue");
            playCurrent();
        } else {
            LOG.error("playFromNotifier", "play from Notifier but status should be 'PAUSED' and player != null");
            LOG.error("playFromNotifier", "status:" + status + ", player:" + player);
        }
    }

    /**
     * Marks the provided file as currently playing.
     *
     * @param fileId the id file to save
     */
    private void savePlayingFileId(String fileId) {

        PreferencesManager.PreferencesEditor editor = preferences.edit();
        // A null id removes the key instead of storing an empty value.
        if (fileId != null) {
            editor.putString(PreferenceKey.IdAudioFilePlaying, fileId);
        } else {
            editor.remove(PreferenceKey.IdAudioFilePlaying);
        }
        editor.commit();
    }

    /**
     * Plays music
     */
    private void playCurrent() {
        LOG.trace("play", "start media player");

        loadCurrentFile();
        // Check Bitrate
        if (!isBitrateSufficient()) {
            LOG.warn("play", "Bitrate unsufficient - Play next");
            next();
        } else {
            if (player != null) {
                player.play();
            }
            status = PlayerState.PLAYING;

            notifyPlaying(getCurrentId());
        }
    }

    private void sendAudioEvent(EventType eventType, String fileId) {
        TopicMessage message = new TopicMessage("audio", new TopicPayload(null, eventType, fileId));
        TopicBroadcaster.getInstance().broadcastMessage(message);
    }

    /**
     * @return true if the request audio returned {@link AudioManager#AUDIOFOCUS_REQUEST_GRANTED}
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public String getCurrentName() {

        // A non-empty id implies a non-null cursor, so the cursor read is guarded by the id check.
        return "".equals(getCurrentId()) ? "" : cursor.getString(FileAttribute.name.ordinal());
    }

    public String getNextName() {
        // Looks at the next entry and moves the cursor back afterwards, so playback position is
        // unchanged. After the last file it shows the first, matching the wrap in next().
        String nextFileName = "";
        if ("".equals(getCurrentId())) {
            nextFileName = "";
        } else if (cursor.isLast()) {
            cursor.moveToFirst();
            nextFileName = cursor.getString(FileAttribute.name.ordinal());
            cursor.moveToLast();
        } else {
            cursor.moveToNext();
            nextFileName = cursor.getString(FileAttribute.name.ordinal());
            cursor.moveToPrevious();
        }
        return nextFileName;
    }

    /**
     * Pause the player
     */
    public void pause() {
        LOG.debug("pause", "Current player status : " + status);
        if (status == PlayerState.PLAYING) {

            LOG.trace("pause", "pause media player");
            if (player != null) {
                player.pause();
            }
            status = PlayerState.PAUSED;
            sendPauseMessage(getCurrentId());
        }
    }

    /**
     * Play next file
     */
    public void next() {
        String currentFileId = getCurrentId();

        if (!"".equals(currentFileId)) {

            // Move to next file
            if (cursor.isLast()) {
                cursor.moveToFirst();
            } else {
                cursor.moveToNext();
            }

            // In offline mode, check it the next file is available offline
            if (viewOrigin == ReturnSource.fromOfflineView) {
                String idFileToPlay = getCurrentId();

                // Get offline status of the file
                if (!OfflineFileManager.getInstance().getOfflineStatus(idFileToPlay).isReady()) {
                    LOG.debug("next", "Player was opened from offline view and next file is not available offline, try to get next offline file");
                    next();
                    return;
                }
            }

            loadCurrentFile();

            // Check Bitrate
            if (!isBitrateSufficient()) {
                LOG.warn("next", "Bitrate unsufficient - Search next Audio file");

                // The search starts from the file just rejected. If no file fits the uplink,
                // playback stops.
                boolean isFileFound = findNextPlayableFile();

                if (isFileFound) {
                    loadCurrentFile();
                    // Sends both ids because the search may have jumped several files past the one
                    // after currentFileId.
                    notifyNextAt(currentFileId, getCurrentId());
                } else {
                    stop();
                    return;
                }
            }

            // The player is reset before the new source is set up. The prepare task resets it
            // again before setting the data source.
            if (player != null) {
                player.reset();
            }

            LOG.debug("next", "launch PrepareMediaAsyncTask for next file : " + getCurrentId());

            new PrepareMediaAsyncTask().execute();
            notifyNext(currentFileId);

        }
    }

    /**
     * Play previous file
     */
    public void previous() {
        String currentFileId = getCurrentId();

        if (!"".equals(currentFileId)) {

            // Move to previous file
            if (cursor.isFirst()) {
                cursor.moveToLast();
            } else {
                cursor.moveToPrevious();
            }

            // In offline mode, check it the previous file is available offline
            if (viewOrigin == ReturnSource.fromOfflineView) {
                String idFileToPlay = getCurrentId();

                // Get offline status of the file
                if (!OfflineFileManager.getInstance().getOfflineStatus(idFileToPlay).isReady()) {
                    LOG.debug("previous", "Player was opened from offline view and previous file is not available offline, try to get previous offline file");
                    previous();
                    return;
                }
            }

            loadCurrentFile();

            // Check Bitrate
            if (!isBitrateSufficient()) {
                LOG.warn("next", "Bitrate unsufficient - Search next Audio file");

                boolean isFileFound = findPreviousPlayableFile();

                if (isFileFound) {
                    loadCurrentFile();
                    notifyPrevious(currentFileId);
                } else {
                    stop();
                    return;
                }

            }

            if (player != null) {
                player.reset();
            }

            LOG.debug("previous", "launch PrepareMediaAsyncTask for previous file : " + getCurrentId());

            new PrepareMediaAsyncTask().execute();
            notifyPrevious(currentFileId);

        }
    }

    /**
     * stop the player and release associated resources
     */
    public void stop() {
        LOG.trace("stop", "stop media player");
        if (player != null) {
            player.reset();
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        // The cursor is already null when sendStopMessage runs, so the stop event carries an empty
        // file id.
        status = PlayerState.STOPPED;
        audioManager.abandonAudioFocus(this);
        savePlayingFileId(null);

        sendStopMessage();
    }

    /**
     * Stops the player for the given reason
     *
     * @param stopCause the reason of the stop
     * @return true if the player stopped, false if not
     */
    public boolean stopWithCause(AudioServiceManager.StopCause stopCause) {
        boolean hasStopped;

        // Cleared so that a later focus gain does not restart playback after an explicit stop.
        playWhenFocusGain = false;
        // On détatch on arrete le lecteur de musique uniquement si la playlist
        // n'est pas lancée depuis un autre univers
        LOG.debug("stop", "stop called, cause:" + stopCause);
        // A looped playlist keeps playing when the cause is a detach. Any other cause, or a
        // non-looped list, stops.
        if (stopCause == AudioServiceManager.StopCause.OnDetatched && loopEnabled) {
            LOG.debug("stop", "a playlist is playing from universe ==> don't stop");
            hasStopped = false;
        } else {
            stop();
            hasStopped = true;
        }
        return hasStopped;
    }

    private void sendPauseMessage(String fileId) {
        Message pause = Message.obtain();
        pause.what = 7;
        pause.getData().putString("idFile", fileId);
        broadcast(pause);
        sendAudioEvent(EventType.AUDIO_PAUSE, getCurrentId());
    }

    private void sendStopMessage() {
        Message stop = Message.obtain();
        stop.what = 3;
        broadcast(stop);
        sendAudioEvent(EventType.AUDIO_STOP, getCurrentId());
    }

    public void sendProgress(String idFile, int current, int remaining) {
        Message progress = Message.obtain();
        progress.what = 8;
        progress.getData().putString("idFile", idFile);
        progress.getData().putInt("current", current);
        progress.getData().putInt("remaining", remaining);
        broadcast(progress);
    }

    public void notifyNext(String idFile) {
        notifyNextAt(idFile, "");
    }

    public void notifyNextAt(String idFile, String goToPosition) {
        // Notify remote user of next action
        Message nextTitle = Message.obtain();
        nextTitle.what = 9;
        nextTitle.getData().putString("idFile", idFile);
        nextTitle.getData().putString("goToPosition", goToPosition);
        broadcast(nextTitle);

        sendAudioEvent(EventType.AUDIO_NEXT, idFile);
    }

    public void notifyPrevious(String idFile) {
        // Notify remote user of previous action
        Message previousTitle = Message.obtain();
        previousTitle.what = 10;
        previousTitle.getData().putString("idFile", idFile);
        broadcast(previousTitle);

        sendAudioEvent(EventType.AUDIO_PREVIOUS, idFile);
    }

    public void notifyPreparing(String idFile) {
        Message stop = Message.obtain();
        stop.what = 4;
        stop.getData().putString("idFile", idFile);

        broadcast(stop);

    }

    public void notifyCurrentFile(String idFile) {
        Message currentFile = Message.obtain();
        currentFile.what = 5;
        currentFile.getData().putString("idFile", idFile);
        currentFile.getData().putString("currentName", getCurrentName());
        currentFile.getData().putString("nextName", getNextName());
        broadcast(currentFile);
    }

    public void notifyPlaylistUpdated() {
        LOG.debug("onPlaylistUpdated", "Playlist is updated !");
        Message playlist = Message.obtain();
        playlist.what = 11;
        playlist.getData().putString("currentName", getCurrentName());
        playlist.getData().putString("nextName", getNextName());
        broadcast(playlist);
    }

    public void notifyPlaying(String idFile) {
        // Schedules the first progress update 500 ms later. The playing file id is then saved so
        // hasPlayingFile and later sessions can find it.
        postProgressUpdate();
        Message start = Message.obtain();
        start.what = 2;
        start.getData().putString("idFile", idFile);
        start.getData().putString("currentName", getCurrentName());
        start.getData().putString("nextName", getNextName());
        start.getData().putString("idParent", parentId);
        start.getData().putSerializable("currentUniverse", universe);
        broadcast(start);

        savePlayingFileId(idFile);

        sendAudioEvent(EventType.AUDIO_PLAY, idFile);
    }

    /**
     * Check if there is a file currently playing and if there is update the persistent preferences to store it
     *
     * @return true if there is a file currently playing. Else false
     */
    public boolean hasPlayingFile() {
        boolean hasPlayingFile = false;

        // Update IdPlayingAudioFile_preferences
        LOG.debug("checkCurrentPlayingFile", "Check playing file : PlayerStatus=" + status + ", CurrentId=" + getCurrentId());

        // Only playable states count. The id is saved to preferences here, and the result is true
        // only when that id is non-empty.
        if (status != null && status.playable) {
            // Save current playing file to preferences
            savePlayingFileId(getCurrentId());

            hasPlayingFile = (getCurrentId() != null && !getCurrentId().equals(""));
        }

        return hasPlayingFile;
    }

    public void sendStatus(int type) {
        // Send status to remote user
        Message status = Message.obtain();
        status.what = type;
        status.getData().putInt("status", type);
        broadcast(status);
    }

    public void broadcast(Message msg) {
        // Each messenger is sent its own copy, so one Message instance is never sent twice.
        for (int i = messengers.size() - 1; i >= 0; i--) {
            try {
                messengers.get(i).send(Message.obtain(msg));
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                messengers.remove(i);
            }
        }
    }

    public void unregisterMessenger(Message msg) {
        // The client sends back the messenger it received under "messenger" in the registration
        // reply. Removal relies on that value being equal to the registered one.
        Messenger messenger = msg.getData().getParcelable("messenger");
        messengers.remove(messenger);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LOG.debug("onAudioFocusChange", "Receive audio focus change : " + focusChange);
        // A short loss pauses the player and remembers whether it was playing. A later
        // AUDIOFOCUS_GAIN resumes only in that case. Other focus changes are ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (status == PlayerState.PLAYING) {
                // Wait to be able to restart
                playWhenFocusGain = true;
            } else {
                playWhenFocusGain = false;
            }
            LOG.debug("onAudioFocusChange", "focus lost during a short time");
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resume playback
            LOG.debug("onAudioFocusChange", "focus gained (playWhenFocusGain=" + playWhenFocusGain + ")");
            // AudioFocus gained, start playing the music again
            if (playWhenFocusGain) {
                playCurrent();
                playWhenFocusGain = false;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (status == PlayerState.PLAYING) {
                // Wait to be able to restart
                playWhenFocusGain = true;
            } else {
                playWhenFocusGain = false;
            }
            // Notify listeners we have lost audio focus
            for (Disposable playlistListener : playlistListeners) {
                playlistListener.dispose();
            }

            LOG.debug("onAudioFocusChange", "focus lost");
            stop();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        // Send buffer Progress message
        Message bufferProgress = Message.obtain();
        bufferProgress.what = 12;
        bufferProgress.getData().putInt("bufferProgress", percent);
        broadcast(bufferProgress);
    }

    final class PrepareMediaAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            LOG.debug("onPreExecute", "PrepareMediaAsyncTask started");
            // Runs on the main thread before doInBackground. Clients are told which file is being
            // prepared before loading starts.
            status = PlayerState.PREPARING;

            notifyCurrentFile(getCurrentId());

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (currentFile == null) {
                LOG.error("prepareAsync", "currentFile is null");
            } else {
                try {

                    // We use the backend url for all files except for
                    // the files available offline : we use the
                    // local path of the file
                    Uri sourceUri = null;

                    boolean needHeaders = false;

                    // Files stored offline are played from their local file. All others stream
                    // from the backend URL, and only those need the cookie header.
                    if (!OfflineFileManager.getInstance().getOfflineStatus(currentFile.getId()).isReady()) {
                        String playableUrl = FileUrlResolver.getInstance().getMusicUrl(currentFile.getId());
                        LOG.debug("PrepareMediaAsyncTask", "Get file Uri from backend : " + playableUrl);
                        // Without a URL the task ends without preparing the player and without
                        // changing status.
                        if (playableUrl == null) {
                            return null;
                        }
                        sourceUri = Uri.parse(playableUrl);
                        needHeaders = true;

                    } else {
                        // File is available offline
                        String playableUri = CacheManager.getInstance().getLocalFileUri(currentFile.getId());
                        LOG.debug("PrepareMediaAsyncTask", "Get file Uri from offline cache : " + playableUri);
                        sourceUri = Uri.fromFile(new File(playableUri));
                    }

                    if (player != null) {
                        player.reset();
                        if (needHeaders) {
                            // Authenticate the stream request with the token cookie
                            String pcmToken   = FileUrlResolver.getInstance().getDucsInfo().getToken();
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Cookie", "pcmToken=" + pcmToken);
                            player.setDataSourceWithHeaders(context, sourceUri, headers);
                        } else {
                            player.setDataSource(context, sourceUri);
                        }
                        // Preparation is asynchronous. Playback starts in onLoadStarted, and
                        // failures arrive through onError or onLoadFailed.
                        player.prepareAsync();
                    }

                } catch (MediationException e) {
                    LOG.error("doInBackground", e);
                    if (e.getErrorType() ==MediationException.MediationErrorCode.HUB_UNREACHABLE){
                        CloudUtils.showToastResource(R.string.errorVideoHubUnavailable, Toast.LENGTH_LONG);
                    }else{
                        CloudUtils.showToastResource(R.string.errorStreamingMusicLabel, Toast.LENGTH_LONG);
                    }
                    if (player != null) {
                        player.stop();
                    }
                    stop();
                    releaseResources();
                } catch (Exception e) {
                    CloudUtils.showToastResource(R.string.errorStreamingMusicLabel, Toast.LENGTH_LONG);
                    LOG.error("doInBackground", e);
                    if (player != null) {
                        player.stop();
                    }
                    stop();
                    releaseResources();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LOG.debug("onPostExecute", "PrepareMediaAsyncTask finished");

            super.onPostExecute(result);
        }

    }

    public String getParentId() {
        return parentId;

    }

    public boolean isFromSearch() {
        return fromSearch;
    }

    public ReturnSource getViewOrigin() {
        return viewOrigin;
    }

    /**
     * Manage sort change of a playing playlist
     *
     * @param currentUnivers the universe of the sort change
     * @param sortOrigin the view of the sort changed
     * @return true if the current player has stopped, otherwise false
     */
    public boolean onSortChanged(Universe currentUnivers, UniverseView sortOrigin) {
        boolean hasStopped;
        // Stops only when the sort changed in the same universe and the same view the playlist was
        // started from. startPlaylist derives sortOrigin from the view origin.
        if (universe == currentUnivers && this.sortOrigin == sortOrigin) {
            LOG.debug("onSortChanged", "Stop music because sort changed in the universe=" + currentUnivers + " & sortOrigin="
                    + sortOrigin);
            hasStopped = stopWithCause(AudioServiceManager.StopCause.Sortchanged);

        } else {
            hasStopped = false;
        }
        return hasStopped;
    }

    public Universe getUniverse() {
        return universe;
    }

    public PlayerState getStatus() {
        return status;

    }

    @Override
    public void onLoadStarted() {
        String currentFileId = getCurrentId();
        if (!"".equals(currentFileId)) {
            LOG.debug("onPrepared", "MediaPlayer status = Prepared");

            notifyPreparing(currentFileId);

            if (player != null) {
                player.play();
            }
            status = PlayerState.PLAYING;
            LOG.debug("onPrepared", "MediaPlayer status = Playing");

            // A prepared file gives onError one retry again.
            retryAllowed = true;
            notifyPlaying(currentFileId);

        }
    }

    @Override
    public void onLoadFinished() {
        // In loop mode the end of a file moves to the next one and wraps around. Otherwise the
        // status becomes STOPPED but the cursor is kept, so startPlaylist on the same file replays
        // it.
        if (loopEnabled) {
            next();
        } else {
            status = PlayerState.STOPPED;
            sendStopMessage();
        }
    }

    @Override
    public void onPageChanged(final int what, final int extra) {

        LOG.error("onError", "Error during playing music what:" + what + " extra:" + extra);
        // Error while playing or unsupported media
        if (status == PlayerState.PLAYING //
                || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.OTHER, MediaType.Music);
            CloudUtils.showToastMessage(errorLabel, Toast.LENGTH_LONG);
            status = PlayerState.ERROR;

            // Play next when looping
            if (loopEnabled) {
                LOG.trace("onError", "Try next");
                next();
            }

        } else {
            // Reached when the one retry is already used or when extra is -25. Only a what of -288
            // while on WAN switches away from VLC: VLC is skipped from then on and the same file
            // is prepared again with the native player. Every other case ends in ERROR. The error
            // toast is shown only when extra is -1.
            if (!retryAllowed || extra == -25) {
                if (what == -288 && (LanWanDetector.getLanWanMode(false) == NetworkType.WAN)) {
                    LOG.error("onError", "Internal error detected in VLC => try to play with native player");
                    // Consider that lib VLC had an Internal error and so we will use native player
                    VlcLibraryManager.getInstance().skipLibVlc();
                    setPlayerMode(RenderMode.NATIF_MODE);
                    LOG.debug("onError", "Retry, launch PrepareMediaAsyncTask");
                    new PrepareMediaAsyncTask().execute();
                } else {
                    status = PlayerState.ERROR;
                    sendStatus(1);
                    MusicNotifier.cancelNotification();
                    if (extra == -1) {
                        TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.OTHER, MediaType.Music);
                        CloudUtils.showToastMessage(errorLabel, Toast.LENGTH_LONG);
                    }
                }
            } else {
                // Retry once
                retryAllowed = false;
                // An IO error restarts playback through ErrorRetryThread on its own thread.
                // Any other error re-runs the whole preparation of the current file.
                if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                    final ErrorRetryThread restartPlayback = new ErrorRetryThread(this);
                    restartPlayback.start();

                } else {
                    try {
                        LOG.debug("onError", "Retry, launch PrepareMediaAsyncTask");
                        new PrepareMediaAsyncTask().execute();

                    } catch (Throwable e1) {
                        LOG.error("", e1);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadFailed(){
        // VLC and native failures are reported to clients with different status values.
        if (playerMode == RenderMode.VLC_MODE) {
            sendStatus(13);
        } else {
            sendStatus(1);
        }
        releaseResources();
    }

    /**
     * @return true if the bitrate of the current status is sufficent
     */
    private boolean isBitrateSufficient() {
        boolean isBitrateSufficient = true;
        // Only hub files played outside the LAN are limited. currentFile must be non-null here, so
        // loadCurrentFile has to have found a file first.
        if (currentFile.getSource() == Backend.HUB && LanWanDetector.getLanWanMode() != NetworkType.LAN) {
            if (!NetworkLimitationManager.getInstance().canPlayFromHub(currentFile)) {
                // Uplink is unsufficent
                CloudUtils.showToastResource(R.string.errorMusicHubUnsufficientBitrateLabel, Toast.LENGTH_LONG);
                isBitrateSufficient = false;
            }
        }
        return isBitrateSufficient;
    }

    /**
     * Search the next availble file with right bitrates
     *
     * @return true if a file has been found
     */
    private boolean findNextPlayableFile() {

        boolean isFileFound = false, backToInitialFile = false;
        int initFileCursorPos = cursor.getPosition();
        int uplink = NetworkLimitationManager.getInstance().getCurrentUplink();
        String idFileToPlay;

        // Walks forward and wraps from last to first. The search ends at the first acceptable file
        // or on returning to the starting position. The cursor is left on the file found, or on
        // the start when none is found.
        do {
            if (!cursor.moveToNext()) {
                cursor.moveToFirst();
            }

            int fileBitrate = cursor.getInt(FileAttribute.bitrate.ordinal());

            int sourceIdx = cursor.getInt(FileAttribute.source.ordinal());
            // The stored source is used as an index into Backend.values(), so it must match the
            // enum order. A value outside that range throws.
            Backend source = Backend.values()[sourceIdx];

            // Only hub files are checked against the uplink. Any non-hub file, or a hub file whose
            // bitrate is at most the uplink, is accepted. For example, a hub file of 320 is
            // accepted with an uplink of 320 and rejected with 256.
            if (source != Backend.HUB || uplink >= fileBitrate) {
                // A file has been found !
                idFileToPlay = cursor.getString(FileAttribute._id.ordinal());
                LOG.debug("findNext", "One file found => bitrate:" + fileBitrate + "kbps source:" + source.name()
                        + " id:" + idFileToPlay);
                isFileFound = true;
            } else if (initFileCursorPos == cursor.getPosition()) {
                // No file found, we are on the initial file, we have to stop searching
                isFileFound = false;
                backToInitialFile = true;
            }

        } while (!isFileFound && !backToInitialFile);

        return isFileFound;
    }

    /**
     * Search the previous availble file with right bitrates
     *
     * @return true if a file has been found
     */
    private boolean findPreviousPlayableFile() {

        boolean isFileFound = false, backToInitialFile = false;
        int initFileCursorPos = cursor.getPosition();
        int uplink = NetworkLimitationManager.getInstance().getCurrentUplink();
        String idFileToPlay;

        // Same search as findNextPlayableFile, but walking backward and wrapping from first to
        // last.
        do {
            if (!cursor.moveToPrevious()) {
                cursor.moveToLast();
            }

            int fileBitrate = cursor.getInt(FileAttribute.bitrate.ordinal());

            int sourceIdx = cursor.getInt(FileAttribute.source.ordinal());
            Backend source = Backend.values()[sourceIdx];

            if (source != Backend.HUB || uplink >= fileBitrate) {
                // A file has been found !
                idFileToPlay = cursor.getString(FileAttribute._id.ordinal());
                LOG.debug("findNext", "One file found => bitrate:" + fileBitrate + "kbps source:" + source.name()
                        + " id:" + idFileToPlay);
                isFileFound = true;
            } else if (initFileCursorPos == cursor.getPosition()) {
                // No file found, we are on the initial file, we have to stop searching
                isFileFound = false;
                backToInitialFile = true;
            }

        } while (!isFileFound && !backToInitialFile);

        return isFileFound;
    }
}
