/*
 * Receives the messages the player sends to a registered client and turns each code into one
 * PlayerStateListener callback, reading the arguments from the message bundle. The listener is
 * held by a MessengerClient dispatcher created in the constructor, which AudioHandler keeps as its
 * registration. Code 6 also stores the player's messenger in the dispatcher. Every message is
 * ignored while the dispatcher has no listener.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.audio.MessengerClient;
import com.orange.fr.cloudorange.common.services.audio.PlayerStateListener;
import com.orange.fr.cloudorange.common.services.audio.PlaylistFsecureMediaplayer.PlayerState;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/*
Classe permettant l'extraction des informations émises par le service de musique
 */
public class PlayerMessageHandler extends Handler {

    private static final AppLogger logger = AppLogger.forClass(PlayerMessageHandler.class);

    private final String simpleName = this.getClass().getSimpleName();
    // dispatcher
    private MessengerClient dispatcher;

    /**
     * Wraps the listener in a new MessengerClient; with no explicit looper, the handler binds to
     * the calling thread's looper.
     */
    public PlayerMessageHandler(PlayerStateListener listener) {
        dispatcher = new MessengerClient(listener);
    }

    /**
     * Returns the same dispatcher on every call; callers use it to disconnect.
     */
    public MessengerClient getDispatcher() {
        return dispatcher;
    }

    @Override
    public void handleMessage(Message msg) {

        // A null listener makes every code a no-op, including the messenger update of code 6.
        if (dispatcher.getListener() != null) {
            switch (msg.what) {
                // Code 1 reports a playback error with the file id and the player's integer
                // status.
                case 1:
                    String erroredId = msg.getData().getString("idFile");
                    int error = msg.getData().getInt("status");
                    dispatcher.getListener().onError(erroredId, error);
                    break;
                // Code 2 reports that playback started, with the current and next titles, the
                // parent id and the universe.
                case 2:
                    String startedId = msg.getData().getString("idFile");
                    String startedName = msg.getData().getString("currentName");
                    String startedNextTitle = msg.getData().getString("nextName");
                    String idParent = msg.getData().getString("idParent");
                    Universe currentUniverse = (Universe) msg.getData().getSerializable("currentUniverse");
                    dispatcher.getListener().startPlayback(startedName, startedNextTitle, startedId, idParent, currentUniverse);
                    break;
                case 3:
                    String stoppedId = msg.getData().getString("idFile");
                    logger.debug("handleMessage", "Message MSG_ONSTOP received");
                    dispatcher.getListener().onStop(stoppedId);
                    break;
                case 4:
                    String resumedId = msg.getData().getString("idFile");
                    dispatcher.getListener().onResume(resumedId);
                    break;
                case 5:
                    String preparingId = msg.getData().getString("idFile");
                    String currentName = msg.getData().getString("currentName");
                    String preparingNextTitle = msg.getData().getString("nextName");
                    dispatcher.getListener().onPreparing(currentName, preparingNextTitle, preparingId);
                    break;
                case 6:
                    // Code 6 is a status snapshot: the current file id, the current and remaining
                    // values, the player state and the player's messenger. The messenger is stored
                    // before the listener is updated.
                    String currentIdPlayed = msg.getData().getString("currentIdPlayed");
                    int current = msg.getData().getInt("current");
                    int remaining = msg.getData().getInt("remaining");
                    Messenger messenger = (Messenger) msg.getData().getParcelable("messenger");
                    PlayerState status = (PlayerState) msg.getData().getSerializable("status");
                    dispatcher.setMessenger(messenger);
                    dispatcher.getListener().updateState(status, currentIdPlayed, current, remaining);
                    break;
                case 7:
                    String pausedId = msg.getData().getString("idFile");
                    dispatcher.getListener().onPause(pausedId);
                    break;
                case 8:
                    // Code 8 reports progress; the callback takes current and remaining first and
                    // the file id last, unlike updateState, which takes the id first.
                    String progressId = msg.getData().getString("idFile");
                    int currentSeconds = msg.getData().getInt("current");
                    int remainingSeconds = msg.getData().getInt("remaining");
                    dispatcher.getListener().onProgress(currentSeconds, remainingSeconds, progressId);
                    break;
                case 9:
                    String oldId = msg.getData().getString("idFile");
                    // The "goToPosition" value is read as a string and passed as the second
                    // argument of onTrackChanged.
                    String toGoId = msg.getData().getString("goToPosition");
                    dispatcher.getListener().onTrackChanged(oldId, toGoId);
                    break;
                case 10:
                    String mediaId = msg.getData().getString("idFile");
                    dispatcher.getListener().setMediaId(mediaId);
                    break;
                case 11:
                    String updatedName = msg.getData().getString("currentName");
                    String nextTitle = msg.getData().getString("nextName");
                    dispatcher.getListener().updateTitle(updatedName, nextTitle);
                    break;
                case 12:
                    // Code 12 carries the buffering progress as a single int.
                    int bufferProgress = msg.getData().getInt("bufferProgress");
                    dispatcher.getListener().onBufferingChanged(bufferProgress);
                    break;
                // Unknown codes are dropped silently.
                default:
                    break;
            }
        }
    }
}
