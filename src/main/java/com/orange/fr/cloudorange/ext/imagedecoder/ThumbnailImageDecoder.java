/*
 * Decodes bitmaps for ImageLoader from four kinds of image URI, and decode routes them by scheme.
 * Content URIs go to the media store thumbnail of a photo, video or audio item. Thumb URIs are
 * classified by file name and turned into a content URI first, while file URIs and bare paths are
 * decoded straight from disk. Audio art takes two media store queries, from track to album and
 * from album to art file.
 */
package com.orange.fr.cloudorange.ext.imagedecoder;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.LocalMediaType;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailImageDecoder implements ImageDecoder {

	/**
	 * Allows to match content uri to Universe types
	 */
	private static final Map<String, Universe> typeMap = new HashMap<String, Universe>();
	
	static {
		typeMap.put("image", Universe.PHOTO);
		typeMap.put("audio", Universe.MUSIC);
		typeMap.put("video", Universe.VIDEO);
	}
	
    private Bitmap loadThumbnail(String uri) {
        // replace removes every occurrence of the scheme, not only the prefix. The type string
        // then picks which MediaContent lookup turns the path into a content URI.
        String filepath = uri.replace("thumb://", "");
        String type = CloudUtils.getFileTypeFromName(filepath, MyCo.getAppContext());
        Bitmap bitmap;
        if (type.equals("PHOTO")) {
            Uri contentUri = MediaContent.getImageUri(new File(filepath));
            bitmap = loadPhotoThumbnail(contentUri.toString());
        }
        else if (type.equals("VIDEO")) {
            Uri contentUri = MediaContent.getVideoUri(new File(filepath));
            bitmap = loadVideoThumbnail(contentUri.toString());
        }
        else if (type.equals("MUSIC")) {
            Uri contentUri = MediaContent.getAudioUri(new File(filepath));
            bitmap = loadMusicThumbnail(contentUri.toString());
        }
        else {
            filepath = StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + filepath;

            File file = new File(filepath);

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = 1;
            bitmap = BitmapFactory.decodeFile(filepath, option);
        }
        return bitmap;
    }

    private Bitmap loadFile(String filePath) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 1;
        return BitmapFactory.decodeFile(filePath.startsWith("file://") ? filePath.replace("file://", "") : filePath, option);
    }

    private Bitmap loadPhotoThumbnail(String contentUri) {
        ContentResolver cr = MyCo.getAppContext().getContentResolver();
        // The row id parsed from the content URI selects the media store thumbnail, and MICRO_KIND
        // asks for the smallest stored kind.
        Long id = CloudUtils.getContentUriId(contentUri);
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 1;
        return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, option);
    }

    private Bitmap loadVideoThumbnail(String contentUri) {
        ContentResolver cr = MyCo.getAppContext().getContentResolver();
        Long id = CloudUtils.getContentUriId(contentUri);
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 1;
        return MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND, option);
    }

    /**
     * Static and synchronized, so album art lookups from all decoder instances run one at a time
     * on the class lock. The nested call to getAlbumArtByAlbum reenters that same lock. Returns
     * null when no audio row has this id.
     */
    private static synchronized Bitmap getAlbumArtByTrack(long trackId) {
        Long albumId = null;
        if (null == albumId) {
            Cursor cursor = MyCo.getAppContext().getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID},
                    MediaStore.Audio.AudioColumns._ID + " = ?",
                    new String[]{String.valueOf(trackId)},
                    null);
            if (cursor.moveToFirst()) {
                albumId = cursor.getLong(0);
            }
            cursor.close();
        }
        return (null != albumId) ? getAlbumArtByAlbum(albumId) : null;
    }

    private static synchronized Bitmap getAlbumArtByAlbum(long albumId) {
        Bitmap bmp = null;
        Cursor cursor = MyCo.getAppContext().getContentResolver()
                .query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.AlbumColumns.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + " = ?",
                        new String[]{String.valueOf(albumId)}, null);
        // Returns null when the album has no row or its ALBUM_ART path is null. Otherwise the art
        // file is decoded with default options.
        if (cursor.moveToFirst()) {
            String path = cursor.getString(0);
            if (null != path) {
                bmp = BitmapFactory.decodeFile(path);
            }
        }
        cursor.close();
        return bmp;
    }

    private Bitmap loadMusicThumbnail(String contentUri) {
        Bitmap bmp;

        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Long id = CloudUtils.getContentUriId(contentUri);

        // A content URI containing "album" anywhere is taken to carry an album id. Any other URI
        // carries a track id, which is first mapped to its album.
        if (contentUri.contains("album")) {
            bmp = getAlbumArtByAlbum(id);
        } else {
            bmp = getAlbumArtByTrack(id);
        }
        return bmp;
    }

    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) {
        String uri = imageDecodingInfo.getImageUri();
        // A content URI whose media type is none of photo, video or music falls through to the
        // last line and is decoded as a file path.
        if (uri.startsWith("content://")) {
            LocalMediaType mediaType = CloudUtils.getMediaFilter(uri);
            if (mediaType == LocalMediaType.Photo) {
                return loadPhotoThumbnail(uri);
            }
            else if (mediaType == LocalMediaType.Video) {
                return loadVideoThumbnail(uri);
            }
            else if (mediaType == LocalMediaType.Music) {
                return loadMusicThumbnail(uri);
            }
        }
        else if (uri.startsWith("thumb://")) {
            return loadThumbnail(uri);
        }
        else if (uri.startsWith("file://")) {
            return loadFile(uri);
        }
        // A bare path gets the file scheme added here, and loadFile strips it again, so the path
        // is decoded from disk as given.
        return loadFile("file://" + uri);
    }
}
