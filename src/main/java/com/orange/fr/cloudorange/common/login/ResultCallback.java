/*
 * Delivers a phone number, three status codes and a pending-migration flag together.
 */
package com.orange.fr.cloudorange.common.login;

public interface ResultCallback {

    void onResult(String telephoneNumber, int statusId, int simState, int subscriptionState, boolean hasPendingMigration);
}
