/*
 * Tracks how far a folder listing has been paged in one universe: the pagination value, the page
 * size, and current versus total counts for all items, for files and for folders. Every setter
 * overwrites its field without checks. Nothing here keeps current counts at or below totals or
 * makes the file and folder counts add up to the item counts.
 */
package com.orange.fr.cloudorange.common.dao;

import com.orange.fr.cloudorange.common.model.Universe;

public class FolderPaginationDao {
    private String folderId;
    private Universe universe;
    /**
     * Starts at 0 for a new instance.
     */
    private int pagination;

    private int currentItemsCount;
    private int totalItemsCount;

    /**
     * The page size is 0 until setPageSize is called, and every count also starts at zero.
     */
    private int pageSize = 0;

    /**
     * File and folder counts are kept apart from the item counts, and none is computed from
     * another.
     */
    private int currentFilesCount;
    private int totalFilesCount;
    private int currentFoldersCount;
    private int totalFoldersCount;

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }


    public Universe getUniverse() {
        return universe;
    }

    public void setUniverse(Universe universe) {
        this.universe = universe;
    }

    public int getPagination() {
        return pagination;
    }

    public void setPagination(int pagination) {
        this.pagination = pagination;
    }

    public int getCurrentItemsCount() {
        return currentItemsCount;
    }

    public void setCurrentItemsCount(int currentItemsCount) {
        this.currentItemsCount = currentItemsCount;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalFilesCount() {
        return totalFilesCount;
    }

    public void setTotalFilesCount(int totalFilesCount) {
        this.totalFilesCount = totalFilesCount;
    }

    public int getCurrentFilesCount() {
        return currentFilesCount;
    }

    public void setCurrentFilesCount(int currentFilesCount) {
        this.currentFilesCount = currentFilesCount;
    }

    public int getCurrentFoldersCount() {
        return currentFoldersCount;
    }

    public void setCurrentFoldersCount(int currentFoldersCount) {
        this.currentFoldersCount = currentFoldersCount;
    }

    public int getTotalFoldersCount() {
        return totalFoldersCount;
    }

    public void setTotalFoldersCount(int totalFoldersCount) {
        this.totalFoldersCount = totalFoldersCount;
    }

    @Override
    public String toString() {
        // Omits pageSize; every other field appears.
        return "FolderPaginationDao {" +
                "folderId=" + folderId +
                ", universe=" + universe +
                ", pagination=" + pagination +
                ", currentItemsCount=" + currentItemsCount +
                ", totalItemsCount=" + totalItemsCount +
                ", currentFilesCount=" + currentFilesCount +
                ", totalFilesCount=" + totalFilesCount +
                ", currentFoldersCount=" + currentFoldersCount +
                ", totalFoldersCount=" + totalFoldersCount +
                '}';
    }

}
