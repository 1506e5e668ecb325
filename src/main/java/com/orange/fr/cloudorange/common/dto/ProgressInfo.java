package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

/**
 * Serializable progress counter: processed out of total, plus a completed flag that starts false.
 */
public class ProgressInfo implements Serializable {

    private long processed;

    private long total;

    private boolean completed = false;

    /**
     * @return the processed
     */
    public long getProcessed() {
        return processed;
    }

    /**
     * @param processed the processed to set
     */
    public void setProcessed(long processed) {
        this.processed = processed;
    }

    /**
     * @param completed the completed to set
     */
    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * @return the total
     */
    public long getTotal() {
        return total;
    }

    /**
     * @param total the total to set
     */
    public void setTotal(long total) {
        this.total = total;
    }

}
