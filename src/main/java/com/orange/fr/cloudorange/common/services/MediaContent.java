/*
 * Describes one local media item built from a content or file URI: its name, path, size, MIME
 * parts and pixel dimensions. parse decodes the URI and chooses a constructor by scheme. Content
 * URIs are queried through the ContentResolver and read from the cursor row. File URIs are read
 * from disk, after paths inside the app's data directory are rejected. Failures surface in two
 * ways: as an instance whose valid flag is false, or as a null from parse. The static helpers look
 * up or insert MediaStore rows for a file, and rewrite URIs into the thumb scheme.
 */
package com.orange.fr.cloudorange.common.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.File;
import java.io.IOException;

public class MediaContent {

	private static final AppLogger logger = AppLogger.forClass(MediaContent.class);

	/**
	 * Set to false only by the file constructor, when the URI is null or no file exists at its
	 * path. The cursor constructor leaves it true.
	 */
	private boolean valid = true;
	protected Uri uri = null;
	/**
	 * Only the cursor constructor sets this.
	 */
	protected Uri fileUri = null;
	protected String fileName = null;
	/**
	 * In the file constructor this holds the app's file category (compared with "PHOTO"). In the
	 * cursor constructor it holds the MIME type from MediaStore.
	 */
	protected String mediaType = null;
	/**
	 * mediaKind and subType are the parts of the MIME type before and after its first slash. Only
	 * the cursor constructor fills them.
	 */
	protected String mediaKind = null;
	protected String subType = null;
	protected long size = 0;
	/**
	 * A value of 0 for height or width means the dimensions are unknown.
	 */
	protected int height = 0;
	protected int width = 0;
	protected String path;

	protected MediaContent(Uri contentUri) {

		// Case Uri is null
		if(contentUri == null) {
			valid = false;
			return;
		}
		uri = contentUri;

		File file = new File(contentUri.getEncodedPath());

		// Abort if no file exist
		if (!file.exists()) {
			valid = false;
			return;
		}

		fileName = file.getName();
		size = file.length();
		path = file.getPath();
		// The category is worked out from the file name alone; only "PHOTO" triggers the dimension
		// lookup below.
		mediaType = CloudUtils.getFileTypeFromName(fileName, MyCo.getAppContext());

		if ("PHOTO".equals(mediaType)) {
			// Get height and width
			try {
				ExifInterface exif = new ExifInterface(file.getPath());

				// TAG_IMAGE_LENGTH is the Exif height; a missing tag yields the default 0.
				height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
				width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);

			} catch (Exception e) {
				logger.warn("MediaContent", "Unable to read exif tag for file");
			}
			// If unable to get file height and width in exif metas, decode the image bounds
			if (height == 0 || width == 0) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth
				// and outHeight.
				o.inJustDecodeBounds = true;

				// Only the dimensions are filled in the options, no bitmap is returned
				BitmapFactory.decodeFile(file.getPath(), o);
				// BitmapFactory leaves the bounds at -1 when it cannot decode, so only positive
				// values replace the Exif result.
				if (o.outHeight > 0 && o.outWidth > 0) {
					height = o.outHeight;
					width = o.outWidth;

					logger.debug("MediaContent", "File height & width decoded for file '" + contentUri + "' " + width + "x" + height + " for file '" + contentUri + "'");
				}
			} else {
				logger.debug("MediaContent", "File height & width read in Exif for file '" + contentUri + "' : " + width + "x" + height);
			}

