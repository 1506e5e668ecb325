/*
 * Serializable holder for an old and a new name; the new name has a setter but no getter here.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;

public class RenameDto implements Serializable
{
	private String oldName;
	private String newName;

	public String getOldName() {
		return oldName;
	}
	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public void setNewName(String newName)
	{
		this.newName = newName;
	}

}
