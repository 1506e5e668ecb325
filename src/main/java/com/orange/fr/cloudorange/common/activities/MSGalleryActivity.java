/*
 * Lets the user pick media albums, media items or files from local storage, and either queues the
 * chosen files for upload or hands the selection state back to the caller. A MultiSelectManager
 * holds the checked items and paths; each change sets ready to false and starts an asynchronous
 * count, which comes back through onIndexSelected and is posted to the UI thread. updateItemCount
 * stores that count, sets ready again and enables validation only when something is checked. If
 * validation is requested before the count arrives, validationPending records it. Navigation
 * rebuilds the list through loadView, which swaps a list or grid into listLayout at index 0, with
 * the empty view after it.
 */
package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.adapter.MediaAdapter;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.model.CheckState;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.IndexListener;
import com.orange.fr.cloudorange.common.support.MultiSelectManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.utilities.OverScrollUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;
import com.orange.fr.cloudorange.common.views.CheckableGridView;

import java.util.List;

public class MSGalleryActivity extends BaseDeepLinkActivity implements IndexListener {

    static final AppLogger logger = AppLogger.forClass(MSGalleryActivity.class);

    /** The column count. */
    private int columnCount;
    /**
     * Latest selected-item count; it decides whether quitting asks for confirmation and is checked
     * against the upload limit in submitSelection.
     */
    private int itemCount;

    /** Base path for all files displayed in the view. */
    private static final String basePath = StorageUtils.getDefaultStoragePath()+"/";

    /**
     * Owns the selection, its saved state, the URI prefix of selected files and the background
     * counting of selected items.
     */
    MultiSelectManager selectionManager;

    /**
     * The list or grid currently at index 0 of listLayout; null until loadView or
     * showCheckableGrid installs one.
     */
    private AbsListView currentView;

    private TextView pathView;
    private String albumId = null;
    /**
     * Set by loadView from its path argument, so for file browsing it holds the folder path shown,
     * and null means the root.
     */
    private String albumName = null;
    /**
     * External id of the target folder, extended with the sub-folder when one is given; used as
     * the URI prefix of selected files.
     */
    private String folderId;
    private MediaItemProvider mediaItemProvider;
    MediaFilter mediaFilter;
    /**
     * Null while showing the media album root; for file browsing it holds the folder whose path
     * canGoBack climbs from.
     */
    FolderItem currentFolder;
    private View emptyView;
    private ImageButton validateButton;
    /**
     * False from the moment a selection change starts a recount until updateItemCount receives the
     * result.
     */
    private boolean ready = false;
    boolean validationPending = false;
    private boolean fromDashboard = false;

