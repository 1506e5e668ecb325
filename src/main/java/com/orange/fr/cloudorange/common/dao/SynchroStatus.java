/*
 * Holds the state of one synchronisation scope as a Serializable value: its current and previous
 * status, begin and end dates, failure cause and item progress. Every field starts at a neutral
 * value (Unknown states, epoch dates, no failure, zero counts), so an instance built from only a
 * scope can be read before any sync runs. Each setter is a plain assignment except
 * setSynchroState, which also moves the old current state into lastSynchroState.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;

import java.io.Serializable;
import java.util.Date;

public class SynchroStatus implements Serializable {

    private SyncScope synchroType;
    private SyncStatus synchroState = SyncStatus.Unknown;
    private SyncStatus lastSynchroState = SyncStatus.Unknown;
    /**
     * Both dates start at the epoch (new Date(0)) rather than null, so they can be compared or
     * formatted without null checks before the first sync.
     */
    private Date dateSynchroBegin = new Date(0);
    private Date dateSynchroEnd = new Date(0);
    private TransferError failureCause = TransferError.None;
    private int synchroItemPosition = 0;
    private int synchroItemCount = 0;

    public SynchroStatus(SyncScope synchroType) {
        this.synchroType = synchroType;
    }

    public SyncScope getSynchroType() {
        return synchroType;
    }

    public void setSynchroType(SyncScope synchroType) {
        this.synchroType = synchroType;
    }

    public SyncStatus getSynchroState() {
        return synchroState;
    }

    /**
     * The old value is saved before it is overwritten, so one call both records history and
     * updates the state; e.g. setting A then B leaves current=B and last=A, while setting B twice
     * leaves both at B.
     */
    public void setSynchroState(SyncStatus synchroState) {
        lastSynchroState = this.synchroState;
        this.synchroState = synchroState;
    }

    public Date getDateSynchroBegin() {
        return dateSynchroBegin;
    }

    public void setDateSynchroBegin(Date dateSynchroBegin) {
        this.dateSynchroBegin = dateSynchroBegin;
    }

    public Date getDateSynchroEnd() {
        return dateSynchroEnd;
    }

    public void setDateSynchroEnd(Date dateSynchroEnd) {
        this.dateSynchroEnd = dateSynchroEnd;
    }

    public TransferError getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(TransferError failureCause) {
        this.failureCause = failureCause;
    }

    public int getSynchroItemPosition() {
        return synchroItemPosition;
    }

    public void setSynchroItemPosition(int synchroItemPosition) {
        this.synchroItemPosition = synchroItemPosition;
    }

    public int getSynchroItemCount() {
        return synchroItemCount;
    }

    public void setSynchroItemCount(int synchroItemCount) {
        this.synchroItemCount = synchroItemCount;
    }

    public SyncStatus getLastSynchroState() {
        return lastSynchroState;
    }

    /**
     * Overwrites the history that setSynchroState keeps; the next setSynchroState call replaces it
     * again with whatever the current state is at that moment.
     */
    public void setLastSynchroState(SyncStatus lastSynchroState) {
        this.lastSynchroState = lastSynchroState;
    }

    @Override
    public String toString() {
        return "SynchroStatusDao [synchroType=" + synchroType + ", synchroState=" + synchroState + ", lastSynchroState=" + lastSynchroState
                + ", dateSynchroBegin=" + dateSynchroBegin + ", dateSynchroEnd=" + dateSynchroEnd + ", failureCause=" + failureCause + ", synchroItemPosition="
                + synchroItemPosition + ", synchroItemCount=" + synchroItemCount + "]";
    }
}
