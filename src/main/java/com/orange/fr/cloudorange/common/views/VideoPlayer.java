package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Container of one video player: the native VideoView (CloudVideoPlayer) or LibVLC
 * (HubVideoPlayer). The gallery view drives it through the *Video methods, which map onto the
 * player's hooks. The two players name their hooks differently, so each overrides one hook of
 * every pair (start or play, getCurrentPosition or getTime, ...), and the other defaults to it.
 * Player state goes to the state listener (playerCallback); playback events to the view listener.
 */
public abstract class VideoPlayer extends LinearLayout {

	protected PagerStateListener playerCallback;
	VideoPlayerListener playerListener;
	boolean prepared;
	private String uri;

	public VideoPlayer(Context context) {
		super(context);
	}

	public abstract void seekTo(long msec);

	public abstract boolean isPlaying();

	public abstract void pause();

	public boolean start() {
		return false;
	}

	public boolean play() {
		return start();
	}

	public long getCurrentPosition() {
		return 0;
	}

	public long getTime() {
		return getCurrentPosition();
	}

	public long getDuration() {
		return 0;
	}

	public long getLength() {
		return getDuration();
	}

	public void release() {
	}

	public void stop() {
		release();
	}

	public void setDataSource(String dataSource) {
	}

	public void prepare() {
	}

	public void load(String uri) {
		setDataSource(uri);
		prepare();
	}

	public boolean isLoaded() {
		return getLength() > 0;
	}

	public boolean canSeek() {
		return isLoaded();
	}

	public boolean canPause() {
		return true;
	}

	public int getBufferPercentage() {
		return 0;
	}

	public void setPlayerCallback(PagerStateListener playerCallback) {
		this.playerCallback = playerCallback;
	}

	public void refreshSize() {
	}

	public boolean isLibraryReady() {
		return true;
	}

	/**
	 * The message shown when the player is not ready to play; 0 when it always is.
	 */
	public int getTitleResId() {
		return 0;
	}

	public void setStateListener(PagerStateListener listener) {
		setPlayerCallback(listener);
	}

	public void setPlayerListener(VideoPlayerListener listener) {
		this.playerListener = listener;
	}

	public VideoPlayerListener getViewListener() {
		return playerListener;
	}

	public void loadVideo(String uri) {
		this.uri = uri;
		load(uri);
	}

	public String getUri() {
		return uri;
	}

	public boolean startVideo() {
		return play();
	}

	public void pauseVideo() {
		pause();
	}

	public void stopVideo() {
		stop();
	}

	public void seekVideoTo(long msec) {
		seekTo(msec);
	}

	public boolean isPlayingVideo() {
		return isPlaying();
	}

	public long getVideoPosition() {
		return getTime();
	}

	public long getVideoDuration() {
		return getLength();
	}

	public boolean isPlayable() {
		return isLibraryReady();
	}

	public String getErrorMessage() {
		return getTitleResId() != 0 ? getContext().getString(getTitleResId()) : "";
	}

	/**
	 * A stream that plays but cannot be sought is live.
	 */
	public boolean isLiveStream() {
		return isPlaying() && !canSeek();
	}

	public void refreshDisplay() {
		refreshSize();
	}

	/**
	 * Errors reach the state listener the way the players report them (see HubVideoPlayer).
	 */
	public void onError(int what, int extra) {
		if (playerCallback != null) {
			playerCallback.onPageChanged(what, extra);
		}
	}
}