    /**
     * syncSelection is passed to MultiSelectManager and also skips folder prefix resolution;
     * flatSelection shows one flat checkable grid instead of albums; startAuto decides between
     * queuing the upload and returning the selection.
     */
    private Boolean syncSelection = false;
    Boolean flatSelection = false;
    private Boolean startAuto = true;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate, including the capitalised
        // "SyncSelection".
        outState.putSerializable("type", this.mediaFilter);
        outState.putBoolean("fromDashboard", this.fromDashboard);
        outState.putBoolean("flatSelection", this.flatSelection);
        outState.putBoolean("SyncSelection",this.syncSelection);
        outState.putBoolean("startAuto", this.startAuto);
        outState.putString("albumID", this.albumId);
        outState.putString("albumName", this.albumName);
        outState.putString("IDFolder", this.folderId);
        outState.putInt("itemCount", this.itemCount);
        outState.putSerializable("album", this.currentFolder);
        this.selectionManager.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        TrackingManager.getInstance().trackGalleryAdd(this);

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.themeResId = R.style.Myco_MSGallery;
        // The deep-link base class is initialised before the layout is set.
        super.onDeepLinkCreate(savedInstanceState, DeepLinkTarget.AddFiles);
        setContentView(R.layout.activity_msgallery);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.view_msgallery_action_bar);

        pathView = (TextView) findViewById(R.id.path);

        // get validate button
        validateButton = (ImageButton) findViewById(R.id.validateBtn);

        // get cancel button
        ImageButton cancelButton = (ImageButton) findViewById(R.id.cancelBtn);

        // get items count
        Button itemCountText = (Button) findViewById(R.id.itemCount);
        itemCountText.setOnClickListener(new SelectionMenuListener(this));

        // Button listeners
        validateButton.setOnClickListener(new GalleryRefreshListener(this));
        cancelButton.setOnClickListener(new GalleryActionListener(this));

        mediaItemProvider = MediaItemProvider.getInstance();

        // A saved bundle restores the previous screen state; otherwise every setting comes from
        // the launching intent.
        if (savedInstanceState != null) {

            // restore states
            this.currentFolder = (FolderItem) savedInstanceState.getSerializable("album");
            this.mediaFilter = (MediaFilter) savedInstanceState.getSerializable("type");
            this.albumId = savedInstanceState.getString("albumID");
            this.albumName = savedInstanceState.getString("albumName");
            this.itemCount = savedInstanceState.getInt("itemCount");
            this.folderId = savedInstanceState.getString("IDFolder");
            this.fromDashboard = savedInstanceState.getBoolean("fromDashboard");
            this.syncSelection = savedInstanceState.getBoolean("SyncSelection",false);
            this.flatSelection = savedInstanceState.getBoolean("flatSelection",false);
            this.startAuto = savedInstanceState.getBoolean("startAuto",true);

            // The checked elements are saved 
            this.selectionManager = new MultiSelectManager(mediaFilter, syncSelection, savedInstanceState);
            this.selectionManager.setUriPrefix(this.folderId);
            updateItemCount(itemCount);
            this.selectionManager.startGetSelectedItems(MSGalleryActivity.this);

            if( flatSelection )
                showCheckableGrid();
            else
                loadView(albumName,albumId);
        }
        else{
            // get intent parameters
            Bundle intentValues = getIntent().getExtras();

            // The media type to fetch
            mediaFilter = (MediaFilter) getIntent().getExtras().getSerializable("type");

            // Get previous checked items if applicable
            syncSelection = intentValues.getBoolean("SyncSelection",false);

            // Select files mode
            flatSelection = intentValues.getBoolean("flatSelection",false);

            // Add files immediately after validation
            startAuto = intentValues.getBoolean("startAuto",true);

            // restore previous selection state if available
            Bundle selectionState;

            // A selection state passed by the caller takes precedence; otherwise the manager is
            // created from the negation of the allSelected extra.
            if( intentValues.containsKey("selectionState") )
                selectionState= intentValues.getBundle("selectionState");
            else
                selectionState = null;

            if( selectionState != null )
                selectionManager = new MultiSelectManager(mediaFilter, syncSelection, selectionState);
            else
            {
                boolean allSelected = intentValues.getBoolean("allSelected", false);
                selectionManager = new MultiSelectManager(mediaFilter, syncSelection, !allSelected);
            }

            // Folder resolution is skipped when syncSelection is set, so the URI prefix is left
            // unset in that case.
            if (!syncSelection) {

                // The root folder to list
                String rawFolderId = getIntent().getExtras().getString("IDFolder");

                // retrieve the folder to set the URI associated to the files.
                if (rawFolderId == null) {
                    // A missing folder id falls back to the root folder "/".
                    rawFolderId = "/";
                }

                FolderDto currentFolder = CacheManager.getInstance().getFolderById(rawFolderId);
                if (currentFolder != null) {
                    // If the folder is not in the cache, folderId stays null and the prefix set
                    // below is null.
                    folderId = currentFolder.getExternalId();

                    // is the user currently browsing inside a sub-folder?
                    if ((folderId != null) && (getIntent().getExtras().getString("SubFolder") != null)) {
                        String subFolder = getIntent().getExtras().getString("SubFolder");
                        // Exactly one separator is added when only one side lacks it; for example
                        // "/Photos" and "2020" give "/Photos/2020", as do "/Photos/" and "2020".
                        if (folderId.endsWith("/") || subFolder.startsWith("/"))
                            folderId += subFolder;
                        else
                            folderId += "/" + subFolder;
                    }

                }

                // Set the prefix location for the selected files.
                selectionManager.setUriPrefix(folderId);
            }

            this.fromDashboard = getIntent().getExtras().getBoolean("fromDashboard");

            // The count starts at zero, which keeps the validate button disabled.
            updateItemCount(0);

            if( flatSelection )
                showCheckableGrid();
            else
                loadView(null,null);

        }

        // updateItemCount just set ready to true, so it is cleared again until the selected-item
        // count computed below comes back.
        setReady(false);
        this.selectionManager.startGetSelectedItems(MSGalleryActivity.this);
    }

    /**
     * Return the number of columns for one line, based on the received type The
     * type can be a folder or a file.
     *
     * @param type the type of cell
     * @return the number of columns
     */
    private int columnsFor(int type) {
        // Only the album root of a non-flat gallery uses the folder column count; album contents
        // and the flat grid use the file column count.
        return (type == 0 && !flatSelection)
                ? getResources().getInteger(R.integer.msGalleryColumnsNumberFolder)
                : getResources().getInteger(R.integer.msGalleryColumnsNumberFile);

    }

    /**
     * Gets the screen width.
     *
     * @return the screen width
     */
    private int screenWidth() {
        // The width comes from the default display metrics, so it is the full screen width in
        // pixels, not the width of the layout.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Reload the view with new or current items
     */
    void reloadList(String path, String id) {
        // get the list layout
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
        // remove all the views presents before updating (either a List or a Grid)
        listLayout.removeAllViews();
        // create the new view
        loadView(path,id);
    }

    /** Load the view. */
    private void loadView(String path, String id) {

        // Each call replaces the current view and records the requested album, so later back
        // presses, selection updates and state saving work on this level.
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);

        currentView = null;
        albumId = id;
        albumName = path;

        // create new adapters and view
        List<MediaItem> items;

        // Triggers the list update and add the returned view in the layout
        if (mediaFilter.includesMedia) {
            // Medias (music, organized pictures)

            items = mediaItemProvider.getItems(mediaFilter, id, currentFolder);

            // Without a path the header shows a title chosen by the media filter; with one it
            // shows the album name.
            if (path == null) {
                if (mediaFilter==MediaFilter.Music) {
                    pathView.setText(R.string.msGalleryMusicTitle);
                } else if (mediaFilter==MediaFilter.Photo) {
                    pathView.setText(R.string.msGalleryPhotoTitle);
                } else if (mediaFilter==MediaFilter.Video) {
                    pathView.setText(R.string.msGalleryVideoTitle);
                }
                else if (mediaFilter==MediaFilter.PhotoAndVideo) {
                    pathView.setText(R.string.msGalleryPhotoVideoTitle);
                } else {
                    pathView.setText(R.string.msGalleryTitle);
                }
            }
            else {
                logger.debug("loadView", "display album : " + path + " id : " + id);
                pathView.setText(path);
            }

            // A null path means the album root, which canGoBack detects through the null
            // currentFolder.
            if (path == null) {
                currentFolder = null;
            }

            if (items != null) {

                if (mediaFilter==MediaFilter.Music) {
                    // display a music item list
                    currentView = createMusicListView(items);
                } else {

                    // Type 0 lays out the album root with folder columns; type 1 lays out the
                    // contents of an album.
                    int type = (path == null ? 0 : 1);
                    currentView = createGridView(items, type);
                }
                OverScrollUtils.disableOverScroll(currentView);
                attachEmptyView(listLayout);
                currentView.setEmptyView(emptyView);
            }

            // Inserting at index 0 keeps the list before the empty view, and refreshColumns relies
            // on child 0 being the list or grid.
            if (currentView != null) listLayout.addView(currentView,0);

        } else {
            // Files (documents) or my disk

            // Activate the disk view with hierarchical navigation
            if (path==null) {
                logger.debug("loadView", "display file system : " + basePath);
                items = mediaItemProvider.getItems(mediaFilter, basePath,null);
                if (items != null) {
                    if (mediaFilter==MediaFilter.Document) {
                        pathView.setText(R.string.msGalleryDocumentTitle);
                    } else {
                        pathView.setText(R.string.msGalleryMyDiskTitle);
                    }
                    // The root folder item is recorded so canGoBack can tell that the storage root
                    // has been reached.
                    currentFolder = new FolderItem(basePath,items.size(),mediaFilter);
                }
            }
            else {
                logger.debug("loadView", "display file system : " + path);
                items = mediaItemProvider.getItems(mediaFilter, path,null);
                if (items != null)  {
                    String shownPath = path;
                    // The storage root is shown as the "my disk" title; deeper paths are shown
                    // relative to it, so if basePath were /sdcard/, then /sdcard/DCIM/ would be
                    // shown as /DCIM/.
                    if (shownPath.equals(basePath)) {
                        shownPath = this.getResources().getString(R.string.msGalleryMyDiskTitle);
                    } else {
                        shownPath = shownPath.replace(basePath,"/");
                    }
                    pathView.setText(shownPath);
                }
            }

            if (items != null) {
                currentView = createListView(items);
                attachEmptyView(listLayout);
                listLayout.addView(currentView,0);
            }

        }
    }

    /**
     * Flat mode shows a single checkable grid of every item from the provider's album list, with
     * no path header and no folder navigation.
     */
    private void showCheckableGrid() {

        LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);

        currentView = null;
        pathView.setVisibility(View.GONE);

        CheckableGridView newView = new CheckableGridView(this);

        newView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The number of columns
        columnCount = columnsFor(1);

        newView.setNumColumns(columnCount);

        // Adapt the column width depending on the real screen size
        int columnWidth = computeColumnWidth(screenWidth(),columnCount);
        newView.setColumnWidth(columnWidth);

        // get items for the root
        List<MediaItem> items = mediaItemProvider.getAlbumItems(mediaFilter, null);

        // If the provider returns null, no view is added and currentView stays null, so
        // updateSelection does nothing.
        if (items != null) {
            MediaAdapter adapter = new MediaAdapter(this, items, mediaFilter, columnWidth,currentFolder,selectionManager);
            newView.setAdapter(adapter);
            newView.setOnItemClickListener(new GalleryItemClickListener(this,newView));

            // Init the grid view
            currentView = newView;

            attachEmptyView(listLayout);
            listLayout.addView(currentView,0);
        }
    }

    /**
     * In the case when there is no item we display this empty view
     */
    private void attachEmptyView(LinearLayout listLayout) {
        // The previous empty view is removed first so only one stays in the layout; currentView
        // must already be set, since the new one is attached to it.
        if(emptyView!=null) {
            listLayout.removeView(emptyView);
        }
        // inflate another empty view to display
        emptyView = getLayoutInflater().inflate(R.layout.view_msgallery_empty, null);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listLayout.addView(emptyView);
        currentView.setEmptyView(emptyView);
    }

    /**
     * Create a ListView object with a MediaAdapter and adds an OnItemClickListener
     * @param items MediaItem list for the MediaAdapter
     * @return ListView instance
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private AbsListView createListView(List<MediaItem> items){

        // A freshly created ListView has no adapter, so the first branch below installs a new
        // MediaAdapter with MediaFilter.All and a width of -1.
        ListView list = new ListView(this);
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // create a new MediaAdapter if there isn't one already
        MediaAdapter adapter = (MediaAdapter) list.getAdapter();
        if(adapter==null){
            ListViewCheckHelper.setAdapter(list,new MediaAdapter(this, items, MediaFilter.All,-1,currentFolder,selectionManager));
        }
        // else clear it and add el from arg items
        else{
            adapter.clear();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                adapter.addAll(items);
            } else {
                for(MediaItem item: items){
                    adapter.add(item);
                }
            }
        }

        // Clicks in file browsing go to GalleryFolderClickListener.
        list.setOnItemClickListener(new GalleryFolderClickListener(this,list));
        return list;
    }

    /**
     * Create and configure a GridView.
     * @param items MediaItems that will be used by a MediaAdapter in the GridView
     * @return created GridView
     */
    private AbsListView createGridView(List<MediaItem> items, int type){
        CheckableGridView newView = new CheckableGridView(this);

        newView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The number of columns
        columnCount = columnsFor(type);

        newView.setNumColumns(columnCount);

        // Adapt the column width depending on the real screen size
        int columnWidth = computeColumnWidth(screenWidth(), columnCount);
        newView.setColumnWidth(columnWidth);

        // The computed column width is given to the adapter so the cells match the grid.
        ListViewCheckHelper.setAdapter(newView, new MediaAdapter(this, items,mediaFilter,  columnWidth,currentFolder,selectionManager));

        newView.setOnItemClickListener(new GalleryEntryClickListener(this,newView));
        return newView;
    }

    /**
     * Create a ListView object for music items.
     * @param items MediaItems used for the ListView adapter
     * @return ListView instance
     */
    private AbsListView createMusicListView(List<MediaItem> items) {

        // display a music item entries
        ListView newView = new ListView(this);

        newView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Music rows use a width of -1 because they are not laid out in columns.
        ListViewCheckHelper.setAdapter(newView,new MediaAdapter(this, items, mediaFilter,-1,currentFolder, selectionManager));

        newView.setOnItemClickListener(new GalleryItemCheckListener(this,newView));

        return newView;
    }

    /**
     * Handles back button usage
     * {@inheritDoc}
     */
    @Override
    public boolean canGoBack() {

        // In media mode, back returns from an album to the album root, and quits from the root.
        if (mediaFilter.includesMedia) {
            if (currentFolder == null) {
                quitGallery();
            } else {
                reloadList(null, null);
            }

        } else {

            // On remonte d'un niveau
            if (currentFolder.getPath().equals(basePath)) {
                quitGallery();
            } else {

                // On remonte au niveau supérieur
                String[] subFolders = currentFolder.getPath().split("/");
                // The parent is rebuilt from every path segment except the last; for example
                // "/a/b/c/" splits into "", "a", "b", "c", and indexes 1 and 2 give "/a/b/".
                String parentPath = "/";
                for (int i = 1; i < subFolders.length-1; i++) {
                    parentPath += subFolders[i] +"/";
                }

                // The parent is recorded with a count of -1 before the reload, so the next back
                // press starts from it.
                currentFolder = new FolderItem(parentPath,-1,mediaFilter);
                reloadList(parentPath,null);

            }
        }

        // False is returned in every case, after navigation or quitting has been handled here.
        return false;
    }

    @Override
    protected boolean onRefresh() {
        return true;
    }

    /**
     * Checks or unchecks the whole current level: the album id in media mode, otherwise the folder
     * path with its trailing slash removed, so "/x/DCIM/" becomes "/x/DCIM".
     */
    public void updateSelection(boolean item)
    {
        if(currentView != null) {
            setReady(false);
            String itemName;
            if (albumName == null)
                itemName = basePath;
            else
                itemName = albumName;
            if (itemName.endsWith("/"))
                itemName = itemName.substring(0, itemName.length() - 1);

            if (item) {
                selectionManager.checkPath(mediaFilter.includesMedia ? albumId : itemName);
            } else {
                selectionManager.uncheckPath(mediaFilter.includesMedia ? albumId : itemName);
            }

            // A recount is started and the adapter is redrawn so the cells show the new check
            // states.
            this.selectionManager.startGetSelectedItems(MSGalleryActivity.this);

            ((ArrayAdapter) currentView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Listener on the number of files count
     */
    public void updateItemCount(int count) {
        // Receiving a count marks the selection as ready again, which lets validateSelection
        // submit at once.
        this.itemCount = count;
        setReady(true);

        Button itemCountText = (Button) findViewById(R.id.itemCount);
        if (itemCountText != null) {
            // A count of zero shows the "no item selected" text and disables validation; any other
            // count shows the plural text and enables it.
            if (count == 0) {
                itemCountText.setText(R.string.msGalleryNoItemSelected);
                if(validateButton!= null) validateButton.setEnabled(false);
            } else {
                itemCountText.setText(getResources().getQuantityString(R.plurals.msGalleryNumberItems, count, count));
                if(validateButton!= null) validateButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onIndexSelected(int nbrFound) {
        // The count can arrive on another thread, so it is posted to the UI thread through
        // GalleryLoadThread.
        runOnUiThread(new GalleryLoadThread(this, nbrFound));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Update the number of columns:
        // Get the current view:
        refreshColumns();
    }

    private void refreshColumns()
    {
        LinearLayout listLayout = (LinearLayout) findViewById(R.id.listLayout);
        // Child 0 is the current list or grid because loadView, showCheckableGrid and reloadList
        // always insert it at index 0.
        final AbsListView currGallery = (AbsListView)listLayout .getChildAt(0);

        // Only grids have columns; lists used for files and music are left unchanged.
        if (currGallery instanceof GridView) {

            // Update the number of columns:
            this.columnCount = columnsFor(this.currentFolder == null && !flatSelection ? 0 : 1);
            int columnWidth = computeColumnWidth(this.screenWidth(), this.columnCount);
            ((GridView)currGallery).setColumnWidth(columnWidth);
            ((GridView)currGallery).setNumColumns(this.columnCount);

            MediaAdapter adapter = (MediaAdapter)currGallery.getAdapter();
            // The adapter also gets the new width so the cells are sized to the new columns.
            adapter.setColumnWidth(columnWidth);
        }
    }

    /**
     *  validate the selection, and if the list of selected items is OK, close activity
     */
    final void validateSelection() {

        // Check storage permission again.
            if (PermissionUtils.hasAllPermissions((Context) this, PermissionUtils.storagePermissions)) {
            // The loading popup stays up until submitSelection dismisses it or another popup or
            // task replaces it.
            String loadingMessage = getString(R.string.checkFileTransferLoadingPopupMsg);
            PopupManager.getInstance().showPopupWithArgs(this, PopupManager.PopupType.LOADING, false, true, new String[]{loadingMessage});

            // If a recount is still running, validation is postponed by setting validationPending.
            if (!ready) {
                validationPending = true;
            } else {
                submitSelection();
            }
        }
        else {
            // if the permission is not granted, just close this activity
            finish();
        }
    }

    final void quitGallery() {

        // The gallery closes without asking when the count is known to be zero or when the
        // selection is only returned to the caller; otherwise the user must confirm dropping the
        // selection.
        if ((ready && itemCount <= 0) || !startAuto) {
            closeGallery();
        } else {
            MessageDialog alert = new MessageDialog(this);
            alert.setMessage(R.string.msGalleryQuitWithSelectedItem);
            alert.setDismissible(true);
            alert.setPositiveButton(R.string.msGalleryCancelSelection, new GalleryDeleteConfirmListener(this,  alert));
            alert.setNegativeButton(R.string.msGalleryNoCancelSelection, new DialogDismissListener(this, alert));
            alert.show();
        }
    }

    final void closeGallery()
    {
        // When opened from a deep link, the dashboard is started before finishing, so the user is
        // not left without a screen underneath.
        if (fromDeepLink) {
            Intent intent = new Intent(this,DashboardActivity.class);
            this.startActivity(intent);
        }
        finish();
        overridePendingTransition(R.anim.none, R.anim.push_down_out);
    }

    final void submitSelection()
    {
        // The pending flag is cleared first, so a postponed validation is submitted only once.
        validationPending = false;

        // The limit comes from a string resource parsed as an integer; a larger count dismisses
        // the loading popup, records tracking events and shows an error dialog without uploading.
        if( itemCount > Integer.valueOf(getResources().getString(R.string.filesUploadMax)) ) {
            TrackingManager.getInstance().trackUploadTooMany(this);
            TrackingManager.getInstance().trackUploadCount(itemCount);
            PopupManager.getInstance().dismissActivityPopups(this);
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.uploadFileCountLimitExceeded);
            dialog.setDismissible(true);
            dialog.setPositiveButton(R.string.ok, new NoOpDialogListener(this));

            dialog.show();
        }
        else if (startAuto) {
            // Launch the worker thread to save the selection and trigger the upload.
            logger.debug("validation", "Start the transfer");
            // The upload is queued on a worker through AsyncTaskManager; not_unique allows it to
            // run alongside other tasks.
            AsyncTaskManager.getInstance().execute(new SaveSelectionTask(this), AsyncTaskManager.TaskUniqueness.not_unique);
        } else {

            logger.debug("validation", "Returns the selection state");

            // Without startAuto, the selection state is put into the launching intent and returned
            // with RESULT_OK.
            Intent resultIntent = getIntent();
            resultIntent.putExtras(selectionManager.getState());
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void handleTopicMessage(TopicMessage message) {}

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    public static int computeColumnWidth(int screenWidth, int nbColumn) {
        // The zero term adds nothing, so the width is (screenWidth - 30) / nbColumn with integer
        // division; for example 1080 pixels and 3 columns give 350. nbColumn must be positive,
        // because zero throws ArithmeticException.
        return (screenWidth - (0 * (nbColumn - 1) + 30)) / nbColumn;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {
        // Returning false keeps the options menu from being shown in this activity.
        return false;
    }


    public void setItemChecked(int position, boolean checked) {
        // Toggles one item at an adapter position, then updates the manager, starts a recount and
        // redraws, like updateSelection does for a whole level.
        MediaItem item = (MediaItem) currentView.getAdapter().getItem(position);
        if (item != null)
        {
            item.setCheckState(checked ? CheckState.CHECKED : CheckState.UNCHECKED);
            setReady(false);

            if (item.getCheckState() == CheckState.CHECKED) {
                selectionManager.checkItem(item);
            } else {
                selectionManager.uncheckItem(item);
            }

            this.selectionManager.startGetSelectedItems(MSGalleryActivity.this);

            ((ArrayAdapter) currentView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Turns the selection into file transfers on a worker thread, then checks their state with
     * FileTransferCheckTask.
     */
    private class SaveSelectionTask extends ActivityTask<Void, Void, Boolean> {


        public SaveSelectionTask(Activity activity) {
            super(activity);
        }

        /** The task cannot be cancelled. */
        @Override
        public boolean isCancellable() {
            // This task cannot be cancelled, so the transfers already being added are not dropped
            // halfway.
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            PopupManager.getInstance().showPopup(MSGalleryActivity.this, PopupManager.PopupType.LOADING);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            // The manager builds the transfer list from the current selection, and
            // FileTransferManager queues it.
            List<FileTransferDao> transfers = MSGalleryActivity.this.selectionManager.getTransfers();

            // add transfers to task list
            FileTransferManager.getInstance().addFiles(transfers);

            return true;
        }

        @Override
        protected void handleResult(Boolean savedSuccessfully) {

            // A null result only closes the loading popup; no transfer check is started.
            if(savedSuccessfully == null) {
                PopupManager.getInstance().closePopup(MSGalleryActivity.this, PopupManager.PopupType.LOADING);
                return;
            }

            // check the file transfers state
            FileTransferCheckTask task = new FileTransferCheckTask(MSGalleryActivity.this, true);
            // unique_keep_new means a newly submitted check is kept in preference to an existing
            // one.
            AsyncTaskManager.getInstance().execute(task, AsyncTaskManager.TaskUniqueness.unique_keep_new);

        }
    }
}
