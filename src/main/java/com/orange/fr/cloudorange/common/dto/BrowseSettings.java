/*
 * Holds the options of one browse request and turns them into and out of a 14-element string
 * array. toParameters writes the fields in a fixed order and fromParameters reads the same indexes
 * back, so the two must change together. Enum arrays are stored as semicolon-joined names, built
 * by joinEnumNames and split again by parseEnumArray. filter, recursive, showFiles, showFolders
 * and fromError are not in the array, so a round trip resets them to their defaults.
 */
package com.orange.fr.cloudorange.common.dto;

import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.lang.reflect.Array;

public class BrowseSettings
{
	private static final AppLogger logger = AppLogger.forClass(BrowseSettings.class);

	/**
	 * Written as element 0 by its enum name and mapped back by fromParameters with
	 * NodeKind.valueOf.
	 */
	private NodeKind selectionType = NodeKind.Both;

	private int idAction = -1;

	private boolean browseLocal = true;

	private boolean browseBackend = false;

	private boolean downloadThumbnails = false;

	/**
	 * Null by default, which puts a null at index 5. parseEnumArray turns both null and an empty
	 * string back into null, so an empty array comes back as null.
	 */
	private FileAttribute[] fileSortColumns = null;

	private SortOrder[] fileSortOrder = null;

	private FileAttribute[] folderSortColumns = null;

	private SortOrder[] folderSortOrder = null;

	private boolean havePagination = true;

	private boolean resetPagination = false;

	private boolean foldersInFirst = true;

	private boolean launchMoreResult = false;

	/**
	 * Stored at index 13 through String.valueOf and read back with Integer.parseInt.
	 */
	private int limit = -1;

	/**
	 * The fields from here down have setters only, and neither toParameters nor toString includes
	 * them.
	 */
	private String filter;

	private boolean recursive;

	private boolean showFiles = true;

	private boolean showFolders = true;

	private boolean fromError;

	public NodeKind getSelectionType()
	{
		return selectionType;
	}

	public void setSelectionType(NodeKind selectionType)
	{
		this.selectionType = selectionType;
	}

	public int getIdAction()
	{
		return idAction;
	}

	public void setIdAction(int idAction)
	{
		this.idAction = idAction;
	}

	public boolean isBrowseLocal()
	{
		return browseLocal;
	}

	public void setBrowseLocal(boolean browseLocal)
	{
		this.browseLocal = browseLocal;
	}

	public boolean isBrowseBackend()
	{
		return browseBackend;
	}

	public void setBrowseBackend(boolean browseBackend)
	{
		this.browseBackend = browseBackend;
	}

	public boolean isDownloadThumbnails()
	{
		return downloadThumbnails;
	}

	public void setDownloadThumbnails(boolean downloadThumbnails)
	{
		this.downloadThumbnails = downloadThumbnails;
	}

	public FileAttribute[] getFileSortColumns()
	{
		return fileSortColumns;
	}

	public void setFileSortColumns(FileAttribute[] fileSortColumns)
	{
		this.fileSortColumns = fileSortColumns;
	}

	public SortOrder[] getFileSortOrder()
	{
		return fileSortOrder;
	}

	public void setFileSortOrder(SortOrder[] fileSortOrder)
	{
		this.fileSortOrder = fileSortOrder;
	}

	public FileAttribute[] getFolderSortColumns()
	{
		return folderSortColumns;
	}

	public void setFolderSortColumns(FileAttribute[] folderSortColumns)
	{
		this.folderSortColumns = folderSortColumns;
	}

	public SortOrder[] getFolderSortOrder()
	{
		return folderSortOrder;
	}

	public void setFolderSortOrder(SortOrder[] folderSortOrder)
	{
		this.folderSortOrder = folderSortOrder;
	}

	public boolean isHavePagination()
	{
		return havePagination;
	}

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

	public boolean isFoldersInFirst()
	{
		return foldersInFirst;
	}

	public void setFoldersInFirst(boolean foldersInFirst)
	{
		this.foldersInFirst = foldersInFirst;
	}

	public boolean isLaunchMoreResult()
	{
		return launchMoreResult;
	}

