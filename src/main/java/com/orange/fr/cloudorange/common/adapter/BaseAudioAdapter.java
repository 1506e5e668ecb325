/*
 * Keeps the audio "playing" flag on list item views in step with playback events. Each bound view
 * is stored in fileViews under its item id by updateView, and playingFile holds the id being
 * played, so a view bound later still gets the right flag. Broadcast audio events arrive in
 * onTopicMessage and are turned into message codes for AudioHandler. AudioHandler then calls
 * playFile, pauseFile, nextFile, previousFile or stopFile on the handler's thread. Construction
 * registers for the "audio" topic and restores the saved playing id; release undoes the
 * registrations and empties the map.
 */
package com.orange.fr.cloudorange.common.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.TaskListener;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicObserver;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.ItemProvider;

import java.util.Map;
import java.util.TreeMap;

public abstract class BaseAudioAdapter extends SelectableCursorAdapter implements
		TopicObserver, TaskListener {
	protected static final AppLogger logger = AppLogger.forClass(BaseAudioAdapter.class);

	/**
	 * Bound views keyed by the id of the item each one shows; every play-state method walks this
	 * map to set or clear each view's playing flag.
	 */
	protected Map<String, ItemProvider> fileViews = new TreeMap<String, ItemProvider>();

	/**
	 * Id of the file currently marked as playing, or null. It is set by playFile, nextFile and
	 * previousFile, cleared by stopFile, and left unchanged by pauseFile and onError.
	 */
	private String playingFile;

	private String objectUrn = "urn:ufapi:object:myco:104c0d76-90cb-4a8c-9bfc-9f5a4c6336c8";

	public BaseAudioAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		TopicBroadcaster.getInstance().addObserver("audio",
				this);
		// Runs after the observer is registered. fileViews is still empty here, so restoring only
		// sets playingFile and the service listener; views pick up the flag when updateView binds
		// them.
		restorePlayback();
	}

	public void restorePlayback() {
		// The saved id outlives this adapter instance; null means nothing was playing, and
		// stopFile then drops any listener registration.
		playingFile = PreferencesManager.getInstance().getString(
				PreferenceKey.IdAudioFilePlaying, null);
		if (playingFile != null) {
			playFile(playingFile);
		} else {
			stopFile();
		}
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onError() {
		// Clears the flag on every view but keeps playingFile, so a view bound afterwards by
		// updateView is still shown as playing if its id matches.
		for (Map.Entry<String, ItemProvider> view : fileViews.entrySet()) {
			view.getValue().setPlaying(false);
		}
	}

	/**
	 * Created with the adapter, so it is bound to the looper of the constructing thread and all
	 * view updates from topic messages run there. The what codes 0 to 4 are the ones
	 * onTopicMessage assigns.
	 */
	private class AudioHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String remoteId = (String) msg.obj;

			switch (msg.what) {
			case 0: // play
				playFile(remoteId);
				break;
			case 1: // pause
				pauseFile(remoteId);
				break;
			case 2: // next
				nextFile(remoteId);
				break;
			case 3: // previous
				previousFile(remoteId);
				break;
			case 4: // stop
				stopFile();
				break;
			default:
				break;

			}
		}
	}

	private AudioHandler handler = new AudioHandler();

	protected void updateView(String remoteId, ItemProvider view) {
		// Locked on fileViews; the other methods that walk the map take no lock.
		synchronized (fileViews) {
			// remoteId is the id the view showed before rebinding; dropping that key keeps a
			// recycled view from staying registered under its old item. Example: a view moved from
			// item A to item B is removed under A and put under B.
			if (remoteId != null && fileViews.containsKey(remoteId)) {
				fileViews.remove(remoteId);
			}
			logger.debug("BaseAudioAdapter", "[updateView] Add view for file '"
					+ view.getItem().getId() + "'");
			fileViews.put(view.getItem().getId(), view);
			// Compared against playingFile so a view scrolled into sight during playback shows the
			// right state.
			if (view.getItem().getId().equals(playingFile)) {
				view.setPlaying(true);
			} else {
				view.setPlaying(false);
			}
		}
	}

	@Override
	public void onTopicMessage(TopicMessage message) {
		TopicPayload payload = message.getPayload();
		// The extra is read as the remote file id and passed through unchanged to the handler.
		String remoteId = (String) payload.getExtra();
		EventType mo = payload.getType();

		Message msg = handler.obtainMessage();
		msg.obj = remoteId;

		switch (mo) {
		case AUDIO_PLAY:
			msg.what = 0;
			break;
		case AUDIO_PAUSE:
			msg.what = 1;
			break;
		case AUDIO_NEXT:
			msg.what = 2;
			break;
		case AUDIO_PREVIOUS:
			msg.what = 3;
			break;
		// Any other event type is treated as a stop.
		default:
			msg.what = 4;
			break;
		}

		// Posting instead of calling directly moves the view updates onto the handler's thread.
		handler.sendMessage(msg);

	}

	protected void playFile(String remoteId) {
		// Must come before registerTaskListener, because stopFile unregisters this adapter and clears
		// playingFile.
		stopFile();
		logger.debug("BaseAudioAdapter", "[" + this + "]Play file '" + remoteId + "'");
		// The adapter stays registered with the audio service while a file plays; stopFile and
		// release remove it.
		AudioServiceManager.getInstance().addServiceConnectionListener(this);
		this.playingFile = remoteId;
		// Only views whose item id equals remoteId are flagged; if no bound view matches, all are
		// cleared but playingFile still records the id.
		for (String file : fileViews.keySet()) {
			ItemProvider view = fileViews.get(file);
			if (view.getItem().getId().equals(remoteId)) {
				logger.trace("BaseAudioAdapter", "[playFile]Set toogle play on file '" + file + "'");
				view.setPlaying(true);
			} else {
				logger.trace("BaseAudioAdapter", "[playFile]Unset toogle play on file '" + file
						+ "'");
				view.setPlaying(false);
			}
		}
	}

	/**
	 * Does not touch playingFile or the service listener; the paused file's view keeps its flag
	 * set to true and every other view is cleared.
	 */
	protected void pauseFile(String remoteId) {
		logger.debug("BaseAudioAdapter", "Pause file '" + remoteId + "'");
		for (String file : fileViews.keySet()) {
			ItemProvider view = fileViews.get(file);
			if (view.getItem().getId().equals(remoteId)) {
				logger.trace("BaseAudioAdapter", "[pauseFile]Set toogle play on file '" + file
						+ "'");
				view.setPlaying(true);
			} else {
				logger.trace("BaseAudioAdapter", "[pauseFile]Unset toogle play on file '" + file
						+ "'");
				view.setPlaying(false);
			}
		}
	}

	protected void nextFile(String remoteId) {
		// Unlike playFile, nothing here registers this adapter with AudioServiceManager again
		// after stopFile removes it.
		stopFile();
		logger.debug("BaseAudioAdapter", "[" + this + "]Next file '" + remoteId + "'");
		this.playingFile = remoteId;
		for (String file : fileViews.keySet()) {
			ItemProvider view = fileViews.get(file);
			if (view.getItem().getId().equals(remoteId)) {
				logger.trace("BaseAudioAdapter", "[nextFile]Set toogle play on file '" + file + "'");
				view.setPlaying(true);
			} else {
				logger.trace("BaseAudioAdapter", "[nextFile]Unset toogle play on file '" + file
						+ "'");
				view.setPlaying(false);
			}
		}
	}

	protected void previousFile(String remoteId) {
		// Same steps as nextFile: stop, record the new id, flag the matching view.
		stopFile();
		logger.debug("BaseAudioAdapter", "Previous file '" + remoteId + "'");
		this.playingFile = remoteId;
		for (String file : fileViews.keySet()) {
			ItemProvider view = fileViews.get(file);
			if (view.getItem().getId().equals(remoteId)) {
				logger.trace("BaseAudioAdapter", "[previousFile]Set toogle play on file '" + file
						+ "'");
				view.setPlaying(true);
			} else {
				logger.trace("BaseAudioAdapter", "[previousFile]Unset toogle play on file '" + file
						+ "'");
				view.setPlaying(false);
			}
		}
	}

	protected void stopFile() {
		logger.debug("BaseAudioAdapter", "[" + this + "]Stop file");
		// Removing the listener and clearing playingFile first lets playFile start from a clean
		// registration.
		AudioServiceManager.getInstance().removeServiceConnectionListener(this);
		this.playingFile = null;
		for (String file : fileViews.keySet()) {
			ItemProvider view = fileViews.get(file);
			logger.trace("BaseAudioAdapter", "[stopFile]Unset toogle play on file '" + file + "'");
			view.setPlaying(false);
		}
	}

	@Override
	public void release() {
		// Undoes the topic registration made by the constructor and the service registration made
		// by playFile, then drops all view references.
		TopicBroadcaster.getInstance().removeObserver(
				"audio", this);
		AudioServiceManager.getInstance().removeServiceConnectionListener(this);
		fileViews.clear();
	}
}
