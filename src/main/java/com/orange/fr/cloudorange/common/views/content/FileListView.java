/*
 * Renders one file as a list row. The constructor inflates the row layout and sets the placeholder
 * shown for infected files. bindItem fills the row for a FileDto in four steps. It caches the
 * child views in the inherited ItemViews holder the first time they are found. It resets every
 * optional piece to GONE. It then chooses captions, values and the icon from the file's type
 * (Photo, Music, Video or anything else), the universe the list shows, and whether the list is the
 * offline view. Photo, music and video thumbnails go through the inherited loadThumbnail, so this
 * row also receives the image loader's callbacks.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.database.FileDao;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.FileIconMapper;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;

import java.text.SimpleDateFormat;

public class FileListView extends FileView {

    private static final AppLogger log = AppLogger.forClass(FileListView.class);

    /**
     * The layout is inflated with this view as parent and attachToRoot set to true, so its
     * children become children of this LinearLayout and bindItem can find them with findViewById.
     */
    public FileListView(Context context, Universe fileType, ViewType viewMode) {
        super(context, fileType, viewMode);
        final LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_list_item_file, this, true);

        // This icon replaces the thumbnail or type icon whenever bindItem sees file.isInfected().
        placeholderIcon = R.drawable.virus_list;

    }

    /**
     * A recycled row can be bound again and again, so anything an earlier bind made VISIBLE is
     * reset first. A NullPointerException anywhere in binding is caught and logged, and the row is
     * then left partly bound.
     */
    @Override
    public void bindItem(FileDto file, CacheProvider.RowSource itemParam) {

        // The item must be set before hasThumbnail and loadThumbnail run, because both read item
        // rather than the argument.
        this.item = file;

        try {
            // Each lookup runs only while its holder field is still null. After the first
            // successful bind, the views come from the holder without searching the view tree
            // again.
            if (views.title == null) {
                views.title = (TextView) findViewById(R.id.textViewListItem);
            }
            if (views.icon == null) {
                views.icon = (ImageView) findViewById(R.id.imageViewListItem);
            }
            if (views.videoIcon == null) {
                views.videoIcon = findViewById(R.id.iconeVideo);
            }
            if (views.timeLayout == null) {
                views.timeLayout = findViewById(R.id.layoutTime);
            }
            if (views.title2 == null) {
                views.title2 = (TextView) findViewById(R.id.textViewTitle2);
            }
            if (views.title3 == null) {
                views.title3 = (TextView) findViewById(R.id.textViewTitle3);
            }
            if (views.result2 == null) {
                views.result2 = (TextView) findViewById(R.id.textViewTitleResult2);
            }
            if (views.result3 == null) {
                views.result3 = (TextView) findViewById(R.id.textViewTitleResult3);
            }
            if (views.offlineIcon == null) {
                views.offlineIcon = (ImageView) findViewById(R.id.offline);
            }
            if (views.thumbOverlay == null) {
                views.thumbOverlay = findViewById(R.id.overlayThumb);
            }
            // Binding goes ahead only once the title view exists. The other cached views are used
            // without their own checks, so a missing one ends in the catch below.
            if (views.title != null) {
                ImageView thumbView = views.icon;
                // A load started for the item this row showed before must not paint over it.
                ImageLoader.getInstance().cancelDisplayTask(thumbView);
                View iconeVideo = views.videoIcon;
                View layoutTime = views.timeLayout;
                TextView title2 = views.title2;
                TextView title3 = views.title3;
                TextView result2 = views.result2;
                TextView result3 = views.result3;

                // Starting state: only the title is visible, and each case below turns on exactly
                // what it needs.
                iconeVideo.setVisibility(GONE);
                views.title.setVisibility(VISIBLE);
                layoutTime.setVisibility(GONE);
                title2.setVisibility(GONE);
                title3.setVisibility(GONE);
                result2.setVisibility(GONE);
                result3.setVisibility(GONE);
                views.thumbOverlay.setVisibility(GONE);
                // The offline icon shows for every offline file. In the offline view, the overlay
                // also marks offline files whose offline status is anything other than
                // SyncStatus.Success.
                if (file.isOffline()) {
                    views.offlineIcon.setVisibility(VISIBLE);

                    if (viewMode == ViewType.OfflineView && file.getOfflineStatus() != SyncStatus.Success) {
                        views.thumbOverlay.setVisibility(VISIBLE);
                    }

                } else {
                    views.offlineIcon.setVisibility(GONE);
                }

                // The offline view shows day/month/year only, and the other views add hours,
                // minutes and seconds after " - ". The formatter is built on each bind with the
                // default locale and time zone.
                SimpleDateFormat sdf;
                if (viewMode == ViewType.OfflineView) {
                    sdf = new SimpleDateFormat("dd/MM/yyyy");
                } else {
                    sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
                }

                // Photo, Music and Video share one title rule: when the list universe is PHOTO,
                // MUSIC or VIDEO, the name goes through StorageUtils.removeFileExtension, and
                // otherwise the full name is shown.
                switch (file.type) {
                    case Photo:
                        if (fileType.equals(Universe.PHOTO) || fileType.equals(Universe.MUSIC) || fileType.equals(Universe.VIDEO)) {
                            views.title.setText(StorageUtils.removeFileExtension(file.getName()));
                        } else {
                            views.title.setText(file.getName());
                        }
                        // In the offline view the captions are blanked to "" but stay VISIBLE
                        // rather than GONE.
                        if (viewMode != ViewType.OfflineView) {
                            title2.setText(R.string.fileSizeLabel);
                        } else {
                            title2.setText("");
                        }
                        title2.setVisibility(VISIBLE);
                        if (viewMode != ViewType.OfflineView) {
                            // The caption matches the value picked below: a shooting date of 0
                            // counts as missing, so the creation-date caption is used.
                            if (file.getShootingDate() == 0) {
                                title3.setText(R.string.creationDateLabel);
                            } else {
                                title3.setText(R.string.shootingDateLabel);
                            }
                        } else {
                            title3.setText("");
                        }
                        title3.setVisibility(VISIBLE);

                        if (file != null) {
                            // A size of -1 means unknown. In that case result2 keeps the GONE
                            // state from the reset and shows no stale size.
                            if (file.size != -1) {
                                result2.setText(StorageUtils.formatFileSize(file.size));
                                result2.setVisibility(VISIBLE);
                            }

                            // create date in browse tab / shooting date otherwise
                            String date = null;
                            // If the width or height is 0, both are copied from the stored record
                            // looked up by id. Nothing in this row displays them; the change is
                            // made on the FileDto the caller passed in, so later readers of that
                            // object see the filled values.
                            if (file.getHeight() == 0 || file.getWidth() == 0) {
                                com.orange.fr.cloudorange.common.dao.FileDao fileDao = FileDao
                                        .getInstance().getFileById(file.getId());
                                if (fileDao != null) {
                                    file.setHeight(fileDao.getHeight());
                                    file.setWidth(fileDao.getWidth());
                                }
                            }
                            // Date choice: the shooting date is used when it is nonzero and the
                            // list is not the offline view. Otherwise the created date is used if
                            // it is nonzero. If neither applies, date stays null and result3 is
                            // hidden. Example: a shooting date of 0 with a nonzero created date
                            // shows the creation date under the creation-date caption. In the
                            // offline view a nonzero shooting date is ignored.
                            if (file.getShootingDate() != 0 && viewMode != ViewType.OfflineView) {
                                date = sdf.format(file.getShootingDate());
                            } else {
                                if (file.createdDate != 0) {
                                    date = sdf.format(file.getCreatedDate());
                                }
                            }
                            result3.setText(date);
                            result3.setVisibility(date != null ? VISIBLE : GONE);

                        }
                        // Infected files never start an image load; they show the placeholder set
                        // in the constructor.
                        if (file != null && file.isInfected()) {
                            thumbView.setImageResource(placeholderIcon);
                        } else {

                            // The photo icon appears at once, and an asynchronous load replaces it
                            // only when the item has a local thumbnail path.
                            loadThumbnail(thumbView, R.drawable.icon_photo_list);

                        }
                        break;
                    case Music:
                        if (fileType.equals(Universe.PHOTO) || fileType.equals(Universe.MUSIC) || fileType.equals(Universe.VIDEO)) {
                            views.title.setText(StorageUtils.removeFileExtension(file.getName()));
                        } else {
                            views.title.setText(file.getName());
                        }
                        // Music rows put the artist and the album in the two value columns in
                        // place of size and date.
                        if (viewMode != ViewType.OfflineView) {
                            title2.setText(R.string.artisteLabel);
                        } else {
                            title2.setText("");
                        }
                        title2.setVisibility(VISIBLE);
                        if (viewMode != ViewType.OfflineView) {
                            title3.setText(R.string.albumLabel);
                        } else {
                            title3.setText("");
                        }
                        title3.setVisibility(VISIBLE);

                        if (file != null) {
                            // Unlike size, a missing artist explicitly hides result2.
                            if (file.getArtist() != null) {
                                result2.setText(file.getArtist());
                                result2.setVisibility(VISIBLE);
                            } else {
                                result2.setVisibility(GONE);
                            }
                            // titleResult3 resolves the same id as result3, textViewTitleResult3,
                            // so the album goes into the same TextView that holds dates for other
                            // types.
                            if (views.titleResult3 == null) {
                                views.titleResult3 = (TextView) findViewById(R.id.textViewTitleResult3);
                            }
                            TextView titleResult3 = views.titleResult3;

                            if (file.getAlbum() != null) {
                                titleResult3.setText(file.getAlbum());
                                titleResult3.setVisibility(VISIBLE);
                            } else {
                                titleResult3.setVisibility(GONE);
                            }


                            // The duration strip is shown only when the item has a non-empty local
                            // thumbnail path. It displays file.getLength() as formatted by
                            // TimeFormatter.formatSecondsAsTime.
                            if (hasThumbnail()) {
                                if (views.timeLabel == null) {
                                    views.timeLabel = (TextView) findViewById(R.id.time);
                                }
                                views.timeLabel.setText(TimeFormatter.formatSecondsAsTime(file.getLength()));
                                layoutTime.setVisibility(VISIBLE);
                            }

                        }
                        if (file != null && file.isInfected()) {
                            thumbView.setImageResource(placeholderIcon);
                        } else {

                            loadThumbnail(thumbView, R.drawable.icon_audio_list);

                        }
                        break;
                    // Video rows always use the creation-date caption; unlike photos, they never
                    // show a shooting date.
                    case Video:
                        if (fileType.equals(Universe.PHOTO) || fileType.equals(Universe.MUSIC) || fileType.equals(Universe.VIDEO)) {
                            views.title.setText(StorageUtils.removeFileExtension(file.getName()));
                        } else {
                            views.title.setText(file.getName());
                        }
                        if (viewMode != ViewType.OfflineView) {
                            title2.setText(R.string.fileSizeLabel);
                        } else {
                            title2.setText("");
                        }
                        title2.setVisibility(VISIBLE);
                        if (viewMode != ViewType.OfflineView) {
                            title3.setText(R.string.creationDateLabel);
                        } else {
                            title3.setText("");
                        }
                        title3.setVisibility(VISIBLE);

                        if (file != null) {
                            if (file.size != -1) {
                                result2.setText(StorageUtils.formatFileSize(file.size));
                                result2.setVisibility(VISIBLE);
                            }

                            // Same backfill of missing dimensions from the stored record as in the
                            // Photo case.
                            if (file.getHeight() == 0 || file.getWidth() == 0) {
                                com.orange.fr.cloudorange.common.dao.FileDao fileDao = FileDao
                                        .getInstance().getFileById(file.getId());
                                if (fileDao != null) {
                                    file.setHeight(fileDao.getHeight());
                                    file.setWidth(fileDao.getWidth());
                                }
                            }

                            // A created date of 0 hides result3, so no empty value shows beside
                            // the caption.
                            if (file.createdDate != 0) {
                                result3.setText(sdf.format(file.getCreatedDate()));
                                result3.setVisibility(VISIBLE);
                            } else {
                                result3.setVisibility(GONE);
                            }

                        }
                        // A clean video shows the video badge, and also the duration when a
                        // thumbnail path exists. An infected video gets neither, only the
                        // placeholder.
                        if (file != null && file.isInfected()) {
                            thumbView.setImageResource(placeholderIcon);
                        } else {
                            if (hasThumbnail()) {
                                if (views.timeLabel == null) {
                                    views.timeLabel = (TextView) findViewById(R.id.time);
                                }
                                views.timeLabel.setText(TimeFormatter.formatSecondsAsTime(file.getLength()));
                                layoutTime.setVisibility(VISIBLE);
                            }
                            iconeVideo.setVisibility(VISIBLE);

                            loadThumbnail(thumbView, R.drawable.icon_video_list);

                        }
                        break;
                    // Other types always show the full name, whatever the universe, and never load
                    // a thumbnail.
                    default:
                        views.title.setText(file.getName());
                        if (viewMode != ViewType.OfflineView) {
                            title2.setText(R.string.fileSizeLabel);
                        } else {
                            title2.setText("");
                        }
                        title2.setVisibility(VISIBLE);
                        if (viewMode != ViewType.OfflineView) {
                            title3.setText(R.string.creationDateLabelUnknownFileType);
                        } else {
                            title3.setText("");
                        }
                        title3.setVisibility(VISIBLE);
                        // Size and date follow the same rules as for videos: a size of -1 stays
                        // hidden and a created date of 0 hides result3.
                        if (file != null) {
                            if (file.size != -1) {
                                result2.setText(StorageUtils.formatFileSize(file.size));
                                result2.setVisibility(VISIBLE);
                            }
                            if (file.createdDate != 0) {
                                result3.setText(sdf.format(file.getCreatedDate()));
                                result3.setVisibility(VISIBLE);
                            } else {
                                result3.setVisibility(GONE);
                            }
                        }
                        if (file != null && file.isInfected()) {
                            thumbView.setImageResource(placeholderIcon);
                        } else {
                            // The extension is lowercased, so upper-case and lower-case forms of
                            // an extension give the same icon. A null extension is passed to
                            // FileIconMapper as it is.
                            String extension = CloudUtils.getFileExtension(file.getName());
                            if (extension != null) {
                                extension = extension.toLowerCase();
                            }
                            thumbView.setImageResource(FileIconMapper.getListIconResource(extension));
                        }
                        break;
                }
            }
        } catch (NullPointerException e) {
            log.error("","",e);
        }
    }
}
