package com.orange.fr.cloudorange.common.messaging;

import android.os.Handler;
import android.os.Message;

/**
 * If the subscribers are in another application's context this Handler manage the communication between processes.
 */
public class BroadcastHandler extends Handler {

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case 0:
			TopicMessage broadcastMessage = (TopicMessage) msg.getData().getSerializable("broadcast_message");
			// The message is re-broadcast in this process: local observers get it, and it is
			// forwarded again only if this broadcaster has its own remote messenger.
			TopicBroadcaster.getInstance().broadcastMessage(broadcastMessage);
			break;
		default:
			break;
		}

	}

}
