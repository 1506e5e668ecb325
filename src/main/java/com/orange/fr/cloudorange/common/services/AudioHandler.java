/*
 * Receives client commands for the audio service process and drives the PlaylistFsecureMediaplayer
 * singleton: play, pause, next, previous, stop, starting and refreshing a playlist, and reacting
 * to sort and search changes. Starting a looping playlist builds a MusicNotifier and registers a
 * PlayerMessageHandler with the player, so player events reach the notification. The handler keeps
 * that registration and notifier in two fields and drops both when playback stops, when a single
 * file is started, when a start fails, or when a sort change affects the player. Every code except
 * 101 arrives through handleServiceMessage, and dispose ends playback and shuts the owning service
 * down.
 */
package com.orange.fr.cloudorange.common.services;

import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.services.audio.Disposable;
import com.orange.fr.cloudorange.common.services.audio.MusicNotifier;
import com.orange.fr.cloudorange.common.services.audio.PlaylistFsecureMediaplayer;
import com.orange.fr.cloudorange.common.services.audio.Releasable;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager.StopCause;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.util.ArrayList;

/**
 * This Class wait for an Audio Client to bind with the service
 */
public class AudioHandler extends ServiceMessageHandler implements Disposable {

    //Loggers
    private static final AppLogger logger = AppLogger.forClass(AudioHandler.class);

    /**
     * It allows the Service to obtain news of the Client
     */
    private Releasable registration = null;

    /**
     * Music notification
     */
    private MusicNotifier notification;

    /**
     * Owning service, stopped from dispose; the Looper constructor leaves it null.
     */
    private AudioService service;

    /**
     * Runs on the given looper and releases whatever the player singleton still holds, but
     * attaches no service and registers no playlist listener.
     */
    public AudioHandler(Looper loop) {
        super(loop);
        PlaylistFsecureMediaplayer.getInstance().releaseResources();
    }

    /**
     * Player resources are released first so this service begins against a released player; the
     * service is then kept for dispose, and this handler is registered as a playlist listener.
     */
    public AudioHandler(AudioService service) {
        PlaylistFsecureMediaplayer.getInstance().releaseResources();
        this.service = service;
        PlaylistFsecureMediaplayer.getInstance().addPlaylistListener(this);
    }

