/*
 * Serves file cursors for browsing. When not in search mode they come from the local cache content
 * provider; when connected, they come from the current action's search results. The session origin
 * (sessionInfo) picks the cache URI and view type. folderId together with the universe (handler)
 * keys a stored pagination record that supplies the total file count. setFilter and setHandler
 * both reload pagination from whatever folderId, handler and sessionInfo hold at that moment, and
 * loadCursor closes and replaces the previous cursor.
 */
package com.orange.fr.cloudorange.common.providers;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FolderPaginationDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

public class PagedCacheDataSource extends DataSource {
    private static final AppLogger LOG = AppLogger.forClass(PagedCacheDataSource.class);

    /**
     * Parent folder of the file given to setFilter, or the "FLAT_VIEW" marker used as the key for
     * the flat view.
     */
    private String folderId;
    private FolderPaginationDao pagination;

    protected PagedCacheDataSource() {
        super();
    }

    /**
     * Maps the session origin to a cache provider URI: last uploads, the universe's flat view, the
     * offline list, or else the listing of folderId within the universe. Returns null when a
     * folder listing is needed but folderId is unknown.
     */
    private Uri getCursorUri() {
        Uri cursorUri;

        if (sessionInfo == ReturnSource.fromLastContent) {
            cursorUri = CacheProvider.LAST_UPLOAD_URI;
        } else if (sessionInfo == ReturnSource.fromFlatView) {
            cursorUri = Uri.withAppendedPath(CacheProvider.FLAT_VIEW_URI, handler.name());
            // Records the marker so later pagination lookups and view selection also treat this
            // session as the flat view.
            folderId = "FLAT_VIEW";
        } else if (sessionInfo == ReturnSource.fromOfflineView) {
            cursorUri = CacheProvider.LIST_OFFLINE_URI;
        } else {
            if (folderId == null) {
                LOG.error("getCursorUri", "could not get current action");
                return null;
            }
            cursorUri = "FLAT_VIEW".equals(folderId) ? Uri.withAppendedPath(CacheProvider.FLAT_VIEW_URI, handler.name()) : Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, handler + "/" + folderId);
        }
        return cursorUri;
    }

    /**
     * The filter is a file id. The source switches folderId to that file's parent so it lists the
     * file's siblings; an id the cache does not know keeps the previous folderId.
     */
    @Override
    public void setFilter(String filter) {
        super.setFilter(filter);
        final FileDto file = CacheManager.getInstance().getFileById(filter);
        if (file != null) {
            this.folderId = file.parentId;
        }
        LOG.debug("setFile", "Get pagination");
        loadPagination();
    }

    @Override
    public void setHandler(Universe handler) {
        super.setHandler(handler);
        LOG.debug("setUniverseType", "Get pagination");
        loadPagination();
    }

    // loading

    @Override
    public Cursor loadCursor() {
        Cursor returnCursor = null;

        // close the previous cursor when it's done
        if (this.cursor != null && !this.cursor.isClosed()) {
            this.cursor.close();
        }
        // Cleared even when nothing was open, so the early returns below leave no stale reference.
        this.cursor = null;

        // outside search mode
        if (!this.connected) {
            Uri cursorUri = getCursorUri();
            if (cursorUri == null) {
                return returnCursor;
            }

            // Cache-only browse with local data, no backend call and no thumbnail downloads,
            // tagged with the current action's id when there is one.
            final BrowseSettings browseSettings = new BrowseSettings();
            browseSettings.setSelectionType(NodeKind.File);
            if (ActionStackManager.getInstance().getCurrentAction() != null) {
                browseSettings.setIdAction(ActionStackManager.getInstance().getCurrentAction().getId());
            }
            browseSettings.setBrowseLocal(true);
            browseSettings.setBrowseBackend(false);
            browseSettings.setDownloadThumbnails(false);

            final UniverseView currentUniverseView;
            if (sessionInfo == ReturnSource.fromLastContent) {
                currentUniverseView = UniverseView.LastContent;
            } else if (sessionInfo == ReturnSource.fromFlatView) {
                currentUniverseView = UniverseView.UniverseFlatView;
            } else if (sessionInfo == ReturnSource.fromOfflineView) {
                currentUniverseView = UniverseView.Offline;
            } else {
                if (folderId == null) {
                    LOG.error("getCursorUri", "could not get current action");
                    return returnCursor;
                }
                currentUniverseView = "FLAT_VIEW".equals(folderId) ? UniverseView.UniverseFlatView : UniverseView.UniverseTreeView;
            }

            SortManager.applyToCacheProvider(browseSettings, currentUniverseView);

            // loadInBackground runs the query on the calling thread and returns its cursor
            // directly.
            this.cursor = new CursorLoader(MyCo.getAppContext(), cursorUri, null, null, browseSettings.toParameters(), null).loadInBackground();

        } else {
            // The current action may be missing while connected.
            final ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
            this.cursor = currentAction != null ? currentAction.getFileCursor() : null;
        }

        //Update playlist for audio
        if (this.connected) {
            // The audio playlist follows what was just loaded: the search results here, otherwise
            // the playlist for this folder and origin. The early returns above skip both updates.
            AudioServiceManager.getInstance().updatePlaylistFromSearch(handler);
        } else {
            AudioServiceManager.getInstance().updateUniverseOfflinePlaylist(folderId, handler, sessionInfo);
        }

        returnCursor = cursor;
        return returnCursor;
    }

    // methods

    @Override
    public int indexOf(String fileId) {
        // -1 when no cursor has been loaded or the last load produced none.
        return this.cursor != null ? findFilePosition(this.cursor, fileId) : -1;
    }

    @Override
    public int count() {
        // -1 means unknown: for last content, the offline view, search mode with no current
        // action, or a missing pagination record.
        int count = -1;

        if (sessionInfo == ReturnSource.fromLastContent) {
            LOG.debug("getFilesCount", "Get files count from last content");

        } else if (this.connected) {
            final ActionToStack currentAction = ActionStackManager.getInstance().getCurrentAction();
            if (currentAction != null) {
                LOG.debug("getFilesCount", "Get files count from search : " + currentAction.getFilesCount());
                count = currentAction.getFilesCount();
            }

        } else if (sessionInfo != ReturnSource.fromOfflineView) {
            if (this.pagination != null) {
                LOG.debug("getFilesCount", "Get count from folder pagination (ID : " + this.folderId + ") : " + this.pagination.getTotalFilesCount());
                count = this.pagination.getTotalFilesCount();
            } else {
                LOG.error("getFilesCount", "Pagination for folder ID " + this.folderId + " does not exists");
            }
        }

        return count;
    }

    @Override
    public void refresh() {
        LOG.info("update", "Update dataSource");
        loadPagination();
    }

    /**
     * Looks up the pagination record for folderId and the universe, except in the offline view.
     * When either key is null, the previously loaded record is kept.
     */
    private void loadPagination() {
        if (sessionInfo != ReturnSource.fromOfflineView) {

            if (sessionInfo == ReturnSource.fromFlatView) {
                // Flat view is stored under the same marker that getCursorUri uses.
                folderId = "FLAT_VIEW";
            }

            if ((folderId != null) && (handler != null)) {
                pagination = com.orange.fr.cloudorange.common.database.FolderPaginationDao.getInstance().findByFolder(folderId, handler);
                LOG.error("getPagination", "Pagiantion founded : " + pagination);

            } else {
                LOG.error("getPagination", "Folder ID (" + folderId + ") or universe (" + handler + ") is null for origin " + sessionInfo);
            }

        }
    }

}
