/*
 * Declares the lifecycle shared by the calendar, contact and SMS sync interfaces: setup with the
 * environment, Android context, application, session and account details, a pre-sync check, the
 * sync itself, then counters of items added, updated, deleted or in error on the server and local
 * sides. Progress, the active sync mode and registration of a java.util.Observer let callers
 * follow a run as it proceeds.
 */
package com.orange.sync.fr.interfaces;

import android.content.Context;

import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.types.Environment;
import com.orange.sync.fr.types.ResultType;

import java.util.ArrayList;
import java.util.Observer;

public interface Sync {

    /**
     * Reports its outcome as a ResultType and declares no checked exception, unlike
     * checkBeforeSync, doSync and the counters, which may throw BadSequenceException.
     */
    ResultType setup(Environment environment, Context context, String appId, String appVersion, String sessionCookie, String accountName, int identityType, String msisdn);

    ArrayList checkBeforeSync() throws BadSequenceException;

    ResultType doSync() throws BadSequenceException;

    public int getSyncNbServerAddItems() throws BadSequenceException;

    public int getSyncNbServerUpdateItems() throws BadSequenceException;

    public int getSyncNbServerSentItemsInError() throws BadSequenceException;

    public int getSyncNbServerReceivedItemsInError() throws BadSequenceException;

    public int getSyncNbServerDeleteItems() throws BadSequenceException;

    public int getSyncNbLocalAddItems() throws BadSequenceException;

    public int getSyncNbLocalDeleteItems() throws BadSequenceException;

    public int getSyncNbLocalUpdateItems() throws BadSequenceException;

    public int getProgress();

    public void addObserver(Observer observer);

    public int getActualSyncMode();

}