    @Override
    public void handleServiceMessage(Message msg) {
        // Never reassigned, so in case 12 it only supplies the true branch of the parent and
        // origin test.
        boolean matchesCurrent = true;
        switch (msg.what) {
            case 1:
                PlaylistFsecureMediaplayer.getInstance().resumeFromNotifier();

                break;

            case 2:
                // The client sends the StopCause serialized under "cause"; stopPlayback passes it
                // on unchanged.
                StopCause cause = (StopCause) msg.getData().getSerializable("cause");
                stopPlayback(cause);

                break;

            case 3:
                PlaylistFsecureMediaplayer.getInstance().previous();
                break;

            case 4:
                PlaylistFsecureMediaplayer.getInstance().next();
                break;

            case 5:

                PlaylistFsecureMediaplayer.getInstance().pause();
                break;

            case 6:
                // Code 6 starts playback. idFile is the track to start on, and idParent, the
                // universe and the origin view are used to generate the playlist when the client
                // sends no explicit "playlist" list.
                String idFile = msg.getData().getString("idFile");
                String idParent = msg.getData().getString("idParent");

                boolean loop = msg.getData().getBoolean("loop");

                Universe universe = (Universe) msg.getData().getSerializable("BundleUniverse");

                ArrayList playlist = (ArrayList) msg.getData().getSerializable("playlist");

                ReturnSource oneFileViewOrigins = (ReturnSource) msg.getData().getSerializable("BundleOFVOrigin");

                // With loop set, a whole playlist is played with a notification. Without it, only
                // the single file idFile is played and any existing notification is closed.
                if (loop) {
                    // The previous registration is disconnected before a new one replaces it in
                    // the field.
                    if (registration != null) {
                        logger.debug("handleMessage", "unregister");
                        registration.disconnect();
                    }
                    if (notification != null) {
                        notification = null;
                    }
                    // A fresh notifier for the new playlist; it is the listener that the local
                    // PlayerMessageHandler feeds.
                    notification = new MusicNotifier(MyCo.getAppContext());
                    //On s'enregistre auprès du service
                    Message message = Message.obtain();
                    message.what = 7;
                    // Created with no explicit looper, so it runs on the looper of the thread
                    // handling this message.
                    PlayerMessageHandler handler = new PlayerMessageHandler(notification);
                    message.replyTo = new Messenger(handler);
                    registration = handler.getDispatcher();

                    PlaylistFsecureMediaplayer.getInstance().registerAndGetStatus(message);

                    Cursor cursor;
                    // A list sent by the client, built as search rows, takes priority; otherwise
                    // the playlist is generated from the parent folder, universe and origin view.
                    if (playlist != null) {
                        cursor = CacheProvider.toCursor(playlist, CacheProvider.RowSource.fromSearch);
                    } else {
                        cursor = CacheProvider.generatePlaylist(idParent, universe, oneFileViewOrigins);
                    }

                    // An empty playlist ends the command here, before a position is looked up or
                    // the player is started.
                    if (cursor.getCount() == 0) {
                        logger.error("handleMessage", "The new playlist is empty");
                        break;
                    }

                    // Index of idFile inside the cursor, used as the start position.
                    int position = DataSource.findFilePosition(cursor, idFile);
                    final boolean playbackStarted;
                    // The flag after msg tells the player whether the playlist came from an
                    // explicit list; cases 12 and 13 later test it through isFromSearch.
                    playbackStarted = PlaylistFsecureMediaplayer.getInstance().startPlaylist(cursor, position, loop, idParent, msg, playlist != null, universe, oneFileViewOrigins);
                    // On failure the player, the registration and the notification are all undone,
                    // the error is tracked as a music loading error, and a long toast is shown.
                    if (!playbackStarted) {
                        logger.debug("handleMessage", "Error when starting player : stop player and close notification");
                        PlaylistFsecureMediaplayer.getInstance().stop();
                        if (registration != null) {
                            registration.disconnect();
                        }
                        if (notification != null) {
                            MusicNotifier.cancelNotification();
                            notification = null;
                        }
                        TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.OTHER, MediaType.Music);
                        CloudUtils.showToastResource(R.string.errorStreamingMusicLabel, Toast.LENGTH_LONG);
                    }
                } else {

                    if (registration != null) {
                        logger.debug("handleMessage", "unregister");
                        registration.disconnect();
                    }
                    if (notification != null) {
                        logger.debug("handleMessage", "closeNotification");
                        MusicNotifier.cancelNotification();
                        notification = null;
                    }

                    // Single-file mode: a one-row cursor is built from the cached file and started
                    // at position 0 with loop false, and the result of the start is not checked.
                    Cursor cursor = CacheProvider.fileToCursor(CacheManager.getInstance().getFileById(idFile), CacheProvider.RowSource.fromPath);

                    PlaylistFsecureMediaplayer.getInstance().startPlaylist(cursor, 0, false, idParent, msg, playlist != null, universe, oneFileViewOrigins);

                }
                break;
            case 7:
                // Code 7 registers the sender's message with the player; code 8 removes it.
                PlaylistFsecureMediaplayer.getInstance().registerAndGetStatus(msg);
                break;
            case 8:
                PlaylistFsecureMediaplayer.getInstance().unregisterMessenger(msg);
                break;
            case 14:
                // Codes 14 and 10 both only clear the StorageUtils base path cache.
                StorageUtils.clearBasePathCache();
                break;
            case 11:
                // Connects the sender's replyTo messenger to the topic broadcaster.
                TopicBroadcaster.getInstance().connect(msg.replyTo);
                break;
            case 12:
                // Code 12 refreshes the playlist that is playing after the client's view changed.
                Universe m_universe = (Universe) msg.getData().getSerializable("BundleUniverse");
                String m_parentId = msg.getData().getString("idParent");
                ArrayList m_playlist = (ArrayList) msg.getData().getSerializable("playlist");
                ReturnSource m_oneFileViewOrigins = (ReturnSource) msg.getData().getSerializable("BundleOFVOrigin");
                if (m_universe == null) {
                    m_universe = Universe.MY_DISK;
                }
                // Nothing is updated unless the player status is playable.
                if (!PlaylistFsecureMediaplayer.getInstance().getStatus().playable) {
                    logger.warn("handleMessage", "Player is not playing music, don't update playlist");
                } else {
                    logger.debug("handleMessage", "Try to update playlist, received data : (universe=" + m_universe + ", idParent=" + m_parentId + ", playlist="+m_playlist + ", oneFileViewOrigins="+m_oneFileViewOrigins+ ")");
                    logger.debug("handleMessage", "Player data : (universe=" + PlaylistFsecureMediaplayer.getInstance().getUniverse() + ", idParent=" + PlaylistFsecureMediaplayer.getInstance().getParentId() + ", isFromSearch="+PlaylistFsecureMediaplayer.getInstance().isFromSearch() + ", oneFileViewOrigins="+PlaylistFsecureMediaplayer.getInstance().getViewOrigin() + ")");
                    // An explicit list replaces the playlist only when the current playback also
                    // came from a search; folder-based playback ignores it.
                    if (m_playlist != null) {
                        if (PlaylistFsecureMediaplayer.getInstance().isFromSearch()) {
                            Cursor cursor = CacheProvider.toCursor(m_playlist, CacheProvider.RowSource.fromSearch);
                            PlaylistFsecureMediaplayer.getInstance().updatePlaylist(cursor, m_universe, m_parentId);
                        } else {
                            logger.warn("handleMessage", "Current playing is not from a search, don't update playlist");
                        }
                    } else {

                        boolean doUpdatePlaylist;
                        // For the offline view, only the origin has to match the player's.
                        // Otherwise the update goes ahead if the parent id equals the player's or
                        // the origin equals the player's. For example, parent "A" against player
                        // parent "B" with a null origin gives false, while parent "A" against
                        // player parent "A" gives true whatever the origin.
                        if (m_oneFileViewOrigins == ReturnSource.fromOfflineView) {
                            doUpdatePlaylist = m_oneFileViewOrigins == PlaylistFsecureMediaplayer.getInstance().getViewOrigin();
                        } else {
                            doUpdatePlaylist = (m_parentId == null || !CloudUtils.equalsNullable(m_parentId, PlaylistFsecureMediaplayer.getInstance().getParentId())) && (m_oneFileViewOrigins == null || m_oneFileViewOrigins != PlaylistFsecureMediaplayer.getInstance().getViewOrigin()) ? false : matchesCurrent;
                        }

                        logger.debug("handleMessage", "doUpdatePlaylist = " + doUpdatePlaylist);

                        if (doUpdatePlaylist) {
                            Cursor cursor = CacheProvider.generatePlaylist(m_parentId, m_universe, m_oneFileViewOrigins);
                            logger.debug("handleMessage", "New playlist generated : " + cursor.getCount() + " items");
                            // An empty regenerated playlist leaves the current one in place.
                            if (cursor.getCount() != 0) {
                                PlaylistFsecureMediaplayer.getInstance().updatePlaylist(cursor, m_universe, m_parentId);
                            } else {
                                logger.error("handleMessage", "The playlist is empty don't update the playlist");
                            }
                        } else {
                            logger.warn("handleMessage", "Current playing folder and update playing folder are differents");
                        }
                    }
                }
                break;
            case 10:
                logger.info("[handleMessage] Receive MSG_LOGOUT");
                StorageUtils.clearBasePathCache();
                break;
            case 13:
                logger.debug("handleMessage", "Receive message MSG_CLOSE_SEARCH");
                // Closing the search stops playback with cause Manual, and only when the player's
                // list came from a search.
                if (PlaylistFsecureMediaplayer.getInstance().isFromSearch()) {
                    logger.info("handleMessage", "Music player is launched from search : stop music");
                    stopPlayback(StopCause.Manual);
                }
                break;
            case 15:
                logger.trace("handleMessage", "Receive MSG_CHECK_CURRENT_PLAYING_FILE message");
                // Drops the notification when the player has no file loaded; the registration is
                // kept.
                if(!PlaylistFsecureMediaplayer.getInstance().hasPlayingFile()) {
                    MusicNotifier.cancelNotification();
                    notification=null;
                }
                break;
            case 16:
                logger.trace("handleMessage", "Receive MSG_ON_SORT_CHANGED message");
                Universe uni = (Universe) msg.getData().getSerializable("BundleUniverse");
                UniverseView sortOrigin = (UniverseView) msg.getData().getSerializable("sortOrigin");
                // When onSortChanged returns true, the registration and notification are released
                // here; any effect on playback comes from that call.
                if(PlaylistFsecureMediaplayer.getInstance().onSortChanged(uni, sortOrigin))
                {
                    if (registration != null) {
                        logger.debug("handleMessage", "unregister");
                        registration.disconnect();
                    }
                    if (notification != null) {
                        logger.debug("handleMessage", "closeNotification");
                        MusicNotifier.cancelNotification();
                        notification = null;
                    }
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Asks the player to stop with the given cause. The registration and notification are released
     * only when that call returns true, so a refused stop keeps both.
     */
    private void stopPlayback(StopCause cause) {
        boolean playback_stopped = PlaylistFsecureMediaplayer.getInstance().stopWithCause(cause);
        if (playback_stopped) {
            if (registration != null) {
                logger.debug("handleMessage", "unregister");
                registration.disconnect();
            }
            if (notification != null) {
                logger.debug("handleMessage", "closeNotification");
                MusicNotifier.cancelNotification();
                notification = null;
            }
        }
    }

    @Override
    public void dispose() {
        stopPlayback(StopCause.FocusLost);
        service.stopSelf();
    }
}
