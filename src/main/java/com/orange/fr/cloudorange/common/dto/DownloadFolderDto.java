package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewMode;

import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @brief Classe permettant de déterminer le comportement du téléchargement d'un dossier.
*/
public class DownloadFolderDto implements Serializable, Comparable 
{
	/**
	 * This counter is separate from the one in DownloadFileDto, so the two sequences are
	 * unrelated.
	 */
	private static final AtomicLong sequenceCounter = new AtomicLong(0);

	private String idFolder;
	private String parentFolderId;
	private String label;
	private boolean selectFoldersOnly = false;

	// Parametres de tri
	private FileAttribute[] fileSortColumns = {FileAttribute.created_date};
	/**
	 * Default order puts the newest files first. Folders default to name order, ascending.
	 */
	private SortOrder[] fileSortOrder = {SortOrder.Desc};

	private FileAttribute[] folderSortColumns = {FileAttribute.name};
	private SortOrder[] folderSortOrder = {SortOrder.Asc};

	private boolean havePagination = true;
	private boolean resetPagination = false;

	private boolean launchMoreResult = false;

	private boolean sendNotifications = true;
	private boolean partialResults = false;

	private boolean downloadThumbnails;

	private ViewMode syncMode;

	private ActionToStack actionRequested;
	private boolean browseFSecure;

	private final long sequence ;
	private Universe universe;

	//---------------------------------------------------------------------------------------------------------------------

	@Override
	public int compareTo(Object another)
	{
		// Throws ClassCastException when given anything but a DownloadFolderDto.
		DownloadFolderDto d = (DownloadFolderDto) another;
		return compareSortOrder(d);
	}

	/**
	 * idFolder, browseFSecure and universe are set only here or through their own setters. The
	 * sequence is taken at creation and orders requests with the same browseFSecure value.
	 */
	public DownloadFolderDto(String idFolder, boolean browseFSecure, ActionToStack actionQueue, ViewMode syncMode, boolean downloadThumbnails, Universe universe)
	{
		this.downloadThumbnails = downloadThumbnails;
		this.syncMode = syncMode;
		this.actionRequested = actionQueue;
		this.idFolder = idFolder;
		this.browseFSecure = browseFSecure;

		// Unique per process and increasing, so the later of two requests always has the larger
		// value.
		this.sequence = sequenceCounter.getAndIncrement();
		this.universe = universe;
	}

	//---------------------------------------------------------------------------------------------------------------------
	// compare sur browseFSecure puis sur l'ordre de création.

	/**
	 * Folders with browseFSecure come first, then the most recently created requests.
	 * @param d
	 */
	public int compareSortOrder(DownloadFolderDto d)
	{
		int sign = 0;

		// Example: with sequences 3 and 5 and the same flag, the one numbered 5 sorts first.
		// Distinct requests never compare as 0.
		if (this.browseFSecure == d.browseFSecure) {
			if (this.sequence > d.sequence) {
				sign = -1;
			} else {
				sign = 1;
			}
		} else if (this.browseFSecure && !d.browseFSecure) {
			sign = -1;
		} else {
			sign = 1;
		}

		return sign;
	}

	//---------------------------------------------------------------------------------------------------------------------
	/**
	 * Retourne l'id du dossier
	 * @return the idFolder
	 */
	public String getIdFolder() {
		return idFolder;
	}

