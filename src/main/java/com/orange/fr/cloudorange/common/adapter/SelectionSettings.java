package com.orange.fr.cloudorange.common.adapter;

import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.FileAction;

/**
 * Configure adapter selection mode.
 */
public interface SelectionSettings {
	/**
	 * @param selectionMode
	 *            Selection mode :
	 *            <ul>
	 *            <li>No Checkboxes</li>
	 *            <li>Only Files</li>
	 *            <li>Only Folders</li>
	 *            <li>Both</li>
	 *            </ul>
	 */
	void setSelectionMode(CheckboxMode selectionMode);

	/**
	 * @return the selection mode {@see setSelectionMode}
	 */
	CheckboxMode getSelectionMode();

	/**
	 * @param actionType
	 *            The action to be done on selected files.
	 */
	void setSelectionType(FileAction actionType);

	/**
	 * @return {@see setSelectionType}
	 */
	FileAction getSelectionType();

	/**
	 * @param checkable
	 *            if the observer should display checkboxes
	 */
	void setCheckable(boolean checkable);
}
