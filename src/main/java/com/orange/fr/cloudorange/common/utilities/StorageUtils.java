/*
 * Resolves on-device storage paths and manages the files under them. getStoragePath uses external
 * storage when it is mounted and an app-private directory otherwise; getBasePath builds a
 * per-login cache folder on top of it and keeps it in a synchronized static cache and in
 * preferences. getInitFolder, clearInitFolder, the cache clearing methods and the temp-copy method
 * all work under that base path. Because getBasePath returns the cached value without rechecking
 * the login, clearBasePathCache is what lets a new login get its own folder.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.List;

public class StorageUtils {

    private final static AppLogger logger = AppLogger.forClass(StorageUtils.class);

    // Use path of the Cloud Download directory or the internal app directory
    public static String getDownloadFolder(Context context) {
        // mkdirs does nothing harmful when the folder already exists, and the path is returned
        // whether or not creation succeeded.
        String downloadFolderPath = StorageUtils.getStoragePath(context.getResources().getString(R.string.cloudDownloadFolder));
        // Create Cloud Download directory if it does not exist
        File downloadFolder = new File(downloadFolderPath);
        downloadFolder.mkdirs();
        return downloadFolderPath;
    }

    /**
     * Inserts "/" between elements only when neither side already has one, and an element that is
     * exactly "/" is always dropped. Trace: ("/sdcard", "Cloud") gives "/sdcard/Cloud"; ("a/",
     * "b") gives "/a/b", because a first element without a leading slash gets one.
     */
    public static String joinPaths(String... elements) {
        String output = "";
        for (String el : elements) {
            if (!el.startsWith("/") && !output.endsWith("/"))
                output += "/" + el;
            else if (!el.equals("/"))
                output += el;
        }
        return output;
    }

    public static void clearBasePathCache() {
    	// This uses the same class lock as getBasePath, so a reset never interleaves with a build
    	// in progress.
    	synchronized (StorageUtils.class) {
    		basePathCache = null;
    	}
    }
    
    /**
     * Holds the path computed by getBasePath; null means it has not been computed yet or was
     * cleared.
     */
    private static String basePathCache = null;
    
    public static String getDefaultStoragePath() {
    	return getStoragePath(null);
    }
    
    /**
     * External storage is used only when the state string is "mounted", with a non-empty subFolder
     * joined on. Otherwise getDir returns, creating it if needed, a private app directory named
     * subFolder, or "MyCo" when subFolder is null or empty. Example: mounted with root
     * "/storage/emulated/0" and subFolder "Cloud" gives "/storage/emulated/0/Cloud".
     */
    public static String getStoragePath(String subFolder) {
    	String state = Environment.getExternalStorageState();
    	String path = null;
    	if ("mounted".equals(state)) {
    		// SDCard storage
    		File externalStorageDirectory = Environment.getExternalStorageDirectory();
    		path = externalStorageDirectory.getPath();
    		if (subFolder != null && !subFolder.equals("")) {
    			path = joinPaths(path, subFolder);
    		}
    	} else {
    		// Internal storage
    		if (subFolder == null || subFolder.equals("")) {
    			subFolder = "MyCo";
    		}
    		File file = MyCo.getAppContext().getDir(subFolder, Context.MODE_PRIVATE);
    		path = file.getPath();
    	}
    	logger.trace("getStoragePath", "Get Storage path : " + path + " (External storage state: " + state + ")");
    	
    	return path;
    }
    
    /**
     * Returns null when no login is stored. Otherwise it returns the cache, then a still-valid
     * stored BasePath, and finally builds a folder named after the login under the app's
     * Android/data cache directory, caching whichever it picks.
     */
    public static String getBasePath(Context context) {
    	synchronized (StorageUtils.class) {
    		if (basePathCache != null) {
    			return basePathCache;
    		}
    		
    		// A stored path is reused only if its last folder is the current non-empty login
    		// and it still exists on disk.
    		String login = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "");
    		if (!login.equals("") && PreferencesManager.getInstance().contains(PreferenceKey.BasePath)
    				&& new File(PreferencesManager.getInstance().getString(PreferenceKey.BasePath, "")).getName().equals(login)) {
    			String cachePath = PreferencesManager.getInstance().getString(PreferenceKey.BasePath, "");
    			if (new File(cachePath).exists()) {
    				logger.trace("getBasePath", "path set (1) to : " + cachePath);
    				basePathCache = cachePath;
    				return basePathCache;
    			}
    		}
    		
    		if (!PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "").equals("")) {
    			// The trailing "/" is dropped by File.getPath, so the cached and stored values end
    			// with the login name, which is what the getName check above relies on.
    			String base_path = getDefaultStoragePath()
    					+ "/Android/data/com.orange.fr.cloudorange/cache/"
    					+ PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "")
    					+ "/";

    			File cacheDir = new File(base_path);
    			// BasePath is written only when mkdirs creates the folder on this call; a folder
    			// that already existed is cached in memory but not written to preferences.
    			if (cacheDir.mkdirs()) {
    				PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
    				editor.putString(PreferenceKey.BasePath, cacheDir.getPath());
    				editor.save();
    			}

    			// An empty .nomedia file in the shared cache folder makes the Android media
    			// scanner skip it and every per-login folder below it; a failure to create it is
    			// only logged.
    			File nomediaFile = new File(Environment.getExternalStorageDirectory().getPath() +
    					"/Android/data/com.orange.fr.cloudorange/cache/.nomedia");

    			try {
    				if (!nomediaFile.exists()) {
    					logger.debug("[getBasePath] Create " + nomediaFile.getPath());
    					nomediaFile.createNewFile();
    				}
    			} catch (IOException e) {
    				logger.debug("[getBasePath] Error when creating .nomedia file", e);
    			}
    			// The path is cached even if mkdirs returned false.
    			basePathCache = cacheDir.getPath();
    			logger.trace("getBasePath", "path set (2) to : " + basePathCache);
    			return basePathCache;
    		}
    		return null;
    	}
    }

    /**
     * Returns the absolute path of "init" under the base path with a trailing "/", creating the
     * folder when absent.
     */
    public static String getInitFolder() {
        File initFolder = new File(StorageUtils.getBasePath(MyCo.getAppContext()) + "/init");
        if (!initFolder.exists()) {
            initFolder.mkdirs();
        }
        return initFolder.getAbsolutePath() + "/";
    }

    public static void clearInitFolder() {
        File initFolder = new File(StorageUtils.getBasePath(MyCo.getAppContext()) + "/init");

        // listFiles is null when the folder is missing or not a directory, and then nothing is
        // touched. Only direct children are deleted, so a non-empty subfolder stays and init
        // itself then also stays.
        if (initFolder.listFiles() != null) {
            File[] files = initFolder.listFiles();
            for (File f : files)
                f.delete();
            initFolder.delete();
        }
    }
    
    /**
     * Equivalent to clearCacheWithOptions with clearCacheOnly false.
     */
    public static void clearCache(boolean userHasChanged) {
    	clearCacheWithOptions(userHasChanged, false);
    }

    public static void clearCacheWithOptions(boolean userHasChanged, boolean clearCacheOnly) {
    	// basePath is read once, before any state is cleared, and used for every per-file delete
    	// below.
    	String basePath = StorageUtils.getBasePath(MyCo.getAppContext());
    	logger.info("clearCache", "Clear cache with options (userHasChanged=" + userHasChanged + ")");

    	CacheUpdaterServiceManager.clearConnection().createConnection();

        ActionStackManager.getInstance().clearAll();

    	if (userHasChanged) {
    		// The support-package CacheManager is emptied only on a user change, while the
    		// cache-package deleteCache on the next line always runs and returns the entries whose
    		// files are removed below.
    		CacheManager.getInstance().removeAll();
    	}

    	List<FileDao> result = com.orange.fr.cloudorange.common.cache.CacheManager.getInstance().deleteCache(userHasChanged, userHasChanged, clearCacheOnly);
    	try {
	        // Example: userHasChanged true with clearCacheOnly false removes the whole cache tree
	        // for every login; userHasChanged true with clearCacheOnly true, or false with either
	        // value, deletes only the listed entries' files.
	        if (userHasChanged && clearCacheOnly == false) {
	            logger.debug("clearCache", "Remove all files & folders");
	            // This goes through getDefaultStoragePath, so with storage unmounted it points
	            // inside the private "MyCo" directory.
	            File cacheFile = new File(getDefaultStoragePath() +
	                    "/Android/data/com.orange.fr.cloudorange/cache");
	            if(cacheFile.exists())
	            	deleteRecursive(cacheFile);
	        } else {
	        	for (FileDao fileDao : result) {
	        		// Local file and thumb paths are relative to basePath; null or empty ones are
	        		// skipped, and delete results are not checked.
	        		if (fileDao.getLocalFile() != null && !fileDao.getLocalFile().equals("")) {
	        			logger.trace("clearCache", "Remove local file " + fileDao.getLocalFile());
		        		new File(basePath + "/" + fileDao.getLocalFile()).delete();
	        		}
	        		if (fileDao.getLocalThumb() != null && !fileDao.getLocalThumb().equals("")) {
	        			logger.trace("clearCache", "Remove local thumb " + fileDao.getLocalThumb());
		        		new File(basePath + "/" + fileDao.getLocalThumb()).delete();
	        		}
	        	}
	        }
        }
        catch (FileNotFoundException e) {
            logger.error("","", e);
        }
    }

    /**
     * Delete a directory with its content recursively
     *
     * @return true if the directory is deleted in whole
     */
    public static boolean deleteRecursive(File filePath) throws FileNotFoundException {

        // A missing path throws FileNotFoundException, so callers check exists() first, as
        // clearCacheWithOptions and the temp-copy method do.
        if (filePath == null || !filePath.exists()) {
            throw new FileNotFoundException(filePath.getAbsolutePath());
        }

        boolean result = true;
        if (filePath.isDirectory()) {
            File[] files = filePath.listFiles();
            // When listFiles gives null, deleting the directory itself is still tried, and that
            // succeeds only if it is empty.
            if (files != null) {
                for (File child : files) {
                    // Once a child could not be deleted, the remaining ones are left untouched
                    result = result && deleteRecursive(child);
                }
            } else {
                logger.warn("deleteRecursive", "The path " + filePath + " is empty.");
            }
        }
        // Through short-circuiting, a child failure leaves the directory in place and the method
        // returns false.
        return result && filePath.delete(); // The directory is now empty so delete it
    }

    /**
     * Resolve a local file of a request and copy it to tmp folder with good name and extension
      */
    public static String copyLocalFileToTempFolderWithRealNameAndExtension(String idRequest) {
    	File sourceFile = null;
    	File targetFile = null;
    	String filePath = null;
    	String localFilePath = com.orange.fr.cloudorange.common.cache.CacheManager
                .getInstance().getLocalFileUri(idRequest);
    	// A null local URI means there is nothing to copy, and null is returned.
    	if (localFilePath != null) {

    		// The tmp folder is wiped on each call, so only the latest copy survives and paths
    		// returned earlier stop existing.
    		String tmpFolderPath = StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + "tmp/";
    		File tmpFolder = new File(tmpFolderPath);

    		// Clean existing tmp folder
    		if (tmpFolder.exists()) {
    			try {
    				deleteRecursive(tmpFolder);
    			} catch (FileNotFoundException e) {
                    logger.warn("copyLocalFileToTempFolderWithRealNameAndExtension","could not delete tmp folder", e);
                }
    		}

    		// Create tmp folder
    		tmpFolder.mkdir();

            // The copy is named with the request's external id from the cache manager.
            String targetFilePath = tmpFolderPath + com.orange.fr.cloudorange.common.cache.
                    CacheManager.getInstance().getFileExternalId(idRequest);
    		sourceFile = new File(localFilePath);
    		targetFile = new File(targetFilePath);

    		try {
    			copyFile(sourceFile,targetFile);
    			// filePath is set only after the copy completes; an IOException is logged and null
    			// is returned.
    			filePath = targetFilePath;
    		} catch (IOException e) {
                logger.error("","", e);
            }
    	}
    	return filePath;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The nested finally blocks close the output
     * and then the input even when a read or write throws, and FileOutputStream truncates an
     * existing target before writing.
     */
    static void copyFile(File sourceFile, File targetFile) throws IOException {
        InputStream in = new FileInputStream(sourceFile);
        try {
            OutputStream out = new FileOutputStream(targetFile);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * @param filePath a path or a file name, not null
     * @return the file name extension, not prepended by '.'
     */
    public static String getFileExtension(String filePath){
    	// Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives "" and no dot
    	// gives "". A null path throws inside the try and also yields "".
    	String extension = "";
    	try {
	        int index = filePath.lastIndexOf(".");
	        if (index != -1) {
	        	extension = filePath.substring(index + 1);
	        }
    	}
    	catch (Exception e) {
            logger.debug("[getFileExtension] Error while getting file extension", e);
    	}
    	return  extension;
    }

    /**
     * @param filePath not null, a path or a file name
     * @return the guessed mimeType
     */
    public static String getMimeType(String filePath) {
        // Lower-casing matches MimeTypeMap's lower-case keys, so "PDF" finds "application/pdf"; an
        // unknown or empty extension returns null.
        String extension = getFileExtension(filePath).toLowerCase();
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        return myMime.getMimeTypeFromExtension(extension);
    }
    
    public static String formatFileSize(long fileSize) {
    	// Negative sizes clamp to 0 and print "0 o". Units step by 1024 (o, Ko, Mo, Go, To) with
    	// up to two decimals in the default locale's format. Example: 1536 gives 1.5 Ko and
    	// 1048576 gives 1 Mo.
    	long size = Math.max(fileSize, 0);
        //bytes
        if (size < 1024F) {
            return size + " o";
        }

        NumberFormat format = NumberFormat.getNumberInstance();
        //Ko
        if (size < 1024F * 1024) {
        	format.setMaximumFractionDigits(2);
        	format.setMinimumFractionDigits(0);
        	return format.format((float) size / 1024) + " Ko";
        }
        //Mo
        else if (size < 1024F * 1024 * 1024) {
        	format.setMaximumFractionDigits(2);
        	format.setMinimumFractionDigits(0);
        	return format.format((float) size / (1024 * 1024)) + " Mo";
        }
        //Go
        else if (size < 1024F * 1024 * 1024 * 1024) {
        	format.setMaximumFractionDigits(2);
        	format.setMinimumFractionDigits(0);
        	return format.format((float) size / (1024L * 1024 * 1024)) + " Go";
        }
        //To
        else {
        	format.setMaximumFractionDigits(2);
        	format.setMinimumFractionDigits(0);
        	// The long literal keeps 1024^4 = 1099511627776 from overflowing int.
        	return format.format((float) size / (1024L * 1024 * 1024 * 1024)) + " To";
        }
    }
    
    public static String removeFileExtension(String fileName)
    {
        // Cuts at the last dot: "report.final.pdf" gives "report.final", ".bashrc" gives "", and a
        // name with no dot is returned unchanged.
        int index = fileName.lastIndexOf(".");
        if(index != -1) {
            return fileName.substring(0, index);
        }
        return fileName;
    }
}
