package com.orange.fr.cloudorange.common.support;

import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.api.request.MoveOrCopyContentsRequest;
import com.orange.fr.cloudorange.common.api.request.MoveOrCopySearchRequest;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.ItemDto;
import com.orange.fr.cloudorange.common.h.http.StorageErrorType;
import com.orange.fr.cloudorange.common.h.param.ContentActionParams;
import com.orange.fr.cloudorange.common.h.param.FolderMoveParams;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.support.SelectionManager.SelectionAction;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.List;

/**
 * Copies or moves the clipboard selection into the destination folder on its own thread. A search
 * selection is sent as its keyword, a deselect-mode selection as the whole source folder less the
 * excluded items, any other as the list of selected items. When the server answers, listeners get
 * CLIPBOARD_ACTION_IS_DONE with the action, the universe, the destination (id) and the source
 * (path) folder.
 */
class PasteTask extends Thread {

    private final SelectionManager owner;
    private final boolean deselectMode;
    private final FolderDto destinationFolder;
    private final SelectionAction action;
    private final FolderDto selectionFolder;
    private final List<CloudItem> itemsToExclude;
    private final List<CloudItem> selection;
    private final String keyword;
    private final Universe universe;
    private final String destinationFolderOriginId;

    PasteTask(SelectionManager owner, boolean deselectMode, FolderDto destinationFolder, SelectionAction action, FolderDto selectionFolder,
              List<CloudItem> itemsToExclude, List<CloudItem> selection, String keyword, Universe universe, String destinationFolderOriginId) {
        this.owner = owner;
        this.deselectMode = deselectMode;
        this.destinationFolder = destinationFolder;
        this.action = action;
        this.selectionFolder = selectionFolder;
        this.itemsToExclude = itemsToExclude;
        this.selection = selection;
        this.keyword = keyword;
        this.universe = universe;
        this.destinationFolderOriginId = destinationFolderOriginId;
    }

    private static List<String> externalIds(List<CloudItem> items) {
        List<String> ids = new ArrayList<String>();
        for (CloudItem item : items) {
            ids.add(item.getExternalId());
        }
        return ids;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        Map<StorageErrorType, Integer> errors;
        try {
            if (keyword != null) {
                MoveOrCopySearchRequest request = new MoveOrCopySearchRequest();
                request.setParameter(FolderMoveParams.type, "ALL");
                request.setParameter(FolderMoveParams.keyword, keyword);
                request.setParameter(FolderMoveParams.folderId, selectionFolder.getExternalId());
                request.setParameter(FolderMoveParams.targetFolderId, destinationFolder.getExternalId());
                request.setParameter(FolderMoveParams.action, action.getValue());
                request.setParameter(FolderMoveParams.origin, destinationFolderOriginId);
                if (!itemsToExclude.isEmpty()) {
                    request.setListParameter(FolderMoveParams.contentIdsToExclude, externalIds(itemsToExclude));
                }
                if (universe != null && universe.storageTag != null) {
                    request.setParameter(FolderMoveParams.universe, universe.storageTag);
                }
                errors = (Map<StorageErrorType, Integer>) request.abortHttpRequest();
            } else {
                MoveOrCopyContentsRequest request = new MoveOrCopyContentsRequest();
                List<String> contentIds = new ArrayList<String>();
                if (deselectMode) {
                    String folderId = selectionFolder.getExternalId();
                    contentIds.add(folderId.endsWith("/") ? folderId + "*" : folderId + "/*");
                    if (!itemsToExclude.isEmpty()) {
                        request.setListParameter(ContentActionParams.contentIdsToExclude, externalIds(itemsToExclude));
                    }
                } else {
                    contentIds.addAll(externalIds(selection));
                }
                request.setListParameter(ContentActionParams.contentIds, contentIds);
                request.setParameter(ContentActionParams.targetFolderId, destinationFolder.getExternalId());
                request.setParameter(ContentActionParams.action, action.getValue());
                request.setParameter(ContentActionParams.origin, destinationFolderOriginId);
                if (universe != null && universe.storageTag != null) {
                    request.setParameter(ContentActionParams.universe, universe.storageTag);
                }
                errors = (Map<StorageErrorType, Integer>) request.abortHttpRequest();
            }
        } catch (Exception e) {
            owner.selectionLogger.error("paste", "Error on " + action + " to " + destinationFolder.getId(), e);
            CloudUtils.showToastResource(R.string.errorLabel, Toast.LENGTH_LONG);
            return;
        }

        if (errors != null && errors.containsKey(StorageErrorType.NO_SPACE_LEFT)) {
            CloudUtils.showToastResource(R.string.errorNotEnoughSpaceTitle, Toast.LENGTH_LONG);
        } else if (errors != null && !errors.isEmpty()) {
            CloudUtils.showToastResource(R.string.errorLabel, Toast.LENGTH_LONG);
        }
        owner.selectionLogger.info("paste", action + " to " + destinationFolder.getId() + " done, errors " + errors);

        ItemDto done = new ItemDto();
        done.setType(action);
        done.setUniverse(universe);
        done.setId(destinationFolder.getId());
        done.setPath(selectionFolder.getId());
        TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.CLIPBOARD_ACTION_IS_DONE, done)));
    }
}
