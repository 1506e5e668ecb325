package com.orange.fr.cloudorange.common.support;

import android.os.Bundle;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage items selection for the various activities
 *
 */
public class SelectionManager extends BaseRestoreManager {

    /**
     * All available action on the selection
     */
    public static enum SelectionAction {
        /**
         * RESTORE shares the "MOVE" value, so getValue() cannot tell them apart; NONE has an empty
         * value.
         */
        MOVE("MOVE"), COPY("COPY"), NONE(""), RESTORE("MOVE");

        private String value;
        /**
         * Stored on the enum constant itself, so it is shared by every user of that action and the
         * last setClipboardSource call wins.
         */
        private ViewOrigin clipboardSource;

        private SelectionAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        public ViewOrigin getClipboardSource() {
            return this.clipboardSource;
        }

        public void setClipboardSource(ViewOrigin clipboardSource) {
            this.clipboardSource = clipboardSource;
        }
    }

    /**
     * Interface to notify listener of changes
     *
     */
    public static interface SelectionListener {

        /**
         * Method called when something has changed on selection
         */
        public void onSelectionChanged();
    }

    /**
     * Created eagerly; the constructor is private, so this is the only instance.
     */
    static SelectionManager instance = new SelectionManager();

    public static SelectionManager getInstance() {
        return instance;
    }

    AppLogger selectionLogger = AppLogger.forClass(getClass());

    /**
     * Listener (only Single Listener is permitted)
     */
    private SelectionListener listener = null;

    /**
     * Action we want to apply for the selection
     */
    private SelectionAction action = null;
    /**
     * Webservice keyword that defined current search
     */
    private String keyword = null;
    /**
     * Current Universe
     */
    private Universe universe = Universe.INVALID;

    /**
     * Source Folder Id
     */
    String selectionFolderId;
    /**
     * List of items on which we have to apply the action for .move, .copy has to handles additional cases
     */
    private ArrayList<CloudItem> selection = new ArrayList<CloudItem>();

    /**
     * List of items to exclude in deselect mode
     */
    private ArrayList<CloudItem> itemsToExclude = new ArrayList<CloudItem>();

    /**
     * Number of selected item
     */
    private int selectedItemCount = 0;

    /**
     * clipboard source origin
     */
    private ViewOrigin clipboardSourceOrigin;

    /**
     * deselect mode
     */
    private boolean deselectMode;

    private SelectionManager() {
        super();
    }

    /**
     * Set the unique listener of the SelectionManager
     *
     * @param selectionListener : new listener
     */
    public static void setListener(SelectionListener selectionListener) {
        SelectionManager.getInstance().listener = selectionListener;
        // A new listener is notified at once so it can sync with the current selection. Passing
        // null clears it without notification.
        if (SelectionManager.getInstance().listener != null) SelectionManager.getInstance().listener.onSelectionChanged();
    }

    /**
     * Clears the current selection
     */
    public void clearSelection() {
        // Resets everything except the clipboard source origin, re-enables restoring, and notifies
        // the listener.
        selectionLogger.trace("clearSelection", "Clear the current selection");
        this.selectedItemCount = 0;
        this.deselectMode = false;
        this.selection.clear();
        this.keyword = null;
        this.universe = Universe.INVALID;
        this.itemsToExclude.clear();
        action = SelectionAction.NONE;
        selectionFolderId = null;
        resumeRestore();
        if (this.listener != null) this.listener.onSelectionChanged();
    }

    /**
     * Creates a new selection
     *
     * @param newSelection:    list of CloudItem to perform the action on
     * @param newAction:       action to apply on the selection
     * @param sourceFolderId:  source folder identifier when you want to paste
     * @param clipboardSource: origin of clipBoard if copy or move action
     */
    public void setSelection(List<CloudItem> newSelection, SelectionAction newAction, String sourceFolderId, ViewOrigin clipboardSource) {

        // initSelection clears first and notifies the listener, so the listener sees an empty
        // selection before the final notification.
        initSelection(newAction, sourceFolderId, clipboardSource);
        // The universe is taken from the current action stack, not from the caller.
        universe = ActionStackManager.getInstance().getCurrentUniverse();

        // With a null list or action, the selection stays empty after the reset above.
        if (newSelection != null && newAction != null) {
            selectionLogger.warn("Setting a new " + newAction.name() + " selection with " + newSelection.size() + " items for the folder ID : " + sourceFolderId);
            this.selection.addAll(newSelection);
            this.selectedItemCount = newSelection.size();
            this.deselectMode = false;
        }

        if (this.listener != null) this.listener.onSelectionChanged();
    }


