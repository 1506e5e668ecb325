/*
 * Creates, opens and migrates the app's SQLite database as a single shared helper, with the name
 * and version read from Android resources. getInstance builds the one instance, and building it
 * opens a writable database at once through getDatabase, retrying while the file is locked.
 * SQLiteOpenHelper then calls onCreate for a new database, which builds the current schema in one
 * step, or onUpgrade for an older one. onUpgrade runs a series of version steps in order, so the
 * upgraded schema matches what onCreate builds. Where a column's type must change, recreateTable,
 * columnDefinitions and targetDefinition rebuild the whole table.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.TransferStatus;
import com.orange.fr.cloudorange.common.model.Universe;

import java.util.Date;
import java.util.Locale;

/**
 * Helper to manage database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared by every instance and by the static helpers, so each log line is tagged with this
	 * class.
	 */
	private static final AppLogger logger = AppLogger.forClass(DatabaseHelper.class);

    // Opened as soon as the helper is built
    private SQLiteDatabase database = getDatabase();

    /**
     * Rows that exist before the version 10 step get the ordinal of Backend.CLOUD as their source.
     * The value is quoted, so SQLite stores it through the integer column's affinity.
     */
    private static final String addFileSourceSql = "alter table file_info ADD file_source integer default '" + com.orange.fr.cloudorange.common.model.Backend.CLOUD.ordinal() + "'";

    /**
     * Same default as the file source column, applied to folder_info, so folders that already
     * exist also count as coming from the cloud.
     */
    private static final String addFolderSourceSql = "alter table folder_info ADD folder_source integer default '" + com.orange.fr.cloudorange.common.model.Backend.CLOUD.ordinal() + "'";

    /**
     * Uses the enum name rather than the ordinal because the column is text. SQLite refuses to add
     * a NOT NULL column without a non-null default, so the default is required.
     */
    private static final String addDownloadSourceSql = "alter table fileTransfert add column fileTransfertDownloadSource text not NULL default '" + com.orange.fr.cloudorange.common.model.Backend.CLOUD.name() + "'";

    /**
     * Added in the version 7 step; every file that already exists starts with the Unknown sync
     * status.
     */
    private static final String addOfflineTransfertStatusSql = "alter table file_info add file_offline_transfert_status text default '" + com.orange.fr.cloudorange.common.model.SyncStatus.Unknown.name() + "'";
	
	/**
	 * Added in the version 7 step beside the offline status, so each existing file starts with no
	 * failure cause.
	 */
	private static final String addOfflineTransfertFailureCauseSql = "alter table file_info add file_offline_transfert_failure_cause text default '" + com.orange.fr.cloudorange.common.model.TransferError.None.name() + "'";

	/**
	 * Added in the version 7 step; existing files start with an Unknown transcoding status.
	 */
	private static final String addTranscodingStatusSql = "alter table file_info add file_transcoding_status text default '" + TransferStatus.Unknown.name() + "'";

	/** Singleton instance */
	private static DatabaseHelper instance;

	/**
	 * Retrieve the singleton instance of database helper
	 * @param context Application context
	 * @return the singleton instance
	 */
	public synchronized static DatabaseHelper getInstance(Context context) {
		// getInstance is synchronized, so two threads can't both see null here and build two
		// helpers that each open the database.
		if (instance == null) {
			// Building the helper also opens the database through the field initializer, so
			// onCreate or onUpgrade can run during this first call.
			instance = new DatabaseHelper(context);
		}
		// Later calls ignore their context and return the helper built on the first call.
		return instance;
	}

	/**
	 * Copies every row into <table>_new, drops the original and renames the copy back. The copy
	 * must be made before the drop so the data survives. The copy keeps each column name and
	 * declared type, except the columns listed in targetDefinition, which take their onCreate
	 * definition with its primary key and collation. Indexes on the dropped table go with it.
	 */
	private void recreateTable(SQLiteDatabase db, String tableName) {
		// The column list comes from the live table, so the new table keeps the old column order.
		// The copy step below depends on that order.
		String sql = "create table " + tableName + "_new (" + columnDefinitions(db, tableName) + ")";
		logger.info("modifyColumn", sql);
		db.execSQL(sql);
		sql = "insert into " + tableName + "_new select * from " + tableName;
		logger.info("modifyColumn", sql);
		db.execSQL(sql);
		// The drop must follow the copy; this is the point where the old table and its indexes go
		// away.
		sql = "drop table " + tableName;
		logger.info("modifyColumn", sql);
		db.execSQL(sql);
		// After the rename, later statements in onUpgrade can use the usual table name again.
		sql = "alter table " + tableName + "_new rename to " + tableName;
		logger.info("modifyColumn", sql);
		db.execSQL(sql);
	}

	/**
	 * Builds the comma-separated column list for recreateTable, using the target definition when
	 * one exists and the current declared type otherwise. For example, a file_id declared integer
	 * becomes "file_id text primary key" and file_size stays "file_size integer".
	 */
	private String columnDefinitions(SQLiteDatabase db, String tableName) {
		StringBuilder defs = new StringBuilder();
		Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ")", null);
		while (cursor.moveToNext()) {
			String name = cursor.getString(1);
			String def = targetDefinition(name);
			// The separator goes before every column except the first, so the list has no leading
			// or trailing comma.
			if (defs.length() > 0) {
				defs.append(", ");
			}
			// Only the name and type are copied for columns without a target definition.
			// Constraints and defaults of those columns are not carried into the new table.
			defs.append(name).append(' ').append(def != null ? def : cursor.getString(2));
		}
		// Closed after the loop so the cursor is released before the create statement runs.
		cursor.close();
		return defs.toString();
	}

	/**
	 * Maps a column name to its new definition, or returns null so the caller keeps the existing
	 * type. The same switch serves folder_info, file_info and synchro_status.
	 */
	private static String targetDefinition(String column) {
		switch (column) {
			// Turns the integer ids from the early schema into text primary keys. The later string
			// updates on ids depend on this.
			case "file_id": case "folder_id": return "text primary key";
			// Keeps case-insensitive name ordering on the rebuilt tables, the same collation
			// onCreate declares.
			case "file_name": case "folder_name": return "text collate nocase";
			case "file_id_parent": case "folder_id_parent": return "text";
			// Keeps the synchro type as the primary key of the rebuilt synchro_status, since every
			// other column there is listed as plain text.
			case "synchro_status_synchro_type": return "integer primary key";
			// Changes these state columns from integer to text so the version 6 step can replace
			// the numeric codes with enum names.
			case "synchro_status_synchro_state": case "synchro_status_last_synchro_state": case "synchro_status_failure_cause": return "text";
			default: return null;
		}
	}
	
	/**
	 * Retrieve a writable database.
	 * @return a writable database
	 */
	public SQLiteDatabase getDatabase() {
        // Counts open attempts and caps them at 20, with a 50 ms pause after each failure, which
        // gives roughly one second of retrying.
        int numTries = 0;
        // Once the database has opened, later calls return the cached handle without touching
        // SQLiteOpenHelper again.
        if (database == null) {
            boolean isDatabaseOpen = false;

            logger.debug("getDatabase", " Instantiate database " + Thread.currentThread().getId());
            while(!isDatabaseOpen && numTries < 20) {
                numTries++;
                try {
                    // getWritableDatabase is where SQLiteOpenHelper runs onCreate or onUpgrade, so
                    // a failing migration also lands in the catch and is retried.
                    database = getWritableDatabase();
                    // Sets the locale the database uses for localized collation.
                    database.setLocale(Locale.FRENCH);
                    isDatabaseOpen = true;
                    break;
                } catch(SQLiteException sqlException) {
                    logger.error("", "", sqlException);
                    logger.error("database is locked");
                    try {
                        // An interrupt only cuts the pause short, and the loop keeps trying.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        logger.warn("getDatabase", "thread interrupted", e);
                    }
                }
            }
            // If all 20 attempts failed, the process ends here instead of returning null to
            // callers.
            if(!isDatabaseOpen) {
                System.exit(1);
            }
        }
		return database;		
	}
	
	/**
	 * Static, so it is already set when the private constructor passes it to SQLiteOpenHelper.
	 */
	static SQLiteDatabase.CursorFactory cursorFactory = new SqlCursorFactory();
	
	private DatabaseHelper(Context context) {
		// Both the file name and the schema version come from resources. Raising DB_VERSION is
		// what makes SQLiteOpenHelper call onUpgrade.
		super(context, context.getString(R.string.DB_NAME), cursorFactory, context
				.getResources().getInteger(R.integer.DB_VERSION));
	}

	/**
	 * Runs only when the database file does not exist yet, so a new install gets the full schema
	 * here and none of the onUpgrade steps.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// file_info already holds every column the upgrade steps add, up to the version 10 source
		// column.
		db.execSQL("create table file_info (file_path_to_root text, file_name text collate nocase, file_url text, file_size integer, file_downloaded integer, file_last_modify integer, file_id text primary key, file_width integer, file_height integer, file_length integer, file_retry_thumb integer,file_artist text,file_album text,file_id_parent text,file_external_id_parent text,file_local_file text,file_local_thumb text,file_mime_type text,file_localfile_ts integer, file_thumb_ts integer, file_thumb_size integer, file_date_created integer, file_orientation integer, file_is_infected integer, file_shooting_date integer, file_external_id text, file_origin_device text, file_available_previews text, file_cache_file_size integer, file_offline_mode integer, file_offline_transfert_status text, file_offline_transfert_failure_cause text, file_offline_date integer default 0, file_transcoding_status text,file_c_hub_id text,file_bitrate integer,file_source integer)");
        // Same index name as the version 7 step, so upgraded and new databases have the same
        // index.
        db.execSQL("create index if not exists IDX_file_info_1 ON file_info (file_offline_mode)");
		db.execSQL("create table folder_info (folder_path_to_root text, folder_name text collate nocase, folder_size integer, folder_id text primary key, folder_id_parent text, folder_universe_type integer, folder_flag integer, folder_external_id text, folder_is_temporary integer, folder_date_created integer, folder_last_modify integer, folder_id_tmp text, folder_source integer)");
		db.execSQL("create table file_extra_info (file_info_id INTEGER primary key AUTOINCREMENT, file_info_id_file text, file_info_type text, file_info_value text)");
		db.execSQL("create table preference (preference_key text primary key,preference_value text)");
		// Includes the activation and deactivation dates with the same NOT NULL DEFAULT 0 that the
		// version 6 step adds.
		db.execSQL("create table synchro_parameters (synchro_parameters_synchro_type integer primary key,synchro_parameters_synchro_activated integer,synchro_parameters_frequency_type text,synchro_parameters_synchro_mode text, synchro_parameters_synchro_activation_date integer not null DEFAULT 0, synchro_parameters_synchro_deactivation_date integer not null DEFAULT 0)");
		// The state and failure columns are declared text here, which matches what the version 6
		// rebuild produces.
		db.execSQL("create table synchro_status (synchro_status_synchro_type integer primary key,synchro_status_synchro_state text,synchro_status_last_synchro_state text,synchro_status_begin_date integer,synchro_status_end_date integer,synchro_status_failure_cause text,synchro_status_item_position integer,synchro_status_item_count integer)");
		db.execSQL("create table application (application_id integer primary key autoincrement,application_name text not null UNIQUE,application_drawable_uri text,application_url_scheme text not null UNIQUE,application_subtitle text,application_description text,application_prix text)");
		db.execSQL("create table application_screen (application_screen_id integer primary key autoincrement,application_screen_application_id integer,application_screen_drawable_uri text, application_screen_size text)");
		// fileTransfert carries every column added across the version 3, 4, 6, 7, 8 and 10 steps.
		db.execSQL("create table fileTransfert (fileTransfert_id integer primary key autoincrement,fileTransfert_action text not null,fileTransfert_name text not null,fileTransfert_uri text,fileTransfert_file_id integer,fileTransfert_universe text,fileTransfert_destination text,fileTransfert_status text,fileTransfert_extra_status text,fileTransfert_failure_cause text,fileTransfert_size integer, fileTransfert_size_to_transfer integer, fileTransfert_end_date integer, fileTransfert_mime_type text, fileTransfert_thumb_uri text, fileTransfert_is_restarted integer, fileTransfert_thread_id integer, fileTransfert_add_date integer, fileTransfert_orientation integer not null default 0,fileTransfertChunkObjectKey text,fileTransfertChunkUploadId text, fileTransfertDownloadTemporaryPath text,fileTransfertDownloadSource text, fileTransfertCHubId text)");
		db.execSQL("create table fileTransfertStatus (fileTransfertStatus_action text primary key,fileTransfertStatus_state text, fileTransfertStatus_failure_cause text, fileTransfertStatus_end_date integer,fileTransfertStatus_item_position integer, fileTransfertStatus_item_count integer)");
		// The composite primary key allows one pagination row per folder and universe pair.
		db.execSQL("create table folderPagination (folderPagination_folder_id text not null,folderPagination_universe_type integer, folderPagination_pagination integer, folderPagination_items_count integer, folderPagination_total_items_count integer, folderPagination_total_files_count integer, folderPagination_total_items_cloud_count integer,folderPagination_current_files_count integer, folderPagination_current_folders_count integer, folderPagination_total_folders_count integer, CONSTRAINT PK_FOLDER_PAGINATION PRIMARY KEY (folderPagination_folder_id, folderPagination_universe_type))");
		// Each chunk row is keyed by the upload id plus its part number.
		db.execSQL("create table chunkUploadFile (chunkUploadFileId text NOT NULL,chunkUploadFileSeek integer,chunkUploadFileSize integer,chunkUploadFileStatus integer,chunkUploadFilePartNumber integer NOT_NULL, chunkUploadFileEpart text, PRIMARY KEY (chunkUploadFileId,chunkUploadFilePartNumber))");
		/// Create table for Pim fingerprint
		db.execSQL("create table pim_fingerprint (pim_fingerprint_id integer, pim_fingerprint_type integer,pim_fingerprint_md5 string NOT NULL, pim_fingerprint_columns text, PRIMARY KEY (pim_fingerprint_id,pim_fingerprint_type))");
		
		logger.info("onCreate");
	}

	/**
	 * SQLiteOpenHelper calls this with the stored version and the version from resources. The
	 * steps below run in ascending order inside that call.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		logger.info("onUpgrade", "Update database from version '" + oldVersion + "' to version '" + newVersion + "'");
		
		// When the versions are equal, this only logs and leaves the schema as it is.
		if (oldVersion == newVersion) {
			logger.info("onUpgrade", "Database is up-to-date !");
			
		} else {
			
			// Each block raises oldVersion to its own target, so every later block whose threshold
			// is still above it runs too. For example, a database at version 3 runs the blocks for
			// 4 through 10 in order.
			if (oldVersion < 2) {
				oldVersion = 2;
				logger.info("onUpgrade", "Update database to version " + oldVersion);

				// Create preferences table
				logger.info("onUpgrade", "Create table 'preference'");
				// Creates the tables that version 2 introduced. Some of them are rebuilt or
				// altered by later steps.
				db.execSQL("create table preference (preference_key text primary key,preference_value text)");

				// Create synchro parameter table
				logger.info("onUpgrade", "Create table 'synchro_parameters'");
				db.execSQL("create table synchro_parameters (synchro_parameters_synchro_type integer primary key,synchro_parameters_synchro_activated integer,synchro_parameters_frequency_type text,synchro_parameters_synchro_mode text)");	
				
				// Create synchro status table
				logger.info("onUpgrade", "Create table 'synchro_status'");
				// Here the state and failure columns are still integers. Versions 4 and 6 later
				// renumber and then convert them.
				db.execSQL("create table synchro_status (synchro_status_synchro_type integer primary key,synchro_status_synchro_state integer,synchro_status_last_synchro_state integer,synchro_status_begin_date integer,synchro_status_end_date integer,synchro_status_failure_cause integer,synchro_status_item_position integer,synchro_status_item_count integer)");
				
				// Create application table
				logger.info("onUpgrade", "Create table 'application'");
				db.execSQL("create table application (application_id integer primary key autoincrement,application_name text not null UNIQUE,application_drawable_uri text,application_url_scheme text not null UNIQUE,application_subtitle text,application_description text,application_prix text)");
				
				// Create application_screen table
				logger.info("onUpgrade", "Create table 'application_screen'");
				db.execSQL("create table application_screen (application_screen_id integer primary key autoincrement,application_screen_application_id integer,application_screen_drawable_uri text, application_screen_size text)");
				
				// Add FolderType in folder table
				logger.info("onUpgrade", "Alter table 'folder_info', add 'folder_flag'");
				// This adds the folder type flag that the version 10 step later uses to find root
				// folders.
				db.execSQL("alter table folder_info add folder_flag integer");
				
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");
				
			}

			if (oldVersion < 3) {
				oldVersion = 3;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				
				// Create file transfer table
				logger.info("onUpgrade", "Create table 'fileTransfert'");
				// This is the first form of fileTransfert. Columns are added by the steps for 4,
				// 6, 7, 8 and 10.
				db.execSQL("create table fileTransfert (fileTransfert_id integer primary key autoincrement,fileTransfert_action text not null,fileTransfert_name text not null,fileTransfert_uri text,fileTransfert_file_id integer,fileTransfert_universe text,fileTransfert_destination text,fileTransfert_status text,fileTransfert_failure_cause text,fileTransfert_size integer)");
				
				// Add orientation file on table file_info
				logger.info("onUpgrade", "Alter table 'file_info', add 'file_orientation'");
				db.execSQL("alter table file_info add file_orientation integer ");

				// Fix bad type for PHOTO / VIDEO / MUSIC folder
				for(final Universe universe : new Universe[] { Universe.PHOTO, Universe.VIDEO, Universe.MUSIC }) {
					long rootFolderId = findRootFolderId(db, universe);

					// findRootFolderId returns -1 when no root exists for the universe, so that
					// universe is skipped.
					if (rootFolderId > 0) {
						logger.info("onUpgrade", "Fix bad folder universe " + universe + " (ID : " + rootFolderId + ")");
						db.execSQL("update folder_info" + 
								" set folder_universe_type = " + universe.ordinal() + 
								" where folder_id_parent = " + rootFolderId);
						
					}					
				}					
				
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");
			}
			
			if (oldVersion < 4) {
				oldVersion = 4;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				
				// Add End Date in fileTransfer
				logger.info("onUpgrade", "Alter table 'file_transfer', add 'fileTransfert_end_date'");
				// The version 4 transfer columns are added one statement at a time, since each
				// alter table adds only one column.
				db.execSQL("alter table fileTransfert add column fileTransfert_end_date integer");
				db.execSQL("alter table fileTransfert add column fileTransfert_mime_type text");
				db.execSQL("alter table fileTransfert add column fileTransfert_thumb_uri text");
				db.execSQL("alter table fileTransfert add column fileTransfert_is_restarted integer");
				db.execSQL("alter table fileTransfert add column fileTransfert_thread_id integer");
				
				// Create file_transfert_status table
				logger.info("onUpgrade", "Create table 'fileTransfertStatus'");
				db.execSQL("create table fileTransfertStatus (fileTransfertStatus_action text primary key,fileTransfertStatus_state text, fileTransfertStatus_failure_cause text, fileTransfertStatus_end_date integer,fileTransfertStatus_item_position integer, fileTransfertStatus_item_count integer)");
				
				// Add isInfected in file table
				logger.info("onUpgrade", "Alter table 'file', add 'file_is_infected'");
				db.execSQL("alter table file_info add file_is_infected integer ");
				
				// Add shooting date in file table
				logger.info("onUpgrade", "Alter table 'file', add 'file_shooting_date'");
				db.execSQL("alter table file_info add file_shooting_date integer ");
				
				// Add externalId in file table
				logger.info("onUpgrade", "Alter table 'file', add 'file_external_id'");
				db.execSQL("alter table file_info add file_external_id text ");

				// Add originDevice in file table
				logger.info("onUpgrade", "Alter table 'file', add 'file_origin_device'");
				db.execSQL("alter table file_info ADD file_origin_device text ");
				
				// Add availablePreviews in file table
				logger.info("onUpgrade", "Alter table 'file', add 'fileTransfert_end_date'");
				// The log message above names a different column, but this statement adds
				// file_available_previews.
				db.execSQL("alter table file_info ADD file_available_previews text ");		
				
				// Add external id in folder table
				logger.info("onUpgrade", "Alter table 'folder', add 'folder_external_id'");
				db.execSQL("alter table folder_info add folder_external_id text ");
				
				logger.info("onUpgrade", "Copying internal ids to externalId columns for folder");
				// The external ids are copied from the internal ids before the rebuild turns those
				// ids into text.
				db.execSQL("update folder_info set folder_external_id = folder_id");

				logger.info("onUpgrade", "Copying internal ids to externalId columns for file");
				db.execSQL("update file_info set file_external_id = file_id");				
				
				// Add isTemporary in folder table
				logger.info("onUpgrade", "Alter table 'folder', add 'folder_is_temporary'");
				db.execSQL("alter table folder_info add folder_is_temporary integer ");
				
				// Add Date Created / Last modified in folder table
				logger.info("onUpgrade", "Alter table 'folder', add 'folder_date_created'");
				db.execSQL("alter table folder_info add folder_date_created integer ");
				logger.info("onUpgrade", "Alter table 'folder', add 'folder_last_modify'");
				db.execSQL("alter table folder_info add folder_last_modify integer ");
				
				// Add temporary id in folder table
				logger.info("onUpgrade", "Alter table 'folder', add 'folder_id_tmp'");
				db.execSQL("alter table folder_info add folder_id_tmp text ");				
				
				// Change ID / parent ID to string
				logger.info("onUpgrade", "Alter table 'folder', change ids to String");
				// Rebuilds folder_info and then file_info so their ids and parent ids become text.
				// The columns added above are rebuilt along with the rest.
				recreateTable(db, "folder_info");
				logger.info("onUpgrade", "Alter table 'file', change ids to String");
				recreateTable(db, "file_info");
				
				// Set temporary folder
				logger.info("onUpgrade", "Populate 'folder_is_temporary'");			
				// Every folder is first marked non-temporary, and the next statement marks only
				// the temporary ones.
				db.execSQL("update folder_info set folder_is_temporary = 0");
				// The cast is needed because folder_id is text after the rebuild. For example,
				// '-5' casts to -5, which is below -1, so that folder is temporary, while '-1'
				// stays 0.
				db.execSQL("update folder_info set folder_is_temporary = 1 where cast(folder_id as integer) < -1");		
				
				logger.info("onUpgrade", "Update table 'file' : set 'file_id_parent' to empty");			
				// The rebuilt column is text, so SQLite compares the literal -1 as the text '-1'.
				// Rows with that value get an empty parent id.
				db.execSQL("update file_info set file_id_parent = '' where file_id_parent == -1");
								
				logger.info("onUpgrade", "Update table 'folder' : set 'folder_id_parent' to empty");			
				db.execSQL("update folder_info set folder_id_parent = '' where folder_id_parent == -1");
			
				// Add folder pagination table
				logger.info("onUpgrade", "Create table 'folderPagination'");
				db.execSQL("create table folderPagination (folderPagination_folder_id text not null,folderPagination_universe_type integer, folderPagination_pagination integer, folderPagination_items_count integer, folderPagination_total_items_count integer, folderPagination_total_files_count integer, CONSTRAINT PK_FOLDER_PAGINATION PRIMARY KEY (folderPagination_folder_id, folderPagination_universe_type))");		
				logger.info("onUpgrade", "Populate table 'folderPagination'");
				// Copies pagination data from the old folder_info pagination columns, which the
				// rebuild kept. Only folders whose pagination is above zero get a row. Both total
				// columns take folder_total_items_count.
				db.execSQL("insert into folderPagination (" + 
						"folderPagination_folder_id, " + 
						"folderPagination_universe_type, " +
						"folderPagination_pagination, " + 
						"folderPagination_items_count, " +
						"folderPagination_total_items_count," +
						"folderPagination_total_files_count)" +
						" select " +
						"folder_id, " +
						"folder_universe_type, " +
						"folder_pagination, " +
						"folder_items_count, " +
						"folder_total_items_count, " +
						"folder_total_items_count" + 
						" from folder_info" + 
						" where folder_pagination > 0");	
				
				// Add extra info table
				logger.info("onUpgrade", "Create table 'file_extra_info'");
				db.execSQL("create table file_extra_info (file_info_id INTEGER primary key AUTOINCREMENT, file_info_id_file text, file_info_type text, file_info_value text)");
				
				// Update synchro status table
				logger.info("onUpgrade", "Updating synchro status table with new states");
				// These four updates move codes around with 5 as a spare value. Old 2 becomes 5
				// and then 4, old 3 becomes 2, and old 4 becomes 3. The version 6 step reads these
				// new codes.
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 5 where synchro_status_synchro_state == 2;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 2 where synchro_status_synchro_state == 3;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 3 where synchro_status_synchro_state == 4;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 4 where synchro_status_synchro_state == 5;");
				
				// Add migration info in database
				ContentValues values = new ContentValues();
				values.put("preference_key", "USER_IS_MIGRATED");
				values.put("preference_value", "false");
				db.insert("preference", null, values);
				
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");
				
			}			
			
			if (oldVersion < 5) {
				oldVersion = 5;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				
				logger.info("onUpgrade", "Alter table 'file_info'");
				// Adds the external parent id column; the declared type here is "string".
				db.execSQL("alter table file_info add file_external_id_parent string ");
				
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");			
			}			
			
			if (oldVersion < 6) {
				oldVersion = 6;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				
				// Alter synchro parameters table
				logger.info("onUpgrade", "Alter table 'synchro_parameters'");
				db.execSQL("alter table synchro_parameters add synchro_parameters_synchro_activation_date integer not null DEFAULT 0");
				db.execSQL("alter table synchro_parameters add synchro_parameters_synchro_deactivation_date integer not null DEFAULT 0");
				logger.info("onUpgrade", "Set synchro_parameters_synchro_activation_date to now for activated sync");
				// Sync types that are active get the current time in milliseconds as their
				// activation date. Inactive ones get it as their deactivation date in the next
				// statement.
				db.execSQL("update synchro_parameters set 'synchro_parameters_synchro_activation_date' = " + new Date().getTime()
						+ " where synchro_parameters_synchro_activated=1");
				logger.info("onUpgrade", "Set synchro_parameters_synchro_deactivation_date to now for deactivated sync");
				db.execSQL("update synchro_parameters set 'synchro_parameters_synchro_deactivation_date' = " + new Date().getTime() 
						+ " where synchro_parameters_synchro_activated=0");
			
				// Add date and orientation to file transfer table
				logger.info("onUpgrade", "Alter table 'fileTransfert'");
				db.execSQL("alter table fileTransfert add column fileTransfert_add_date integer");
				// NOT NULL is allowed here only because a default of 0 fills the rows that already
				// exist.
				db.execSQL("alter table fileTransfert add column fileTransfert_orientation integer not null default 0");
			
				// Change columns type of synchro status
				logger.info("onUpgrade", "Change 'synchro_status' columns type");
				// The rebuild makes the state and failure columns text, so the integer codes are
				// kept as text such as '2'.
				recreateTable(db, "synchro_status");
				
				logger.info("onUpgrade", "Update status of synchro_status.synchro_status_synchro_state");
				// The text column turns the literal 0 into '0', so the stored codes still match.
				// Each code becomes a name, for example old version 4 state 4 becomes 'Pending'.
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 'Unknown' where synchro_status_synchro_state = 0;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 'Waiting' where synchro_status_synchro_state = 1;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 'Success' where synchro_status_synchro_state = 2;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 'Failed' where synchro_status_synchro_state = 3;");
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 'Pending' where synchro_status_synchro_state = 4;");			
				db.execSQL("update synchro_status set 'synchro_status_synchro_state' = 'InProgress' where synchro_status_synchro_state = 5;");	
				
				logger.info("onUpgrade", "Update status of synchro_status.synchro_status_last_synchro_state");
				db.execSQL("update synchro_status set 'synchro_status_last_synchro_state' = 'Unknown' where synchro_status_last_synchro_state = 0;");
				db.execSQL("update synchro_status set 'synchro_status_last_synchro_state' = 'Waiting' where synchro_status_last_synchro_state = 1;");
				db.execSQL("update synchro_status set 'synchro_status_last_synchro_state' = 'Success' where synchro_status_last_synchro_state = 2;");
				db.execSQL("update synchro_status set 'synchro_status_last_synchro_state' = 'Failed' where synchro_status_last_synchro_state = 3;");
				db.execSQL("update synchro_status set 'synchro_status_last_synchro_state' = 'Pending' where synchro_status_last_synchro_state = 4;");			
				db.execSQL("update synchro_status set 'synchro_status_last_synchro_state' = 'InProgress' where synchro_status_last_synchro_state = 5;");	
				
				logger.info("onUpgrade", "Update status of synchro_status.synchro_status_failure_cause");
				// Failure codes 0 to 6 map to names in order.
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'None' where synchro_status_failure_cause = 0;");
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'Unknown' where synchro_status_failure_cause = 1;");
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'RemoteOverQuota' where synchro_status_failure_cause = 2;");
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'WifiNeeded' where synchro_status_failure_cause = 3;");
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'NetworkNeeded' where synchro_status_failure_cause = 4;");
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'NetworkInterrupted' where synchro_status_failure_cause = 5;");
				db.execSQL("update synchro_status set 'synchro_status_failure_cause' = 'CancelByUser' where synchro_status_failure_cause = 6;");
				
				// Add file cache size column
				logger.info("onUpgrade", "Alter table 'file_info'");
				// Adds the cached file size column to file_info.
				db.execSQL("alter table file_info ADD file_cache_file_size integer ");
			
				// Add counts in folder pagination table
				logger.info("onUpgrade", "Alter table 'folderPagination'");
				// These three columns hold the per-folder counts shown in the onCreate definition
				// of folderPagination.
				db.execSQL("alter table folderPagination add folderPagination_current_files_count integer");
				db.execSQL("alter table folderPagination add folderPagination_current_folders_count integer");
				db.execSQL("alter table folderPagination add folderPagination_total_folders_count integer");

				// Rename mime types
				logger.info("onUpgrade", "Update of the files mime type");
				// Upper-case media type values are renamed to mixed case, and DOC becomes
				// 'Document'.
				db.execSQL("update file_info set file_mime_type = 'Photo' where file_mime_type = 'PHOTO';");
				db.execSQL("update file_info set file_mime_type = 'Video' where file_mime_type = 'VIDEO';");
				db.execSQL("update file_info set file_mime_type = 'Music' where file_mime_type = 'MUSIC';");
				db.execSQL("update file_info set file_mime_type = 'Document' where file_mime_type = 'DOC';");
				
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");			
			}
			
			if (oldVersion < 7) {
				oldVersion = 7;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				logger.info("onUpgrade", "Update of the files offline mode & status");
				// New offline columns default to 0 or to the enum defaults, so files that already
				// exist start as not offline.
				db.execSQL("alter table file_info add file_offline_mode integer default 0");
				db.execSQL(addOfflineTransfertStatusSql);
				db.execSQL(addOfflineTransfertFailureCauseSql);
				db.execSQL("alter table file_info add file_offline_date integer default 0");
				// Indexes creation
				logger.info("onUpgrade", "Create indexes on 'file_info'");
				// "if not exists" lets this statement succeed even when an index of that name is
				// already present.
				db.execSQL("create index if not exists IDX_file_info_1 ON file_info (file_offline_mode)");
				
				logger.info("onUpgrade", "Update of the file table : add transcodingStatus");
				db.execSQL(addTranscodingStatusSql);

				logger.info("onUpgrade", "Alter table 'fileTransfert'");
				db.execSQL("alter table fileTransfert add column fileTransfertChunkObjectKey text");
				db.execSQL("alter table fileTransfert add column fileTransfertChunkUploadId text");
				db.execSQL("alter table fileTransfert add column fileTransfertDownloadTemporaryPath text");
				db.execSQL("alter table fileTransfert add column fileTransfert_extra_status text");

				logger.info("onUpgrade", "Create chunk file upload table ");
				// Creates the table of upload parts that goes with the chunk columns just added to
				// fileTransfert.
				db.execSQL("create table chunkUploadFile (chunkUploadFileId text NOT NULL,chunkUploadFileSeek integer,chunkUploadFileSize integer,chunkUploadFileStatus integer,chunkUploadFilePartNumber integer NOT_NULL, chunkUploadFileEpart text, PRIMARY KEY (chunkUploadFileId,chunkUploadFilePartNumber))");

				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");
			}

			if (oldVersion < 8) {
				oldVersion = 8;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				logger.info("onUpgrade", "Alter table 'fileTransfert'");
				// Adds the column for the size that is still to be transferred.
				db.execSQL("alter table fileTransfert add column fileTransfert_size_to_transfer integer");
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");
			}

			if (oldVersion < 9) {
				oldVersion = 9;
				logger.info("onUpgrade", "Update database to version " + oldVersion);
				logger.info("onUpgrade", "Create table 'pim_fingerprint'");
				// Creates the same fingerprint table as onCreate, keyed by id and type.
				db.execSQL("create table pim_fingerprint (pim_fingerprint_id integer, pim_fingerprint_type integer,pim_fingerprint_md5 string NOT NULL, pim_fingerprint_columns text, PRIMARY KEY (pim_fingerprint_id,pim_fingerprint_type))");
				logger.info("onUpgrade", "Update database to version " + oldVersion + " finished !");
			}
			// Unlike the earlier steps, this block leaves oldVersion unchanged, and its final log
			// uses the number 10 directly.
			if (oldVersion < 10) {
				// Adds the hub id and bitrate columns to file_info, then the source columns with
				// their CLOUD default.
				db.execSQL("alter table file_info ADD file_c_hub_id text ");
				db.execSQL("alter table file_info ADD file_bitrate integer ");
				db.execSQL(addFileSourceSql);
				db.execSQL(addFolderSourceSql);
				db.execSQL("alter table folderPagination add folderPagination_total_items_cloud_count integer");

				logger.info("onUpgrade", "Alter table 'fileTransfert'");
				// Existing transfers get CLOUD as their download source through the constant's NOT
				// NULL default.
				db.execSQL(addDownloadSourceSql);
				db.execSQL("alter table fileTransfert add column fileTransfertCHubId text");

				// Every folder flagged as a root, using FolderType.Root's id, is renamed to
				// 'Cloud'.
				db.execSQL("update folder_info SET folder_name = 'Cloud' WHERE folder_flag = " + FolderType.Root.id);


				logger.info("onUpgrade", "Update database to version " + 10 + " finished !");

			}
		}
	}

	/**
	 * Returns the id of the first folder whose parent is -1 for the given universe, or -1 when no
	 * such folder exists. The version 3 step reads it as a long because ids are still integers at
	 * that point.
	 */
	private long findRootFolderId(SQLiteDatabase db, Universe universe) {
		long res = -1L;
		Cursor cursor = db.query("folder_info", 
				new String[] { "folder_id" }, 
				"folder_id_parent = -1 AND folder_universe_type = " + universe.ordinal(), 
				null, null, null, null);
		
		// With no matching row the method keeps the -1 sentinel, and the caller's check for a
		// value above zero skips it.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			res = cursor.getLong(0);
		}
		
		// The cursor is closed on both paths before the result is returned.
		cursor.close();
		return res;
	}
}
