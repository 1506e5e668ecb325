/*
 * Maps folder records to and from the folder_info table. It offers lookups by id or temporary id,
 * external id, flag, parent and name, plus insert, update, path renaming and bulk deletion. Every
 * query asks for the columns in FolderInfoColumns order, so fromCursor can read each field by enum
 * ordinal, and toContentValues builds the row that insert and update write. insert will not add a
 * second row for a read-only folder type and gives folders without an id a generated temporary
 * one. exists chooses between insert and update, and delete keeps folders whose type is not
 * uploadable. One shared instance is handed out by getInstance.
 */
package com.orange.fr.cloudorange.common.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FolderInfoDao extends ContentDao {
    private final static AppLogger logger = AppLogger.forClass(FolderInfoDao.class);

    /**
     * Created on the first getInstance call and reused by every later caller.
     */
    private static FolderInfoDao instance;

    public static FolderInfoDao getInstance() {
        if (instance == null) {
            instance = new FolderInfoDao();
        }
        return instance;
    }

    /**
     * Declaration order matters: getColumnNames puts each name at its ordinal and fromCursor reads
     * cursor columns by ordinal, so both follow this enum. For example, ExternalId has ordinal 4,
     * so cursor column 4 holds folder_external_id.
     */
    private enum FolderInfoColumns {
        Id              ("folder_id"),
        Universe        ("folder_universe_type"),
        Name            ("folder_name"),
        ParentId        ("folder_id_parent"),
        ExternalId      ("folder_external_id"),
        Size            ("folder_size"),
        Flag            ("folder_flag"),
        Path            ("folder_path_to_root"),
        IsTemporary     ("folder_is_temporary"),
        CreateDate      ("folder_date_created"),
        LastUpdate      ("folder_last_modify"),
        FolderIdTmp     ("folder_id_tmp"),
        FolderSource    ("folder_source")
        ;

        public String columnName;
        private FolderInfoColumns(String name) {
            columnName = name;
        }

        /**
         * Built on first use and then returned as the same array, which every query passes as its
         * projection, so changing an element would change all later reads.
         */
        static volatile String[] columnNamesCache = null;
        public static String[] getColumnNames() {
            if(columnNamesCache == null) {
                String[] names = new String[values().length];
                for(FolderInfoColumns col : FolderInfoColumns.values()) {
                    names[col.ordinal()] = col.columnName;
                }
                columnNamesCache = names;
            }
            return columnNamesCache;
        }
    }

    /**
     * Find a folder entry by Id
     *
     */
    public com.orange.fr.cloudorange.common.dao.FolderDao findById(String id) {
        com.orange.fr.cloudorange.common.dao.FolderDao folderInfo = null;

        if(id == null) {
            logger.error("getFolderMetaById", "ID is null");
        }
        else {
            // Matches either the id column or the temporary id column, so a folder stored under
            // the UUID that insert generates is still found by that value. Only the first matching
            // row is returned.
            Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(), FolderInfoColumns.Id.columnName + " = ? or " + FolderInfoColumns.FolderIdTmp.columnName + " = ?", new String[]{id, id}, null, null, null);
            folderInfo = readFirst(cursor);
        }
        return folderInfo;
    }

    /**
     * Find a folder entry by External Id
     *
     */
    public com.orange.fr.cloudorange.common.dao.FolderDao findByExternalId(String id) {
        com.orange.fr.cloudorange.common.dao.FolderDao folderInfo = null;

        if(id == null) {
            logger.error("getFolderByExternalId", "ID is null");
        }
        else {
            // If several rows share the external id, only the first is returned.
            Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(), FolderInfoColumns.ExternalId.columnName + " = ?", new String[]{id}, null, null, null);
            folderInfo = readFirst(cursor);
        }

        return folderInfo;
    }

    /**
     * Find folder entries by parent Id
     *
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FolderDao> findChildren(String parentId) {
        // The default ordering is by folder name.
        return findChildrenOrdered(parentId, FolderInfoColumns.Name.columnName);
    }

    /**
     * Find folder entries by parent Id
     *
     */
    public ArrayList<com.orange.fr.cloudorange.common.dao.FolderDao> findChildrenOrdered(String parentId, String orderBy) {
        // Rows whose flag equals FolderType.Trash.id are left out, and orderBy is passed through
        // as the SQL ordering clause.
        Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(),
                        FolderInfoColumns.ParentId.columnName + " = ? and " + FolderInfoColumns.Flag.columnName + " <> " + FolderType.Trash.id,
                        new String[]{parentId}, null, null,
            orderBy);
        ArrayList<com.orange.fr.cloudorange.common.dao.FolderDao> list = new ArrayList<com.orange.fr.cloudorange.common.dao.FolderDao>();

        // moveToFirst is false on an empty result, so the method returns an empty list rather than
        // null.
        if(cursor.moveToFirst()) {
            do {
                list.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();
        return list;
    }

    /**
     * Insert the folder if the folder table doesn't contain it yet, update it otherwise
     *
     */
    public boolean exists(com.orange.fr.cloudorange.common.dao.FolderDao folder) {
        // Works as insert-or-update: a folder with no id, or one that findById does not find, goes
        // through insert, and otherwise its row is overwritten by update. Returns false when
        // insert yields no id or update changes no row.
        boolean result = true;
        com.orange.fr.cloudorange.common.dao.FolderDao oldFolder = null;
        // A null id would make findById log an error, so the lookup is skipped and the folder is
        // treated as new.
        if(folder.getId() != null) {
            oldFolder = findById(folder.getId());
        }

        if(oldFolder == null) {      // new folder
            String id = insert(folder);

            if(id == null) {     // error on inserting
                result = false;
            }
        }
        else {       // already exists
            if(update(folder) == 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Add a folder entry
     *
     */
    public String insert(com.orange.fr.cloudorange.common.dao.FolderDao folder) {
        // Returns the id the folder is stored under. That is an existing special folder's id, the
        // existing row's id, the newly inserted and possibly generated id, or null when the insert
        // fails and no row is found afterwards. An already stored folder is not updated here.
        String id = null;
        // Runs before the special-type check. With a null id it logs an error and yields null.
        com.orange.fr.cloudorange.common.dao.FolderDao oldFolder = findById(folder.getId());
        FolderType type = folder.getFlags();

        // check if Special folder type is unique (except "Normal" type)
        if(type != null && type.readOnly) {
            // A read-only folder type may be held by only one row. If such a row exists, its id is
            // returned and nothing is inserted, even when the given folder has a different id.
            com.orange.fr.cloudorange.common.dao.FolderDao flagFolder = findByFlag(type);

            if(flagFolder != null) {
                logger.warn("insertFolderMeta", "Attempt to add duplicate folder type '" + type + "'");

                return flagFolder.getId();
            }
        }

        if(oldFolder == null) {      // new folder
            if(folder.getId() == null) {
                // The random UUID becomes both the id and the temporary id, which is why findById
                // also searches folder_id_tmp.
                id = UUID.randomUUID().toString();
                folder.setId(id);       // generate an id for the temporary folder

                // if id is null, it means that the folder is just temporary. Set temporary flag
                folder.setTmpId(id);
                folder.setTemporary(true);
                logger.trace("insertFolderMeta", "Folder is temporary" + folder);
            }

            // insert the folder
            if(insert("folder_info", null, toContentValues(folder)) == -1) {
                // The insert reported -1, so the row is looked up again by id in case a row with
                // this id was stored after the first lookup.
                logger.error("insertFolderMeta", "The folder '" + folder + "' may already exist, try to found it in database");
                oldFolder = findById(folder.getId());
                if(oldFolder != null) {
                    id = oldFolder.getId();
                }
                else {
                    logger.error("insertFolderMeta", "Error on inserting folder '" + folder + "' and it doesn't exist in database");
                    id = null;
                }
            }
            else {      // successfully insert the folder
                id = folder.getId();
            }
        }
        else {       // already exists
            // The stored row is left unchanged; callers that want to overwrite it use update or
            // exists.
            id = oldFolder.getId();
        }

        return id;
    }

    /**
     * Update a folder entry
     *
     */
    public int update(com.orange.fr.cloudorange.common.dao.FolderDao folderInfo) {
        // Rewrites every column, the id included, from the folder and returns the number of rows
        // changed, which is 0 when no row has this id. Unlike findById, it does not match the
        // temporary id column.
        return update("folder_info", toContentValues(folderInfo), FolderInfoColumns.Id.columnName + " = ?", new String[]{folderInfo.getId()});
    }

    /**
     * Replace refPath by newRefPath in external ids and paths of folders whose external id starts with refPath
     *
     */
    public void renameFolderPaths(String refPath, String newRefPath) {
        // String.valueOf turns a null argument into the text "null" instead of passing null to the
        // query.
        String from = String.valueOf(refPath);
        String to = String.valueOf(newRefPath);
        // For rows whose external id begins with refPath, replace() swaps refPath for newRefPath
        // in both the external id and the path. For example, "/Photos" to "/Pictures" turns
        // "/Photos/Trip" into "/Pictures/Trip". The five arguments fill the placeholders in order:
        // from, to, from, to, from.
        String sqlReq = "update folder_info SET " +
                FolderInfoColumns.ExternalId.columnName + " = replace(" + FolderInfoColumns.ExternalId.columnName + ",?,?)" + " , " +
                FolderInfoColumns.Path.columnName + " = replace(" + FolderInfoColumns.Path.columnName + ",?,?)" + " " +
                "WHERE " + FolderInfoColumns.ExternalId.columnName + " LIKE ? || '%'";
        // The returned cursor is closed at once because only the statement's effect is needed.
        queryRoot(sqlReq, new String[]{from, to, from, to, from}).close();
    }

    /**
     * Delete all folder entries except for entries with external Id into the given list
     *
     */
    public int deleteExcept(List<String> externalIdsToPreserve, boolean deleteAll, boolean deleteHub) {
        // Three modes, checked in order. deleteHub removes only rows whose source is the
        // Backend.HUB ordinal and ignores the other arguments. Otherwise deleteAll empties the
        // table. Otherwise Normal folders are pruned against externalIdsToPreserve. Returns the
        // number of rows deleted.
        int count;
        if(deleteHub) {
            count = delete("folder_info", FolderInfoColumns.FolderSource.columnName + " = " + Backend.HUB.ordinal(), null);
        }
        else {
            if (deleteAll) {
                count = delete("folder_info", null, null);
            }
            else {
                // Only Normal folders are candidates, so folders with any other flag survive this
                // mode.
                Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(), FolderInfoColumns.Flag.columnName + " = " + FolderType.Normal.id, null, null, null, null);
                count = 0;
                String pathToRoot = null;

                if (cursor.moveToFirst()) {
                    do {
                        boolean match = false;
                        pathToRoot = fromCursor(cursor).getPathToRoot();

                        // A folder is kept when some preserved external id lies beneath it. With
                        // pathToRoot "/Docs", "/Docs/a.pdf" matches but "/Docs2/a.pdf" does not,
                        // because of the added slash. An empty list keeps no folder.
                        for (String externalId : externalIdsToPreserve) {
                            if (externalId.startsWith(pathToRoot + "/")) {
                                match = true;
                                break;
                            }
                        }

                        if (!match) {       // delete standalone folders
                            String[] whereArgs = null;
                            if(pathToRoot != null) {
                                whereArgs = new String[]{pathToRoot};
                            }

                            // Deletes every row that shares this path, not only the current one,
                            // and adds the deleted count to the total.
                            count += delete("folder_info", FolderInfoColumns.Path.columnName + " = ?", whereArgs);
                        }

                    }
                    while (cursor.moveToNext());
                }

                cursor.close();
            }
        }
        return count;
    }


    /**
     * delete a folder entry by Id but before delete, watch if the folder is special !
     *
     */
    public int delete(String id) {
        int result = 0;
        // Only a folder whose type is uploadable may be removed; any other is kept and 0 is
        // returned. When findById finds nothing, the delete by id is still issued.
        com.orange.fr.cloudorange.common.dao.FolderDao folder = findById(id);

        // if folder not special -> delete
        if(folder == null || folder.getFlags().uploadable) {
            result =  delete("folder_info", FolderInfoColumns.Id.columnName + " = ?", new String[]{id});
        }
        else {
            logger.warn("deleteFolder", "Special folder is not removable !");
        }

        return result;
    }

    /**
     * find a folder entry by Flag
     *
     */
    public com.orange.fr.cloudorange.common.dao.FolderDao findByFlag(FolderType folderType) {
        com.orange.fr.cloudorange.common.dao.FolderDao folder;
        int flag = folderType.id;
        // The FolderType id is written straight into the clause; the result is the first matching
        // row, or null.
        Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(), FolderInfoColumns.Flag.columnName + " = " + flag, null, null, null, null);
        folder = readFirst(cursor);

        return folder;
    }

    /**
     * find all special folder entries
     */
    public List<com.orange.fr.cloudorange.common.dao.FolderDao> findAllSpecialFolders() {
        // Returns every row whose flag differs from FolderType.Normal.id.
        Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(), FolderInfoColumns.Flag.columnName + " <> " + FolderType.Normal.id, null, null, null, null);
        List<com.orange.fr.cloudorange.common.dao.FolderDao> folders = new ArrayList<com.orange.fr.cloudorange.common.dao.FolderDao>();

        if(cursor.moveToFirst()) {
            do {
                folders.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return folders;
    }

    /**
     * Find folder entries by Name and ParentId
     *
     */
    public List<com.orange.fr.cloudorange.common.dao.FolderDao> findByNameAndParent(String name, String parentId) {
        // Returns every row with exactly this name under this parent, possibly none.
        Cursor cursor = queryWithSort("folder_info", FolderInfoColumns.getColumnNames(), FolderInfoColumns.Name.columnName + " = ? AND " + FolderInfoColumns.ParentId.columnName + " = ?", new String[]{name, parentId}, null, null, null);
        List<com.orange.fr.cloudorange.common.dao.FolderDao> folders = new ArrayList<com.orange.fr.cloudorange.common.dao.FolderDao>();

        if (cursor.moveToFirst()) {
            do {
                folders.add(fromCursor(cursor));
            }
            while (cursor.moveToNext());
        }

        cursor.close();

        return folders;
    }

    /**
     * Enums are stored as numbers: universe and source by ordinal, flags by FolderType id, and the
     * temporary state as 1 or 0. fromCursor reverses each mapping, so reordering Universe or
     * Backend would change what stored rows mean.
     */
    public ContentValues toContentValues(com.orange.fr.cloudorange.common.dao.FolderDao folder) {
        ContentValues values = new ContentValues();

        values.put(FolderInfoColumns.Path.columnName, folder.getPathToRoot());
        values.put(FolderInfoColumns.Id.columnName, folder.getId());
        values.put(FolderInfoColumns.Name.columnName, folder.getName());
        values.put(FolderInfoColumns.Size.columnName, folder.getSize());
        values.put(FolderInfoColumns.ParentId.columnName, folder.getIdParent());
        values.put(FolderInfoColumns.Universe.columnName, folder.getUniverse().ordinal());
        values.put(FolderInfoColumns.Flag.columnName, folder.getFlags().id);
        values.put(FolderInfoColumns.ExternalId.columnName, folder.getExternalId());
        values.put(FolderInfoColumns.IsTemporary.columnName, folder.isTemporary() ? 1 : 0);
        values.put(FolderInfoColumns.CreateDate.columnName, folder.getDateCreated());
        values.put(FolderInfoColumns.LastUpdate.columnName, folder.getLastModified());
        values.put(FolderInfoColumns.FolderIdTmp.columnName, folder.getTmpId());
        values.put(FolderInfoColumns.FolderSource.columnName, folder.getSource().ordinal());

        return values;
    }

    // PRIVATE FUNCTIONS
    private com.orange.fr.cloudorange.common.dao.FolderDao readFirst(Cursor cursor) {
        com.orange.fr.cloudorange.common.dao.FolderDao folderInfo;
        if(cursor.getCount() == 0) {
            folderInfo = null;
            cursor.close();
        }
        else {
            cursor.moveToFirst();
            folderInfo = fromCursor(cursor);
            cursor.close();
        }
        return folderInfo;
    }

    /**
     * Reading by ordinal relies on the cursor having been opened with getColumnNames as its
     * projection, which every query in this class does.
     */
    private com.orange.fr.cloudorange.common.dao.FolderDao fromCursor(Cursor cursor)
    {
        com.orange.fr.cloudorange.common.dao.FolderDao folderInfo = new com.orange.fr.cloudorange.common.dao.FolderDao();

        folderInfo.setExternalId(cursor.getString(FolderInfoColumns.ExternalId.ordinal()));
        folderInfo.setFlags(FolderType.fromId(cursor.getInt(FolderInfoColumns.Flag.ordinal())));
        folderInfo.setId(cursor.getString(FolderInfoColumns.Id.ordinal()));
        folderInfo.setIdParent(cursor.getString(FolderInfoColumns.ParentId.ordinal()));
        folderInfo.setName(cursor.getString(FolderInfoColumns.Name.ordinal()));
        folderInfo.setPathToRoot(cursor.getString(FolderInfoColumns.Path.ordinal()));
        folderInfo.setSize(cursor.getLong(FolderInfoColumns.Size.ordinal()));
        folderInfo.setTemporary(cursor.getInt(FolderInfoColumns.IsTemporary.ordinal()) == 1);
        folderInfo.setUniverse(Universe.values()[cursor.getInt(FolderInfoColumns.Universe.ordinal())]);
        folderInfo.setDateCreated(cursor.getLong(FolderInfoColumns.CreateDate.ordinal()));
        folderInfo.setLastModified(cursor.getLong(FolderInfoColumns.LastUpdate.ordinal()));
        folderInfo.setTmpId(cursor.getString(FolderInfoColumns.FolderIdTmp.ordinal()));
        folderInfo.setSource(Backend.values()[cursor.getInt(FolderInfoColumns.FolderSource.ordinal())]);

        return folderInfo;
    }
}
