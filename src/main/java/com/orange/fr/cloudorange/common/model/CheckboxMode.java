package com.orange.fr.cloudorange.common.model;

/**
 * Checkbox state may show for both file and folder, only folder or file
 */
public enum CheckboxMode {
	/**
	 * Declaration order sets each constant's ordinal; inserting a constant shifts later ones.
	 */
	NO_CHECKBOX, FILE_ONLY, FOLDER_ONLY, BOTH_FILE_FOLDER
}
