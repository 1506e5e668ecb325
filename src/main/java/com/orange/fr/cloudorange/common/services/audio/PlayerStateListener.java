/*
 * Lists the callbacks a player sends to observers such as MusicNotifier as playback moves through
 * preparing, playing, pausing, progress, track changes, errors and stop. Most callbacks carry a
 * media id, so an observer can tell which track each call concerns.
 */
package com.orange.fr.cloudorange.common.services.audio;

import com.orange.fr.cloudorange.common.model.Universe;

public interface PlayerStateListener {

    void onBufferingChanged(int progress);

    void onProgress(int currentSeconds, int remainingSeconds, String mediaId);

    void updateState(PlaylistFsecureMediaplayer.PlayerState playbackState, String mediaId, int position, int duration);

    void setMediaId(String mediaId);

    void onError(String mediaId, int errorCode);

    void onTrackChanged(String mediaId, String currentId);

    void onPreparing(String title, String artist, String mediaId);

    void startPlayback(String title, String artist, String mediaId, String album, Universe universe);

    void onPause(String mediaId);

    void updateTitle(String title, String artist);

    void onClose();

    void onStop(String mediaId);

    void onResume(String mediaId);

}