	public void setLaunchMoreResult(boolean launchMoreResult)
	{
		this.launchMoreResult = launchMoreResult;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	public void setShowFiles(boolean showFiles)
	{
		this.showFiles = showFiles;
	}

	public void setShowFolders(boolean showFolders)
	{
		this.showFolders = showFolders;
	}

	public void setFromError(boolean fromError)
	{
		this.fromError = fromError;
	}

	/**
	 * Appends each name followed by a semicolon, then cuts the last character, so {Asc, Desc}
	 * gives "Asc;Desc;" and then "Asc;Desc". An empty array gives "" because the cut is skipped,
	 * and null stays null.
	 */
	private <T extends Enum> String joinEnumNames(T[] enums)
	{
		if (enums == null)
		{
			return null;
		}
		else
		{
			String p = "";
			for (T f : enums)
			{
				p += f.name() + ";";
			}
			if (!p.equals(""))
			{
				p = p.substring(0, p.length() - 1);
			}
			return p;
		}
	}

	/**
	 * Splits on semicolons and builds the typed array with Array.newInstance, since a generic T[]
	 * cannot be created with new. Enum.valueOf throws IllegalArgumentException on an unknown or
	 * empty name, and fromParameters catches it. String.split drops trailing empty pieces, so
	 * "Asc;" yields one element.
	 */
	private static <T extends Enum> T[] parseEnumArray(String parameter, Class<T> cls)
	{
		if (parameter == null || parameter.equals(""))
		{
			return null;
		}
		else
		{
			String[] parts = parameter.split(";");
			T[] result = (T[]) Array.newInstance(cls, parts.length);
			for (int i = 0; i < parts.length; i++)
			{
				result[i] = (T) Enum.valueOf(cls, parts[i]);
			}
			return result;
		}
	}

	/**
	 * Index order is 0 selection type, 1 action id, 2 to 4 the local, backend and thumbnail flags,
	 * 5 to 8 the file and folder sort columns and orders, 9 to 12 the pagination, reset,
	 * folders-first and more-result flags, and 13 the limit. Unset sort arrays appear as null
	 * elements.
	 */
	public String[] toParameters()
	{
		String[] parameters = {selectionType.name(), String.valueOf(idAction), String.valueOf(browseLocal),
				String.valueOf(browseBackend), String.valueOf(downloadThumbnails), joinEnumNames(fileSortColumns),
				joinEnumNames(fileSortOrder), joinEnumNames(folderSortColumns), joinEnumNames(folderSortOrder),
				String.valueOf(havePagination), String.valueOf(resetPagination), String.valueOf(foldersInFirst), String.valueOf(launchMoreResult),
				String.valueOf(limit)};
		return parameters;
	}


	/**
	 * A null array, or one whose length is not 14, is logged and the defaults are returned
	 * unchanged.
	 */
	public static BrowseSettings fromParameters(String[] parameters)
	{
		BrowseSettings settings = new BrowseSettings();
		if (parameters == null)
		{
			logger.error("fromParameters", "Parameters array is null");
		}
		else if (parameters.length != 14)
		{
			logger.error("fromParameters", "Wrong number of parameters (" + parameters.length + ", expected 14)");
		}
		else
		{
			// Fields are set one by one, so a failure partway through leaves the earlier indexes
			// applied and the later ones at their defaults. The exception is logged, not rethrown.
			// For example, a non-numeric index 1 keeps the parsed selection type, but every field
			// after it keeps its default.
			try
			{
				settings.setSelectionType(NodeKind.valueOf(parameters[0]));
				settings.setIdAction(Integer.parseInt(parameters[1]));

				// Boolean.parseBoolean gives true only for "true" in any letter case; anything
				// else, including null, becomes false without an exception.
				settings.setBrowseLocal(Boolean.parseBoolean(parameters[2]));
				settings.setBrowseBackend(Boolean.parseBoolean(parameters[3]));
				settings.setDownloadThumbnails(Boolean.parseBoolean(parameters[4]));

				settings.setFileSortColumns(parseEnumArray(parameters[5], FileAttribute.class));
				settings.setFileSortOrder(parseEnumArray(parameters[6], SortOrder.class));
				settings.setFolderSortColumns(parseEnumArray(parameters[7], FileAttribute.class));
				settings.setFolderSortOrder(parseEnumArray(parameters[8], SortOrder.class));

				settings.setHavePagination(Boolean.parseBoolean(parameters[9]));
				settings.setResetPagination(Boolean.parseBoolean(parameters[10]));
				settings.setFoldersInFirst(Boolean.parseBoolean(parameters[11]));
				settings.setLaunchMoreResult(Boolean.parseBoolean(parameters[12]));
				settings.setLimit(Integer.parseInt(parameters[13]));
			}
			catch (Exception e)
			{
				logger.error("fromParameters", "Error while geting parameters", e);
			}
		}
		return settings;
	}

	@Override
	public String toString()
	{
		return "{SelectionType=" + selectionType + ", IdAction=" + idAction + ", BrowseLocal=" + browseLocal
				+ ", BrowseBackend=" + browseBackend + ", DownloadThumbnails=" + downloadThumbnails
				+ ", FileSortColumn=" + fileSortColumns + ", FileSortOrder=" + fileSortOrder
				+ ", FolderSortColumn=" + folderSortColumns + ", FolderSortOrder=" + folderSortOrder
				+ ", havePagination=" + havePagination + ", resetPagination=" + resetPagination
				+ ", FoldersInFirst=" + foldersInFirst + ", LaunchMoreResult=" + launchMoreResult + ", Limit=" + limit + "}";
	}

}