    /**
     * Creates a new selection
     *
     * @param itemsToExclude:  list of CloudItem to exclude from the selection
     * @param newAction:       action to apply on the selection
     * @param sourceFolderId:  source folder identifier when you want to paste
     * @param selectedCount:   number of selected items
     * @param fromSearch:      selection from search research
     * @param clipboardSource: origin of clipBoard if copy or move action
     */
    public void setSelectionFromSearch(List<CloudItem> itemsToExclude, SelectionAction newAction, String sourceFolderId, int selectedCount, boolean fromSearch, ViewOrigin clipboardSource) {

        // Initialize selection
        initSelection(newAction, sourceFolderId, clipboardSource);

        // Set Current universe
        this.universe = ActionStackManager.getInstance().getCurrentUniverse();

        // Log
        selectionLogger.info("setSelection", "Setting a new " + newAction + " selection (" +
                "itemsToExclude=" + (itemsToExclude != null ? itemsToExclude.size() : 0) +
                ", sourceFolderId=" + sourceFolderId +
                ", selectedItemCount=" + selectedCount +
                ", fromSearch=" + fromSearch +
                ", currentUniverse=" + universe + ")");

        // Deselect mode: every item counts as selected except those listed, so the count comes
        // from the caller rather than from a list size.
        if (itemsToExclude != null && newAction != null) {
            this.itemsToExclude.addAll(itemsToExclude);
            this.selectedItemCount = selectedCount;
            this.deselectMode = true;
        }

        // Get keyword from current search
        if (fromSearch) {
            // The keyword is kept only when the current stacked action is a search; otherwise it
            // stays null from the reset.
            ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
            if (currentAction != null && currentAction.getType() == ActionToStack.ActionType.SEARCH) {
                this.keyword = currentAction.getRequest();
            }
            selectionLogger.info("setSelection", "Copy/Move from search : keyword='" + this.keyword + "', currentUniverse=" + universe);
        }

        if (this.listener != null) this.listener.onSelectionChanged();
    }

    /**
     * Init the selection
     *
     * @param newAction    selection action
     * @param sourceFolder source folder
     * @param clipboard    clippboard source origin
     */
    private void initSelection(SelectionAction newAction, String sourceFolder, ViewOrigin clipboard) {
        // clearSelection() resumes restoring, so suspendRestore() has to come after it.
        clearSelection();

        // Define the action that will apply to the selection
        if (newAction == null) this.action = SelectionAction.NONE;
        else this.action = newAction;
        // Sets the clipboard source on the shared enum constant; a null action becomes NONE first.
        this.action.setClipboardSource(clipboard);
        this.clipboardSourceOrigin = clipboard;

        // Define the source folder id
        this.selectionFolderId = sourceFolder;

        // Disable restoration
        suspendRestore();
    }

    /**
     * Pastes the current selection into a folder
     *
     * @param destinationFolderId:      destination folder identifier
     * @param destinationFolderOriginId: destination folder origin identifier
     */
    public void paste(final String destinationFolderId, final String destinationFolderOriginId) {
        // Check if destination folder id not null
        if (destinationFolderId == null) {
            selectionLogger.error("paste", "Destination folder ID" + " is null");
            return;
        }
        FolderDto destinationFolder = CacheManager.getInstance().getFolderById(destinationFolderId);
        FolderDto selectionFolder = CacheManager.getInstance().getFolderById(this.selectionFolderId);
        // Check if destination folder exists
        if (destinationFolder == null) {
            selectionLogger.error("paste", "Destination folder ID " + destinationFolderId + " does not exist");
            return;
        }
        // Check if source folder exists
        else if (selectionFolder == null) {
            selectionLogger.error("paste", "Source folder " + this.selectionFolderId + " does not exist");
            return;
        }
        // Check if destination folder not identical to source folder
        else if (this.selectionFolderId != null && this.selectionFolderId.equals(destinationFolderId) && this.action == SelectionAction.MOVE) {
            selectionLogger.warn("path", "The source folder is the same as the destination folder. Aborting operation...");
            CloudUtils.showToastResource(R.string.pasteErrorSourceEqualsDestination, Toast.LENGTH_LONG);
            return;
        }

        // Copy the selection to avoid clearSelection() impact
        final List<CloudItem> selectionCopy = new ArrayList<CloudItem>(this.selection);
        final List<CloudItem> itemsToExcludeCopy = new ArrayList<CloudItem>(this.itemsToExclude);
        final SelectionAction actionCopy = this.action;
        final boolean deselectModeCopy = this.deselectMode;
        final String keywordCopy = this.keyword;
        final Universe currentUniverseCopy = this.universe;

        // Clear the current selection
        clearSelection();

        // The task gets the copies and runs on its own thread, after the shared state has been
        // cleared.
        new PasteTask(this, deselectModeCopy, destinationFolder, actionCopy, selectionFolder, itemsToExcludeCopy, selectionCopy, keywordCopy, currentUniverseCopy, destinationFolderOriginId).start();
    }

    /**
     * Save SelectionManager object
     * @param context current base activtiy
     * @param bundle bundle to save state in
     */
    @Override
    protected void saveManagerState(BaseActivity context, Bundle bundle) {

        if (action != null) {
            // Stored by ordinal, so reordering SelectionAction changes which action a saved bundle
            // restores.
            bundle.putInt("_action", action.ordinal());
        }

        // An empty selection is not saved and restores as null.
        if (selection.size() > 0) {
            bundle.putSerializable("_selection", selection);
        }

        if (selectionFolderId != null) {
            bundle.putString("_selection_folder_id", selectionFolderId);
        }
        if (universe != null) {
            bundle.putSerializable("_universe", universe);
        }

        if (clipboardSourceOrigin != null) {
            bundle.putSerializable("_clipboard_source_origin", clipboardSourceOrigin);
        }
    }

