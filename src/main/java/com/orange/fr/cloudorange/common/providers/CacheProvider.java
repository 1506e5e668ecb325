/*
 * Serves the app's locally cached cloud folders and files through a content provider, and offers
 * static helpers that build, merge, filter and read cursors in one shared column layout. query
 * turns the URI into a view mode, a universe and a folder id, then reads folders and files from
 * the DAOs. When the network is up it can also ask the cache updater service to refresh from the
 * backend; it then sorts the items and writes each one as a row. Browse settings travel encoded in
 * selectionArgs, not in the selection string, and BrowseSettings decodes them. generatePlaylist
 * and getLastUploadDate query this same provider through a CursorLoader, and toRowValues fixes the
 * column order that rows must follow.
 */
package com.orange.fr.cloudorange.common.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.database.FolderInfoDao;
import com.orange.fr.cloudorange.common.database.FolderPaginationDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DownloadFolderDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.ListItemType;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class CacheProvider extends ContentProvider {
    private static final AppLogger logger = AppLogger.forClass(CacheProvider.class);

    /**
     * Base URI of the provider
     */
    private static final Uri BASE_URI = Uri
            .parse("content://com.orange.fr.cloudorange");

    public static final Uri LIST_FOLDER_URI = Uri.withAppendedPath(BASE_URI, "listFolder/");
    public static final Uri FLAT_VIEW_URI = Uri.withAppendedPath(BASE_URI, "flatView/");
    public static final Uri LAST_UPLOAD_URI = Uri.withAppendedPath(BASE_URI, "lastUpload");
    public static final Uri LIST_OFFLINE_URI = Uri.withAppendedPath(BASE_URI, "listOffline");

    /**
     * Its name is written into the source column of each row; query and the "more results" footer
     * always use fromPath.
     */
    public enum RowSource {fromSearch, fromPath};

    /**
     * Matcher that verify that folder is under cloudOrange path
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes 1 and 4 are list-folder URIs, with code 4 read as the root folder "/". Code 2 is the
     * flat view of one universe, code 3 the last uploads and code 5 the offline list; any other
     * URI makes query return null.
     */
    public CacheProvider() {
        // Add target URI to uri matcher
        this.uriMatcher.addURI("com.orange.fr.cloudorange", "listFolder/*/*", 1);
        this.uriMatcher.addURI("com.orange.fr.cloudorange", "flatView/*", 2);
        this.uriMatcher.addURI("com.orange.fr.cloudorange", "lastUpload", 3);
        this.uriMatcher.addURI("com.orange.fr.cloudorange", "listFolder/*//", 4);
        this.uriMatcher.addURI("com.orange.fr.cloudorange", "listOffline", 5);
    }

    /**
     * Reports the same directory MIME type for every URI, matched or not.
     */
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/";
    }

    /**
     * Nothing is prepared here; query gets each DAO and manager through getInstance on each call.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * projection, selection and sortOrder are ignored; columns always come from FileAttribute and
     * sorting from the decoded settings.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        MatrixCursor filesCursor = null;
        ViewMode updateMode = null;
        Universe universeType = null;
        // Returns NO_MATCH (-1) for URIs outside the table in the constructor; that value falls
        // through to the final else and the method returns null.
        int uriType = this.uriMatcher.match(uri);
        ArrayList<CloudItem> items = new ArrayList<>();
        // The settings are decoded from selectionArgs, so callers must build them with
        // BrowseSettings.toParameters, as generatePlaylist does.
        BrowseSettings parameters = BrowseSettings.fromParameters(selectionArgs);
        // The action is looked up by the id carried in the settings and only handed on to the
        // backend download request.
        ActionToStack actionToStack = ActionStackManager.getInstance().getActionById(parameters.getIdAction());

        logger.info("[query] Uri code match : " + uriType + " for value '" + uri + "'");

        String idFolderToShow;

        // Requested path is a valid listFolder path
        if (uriType == 1
                || uriType == 2
                || uriType == 4) {
            // For "listFolder/MUSIC/abc" the segments are [listFolder, MUSIC, abc], so segment 1
            // names the universe and segment 2 is the folder id. Universe.valueOf throws
            // IllegalArgumentException when segment 1 is not a constant name.
            List<String> pathSegment = uri.getPathSegments();
            universeType = Universe.valueOf(pathSegment.get(1));
            if (uriType == 1
                || uriType == 4) {
                updateMode = ViewMode.LIST_FOLDER;
                if (uriType == 4) {
                    idFolderToShow = "/";
                } else {
                    idFolderToShow = pathSegment.get(2);
                }
            } else {
                updateMode = ViewMode.FLAT_VIEW;
                FolderInfoDao folderDao = FolderInfoDao.getInstance();
                // The flat view needs a folder record with id FLAT_VIEW. It is inserted once, when
                // absent, so that the lookup before reading finds it and the backend refresh has a
                // folder to attach to.
                if (folderDao.findById("FLAT_VIEW") == null) {
                    FolderDao folderDto = new FolderDao("", "FLAT_VIEW", "Flat View", 0L, "", Universe.INVALID);
                    folderDto.setFlags(FolderType.FlatView);
                    folderDto.setExternalId("/");
                    folderDao.insert(folderDto);
                }
                idFolderToShow = "FLAT_VIEW";
            }

            //Return an empty cursor if id folder is not known
            if (idFolderToShow == null) {
                return new MatrixCursor(FileAttribute.getColumnNames());
            }

            logger.info("[query] Listfolder : idFolderToShow=" + idFolderToShow + ", univerType=" + universeType);
        } else if (uriType == 3) {
            // Last uploads always use the MY_DISK universe and folder id "0", whatever the
            // settings say.
            updateMode = ViewMode.LAST_UPLOAD;
            universeType = Universe.MY_DISK;
            idFolderToShow = "0";
        } else if (uriType == 5) {
            // The offline list forces a local-only read, so no backend refresh is started for it
            // even if the caller asked for one.
            updateMode = ViewMode.LIST_OFFLINE;
            parameters.setBrowseBackend(false);
            parameters.setBrowseLocal(true);
            idFolderToShow = "0";
        } else {
            return null;
        }

        // Check arguments
        if (parameters.getFileSortColumns() == null) {
            logger.error("query", "FileSortColumn null, should not happen");
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                throw new IllegalArgumentException();
        }

        //Pagination
        if(parameters.isResetPagination()){
            // Stored pagination is cleared only for folder and flat views. It runs before the
            // limit lookup further down, so that lookup sees the state after the deletion.
            if(updateMode == ViewMode.LIST_FOLDER || updateMode == ViewMode.FLAT_VIEW) {
                logger.trace("query", "Delete pagination of universe " + universeType + " isFlatView:" + (updateMode == ViewMode.FLAT_VIEW));
                FolderPaginationDao.getInstance().deleteByUniverse(universeType, updateMode == ViewMode.FLAT_VIEW);
            }
        }

        logger.debug("query", "Cursor parameter : "+ parameters);
        logger.debug("query", "Cache update mode : " + updateMode);

        // Resolve the folder to show
        FileDao fileDao = FileDao.getInstance();
        FolderInfoDao folderDao = FolderInfoDao.getInstance();
        // When a record is found, its own id replaces the one taken from the URI for every later
        // read and for the backend request; otherwise the URI value is used unchanged.
        FolderDao currentFolder = folderDao.findById(idFolderToShow);
        if(currentFolder!=null){
            idFolderToShow = currentFolder.getId();
        }

        // Set matrixCursor columns name
        filesCursor = new MatrixCursor(FileAttribute.getColumnNames());

        // When browseLocal is false no rows are read here. The returned cursor is then empty, and
        // only the backend refresh below may run.
        if (parameters.isBrowseLocal()) {
            // Reading folder content
            if (updateMode == ViewMode.LIST_FOLDER && (parameters.getSelectionType() == NodeKind.Both
                    || parameters.getSelectionType() == NodeKind.Folder)) {
                // Builds an SQL ORDER BY list by pairing each column with its order at the same
                // index, for example "c1 o1, c2 o2". Both arrays must have at least one entry, and
                // the order array must be no shorter than the column array.
                String folderSortClause = parameters.getFolderSortColumns()[0].folderColumn + " " + parameters.getFolderSortOrder()[0].name();
                for (int i = 1; i < parameters.getFolderSortColumns().length; i++) {
                    folderSortClause += ", " + parameters.getFolderSortColumns()[i].folderColumn + " " + parameters.getFolderSortOrder()[i].name();
                }
                logger.debug("query", "Database folders sort : " + folderSortClause);

                // Reading database folders and add them to the items
                ArrayList<FolderDto> folders = FolderDto.fromItems(folderDao.findChildrenOrdered(idFolderToShow, folderSortClause));
                if (folders != null) {
                    for (FolderDto folderItem : folders) {
                        // Only trackable folders are listed
                        if (folderItem.flags.trackable) {

                            // Shareable folders are put first
                            if (!folderItem.flags.shareable) {
                                // Inserting shareable folders at index 0 puts them ahead of the
                                // others but reverses their database order: shareable A then B end
                                // up as B, A, followed by the non-shareable folders.
                                items.add(folderItem);
                            } else {
                                items.add(0, folderItem);
                            }
                        }

                    }
                    logger.info("query", items.size() + " folders founded in database");
                }
            }

            // Add files
            if (parameters.getSelectionType() == NodeKind.Both
                    || parameters.getSelectionType() == NodeKind.File) {
                // Same pairing as for folders, but using the file column names and the file sort
                // order.
                String filesSortClause = parameters.getFileSortColumns()[0].fileColumn + " " + parameters.getFileSortOrder()[0].name();
                for (int i = 1; i < parameters.getFileSortColumns().length; i++) {
                    filesSortClause += ", " + parameters.getFileSortColumns()[i].fileColumn + " " + parameters.getFileSortOrder()[i].name();
                }
                logger.debug("query", "Database files sort : " + filesSortClause);

                // Get limit number of row asked by user
                int limitNumberOfRows = 0;
                // An explicit limit from the caller wins. With -1 the limit stored for this folder
                // and universe is used, and 0 is passed when neither exists.
                if (parameters.getLimit() != -1) {
                    limitNumberOfRows = parameters.getLimit();
                } else {
                    com.orange.fr.cloudorange.common.dao.FolderPaginationDao folder = FolderPaginationDao.getInstance().findByFolder(idFolderToShow, universeType);
                    if (folder != null) {
                        limitNumberOfRows = folder.getPagination();
                    }
                }
                logger.debug("query", "Database files limit : " + limitNumberOfRows);

                // Reading database files
                ArrayList<FileDto> fileItems = null;
                if (updateMode == ViewMode.LIST_FOLDER) {
                    fileItems = FileDto.fromElements(fileDao.searchFilesInFolder(idFolderToShow, filesSortClause, universeType, limitNumberOfRows));
                } else if (updateMode == ViewMode.FLAT_VIEW) {
                    fileItems = FileDto.fromElements(fileDao.getFilesByUniverse(universeType, filesSortClause, limitNumberOfRows));
                } else if (updateMode == ViewMode.LAST_UPLOAD) {
                    // The last-upload view uses getRecentFiles, which takes neither the sort
                    // clause nor the limit computed above.
                    fileItems = FileDto.fromElements(fileDao.getRecentFiles());
                } else if (updateMode == ViewMode.LIST_OFFLINE) {
                    // A limit of exactly 1 on the offline view switches to offline media that have
                    // thumbnails; any other value reads the full offline list in sort order.
                    if (limitNumberOfRows == 1) {
                        fileItems = FileDto.fromElements(fileDao.getOfflineMediaWithThumbs());
                    } else {
                        fileItems = FileDto.fromElements(fileDao.getOfflineFilesOrdered(filesSortClause));
                    }
                }
                if (fileItems != null) {
                    logger.info("query", fileItems.size() + " files founded in database");
                    logger.trace("query", "File list : " + fileItems);

                    //Add files to the items
                    items.addAll(fileItems);
                }
            }
        }



        // The refresh runs through the cache updater service, so this cursor still holds only what
        // was in the database at call time. The notification URI set below lets the cursor's
        // observers learn when the URI is notified as changed.
        if (parameters.isBrowseBackend() && NetworkHelper.isNetworkAvailable()) {
            // Launch update service
            DownloadFolderDto cacheParameters = new DownloadFolderDto(idFolderToShow, parameters.isBrowseBackend(), actionToStack, updateMode, parameters.isDownloadThumbnails(), universeType);
            cacheParameters.setFileSortColumns(parameters.getFileSortColumns());
            cacheParameters.setFileSortOrder(parameters.getFileSortOrder());
            cacheParameters.setFolderSortColumns(parameters.getFolderSortColumns());
            cacheParameters.setFolderSortOrder(parameters.getFolderSortOrder());
            cacheParameters.setResetPagination(parameters.isResetPagination());
            cacheParameters.setHavePagination(parameters.isHavePagination());
            cacheParameters.setLaunchMoreResult(parameters.isLaunchMoreResult());
            // Only the last-upload view asks the service for partial results.
            cacheParameters.setPartialResults(updateMode == ViewMode.LAST_UPLOAD);
            CacheUpdaterServiceManager.getInstance().downloadFolder(cacheParameters);
        }

        /**
         * Sort the items.
         */
        if (!parameters.isFoldersInFirst()) {
            /**
             * Sort files & folder to field order
             */
            try {
                logger.debug("query", "FoldersInFirst = false : sort files & folders by " + parameters.getFileSortColumns() + " " + parameters.getFileSortOrder());
                Collections.sort(items, new CloudItem.ItemComparator(parameters.getFileSortColumns(), parameters.getFileSortOrder()));
            } catch (Exception e) {
                // A failure during sorting is logged and the items are returned in their unsorted
                // order rather than failing the query.
                logger.error("query", "An error is occured when sort arrays", e);
            }
        }

        /**
         * Add items (files and folders.) to cursor.
         */
        logger.info("query", "Add " + items.size() + " items to cursor");
        for (CloudItem item : items) {
            // Each row is built by toRowValues, so its column positions follow FileAttribute
            // order.
            filesCursor.addRow(toRowValues(item, RowSource.fromPath));
        }

        // Register to watch a content URI for changes
        filesCursor.setNotificationUri(getContext().getContentResolver(), uri);
        logger.debug("query","Return cursor");
        return filesCursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    /**
     * Builds the cursor of the files to play next to a file opened from a given place. The origin
     * picks the provider URI and sort view, and the provider query runs synchronously on the
     * calling thread through CursorLoader.loadInBackground.
     */
    public static Cursor generatePlaylist(String idParent, Universe universe, ReturnSource oneFileViewOrigins) {
        logger.info("generatePlaylist", "Generate playlist (idParent=" + idParent + ", universe=" + universe + ", oneFileViewOrigins=" + oneFileViewOrigins + ")");
        Cursor resultCursor;

        // A null universe, or one with visibleInTab false, falls back to MUSIC, and the flat-view
        // URI or folder filter below then uses MUSIC.
        if (universe == null || !universe.visibleInTab) {
            logger.error("generatePlaylistForFolderWithId", "The current universe (" + universe + ") cannot read audio file -> use MUSIC by default");
            universe = Universe.MUSIC;
        }

        UniverseView viewChosen;
        Uri providerUri;
        if (oneFileViewOrigins == ReturnSource.fromFlatView) {
            // Special case for Flat View
            viewChosen = UniverseView.UniverseFlatView;
            providerUri = Uri.withAppendedPath(CacheProvider.FLAT_VIEW_URI, universe.name());
        } else if (oneFileViewOrigins == ReturnSource.fromLastContent) {
            viewChosen = UniverseView.LastContent;
            providerUri = CacheProvider.LAST_UPLOAD_URI;
        } else if (oneFileViewOrigins == ReturnSource.fromOfflineView) {
            viewChosen = UniverseView.Offline;
            providerUri = CacheProvider.LIST_OFFLINE_URI;
        } else {
            viewChosen = UniverseView.UniverseTreeView;
            // This yields listFolder/<universe>/<idParent>, which matches code 1, so query reads
            // segment 1 as the universe and segment 2 as the folder id.
            providerUri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, universe + "/" + idParent);
        }

        BrowseSettings settings = new BrowseSettings();
        // Only files are requested, so the tree view adds no folder rows to the playlist.
        settings.setSelectionType(NodeKind.File);
        SortManager.applyToCacheProvider(settings, viewChosen);
        CursorLoader cursorLoader = new CursorLoader(MyCo.getAppContext(), providerUri, null, null, settings.toParameters(), null);

        // MUSIC rows are returned as is. For any other universe a row is kept only when its
        // fileType column resolves to MediaType.Music.
        if (universe == Universe.MUSIC) {
            //No need to filter file
            resultCursor = cursorLoader.loadInBackground();
        } else {
            //Need to filter file
            Cursor filteredCursor = cursorLoader.loadInBackground();
			MatrixCursor mCursor = new MatrixCursor(FileAttribute.getColumnNames());	
			resultCursor = mCursor;
            if (filteredCursor.getCount() != 0) {
                filteredCursor.moveToFirst();
                do {
                    if (MediaType.Music == MediaType.fromName(filteredCursor.getString(FileAttribute.fileType.ordinal()))) {
                        // Kept rows copy only _id, name, bitrate and source; every other column of
                        // the new row stays null.
                        String[] row = new String[FileAttribute.getColumnNames().length];
                        row[FileAttribute._id.ordinal()] = filteredCursor.getString(FileAttribute._id.ordinal());
                        row[FileAttribute.name.ordinal()] = filteredCursor.getString(FileAttribute.name.ordinal());
                        row[FileAttribute.bitrate.ordinal()] = filteredCursor.getString(FileAttribute.bitrate.ordinal());
						row[FileAttribute.source.ordinal()] = filteredCursor.getString(FileAttribute.source.ordinal());
						mCursor.addRow(row);
                    }

                } while (filteredCursor.moveToNext());
            }
            filteredCursor.close();
        }

        return resultCursor;
    }

    /**
     * Appends one footer row, whose type column carries the MoreResult or MoreResultInProgress
     * ordinal, after the given rows. A null or empty cursor is returned unchanged, or throws in
     * Debug builds, and any visibility other than Show or InProgress also returns the input
     * unchanged.
     */
    public static Cursor addFooterGetMoreResult(Cursor cursor, VisibilityState moreResultVisibility) {
        int valueStateFooter;
        ListItemType.MoreResult.ordinal();

        if (cursor == null || cursor.getCount() == 0) {
            logger.warn("addFooterGetMoreResult", "Try to add more result button to an empty cursor : do nothing !");
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                throw new IllegalArgumentException("Try to add more result button to an empty cursor");
            return cursor;
        }

        if (moreResultVisibility == VisibilityState.Show) {
            valueStateFooter = ListItemType.MoreResult.ordinal();
        } else if (moreResultVisibility == VisibilityState.InProgress) {
            valueStateFooter = ListItemType.MoreResultInProgress.ordinal();
        } else {
            return cursor;
        }

        MatrixCursor footerCursor = new MatrixCursor(FileAttribute.getColumnNames());
        // The 27 values follow the same positions as toRowValues: index 1 is the list item type
        // and index 18 the row source. Any column added to FileAttribute must be added here too,
        // since MatrixCursor.addRow rejects an array of the wrong length.
        footerCursor.addRow(
                new String[]{
                        "",
                        String.valueOf(valueStateFooter),
                        "",
                        "",
                        "",
                        String.valueOf(0),
                        String.valueOf(0),
                        String.valueOf(0),
                        String.valueOf(0),
                        null,
                        null,
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        "0",
                        RowSource.fromPath.name(),
                        "",
                        "",
                        null,
                        "0",
                        null,
                        null,
                        null,
                        null,
                });

        // New cursor with messages items
        Cursor newCursor = new MergeCursor(new Cursor[]{cursor, footerCursor});
        footerCursor.close();
        return newCursor;
    }

    /**
     * Wraps one file in a one-row cursor with the standard columns.
     */
    public static Cursor fileToCursor(FileDto fileDto, RowSource source) {
        MatrixCursor cursor = new MatrixCursor(FileAttribute.getColumnNames());
        cursor.addRow(toRowValues(fileDto, source));
        return cursor;
    }

    /**
     * Turns an item into a row in FileAttribute column order. Any item that is not a FileDto is
     * cast to FolderDto, so other CloudItem subclasses cannot go through here.
     */
    public static String[] toRowValues(CloudItem item, RowSource source) {
        String[] values;
        if (item instanceof FileDto) {
            // Get type name
            String typeDetection = ((FileDto) item).type != null ? ((FileDto) item).type.getApiName() : CloudUtils.getFileTypeFromName(item.getName(), MyCo.getAppContext());

            //Add file to cursor
            values = new String[]{
                    item.getId(),
                    String.valueOf(ListItemType.MyCoFile.ordinal()),
                    item.getName(),
                    typeDetection,
                    item.path,
                    item.size+"",
                    item.lastModif+"",
                    ((FileDto) item).getWidth() + "",
                    ((FileDto) item).getHeight() + "",
                    ((FileDto) item).getArtist(),
                    ((FileDto) item).getAlbum(),
                    "0",
                    String.valueOf(item.createdDate),
                    String.valueOf(((FileDto) item).getLength()),
                    ((FileDto) item).isInfected() ? "1" : "0",
                    item.getExternalId(),
                    String.valueOf(((FileDto) item).getShootingDate()),
                    ((FileDto) item).parentId + "",
                    source.name(),
                    item.originDevice,
                    ((FileDto) item).getAvailablePreviews(),
                    ((FileDto) item).getLocalThumb(),
                    ((FileDto) item).isOffline() ? "1" : "0",
                    ((FileDto) item).getOfflineStatus().name(),
                    ((FileDto) item).getCHubId(),
                    String.valueOf(item.getSource().ordinal()),
                    String.valueOf(((FileDto) item).getBitrate()),
            };
        } else {
            // Folder rows fill file-only slots such as width, height, length and infected with "0"
            // and artist, album and parent with null, so readers can tell the two row kinds apart
            // by the list item type at index 1.
            values = new String[]{
                    item.getId(),
                    String.valueOf(ListItemType.MyCoFolder.ordinal()),
                    item.getName(),
                    "",
                    item.path,
                    String.valueOf(item.size),
                    String.valueOf(item.lastModif),
                    "0",
                    "0",
                    null,
                    null,
                    String.valueOf(((FolderDto) item).flags.id),
                    String.valueOf(item.createdDate),
                    "0",
                    "0",
                    item.getExternalId(),
                    "0",
                    null,
                    source.name(),
                    item.originDevice,
                    "",
                    null,
                    null,
                    null,
                    null,
                    String.valueOf(item.getSource().ordinal()),
                    null,
            };
        }
        return values;
    }

    /**
     * Wraps the single id in a set and uses the set overload.
     */
    public static Cursor filterCursor(Cursor inputCursor, String idFileToRemove) {
        TreeSet<String> setIdFileToRemove = new TreeSet<>();
        setIdFileToRemove.add(idFileToRemove);
        return filterCursor(inputCursor, setIdFileToRemove);
    }

    /**
     * Copies, as strings, every column of each row whose _id is not in the set. A null or empty
     * input gives an empty cursor with the standard columns. The input cursor is moved and is left
     * past its last row.
     */
    public static Cursor filterCursor(Cursor inputCursor, TreeSet<String> idFileToRemoveSet) {
        // Set matrixCursor columns name
        Cursor filteredCursor = new MatrixCursor(FileAttribute.getColumnNames());

        if (inputCursor != null && inputCursor.moveToFirst()) {

            do {
                // Get id of the current item
                String idFileItem = inputCursor.getString(FileAttribute._id.ordinal());
                // Verify that item isn't a file to remove
                if (!idFileToRemoveSet.contains(idFileItem)) {
                    // Item isn't the file to removed
                    String values[] = new String[FileAttribute.getColumnNames().length];
                    for (int i = 0; i < FileAttribute.getColumnNames().length; i++) {
                        values[i] = inputCursor.getString(i);
                    }
                    ((MatrixCursor) filteredCursor).addRow(values);
                }
            } while (inputCursor.moveToNext());
        }
        return filteredCursor;
    }

    /**
     * A null list gives an empty cursor; otherwise one row per item, in list order.
     */
    public static <T extends CloudItem> Cursor toCursor(List<T> list, RowSource source) {
        MatrixCursor cursor = new MatrixCursor(FileAttribute.getColumnNames());
        if (list != null) {
            for (T item : list) {
                cursor.addRow(toRowValues(item, source));
            }
        }
        return cursor;
    }

    /**
     * Builds one FileDto from each row, starting at the first. A null or empty cursor gives an
     * empty list, and the cursor is left past its last row.
     */
    public static ArrayList<FileDto> toFileList(Cursor inputCursor) {
        ArrayList<FileDto> mediaList = new ArrayList<>();
        if (inputCursor != null && inputCursor.moveToFirst()) {
            do {
                mediaList.add(new FileDto(inputCursor));
            } while (inputCursor.moveToNext());
        }
        return mediaList;
    }

	/**
	 * Reads the created date of the first row of the local last-upload list. It returns null when
	 * the query gives no cursor or no rows.
	 */
	public static Date getLastUploadDate() {
		
		Date dateUploadCache = null;
		
		Uri uri = CacheProvider.LAST_UPLOAD_URI;

        BrowseSettings settingsDto = new BrowseSettings();
        settingsDto.setSelectionType(NodeKind.File);
        // Turning off backend browsing keeps this a pure database read, so no refresh service is
        // started.
        settingsDto.setBrowseBackend(false);
        settingsDto.setLimit(1);

        SortManager.applyToCacheProvider(settingsDto, UniverseView.LastContent);
		
        CursorLoader mCursor = new CursorLoader(MyCo.getAppContext(), uri, null ,null, settingsDto.toParameters(), null);
        
       Cursor mFilesCursor  = mCursor.loadInBackground();
       
       if(mFilesCursor!=null){
    	   if(mFilesCursor.getCount()<1){
      			mFilesCursor.close();   
    	   }else{
    		   
    		   mFilesCursor.moveToFirst();
    		   
    		   // The created_date column holds the item's createdDate as a decimal string, read
    		   // here as milliseconds since the epoch for Date.
    		   String time_created = mFilesCursor.getString(FileAttribute.created_date.ordinal());
    		   
    		   long dateCreated = Long.parseLong(time_created);
    		   dateUploadCache = new Date(dateCreated);
    		   
    		   // The cursor is closed on both the empty and the non-empty path before the method
    		   // returns.
    		   mFilesCursor.close();
    	   }
       }
        return dateUploadCache;
	}
}
