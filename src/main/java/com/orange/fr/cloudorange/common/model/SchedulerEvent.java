/*
 * Two plain event constants that carry no data or behaviour.
 */
package com.orange.fr.cloudorange.common.model;

public enum SchedulerEvent {
    TimeoutEvent,
    ScheduledTimer;
}
