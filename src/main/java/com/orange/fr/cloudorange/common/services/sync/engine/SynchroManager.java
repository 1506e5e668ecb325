/*
 * Runs background synchronization of photo, video, contact, calendar and SMS data through one
 * shared manager instance. startSynchro checks the requested scopes against activation, read-only
 * mode and permissions, adds them to syncQueue, and then either starts a thread or sets an alarm.
 * startSynchroThread takes scopes from the queue one at a time. For each it starts a
 * UnitSynchroRunnable and waits on finishCondition until that condition is signalled; afterwards
 * it gathers the results, sends an upload report and sets the next alarm. startMediaSynchro
 * uploads pending files one by one through gallavioManager, and startPimSynchro runs the contact,
 * calendar or SMS controller. The per-scope state lives in synchroFlags (finished and cancelled),
 * synchroStatuses (results in memory) and SynchroStatusManager (saved statuses), and syncLock
 * guards the queue.
 */
package com.orange.fr.cloudorange.common.services.sync.engine;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.api.request.CreateReportRequest;
import com.orange.fr.cloudorange.common.api.request.StatPimSynchroMediation;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FileTransferPayloadDto;
import com.orange.fr.cloudorange.common.dto.FileTransferResultDto;
import com.orange.fr.cloudorange.common.dto.SyncSettingsDto;
import com.orange.fr.cloudorange.common.dto.report.SyncReport;
import com.orange.fr.cloudorange.common.dto.report.UploadEntry;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FileCategory;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SchedulerEvent;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.services.fileTransfer.FileProgressListener;
import com.orange.fr.cloudorange.common.services.fileTransfer.TransferNotification;
import com.orange.fr.cloudorange.common.services.sync.PimSyncInitializer;
import com.orange.fr.cloudorange.common.services.sync.SyncCallback;
import com.orange.fr.cloudorange.common.services.sync.SynchroAlarmReceiver;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.SynchroStatusManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.types.ResultType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manage the synchronization of all element (media, pim)
 */
public class SynchroManager implements FileProgressListener, SyncController.SyncListener {


	/**
	 * Only checked for null at the end of startSynchroThread. When it is non-null and no photo or
	 * video scope is waiting for a better network, a message with what 2002 is posted to
	 * mainHandler.
	 */
	PhoneStateListener networkListener;

	/**
	 * Created from lock by startUnitSynchro for each unit synchro and awaited there.
	 * stopSynchroType and cancelOperations signal it while holding lock, which wakes the queue
	 * thread that is blocked in await. It stays null until the first unit synchro starts.
	 */
	Condition finishCondition;
	/**
	 * Gets onSyncDone only on the final pass of startSynchroThread, that is, when the queue is
	 * empty after the report has been sent.
	 */
	private SyncCallback synchroListener;

	/**
	 * Receives file counts and progress while a run is active. At the end of startSynchroThread it
	 * gets setFinished with the global status and is then set to null, so one listener serves at
	 * most one run.
	 */
	private TransferNotification transferListener;
	/**
	 * Progress sink registered through setFileTransferCallback. onProgress feeds it the byte
	 * counts of whichever scope is running, Photo checked first.
	 */
	private ProgressListener fileTransferCallback;
	/**
	 * Identifies the current fileTransferCallback owner. releaseFileTransferCallback only detaches
	 * the callback when the id matches, then sets this to -1.
	 */
	private int callbackId;

	/**
	 * Outcome of one scope, kept in synchroStatuses. A fresh instance means success with no item
	 * sent and no error, ending at construction time, so callers overwrite only the fields they
	 * learn.
	 */
	private class SynchroResult
	{
		public SyncStatus state = SyncStatus.Success;
		public TransferError failureCause = TransferError.None;
		public int sentItemCount = 0;
		public int errorCount = 0;
		public Date endDate = new Date();

		@Override
		public String toString() {
			return "{state="+state+", failureCause="+failureCause+", sentItemCount="+sentItemCount+", endDate="+endDate+"}";
		}
	}

	// synchro
	private class SynchroFlags {

		// synchro finished
		public volatile boolean finished = true;

		// synchro cancelled
		public volatile boolean cancelled = false;
	}

	/**
	 * Lazily created singleton. The method is static synchronized, so concurrent first calls still
	 * build only one instance.
	 */
	public static synchronized SynchroManager getInstance() {
		if (instance == null) {
			instance = new SynchroManager();
		}
		return instance;
	}

	public void setSynchroListener(SyncCallback listener){
		synchroListener = listener;
	}


	/**
	 * Runs a SynchroRunnable on a new thread so the caller does not block while the queue is
	 * drained.
	 */
	public void launchSynchroThread() {
		log.notice("[startSynchro] Try launching internal synchro");
		new Thread(new SynchroRunnable(this)).start();
	}

	// Last persisted result of an activated synchro, null if unknown
	private SynchroResult getLastSynchroResult(SyncScope synchroType) {
		// Returns null for a scope that is not activated or whose saved state is Unknown. Only the
		// state and end date are copied, so failureCause stays None and sentItemCount stays 0. For
		// example, a saved Failed photo status becomes {state=Failed, failureCause=None}.
		if (SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {
			SynchroStatus status = SynchroStatusManager.getInstance().getStatus(synchroType);
			if (status.getSynchroState() != SyncStatus.Unknown) {
				SynchroResult synchroStatus = new SynchroResult();
				synchroStatus.state = status.getSynchroState();
				synchroStatus.endDate = status.getDateSynchroEnd();
				return synchroStatus;
			}
		}
		return null;
	}

	/**
	 * Drains syncQueue on the calling thread. Because the method is synchronized on the instance,
	 * only one thread runs this loop at a time. With force false it returns after logging if any
	 * scope still has its finished flag false. The recursive call for follow-up work passes true
	 * to skip that check.
	 */
	synchronized void startSynchroThread(boolean force) {
		// Starts as true and is cleared only when the queue is found empty after the report. That
		// choice decides between a forced recursive run and final completion.
		boolean hasNextSynchros = true;
		log.debug("startSynchroThread", "Starting a new synchro thread");
		// Becomes the begin date of the upload report sent after the loop.
		Date startDate = new Date();

		// isSynchroFinished(Global) is the AND over every other scope, so a single unfinished
		// scope blocks a non-forced launch.
		if (!force && !isSynchroFinished(SyncScope.Global)) {
			log.error("[startSynchroThread] A synchro is in progress, cancel launch");
		} else {

			// Clears any pending synchro alarm. A new one is set at the end only if automatic
			// scopes remain.
			cancelScheduledSynchro();

			// Permissions are checked again under syncLock because scopes may have been queued by
			// startSynchro long before this thread runs.
			synchronized (syncLock) {

				if (syncQueue.contains(SyncScope.Photo)
						&& !PermissionUtils.hasPermission(MyCo.getAppContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE)) {

					log.error("[startSynchroThread] Read external storage permission not granted, remove photo sync !");
					// LinkedList.remove(Object) drops only the first occurrence, which is enough
					// here because startSynchro queues a scope only when it is absent.
					syncQueue.remove(SyncScope.Photo);
				}

				if (syncQueue.contains(SyncScope.Video)
						&& !PermissionUtils.hasPermission(MyCo.getAppContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE)) {

					log.error("[startSynchroThread] Read external storage permission not granted, remove video sync !");
					syncQueue.remove(SyncScope.Video);
				}

				if (syncQueue.contains(SyncScope.Contact)
						&& !PermissionUtils.hasAllPermissions(MyCo.getAppContext(),
								PermissionUtils.contactsPermissions)) {

					log.error("[startSynchroThread] Read external storage permission not granted, remove contact sync !");
					syncQueue.remove(SyncScope.Contact);
				}

				if (syncQueue.contains(SyncScope.Calendar)
						&& !PermissionUtils.hasAllPermissions(MyCo.getAppContext(),
								PermissionUtils.calendarPermissions)) {

					log.error("[startSynchroThread] Read external storage permission not granted, remove calendar sync !");
					syncQueue.remove(SyncScope.Calendar);
				}

				// Sets the saved status of each queued scope to Waiting, with zero counts and
				// epoch dates, before anything runs.
				for (SyncScope synchroType : syncQueue) {
					resetSynchroItem(synchroType);
				}
			}

			// Restore the last known results
			for (SyncScope synchroType : new SyncScope[]{SyncScope.Sms, SyncScope.Contact, SyncScope.Calendar, SyncScope.Photo, SyncScope.Video}) {
				// Seeds synchroStatuses with the saved results of activated scopes, so the error
				// check after the loop also sees scopes not run in this pass. A queued scope was
				// just reset to Waiting, so it gets {state=Waiting, failureCause=None}.
				SynchroResult lastResult = getLastSynchroResult(synchroType);
				if (lastResult != null) {
					log.debug("startSynchroThread", "Set default synchro " + synchroType + " to " + lastResult);
					synchroStatuses.put(synchroType, lastResult);
				}
			}

			// Millisecond stamp for this run. It is written as the thread id of each file handled
			// (setThreadId) and used to filter pending counts, bulk status updates and the report.
			synchroStartTime = new Date().getTime();
			log.notice("[startSynchroThread] Synchros to launch : " + syncQueue);

			// isEmpty is read outside syncLock while poll runs inside it, so a concurrent stop can
			// empty the queue in between. poll then returns null, which both checks below handle.
			// Scopes added by startSynchro during the loop are processed in this same pass.
			while (!syncQueue.isEmpty()) {
				SyncScope synchroType;
				synchronized (syncLock) {
					// Polling and setting currentSynchro together under syncLock lets
					// stopSynchroType see which scope is current. The cancel flag is cleared so an
					// earlier stop does not carry over into this run.
					synchroType = syncQueue.poll();
					currentSynchro = synchroType;
					log.debug("startSynchroThread", "Set synchro is cancelled to false");
					setSynchroCancelled(synchroType, false);
				}

				log.notice("[startSynchroThread] Current item type to synchronize : " + synchroType);
				// A scope deactivated after it was queued is skipped and its status is left alone.
				if (synchroType != null && SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {

					// Reads only the stored flag (considerGallavio true). It can be true here only
					// if a stop arrived after the flag was cleared just above, and then the scope
					// is recorded as cancelled without starting.
					if (isSynchroCancelled(synchroType, true)) {

						SynchroResult synchroStatus = new SynchroResult();
						synchroStatus.state = SyncStatus.Failed;
						synchroStatus.failureCause = TransferError.CancelByUser;
						synchroStatuses.put(synchroType, synchroStatus);

						SynchroStatus status = new SynchroStatus(synchroType);
						status.setDateSynchroEnd(new Date());
						status.setSynchroState(synchroStatus.state);
						status.setFailureCause(synchroStatus.failureCause);
						SynchroStatusManager.getInstance().setStatus(status);
					} else {

						// If a previous run of the same scope is still going, poll its finished
						// flag every 500 ms. An interrupt is only logged and the wait goes on.
						if (!isSynchroFinished(synchroType)) {
							log.debug("startSynchroThread", "Previous " + synchroType + " synchro is not finished => wait");
							while (!isSynchroFinished(synchroType)) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									log.error("", "", e);
								}
							}
						}

						log.debug("startSynchroThread", "Previous " + synchroType + " synchro is finished => launch synchro");
						// Blocks until finishCondition is signalled, then turns the scope's
						// in-memory result into a saved status.
						startUnitSynchro(synchroType);
						log.notice("[startSynchroThread] " + synchroType + " sync is finished, result = "
								+ String.valueOf(synchroStatuses.get(synchroType)));
					}
				}

				// If the scope was queued again while it ran, its status is reset now so it shows
				// Waiting until its next turn in this loop.
				if (synchroType != null && syncQueue.contains(synchroType)) {
					log.notice("[startSynchroThread] Synchro contains " + synchroType + " for next synchro => RAZ status");
					resetSynchroItem(synchroType);
				}
			}

			// True when any activated, listedInStatus scope ended with a failure cause other than
			// None. For example, a photo run left Pending with WifiNeeded makes it true, and the
			// GallavioJSessionId preference is then kept.
			boolean haveMediaSyncError = false;
			for (SyncScope synchroType : new SyncScope[]{SyncScope.Photo, SyncScope.Video, SyncScope.Contact, SyncScope.Calendar, SyncScope.Sms}) {
				if (synchroStatuses.get(synchroType) != null
						&& SynchroParamsManager.getInstance().isSynchroActivated(synchroType)
						&& synchroType.listedInStatus
						&& synchroStatuses.get(synchroType).failureCause != TransferError.None) {

					log.debug("startSynchroThread", "Sync " + synchroType + " is failure => set haveMediaSyncError to true");
					haveMediaSyncError = true;
				}
			}

			// Stays true unless an activated Photo or Video result has the failure cause
			// BetterNetworkNeeded.
			boolean noBetterNetworkNeeded = true;
			for (SyncScope synchroType : new SyncScope[]{SyncScope.Photo, SyncScope.Video}) {
				if (synchroStatuses.get(synchroType) != null
						&& SynchroParamsManager.getInstance().isSynchroActivated(synchroType)
						&& synchroStatuses.get(synchroType).failureCause == TransferError.BetterNetworkNeeded) {
					noBetterNetworkNeeded = false;
				}
			}

			if (noBetterNetworkNeeded && networkListener != null) {
				log.debug("startSynchroThread", "Remove the SynchroNetworkChangedListener");
				Message msg = Message.obtain();
				msg.what = 2002;
				// The message is handled on the main looper by the TelephonyHandler created for
				// mainHandler.
				mainHandler.sendMessage(msg);
			}

			log.debug("startSynchroThread", "Synchro is finished => raz currentSynchro to null");
			// Cleared before reporting, so from here on isSynchroRunning depends only on the
			// finished flags.
			currentSynchro = null;

			SynchroStatus globalStatus = SynchroStatusManager.getInstance().getGlobalStatus();
			if (transferListener != null) {
				// The final result comes from the global saved status. sentItemsTotal counts
				// successful uploads across scopes and is not reset by startMediaSynchro.
				transferListener.setFinished(new FileTransferResultDto(globalStatus.getSynchroState(), globalStatus.getFailureCause()), sentItemsTotal);
				transferListener = null;
			}

			// The report takes the default status's end date and this run's start date.
			SynchroStatus reportStatus = SynchroStatusManager.getInstance().getDefaultStatus();
			reportStatus.setDateSynchroBegin(startDate);
			sendReport(reportStatus);

			// The session preference is removed only after a run with no media failure, and only
			// if it is present.
			if (!haveMediaSyncError && PreferencesManager.getInstance().contains(PreferenceKey.GallavioJSessionId)) {
				log.debug("startSynchroThread", "No media sync error => remove JSESSIONID");
				PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
				editor.remove(PreferenceKey.GallavioJSessionId);
				editor.commit();
			}

			// The queue is checked again under syncLock. A scope added while results were being
			// reported leads to a forced recursive run instead of completion.
			synchronized (syncLock) {
				if (syncQueue.isEmpty()) {
					hasNextSynchros = false;
				}
			}

			if (hasNextSynchros) {
				log.notice("[startSynchroThread] Synchro is finished but we have new items to synchronize => launch new synchro");
				// The nested call runs on the same thread (synchronized is reentrant) and sets a
				// new synchroStartTime, so files of the next pass get a new stamp.
				startSynchroThread(true);
			} else {
				// If any scope is returned for the true argument, the periodic ScheduledTimer
				// alarm is set. Otherwise no alarm is pending after this run.
				Set<?> autoSynchros = SynchroParamsManager.getInstance().getSynchronizableTypes(true);
				if (autoSynchros.size() > 0) {
					log.debug("startSynchroThread", autoSynchros.size() + " auto sync founded => scheduled synchro");
					scheduleSynchroAlarm(SchedulerEvent.ScheduledTimer);
				} else {
					log.debug("startSynchroThread", "No auto sync founded => no scheduled synchro");
				}

				// Reached only on the final pass. Marking every scope except Unknown as finished
				// makes isSynchroFinished(Global) true again, so the next startSynchro can launch.
				setSynchroFinished(SyncScope.Global, true);

				if (synchroListener != null) {
					synchroListener.onSyncDone();
				}
			}
		}
	}

