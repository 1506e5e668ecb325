/*
 * Three operation states, success, failure or in progress, with no data.
 */
package com.orange.fr.cloudorange.common.model;

public enum OperationStatus {

	Success, Failed, InProgress;

}
