/*
 * Shows cloud folder, offline, flat and trash listings in a list and keeps their selection,
 * empty-view and scroll state across recreation, leaving row binding to subclasses. browseFolder
 * and browseFolderFull store the browse parameters in fields and restart loader 0. onCreateLoader
 * turns those fields into a CacheProvider URI and encoded BrowseSettings, which the subclass's
 * applyQuery can adjust. handleLoadFinished passes the resulting cursor to the subclass's
 * populateAdapter and then applies any modes restored earlier. Search results skip the loader and
 * go straight to populateAdapter. State is written under "Bundle..." keys by onSaveInstanceState
 * and saveListState and read back by restoreState, which onCreate calls.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.adapter.BaseAudioAdapter;
import com.orange.fr.cloudorange.common.adapter.SelectableCursorAdapter;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.CheckboxMode;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.FileAction;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.LoadState;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.services.audio.PlayerStateListener;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicObserver;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.views.ListViewSlider;
import com.orange.fr.cloudorange.common.views.ListViewSlider.SlideDirection;
import com.orange.fr.cloudorange.common.views.content.FileView;
import com.orange.fr.cloudorange.common.views.content.FolderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses must supply applyQuery and populateAdapter and must set slider, adapter and
 * baseAdapter. Most methods here read those fields, but this class only ever clears them.
 */
public abstract class UniversFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, TopicObserver {

	private final static AppLogger log=AppLogger.forClass(UniversFragment.class);
	
	// ##### Enums #####
	
	public enum ItemKind {
		FOLDER,
		FILE,
		BOTH,
		CLOUD_FILE
	};
	
	// ##### Attributes #####
	
	protected int emptyLayoutId;
	/**
	 * When true, handleLoadFinished shows the end-of-load empty state after a local-only browse
	 * even while the network is available.
	 */
	protected boolean manageEmptyViewOnEnd = true;
	protected boolean displaySections = true;
	/**
	 * Gates loadMoreOnScroll; restoreState forces it to false whenever havePagination is false.
	 */
	protected boolean haveMoreResultButton = false;
	/**
	 * Copied into BrowseSettings by onCreateLoader.
	 */
	protected boolean havePagination = true;
	
	/**
	 * Set by browseFolderFull from the MoreResultManager status and passed to populateAdapter when
	 * the load finishes.
	 */
	private VisibilityState headerState;
	/**
	 * When true, onActivityCreated replays the current ActionStackManager action (a search or a
	 * folder browse).
	 */
	protected boolean displayStackActionOnCreate = true;
	/**
	 * None turns updateEmptyView into a no-op. Only Full shows the text, image, error and footer
	 * views; any other value only toggles the progress bar.
	 */
	protected LoadState emptyViewMode = LoadState.None;
	protected UniversFragmentCallbacks listener;
	
	protected ViewType fragmentType;
	protected Universe universe;
	/**
	 * The universe the empty-view text and image were last chosen for. inflateEmptyView
	 * re-inflates whenever this differs from universe.
	 */
	protected Universe inflatedUniverse;
	
	/**
	 * Not assigned in this class. handleLoadFinished's parameter of the same name shadows it, so
	 * isEmpty, scrollToItem, refreshCursor and the scroll restore read whatever a subclass stores
	 * here.
	 */
	protected Cursor cursor;
	
	/**
	 * Default origin reported to MoreResultManager; getMoreResultOrigin replaces it with
	 * FromSearch while a search action is current.
	 */
	protected OpenFrom moreResultOrigin;
	
	// Selection type
	protected NodeKind selectionType = NodeKind.Both;
	
	/** Id of the current folder to load. */
	protected String idFolder = "";
	/**
	 * Id of the item that was at the top of the list when state was saved. It is mapped back to a
	 * position with DataSource.findFilePosition to restore the scroll.
	 */
	private String firstVisibleItem = null;
	
	/**
	 * Restored from the bundle and held until the next local load finishes. handleLoadFinished
	 * then applies it to the adapter and clears it, so it is applied once.
	 */
	private FileAction actionMode;
	/**
	 * Same pending-once rule as actionMode, applied through setCheckboxMode.
	 */
	private CheckboxMode selectMode;
	// -87656 means that no choice mode is waiting to be applied
	private int choiceMode = -87656;
	
	/**
	 * Passed to setSelectedItems after every local load. It is never cleared here, so it is
	 * applied again on each reload.
	 */
	private List<String> pendingCheckedItems = null;
	/**
	 * Passed to restoreCheckedItems after every local load. It is also never cleared here.
	 */
	private List<String> pendingSelectedItems = null;
	
	/**
	 * Set to fromPath by browseFolderFull and to fromSearch by browseSearchResults.
	 */
	protected CacheProvider.RowSource cacheMode;
	/**
	 * Copied from browseFolderFull. It is sent to the loader as a BrowseSettings flag, and when
	 * true handleLoadFinished populates the adapter.
	 */
	private boolean browseLocal;
	/**
	 * When true, handleLoadFinished does not apply the automatic end-of-load empty state; it is
	 * also sent to the loader.
	 */
	private boolean browseBackend;
	/**
	 * When true, handleLoadFinished always finishes the empty view and reports an empty result to
	 * the listener.
	 */
	private boolean stopProgressOnEnd;
	/**
	 * Passed to BrowseSettings as the reset-pagination flag; plain browseFolder always sends
	 * false.
	 */
	protected boolean keepSelection;
	/**
	 * Direction handed to populateAdapter when the loader delivers its cursor.
	 */
	private SlideDirection slideDirection;
	
	// Adapters and widget
	protected SelectableCursorAdapter adapter = null; 
	/**
	 * Adapter whose positions match the list rows. It is checked for section headers in
	 * saveListState and for MoreResult rows in handleItemClick.
	 */
	protected BaseAdapter baseAdapter = null;
	
	/**
	 * The last event given to inflateEmptyView; it is saved and restored. While it is
	 * UpdateListFolderError, a later UpdateListFolderEnd is treated as the error again.
	 */
	private ListEvent emptyViewAction=null;
	
	/**
	 * Selects the CacheProvider URI in onCreateLoader: LIST_FOLDER, LIST_OFFLINE, or flat view for
	 * anything else.
	 */
	protected ViewMode cacheUpdateMode;
	/**
	 * Empty view
	 */
	protected View emptyView;
	protected TextView emptyTextView;
	protected View emptyErrorView;
	protected ImageView emptyImageView;
	protected ProgressBar emptyProgressBar;
	protected View emptyFooterView;
	
	/**
	 * Saved and restored with the other bundle fields.
	 */
	protected int backgroundColor = 0;
	
