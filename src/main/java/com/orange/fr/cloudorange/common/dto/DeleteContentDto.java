/*
 * Gathers the ids of items to delete, a separate list of skipped ids, and the account's maximum
 * and used space with a quota-exceeded flag. addItemId appends in call order and keeps duplicates.
 * getItemIds returns the stored list itself, so changes a caller makes show up here. toString
 * reports only the space figures and the flag, not the id lists.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeleteContentDto implements Serializable {

	private long maxSpace;
	private long usedSpace;

	private boolean spaceQuotaExceeded = false;

	private List<String> itemIds = new LinkedList<String>();

	private List<String> skippedIds = new ArrayList<>();

	/**
	 * Adiciona el id del item a eliminar en lista a Eliminar
	 * @param idItem
	 */
	public void addItemId(String idItem){
		this.itemIds.add(idItem);
	}

	/**
	 * @see #addItemId(String idItem)
	 */
	public List<String> getItemIds(){
		return this.itemIds;
	}

	public void setMaxSpace(long maxSpace) {
		this.maxSpace = maxSpace;
	}

	public void setUsedSpace(long usedSpace) {
		this.usedSpace = usedSpace;
	}


	public void setSpaceQuotaExceeded(boolean spaceQuotaExceeded) {
		this.spaceQuotaExceeded = spaceQuotaExceeded;
	}


	/**
	 * Replaces the list reference rather than copying into the existing list.
	 */
	public void setSkippedIds(List<String> skippedIds) {
		this.skippedIds = skippedIds;
	}
	public List<String> getSkippedIds() {
		return skippedIds;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DeleteContentDto [maxSpace=");
		builder.append(maxSpace);
		builder.append(", usedSpace=");
		builder.append(usedSpace);
		builder.append(", isSpaceQuotaExceeded=");
		builder.append(spaceQuotaExceeded);
		builder.append("]");
		return builder.toString();
	}
	
}
