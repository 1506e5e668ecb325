/*
 * Adapts the platform MediaPlayer to the MediaPlayerBase contract by passing each call straight to
 * one wrapped player. The constructor wires error, completion and prepared callbacks to the given
 * view, which then learns of load start, end and failure through those three listeners. Calls must
 * follow the platform player's state order: reset, then a data source, then prepareAsync, and play
 * only after the prepared callback has fired.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.orange.fr.cloudorange.common.views.PagerStateListener;

import java.io.IOException;
import java.util.HashMap;

public class AndroidMediaPlayer extends MediaPlayerBase {

	private MediaPlayer mediaPlayer;
	
	public AndroidMediaPlayer(Context context, final PagerStateListener view) {
		super(context, view);
		this.mediaPlayer = new MediaPlayer();

		// Each of these listeners checks for a null view before forwarding, so a null view is
		// accepted here.
		this.mediaPlayer.setOnErrorListener(new MediaErrorListener(this, view));
		
		this.mediaPlayer.setOnCompletionListener(new MediaCompletionListener(this, view));

		this.mediaPlayer.setOnPreparedListener(new MediaPreparedListener(this, view));
    }

	@Override
	public void reset() {
		mediaPlayer.reset();
	}

	@Override
	public void setDataSource(Context context, Uri uri) throws IOException {
		mediaPlayer.setDataSource(context, uri);
	}

    @Override
    public void setDataSourceWithHeaders(Context context, Uri uri, HashMap<String, String> headers) throws IOException {
        mediaPlayer.setDataSource(context, uri, headers);
    }

    @Override
	public void prepareAsync() {
		mediaPlayer.prepareAsync();		
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public long getPosition() {
		// The platform player reports position and duration in milliseconds, and ProgressUpdater
		// divides them by 1000.
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public long getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener bufferListener) {
		mediaPlayer.setOnBufferingUpdateListener(bufferListener);
	}

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
	public void play() {
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public void stop() {

	}

}