    /**
     * Restore SelectionManager object
     * @param context current base activity
     * @param bundle bundle to save state in
     * @param attrs additional arguments of the restoration
     */
    @Override
    protected void restoreManagerState(BaseActivity context, Bundle bundle, Object... attrs) {
        if (bundle != null) {
            // A missing key gives a null action, which initSelection turns into NONE.
            SelectionAction restoredAction = bundle.containsKey("_action") ? SelectionAction.values()[bundle.getInt("_action")] : null;

            ArrayList<CloudItem> restoredSelection = null;
            if (bundle.containsKey("_selection")) {
                Serializable selectionObject = bundle.getSerializable(("_selection"));
                // The stored list is copied into a new ArrayList.
                restoredSelection = new ArrayList<CloudItem>((List) selectionObject);
            }

            Universe restoredUniverse = bundle.containsKey("_universe") ? (Universe) bundle.getSerializable("_universe") : null;
            String restoredFolderId = bundle.getString("_selection_folder_id");

            if (bundle.containsKey("_clipboard_source_origin")) clipboardSourceOrigin = (ViewOrigin) bundle.getSerializable("_clipboard_source_origin");

            // setSelection clears and rebuilds the state; the saved folder id and universe are
            // then put back. Deselect mode ends false, since its exclusions are not saved.
            // Further restores stay suspended until clearSelection().
            setSelection(restoredSelection, restoredAction, restoredFolderId, clipboardSourceOrigin);
            if (restoredUniverse != null) universe = restoredUniverse;
        }
    }

    /**
     * Indicates whether the selection can be "pasted" or not in the folder whose identifier is given in parameter
     *
     * @param destinationFolderId identifier of the folder
     * @return Return True if paste is possible
     */
    public boolean canPasteInto(String destinationFolderId) {
        boolean canPaste = true;
        // With no source folder set, any destination is accepted.
        if (selectionFolderId != null) {
            FolderDto destinationFolder = CacheManager.getInstance().findFolder(destinationFolderId);
            // && binds tighter than ||, so the same folder blocks only a MOVE. A null id or a
            // folder missing from the cache always blocks.
            if (destinationFolderId == null
                    || (destinationFolderId.equals(selectionFolderId)) && this.action == SelectionAction.MOVE
                    || destinationFolder == null) {
                canPaste = false;
            } else if (destinationFolder.getSource() == Backend.HUB) { // Disable paste in HUB type folders
                canPaste = false;
            }
        }
        return canPaste;
    }

    /**
     * Gets the current selected action
     *
     * @return action
     */
    public SelectionAction getAction() {
        // Never returns null.
        return (this.action != null ? this.action : SelectionAction.NONE);
    }

    /**
     * Clear the restored selection of recent items after a RESTORE operation
     */
    public void clearRestoredSelection() {
        // Only a RESTORE selection is cleared; other actions keep theirs.
        if (getAction() == SelectionAction.RESTORE) {
            clearSelection();
        }
    }

    /**
     * Uncheck a list of item that is in the selection
     *
     * @param restored items to uncheck
     */
    public void deselectAll(List<CloudItem> restored) {
        // Each item is removed without notification; the listener is told once at the end.
        for (CloudItem item : restored) {
            deselectItem(item, false);
        }
        if (listener != null) {
            listener.onSelectionChanged();
        } else {
            selectionLogger.error("There is no listener currently defined, doing nothin");
        }
    }


    /**
     * Uncheck an item that is in the selection
     *
     * @param itemToRemove : item to delete
     * @param notify       : indicate if the notifyItemDeleted must be launched
     */
    public void deselectItem(CloudItem itemToRemove, boolean notify) {
        // Removal uses CloudItem equality. An item not in the selection changes nothing and
        // triggers no notification.
        if (this.selection.remove(itemToRemove)) {
            selectionLogger.info("notifyItemDeleted", "the Item " + itemToRemove.getName() + " has been removed from selection.");
            this.selectedItemCount--;
            if (notify && this.listener != null) {
                this.listener.onSelectionChanged();
            }
        }
    }

    /**
     * Uncheck an item that is in the selection
     *
     * @param itemId : item Id to delete
     * @param notify : indicate if the notifyItemDeleted must be launched
     */
    public void deselectItemById(String itemId, boolean notify) {
        if (itemId != null) {
            CloudItem itemToRemove = null;
            for (CloudItem itemSelected : this.selection) {
                if (itemId.equals(itemSelected.getId())) {
                    itemToRemove = itemSelected;
                    break;
                }
            }
            // When no id matches, null is passed on.
            deselectItem(itemToRemove, notify);
        }
    }

    /**
     * Decremented by deselectItem. In deselect mode it is the count given by the caller.
     */
    public int getSelectedItemCount() {
        return selectedItemCount;
    }
}
