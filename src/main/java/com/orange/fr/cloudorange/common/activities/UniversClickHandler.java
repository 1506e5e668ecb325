/*
 * Implements the fragment callbacks of UniversFragmentActivity. It loads more results, opens
 * folders and files, recomputes the selection count shown in the action bar, and dispatches the
 * actions of an item's context menu. The handler keeps no state of its own. Every callback reads
 * and writes fields on the activity, such as the counts, the selected items, the action mode and
 * the current folder. It also consults the ActionStackManager, UserJourneyManager and
 * NetworkHelper singletons. As a result, the order in which callbacks arrive decides what values
 * later callbacks see, such as checkedCount and totalCount.
 */
package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.ItemType;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.model.OperationStatus;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.views.ListViewSlider;

import java.util.ArrayList;

class UniversClickHandler implements UniversFragmentCallbacks
{

    final UniversFragmentActivity activity;

    UniversClickHandler(final UniversFragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onLoadingChanged(final boolean notifyUser)
    {
        // Without a network, loading stops here. A toast is shown only when notifyUser is true;
        // otherwise nothing happens.
        if (!NetworkHelper.isNetworkAvailable())
        {
            if (notifyUser)
            {
                CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
            }
            return;
        }
        // When load more items in progress
        // -> disable this action
        if (MoreResultManager.getInstance().getStatus() != OperationStatus.InProgress)
        {
            // Tracking happens before the launch, so the attempt is recorded even if
            // launchMoreResult returns false.
            TrackingManager.getInstance().trackMoreResult();

            // The list switches to its loading state only when launchMoreResult returns true. It
            // applies the begin event, then the notice, then the InProgress state.
            if (MoreResultManager.getInstance().launchMoreResult(activity.resolveSourceView(), ActionStackManager.getInstance().getCurrentUniverse()))
            {
                activity.applyUpdateEvent(ListEvent.UpdateListFolderBegin);
                activity.showUpdateNotice();
                activity.applyListEvent(VisibilityState.InProgress);
            }
        }
    }

    @Override
    public void onFolderSelected(final FolderDto folder)
    {
        UniversFragmentActivity.LOG.info("onFolderClick", "Click on folder ID " + folder.getId());
        // The folder is pushed before it is opened, so the breadcrumb read below already ends with
        // this folder.
        ActionStackManager.getInstance().pushIdFolder(folder.getId());
        activity.collapseRequested = true;
        // The search action view is collapsed only when the menu item exists. The collapse flag is
        // raised either way.
        if (activity.searchMenuItem != null)
        {
            MenuItemCompat.collapseActionView(activity.searchMenuItem);
        }
        activity.openFolderAndSelect(folder.getId(), true, ListViewSlider.SlideDirection.Right, false);
        // When a breadcrumb view exists it is rebuilt from the stack. Without one, the current tab
        // is refreshed instead.
        if (activity.breadCrumb != null)
        {
            activity.breadCrumb.setFolders(ActionStackManager.getInstance().getBreadcrumb());
        }
        else
        {
            activity.refreshCurrentTab();
        }
    }

    @Override
    public void onFileAction(final int position, final FileDto file)
    {
        UniversFragmentActivity.LOG.info("onFileClick", "Click on file ID " + file.getId() +
                ", open SingleFileView");
        final ActionToStack stackAction = ActionStackManager.getInstance()
                .getCurrentAction();

        // Extras are keyed by plain strings, so the viewer must read the same keys to get them.
        final Intent intent = new Intent(activity, OneFileViewActivity.class);
        intent.putExtra("BundleDataSourceType", ItemOrigin.MyCo);
        // The file counts as coming from a search only when the top stack action is SEARCH. A null
        // action is treated as a normal folder view.
        if (stackAction != null && stackAction.getType() == ActionToStack.ActionType.SEARCH)
        {
            intent.putExtra("BundleFromSearch", true);
        }
        else
        {
            intent.putExtra("BundleFromSearch", false);
        }
        intent.putExtra("BundleCurrentFileID", file.getId());
        intent.putExtra("BundleUniverse",
                        ActionStackManager.getInstance().getCurrentUniverse());
        // The tab tag is compared against a literal. Any other tab, and a null tag as well, gives
        // fromTreeView.
        if ("univers.flatView".equals(activity.tabHost.getCurrentTabTag()))
        {
            intent.putExtra("BundleOrigin", ReturnSource.fromFlatView);
        }
        else
        {
            intent.putExtra("BundleOrigin", ReturnSource.fromTreeView);
        }

        activity.startActivity(intent);
        // Android applies the slide animation only when overridePendingTransition is called right
        // after startActivity.
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onSectionChanged(final UniversFragment universFragment, final int count, final NodeKind nodeKind, final boolean isPartial)
    {
        // A folder-type fragment writes checkedCount and any other fragment writes totalCount.
        // Both fields persist between calls, so each holds the last count reported by its kind of
        // fragment.
        if (universFragment.getSelectionType() == NodeKind.Folder)
        {
            activity.checkedCount = count;
        }
        else
        {
            activity.totalCount = count;
        }

        final int universTotal;

        // In partial or deselect mode, the total is a count by exclusion: the known total minus
        // the items from getAllItems minus the disabled ones. For example, 120 search results,
        // 5 items and 3 selected give 112.
        if (isPartial || activity.deselectMode)
        {
            final ActionToStack stackAction = ActionStackManager.getInstance().getCurrentAction();

            // In a search, the server's total search count is the starting figure.
            if (stackAction != null && stackAction.getType() == ActionToStack.ActionType.SEARCH)
            {
                universTotal = stackAction.getTotalSearchCount() - activity.getAllItems().size()
                        - activity.tabManager.getCurrentFragments().countDisabledItems();
            }
            else
            {
                // On the flat view with a hub folder, the four actions delete, copy-paste,
                // Facebook and move start from flatViewCount. All other cases start from
                // searchResultCount.
                if (UserJourneyManager.getInstance().hasHubFolder()
                        && "univers.flatView".equals(activity.tabHost.getCurrentTabTag())
                        && (activity.actionModeState == FileAction.DELETE
                            || activity.actionModeState == FileAction.COPY_PASTE
                            || activity.actionModeState == FileAction.FACEBOOK
                            || activity.actionModeState == FileAction.MOVE))
                {
                    universTotal = activity.flatViewCount - activity.getAllItems().size()
                            - activity.tabManager.getCurrentFragments().countDisabledItems();
                }
                else
                {
                    universTotal = activity.searchResultCount - activity.getAllItems().size()
                            - activity.tabManager.getCurrentFragments().countDisabledItems();
                }
            }
        }
        else
        {
            // Otherwise the two stored counts are added. For example, a folder fragment reporting
            // 2 and a file fragment reporting 3 give 5.
            universTotal = activity.checkedCount + activity.totalCount;
        }

        // Update checkbox mode first
        if ((activity.actionModeState != null)
                && ((activity.actionModeState == FileAction.MAIL_MULTI_CONTENT
                     || activity.actionModeState == FileAction.SMS_MULTI_CONTENT)
                    || activity.actionModeState == FileAction.COPY_PASTE))
        {
            // Checkboxes are narrowed to files or to folders only while something is counted. A
            // count of 0 or a null kind reopens both. A nonzero count with any other kind keeps
            // the previous pending mode, and that mode is reapplied.
            if (count > 0 && nodeKind != null)
            {
                if (nodeKind == NodeKind.File)
                {
                    activity.pendingCheckboxMode = CheckboxMode.FILE_ONLY;
                }
                else if (nodeKind == NodeKind.Folder)
                {
                    activity.pendingCheckboxMode = CheckboxMode.FOLDER_ONLY;
                }
            }
            else
            {
                activity.pendingCheckboxMode = CheckboxMode.BOTH_FILE_FOLDER;
            }

            activity.setCheckboxMode(activity.pendingCheckboxMode);
        }

        // Update Action bar
        if (activity.actionMode != null && activity.actionMode.getCustomView() != null)
        {
            final Button selectButton = (Button) activity.actionMode.getCustomView().findViewById(R.id.select_btn);
            if (selectButton != null)
            {
                // The button is bound with the same total that its label shows, so both stay in
                // step.
                activity.bindSelectButton(selectButton, universTotal);
                // Zero gets its own string. Any other total selects the plural form and fills it
                // in, so 3 is used as both the quantity and the argument.
                if (universTotal != 0)
                {
                    selectButton.setText(activity.getResources().getQuantityString(R.plurals.universSelectedItems, universTotal, universTotal));
                }
                else
                {
                    selectButton.setText(R.string.universSelectedItemsZero);
                }
            }
        }
    }

    @Override
    public void onMenuItemSelected(final MenuItem menu, final CloudItem item)
    {
        // Every action below works on a one-element list built from the clicked item. This list
        // replaces any earlier selection stored on the activity.
        activity.pendingDownloadItem = item;
        activity.selectedItems = new ArrayList<>();
        activity.selectedItems.add(item);

        switch (menu.getItemId())
        {
            // The offline tag and untag actions are handled before the network check, so they also
            // work without a connection.
            case R.id.tagOfflineFile:
                activity.addToOffline(activity.selectedItems);
                break;
            case R.id.detagOfflineFile:
                activity.removeFromOffline(activity.selectedItems);
                break;
            default:
                // Other actions need a connection, unless the item opens a submenu
                if (!NetworkHelper.isNetworkAvailable() && !menu.hasSubMenu())
                {
                    CloudUtils.showToastMessage(activity.getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
                    break;
                }

                // The same id is switched on again, now that the action is known to be allowed
                // offline or to have a connection.
                switch (menu.getItemId())
                {
                    case R.id.shareFacebookMenuItem:
                        // Each editing or sharing action first checks isReadOnly(false). When it
                        // is true, only a toast is shown. Download is the one action here without
                        // this check.
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            activity.shareItems(activity.selectedItems, FileAction.FACEBOOK);
                        }
                        break;
                    case R.id.shareSmsMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            activity.shareItems(activity.selectedItems, FileAction.SMS_MULTI_CONTENT);
                        }
                        break;
                    case R.id.shareEmailMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            activity.shareItems(activity.selectedItems, FileAction.MAIL_MULTI_CONTENT);
                        }
                        break;
                    case R.id.copyPasteMenuItem:
                    case R.id.copyPasteLink:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            activity.shareItems(activity.selectedItems, FileAction.COPY_PASTE);
                        }
                        break;
                    case R.id.downloadMenuItem:
                        // downloadPending is raised before the permission check. Without the
                        // storage permission, a request with code 1 is made and no download starts
                        // here.
                        activity.downloadPending = true;
                        if (PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            activity.downloadItem(item);
                        }
                        else
                        {
                            PermissionUtils.requestPermissions(activity, PermissionUtils.storagePermissions, 1);
                        }
                        break;
                    case R.id.renameMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            // The rename popup receives only the item type, so the current name
                            // and id are kept on the activity.
                            activity.fileName = item.getName();
                            activity.fileId = item.getId();
                            // The type defaults to File. It becomes Folder only when the class is
                            // exactly FolderDto, since a subclass would not match equals.
                            String typeItem = ItemType.File.name();
                            if (item.getClass().equals(FolderDto.class))
                            {
                                typeItem = ItemType.Folder.name();
                            }

                            final String[] parametersRename = new String[]{typeItem};
                            PopupManager.getInstance().showPopupWithArgs(activity, PopupManager.PopupType.RENAME_ALERT, false, true, parametersRename);
                        }
                        break;

                    case R.id.moveMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            final SelectionManager.SelectionAction action = SelectionManager.SelectionAction.MOVE;
                            // sourceId
                            final String folderId = "univers.flatView".equals(activity.tabHost.getCurrentTabTag()) ? "FLAT_VIEW" : activity.folderId;
                            // In a tree view the current folder is looked up in the cache, and its
                            // result is dereferenced. The folder must therefore be cached. A CLOUD
                            // backend gives fromTreeViewCloud; any other backend gives
                            // fromTreeViewHub.
                            final ViewOrigin viewOrigin = "univers.flatView".equals(activity.tabHost.getCurrentTabTag()) ? ViewOrigin.fromFlatView :
                                    CacheManager.getInstance().findFolder(activity.folderId).getSource() == Backend.CLOUD ? ViewOrigin.fromTreeViewCloud : ViewOrigin.fromTreeViewHub;
                            SelectionManager.getInstance().setSelection(activity.selectedItems, action, folderId, viewOrigin);
                        }
                        break;

