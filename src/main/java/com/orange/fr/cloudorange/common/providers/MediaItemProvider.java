/*
 * Builds browsable lists of media from two sources: the Android MediaStore content provider for
 * photos, videos and music, and the device file system for everything else. getItems picks the
 * source from the filter. MediaStore queries return either one row per album or the items inside
 * an album, and cursorToItems turns the rows into MediaItem objects. Photo and video results are
 * fetched separately and merged by id. Counting helpers answer the same questions without building
 * items, and a saved last-added id lets callers detect new pictures or videos.
 */
package com.orange.fr.cloudorange.common.providers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.item.FileItem;
import com.orange.fr.cloudorange.common.dto.item.FolderItem;
import com.orange.fr.cloudorange.common.dto.item.MediaItem;
import com.orange.fr.cloudorange.common.exceptions.IllegalParameterException;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.FileCategory;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.MediaProjections;
import com.orange.fr.cloudorange.common.model.LocalMediaType;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.ProcessUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaItemProvider {
	private final static AppLogger LOG = AppLogger.forClass(MediaItemProvider.class);
	
	/**
	 * Eager singleton. The constructor only sets rootPath, so it does not depend on the filter and
	 * resolver fields that are initialized after it.
	 */
	private static MediaItemProvider INSTANCE = new MediaItemProvider();

	/**
	 * Folder browsed by getFileItems when it is given no path.
	 */
	private final String rootPath;

	private static FilenameFilter HIDDEN_FILTER = new HiddenFileFilter();

	private static FilenameFilter FILE_FILTER = new FileOnlyFilter();

	private static FilenameFilter DOCUMENT_FILTER = new DocumentFileFilter();

	/**
	 * Resolved once when the class loads, so the application context must already be available at
	 * that point.
	 */
	private final static ContentResolver resolver = MyCo.getAppContext().getContentResolver();

	private MediaItemProvider() {
		this.rootPath = "/sdcard";
	}

	/**
	 * A null filter, or one without media, goes to the file system, where path is a directory path
	 * and null means rootPath. Otherwise path is a MediaStore bucket or album id, and a null or
	 * empty path lists the albums instead of their contents. Returns null for an unsupported media
	 * filter.
	 */
	public List<MediaItem> getItems(MediaFilter filter, String path, FolderItem parentFolder) {
		List<MediaItem> items;
		if (filter == null || !filter.includesMedia){
			items = getFileItems(filter, path);
		}else{
			if (filter == MediaFilter.PhotoAndVideo) {
				// Photos and videos live in separate MediaStore tables, so both are queried and
				// merged. Albums that share an id, for example one holding 3 photos and one
				// holding 2 videos, become a single entry with count 5.
				items = mergeItems(queryMediaStore(MediaFilter.Photo, path, parentFolder, false), queryMediaStore(MediaFilter.Video, path, parentFolder, false));
			}else {
				items = queryMediaStore(filter, path, parentFolder, false);
			}
		}

		return items;
	}

	/**
	 * Walks the cursor from its first row and builds one MediaItem per row; a null or empty cursor
	 * yields an empty list. The cursor is left open, so the caller must close it.
	 */
	public static List<MediaItem> cursorToItems(Cursor cursor, FolderItem parentFolder, MediaFilter mediaFilter) {
		List<MediaItem> items = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				MediaItem item = MediaItem.fromCursor(cursor, parentFolder, mediaFilter);
				items.add(item);
			} while (cursor.moveToNext());
		}
		return items;
	}

	/**
	 * Union keyed by getId. An id present in both lists keeps the first list's item and adds the
	 * second item's count to it, changing that item in place. The result is re-sorted with
	 * ItemComparator because HashMap order is arbitrary. If one list is null the other is returned
	 * as is, unsorted; if both are null the result is null.
	 */
	private List<MediaItem> mergeItems(List<MediaItem> itemsListOne, List<MediaItem> itemsListTwo)
	{
	        List<MediaItem> items = itemsListOne;

	        if(itemsListOne != null && itemsListTwo != null)
	        {
	            Map<Object, MediaItem> itemsMap = new HashMap<>();

	            for (MediaItem item : itemsListOne)
	            {
	            	itemsMap.put(item.getId(), item);
	            }

	            for (MediaItem item : itemsListTwo)
	            {
	                if (itemsMap.containsKey(item.getId()))
	                {
	                    MediaItem existingItem = itemsMap.get(item.getId());
	                    int newItemCount = existingItem.getCount() + item.getCount();
	                    existingItem.setCount(newItemCount);
	                }
	                else
	                {
	                    itemsMap.put(item.getId(), item);
	                }
	            }

	            items = new ArrayList<>(itemsMap.values());
	            Collections.sort(items, new ItemComparator(this));
	        }
	        else if (itemsListOne == null)
	        {
	            items = itemsListTwo;
	        }

	        return items;
	}

    public Cursor queryMedia(final FileCategory fileCategory, final long dateFrom, final long dateTo, final String bucketId) {
        Uri mediaUri;
        String[] projection;
		// MediaStore DATE_ADDED is stored in seconds while the arguments are milliseconds; for
		// example, 5000 ms becomes 5.
		long dateFilterFrom = dateFrom/1000;
		long dateFilterTo = dateTo/1000;

        if (fileCategory == FileCategory.Picture)
        {
        	mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = MediaProjections.ProjectionSet.Photos.getColumns();
        }
        else
        {
        	mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        	projection = MediaProjections.ProjectionSet.Videos.getColumns();
        }

        // The lower bound is exclusive and the upper bound inclusive. A dateTo of 0 or less adds
        // no upper bound, which queryMediaSince relies on.
        String where = MediaStore.MediaColumns.DATE_ADDED + " > " + dateFilterFrom;
        if (dateTo > 0) {
            where += " AND " + MediaStore.MediaColumns.DATE_ADDED + " <= " + dateFilterTo;
        }
        
        String[] whereArgs = null;
        if (bucketId != null) {
		    where += " AND " + MediaStore.MediaColumns.DATA + " like ?";
		    // The id is wrapped in % for LIKE, so any file whose path contains it as a substring
		    // matches.
		    whereArgs = new String[] {"%" + bucketId + "%"};
        }
        
        // Oldest first. The query may return null, and the caller owns and must close the cursor.
        return resolver.query(mediaUri, projection, where, whereArgs, MediaStore.MediaColumns.DATE_ADDED + " ASC");
    }
    
    public Cursor queryMediaSince(final FileCategory fileCategory, final long dateFrom, final String bucketId) {
        return queryMedia(fileCategory, dateFrom, 0, bucketId);
    }
    
    /**
     * Compares the newest MediaStore id with the one saved under this category's name, and saves
     * the new id when they differ, so a second call with nothing added returns false. With nothing
     * saved the stored value is -1, so the first call on a non-empty table returns true. An empty
     * table (-1) always returns false.
     */
    public boolean hasNewFiles(final FileCategory fileCategory) {
        
        long lastAddedId = getLastAddedId(fileCategory);
        long oldLastAddedId = PreferencesManager.getInstance().getLong(PreferenceKey.MediaStoreLastAddedItemId, fileCategory.name(), -1);
       
        LOG.debug("haveNewFiles." + fileCategory, "Last added ID : " + lastAddedId);
        LOG.debug("haveNewFiles." + fileCategory, "Old last added ID : " + oldLastAddedId);
        
        boolean hasNewFiles = (lastAddedId != -1) && (lastAddedId != oldLastAddedId);
        if (hasNewFiles) {
        	PreferencesManager.PreferencesEditor preferencesEdotor = PreferencesManager.getInstance().edit();
        	preferencesEdotor.putLong(PreferenceKey.MediaStoreLastAddedItemId, fileCategory.name(), lastAddedId);
        	preferencesEdotor.commit();
        }
        
        return hasNewFiles;
    }

    /**
     * Takes the _ID of the first row in DATE_ADDED descending order, which is the most recently
     * added item. Returns -1 when the table is empty or the query returns null.
     */
    public long getLastAddedId(final FileCategory fileCategory)
    {
        Uri mediaUri;
        if (fileCategory == FileCategory.Picture)
        {
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        else
        {
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        long lastAddedId = -1;
        String[] projection = new String[] {MediaStore.MediaColumns._ID };
        String orderBy = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        Cursor cursor = resolver.query(mediaUri, projection, null, null, orderBy);
        if (cursor != null) {
        	if(cursor.moveToFirst())
	        {
	            lastAddedId = cursor.getLong(0);
	        }
	        cursor.close();
        }

        return lastAddedId;
    }

    /**
     * In item mode (queryAllItems set, or a non-empty folderId) it returns media items: all of
     * them, or those of one bucket for photos and videos or one album id for music. In album mode
     * it returns one entry per album. Returns null for filters other than Photo, Video and Music,
     * and, in album mode only, when storage permission is denied.
     */
    private List<MediaItem> queryMediaStore(MediaFilter filter, String folderId, FolderItem parentFolder, boolean queryAllItems)
	{

        Uri mediaUri = null ;
        String[] projection = null;
        String where = null ;
        String[] whereArgs = null;
        String sortOrder = null ;

		Cursor cursor = null;
		if(queryAllItems || (folderId != null && folderId.length() != 0))
		{
			// Retrieve a cursor representing the items stored in the MediaStore
			if (filter == MediaFilter.Photo)
			{
				mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				projection = MediaProjections.ProjectionSet.Photos.getColumns();
                if(!queryAllItems){
                    where = "bucket_id = ?";
                    whereArgs = new String[] {folderId};
                }
				sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";//Order: Latest to oldest
			}
			else if (filter == MediaFilter.Video)
			{
				mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				projection = MediaProjections.ProjectionSet.Videos.getColumns();
                if(!queryAllItems){
                    where = "bucket_id = ?";
                    whereArgs = new String[] {folderId};
                }
				sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";//Order: Latest to oldest
			}
			else if (filter == MediaFilter.Music)
			{
				mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				projection = MediaProjections.ProjectionSet.Music.getColumns();
				if(!queryAllItems){
					where = MediaStore.Audio.AudioColumns.ALBUM_ID+" = ?";
					whereArgs = new String[] {folderId};
				}
				// Songs inside an album are ordered by track number.
				sortOrder = MediaStore.Audio.AudioColumns.TRACK;
			}
			else
			{
				LOG.error("getCursorFromMediaStore", "Filter '" + filter + "' is not supported !");
				return null;
			}
			cursor = resolver.query(mediaUri, projection, where, whereArgs, sortOrder);
		}
		else
		{
			if (filter == MediaFilter.Photo)
			{
				mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				projection = MediaProjections.ProjectionSet.Albums.getColumns();
				// one row per bucket (album)
				where = "1==1) GROUP BY (bucket_id";
				sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
			}
			else if (filter == MediaFilter.Video)
			{
				mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				projection = MediaProjections.ProjectionSet.VideosPlaylists.getColumns();
				where = "1==1) GROUP BY (bucket_id";
				sortOrder = MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
			}
			else if (filter == MediaFilter.Music) // Music
			{
				// Music albums have their own MediaStore table, so no grouping is needed.
				mediaUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
				projection = MediaProjections.ProjectionSet.MusicAlbums.getColumns();
				where = "";
				sortOrder = MediaStore.Audio.AlbumColumns.ALBUM; //Sort from Album Name
			}
			else
			{
				LOG.error("getCursorFromMediaStore", "Filter '" + filter + "' is not supported !");
				return null;
			}
			try{
				cursor = resolver.query(mediaUri, projection, where, null, sortOrder);
			}catch (SecurityException e){
				LOG.error("getItemsListFromMediaStore", "Storage Permission not Granted to retreive data cursor");
				return null;
			}
		}

		// cursorToItems leaves the cursor open, so it is closed here once the items are built.
		List<MediaItem> items = cursorToItems(cursor, parentFolder, filter);
		if (cursor != null)
		{
			cursor.close();
		}

		return items;
	}

	/**
	 * Passing true with no folder id returns every photo, video or music item, not one album's
	 * contents. folderItem only becomes the parent of the built items.
	 */
	public List<MediaItem> getAlbumItems(MediaFilter filter, FolderItem folderItem)
	{
 		return queryMediaStore(filter, null, folderItem, true);
	}
	
	/**
	 * Counts rows using a one-column projection taken from the first column of the matching
	 * projection set. Returns -1 for an unsupported filter or denied storage permission, and 0
	 * when the query returns null. PhotoAndVideo is the sum of the two separate counts.
	 */
	public int countItems(MediaFilter filter)
	{
		Uri mediaUri ;
		// One placeholder slot that each branch below fills.
		String[] projection = new String[]{""};
		String selection = null;
		int count;
		if (filter == MediaFilter.Photo)
		{
			mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			projection[0] = MediaProjections.ProjectionSet.Photos.getColumns()[0];
		}
		else if (filter == MediaFilter.Video)
		{
			mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			projection[0] = MediaProjections.ProjectionSet.Videos.getColumns()[0];
		}
        else if (filter == MediaFilter.PhotoAndVideo)
        {
            return countItems(MediaFilter.Photo) + countItems(MediaFilter.Video);
        }
		else if (filter == MediaFilter.Music) // Music
		{
			mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			projection[0] = MediaProjections.ProjectionSet.Music.getColumns()[0];
		}
		else
		{
			LOG.error("getCursorFromMediaStore", "Filter '" + filter + "' is not supported !");
			return -1;
		}	

		Cursor cursor = null;
        try{
            cursor = resolver.query(mediaUri, projection, selection, null, null);
            if(cursor == null){
                return 0;
            }
        }
        catch (SecurityException e){
            LOG.error("getItemsCountByFilter", "Storage Permission not Granted to retreive data cursor");
            return -1;
        }
		count = cursor.getCount();
		cursor.close();

		return count;
	}

	
	/**
	 * Lists one directory without descending and wraps each child as a FolderItem or FileItem. A
	 * missing path, a non-directory or a failed listing gives an empty list. The Document filter
	 * keeps only folders and documents; every other filter only hides names starting with a dot.
	 */
	private List<MediaItem> getFileItems(MediaFilter filter, String folderName)
	{
		LOG.info("Getting a cursor for path '" + folderName + "'");

		// Create a list to store the file items
		List<MediaItem> items = new ArrayList<MediaItem>();

		// Retrieve the path to the directory to browse
		String path = folderName == null ? rootPath : folderName;

		// Build the list of items
		File folder = new File(path);
		if (!folder.exists() || !folder.isDirectory())
		{
			LOG.error("The file '" + folderName + "' does not exist. The cursor will be empty.");
		}
		else
		{
			File[] children;

			// Build the list of files and sort the children
			if (filter == MediaFilter.Document)
			{
				children = folder.listFiles(DOCUMENT_FILTER);
			}
			else
			{
				children = folder.listFiles(HIDDEN_FILTER);
			}

			if (children != null)
			{
				List<File> childrenList = Arrays.asList(children);
				// Arrays.asList is backed by the array, so this sorts the children in place:
				// directories first, then files, each by name ignoring case.
				Collections.sort(childrenList, new FileComparator(this));

				// Create the fileItems
				for (File child : childrenList)
				{
					MediaItem item;
					Uri uri = Uri.fromFile(child);
					if (child.isDirectory())
					{
						// The child count comes from an unfiltered listing, so hidden entries are
						// included; an unreadable folder counts as 0.
						String[] fileList = child.list();
						int childrenCount = fileList != null ? fileList.length : 0;
						item = new FolderItem(child.getAbsolutePath(), childrenCount, filter);
						((FolderItem) item).setUri(uri != null ? uri.toString() : null);
						((FolderItem) item).setAlbum(false);
						LOG.info("'" + child.getName() + "' is a folder.");
					}
					else
					{
						String mimeType = StorageUtils.getMimeType(child.getAbsolutePath());
						item = new FileItem(null, child.getAbsolutePath(), child.getName(), 
                                uri != null ? uri.toString() : null,
								child.length(), mimeType, MediaContent.getThumbPrefix() + child.getAbsolutePath());
						LOG.info("File '" + child.getName() + "' has mime '" + mimeType + "' and its size is "
								+ child.length() + " octets.");
					}
					item.setName(child.getName());
					item.setPath(child.getAbsolutePath());
					item.setMediaType(LocalMediaType.All);
					items.add(item);
				}
			}
		}

		return items;
	}

	/**
	 * Counts files recursively below the folder's path, which can be slow. On the UI thread,
	 * strict mode throws; otherwise it only logs and carries on. A null path gives 0.
	 */
	public int getAllFilesCount(MediaFilter filter, FolderItem folderItem) {
		if(ProcessUtils.isMainThread()){
			if(DebugUtils.isStrictModeEnabled()){
				throw new IllegalParameterException("GetAllFiles should not be launched from UI Thread.");
			}
			LOG.error("getAllFilesCount", "GetAllFiles should not be launched from UI Thread.");
		}

		int allFileCount = 0;
		String path = folderItem.getPath();
		if(path != null){
			File folder = new File(path);
			if (folder != null) {
				allFileCount = countFiles(filter, folder, true, true);
			}
		}
		return allFileCount;
	}

    /**
     * A regular file counts as 1 and a missing path as 0. With includeSubDir, a directory recurses
     * and counts only files, never the directories themselves: a folder holding a.txt and sub/
     * containing b.txt and c.txt gives 3. Without it, only direct children are counted.
     * includeHiddenFile true uses HIDDEN_FILTER, which also counts directories, so the same folder
     * gives 2; false uses FILE_FILTER and gives 1.
     */
    private static int countFiles(MediaFilter filter, File file, boolean includeSubDir, boolean includeHiddenFile) {
        
        int counter = 0;
        if (file.exists())
        {
            if (file.isDirectory())
            {
                if(includeSubDir)
                {
                    File[] children;
                    // In recursive mode the Document filter applies at every level, so only
                    // documents are counted, reached through folders whose names do not start with
                    // a dot.
                    if (filter == MediaFilter.Document)
                    {
                        children = file.listFiles(DOCUMENT_FILTER);
                    }
                    else
                    {
                        children = file.listFiles(HIDDEN_FILTER);
                    }

                    counter = 0;
                    if(children != null && children.length > 0)
                    {
                        List<File> listFiles = Arrays.asList(children);
                        for (File child : listFiles)
                        {
                            counter += countFiles(filter, child, true, includeHiddenFile);
                        }
                    }
                }
                else
                {
                    File[] children = file.listFiles(includeHiddenFile ? HIDDEN_FILTER : FILE_FILTER);
                    counter = 0;
                    if (children != null)
                    {
                        counter = children.length;
                    }
                }
            }
            else
            {
                counter = 1;
            }
        } else {
        	System.out.println("The file '" + file.getPath() + "' does not exist");
        }

        return counter;
    }

	/**
	 * nodeID is an album id for media filters and a directory path otherwise. filter must not be
	 * null when nodeID is set. The directory count is non-recursive and includes subfolders, and a
	 * null nodeID gives 0.
	 */
	public int getItemsCount(MediaFilter filter, String nodeID)
	{
        int itemsCount = 0;
        if (nodeID != null){

			if (filter.includesMedia)
			{
				itemsCount = getAlbumItemsCount(filter, nodeID);
			}
			else
			{
				itemsCount = countFiles(filter, new File(nodeID), false, true);
			}
		}

		return itemsCount;
	}

    /**
     * Builds the album entry for one id from the first row of a grouped query, or returns null
     * when nothing matches. For PhotoAndVideo, the photo and video albums with that id are fetched
     * separately and their counts are summed into the photo entry; if only one exists, it is
     * returned unchanged. An unknown filter throws IllegalStateException in debug builds.
     */
    public FolderItem getAlbum(MediaFilter filter, String albumId) {
        Uri mediaUri = null;
        Cursor cursor = null;
        String[] projection = null ;
        String selection = null ;
        String sortOrder = null ;
        String[] selectionArgs = null;
        FolderItem albumItem = null;
        
        if (filter == MediaFilter.Photo)
        {
            mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection = MediaProjections.ProjectionSet.Albums.getColumns();
            // Same parenthesis trick as the album listing: the selection becomes WHERE (bucket_id
            // = ?) GROUP BY (bucket_id), collapsing the matching rows into one album row.
            selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?) GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_ID;
            selectionArgs = new String[]{albumId};
            sortOrder = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
        }
        else if (filter == MediaFilter.Video)
        {
            mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = MediaProjections.ProjectionSet.VideosPlaylists.getColumns();
            selection = MediaStore.Video.VideoColumns.BUCKET_ID + " = ?) GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_ID;
            selectionArgs = new String[]{albumId};
            sortOrder = MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME;
        }
        else if (filter == MediaFilter.PhotoAndVideo)
        {
            FolderItem photoAlbum = getAlbum(MediaFilter.Photo, albumId);
            FolderItem videoAlbum = getAlbum(MediaFilter.Video, albumId);
            if (photoAlbum != null && videoAlbum != null) {
                int itemsCount = photoAlbum.getCount();
                itemsCount += videoAlbum.getCount();
                photoAlbum.setCount(itemsCount);
                albumItem = photoAlbum;
            } else {
                if (photoAlbum == null) {
                    albumItem = videoAlbum;
                } else {
                    albumItem = photoAlbum;
                }
            }
            return albumItem;
        }
        else if (filter == MediaFilter.Music)
        {
            mediaUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            projection = MediaProjections.ProjectionSet.MusicAlbums.getColumns();
            selection = MediaStore.Audio.Albums._ID + " = ?";
            selectionArgs = new String[]{albumId};
            sortOrder = MediaStore.Audio.Albums._ID;
        }
        else
        {
            LOG.error("getAlbumFromId", "filter unknown " + filter);
            if(BuildEnvironment.Debug == DebugUtils.getDebugMode()){
                throw new IllegalStateException();
            }
        }

        cursor = resolver.query(mediaUri, projection, selection, selectionArgs, sortOrder);

        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) { //get first album item in cursor
            albumItem = new FolderItem(cursor, filter);
        }

        if (cursor != null) {
            cursor.close();
        }

        return albumItem;
    }

    /**
     * Returns 0, and logs an error, when no album has this id.
     */
    private int getAlbumItemsCount(MediaFilter filter, String folderName) {

        int albumItemsCount = 0;

        FolderItem album = getAlbum(filter, folderName);
        if (album != null) {
            albumItemsCount = album.getCount();
        } else {
            LOG.error("getItemsCountFromAlbum", "Album unknown " + folderName);
        }

        return albumItemsCount;
    }

    /**
	 * @return the instance
	 */
	public static MediaItemProvider getInstance() {
		return INSTANCE;
	}
}