	// Checkbox variable
	protected boolean selectionEnabled = false;
	/**
	 * True for every checkbox mode except NO_CHECKBOX. While true, item clicks report the checked
	 * count instead of opening files or folders.
	 */
	protected boolean checkboxVisible;
	
	/**
	 * Fallback used when a selected context item carries no menu info. It is updated each time a
	 * selection resolves to a file or folder.
	 */
	protected ContextMenu.ContextMenuInfo lastContextMenuInfo;
	
	/**
	 * Holds the current list view. While it is null, getListView returns null and most list
	 * operations do nothing.
	 */
	protected ListViewSlider slider;
	/**
	 * Scroll threshold read from resources in onCreate and handed to MoreResultManager.
	 */
	private int moreResultTrigger;
	
	public void setListener(UniversFragmentCallbacks listener) {
		this.listener = listener;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Audio adapters get a chance to resume their playback state whenever the fragment becomes
		// visible again.
		if (adapter != null && adapter instanceof BaseAudioAdapter ) {
			((BaseAudioAdapter)adapter).restorePlayback();
		}
	}
	
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The callbacks are declared with raw types, so the data arrives as Object. It is cast to
		// the Cursor produced by the CursorLoader from onCreateLoader.
		handleLoadFinished(loader,(Cursor) data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		moreResultTrigger = getResources().getInteger(R.integer.moreResultUniversTrigger);
		
		// Restore the different variables
		Bundle bundle = new Bundle();
		Bundle arguments = getArguments();
		if (arguments != null) {
			bundle.putAll(arguments);
		}
		if (savedInstanceState != null) {
			bundle.putAll(savedInstanceState);
		}
		// restoreState runs only if either source supplied at least one key.
		if (bundle.size() != 0) {
			restoreState(bundle);
		}
		
		// Add Listener
		if(this.selectionType == NodeKind.File || this.selectionType == NodeKind.Both){
			// Registered only when files can be listed, because only file thumbnail messages are
			// handled. onDestroy removes the observer under the same selectionType test.
			TopicBroadcaster.getInstance().addObserver("notification", this);
		}		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Tracked for every long tap, including views other than the list.
		TrackingManager.getInstance().trackPreviewLongTap();
		
		// Only the list's rows get item-specific trimming; the activity still sees the call for
		// every view at the end.
		if (v.getId() == R.id.list) {
			// Clear the menu
			menu.clear();
			
			View view = ((AdapterView.AdapterContextMenuInfo)menuInfo).targetView;

			MenuInflater inflater = getActivity().getMenuInflater();
			
			// The removals below add up, and removing an id that is already gone does nothing. For
			// example, an offline photo on another backend loses only the tag-offline entry and
			// keeps detag and both rotations.
			if (view instanceof FileView) {
				FileDto file = ((FileView) view).getItem();
				inflater.inflate(R.menu.single_file_menu, menu);
				// Always Invisible
				menu.removeItem(R.id.infoItem);
				menu.removeItem(R.id.parentFolderMenuItem);
				menu.removeItem(R.id.shareItem2);
				
				if(file.isInfected()) {
					menu.removeItem(R.id.moveMenuItem);
					menu.removeItem(R.id.copyMenuItem);
					menu.removeItem(R.id.renameMenuItem);
					menu.removeItem(R.id.downloadMenuItem);
					menu.removeItem(R.id.tagOfflineFile);
					menu.removeItem(R.id.rotateLeftMenuItem);
					menu.removeItem(R.id.rotateRightMenuItem);
					menu.removeItem(R.id.shareItem);
				}
				
				if (file.isOffline()) {
					menu.removeItem(R.id.tagOfflineFile);
				} else {
					menu.removeItem(R.id.detagOfflineFile);
				}
				
				// A document without a MIME type cannot be tagged or untagged for offline use.
				if ((file.type == MediaType.Document) && (file.getMimeType() == null)) {
					menu.removeItem(R.id.tagOfflineFile);
					menu.removeItem(R.id.detagOfflineFile);
				}
				
				// Rotation is offered only for photos and videos.
				if ((file.type != MediaType.Photo) && (file.type != MediaType.Video)) {
					menu.removeItem(R.id.rotateLeftMenuItem);
					menu.removeItem(R.id.rotateRightMenuItem);
				}
				
				// check if file has backEND is Hub, if it is the case, remove some actions
				if (file.getSource() == Backend.HUB) {
					menu.removeItem(R.id.deleteMenuItem);
					menu.removeItem(R.id.moveMenuItem);
					menu.removeItem(R.id.renameMenuItem);
					// The share entry stays for HUB files, but its copy-paste and Facebook
					// sub-entries are removed.
					SubMenu sharemenu = menu.findItem(R.id.shareItem).getSubMenu();
					sharemenu.removeItem(R.id.copyPasteMenuItem);
					sharemenu.removeItem(R.id.shareFacebookMenuItem);
					menu.removeItem(R.id.rotateLeftMenuItem);
					menu.removeItem(R.id.rotateRightMenuItem);
				}

			} else if (view instanceof FolderView) {
				FolderDto folder = ((FolderView) view).getItem();
				inflater.inflate(R.menu.folder_menu, menu);
				
				// A folder that does not accept uploads cannot be deleted.
				if (!folder.flags.uploadable) menu.removeItem(R.id.deleteMenuItem);

				// Folder on the HUB backend
				if(folder.getSource() == Backend.HUB) {
					menu.removeItem(R.id.deleteMenuItem);
					menu.removeItem(R.id.moveMenuItem);
					menu.removeItem(R.id.copyMenuItem);
					menu.removeItem(R.id.renameMenuItem);
					menu.removeItem(R.id.copyPasteMenuItem);
					menu.removeItem(R.id.shareItem);
				}
				
				// Read-only folders keep only the actions that leave the folder unchanged, apart
				// from download, which is also removed.
				if (folder.flags.readOnly) {
					menu.removeItem(R.id.deleteMenuItem);
					menu.removeItem(R.id.moveMenuItem);
					menu.removeItem(R.id.copyMenuItem);
					menu.removeItem(R.id.downloadMenuItem);
					menu.removeItem(R.id.renameMenuItem);
				}
				if (!folder.flags.shareable) {
					menu.removeItem(R.id.shareItem);
				}
				
			}
				
		}
		// The activity always sees the trimmed menu last and can adjust it further.
		getActivity().onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		android.widget.AdapterView.AdapterContextMenuInfo info = (android.widget.AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Falls back to the info remembered from the last successful selection when the item
		// carries none.
		if (info == null) {
			info = (AdapterView.AdapterContextMenuInfo) lastContextMenuInfo;
		}
		
		View view = info.targetView;
		CloudItem c = null;
		if (view instanceof FileView)
			c = ((FileView) view).getItem();
		else if ( view instanceof FolderView) 
			c = ((FolderView)view).getItem();
		// The listener is told only about file or folder rows; other rows are ignored, but the
		// event is still consumed.
		if (c != null) {
			lastContextMenuInfo = info;
			if (listener!=null)
				listener.onMenuItemSelected(item, c);
		}
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		savedState.putSerializable("BundleSelectionType", selectionType);
		savedState.putString("BundleIdFolder", idFolder);

		savedState.putBoolean("BundleHaveMoreResultButton", haveMoreResultButton);
		savedState.putBoolean("BundleHavePagination", havePagination);
		savedState.putSerializable("BundleMoreResultOrigin", moreResultOrigin);
		
		savedState.putBoolean("BundleDisplayStackActionOnCreate", displayStackActionOnCreate);
		savedState.putBoolean("BundleDisplaySections", displaySections);
		savedState.putSerializable("BundleEmptyViewMode", emptyViewMode);
		
		savedState.putSerializable("BundleFragmentType", fragmentType);
		savedState.putSerializable("BundleCacheUpdateMode", cacheUpdateMode);
		savedState.putSerializable("BundleUniverse", universe);
		savedState.putInt("BundleBackgroundColor", backgroundColor);
		savedState.putBoolean("BundleManageEmptyViewOnEnd", manageEmptyViewOnEnd);
		
		// List-specific state is written by saveListState, which can also be called on its own.
		saveListState(savedState);
	}
	
	/**
	 * Each field changes only when its key is present, so absent keys leave the current or default
	 * values in place. The order matters: havePagination is read before the more-result override.
	 */
	public void restoreState(Bundle bundle) {		
		if (bundle.containsKey("BundleSelectionType")) {
			this.selectionType = (NodeKind) bundle.getSerializable("BundleSelectionType");
		}
		if (bundle.containsKey("BundleIdFolder")) {
			this.idFolder = bundle.getString("BundleIdFolder");
		}
		if (bundle.containsKey("BundleHaveMoreResultButton")) {
			this.haveMoreResultButton = bundle.getBoolean("BundleHaveMoreResultButton");
		}
		if (bundle.containsKey("BundleHavePagination")) {
			this.havePagination = bundle.getBoolean("BundleHavePagination");
		}
		// Force no "show more" if no pagination
		if (havePagination == false) {
			this.haveMoreResultButton = false;
		}
		if (bundle.containsKey("BundleMoreResultOrigin")) {
			this.moreResultOrigin = (OpenFrom) bundle.getSerializable("BundleMoreResultOrigin");
		}
		if (bundle.containsKey("BundleDisplayStackActionOnCreate")) {
			this.displayStackActionOnCreate = bundle.getBoolean("BundleDisplayStackActionOnCreate");
		}
		if (bundle.containsKey("BundleDisplaySections")) {
			this.displaySections = bundle.getBoolean("BundleDisplaySections");
		}
		if (bundle.containsKey("BundleEmptyViewMode")) {
			this.emptyViewMode = (LoadState) bundle.getSerializable("BundleEmptyViewMode");
		}
		if (bundle.containsKey("BundleFragmentType")) {
			this.fragmentType = (ViewType) bundle.getSerializable("BundleFragmentType");
		}
		if (bundle.containsKey("BundleCacheUpdateMode")) {
			this.cacheUpdateMode = (ViewMode) bundle.getSerializable("BundleCacheUpdateMode");
		}
		if (bundle.containsKey("BundleUniverse")) {
			this.universe = (Universe) bundle.getSerializable("BundleUniverse");
		}
		
		if (bundle.containsKey("BundleBackgroundColor")) {
			this.backgroundColor = bundle.getInt("BundleBackgroundColor");
		}
		
		if (bundle.containsKey("BundleManageEmptyViewOnEnd")) {
			this.manageEmptyViewOnEnd = bundle.getBoolean("BundleManageEmptyViewOnEnd");
		}
		
		// Restore scroll position of the list
		firstVisibleItem = bundle.getString("BundleFirstVisibleItem");
		if (firstVisibleItem != null && cursor != null && getListView() != null) {
			int position = DataSource.findFilePosition(cursor, firstVisibleItem);
			getListView().setSelection(position);
		}
		
		if (bundle.containsKey("BundleEmptyViewAction")) {
			this.emptyViewAction = (ListEvent) bundle.getSerializable("BundleEmptyViewAction");
			// Refreshes the empty view at once; inflateEmptyView does nothing while slider is
			// null.
			updateEmptyView(this.emptyViewAction);
		}
		
		if (bundle.containsKey("BundleActionMode")) {
			this.actionMode = (FileAction)bundle.getSerializable("BundleActionMode");
		}
		
		if (bundle.containsKey("BundleSelectMode")) {
			this.selectMode = (CheckboxMode) bundle.getSerializable("BundleSelectMode");
		}
		
		if (bundle.containsKey("BundleChoiceMode")) {
			// Kept pending until handleLoadFinished applies it to the list.
			this.choiceMode = bundle.getInt("BundleChoiceMode");
		}
	}

	/**
	 * Stores the id of the top visible item rather than its position, so the scroll can be
	 * restored after the cursor content changes.
	 */
	public void saveListState(Bundle savedState) {
		// List state
		// Save the first visible item to restore it during onCreate()
		if (getListView() != null) {
			int clickedPosition = getListView().getFirstVisiblePosition();
			// Get the ID of the item at this position
			if (clickedPosition >= 0 && clickedPosition < getListView().getCount()) {
				
				if (baseAdapter instanceof com.orange.fr.cloudorange.ext.astickyheader.PinnedSectionAdapter) {
					// If there is a section header at this position,
					// skip the header and select the first item after
					com.orange.fr.cloudorange.ext.astickyheader.PinnedSectionAdapter adapter = (com.orange.fr.cloudorange.ext.astickyheader.PinnedSectionAdapter) baseAdapter;
					// Steps past header rows so the saved id belongs to a real item. For example,
					// with a header at position 0 and an item at position 1, the id of position 1
					// is saved.
					while (adapter.isHeaderPosition(clickedPosition)) {
						clickedPosition = clickedPosition + 1;
					}
				}
				else if (baseAdapter instanceof com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter) {
					// If there is a section header at this position,
					// skip the header and select the first item after
					com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter adapter = (com.orange.fr.cloudorange.ext.astickyheader.SectionedListAdapter) baseAdapter;
					while (adapter.isHeaderPosition(clickedPosition)) {
						clickedPosition = clickedPosition + 1;
					}
				}
				CloudItem c = (CloudItem)getListView().getItemAtPosition(clickedPosition);
				if (c != null) {
					savedState.putString("BundleFirstVisibleItem", c.getId());
				}
			}
		}
		// Always written; it is CHOICE_MODE_NONE when no list view exists.
		savedState.putInt("BundleChoiceMode", this.getChoiceMode());
		if (this.getActionMode() != null) {
			savedState.putSerializable("BundleActionMode", this.getActionMode());
		}
		if (this.getSelectMode() != null) {
			savedState.putSerializable("BundleSelectMode", this.getSelectMode());
		}
		if (this.emptyViewAction != null) {
			savedState.putSerializable("BundleEmptyViewAction", this.emptyViewAction);
		}
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Replay the current action of the stack
		if (displayStackActionOnCreate) {
			// A search action re-displays its stored cursors; any other action reloads its folder
			// from the local cache only, without a backend call or progress stop.
			ActionToStack current = ActionStackManager.getInstance().getCurrentAction();
			if (current != null) {
				if (current.getType() == ActionToStack.ActionType.SEARCH) {
					this.browseSearchResults(current.getFileCursor(), current.getFolderCursor(), SlideDirection.None);
				} else {
					this.browseFolder(current.getIdFolder(), true, false, SlideDirection.None, false);
				}
			}
		}
		
		// Second scroll attempt, made after the replayed action may have produced a cursor.
		if (firstVisibleItem != null && cursor != null) {
			int position = DataSource.findFilePosition(cursor, firstVisibleItem);
			AbsListView list = this.getListView();
			if (list != null)
					list.setSelection(position);
		}
	}
	 
	@Override
	public void onDestroy() {
		if(this.selectionType == NodeKind.File || this.selectionType == NodeKind.Both){
			TopicBroadcaster.getInstance().removeObserver("notification", this);
		}
		
		// Release all audio view
		if (getListView() != null) {
			// Every visible child implementing PlayerStateListener is told to close before the
			// list goes away.
			int count = getListView().getChildCount();
			View view;
			for (int i = 0; i < count; i++) {
				view = getListView().getChildAt(i);
				if (view instanceof PlayerStateListener) {
					log.trace("onDestroyView() - " + i + " / " + count + " childs");
					((PlayerStateListener)view).onClose();
				}
			}
		}
		
		// Close the cursor
		if (cursor != null && ! cursor.isClosed()) {
			cursor.close();
		}
		try {
			// Loader 0 is the only loader this class starts; any failure to destroy it is ignored
			// so teardown continues.
			getLoaderManager().destroyLoader(0);
		} catch(Exception e) {
			// Ignore
		}
		if (adapter != null) {
			// The adapter's cursor is detached before release, after the field cursor has already
			// been closed above.
			adapter.changeCursor(null);
			adapter.release();
			adapter = null;
		}
		if (slider != null) {
			slider.removeAllViews();
			slider.setAdapterNoAnimation(null);
			// Dropping the slider makes getListView return null, so any late calls become no-ops.
			slider = null;
		}
		super.onDestroy();
	}
	
	

	public NodeKind getSelectionType() {
		return selectionType;
	}
	
	/**
	 * Sends the index just past the last visible row. For example, with firstVisibleItem 40,
	 * visibleItemCount 10 and totalItemCount 60, MoreResultManager receives 50 and 60 together
	 * with moreResultTrigger.
	 */
	protected void loadMoreOnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// if haveMoreResultButton is ON and we can launch moreResult for this case, we do it.
		if(haveMoreResultButton && MoreResultManager.getInstance().shouldLaunchMoreResult(getMoreResultOrigin(), firstVisibleItem + visibleItemCount, totalItemCount, moreResultTrigger, this.universe)){
			log.debug("onAbsListViewScroll", "Launch moreResult from scroll");

			if (listener != null) {
				listener.onLoadingChanged(false);
			}
		}
	}
	
