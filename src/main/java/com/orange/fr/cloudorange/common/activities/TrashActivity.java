/*
 * Shows the contents of the trash folder in a TrashFragment and lets the user restore or
 * permanently delete checked items, or empty the whole trash. onCreate gets the trash folder from
 * CacheManager, creating it if it is missing, and browses it. Menu items put the list into a
 * multiple-choice action mode through changeActionMode. onShowControls then copies the checked
 * rows into trashItems and selectedItems and either asks for a delete confirmation or registers a
 * restore selection and opens UniversFragmentActivity. A positive confirmation in onDialogButton
 * starts DeleteSelectionTask or DeleteAllTask, chosen by the deleteAll flag, and both tasks end by
 * re-browsing the trash with a forced download.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.ContentDeleteParams;
import com.orange.fr.cloudorange.common.api.request.DeleteContentsRequest;
import com.orange.fr.cloudorange.common.api.request.EmptyTrashRequest;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DeleteContentDto;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.fragments.TrashFragment;
import com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.views.ListViewSlider;
import com.orange.fr.cloudorange.common.views.content.TrashItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements DialogListener so the delete confirmation popup reports its buttons back to
 * onDialogButton and onDialogCancel.
 */
public class TrashActivity extends BaseActivity implements DialogListener {

    static final AppLogger logger = AppLogger.forClass(TrashActivity.class);

    /**
     * Fragment declared in the activity layout and looked up in onCreate; every list, checkbox and
     * browse operation goes through it.
     */
    TrashFragment trashFragment;

    /**
     * Checkbox mode chosen by changeActionMode and pushed to the fragment right after.
     */
    protected CheckboxMode selectionCheckbox;

    /**
     * Last action set by changeActionMode; onShowControls switches on it, and setupSelectButton
     * reads its enabled flag.
     */
    private FileAction actionType;

    /**
     * Not null once onCreate has run, because a missing trash folder is added to the cache there.
     */
    private FolderDao trashFolder;

    /**
     * Contextual bar started by changeActionMode; a new one is started only while this is null.
     */
    ActionMode actionMode;

    /**
     * Copy of deselectMode taken when the selection is validated. When true, a delete targets the
     * whole trash minus selectedItems, and a restore uses selectedItems.
     */
    private boolean selectAll;

    /**
     * Tells a confirmed DELETE_ALERT whether it came from the empty-trash menu entry (true) or
     * from a selection delete (false); it is set before each popup is shown.
     */
    private boolean deleteAll = false;

    /**
     * Row count of the list, refreshed each time setupSelectButton runs.
     */
    int totalCount;
    boolean deselectMode;
    /**
     * Checked rows filtered by ListViewCheckHelper, filled in onShowControls; used as the
     * exclusion list or restore list when selectAll is set.
     */
    List<CloudItem> selectedItems;
    /**
     * Every checked row, filled in onShowControls; its size decides whether validation does
     * anything at all.
     */
    List<CloudItem> trashItems;

    /**
     * Tab to reopen in UniversFragmentActivity; read from the intent extra or the saved state
     * under the key "BundleCurrentTab".
     */
    private String currentTab = null;

