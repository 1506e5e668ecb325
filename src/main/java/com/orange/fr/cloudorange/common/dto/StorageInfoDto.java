/*
 * Serializable description of a storage area: a label, total and free byte counts, and an
 * availability flag, each stored unchecked through setters.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class StorageInfoDto implements Serializable
{
	private String label;

	private long totalBytes;

	private long freeBytes;

	private boolean available;

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}

	public void setFreeBytes(long freeBytes)
	{
		this.freeBytes = freeBytes;
	}

	public void setAvailable(boolean available)
	{
		this.available = available;
	}
}
