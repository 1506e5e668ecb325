package com.orange.fr.cloudorange.common.messaging;

/**
 * Observer's definition. It has to be implemented by the subscribers classes.
 */

public interface TopicObserver {
    /**
     * Reception of a topic message. 
     * @param topicMessage incoming topic message
     */
    void onTopicMessage(TopicMessage topicMessage);
}
