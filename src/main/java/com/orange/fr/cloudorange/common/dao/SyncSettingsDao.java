/*
 * Holds the sync settings for one SyncScope category: whether it is enabled, its SyncMode policy,
 * its NetworkPolicy mode, and creation and update dates that start at the epoch. Equality covers
 * the four setting fields and ignores both dates.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;

import java.io.Serializable;
import java.util.Date;

public class SyncSettingsDao implements Serializable {
    private SyncScope category;
    private boolean enabled = false;
    private SyncMode policy;
    private NetworkPolicy mode;
    private Date creationDate = new Date(0);
    private Date updateDate = new Date(0);

    public SyncScope getCategory() {
        return category;
    }

    public void setCategory(SyncScope category) {
        this.category = category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SyncMode getPolicy() {
        return policy;
    }

    public void setPolicy(SyncMode policy) {
        this.policy = policy;
    }

    public NetworkPolicy getMode() {
        return mode;
    }

    public void setMode(NetworkPolicy mode) {
        this.mode = mode;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public boolean equals(Object o) {
        boolean b = false;
        // Fields are compared with ==, so two instances are equal only when mode, category and
        // policy are the same references.
        if (o != null && o instanceof SyncSettingsDao) {
            SyncSettingsDao sd = (SyncSettingsDao) o;
            b = sd.enabled == this.enabled &&
                    sd.mode == this.mode &&
                    sd.category == this.category && sd.policy == this.policy;
        }
        return b;
    }

    @Override
    public int hashCode() {
        // Hashes only the category, which stays consistent with equals because equal instances
        // share it; category must be set, as a null category throws NullPointerException here.
        return getCategory().hashCode();
    }
}
