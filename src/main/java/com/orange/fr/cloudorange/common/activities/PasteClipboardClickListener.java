/*
 * Handles a tap on the clipboard banner's paste button. It first records a tracking event for the
 * pending action. If the network is up, it derives a source label from where the clipboard was
 * filled and asks SelectionManager to paste into a target folder. On a tree view tab the target is
 * the activity's current folder. Otherwise the target is a subfolder of the CloudATrier special
 * folder, looked up in the cache. If that subfolder is missing, the paste is abandoned with a log
 * entry and an error toast.
 */
package com.orange.fr.cloudorange.common.activities;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

/**
 * The clickListener called when the user tap on the paste button on the clipboard banner
 */
class PasteClipboardClickListener implements View.OnClickListener
{
    final ClipboardChangeListener parent;

    PasteClipboardClickListener(final ClipboardChangeListener parent)
    {
        this.parent = parent;
    }

    @Override
    public void onClick(final View view)
    {
        // Tracking runs before the network check, so a tap made while offline is still counted
        // even though no paste is requested.
        this.finishClipboardAction();
        if (!NetworkHelper.isNetworkAvailable())
        {
            CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
        }
        else
        {
            final SelectionManager.SelectionAction action = SelectionManager.getInstance().getAction();

            //-- Calcul selon la provenance
            String clipBoardSource = "all";
            // The checks run in order, and a later match overrides an earlier one. A flat view
            // MOVE gives "cloud", a tree view cloud origin gives "cloud" and a tree view hub
            // origin gives "hub". Anything else, for example a flat view COPY, stays "all".
            if((action.getClipboardSource() == ViewOrigin.fromFlatView) && (action == SelectionManager.SelectionAction.MOVE))
            {
                clipBoardSource = "cloud";
            }
            if(action.getClipboardSource() == ViewOrigin.fromTreeViewCloud)
            {
                clipBoardSource = "cloud";
            }
            if(action.getClipboardSource() == ViewOrigin.fromTreeViewHub)
            {
                clipBoardSource = "hub";
            }

            // On a tree view tab, the paste goes into the current folderId.
            // Otherwise it goes into the upload subfolder of CloudATrier. That subfolder is found
            // by external id: CloudATrier's external id followed directly by the
            // dashboardUploadSubfolder string, with no separator.
            if (parent.activity.isTreeViewTab(parent.activity.tabHost.getCurrentTabTag()))
            {
                // On tree view tabs, onTabSelected sets folderId from the top of the action stack.
                SelectionManager.getInstance().paste(parent.activity.folderId, clipBoardSource);
            }
            else
            {
                final FolderDao cloudATrier = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
                String cloudATrierSubfolderName = parent.activity.getString(R.string.dashboardUploadSubfolder);
                FolderDto folder = CacheManager.getInstance().findFolderByExternalId(cloudATrier.getExternalId() + cloudATrierSubfolderName);
                // A null result means the cache does not hold the upload subfolder. No paste is
                // requested, and the user sees only a generic error toast.
                if (folder != null)
                {
                    SelectionManager.getInstance().paste(folder.getId(), clipBoardSource);
                }
                else
                {
                    UniversFragmentActivity.LOG.error("pasteButton.onClick", "The CloudATrier folder can't be find... Aborting the paste operation");
                    CloudUtils.showToastResource(R.string.anErrorHasOccuredMessage, Toast.LENGTH_SHORT);
                }



            }
        }
    }

    private void finishClipboardAction()
    {
        final SelectionManager.SelectionAction action = SelectionManager.getInstance().getAction();
        // MOVE and RESTORE share the move-here event, and COPY records a paste. Any other action
        // records nothing.
        switch (action)
        {
            case MOVE:
            case RESTORE:
                TrackingManager.getInstance().trackMoveHere();
                break;

            case COPY:
                TrackingManager.getInstance().trackPaste();
                break;

            default:
                break;
        }
    }

}
