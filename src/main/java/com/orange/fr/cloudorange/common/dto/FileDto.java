/*
 * Holds one file's metadata on top of CloudItem. It can be built from plain arguments, from a
 * database Cursor read column by column through FileAttribute ordinals, or from a FileDao, and
 * fromElements converts whole DAO lists. Beyond getters and setters, it derives a MIME type and a
 * drawable icon from the lowercased name suffix. Equality is decided by id, with an optional
 * strict field-by-field check. Files sort by shooting date, and every other column is handed to
 * CloudItem. hashCode keys on the id alone, so any instance placed in a hashed collection needs a
 * non-null id.
 */
package com.orange.fr.cloudorange.common.dto;

import android.database.Cursor;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.FileDao;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.model.TransferStatus;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.util.ArrayList;

public class FileDto extends CloudItem {

    private static final AppLogger logger = AppLogger.forClass(FileDto.class);

    /**
     * Dimensions default to 0. The Cursor constructor parses them from text columns, and the
     * FileDao constructor copies them as ints.
     */
    private int height = 0;
    private int width = 0;
    private String album;
    private String artist;
    private int length;
    private String cHubId;
    /**
     * Set only from the DAO's parent external id or through the setter. sameIdentity compares it
     * with parentId on both sides.
     */
    private String externalRef;
    private boolean infected;
    private int orientation;
    /**
     * 0 means no shooting date. compareField sorts such files after dated ones whatever the sort
     * order.
     */
    protected long shootingDate = 0;
    protected long shootingDateSort;
    private String description;
    private String availablePreviews;
    /**
     * Public and read directly elsewhere. A strict match compares it with ==.
     */
    public MediaType type;
    private String localThumb;
    // Known only when built from the stored file: its download link and cached copy name
    private String downloadUrl;
    private String localName;

    private boolean offline;
    /**
     * These defaults survive whenever a constructor does not set the field. The Cursor
     * constructor, for example, leaves transcodingStatus at Unknown and offlineStatusReason at
     * None.
     */
    private TransferStatus transcodingStatus = TransferStatus.Unknown;
    private SyncStatus offlineStatus = SyncStatus.Unknown;
    private TransferError offlineStatusReason = TransferError.None;

    private int bitrate;


    public FileDto() {

    }

    /**
     * Fills only identity, type, size, modification date, the infected flag and previews. Every
     * other field keeps its default or null.
     */
    public FileDto(String name, String path, String id, MediaType type, long size, long lastModif, boolean isInfected,
                   String availablePreviews) {
        super();
        this.name = name;
        this.path = path;
        this.id = id;
        this.type = type;
        this.size = size;
        this.lastModif = lastModif;
        this.infected = isInfected;
        this.availablePreviews = availablePreviews;
    }




    /**
     * Reads columns by FileAttribute ordinal, so the cursor's projection must list its columns in
     * exactly the enum's declaration order; reordering the enum shifts every read. Orientation,
     * externalRef, transcodingStatus, downloadUrl and localName are not read here and keep their
     * defaults.
     */
    public FileDto(Cursor cursor) {
        super();
        name = cursor.getString(FileAttribute.name.ordinal());
        path = cursor.getString(FileAttribute.path.ordinal());
        id = cursor.getString(FileAttribute._id.ordinal());
        try {
            // If resolving the stored type throws, the type is resolved again from the file name
            // instead.
            type = MediaType.fromName(cursor.getString(FileAttribute.fileType.ordinal()));
        } catch (Exception e) {
            type = MediaType.fromName(name);
        }
        size = cursor.getLong(FileAttribute.size.ordinal());
        lastModif = cursor.getLong(FileAttribute.last_modif.ordinal());
        // Booleans are stored as integers and only the value 1 reads as true, so 2 or -1 give
        // false.
        infected = 1 == cursor.getInt(FileAttribute.infected.ordinal());
        createdDate = cursor.getLong(FileAttribute.created_date.ordinal());
        length = cursor.getInt(FileAttribute.length.ordinal());
        // Height and width are stored as text and must parse as decimal integers. A null or
        // non-numeric value makes parseInt throw NumberFormatException, which leaves the
        // constructor.
        height = Integer.parseInt(cursor.getString(FileAttribute.height.ordinal()));
        width = Integer.parseInt(cursor.getString(FileAttribute.width.ordinal()));
        shootingDate = cursor.getLong(FileAttribute.shootingDate.ordinal());
        externalId = cursor.getString(FileAttribute.externalId.ordinal());
        artist = cursor.getString(FileAttribute.artist.ordinal());
        album = cursor.getString(FileAttribute.album.ordinal());
        originDevice = cursor.getString(FileAttribute.originDevice.ordinal());
        availablePreviews = cursor.getString(FileAttribute.availablePreviews.ordinal());
        localThumb = cursor.getString(FileAttribute.localThumb.ordinal());
        parentId = cursor.getString(FileAttribute.parentId.ordinal());
        offline = 1 == cursor.getInt(FileAttribute.offline.ordinal());
        cHubId = cursor.getString(FileAttribute.cHubId.ordinal());
        // The backend is stored as its ordinal. A value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        source = Backend.values()[cursor.getInt(FileAttribute.source.ordinal())];
        bitrate = cursor.getInt(FileAttribute.bitrate.ordinal());
        try {
            // valueOf throws both for a null column and for a name that matches no constant, and
            // the catch below takes either case.
            offlineStatus = SyncStatus.valueOf(cursor.getString(FileAttribute.offlineStatus.ordinal()));
        } catch (Exception e) {
            // unreadable status: keep the default
        }
    }



