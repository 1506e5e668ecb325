/*
 * Dispatches messages received by the synchronization service to the sync singletons, choosing the
 * action from msg.what. Start and stop requests unpack a packed int of scopes from the Bundle into
 * a set and pass it, with the mode and flag values, to SynchroManager. Other codes cancel work,
 * route PIM monitoring toggles, register or release transfer observers, and hand the sender's
 * reply Messenger to TopicBroadcaster. Logout and SDK reset both clear the calendar, contact and
 * SMS setup, and codes not listed fall through the switch with no effect.
 */
package com.orange.fr.cloudorange.common.services;

import android.os.Looper;
import android.os.Message;

import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.services.sync.engine.CalendarSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.ContactSyncManager;
import com.orange.fr.cloudorange.common.services.sync.engine.SmsSyncController;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.Set;

public class SynchroServiceHandler extends ServiceMessageHandler {

	final static private AppLogger LOG = AppLogger.forClass(SynchroServiceHandler.class);

	public SynchroServiceHandler(Looper looper) {
		super(looper);
	}

	public SynchroServiceHandler() {
		super();
	}

	@Override
	public void handleServiceMessage(Message msg) {
		switch (msg.what) {

		case 1:
			LOG.debug("[handleMessage] Message receive : MSG_START_SYNCHRO");
			// fromBits expands the single int under "synchroTypes" into a set of scopes, so one
			// message can name several scopes at once.
			Set<SyncScope> synchroTypes = SyncScope.fromBits(msg.getData().getInt("synchroTypes"));
			// Enum.valueOf throws IllegalArgumentException for a string that matches no SyncMode
			// constant and NullPointerException when the key is absent; neither is caught here.
			SyncMode syncMode = SyncMode.valueOf(msg.getData().getString("synchroMode"));
			// A sender that omits the flag gets false.
			boolean isFirstSync = msg.getData().getBoolean("isFirstSync", false);
			LOG.info("Start " + syncMode.name() + " synchro for types " + synchroTypes + " (isFirstSync=" + isFirstSync + ")");
			SynchroManager.getInstance().startSynchro(synchroTypes, syncMode, isFirstSync);
			break;

		case 2:
			LOG.debug("[handleMessage] Message receive : MSG_STOP_SYNCHRO");
			// The same packed int encoding as the start request, read from the same Bundle key.
			Set<SyncScope> stopTypes = SyncScope.fromBits(msg.getData().getInt("synchroTypes"));
			boolean clearScheduler = msg.getData().getBoolean("clearScheduler", false);
			boolean checkSyncStatus = msg.getData().getBoolean("checkSyncStatus", false);
			LOG.info("Stop synchro for type " + stopTypes + " (clearScheduler = " + clearScheduler + ", checkSyncStatus=" + checkSyncStatus + ")");
			SynchroManager.getInstance().stopSynchro(stopTypes, clearScheduler, checkSyncStatus);
			break;

		case 5:
			LOG.debug("[handleMessage] Message receive : MSG_LAUNCH_SYNCHRO");
			SynchroManager.getInstance().launchSynchroThread();
			break;

		case 7:
			LOG.debug("[handleMessage] Message receive : MSG_CANCEL_UPLOAD");
			// The transfer record travels serialized in the Bundle under "file"; the cast throws
			// ClassCastException if another type is stored there.
			FileTransferDao file = (FileTransferDao) msg.getData().getSerializable("file");
			SynchroManager.getInstance().cancelUpload(file);
			break;

		case 8:
			// This case uses only the client's replyTo Messenger and logs nothing.
			TopicBroadcaster.getInstance().connect(msg.replyTo);
			break;

		case 9:
			LOG.debug("[handleMessage] Message receive : MSG_CANCEL_OPERATIONS");
			SynchroManager.getInstance().cancelOperations();
			break;

		case 12:
			boolean activation = msg.getData().getBoolean("activation");
			int type = msg.getData().getInt("type");
			LOG.debug("[handleMessage] Message receive : MSG_MONITOR_PIM (" + SyncScope.fromBitValue(type).name() + ", " + activation + ")");
			// type holds the bit value of one scope, compared against each PIM scope in turn; a
			// value matching none of the three is logged and otherwise ignored.
			if(type == SyncScope.Calendar.getMediaTypeBitValue()) {
				SynchroManager.getInstance().setCalendarSyncEnabled(activation);
			} else if(type == SyncScope.Contact.getMediaTypeBitValue()) {
				SynchroManager.getInstance().setContactSyncEnabled(activation);
			} else if(type == SyncScope.Sms.getMediaTypeBitValue()) {
				SynchroManager.getInstance().setSmsSyncEnabled(activation);
			}
			break;

		case 13:
			LOG.debug("handleMessage", "Receive message MSG_SET_OBSERVER");
			int hashcode = msg.getData().getInt("hashcode");
			// A message without replyTo passes a null observer, together with the hashcode, to
			// setFileTransferCallback.
			TransferObserverMessenger observer = (msg.replyTo != null) ? new TransferObserverMessenger(msg) : null;
			SynchroManager.getInstance().setFileTransferCallback(observer, hashcode);
			break;

		case 14:
			LOG.debug("handleMessage", "Receive message MSG_UNREGISTER_OBSERVER");
			// The hashcode is the same key that code 13 used when it registered the observer.
			int obsHashCode = msg.getData().getInt("hashcode");
			SynchroManager.getInstance().releaseFileTransferCallback(obsHashCode);
			break;

		case 10:
			LOG.info("[handleMessage] Receive MSG_LOGOUT");
			// Logout resets the setup of all three PIM sync components.
			CalendarSyncManager.getInstance().resetSetup();
			ContactSyncManager.getInstance().resetSetup();
			SmsSyncController.getInstance().resetSetup();
			break;
		case 15:
			LOG.info("[handleMessage] Receive MSG_RESET_SDK");
			// The same three resets as logout.
			CalendarSyncManager.getInstance().resetSetup();
			ContactSyncManager.getInstance().resetSetup();
			SmsSyncController.getInstance().resetSetup();
			break;
		}
	}
}
