/*
 * Collects search results as folders and files, with a count of the elements received so far and
 * an overall total. append and appendWithTotals merge another result set into this one.
 */
package com.orange.fr.cloudorange.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchDto implements Serializable {

    public void addFolder(FolderDto folder) {
        folders.add(folder);
    }

    public void addFile(FileDto file) {
        files.add(file);
    }

    private int currentNumberOfSearchElements;
    private int totalNumberOfSearchElements;

    private List<FolderDto> folders = new LinkedList<FolderDto>();
    private ArrayList<FileDto> files = new ArrayList<FileDto>();

    public int getCurrentNumberOfSearchElements() {
        return this.currentNumberOfSearchElements;
    }

    public void setCurrentNumberOfSearchElements(int currentNumberOfSearchElements) {
        this.currentNumberOfSearchElements = currentNumberOfSearchElements;
    }

    public int getTotalNumberOfSearchElements() {
        return this.totalNumberOfSearchElements;
    }

    public void setTotalNumberOfSearchElements(int totalNumberOfSearchElements) {
        this.totalNumberOfSearchElements = totalNumberOfSearchElements;
    }

    /**
     * Returns the field itself, so a caller's changes to the list change this object.
     */
    public List<FolderDto> getFolders() {
        return this.folders;
    }

    public ArrayList<FileDto> getFiles() {
        return this.files;
    }

    @Override
    public String toString() {
        return "SearchDto [currentNumberOfSearchElements=" + this.currentNumberOfSearchElements + ", totalNumberOfSearchElements="
                + this.totalNumberOfSearchElements + ", folders=" + this.folders + ", files=" + this.files + "]";
    }
    
    /**
     * Ignores null. It adds the other set's items and its current count but leaves the total
     * alone; e.g. a current count of 10 plus a page of 5 gives 15, and the total does not change.
     */
    public void append(SearchDto dto) {
    	if(dto != null) {
    		files.addAll(dto.files);
    		folders.addAll(dto.folders);
    		currentNumberOfSearchElements = currentNumberOfSearchElements + dto.currentNumberOfSearchElements;
    	}
    }
    
    /**
     * Does the same merge and also sums the totals; e.g. totals of 40 and 12 give 52.
     */
    public void appendWithTotals(SearchDto dto) {
    	append(dto);
    	if(dto != null) {
    		totalNumberOfSearchElements = totalNumberOfSearchElements + dto.totalNumberOfSearchElements;
    	}
    }
}
