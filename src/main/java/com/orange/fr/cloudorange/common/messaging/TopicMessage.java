package com.orange.fr.cloudorange.common.messaging;

import java.io.Serializable;

/**
 * Topic message is send when an event occurs on the application. 
 * Observers of its topic are notified with it.
 */

public class TopicMessage implements Serializable{
	/**
	 * Message's information
	 */
	private String topic;
	private TopicPayload payload;
	/**
	 *  Getters
	 */
	public String getTopic() {
		return topic;
	}


	public TopicPayload getPayload() {
		return payload;
	}


	/**
	 * The message crosses processes as a serialized Bundle value, so the payload and its extra
	 * must stay serializable.
	 */
	public TopicMessage(String topic, TopicPayload message){
		this.topic = topic;
		this.payload = message;
	}

	/**
	 * Override the toString method of Object
	 */
	@Override
	public String toString() {
		// A null payload makes this throw NullPointerException, and broadcastMessage calls it when
		// building its trace line.
		return "Topic '" + this.topic + "' =>  " + this.payload.toString(); 
	}
}
