/*
 * Four task states: done, waiting, in process, or cancelled.
 */
package com.orange.fr.cloudorange.common.model;

public enum TaskState {
	DONE, WAITING, PROCESS, CANCEL
}