    /**
     * Copies every stored attribute from the DAO. Unlike the Cursor form, it also fills
     * orientation, externalRef, transcodingStatus, downloadUrl, localName and the offline failure
     * cause.
     */
    public FileDto(final FileDao fileDb) {
        super();
        this.name = fileDb.getName();
        this.path = fileDb.getPathToRoot();
        this.id = fileDb.getId();
        this.type = fileDb.getMimeType();
        this.parentId = fileDb.getIdParent();
        this.size = fileDb.getFileSize();
        this.lastModif = fileDb.getLastModified();
        this.infected = fileDb.isInfected();
        this.createdDate = fileDb.getDateCreated();
        this.length = fileDb.getLength();
        this.height = fileDb.getHeight();
        this.orientation = fileDb.getOrientation();
        this.externalRef = fileDb.getExternalIdParent();
        this.width = fileDb.getWidth();
        this.shootingDate = fileDb.getShootingDate();
        this.externalId = fileDb.getExternalId();
        this.artist = fileDb.getArtist();
        this.album = fileDb.getAlbum();
        this.originDevice = fileDb.getOriginDevice();
        this.transcodingStatus = fileDb.getTranscodingStatus();
        this.availablePreviews = fileDb.getAvailablePreviews();
        this.localThumb = fileDb.getLocalThumb();
        this.downloadUrl = fileDb.getDownloadLink();
        // The cache stores "" for a file with no local copy; readers of localName test for null.
        this.localName = "".equals(fileDb.getLocalFile()) ? null : fileDb.getLocalFile();
        this.offline = fileDb.isOfflineMode();
        this.offlineStatus = fileDb.getOfflineTransferStatus();
        this.offlineStatusReason = fileDb.getOfflineTransferFailureCause();
        this.cHubId = fileDb.getCHubId();
        this.source = fileDb.getSource();
        this.bitrate = fileDb.getBitrate();
    }


    public String getCHubId() {
        return cHubId;
    }

    public void setCHubId(String cHubId) {
        this.cHubId = cHubId;
    }

    public String getExternalRef() {
        return externalRef;
    }

    public void setExternalRef(String externalRef) {
        this.externalRef = externalRef;
    }

    public long getShootingDate() {
        return shootingDate;
    }

    public void setShootingDate(long shootingDate) {
        this.shootingDate = shootingDate;
    }



