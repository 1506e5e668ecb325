package com.orange.fr.cloudorange.common.views;

import android.net.Uri;

/**
 * The screen that shows a video: it gives the video's URI and init error, and follows playback.
 */
public interface VideoPlayerListener {

	/**
	 * 0 when playback may start, else the error code passed to onPlaybackError.
	 */
	int getInitError();

	Uri getVideoUri();

	void onPlaybackStarted();

	void onPlaybackStopped();

	void onPlaybackFailed();

	void onPlaybackError(int what, int extra);

	/**
	 * @param position in ms
	 * @param duration in seconds
	 */
	void onProgressChanged(boolean playing, int position, int duration, boolean liveStream);

	void onBuffering(int percent);
}
