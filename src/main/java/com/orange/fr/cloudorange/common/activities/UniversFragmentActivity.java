/*
 * Hosts the universe browser: a tab host with home, flat-view and tree-view tabs (plus a hub tree
 * tab for users with a hub folder) and an action bar spinner that chooses the universe. The shared
 * ActionStackManager holds the current action, which is either a folder path or a search;
 * switchToAction and setIdFolder push it into the one or two UniversFragment lists of the current
 * tab. Menu items enter a FileAction mode through changeActionMode, which turns on checkboxes and
 * a contextual bar. executeActionMode then snapshots the checked items into fields and starts the
 * download, offline, share, copy, move, delete or rename; delete and rename first wait for a popup
 * answered in onDialogButton. Background tasks report back through handleTopicMessage, which
 * refreshes lists, menus and counts, while onSaveInstanceState and restoreState carry folder,
 * search, dialog and mode state across recreation.
 */
package com.orange.fr.cloudorange.common.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.adapter.SelectableCursorAdapter;
import com.orange.fr.cloudorange.common.adapter.UniverseNavAdapter;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.ActionToStack.ActionType;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FileTransferPayloadDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.ItemDto;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.fragments.UniversFragment.ItemKind;
import com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.CopyToClipboardTask;
import com.orange.fr.cloudorange.common.login.CreateFolderTask;
import com.orange.fr.cloudorange.common.login.DeleteTask;
import com.orange.fr.cloudorange.common.login.FileRotateTask;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.login.OfflineCacheTask;
import com.orange.fr.cloudorange.common.login.RenameTask;
import com.orange.fr.cloudorange.common.login.ResultCallback;
import com.orange.fr.cloudorange.common.login.RotateFileTask;
import com.orange.fr.cloudorange.common.login.SearchDeleteTask;
import com.orange.fr.cloudorange.common.login.SearchTask;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.LayoutMode;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.OpenSource;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.IntentChooser;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager.DetagTask;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager.PreferencesEditor;
import com.orange.fr.cloudorange.common.support.SearchManager;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.SelectionManager.SelectionAction;
import com.orange.fr.cloudorange.common.support.SelectionManager.SelectionListener;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.SortManager.SortCallback;
import com.orange.fr.cloudorange.common.support.TabHostManager;
import com.orange.fr.cloudorange.common.support.TabHostManager.TabFragments;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.TrackingManager.ShareType;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.FacebookShareHelper;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.ShareListener;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;
import com.orange.fr.cloudorange.common.views.BreadCrumb;
import com.orange.fr.cloudorange.common.views.ListViewSlider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/*
 * An Activity that will control all UniverseFragment behaviours in tabs
 */