	/**
	 * Public entry point. It changes the caller's set in place (clear, add, remove), so the set
	 * must be mutable. It queues the eligible scopes under syncLock, then starts a thread right
	 * away (Manual) or sets a TimeoutEvent alarm (Automatic) when no run is active.
	 */
	public void startSynchro(Set<SyncScope> synchrosToStart, SyncMode synchroMode, boolean isFirstSync) {

		SynchroParamsManager parameters = SynchroParamsManager.getInstance();
		log.debug("[startSynchro]", "Going to launch the synchro (synchrosToStart="+synchrosToStart+", synchroMode="+synchroMode+", isFirstSync="+isFirstSync+")");

		// Nothing is queued when global synchro is off, no user is logged in, or the user is
		// restricted. Each case only logs.
		if (!SynchroParamsManager.getInstance().isGlobalActivated()) {
			log.notice("[startSynchro] Global synchro is not activated");
		} else if (!SessionManager.getInstance().isUserLogged()) {
			log.notice("startSynchro", "User is not logged, cancel operation");
		} else if (UserJourneyManager.getInstance().isUserRestricted()) {
			log.info("startSynchro", "User is in restricted mode, exit sync");
		} else {

			// Manage synchronized blocs of handler
			synchronized (syncLock) {


				// Global is replaced by the concrete scopes that are activated. Iteration order
				// then follows the caller's set type, not this insertion order.
				if (synchrosToStart.contains(SyncScope.Global)) {
					synchrosToStart.clear();

					if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Photo)){
						synchrosToStart.add(SyncScope.Photo);
					}

					if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Video)){
						synchrosToStart.add(SyncScope.Video);
					}