    /**
     * Maps the name's suffix to a MIME type after lowercasing, so "Report.PDF" gives
     * "application/pdf". Both .xml and .txt report text/plain, and any other suffix, or none,
     * returns null. Each test includes the dot, so ".xls" never matches "budget.xlsx" and the
     * order of the checks does not change the result. The name must be non-null.
     */
    public String getMimeType() {

        final String lowerName = name.toLowerCase();

        if (lowerName.endsWith(".csv")) {
            return "text/csv";
        }
        if (lowerName.endsWith(".doc")) {
            return "application/msword";
        }
        if (lowerName.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (lowerName.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lowerName.endsWith(".pps")) {
            return "application/vnd.ms-powerpoint";
        }
        if (lowerName.endsWith(".ppt")) {
            return "application/vnd.ms-powerpoint";
        }
        if (lowerName.endsWith(".pptx")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if (lowerName.endsWith(".rtf")) {
            return "application/rtf";
        }
        if (lowerName.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lowerName.endsWith(".xbm")) {
            return "image/x-xbitmap";
        }
        if (lowerName.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (lowerName.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        if (lowerName.endsWith(".xml")) {
            return "text/plain";
        }
        if (lowerName.endsWith(".txt")) {
            return "text/plain";
        }
        return null;
    }

    /**
     * Applies the same suffix tests as getMimeType to pick a drawable id. It returns -1 when
     * nothing matches, for example for "notes.md".
     */
    public int getIconResource() {
        int res = -1;
        final String lowerName = name.toLowerCase();

        if (lowerName.endsWith(".csv")) {
            return R.drawable.icone_bigcsv;
        }
        if (lowerName.endsWith(".doc")) {
            return R.drawable.icone_bigdoc;
        }
        if (lowerName.endsWith(".docx")) {
            return R.drawable.icone_bigdocx;
        }
        if (lowerName.endsWith(".pdf")) {
            return R.drawable.icone_bigpdf;
        }
        if (lowerName.endsWith(".pps")) {
            return R.drawable.icone_bigpps;
        }
        if (lowerName.endsWith(".ppt")) {
            return R.drawable.icone_bigppt;
        }
        if (lowerName.endsWith(".pptx")) {
            return R.drawable.icone_bigpptx;
        }
        if (lowerName.endsWith(".rtf")) {
            return R.drawable.icone_bigrtf;
        }
        if (lowerName.endsWith(".svg")) {
            return R.drawable.icone_bigsvg;
        }
        if (lowerName.endsWith(".xbm")) {
            return R.drawable.icone_bigxbm;
        }
        if (lowerName.endsWith(".xls")) {
            return R.drawable.icone_bigxls;
        }
        if (lowerName.endsWith(".xlsx")) {
            return R.drawable.icone_bigxlsx;
        }
        if (lowerName.endsWith(".xml")) {
            return R.drawable.icone_bigxml;
        }
        if (lowerName.endsWith(".txt")) {
            return R.drawable.icone_bigtxt;
        }

        return res;
    }
    /**
     * Lists, without dots, the fourteen suffixes that getMimeType and getIconResource recognise.
     */
    public static final String[] extensions = new String[] {"csv", "doc", "docx", "pdf", "pps", "ppt", "pptx",
            "rtf", "svg", "xbm", "xlsx", "xls", "xml", "txt"};

    public void setInfected(boolean infected) {
        this.infected = infected;
    }

    public boolean isInfected() {
        // in debug builds a name containing "virus_" also counts as infected
        return (DebugUtils.getDebugMode() == BuildEnvironment.Debug) ? (infected || name.contains("virus_")) : infected;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAvailablePreviews() {
        return availablePreviews;
    }

    public void setAvailablePreviews(String availablePreviews) {
        this.availablePreviews = availablePreviews;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Never "" when built from a FileDao, and null after the other constructors, which do not set
     * it.
     */
    public String getLocalName() {
        return localName;
    }

    public String getLocalThumb() {
        return localThumb;
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public SyncStatus getOfflineStatus() {
        return offlineStatus;
    }

    public void setOfflineStatus(final SyncStatus offlineStatus) {
        this.offlineStatus = offlineStatus;
    }

    public TransferError getOfflineStatusReason() {
        return offlineStatusReason;
    }

    public void setOfflineStatusReason(final TransferError offlineStatusReason) {
        this.offlineStatusReason = offlineStatusReason;
    }

    public TransferStatus getTranscodingStatus() {
        return transcodingStatus;
    }

    public void setTranscodingStatus(final TransferStatus transcodingStatus) {
        this.transcodingStatus = transcodingStatus;
    }

    /**
     * True when either of this file's externalRef or parentId equals either of rhs's externalRef
     * or parentId. A null on this side never matches. For example, this.externalRef "A" with
     * rhs.parentId "A" gives true, while a file with both values null matches nothing.
     */
    private boolean sameIdentity(FileDto rhs) {
        return null != rhs
                && ((null != this.getExternalRef() && this.getExternalRef().equals(rhs.getExternalRef())) || (null != this.getExternalRef() && this.getExternalRef()
                        .equals(rhs.parentId)) || (null != this.parentId && this.parentId.equals(rhs.getExternalRef())) || (null != this.parentId && this.parentId.equals(rhs.parentId)));
    }

    /**
     * Loose match: two files are equal once both carry the same non-null id, whatever their other
     * fields hold.
     */
    @Override
    public boolean equals(final Object file) {
        return matches(file, false);
    }

    /**
     * Always requires both ids non-null and equal. With strictly set, it also compares dates,
     * name, infected flag, type and bitrate, and requires sameIdentity. For externalId and path, a
     * null on this side passes, while a null on the other side fails only when this side is set.
     * In strict mode the name must be non-null, or equals throws.
     */
    public boolean matches(final Object file, boolean strictly) {
        if (file instanceof FileDto
                && getId() != null
                && ((FileDto) file).getId() != null
                && getId().equals(((FileDto) file).getId())
                && (!strictly || (createdDate == ((FileDto) file).createdDate
                                    && lastModif == ((FileDto) file).lastModif
                                    && name.equals(((FileDto) file).name)
                                    && (getExternalId() == null || getExternalId().equals(((FileDto) file).getExternalId()))
                                    && sameIdentity((FileDto) file)
                                    && (path == null || path.equals(((FileDto) file).path))
                                    && infected == ((FileDto) file).infected
                                    && type == ((FileDto) file).type
                                    && bitrate == ((FileDto) file).bitrate))) {
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal files always share an id, so hashing the id alone agrees with equals. A null id
        // throws NullPointerException here.
        return getId().hashCode();
    }

    @Override
    protected int compareField(final CloudItem rhs, final FileAttribute sourceColumn, final SortOrder sortOrder) {
        // A null rhs ranks this file first. Against any folder this file reports greater, whatever
        // sortOrder is.
        if (rhs == null) {
            return -1;
        } else if (rhs instanceof FolderDto) {
            return 1;
        }
        switch(sourceColumn) {
            case shootingDate:
                // Items without a shooting date (0) go last in both directions. When both lack
                // one, they compare equal.
                final long lhsDate = shootingDate;
                final long rhsDate = ((FileDto)rhs).shootingDate;
                if (lhsDate == 0 && rhsDate == 0) return 0;
                if (lhsDate == 0) return 1;
                if (rhsDate == 0) return -1;
                // The long difference is reduced to its sign rather than cast to int, which could
                // drop high bits. For example, 5000 against 3000 gives 2000 and returns 1
                // ascending; Desc flips it to -2000 and returns -1.
                long dateComparisonResult = lhsDate - rhsDate;
                if (sortOrder == SortOrder.Desc) {
                    dateComparisonResult *= -1;
                }
                return dateComparisonResult == 0 ? 0 : (dateComparisonResult > 0 ? 1 : -1);

            default:
                break;
        }
        // Every column other than shootingDate falls through to CloudItem's comparison.
        return super.compareField(rhs, sourceColumn, sortOrder);
    }


    /**
     * A null list returns null rather than an empty list. An empty list returns a new empty list,
     * and each DAO becomes one FileDto in the same order.
     */
    public static ArrayList<FileDto> fromElements(ArrayList<FileDao> dbFiles) {
        ArrayList<FileDto> output = new ArrayList<FileDto>();
        if (null == dbFiles) {
            output = null;
        } else {
            for (FileDao file : dbFiles) {
                output.add(new FileDto(file));
            }
        }
        return output;
    }

    @Override
    public String toString() {
        // Bitrate is printed only for Music or Video files.
        return "FileDto [height=" + height + ", width=" + width + ", artist=" + artist + ", album=" + album + ", length=" + length
                + ", isInfected=" + infected + ", orientation=" + orientation + ", shootingDate=" + shootingDate + ", shootingDateSort="
                + shootingDateSort + ", description=" + description
                + ", transcodingStatus=" + transcodingStatus + ", availablePreviews=" + availablePreviews + ", type=" + type
                + ", name=" + name + ", id=" + id + ", modifDate=" + lastModif + ", createdDate=" + createdDate
                + ", size=" + size + ", parentId=" + parentId + ", externalId=" + externalId
                + ", originDevice=" + originDevice + ", path=" + path + ", isOffline=" + offline
                + ", offlineStatus={" + offlineStatus + "/" + offlineStatusReason + "}"
                + (type == MediaType.Music || type == MediaType.Video ? ",bitrate=" + bitrate : "") + "]";
    }

}
