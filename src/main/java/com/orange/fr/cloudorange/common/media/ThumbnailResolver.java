/*
 * Chooses MediaSize values for thumbnails, on-screen images and video playback. Thumbnail sizes
 * are computed once per MediaType from the thumbnail dimension and the heap size, then kept in a
 * static map. Screen sizes start from the display size. Images then snap to Small, Medium or Large
 * using midpoints. Videos are capped by resolution, then by network quality, and finally by the
 * mp4 transcodings listed in the file's available previews; file information is fetched when that
 * list is absent.
 */
package com.orange.fr.cloudorange.common.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.IdParams;
import com.orange.fr.cloudorange.common.api.request.GetFileInformationRequest;
import com.orange.fr.cloudorange.common.cache.memory.HeapSizeCalculator;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.ConnectionType;
import com.orange.fr.cloudorange.common.model.MediaSize;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.Priority;
import com.orange.fr.cloudorange.common.support.NetworkLimitationManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ThumbnailResolver {

    private static final AppLogger LOG = AppLogger.forClass(ThumbnailResolver.class);
    /**
     * Filled lazily by getBestThumbnailResolution; entries are only added, so each type's size is
     * computed once and reused for the life of the class.
     */
    private static HashMap<MediaType, MediaSize> thumbnailCache = new HashMap<MediaType, MediaSize>();
    /**
     * Twice the larger display side, recomputed on every getBestSizeForScreen call; starts at -1.
     */
    private static int maxScreenDimension = -1;


    /**
     * Music and Video always get LargeThumbnail. Any other type gets the smallest tier where the
     * thumbnail dimension fits within that tier's max dimension, or where the heap size is not
     * above the next tier's quality value. A small heap therefore caps the size even when the
     * thumbnail dimension is large.
     */
    public static MediaSize getBestThumbnailResolution(MediaType type) {

        if (!thumbnailCache.containsKey(type)) {

            float listItemHeight = MyCo.getAppContext().getResources().getDimension(R.dimen.thumbnail_size);
            if (type == MediaType.Music || type == MediaType.Video) {
                thumbnailCache.put(type, MediaSize.LargeThumbnail);
            }
            else {
                int heapSize = HeapSizeCalculator.getHeapSize(MyCo.getAppContext());
                MediaSize size = null;
                if (listItemHeight <= MediaSize.TinyThumbnail.getMaxDimension() || !(heapSize > MediaSize.SmallThumbnail.getQuality())) {
                    size = MediaSize.TinyThumbnail;
                }
                else if (listItemHeight <= MediaSize.SmallThumbnail.getMaxDimension() || !(heapSize > MediaSize.Thumbnail.getQuality())) {
                    size = MediaSize.SmallThumbnail;
                }
                else if (listItemHeight <= MediaSize.Thumbnail.getMaxDimension() || !(heapSize > MediaSize.LargeThumbnail.getQuality())) {
                    size = MediaSize.Thumbnail;
                }
                else {
                    size = MediaSize.LargeThumbnail;
                }
                thumbnailCache.put(type, size);
            }
            // This log runs only on the first lookup for each type, because later calls return
            // straight from the map.
            LOG.info("getBestThumbnailResolution",
                     "Get thumbnails size for (listItemHeight=" + listItemHeight + ", fileType=" + type + ") : " + thumbnailCache.get(type));
        }

        return thumbnailCache.get(type);
    }

    /**
     * Takes the display's larger side and doubles it, e.g. a 1080x1920 display gives max(2160,
     * 3840) = 3840. The result is stored, and a size is then chosen for the image's larger side
     * against it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static MediaSize getBestSizeForScreen(int imageWidth, int imageHeight, boolean fileIsAVideo, boolean ignoreNetworkLimitation) {
        WindowManager windowManager = (WindowManager) MyCo.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int width, height;
        // Releases after HONEYCOMB_MR2 fill a Point through getSize; earlier ones use the older
        // getWidth and getHeight calls.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        else {
            width = display.getWidth();
            height = display.getHeight();
        }

        maxScreenDimension = Math.max(width * 2, height * 2);

        return getNearestSize(Math.max(imageWidth, imageHeight), maxScreenDimension, fileIsAVideo, ignoreNetworkLimitation);
    }

    /**
     * Images compare the smaller of the file and screen dimensions against the midpoints between
     * neighbouring sizes' max dimensions. Videos are capped by resolution first, then optionally
     * by the network.
     */
    private static MediaSize getNearestSize(int fileDimension, int screenDimension, boolean fileIsAVideo, boolean ignoreNetworkLimitation) {
        MediaSize nearestSizeFile = null;
        if (fileIsAVideo) {
            //Adapt the biggest size to display accorded to video size and Screen size
            nearestSizeFile = getNearestSizeVideo(fileDimension, screenDimension);

            LOG.debug("getNearestSize", "Get size from video & screen size : " + nearestSizeFile);

            // When ignoreNetworkLimitation is true, the connectivity cap is skipped and only the
            // video and screen bound applies.
            if (!ignoreNetworkLimitation) {
                //adapat accorded of connection state and Properties limitation
                nearestSizeFile = getNearestSizeByConnectivityAndOffer(nearestSizeFile);

                LOG.debug("getNearestSize", "Get size from network connectivity : " + nearestSizeFile);
            }

        }
        else {
            int minSize = Math.min(fileDimension, screenDimension);
            // A value exactly at a midpoint picks the smaller size, and the midpoints use integer
            // division, so they round down.
            if (minSize <= (MediaSize.Medium.getMaxDimension() + MediaSize.Small.getMaxDimension()) / 2) {
                nearestSizeFile = MediaSize.Small;
            }
            else if (minSize <= (MediaSize.Large.getMaxDimension() + MediaSize.Medium.getMaxDimension()) / 2) {
                nearestSizeFile = MediaSize.Medium;
            }
            else {
                nearestSizeFile = MediaSize.Large;
            }
        }
        return nearestSizeFile;
    }

    /**
     * Refreshes the limitation first, so that getLimitation reflects the current connection. It
     * then scans MediaSize from last to first for the first mp4 entry whose video quality matches
     * the connection's priority. It returns whichever of that entry and maxVideoResolution has the
     * smaller short side, with ties going to the scanned entry. With no match, the result is
     * Video240P.
     */
    private static MediaSize getNearestSizeByConnectivityAndOffer(MediaSize maxVideoResolution) {
        NetworkLimitationManager.getInstance().updateLimitation();
        NetworkLimitationManager.NetworkType connectionType = NetworkLimitationManager.getInstance().getLimitation();
        // Get quality according to connecion
        Priority videoQuality = getVideoQualityForConnection(connectionType);

        LOG.debug("getNearestSizeByConnectivityAndOffer", "Video quality founded for connection '" + connectionType + "' is " + videoQuality);

        MediaSize currentMaxResolution = MediaSize.Video240P;
        //check if this resolution can be streamed
        for (int i = MediaSize.values().length - 1; i >= 0; i--) {
            MediaSize currentResolution = MediaSize.values()[i];

            if ("mp4".equals(currentResolution.getExtension()) && currentResolution.getVideoQuality() == videoQuality) {
                currentMaxResolution = maxVideoResolution;

                if (Math.min(currentResolution.getHeight(), currentResolution.getWidth()) <= Math.min(maxVideoResolution.getHeight(), maxVideoResolution.getWidth()))
                    currentMaxResolution = currentResolution;

                break;
            }
        }

        LOG.debug("getNearestSizeByConnectivityAndOffer", "Max final video resolution  is " + currentMaxResolution);

        return currentMaxResolution;
    }

    /**
     * Caps the video by the smaller of its own dimension and the screen dimension. Up to
     * Video240P's max gives Video240P, then the Video360P and Video480P max dimensions set the
     * next tiers, and anything above Video480P's max gives Video720P. On SDK 8, any value above
     * the 240P bound returns Video360P at once.
     */
    private static MediaSize getNearestSizeVideo(int videoDimension, int screenDimension) {
        MediaSize maxVideoResolution = MediaSize.Video240P;
        int minDim = Math.min(videoDimension, screenDimension);
        if (minDim <= MediaSize.Video240P.getMaxDimension()) {
            maxVideoResolution = MediaSize.Video240P;
        }
        else if (Build.VERSION.SDK_INT == 8 || minDim <= MediaSize.Video360P.getMaxDimension()) {
            if (Build.VERSION.SDK_INT == 8) {
                LOG.debug("getNearestSizeVideo", "Device is in android 2.2, force max videoResolution to " + MediaSize.Video360P);
                return MediaSize.Video360P;
            }
            maxVideoResolution = MediaSize.Video360P;
        }
        else if (minDim <= MediaSize.Video480P.getMaxDimension()) {
            maxVideoResolution = MediaSize.Video480P;
        }
        else if (minDim <= MediaSize.Video720P.getMaxDimension()) {
            maxVideoResolution = MediaSize.Video720P;
        }
        else {
            maxVideoResolution = MediaSize.Video720P;
        }

        LOG.debug("getNearestSizeVideo", "Max video resolution for this video and for this screen is " + maxVideoResolution);

        return maxVideoResolution;
    }

    /**
     * Returns the sizes listed for extension in the file's availablePreviews string, in the order
     * listed. Each entry has the form [width]x[height]x[extension]; e.g. 1280x720xmp4 with
     * extension mp4 leads to MediaSize.findBy(mp4, 1280, 720). Entries with no matching MediaSize
     * are dropped.
     */
    public static List<MediaSize> getTranscodedFormats(FileDto fileDto, String extension) {
        List<MediaSize> response = new LinkedList<MediaSize>();
        // récupère toutes les informations du fichier pour les AvailablePreviews
        if (fileDto.getAvailablePreviews() == null || "".equals(fileDto.getAvailablePreviews())) {
            // Reached only when the previews are null or empty. On MediationBaseException the
            // error is logged and the original fileDto is kept.
            try {
                GetFileInformationRequest request = new GetFileInformationRequest();
                request.setParameter(IdParams.id, fileDto.getId());
                // The returned object replaces fileDto, so a null result leads to an empty list
                // below.
                fileDto = (FileDto) request.abortHttpRequest();
            }
            catch (MediationBaseException e) {
                LOG.error("", "", e);
            }
        }

        //format of elem : [width]x[height]x[extension]
        if (fileDto != null && fileDto.getAvailablePreviews() != null) {
            for (String elem : fileDto.getAvailablePreviews().split(",")) {
                if ("xmanifest".equals(elem)) {
                    // skip manifest file
                }
                else {
                    // An entry that does not split into exactly three parts is logged and skipped.
                    // A non-numeric width or height makes Integer.parseInt throw a
                    // NumberFormatException out of this method.
                    String[] dimensions = elem.split("x");
                    if (dimensions.length == 3) {
                        if (dimensions[2] != null && dimensions[2].equals(extension)) {
                            MediaSize videoSize = MediaSize.findBy(dimensions[2], Integer.parseInt(dimensions[0]), Integer.parseInt(dimensions[1]));
                            if (videoSize != null) {
                                response.add(videoSize);
                            }
                        }
                    }
                    else {
                        LOG.warn("getTranscoDispo", "'" + elem + "' is not a correct format");
                    }
                }
            }
        }
        return response;
    }

    /**
     * A non-video file gets an empty list. A video with no mp4 transcoding gets null, which
     * getBestVideoSize treats as none available.
     */
    private static List<MediaSize> getVideoTranscodings(FileDto file) {
        List<MediaSize> transcodings = new LinkedList<MediaSize>();

        if (file.type == MediaType.Video) {
            transcodings = ThumbnailResolver.getTranscodedFormats(file, "mp4");

            if (transcodings == null || transcodings.size() == 0) {
                LOG.error("getUrl", "No transcoded format exist for this video '" + file + "'");
                transcodings = null;
            }
        }
        return transcodings;
    }

    /**
     * Starts from the screen and network bound, then walks the mp4 transcodings in listed order.
     * The first is always taken, and each later one replaces it only if its ordinal is not above
     * the bound's. E.g. with a bound of ordinal 5 and ordinals 7, 3, 4, 8, the choice goes 7, then
     * 3, then 4, and 8 is skipped. With no transcodings, the bound itself is returned.
     */
    public static MediaSize getBestVideoSize(FileDto file, boolean ignoreNetworkLimitation) {
        MediaSize bestSize = ThumbnailResolver.getBestSizeForScreen(file.getWidth(), file.getHeight(), true, ignoreNetworkLimitation);
        List<MediaSize> transcodings = getVideoTranscodings(file);
        MediaSize chosenResolution = null;
        if (transcodings != null) {
            for (MediaSize transcoding : transcodings) {
                // once a resolution is chosen, larger transcodings than the best size are skipped
                if (transcoding.ordinal() > bestSize.ordinal() && chosenResolution != null) {
                    continue;
                }
                chosenResolution = transcoding;
            }
        }
        if (chosenResolution != null) {
            bestSize = chosenResolution;
        }
        return bestSize;
    }

    /**
     * Returns the priority of the first ConnectionType whose network matches, or VERY_LOW when
     * none matches.
     */
    private static Priority getVideoQualityForConnection(NetworkLimitationManager.NetworkType connectionType) {
        Priority videoQuality = Priority.VERY_LOW;
        for (ConnectionType type : ConnectionType.values()) {
            if (type.getNetwork() == connectionType) {
                videoQuality = type.getPriority();
                break;
            }
        }
        return videoQuality;
    }
}
