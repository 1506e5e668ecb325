/*
 * Static helpers shared across the app: media file paths, file type detection by extension, MD5
 * hashing, zip and unzip, size and number parsing and formatting, storage, device and package
 * queries, and small string and logging helpers. Toasts are not shown here; they are published as
 * SHOW_TOAST events on the "notification" topic through the TopicBroadcaster singleton. Many
 * helpers take the application context from MyCo rather than from a parameter. The extension
 * tables are loaded into static fields on the first typed lookup and reused for every later call.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.Html;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.ToastMessage;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.LocalMediaType;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CloudUtils {
	/**
	 * Package-visible so that MediaScanListener logs through the same logger.
	 */
	static final AppLogger logger = AppLogger.forClass(CloudUtils.class);

	/**
	 * Read once when the class loads; isSdkAtLeast and both storage methods compare against this
	 * value.
	 */
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	/**
	 * Each table stays null until getFileTypeByExtension first runs with a non-null extension,
	 * which fills it from resources.
	 */
	static String[] imageExtensions = null;
	static String[] videoExtensions = null;
	static String[] musicExtensions = null;

	/**
	 * French month names in calendar order, so index 0 is January and index 11 is December.
	 */
	protected static String[] monthNames = { "janvier", "f\u00e9vrier", "mars", "avril", "mai", "juin", "juillet",
			"ao\u00fbt", "septembre", "octobre", "novembre", "d\u00e9cembre" };

	/**
	 * Create a file Uri for saving an image or video
	 */
	public static Uri getOutputMediaUri(int type) {
		// Gives null whenever getOutputMediaFile does, meaning the directory could not be made or
		// the type is neither 1 nor 2.
		File file = getOutputMediaFile(type);
		return (file != null) ? Uri.fromFile(file) : null;
	}

	/**
	 * Create a File for saving an image or video
	 */
	public static File getOutputMediaFile(int type) {
		// The folder sits under the shared public Pictures directory, not the app's private
		// storage.
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				logger.info("failed to create directory");
				return null;
			}
		}

		// Create a media file name (type 1 is an image, type 2 a video)
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File mediaFile;
		// Only a path is built and no file is created; two calls in the same second with the same
		// type give the same name, for example IMG_20240101_120000.jpg.
		if (type == 1) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	public static String formatDateTime(long date) {
		// Zero or a negative timestamp gives an empty string instead of a 1970 date.
		return (date > 0) ? new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(date)) : "";
	}

	public static String md5(String text) {
		// Null or empty input throws, so a null result can only come from the digest failing
		// below.
		if (text == null || text.length() == 0) {
			throw new IllegalArgumentException("String to encript cannot be null or zero length");
		}
		String hashString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes without a charset uses the platform default, so non-ASCII text hashes
			// according to that charset.
			md.update(text.getBytes());
			byte[] hash = md.digest();
			StringBuffer hashBuffer = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				// Bytes below 0x10 get a leading zero so that each byte gives exactly two
				// lowercase hex digits and the result is always 32 characters long; for example
				// 0x0a becomes "0a", not "a".
				if ((0xff & hash[i]) < 0x10) {
					hashBuffer.append("0" + Integer.toHexString((0xFF & hash[i])));
				} else {
					hashBuffer.append(Integer.toHexString(0xFF & hash[i]));
				}
			}
			hashString = hashBuffer.toString();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return hashString;

	}

	public static void zipFiles(List<String> inputFiles, String zipFile) throws IOException {
		logger.info("zip", "Generate zip '" + zipFile + "' with " + inputFiles.size() + " files");
		BufferedInputStream origin = null;
		// Opening the output stream happens outside the try, so a bad zip path throws IOException
		// to the caller instead of being logged.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
		try {
			logger.info("zip", "Generate zip '" + zipFile + "'");
			byte data[] = new byte[2048];

			for (String file : inputFiles) {
				try {
					logger.info("zip", "Add '" + file + "' to zip archive");
					FileInputStream fi = new FileInputStream(file);
					origin = new BufferedInputStream(fi, 2048);

					// Each entry is named after the part following the last '/', so folder
					// structure is dropped and two inputs with the same base name map to the same
					// entry name.
					ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, 2048)) != -1) {
						out.write(data, 0, count);
					}
				} catch (Throwable t) {
					// A failure on one input file is logged and the loop moves on to the next one,
					// so the archive can end up with fewer entries than inputFiles.
					logger.error("", "", t);
				} finally {
					if (origin != null) {
						origin.close();
					}
				}
			}
		} catch (Throwable t) {
			logger.error("", "", t);
		} finally {
			// Closing here finishes the archive even after a logged error; without it the zip
			// would be left incomplete.
			out.close();
		}
	}

	public static void unzip(File zipFile, File targetDirectory) throws IOException {
		// Each entry is read from the stream and written out in turn; entries are never seeked
		// back to.
		ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry ze = null;
			int count;
			byte[] buffer = new byte[8192];
			while ((ze = zip.getNextEntry()) != null) {
				File file = new File(targetDirectory, ze.getName());
				String targetPath = targetDirectory.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				// Canonical paths resolve ".." and links, so an entry such as "../x" that would
				// land outside targetDirectory stops the whole extraction with an IOException.
				if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
					throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
				// A directory entry needs its own folder; a file entry needs its parent folder,
				// because zips may omit separate directory entries.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				if (ze.isDirectory())
					continue;
				// An existing file at this path is overwritten.
				FileOutputStream fout = new FileOutputStream(file);
				try {
					while ((count = zip.read(buffer)) != -1)
						fout.write(buffer, 0, count);
				} finally {
					fout.close();
				}
			}
		} finally {
			zip.close();
		}
	}

    public static void showToastMessage(String message, int duration){

        ToastMessage toast = new ToastMessage(message, duration);

        // The toast is wrapped in a TopicPayload with a null first argument and sent on the
        // "notification" topic; whatever listens there displays it.
        TopicMessage topicMsg = new TopicMessage("notification",
                new TopicPayload(null, EventType.SHOW_TOAST, toast));

        TopicBroadcaster.getInstance().broadcastMessage(topicMsg);
    }

    public static void showToastResource(int messageId, int duration){

        // Same as showToastMessage, except the text is first looked up from a string resource.
        String message = MyCo.getAppContext().getString(messageId);

        ToastMessage toast = new ToastMessage(message, duration);

        TopicMessage topicMsg = new TopicMessage("notification",
                new TopicPayload(null, EventType.SHOW_TOAST, toast));

        TopicBroadcaster.getInstance().broadcastMessage(topicMsg);
    }

	public static long parseSizeToBytes(String size) {
		// The suffix is checked case-insensitively and uses binary units: "10M" gives 10 × 1024 ×
		// 1024 = 10485760 and "2k" gives 2048. Input without a number before the suffix throws
		// NumberFormatException, and null throws NullPointerException.
		if (size.toUpperCase().endsWith("M"))
			return Long.parseLong(size.substring(0, size.length() - 1)) * 1024 * 1024;
		else if (size.toUpperCase().endsWith("G"))
			return Long.parseLong(size.substring(0, size.length() - 1)) * 1024 * 1024 * 1024;
		else if (size.toUpperCase().endsWith("K"))
			return Long.parseLong(size.substring(0, size.length() - 1)) * 1024;
		else if (Long.parseLong(size) == 0) { // string is zero
			return Long.MAX_VALUE;
		} else { // assume its bytes
			return Long.parseLong(size);
		}
	}

	public static String formatNumber(String num) {
		try {
			// Values outside the int range or not numeric throw here, are swallowed, and the input
			// comes back unchanged.
			int number = Integer.valueOf(num);
			DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
			decimalFormatSymbols.setGroupingSeparator(' ');
			// Grouping by pairs with at least 10 digits turns 612345678 into "06 12 34 56 78": it
			// is first padded to 0612345678, then split into pairs separated by spaces.
			DecimalFormat decimalFormat = new DecimalFormat("0,0", decimalFormatSymbols);
			decimalFormat.setMinimumIntegerDigits(10);
			decimalFormat.setGroupingSize(2);
			num = Html.fromHtml(decimalFormat.format(number)).toString();
		} catch (Exception e) {
		}
		return num;
	}

	public static String getFileExtension(String fileName) {
		String extension = null;
		if (fileName != null) {
			// The extension keeps its leading dot, so "photo.JPG" gives ".JPG" and
			// "archive.tar.gz" gives ".gz"; no dot, or null input, gives null.
			int dotIndex = fileName.lastIndexOf(".");
			if (dotIndex != -1) {
				extension = fileName.substring(dotIndex);
			}
		}
		return extension;
	}

	public static String getFileTypeFromFile(File f, Context context) {
		return getFileTypeFromName(f.getName(), context);
	}

	public static String getFileTypeFromName(String fileName, Context context) {
		String extension = getFileExtension(fileName);
		return getFileTypeByExtension(extension, context);
	}

	/**
	 * Returns the file type for the given extension: "PHOTO", "VIDEO", "MUSIC"
	 * or "DOC" when the extension is unknown or null.
	 */
	public static String getFileTypeByExtension(String extension, Context context) {
		// A null or unlisted extension falls through to "DOC".
		String type = "DOC";
		if (extension != null) {
			// The context is read only while a table is still null; later calls ignore it.
			if (imageExtensions == null) {
				imageExtensions = context.getResources().getStringArray(R.array.imageExts);
			}
			if (videoExtensions == null) {
				videoExtensions = context.getResources().getStringArray(R.array.videoExts);
			}
			if (musicExtensions == null) {
				musicExtensions = context.getResources().getStringArray(R.array.musicExts);
			}
			// Tables are checked photo, then video, then music, ignoring case, so an extension
			// listed in more than one table gets the first match.
			for (String imageExtension : imageExtensions) {
				if (imageExtension.equalsIgnoreCase(extension)) {
					return "PHOTO";
				}
			}
			for (String videoExtension : videoExtensions) {
				if (videoExtension.equalsIgnoreCase(extension)) {
					return "VIDEO";
				}
			}
			for (String musicExtension : musicExtensions) {
				if (musicExtension.equalsIgnoreCase(extension)) {
					return "MUSIC";
				}
			}
		}
		return type;
	}

	public static void scanMediaFile(Context context, String fileName) {
		// Passing null as the MIME types lets the scanner infer the type from the file; the result
		// is only logged by MediaScanListener.
		MediaScannerConnection.scanFile(context, new String[] { fileName }, null, new MediaScanListener());
	}

	public static boolean isSdkAtLeast(int minimumVersion) {
		return sdkVersion >= minimumVersion;
	}

	@TargetApi(18)
	public static long getTotalStorageMb() {
		StatFs statFs = new StatFs(StorageUtils.getDefaultStoragePath());
		// From API 18 the long getters are used. The older int getters are stored in longs, so the
		// product is still computed in long arithmetic.
		if (sdkVersion >= 18) {
            long blockSize = statFs.getBlockSizeLong();
            long totalBlocks = statFs.getBlockCountLong();
            // Bytes are converted to mebibytes with integer division: 2621440 blocks of 4096 bytes
            // give 10240.
            return (totalBlocks * blockSize)/(1024*1024);
        } else {
			long blockSize = statFs.getBlockSize();
			long totalBlocks = statFs.getBlockCount();
			return (totalBlocks * blockSize)/(1024*1024);
		}
	}

    @TargetApi(18)
    public static long getAvailableStorageMb() {
        StatFs statFs = new StatFs(StorageUtils.getDefaultStoragePath());
        if (sdkVersion >= 18) {
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            // Counts only the blocks available to the app, in the same units as getTotalStorageMb.
            return (availableBlocks * blockSize)/(1024*1024);
        } else {
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            return (availableBlocks * blockSize)/(1024*1024);
        }
    }

	public static String getAmpUserAgent(){
		
		String manufacturer = Build.MANUFACTURER;
        // Each part is upper-cased, with '_' becoming '-' and spaces becoming '.', so "Galaxy S_9"
        // becomes "GALAXY.S-9" and fits the user-agent format.
        if(manufacturer != null){
        	//remove spaces in manufacturer name and replace them with "."
       	 	manufacturer = manufacturer.toUpperCase().replace("_","-").replace(" ", ".");
       	}
       	
       	String model = Build.MODEL;
       	if(model != null){
       		//remove spaces in model and replace them with "."
       		model = model.toUpperCase().replace("_","-").replace(" ", ".");
       	}
       	
       	String sdkVsersion = Build.VERSION.RELEASE;
       	if(sdkVsersion != null){
       		//remove spaces in sdkVsersion and replace them with "."
       		sdkVsersion = sdkVsersion.toUpperCase().replace("_","-").replace(" ", ".");
       	}
       				 
       	
       	// The resource string takes four format arguments, in this order: app version name,
       	// manufacturer, model and OS release.
       	String userAgent = MyCo.getAppContext().getString(R.string.AMPUserAgent, CloudUtils.getAppVersionName(), manufacturer,
	        	model, sdkVsersion);

		CloudUtils.logger.debug("getAMPUserAgent", "AMP User-Agent" + " : " + userAgent);
	     
		return userAgent;
	}

	public static int getAppVersionCode(){
		// -1 is returned if the app's own package cannot be found.
		int versionCode = -1;
		try {
			versionCode = MyCo.getAppContext().getPackageManager().getPackageInfo(MyCo.getAppContext().getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {}
		return versionCode;
	}

	public static String getAppVersionName(){
		// An empty string is returned if the package cannot be found; the caller gets a blank
		// version in the user agent.
		String versionName = "";
		try {
			versionName = MyCo.getAppContext().getPackageManager().getPackageInfo(MyCo.getAppContext().getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {}
		return versionName;
	}

	public static boolean isInstalledFromStore(){
		PackageManager pm = MyCo.getAppContext().getPackageManager();
		String packageName = MyCo.getAppContext().getPackageName();
		boolean isInstalledFromStore = false;
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			// This check is true only for a system app that has received an update.
			boolean isInstalledFromStoreForPreICS = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 &&
					(pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
			// Either the Play Store installer name or the system-and-updated flags are enough to
			// count as installed from the store.
			boolean isInstalledFromStoreForPostICS = "com.android.vending".equals(pm.getInstallerPackageName(packageName));
			isInstalledFromStore = isInstalledFromStoreForPostICS || isInstalledFromStoreForPreICS;
		} catch (NameNotFoundException e) {}
		return isInstalledFromStore;
	}

	public static boolean isSystemApp(){
		PackageManager pm = MyCo.getAppContext().getPackageManager();
		String packageName = MyCo.getAppContext().getPackageName();
		boolean isSystemApp = false;
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
			// Reports only the system flag; an updated system app also counts.
			isSystemApp = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return isSystemApp;
	}

    public static long getContentUriId(String mediaPath) {
        // -1 means the string is not a content URI or has no numeric id.
        long mediaId = -1;
        boolean isContentUri = false;
        try {
            final URI uri = new URI(mediaPath);
            // A string without a scheme gives a null scheme, and the NullPointerException below
            // treats it as not a content URI.
            isContentUri = uri.getScheme().startsWith("content");
        } catch (URISyntaxException e) {
            logger.warn("the string '" + mediaPath + "' is not an uri.");
        } catch (NullPointerException e) {
            logger.warn("the string '" + mediaPath + "' generated an exception during URI parsing");
        }
        if (isContentUri) {
            try {
                mediaId = ContentUris.parseId(Uri.parse(mediaPath));
            } catch (NumberFormatException e) {
                logger.warn("the uri '" + mediaPath + "' has no numeric id.");
            }
        }
        return mediaId;
    }

    public static LocalMediaType getMediaFilter(String type) {
        // Null or unrecognised values mean all media. The checks run in order, so a "file:" prefix
        // gives All even if "/images" appears later in the string.
        LocalMediaType filter = LocalMediaType.All;
        if (type != null) {
            if (type.startsWith("file:")) {
                filter = LocalMediaType.All;
            } else if (type.contains("/images")) {
                filter = LocalMediaType.Photo;
            } else if (type.contains("/video")) {
                filter = LocalMediaType.Video;
            } else if (type.contains("/audio")) {
                filter = LocalMediaType.Music;
            }
        }
        return filter;
    }

    public static boolean equalsNullable(String stringA, String stringB) {
        if (stringA == null && stringB == null) {
            return true;
        } else if (stringA == null || stringB == null) {
            return false;
        } else {
            return stringA.equals(stringB);
        }
    }

	public static boolean containsInvalidChars(String name) {
		 // Rejects any name containing one of / \ | < > * ? : " ;. The name must not be null.
		 return (name.contains("/") || name.contains("\\")
                 || name.contains("|") || name.contains("<")
                 || name.contains(">") || name.contains("*")
                 || name.contains("?") || name.contains(":")
                 || name.contains("\"") || name.contains(";"));
	}
	
	public static String listToString(List<?> list) {
		// Each element is followed by a comma, so a list of a and b gives "[a,b,]", and a null or
		// empty list gives "[]". A null element throws.
		StringBuffer listString = new StringBuffer().append("[");
		if(list!=null && list.size()>0){
			Iterator<?> it = list.iterator();
			while(it.hasNext()){
				listString.append(it.next().toString()+",");
			}
		}
		return listString.append("]").toString();
	}
	
	public static String removeTrailingSlash(String folder) {
		// Removes at most one trailing slash: "a//" becomes "a/".
		if (folder != null && folder.length() > 0) {
			char last = folder.charAt(folder.length() - 1);
			if (last == '/') {
				folder = folder.substring(0, folder.length() - 1);
			}
		}
		return folder;
	}

	public static String getPhoneNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) MyCo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getLine1Number();
	}

	/**
	 * Returns "" when the permission is missing. Otherwise it returns "fac-" plus the type plus
	 * the OS id, or "ts-" plus the type plus the current millis when the OS gives no id.
	 */
	public static String getDeviceId(){
		TelephonyManager telephonyManager = (TelephonyManager) MyCo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;

		try{
			deviceId = telephonyManager.getDeviceId();
		}catch (SecurityException e){
			logger.error("getDeviceId", "READ_PHONE_STATE permission not Granted to retreive deviceId", e);
			return "";
		}

		String type;
		// The type part is "phone" for smartphones and "tab" for every other device.
		if (DeviceInfo.isSmartphone()){
			type = "phone";
		}else {
			type = "tab";
		}
		// Put timestamp if not given by the OS
		String devId = "ts-"+type+"-"+System.currentTimeMillis();

		// Get devId from the OS
		if(deviceId!=null&&!deviceId.equals("")){
			// The OS id wins over the timestamp form built just above, for example
			// "fac-phone-123456789012345".
			devId = "fac-"+type+"-"+deviceId;
		}
		logger.info("[getDeviceId] Get device ID : "+devId );
		return devId;
	}

    public static void throwOrLogError(AppLogger logger, String errorText) {
        if (errorText != null) {
            // A Debug build fails fast with an exception, so the error is never logged there.
            // Other builds only log, and only if a logger is given. A null errorText does nothing.
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
                throw new RuntimeException(errorText);
            }
            if (logger != null) {
                logger.error(errorText);
            }
        }
    }

	public static String dumpCursorRow(Cursor cursor){
		String cursorDataAtCurrentPosition = "";
		if(cursor == null){
			logger.error("getCursorDataAtCurrentPosition", "Cursor is null");
		}else{
			try {
				for(int i = 0; i < cursor.getColumnCount(); i++) {
					// Dumps the cursor's current row as "name=value, " for each column. An
					// exception stops the loop and returns the part built so far.
					cursorDataAtCurrentPosition += cursor.getColumnName(i) + "=" + cursor.getString(i) + ", ";
				}
			}catch (Exception e){
				logger.error("getCursorDataAtCurrentPosition", "Error when dump cursor data", e);
			}
		}
		return cursorDataAtCurrentPosition;
	}

	public static String stackTraceToString(Throwable throwable){
		String stackTraceString = "";
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream pout = new PrintStream(out);
			// The trace is printed into an in-memory buffer, and closing the PrintStream flushes
			// it before the buffer is read.
			throwable.printStackTrace(pout);
			pout.close();
			stackTraceString = out.toString();
		}catch (Exception e){
			logger.error("exceptionStacktraceToString", "Unable to parse stackTrace", e);
		}
		return stackTraceString;
	}

	public static void appendToFile(String fileName, String fileData, Throwable throwable) {
		FileWriter fw = null;
		try {
			// The second argument opens the file in append mode, so each call adds a block ended
			// by a blank line and never truncates.
			fw = new FileWriter(fileName, true);

			if(throwable != null){
				fw.write(fileData+"\n" + stackTraceToString(throwable) + "\n\n");
			}else{
				fw.write(fileData+"\n\n");
			}
		} catch (Exception e) {
			logger.error("appendToFile", "Unable to write to file {"+fileName+"}", e);
		}finally{
			if(fw != null){
				try {
					fw.flush();
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static String getCpuAbi() {
		String cpu_abi = Build.CPU_ABI;

		String cpu_abi2 = null;
		if (Build.VERSION.SDK_INT >= 8) {
			try {
				// CPU_ABI2 is read by reflection; any failure leaves it null.
				cpu_abi2 = (String) Build.class.getDeclaredField("CPU_ABI2").get(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// CPU_ABI2 is used only when CPU_ABI itself is null.
		return (cpu_abi != null) ? cpu_abi : cpu_abi2;
	}
}