    private UniversFragmentCallbacks listener = new TrashActivityFragmentListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the theme value is already in place while the base class
        // creates the activity.
        themeResId = R.style.Myco_HomeAsUp;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);
        // Can only be found after setContentView has inflated the layout that declares the
        // fragment.
        trashFragment = (TrashFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        trashFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Trash);

        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("BundleCurrentTab")) {
            currentTab = getIntent().getExtras().getString("BundleCurrentTab");
        }

        // If the cache has no trash folder, one is added under the default localized name so
        // trashFolder can be dereferenced everywhere else.
        if (trashFolder == null) {
            String defaultTrashFolderName = getString(R.string.defaultTrashFolder);
            logger.error("onCreate", "Trash folder not founded => add manually folder '" + defaultTrashFolderName + "'");
            trashFolder = CacheManager.getInstance().addSpecialFolder(FolderType.Trash, defaultTrashFolderName);
        }

        // First browse uses cached content (no forced download) but allows the trash folder to be
        // updated.
        refreshTrash(false, true);
        configureActionBarDefault();
    }

    @Override
    protected void onResume() {
        TrackingManager.getInstance().trackTrash(this);
        super.onResume();
    }

    /**
     * Re-attaches the listener before each browse, then asks the fragment to load the trash folder
     * with no slide animation; the two flags pass straight through.
     */
    private void refreshTrash(boolean forceDownload, boolean updateTrashFolderIfNeed) {
        trashFragment.setListener(listener);
        trashFragment.browseFolder(trashFolder.getId(),
                forceDownload, updateTrashFolderIfNeed, ListViewSlider.SlideDirection.None, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleTopicMessage(TopicMessage message) {
        // Reacts to three payload types: a finished or failed folder update, and a downloaded
        // thumbnail. Any other type is ignored.
        TopicPayload payload = message.getPayload();

        switch (payload.getType()) {
            case UPDATE_REMOTE_PATH_FINISHED: {
                DownloadFolderDto eventModel = (DownloadFolderDto) payload.getExtra();

                // Only updates that match the trash folder id and are not LAST_UPLOAD syncs
                // refresh the view. The folder is fetched from the cache again and browsed with a
                // forced download.
                if (eventModel.getIdFolder() != null && eventModel.getIdFolder().equals(trashFolder.getId()) && eventModel.getSyncMode() != ViewMode.LAST_UPLOAD) {
                    logger.debug("onReceiveMessage", "Requested idFolder & syncMode are same, update trash view");
                    FolderDao updatedTrashFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Trash);
                    trashFragment.browseFolder(updatedTrashFolder.getId(), true, false, ListViewSlider.SlideDirection.None, true);
                } else {
                    logger.debug("onReceiveMessage", "Requested idFolder & syncMode are differents, don't update trash view");
                }

                // update the menu visibility
                supportInvalidateOptionsMenu();
            }
            break;
            // A backend error is tracked for every UPDATE_PATH_ERROR. Only a matching trash update
            // re-browses, without forcing a download, and switches the empty view to the folder
            // error state.
            case UPDATE_PATH_ERROR: {
                TrackingManager.getInstance().trackBackendError(this);
                DownloadFolderDto eventModel = (DownloadFolderDto) payload.getExtra();

                if (eventModel.getIdFolder() != null && eventModel.getIdFolder().equals(trashFolder.getId()) && eventModel.getSyncMode() != ViewMode.LAST_UPLOAD) {
                    logger.debug("onReceiveMessage", "Requested idFolder & syncMode are same, update trash view");
                    FolderDao updatedTrashFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Trash);
                    trashFragment.browseFolder(updatedTrashFolder.getId(), false, false, ListViewSlider.SlideDirection.None, true);
                    trashFragment.updateEmptyView(ListEvent.UpdateListFolderError);
                    supportInvalidateOptionsMenu();
                } else {
                    logger.debug("onReceiveMessage", "Requested idFolder & syncMode are differents, don't update trash view");
                }
            }
            break;
            // Swaps the refreshed file into the visible row that shows the same id, so the new
            // thumbnail appears.
            case THUMBNAIL_DOWNLOADED: {
                FileDto file = (FileDto) payload.getExtra();
                logger.debug("notify", "Thumbnail downloaded, update content resume (file=" + file + ")");
                if (trashFragment.getListView() != null && trashFragment.getListView().getAdapter() != null) {
                    // Loops up to the adapter count but reads getChildAt, which covers only
                    // visible rows; indexes past them give null and fail the instanceof check.
                    for (int i = 0; i < trashFragment.getListView().getAdapter().getCount(); i++) {
                        if (trashFragment.getListView().getChildAt(i) instanceof TrashItemView) {
                            TrashItemView itemView = (TrashItemView) trashFragment.getListView().getChildAt(i);
                            if (itemView != null && file != null) {
                                // Ids are compared with a null-aware equality, so two null ids
                                // also count as a match.
                                if (CloudUtils.equalsNullable(file.getId(), itemView.getItem().getId())) {
                                    itemView.setItem(file);
                                    itemView.invalidate();
                                }
                            }
                        }
                    }

                    trashFragment.getListView().invalidate();
                }
            }
            break;
            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The trash menu (restore, delete, empty trash) is inflated only when the list has rows,
        // so an empty trash shows none of these entries.
        if(trashFragment.getListView() != null && trashFragment.getListView().getCount() != 0) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.trash_menu, menu);
        }

        return true;
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.info("[onOptionsItemSelected] item = " + item.getTitle() + " (" + item.getItemId() + ")");
        // Stays true for every branch except the fallback to the base class, so offline toasts and
        // read-only toasts count as handled.
        boolean isHandled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                logger.debug("onOptionsItemSelected", "ActionBar Home pressed : launch onBackPressed");
                onBackPressed();
                break;
            default:
                // Offline, any item without a submenu only shows an unavailable toast, except
                // Home.
                if (!NetworkHelper.isNetworkAvailable() && !item.hasSubMenu()) {
                    CloudUtils.showToastMessage(getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
                } else {
                    switch (item.getItemId()) {
                        case R.id.restore:
                            // Each destructive or moving action is blocked with a toast while the
                            // user journey is read-only.
                            if(UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                            } else {
                                TrackingManager.getInstance().trackMove(false);
                                changeActionMode(FileAction.MOVE);
                            }
                            break;
                        case R.id.delete:
                            if(UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                            } else {
                                // Cleared so that a later confirmation deletes only the checked
                                // items, not the whole trash.
                                deleteAll = false;
                                TrackingManager.getInstance().trackDelete(false);
                                changeActionMode(FileAction.DELETE);
                            }
                            break;
                        case R.id.deleteAll:
                            if(UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
                            } else {
                                // Emptying the trash skips the selection step and goes straight to
                                // the confirmation popup.
                                deleteAll = true;
                                TrackingManager.getInstance().trackEmptyTrash();
                                Resources resources = getResources();
                                String message = resources.getString(R.string.deleteFilesPermanentlyMessage);
                                String title = resources.getString(R.string.confirmationLabel);

                                PopupManager.getInstance().showPopupWithArgs(this, PopupManager.PopupType.DELETE_ALERT, false, true, message, title);
                            }

                            break;
                        default:
                            isHandled = super.onOptionsItemSelected(item);
                            break;
                    }
                }
                break;
        }
        return isHandled;
    }

    /**
     * By tapping on one of the item of the action bar, we change the action mode.<br/>
     * Thanks to this change, the list can be refresh.
     *
     * @param action_
     *            value of the action to change
     */
    public void changeActionMode(FileAction action_) {
        // Sets actionType, configures the fragment's choice and checkbox modes, and opens the
        // contextual bar when entering a selection mode.
        logger.info("[changeActionMode] change action mode to " + action_.toString());

        actionType = action_;

        // DELETE and MOVE both allow multiple checked files and folders. Any other action, such as
        // NONE, closes selection and turns deselect mode off.
        switch (action_) {
            case DELETE:
                trashFragment.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                selectionCheckbox = CheckboxMode.BOTH_FILE_FOLDER;
                break;
            case MOVE:
                trashFragment.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                selectionCheckbox = CheckboxMode.BOTH_FILE_FOLDER;
                break;
            default:
                // Close action Mode
                trashFragment.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
                setDeselectMode(false);
                selectionCheckbox = CheckboxMode.NO_CHECKBOX;
        }

        // Applied after the switch for every action, so NONE also resets the fragment's checkbox
        // and action state.
        trashFragment.setCheckboxMode(selectionCheckbox);
        trashFragment.setActionMode(action_);

            // activate the action Mode
            if (action_ != FileAction.NONE && actionMode == null) {
                actionMode = startSupportActionMode(new TrashActionModeCallback(this));

                View customView = LayoutInflater.from(TrashActivity.this).inflate(R.layout.view_univers_actionmode_bar, null);
                Button select_btn = (Button) customView.findViewById(R.id.select_btn);
                // The select button is set up with value 0 and the title shows the zero-selection
                // text, since nothing is checked yet.
                setupSelectButton(select_btn, 0);
                actionMode.setCustomView(customView);
                actionMode.setTitle(R.string.universSelectedItemsZero);
                // Cancelling from the bar goes through TrashActivityCancelClickListener.
                setActionModeCloseListener(new TrashActivityCancelClickListener(this));
            }

    }

    /**
     * Stores the current row count, then enables the select button with a click listener carrying
     * value only when actionType is enabled. A disabled action greys the button out and turns
     * deselect mode off. With no actionType yet, the button is left untouched.
     */
    void setupSelectButton(Button select_btn, int value) {
        totalCount = trashFragment.getListView().getCount();

        if (actionType != null) {
            if (actionType.enabled) {
                select_btn.setEnabled(true);
                select_btn.setOnClickListener(new TrashActivitySelectionMenuClickListener(this, value));
            } else {
                select_btn.setEnabled(false);
                setDeselectMode(false);
            }
        }

    }

    /**
     * Change the deselect mode
     */
    final void setDeselectMode(boolean enable) {
        logger.debug("Deselect Mode is now " + enable);
        deselectMode = enable;
        trashFragment.setSelectionEnabled(enable);
    }

    /**
     * To validate the action on the selected items type.<br/>
     * Opens a confirmation popup for a delete, or the cloud tree for a restore.
     */
    final void onShowControls() {

        trashItems = ListViewCheckHelper.getCheckedItems(trashFragment.getListView());
        selectedItems = ListViewCheckHelper.getCheckedItemsFiltered(trashFragment.getListView(), true);
        // Deselect mode at this moment decides how the filtered list is used below.
        selectAll = deselectMode;
        trashFragment.setCheckboxMode(CheckboxMode.NO_CHECKBOX);
        trashFragment.setActionMode(FileAction.NONE);

        if (!NetworkHelper.isNetworkAvailable()) {
            CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
        } else {

            logger.info("[launchValidateAction] Selected items count : " + trashItems.size());

            // check if some item are selected by the user
            if (trashItems.size() != 0) {

                // Only DELETE and MOVE lead somewhere; any other actionType does nothing here.
                switch (actionType) {
                    case DELETE:
                        final Resources resources = getResources();
                        final String message = resources.getString(R.string.deleteFilesPermanentlyMessage);
                        final String title = resources.getString(R.string.confirmationLabel);

                        // deleteAll was set to false by the delete menu entry, so a positive
                        // answer runs DeleteSelectionTask.
                        PopupManager.getInstance().showPopupWithArgs(this, PopupManager.PopupType.DELETE_ALERT, false, true, message, title);
                        break;

                    case MOVE:
                        // Register the selection to restore in the selection manager
                        List<CloudItem> listMove = new ArrayList<>();
                        // Resets the navigation stack to the MY_DISK root so the destination tree
                        // opens at the top; if the root is not cached, the stack is left empty and
                        // a warning is logged.
                        ActionStackManager.getInstance().setCurrentUniverse(Universe.MY_DISK);
                        ActionStackManager.getInstance().clearAll();

                        FolderDto rootFolder = CacheManager.getInstance().getRootFolder(Universe.MY_DISK);
                        if (rootFolder != null) {
                            ActionStackManager.getInstance().pushIdFolder(rootFolder.getId());
                        } else {
                            logger.warn("launchValidateAction", "Root folder for universe " + Universe.MY_DISK + " is null");
                        }

                        // In deselect mode the filtered items are added one by one, a null entry
                        // being replaced by the item before it. The selection is registered with
                        // the full checked count and registered once more after the loop with the
                        // complete list.
                        if (selectAll) {
                            CloudItem previousItem = null;
                            for (CloudItem item : selectedItems) {
                                if (item == null) {
                                    item = previousItem;
                                }
                                listMove.add(item);
                                SelectionManager.getInstance().setSelectionFromSearch(listMove, SelectionManager.SelectionAction.RESTORE, trashFolder.getId(),
                                    trashItems.size(), false, ViewOrigin.fromTrash);
                                previousItem = item;
                            }
                            SelectionManager.getInstance().setSelectionFromSearch(listMove, SelectionManager.SelectionAction.RESTORE, trashFolder.getId(),
                                trashItems.size(), false, ViewOrigin.fromTrash);
                        } else {
                            // Without deselect mode every checked row is registered as the restore
                            // selection.
                            for (CloudItem item : trashItems) {
                                listMove.add(item);
                                SelectionManager.getInstance().setSelection(listMove, SelectionManager.SelectionAction.RESTORE, trashFolder.getId(), ViewOrigin.fromTrash);
                            }
                        }

                        // Opens the cloud tree tab to pick a destination and finishes this
                        // activity with the right-push animation.
                        Intent intent = new Intent(this, UniversFragmentActivity.class);
                        intent.putExtra("BundleCurrentTab", "univers.treeViewCloud");
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * Tracks the cancel, then switches to NONE, which clears choice mode, checkboxes and deselect
     * mode.
     */
    final void cancelSelection() {
        TrackingManager.getInstance().trackCancelAction(true);
        changeActionMode(FileAction.NONE);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Restores only the tab; nothing else about the selection survives a recreation.
        if (savedInstanceState != null && savedInstanceState.containsKey("BundleCurrentTab")) {
            currentTab = savedInstanceState.getString("BundleCurrentTab");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super.onSaveInstanceState so it is part of the bundle; a null tab is not
        // written.
        if (currentTab != null) {
            outState.putString("BundleCurrentTab", currentTab);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDialogShow(PopupManager.PopupType popupType) {

    }

    @Override
    public void onDialogDismiss(PopupManager.PopupType popupType) {

    }

    /**
     * Finish current activity, override the pending transition. i.e : to close the current activity with the arrow animation.
     */
    @Override
    public boolean canGoBack() {
        // Goes back by starting UniversFragmentActivity on the remembered tab with the left-push
        // animation instead of popping the stack, and returns true in every case.
        Intent intent = new Intent(this, UniversFragmentActivity.class);
        if (currentTab != null) {
            intent.putExtra("BundleCurrentTab", currentTab);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
        return true;
    }

    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType popupType, PopupManager.ButtonType typeButton) {
        if (popupType == PopupManager.PopupType.DELETE_ALERT) {
            TrackingManager.getInstance().trackDeleteConfirm(typeButton == PopupManager.ButtonType.POSITIVE, deleteAll);
            if (typeButton == PopupManager.ButtonType.POSITIVE) {
                logger.debug("Delete selection and deselectMode is " + selectAll);
                if(!deleteAll) {
                    AsyncTaskManager.getInstance().execute(new DeleteSelectionTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_old,
                            (Void[]) null);
                } else {
                    AsyncTaskManager.getInstance().execute(new DeleteAllTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_old,
                            (Void[]) null);
                }
            }
        }
    }

    @Override
    public void onDialogCancel(PopupManager.PopupType popupType) {
        // Dismissing the delete confirmation is tracked as a refusal before the base class
        // handling runs.
        if (popupType == PopupManager.PopupType.DELETE_ALERT) {
            TrackingManager.getInstance().trackDeleteConfirm(false, deleteAll);
        }
        super.onDialogCancel(popupType);
    }

    /**
     * Permanently deletes the checked items (or the whole trash minus exclusions in deselect mode)
     * through one DeleteContentsRequest, then removes the affected items from the cache and
     * reloads the trash.
     */
    private class DeleteSelectionTask extends ActivityTask {

        private List<CloudItem> deletedItems;

        public DeleteSelectionTask(Activity activity) {
            super(activity);
        }
        @Override
        public boolean isCancellable() {
            // Not cancellable, so the request always runs to completion once started.
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A blocking loading popup is shown before the work starts and closed in
            // onDeleteFinished.
            PopupManager.getInstance().showPopupWithArgs(TrashActivity.this, PopupManager.PopupType.LOADING, false, true, getString(R.string.trash_delete_message), getString(R.string.trash_delete_title));
        }

        /**
         * Returns null when the request throws MediationBaseException, which makes
         * onDeleteFinished show the generic error toast.
         */
        protected List<CloudItem> deleteInBackground(Void... params) {
            List<CloudItem> result = null;
            try {
                DeleteContentsRequest deleteContentsRequest = new DeleteContentsRequest();
                // Sent with definitively=true so the contents are removed for good rather than
                // moved.
                deleteContentsRequest.setParameter(ContentDeleteParams.definitively, String.valueOf(true));

                List<String> contentIds = new ArrayList<>();
                List<String> contentsToExcludeIds = new ArrayList<>();
                // Deselect mode targets everything under the trash with a wildcard and excludes
                // the filtered items. For example, with trash external id X and filtered items A
                // and B, contentIds is [X*] and contentIdsToExclude is [A, B].
                if (selectAll) {
                    contentIds.add(trashFolder.getExternalId() + "*");
                    for (CloudItem item : selectedItems) {
                        contentsToExcludeIds.add(item.getExternalId());
                    }
                } else {
                    for (CloudItem item : trashItems) {
                        contentIds.add(item.getExternalId());
                    }
                }
                deleteContentsRequest.setListParameter(ContentDeleteParams.contentIds, contentIds);
                // The exclusion parameter is added only when there is at least one id to exclude.
                if (contentsToExcludeIds.size() > 0) {
                    deleteContentsRequest.setListParameter(ContentDeleteParams.contentIdsToExclude, contentsToExcludeIds);
                }

                // Execute query to delete request.
                DeleteContentDto dto = (DeleteContentDto) deleteContentsRequest.execute();
                // A non-empty item id list in the response is reported as an error toast with its
                // count; otherwise a success toast is shown.
                if(dto.getItemIds() != null && dto.getItemIds().size() > 0) {
                    CloudUtils.showToastMessage(String.format(getString(R.string.trash_delete_error), dto.getItemIds().size()), Toast.LENGTH_LONG);
                } else {
                    CloudUtils.showToastMessage(getString(R.string.trash_delete_succes), Toast.LENGTH_LONG);
                }

                // Each skipped id is mapped back to a cached item: ids ending with a slash are
                // looked up as folders, all others as files. Ids not found in the cache are
                // dropped.
                List<String> dtoIds = dto.getSkippedIds();
                deletedItems = new ArrayList<>();
                for (String idDto : dtoIds) {
                    // folder ids end with a slash
                    CloudItem cloudItem = idDto.endsWith("/") ?
                            CacheManager.getInstance().findFolderByExternalId(idDto) : CacheManager.getInstance().getFileByExternalId(idDto);
                    if (cloudItem != null) {
                        deletedItems.add(cloudItem);
                    }
                }
                result = deletedItems;
            } catch (MediationBaseException e) {
                logger.error("doInBackground", "", e);
            }
            return result;
        }

        /**
         * Closes the loading popup, removes the returned items from the cache (folder metadata for
         * folders, MY_DISK files otherwise) or shows a generic error when there are none, then
         * forces a fresh download of the trash.
         */
        protected void onDeleteFinished(List<CloudItem> deletedItems) {
            PopupManager.getInstance().closePopup(TrashActivity.this, PopupManager.PopupType.LOADING);

            // Update the cache
            if (deletedItems != null && deletedItems.size() > 0) {
                if (deletedItems != null && deletedItems.size() > 0) {
                    for (CloudItem cloudItem : deletedItems) {
                        if (cloudItem instanceof FolderDto) {
                            CacheManager.getInstance().deleteFolderMeta(cloudItem.getId());
                        } else {
                            CacheManager.getInstance().deleteFile(cloudItem.getId(), Universe.MY_DISK);
                        }
                    }
                }
            } else {
                CloudUtils.showToastMessage(getString(R.string.trash_delete_generic_error), Toast.LENGTH_LONG);
            }

            refreshTrash(true, true);
        }

        @Override
        protected void handleResult(Object o) {
            // The background result is either null or the List built in deleteInBackground, so the
            // cast matches.
            onDeleteFinished((List<CloudItem>) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Delegates to the typed method; params is null here because the task is queued with a
            // null Void array.
            return deleteInBackground((Void[]) params);
        }

    }

    /**
     * Empties the whole trash on the server with EmptyTrashRequest, then drops the trash folder
     * from the cache and reloads the view.
     */
    private class DeleteAllTask extends ActivityTask {

        public DeleteAllTask(Activity activity) {
            super(activity);
        }
        @Override
        public boolean isCancellable() {
            // Not cancellable, so the empty-trash request always completes once started.
            return false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading popup for emptying the trash; onDeleteAllFinished closes it.
            PopupManager.getInstance().showPopupWithArgs(TrashActivity.this, PopupManager.PopupType.LOADING, false, true, getString(R.string.trash_delete_all_message), getString(R.string.trash_delete_all_title));
        }

        protected Boolean deleteAllInBackground(Void... params) {
            // Starts true and turns false on any exception. The cache entry is deleted only after
            // the request returns without an exception, since both calls share one try block.
            Boolean result = true;
            try {
                new EmptyTrashRequest().execute();
                CacheManager.getInstance().deleteFolder(trashFolder.getId());
            } catch (Exception e) {
                logger.error("doInBackground", "", e);
                result = false;
            }
            return result;
        }

        /**
         * On success, shows a toast and clears the restored selection kept by SelectionManager; on
         * failure, shows an error toast. Either way the trash is browsed again with a forced
         * download.
         */
        protected void onDeleteAllFinished(Boolean result) {
            PopupManager.getInstance().closePopup(TrashActivity.this, PopupManager.PopupType.LOADING);

            if (result) {
                CloudUtils.showToastMessage(getString(R.string.trash_delete_all_succes), Toast.LENGTH_LONG);

                SelectionManager.getInstance().clearRestoredSelection();
            } else {
                CloudUtils.showToastMessage(getString(R.string.trash_delete_all_error), Toast.LENGTH_LONG);
            }

            refreshTrash(true, true);
        }

        @Override
        protected void handleResult(Object o) {
            // Boxed Boolean from deleteAllInBackground, never null because the result starts as
            // true.
            onDeleteAllFinished((Boolean) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteAllInBackground((Void[]) params);
        }
    }

}