public class UniversFragmentActivity extends BaseActivity implements ActionBar.OnNavigationListener,
        SearchView.OnQueryTextListener, SortCallback, DialogListener, SelectionListener, ResultCallback, ShareListener {
    /**
     * Logger shared by the whole class; calls pass either a context tag plus a message, or a
     * message alone.
     */
    final static AppLogger LOG = AppLogger.forClass(UniversFragmentActivity.class);
    /**
     * Static, so the list or grid choice is shared by every instance of this activity and outlives
     * recreation. It is also written to and read from the saved bundle, toggled by the gallery
     * switch item, and read when the menu icon is chosen.
     */
    static LayoutMode viewMode = LayoutMode.List;
    /**
     * Snapshot of the checked items taken by executeActionMode. The delete, rename and
     * share-folder popups read it later in onDialogButton, after the checkboxes are already off,
     * so it must stay intact between the popup opening and the button press.
     */
    List<CloudItem> selectedItems;
    /**
     * Snapshot from getAllItems, taken together with selectedItems. It is only consulted when
     * deselect mode was on, and is then passed on instead of selectedItems for offline tagging,
     * delete, bulk download, copy and move.
     */
    private List<CloudItem> allItems;

    // Our UI instances
    BreadCrumb breadCrumb;
    //The search view to start search
    private SearchView searchView;

    /**
     * Text field built in onDialogCreated for the create-folder and rename popups and read back in
     * onDialogButton. onSaveInstanceState stores its trimmed text so a recreated popup can be
     * refilled.
     */
    private EditText inputField;
    /**
     * Text restored from the bundle. The next onDialogCreated consumes it once and sets it to null
     * so it does not appear in a later dialog; onDialogButton also clears it after a create-folder
     * popup.
     */
    private String pendingInputText;
    /**
     * Name of the item being renamed, set in executeActionMode's RENAME case. onDialogCreated uses
     * it to prefill the field and onDialogButton uses it to keep the file extension.
     */
    String fileName;
    /**
     * Id of the item being renamed. After recreation, when selectedItems is empty, onDialogButton
     * looks the item up in the cache by this id, first as a file and then as a folder.
     */
    String fileId;
    /**
     * Adapter of the universe spinner in the action bar. hideSearchTitle attaches it again when
     * leaving search mode, and onNavigationItemSelected updates its selected universe.
     */
    private UniverseNavAdapter navAdapter;

    boolean deselectMode; // False by default, true when all items are selected
    /**
     * Copy of deselectMode taken in executeActionMode. changeActionMode(NONE) at the end of that
     * method resets deselectMode to false before the delete popup is confirmed, so deleteItems
     * reads this copy instead.
     */
    private boolean wasDeselectMode;

    Bundle savedBundle;

    protected TabHost tabHost; // The current TabHost always visible
    protected TabHostManager tabManager; // To manage Tab and Fragment

    /**
     * Last action shown by switchToAction. switchToAction compares the incoming action with it
     * through isSameType to decide whether a search result should slide in, and it is kept in the
     * saved bundle.
     */
    protected ActionToStack currentAction;
    /**
     * Current checkbox mode as last given to setCheckboxMode; updateLayout keeps the tab bar
     * visible only while it is NO_CHECKBOX.
     */
    protected CheckboxMode checkboxMode;

    /**
     * When true, a storage permission grant for request code 1 downloads pendingDownloadItem; when
     * false, it replays the download menu item instead. The menu path sets it to false before
     * asking.
     */
    boolean downloadPending;
    /**
     * Id of the last options item selected. The camera permission callback (request code 6) passes
     * it to openCamera, so the capture kind chosen before the permission prompt is kept.
     */
    int lastMenuItemId;
    /**
     * Helper built in onCreate with this activity as both context and share listener; ShareTask
     * calls it once per file in FACEBOOK mode.
     */
    private FacebookShareHelper facebookShare;

    /**
     * Contextual action bar, non-null while a file action mode is shown. changeActionMode starts
     * one only when this is null, and finishes and clears it when returning to NONE.
     */
    ActionMode actionMode;
    /**
     * Checkbox mode for the SMS, mail and copy-link modes. NO_CHECKBOX means no choice has been
     * made yet and is replaced by BOTH_FILE_FOLDER when such a mode starts; it is reset to
     * NO_CHECKBOX on leaving a mode and before sharing.
     */
    CheckboxMode pendingCheckboxMode = CheckboxMode.NO_CHECKBOX;

    /**
     * Current file action; NONE means plain browsing. While it holds anything else, search queries
     * are ignored, the clipboard bar is hidden and the back key cancels the mode.
     */
    protected FileAction actionModeState = FileAction.NONE;
    /**
     * Share kind waiting to run. shareItems sets it; the share-folder popup either keeps it for
     * shareTo or resets it. ShareTask reads it when it runs and resets it to NONE afterwards.
     */
    protected FileAction shareActionMode = FileAction.NONE;

    /**
     * Folder shown by the tree tabs, stored by setIdFolder. A null id passed to setIdFolder starts
     * FolderLoadTask to find the universe root instead.
     */
    protected String folderId = null; // Default is null
    /**
     * Chooses the cache URI in setIdFolder: LIST_FOLDER queries one folder, while FLAT_VIEW
     * queries the whole universe. onCreate sets it from the initial tab.
     */
    ViewMode syncMode = ViewMode.LIST_FOLDER;

    /**
     * True while the search field is expanded. It is saved in the bundle, makes updateLayout hide
     * the tabs, and makes onPrepareOptionsMenu expand the rebuilt search item again.
     */
    boolean searchExpanded = false;
    /**
     * Last text typed or submitted. onPrepareOptionsMenu writes it back into each new SearchView,
     * so the query survives menu rebuilds and recreation.
     */
    String lastSearchQuery = null;

    List<String> pendingFileIds = null;
    List<String> pendingFolderIds = null;
    String currentTabTag = null; // Keep for Bundle space save of current displayed tab

    protected Uri cameraImageUri = null; // Define this image for the onActivityResult to be able to scan it into the MediaStore
    /**
     * Item count for the current folder, or for the flat view in the flat tab. setIdFolder resets
     * it to -1 and recomputes it from the cache at its end; in a search it is replaced by the
     * search total. COPY and MOVE in deselect mode subtract the list size from it: 40 results and
     * a list of 3 pass 37.
     */
    int searchResultCount = 1;
    /**
     * Item count of the whole flat view, recomputed in setIdFolder only while the flat tab is
     * shown. It replaces searchResultCount for MOVE from the flat tab when the user has a hub
     * folder.
     */
    int flatViewCount = 1;
    /**
     * Guards displaySearchTitle and hideSearchTitle so the action bar's navigation mode is
     * switched only on a real change.
     */
    private boolean searchTitleDisplayed = false;
    /**
     * Last sort popup, kept so onSaveInstanceState can record that it was showing and restoreState
     * can reopen it.
     */
    private AlertDialog sortDialog = null;

    /**
     * Both counters are reset to 0 on every checkbox mode change.
     */
    int checkedCount = 0;
    int totalCount = 0;

    /**
     * Captured on each onPrepareOptionsMenu; canGoBack and switchToAction collapse it from code.
     */
    MenuItem searchMenuItem = null;
    /**
     * The upload and download items are kept so onRequestPermissionsResult can replay them through
     * onOptionsItemSelected after a grant.
     */
    private MenuItem uploadMenuItem = null;
    private MenuItem downloadMenuItem = null;

    /**
     * Set to true whenever this class collapses the search item itself: on a back press and when
     * switching to a folder action.
     */
    boolean collapseRequested = false;

    /**
     * Bar holding the paste button; only updateClipboardControls decides its visibility.
     */
    private LinearLayout clipboardLayout = null;

    /**
     * Item waiting for the storage permission; onRequestPermissionsResult downloads it when
     * downloadPending is true.
     */
    CloudItem pendingDownloadItem = null;

    /**
     * Click handler handed to the fragments, built around this activity.
     */
    UniversFragmentCallbacks fragmentListener = new UniversClickHandler(this);

    // Looks up the root folder of the current universe when no folder id is known
    public class FolderLoadTask extends ActivityTask {
        /**
         * FolderLoadTask looks up the current universe's root folder in a background step and
         * opens it. previousAction is the stack's current action when the task starts;
         * handleFolderLoaded compares it by id with the action current at the end and drops the
         * result if the user has moved on in the meantime.
         */
        ActionToStack previousAction;

        /**
         * The ActivityTask base ties the task to the given activity.
         */
        public FolderLoadTask(Activity context) {
            super(context);
        }

        /**
         * Reports the task as not cancellable to the base class.
         */
        @Override
        public boolean isCancellable() {
            return false;
        }

        @Override
        protected void onPreExecute() {
            UniversFragmentActivity.this.applyUpdateEvent(ListEvent.UpdateListFolderBegin);
            previousAction = ActionStackManager.getInstance().getCurrentAction();
            super.onPreExecute();
        }

        /**
         * Called from doInBackground with the cached root of the current universe;
         * handleFolderLoaded treats a null result as an error.
         */
        protected FolderDto loadFolder(Void... params) {
            return CacheManager.getInstance().getRootFolder(ActionStackManager.getInstance().getCurrentUniverse());
        }

        @Override
        protected void handleResult(Object o) {
            handleFolderLoaded((FolderDto) o);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFolder((Void[]) params);
        }

        /**
         * On success, the action stack is rebuilt with the root as its only entry and the folder
         * is opened with a loading display. On a null folder, a toast is shown and an
         * UPDATE_PATH_ERROR message is broadcast. Both are skipped when the current action changed
         * id while the task ran.
         */
        protected void handleFolderLoaded(FolderDto folder) {
            if (ActionToStack.isSameId(previousAction, ActionStackManager.getInstance().getCurrentAction())) {
                if (folder == null) {
                    LOG.info("onPostExecute", "ID sync folder = " + folder + " : => Update path Error");

                    LOG.info("[notify] Update path error => show toast");
                    CloudUtils.showToastResource(R.string.errorUpdatePath, Toast.LENGTH_LONG);

                    // Payload of the error message. Its source is the current action, so the
                    // same-id check in handleTopicMessage lets it through to the UPDATE_PATH_ERROR
                    // branch.
                    DownloadFolderDto dto = new DownloadFolderDto(UniversFragmentActivity.this.folderId, true, previousAction, ViewMode.LIST_FOLDER, true, ActionStackManager.getInstance().getCurrentUniverse());
                    TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(ActionStackManager.getInstance().getCurrentAction(), EventType.UPDATE_PATH_ERROR, dto)));
                } else {
                    // clearAll before pushIdFolder leaves the root as the single stack entry, so
                    // later back navigation starts from it.
                    ActionStackManager.getInstance().clearAll();
                    ActionStackManager.getInstance().pushIdFolder(folder.getId());
                    UniversFragmentActivity.this.openFolder(folder.getId(), true, ListViewSlider.SlideDirection.None);
                }
            }
        }
    }

    /**
     * Starts a rotation task with the item id and the angle as strings. Photos use RotateFileTask
     * and other files use FileRotateTask; both report to this activity through onResult. A null
     * item or a folder is only logged.
     */
    private void rotateFile(CloudItem item, int angle) {
        LOG.debug("rotateFile", "Rotate file " + item + " : " + angle + "\u00ef\u00bf\u00bd");

        if (item == null) {
            LOG.error("rotateFile", "Item is null !");

        } else if (!(item instanceof FileDto)) {
            LOG.error("rotateFile", "Item is not a file !");

        } else {
            if (((FileDto) item).type == MediaType.Photo) {
                new RotateFileTask(UniversFragmentActivity.this, UniversFragmentActivity.this).execute(new String[]{item.getId(), String.valueOf(angle)});

            } else {
                new FileRotateTask(UniversFragmentActivity.this, UniversFragmentActivity.this).execute(new String[]{item.getId(), String.valueOf(angle)});
            }
        }
    }

    /**
     * Method resolveSourceView : return OpenFrom Enum corresponding to current action.
     * @return
     */
    final OpenFrom resolveSourceView() {
        // Order of precedence: a search action wins over the tab, so a search run from the flat
        // tab still yields FromSearch. Otherwise the flat tab gives FromFlatView and every other
        // tab gives FromFolderView.
        ActionToStack action = ActionStackManager.getInstance().getCurrentAction();
        if (action != null && action.getType() == ActionType.SEARCH) {
            return OpenFrom.FromSearch;

        } else if ("univers.flatView".equals(tabHost.getCurrentTabTag())) {
            return OpenFrom.FromFlatView;

        } else {
            return OpenFrom.FromFolderView;
        }
    }

    /**
     * Enables the contextual bar's select button only when the current FileAction's enabled flag
     * is set. Its listener receives the fragment pair, the item count read at binding time, and
     * flagListView as given (changeActionMode passes 0). A null actionModeState leaves the button
     * untouched.
     */
    void bindSelectButton(Button selBtn, int flagListView) {
        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        final int children = fragmentPlateList.countItems();

        if (actionModeState != null) {
            if (actionModeState.enabled) {
                selBtn.setEnabled(true);

                selBtn.setOnClickListener(new SelectionMenuOnClickListener(this, fragmentPlateList, children, flagListView));
            } else {
                selBtn.setEnabled(false);

                // Avoid at least potential deselectionMode == true while SelectButton is disabled
                setDeselectMode(false);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Basic Actions
    //////////////////////////////////////////////////////////////////////////
    final void setDeselectMode(boolean flag) {
        // Besides storing the flag, passes it to setLoading of the current tab's fragment pair;
        // with no fragment pair, only the field changes.
        LOG.debug("Deselect Mode is now " + flag);
        deselectMode = flag;

        TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            fragmentPlateList.setLoading(flag);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Instance states
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here are read back in restoreState. BundleCurrentTab and BundleIdFolder are
        // also read from launch intents in onCreate, so those strings must stay in step. Optional
        // values are written only when non-null, which is why restoreState tests containsKey for
        // them.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("BundleCurrentTab", tabHost.getCurrentTabTag());
        savedInstanceState.putBoolean("BundleSearchExpanded", searchExpanded);

        if (searchView != null) {
            savedInstanceState.putString("BundleSearchQuery", searchView.getQuery().toString());
        }

        // Stored with putSerializable, so the types of currentAction and shareActionMode must stay
        // Serializable.
        savedInstanceState.putSerializable("BundleCurrentAction", currentAction);
        savedInstanceState.putSerializable("BundleShareActionMode", shareActionMode);

        if (cameraImageUri != null) {
            savedInstanceState.putString("BundleCurrentFileUri", cameraImageUri.toString());
        }

        // Keep current "folder Id" browsing value
        if (folderId != null) {
            savedInstanceState.putString("BundleIdFolder", folderId);
        }

        // Keep dialog params for rename/create actions
        if (fileName != null) {
            savedInstanceState.putString("BundleFileName", fileName);
        }

        if (fileId != null) {
            savedInstanceState.putString("BundleFileId", fileId);
        }

        // Saves the trimmed text of an open create-folder or rename field so onDialogCreated can
        // refill it after recreation.
        if (inputField != null) {
            savedInstanceState.putString("BundleStringFilled", inputField.getText().toString().trim());
        }

        savedInstanceState.putBoolean("BundleDeselectMode", deselectMode);

        // Written only while the popup shows; restoreState reads it with a false default.
        if (sortDialog != null && sortDialog.isShowing()) {
            savedInstanceState.putBoolean("BundleSortPopupIsDisplayed", true);
        }

        // SearchManager keeps its own state in the same bundle.
        SearchManager.getInstance().saveState(savedInstanceState);

        // Keep view mode in bundle
        savedInstanceState.putSerializable("BundleFragmentViewMode", viewMode);
    }

    /**
     * Reads back the keys written by onSaveInstanceState. A restored tab tag takes precedence in
     * onCreate over the intent's tab and over the default flat tab.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("BundleCurrentTab")) {
            currentTabTag = savedInstanceState.getString("BundleCurrentTab");
        }

        // Defaults to false when the key is absent.
        searchExpanded = savedInstanceState.getBoolean("BundleSearchExpanded", false);

        // onActivityResult needs the camera output URI for request code 100 (and for 200 on some
        // devices), so it is carried across recreation while the camera app is in front.
        if (savedInstanceState.containsKey("BundleCurrentFileUri")) {
            cameraImageUri = Uri.parse(savedInstanceState.getString("BundleCurrentFileUri"));
        }

        // Restore saved Path value
        this.folderId = savedInstanceState.getString("BundleIdFolder");
        this.lastSearchQuery = savedInstanceState.getString("BundleSearchQuery");

        this.shareActionMode = (FileAction) savedInstanceState.getSerializable("BundleShareActionMode");

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BundleStringFilled")) {
                pendingInputText = savedInstanceState.getString("BundleStringFilled");
            }

            if (savedInstanceState.containsKey("BundleFileId")) {
                fileId = savedInstanceState.getString("BundleFileId");
            }

            if (savedInstanceState.containsKey("BundleFileName")) {
                fileName = savedInstanceState.getString("BundleFileName");
            }

            // With no stored value, getBoolean returns false.
            deselectMode = savedInstanceState.getBoolean("BundleDeselectMode");
        }

        this.currentAction = (ActionToStack) savedInstanceState.getSerializable("BundleCurrentAction");

        if (savedInstanceState.containsKey("BundleFragmentViewMode")) {
            // Restores the static layout mode, which affects every instance of this activity.
            UniversFragmentActivity.viewMode = (LayoutMode) savedInstanceState.getSerializable("BundleFragmentViewMode");
        }

        SearchManager.getInstance().restoreState(savedInstanceState);

        // Reopen popUp if needed
        boolean isSortDialog = savedInstanceState.getBoolean("BundleSortPopupIsDisplayed", false);
        // Reopens the sort popup for the restored tab when it was showing at save time.
        if (isSortDialog) {
            showSortDialog(currentTabTag);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Lifecycle
    //////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the action bar universe spinner and the tab host, then picks the initial tab and
        // sync mode. When launched with a folder id, it also sets the stack source from that
        // folder's backend. The folder itself is loaded later, in onResume, through
        // switchToAction.
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, hence this order.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_univers_fragment);
        configureActionBarDefault();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // In list navigation the spinner position is the universe id: setSelectedNavigationItem
        // receives getCurrentUniverse().id, and onNavigationItemSelected maps the position back
        // with Universe.fromId. Positions and ids must therefore stay aligned.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        navAdapter = new UniverseNavAdapter();
        actionBar.setListNavigationCallbacks(navAdapter, this);
        actionBar.setSelectedNavigationItem(ActionStackManager.getInstance().getCurrentUniverse().id);

        clipboardLayout = (LinearLayout) findViewById(R.id.clipboardLayout);
        deselectMode = false;

        // Set TabHostManager management
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() must run before tabs are added when the TabHost is found by id.
        tabHost.setup();
        // Each tab can hold a primary fragment in frag1 and a secondary one in frag2; updateLayout
        // later decides whether frag2 is used.
        this.tabManager = new TabHostManager(this, tabHost, R.id.frag1, R.id.frag2);

        // Users with a hub folder get a fourth tab for the hub tree; all other users get three
        // tabs with different icons.
        if (UserJourneyManager.getInstance().hasHubFolder()) {
            // 4 tabs
            this.tabManager.addTab("univers.home", R.drawable.tbar_icon_home, true);
            this.tabManager.addTab("univers.flatView", R.drawable.ico_tab_mesfichiers, true);
            this.tabManager.addTab("univers.treeViewCloud", R.drawable.ico_tab_enligne, true);
            this.tabManager.addTab("univers.treeViewHub", R.drawable.ico_tab_livebox, true);

        } else {
            // All other users : 3 tabs
            this.tabManager.addTab("univers.home", R.drawable.tbar_icon_home, true);
            this.tabManager.addTab("univers.flatView", R.drawable.tbar_icon_aplat, true);
            this.tabManager.addTab("univers.treeViewCloud", R.drawable.tbar_icon_dossier, true);
        }

        this.tabManager.setTabEventsListener(new UniversFragmentActivityTabListener(this));

        // Define the initial Tab
        if (currentTabTag != null) {
            // Initial tab order of precedence: the tag restored from the bundle, then the intent's
            // BundleCurrentTab extra, then the flat view.
            this.tabManager.setCurrentTab(currentTabTag);

        } else if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("BundleCurrentTab")) {
            this.tabManager.setCurrentTab(getIntent().getExtras().getString("BundleCurrentTab"));

        } else {
            // Default Tab
            this.tabManager.setCurrentTab("univers.flatView");
        }

        // Update sync mode
        if (tabHost.getCurrentTabTag().equals("univers.flatView")) {
            // The flat tab reads the universe-wide flat URI in setIdFolder, and every other tab
            // reads the per-folder URI.
            syncMode = ViewMode.FLAT_VIEW;

        } else {
            syncMode = ViewMode.LIST_FOLDER;
        }

        // Runs updateLayout before any folder is loaded, so the breadcrumbs and the detail pane
        // match the initial tab.
        refreshCurrentTab();

        // Init of query manager
        MoreResultManager.getInstance().clearCurrentIdFolder();

        this.facebookShare = new FacebookShareHelper(UniversFragmentActivity.this, UniversFragmentActivity.this);

        // Initialize folder if needed
        if (getIntent() != null && getIntent().hasExtra("BundleIdFolder")) {
            String idFolder = getIntent().getExtras().getString("BundleIdFolder");

            // The folder is expected to be in the cache; its backend decides whether the stack
            // source is HUB or CLOUD.
            FolderDto dto = CacheManager.getInstance().getFolderById(idFolder);
            if (dto.getSource() == Backend.HUB) {
                ActionStackManager.getInstance().setStackSource(ActionStackManager.StackSource.HUB);

            } else {
                ActionStackManager.getInstance().setStackSource(ActionStackManager.StackSource.CLOUD);
            }

            // The id is pushed only when the stack is empty, so an existing stack keeps priority
            // over the intent.
            if (ActionStackManager.getInstance().getCurrentAction() == null) {
                ActionStackManager.getInstance().pushIdFolder(idFolder);
            }
        }
    }

    /**
     * Covers both tree tabs; any other tag, including null, gives false.
     */
    boolean isTreeViewTab(String tabTag) {
        return "univers.treeViewCloud".equals(tabTag) || "univers.treeViewHub".equals(tabTag);
    }

    /**
     * Registers this activity as the selection listener and as an observer of the "offline" topic,
     * and shows the stack's current action; a null action makes switchToAction open the universe
     * root. onPause undoes both registrations, so these callbacks arrive only while the activity
     * is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        trackUniverse(ActionStackManager.getInstance().getCurrentUniverse(), tabHost.getCurrentTabTag());

        SelectionManager.setListener(this);

        switchToAction(ActionStackManager.getInstance().getCurrentAction(), ListViewSlider.SlideDirection.None);

        // Init OfflineTransferCheckFileTask if it's necessary
        if (OfflineFileManager.getInstance().getFilesToTagCount() > 0) {
            LOG.verbose("onCreate", "OfflineManager has files to tag then start Start OfflineTransferCheckFileTask");
            // Starts the offline cache task when files are still waiting to be tagged, using the
            // unique_keep_new policy of AsyncTaskManager.
            AsyncTaskManager.getInstance().execute(new OfflineCacheTask(this), TaskUniqueness.unique_keep_new);
        }

        TopicBroadcaster.getInstance().addObserver("offline", this);
    }

    /**
     * Chooses which breadcrumb is used, shows or hides the tab bar and breadcrumb for search and
     * checkbox modes, and decides whether the detail pane frag2 takes part. Setting breadcrumb to
     * null first means it stays null when neither resource flag picks a view.
     */
    void updateLayout(String currentTabTag) {
        breadCrumb = null;

        ActionStackManager.getInstance().getCurrentUniverse();

        // breadcrumb1 is used whenever its resource flag is set; breadcrumb2 can replace it below.
        if (getResources().getBoolean(R.bool.universFragmentActivityShowBreadcrumb1)) {
            breadCrumb = (BreadCrumb) findViewById(R.id.breadcrumb1);

        } else {
            findViewById(R.id.breadcrumb1).setVisibility(View.GONE);
        }

        // breadcrumb2 is chosen only in a tree tab below the root folder; otherwise it is hidden
        // and breadcrumb stays breadcrumb1 or null.
        if (getResources().getBoolean(R.bool.universFragmentActivityShowBreadcrumb2) && isTreeViewTab(currentTabTag)
                && !CacheManager.getInstance().isRootFolderId(folderId)) {
            breadCrumb = (BreadCrumb) findViewById(R.id.breadcrumb2);

        } else {
            findViewById(R.id.breadcrumb2).setVisibility(View.GONE);
        }

        // Search mode, whether from the expanded field or a search action on the stack, hides the
        // tabs and the breadcrumb and shows the results title.
        if (searchExpanded || ActionStackManager.getInstance().hasSearch()) {
            // In Search Mode
            tabHost.setVisibility(View.GONE);

            if (breadCrumb != null) {
                breadCrumb.setVisibility(View.GONE);
            }

            displaySearchTitle();

        } else {
            hideSearchTitle();

            if (checkboxMode == CheckboxMode.NO_CHECKBOX) {
                tabHost.setVisibility(View.VISIBLE);
            } else {
                tabHost.setVisibility(View.GONE);
            }

            if (breadCrumb != null) {
                breadCrumb.setVisibility(View.VISIBLE);

                LOG.verbose("updateLayout", "idFolder = '" + folderId + "' => IsRootFolder = " + CacheManager.getInstance().isRootFolderId(folderId));

                // Outside a subfolder the breadcrumb is made INVISIBLE, not GONE, so it keeps its
                // space. Example: in the cloud tree tab at the root folder with only the first
                // flag set, breadcrumb1 is chosen, shown, then made invisible.
                if (isTreeViewTab(currentTabTag) && !CacheManager.getInstance().isRootFolderId(folderId)) {
                    breadCrumb.setFolders(ActionStackManager.getInstance().getBreadcrumb());

                } else {
                    breadCrumb.setVisibility(View.INVISIBLE);
                }
            }
        }

        // The detail pane is used only in tree tabs and only when its flag is set; -1 tells
        // TabHostManager there is no second container.
        if (getResources().getBoolean(R.bool.universFragmentActivityShowDetailFragment) && isTreeViewTab(currentTabTag)) {
            findViewById(R.id.frag2).setVisibility(View.VISIBLE);
            tabManager.setSecondContainerId(R.id.frag2);

        } else {
            findViewById(R.id.frag2).setVisibility(View.GONE);
            tabManager.setSecondContainerId(-1);
        }
    }

    /**
     * Switches the action bar from the universe spinner to a plain title for search results.
     * Repeated calls do nothing until hideSearchTitle runs.
     */
    public void displaySearchTitle() {
        LOG.debug("displaySearchTitle", "Display Search Title if not displayed - searchTitleDisplayed : " + searchTitleDisplayed);

        if (!searchTitleDisplayed) {
            searchTitleDisplayed = true;
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Switching back to list mode attaches the adapter and callbacks again and selects the current
     * universe, so the spinner matches the stack.
     */
    public void hideSearchTitle() {
        LOG.debug("hideSearchTitle", "Hide Search Title if displayed - searchTitleDisplayed : " + searchTitleDisplayed);

        if (searchTitleDisplayed) {
            searchTitleDisplayed = false;
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            actionBar.setListNavigationCallbacks(navAdapter, this);
            actionBar.setSelectedNavigationItem(ActionStackManager.getInstance().getCurrentUniverse().id);
        }
    }

    /**
     * Makes the framework call onPrepareOptionsMenu again, which rebuilds the menu and creates a
     * new SearchView.
     */
    private void onRefreshMenus() {
        supportInvalidateOptionsMenu();
    }

    /** The lists show their loading state until the load's end event. */
    private void showLoading() {
        applyUpdateEvent(ListEvent.UpdateListFolderBegin);
    }

    /**
     * Always uses RotateFileTask, whatever the item type, passing id and angle as strings; the
     * result comes back through onResult.
     */
    void rotatePicture(CloudItem item, int angle) {
        new RotateFileTask(this, this).execute(item.getId(), String.valueOf(angle));
    }

    // Refresh the layout of the current tab
    final void refreshCurrentTab() {
        updateLayout(tabHost.getCurrentTabTag());
    }

    /**
     * Method isKindAvailable : test if kind is accessed by listview
     *
     * @param kind
     * @return
     */
    public boolean isKindAvailable(ItemKind kind) {
        // Returns true only when every present fragment reports the kind as empty. A missing
        // fragment counts as empty, and a missing fragment pair yields true. Example: a primary
        // list with no files and a secondary list holding two files gives true && false, which is
        // false.
        boolean isAvailable = true;

        TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            boolean firstAvailable;
            if (fragmentPlateList.primaryFragment != null) {
                firstAvailable = ((UniversFragment) fragmentPlateList.primaryFragment).isEmpty(kind);

            } else {
                firstAvailable = true;
            }

            if (fragmentPlateList.secondaryFragment != null) {
                // Both lists are checked
                isAvailable = firstAvailable && ((UniversFragment) fragmentPlateList.secondaryFragment).isEmpty(kind);

            } else {
                isAvailable = firstAvailable;
            }
        }

        return isAvailable;
    }

    /**
     * Method setFragmentsLayoutMode : set choice mode to listview
     *
     * @param mode
     */
    protected void setFragmentsLayoutMode(int mode) {
        // mode is a ListView choice mode constant such as CHOICE_MODE_MULTIPLE, passed to each
        // present fragment.
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).setChoiceMode(mode);
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).setChoiceMode(mode);
            }
        }
    }

    /**
     * Method executeActionMode : Execute the action mode choice
     */
    public void executeActionMode() {
        // Applies the current FileAction to the checked items. It first snapshots the selection
        // and list into fields, turns the checkboxes off, then dispatches. OFFLINE works without
        // network; every other action needs the network and at least one checked item. DELETE and
        // RENAME only open popups answered in onDialogButton, and every path ends the mode with
        // changeActionMode(NONE).
        if (selectedItems != null) {
            selectedItems.clear();
        }

        // The snapshots come first, while the lists still hold their checks; setCheckboxMode below
        // resets the counters and changes the fragments' mode.
        selectedItems = getSelectedItems();

        // Get all items if deselectMode
        this.allItems = getAllItems();
        // Kept for deleteItems, which runs only after the popup, by which time deselectMode has
        // been reset.
        this.wasDeselectMode = deselectMode;

        setCheckboxMode(CheckboxMode.NO_CHECKBOX);

        switch (actionModeState) {
            case OFFLINE:
                if (deselectMode) {
                    // In deselect mode the whole folder or search is tagged, with allItems as the
                    // exclusion list; otherwise only the checked items are added.
                    if (allItems != null && allItems.size() > 0) {
                        tagAllOffline(allItems);
                    }

                } else {
                    if (selectedItems != null && selectedItems.size() > 0) {
                        addToOffline(selectedItems);
                    }
                }

                changeActionMode(FileAction.NONE);
                break;
            default:
                // Every action except OFFLINE needs the network; without it, a toast is shown and
                // the mode ends.
                if (!NetworkHelper.isNetworkAvailable()) {
                    CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
                    changeActionMode(FileAction.NONE);

                } else {
                    LOG.info("[onClick] Selected items count : " + selectedItems.size());
                    // An empty selection ends the mode without any message.
                    if (selectedItems.size() == 0) {
                        changeActionMode(FileAction.NONE);

                    } else {
                        switch (actionModeState) {
                            case DELETE: {
                                // Only asks for confirmation here; the deletion runs from
                                // onDialogButton on the positive button, using selectedItems. The
                                // message's plural form follows the selection size.
                                TrackingManager.getInstance().trackValidateAction(false);

                                Resources res = getResources();
                                String positive = res.getQuantityString(R.plurals.deleteFileMessage, selectedItems.size());
                                String neutral = res.getString(R.string.deleteTitleLabel);

                                PopupManager.getInstance().showPopupWithArgs(this, PopupType.DELETE_ALERT, false, true, new String[]{positive, neutral});
                                break;
                            }
                            case FACEBOOK:
                            case COPY_PASTE:
                            case MAIL_MULTI_CONTENT:
                            case SMS_MULTI_CONTENT:
                                // Reset so that a later share mode starts again from
                                // BOTH_FILE_FOLDER.
                                this.pendingCheckboxMode = CheckboxMode.NO_CHECKBOX;
                                shareItems(selectedItems, actionModeState);
                                break;
                            case DOWNLOAD_MULTI_CONTENT:
                                TrackingManager.getInstance().trackValidateAction(false);

                                // In deselect mode, one folder transfer covers the current folder
                                // or search with allItems attached, instead of one transfer per
                                // item; the folder is looked up from folderId.
                                if (deselectMode) {
                                    List<CloudItem> allSelectedItems = new ArrayList<CloudItem>();

                                    for (CloudItem model : allItems) {
                                        allSelectedItems.add(model);
                                    }

                                    ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
                                    boolean isSearch = currentAction != null && currentAction.getType() == ActionType.SEARCH;

                                    FileTransferDao transferSource = new FileTransferDao();
                                    FolderDto currentFolder = CacheManager.getInstance().findFolder(folderId);

                                    transferSource.setAction(TransferCategory.Download);
                                    transferSource.setSource(currentFolder.getSource());
                                    transferSource.setRemotePath(currentFolder.getId());
                                    transferSource.setName(currentFolder.getName());
                                    transferSource.setDestination(currentFolder.path);
                                    transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());

                                    // Plain folders use addFolder; a search uses addSearchFolder
                                    // with the query and the total result count.
                                    if (!isSearch) {
                                        FileTransferManager.getInstance().addFolder(transferSource, false, allSelectedItems);

                                    } else {
                                        String query = currentAction.getRequest();
                                        int resultCount = currentAction.getTotalSearchCount();
                                        FileTransferManager.getInstance().addSearchFolder(transferSource, false, allSelectedItems, query, resultCount);
                                    }

                                    // Every enqueue in this class is followed by a
                                    // FileTransferCheckTask run with the unique_keep_new policy.
                                    AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this, false), TaskUniqueness.unique_keep_new, null);

                                } else {
                                    // The limit is the integer in the filesDownloadMax string
                                    // resource. With a limit of 20, 21 checked items give a toast
                                    // and nothing is queued, while 20 items are queued one by one.
                                    if (selectedItems.size() <= Integer.parseInt(getString(R.string.filesDownloadMax))) {
                                        for (CloudItem model : selectedItems) {
                                            FileTransferDao transferSource = new FileTransferDao();

                                            if (model instanceof FileDto) {
                                                FileDto fileModel = (FileDto) model;

                                                transferSource.setAction(TransferCategory.Download);
                                                transferSource.setSource(fileModel.getSource());
                                                transferSource.setFileId(fileModel.getId());
                                                transferSource.setDestination(StorageUtils.getDownloadFolder(this));
                                                String destinationPath = fileModel.path;
                                                // Only the first slash is removed, so
                                                // "/Photos/a.jpg" becomes "Photos/a.jpg"; a path
                                                // without a leading slash is kept as is.
                                                if (destinationPath.startsWith("/")) {
                                                    destinationPath = destinationPath.replaceFirst("/", "");
                                                }
                                                transferSource.setRemotePath(destinationPath);

                                                transferSource.setName(fileModel.getName());
                                                transferSource.setSize(fileModel.size);
                                                transferSource.setFileType(fileModel.type);
                                                transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());

                                                // A file that has a local copy also gets a local
                                                // path under the app's base storage path.
                                                if (fileModel.getLocalName() != null) {
                                                    transferSource.setLocalPath(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + fileModel.getLocalName());
                                                }

                                                FileTransferManager.getInstance().addFile(transferSource);

                                            } else if (model instanceof FolderDto) {
                                                // Folders are queued as folder items, with their id
                                                // as the remote path and their own path as the
                                                // destination.
                                                FolderDto folderModel = (FolderDto) model;

                                                transferSource.setAction(TransferCategory.Download);
                                                transferSource.setSource(folderModel.getSource());
                                                transferSource.setRemotePath(folderModel.getId());
                                                transferSource.setName(folderModel.getName());
                                                transferSource.setDestination(folderModel.path);
                                                transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());
                                                FileTransferManager.getInstance().addFolderItem(transferSource);
                                            }
                                        }

                                        AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this, false), TaskUniqueness.unique_keep_new, null);

                                    } else {
                                        // More files than the configured maximum, unable to continue
                                        CloudUtils.showToastResource(R.string.downloadFileCountLimitExceeded, Toast.LENGTH_LONG);
                                    }
                                }
                                break;
                            case RENAME: {
                                TrackingManager.getInstance().trackValidateAction(false);

                                // RENAME runs in single choice mode, so the first selected item is
                                // the only one. Its name and id are kept in fields because the
                                // popup answer arrives later in onDialogButton, possibly after
                                // recreation.
                                CloudItem fileModel = selectedItems.get(0);
                                this.fileName = fileModel.getName();
                                this.fileId = fileModel.getId();

                                PopupManager.getInstance().showPopupWithArgs(this, PopupType.RENAME_ALERT, false, true);
                                break;
                            }
                            case COPY:
                            case MOVE: {
                                TrackingManager.getInstance().trackValidateAction(false);

                                List<CloudItem> allSelectedItems = new ArrayList<CloudItem>();

                                // In deselect mode allItems is used instead of the checks, as in
                                // the other bulk actions; either list is copied into a new list
                                // before being handed to SelectionManager.
                                List<CloudItem> models = deselectMode ? allItems : selectedItems;

                                for (CloudItem model : models) {
                                    allSelectedItems.add(model);
                                }

                                SelectionAction sAction = (actionModeState == FileAction.MOVE) ? SelectionAction.MOVE : SelectionAction.COPY;

                                // The flat tab uses the "FLAT_VIEW" sentinel as the source folder
                                // id, like getCurrentFolderId.
                                String fId = ("univers.flatView".equals(tabHost.getCurrentTabTag())) ? "FLAT_VIEW" : folderId;

                                // Outside the flat tab the origin follows the current folder's
                                // backend: CLOUD gives fromTreeViewCloud and any other backend
                                // gives fromTreeViewHub.
                                ViewOrigin viewOrigin = "univers.flatView".equals(tabHost.getCurrentTabTag()) ?
                                        ViewOrigin.fromFlatView : ((CacheManager.getInstance().findFolder(folderId).getSource() == Backend.CLOUD) ? ViewOrigin.fromTreeViewCloud : ViewOrigin.fromTreeViewHub);

                                if (deselectMode) {
                                    ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
                                    boolean isSearch = currentAction != null && currentAction.getType() == ActionType.SEARCH;

                                    if (isSearch) {
                                        // In a search, the count becomes the search total instead
                                        // of the folder count set by setIdFolder.
                                        searchResultCount = currentAction.getTotalSearchCount();
                                    }

                                    // Within this case actionModeState is COPY or MOVE, so this
                                    // branch is taken only for MOVE from the flat tab by a user
                                    // with a hub folder, and it uses flatViewCount. Every other
                                    // case uses searchResultCount. Example: flatViewCount 120 with
                                    // 5 listed items passes 115.
                                    if (UserJourneyManager.getInstance().hasHubFolder() && "univers.flatView".equals(tabHost.getCurrentTabTag())
                                            && (actionModeState == FileAction.DELETE || actionModeState == FileAction.MOVE)) {
                                        SelectionManager.getInstance().setSelectionFromSearch(allSelectedItems, sAction, fId, flatViewCount - allSelectedItems.size(), isSearch, viewOrigin);

                                    } else {
                                        SelectionManager.getInstance().setSelectionFromSearch(allSelectedItems, sAction, fId, searchResultCount - allSelectedItems.size(), isSearch, viewOrigin);
                                    }

                                } else {
                                    SelectionManager.getInstance().setSelection(allSelectedItems, sAction, fId, viewOrigin);
                                }

                                break;
                            }
                            default:
                                break;
                        }

                        // DELETE and RENAME only opened popups above; their later steps read
                        // selectedItems, wasDeselectMode, fileName and fileId, which stay set
                        // after the mode ends.
                        changeActionMode(FileAction.NONE);
                    }
                }

                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Action Mode
    //////////////////////////////////////////////////////////////////////////

    public void cancelActionMode() {
        // Records the cancel for tracking and returns to browsing; canGoBack calls it when a mode
        // is active.
        TrackingManager.getInstance().trackCancelAction(false);
        changeActionMode(FileAction.NONE);
    }

    /**
     * Tracks the share kind, then decides whether to warn about folders. Outside MY_DISK, a
     * selection holding any folder while the ShareFolderPopupRemember preference is true shows
     * SHARE_FOLDER_DIALOG, and onDialogButton later calls shareTo with selectedItems. Otherwise
     * shareTo runs at once with the given items; MY_DISK never shows the popup.
     */
    protected void shareItems(List<CloudItem> items, FileAction shareType) {
        if (shareType == FileAction.SMS_MULTI_CONTENT) {
            TrackingManager.getInstance().trackShare(ShareType.SMS, true, false);

        } else if (shareType == FileAction.MAIL_MULTI_CONTENT) {
            TrackingManager.getInstance().trackShare(ShareType.MAIL, true, false);

        } else if (shareType == FileAction.FACEBOOK) {
            TrackingManager.getInstance().trackShare(ShareType.FACEBOOK, true, false);

        } else if (shareType == FileAction.COPY_PASTE) {
            TrackingManager.getInstance().trackShare(ShareType.COPY_PASTE, true, false);
        }

        Universe currentUniverse = ActionStackManager.getInstance().getCurrentUniverse();
        boolean containsFolder = false;

        if (currentUniverse != Universe.MY_DISK) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof FolderDto) {
                    containsFolder = true;
                    break; // Found at least one folder => end of search
                }
            }
        }

        // Stored before either path, so ShareTask and the popup answer both see the requested
        // kind.
        this.shareActionMode = shareType;

        // Pick "show dialog" flag from Preferences
        boolean showDialog = PreferencesManager.getInstance().getBoolean(PreferenceKey.ShareFolderPopupRemember, true);

        LOG.debug("shareTo", "Display warn popup ? currentUniverse:" + currentUniverse + " containsFolder:" + containsFolder + " displayPopup" + showDialog);

        if (currentUniverse != Universe.MY_DISK && containsFolder && showDialog) {
            // Dismiss loading popup...
            PopupManager.getInstance().closePopup(this, PopupType.LOADING);

            PopupManager.getInstance().showPopupWithArgs(this, PopupType.SHARE_FOLDER_DIALOG, false, true, new String[]{currentUniverse.toString()});
        } else {
            shareTo(items, this.shareActionMode);
        }
    }

    /**
     * Splits the items into folder ids and file ids. FACEBOOK and COPY_PASTE run a ShareTask
     * thread; SMS and mail open ShareActivity with shareType 1 for SMS or 2 for mail, plus both id
     * lists. A null list gives empty id lists; any other mode is only logged.
     */
    private void shareTo(List<CloudItem> origins, FileAction shareType) {
        ArrayList<String> filesIds = new ArrayList<>();
        ArrayList<String> foldersIds = new ArrayList<>();

        if (origins != null) {
            for (CloudItem model : origins) {
                if (model instanceof FolderDto) {
                    foldersIds.add(model.getId());

                } else {
                    filesIds.add(model.getId());
                }
            }
        }

        switch (shareType) {
            case FACEBOOK:
            case COPY_PASTE:
                // The constructor resolves paths on the calling thread, and start runs run on a
                // new thread. run reads shareActionMode, so that field must already hold the share
                // kind, which shareItems sets beforehand.
                ShareTask sc = new ShareTask(origins);
                sc.start();
                break;
            case MAIL_MULTI_CONTENT:
            case SMS_MULTI_CONTENT:
                // Launch an intent with picked IDs
                Intent shareIntent = new Intent(UniversFragmentActivity.this, ShareActivity.class);
                shareIntent.putExtra("shareType", shareType == FileAction.SMS_MULTI_CONTENT ? 1 : 2);
                shareIntent.putStringArrayListExtra("shareFilesIds", filesIds);
                shareIntent.putStringArrayListExtra("shareFoldersIds", foldersIds);
                startActivity(shareIntent);
                overridePendingTransition(R.anim.push_up_in, R.anim.none);
                break;
            default:
                LOG.warn("shareTo", "Trying to share with the action '" + actionModeState + "'. Doing nothing.");
                break;
        }
    }

    /**
     * Adds the items to the offline manager and starts the offline cache task, as onResume does
     * for leftover files.
     */
    void addToOffline(List<CloudItem> items) {
        OfflineFileManager.getInstance().addFiles(items);
        AsyncTaskManager.getInstance().execute(new OfflineCacheTask(this), TaskUniqueness.unique_keep_new);
    }

    /**
     * Queues the items for detagging and starts a DetagTask with the unique_keep_old policy,
     * unlike the unique_keep_new policy used for tagging.
     */
    void removeFromOffline(List<CloudItem> items) {
        OfflineFileManager.getInstance().addFilesToDetag(items);
        AsyncTaskManager.getInstance().execute(new DetagTask(this), TaskUniqueness.unique_keep_old);
    }

    private void tagAllOffline(List<CloudItem> selectedItems) {
        // Tags a whole folder or search, with the allItems field as the exclusion list. The folder
        // key is "FLAT_VIEW" in the flat tab and folderId otherwise; a search action adds its
        // query.
        String tagFolderId = ("univers.flatView".equals(tabHost.getCurrentTabTag())) ? "FLAT_VIEW" : folderId;
        ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
        if (currentAction != null && currentAction.getType() == ActionType.SEARCH) {
            String query = currentAction.getRequest();
            OfflineFileManager.getInstance().addSearchWithExclusionList(tagFolderId, query,
                    allItems, ActionStackManager.getInstance().getCurrentUniverse());

        } else {
            OfflineFileManager.getInstance().addFolderWithExclusionList(tagFolderId, allItems, ActionStackManager.getInstance().getCurrentUniverse());
        }

        AsyncTaskManager.getInstance().execute(new OfflineCacheTask(this), TaskUniqueness.unique_keep_new);
    }

    /**
     * Called from onDialogButton with selectedItems. It first stops audio playback if one of the
     * deleted items is the playing file, then builds a task. With wasDeselectMode, a folder-wide
     * DeleteTask (or a SearchDeleteTask with the search keyword) covers the folder path and
     * allItems; otherwise a DeleteTask covers exactly the given items. Null input does nothing,
     * and the end arrives as DELETE_TASK_FINISHED in handleTopicMessage.
     */
    private void deleteItems(List<CloudItem> items) {
        String folderPath = null;
        if (items != null) {
            LOG.debug("Delete selection and deselectMode is " + wasDeselectMode);

            ArrayList<CloudItem> itemsToDelete = new ArrayList<CloudItem>();
            List<CloudItem> allItemsToDelete = new ArrayList<CloudItem>();
            itemsToDelete.addAll(items);

            if (itemsToDelete.size() > 0) {
                // Stop the audio service if the file being played is deleted
                String currentPlayFileId = PreferencesManager.getInstance().getString(PreferenceKey.IdAudioFilePlaying, null);
                // A missing or empty preference means no file is playing.
                if (currentPlayFileId != null && !currentPlayFileId.equals("")) {
                    for (CloudItem model : itemsToDelete) {
                        if (currentPlayFileId.equals(model.getId())) {
                            AudioServiceManager.getInstance().stopMusic();
                        }
                    }
                }
            }

            DeleteTask taskDelete;
            if (wasDeselectMode && items != null) {
                // The flat tab uses the "FLAT_VIEW" sentinel as the path; a tree folder missing
                // from the cache leaves folderPath null.
                if ("univers.flatView".equals(tabHost.getCurrentTabTag())) {
                    folderPath = "FLAT_VIEW";
                } else {
                    FolderDto currentFolder = CacheManager.getInstance().findFolder(folderId);
                    if (currentFolder != null) {
                        folderPath = currentFolder.path;
                    }
                }

                allItemsToDelete.addAll(allItems);

                ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();

                // If it's in search mode ...
                if (currentAction != null && currentAction.getType() == ActionType.SEARCH) {
                    String lastKeyword = ActionStackManager.getInstance().getCurrentAction().getRequest();
                    taskDelete = new SearchDeleteTask(this, folderPath, allItemsToDelete, false, ActionStackManager.getInstance().getCurrentUniverse(), lastKeyword);

                } else {
                    taskDelete = new DeleteTask(this, folderPath, allItemsToDelete, false, ActionStackManager.getInstance().getCurrentUniverse());
                }

            } else {
                taskDelete = new DeleteTask(this, itemsToDelete, false, ActionStackManager.getInstance().getCurrentUniverse());
            }

            taskDelete.execute();
        }
    }

    /**
     * Method refreshFragments : select all items of both fragments
     */
    public void refreshFragments() {
        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();

        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).selectAll();
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).selectAll();
            }
        }
    }

    /**
     * Method reloadFragments : deselect all items of both fragments
     */
    protected void reloadFragments() {
        // changeActionMode relies on this to clear all checks when it returns to NONE.
        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();

        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).deselectAll();
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).deselectAll();
            }
        }
    }

    /**
     * Method getSelectedItems : return the checked items of both fragments
     */
    protected List<CloudItem> getSelectedItems() {
        // Items of the primary list come first, then those of the secondary list; a missing pair
        // gives an empty list, never null.
        List<CloudItem> checkedItems = new ArrayList<>();

        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                checkedItems.addAll(ListViewCheckHelper.getCheckedItems(((UniversFragment) fragmentPlateList.primaryFragment).getListView()));
            }

            if (fragmentPlateList.secondaryFragment != null) {
                checkedItems.addAll(ListViewCheckHelper.getCheckedItems(((UniversFragment) fragmentPlateList.secondaryFragment).getListView()));
            }
        }

        return checkedItems;
    }

    /**
     * Method getAllItems : return the items of both fragments
     */
    protected List<CloudItem> getAllItems() {
        // Passes true to getItems, which hands the flag on to
        // ListViewCheckHelper.getCheckedItemsFiltered for each list.
        return getItems(true);
    }

    /**
     * Method getItems : return the items of both fragments, filtered by the flag
     */
    protected List<CloudItem> getItems(boolean checkedOnly) {
        // Joins both lists' results in primary-then-secondary order into a new list that is never
        // null.
        List<CloudItem> checkedItems = new ArrayList<CloudItem>();

        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                checkedItems.addAll(ListViewCheckHelper.getCheckedItemsFiltered(((UniversFragment) fragmentPlateList.primaryFragment).getListView(), checkedOnly));
            }

            if (fragmentPlateList.secondaryFragment != null) {
                checkedItems.addAll(ListViewCheckHelper.getCheckedItemsFiltered(((UniversFragment) fragmentPlateList.secondaryFragment).getListView(), checkedOnly));
            }
        }

        return checkedItems;
    }

    /**
     * Method getSelectedFileIds
     *
     * @return
     */
    protected List<String> getSelectedFileIds() {
        // Collects the ids reported by each present fragment's getSelectedItems, primary first.
        List<String> checkedFileIds = new ArrayList<String>();

        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                checkedFileIds.addAll(((UniversFragment) fragmentPlateList.primaryFragment).getSelectedItems());
            }

            if (fragmentPlateList.secondaryFragment != null) {
                checkedFileIds.addAll(((UniversFragment) fragmentPlateList.secondaryFragment).getSelectedItems());
            }
        }

        return checkedFileIds;
    }

    /**
     * Method getSelectedFolderIds
     *
     * @return
     */
    protected List<String> getSelectedFolderIds() {
        // Collects whatever each present fragment's getCheckedItems returns, primary first.
        List<String> checkedFileIds = new ArrayList<String>();

        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                checkedFileIds.addAll(((UniversFragment) fragmentPlateList.primaryFragment).getCheckedItems());
            }

            if (fragmentPlateList.secondaryFragment != null) {
                checkedFileIds.addAll(((UniversFragment) fragmentPlateList.secondaryFragment).getCheckedItems());
            }
        }

        return checkedFileIds;
    }

    /**
     * runOnUiThread runs ClipboardChangeListener immediately when called on the UI thread and
     * posts it there otherwise, so SelectionManager can report from any thread.
     */
    @Override
    public void onSelectionChanged() {
        runOnUiThread(new ClipboardChangeListener(UniversFragmentActivity.this));
    }

    //////////////////////////////////////////////////////////////////////////
    // Sync display
    //////////////////////////////////////////////////////////////////////////
    /**
     * Method setCheckboxMode : define checkbox mode
     *
     * @param flag
     */
    public void setCheckboxMode(CheckboxMode flag) {
        // Stores the mode, resets both counters, passes the mode to each fragment, and shows the
        // tab bar only for NO_CHECKBOX. refreshCurrentTab then runs updateLayout again, which
        // applies the same rule unless search mode hides the tabs anyway.
        this.checkedCount = 0;
        this.totalCount = 0;
        this.checkboxMode = flag;

        final TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).setCheckboxMode(flag);
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).setCheckboxMode(flag);
            }
        }

        if (flag == CheckboxMode.NO_CHECKBOX) {
            tabHost.setVisibility(View.VISIBLE);

        } else {
            tabHost.setVisibility(View.GONE);
        }

        refreshCurrentTab();
    }

    /**
     * Method applyActionMode : set action mode to listview
     *
     * @param mode
     */
    public void applyActionMode(FileAction mode) {
        // changeActionMode calls this after setting the choice and checkbox modes, for every mode
        // including NONE.
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).setActionMode(mode);
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).setActionMode(mode);
            }
        }
    }

    /**
     * Method changeActionMode : initialize action bar in funct of action mode
     * Enter the request action.
     *
     * @param mode
     */
    public void changeActionMode(FileAction mode) {
        // Moves between browsing and a file action mode. It disables context menus, stores the
        // mode, and sets the list choice mode and checkbox mode for it. NONE instead clears checks
        // and deselect mode, re-enables context menus and closes the contextual bar. The fragments
        // are then told the mode; any other mode opens the bar if needed and schedules
        // ActionModeStarter. Finally the menu and clipboard controls are refreshed.
        LOG.info("[changeActionMode] change action mode to " + mode.toString());
        // Context menus stay off during every mode and are switched back on only in the NONE
        // branch.
        registerContextMenu(false);
        this.actionModeState = mode;

        switch (mode) {
            case OFFLINE:
                setFragmentsLayoutMode(ListView.CHOICE_MODE_MULTIPLE);
                setCheckboxMode(CheckboxMode.FILE_ONLY);
                break;
            case DELETE:
                setFragmentsLayoutMode(ListView.CHOICE_MODE_MULTIPLE);
                setCheckboxMode(CheckboxMode.BOTH_FILE_FOLDER);
                break;
            case FACEBOOK:
                // FACEBOOK and RENAME use single choice. FACEBOOK and OFFLINE show checkboxes on
                // files only; the other modes show them on files and folders.
                setFragmentsLayoutMode(ListView.CHOICE_MODE_SINGLE);
                setCheckboxMode(CheckboxMode.FILE_ONLY);
                break;
            case SMS_MULTI_CONTENT:
            case MAIL_MULTI_CONTENT:
            case COPY_PASTE:
                // The share modes use pendingCheckboxMode, which falls back to BOTH_FILE_FOLDER
                // when no other choice is set.
                if (pendingCheckboxMode == CheckboxMode.NO_CHECKBOX) {
                    pendingCheckboxMode = CheckboxMode.BOTH_FILE_FOLDER;
                }

                setFragmentsLayoutMode(ListView.CHOICE_MODE_MULTIPLE);
                setCheckboxMode(pendingCheckboxMode);
                break;
            case DOWNLOAD_MULTI_CONTENT:
                setFragmentsLayoutMode(ListView.CHOICE_MODE_MULTIPLE);
                setCheckboxMode(CheckboxMode.BOTH_FILE_FOLDER);
                break;
            case RENAME:
                setFragmentsLayoutMode(ListView.CHOICE_MODE_SINGLE);
                setCheckboxMode(CheckboxMode.BOTH_FILE_FOLDER);
                break;
            case COPY:
            case MOVE:
                setFragmentsLayoutMode(ListView.CHOICE_MODE_MULTIPLE);
                setCheckboxMode(CheckboxMode.BOTH_FILE_FOLDER);
                break;
            default:
                // Leaving a mode clears the checks, turns deselect mode off, resets the choice and
                // checkbox modes, restores context menus and closes the contextual bar.
                this.pendingCheckboxMode = CheckboxMode.NO_CHECKBOX;
                reloadFragments();
                setDeselectMode(false);
                setFragmentsLayoutMode(ListView.CHOICE_MODE_NONE);
                setCheckboxMode(CheckboxMode.NO_CHECKBOX);
                registerContextMenu(true);

                if (actionMode != null) {
                    actionMode.finish();
                }

                actionMode = null;
                break;
        }

        applyActionMode(mode);

        // The contextual bar is created only when none is open, so a switch from one mode to
        // another keeps the existing bar and the select button as it was bound earlier.
        if (mode != FileAction.NONE) {
            if (actionMode == null) {
                actionMode = startSupportActionMode(new ActionModeCallback(this));
                // The custom bar view holds the select button, which bindSelectButton wires to the
                // current mode.
                View cv = LayoutInflater.from(this).inflate(R.layout.view_univers_actionmode_bar, null);
                Button selBtn = (Button) cv.findViewById(R.id.select_btn);
                bindSelectButton(selBtn, 0);
                actionMode.setCustomView(cv);
            }

            // ActionModeStarter runs 100 ms later on this thread's looper, after the bar has been
            // set up.
            new Handler().postDelayed(new ActionModeStarter(UniversFragmentActivity.this), 100);
        }

        // The menu is rebuilt and the clipboard controls are refreshed on every mode change,
        // including a change to NONE.
        supportInvalidateOptionsMenu();
        onSelectionChanged();
    }

    /**
     * Passes the flag to each present fragment; changeActionMode turns menus off on entry to a
     * mode and back on in NONE.
     */
    private void registerContextMenu(boolean flag) {
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();
        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).registerContextMenu(flag);
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).registerContextMenu(flag);
            }
        }
    }

    /**
     * Pass the visibility state to both fragments.
     *
     * @param visibilityState
     */
    public void applyListEvent(VisibilityState visibilityState) {
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();

        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                ((UniversFragment) fragmentPlateList.primaryFragment).refreshCursor(visibilityState);
            }

            if (fragmentPlateList.secondaryFragment != null) {
                ((UniversFragment) fragmentPlateList.secondaryFragment).refreshCursor(visibilityState);
            }
        }
    }

    /**
     * Set the tag to the current tab fragments.
     *
     * @param tabTag
     */
    public void setTabTag(String tabTag) {
        // Hands the given string to the fragment pair's setSearchQuery. canGoBack passes the
        // popped action's folder id, or "" when nothing was popped.
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();

        if (fragmentPlateList != null) {
            fragmentPlateList.setSearchQuery(tabTag);
        }
    }

    /**
     * Forwards a list event to the pair's applyFilter; used for loading start, search end, delete
     * end and error states.
     */
    public void applyUpdateEvent(ListEvent event) {
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();

        if (fragmentPlateList != null) {
            fragmentPlateList.applyFilter(event);
        }
    }

    /**
     * "FLAT_VIEW" is a sentinel id for the flat tab, used there as the folder key by search,
     * counts and the offline playlist. Example: with folderId "f42", the flat tab gives
     * "FLAT_VIEW" and a tree tab gives "f42".
     */
    public String getCurrentFolderId() {
        return "univers.flatView".equals(tabHost.getCurrentTabTag()) ? "FLAT_VIEW" : this.folderId;
    }

    /**
     * Plain open: no row selection and not an error refresh.
     */
    public void openFolder(String folderId, boolean hideControls, ListViewSlider.SlideDirection action) {
        setIdFolder(folderId, hideControls, action, false, false);
    }

    /**
     * Same as openFolder, but asks the fragments to select, as onShowControls does.
     */
    public void openFolderAndSelect(String folderId, boolean hideControls, ListViewSlider.SlideDirection action, boolean select) {
        setIdFolder(folderId, hideControls, action, select, false);
    }

    ////////////////////////////////////////////////////////////////////////////
    // useful methods
    ////////////////////////////////////////////////////////////////////////////
    public void setIdFolder(String idFolder, boolean hideControls, ListViewSlider.SlideDirection slideDirection, boolean select, boolean fromError) {
        // Central folder switch. A null id starts FolderLoadTask, which later opens the universe
        // root through openFolder. Otherwise the id becomes folderId and both fragments browse it
        // in the current universe. hideControls adds a loading display and a direct cache query.
        // The menu and clipboard controls are then refreshed, the item counts recomputed and the
        // layout updated.
        if (idFolder == null) {
            LOG.info("setIdFolder", "ID Folder does not exists search/create folder from F-Secure");

            // The root lookup runs with the unique_keep_old policy of AsyncTaskManager.
            AsyncTaskManager.getInstance().execute(new FolderLoadTask(this), TaskUniqueness.unique_keep_old);

        } else {
            MoreResultManager.getInstance().setCurrentIdFolder(idFolder);
            MoreResultManager.getInstance().setCurrentUniverse(ActionStackManager.getInstance().getCurrentUniverse());
            folderId = idFolder;
            // -1 marks both counts as unknown until they are recomputed at the end of this method.
            searchResultCount = -1;
            flatViewCount = -1;

            LOG.info("[setIdFolder] Set path : " + idFolder);

            // This sets folder Id for both loaders
            TabFragments fragmentPlateList = tabManager.getCurrentFragments();
            if (fragmentPlateList != null) {
                Universe universe = ActionStackManager.getInstance().getCurrentUniverse();

                if (fragmentPlateList.primaryFragment != null) {
                    ((UniversFragment) fragmentPlateList.primaryFragment).setUniverse(universe);
                    ((UniversFragment) fragmentPlateList.primaryFragment).browseFolderFull(idFolder, true, false, slideDirection, select, fromError);
                }

                if (fragmentPlateList.secondaryFragment != null) {
                    ((UniversFragment) fragmentPlateList.secondaryFragment).setUniverse(universe);
                    ((UniversFragment) fragmentPlateList.secondaryFragment).browseFolderFull(idFolder, true, false, slideDirection, select, fromError);
                }
            }

            if (hideControls) {
                showLoading();

                if (fragmentPlateList != null) {
                    if (fragmentPlateList.primaryFragment != null) {
                        ((UniversFragment) fragmentPlateList.primaryFragment).updateEmptyView(ListEvent.UpdateListFolderBegin);
                    }
                    if (fragmentPlateList.secondaryFragment != null) {
                        ((UniversFragment) fragmentPlateList.secondaryFragment).updateEmptyView(ListEvent.UpdateListFolderBegin);
                    }
                }

                // Example: universe PHOTO and folder "f42" append "PHOTO/f42" to LIST_FOLDER_URI,
                // while FLAT_VIEW sync mode appends only "PHOTO" to FLAT_VIEW_URI. The choice
                // follows syncMode, not the tab currently shown.
                Uri uri = syncMode == ViewMode.LIST_FOLDER
                        ? Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, ActionStackManager.getInstance().getCurrentUniverse().name() + "/" + idFolder)
                        : Uri.withAppendedPath(CacheProvider.FLAT_VIEW_URI, ActionStackManager.getInstance().getCurrentUniverse().name());

                UniverseView universeView = syncMode == ViewMode.LIST_FOLDER ? UniverseView.UniverseTreeView : UniverseView.UniverseFlatView;

                // Browse settings request both kinds with backend browsing, non-recursive, with
                // the current action's request as filter and its id. The sort order comes from
                // SortManager, and fromError is passed through.
                BrowseSettings browseSettings = new BrowseSettings();
                browseSettings.setSelectionType(NodeKind.Both);
                browseSettings.setBrowseBackend(true);
                if (ActionStackManager.getInstance().getCurrentAction() != null) {
                    browseSettings.setFilter(ActionStackManager.getInstance().getCurrentAction().getRequest());
                    browseSettings.setIdAction(ActionStackManager.getInstance().getCurrentAction().getId());
                }
                browseSettings.setRecursive(false);
                browseSettings.setShowFiles(true);
                browseSettings.setShowFolders(true);

                SortManager.applyToCacheProvider(browseSettings, universeView);
                browseSettings.setFromError(fromError);
                // loadInBackground is called directly, so the query runs on the calling thread and
                // this call waits for it. The cursor is closed at once because only the query
                // itself is wanted, not its rows.
                Cursor cursor = new CursorLoader(this, uri, null, null, browseSettings.toParameters(), null).loadInBackground();

                if (cursor != null) {
                    cursor.close();
                }
            }

            supportInvalidateOptionsMenu();

            // Adjust visibility according of the nature of path
            updateClipboardControls();

            // In the flat tab the counts use the "FLAT_VIEW" key: flatViewCount is its cloud item
            // count, and searchResultCount below then also counts "FLAT_VIEW" instead of the
            // folder.
            if ("univers.flatView".equals(tabHost.getCurrentTabTag())) {
                idFolder = "FLAT_VIEW";
                flatViewCount = CacheManager.getInstance().getFolderCloudItemCount("FLAT_VIEW", ActionStackManager.getInstance().getCurrentUniverse());
            }

            searchResultCount = CacheManager.getInstance().getFolderItemCount(idFolder, ActionStackManager.getInstance().getCurrentUniverse());
            refreshCurrentTab();
        }
    }

    /**
     * Method updateClipboardControls : show or hide the clipboard controls
     */
    final void updateClipboardControls() {
        // Paste is enabled when SelectionManager allows pasting into folderId or when the flat tab
        // is shown. The bar itself shows only when the clipboard holds an action, no file mode is
        // active, and the current action is a folder path or absent; during a search it stays
        // hidden.
        LOG.verbose("invalidateClipboardControls", "processing clipboard content");

        boolean controlAvailable = false;
        ActionToStack action = ActionStackManager.getInstance().getCurrentAction();

        Button clipboardPasteButton = (Button) findViewById(R.id.pasteClipboardButton);
        SelectionAction clipboardAction = SelectionManager.getInstance().getAction();

        if (clipboardPasteButton != null) {
            clipboardPasteButton.setEnabled(SelectionManager.getInstance().canPasteInto(folderId) || "univers.flatView".equals(tabHost.getCurrentTabTag()));
        }

        if (clipboardAction != SelectionAction.NONE && this.actionModeState == FileAction.NONE) {
            controlAvailable = true;
        }

        LOG.debug("invalidateClipboardControls", "controls are available : " + controlAvailable);

        if (action == null || action.getType() == ActionType.PATH) {
            clipboardLayout.setVisibility(controlAvailable ? View.VISIBLE : View.GONE);

        } else {
            clipboardLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the input field of the create-folder (GENERIC) and rename popups. Both popups turn
     * autoDismiss off, so a name rejected in onDialogButton leaves the popup open. A restored text
     * is used once; otherwise the rename field shows fileName without its extension, fully
     * selected, and onDialogButton adds the extension back.
     */
    @Override
    public void onDialogCreated(Dialog dialog, PopupType popUpType) {
        if (popUpType == PopupType.GENERIC) {
            inputField = new EditText(this);

            if (pendingInputText != null) {
                inputField.setText(pendingInputText);
                pendingInputText = null;
            }

            final InputFilter[] fArray = new InputFilter[1];
            // Folder names are capped at 128 characters; the rename field gets no such filter.
            fArray[0] = new InputFilter.LengthFilter(128);
            inputField.setFilters(fArray);
            inputField.setSelectAllOnFocus(true);
            inputField.setSingleLine();
            inputField.requestFocus();
            inputField.requestFocusFromTouch();

            ((MessageDialog) dialog).setCustomView(inputField);
            ((MessageDialog) dialog).setAutoDismiss(false);
        }

        if (popUpType == PopupType.RENAME_ALERT) {
            inputField = new EditText(this);

            if (pendingInputText != null) {
                inputField.setText(pendingInputText);
                inputField.setSelection(0, pendingInputText.length());
                pendingInputText = null;

            } else {
                String currentS = StorageUtils.removeFileExtension(fileName);
                inputField.setText(currentS);
                inputField.setSelection(0, currentS.length());
            }

            inputField.setSelectAllOnFocus(true);
            inputField.setSingleLine();
            inputField.requestFocus();
            inputField.requestFocusFromTouch();
            // Keeps the soft keyboard visible for the rename popup.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            ((MessageDialog) dialog).setCustomView(inputField);
            ((MessageDialog) dialog).setAutoDismiss(false);
        }
    }

    /**
     * Arguments go to the GENERIC popup in the order message, title, positive label, negative
     * label; the answer comes back to onDialogButton as PopupType.GENERIC.
     */
    private void showCreateFolderDialog() {
        String title = getString(R.string.createFolder);
        String neutral = getString(R.string.askForFolderName);
        String positive = getString(R.string.ok);
        String negative = getString(R.string.cancel);

        PopupManager.getInstance().showPopupWithArgs(this, PopupType.GENERIC, false, false, new String[]{neutral, title, positive, negative});
    }

    //////////////////////////////////////////////////////////////////////////
    // Menu Management
    //////////////////////////////////////////////////////////////////////////
    @Override
    @TargetApi(16)
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilds the whole menu on every call. It inflates the menu and creates a new SearchView
        // that carries the previous query. Items are then hidden by universe, camera presence,
        // action type, list contents, tab and folder backend; the share submenu is hidden last if
        // it ends up empty. Example: in the PHOTO universe on a device with a camera, in a cloud
        // tree folder, the upload-by submenu is hidden and uploadByCamera is titled
        // takePictureLabel.
        super.onPrepareOptionsMenu(menu);

        ActionToStack currentAction;
        Universe currentUniverse = ActionStackManager.getInstance().getCurrentUniverse();
        LOG.debug("onPrepareOptionsMenu", "Current universe : " + currentUniverse);

        currentAction = ActionStackManager.getInstance().getCurrentAction();
        // No action on the stack is treated like a folder path.
        ActionType actionType = (currentAction != null) ? currentAction.getType() : ActionType.PATH;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.universe_menu, menu);

        CharSequence oldTerm = null;

        if (searchView != null) {
            oldTerm = searchView.getQuery();
        }

        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.searchHint));

        LinearLayout ll = (LinearLayout) searchView.findViewById(R.id.search_plate);
        // setBackground exists from API 16 on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.textfield_orange));

        } else {
            ll.setBackground(getResources().getDrawable(R.drawable.textfield_orange));
        }

        this.searchMenuItem = menu.findItem(R.id.searchMenuItemId);
        MenuItemCompat.setActionView(searchMenuItem, searchView);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new SearchExpandListener(this, menu));
        // SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW lets the item expand into the search field; expand
        // and collapse events go to SearchExpandListener.
        MenuItemCompat.setShowAsAction(searchMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // After a rebuild the new item starts collapsed, so it is expanded again and given the old
        // query.
        if (searchExpanded && !MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
            MenuItemCompat.expandActionView(searchMenuItem);
            searchView.setQuery(oldTerm, false);
        }

        // A stored query replaces the old term, so after recreation the restored text wins.
        if (lastSearchQuery != null) {
            searchView.setQuery(lastSearchQuery, false);
        }

        searchView.setOnQueryTextListener(this);

        // The list/grid switch is shown only on large screens in tree tabs, with the icon of the
        // other mode.
        if (DeviceInfo.isLargeScreen() && isTreeViewTab(tabHost.getCurrentTabTag())) {
            MenuItem gallerySwitch = menu.findItem(R.id.gallerySwitch);

            if (UniversFragmentActivity.viewMode == LayoutMode.Grid) {
                gallerySwitch.setIcon(R.drawable.selector_navb_icon_list);

            } else {
                gallerySwitch.setIcon(R.drawable.selector_navb_icon_mosaic);
            }

        } else {
            hideMenuItem(menu, R.id.gallerySwitch);
        }

        // Upload label depends on the universe
        if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.MUSIC) {
            menu.findItem(R.id.upload).setTitle(getString(R.string.uploadMusicLabel));

        } else if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.VIDEO) {
            menu.findItem(R.id.upload).setTitle(getString(R.string.uploadVideosLabel));

        } else if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.PHOTO) {
            menu.findItem(R.id.upload).setTitle(getString(R.string.uploadPhotosLabel));

        } else if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.MY_DISK) {
            menu.findItem(R.id.upload).setTitle(getString(R.string.uploadFilesLabel));
        }

        this.uploadMenuItem = menu.findItem(R.id.upload);
        this.downloadMenuItem = menu.findItem(R.id.download);

        // Camera management
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.MY_DISK) {
                hideMenuItem(menu, R.id.uploadByCamera);

            } else {
                hideMenuItem(menu, R.id.sub_menu_item_upload_by);
            }

            if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.MUSIC || ActionStackManager.getInstance().getCurrentUniverse() == Universe.DOCUMENT) {
                hideMenuItem(menu, R.id.uploadByCamera);
                hideMenuItem(menu, R.id.sub_menu_item_upload_by);
            }

        } else {
            hideMenuItem(menu, R.id.uploadByCamera);
            hideMenuItem(menu, R.id.sub_menu_item_upload_by);
        }

        // A search hides folder creation, uploads and sorting; outside a search, PHOTO and VIDEO
        // retitle the camera item.
        if (actionType == ActionType.SEARCH) {
            hideMenuItem(menu, R.id.createFolder);
            hideMenuItem(menu, R.id.uploadByCamera);
            hideMenuItem(menu, R.id.upload);
            hideMenuItem(menu, R.id.sub_menu_item_upload_by);
            hideMenuItem(menu, R.id.sortMenuItemId);

        } else if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.PHOTO) {
            menu.findItem(R.id.uploadByCamera).setTitle(getString(R.string.takePictureLabel));

        } else if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.VIDEO) {
            menu.findItem(R.id.uploadByCamera).setTitle(getString(R.string.takeVideoLabel));
        }

        // isKindAvailable returns true when the lists are empty for that kind. In that case the
        // file and item options listed here are hidden.
        if (isKindAvailable(ItemKind.FILE) || isKindAvailable(ItemKind.FOLDER)) {

            // Example: when a list reports FILE empty but not BOTH, as for a folder holding only
            // subfolders, the FACEBOOK, copy-link and offline items are hidden while copy, move
            // and delete remain.
            if (isKindAvailable(ItemKind.FILE)) {
                hideMenuItem(menu, R.id.publishFacebook);
                hideMenuItem(menu, R.id.copyPasteLink);
                hideMenuItem(menu, R.id.tagOfflineFile);
            }

            if (isKindAvailable(ItemKind.BOTH)) {
                hideMenuItem(menu, R.id.copy);
                hideMenuItem(menu, R.id.move);
                hideMenuItem(menu, R.id.delete);
                hideMenuItem(menu, R.id.renameFile);
                hideMenuItem(menu, R.id.download);
                hideMenuItem(menu, R.id.sharedByMail);
                hideMenuItem(menu, R.id.sharedBySMS);
                hideMenuItem(menu, R.id.copyPasteLink);
            }
        }

        // In FlatView mode : disable "creation of folder"
        if ("univers.flatView".equals(tabHost.getCurrentTabTag())) {
            // Folder creation is never offered in the flat tab.
            hideMenuItem(menu, R.id.createFolder);
        }

        // Don't display options if the user is on the Cloud+ tree view.
        FolderDto currentFolder = null;
        // The folder of the current action drives the hub check below; with no action, nothing is
        // hidden for this reason.
        if (currentAction != null) {
            currentFolder = CacheManager.getInstance().getFolderById(currentAction.getIdFolder());
        }

        if (isTreeViewTab(tabHost.getCurrentTabTag())) {
            // In a hub folder in a tree view, every option that changes or publishes content is
            // hidden.
            if (currentFolder != null && currentFolder.getSource() == Backend.HUB) {
                LOG.debug("onPrepareOptionsMenu", "Currently in a Cloud+ folder - remove modification actions from the menu");
                hideMenuItem(menu, R.id.move);
                hideMenuItem(menu, R.id.delete);
                hideMenuItem(menu, R.id.renameFile);
                hideMenuItem(menu, R.id.createFolder);
                hideMenuItem(menu, R.id.trash);
                hideMenuItem(menu, R.id.copyPasteLink);
                hideMenuItem(menu, R.id.publishFacebook);
                hideMenuItem(menu, R.id.upload);
                hideMenuItem(menu, R.id.sub_menu_item_upload_by);
                hideMenuItem(menu, R.id.uploadByCamera);
            }
        }

        // Runs last so it sees the share items hidden above.
        hideEmptySubMenu(menu, R.id.sub_menu_item_share);

        return true;
    }

    /**
     * Records the item id, then handles home, the layout switch, sorting, offline mode and trash
     * directly. Every other item needs the network unless it opens a submenu, and most check the
     * restricted or read-only state before entering a FileAction mode. Permission requests use
     * codes 1 (download), 7 (upload) and 6 (camera), which onRequestPermissionsResult replays.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        LOG.info("[onOptionsItemSelected] item = " + item.getTitle() + " (" + item.getItemId() + ")");
        lastMenuItemId = item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                LOG.debug("onOptionsItemSelected", "ActionBar Home pressed : launch onBackPressed");
                onBackPressed();
                break;
            case R.id.gallerySwitch:
                // Flips the static layout mode, rebuilds the menu for the new icon and reloads the
                // tab's fragments.
                if (UniversFragmentActivity.viewMode == LayoutMode.List) {
                    TrackingManager.getInstance().trackThumbnailMode();
                    UniversFragmentActivity.viewMode = LayoutMode.Grid;

                } else {
                    TrackingManager.getInstance().trackListMode();
                    UniversFragmentActivity.viewMode = LayoutMode.List;
                }

                supportInvalidateOptionsMenu();
                tabManager.reloadCurrentTab();
                break;
            case R.id.sortMenuItemId:
                TrackingManager.getInstance().trackSort();
                showSortDialog(this.tabHost.getCurrentTabTag());
                break;

            case R.id.tagOfflineFile:
                // Offline tagging needs no network, unlike the items handled in the default
                // branch.
                TrackingManager.getInstance().trackTagOffline(false);
                changeActionMode(FileAction.OFFLINE);
                break;

            case R.id.trash:
                TrackingManager.getInstance().trackTrashClick();

                if (!NetworkHelper.isNetworkAvailable()) {
                    CloudUtils.showToastMessage(getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);

                } else {
                    // The trash screen receives the currentTabTag field, then this activity
                    // finishes.
                    Intent intent = new Intent(this, TrashActivity.class);
                    intent.putExtra("BundleCurrentTab", currentTabTag);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                    finish();
                }
                break;

            default:
                // If no network AND current selected item has no sub menu
                if (!NetworkHelper.isNetworkAvailable() && item.hasSubMenu() == false) {
                    // The toast appears only when offline and the item has no submenu, so submenus
                    // still open offline.
                    CloudUtils.showToastMessage(getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);

                } else {
                    switch (item.getItemId()) {
                        case R.id.download:
                            // Reset so that a later permission grant replays this menu item
                            // instead of downloading pendingDownloadItem.
                            this.downloadPending = false;

                            if (PermissionUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                TrackingManager.getInstance().trackSave(false);
                                changeActionMode(FileAction.DOWNLOAD_MULTI_CONTENT);

                            } else {
                                // Request code 1 is matched in onRequestPermissionsResult.
                                PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 1);
                            }
                            break;

                        case R.id.delete:
                            // isReadOnly(false) gates the editing and sharing items below, each
                            // with the same toast.
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackDelete(false);
                                changeActionMode(FileAction.DELETE);
                            }
                            break;

                        case R.id.sub_menu_item_share:
                            TrackingManager.getInstance().trackShareMenu();
                            break;

                        case R.id.publishFacebook:
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackShare(ShareType.FACEBOOK, false, false);
                                changeActionMode(FileAction.FACEBOOK);
                            }
                            break;
                        case R.id.sharedBySMS:
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackShare(ShareType.SMS, false, false);
                                changeActionMode(FileAction.SMS_MULTI_CONTENT);
                            }
                            break;

                        case R.id.sharedByMail:
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackShare(ShareType.MAIL, false, false);
                                changeActionMode(FileAction.MAIL_MULTI_CONTENT);
                            }
                            break;

                        case R.id.copyPasteLink:
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackShare(ShareType.COPY_PASTE, false, false);
                                changeActionMode(FileAction.COPY_PASTE);
                            }
                            break;

                        case R.id.upload:
                            // Upload destination: the current folder in a tree tab; elsewhere, the
                            // CloudATrier special folder's id (or null when it is missing) plus
                            // the dashboardUploadSubfolder name.
                            if (PermissionUtils.hasAllPermissions((Context) this, PermissionUtils.storageAccessPermissions)) {
                                String folderMedia;
                                String subFolder = null; // Default

                                if (isTreeViewTab(tabHost.getCurrentTabTag())) {
                                    folderMedia = this.folderId;

                                } else {
                                    FolderDao fFolderSystem = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);
                                    folderMedia = (fFolderSystem != null) ? fFolderSystem.getId() : null;
                                    subFolder = getString(R.string.dashboardUploadSubfolder);
                                }

                                // Restricted use case
                                if (UserJourneyManager.getInstance().isUserRestricted()) {
                                    // The restriction check comes before the read-only check, so a
                                    // restricted user sees the restriction message.
                                    CloudUtils.showToastMessage(getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);

                                } else if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                    CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                                } else {
                                    TrackingManager.getInstance().trackGalleryAdd(this);

                                    // PHOTO and VIDEO open the in-app gallery with the universe's
                                    // media filter; other universes go through IntentChooser with
                                    // the same filter.
                                    if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.PHOTO
                                            || ActionStackManager.getInstance().getCurrentUniverse() == Universe.VIDEO) {

                                        Intent openFromExporer = new Intent(this, MSGalleryActivity.class);
                                        openFromExporer.putExtra("type", ActionStackManager.getInstance().getCurrentUniverse().filter);
                                        openFromExporer.putExtra("IDFolder", folderMedia);
                                        openFromExporer.putExtra("SubFolder", subFolder);
                                        startActivity(openFromExporer);
                                        overridePendingTransition(R.anim.push_up_in, R.anim.none);

                                    } else {
                                        ArrayList<MediaFilter> filter = new ArrayList<MediaFilter>();
                                        filter.add(ActionStackManager.getInstance().getCurrentUniverse().filter);
                                        IntentChooser.getInstance().show(1, UniversFragmentActivity.this, filter, folderMedia, false, subFolder);
                                    }
                                }

                            } else {
                                // Code 7 covers storage and phone state permissions; a full grant
                                // replays uploadMenuItem.
                                PermissionUtils.requestPermissions(this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                                        7);
                            }
                            break;

                        case R.id.uploadByCamera:
                        case R.id.upload_camera_image:
                        case R.id.upload_camera_video:
                            // Restricted use case
                            if (UserJourneyManager.getInstance().isUserRestricted()) {
                                CloudUtils.showToastMessage(getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);

                                // Migration limitation
                            } else if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackCaptureMedia();

                                // A later camera permission grant reuses lastMenuItemId, which
                                // openCamera needs to choose between image and video.
                                if (PermissionUtils.hasAllPermissions((Context) this, PermissionUtils.cameraStoragePermissions)) {
                                    openCamera(lastMenuItemId);

                                } else {
                                    PermissionUtils.requestPermissions(this, PermissionUtils.cameraStoragePermissions, 6);
                                }
                            }
                            break;

                        case R.id.createFolder:
                            // Migration limitation
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackAddFolder();
                                showCreateFolderDialog();
                            }
                            break;

                        case R.id.renameFile:
                            // Migration limitation
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackRename(false);
                                changeActionMode(FileAction.RENAME);
                            }
                            break;

                        case R.id.copy:
                            // Restricted use case
                            if (UserJourneyManager.getInstance().isUserRestricted()) {
                                CloudUtils.showToastMessage(getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);

                                // Migration limitation
                            } else if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackCopy(false);
                                changeActionMode(FileAction.COPY);
                            }
                            break;

                        case R.id.move:
                            // Migration limitation
                            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);

                            } else {
                                TrackingManager.getInstance().trackMove(false);
                                changeActionMode(FileAction.MOVE);
                            }
                            break;

                        default:
                            // Let super class action manage the management
                            result = super.onOptionsItemSelected(item);
                            break;
                    }
                }

                break;
        }

        return result;
    }

    /**
     * The popup sorts the flat view for the flat tab and the tree view for any other tab, with
     * this activity as its SortCallback; it is kept in sortDialog so state saving can detect it.
     */
    private void showSortDialog(String currentTab) {
        SortManager.getInstance().setUniverse(ActionStackManager.getInstance().getCurrentUniverse());
        UniverseView sortViewMode = currentTab.equals("univers.flatView") ? UniverseView.UniverseFlatView : UniverseView.UniverseTreeView;
        this.sortDialog = SortManager.getInstance().createSortPopup(this, this, sortViewMode);
        sortDialog.show();
    }

    //////////////////////////////////////////////////////////////////////////
    // Task Listener
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void handleTopicMessage(TopicMessage message) {
        // Works in two passes. The first switch handles only messages whose source action has the
        // same id as the current action: folder refresh, search end, load errors, delete end and
        // rename end. The second handles every message: uploads, clipboard results and offline
        // tags. Any exception is logged and the menu rebuilt.
        try {
            TopicPayload payload = message.getPayload();
            ActionToStack actionPayload = payload.getSource();
            ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
            Universe currentUniverse = ActionStackManager.getInstance().getCurrentUniverse();

            LOG.debug("onReceiveMessage", "Received message : " + payload);
            LOG.debug("onReceiveMessage", "Received action : " + actionPayload);
            LOG.debug("onReceiveMessage", "Current action : " + currentAction);
            LOG.debug("onReceiveMessage", "Current universe : " + currentUniverse);

            if (ActionToStack.isSameId(actionPayload, currentAction)) {

                switch (payload.getType()) {
                    case UPDATE_REMOTE_PATH_FINISHED:
                        // This event is launched at the end of a folder download
                        DownloadFolderDto downloadedFolderDto = (DownloadFolderDto) payload.getExtra();
                        LOG.debug("onReceiveMessage", "Requested DownloadFolderDto : " + downloadedFolderDto);

                        // && binds tighter than ||, so the refresh is skipped when the universe
                        // differs, the id is null, the sync mode is LAST_UPLOAD, or the id differs
                        // from the current folder and the parent is not the current folder either.
                        // Example: a download of subfolder "b" whose parent is the shown folder
                        // "a" still refreshes.
                        if (downloadedFolderDto.getUniverse() != currentUniverse
                                || downloadedFolderDto.getIdFolder() == null
                                || (downloadedFolderDto.getIdFolder() != null && !downloadedFolderDto.getIdFolder().equals(getCurrentFolderId()))
                                && !(downloadedFolderDto.getParentFolderId() != null && downloadedFolderDto.getParentFolderId().equals(getCurrentFolderId()))
                                || downloadedFolderDto.getSyncMode() == ViewMode.LAST_UPLOAD) {
                            LOG.debug("onReceiveMessage", "Requested universe, idFolder & syncMode are differents, don't update folder view");

                        } else {
                            LOG.debug("onReceiveMessage", "Requested universe, idFolder & syncMode are same, update folder view");

                            // Reloads without the loading display and with fromError true; the id
                            // comes from the message's action.
                            setIdFolder(actionPayload.getIdFolder(), false, ListViewSlider.SlideDirection.None, false, true);

                            onRefreshMenus();

                            ReturnSource openSource = "univers.flatView".equals(tabHost.getCurrentTabTag()) ? ReturnSource.fromFlatView : ReturnSource.fromTreeView;
                            AudioServiceManager.getInstance().updateUniverseOfflinePlaylist(getCurrentFolderId(), currentUniverse, openSource);
                        }
                        break;

                    case SEARCH_TASK_FINISHED:
                        applyUpdateEvent(ListEvent.SearchTaskEnd);
                        Boolean hasNextPage = (Boolean) payload.getExtra();

                        // A true next-page flag shows the results without a slide, and anything
                        // else slides in from the right; switchToAction may still drop the slide.
                        switchToAction(actionPayload, hasNextPage != null && hasNextPage ? ListViewSlider.SlideDirection.None : ListViewSlider.SlideDirection.Right);
                        onRefreshMenus();
                        AudioServiceManager.getInstance().updatePlaylistFromSearch(currentUniverse);
                        break;

                    case SEARCH_TASK_CANCELLED:
                        applyUpdateEvent(ListEvent.SearchTaskEnd);
                        onRefreshMenus();
                        break;

                    case UPDATE_PATH_ERROR:

                        TrackingManager.getInstance().trackBackendError(this);

                        if (tabHost.getCurrentTabTag().equals("univers.treeViewHub")) {
                            TrackingManager.getInstance().trackLoadingTreeViewError();
                        }

                        DownloadFolderDto failedFolderDto = (DownloadFolderDto) payload.getExtra();
                        LOG.debug("onReceiveMessage", "Requested DownloadFolderDto : " + failedFolderDto);

                        // A null payload only marks the lists as failed and shows the error toast.
                        // Unlike the refresh case, a matching parent folder does not count here.
                        if (failedFolderDto == null) {
                            LOG.info("[notify] Update path error => dto is null (Probably error on GetFolderIdFromPathMediation)");
                            applyUpdateEvent(ListEvent.UpdateListFolderError);
                            CloudUtils.showToastResource(R.string.errorUpdatePath, Toast.LENGTH_LONG);
                            onRefreshMenus();

                        } else if (failedFolderDto.getUniverse() != currentUniverse || failedFolderDto.getIdFolder() == null || (failedFolderDto.getIdFolder() != null && !failedFolderDto.getIdFolder().equals(getCurrentFolderId())) || failedFolderDto.getSyncMode() == ViewMode.LAST_UPLOAD) {
                            LOG.debug("onReceiveMessage", "Requested universe, idFolder & syncMode are differents, don't update folder view");

                        } else {
                            setIdFolder(actionPayload.getIdFolder(), false, ListViewSlider.SlideDirection.None, false, true);
                            applyUpdateEvent(ListEvent.UpdateListFolderError);

                            LOG.info("[notify] Update path error => show toast");
                            CloudUtils.showToastResource(R.string.errorUpdatePath, Toast.LENGTH_LONG);

                            onRefreshMenus();
                        }
                        break;

                    case DELETE_TASK_FINISHED:
                        applyUpdateEvent(ListEvent.DeleteEnd);

                        // A search action shows its results again; otherwise the action's folder
                        // is reloaded with the loading display.
                        if (actionPayload != null) {
                            if (actionPayload.getType() == ActionType.SEARCH) {
                                switchToAction(actionPayload, ListViewSlider.SlideDirection.None);

                            } else {
                                // reload the affected folder
                                openFolder(actionPayload.getIdFolder(), true, ListViewSlider.SlideDirection.None);
                            }
                        }
                        break;

                    case FILE_RENAMED:
                        // Here the current action's type decides, not the message's; a rename
                        // inside a folder reloads without the loading display.
                        if (currentAction != null && currentAction.getType() == ActionType.SEARCH) {
                            switchToAction(actionPayload, ListViewSlider.SlideDirection.None);

                        } else {
                            // Reload the affected folder
                            if (actionPayload != null) {
                                openFolder(actionPayload.getIdFolder(), false, ListViewSlider.SlideDirection.None);
                            }
                        }

                        break;
                    default:
                        break;
                }
            }

            switch (payload.getType()) {
                case SYNC_FILE_UPLOADED:
                    // Upload refreshes are skipped during searches, and the folder refresh is
                    // delayed because refreshView is true.
                    if (currentAction != null && currentAction.getType() == ActionType.SEARCH) {
                        break;
                    }

                    try {
                        FileTransferPayloadDto transferPayload = (FileTransferPayloadDto) payload.getExtra();
                        updateFolder(transferPayload.getFileType(), null, transferPayload.getFolderId(), true);

                    } catch (Exception e) {
                        LOG.error("notify", "Unable to get idFolder (" + payload.getExtra().toString() + ")", e);
                    }
                    break;
                case CURRENT_FILE_TRANSFER_IS_DONE: {
                    if (currentAction != null && currentAction.getType() == ActionType.SEARCH) {
                        break;
                    }

                    FileTransferPayloadDto transferPayload = (FileTransferPayloadDto) payload.getExtra();

                    // Only finished, successful uploads refresh the folder.
                    if (transferPayload != null && transferPayload.getAction() == TransferCategory.Upload && transferPayload.isSuccess()) {
                        try {
                            updateFolder(transferPayload.getFileType(), null, transferPayload.getFolderId(), true);

                        } catch (Exception e) {
                            LOG.error("notify", "Unable to get idFolder (" + payload.getExtra().toString() + ")", e);
                        }
                    }
                    break;
                }
                case CLIPBOARD_ACTION_IS_DONE:
                    ItemDto itemsPayload = (ItemDto) payload.getExtra();
                    // COPY refreshes the payload's id target. MOVE refreshes both its id and its
                    // path, each passed as a folder id; both run at once because refreshView is
                    // false.
                    if (itemsPayload.getType() == SelectionAction.COPY) {
                        updateFolder(null, itemsPayload.getUniverse(), itemsPayload.getId(), false);

                    } else {
                        // MOVE : refresh both folders
                        updateFolder(null, itemsPayload.getUniverse(), itemsPayload.getId(), false);
                        updateFolder(null, itemsPayload.getUniverse(), itemsPayload.getPath(), false);
                    }
                    break;
                case OFFLINE_REFRESH_ONE_TAG:
                    // Outside searches the folder is reloaded; in every case the changed row is
                    // then patched in both adapters.
                    if (currentAction == null || currentAction.getType() != ActionType.SEARCH) {
                        openFolder(folderId, false, ListViewSlider.SlideDirection.None);
                    }
                    refreshAdapterItem((FileDto) payload.getExtra());
                    break;
                case OFFLINE_REFRESH_SEVERAL_TAGS:
                    // In a search, the lists show loading and SearchManager resumes the search;
                    // outside a search, the folder reloads.
                    if (currentAction != null && currentAction.getType() == ActionType.SEARCH) {
                        showLoading();
                        SearchManager.getInstance().resumeSearch(false);

                    } else {
                        openFolder(folderId, false, ListViewSlider.SlideDirection.None);
                    }
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            LOG.error("", "", e);
            onRefreshMenus();
        }
    }

    /**
     * Replaces the changed item in each present adapter and notifies it, so the row redraws
     * without a new cache query.
     */
    private void refreshAdapterItem(FileDto modifiedItem) {
        TabFragments fragmentPlateList = tabManager.getCurrentFragments();

        if (fragmentPlateList != null) {
            if (fragmentPlateList.primaryFragment != null) {
                SelectableCursorAdapter cursorAdapter = ((UniversFragment) fragmentPlateList.primaryFragment).getAdapter();

                if (cursorAdapter != null) {
                    cursorAdapter.replaceItem(modifiedItem);
                    cursorAdapter.notifyDataSetChanged();
                }
            }

            if (fragmentPlateList.secondaryFragment != null) {
                SelectableCursorAdapter cursorAdapter = ((UniversFragment) fragmentPlateList.secondaryFragment).getAdapter();

                if (cursorAdapter != null) {
                    cursorAdapter.replaceItem(modifiedItem);
                    cursorAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Undoes the registrations made in onResume, closes the cache-full popup and rebuilds the
     * menu.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remove the selection listener
        SelectionManager.setListener((SelectionListener) null);

        // Dismiss pop-up for cache full
        PopupManager.getInstance().closePopup(this, PopupType.CACHE_FULL_DIALOG);

        TopicBroadcaster.getInstance().removeObserver("offline", this);

        onRefreshMenus();
    }

    /**
     * Refreshes through UploadNotifyRunnable only when the item fits what is shown. A null kind,
     * null current universe or null category skips the type test; a null universe on either side,
     * or MY_DISK on either side, skips the universe test. Example: a kind that differs from a
     * non-null fileCategory aborts with a log. With refreshView, the runnable waits the
     * refreshTimerAfterUpload milliseconds read from a string resource; otherwise it runs now.
     */
    private void updateFolder(MediaType fileKind, Universe fileUniverse, String idFolder, boolean refreshView) {
        Universe currentUniverse = ActionStackManager.getInstance().getCurrentUniverse();

        // Check if current displayed type is the same than transferred file
        if (fileKind == null || currentUniverse == null || currentUniverse.fileCategory == null || currentUniverse.fileCategory == fileKind) {
            // Check if current displayed universe is the same than transferred file
            if (fileUniverse == null || currentUniverse == null || fileUniverse == Universe.MY_DISK || currentUniverse == Universe.MY_DISK || fileUniverse == currentUniverse) {
                Runnable uploadNotifyRunnable = new UploadNotifyRunnable(this, idFolder);

                if (refreshView) {
                    int pauseInMillis = Integer.parseInt(MyCo.getAppContext().getResources().getString(R.string.refreshTimerAfterUpload));
                    Handler handler = new Handler();
                    handler.postDelayed(uploadNotifyRunnable, pauseInMillis);

                } else {
                    uploadNotifyRunnable.run();
                }

            } else {
                LOG.debug("updateFolder", "Transferred file source univers (" + fileUniverse + ") is not for current univers (" + currentUniverse + "), abort folder refresh");
            }

        } else {
            LOG.debug("updateFolder", "Transferred file type (" + fileKind + ") is not for current univers (" + currentUniverse + "), abort folder refresh");
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Menu Action
    //////////////////////////////////////////////////////////////////////////

    @Override
    public boolean canGoBack() {
        // Back order: an active file mode is cancelled; otherwise an expanded search field
        // collapses. Failing that, in a search or a tree tab the top action is popped and the one
        // below is shown sliding left, or the dashboard opens when none remains. Any other case
        // opens the dashboard. Returns false in every branch.
        if (actionModeState != FileAction.NONE) {
            cancelActionMode();

        } else {
            ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();

            if (this.searchExpanded) {
                this.collapseRequested = true;

                if (this.searchMenuItem != null) {
                    MenuItemCompat.collapseActionView(this.searchMenuItem);
                }

            } else if ((currentAction != null && currentAction.getType() == ActionType.SEARCH) || isTreeViewTab(tabHost.getCurrentTabTag())) {
                ActionToStack previousAction = ActionStackManager.getInstance().pollAction();
                // "" is used when nothing was popped, and is passed to setTabTag.
                String previousTag = (previousAction != null) ? previousAction.getIdFolder() : "";

                ActionToStack lastAction = ActionStackManager.getInstance().getCurrentAction();

                if (lastAction != null) {
                    switchToAction(lastAction, ListViewSlider.SlideDirection.Left);
                    if (breadCrumb != null) {
                        breadCrumb.setFolders(ActionStackManager.getInstance().getBreadcrumb());
                    }

                    this.setTabTag(previousTag);

                } else {
                    openDashboard();
                }

            } else {
                openDashboard();
            }
        }

        return false;
    }

    /**
     * Starts the dashboard with a left push animation and finishes this activity, so back does not
     * return here.
     */
    final void openDashboard() {
        Intent clDashboard = new Intent(this, DashboardActivity.class);
        startActivity(clDashboard);
        this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        this.finish();
    }

    @Override
    public void onDialogShow(PopupType popUpType) {
    }

    @Override
    public void onDialogDismiss(PopupType popUpType) {
    }

    /**
     * Calls super first, then acts by popup type. DELETE_ALERT positive deletes selectedItems;
     * GENERIC validates the name and creates a folder; RENAME_ALERT validates and renames.
     * SHARE_FOLDER_DIALOG shares or cancels, and CACHE_FULL_DIALOG opens settings or clears
     * offline tags.
     */
    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupType popUpType, ButtonType button) {
        String fileExt = null;
        super.onDialogButton(dialogHolder, popUpType, button);

        if (popUpType == PopupType.DELETE_ALERT) {
            if (button == ButtonType.POSITIVE) {
                deleteItems(this.selectedItems);
            }
        }

        if (popUpType == PopupType.GENERIC) { // Create a folder

            if (button == ButtonType.POSITIVE) {
                // The folder name is trimmed. Empty names and names with invalid characters give a
                // toast and leave the popup open, since autoDismiss is off.
                String editString = inputField.getText().toString().trim();

                if (editString.equals("")) {
                    CloudUtils.showToastMessage(getString(R.string.folderCreationEmptyName), Toast.LENGTH_LONG);

                } else {
                    if (CloudUtils.containsInvalidChars(editString)) {
                        CloudUtils.showToastMessage(getString(R.string.folderCreationForbiddenChars), Toast.LENGTH_LONG);

                    } else {
                        PopupManager.getInstance().dismissActivityPopups(this);
                        // The folder is created inside the current action's folder; with no
                        // action, a toast says it cannot be created.
                        if (ActionStackManager.getInstance().getCurrentAction() != null) {
                            new CreateFolderTask(UniversFragmentActivity.this, ActionStackManager.getInstance().getCurrentAction().getIdFolder(), editString, ActionStackManager.getInstance().getCurrentUniverse()).execute();

                        } else {
                            CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.cantCreateFolder), Toast.LENGTH_LONG);
                        }
                    }
                }

            } else if (button == ButtonType.NEGATIVE) {
                PopupManager.getInstance().closePopup(this, PopupType.GENERIC);
            }

            // Clears any restored text, whichever button was pressed.
            this.pendingInputText = null;
        }

        if (popUpType == PopupType.RENAME_ALERT) {
            if (button == ButtonType.POSITIVE) {
                // selectedItems is empty after recreation, so the item is then found by fileId,
                // first as a file and then as a folder.
                CloudItem fileModel = (selectedItems != null && !selectedItems.isEmpty()) ? selectedItems.get(0) : CacheManager.getInstance().getFileById(fileId);
                if (fileModel == null) {
                    fileModel = CacheManager.getInstance().getFolderById(fileId);
                }

                // Unlike the folder-creation text, this text is not trimmed.
                String editString = inputField.getText().toString();

                // Only files keep their extension: fileExt comes from the old name and is passed
                // to RenameTask separately, while folders pass null. Example: if getFileExtension
                // yields pdf and the typed text is notes, the log reads notes.pdf.
                if (fileModel instanceof FileDto) {
                    // Keep the previous extension
                    fileExt = StorageUtils.getFileExtension(fileName);

                    if (!("".equals(fileExt))) {
                        LOG.info("getRenameFilePopUp", "Rename file from '" + fileName + "' to '" + editString + "." + fileExt + "'");

                    } else {
                        LOG.info("getRenameFilePopUp", "Rename file from '" + fileName + "' to '" + editString + "'");
                    }
                }

                if ("".equals(editString)) {
                    CloudUtils.showToastMessage(getString(R.string.folderCreationEmptyName), Toast.LENGTH_LONG);

                } else {
                    if (CloudUtils.containsInvalidChars(editString)) {
                        CloudUtils.showToastMessage(getString(R.string.folderCreationForbiddenChars), Toast.LENGTH_LONG);

                    } else {
                        new RenameTask(this, editString, fileExt, fileModel).execute();
                    }
                }
            }

        } else if (popUpType == PopupType.SHARE_FOLDER_DIALOG) {
            if (button == ButtonType.POSITIVE) {
                // A ticked remember box stores false in ShareFolderPopupRemember, which shareItems
                // reads, so the warning does not appear again.
                if (dialogHolder.getResult()) {
                    LOG.debug("onPopupButtonClick", "Remember me checked - don't display the popup again");

                    PreferencesEditor editor = PreferencesManager.getInstance().edit();
                    editor.putBoolean(PreferenceKey.ShareFolderPopupRemember, false);
                    editor.commit();
                }

                LOG.debug("onPopupButtonClick", "Share folder confirmed");

                // Shares the selectedItems snapshot, not a list passed to shareItems.
                shareTo(selectedItems, this.shareActionMode);

            } else {
                // Cancelling clears the pending share kind.
                this.shareActionMode = FileAction.NONE;
                LOG.debug("onPopupButtonClick", "Share folder canceled");
            }

        } else if (popUpType == PopupType.CACHE_FULL_DIALOG) {
            if (button == ButtonType.POSITIVE) {
                TrackingManager.getInstance().trackCacheFullOk();

                PopupManager.getInstance().closePopup(this, PopupType.CACHE_FULL_DIALOG);

                Intent launchParams = new Intent(UniversFragmentActivity.this, GlobalSettingActivity.class);
                launchParams.putExtra("FINISH_ONLY", OpenSource.fromUniversFragment);
                startActivity(launchParams);

                this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            } else {
                TrackingManager.getInstance().trackCacheFullCancel();

                // As user chose not to set a bigger cache size; remove all offline tags
                OfflineFileManager.getInstance().reset();
            }
        }
    }

    /**
     * Layout resource flags can differ between configurations, so the breadcrumbs and the detail
     * pane are re-evaluated and the tab reloaded before the base call.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        refreshCurrentTab();
        tabManager.reloadCurrentTab();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * A submitted query starts a search from one character on, and the keyboard is hidden only
     * when a search was started. Queries are ignored while a file mode is active.
     */
    @Override
    public boolean onQueryTextSubmit(String term) {
        boolean result = false;

        if (actionModeState == FileAction.NONE) {
            lastSearchQuery = term;
            result = runSearch(term, 1);

            if (result) {
                String serviceName = Context.INPUT_METHOD_SERVICE;
                InputMethodManager imm = (InputMethodManager) getSystemService(serviceName);

                if (imm != null && this != null && this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }

        return result;
    }

    /**
     * Live search starts at three characters: "ab" does nothing, "abc" starts a search, and each
     * further change starts another one.
     */
    @Override
    public boolean onQueryTextChange(String term) {
        boolean result = false;

        if (actionModeState == FileAction.NONE) {
            lastSearchQuery = term;
            result = runSearch(term, 3);
        }

        return result;
    }

    /**
     * Returns true only when a search was started. The flat tab searches files across all origins;
     * tree tabs search files and folders in the current folder's backend, hub or cloud. Results
     * arrive as SEARCH_TASK_FINISHED in handleTopicMessage.
     */
    private boolean runSearch(String term, int minSize) {
        boolean isOk = false;

        NodeKind selectedTypes;
        SearchTask.SearchOrigin origin;

        if (term.length() >= minSize) {
            TrackingManager.getInstance().trackSearch();

            if ("univers.flatView".equals(tabHost.getCurrentTabTag())) {
                selectedTypes = NodeKind.File;
                origin = SearchTask.SearchOrigin.all;

            } else {
                selectedTypes = NodeKind.Both;
                origin = (CacheManager.getInstance().findFolder(getCurrentFolderId()).getSource() == Backend.HUB) ? SearchTask.SearchOrigin.hub : SearchTask.SearchOrigin.cloud;
            }

            // Launch search result
            LOG.info("onQueryTextSubmit", "Launch search '" + term + "' in folder '" + getCurrentFolderId() + "'");
            SearchManager.getInstance().startSearch(ActionStackManager.getInstance().getCurrentUniverse(), getCurrentFolderId(), selectedTypes, term, origin);

            applyUpdateEvent(ListEvent.UpdateListFolderBegin);
            showLoading();
            isOk = true;
        }

        return isOk;
    }

    /**
     * Method switchToAction : display the given action (folder path or search result)
     */
    public void switchToAction(ActionToStack currentAction, ListViewSlider.SlideDirection direction) {
        // Shows an action. A null action goes to the universe root; a search action shows its
        // cursors in both fragments; a path action closes the search field and opens its folder.
        // The layout is then refreshed and the action stored in currentAction.
        if (currentAction == null) {
            LOG.error("switchToAction", "Current action is null : show root of universe");

            // Hub users start at the Root special folder, loaded with fromError true. Other users
            // start at the universe root from the cache, or through FolderLoadTask when none is
            // cached.
            if (UserJourneyManager.getInstance().hasHubFolder()) {
                FolderDao cloudFolder = CacheManager.getInstance().getSpecialFolder(FolderType.Root);
                ActionStackManager.getInstance().pushIdFolder(cloudFolder.getId());
                setIdFolder(cloudFolder.getId(), true, direction, false, true);

            } else {
                FolderDto folder = CacheManager.getInstance().getRootFolder(ActionStackManager.getInstance().getCurrentUniverse());

                if (folder != null) {
                    ActionStackManager.getInstance().pushIdFolder(folder.getId());
                    openFolder(folder.getId(), true, direction);

                } else {
                    LOG.warn("launchValidateAction", "Root folder for universe " + ActionStackManager.getInstance().getCurrentUniverse() + " is null");
                    openFolder(null, true, direction);
                }
            }

            // Reads back the action just pushed, so the currentAction stored below is that action.
            currentAction = ActionStackManager.getInstance().getCurrentAction();

        } else {
            if (currentAction.getType() == ActionType.SEARCH) {

                // No slide when the search data is already ready or the previous action was also a
                // search.
                if (SearchManager.getInstance().isDataReady() || ActionToStack.isSameType(this.currentAction, currentAction)) {
                    direction = ListViewSlider.SlideDirection.None;
                }

                // The title shows the search total and the query through the resultsFor string.
                getSupportActionBar().setTitle(getString(R.string.resultsFor, currentAction.getTotalSearchCount(), currentAction.getRequest()));

                TabFragments fragmentPlateList = tabManager.getCurrentFragments();
                if (fragmentPlateList != null) {
                    if (fragmentPlateList.primaryFragment != null) {
                        ((UniversFragment) fragmentPlateList.primaryFragment).browseSearchResults(currentAction.getFileCursor(), currentAction.getFolderCursor(), direction);
                    }

                    if (fragmentPlateList.secondaryFragment != null) {
                        ((UniversFragment) fragmentPlateList.secondaryFragment).browseSearchResults(currentAction.getFileCursor(), currentAction.getFolderCursor(), direction);
                    }
                }

                updateClipboardControls();

            } else {
                this.collapseRequested = true;

                // Close search
                if (this.searchMenuItem != null) {
                    MenuItemCompat.collapseActionView(this.searchMenuItem);
                }

                // A search still on the stack keeps its results title; otherwise the universe
                // label is shown.
                if (ActionStackManager.getInstance().hasSearch()) {
                    ActionToStack lastAction = ActionStackManager.getInstance().getSearchAction();

                    if (lastAction != null) {
                        setTitle(getString(R.string.resultsFor, lastAction.getTotalSearchCount(), lastAction.getRequest()));
                    }

                } else {
                    // Sub folder from current Universe
                    Universe universe = ActionStackManager.getInstance().getCurrentUniverse();
                    if (universe != null) {
                        getSupportActionBar().setTitle(universe.labelRes);
                    }
                }

                setIdFolder(currentAction.getIdFolder(), true, direction, false, false);
            }
        }

        refreshCurrentTab();

        // Store currentAction
        this.currentAction = currentAction;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles a picked file (code 1) and camera captures (100 for image, 200 for video) by queuing
     * an upload to getDefaultDestinationFolder. Code 100 is handled even without data, since the
     * image goes to cameraImageUri, which was passed as EXTRA_OUTPUT. Only RESULT_OK is handled,
     * and failures show a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((data != null) || (requestCode == 100)) {

            if (resultCode == Activity.RESULT_OK) {

                if (requestCode == 1) {
                    try {
                        Uri uri = data.getData();

                        LOG.warn("[onActivityResult] Uri = " + uri);

                        // A null or empty URI gets the same toast as an unreadable one.
                        if ((uri != null) && (uri.toString().length() > 0)) {
                            MediaContent content = MediaContent.parse(this, uri);

                            if ((content == null) || !content.isValid()) {
                                LOG.error("onActivityResult", "Unable to parse URI");
                                CloudUtils.showToastMessage(getString(R.string.pickedMediaNotCached), Toast.LENGTH_LONG);

                            } else {
                                FileTransferDao transferSource = new FileTransferDao();

                                transferSource.setName(content.getName());

                                // A null destination, such as a tree folder missing from the
                                // cache, gives a general error toast and nothing is queued.
                                FolderDto selectedFolder = getDefaultDestinationFolder();

                                if (selectedFolder == null) {
                                    LOG.error("onActivityResult", "Destination folder does not exists !");
                                    CloudUtils.showToastMessage(getString(R.string.erreur_general), Toast.LENGTH_LONG);

                                } else {
                                    transferSource.setDestination(selectedFolder.path);
                                    transferSource.setAction(TransferCategory.Upload);
                                    transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());
                                    transferSource.setUri(uri.toString());
                                    transferSource.setSize(content.getSize());
                                    transferSource.setFileType(MediaType.fromName(content.getMediaType()));

                                    // Add to Service
                                    FileTransferManager.getInstance().addFile(transferSource);
                                    AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this, false), TaskUniqueness.unique_keep_new);
                                }
                            }

                        } else {
                            LOG.error("onActivityResult", "URI is empty");
                            CloudUtils.showToastMessage(getString(R.string.pickedMediaNotCached), Toast.LENGTH_LONG);
                        }

                    } catch (Exception e) {
                        LOG.error("onActivityResult", "Unable to add file", e);
                        CloudUtils.showToastMessage(getString(R.string.pickedMediaNotCached), Toast.LENGTH_LONG);
                    }

                } else if (requestCode == 100 || requestCode == 200) {
                    TrackingManager.getInstance().trackCaptureMedia();

                    try {
                        Uri uri;

                        // URI source: code 100 uses cameraImageUri. Code 200 uses it only under
                        // the same SDK and model test that made openCamera set an output URI, and
                        // otherwise uses the returned data URI.
                        if (requestCode == 100) {
                            uri = cameraImageUri;

                        } else if (Build.VERSION.SDK_INT > 17 && Build.MODEL.toLowerCase().contains("nexus")) {
                            uri = cameraImageUri;

                        } else {
                            uri = data.getData();
                        }

                        // Force gallery to scan the created file
                        CloudUtils.scanMediaFile(this, uri.getPath());

                        LOG.info("[onActivityResult] Uri = " + uri);
                        MediaContent content = MediaContent.parse(getApplicationContext(), uri);

                        if ((content == null) || !content.isValid()) {
                            CloudUtils.showToastMessage(getString(R.string.invalidSource), Toast.LENGTH_LONG);

                        } else {
                            FileTransferDao transferSource = new FileTransferDao();
                            transferSource.setName(content.getName());

                            FolderDto selectedFolder = getDefaultDestinationFolder();

                            if (selectedFolder == null) {
                                LOG.error("onActivityResult", "Destination folder  does not exists !");
                                CloudUtils.showToastMessage(getString(R.string.erreur_general), Toast.LENGTH_LONG);

                            } else {
                                transferSource.setDestination(selectedFolder.path);
                                transferSource.setAction(TransferCategory.Upload);
                                transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());
                                transferSource.setUri(uri.toString());
                                transferSource.setSize(content.getSize());
                                transferSource.setFileType(MediaType.fromName(content.getMediaType()));

                                // Add to Service
                                FileTransferManager.getInstance().addFile(transferSource);
                                AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this, false), TaskUniqueness.unique_keep_new);
                            }
                        }

                    } catch (Exception e) {
                        LOG.info("onActivityResult", "", e);
                        CloudUtils.showToastMessage(getString(R.string.erreur_general), Toast.LENGTH_LONG);
                    }
                }
            }
        }
    }

    // Return the folder where to upload files
    private FolderDto getDefaultDestinationFolder() {
        // Tree tabs upload into the current folder, which is null if not cached; other tabs upload
        // into the dashboardUploadSubfolder under the CloudATrier special folder. That key is
        // rootFolder.getPathToRoot() joined to the subfolder name with no separator added. If the
        // cache lacks it, a placeholder FolderDto carries the key as id, name and path; the
        // callers here read only its path.
        FolderDto folderRes;
        if (isTreeViewTab(tabHost.getCurrentTabTag())) {
            folderRes = CacheManager.getInstance().getFolderById(this.folderId);

        } else {
            FolderDao rootFolder = CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier);

            if (rootFolder == null) {
                LOG.error("getDefaultDestinationFolder", "The CloudATrier folder can't be find...");
                folderRes = null;

            } else {
                String dir = getString(R.string.dashboardUploadSubfolder);

                // If the sub folder does not exist yet, the backend will create it
                folderRes = CacheManager.getInstance().findFolderByExternalId(rootFolder.getPathToRoot() + dir);
                if (folderRes == null) {
                    LOG.debug("getDefaultDestinationFolder", "Destination folder '" + rootFolder.getPathToRoot() + dir + "' does not exists. It will be created by backend");

                    folderRes = new FolderDto();
                    folderRes.setId(rootFolder.getPathToRoot() + dir);
                    folderRes.setName(rootFolder.getPathToRoot() + dir);
                    folderRes.path = rootFolder.getPathToRoot() + dir;
                }
            }
        }

        return folderRes;
    }

    /**
     * Sends one screen hit per known universe, then a flat or tree hit for the tab. Other
     * universes get only the tab hit, and a null argument is logged instead.
     */
    public void trackUniverse(Universe universe, String currentTag) {
        if (universe != null && currentTag != null) {
            switch (universe) {
                case MY_DISK:
                    TrackingManager.getInstance().showAllMyFiles();
                    break;
                case PHOTO:
                    TrackingManager.getInstance().showPhotos();
                    break;
                case MUSIC:
                    TrackingManager.getInstance().showMusic();
                    break;
                case VIDEO:
                    TrackingManager.getInstance().showVideos();
                    break;
                case DOCUMENT:
                    TrackingManager.getInstance().showDocuments();
                    break;
                default:
                    break;
            }

            if (currentTag.equals("univers.flatView")) {
                TrackingManager.getInstance().trackFlatView(this);

            } else {
                TrackingManager.getInstance().trackTreeView(this, currentTag);
            }

        } else {
            LOG.error("tracking", "universe:" + universe + "; tab:" + currentTag);
        }
    }

    @Override
    public void onShareSuccess() {
    }

    @Override
    public void onShareError() {
    }

    @Override
    public void onShareCancel() {
    }

    @Override
    public void onShowControls() {
        openFolderAndSelect(ActionStackManager.getInstance().getCurrentAction().getIdFolder(), true, ListViewSlider.SlideDirection.None, true);
    }

    @Override
    public void onResult(String fileId, int curImgAngle, int newImgAngle, int deltaAngle, boolean finished) {
        if (finished) {
            FileDto model = CacheManager.getInstance().getFileById(fileId);

            if (model == null) {
                LOG.error("onRotationFinished", "File ID '" + fileId + "' not founded");

            } else {
                // Clean all thumb
                LOG.debug("rotateImage", "Remove thumbnail");
                CacheManager.getInstance().deleteLocalThumb(model);

                // Load new thumbnail
                LOG.debug("rotateImage", "Update thumbnail from adapter cache");
                model.setLocalThumb(null);

                refreshAdapterItem(model);
            }
        }
    }

    /**
     * Thread that runs a FACEBOOK or COPY_PASTE share. The constructor, on the caller's thread,
     * fills paths and types for each item. A null list leaves them null, and run then only resets
     * the share kind and closes the loading popup. run reads the activity's shareActionMode at the
     * moment it runs.
     */
    private class ShareTask extends Thread {
        String[] paths;
        String[] types;
        List<CloudItem> items;

        public ShareTask(List<CloudItem> items) {
            if (items == null) {
                LOG.error("ShareThread", "Checked items are null");
                CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);

            } else {
                this.items = items;
                paths = new String[items.size()];
                types = new String[items.size()];

                for (int i = 0; i < items.size(); i++) {
                    CloudItem item = items.get(i);

                    if (item instanceof FileDto) {
                        // Files take their path from the cached copy, or "" when it is missing;
                        // folders use their own path.
                        FileDto file = CacheManager.getInstance().getFileById(item.getId());

                        if (file == null) {
                            LOG.error("shareTo", "Real file for ID " + item.getId() + " does not exists");
                            paths[i] = "";
                        } else {
                            paths[i] = file.path;
                        }
                        types[i] = "FILE";

                    } else if (item instanceof FolderDto) {
                        paths[i] = item.path;
                        types[i] = "FOLDER";
                    }
                }
            }
        }

        @Override
        public void run() {
            if (paths != null && types != null) {
                switch (UniversFragmentActivity.this.shareActionMode) {
                    case FACEBOOK:
                        try {
                            // Only files are shared, with one shareContent call per file id; an
                            // exception stops the loop and shows a toast.
                            for (CloudItem item : this.items) {
                                if (item instanceof FileDto) {
                                    UniversFragmentActivity.this.facebookShare.shareContent(item.getId());
                                }
                            }

                        } catch (Exception e) {
                            LOG.error("run", "Unable to post on facebook", e);
                            CloudUtils.showToastResource(R.string.shareError, Toast.LENGTH_LONG);
                        }
                        break;
                    case COPY_PASTE:
                        // Builds the path and type lists from the items themselves, with "FOLDER"
                        // or "FILE" per item, and hands them to CopyToClipboardTask.
                        if (items.size() > 0) {
                            List<String> sharedPath = new LinkedList<String>();
                            List<String> sharedType = new LinkedList<String>();

                            for (CloudItem item : items) {
                                sharedPath.add(item.path);
                                sharedType.add((item instanceof FolderDto ? "FOLDER" : "FILE"));
                            }

                            String[] sharedPathArray = sharedPath.toArray(new String[0]);
                            String[] sharedTypeArray = sharedType.toArray(new String[0]);

                            new CopyToClipboardTask(UniversFragmentActivity.this, sharedPathArray, sharedTypeArray).execute();
                        }
                        break;
                    default:
                        break;
                }

                // The share kind is reset in every branch.
                UniversFragmentActivity.this.shareActionMode = FileAction.NONE;
                PopupManager.getInstance().dismissActivityPopups(UniversFragmentActivity.this);

            } else {
                UniversFragmentActivity.this.shareActionMode = FileAction.NONE;
                PopupManager.getInstance().closePopup(UniversFragmentActivity.this, PopupType.LOADING);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        final Universe currentUniverse = Universe.fromId(itemPosition);
        TrackingManager.getInstance().trackHomeFilter(currentUniverse);

        navAdapter.setSelectedUniverse(currentUniverse);
        ActionStackManager.getInstance().setCurrentUniverse(currentUniverse);
        setIdFolder(this.folderId, true, ListViewSlider.SlideDirection.None, false, false);

        return true;
    }

    /**
     * Queues one file or folder download, like the bulk path of executeActionMode but without its
     * count limit; null does nothing. The check task starts after any non-null item.
     */
    public void downloadItem(CloudItem item) {
        if (item != null) {
            FileTransferDao transferSource = new FileTransferDao();

            if (item instanceof FileDto) {
                FileDto fileModel = (FileDto) item;
                transferSource.setAction(TransferCategory.Download);
                transferSource.setDestination(StorageUtils.getDownloadFolder(this));

                String destinationPath = fileModel.path;

                if (destinationPath.startsWith("/")) {
                    destinationPath = destinationPath.replaceFirst("/", "");
                }

                transferSource.setRemotePath(destinationPath);

                transferSource.setName(fileModel.getName());
                transferSource.setSize(fileModel.size);
                transferSource.setFileType(fileModel.type);
                transferSource.setSource(fileModel.getSource());
                transferSource.setFileId(fileModel.getId());
                transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());

                if (fileModel.getLocalName() != null) {
                    transferSource.setLocalPath(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + fileModel.getLocalName());
                }

                FileTransferManager.getInstance().addFile(transferSource);

            } else if (item instanceof FolderDto) {
                FolderDto folderModel = (FolderDto) item;

                transferSource.setAction(TransferCategory.Download);
                transferSource.setRemotePath(folderModel.getId());
                transferSource.setSource(folderModel.getSource());
                transferSource.setName(folderModel.getName());
                transferSource.setDestination(folderModel.path);
                transferSource.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());

                FileTransferManager.getInstance().addFolderItem(transferSource);
            }

            AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this, false), TaskUniqueness.unique_keep_new, null);
        }
    }

    /**
     * Image capture runs in the PHOTO universe or for the image item; video capture runs in VIDEO
     * or for the video item. The universe test comes first, so in PHOTO every camera item captures
     * an image. The image URI is created before launch and stored in cameraImageUri for code 100,
     * and a null URI shows a toast. Video (code 200) gets an output URI only on SDK above 17 with
     * a matching model. A SecurityException is only logged.
     */
    public void openCamera(int menuItemId) {
        // Create the Uri now; as it will be processed after image is captured (onActivityResult)
        if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.PHOTO || menuItemId == R.id.upload_camera_image) {
            this.cameraImageUri = CloudUtils.getOutputMediaUri(1);

            if (cameraImageUri != null) {
                Intent clIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                clIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

                try {
                    startActivityForResult(clIntent, 100);

                } catch (SecurityException e) {
                    LOG.error("onOptionItemSelected", "Camera Permission not Granted to open camera");
                }

            } else {
                CloudUtils.showToastMessage(getString(R.string.anErrorHasOccuredMessage), Toast.LENGTH_LONG);
            }

        } else if (ActionStackManager.getInstance().getCurrentUniverse() == Universe.VIDEO || menuItemId == R.id.upload_camera_video) {
            Intent cmIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            cmIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

            if (Build.VERSION.SDK_INT > 17 && Build.MODEL.toLowerCase().contains("nexus")) {
                // Define the storage to get the video file from the intent
                this.cameraImageUri = CloudUtils.getOutputMediaUri(2);

                if (cameraImageUri != null) {
                    cmIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                }
            }

            try {
                startActivityForResult(cmIntent, 200);

            } catch (SecurityException e) {
                LOG.error("onOptionItemSelected", "Camera Permission not Granted to open camera");
            }
        }
    }

    /**
     * Replays the action behind each request code once all permissions are granted: 7 replays the
     * upload item, 1 the pending item or the download item, and 6 the camera with the last item
     * id. A refusal shows a short toast, and other codes go to BaseActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 7:
                if (PermissionUtils.allGranted(grantResults)) {
                    onOptionsItemSelected(this.uploadMenuItem);

                } else {
                    Toast.makeText(this, getResources().getString(R.string.add_file_permission_needed), Toast.LENGTH_SHORT).show();
                }
                break;

            case 1:
                if (PermissionUtils.allGranted(grantResults)) {
                    if (this.downloadPending) {
                        downloadItem(this.pendingDownloadItem);

                    } else {
                        onOptionsItemSelected(this.downloadMenuItem);
                    }

                } else {
                    Toast.makeText(this, getResources().getString(R.string.download_file_permission_needed), Toast.LENGTH_SHORT).show();
                }
                break;

            case 6:
                if (PermissionUtils.allGranted(grantResults)) {
                    openCamera(this.lastMenuItemId);

                } else {
                    Toast.makeText(this, getResources().getString(R.string.camera_upload_permission_needed), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
