/*
 * Parameter names for creating a share: contents, exclusions, recipients, notifications,
 * description.
 */
package com.orange.fr.cloudorange.common.h.param;

public enum ShareCreateParams {
	contentIds,
	idsToExclude,
	universe,
	name,
	description,
	recipients,
	sendNotifications
}
