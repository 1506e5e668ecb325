/*
 * Adds one SMS-specific call that reports a sync result as a ResultType and may throw
 * BadSequenceException.
 */
package com.orange.sync.fr.interfaces;

import com.orange.sync.fr.extra.BadSequenceException;
import com.orange.sync.fr.types.ResultType;

public interface SmsOnlySync {
    public ResultType checkSyncResult() throws BadSequenceException;
}