                    case R.id.copyMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            final SelectionManager.SelectionAction action = SelectionManager.SelectionAction.COPY;
                            // Copy is blocked for restricted users as well as read-only ones. Move
                            // checks only read-only.
                            if (UserJourneyManager.getInstance().isUserRestricted())
                            {
                                CloudUtils.showToastMessage(activity.getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);
                            }
                            else
                            {
                                final String sourceId = "univers.flatView".equals(activity.tabHost.getCurrentTabTag()) ? "FLAT_VIEW" : activity.folderId;
                                final ViewOrigin viewOrigin = "univers.flatView".equals(activity.tabHost.getCurrentTabTag()) ? ViewOrigin.fromFlatView :
                                        CacheManager.getInstance().findFolder(activity.folderId).getSource() == Backend.CLOUD ? ViewOrigin.fromTreeViewCloud : ViewOrigin.fromTreeViewHub;
                                SelectionManager.getInstance().setSelection(activity.selectedItems, action, sourceId, viewOrigin);
                            }
                        }
                        break;
                    case R.id.deleteMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            // The action is tracked here, before the delete popup is shown.
                            TrackingManager.getInstance().trackValidateAction(false);

                            final Resources resources = activity.getResources();
                            // The plural is chosen with a quantity of 1 because exactly one item
                            // is selected. It is passed to the popup together with the title.
                            final String resourcesDeleteItems = resources.getQuantityString(R.plurals.deleteFileMessage, 1);
                            final String resourcesDelete = resources.getString(R.string.deleteTitleLabel);

                            final String[] stringToDelete = new String[]{resourcesDeleteItems, resourcesDelete};
                            PopupManager.getInstance().showPopupWithArgs(activity, PopupManager.PopupType.DELETE_ALERT, false, true, stringToDelete);
                        }
                        break;
                    case R.id.rotateLeftMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            TrackingManager.getInstance().trackRotatePhotoLeft();
                            // Left rotation passes -90 degrees and right rotation passes 90, both
                            // for the clicked item.
                            activity.rotatePicture(item, -90);
                        }
                        break;
                    case R.id.rotateRightMenuItem:
                        if (UserJourneyManager.getInstance().isReadOnly(false))
                        {
                            CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                        }
                        else
                        {
                            TrackingManager.getInstance().trackRotatePhotoRight();
                            activity.rotatePicture(item, 90);
                        }
                        break;
                    default:
                        break;
                }
                // This break ends the outer default case, after the inner switch has run or has
                // ignored an unknown id.
                break;
        }
    }

    @Override
    public void onSortChanged(final ListEvent event)
    {
        // Only logs a message; the event argument is not used.
        UniversFragmentActivity.LOG.info("onEmptyViewDisplayed", "Univers empty view displayed");
    }

}
