/*
 * Base for managers that start, bind and message an Android service through a Messenger, with a
 * static registry of each manager built. startService unbinds any previous connection before
 * making a new ManagerConnection, starts the service unless the mode is OnlyBound, and binds. The
 * connection callback later fills messenger and connected and drains pendingMessages.
 * sendMessageOrQueue either delivers at once or, when forceStart is true, queues the message and
 * triggers a restart; with forceStart false an undeliverable message is dropped. A
 * DeadObjectException marks the link down and retries once through the queue.
 */
package com.orange.fr.cloudorange.common.services.manager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.services.TaskListener;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class ServiceManager<S extends Service> {
	/**
	 * Each manager is added by its constructor and never removed, which lets setFileLogging reach
	 * all of them.
	 */
	private static List<ServiceManager<? extends Service>> instances = new ArrayList<ServiceManager<? extends Service>>();
	protected AppLogger logger;

	protected enum StartMode {
		StartedAutoUnbind,
		Started,
		OnlyBound
	}

	protected Messenger messenger = null;
	protected boolean connected = false;
	protected Class<S> serviceClass;
	List<TaskListener> listeners;
	/**
	 * First-in queue, filled only by forced sends and drained by ManagerConnection once bound.
	 */
	protected List<Message> pendingMessages = new ArrayList<Message>();
	private ServiceConnection connection;
	/**
	 * The what code that ManagerConnection sends right after binding, for example 11 for the audio
	 * manager.
	 */
	int connectMessageWhat;

	public ServiceManager(Class<S> serviceClass, int connectMessageWhat) {
		this.serviceClass = serviceClass;
		this.connectMessageWhat = connectMessageWhat;
		listeners = new LinkedList<TaskListener> ();
		logger = AppLogger.forClass(getClass());
		instances.add(this);

	}

	private void clearConnection() {
		connection = null;
	}

	public void createConnection() {
		startService(MyCo.getAppContext());
	}

	public void addServiceConnectionListener(TaskListener listener) {
		logger.trace("registerServiceConnectionListener", "Add service connection listener '" + listener + "' for service " + getServiceClass());
		listeners.add(listener);
	}

	public void removeServiceConnectionListener(TaskListener listener) {
		if(listeners.contains(listener)) {
			logger.trace("registerServiceConnectionListener", "Remove service connection listener '" + listener + "' for service " + getServiceClass());
			listeners.remove(listener);
		}
	}

	protected void onDisconnected() {

	}

	protected void onConnected() {

	}

	protected abstract StartMode getStartMode();

	public void startService(Context context) {
		StartMode startMode = getStartMode();
		// The old binding is dropped first so that this manager never holds two connections at
		// once.
		disconnect(MyCo.getAppContext());
		connection = new ManagerConnection(this);
		logger.info("startService","Starting service '" + serviceClass.getCanonicalName() + "'");
		Intent intent = new Intent(MyCo.getAppContext(), serviceClass);
		int flags = 0;
		try {
			if(startMode != StartMode.OnlyBound) {
				MyCo.getAppContext().startService(intent);
			}
			// Only Started binds with BIND_AUTO_CREATE; with flags 0 the binding connects once the
			// service exists, which for StartedAutoUnbind comes from the startService call above.
			flags = (startMode == StartMode.Started)?Context.BIND_AUTO_CREATE:0;
			MyCo.getAppContext().bindService(intent, connection, flags);
		} catch(Exception ex) {
			logger.error("startService","Unable to start service",ex);
		}
	}

	public void stopService() {
		StartMode startMode = getStartMode();
		logger.info("stopService","[BaseService]Stopping service '" + serviceClass.getCanonicalName() + "'");
		Intent intent = new Intent(MyCo.getAppContext(), serviceClass);
		try {
			// Unbind errors are logged and ignored so that the stop still goes ahead.
			disconnect(MyCo.getAppContext());
		} catch (Exception e) {
			logger.error("", "", e);
		}
		if(startMode != StartMode.OnlyBound) {
			MyCo.getAppContext().stopService(intent);
		}
	}

	private void disconnect(Context context) {
		if(connection != null) {
			logger.info("unbindService","Disconnecting from service '" + serviceClass.getCanonicalName() + "'");
			try {
				// unbindService throws IllegalArgumentException for a connection that is not
				// registered; it is caught so the state below is still reset.
				context.unbindService(connection);
			} catch (Exception e) {
				logger.error("", "", e);
			}
			connected = false;
			messenger = null;
			clearConnection();
		}
	}

	public Class<S> getServiceClass()
	{
		return serviceClass;
	}

	protected void sendMessage(Message msg) {
		sendMessageOrQueue(msg, true);
	}

	public boolean isServiceRunning() {
		return ProcessUtils.isServiceRunning(getServiceClass());
	}

	public static void setFileLogging(boolean activation)
	{
		for(ServiceManager<? extends Service> serviceManager:instances)
		{
			Message message = Message.obtain();
			message.what = 101;
			// Unforced, so managers that are not connected drop the setting.
			message.getData().putSerializable("logIntoFile", activation);
			serviceManager.sendMessageOrQueue(message, false);
		}
	}

	protected void sendMessageOrQueue(Message msg, boolean forceStart) {
		// The flag is set by the DeadObjectException path below, so a queued resend is marked as a
		// retry.
		boolean isRetrying = msg.getData().getBoolean("isRetrying", false);
		logger.warn("[sendMessage] " + getClass() + " send message with what '" + msg.what + "'");
		if(!connected) {
			logger.error("[sendMessage] " + getClass() + " not connected to the service, launch connexion");
			// The contains check keeps the same Message object from being queued twice while a
			// reconnection is pending.
			if(!pendingMessages.contains(msg) && forceStart)
				pendingMessages.add(msg);

			if(forceStart)
				startService(MyCo.getAppContext());
		} else {
			if(messenger != null) {
				try {

					messenger.send(msg);
				}
				catch(DeadObjectException ex)
				{
					connected = false;
					// Retry only once: the message is flagged and queued in front before reconnecting
					if(!isRetrying) {
						logger.warn("sendMessage", "Error when sending message, trying to reconnect",ex);
						msg.getData().putBoolean("isRetrying",true);
						if(forceStart)
							pendingMessages.add(0,msg);
						if(forceStart)
							startService(MyCo.getAppContext());
					} else {
						logger.error("sendMessage","Disconnected from service, restarting service",ex);
					}
				}
				catch(Exception ex) {
					logger.error("sendMessage","Unexpected error when sending message",ex);
				}
			} else {
				// Here the message is queued if forced, but no start is triggered, so it waits for
				// the next connection.
				logger.fatal("[sendMessage] Connected to the service bu messenger is null, pending message");
				if(!pendingMessages.contains(msg) && forceStart)
					pendingMessages.add(msg);
			}
		}

	}

}
