/*
 * Builds SQL projections for MediaStore queries so that photos, videos, music and their groupings
 * share one set of column aliases. Each static list pairs an alias with a column name or SQL
 * expression. ProjectionSet turns a list into "expression as alias" strings on first use and
 * caches them. The static getters read values back from a result cursor by alias, giving null or 0
 * when the column is absent.
 */
package com.orange.fr.cloudorange.common.model;

import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MediaProjections {

    // define projections columns
    private static final List<NameValuePair> filesColumns = new ArrayList<>();
    /**
     * count(*) gives a per-bucket count only when the query groups image rows by bucket id.
     */
    private static final List<NameValuePair> albumsColumns = new ArrayList<>();
    private static final List<NameValuePair> photosColumns = new ArrayList<>();
    private static final List<NameValuePair> videosColumns = new ArrayList<>();
    private static final List<NameValuePair> musicColumns = new ArrayList<>();
    private static final List<NameValuePair> musicAlbumsColumns = new ArrayList<>();
    private static final List<NameValuePair> videosPlaylistsColumns = new ArrayList<>();

    static {
        // Every value here except dataType is empty, so this list defines only the alias names.
        filesColumns.add(new BasicNameValuePair("type", ""));
        filesColumns.add(new BasicNameValuePair("_id", ""));
        filesColumns.add(new BasicNameValuePair("name", ""));
        filesColumns.add(new BasicNameValuePair("path", ""));
        filesColumns.add(new BasicNameValuePair("count", ""));
        filesColumns.add(new BasicNameValuePair("size", ""));
        filesColumns.add(new BasicNameValuePair("mime", ""));
        filesColumns.add(new BasicNameValuePair("uri", ""));
        filesColumns.add(new BasicNameValuePair("dateAdded", ""));
        // Numeric values become literal columns. LocalMediaType.All gives "5 as dataType" in every
        // row.
        filesColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.All.code)));

        // type is the literal 0 in the three grouping lists and 1 in the photo, video and music
        // lists, so rows in one cursor can be told apart.
        albumsColumns.add(new BasicNameValuePair("type", String.valueOf(0)));
        albumsColumns.add(new BasicNameValuePair("_id", MediaStore.Images.Media.BUCKET_ID));
        albumsColumns.add(new BasicNameValuePair("name", MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
        albumsColumns.add(new BasicNameValuePair("count", "count(*)"));
        albumsColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.Photo.code)));
        // SQLite's || concatenates strings, so bucket id 42 yields the path "/42".
        albumsColumns.add(new BasicNameValuePair("path", "'/' ||" + MediaStore.Images.Media.BUCKET_ID));

        photosColumns.add(new BasicNameValuePair("type", String.valueOf(1)));
        photosColumns.add(new BasicNameValuePair("_id", MediaStore.Images.Media._ID));
        photosColumns.add(new BasicNameValuePair("name", MediaStore.Images.Media.DISPLAY_NAME));
        photosColumns.add(new BasicNameValuePair("path", MediaStore.Images.Media.DATA));
        photosColumns.add(new BasicNameValuePair("orientation", MediaStore.Images.Media.ORIENTATION));
        photosColumns.add(new BasicNameValuePair("size", MediaStore.Images.Media.SIZE));
        // The content URI is quoted as a SQL string literal and then "/" and the row id are
        // appended, so row 17 gets that URI followed by "/17".
        photosColumns.add(new BasicNameValuePair("uri", "'" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/' || " + MediaStore.Images.Media._ID));
        photosColumns.add(new BasicNameValuePair("dateAdded", MediaStore.Images.ImageColumns.DATE_ADDED));
        photosColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.Photo.code)));
        photosColumns.add(new BasicNameValuePair("dateTaken", MediaStore.Images.ImageColumns.DATE_TAKEN));
        // fakePath joins bucket and row ids, so bucket 42 and image 17 give "/42/17".
        photosColumns.add(new BasicNameValuePair("fakePath", "'/' || " + MediaStore.Images.Media.BUCKET_ID + " || '/' || " + MediaStore.Images.Media._ID));

        videosColumns.add(new BasicNameValuePair("type", String.valueOf(1)));
        videosColumns.add(new BasicNameValuePair("_id", MediaStore.Video.Media._ID));
        videosColumns.add(new BasicNameValuePair("name", MediaStore.Video.Media.DISPLAY_NAME));
        videosColumns.add(new BasicNameValuePair("path", MediaStore.Video.Media.DATA));
        videosColumns.add(new BasicNameValuePair("size", MediaStore.Video.Media.SIZE));
        videosColumns.add(new BasicNameValuePair("uri", "'" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/' || " + MediaStore.Video.Media._ID));
        // The image column constant is used for the video date; both MediaStore constants name the
        // same date_added column.
        videosColumns.add(new BasicNameValuePair("dateAdded", MediaStore.Images.ImageColumns.DATE_ADDED));
        videosColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.Video.code)));
        videosColumns.add(new BasicNameValuePair("dateTaken", MediaStore.Video.VideoColumns.DATE_TAKEN));
        videosColumns.add(new BasicNameValuePair("fakePath", "'/' || " + MediaStore.Video.Media.BUCKET_ID + " || '/' || " + MediaStore.Video.Media._ID));

        musicColumns.add(new BasicNameValuePair("type", String.valueOf(1)));
        musicColumns.add(new BasicNameValuePair("_id", MediaStore.Audio.Media._ID));
        musicColumns.add(new BasicNameValuePair("artist", MediaStore.Audio.Media.ARTIST));
        musicColumns.add(new BasicNameValuePair("album", MediaStore.Audio.Media.ALBUM));
        musicColumns.add(new BasicNameValuePair("name", MediaStore.Audio.Media.TITLE));
        musicColumns.add(new BasicNameValuePair("path", MediaStore.Audio.Media.DATA));
        musicColumns.add(new BasicNameValuePair("size", MediaStore.Audio.Media.SIZE));
        musicColumns.add(new BasicNameValuePair("uri", "'" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/' || " + MediaStore.Audio.Media._ID));
        musicColumns.add(new BasicNameValuePair("dateAdded", MediaStore.Audio.Media.DATE_ADDED));
        musicColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.Music.code)));
        // For music, fakePath uses the album id in place of a bucket, so album 5 and track 17 give
        // "/5/17".
        musicColumns.add(new BasicNameValuePair("fakePath", "'/' || " + MediaStore.Audio.Media.ALBUM_ID + " || '/' || " + MediaStore.Audio.Media._ID));

        musicAlbumsColumns.add(new BasicNameValuePair("type", String.valueOf(0)));
        musicAlbumsColumns.add(new BasicNameValuePair("_id", MediaStore.Audio.Albums._ID));
        musicAlbumsColumns.add(new BasicNameValuePair("name", MediaStore.Audio.Albums.ALBUM));
        // count is read from the album's song-count column rather than from count(*).
        musicAlbumsColumns.add(new BasicNameValuePair("count", MediaStore.Audio.Albums.NUMBER_OF_SONGS));
        musicAlbumsColumns.add(new BasicNameValuePair("uri", "'" + MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI + "/' || " + MediaStore.Audio.Albums._ID));
        musicAlbumsColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.Music.code)));
        musicAlbumsColumns.add(new BasicNameValuePair("path", "'/' || " + MediaStore.Audio.Albums._ID));

        videosPlaylistsColumns.add(new BasicNameValuePair("type", String.valueOf(0)));
        // Video playlists are video buckets and are built the same way as the image albums list,
        // with count(*).
        videosPlaylistsColumns.add(new BasicNameValuePair("_id", MediaStore.Video.Media.BUCKET_ID));
        videosPlaylistsColumns.add(new BasicNameValuePair("name", MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
        videosPlaylistsColumns.add(new BasicNameValuePair("count", "count(*)"));
        videosPlaylistsColumns.add(new BasicNameValuePair("dataType", String.valueOf(LocalMediaType.Video.code)));
        videosPlaylistsColumns.add(new BasicNameValuePair("path", "'/' || " + MediaStore.Video.Media.BUCKET_ID));
    }

    /**
     * Binds each constant to one of the static lists. It keeps a reference to the list itself and
     * reads it only when getColumns first runs.
     */
    public enum ProjectionSet {

        Files(filesColumns),
        Albums(albumsColumns),
        Photos(photosColumns),
        Music(musicColumns),
        MusicAlbums(musicAlbumsColumns),
        Videos(videosColumns),
        VideosPlaylists(videosPlaylistsColumns);

        private List<NameValuePair> source;
        private String[] columns = null;
        private String[] spareColumns = null;

        ProjectionSet(List<NameValuePair> source) {
            this.source = source;
        }

        public String[] getColumns() {
            // The array is built on the first call and the same array is returned afterwards; for
            // Albums the first two entries are "0 as type" and "bucket_id as _id".
            if (columns == null) {
                int size1 = source.size();
                columns = new String[source.size()];
                for (int i = 0; i < size1; i++)
                    columns[i] = source.get(i).getValue() + " as " + source.get(i).getName();
            }
            return columns;
        }
    }

    /**
     * Returns null when the cursor is null or has no column with that alias, since getColumnIndex
     * returns -1 for a missing column.
     */
    public static String getString(String attrib, Cursor data) {
        int columnIndex;
        if (data != null) {
            columnIndex = data.getColumnIndex(attrib);
            if (columnIndex > -1) {
                return data.getString(columnIndex);
            }
        }

        return null;
    }

    /**
     * A missing value maps to 0, not null; a non-numeric string makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static Integer getInt(String attrib, Cursor data) {
        String returnstr = getString(attrib, data);
        return returnstr != null ? Integer.valueOf(returnstr) : 0;
    }

    public static Long getLong(String attrib, Cursor data) {
        String returnstr = getString(attrib, data);
        // Works as getInt but with long values; the int 0 is widened to long and then boxed to
        // Long.
        return returnstr != null ? Long.parseLong(returnstr) : 0;
    }

    /**
     * A missing column gives 0 and so the epoch. Date takes its argument as milliseconds, so a
     * stored 1500 means 1.5 seconds after the epoch.
     */
    public static Date getDate(String attrib, Cursor data) {
        Long dateSeconds = getLong(attrib, data);
        return dateSeconds != null ? new Date(dateSeconds) : null;
    }
}
