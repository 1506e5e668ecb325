/*
 * Runs one tick of the playlist's progress loop. While the player is playing, it computes elapsed
 * and remaining seconds and hands them to sendProgress. It reposts itself through
 * postProgressUpdate only while the playlist status is PLAYING, so the loop ends by itself once
 * playback stops.
 */
package com.orange.fr.cloudorange.common.services.audio;

class ProgressUpdater implements Runnable {
    final PlaylistFsecureMediaplayer playlist;

    ProgressUpdater(PlaylistFsecureMediaplayer playlist) {
        this.playlist = playlist;
    }

    @Override
    public void run() {
        if ((playlist.player != null) && playlist.player.isPlaying()) {
            PlaylistFsecureMediaplayer.LOG.trace("majControl", "status=" + playlist.status);

            int fileDuration = playlist.currentFile.getLength();
            // A positive file length is taken as the total; otherwise the total is the player's
            // duration divided by 1000. Example: length 0, duration 200000 ms and position 45500
            // ms give a total of 200, current 45 and remaining 155.
            playlist.remainingSeconds = (fileDuration > 0 ? fileDuration : playlist.player.getDuration() / 1000);
            playlist.currentSeconds = playlist.player.getPosition() / 1000;
            playlist.remainingSeconds = playlist.remainingSeconds - playlist.player.getPosition() / 1000;
            String currentId = playlist.getCurrentId();
            if (!"".equals(currentId)) {
                playlist.sendProgress(currentId, (int) playlist.currentSeconds, (int) playlist.remainingSeconds);
            }

            if (playlist.status == PlaylistFsecureMediaplayer.PlayerState.PLAYING) {
                playlist.postProgressUpdate();
            }
        }
    }

}