					if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Contact)){
						synchrosToStart.add(SyncScope.Contact);
					}

					if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Calendar)){
						synchrosToStart.add(SyncScope.Calendar);
					}

					if (SynchroParamsManager.getInstance().isSynchroActivated(SyncScope.Sms)){
						synchrosToStart.add(SyncScope.Sms);
					}
				}

				// In read-only mode (isReadOnly(true)), photo and video are dropped before the
				// permission checks.
				if(UserJourneyManager.getInstance().isReadOnly(true)){
					if (synchrosToStart.contains(SyncScope.Video)) {
						log.debug("startSynchro", "DCO migration in progress, remove the video from synchrosToStart");
						synchrosToStart.remove(SyncScope.Video);
					}
					if (synchrosToStart.contains(SyncScope.Photo)) {
						log.debug("startSynchro", "DCO migration in progress, remove the Photo from synchrosToStart");
						synchrosToStart.remove(SyncScope.Photo);
					}
				}

				// Same permission filter as startSynchroThread: photo and video need storage read
				// access, contact and calendar need their full permission groups.
				if (synchrosToStart.contains(SyncScope.Photo)
						&& !PermissionUtils.hasPermission(MyCo.getAppContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE)) {

					log.error("[startSynchro] Read external storage permission not granted, remove photo sync !");
					synchrosToStart.remove(SyncScope.Photo);
				}

				if (synchrosToStart.contains(SyncScope.Video)
						&& !PermissionUtils.hasPermission(MyCo.getAppContext(),
						Manifest.permission.READ_EXTERNAL_STORAGE)) {

					log.error("[startSynchro] Read external storage permission not granted, remove video sync !");
					synchrosToStart.remove(SyncScope.Video);
				}

				if (synchrosToStart.contains(SyncScope.Contact)
						&& !PermissionUtils.hasAllPermissions(MyCo.getAppContext(),
								PermissionUtils.contactsPermissions)) {

					log.error("[startSynchro] Read external storage permission not granted, remove contact sync !");
					synchrosToStart.remove(SyncScope.Contact);
				}

				if (synchrosToStart.contains(SyncScope.Calendar) &&
						!PermissionUtils.hasAllPermissions(MyCo.getAppContext(),
								PermissionUtils.calendarPermissions)) {

					log.error("[startSynchro] Read external storage permission not granted, remove calendar sync !");
					synchrosToStart.remove(SyncScope.Calendar);
				}

				// Returning inside synchronized releases syncLock. No thread is started and no
				// alarm is set when nothing is left.
				if (synchrosToStart.size() == 0) {
					log.warn("[startSynchro] No synchro to launch");
					return;
				} else {

					for (SyncScope synchroType : synchrosToStart) {

						// Stored for every requested scope, whatever its mode. isWaitingFirstSync
						// later uses it so a media scope with nothing to send reports
						// WaitingFirstSync instead of Success.
						synchroFirstSync.put(synchroType, isFirstSync);

						// Verify that synchro state allow to launch synchro
						log.debug("[startSynchro]", "Trying to start synchro " + synchroType.name());
						// Manual requests always go on. Automatic ones go on only when
						// isItemActive is true for the scope.
						if (synchroMode == SyncMode.Manual
								|| parameters.isItemActive(synchroType)) {

							log.debug("[startSynchro]", "Synchro is triggered manually or the synchro type is auto");
							// For a scope already running: a syncable scope is left alone. An
							// activated media scope not yet queued only gets its pending count
							// refreshed, so newly found files show up. The other cases only log.
							if (isSynchroRunning(synchroType)) {

								// Synchro is already running => do nothing !
								if (synchroType.syncable) {
									// PIM sync
									log.info("startSynchro", "We try to launch a " + synchroType + " sync who is in progress => do nothing");
								} else if (!syncQueue.contains(synchroType) && SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {
									// Media sync
									log.info("startSynchro", "We try to launch a " + synchroType + " sync type who is in progress ...");
									// update items count
									updateSyncItemCount(synchroType);
								} else if (syncQueue.contains(synchroType)) {
									// Media sync
									log.info("startSynchro", "We try to launch a " + synchroType + " sync who is in progress and already in syncList => do nothing");
								} else {
									// Media sync
									log.info("startSynchro", "We try to launch a " + synchroType + " sync who is in progress and sync is not activated => do nothing");
								}
							} else if (!syncQueue.contains(synchroType) && SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {

								// When a global run is active, the saved status is reset to
								// Waiting unless it is InProgress. When no run is active,
								// startSynchroThread resets queued scopes itself.
								if (!isSynchroFinished(SyncScope.Global)) {
									log.debug("startSynchro", "Global sync is not finished => raz status ...");
									SynchroStatus synchroStatus = SynchroStatusManager.getInstance().getStatus(synchroType);
									if (synchroStatus != null && synchroStatus.getSynchroState() == SyncStatus.InProgress){
										log.info("[startSynchro] Synchro "+synchroType+" is in progress => don't RAZ status");
									}else {
										resetSynchroItem(synchroType);
									}
								}


								log.info("[startSynchro] Add synchro " + synchroType + " to global synchro");
								// Scopes are appended at the tail and startSynchroThread polls
								// from the head, so the order is first in, first out.
								syncQueue.addLast(synchroType);

								if (synchroType.listedInStatus) {

									// Photo maps to Picture, and any other listedInStatus scope
									// maps to Video.
									FileCategory category = (synchroType == SyncScope.Photo) ? FileCategory.Picture : FileCategory.Video;
									MediaSync.getInstance().resetFilesForSync(category);
								}
							} else {

								if (!SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {
									log.notice("startSynchro", synchroType+" sync is not activated => don't launch sync");
								} else {
									log.notice("startSynchro", synchroType+" sync is already scheduled in global sync => don't launch sync");
								}
							}
						}

						// For listedInStatus scopes this runs even when the scope was not queued,
						// such as an Automatic request for an inactive item. The cancel flag is
						// cleared and the listener's counts are refreshed.
						if (synchroType.listedInStatus) {

							// Remove the cancel flag
							setSynchroCancelled(synchroType, false);

							if(null != transferListener){
								int mediaFilesCount = getMediaFilesCount(synchroType);
								long mediaFilesTotalSize = getMediaTotalSize(synchroType);

								transferListener.setFileCount(mediaFilesCount, mediaFilesTotalSize);
							}
						}
					}
					log.debug("[startSynchro]", "the synchro list is now : " + syncQueue.toString());
				}
			}

			// Checked after leaving syncLock. If a run is active, the scopes just queued are
			// picked up by its loop instead of a new launch.
			if (isSynchroFinished(SyncScope.Global)) {

				if (synchroMode == SyncMode.Manual) {
					log.notice("[startSynchro] No synchro is in progress, launch new synchro");
					launchSynchroThread();
				} else {
					log.notice("[startSynchro] No synchro is in progress, schedule new synchro");
					scheduleSynchroAlarm(SchedulerEvent.TimeoutEvent);
				}
			} else {
				log.info("startSynchro", "A synchro is currently running ... do nothing !");
				log.info("startSynchro", "Running synchro are " + CloudUtils.listToString(getRunningSynchros()));
			}
		}
	}



	/**
	 * With stopIfRunning true and no scope unfinished, nothing happens. The first pass stops the
	 * requested scopes other than currentSynchro, so they leave the queue before the current one
	 * is cancelled and its waiting thread released. The second pass then stops every requested
	 * scope, including those already handled.
	 */
	public void stopSynchro(Set<SyncScope> synchrosToStop, boolean removeNextAlarm,boolean stopIfRunning) {
		// Manage not running synchro
		if (stopIfRunning && isSynchroFinished(SyncScope.Global)) {
			log.debug("stopSynchro", "No sync in progress, don't stop");
		} else {

			for (SyncScope synchroType : synchrosToStop) {
				if(synchroType != currentSynchro){
					stopSynchroType(synchroType, removeNextAlarm);
				}
			}

			for (SyncScope synchroType : synchrosToStop) {
				stopSynchroType(synchroType, removeNextAlarm);
			}
		}
	}

	/**
	 * Shared by startUnitSynchro, which awaits finishCondition while holding it, and the stop and
	 * cancel paths, which must hold it to signal.
	 */
	final Lock lock = new ReentrantLock();

	/**
	 * Global first recurses into every scope except Unknown and Global. It then goes on with
	 * Global itself, which can write a Global status through suspendSynchro.
	 */
	private void stopSynchroType(SyncScope synchroType, boolean removeNextAlarm) {

		if (synchroType == SyncScope.Global) {
			for (SyncScope syncType : SyncScope.values()) {

				// Don't stop global or nothing
				if (syncType != SyncScope.Unknown
						&& syncType != SyncScope.Global) {

					stopSynchroType(syncType, removeNextAlarm);
				}
			}
		}


		log.notice("[stopSynchro] Stop synchros : " + synchroType);
		log.notice("[stopSynchro] Current synchro : " + currentSynchro);

		if (synchroType == null) {
			log.error("stopSynchro", "Sync to stop is null !");
		} else {

			// Read before taking syncLock. It only decides whether a stop with no current scope
			// saves a cancelled status.
			boolean isSynchroActivated = SynchroParamsManager.getInstance().isSynchroActivated(synchroType);

			synchronized (syncLock) {

				// Three cases. A running scope is removed from the queue, flagged cancelled, has
				// its engine cancelled if it is a media scope, and releases the waiting thread.
				// With no current scope, only the status of an activated scope is saved. A scope
				// that is only queued is removed and marked cancelled.
				if (isSynchroRunning(synchroType)) {

					// We are who is in progress
					log.info("stopSynchro", "Synchro " + synchroType + " is in progress => cancel current");
					if (syncQueue.contains(synchroType)) {
						log.info("stopSynchro", "Synchro " + synchroType + " removed from list");
						// remove(Object) drops one occurrence at a time, so the loop keeps going
						// until none is left.
						while (syncQueue.contains(synchroType)) {
							syncQueue.remove(synchroType);
						}
					}
					// Set synchro cancelled
					setSynchroCancelled(synchroType, true);

					if (synchroType.listedInStatus) {

						// unblock gallavio thread
						gallavioManager.cancel();
					}


					try {

						if (finishCondition != null) {

							log.debug("stopSynchro", "Sync " + synchroType + " is cancelled, unlock finishCall is in progress");
							// The signal needs lock held. The thread in startUnitSynchro wakes
							// from await once it gets the lock back after unlock.
							lock.lock();
							finishCondition.signal();
							lock.unlock();
							log.debug("stopSynchro", "Sync " + synchroType + " is cancelled, unlock finishCall is done");
						} else {

							log.error("stopSynchro", "Lock is null !!!");
						}

					} catch (Exception e) {
						log.error("", "", e);
					}

					// Saves Failed/CancelByUser right away. The unit thread may still be running,
					// since suspendSynchro does not change the finished flag.
					suspendSynchro(synchroType);

				} else if (currentSynchro == null) {

					// Notify stop synchro state (reset syncStatus of cancelled sync)
					// Don't notify stop synchro state for disabled
					log.notice("stopSynchro", "Current sync is undefined => notify stoped sync for " + synchroType + " (isActivated = " + isSynchroActivated + ")");
					if(isSynchroActivated){

						suspendSynchro(synchroType);
					}
				} else if (syncQueue.contains(synchroType)) {

					log.info("stopSynchro", "Synchro " + synchroType + " is not launched => remove from list");
					while (syncQueue.contains(synchroType)) {
						syncQueue.remove(synchroType);
					}

					if (synchroType.listedInStatus) {

						// unblock gallavio thread
						gallavioManager.cancel();
					} else {
						log.info("stopSynchro", "Cancelling pim sync " + synchroType + " while currentSynchro is " + currentSynchro);
					}

					suspendSynchro(synchroType);

				}
			}


			// When the caller asks, the pending alarm is also cleared, so a stopped synchro is not
			// relaunched by the timer.
			if (removeNextAlarm) {

				cancelScheduledSynchro();
			}

			if(synchroType.listedInStatus) {

				// Release files locked by this synchro
				if (synchroType.mediaType != null) {
					// Marks this media type's files for the current synchroStartTime as Failed
					// with CancelByUser.
					MediaSync.getInstance().updateFilesStatus(synchroType.mediaType,
							SyncStatus.Failed, TransferError.CancelByUser, synchroStartTime);
				}

				if(null != transferListener){
					int mediaFilesCount = getMediaFilesCount(synchroType);
					long mediaFilesTotalSize = getMediaTotalSize(synchroType);

					transferListener.setFileCount(mediaFilesCount, mediaFilesTotalSize);
				}
			}
		}
	}

	/**
	 * Records a user cancellation both in memory and in a fresh saved status, with the begin date
	 * set to now and the count and position set to zero. It does not touch the finished or
	 * cancelled flags.
	 */
	private void suspendSynchro(SyncScope synchroType) {

		// Notify stop synchro state (reset syncStatus of cancelled sync)
		Date synchroNow = new Date();
		log.info("suspendSynchro", "Suspend " + synchroType + " synchro => change status");
		SynchroResult synchroStatus = new SynchroResult();
		synchroStatus.state = SyncStatus.Failed;
		synchroStatus.failureCause = TransferError.CancelByUser;
		synchroStatus.endDate = synchroNow;
		synchroStatuses.put(synchroType, synchroStatus);
		SynchroStatus status = new SynchroStatus(synchroType);
		status.setDateSynchroBegin(synchroNow);
		status.setSynchroState(SyncStatus.Failed);
		status.setFailureCause(TransferError.CancelByUser);
		status.setSynchroItemCount(0);
		status.setSynchroItemPosition(0);
		SynchroStatusManager.getInstance().setStatus(status);
	}

	/**
	 * Same as the four-argument form with an item count of 0.
	 */
	private void notifySynchroState(SyncScope synchroType, SyncStatus result, TransferError failureCause) {

		notifySynchroState(synchroType, result, failureCause, 0);
	}

	/**
	 * Updates the existing saved status so its begin date is kept. A new status with begin date
	 * now is created only when none is saved. The end date is always set to now.
	 */
	private void notifySynchroState(SyncScope synchroType, SyncStatus result, TransferError failureCause, int itemsCount) {

		log.info("notifySynchroState", "Change status for " + synchroType + " sync (state=" + result + ", " +
				"failureCause=" + failureCause + ")");

		// Save synchro status
		SynchroResult synchroStatus = new SynchroResult();
		synchroStatus.state = result;
		synchroStatus.failureCause = failureCause;
		synchroStatus.sentItemCount = itemsCount;
		synchroStatus.endDate = new Date();
		synchroStatuses.put(synchroType, synchroStatus);

		// Persist status
		SynchroStatus status = SynchroStatusManager.getInstance().getStatus(synchroType);
		if (status == null) {

			status = new SynchroStatus(synchroType);
			status.setDateSynchroBegin(new Date());
		}
		status.setDateSynchroEnd(new Date());
		status.setSynchroItemCount(itemsCount);
		status.setSynchroState(result);
		status.setFailureCause(failureCause);
		SynchroStatusManager.getInstance().setStatus(status);
	}


	/**
	 * A file whose action is SyncPhoto maps to Photo, and every other action maps to Video. Only
	 * the file in flight can be stopped, by cancelling the whole engine. The pending count is
	 * refreshed outside syncLock either way.
	 */
	public void cancelUpload(FileTransferDao fileDao) {

		if (fileDao == null) {
			log.error("cancelUpload", "File is null !");
		} else {

			log.info("cancelUpload", "Trying to cancel Item : " + fileDao);


			SyncScope syncType = (fileDao.getAction() == TransferCategory.SyncPhoto) ? SyncScope.Photo : SyncScope.Video;

			// Manage synchronized blocs of handler
			synchronized (syncLock) {

				if (currentItem != null && currentItem.getId() == fileDao.getId()) {

					log.notice("[cancelUpload] Cancel current Item (id=" + currentItem.getId() + ", fileName=" + currentItem.getName() + ")");
					// While gallavioManager reports itself cancelled, isCancelledByUser treats
					// Photo and Video as cancelled (see isSynchroCancelled).
					gallavioManager.cancel();
				} else {
					log.notice("cancelUpload", "Current transfer file is not requested file");
				}
			}

			updateSyncItemCount(syncType);
		}
	}

	/**
	 * Cancels the engine for the file in flight and releases the thread blocked in
	 * startUnitSynchro. Running syncable scopes are only detected and logged here; no flag of
	 * theirs is changed.
	 */
	public void cancelOperations() {

		log.notice("[cancelOperations] Trying to cancel currents operations ...");

		synchronized (syncLock) {

			if (currentItem != null) {
				log.notice("[cancelOperations] Cancel current Item (id=" + currentItem.getId() + ", fileName=" + currentItem.getName() + ")");
				gallavioManager.cancel();


				try {

					if (finishCondition != null) {

						// Signalling requires holding lock, as in stopSynchroType.
						log.debug("cancelOperations", "Sync " + currentItem.getFileType() + " is cancelled, unlock finishCall is in progress");
						lock.lock();
						finishCondition.signal();
						lock.unlock();
						log.debug("cancelOperations", "Sync " + currentItem.getFileType() + " is cancelled, unlock finishCall is done");
					} else {

						log.error("cancelOperations", "Lock is null !!!");
					}

				} catch (Exception e) {
					log.error("", "", e);
				}
			}

			boolean hasCancellableSync = false;
			// Only sets a flag for the log line below.
			for (SyncScope synchroType : SyncScope.getSyncableScopes()) {

				if (isSynchroRunning(synchroType)) {
					hasCancellableSync = true;
				}
			}

			if (hasCancellableSync) {
				log.notice("PIM sync is canceling");
			}
		}
	}

	/**
	 * Runs one scope on a UnitSynchroRunnable thread and blocks until finishCondition is
	 * signalled. The condition is created and awaited while lock is held, and every signaller here
	 * takes lock first, so a signal cannot arrive before await. Any exception, including an
	 * interrupt, is logged, and lock is released in finally.
	 */
	private void startUnitSynchro(SyncScope synchroType) {

		// Lock synchro

		lock.lock();
		try {

			Thread unitSynchro = new Thread(new UnitSynchroRunnable(this, synchroType));
			if (!isSynchroCancelled(synchroType, true)) {

				log.debug("startUnitSynchro", "Start sync " + synchroType + " , lock finishCall");
				finishCondition = lock.newCondition();
				unitSynchro.start();
				log.debug("startUnitSynchro", "Sync " + synchroType + " , wait finishCall");
				finishCondition.await();
				log.debug("startUnitSynchro", "Sync " + synchroType + " , finishCall is unlocked");

			} else {
				log.debug("startUnitSynchro", "Sync " + synchroType + " is cancelled , don't launch sync thread");
			}
		} catch (Exception e) {

			log.error("", "", e);
		} finally {

			lock.unlock();
		}

		// Get synch result
		boolean isSendReportNeeded = true;
		// A report is needed unless the in-memory result is Success or WaitingFirstSync. A scope
		// with no entry at all also needs one.
		if (synchroStatuses.containsKey(synchroType)) {
			SynchroResult currentSynchroStatus = synchroStatuses.get(synchroType);
			isSendReportNeeded = (currentSynchroStatus.state != SyncStatus.Success) && (currentSynchroStatus.state != SyncStatus.WaitingFirstSync);
		} else {
			isSendReportNeeded = true;
		}


		// Verify that network is available
		if (isSendReportNeeded && !NetworkHelper.isNetworkAvailable()) {


			// Offline with a report needed: the status is saved as Pending/NetworkInterrupted with
			// the remaining file count. actionType stays null for scopes other than Photo and
			// Video and is passed on unchanged. For example, 4 unsent photos give Pending with
			// count 4.
			TransferCategory actionType = null;
			if(synchroType==SyncScope.Photo){
				actionType = TransferCategory.SyncPhoto;
			}else if(synchroType==SyncScope.Video){
				actionType = TransferCategory.SyncVideo;
			}

			// Get items count
			int itemsCount = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, synchroStartTime);

			notifySynchroState(synchroType, SyncStatus.Pending,
					TransferError.NetworkInterrupted, itemsCount);
		} else {

			// Otherwise a cancelled scope is saved as Failed/CancelByUser, and a scope with an
			// in-memory result has it saved with a new end date. A scope with neither is left
			// unchanged.
			if (isSynchroCancelled(synchroType, true)) {

				// Notify stop synchro state (reset syncStatus of cancelled sync)
				notifySynchroState(synchroType, SyncStatus.Failed, TransferError.CancelByUser);
			} else if (synchroStatuses.containsKey(synchroType)) {
				SynchroResult currentSynchroStatus = synchroStatuses.get(synchroType);
				notifySynchroState(synchroType,
						currentSynchroStatus.state,
						currentSynchroStatus.failureCause,
						currentSynchroStatus.sentItemCount);


			}
		}
	}


	/** {@inheritDoc} */
	@Override
	public void onProgress(int currentIndex, int maxIndex, SyncScope synchroType) {
		// Do nothing
	}

	/** {@inheritDoc} */
	@Override
	public void onProgressPercent(int percent, SyncScope synchroType) {
		// Stores the percent as the item position. Only Contact, Calendar and Sms have a status
		// here; getSyncStatusForType returns null for any other scope.
		log.debug("updatePercentage", "Updating percentage to " + percent + " for synchro type " + synchroType);

		SynchroStatus synchroStatus = getSyncStatusForType(synchroType);
		synchroStatus.setSynchroItemPosition(percent);
		SynchroStatusManager.getInstance().setStatus(synchroStatus);
	}

	/**
	 * Looks up the saved status for Contact, Calendar or Sms, and returns null for every other
	 * scope.
	 */
	private SynchroStatus getSyncStatusForType(SyncScope synchroType) {
		SynchroStatus synchroStatus = null;
		if (synchroType == SyncScope.Contact){
			synchroStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Contact);
		}
		if (synchroType == SyncScope.Calendar){
			synchroStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Calendar);
		}
		if (synchroType == SyncScope.Sms){
			synchroStatus = SynchroStatusManager.getInstance().getStatus(SyncScope.Sms);
		}
		return synchroStatus;
	}

	/**
	 * Runs one contact, calendar or SMS synchro on the calling thread. It marks the scope
	 * unfinished, checks the session cookie and network policy, runs the matching controller,
	 * turns its ResultType into a state and cause, then saves the result and marks the scope
	 * finished.
	 */
	final void startPimSynchro(SyncScope synchroType) {

		// unlock cancellation
		setSynchroCancelled(synchroType, false);

		// Test for previous synch is finished and get new status
		if (synchroFlags.get(synchroType) != null && isCancelledByUser(synchroType)){
			log.notice("startPimSynchro", "Previous synch is finished but current synchro is cancelled...");
		}else {
			// Init synchro status
			SynchroResult synchroStatus = new SynchroResult();
			synchroStatus.state = SyncStatus.Success;
			synchroStatus.failureCause = TransferError.None;
			synchroStatus.sentItemCount = 0;

			log.debug("startPimSynchroThread", "Begin Synchro " + synchroType);
			// From here isSynchroRunning reports this scope as running, until one of the two
			// setSynchroFinished(true) calls below.
			setSynchroFinished(synchroType,false);

			// Test if wassup cookie is valid
			if (SessionManager.getInstance().getWassupCookie() == null) {

				// A missing cookie is recorded in memory only as Failed/AuthenticationError. No
				// saved status is written on this branch.
				log.error("startPimSynchroThread", "Wassup cookie is not valid");

				synchroStatus.state = SyncStatus.Failed;
				synchroStatus.failureCause = TransferError.AuthenticationError;

				synchroStatuses.put(synchroType, synchroStatus);

				log.debug("startPimSynchroThread", "Synchro " + synchroType + " is finished");
				setSynchroFinished(synchroType, true);

			} else {


				// Start new sync
				PimSyncInitializer.initialize();

				// Notify start sync state
				SynchroStatus status = new SynchroStatus(synchroType);
				// Saves InProgress with zero count and position before the controller runs, so
				// observers see the start.
				status.setDateSynchroBegin(new Date());
				status.setSynchroState(SyncStatus.InProgress);
				status.setFailureCause(TransferError.None);
				status.setSynchroItemCount(0);
				status.setSynchroItemPosition(0);
				SynchroStatusManager.getInstance().setStatus(status);


				// WifiAnd3G allows mobile data, and Wifi is always accepted.
				SyncSettingsDto syncItemParameter = SynchroParamsManager.getInstance().getItemParameterWithDefaults(synchroType);


				ConnectionMedium networkType = NetworkHelper.getConnectionType();
				if ((networkType == ConnectionMedium.Mobile && syncItemParameter.getNetworkMode() == NetworkPolicy.WifiAnd3G)
						|| networkType == ConnectionMedium.Wifi) {

					// Launch synchro
					ResultType synchroResultType = ResultType.BACKEND_ERROR;
					// The manager is registered for the whole launch call so onProgressPercent
					// receives its percents. It is removed as soon as launch returns. A scope
					// matching none of the three keeps BACKEND_ERROR and ends in the default
					// branch.
					if(synchroType == SyncScope.Contact) {
						ContactSyncManager.getInstance().addListener(this);
						synchroResultType = ContactSyncManager.getInstance().launch();
						ContactSyncManager.getInstance().removeListener(this);
					} else if(synchroType == SyncScope.Calendar) {
						CalendarSyncManager.getInstance().addListener(this);
						synchroResultType = CalendarSyncManager.getInstance().launch();
						CalendarSyncManager.getInstance().removeListener(this);
					} else if(synchroType == SyncScope.Sms) {
						SmsSyncController.getInstance().addListener(this);
						synchroResultType = SmsSyncController.getInstance().launch();
						SmsSyncController.getInstance().removeListener(this);
					}

					// Maps the controller result to a state and cause. For example, BUSY gives
					// Failed/PimSyncAlreadyProcessing, and NETWORK_ERROR gives
					// Pending/NetworkNeeded.
					switch (synchroResultType) {

						case OK:
							// Finalize Mediation Stats
							try {
								// A failed stats request is logged and does not change the synchro
								// result.
								new StatPimSynchroMediation(synchroType).execute();
							} catch (Exception e) {
								log.error("startPimSynchroThread", "Error when sending Mediation PIM Stats", e);
							}

							try {
								// Pauses one second before the changed-item counts are read. An
								// interrupt is only logged.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								log.error("", "", e);
							}

							try {

								// The same total is written to the saved status and to the
								// in-memory result. A BadSequenceException leaves both counts
								// unchanged.
								if(synchroType == SyncScope.Contact) {
									status.setSynchroItemCount(ContactSyncManager.getInstance().getTotalChangedItems());
									synchroStatus.sentItemCount = ContactSyncManager.getInstance().getTotalChangedItems();
								} else if(synchroType == SyncScope.Calendar) {
									status.setSynchroItemCount(CalendarSyncManager.getInstance().getTotalChangedItems());
									synchroStatus.sentItemCount = CalendarSyncManager.getInstance().getTotalChangedItems();
								} else if(synchroType == SyncScope.Sms) {
									status.setSynchroItemCount(SmsSyncController.getInstance().getTotalChangedItems());
									synchroStatus.sentItemCount = SmsSyncController.getInstance().getTotalChangedItems();
								}
							} catch (BadSequenceException e) {
								log.notice("startPimSynchroThread", "Error when retrieving synchronized item count", e);
							}
							synchroStatus.state = SyncStatus.Success;
							synchroStatus.failureCause = TransferError.None;
							break;
						case BUSY:
							synchroStatus.state = SyncStatus.Failed;
							synchroStatus.failureCause = TransferError.PimSyncAlreadyProcessing;
							break;
						case NETWORK_ERROR:
							synchroStatus.state = SyncStatus.Pending;
							synchroStatus.failureCause = TransferError.NetworkNeeded;
							break;
						case AUTHENTICATION_ERROR:
							synchroStatus.state = SyncStatus.Failed;
							synchroStatus.failureCause = TransferError.AuthenticationError;
							break;
						case EMPTY_PREF:
							synchroStatus.state = SyncStatus.Failed;
							synchroStatus.failureCause = TransferError.Unknown;
							break;
						case QUOTA_ERROR:
							synchroStatus.state = SyncStatus.Failed;
							synchroStatus.failureCause = TransferError.QuotaError;
							break;

						case PUSH_ERROR:
							synchroStatus.state = SyncStatus.Failed;
							synchroStatus.failureCause = TransferError.PushError;
							break;

						default:

							// Any other result, BACKEND_ERROR included, becomes
							// Pending/NetworkNeeded when offline and Failed/Unknown otherwise.
							if (!NetworkHelper.isNetworkAvailable()) {
								synchroStatus.state = SyncStatus.Pending;
								synchroStatus.failureCause = TransferError.NetworkNeeded;
							} else {
								synchroStatus.state = SyncStatus.Failed;
								synchroStatus.failureCause = TransferError.Unknown;
							}
							break;
					}
				} else if (!NetworkHelper.isNetworkAvailable()) {
					// When the policy check fails, no network gives Pending/NetworkNeeded and
					// mobile with a Wi-Fi-only setting gives Pending/WifiNeeded. A connected type
					// that is neither mobile nor Wi-Fi keeps the default Success with 0 items.
					synchroStatus.state = SyncStatus.Pending;
					synchroStatus.failureCause = TransferError.NetworkNeeded;
				} else if (networkType == ConnectionMedium.Mobile
						&& syncItemParameter.getNetworkMode() != NetworkPolicy.WifiAnd3G) {
					synchroStatus.state = SyncStatus.Pending;
					synchroStatus.failureCause = TransferError.WifiNeeded;
				}

				// Notify finish sync
				if (isCancelledByUser(synchroType)) {

					log.notice("[startPimSynchroThread] Synchro " + synchroType + " is cancelled, don't send status because already sent by stopSynchro");
				} else {

					// Reads the saved status again, including any percent written by
					// onProgressPercent, before setting the end date, state and cause.
					status = getSyncStatusForType(synchroType);
					synchroStatus.endDate = new Date();
					status.setDateSynchroEnd(synchroStatus.endDate);
					status.setSynchroState(synchroStatus.state);
					status.setFailureCause(synchroStatus.failureCause);
					SynchroStatusManager.getInstance().setStatus(status);

					// Notify global state
					synchroStatuses.put(synchroType, synchroStatus);
				}

				log.debug("startPimSynchroThread", "Synchro " + synchroType + " is finished");
				// Marked finished on both the cancelled and the normal path, which ends any 500 ms
				// wait in startSynchroThread.
				setSynchroFinished(synchroType, true);
			}
		}
	}

	/**
	 * Saves the number of pending files for this run's synchroStartTime as the item count. Photo
	 * maps to SyncPhoto and every other scope to SyncVideo. The listener's counts are then
	 * refreshed.
	 */
	private void updateSyncItemCount(SyncScope synchroType) {

		// Notify start sync state
		SynchroStatus status = SynchroStatusManager.getInstance().getStatus(synchroType);

		TransferCategory actionType = null;
		if (synchroType == SyncScope.Photo) {
			actionType = TransferCategory.SyncPhoto;
		} else {
			actionType = TransferCategory.SyncVideo;
		}
		int itemsCount = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, synchroStartTime);

		long totalFileSize = FileTransferManager.getInstance().getNotFinishedFilesSize(actionType, synchroStartTime);
			log.info("updateSyncItemCount", "Items to update for " + synchroType + " sync {itemsCount=" + itemsCount + ", totalFileSize=" + totalFileSize + "}");

			status.setSynchroItemCount(itemsCount);
			SynchroStatusManager.getInstance().setStatus(status);

			if(null != transferListener){
				int mediaFilesCount = getMediaFilesCount(synchroType);
				long mediaFilesTotalSize = getMediaTotalSize(synchroType);

				transferListener.setFileCount(mediaFilesCount, mediaFilesTotalSize);
			}

	}

	/**
	 * Counts pending files stamped with synchroStartTime for Photo or Video. It returns 0 for
	 * other scopes and for a scope whose stored cancel flag is set.
	 */
	private int getMediaFilesCount(SyncScope synchroType) { //Get Remaining Sync count

		int mediaFilesCount = 0;

		log.trace("getMediaFilesCount", "Compute files count (synchroType="+synchroType+")");

		if(synchroType == SyncScope.Photo && !isSynchroCancelled(synchroType, true)){

			mediaFilesCount = FileTransferManager.getInstance().getNotFinishedFileCount(TransferCategory.SyncPhoto, synchroStartTime);
		}
		if(synchroType == SyncScope.Video && !isSynchroCancelled(synchroType, true)){

			mediaFilesCount += FileTransferManager.getInstance().getNotFinishedFileCount(TransferCategory.SyncVideo, synchroStartTime);
		}

		log.trace("getMediaFilesCount", "Files count : "+mediaFilesCount);
		return mediaFilesCount;
	}

	/**
	 * Same rules as getMediaFilesCount, summing the sizes of pending files instead of counting
	 * them.
	 */
	private long getMediaTotalSize(SyncScope synchroType) { //Get Remaining Sync count

		long mediaFilesTotalSize = 0;

		if(synchroType == SyncScope.Photo && !isSynchroCancelled(synchroType, true)){

			mediaFilesTotalSize = FileTransferManager.getInstance().getNotFinishedFilesSize(TransferCategory.SyncPhoto, synchroStartTime);
		}
		if(synchroType == SyncScope.Video && !isSynchroCancelled(synchroType, true)){

			mediaFilesTotalSize = mediaFilesTotalSize + FileTransferManager.getInstance().getNotFinishedFilesSize(TransferCategory.SyncVideo, synchroStartTime);
		}

		return mediaFilesTotalSize;
	}

	/**
	 * Uploads the pending files of one media scope on the calling thread. sentItemCount and
	 * errorCount are shared fields reset here. gallavioManager is replaced by a new engine, so a
	 * cancel made on the previous engine no longer shows in isSynchroCancelled.
	 */
	final void startMediaSynchro(SyncScope synchroType) {

		SynchroResult synchroStatus = new SynchroResult();
		synchroStatus.state = SyncStatus.Success;
		synchroStatus.failureCause = TransferError.None;
		sentItemCount = 0;
		errorCount = 0;
		gallavioManager = new com.orange.fr.cloudorange.common.utilities.FileTransferManager(TransferCategory.Upload);


		SyncSettingsDto syncItemParameter = SynchroParamsManager.getInstance().getItemParameterWithDefaults(synchroType);

		log.debug("startMediaSynchroThread", "Begin Synchro " + synchroType);

		setSynchroFinished(synchroType, false);

		// Photo maps to Picture/SyncPhoto, and any other scope to Video/SyncVideo.
		FileCategory fileCategory = (synchroType == SyncScope.Photo) ? FileCategory.Picture : FileCategory.Video;
		TransferCategory actionType = (synchroType == SyncScope.Photo) ? TransferCategory.SyncPhoto : TransferCategory.SyncVideo;

		// Both MediaSync calls run before the pending count is read, so the count reflects their
		// effect.
		MediaSync.getInstance().addLastMediaFiles(fileCategory);
		MediaSync.getInstance().resetFilesForSync(fileCategory);

		// Get items count
		int itemsCount = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, synchroStartTime);
		// This count decides between the early exit for zero items and the upload loop.
		log.debug("startMediaSynchroThread", "Get items count for action " + actionType + " : "  + itemsCount);

		// Notify start sync state
		SynchroStatus status = new SynchroStatus(synchroType);
		// Built now, but saved only on the zero-item path or just before the upload loop.
		status.setDateSynchroBegin(new Date());
		status.setSynchroState(SyncStatus.InProgress);
		status.setFailureCause(TransferError.None);
		status.setSynchroItemCount(itemsCount);
		status.setSynchroItemPosition(0);
		// No item to send, leave
		if (itemsCount == 0) {

			// With nothing to send: if the scope is cancelled, the engine is cancelled and no
			// status is written. Otherwise the state is WaitingFirstSync when the request was a
			// first sync, and Success otherwise.
			if (isSynchroCancelled(synchroType, true)) {

				log.notice("[startMediaSynchroThread] Synchro "+synchroType+" is cancelled, don't send status because already sent by stopSynchro");
				gallavioManager.cancel();

			} else {

				log.notice("[startMediaSynchroThread] No item to send and no last status, set synchro "+synchroType+" status to success");

				if (isWaitingFirstSync(synchroType)) {

					status.setSynchroState(SyncStatus.WaitingFirstSync);
				}else{

					status.setSynchroState(SyncStatus.Success);
				}
				status.setFailureCause(TransferError.None);

				status.setDateSynchroEnd(new Date());
				SynchroStatusManager.getInstance().setStatus(status);

				synchroStatus.endDate = status.getDateSynchroEnd();
				synchroStatus.state = status.getSynchroState();
				synchroStatus.failureCause = status.getFailureCause();
				synchroStatus.sentItemCount = sentItemCount;
				synchroStatus.errorCount = errorCount;

				synchroStatuses.put(synchroType, synchroStatus);
			}

			log.debug("startMediaSynchroThread", "Synchro " + synchroType + " is finished");
			setSynchroFinished(synchroType, true);
		} else {

			// Saves InProgress with the item count before any upload starts.
			SynchroStatusManager.getInstance().setStatus(status);

			// Cancellation and deactivation are checked before and again after updateLimitation.
			boolean stopCurrentThread = false;

			// Check is cancelled with lock in progress
			if (isCancelledByUser(synchroType) || !SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {

				log.notice("[startMediaSynchroThread] Synchro " + synchroType + " cancelled by user, stop upload");
				stopCurrentThread = true;
			}

			if (!stopCurrentThread) {

				// Get limited network info
				NetworkLimitationManager.getInstance().updateLimitation();

				// Check is cancelled with lock in progress
				if (isCancelledByUser(synchroType) || !SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {

					stopCurrentThread = true;
					log.notice("[startMediaSynchroThread] Synchro " + synchroType + " cancelled by user, stop upload");
				}
			}

			if (!stopCurrentThread) {

				// Launch synchro if network conditions match
				ConnectionMedium networkType = NetworkHelper.getConnectionType();
				// The same network policy as startPimSynchro: Wi-Fi always, mobile only with
				// WifiAnd3G.
				if ((networkType == ConnectionMedium.Mobile && syncItemParameter.getNetworkMode() == NetworkPolicy.WifiAnd3G)
						|| networkType == ConnectionMedium.Wifi) {

					PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
					// Sets FileTransferInProgress for this action for the length of the loop. It
					// is set back to false after the loop, whether the loop ends by break or runs
					// out of files.
					editor.putBoolean(PreferenceKey.FileTransferInProgress, actionType.name(), true);
					editor.commit();
					FileTransferDao fileDao = null;
					// Takes files one by one until the transfer manager returns null. Cancellation
					// and deactivation are checked at the start of each pass.
					while ((fileDao = FileTransferManager.getInstance().getNextFileForTransfer(actionType)) != null) {

						// Check is cancelled with lock in progress
						if (isCancelledByUser(synchroType) || !SynchroParamsManager.getInstance().isSynchroActivated(synchroType)) {

							log.notice("[startMediaSynchroThread] Synchro " + synchroType + " cancelled by user, stop upload");
							synchroStatus.state = SyncStatus.Failed;
							synchroStatus.failureCause = TransferError.CancelByUser;
							// Marks every file of this run's category as cancelled, then breaks.
							// The finished flag is set here and set again at the end of the
							// method.
							MediaSync.getInstance().updateFilesStatus(fileCategory,
									SyncStatus.Failed, TransferError.CancelByUser, synchroStartTime);
							log.debug("startMediaSynchroThread", "Synchro " + synchroType + " is finished");
							setSynchroFinished(synchroType, true);
							break;
						}

						// Reset for each file, so getUploadedSize counts only the finished files
						// plus the file currently uploading.
						uploadedBytes = 0;
						currentItem = fileDao;
						log.info("startMediaSynchroThread", "Next item to sync : " + fileDao);

						// Get items count
						itemsCount = FileTransferManager.getInstance().getNotFinishedFileCount(actionType, synchroStartTime);
						log.notice("[startMediaSynchroThread] Items count to send for action " + actionType + " : "  + itemsCount);

						status.setSynchroItemCount(itemsCount);
						SynchroStatusManager.getInstance().setStatus(status);

						// Stamping the file with synchroStartTime ties it to this run for counts,
						// bulk updates and sendReport.
						fileDao.setThreadId(synchroStartTime);
						MediaSync.getInstance().updateFileStatus(fileDao, SyncStatus.InProgress, TransferError.None);


						// Send file
						boolean fileExists = false;
						File file = null;
						// Losing the network marks every file of the category NetworkInterrupted,
						// makes the state Pending and stops the loop.
						if (NetworkHelper.isNetworkAvailable()) {

							try {

								// The file counts as present only if the URI parses to a valid
								// MediaContent whose path exists. Otherwise it ends with
								// FileDoesntExist.
								MediaContent mediaParsed = MediaContent.parse(MyCo.getAppContext(), Uri.parse(fileDao.getUri()));

								if (mediaParsed != null) {

									if (mediaParsed.isValid()) {

										file = new File(mediaParsed.getPath());
										fileExists = file.exists();
									}
								} else {
									log.error("startMediaSynchroThread", "Unable to parse file '" + fileDao.getUri() + "'");
								}
							} catch (Exception e) {

								log.error("startMediaSynchroThread", "Error when getting file '" + fileDao.getUri() + "' info", e);
							}
						} else {

							log.notice("[startMediaSynchroThread] No connection, stop upload (" + synchroType + ")");

							MediaSync.getInstance().updateFilesStatus(fileCategory,
									SyncStatus.Failed, TransferError.NetworkInterrupted, synchroStartTime);

							synchroStatus.state = SyncStatus.Pending;
							synchroStatus.failureCause = TransferError.NetworkInterrupted;

							break;
						}

						if (fileExists) {

							MediaSync.getInstance().updateFileStatus(fileDao, SyncStatus.InProgress, TransferError.None);

							// Settings are read again for each file, so a network-mode change
							// during the loop applies to the next file.
							syncItemParameter = SynchroParamsManager.getInstance().getItemParameterWithDefaults(synchroType);

							boolean withinLimit = NetworkLimitationManager.getInstance().isWithinLimit(
									NetworkLimitationManager.LimitationType.upload, file.length());


							// On mobile, a file within the upload limit but with a Wi-Fi-only
							// setting gets WifiNeeded. A file over the limit gets
							// BetterNetworkNeeded whatever the setting. The loop then moves to the
							// next file.
							if (NetworkHelper.getConnectionType() == ConnectionMedium.Mobile
									&& (!withinLimit || syncItemParameter.getNetworkMode() != NetworkPolicy.WifiAnd3G)) {

								if (withinLimit) {
									log.notice("[startMediaSynchroThread] Synchro " + synchroType + " not allowed in 3G, skip upload");
									MediaSync.getInstance().updateFileStatus(fileDao, SyncStatus.Failed, TransferError.WifiNeeded);

									synchroStatus.state = SyncStatus.Pending;
									synchroStatus.failureCause = TransferError.WifiNeeded;
								} else {
									log.notice("[startMediaSynchroThread] File '" + file.getName() + "' exceeded (" + file.length() + ") max file size (" + NetworkLimitationManager.getInstance().getUploadLimit() + "), skip upload");
									MediaSync.getInstance().updateFileStatus(fileDao, SyncStatus.Failed, TransferError.BetterNetworkNeeded);

									synchroStatus.state = SyncStatus.Pending;
									synchroStatus.failureCause = TransferError.BetterNetworkNeeded;
								}
							} else if (!isCancelledByUser(synchroType)) {

								FileTransferResultDto transferResult;

								// The same check as the enclosing branch. It is true only if a
								// cancellation lands between the two calls.
								if (isCancelledByUser(synchroType)) {
									transferResult = new FileTransferResultDto(SyncStatus.Failed, TransferError.CancelByUser);
								} else {

									// The destination is the external id of the CloudATrier folder
									// followed by the upload subfolder string. If that folder is
									// not cached, the file's destination is left as it was.
									FolderDao folderDao = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
									String folderName = MyCo.getAppContext().getString(R.string.dashboardUploadSubfolder);
									if(null != folderDao) {
										if(null != folderName){
											fileDao.setDestination(folderDao.getExternalId() + folderName);
										} else {
											fileDao.setDestination(folderDao.getExternalId());
										}
									}
									// Passes this manager as the progress listener, so
									// onProgress(long, long) receives byte counts during the
									// upload.
									transferResult = gallavioManager.transfer(fileDao, false, this);
								}

								boolean sendingResult = transferResult.status == SyncStatus.Success;

								if (sendingResult) {
									MediaSync.getInstance().updateFileStatus(fileDao,
											SyncStatus.Success, TransferError.None);

									// The SYNC_FILE_UPLOADED notification is broadcast only when
									// the CloudATrier folder is cached.
									FolderDao folderDao = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
									if(null != folderDao) {
										FileTransferPayloadDto file2TransferPayloadDto = new FileTransferPayloadDto();
										file2TransferPayloadDto.setAction(actionType);
										file2TransferPayloadDto.setFolderId(folderDao.getId());
										file2TransferPayloadDto.setSuccess(true);
										file2TransferPayloadDto.setFileType(fileDao.getFileType());

										TopicPayload topicPayload = new TopicPayload(null, EventType.SYNC_FILE_UPLOADED, file2TransferPayloadDto);
										TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", topicPayload));
									}
									// sentItemCount is per scope run, while sentItemsTotal and
									// totalSentSize keep adding up across runs.
									sentItemCount++;
									sentItemsTotal++;

									if (fileDao != null) {
										totalSentSize += fileDao.getSize();
									}
									log.info("[startMediaSynchroThread] Notify (" + synchroType + ") sent item (count=" + sentItemCount + ")");
									// The item position is the number of files sent so far. For
									// example, after 3 of 10 it is 3.
									status.setSynchroItemPosition(sentItemCount);
									SynchroStatusManager.getInstance().setStatus(status);

								} else {
									// Causes are tested in order: offline, stored cancel flag,
									// quota, size limit, then engine cancelled (state left
									// unchanged). The last case becomes Failed/Unknown unless the
									// state is already Pending, which keeps an earlier cause such
									// as WifiNeeded.
									log.warn("[startMediaSynchroThread] Error while uploading file (" + synchroType + ")");
									errorCount++;

									if (!NetworkHelper.isNetworkAvailable()) {

										log.notice("[startMediaSynchroThread] Because no connection");
										synchroStatus.state = SyncStatus.Pending;
										synchroStatus.failureCause = TransferError.NetworkInterrupted;
										MediaSync.getInstance().updateFileStatus(fileDao,
												SyncStatus.Failed, TransferError.NetworkInterrupted);
									} else if (isSynchroCancelled(synchroType, true)) {

										log.notice("[startMediaSynchroThread] Because synchro " + synchroType + " cancelled by user");
										synchroStatus.state = SyncStatus.Failed;
										synchroStatus.failureCause = TransferError.CancelByUser;
										MediaSync.getInstance().updateFileStatus(fileDao,
												SyncStatus.Failed, TransferError.CancelByUser);
									} else if (transferResult.error == TransferError.RemoteOverQuota) {

										log.notice("[startMediaSynchroThread] Because over quota");
										synchroStatus.state = SyncStatus.Failed;
										synchroStatus.failureCause = TransferError.RemoteOverQuota;
										MediaSync.getInstance().updateFileStatus(fileDao,
												SyncStatus.Failed, TransferError.RemoteOverQuota);
									} else if (transferResult.error == TransferError.FileSizeExceedMax) {
										log.notice("[startMediaSynchroThread] Because file size exceed max");
										synchroStatus.state = SyncStatus.Failed;
										synchroStatus.failureCause = TransferError.FileSizeExceedMax;
										MediaSync.getInstance().updateFileStatus(fileDao,
												SyncStatus.Failed, TransferError.FileSizeExceedMax);
									} else if (gallavioManager.isCancelled()) {
										// Manager is cancelled, initialized another manager AND DONT CHANGE STATUS
										log.notice("[startMediaSynchroThread] Because gallavioManager is cancelled for sync " + synchroType + " => init manager and don't change sync state");
									} else { // Test if network is still alive

										if (synchroStatus.state != SyncStatus.Pending) {

											log.notice("[startMediaSynchroThread] Because sync status is different to PENDING");
											synchroStatus.state = SyncStatus.Failed;
											synchroStatus.failureCause = TransferError.Unknown;
											MediaSync.getInstance().updateFileStatus(fileDao,
													SyncStatus.Failed, TransferError.Unknown);
										}
									}
								}
							} else {
								// Reached when isCancelledByUser was true just above, for example
								// when cancelUpload cancelled the engine. It sorts out the cause
								// with the same order of checks as a failed transfer.
								log.warn("[startMediaSynchroThread] Error while getting remote ID (" + synchroType + ")");

								if (!NetworkHelper.isNetworkAvailable()) {

									log.notice("[startMediaSynchroThread] Because no connection");
									synchroStatus.state = SyncStatus.Pending;
									synchroStatus.failureCause = TransferError.NetworkInterrupted;
									MediaSync.getInstance().updateFileStatus(fileDao,
											SyncStatus.Failed, TransferError.NetworkInterrupted);
								} else if (isSynchroCancelled(synchroType, true)) {

									log.notice("[startMediaSynchroThread] Because synchro " + synchroType + " cancelled by user");
									synchroStatus.state = SyncStatus.Failed;
									synchroStatus.failureCause = TransferError.CancelByUser;
									MediaSync.getInstance().updateFileStatus(fileDao,
											SyncStatus.Failed, TransferError.CancelByUser);
								} else if (gallavioManager.isCancelled()) {
									log.notice("[startMediaSynchroThread] Because gallavioManager is cancelled for sync " + synchroType + " => init manager and don't change sync state");
								} else if (synchroStatus.state != SyncStatus.Pending) {

									log.notice("[startMediaSynchroThread] Because sync status is different to PENDING");
									synchroStatus.state = SyncStatus.Failed;
									synchroStatus.failureCause = TransferError.Unknown;
									MediaSync.getInstance().updateFileStatus(fileDao,
											SyncStatus.Failed, TransferError.Unknown);
								}
							}
						} else {
							// A missing file is marked FileDoesntExist and leaves the overall
							// state unchanged.
							MediaSync.getInstance().updateFileStatus(fileDao,
									SyncStatus.Failed, TransferError.FileDoesntExist);
						}
					}

					// Clears the in-progress flag set before the loop.
					PreferencesManager.PreferencesEditor transferDoneEditor = PreferencesManager.getInstance().edit();
					transferDoneEditor.putBoolean(PreferenceKey.FileTransferInProgress, actionType.name(), false);
					transferDoneEditor.commit();
				} else if (!NetworkHelper.isNetworkAvailable()) {
					// When the policy check fails and there is no network, the state is
					// Pending/NetworkNeeded while the files are marked NetworkInterrupted.
					synchroStatus.state = SyncStatus.Pending;
					synchroStatus.failureCause = TransferError.NetworkNeeded;
					MediaSync.getInstance().updateFilesStatus(fileCategory,
							SyncStatus.Failed, TransferError.NetworkInterrupted, synchroStartTime);
				} else if (networkType == ConnectionMedium.Mobile
						&& syncItemParameter.getNetworkMode() != NetworkPolicy.WifiAnd3G) {
					synchroStatus.state = SyncStatus.Pending;
					synchroStatus.failureCause = TransferError.WifiNeeded;
					MediaSync.getInstance().updateFilesStatus(fileCategory,
							SyncStatus.Failed, TransferError.WifiNeeded, synchroStartTime);
				}

			} else {

				// Cancelled or deactivated before the loop: every file of the category is marked
				// CancelByUser.
				synchroStatus.state = SyncStatus.Failed;
				synchroStatus.failureCause = TransferError.CancelByUser;

				MediaSync.getInstance().updateFilesStatus(fileCategory,
						SyncStatus.Failed, TransferError.CancelByUser, synchroStartTime);
			}

			// currentItem is cleared only when no photo or video is queued and the current scope
			// is not a media one still going. Otherwise it is kept for cancelUpload and
			// onProgress.
			if (!syncQueue.contains(SyncScope.Photo)
					&& !syncQueue.contains(SyncScope.Video)
					&& (currentSynchro == null || !currentSynchro.listedInStatus || isCancelledByUser(currentSynchro))) {

				log.trace("startMediaSynchroThread", "Raz currentSynchroItem");
				currentItem = null;
			} else {


				log.trace("startMediaSynchroThread", "Don't raz currentSynchroItem because media sync is in progress");
			}


			// A network-type cause while the network is back restarts this method, with a new
			// engine, reset counters and a fresh InProgress status. The restart replaces the final
			// status write.
			if (synchroStatus.failureCause.isNetworkError() && NetworkHelper.isNetworkAvailable()) {

				log.info("startMediaSynchroThread." + synchroType, "Sync is waiting network and device is connected : re-launch media sync");
				startMediaSynchro(synchroType);
			} else {

				// Notify finish sync
				if (isCancelledByUser(synchroType)) {

					log.notice("[startMediaSynchroThread] Synchro " + synchroType + " is cancelled, don't send status because already sent by stopSynchro");
					// A cancelled scope's files are marked again, and no status is saved because
					// the stop path already saved one.
					MediaSync.getInstance().updateFilesStatus(fileCategory,
							SyncStatus.Failed, TransferError.CancelByUser, synchroStartTime);
				} else {

					// The end date, counters and final state go to synchroStatuses and to the
					// saved status. startUnitSynchro later reads this entry.
					synchroStatus.endDate = new Date();
					synchroStatus.sentItemCount = sentItemCount;
					synchroStatus.errorCount = errorCount;

					synchroStatuses.put(synchroType, synchroStatus);
					status.setDateSynchroEnd(synchroStatus.endDate);
					status.setSynchroState(synchroStatus.state);
					status.setFailureCause(synchroStatus.failureCause);
					SynchroStatusManager.getInstance().setStatus(status);
				}

				log.debug("startMediaSynchroThread", "Synchro " + synchroType + " is finished");
				// Ends any 500 ms wait in startSynchroThread for this scope.
				setSynchroFinished(synchroType, true);
			}
		}
	}

	/**
	 * Uses considerGallavio false, so a cancelled engine also counts as a user cancel for
	 * listedInStatus scopes.
	 */
	private boolean isCancelledByUser(SyncScope synchroType) {
		return isSynchroCancelled(synchroType, false);
	}

	/**
	 * Global is never cancelled, and null always counts as cancelled. When considerGallavio is
	 * false, a media scope whose transfer engine is cancelled counts as cancelled. When it is
	 * true, only the stored flag decides. A scope with no flags yet counts as not cancelled.
	 */
	final boolean isSynchroCancelled(SyncScope synchroType, boolean considerGallavio){
		// Starts as true, and only the null case keeps that value.
		boolean isCancel = true;

		if (synchroType == SyncScope.Global) {
			isCancel = false;
		} else if (synchroType == null) {
			log.notice("synchroIsCancelled", "Synchro type is null => isCancel = true");
		} else if (!considerGallavio && synchroType.listedInStatus && gallavioManager.isCancelled()) {
			log.debug("synchroIsCancelled", "Media Gallavio is cancelled for " + synchroType + " sync");
		} else {

			SynchroFlags syncState = synchroFlags.get(synchroType);
			if (syncState == null) {

				log.debug("synchroIsCancelled", "State is unknown => isCancel = true");
				isCancel = false;
			} else {
				log.debug("synchroIsCancelled", "isCancel = " + syncState.cancelled);
				isCancel = syncState.cancelled;
			}
		}
		return isCancel;
	}

	/**
	 * A scope never passed to startSynchro has no entry and returns false.
	 */
	private boolean isWaitingFirstSync(SyncScope synchroType) {

		Boolean wasFirst = synchroFirstSync.get(synchroType);
		return wasFirst != null && wasFirst;
	}

	/**
	 * A missing flags object is created with finished true. So a scope that has only been flagged
	 * cancelled still counts as finished.
	 */
	private void setSynchroCancelled(SyncScope synchroType, boolean cancelled) {
		log.debug("setSynchroIsCancelled", "synchroType=" + synchroType + ", isCancelled=" + cancelled);

		if (synchroType != null) {

			SynchroFlags syncState = synchroFlags.get(synchroType);
			if (syncState == null) {
				syncState = new SynchroFlags();
			}

			syncState.cancelled = cancelled;
			synchroFlags.put(synchroType, syncState);
		}
	}

	/**
	 * Global is the AND over every other scope, Unknown included. A scope with no flags counts as
	 * finished. For example, Photo with finished false makes Global false.
	 */
	private boolean isSynchroFinished(SyncScope synchroType) {

		boolean value = true;

		if (synchroType == SyncScope.Global) {
			for (SyncScope syncType : SyncScope.values()) {
				if (syncType != SyncScope.Global) {

					value &= isSynchroFinished(syncType);
				}
			}
		} else {
			SynchroFlags syncState = synchroFlags.get(synchroType);
			if (syncState == null) {
				value = true;
			} else {
				value = syncState.finished;
			}
		}
		return value;
	}

	/**
	 * Lists scopes whose flags say unfinished. Unlike isSynchroRunning, it ignores currentSynchro.
	 */
	private List<SyncScope> getRunningSynchros() {

		List<SyncScope> runningSynchros = new ArrayList<SyncScope>();
		for (SyncScope syncType : SyncScope.values()) {
			if (syncType != SyncScope.Global) {

				SynchroFlags syncState = synchroFlags.get(syncType);
				if (syncState != null
						&& !syncState.finished) {

					runningSynchros.add(syncType);
				}
			}
		}
		return runningSynchros;
	}

	/**
	 * Global sets every scope except Unknown and Global itself, creating flags as needed with
	 * cancelled false.
	 */
	private void setSynchroFinished(SyncScope synchroType, boolean isFinished) {

		if (synchroType == SyncScope.Global) {
			for (SyncScope syncType : SyncScope.values()) {
				if (syncType != SyncScope.Global
						&& syncType != SyncScope.Unknown) {

					setSynchroFinished(syncType, isFinished);
				}
			}
		} else {

			SynchroFlags syncState = synchroFlags.get(synchroType);
			if (syncState == null) {
				syncState = new SynchroFlags();
			}

			syncState.finished = isFinished;
			synchroFlags.put(synchroType, syncState);
		}
	}

	/**
	 * Needs a saved status for the scope. It sets the state to Waiting, the dates to the epoch,
	 * and the count, position and cause to their empty values.
	 */
	private void resetSynchroItem(SyncScope synchroType) {

		SynchroStatus status = SynchroStatusManager.getInstance().getStatus(synchroType);

		log.debug("[razSynchroItem] Raz synchro status for item " + synchroType);

		status.setDateSynchroBegin(new Date(0));
		status.setDateSynchroEnd(new Date(0));
		status.setFailureCause(TransferError.None);
		status.setSynchroItemCount(0);
		status.setSynchroItemPosition(0);
		status.setSynchroState(SyncStatus.Waiting);

		SynchroStatusManager.getInstance().setStatus(status);
	}

	/**
	 * Only starts or stops calendar monitoring and does not run a synchro itself.
	 */
	public void setCalendarSyncEnabled(boolean isEnabled) {

		if (isEnabled) {
			CalendarSyncManager.getInstance().startMonitoring();
		} else {
			CalendarSyncManager.getInstance().stopMonitoring();
		}
	}

	/**
	 * Only starts or stops contact monitoring and does not run a synchro itself.
	 */
	public void setContactSyncEnabled(boolean isEnabled) {

		if (isEnabled) {
			ContactSyncManager.getInstance().startMonitoring();
		} else {
			ContactSyncManager.getInstance().stopMonitoring();
		}
	}

	/**
	 * Only starts or stops SMS monitoring and does not run a synchro itself.
	 */
	public void setSmsSyncEnabled(boolean isEnabled) {

        if (isEnabled) {
            SmsSyncController.getInstance().startMonitoring();
        } else {
            SmsSyncController.getInstance().stopMonitoring();
        }
    }

	/**
	 * Builds an upload report from the SyncPhoto and SyncVideo transfers stamped with
	 * synchroStartTime. A file is OK only when its status is Success. For example, 2 uploaded
	 * photos and 1 failed video give image.ok 2 and video.ko 1. It returns true when there is
	 * nothing to send or the request succeeds, and false on a MediationBaseException.
	 */
	public boolean sendReport(SynchroStatus status) {
		boolean success = false;
		SyncReport report = new SyncReport();
		report.deviceId = CloudUtils.getDeviceId();
		report.startTime = status.getDateSynchroBegin();
		report.endTime = status.getDateSynchroEnd();

		HashSet<TransferCategory> actions = new HashSet<TransferCategory>();

		actions.add(TransferCategory.SyncPhoto);
		actions.add(TransferCategory.SyncVideo);

		List<FileTransferDao> files = FileTransferManager.getInstance().getFilesByActions(actions);
		for(FileTransferDao file : files) {
			// Files from earlier runs carry another stamp and are left out.
			if(file.getThreadId() == synchroStartTime) {
				UploadEntry uploadEntry = new UploadEntry();
				uploadEntry.length = file.getSize();
				uploadEntry.name = file.getName();
				uploadEntry.path = file.getDestination();
				if(file.getStatus() == SyncStatus.Success) {
					uploadEntry.status = "OK";
				} else {
					uploadEntry.status = "KO";
				}
				if(file.getFileType() == MediaType.Photo) {
					uploadEntry.type = "image";
					if(file.getStatus() == SyncStatus.Success) {
						report.counts.image.ok++;
					} else {
						report.counts.image.ko++;
					}
				} else if(file.getFileType() == MediaType.Video) {
					uploadEntry.type = "video";
					if(file.getStatus() == SyncStatus.Success) {
						report.counts.video.ok++;
					} else {
						report.counts.video.ko++;
					}
				} else {
					// Entries that are neither photo nor video are listed but not counted.
					uploadEntry.type = "other";
				}
				uploadEntry.uploadDate = file.getEndDate();
				report.uploads.add(uploadEntry);
			}
		}

		// When hasAny reports no counted photo or video, no request is sent and the method still
		// returns true.
		if(!report.counts.hasAny()) {
			log.info("sendReport", "No photo or video to send => don't sent report");
			success = true;
		} else {
			CreateReportRequest request = new CreateReportRequest(report);
			try {
				request.execute();
				log.notice("[senReport] SendReport OK");
				success = true;
			} catch(MediationBaseException e) {
				log.warn("[senReport] SendReport KO");
				log.error("", "", e);
				success = false;
			}
		}

		return success;
	}

	/**
	 * Replaces any pending alarm with a one-shot RTC_WAKEUP alarm. The delay in milliseconds comes
	 * from a string resource chosen by the timer type, whose ordinal is sent as the timerType
	 * extra.
	 */
	private void scheduleSynchroAlarm(SchedulerEvent timerType) {

		// Clear old alarm
		cancelScheduledSynchro();


		// Create pending intent
		Intent intent = new Intent(MyCo.getAppContext(), SynchroAlarmReceiver.class);
		intent.setAction("myco.orange.notifier.LAUNCH_SYNCHRO");
		intent.putExtra("timerType", timerType.ordinal());
		// Request code 0 and the same action and component let cancelScheduledSynchro match this
		// intent. FLAG_CANCEL_CURRENT replaces an existing one so the new extra applies.
		final PendingIntent pendingSynchroPromotionIntent = PendingIntent.getBroadcast(MyCo.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) MyCo.getAppContext().getSystemService(Context.ALARM_SERVICE);

		long timer;
		if (timerType == SchedulerEvent.TimeoutEvent) {
			timer = Long.valueOf(MyCo.getAppContext().getString(R.string.syncTimeoutEvent));
		} else {
			timer = Long.valueOf(MyCo.getAppContext().getString(R.string.syncScheduledTimer));
		}

		log.info("[setSchedulerSynchro] Synchro scheduled (type : " + timerType + ") in " + timer + " ms");
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timer, pendingSynchroPromotionIntent);
	}

	private void cancelScheduledSynchro() {

		log.info("[resetSchedulerSynchro] Stop Scheduled synchro");

		// Clear old alarm
		Intent intent = new Intent(MyCo.getAppContext(), SynchroAlarmReceiver.class);
		intent.setAction("myco.orange.notifier.LAUNCH_SYNCHRO");
		// Intent matching ignores extras, so this cancels the alarm whatever timer type it was set
		// with.
		final PendingIntent pendingSynchroPromotionIntent = PendingIntent.getBroadcast(MyCo.getAppContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) MyCo.getAppContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingSynchroPromotionIntent);
	}

	/** {@inheritDoc} */
	@Override
	public void onProgress(long current, long total) {
		// Transfer engine callback. It stores the byte counts and forwards them to
		// transferListener only for SyncPhoto or SyncVideo items. fileTransferCallback gets them
		// under the category of the running scope, Photo checked first.
		uploadedBytes = current;
		totalSize = total;

		if (transferListener != null) {

			if (currentItem != null) {
				if ((currentItem.getAction() == TransferCategory.SyncPhoto)
						|| (currentItem.getAction() == TransferCategory.SyncVideo)) {

					transferListener.setProgress(currentItem.getName(), sentItemsTotal, getUploadedSize());
				}
			}
		}

		if (fileTransferCallback != null) {

			if (isSynchroRunning(SyncScope.Photo)) {
				fileTransferCallback.onProgress(TransferCategory.SyncPhoto, uploadedBytes, totalSize);
			} else if (isSynchroRunning(SyncScope.Video)) {
				fileTransferCallback.onProgress(TransferCategory.SyncVideo, uploadedBytes, totalSize);
			}
		}
	}

	public long getUploadedSize() {
		// Adds the completed bytes to the current file's progress. For example, 5,000,000 sent
		// plus 200,000 in flight gives 5,200,000.
		return totalSentSize + uploadedBytes;
	}

	/**
	 * Phone state listener that maps the mobile radio type to a NetworkType. While a photo or
	 * video status waits for BetterNetworkNeeded, it resets the files that the new bearer allows
	 * and restarts those scopes in Automatic mode. Otherwise it posts the same 2002 message as
	 * startSynchroThread.
	 */
	class SynchroNetworkChangedListener extends PhoneStateListener {

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {

			// Check if mobile data is connecting or connected
			if (state == TelephonyManager.DATA_CONNECTING || state == TelephonyManager.DATA_CONNECTED) {

				// Any radio type not listed below falls back to Network_3G.
				NetworkLimitationManager.NetworkType bearerNetworkType = NetworkLimitationManager.NetworkType.Network_3G;
				switch (networkType) {
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						bearerNetworkType = NetworkLimitationManager.NetworkType.Network_2G;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						bearerNetworkType = NetworkLimitationManager.NetworkType.Network_3G;
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						bearerNetworkType = NetworkLimitationManager.NetworkType.Network_H_PLUS;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						bearerNetworkType = NetworkLimitationManager.NetworkType.Network_4G;
						break;
					default:
						log.notice("SynchroNetworkChangedListener", "Network type unknown, default value is 3G");
						break;
				}
				log.debug("SynchroNetworkChangedListener", "Current connection type : " + bearerNetworkType + " - Required connection type" +
						" for Video:" + videoRequiredNetwork + " for Photo:" + photoRequiredNetwork);

				SynchroStatus photoState = SynchroStatusManager.getInstance().getStatus(SyncScope.Photo);
				SynchroStatus videoState = SynchroStatusManager.getInstance().getStatus(SyncScope.Video);

				// Remove listener if no sync is pending for better network failure cause
				if (photoState.getFailureCause() == TransferError.BetterNetworkNeeded
						|| videoState.getFailureCause() == TransferError.BetterNetworkNeeded) {

					Set<SyncScope> synchrosToRun = new HashSet<SyncScope>();

					// A scope qualifies when its required type's ordinal is not above the
					// bearer's. A null required type skips that scope.
					if (videoRequiredNetwork != null
							&& videoRequiredNetwork.ordinal() <= bearerNetworkType.ordinal()) {

						log.debug("SynchroNetworkChangedListener", "At least 1 video can be sync");
						Set<TransferCategory> actions = new HashSet<TransferCategory>();
						actions.add(TransferCategory.SyncVideo);
						List<FileTransferDao> filesToReset = FileTransferManager.getInstance().getFilesByActionsWithinNetwork(actions, bearerNetworkType);

						for (FileTransferDao fileToReset : filesToReset) {
							FileTransferManager.getInstance().resetFile(fileToReset);
						}
						synchrosToRun.add(SyncScope.Video);
					}
					if (photoRequiredNetwork != null
							&& photoRequiredNetwork.ordinal() <= bearerNetworkType.ordinal()) {

						log.debug("SynchroNetworkChangedListener", "At least 1 photo can be sync");
						Set<TransferCategory> actions = new HashSet<TransferCategory>();
						actions.add(TransferCategory.SyncPhoto);
						List<FileTransferDao> filesToReset = FileTransferManager.getInstance().getFilesByActionsWithinNetwork(actions, bearerNetworkType);

						for (FileTransferDao fileToReset : filesToReset) {
							FileTransferManager.getInstance().resetFile(fileToReset);
						}
						synchrosToRun.add(SyncScope.Photo);
					}

					// Launch sync
					if (synchrosToRun.size() > 0) {

						// Automatic mode sets a TimeoutEvent alarm when no run is active rather
						// than starting right away.
						startSynchro(synchrosToRun, SyncMode.Automatic, false);
					}
				} else {

					// Remove the listener if no sync waits for a better network
					log.notice("SynchroNetworkChangedListener", "Synchro Video and Photo are not any more waiting for a better network ==> remove Listener");
					Message msg = Message.obtain();
					msg.what = 2002;
					mainHandler.sendMessage(msg);
				}
			} else {

				log.debug("SynchroNetworkChangedListener", "Device is not connected or not connecting.");
			}
		}

	}

	/**
	 * The previous callback gets onReset before it is replaced. A new non-null callback
	 * immediately gets the last known byte counts of the running media scope. Passing null only
	 * detaches the old one.
	 */
	public void setFileTransferCallback(ProgressListener listener, int callbackId) {

		if (this.fileTransferCallback != null) {
			this.fileTransferCallback.onReset();
		}

		this.fileTransferCallback = listener;
		this.callbackId = callbackId;

		if (this.fileTransferCallback != null) {

			// Get last transfered size
			if (isSynchroRunning(SyncScope.Photo)) {

				this.fileTransferCallback.onProgress(TransferCategory.SyncPhoto, uploadedBytes, totalSize);
			} else if (isSynchroRunning(SyncScope.Video)) {

				this.fileTransferCallback.onProgress(TransferCategory.SyncVideo, uploadedBytes, totalSize);
			}
		}
	}

	/**
	 * Detaches the callback only when the id matches the one given to setFileTransferCallback, so
	 * a stale owner cannot detach a newer callback.
	 */
	public void releaseFileTransferCallback(int callbackId) {

		if (this.callbackId == callbackId) {
			fileTransferCallback.onReset();
			fileTransferCallback = null;
			this.callbackId = -1;
		}
	}

	/**
	 * currentSynchro counts as running even after its flag says finished. Other scopes rely on
	 * their finished flag, and null is never running.
	 */
	public boolean isSynchroRunning(SyncScope synchroType) {

		boolean isRunning = false;
		if (synchroType != null) {

			if (currentSynchro == synchroType) {

				isRunning = true;
			} else {

				isRunning = !isSynchroFinished(synchroType);
			}
		}
		return isRunning;
	}

	/**
	 * Current upload item
	 */
	private FileTransferDao currentItem;

	/**
	 * Current synchro
	 */
	private SyncScope currentSynchro;

	/**
	 * Transferred size
	 */
	private long uploadedBytes = 0, totalSentSize = 0;

	/**
	 * Sent items count
	 */
	private int sentItemCount = 0, sentItemsTotal = 0;

	/**
	 * File transfer engine
	 */
	private com.orange.fr.cloudorange.common.utilities.FileTransferManager gallavioManager = new com.orange.fr.cloudorange.common.utilities.FileTransferManager(TransferCategory.Upload);

	/**
	 * Total file size
	 */
	private long totalSize = 0;

	/**
	 * Shared counter of failed uploads, reset at the start of each startMediaSynchro.
	 */
	private int errorCount = 0;
	/**
	 * 0 until the first startSynchroThread. Files stamped in a run are matched against this value.
	 */
	private long synchroStartTime = 0;

	/** The unique instance */
	private static SynchroManager instance = null;

	final static AppLogger log = AppLogger.forClass(SynchroManager.class);

	/**
	 * Queue of synchros to launch
	 */
	private LinkedList<SyncScope> syncQueue = new LinkedList<>();

	/**
	 * Save sync state
	 */
	private Hashtable<SyncScope, SynchroResult> synchroStatuses = new Hashtable<>();

	/**
	 * Save detail sync synchroState
	 */
	private Hashtable<SyncScope, SynchroFlags> synchroFlags = new Hashtable<>();

	/**
	 * Keep the next photo and video required network
	 */
	private NetworkLimitationManager.NetworkType videoRequiredNetwork = null;
	/**
	 * Read by SynchroNetworkChangedListener. A null value keeps photos out of the restart on a
	 * bearer change.
	 */
	private NetworkLimitationManager.NetworkType photoRequiredNetwork = null;

	/**
	 * Synchro first sync flag, list first synchro by type
	 */
	private Hashtable<SyncScope, Boolean> synchroFirstSync = new Hashtable<>();

	/**
	 * Lock guarding the synchro queue
	 */
	private Object syncLock = new Object();

	/**
	 * Handler on the main looper, built as a TelephonyHandler. Messages with what 2002 are posted
	 * to it from the queue thread and from the phone state listener.
	 */
	private Handler mainHandler = new TelephonyHandler(this, Looper.getMainLooper());
}
