/*
 * Tracks whether a "more results" page load can be offered or started for the folder, flat view or
 * search on screen, and keeps loads from overlapping. launchMoreResult sets the shared status to
 * InProgress, then either resumes the search or queries the cache provider with backend browsing
 * turned on. The status returns to Success or Failed only when a matching message reaches
 * onTopicMessage, or when resetStatus runs on a folder change. canShowMoreResultButton and
 * shouldLaunchMoreResult read the current action or the cached folder pagination record. For
 * folder views they first pass the universe and folder through the setters, which may reload
 * pagination and end a running load.
 */
package com.orange.fr.cloudorange.common.support;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FolderPaginationDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicObserver;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.OperationStatus;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class MoreResultManager implements TopicObserver {

	private static final AppLogger logger = AppLogger.forClass(MoreResultManager.class);

	private Universe currentUniverse;
	
	/**
	 * An empty string means no folder is selected; clearCurrentIdFolder restores it, and
	 * launchMoreResult and both checks test for it.
	 */
	private String currentIdFolder = "";
	
	/**
	 * Starts at Success so the first launchMoreResult is not blocked; InProgress acts as the lock
	 * that makes later launches return false.
	 */
	private OperationStatus status = OperationStatus.Success;
	
	/**
	 * Origin of the last launch; it decides which finish or cancel messages change status and
	 * whether resetStatus cancels a search.
	 */
	private OpenFrom currentOrigin;
	
	/**
	 * Pagination record for currentIdFolder in currentUniverse, reloaded by updatePagination; it
	 * may be null, which both checks treat as no more results.
	 */
	private FolderPaginationDao folderPagination;
	
	private static MoreResultManager instance;
	
	/**
	 * Creates the shared instance on the first call; this method is not synchronized.
	 */
	public static MoreResultManager getInstance() {
		if (instance == null) {
			instance = new MoreResultManager();
		}
		return instance;
	}
	
	/**
	 * Each instance subscribes itself to the notification topic, which is how onTopicMessage
	 * learns of finished, failed or cancelled loads.
	 */
	public MoreResultManager() {
		TopicBroadcaster.getInstance().addObserver("notification", this);
	}
	
	public void setCurrentUniverse(Universe universe) {
		// A pagination reload is triggered whenever a non-null universe differs from the stored
		// one.
		boolean changeUniverse = universe != null && universe != currentUniverse && (currentIdFolder != null || !"".equals(currentIdFolder));	
		if (changeUniverse) {
			logger.debug("setCurrentUniverse", "Change univers {univers=" + universe + ", currentUniverse=" + currentUniverse + ", currentIdFolder=" + currentIdFolder + "}");
		}
		// The field is assigned before updatePagination so the lookup uses the new universe; a
		// null universe is stored without a reload.
		currentUniverse = universe;
		if (changeUniverse) {
			updatePagination();
		}
	}
	
	public OperationStatus getStatus() {
		return status;
	}
	
	public void setCurrentIdFolder(String idFolder) {
		// Reloads only for a real change to a non-null id while a universe is known; with no
		// universe, the id is stored but pagination is not reloaded.
		boolean changeFolder = idFolder != null && !idFolder.equals(currentIdFolder) && currentUniverse != null;
		if (changeFolder) {
			logger.debug("setCurrentIdFolder", "Change folder {folder=" + idFolder + ", currentIdFolder=" + currentIdFolder + ", currentUniverse=" + currentUniverse + "}");
		}
		
		// Leaving the folder, clearing it or passing null ends a running load; setting the same
		// non-empty id again keeps it running, so the checks can call this repeatedly during a
		// load.
		if (idFolder == null || idFolder.equals("") || !idFolder.equals(currentIdFolder)) {
			resetStatus();
		}
		
		currentIdFolder = idFolder;
		
		if (changeFolder) {
			updatePagination();
		}
	}
	
	public void clearCurrentIdFolder(){
		logger.debug("razCurrentIdFolder", "Raz current folder");
		setCurrentIdFolder("");
	}
	
	/**
	 * Acts only on InProgress: the abandoned load is marked Success, not Failed, and a running
	 * search is cancelled through SearchManager; other statuses are kept.
	 */
	private void resetStatus() {
		if (status == OperationStatus.InProgress) {
			logger.debug("razStatus", "Old status was inProgress : Raz status");
			status = OperationStatus.Success;
				
			if (currentOrigin == OpenFrom.FromSearch) {
				SearchManager.getInstance().cancelSearch(false);
			}
		}
	}
	
	private void updatePagination() {
		logger.debug("updatePagination", "Update folder pagination {idFolder=" + currentIdFolder + ", univers=" + currentUniverse + "}");
		// Looks up the record by folder id and universe; the result replaces folderPagination even
		// when it is null.
		folderPagination = com.orange.fr.cloudorange.common.database.FolderPaginationDao.getInstance().findByFolder(currentIdFolder, currentUniverse);
		logger.debug("updatePagination", "Get folder pagination : " + folderPagination);
	}
	
	/**
	 * Returns true when a load was started, or the resumed search's own result for search. Returns
	 * false when a load is already running or no folder can be found. A started load leaves status
	 * InProgress until onTopicMessage or resetStatus changes it.
	 */
	public boolean launchMoreResult(final OpenFrom origin, final Universe universe) {
		boolean search52 = false;
		
		// A second call while busy changes nothing and returns false.
		if (status == OperationStatus.InProgress) {
			logger.debug("launchMoreResult", "A previous more result action is in progress");
		} else {
			// Status is set before branching so the search path and the cursor query both run
			// under the lock; the error branch below releases it.
			status = OperationStatus.InProgress;
			currentUniverse = universe;
			currentOrigin = origin;
			
			if (origin == OpenFrom.FromSearch) {
				logger.debug("launchMoreResult", "Launch more result action from Search");
				// For search, status stays InProgress until SEARCH_TASK_FINISHED or
				// SEARCH_TASK_CANCELLED arrives.
				search52 = SearchManager.getInstance().resumeSearch(true);
			} else {
				
				String idFolder;
				Uri uri;
				UniverseView uView;
				
				ActionToStack action = ActionStackManager.getInstance().getCurrentAction(); 
				
				if (origin == OpenFrom.FromFlatView) {
					logger.debug("launchMoreResult", "Launch more result action from FlatView");
					// The flat view is tracked under this fixed id, which the checks also use, so
					// pagination lookups and notifications match it.
					idFolder = "FLAT_VIEW";
					uri = Uri.withAppendedPath(CacheProvider.FLAT_VIEW_URI, universe.name());
					uView = UniverseView.UniverseFlatView;
				} else {
					logger.debug("launchMoreResult", "Launch more result action from FolderView");
					// The folder id comes from the current action first, then from the stored
					// folder; with neither, the lock is released and false returned. Example: no
					// action and currentIdFolder "abc" give a URI ending in the universe followed
					// by /abc.
					if (action != null) {
						idFolder = action.getIdFolder();
						uri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, universe + "/" + idFolder);
					} else if(!"".equals(currentIdFolder)){
						idFolder = currentIdFolder;
						uri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, universe + "/" + idFolder);
					}else{
						logger.error("launchMoreResult", "Current action is null");
						status = OperationStatus.Success;
						return false;
					}
					uView = UniverseView.UniverseTreeView;
				}
				
				// Stored so onTopicMessage can match the finishing folder against it; it is
				// assigned directly, so no status reset or pagination reload happens here.
				currentIdFolder = idFolder;

				// Current action id
				int currentActionId = ActionStackManager.getInstance().getCurrentAction() != null ? ActionStackManager.getInstance().getCurrentAction().getId() : -1;

				// Build the cursor with the backend & the idAction
				BrowseSettings bs = new BrowseSettings();
				// These settings reach the provider as query selection arguments and ask it to
				// browse the backend, not the local cache, for both node kinds with thumbnails.
				bs.setSelectionType(NodeKind.Both);
				bs.setIdAction(currentActionId);
				bs.setBrowseLocal(false);
				bs.setBrowseBackend(true);
				bs.setDownloadThumbnails(true);
				bs.setLaunchMoreResult(true);
				// Adds the sort settings for this view type to the same query parameters.
				SortManager.applyToCacheProvider(bs, uView);

				// Load data from cache
				CursorLoader tempLoader = new CursorLoader(MyCo.getAppContext(), uri, null, null, bs.toParameters(), null);

				// Load & close the cursor to allow the backend browse
				Cursor cursor = tempLoader.loadInBackground();
				// loadInBackground runs the query on the calling thread; only the query's side
				// effect is needed, so the cursor, possibly null, is closed at once.
				if (cursor != null) {
					cursor.close();
				}
				// True means only that the query was issued; completion is reported later through
				// onTopicMessage.
				search52 = true;
			}
		}
		return search52;
	}
	
	/**
	 * Passing -1 makes the check use the stored count (action item count or pagination current
	 * count) instead of one supplied by the caller.
	 */
	public boolean hasMoreResult(OpenFrom origin, Universe universe) {
		return (canShowMoreResultButton(origin, universe, -1)); 
	}
	
	public boolean canShowMoreResultButton(OpenFrom origin, Universe universe, int itemLoadedCount) {
		// current action should have more result than action result count
		
		ActionToStack action = ActionStackManager.getInstance().getCurrentAction();
		
		// Returns true only when the total exceeds the loaded count. Example: a search total of
		// 120 with 50 loaded gives true, 120 with 120 gives false, and a loaded count of 0 or less
		// gives false.
		if (origin == null) {
			logger.error("doShowMoreResultButton", "Origin is null !");
			return false;
		}
		
		logger.debug("doShowMoreResultButton", "Check if we have more result (origin=" + origin + ", universe=" + universe + ", itemLoaded=" + itemLoadedCount + ", action=" + action + ")");
		if (origin == OpenFrom.FromSearch) {
			if (action != null) {
				// A search restored from saved state never shows the button.
				if (!action.isRestored()) {
					if (itemLoadedCount == -1) {
						itemLoadedCount = action.getItemCount();
					}
					if (itemLoadedCount <= 0) { 
						logger.warn("doShowMoreResultButton", "Item loaded count is invalid : " + itemLoadedCount);
						return false;
					} else if (action.getTotalSearchCount() > itemLoadedCount) {
						logger.info("doShowMoreResultButton", "Current action have more result (origin=" + origin + ", getTotalItemSearch=" + action.getTotalSearchCount() + ", itemLoaded=" + itemLoadedCount + ")");
						return true;
					}				
				} else {
					logger.info("doShowMoreResultButton", "Current action (search) is restored from restoreState, don't display moreResult button");
				}
			} else {
				logger.error("doShowMoreResultButton", "Current action is null");
			}
		} else {
			String folderId = null;
			// Only the flat view or a PATH-type action yields a folder id; with no action the
			// stored folder is not used, so the method returns false.
			if (origin == OpenFrom.FromFlatView) {
				folderId = "FLAT_VIEW";
			} else if (action != null) {
				if (action.getType() == ActionToStack.ActionType.PATH) {
					folderId = action.getIdFolder();
				}
			} else if("".equals(currentIdFolder)){
				logger.error("doShowMoreResultButton", "Current action is null");
			}
			
			if (folderId != null) {
				// These setter calls change state: a new universe or folder reloads
				// folderPagination, and a different folder ends a running load.
				setCurrentUniverse(universe);
				setCurrentIdFolder(folderId);
				
				if (folderPagination != null) {
					if (itemLoadedCount == -1) {
						itemLoadedCount = folderPagination.getCurrentItemsCount();
					}
					if (itemLoadedCount <= 0) { 
						logger.warn("doShowMoreResultButton", "Item loaded count is invalid : " + itemLoadedCount);
						return false;
					} else if (folderPagination.getTotalItemsCount() > itemLoadedCount) {
						logger.info("doShowMoreResultButton", "Current action have more result (origin=" + origin + ", getTotalItemsCount=" + folderPagination.getTotalItemsCount() + ", itemLoaded=" + itemLoadedCount + ")");
						return true;
					}
				} else {
					logger.warn("doShowMoreResultButton", "Folder pagination is null");
				}
			} else {
				logger.error("doShowMoreResultButton", "FolderId is null");
			}
		}
		
		logger.trace("doShowMoreResultButton", "Current action don't have more result");
		return false;
	}
	
	/**
	 * Decides from the scroll position whether a load should start; the caller then calls
	 * launchMoreResult. Returns false with no network, during a load or for a null origin.
	 */
	public boolean shouldLaunchMoreResult(OpenFrom origin, int visibleItemCount, int totalItemCount, int moreResultTrigger, Universe universe) {
		// when scrolling, totalItemCount is current action count & visibleItemCount the end position of current action
		
		boolean bLaunch = false;
		ActionToStack action = ActionStackManager.getInstance().getCurrentAction(); 
		
		if (NetworkHelper.isNetworkAvailable()) {
			if (getStatus() == OperationStatus.InProgress) {
				logger.debug("shouldLaunchMoreResult", "A moreResult process is in progress");
				bLaunch = false;
			} else if (origin == null) {
				logger.error("shouldLaunchMoreResult", "Origin is null !");
				bLaunch = false;
			} else if (origin == OpenFrom.FromSearch) {
				if (action != null) {
					if (totalItemCount == -1) {
						totalItemCount = action.getItemCount();
					}
					// The number of items left below the visible end decides. Example: 100 loaded,
					// end at 95, trigger 10 gives 5 <= 10, so hasMoreResult is asked; an end at 80
					// gives 20 and false. hasMoreResult ignores totalItemCount and uses the stored
					// counts.
					if ((totalItemCount - visibleItemCount) <= moreResultTrigger) {
						if (hasMoreResult(origin, universe)) {
							logger.info("shouldLaunchMoreResult", "Current action should trigger more result (origin="+ origin + ", position=" + visibleItemCount + ", itemLoaded=" + totalItemCount + ", moreResultTrigger=" + moreResultTrigger + ", action=" + action + ")");
							bLaunch = true;
						} else {
							bLaunch = false;
						}
					} else {
						bLaunch = false;
					}
				} else {
					logger.error("shouldLaunchMoreResult", "Current action is null");
					bLaunch = false;
				}
			} else {
				String folderId = null;
				if (origin == OpenFrom.FromFlatView) {
					folderId = "FLAT_VIEW";
				} else if (action != null) {
					if (action != null && action.getType() == ActionToStack.ActionType.PATH) {
						folderId = action.getIdFolder();
					}
				} else if("".equals(currentIdFolder)){
					logger.error("shouldLaunchMoreResult", "Current action is null");
				}
				
				if (folderId != null) {
					// The same state-changing setter calls as in canShowMoreResultButton, made
					// before the pagination record is read.
					setCurrentUniverse(universe);
					setCurrentIdFolder(folderId);
					
					if (folderPagination != null) {
						if (totalItemCount == -1) {
							totalItemCount = folderPagination.getCurrentItemsCount();
						}
						if ((totalItemCount - visibleItemCount) <= moreResultTrigger) {					
							if (hasMoreResult(origin, universe)) {
								logger.info("shouldLaunchMoreResult", "Current action should trigger more result (origin="+ origin + ", position=" + visibleItemCount + ", itemLoaded=" + totalItemCount + ", moreResultTrigger=" + moreResultTrigger + ", action=" + action + ")");
								bLaunch = true;
							} else {
								bLaunch = false;
							}
						} else {
							bLaunch = false;
						}
					} else {
						logger.warn("shouldLaunchMoreResult", "Folder pagination is null");
						bLaunch = false;
					}
				} else {
					logger.error("shouldLaunchMoreResult", "FolderId is null");
					bLaunch = false;
				}
			}
		} else {
			bLaunch = false;
		}
		
		return bLaunch;
	}
	
	/**
	 * Releases the InProgress lock on completion messages. Folder messages must match the stored
	 * universe and folder and must not be LAST_UPLOAD sync; search messages count only when the
	 * last launch came from search.
	 */
	@Override
	public void onTopicMessage(TopicMessage message) {
		TopicPayload payload = message.getPayload();
		switch (payload.getType()) {
		case UPDATE_REMOTE_PATH_FINISHED:
			DownloadFolderDto folder = (DownloadFolderDto) payload.getExtra();

			// Launches from search are excluded here because the search messages settle their
			// status.
			if (folder.getUniverse() == currentUniverse && folder.getIdFolder() != null && folder.getIdFolder().equals(currentIdFolder) && folder.getSyncMode() != ViewMode.LAST_UPLOAD && currentOrigin != OpenFrom.FromSearch) {
				logger.debug("notify", "Requested universe, idFolder & syncMode are same, update more result state");
				status = OperationStatus.Success;
				// Reloading pagination picks up the new counts, so the next check compares against
				// the updated total.
				updatePagination();
			} else {
				logger.debug("notify", "Requested universe, idFolder & syncMode are differents, don't update more result state");
			}

			break;
			
		case SEARCH_TASK_FINISHED:
			if (currentOrigin == OpenFrom.FromSearch) {
				status = OperationStatus.Success;
			}
			break;
			
		case SEARCH_TASK_CANCELLED:
			if (currentOrigin == OpenFrom.FromSearch) {
				status = OperationStatus.Failed;
			}
			break;	
		case UPDATE_PATH_ERROR:
			DownloadFolderDto errorFolder = (DownloadFolderDto) payload.getExtra();
			if (errorFolder != null) {
			// Unlike the finished case, this check does not look at currentOrigin.
			if (errorFolder.getUniverse() == currentUniverse && errorFolder.getIdFolder() != null && errorFolder.getIdFolder().equals(currentIdFolder) && errorFolder.getSyncMode() != ViewMode.LAST_UPLOAD) {
				logger.debug("notify", "Requested universe, idFolder & syncMode are same, update more result state");
				status = OperationStatus.Failed;
			} else {
				logger.debug("notify", "Requested universe, idFolder & syncMode are differents, don't update more result state");
			}
			}

			break;
			
		default:
			break;
		}
	}

}
