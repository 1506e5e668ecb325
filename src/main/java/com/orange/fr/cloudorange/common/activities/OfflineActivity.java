/*
 * Shows the files kept for offline use in a list or grid fragment, and lets the user switch
 * layout, untag files from offline, or queue them for download. replaceFragment builds a new
 * fragment with fixed arguments, and reloadContent attaches the callbacks and browses it. onCreate
 * only builds the fragment and onResume loads it, while a layout toggle or configuration change
 * does both. Selection goes through changeActionMode, which sets the choice and checkbox modes and
 * opens a contextual action bar. launchValidateAction then collects the checked items and either
 * asks before detagging (finished in onDialogButton) or queues transfers. While resumed, the
 * activity observes the "offline" topic and refreshes the list on download, delete and tag
 * messages.
 */
package com.orange.fr.cloudorange.common.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.SelectableCursorAdapter;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks;
import com.orange.fr.cloudorange.common.fragments.UniversGridFragment;
import com.orange.fr.cloudorange.common.fragments.UniversListFragment;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.LayoutMode;
import com.orange.fr.cloudorange.common.model.LoadState;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.views.ListViewSlider;

import java.util.List;

public class OfflineActivity extends BaseActivity implements SortManager.SortCallback,
        DialogListener {
    static final AppLogger logger = AppLogger.forClass(OfflineActivity.class);

    /**
     * Used to know the view mode of the action bar (list or grid).
     */
    private static LayoutMode layoutMode = LayoutMode.List;

    /**
     * Kept so onSaveInstanceState can tell whether the sort popup is on screen; stays null until
     * showSortPopup first runs.
     */
    private AlertDialog sortDialog = null;

    /**
     * Replaced by every replaceFragment call. changeActionMode, setupSelectButton, setDeselectMode
     * and launchValidateAction use it without a null check, so it must be set before they run.
     */
    UniversFragment universFragment;

    /**
     * the null (or not) value of this variable will determine if the activity is in contextual mode
     * or not
     */
    ActionMode actionMode;
    /**
     * item count is the number of items you have in your list
     */
    int itemCount;
    /**
     * Variable which remind if the selection mode is activated or not
     */
    boolean deselectMode;
    /**
     * Snapshot of deselectMode taken when an action is validated; onDialogButton only logs it.
     */
    private boolean deselectModeSaved;

    /**
     * Items checked when the action was validated. They outlive the action bar so that the
     * confirmation dialog callback can still detag them.
     */
    List<CloudItem> checkedItems;
    /**
     * Filtered variant of the checked items, read from the same list view at the same moment as
     * checkedItems.
     */
    List<CloudItem> filteredCheckedItems;
    /**
     * Action chosen by changeActionMode. launchValidateAction switches on it and setupSelectButton
     * reads its enabled flag.
     */
    private FileAction fileAction;

    /**
     * Checkbox mode last pushed to the fragment: BOTH_FILE_FOLDER for delete and multi download,
     * NO_CHECKBOX for anything else.
     */
    protected CheckboxMode checkboxMode;

    /**
     * Created once per activity and set on the fragment again at each reload, because
     * replaceFragment creates a new fragment that does not yet have it.
     */
    private UniversFragmentCallbacks fragmentCallbacks = new OfflineFragmentListener(this);

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Clearing first keeps items from piling up when the context menu is built more than once.
        menu.clear();
        getMenuInflater().inflate(R.menu.offline_menu, menu);
        // Sorting is not offered from the context menu.
        hideMenuItem(menu, R.id.sortMenuItemId);
        // Remove the Mosaic view mode
        hideMenuItem(menu, R.id.gallerySwitch);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bundle layout mode (list or grid)
        outState.putSerializable("BundleFragmentViewMode", layoutMode);

        // Bundle	sort dialog
        if (sortDialog != null && sortDialog.isShowing()) {
            // The flag is written only while the dialog is showing, and restoreState reads it with
            // a false default, so a missing key means no popup.
            outState.putBoolean("BundleSortPopupIsDisplayed", true);
        }

    }

    /**
     * Replace the current fragment with the list or grid fragment, depending on the device
     * orientation or on the selected layout mode.
     */
    public void replaceFragment() {
        Class<? extends UniversFragment> fragmentClass;
        // On devices other than large ones orientation alone picks the fragment (portrait gives list, landscape
        // gives grid), and the stored layoutMode is ignored.
        if (!DeviceInfo.isLargeDevice()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragmentClass = UniversListFragment.class;
            } else {
                fragmentClass = UniversGridFragment.class;
            }
        } else {
            // On large devices the user's toggle, kept in the static layoutMode, decides instead.
            if (layoutMode == LayoutMode.List) {
                fragmentClass = UniversListFragment.class;
            } else {
                fragmentClass = UniversGridFragment.class;
            }
        }

        FragmentTransaction transaction;
        FragmentManager manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();

        // The old fragment is detached and removed in the same transaction, so only the new one
        // stays in R.id.fragment.
        if (universFragment != null) {
            transaction.detach(universFragment);
            transaction.remove(universFragment);
        }

        // Fixed arguments describe a flat, unpaged file view of the offline cache in MY_DISK, with
        // an empty folder id. Fragment.instantiate hands them to the fragment as its arguments.
        Bundle bundle = new Bundle();
        bundle.putSerializable("BundleSelectionType", NodeKind.File);
        bundle.putString("BundleIdFolder", "");
        bundle.putBoolean("BundleHaveMoreResultButton", false);
        bundle.putBoolean("BundleHavePagination", false);
        bundle.putSerializable("BundleEmptyViewMode", LoadState.Full);
        bundle.putSerializable("BundleFragmentType", ViewType.OfflineView);
        bundle.putSerializable("BundleCacheUpdateMode", ViewMode.LIST_OFFLINE);
        bundle.putSerializable("BundleUniverse", Universe.MY_DISK);
        bundle.putSerializable("BundleMoreResultOrigin", OpenFrom.FromFlatView);
        bundle.putBoolean("BundleDisplayStackActionOnCreate", false);
        bundle.putInt("BundleBackgroundColor", getResources().getColor(R.color.universFragmentActivityFlatViewColor));
        bundle.putBoolean("BundleDisplaySections", false);
        bundle.putBoolean("BundleManageEmptyViewOnEnd", true);

        // Fragment.instantiate builds the fragment by class name, so the list or grid class chosen
        // above decides the concrete type.
        universFragment = (UniversFragment) Fragment.instantiate(this, fragmentClass.getName(), bundle);
        if (universFragment != null) {
            transaction.replace(R.id.fragment, universFragment);
            transaction.attach(universFragment);
        }
        // commitAllowingStateLoss avoids an exception when this runs after the state has been
        // saved. executePendingTransactions applies it at once, so the reloadContent that follows
        // finds the new fragment attached.
        transaction.commitAllowingStateLoss();
        manager.executePendingTransactions();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base activity sees the theme when it starts.
        themeResId = R.style.Myco_HomeAsUp;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline);

        // Only the fragment is built here; its content is first loaded in onResume.
        replaceFragment();
        configureActionBarDefault();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingManager.getInstance().trackOffline(this);

        // Registered here and removed in onPause, so topic messages reach handleTopicMessage only
        // while the activity is resumed.
        TopicBroadcaster.getInstance().addObserver("offline", this);

        // Pending offline downloads are started before the list is reloaded.
        OfflineFileManager.getInstance().checkAndStartDownload();
        reloadContent(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TopicBroadcaster.getInstance().removeObserver("offline", this);
    }

    /**
     * Re-attaches the callbacks and browses with a null folder. runAsSync is passed straight
     * through; it is true only from onShowControls.
     */
    private void reloadContent(boolean runAsSync) {
        if (universFragment != null) {
            universFragment.setListener(fragmentCallbacks);
            universFragment.browseFolderFull(null, true, false, ListViewSlider.SlideDirection.None, runAsSync, true);
        }
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public void handleTopicMessage(TopicMessage message) {
        // A finished download patches its one row in the adapter without a full reload. Delete and
        // tag refresh messages reload the whole list, and any other payload type is ignored.
        TopicPayload payload = message.getPayload();
        switch (payload.getType()) {
            case OFFLINE_FILE_DOWNLOADED:
                if (universFragment != null) {
                    SelectableCursorAdapter adapter = universFragment.getAdapter();
                    // The extra is cast to FileDto, and a null extra leaves the list untouched.
                    FileDto updatedFile = (FileDto) payload.getExtra();
                    if (adapter != null && updatedFile != null) {
                        adapter.replaceItem(updatedFile);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case OFFLINE_FILE_DELETED:
            case OFFLINE_REFRESH_SEVERAL_TAGS:
            case OFFLINE_REFRESH_ONE_TAG:
                reloadContent(false);
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The offline menu is inflated each time the menu is prepared, after the base class has
        // prepared it.
        getMenuInflater().inflate(R.menu.offline_menu, menu);
        if (DeviceInfo.isLargeDevice()) {
            MenuItem item = menu.findItem(R.id.gallerySwitch);
            if (item != null) {
                // The icon shows the mode a tap switches to: in Grid the list icon appears, in
                // List the mosaic icon.
                if (layoutMode == LayoutMode.Grid) {
                    item.setIcon(R.drawable.selector_navb_icon_list);
                } else {
                    item.setIcon(R.drawable.selector_navb_icon_mosaic);
                }
            }
        } else {
            // Small devices choose list or grid by orientation, so the toggle is hidden.
            hideMenuItem(menu, R.id.gallerySwitch);
        }

        // Detag and download are hidden when there is no fragment or it holds no files or folders.
        if (universFragment == null || universFragment.isEmpty(UniversFragment.ItemKind.BOTH)) {
            hideMenuItem(menu, R.id.detagOffline);
            hideMenuItem(menu, R.id.download);
        }

        // hide parent folder item
        hideMenuItem(menu, R.id.parentFolderMenuItem);

        // Returning true keeps the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug("[onOptionsItemSelected] item = " + item.getTitle() + " (" + item.getItemId() + ")");
        switch (item.getItemId()) {
            case android.R.id.home:
                logger.debug("onOptionsItemSelected", "ActionBar Home pressed : launch onBackPressed");
                onBackPressed();
                break;
            // Flips the static layoutMode, then rebuilds the menu for the new icon and the
            // fragment for the new layout, and reloads its content. The toggle is shown only on
            // large devices, the only ones where layoutMode is read.
            case R.id.gallerySwitch:
                if (layoutMode == LayoutMode.List) {
                    layoutMode = LayoutMode.Grid;
                } else {
                    layoutMode = LayoutMode.List;
                }
                supportInvalidateOptionsMenu();
                replaceFragment();
                reloadContent(false);
                break;
            case R.id.sortMenuItemId:
                TrackingManager.getInstance().trackSort();
                showSortPopup();
                break;
            // Detagging needs no network and just enters multi-selection with the DELETE action.
            case R.id.detagOffline:
                TrackingManager.getInstance().trackUntagOffline(false);
                changeActionMode(FileAction.DELETE);
                break;
            // Every other item needs a network. Without one a toast is shown and true is returned,
            // so unknown items reach super only when online.
            default:
                if (NetworkHelper.isNetworkAvailable()) {
                    switch (item.getItemId()) {
                        case R.id.download:
                            TrackingManager.getInstance().trackSave(false);
                            changeActionMode(FileAction.DOWNLOAD_MULTI_CONTENT);
                            break;
                        default:
                            return super.onOptionsItemSelected(item);
                    }
                } else {
                    // Show no network toast
                    CloudUtils.showToastMessage(getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
                }

        }

        // Returning true marks the item as handled.
        return true;
    }

    private void showSortPopup() {
        // The activity is passed both as the context and as the SortCallback. The dialog is kept
        // so its visibility can be saved.
        sortDialog = SortManager.getInstance().createSortPopup(this, this, UniverseView.Offline);
        sortDialog.show();
    }


    /**
     * Modification of the variables assigned to the contextual action mode (selection mode).
     *
     * @param a Definition of the new action (can stay same action, it refresh the view)
     */
    public void changeActionMode(FileAction a) {
        logger.debug("[changeActionMode] change action mode to " + a.toString());
        fileAction = a;
        // DELETE and DOWNLOAD_MULTI_CONTENT both allow multiple checks on files and folders. Any
        // other action, including NONE, switches selection off.
        switch (a) {
            case DELETE:
                // Switch the listView in multiple choice selection mode
                universFragment.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                checkboxMode = CheckboxMode.BOTH_FILE_FOLDER;
                break;
            case DOWNLOAD_MULTI_CONTENT:
                universFragment.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                checkboxMode = CheckboxMode.BOTH_FILE_FOLDER;
                break;
            default:
                // Switch back to default behaviour for the current listView
                universFragment.setChoiceMode(ListView.CHOICE_MODE_NONE);
                // Turns selection off in the fragment too, through setDeselectMode.
                setDeselectMode(false);
                checkboxMode = CheckboxMode.NO_CHECKBOX;
                break;
        }
        universFragment.setCheckboxMode(checkboxMode);
        universFragment.setActionMode(a);
        // The action bar is started only while actionMode is null. A later call with another
        // action just updates the fragment's modes and leaves the existing bar as it is.
        if (a != FileAction.NONE && actionMode == null) {
            actionMode = startSupportActionMode(new OfflineActionModeCallback(this));

            // Initialize the action mode
            View actionModeLayout = LayoutInflater.from(this).inflate(R.layout
                    .view_univers_actionmode_bar, null);
            Button selectButton = (Button) actionModeLayout.findViewById(R.id.select_btn);
            // The count shown on the bar starts at zero because nothing is checked yet.
            setupSelectButton(selectButton, 0);

            actionMode.setCustomView(actionModeLayout);

            // default action text
            actionMode.setTitle(R.string.universSelectedItemsZero);

            setActionModeCloseListener(new OfflineCancelClickListener(this));
        }
    }

    /**
     * Initialize the select button.
     *
     * @param selectButton select button of the action mode bar
     * @param checkBoxPrefId value handed to the select button listener
     */
    void setupSelectButton(Button selectButton, int checkBoxPrefId) {
        // Caches the adapter's row count; the fragment must already have an adapter here.
        itemCount = universFragment.getAdapter().getCount();

        // With no action chosen yet, the button is left as it is.
        if (fileAction != null) {
            if (fileAction.enabled) {
                // initialize the selectButton
                selectButton.setEnabled(true);
                selectButton.setOnClickListener(new OfflineSelectionMenuListener(this, checkBoxPrefId));
            } else {
                // A disabled action greys out the button and also turns deselect mode off.
                selectButton.setEnabled(false);
                setDeselectMode(false);
            }
        }
    }

    /**
     * Enables or disables the deselect mode.
     *
     * @param status the new deselect mode
     */
    final void setDeselectMode(boolean status) {
        logger.trace("Deselect Mode is now " + status);
        this.deselectMode = status;
        // Mirrors the flag into the fragment, which enables or disables row selection.
        universFragment.setSelectionEnabled(status);
    }

    /**
     * Runs the current action on the checked items.
     */
    @SuppressWarnings("incomplete-switch")
    final void launchValidateAction() {
        FileTransferDao transfer;

        // Init
        if (checkedItems != null) {
            // Empties the list from the previous validation before it is replaced by the current
            // selection.
            checkedItems.clear();
        }
        checkedItems = ListViewCheckHelper.getCheckedItems(universFragment.getListView());
        filteredCheckedItems = ListViewCheckHelper.getCheckedItemsFiltered(universFragment.getListView(), true);
        deselectModeSaved = deselectMode;
        // Deactivate action mode
        universFragment.setCheckboxMode(CheckboxMode.NO_CHECKBOX);
        universFragment.setActionMode(FileAction.NONE);

        logger.debug("[launchValidateAction] Selected items count : " + checkedItems.size());

        // With nothing checked, leaving selection mode is the only effect.
        if (checkedItems.size() != 0) {
            switch (fileAction) {
                case DELETE:
                    Resources r = getResources();
                    String message = r.getString(R.string.detagOfflineFileMessage);
                    String title = r.getString(R.string.confirmationLabel);
                    // Nothing is detagged here; the confirmation popup comes back through
                    // onDialogButton, which detags checkedItems on a positive answer.
                    PopupManager.getInstance().showPopupWithArgs(this, PopupManager.PopupType.DELETE_ALERT, false, true, new String[]{message, title});
                    break;
                case DOWNLOAD_MULTI_CONTENT:
                    // The limit is parsed from a string resource, so a non-numeric value throws
                    // NumberFormatException. If it held 20, then 20 checked items are queued and
                    // 21 only raise a toast, with none queued.
                    if (checkedItems.size() <= Integer.parseInt(getString(R.string.filesDownloadMax))) {
                        for (CloudItem item : checkedItems) {
                            // Each checked item gets its own transfer record.
                            transfer = new FileTransferDao();
                            if (item instanceof FileDto) {
                                FileDto fileDto = (FileDto) item;
                                transfer.setAction(TransferCategory.Download);
                                transfer.setRemotePath(fileDto.getCHubId());
                                transfer.setSource(fileDto.getSource());
                                transfer.setDestination(StorageUtils.getDownloadFolder(this));

                                String path = fileDto.path;
                                // Certains path ont un / en première position
                                if (path.startsWith("/")) {
                                    // replaceFirst drops only the leading slash, so "/docs/a.pdf"
                                    // becomes "docs/a.pdf".
                                    path = path.replaceFirst("/", "");
                                }
                                transfer.setFileId(path);
                                transfer.setName(fileDto.getName());
                                transfer.setSize(fileDto.size);
                                transfer.setFileType(fileDto.type);
                                transfer.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());

                                if (fileDto.getLocalThumb() != null) {
                                    // The thumbnail URI joins the app's base storage path and the
                                    // local thumbnail name with a slash.
                                    transfer.setThumbUri(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + fileDto.getLocalThumb());
                                }

                                FileTransferManager.getInstance().addFile(transfer);
                            } else if (item instanceof FolderDto) {
                                // A folder's path is used as both its file id and its destination,
                                // and it is queued through addFolderItem. An item that is neither
                                // a file nor a folder is skipped.
                                FolderDto folderDto = (FolderDto) item;
                                transfer.setAction(TransferCategory.Download);
                                transfer.setSource(folderDto.getSource());
                                transfer.setFileId(folderDto.path);
                                transfer.setName(folderDto.getName());
                                transfer.setDestination(folderDto.path);
                                transfer.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());
                                FileTransferManager.getInstance().addFolderItem(transfer);
                            }
                        }

                        // One check task is run after every file has been queued, with
                        // unique_keep_new as its uniqueness rule.
                        AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this, false), AsyncTaskManager.TaskUniqueness.unique_keep_new, null);

                    } else {
                        CloudUtils.showToastResource(R.string.downloadFileCountLimitExceeded, Toast.LENGTH_LONG);
                    }
                    break;
            }
        }
    }

    /**
     * function to end the action mode without doing any action.
     */
    final void cancelActionMode() {
        // Tracks the cancel, then NONE takes the default branch of changeActionMode and clears the
        // selection.
        TrackingManager.getInstance().trackCancelAction(false);
        changeActionMode(FileAction.NONE);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Restore saved layout mode
        if (savedInstanceState.containsKey("BundleFragmentViewMode")) {
            // layoutMode is static, so the restored value also applies to any later instance in
            // the same process.
            layoutMode = (LayoutMode) savedInstanceState.getSerializable("BundleFragmentViewMode");
        }
        // Restore sort popup
        if (savedInstanceState.getBoolean("BundleSortPopupIsDisplayed", false)) {
            // The popup is built anew, since the dialog does not survive the activity.
            showSortPopup();
        }

    }

    @Override
    public void onDialogShow(PopupType popupType) {
    }

    @Override
    public void onDialogDismiss(PopupType popupType) {
    }

    @Override
    public boolean canGoBack() {
        // Back always opens the dashboard with a slide animation and finishes this activity,
        // returning true as handled.
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);

        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        finish();
        return true;
    }

    @Override
    public void onDialogButton(DialogHolder dialog, PopupType type, ButtonType button) {
        // Only a positive answer to the detag confirmation acts; every other dialog and button is
        // ignored.
        if (type == PopupType.DELETE_ALERT) {
            if (button == ButtonType.POSITIVE) {
                logger.trace("Detag offline selection and deselectMode is " + deselectModeSaved);
                // checkedItems is null if no action has been validated yet.
                if (checkedItems != null) {
                    OfflineFileManager.getInstance().addFilesToDetag(checkedItems);
                    // The files are queued first, then one DetagTask runs with unique_keep_old as
                    // its uniqueness rule.
                    AsyncTaskManager.getInstance().execute(new OfflineFileManager.DetagTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_old);
                }
            }
        }
    }

    @Override
    public void onDialogCancel(PopupType type) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On small devices the orientation decides list or grid, so the fragment is rebuilt and
        // reloaded on every configuration change.
        replaceFragment();
        reloadContent(false);
    }

    @Override
    public void onShowControls() {
        // The only path that reloads synchronously.
        reloadContent(true);
    }

}
