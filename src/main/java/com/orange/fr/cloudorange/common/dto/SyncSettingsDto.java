/*
 * Carries the sync settings of one SyncScope between a SyncSettingsDao and the service. One
 * constructor copies every field from the DAO; the other keeps the defaults and sets only the
 * scope. setRunning stamps the start or end date when the running flag actually changes. equals
 * compares the flag, network policy, scope and sync mode but ignores both dates.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.dao.SyncSettingsDao;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.SyncMode;
import com.orange.fr.cloudorange.common.model.SyncScope;

import java.util.Date;

/**
 * Transfer Object between DB and service
 */
public class SyncSettingsDto
{
    private boolean running = false;
    private NetworkPolicy networkMode = NetworkPolicy.WifiOnly;
    /**
     * Dates start at the epoch (0 ms) until the DAO or setRunning supplies real ones.
     */
    private Date startDate = new Date(0);
    private Date endDate = new Date(0);
    private SyncMode syncMode = SyncMode.Automatic;
    private SyncScope account;

    public SyncSettingsDto(SyncSettingsDao dao)
    {
        // The DAO names differ from these fields: category becomes account, enabled becomes
        // running, mode becomes networkMode, policy becomes syncMode, and the creation and update
        // dates become the start and end dates.
        this.account = dao.getCategory();
        this.running = dao.isEnabled();
        this.networkMode = dao.getMode();
        this.syncMode = dao.getPolicy();
        this.startDate = dao.getCreationDate();
        this.endDate = dao.getUpdateDate();
    }

    public SyncSettingsDto(SyncScope account)
    {
        this.account = account;
    }

    public SyncMode getSyncMode()
    {
        return syncMode;
    }

    public void setSyncMode(SyncMode syncMode)
    {
        this.syncMode = syncMode;
    }

    public SyncScope getAccount()
    {
        return account;
    }

    public boolean isRunning()
    {
        return running;
    }

    public void setRunning(boolean running)
    {
        // Only a change stamps a date: false to true sets startDate, true to false sets endDate,
        // and setting the same value again leaves both alone. The check runs before the assignment
        // because it reads the old value.
        if (running && !this.running)
        {
            setStartDate(new Date());
        } else if (!running && this.running)
        {
            setEndDate(new Date());
        }
        this.running = running;
    }

    public NetworkPolicy getNetworkMode()
    {
        return networkMode;
    }

    public void setNetworkMode(NetworkPolicy networkMode)
    {
        this.networkMode = networkMode;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o != null && o instanceof SyncSettingsDto)
        {
            SyncSettingsDto other = (SyncSettingsDto) o;
            if (other.running == running && other.networkMode == networkMode && other.account == account && other.syncMode == syncMode)
            {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Hashes only account; since equals requires the same account reference, equal objects get
        // the same hash.
        return account.hashCode();
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public boolean isAutomaticSync()
    {
        return syncMode == SyncMode.Automatic;
    }

}
