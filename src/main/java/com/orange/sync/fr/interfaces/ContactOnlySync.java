/*
 * Declares contact-specific operations: importing and counting SIM contacts, checking sources,
 * profiles and phone backup history, and listing third-party accounts held remotely and locally as
 * raw lists. Several of them may throw BadSequenceException.
 */
package com.orange.sync.fr.interfaces;

import com.orange.sync.fr.extra.BadSequenceException;

import java.util.ArrayList;

public  interface ContactOnlySync {

    public int doSimContactsImport();

    public int getSimContactsNb();

	public boolean hasPhoneSource() throws BadSequenceException;

	public boolean hasOrangeSource();

	public boolean hasPhoneBackupHistory() throws BadSequenceException;

    public ArrayList listRemoteThirdPartyAccounts() throws BadSequenceException;

    public ArrayList listLocalThirdPartyAccounts() throws BadSequenceException;

	boolean hasOtherProfile();


}
