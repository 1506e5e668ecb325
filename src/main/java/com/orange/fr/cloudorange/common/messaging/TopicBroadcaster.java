package com.orange.fr.cloudorange.common.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class is the broadcaster of the application. Notification are broadcasted when some event occur on the application.
 * This class can also be used by service to broadcast some information to the application.
 */

public class TopicBroadcaster implements Runnable {

	private static final AppLogger log = AppLogger.forClass(TopicBroadcaster.class);

	/**
	 * Singleton
	 */
	private static TopicBroadcaster instance = null;
	/**
	 * Pending messages
	 */
	private LinkedBlockingQueue<TopicMessage> pendingMessages = new LinkedBlockingQueue<TopicMessage>();
	
	/**
	 * List of observers for each topic.
	 */
	private Map<String, List<TopicObserver>> observers = new HashMap<String, List<TopicObserver>>();

	/**
	 * Reference to the service's messenger if the broadcaster is hosted by a service
	 */
	Messenger remoteMessenger;

	/**
	 * Constructor
	 */
	private TopicBroadcaster() {
		// nothing to init
	}

	/**
	 * Singleton
	 * 
	 * @return instance
	 */
	public static synchronized TopicBroadcaster getInstance() {
		// The method is synchronized, so concurrent first calls create exactly one instance and
		// start exactly one dispatch thread.
		if (instance == null) {
			instance = new TopicBroadcaster();

			// The dispatch thread runs run() for the life of the process, draining
			// pendingMessages; it is started once with the singleton.
			Thread broadcasterA = new Thread(instance);
			broadcasterA.start();
		}
		return instance;
	}
	
	/**
	 * Connect another context to an host broadcaster
	 * 
	 * @param messenger remote messenger
	 */
	public void connect(Messenger messenger){
		log.debug("[connect] connect to remote messenger");
		remoteMessenger = messenger;
	}

	/**
	 * Register observer to a specific topic notification.
	 * 
	 * @param topic
	 *            message's topic
	 * @param observer
	 *            observer to inform when a notification is received
	 */
	public void addObserver(String topic, TopicObserver observer) {
		// observers is locked for every read and write, so registration from any thread cannot
		// race with dispatch.
		synchronized (observers) {
			log.trace("[addObserver] Add observer '" + observer.getClass().getName() + "' to topic " + topic);
			if (observers.get(topic) != null) {
				observers.get(topic).add(observer);
			} else {
				List<TopicObserver> topicObservers = new ArrayList<TopicObserver>();
				topicObservers.add(observer);
				observers.put(topic, topicObservers);
			}

		}
	}

	/**
	 * Remove the observer from the topic notifications.
	 * 
	 * @param topic message's topic
	 * @param toRemove observer to remove
	 */
	public void removeObserver(String topic, TopicObserver toRemove) {
		synchronized (observers) {

			if (observers.get(topic) != null) {
				List<TopicObserver> topicObservers = observers.get(topic);
				// The loop breaks right after remove, because iterating on after it would throw
				// ConcurrentModificationException. Only the first identical observer is removed,
				// and an emptied list stays in the map.
				for (TopicObserver topicObserver : topicObservers) {
					if (topicObserver == toRemove) {
						log.trace("[removeObserver] Remove observer '" + toRemove.getClass().getName() + "' from topic " + topic); 
						topicObservers.remove(topicObserver);
						break;
					}
				}
			}
		}
	}

	/**
	 * Add message to broadcast to the pending list. Wake-up the broadcaster to
	 * inform the observers.
	 * 
	 * @param message message to broadcast
	 */
	public void broadcastMessage(TopicMessage message) {
		log.trace("[brodcastMessage] send message " + message);
		// Local observers are notified later on the dispatch thread. The copy below reaches
		// another process only when a remote messenger is connected.
		pendingMessages.add(message);
		
		Message internalMessage = Message.obtain();
		// what 0 and the key "broadcast_message" must match what BroadcastHandler reads.
		internalMessage.what = 0;
		internalMessage.getData().putSerializable("broadcast_message", message);
		sendMessage(internalMessage);
	}

	/**
	 * Dispatch the topic to every obsevers watching it.
	 * 
	 * @param topicMessage message to dispatch
	 */
	public synchronized void notifyAllSubscribers(TopicMessage topicMessage) {
		if(topicMessage.getTopic().equals("audio")){
			log.trace("[notifyAllSub] Message audio " + topicMessage);
		}
		if (topicMessage != null) {
			synchronized (observers) {
				List<TopicObserver> topicObservers = observers.get(topicMessage.getTopic());
				if (topicObservers != null) {
					// Observers run on the dispatch thread while the observers lock is held. They
					// must not add or remove observers of this topic from onTopicMessage: the lock
					// is reentrant, so the list would change during iteration.
					for (TopicObserver topicObserver : topicObservers) {
						topicObserver.onTopicMessage(topicMessage);
					} 
				} 
			}			
		}
		
	}

	/**
	 * Thread broadcaster's method.
	 */
	@Override
	public void run() {
		while (true) {
			try {
				TopicMessage nextMessage = null;
				// take blocks until a message is queued, and messages are dispatched one at a time
				// in queue order.
				nextMessage = pendingMessages.take();

				notifyAllSubscribers(nextMessage);
			} catch (InterruptedException e) {
				// An interrupt is logged and the loop continues, so interrupting the thread does
				// not end it.
				log.error("", "", e);
			}
		}
	}

	/**
	 * Send message to the distant Messenger
	 * 
	 * @param message message to send
	 */
	private void sendMessage(Message message) {
		try{
			if (remoteMessenger != null){
				// A copy is sent, not the message passed in. A RemoteException drops it silently.
				remoteMessenger.send(Message.obtain(message));
			}
		} catch(RemoteException e){
			// the remote messenger is gone, the message is dropped
		}
	}

}
