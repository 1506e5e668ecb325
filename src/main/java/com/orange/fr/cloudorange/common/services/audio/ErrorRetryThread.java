/*
 * Retries loading the playlist's current track after an IO error, on a thread of its own. When the
 * track is not ready offline, it first runs the mediation session check and the user info refresh,
 * then starts a new PrepareMediaAsyncTask on the playlist.
 */
package com.orange.fr.cloudorange.common.services.audio;

import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.SessionManager;

class ErrorRetryThread extends Thread {
    final PlaylistFsecureMediaplayer playlist;

    ErrorRetryThread(PlaylistFsecureMediaplayer playlist) {
        this.playlist = playlist;
    }

    @Override
    public void run() {
        try {
            if (! OfflineFileManager.getInstance().getOfflineStatus(playlist.getCurrentId()).isReady()) {
                PlaylistFsecureMediaplayer.LOG.debug("onError", "IO Error, check Mediation session");
                SessionManager.getInstance().checkMediationSession(false);
                SessionManager.getInstance().updateUserInfo();
            } else {
                PlaylistFsecureMediaplayer.LOG.debug("onError", "IO Error but file is available offline, don't check mediation session");
            }
            PlaylistFsecureMediaplayer.LOG.debug("onError", "Retry, launch PrepareMediaAsyncTask");
            playlist.new PrepareMediaAsyncTask().execute();
        } catch (Throwable e) {
            PlaylistFsecureMediaplayer.LOG.error("", e);
        }
    }

}
