/*
 * Receives the playback commands sent by video fragment controls: next, previous, play and stop.
 */
package com.orange.fr.cloudorange.common.fragments;

public interface VideoControlListener {

	public static enum VideoCommand {
		Next,
		Previous,
		Play,
		Stop
	}

	public void onCommand(VideoCommand command);

}
