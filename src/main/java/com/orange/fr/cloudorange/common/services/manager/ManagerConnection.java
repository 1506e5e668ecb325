/*
 * Bridges Android's binding callbacks to a ServiceManager, writing its connected flag and
 * messenger fields directly. On connect it first sends the manager's connect code with a
 * BroadcastHandler reply Messenger, then drains queued messages in first-in order, then calls each
 * listener's onFinish and the manager's onConnected hook. On disconnect it clears the link, calls
 * onError on each listener and runs onDisconnected.
 */
package com.orange.fr.cloudorange.common.services.manager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.orange.fr.cloudorange.common.services.TaskListener;
import com.orange.fr.cloudorange.common.messaging.BroadcastHandler;

import java.util.LinkedList;
import java.util.List;

class ManagerConnection implements ServiceConnection {

	final ServiceManager<?> manager;

	ManagerConnection(ServiceManager serviceManager) {
		manager = serviceManager;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		manager.connected = true;
		manager.messenger = new Messenger(service);
		manager.logger.warn("[onServiceConnected] Connected to the service");
		Message msg = Message.obtain();
		msg.what = manager.connectMessageWhat;
		msg.replyTo = new Messenger(new BroadcastHandler());
		manager.sendMessage(msg);
		// The loop checks connected again because a failed send sets it to false, which stops the
		// drain and leaves the remaining messages queued.
		if (manager.pendingMessages.size() > 0 && manager.connected) {
			manager.logger.warn("[onServiceConnected] '" + manager.pendingMessages.size() + "' pending message to sent");
		}
		while (manager.pendingMessages.size() > 0 && manager.connected) {
			Message message = manager.pendingMessages.get(0);
			// The head is removed before sending, so a message that sendMessage puts back at index
			// 0 after a dead binder is not lost by a later removal.
			manager.pendingMessages.remove(0);
			manager.sendMessage(message);
		}

		// Iterate over a copy so listeners may unregister themselves while being notified
		List<TaskListener> listenerClone = new LinkedList<TaskListener> ();
		for(TaskListener listener : manager.listeners ) {
			listenerClone.add(listener);
		}

		for(TaskListener listener : listenerClone) {
			listener.onFinish();
		}

		manager.onConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Cleared first so that sends made by listeners during onError are queued or dropped
		// instead of going to the dead messenger.
		manager.connected = false;
		manager.messenger = null;

		List<TaskListener> listenerClone = new LinkedList<TaskListener> ();
		for(TaskListener listener : manager.listeners  ) {
			listenerClone.add(listener);
		}

		for(TaskListener listener : listenerClone) {
			listener.onError();
		}

		manager.onDisconnected();
        manager.logger.warn("[onServiceConnected] Disconnected to the service");

	}
}
