/*
 * Serializable record of a quota limit, whether it is exceeded, and a timestamp, each stored
 * unchecked through its own setter.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class QuotaSettingsDto implements Serializable
{

	private long limit;

	private boolean exceeded;

	private long timestamp;

	public void setLimit(long limit)
	{
		this.limit = limit;
	}

	public void setExceeded(boolean exceeded)
	{
		this.exceeded = exceeded;
	}

	public void setTimestamp(long timestamp)
	{
        this.timestamp = timestamp;
    }

}