	/**
	 * There are three branches: a MoreResult row notifies loading, checkbox mode reports the
	 * selection count, and otherwise the file or folder is opened through the listener.
	 */
	protected void handleItemClick(AbsListView parent, View view, int position, long id) {
		// if it's a moreResult case, we do not want to do other things.
		if (baseAdapter.getItemViewType(position) == ListItemType.MoreResult.ordinal()) {
			if (listener != null) {
				listener.onLoadingChanged(true);
			}
		}
		else if (checkboxVisible) {
			NodeKind nodeKind = null;
			FileAction a = getActionMode();
			// In these action modes a folder can only be selected alone
			if (a != null && (a == FileAction.MAIL_MULTI_CONTENT || a == FileAction.SMS_MULTI_CONTENT || 
					a == FileAction.COPY_PASTE)) {
				if (view instanceof FileView) {
					nodeKind = NodeKind.File;
				} else if (view instanceof FolderView) {
					if (parent != null) {
						// The check state is read before clearChoices wipes it, so a checked
						// folder ends up as the only checked item.
						boolean isChecked = ListViewCheckHelper.isItemChecked(parent, position);
						ListViewCheckHelper.clearChoices(parent);
						if (isChecked) {
							ListViewCheckHelper.setItemChecked(parent, position, true);
						}
					}
					nodeKind = NodeKind.Folder;
				}
				
			}
			
			// Counted after the possible clearing above, so in those action modes a folder click
			// leaves 0 or 1 checked items.
			int checkedCount = 0;
			if (parent != null) {
				checkedCount = ListViewCheckHelper.getCheckedPositions(parent).size();
			}
			
			if (listener != null) {
				// nodeKind stays null outside the three restricted action modes.
				listener.onSectionChanged(this, checkedCount, nodeKind, false);
			}
		}
		else {
			if (view instanceof FileView) {
				// Rows of view type 0 before the clicked position, plus list headers, are
				// subtracted to get the file's index. For example, position 5 with two type-0 rows
				// before it and one header gives index 2.
				int offset = 0;
				for (int i = 0; i < position; i++) {
					if (parent.getAdapter().getItemViewType(i) == 0) {
						offset++;
					}
				}
				
				FileDto file = ((FileView)view).getItem();
				if (listener != null) {
					listener.onFileAction(position - offset - ListViewCheckHelper.getHeaderCount(parent), file);
				}
			}
			else if (view instanceof FolderView) {
				FolderDto folder = ((FolderView)view).getItem();
				if (listener != null) {
					listener.onFolderSelected(folder);
				}
			}
		}
	}
	
