/*
 * Gives the UI a singleton front end to the audio playback service, turning each player command
 * into an Android Message with a numeric code and Bundle extras. Sending, queueing and rebinding
 * come from ServiceManager: sendMessage queues the message and starts the service when not
 * connected, while sendMessageOrQueue with false delivers only over an existing connection. When
 * the instance is built inside the audio process it skips binding and talks to an AudioHandler on
 * the main looper. The IdAudioFilePlaying preference works as the "something is playing" flag: it
 * gates the playlist refresh helpers and is removed on disconnect.
 */
package com.orange.fr.cloudorange.common.services.manager;

import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.services.AudioHandler;
import com.orange.fr.cloudorange.common.services.AudioService;
import com.orange.fr.cloudorange.common.services.PlayerMessageHandler;
import com.orange.fr.cloudorange.common.services.audio.MusicNotifier;
import com.orange.fr.cloudorange.common.services.audio.PlayerStateListener;
import com.orange.fr.cloudorange.common.services.audio.Releasable;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.util.ArrayList;

public class AudioServiceManager extends ServiceManager<AudioService> {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    protected static AudioServiceManager instance = null;

    /**
     * Returns the singleton as is, creating it on first use; the connection itself is not touched.
     */
    public static AudioServiceManager clearConnection() {
        return getInstance();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the constructor also
     * adds it to ServiceManager's static registry.
     */
    public static synchronized AudioServiceManager getInstance() {
        if(instance == null) {
            instance = new AudioServiceManager(AudioService.class);
        }
        return instance;
    }

    private AudioServiceManager(Class<AudioService> serviceClass) {
        // 11 is the code that ManagerConnection sends, with a reply Messenger, as soon as the
        // binding connects.
        super(serviceClass, 11);
        // Inside the audio process no binding is made: the messenger wraps a local AudioHandler
        // and connected is set, so sends go straight to that handler instead of starting the
        // service.
        if(ProcessUtils.isCurrentProcessNamed(MyCo.getAppContext(), "com.orange.fr.cloudorange:audio")) {
            logger.info("UploadDownloadServiceManager", "Manager is called inside the service, create a local messager to avoid looper");
            messenger = new Messenger(new AudioHandler(Looper.getMainLooper()));
            connected = true;
        }
    }

    @Override
    protected StartMode getStartMode() {
        // StartedAutoUnbind makes startService call Context.startService and then bind with flags
        // 0.
        return StartMode.StartedAutoUnbind;
    }

    public void pauseMusic() {
        logger.info("pauseMusic");
        Message message = Message.obtain();
        // Sent through sendMessage, so a disconnected manager queues the pause and starts the
        // service.
        message.what = 5;
        sendMessage(message);
    }

    public void registerMessenger(Messenger messenger) {
        Message message = Message.obtain();
        message.what = 8;
        message.getData().putParcelable("messenger", messenger);
        // Not forced: when the service is not connected the registration is dropped rather than
        // queued.
        sendMessageOrQueue(message, false);
    }

    public void updateFolderPlaylist(String idParent, Universe universe, ReturnSource returnSource)
    {
        logger.debug("updatePlaylist","Try to update playlist for folder " + idParent + ", universe=" + universe + ", oneFileViewOrigins=" + returnSource);
        Message message = Message.obtain();
        // Code 12 is shared with updatePlaylist; this form names a parent folder, while that one
        // ships an explicit file list.
        message.what = 12;
        message.getData().putString("idParent", idParent);
        message.getData().putSerializable("BundleOFVOrigin", returnSource);
        message.getData().putSerializable("BundleUniverse", universe);
        sendMessage(message);
    }

    @Override
    protected void onDisconnected() {
        // Removing the playing-file id makes the playlist refresh helpers below send nothing until
        // playback sets it again.
        PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
        editor.remove(PreferenceKey.IdAudioFilePlaying);
        editor.commit();
        MusicNotifier.cancelNotification();
    }

    private void updatePlaylist(ArrayList<FileDto> playlist)
    {
        logger.debug("updatePlaylist","Update playlist with a new playlist");
        Message message = Message.obtain();
        message.what = 12;
        // The whole list goes serialized into the Bundle, and the universe is read from the
        // current action stack rather than passed in.
        message.getData().putSerializable("playlist", playlist);
        message.getData().putSerializable("BundleUniverse", ActionStackManager.getInstance().getCurrentUniverse());
        sendMessage(message);
    }

    public void closeSearch()
    {
        logger.debug("closeSearch","Search is closed");
        Message message = Message.obtain();
        message.what = 13;
        sendMessage(message);
    }

    public void playMusic(String idFile, boolean loop, String idParent, Universe universe, ReturnSource returnSource)
    {
        logger.debug("playMusic","idFile=" + idFile + ", loop=" + loop + ", universe=" + universe + ", oneFileViewOrigins=" + returnSource);
        Message message = Message.obtain();
        // Code 6 starts playback; this form names the parent folder, while playPlaylist sends the
        // same code with an explicit list instead of idParent.
        message.what = 6;
        message.getData().putString("idFile", idFile);
        message.getData().putString("idParent", idParent);
        message.getData().putBoolean("loop", loop);
        message.getData().putSerializable("BundleUniverse", universe);
        message.getData().putSerializable("BundleOFVOrigin", returnSource);
        logger.trace("playMusic"," idFile: " + idFile + ", loop: " + loop + ", idParent: " + idParent);
        sendMessage(message);
    }


    public void playPlaylist(String idFile, boolean loop, ArrayList<FileDto> playlist, Universe universe, ReturnSource returnSource)
    {
        logger.debug("playMusic","idFile=" + idFile + ", loop=" + loop + ", oneFileViewOrigins=" + returnSource);
        Message message = Message.obtain();
        message.what = 6;
        message.getData().putString("idFile", idFile);
        message.getData().putSerializable("playlist", playlist);
        message.getData().putBoolean("loop", loop);
        message.getData().putSerializable("BundleUniverse", universe);
        message.getData().putSerializable("BundleOFVOrigin", returnSource);
        logger.trace("playMusic"," idFile: " + idFile + ", loop: " + loop + ", playlist: " + playlist);
        sendMessage(message);
    }

    public void resumeMusic()
    {
        Message message = Message.obtain();
        // Code 1 resumes, and like the other player commands it starts the service if not
        // connected.
        message.what = 1;
        sendMessage(message);
    }

    public void nextMusic()
    {
        logger.info("nextMusic");
        Message message = Message.obtain();
        message.what = 4;
        sendMessage(message);
    }

    public void previousMusic()
    {
        logger.info("previousMusic");
        Message message = Message.obtain();
        message.what = 3;
        sendMessage(message);
    }

    /**
     * The chosen value reaches the service serialized under "cause".
     */
    public enum StopCause {
        Manual,
        OnDetatched,
        Sortchanged,
        FocusLost
    }
    /**
     * The stop message goes out first, then stopService unbinds and stops the service. The
     * message is sent without forceStart, so when not connected it is dropped and only the service
     * stop takes effect.
     */
    public void stopMusic()
    {
        logger.info("stopMusic");
        stopMusicWithCause(StopCause.Manual);
        stopService();
    }

    public void stopMusicWithCause(StopCause stopCause)
    {
        logger.info("stopMusic cause:" + stopCause);
        Message message = Message.obtain();
        message.what = 2;
        message.getData().putSerializable("cause", stopCause);
        // Not forced, so a stop sent while disconnected neither queues nor starts the service.
        sendMessageOrQueue(message, false);
    }


    public Releasable registerObserver(PlayerStateListener observer) {
        Message message = Message.obtain();
        message.what = 7;

        // The Messenger wrapping this handler travels as replyTo so the service can answer the
        // caller; the Releasable returned comes from the same handler.
        PlayerMessageHandler handler = new PlayerMessageHandler(observer);

        message.replyTo = new Messenger(handler);
        sendMessage(message);
        return handler.getDispatcher();
    }

    public void logout() {
        logger.info("[logout] Send logout message to the service");
        Message message = Message.obtain();
        message.what = 10;
        // Not forced: logout only reaches a service that is already connected.
        sendMessageOrQueue(message, false);
    }

    public void resetStaticPath() {
        logger.info("[resetStaticPath] Send resetStaticPath message to the service");
        Message message = Message.obtain();
        message.what = 14;
        // Code 14 follows the logout path, unforced and dropped when not connected.
        sendMessageOrQueue(message, false);
    }

    public void checkCurrentPlayingFile() {
        logger.debug("checkCurrentPlayingFile","Raz current playing file");
        try {
            // The playing-file id is cleared first, whether or not the service runs; any exception
            // in this block is logged and swallowed.
            PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
            editor.remove(PreferenceKey.IdAudioFilePlaying);
            editor.commit();
            // The message is sent only when the service is reported running, so this check does
            // not launch a stopped service.
            if(ProcessUtils.isServiceRunning(serviceClass)) {
                logger.debug("checkCurrentPlayingFile","Audio service is running, check current playing file");
                Message message = Message.obtain();
                message.what = 15;
                sendMessage(message);
            }
        } catch(Exception ex) {
            logger.error("checkCurrentPlayingFile","Error when checking current playing file",ex);
        }
    }

    public void onSortChanged(Universe universe, UniverseView sortOrigin) {
        logger.debug("onSortChanged","universe:" + universe +
                " sortOrigin:" + sortOrigin.name());
        Message message = Message.obtain();
        message.what = 16;
        message.getData().putSerializable("BundleUniverse", universe);
        message.getData().putSerializable("sortOrigin", sortOrigin);
        sendMessage(message);
    }

    public void updateOfflinePlaylist() {
        // Refreshes only while a file is playing, sending a null folder and universe with the
        // offline-view origin.
        if(PreferencesManager.getInstance().getString(PreferenceKey.IdAudioFilePlaying,null) != null) {
            logger.debug("updateOfflinePlaylist","Update offline playlist");
            AudioServiceManager.getInstance().updateFolderPlaylist(null, null, ReturnSource.fromOfflineView);
        }
    }

    public void updateUniverseOfflinePlaylist(String idParent, Universe universe, ReturnSource returnSource) {
        // universe must be non-null; only universes flagged visibleInTab trigger a refresh, and
        // only while a file is playing.
        if(universe.visibleInTab && PreferencesManager.getInstance().getString(PreferenceKey.IdAudioFilePlaying,null) != null) {
            logger.debug("updateOfflinePlaylist","Update univers playlist");
            AudioServiceManager.getInstance().updateFolderPlaylist(idParent, universe, returnSource);
        }
    }

    public void updatePlaylistFromSearch(Universe universe) {
        if(universe.visibleInTab && PreferencesManager.getInstance().getString(PreferenceKey.IdAudioFilePlaying,null) != null) {
            ActionToStack actionToStack = ActionStackManager.getInstance().getCurrentAction();
            // Only a SEARCH action carries the result files that make up the new playlist.
            if(actionToStack != null && actionToStack.getType() == ActionToStack.ActionType.SEARCH)
            {
                logger.debug("updateOfflinePlaylist","Update playlist from search");
                AudioServiceManager.getInstance().updatePlaylist(actionToStack.getFiles());
            }
            else {
                // The error is logged and no message goes to the service.
                logger.error("updateOfflinePlaylist","Current action is null or is not a search action");

            }
        }
    }
}
