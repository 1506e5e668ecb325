/*
 * Layout that hosts a video player chosen by render mode. setPlayerMode picks a HubVideoPlayer
 * when VLC mode is asked for and VLC is available; otherwise it falls back to a CloudVideoPlayer
 * in native mode. The chosen player is added as a child view. getVideoPlayer returns null until
 * setPlayerMode has run with one of these two modes.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.orange.fr.cloudorange.common.model.RenderMode;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class VideoPlayerComponent extends LinearLayout {
	
	private static final AppLogger logger = AppLogger.forClass(VideoPlayerComponent.class);
	
	private VideoPlayer videoPlayer;
	
	private RenderMode playerMode;
	
	public VideoPlayerComponent(final Context context) {
		super(context);
	}
	
	public VideoPlayerComponent(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPlayerMode(final RenderMode playerMode) {
		final boolean vlcAvailable = VlcLibraryManager.getInstance().isVlcAvailableForCurrentPlateform();
		logger.debug("setPlayerMode", "Set player mode (playerMode=" + playerMode + ", vlcAvailable=" + vlcAvailable + ")");
		if (playerMode == RenderMode.VLC_MODE && !vlcAvailable) {
			// Fall back to natif mode
			this.playerMode = RenderMode.NATIF_MODE;
		}
		else {
			this.playerMode = playerMode;
		}
		logger.debug("setPlayerMode", "Selected player mode is " + this.playerMode);
		// Each call adds a new child and replaces videoPlayer, so a second call leaves two player
		// views in the layout. A mode other than VLC or native adds nothing.
		if (this.playerMode == RenderMode.VLC_MODE) {
			videoPlayer = new HubVideoPlayer(getContext());
			addView(videoPlayer);
		}
		if (this.playerMode == RenderMode.NATIF_MODE) {
			videoPlayer = new CloudVideoPlayer(getContext());
			addView(videoPlayer);
		}
	}
	
	public RenderMode getPlayerMode() {
		return playerMode;
	}
	
	public VideoPlayer getVideoPlayer() {
		return videoPlayer;
	}
}
