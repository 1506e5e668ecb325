/*
 * Aggregates the progress of one transfer category: a state and failure cause, an end date, and
 * position, total, succeeded and failed counters. The category is fixed by the constructor and has
 * no setter. Every other field is a plain value that its setter overwrites, with no check that the
 * counters stay consistent with total.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;

import java.io.Serializable;
import java.util.Date;

public class FileTransferStatusDao implements Serializable {
    private TransferCategory action;
    /**
     * Starts as Success with no failure cause and the epoch as end date, until a setter changes
     * them.
     */
    private SyncStatus state = SyncStatus.Success;
    private TransferError failureCause = TransferError.None;
    private Date endDate = new Date(0);
    /**
     * All four counters start at zero.
     */
    private int position = 0;
    private int succeeded = 0;
    private int failed = 0;
    private int total = 0;

    public FileTransferStatusDao(TransferCategory action) {
        this.action = action;
    }

    public TransferCategory getAction() {
        return action;
    }

    public SyncStatus getState() {
        return state;
    }

    public void setState(SyncStatus state) {
        this.state = state;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        // Prints position as position/total; for example, position 3 of total 10 renders as 3/10.
        return "FileTransferStatusDao (action=" + action + ", state=" + state + ", endDate=" + endDate + ", position="
                + position + "/" + total + ", succeed=" + succeeded + ", failed=" + failed + ")";
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getSucceeded() {
        return succeeded;
    }

    public void setSucceeded(int succeed) {
        this.succeeded = succeed;
    }

    public TransferError getFailureCause() {
        return failureCause;
    }

    public void setFailureCause(TransferError failureCause) {
        this.failureCause = failureCause;
    }
}
