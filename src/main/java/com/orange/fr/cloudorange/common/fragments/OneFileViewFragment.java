package com.orange.fr.cloudorange.common.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.model.CursorColumn;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NavDirection;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;

import java.util.List;

/**
 * Base class for the pages of the single-file pager. Subclasses supply the title, subtitle, view
 * type, file infos and menu handling, and must assign view before startLoading or stopLoading is
 * called, because both use it.
 */
public abstract class OneFileViewFragment extends Fragment {

	public enum ViewType {
		Photo,
		Video,
		Music,
		Document,
		MoreResult,
		OfflineError
	}

	static final AppLogger log = AppLogger.forClass(OneFileViewFragment.class);
	protected ReturnSource origin;
	protected NavDirection fragmentOrigin = NavDirection.fromDefault;
	protected boolean fromSearch;
	protected Universe universe;

	protected OneFileViewBaseView view = null;
	protected View cachedView = null;
	protected OneFileViewCallback listener;
	protected VideoControlListener callback;
	protected List<com.orange.fr.cloudorange.common.dto.infoview.FileInfoView> fileInfos;

	/**
	 * Stays -1 until the pager assigns a position, and is kept across re-creation through the
	 * saved state.
	 */
	protected int position = -1;
	public boolean visible = false;
	protected boolean loading = false;
	protected boolean hasPendingPosition = false;
	/**
	 * Despite its name, this holds a string resource id for the pending toast, not a pager index;
	 * -1 means none.
	 */
	private int pendingPosition = -1;
	
	
	/**
	 * Chooses the subclass from the cursor row. Returns null when the row type or media type has
	 * no matching page, or when anything throws, so callers must handle null.
	 */
	public static OneFileViewFragment createFragment(Context context, Cursor c, ReturnSource origin) {
		OneFileViewFragment ret = null;
		log.debug("getInstance", "Create fragment : cursor=" + CloudUtils.dumpCursorRow(c) + ", origin=" + origin);
		try {
			// The type column stores a ListItemType ordinal; a value outside the enum throws and
			// leads to a null result.
			ListItemType type = ListItemType.values()[c.getInt(FileAttribute.cursorType.ordinal())];
			if (type == ListItemType.MoreResult) {
				ret = new OneFileViewMoreResultButtonFragment();
			} else if (type == ListItemType.MoreResultInProgress) {
				ret = new OneFileViewMoreResultProgressFragment();
			} else if (type == ListItemType.MyCoFile) {
				FileDto file = new FileDto(c);
				// Checked first so an offline file whose sync did not succeed shows the error page
				// instead of its content, but only when opened from the offline view.
				if (file.isOffline() && file.getOfflineStatus() != SyncStatus.Success && origin == ReturnSource.fromOfflineView) {
					ret = new OneFileViewMyCoOfflineErrorFragment(context, c);
				} else if (file.type == MediaType.Document) {
					ret = new OneFileViewMyCoDocumentFragment(context, c);
				} else if (file.type == MediaType.Photo) {
					ret = new OneFileViewMyCoPhotoFragment(context, c);
				} else if (file.type == MediaType.Video) {
					ret = new OneFileViewMyCoVideoFragment(context, c);
				} else if (file.type == MediaType.Document) {
					ret = new OneFileViewMyCoDocumentFragment(context, c);
				} else if (file.type == MediaType.Music) {
					ret = new OneFileViewMyCoMusicFragment(context, c);
				}
			} else if (type == ListItemType.FileTransfer) {
				String mimeType = c.getString(CursorColumn.mimeType.ordinal());
				if (mimeType == null) {
					// When the row has no MIME type, it is guessed from the file name.
					mimeType = StorageUtils.getMimeType(c.getString(CursorColumn.name.ordinal()));
				}
				if (mimeType != null) {
					// Lowercased so the prefix tests ignore case; transfers that are neither image
					// nor video get no page.
					mimeType = mimeType.toLowerCase();
					if (mimeType.startsWith("picture") || mimeType.startsWith("image") || mimeType.startsWith("photo")) {
						ret = new OneFileViewFileTransferPhotoFragment(context, c);
					} else if (mimeType.startsWith("video")) {
						ret = new OneFileViewFileTransferVideoFragment(context, c);
					}
				}
			}
		} catch (Exception e) {
			log.error("getInstance", "Error while creating fragment", e);
		}
		return ret;
	}

	
	/**
	 * Sets the position of the fragment in the picker.
	 * @param position the position of the fragment.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	
	/**
	 * Gets the position of the fragment in the picker.
	 * @return the position of the fragment.
	 */
	public int getPosition() {
		return position;
	}

	
	/**
	 * Provides to the fragment the cursor associated to its content.
	 * @param c cursor associated to the fragment content.
	 */
	public void bindCursor(Cursor c) {
	}
	
	
	/**
	 * Asks the fragment to show its pagination label.
	 */
	public void showPagination() {
		setPaginationVisible(true);
	}
	
	
	/**
	 * Asks the fragment to hide its pagination label.
	 */
	public void hidePagination() {
		setPaginationVisible(false);
	}
	
	
	/**
	 * Grab the view associated to the pagination label and
	 * sets it's visibility.
	 * @param visible the target visibility.
	 */
	public void setPaginationVisible(boolean visible) {
		// Without a view the call is only logged; a layout without the label is ignored.
		if (view == null) {
			log.error("setPaginationVisibility", "Current view is null");
		} else {
				View v = view.findViewById(R.id.paginationLabel);
				if (v != null) {
					v.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
		}
	}
	
	
	/**
	 * Sets the pagination label text of the fragment.
	 * @param page the page number.
	 * @param total total of items displayed by the pager holding the fragment.
	 */
	public void setPaginationText(int page, int total) {
		if (view == null) {
			log.error("setPagination", "Current view is null");
		} else {
			TextView t = (TextView) view.findViewById(R.id.paginationLabel);
			if (t != null) {
				// For example, page 3 of 12 shows "3/12"; neither value is checked.
				t.setText(page + "/" + total);
			}
		}
	}
	
	
	/**
	 * Gets the fragment pagination status.
	 * @return whether the fragment will display a pagination label.
	 */
	public boolean isPaginated() {
		return true;
	}
	
	
	/**
	 * Gets the audio playback option for the fragment.
	 * @return whether the fragment allows background audio play.
	 */
	public boolean allowsBackgroundPlay() {
		return false;
	}
	
	
	/**
	 * Sets from where the content was returned to the universes.
	 * @param origin the source of the returned content.
	 */
	public void setOrigin(ReturnSource origin) {
		this.origin = origin;
	}

	
	/**
	 * Sets the original direction of the fragment.
	 * @param fragmentOrigin the direction this navigation has begun.
	 */
	public void setFragmentOrigin(NavDirection fragmentOrigin) {
		this.fragmentOrigin = fragmentOrigin;
	}
	
	
	/**
	 * Sets the search mode flag.
	 * @param fromSearch the search mode to apply.
	 */
	public void setFromSearch(boolean fromSearch) {
		this.fromSearch = fromSearch;
	}

	
	/**
	 * Gets the toolbar for the fragment based on its position in the picker.
	 * Always returns the same instance of the toolbar.
	 * @param position the position in the picker of the fragment.
	 * @param count the number of fragments displayed by the picker.
	 * @return the view of the fragment toolbar.
	 */
	public final View getOrCreateView(int position, int count) {
		// Built once and then reused, so later position or count values are ignored. A null result
		// from createToolBar is not cached, so it is rebuilt on the next call.
		if (cachedView == null) {
			cachedView = createToolBar(position, count);
		}
		return cachedView;
	}
	
	
	/**
	 * Creates a new toolbar instance for this fragment, based on its position in the picker.
	 * Override this to create a custom toolbar view for the fragment.
	 * @param positionNumber the position in the picker of the fragment.
	 * @param pageCount the number of fragments displayed by the picker.
	 * @return the view of the fragment created toolbar.
	 */
	protected View createToolBar(int positionNumber, int pageCount) {
		return null;
	}

	
	/**
	 * Sets the player events listener for the fragment.
	 * @param fragment the player listener.
	 */
	public void setCallback(VideoControlListener fragment) {
		this.callback = fragment;
	}
	
	
	/**
	 * Sets the event listener for the fragment.
	 * @param fragment the fragment event listener.
	 */
	public void setListener(OneFileViewCallback fragment) {
		this.listener = fragment;
	}
	
	
	/**
	 * Sets the universe the file belongs to.
	 * @param universe the file universe.
	 */
	public void setUniverse(Universe universe) {
		this.universe = universe;
	}
	
	
	/**
	 * Gets the "swipable" status of the fragment.
	 * @return boolean whether to the fragment is considered as navigable.
	 */
	public boolean isNavigable() {
		return true;
	}

	@Override
	public void onDestroy() {
		// Listeners are released first; stopLoading uses view, so view must still be set at this
		// point.
		setCallback(null);
		setListener(null);
		stopLoading(false);
		super.onDestroy();
	}
	
	
	/**
	 * Gets the view title of the fragment.
	 * @return a String containing the fragment title, might be null.
	 */
	public abstract String getTitle();

	
	/**
	 * Gets the view subtitle of the fragment.
	 * @return a String containing the fragment subtitle, might be null.
	 */
	public abstract String getSubtitle();

	
	/**
	 * Gets the view type of the fragment.
	 * @return a ViewType representing the fragment type.
	 */
	public abstract ViewType getViewType();
	
	
	protected abstract List<com.orange.fr.cloudorange.common.dto.infoview.FileInfoView> fetchFileInfos();
	
	
	@Override
	public abstract boolean onOptionsItemSelected(MenuItem item);

	
	/**
	 * Items are both disabled and hidden so they neither show nor fire; a null menu or an unknown
	 * id is ignored.
	 */
	protected void hideMenuItem(Menu menu, int menuItemId) {
		if (menu != null) {
			MenuItem item = menu.findItem(menuItemId);
			if (item != null) {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
	}
	

	/**
	 * Callback when the action bar menu is about to be displayed.
	 * 
	 * @param menu
	 *            The options menu as last shown or first initialized by
	 *            onCreateOptionsMenu().
	 * @param inflater
	 *            The inflater to use when populating the menu.
	 * @param toolBarPlayerOpen
	 *            Whether the player toolbar is currently displayed.
	 */
	public void prepareMenu(Menu menu, MenuInflater inflater, boolean toolBarPlayerOpen) {
	};

	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putSerializable("BundleOFVOrigin", origin);
		outState.putSerializable("BundleOFVFragmentOrigin", fragmentOrigin);
		outState.putBoolean("BundleFromSearch", fromSearch);
		outState.putSerializable("BundleUniverse", universe);
		outState.putInt("BundleFragmentPosition", position);
	}

	@Override
	public void onCreate (Bundle inState) {
		super.onCreate(inState);
		// Each value is restored only if its key is present; otherwise the field keeps its
		// default, such as fromDefault or position -1.
		if (inState != null) {
			if (inState.containsKey("BundleOFVOrigin")) {
				this.origin = (ReturnSource) inState.getSerializable("BundleOFVOrigin");
			}
			if (inState.containsKey("BundleOFVFragmentOrigin")) {
				this.fragmentOrigin = (NavDirection) inState.getSerializable("BundleOFVFragmentOrigin");
			}
			if (inState.containsKey("BundleFromSearch")) {
				this.fromSearch = inState.getBoolean("BundleFromSearch");
			}
			if (inState.containsKey("BundleUniverse")) {
				this.universe = (Universe) inState.getSerializable("BundleUniverse");
			}
			if (inState.containsKey("BundleFragmentPosition")) {
				this.position = inState.getInt("BundleFragmentPosition");
			}
		}
	};

	
	/**
	 * Called when the fragment is considered as displayed to the user.
	 * Shows the pending toast, if any, and starts fetching the file infos.
	 */
	public void startLoading() {
		// Set first so that setPendingPosition shows its toast at once from now on.
		loading = true;
		// The pending toast is shown once, then the flag is cleared.
		if (hasPendingPosition) {
			CloudUtils.showToastResource(pendingPosition, Toast.LENGTH_LONG);
			hasPendingPosition = false;
		}
		view.activate();
		// A new fetch thread is started on each call.
		new FileInfoThread(this).start();	
	}

	
	/**
	 * Called when the fragment must be put to sleep.
	 * @param refreshing unused by the default implementation.
	 */
	public void stopLoading(boolean refreshing) {
		// view must be non-null here, as in startLoading.
		loading = false;
		view.deactivate();
	}

	
	/**
	 * Refreshes the fragment content. Does nothing by default.
	 */
	public void refresh()  {
	}
	
	
	/**
	 * Fills the list with the fetched file infos.
	 * @param infos the list to fill with infos.
	 */
	public final void fillFileInfos(List<FileInfoView> infos) {
		fillFileInfos(infos, false);
	}
	
	
	/**
	 * Fills the list with the fetched file infos.
	 * @param infos the list to fill with infos.
	 * @param force whether to fetch the infos again.
	 */
	public final void fillFileInfos(List<FileInfoView> infos, boolean force) {
		log.trace("getFileInfo", "infos = " + infos + " <> fileInfo = " + this.fileInfos);
		// The caller's list is left untouched unless infos were already fetched or force is set;
		// in either of those cases it is cleared first.
		if (infos != null && (this.fileInfos != null || force)) {
			infos.clear();
			if (force) {
				log.info("getFileInfo", "Force refresh fileInfo");
				// If the refetch returns null, the caller's list stays empty.
				this.fileInfos = fetchFileInfos();
			}
			if (fileInfos != null) {
				for (FileInfoView s : this.fileInfos) {
					log.trace("getFileInfo", s.toString());
				}
				infos.addAll(this.fileInfos);				
			}
		}
	}

	
	/**
	 * Action to perform when the view is displayed.
	 */
	public void onViewShown() {
	}

	
	/**
	 * Action to perform when the view is hidden.
	 */
	public void onViewHidden() {
	}
	
	
	/**
	 * Gets whether the fragment has playback controls, like the player view.
	 * @return whether the fragment has player controls
	 */
	public boolean hasPlayerControls() {
		return false;
	}
	
	
	/**
	 * Gets whether the fragment is refreshable or not.
	 * @return whether the fragment can be refreshed, default is true.
	 */
	public boolean isRefreshable() {
		return true;
	}
	
	
	/**
	 * Action to perform when a swipe begins on the picker,
	 * starting at this current fragment.
	 *
	 * Default behavior is to log an info indication.
	 */
	public void beginSwipe() {
		log.info("onBeginSwipe");
	}
	
	
	/**
	 * Action to perform when a swipe ends on the picker, according
	 * to the current fragment position.
	 *
	 * Default behavior is to log an info indication.
	 */
	public void endSwipe() {
		log.info("onEndSwipe");
	}
	
	
	/**
	 * Sets up a pending toast to be shown when the fragment starts loading.
	 * The toast is shown at once if the fragment is already loading.
	 * @param stringId the id of the string to show.
	 */
	public void setPendingPosition(int stringId) {
		// While loading, the toast shows at once; otherwise it is kept pending until the next
		// start.
		if (loading) {
			CloudUtils.showToastResource(stringId, Toast.LENGTH_LONG);
		}
		// Passing -1 does not clear an earlier pending toast.
		else if (stringId != -1) {
			hasPendingPosition = true;
			pendingPosition = stringId;
		}
	}
	
	
	/**
	 * Action performed when the selected fragment change on the fragment container.
	 * Does nothing by default.
	 * @param index the fragment position of the selected one.
	 */
	public void onPageSelected(int index) {
	}


}
