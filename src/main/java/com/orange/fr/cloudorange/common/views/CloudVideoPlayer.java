/*
 * A VideoPlayer backed by a VideoView that fills this centered layout, with playback calls
 * forwarded to that view. start attaches the prepared, completion and error listeners, each built
 * with this player, right before playback begins. release stops playback and detaches them.
 * Seeking and pausing are always reported as possible, and buffering is reported as 0.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class CloudVideoPlayer extends VideoPlayer {

    private VideoView videoView;
    MediaPlayer mediaPlayer;
    

    public CloudVideoPlayer(Context context) {
        super(context);
        RelativeLayout.LayoutParams paramsVisualiseur = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setGravity(Gravity.CENTER);
        setLayoutParams(paramsVisualiseur);
        videoView = new VideoView(context);
        videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.addView(videoView);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The inner VideoView gets the same visibility, so hiding the player also hides the video
        // surface.
        videoView.setVisibility(visibility);
    }

    @Override
    public void seekTo(long msec) {
        // VideoView takes milliseconds as an int, so the position is narrowed from long.
        videoView.seekTo((int) msec);
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public boolean start() {
        // The listeners are attached on every start, each call replacing the previous ones.
        videoView.setOnPreparedListener(new CloudVideoPreparedListener(this));
        videoView.setOnCompletionListener(new CompletionListener(this));
        videoView.setOnErrorListener(new CloudVideoErrorListener(this));
        videoView.start();
        return true;
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public void release() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setOnErrorListener(null);
        }
        if (mediaPlayer != null) {
            // Any failure while clearing or releasing the player is only printed, so the listener
            // reset below still runs.
            try {
                mediaPlayer.setDataSource((String) null);
                mediaPlayer.release();
            } catch (Exception error) {
                error.printStackTrace();
            }
            mediaPlayer.setOnBufferingUpdateListener(null);
        }
        
    }

    @Override
    public void setDataSource(String dataSource) {
        // The string is parsed as a URI and given to the VideoView. That is why prepare has
        // nothing to do.
        videoView.setVideoURI(Uri.parse(dataSource));
    }

    @Override
    public void prepare() {
    }

    @Override
    public boolean canSeek() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }
}
