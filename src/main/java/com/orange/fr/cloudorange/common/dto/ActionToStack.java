/*
 * Records one step of type PATH or SEARCH, together with the folders and files it holds and, for
 * searches, the query and the reported totals. The item lists are transient, so they are null
 * after Java deserialization. That is why the count methods treat null as zero, addItems recreates
 * the lists, and setFoldersFromCursor and setFilesFromCursor refill them from cursors that
 * getFolderCursor and getFileCursor built earlier through CacheProvider. Static helpers compare
 * two steps by type or id, and the update methods patch held items in place by id.
 */
package com.orange.fr.cloudorange.common.dto;

import android.database.Cursor;

import com.orange.fr.cloudorange.common.providers.CacheProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActionToStack implements Serializable {

    public enum ActionType {
        PATH, SEARCH;
    }

    private int id;
    private transient List<FolderDto> folders;
    private transient ArrayList<FileDto> files;
    private ActionType type;
    private String idFolder;
    private String request;
    private int totalFilesSearch;
    private int totalFoldersSearch;
    private boolean enabled = true;
    private boolean restored = false;
    private CacheProvider.RowSource cacheType;

    public ActionToStack(int id, List<FolderDto> folders, ArrayList<FileDto> files, ActionType type, String idFolder, CacheProvider.RowSource cacheType) {
        super();
        this.id = id;
        this.folders = folders;
        this.files = files;
        this.type = type;
        this.idFolder = idFolder;
        this.cacheType = cacheType;
    }

    /**
     * Also stores the query and both totals; the shorter constructor leaves request null and both
     * totals at 0.
     */
    public ActionToStack(int id, List<FolderDto> folders, ArrayList<FileDto> files, ActionType type, String idFolder, String request, int totalFilesSearch, int totalFoldersSearch, CacheProvider.RowSource cacheType) {
        this(id, folders, files, type, idFolder, cacheType);
        this.request = request;
        this.totalFilesSearch = totalFilesSearch;
        this.totalFoldersSearch = totalFoldersSearch;
    }

    @Override
    public String toString() {
        return "ActionToStack [id=" + id + ", folder=" + folders + ", files=" + files + ", type=" + type + ", idFolder=" + idFolder + ", request=" + request + ", totalFilesSearch=" + totalFilesSearch
                + ", totalFoldersSearch=" + totalFoldersSearch + ", isRestored=" + restored + "]";
    }

    /**
     * Sums the stored totals, which can differ from getItemCount, since that method counts the
     * items actually held in the lists.
     */
    public int getTotalSearchCount() {
        return getTotalFilesSearch() + getTotalFoldersSearch();
    }

    /**
     * @return the totalFilesSearch
     */
    public int getTotalFilesSearch() {
        return totalFilesSearch;
    }

    /**
     * @param totalFilesSearch the totalFilesSearch to set
     */
    public void setTotalFilesSearch(int totalFilesSearch) {
        this.totalFilesSearch = totalFilesSearch;
    }

    /**
     * @return the totalFoldersSearch
     */
    public int getTotalFoldersSearch() {
        return totalFoldersSearch;
    }

    /**
     * @param totalFoldersSearch the totalFoldersSearch to set
     */
    public void setTotalFoldersSearch(int totalFoldersSearch) {
        this.totalFoldersSearch = totalFoldersSearch;
    }

    /**
     * @return the request
     */
    public String getRequest() {
        return request;
    }

    public Cursor getFolderCursor() {
        return CacheProvider.toCursor(folders, cacheType);
    }

    /**
     * A null or empty cursor gives an empty list, not null. Each row becomes one FolderDto. The
     * cursor is left past its last row and is not closed here, so the caller still owns it.
     */
    public void setFoldersFromCursor(Cursor cur) {
        List<FolderDto> f = new ArrayList<>();
        if (cur != null && cur.moveToFirst()) {
            do {
                f.add(new FolderDto(cur));
            }
            while (cur.moveToNext());
        }
        this.folders = f;
    }

    public Cursor getFileCursor() {
        return CacheProvider.toCursor(files, cacheType);
    }

    public ArrayList<FileDto> getFiles() {
        return files;
    }

    public List<FolderDto> getFolders() {
        return folders;
    }

    public void setFilesFromCursor(Cursor cur) {
        this.files = CacheProvider.toFileList(cur);
    }

    public ActionType getType() {
        return type;
    }

    public String getIdFolder() {
        return this.idFolder;
    }

    /**
     * Synchronized on this instance, so two addItems calls cannot interleave. The lists are
     * created lazily because they may be null after deserialization. Both arguments must be
     * non-null, because addAll throws on null.
     */
    public synchronized void addItems(List<FolderDto> folders, List<FileDto> files) {
        if (this.folders == null) {
            this.folders = new ArrayList<>();
        }
        if (this.files == null) {
            this.files = new ArrayList<>();
        }
        this.folders.addAll(folders);
        this.files.addAll(files);
    }
    
    public int getItemCount(){
    	return getFilesCount() + getFoldersCount();
    }
    
	public int getFilesCount() {
		return files != null ? files.size() : 0;
	}

	public int getFoldersCount() {
		return folders != null ? folders.size() : 0;
	}

	public int getId() {
		return id;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the isRestaured
	 */
	public boolean isRestored() {
		return restored;
	}

	/**
	 * @param isRestaured the isRestaured to set
	 */
	public void setRestored(boolean isRestaured) {
		this.restored = isRestaured;
	}

	/**
	 * Returns true when both are null, or when both are non-null and have the same type; if
	 * exactly one is null it returns false.
	 */
	public static boolean isSameType(ActionToStack item1, ActionToStack item2) {
		boolean ok = item1 == null && item2 == null;
		if(!ok && item1 != null && item2 != null) {
			ok = item1.type == item2.type;
		}
		return ok;
	}
	
	/**
	 * Uses the same null rule as isSameType but compares id instead of type.
	 */
	public static boolean isSameId(ActionToStack item1, ActionToStack item2) {
		boolean ok = item1 == null && item2 == null;
		if(!ok && item1 != null && item2 != null) {
			ok = item1.id == item2.id;
		}
		return ok;
	}

	/**
	 * Copies the local thumbnail from fromDb onto the first held file with the same id, then
	 * stops; a null list or a null argument does nothing.
	 */
	public void updateLocalThumb(FileDto fromDb) {
		if(files != null && fromDb != null)
		for(FileDto file:files){
			if(file.id.equals(fromDb.id)) {
				file.setLocalThumb(fromDb.getLocalThumb());
				break;
			}
		}
	}
	
	/**
	 * Replaces every held file or folder whose id matches the item's. set keeps the list size
	 * unchanged, so the for-each loop carries on. An item that is neither a FileDto nor a
	 * FolderDto is ignored.
	 */
	public void updateItem(CloudItem item) {
		if(item instanceof FileDto) {
			FileDto fileToUpdate = (FileDto)item;
			if(files != null)
				for(FileDto file:files){
					if(file.getId().equals(fileToUpdate.getId()))
						files.set(files.indexOf(file), fileToUpdate);
				}
		}
		else if(item instanceof FolderDto) {
			FolderDto folderToUpdate = (FolderDto)item;
			if(folders != null)
				for(FolderDto folder:folders){
					if(folder.getId().equals(folderToUpdate.getId()))
						folders.set(folders.indexOf(folder), folderToUpdate);
				}
		}
	}

}
