/*
 * Serializable summary of a user account: id, email, maximum and used space, and whether the space
 * quota is exceeded. id and the quota flag have setters only, and among this class's methods only
 * toString reads them.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class UserInformationsDto implements Serializable
{

	private long id;
	private String email;
	private long maxSpace;
	private long usedSpace;

	private boolean spaceQuotaExceeded;

	public void setId(long id)
	{
		this.id = id;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public long getMaxSpace()
	{
		return maxSpace;
	}

	public void setMaxSpace(long maxSpace)
	{
		this.maxSpace = maxSpace;
	}

	public long getUsedSpace()
	{
		return usedSpace;
	}

	public void setUsedSpace(long usedSpace)
	{
		this.usedSpace = usedSpace;
	}

	public void setSpaceQuotaExceeded(boolean spaceQuotaExceeded)
	{
		this.spaceQuotaExceeded = spaceQuotaExceeded;
	}

	/**
	 * A fresh object with only id set to 7 prints "UserInformationsDto [id=7, email=null,
	 * maxSpace=0, usedSpace=0, isSpaceQuotaExceeded=false]".
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("UserInformationsDto [id=");
		builder.append(id);
		builder.append(", email=");
		builder.append(email);
		builder.append(", maxSpace=");
		builder.append(maxSpace);
		builder.append(", usedSpace=");
		builder.append(usedSpace);
		builder.append(", isSpaceQuotaExceeded=");
		builder.append(spaceQuotaExceeded);
		builder.append("]");
		return builder.toString();
	}

}