			// The object stays valid even when both lookups fail, with dimensions 0x0.
			if (height == 0 || width == 0) {
				logger.error("MediaContent", "Can't get height and width for file '" + contentUri + "'");
			}
		}
	}

	/**
	 * The cursor must already be on a row and contain DATA, DISPLAY_NAME, MIME_TYPE and SIZE, plus
	 * HEIGHT and WIDTH for photos on API 16 and later. Otherwise getColumnIndexOrThrow throws
	 * IllegalArgumentException. parse requests exactly these columns.
	 */
	protected MediaContent(Uri contentUri, final Cursor cursor) {
		
		uri = contentUri;
		int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);

		// Map gallery3d provider URIs to the Google gallery3d authority
		if (contentUri.toString().startsWith("content://com.android.gallery3d.provider") || contentUri.toString().startsWith("content://com.google.android.gallery3d")) {
			fileUri = Uri.parse(contentUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		} else if (contentUri.toString().startsWith("content://com.android.sec.gallery3d.provider")) { 
			fileUri = Uri.parse(contentUri.toString().replace("content://com.android.sec.gallery3d", "content://com.google.android.gallery3d"));
		} else {
			// For all other providers, the file URI is parsed from the row's DATA column.
			fileUri = Uri.parse(cursor.getString(dataColumn));
		}

		fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
		mediaType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));

		// indexOf > 0 requires a slash after at least one character. For example, "image/jpeg"
		// gives kind "image" and subType "jpeg", while a value with no slash, or one starting with
		// a slash, leaves both null.
		if (mediaType != null && mediaType.indexOf("/") > 0) {
			mediaKind = mediaType.substring(0, mediaType.indexOf("/"));
			subType = mediaType.substring(mediaType.indexOf("/")+"/".length());
		}

		// The path comes from a second resolver query on the same URI, not from the cursor passed
		// in.
		path = getDataPath(contentUri);
		String type = CloudUtils.getFileTypeFromName(fileName, MyCo.getAppContext());
		if ("PHOTO".equals(type)) {

				// Before API 16 the dimensions are read from the Exif tags
				if (Build.VERSION.SDK_INT < 16) {
					try {
						File file = new File(path);
						ExifInterface exif = new ExifInterface(file.getPath());

						height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
						width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
					
					} catch (Exception e) {
						logger.warn("MediaContent", "Unable to read exif tag for file");
					}
				
				} else {
					height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT));
					width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH));
				}
		}

		size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
	}

	public static String getThumbPrefix() {
		return "thumb://";
	}
	
	/**
	 * Get file name.
	 * 
	 * @return the fileName
	 */
	public String getName() {
		return fileName;
	}

	/**
	 * Get path.
	 * 
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Get file type.
	 * 
	 * @return the fileType
	 */
	public String getMediaType() {
		return mediaType;
	}

	/**
	 * Get file size.
	 * 
	 * @return the fileSize
	 */
	public long getSize() {
		return size;
	}

	/**
	 * Get image height.
	 * 
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * Get image width.
	 * 
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	public static String toThumbUri(String uri) {
		String finalUri = uri;
		if (uri.startsWith("file:")) {
			finalUri = uri.replaceFirst("file", "thumb");
		} else if (!uri.contains("content")) {
			finalUri = MediaContent.getThumbPrefix()+uri;
		}

		return finalUri;
	}

	/**
	 * Get the data path of a media file
	 * @param contentUri the media uri
	 * @return the data path
	 */
	public static String getDataPath(final Uri contentUri) {

		// When the resolver returns no cursor, the URI's own path is returned. Otherwise the DATA
		// column of the first row is read, and the cursor is closed in the finally block on every
		// path.
		ContentResolver resolver = MyCo.getAppContext().getContentResolver();
		Cursor cursor = resolver.query(contentUri, null, null, null, null);

		if (null == cursor) {
			return contentUri.getPath();
		} else {
			try {
				cursor.moveToFirst();
				final int data = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				return cursor.getString(data);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Looks up the external images table for a row whose DATA equals the absolute path. A match
	 * gives EXTERNAL_CONTENT_URI with the row id appended, for example ".../images/media/42". With
	 * no match, a new row is inserted for an existing file and its URI is returned. A file that is
	 * not on disk gives null.
	 */
	public static Uri getImageUri(File path) {
		String absolutePath = path.getAbsolutePath();
		Uri imageUri = null;

		String[] projection = { MediaStore.Images.Media._ID };
		Cursor cursor = MyCo.getAppContext().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + "=? ", new String[] { absolutePath },
				null);

		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					"" + id);
		} else {
			if (path.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, absolutePath);
				imageUri = MyCo.getAppContext().getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return imageUri;
	}

	/**
	 * Same lookup-or-insert as getImageUri, against the external video table.
	 */
	public static Uri getVideoUri(File path) {
		String absolutePath = path.getAbsolutePath();
		Uri imageUri = null;

		String[] projection = { MediaStore.Video.Media._ID };
		Cursor cursor = MyCo.getAppContext().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
				projection,
				MediaStore.Video.Media.DATA + "=? ", 
				new String[] { absolutePath },
				null);

		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			imageUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					"" + id);
		} else {
			if (path.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, absolutePath);
				imageUri = MyCo.getAppContext().getContentResolver().insert(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return imageUri;
	}

	/**
	 * Same lookup-or-insert against the external audio table, using the MediaColumns constants
	 * that Audio.Media shares.
	 */
	public static Uri getAudioUri(File path) {
		String absolutePath = path.getAbsolutePath();
		Uri audioUri = null;
		String[] projection = { MediaStore.Audio.Media._ID };
		Cursor cursor = MyCo.getAppContext().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Audio.Media.DATA + "=? ", new String[] { absolutePath },
				null);

		if (cursor != null && cursor.moveToFirst()) {
			final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			audioUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else {
			if (path.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, absolutePath);
				audioUri = MyCo.getAppContext().getContentResolver().insert(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return audioUri;
	}

	public static MediaContent parse(Context context, final Uri contentUri) {
		Cursor cursor = null;
		MediaContent media = null;
		Uri decodedUri = contentUri;

		try {
			if (contentUri == null) {
				logger.error("[parse] contentUri is null");
				return null;
			}

			decodedUri = Uri.parse(Uri.decode(contentUri.toString()));

			if (decodedUri.getScheme()!=null) {
				logger.debug("[parse] getScheme = " + decodedUri.getScheme());
			} else {
				logger.error("[parse] contentUri.getScheme() is null");
				return null;
			}

			if (decodedUri.getScheme().equals("content")) {
				String mediaType = null;
				String path = getDataPath(decodedUri);
				// With no resolvable data path, the result is an invalid instance rather than
				// null, so callers must check both null and isValid().
				if(path == null)
					return new MediaContent(null);

				// Detect the file type from its path
				mediaType = CloudUtils.getFileTypeFromName(path, MyCo.getAppContext());
				String[] requestedCol = new String[] {MediaStore.Files.FileColumns.DATA,
						MediaStore.Files.FileColumns.MIME_TYPE,
						MediaStore.Files.FileColumns.DISPLAY_NAME,
						MediaStore.Files.FileColumns.SIZE};

				// HEIGHT and WIDTH are requested only under the same API 16 and photo condition
				// under which the cursor constructor reads them.
				if (Build.VERSION.SDK_INT>=16 && "PHOTO".equals(mediaType)) {
					requestedCol = new String[] {MediaStore.Files.FileColumns.DATA,
							MediaStore.Files.FileColumns.MIME_TYPE,
							MediaStore.Files.FileColumns.DISPLAY_NAME,
							MediaStore.Files.FileColumns.SIZE,
							MediaStore.Files.FileColumns.HEIGHT,
							MediaStore.Files.FileColumns.WIDTH};
				}

				// fetch data from resolver
				cursor = context.getContentResolver().query(decodedUri, 
						requestedCol,
						null,
						null,
						null);
				
				if (null == cursor) {
					logger.debug("[parse] Cursor is null");
					return null;
				}

				// An empty result yields an invalid instance. A row yields a media built from that
				// first row.
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					media = new MediaContent(decodedUri, cursor);
				} else {
					logger.debug("[parse] Cursor is empty");
					media = new MediaContent(null);
				}

			} else if (decodedUri.getScheme().equals("file")) {

				// Files of the application's own data directory are not shared
				if (isInAppDataDir(context, new File(decodedUri.getEncodedPath()))) {
					logger.error("[parse] file uri points to the application data directory");
					return null;
				}

				// Create the media
				media = new MediaContent(decodedUri);

			} else {
				return null;
			}

		} catch (Exception e) {
			logger.error("parse", "Error when parsing URI " + decodedUri, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return media;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Both paths are made canonical, which resolves "." and ".." segments before they are
	 * compared. With dataDir "/data/data/pkg", "/data/data/pkg/files/a" is inside, but
	 * "/data/data/pkg2/a" is not, because the separator is appended before the prefix test.
	 */
	private static boolean isInAppDataDir(Context context, File file) throws IOException {
		String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
	}
}