	@Override
	public void onTopicMessage(TopicMessage msg) {
		TopicPayload pl = msg.getPayload();
	
		log.trace("[notify] Received message " + pl);
		// Messages that arrive after the fragment is detached are dropped.
		if (isDetached()) {
			return;
		}
		try {
			FileDto file;
			FileView view = null;
			boolean thumbnailMatched = false;
			// Only THUMBNAIL_DOWNLOADED messages are handled, and only while a list view exists.
			if (pl.getType() == EventType.THUMBNAIL_DOWNLOADED && getListView() != null) {
				file = (FileDto) pl.getExtra();
		
				// Search the file in the action stack too
				ActionToStack a = ActionStackManager.getInstance().getCurrentAction();
				if (a != null && a.getType() == ActionToStack.ActionType.SEARCH) {
					a.updateItem(file);
				}
				
				// Only the visible children are scanned. adapter.replaceItem runs for each
				// FileView visited until the matching item is found.
				for (int i = 0; i < getListView().getChildCount(); i++) {
					if (getListView().getChildAt(i) instanceof FileView) {
						view = (FileView) getListView().getChildAt(i);
						log.info("run", "'" + file.getId() + "' = '" + view.getItem().getId() + "'");
						
						// Update list item
						if (adapter != null) {
							adapter.replaceItem(file);
						}
						
						// Update view
						if (view != null && file != null && view.getItem() != null 
								&& CloudUtils.equalsNullable(file.getId(), view.getItem().getId())) {
							log.trace("notify", "Update thumbnail for item : " + file.toString());
							thumbnailMatched = true;
							break;
						}
					}
				}
				
				// No view holds the updated item
				if (!thumbnailMatched) {
					view = null;
				}

				// The refresh is posted with runOnUiThread, and is skipped if the activity is
				// already gone.
				if (view != null) {
					// Maj la vue uniquement si il s'agit de la vue qui possède l'item à modifier
					final FileDto finalFile = file;
					final FileView finalView = view;
					final boolean matched = thumbnailMatched;
					FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new FileViewRefreshTask(this, finalView, finalFile, matched));
					}
				}
			}
		} catch (Exception e) {
			// Any failure while handling a message is logged and swallowed, so the broadcaster is
			// not affected.
			log.error("[notify] Error while receive notification", e);
		}	
	}
	
	// ##### Methodes #####
	public void refreshCursor(VisibilityState headerState) {
		ActionToStack current = ActionStackManager.getInstance().getCurrentAction();
		if (current != null && current.getType().equals(ActionToStack.ActionType.SEARCH)) {
			populateAdapter(cursor, headerState, SlideDirection.None, true);
		}
		else {
			populateAdapter(cursor, headerState, SlideDirection.None, false);
		}

		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Plain browse; it never keeps the selection.
	 */
	public void browseFolder(final String idFolder, boolean browseLocal, boolean browseBackend, SlideDirection slideDirection, boolean stopProgressOnEnd) {
		browseFolderFull(idFolder, browseLocal, browseBackend, slideDirection, false, stopProgressOnEnd);
	}
	
	/**
	 * Every parameter is stored in fields before the loader restarts, because onCreateLoader and
	 * handleLoadFinished read them from there.
	 */
	public void browseFolderFull(final String idFolder, boolean browseLocal, boolean browseBackend, SlideDirection slideDirection, boolean keepSelection, boolean stopProgressOnEnd) {
		// Hide is the default; the switch below replaces it according to the current more-result
		// status.
		headerState = VisibilityState.Hide;
		this.stopProgressOnEnd = stopProgressOnEnd;
		cacheMode = CacheProvider.RowSource.fromPath;
			
		this.idFolder = idFolder;
		this.browseLocal = browseLocal;
		this.browseBackend = browseBackend;
		
		this.keepSelection = keepSelection;
		this.slideDirection = slideDirection;
			
		// Shows the progress state before the load begins.
		this.updateEmptyView(ListEvent.UpdateListFolderBegin);
		
		if(getActivity() != null) {
			switch(MoreResultManager.getInstance().getStatus()) {
			case InProgress:
				headerState = VisibilityState.InProgress;
				break;
			case Success:
				headerState =  VisibilityState.Hide;
				break;
			case Failed:
				headerState =  VisibilityState.Show;
				break;
			default:
				break;
			}
				
			log.debug("setIdFolder", "id folder equals " + this.getIdFolder());
			// Id 0 matches the destroyLoader call in onDestroy; restartLoader drops any previous
			// load for that id.
			this.getLoaderManager().restartLoader(0, null, UniversFragment.this);
		}
		else {
			// Without an activity the fields are still updated, but nothing is loaded.
			log.error("setIdFolder", "Activity is null !");
		}
	}
	
	/**
	 * Displays the search results held by the given cursors.
	 */
	public void browseSearchResults(Cursor filesCursor, Cursor foldersCursor, SlideDirection slideDirection) {
		
		// Search results are shown directly from the given cursors; no loader is involved.
		cacheMode = CacheProvider.RowSource.fromSearch;
		
		if (this.selectionType == NodeKind.Both ) {
			// if both we have to merge two cursor to populate the adapter
			Cursor[] cursors = new Cursor[2];
			cursors[0] = filesCursor;
			cursors[1] = foldersCursor;
			MergeCursor mergeCursor = new MergeCursor(cursors);
			
			populateAdapter(mergeCursor, VisibilityState.Show, slideDirection, true);
		}
		else if (this.selectionType == NodeKind.File) {
			populateAdapter(filesCursor, VisibilityState.Show, slideDirection, true);
		}
		else {
			populateAdapter(foldersCursor, VisibilityState.Show, slideDirection, true);
		}
		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Called last in onCreateLoader, after sorting is applied, so a subclass can override any
	 * BrowseSettings value before encoding.
	 */
	protected abstract void applyQuery(BrowseSettings settings);
	
	public void updateEmptyView(ListEvent action) {
		if (emptyViewMode != LoadState.None) {
			log.debug("updateEmptyView." + fragmentType,"action : " + action.toString());
			// An error state is kept until another event replaces it. For example,
			// UpdateListFolderError followed by UpdateListFolderEnd still shows the error view.
			if (this.emptyViewAction == ListEvent.UpdateListFolderError && action == ListEvent.UpdateListFolderEnd) {
				log.info("updateEmptyView." + fragmentType, "Received folder end but in error folder mode,ignore it");
				action = this.emptyViewAction;
			}
			// Inflation runs first so that the view fields below refer to the current layout.
			inflateEmptyView(action);
			
			if (emptyProgressBar == null) {
				log.warn("updateEmptyView." + fragmentType, "empty view is null !");
				return;
			}
			
			switch (action) {
			case UpdateListFolderBegin:
				emptyProgressBar.setVisibility(View.VISIBLE);
				
				emptyTextView.setVisibility(View.GONE);
				emptyImageView.setVisibility(View.GONE);
				emptyErrorView.setVisibility(View.GONE);
				
				if (emptyFooterView != null) {
					emptyFooterView.setVisibility(View.GONE);
				}
				break;
				
			case OffLineMode:
				emptyProgressBar.setVisibility(View.GONE);
				
				// Display message and image only in full mode
				if (emptyViewMode == LoadState.Full) {

					emptyTextView.setVisibility(View.VISIBLE);
					emptyImageView.setVisibility(View.VISIBLE);
					emptyErrorView.setVisibility(View.GONE);
				}
				break;
				
			case UpdateListFolderError:
				emptyProgressBar.setVisibility(View.GONE);
				
				// Display message and image only in full mode
				if (emptyViewMode == LoadState.Full) {

					emptyTextView.setVisibility(View.GONE);
					emptyImageView.setVisibility(View.GONE);
					
					// Configure error view
					TextView errorTextView = (TextView) emptyErrorView.findViewById(R.id.errorTextView);
					if (errorTextView != null) {
						CacheManager.getInstance().findFolder(idFolder);
					}
				
					emptyErrorView.setVisibility(View.VISIBLE);
				}
				
				break;
				
			case UpdateListFolderEnd:
				emptyProgressBar.setVisibility(View.GONE);
				// Display message and image only in full mode
				if (emptyViewMode == LoadState.Full) {
					
					if (emptyTextView != null)
						emptyTextView.setVisibility(View.VISIBLE);
					emptyImageView.setVisibility(View.VISIBLE);
					emptyErrorView.setVisibility(View.GONE);
					if (emptyFooterView != null 
							&& isEmpty(ItemKind.BOTH)) {
						emptyFooterView.setVisibility(View.VISIBLE);
					}
				}
				break;
				
			case SearchTaskEnd:
				emptyProgressBar.setVisibility(View.GONE);
				
				// Display message and image only in full mode
				if (emptyViewMode == LoadState.Full) {
					
					if (emptyTextView != null)
						emptyTextView.setVisibility(View.VISIBLE);
					emptyImageView.setVisibility(View.VISIBLE);
				}
				break;
				
			case DeleteEnd:
				emptyProgressBar.setVisibility(View.GONE);
				
				// Display message and image only in full mode
				if (emptyViewMode == LoadState.Full) {
					
					emptyTextView.setVisibility(View.VISIBLE);
					emptyImageView.setVisibility(View.VISIBLE);
					emptyErrorView.setVisibility(View.GONE);
					if (emptyFooterView != null 
							&& isEmpty(ItemKind.BOTH)) {
						emptyFooterView.setVisibility(View.VISIBLE);
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Arrays.asList returns a fixed-size list; when nothing is checked, a new empty ArrayList is
	 * returned instead.
	 */
	public List<String> getSelectedItems() {
		String[] selectedItems = ListViewCheckHelper.getCheckedValues(getListView());
		if (selectedItems != null) {
			return Arrays.asList(selectedItems);
		}
		return new ArrayList<String>();
	}
	
	public void setSelectedItems(List<String> selectedItems) {
		// Converted before the list check, so a null list argument fails even without a list view.
		String[] array = selectedItems.toArray(new String[] {});
		if (getListView() != null) {
			ListViewCheckHelper.setCheckedValues(getListView(), array);
			
			getListView().invalidateViews();
		}
	}
	
	public void setChoiceMode(int choiceMode) {
		// The mode is applied immediately; handleLoadFinished applies a restored mode through this
		// method.
		log.debug("[setChoiceMode] Set choice mode to " + choiceMode);
		
		if (getListView() != null) {
			ListViewCheckHelper.setChoiceMode(getListView(), choiceMode);
		}
		else {
			log.warn("[setChoiceMode]", "List view is null. Choice mode is not defined.");
		}
	}
	
	public int getChoiceMode() {
		if (getListView() != null) {
			return ListViewCheckHelper.getChoiceMode(getListView());
		}
		else {
			log.warn("getChoiceMode", "List view is null. Choice mode will be NONE");
			return ListView.CHOICE_MODE_NONE;
		}
	}
	
	/**
	 * Does nothing until a cursor exists. The id is mapped to a position by
	 * DataSource.findFilePosition.
	 */
	public void scrollToItem(String itemId) {
		if (cursor != null) {
			int position = DataSource.findFilePosition(cursor, itemId);
			if (getListView() != null) {
				getListView().setSelection(position);
			}
		}
	}
	
	public void setSelectionEnabled(boolean selectionEnabled ) {
		this.selectionEnabled = selectionEnabled;
		// The adapter is only touched while a list view exists.
		if (getListView() != null) {
			adapter.setCheckable(this.selectionEnabled);
		}
	}
	
	public void setCheckboxMode(CheckboxMode mode) {
		// Any mode other than NO_CHECKBOX switches item clicks to selection handling.
		this.checkboxVisible = (mode != CheckboxMode.NO_CHECKBOX);
		if (adapter != null) {
			adapter.setSelectionMode(mode);
		}
		if (getListView() != null) {
			getListView().invalidateViews();
		}
	}
	
	public void setActionMode(FileAction fileAction) {
		if (adapter != null) {
			adapter.setSelectionType(fileAction);
		}
		// Rows are redrawn so that each one reflects the new action mode.
		if (getListView() != null) {
			getListView().invalidateViews();
		}
	}
	
	/**
	 * Returns null without an adapter, in which case saveListState writes no BundleActionMode key.
	 */
	public FileAction getActionMode() {
		if (adapter != null) {
			return adapter.getSelectionType();
		}
		return null;
	}
	
	public CheckboxMode getSelectMode() {
		if (adapter != null) {
			return adapter.getSelectionMode();
		}
		return null;
	}
	
	/**
	 * All enabled rows are checked, and the listener receives the resulting count with the
	 * select-all flag set to true.
	 */
	public void selectAll() {
		if (getListView() != null) {
			ListViewCheckHelper.checkAllEnabled(getListView());
			getListView().invalidateViews();
			String[] checked = ListViewCheckHelper.getCheckedValues(getListView());
			this.listener.onSectionChanged(this, checked.length, null, true);
		}
	}
	
	/**
	 * The listener is told that zero items are selected.
	 */
	public void deselectAll() {
		if (getListView() != null) {
			ListViewCheckHelper.clearChoices(getListView());
			getListView().invalidateViews();
			this.listener.onSectionChanged(this, 0, null, false);
		}
	}
	
	/**
	 * Does nothing until slider exists. A search end uses the search layout; every other event
	 * uses the generic empty layout.
	 */
	public void inflateEmptyView(final ListEvent action) {
		if (slider != null) {
			// Recorded even when no inflation is needed, so saveListState and updateEmptyView see
			// the latest event.
			emptyViewAction = action;
			log.debug("inflateEmptyView", "action : " + action.toString());
			int idInflate = 0;
			
			switch (action) {
			case SearchTaskEnd:
				idInflate = R.layout.view_empty_search;
				break;
				
			default:
				idInflate = R.layout.view_empty_view;
				break;
			}
			
			// inflate view empty view only if we change the layout
			// or if the universe is changing
			log.debug("inflateEmptyView", idInflate + " <idInflate> " + emptyLayoutId);
			// Re-inflates only when the layout or the universe changes. For example, going from a
			// folder load to SearchTaskEnd switches to view_empty_search.
			if (idInflate != emptyLayoutId || inflatedUniverse != universe) {
				
				emptyLayoutId = idInflate;
				emptyView = getActivity().getLayoutInflater().inflate(emptyLayoutId, null);
				
				log.debug("inflateEmptyView", inflatedUniverse + " <universe> " + universe);
				
				// Text and image are chosen only when the universe changes. A layout-only change
				// keeps whatever the new layout contains.
				if (inflatedUniverse != universe) {
					
					inflatedUniverse = universe;
	
					int idTextResource = R.string.noFileFound;
					int idDrawable = R.drawable.dossier_vide_backup;
					log.debug("inflateEmptyView", "fragmentType = " + fragmentType);
					// The offline view uses its own text and image whatever the universe.
					if (fragmentType == ViewType.OfflineView) {
						idTextResource = R.string.offlineViewNoFileFound;
						idDrawable = R.drawable.horsligne_empty;
					} else {
						log.debug("inflateEmptyView", "Universe = " + universe);
						switch (universe) {
						case PHOTO:
							if (fragmentType == ViewType.FlatView ) {
								idTextResource = R.string.flatViewNoFileFoundPicture;
								idDrawable = R.drawable.img_aucune_image;
								}
								else {
									idTextResource = R.string.noFileFoundPicture;
									idDrawable = R.drawable.img_aucune_image;
								}
								break;
						case VIDEO:
							if (fragmentType == ViewType.FlatView) {
								idTextResource = R.string.flatViewNoFileFoundVideo;
								idDrawable = R.drawable.img_aucune_video;
							}
							else {
								idTextResource = R.string.noFileFoundVideo;
								idDrawable = R.drawable.img_aucune_video;
							}
							break;
						case DOCUMENT:
							if (fragmentType == ViewType.FlatView) {
								idTextResource = R.string.flatViewNoFileFoundDocument;
								idDrawable = R.drawable.img_aucun_document;
							}
							else {
								idTextResource = R.string.noFileFoundDocument;
								idDrawable = R.drawable.img_aucun_document;
							}
							break;
						case MUSIC:
							if (fragmentType == ViewType.FlatView) {
								idTextResource = R.string.flatViewNoFileFoundMusic;
								idDrawable = R.drawable.img_aucune_musique;
							}
							else {
								idTextResource = R.string.noFileFoundMusic;
								idDrawable = R.drawable.img_aucune_musique;
							}
							break;
						// Other universes use the trash or flat-view text; any other view type
						// keeps the noFileFound defaults.
						default:
							if (fragmentType == ViewType.TrashView) {
								idTextResource = R.string.trashNoFileFound;
								idDrawable = R.drawable.dossier_vide_backup;
							}
							else if (fragmentType == ViewType.FlatView) {
								idTextResource = R.string.flatViewNoFileFound;
								idDrawable = R.drawable.dossier_vide_backup;
							}
							break;
						}
					}
										
					emptyImageView = (ImageView) emptyView.findViewById(R.id.emptyImage);
					emptyImageView.setImageResource(idDrawable);

					emptyTextView = (TextView) emptyView.findViewById(R.id.emptyText);
					if (emptyTextView != null) {
						emptyTextView.setText(idTextResource);
					}
					
				}
			
				// The slider shows this view while its list has no rows.
				slider.setEmptyView(emptyView);
			} 
	
			if (emptyView != null) {
				// The child views are looked up on every call, so the fields always match the
				// current emptyView.
				emptyTextView = (TextView) emptyView.findViewById(R.id.emptyText);
				emptyImageView = (ImageView) emptyView.findViewById(R.id.emptyImage);
				emptyErrorView = (View) emptyView.findViewById(R.id.emptyErrorView);
				emptyProgressBar = (ProgressBar) emptyView.findViewById(R.id.progressBarEmptyView);
				
			}
		}
	}
	
	/**
	 * Returns true when an adapter is missing or empty. Otherwise it scans the shared cursor for a
	 * row of the requested kind.
	 */
	public boolean isEmpty(ItemKind itemKind) {
		
		// look if the adapter is empty
		if (slider == null || baseAdapter == null || adapter == null) {
			log.trace("isEmpty", "Adapter is null => return true");
			return true;
		}
		else if (adapter.isEmpty()) {
			log.trace("isEmpty", "Adapter is empty => return true");
			return true;
		}
		
		// We have to distinguish the different types
		if (cursor != null) {
			// Memorize the actual position of the cursor
			int position = cursor.getPosition();
			
			boolean containsFile = false;
			boolean containsFolder = false;
			
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Column 1 holds the row's ListItemType ordinal.
				int typeView = cursor.getInt(1);
				if ((itemKind == ItemKind.FOLDER || itemKind == ItemKind.BOTH)) {
					if (typeView == ListItemType.MyCoFolder.ordinal()) {
						containsFolder = true;
						// With BOTH, the first row that is either a folder or a file ends the
						// scan.
						break;
					}
				}
				
				if ((itemKind == ItemKind.FILE || itemKind == ItemKind.BOTH)) {
					if (typeView == ListItemType.MyCoFile.ordinal()) {
						containsFile = true;
						break;
					}
				}
				
				// For CLOUD_FILE, CacheManager's item count for the folder and universe is checked
				// on each row, and the method returns false as soon as that count is non-zero.
				if (itemKind == ItemKind.CLOUD_FILE) {
					int count = CacheManager.getInstance().getFolderCloudItemCount(this.idFolder, this.universe);
					if (count != 0) {
						return false;
					}
				}
			}
			// Restore the cursor position
			cursor.moveToPosition(position);
			
			if (((itemKind == ItemKind.FOLDER || itemKind == ItemKind.BOTH)&& containsFolder)
			|| ((itemKind == ItemKind.FILE || itemKind == ItemKind.BOTH) && containsFile)) {
				return false;
			}
		}

		// No file or folder found, it's empty
		log.trace("isEmpty", "No file or folder found => return true");
		return true;
	}

	public AbsListView getListView() {
		// Null whenever slider is null; many callers rely on this to skip their work.
		return slider == null ? null : slider.getCurrentListView();
	}
	
	public SelectableCursorAdapter getAdapter() {
		return adapter;
	}
	
	
	protected OpenFrom getMoreResultOrigin(){
		
		OpenFrom origin = this.moreResultOrigin;
		
		ActionToStack a = ActionStackManager.getInstance().getCurrentAction();
		// While a search is the current action, more results are requested as search results.
		if (a != null && a.getType() == ActionToStack.ActionType.SEARCH) {
			origin = OpenFrom.FromSearch;
		}
		
		return origin;
	}
	
	public String getIdFolder() {
		return idFolder;
	}
	
	public Universe getUniverse() {
		return universe;
	}
	
	public void setUniverse(Universe universe) {
		this.universe = universe;
	}
	
	public void restoreCheckedItems(List<String> itemsId) {
		if (itemsId != null) {
			// Passes the ids to setUncheckedValues on the current list view; a null list means
			// nothing is done.
			ListViewCheckHelper.setUncheckedValues(getListView(), itemsId.toArray(new String[] {}));
		}
	}
	
	public List<String> getCheckedItems() {
		// The result includes checked items that are disabled, and comes back as a modifiable
		// copy.
		String[] itemsCheckedArray = ListViewCheckHelper.getCheckedAndDisabledValues(getListView());
		return new  ArrayList<String>(Arrays.asList(itemsCheckedArray));
	}
	
	public void setPendingCheckedItems(List<String> idItems) {
 		pendingCheckedItems = idItems;
	}
	
	public void setPendingSelectedItems(List<String> idItems) {
 		pendingSelectedItems = idItems;
	}
	
	/**
	 * Manage the creation of the cursor, depending of the kind of view
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		UniverseView universeView = null;
		
		// Folder, file and folder-file views all share the tree sort order; a view type not listed
		// leaves universeView null.
		switch(fragmentType) {
		case FileView:
		case FolderFileView:
		case FolderView:
			universeView = UniverseView.UniverseTreeView;
			break;
		case FlatView:
			universeView = UniverseView.UniverseFlatView;
			break;
		case OfflineView:
			universeView = UniverseView.Offline;
			break;
		case TrashView:
			universeView = UniverseView.Trash;
			break;
		default:
			break;
		}
		
		Uri uri = null;
		// Folder listings use the universe and folder id as a path; for example, universe PHOTO
		// and folder abc append PHOTO/abc to LIST_FOLDER_URI.
		if (cacheUpdateMode == ViewMode.LIST_FOLDER) {
			uri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, universe + "/" + idFolder);
		}
		else if (cacheUpdateMode == ViewMode.LIST_OFFLINE) {
			uri = CacheProvider.LIST_OFFLINE_URI;
		}
		else {
			this.idFolder = "FLAT_VIEW";
			uri = Uri.withAppendedPath(CacheProvider.FLAT_VIEW_URI, universe.name());
		}
		BrowseSettings bs = new BrowseSettings();
		bs.setSelectionType(this.selectionType);
		// The current stack action's id is sent along when one exists.
		if (ActionStackManager.getInstance().getCurrentAction() != null) {
			bs.setIdAction(ActionStackManager.getInstance().getCurrentAction().getId());
		}
		bs.setBrowseLocal(this.browseLocal);
		bs.setBrowseBackend(this.browseBackend);
		bs.setDownloadThumbnails(true);
		
		bs.setHavePagination(havePagination);
		bs.setResetPagination(keepSelection);
		
		// Sorting is applied before applyQuery so that the subclass can override it.
		SortManager.applyToCacheProvider(bs, universeView);
		
		applyQuery(bs);
		
		String[] paramsEncoded = bs.toParameters();
		
		// The encoded settings are passed to CacheProvider as the selection arguments; projection,
		// selection and sort order stay null.
		return new CursorLoader(getActivity(), uri, null, null, paramsEncoded, null);
	}
	
	public void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		log.info("onLoadFinished", "browseBackend = " + this.browseBackend + ", browseLocal = " + this.browseLocal + ", stopProgressOnEnd = " + stopProgressOnEnd);
		// Only local browses re-bind the adapter and apply the pending checkbox, action and choice
		// modes.
		if (this.browseLocal) {
			populateAdapter(cursor, headerState, slideDirection, false);

			// Synchronize checkbox mode
			if (this.selectMode != null) {
				setCheckboxMode(this.selectMode);
				this.selectMode = null;
			}

			// Synchronize action mode
			if (this.actionMode != null) {
				setActionMode(this.actionMode);
				this.actionMode = null;
			}

			// Synchronize choice mode
			if (this.choiceMode != -87656) {
				setChoiceMode(this.choiceMode);
				this.choiceMode = -87656;
			}

			// if null => no selection
			if (pendingCheckedItems != null) {
				setSelectedItems(pendingCheckedItems);
			}
			
			// if null => no selection
			if (pendingSelectedItems != null) {
				restoreCheckedItems(pendingSelectedItems);
			}
			getActivity().supportInvalidateOptionsMenu();
		}

		// For example, with no backend browse and manageEmptyViewOnEnd false, the end state is
		// shown only when the network is down.
		if (this.browseBackend == false && (this.manageEmptyViewOnEnd || !NetworkHelper.isNetworkAvailable())) {
			updateEmptyView(ListEvent.UpdateListFolderEnd);
		}

		// This runs even if the empty view was already updated above. An empty result is also
		// reported to the listener with the last empty-view event.
		if (this.stopProgressOnEnd) {
			updateEmptyView(ListEvent.UpdateListFolderEnd);
			if (cursor.getCount() < 1) {
				if (this.listener != null) {
					this.listener.onSortChanged(emptyViewAction);
				}
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// The adapter releases the reset cursor, so it holds no reference to it.
		if (adapter!=null)
			adapter.changeCursor(null);
	}
	
	/**
	 * Only the slider's current list view is registered or unregistered.
	 */
	public void registerContextMenu(boolean enable) {
		if(slider != null) {
			AbsListView listView = slider.getCurrentListView();
			if(listView != null) {
				if(enable) {
					registerForContextMenu(listView);
					return;
				}
				unregisterForContextMenu(listView);
			}
		}
	}
	
	/**
	 * The subclass binds the cursor to its adapter. fromSearch is true for search results and for
	 * refreshes made while a search is current.
	 */
	protected abstract void populateAdapter(Cursor cursor, VisibilityState headerState,
			SlideDirection slideDirection, boolean fromSearch);

}