	/**
	 * change the id folder to download
	 * @param idFolder
	 */
	public void setIdFolder(final String idFolder) {
		this.idFolder = idFolder;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	public boolean isBrowseFSecure() {
		return browseFSecure;
	}

	public boolean isDownloadThumbnails() {
		return downloadThumbnails;
	}

	/**
	 *
	 * @return the current View Mode
	 */
	public ViewMode getSyncMode() {
		return syncMode;
	}

	/**
	 * return the action requested for this folder
	 */
	public ActionToStack getActionRequested() {
		return actionRequested;
	}

	/**
	 * @return the selectfolderOnly
	 */
	public boolean isSelectFoldersOnly() {
		return selectFoldersOnly;
	}

	/**
	 * @param selectfolderOnly the selectfolderOnly to set
	 */
	public void setSelectFoldersOnly(boolean selectfolderOnly) {
		this.selectFoldersOnly = selectfolderOnly;
	}

	/**
	 * Get selected Universe for browsing
	 */
	public Universe getUniverse() {
		return universe;
	}
	//------------------
	// Gestion du tri
	//------------------

	/**
	 * Retourne les colonnes de tri pour les fichiers
	 * @return the fileSortColumns
	 */
	public FileAttribute[] getFileSortColumns() {
		return fileSortColumns;
	}

	public String fileSortColumnNames() {
		return formatEnumNames(fileSortColumns);
	}

	/**
	 * Retourne les ordres de tri pour les fichiers
	 * @return the fileSortOrder
	 */
	public SortOrder[] getFileSortOrder() {
		return fileSortOrder;
	}

	public String fileSortOrderNames() {
		return formatEnumNames(fileSortOrder);
	}

	/**
	 * Positionne les colonnes de tri pour les fichiers
	 * @param fileSortColumns the fileSortColumns to set
	 */
	public void setFileSortColumns(FileAttribute[] fileSortColumns) {
		// The array reference is stored without copying, so later changes by the caller change
		// this request's sort. The same holds for the other sort setters.
		this.fileSortColumns = fileSortColumns;
	}

	/**
	 * Positionne les ordres de tri pour les fichiers
	 * @param fileSortOrder the fileSortOrder to set
	 */
	public void setFileSortOrder(SortOrder[] fileSortOrder) {
		this.fileSortOrder = fileSortOrder;
	}

	/**
	 * Retourne les colonnes de tri pour les répertoires
	 * @return the folderSortColumns
	 */
	public FileAttribute[] getFolderSortColumns() {
		return folderSortColumns;
	}

	public String folderSortColumnNames() {
		return formatEnumNames(folderSortColumns);
	}

	/**
	 * Positionne les colonnes de tri pour les répertoires
	 * @param folderSortColumns the folderSortColumns to set
	 */
	public void setFolderSortColumns(FileAttribute[] folderSortColumns) {
		this.folderSortColumns = folderSortColumns;
	}


	/**
	 * Retourne les ordres de tri pour les répertoires
	 * @return the folderSortOrder
	 */
	public SortOrder[] getFolderSortOrder() {
		return folderSortOrder;
	}

	public String folderSortOrderNames() {
		return formatEnumNames(folderSortOrder);
	}

	/**
	 * Positionne les ordres de tri pour les répertoires
	 * @param folderSortOrder the folderSortOrder to set
	 */
	public void setFolderSortOrder(SortOrder[] folderSortOrder) {
		this.folderSortOrder = folderSortOrder;
	}


	/**
	 * @return the havePagination
	 */
	public boolean isHavePagination() {
		return havePagination;
	}

	/**
	 * Information indiquant s'il y a pagination
	 * @param havePagination the havePagination to set
	 */
	public void setHavePagination(boolean havePagination)
	{
		this.havePagination = havePagination;
	}

	public void setResetPagination(boolean resetPagination)
	{
		this.resetPagination = resetPagination;
	}

	public boolean isResetPagination()
	{
		return resetPagination;
	}

	/**
	 * @return the launchMoreResult
	 */
	public boolean isLaunchMoreResult() {
		return launchMoreResult;
	}

	/**
	 * Information indicant si des éléments peuvent être demandé
	 * @param launchMoreResult the launchMoreResult to set
	 */
	public void setLaunchMoreResult(boolean launchMoreResult) {
		this.launchMoreResult = launchMoreResult;
	}


	public boolean isPartialResults() {
		return partialResults;
	}

	public void setPartialResults(boolean partialResults) {
		this.partialResults = partialResults;
	}

	/**
	 * @return the sendNotifications
	 */
	public boolean isSendNotifications() {
		return sendNotifications;
	}

	/**
	 * @param sendNotifications the sendNotifications to set
	 */
	public void setSendNotifications(boolean sendNotifications) {
		this.sendNotifications = sendNotifications;
	}


	/**
	 * Display form, not the ";" form that BrowseSettings parses. {Asc, Desc} gives "[Asc, Desc]";
	 * null gives null.
	 */
	private String formatEnumNames(Enum[] enums) {
		if (enums == null) return null;
		String all = "";
		for (Enum e : enums) {
			all = all + e.name() + ", " ;
		}
		// Each name adds a two-character ", ", so this is true whenever the array is non-empty.
		// Removing the final separator gives "[Asc]" for {Asc}.
		if (all.length() >= 2) {
			all = "[" + all.substring(0, all.length() - 2) + "]";
		} else {
			// Reached only for an empty array, giving "[]".
			all  = "[" + all + "]";
		}
		return all;
	}


	@Override
	public String toString() {
		return "DownloadFolderDto {" +
				"idFolder=" + idFolder +
				", browseFSecure=" + browseFSecure +
				", downloadThumbnails=" + downloadThumbnails +
				", " +
				"syncMode=" + syncMode +
				", actionRequested=" + actionRequested +
				", selectFoldersOnly=" + selectFoldersOnly +
				", universe=" + universe + "{universeFilter="+ (universe != null? universe.storageTag: "null")+"}" +
				", " +
				"fileSortColumn=" + (fileSortColumns != null ? Arrays.toString(fileSortColumns) : "null") +
				", " +
				"fileSortOrder=" + (fileSortOrder != null ? Arrays.toString(fileSortOrder) : "null") +
				", " +
				"folderSortColumn=" + (folderSortColumns != null ? Arrays.toString(folderSortColumns) : "null") +
				", " +
				"folderSortOrder=" + (folderSortOrder != null ? Arrays.toString(folderSortOrder) : "null") +
				", " +
				"havePagination=" + havePagination +
				", " +
				"resetPagination=" + resetPagination +
				", " +
				"launchMoreResult=" + launchMoreResult +
				", partialResults=" + partialResults +
				", sendNotifications=" + sendNotifications +
				"}";
	}
}
