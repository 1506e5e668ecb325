/*
 * Builds URLs for cached files and chooses the server kind from each file's source. The public
 * getters all pass through resolveFileUrl. It looks the file up in CacheManager and sends files
 * whose source is not CLOUD, except thumbnail requests, to buildHubUrl, and sends the rest to
 * buildUrl. Both builders read connection details stored in PreferencesManager through getDucsInfo
 * and getHubInfo. When values are missing, these ask SessionManager to refresh the session and
 * then read again. updateDucsInfo, updateHubInfo and clear write those same keys, so they decide
 * what later URL builds see.
 */
package com.orange.fr.cloudorange.common.support;

import android.net.Uri;
import android.os.Build;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.exception.MediationException;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.DucsInfo;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.media.ThumbnailResolver;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.ImageSize;
import com.orange.fr.cloudorange.common.model.MediaSize;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.streaming.StreamingConfig;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import lombok.SneakyThrows;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Resolves a file's url
 */
public class FileUrlResolver {

    /**
     * Available File Format
     */
    public enum FileFormat {
        /**
         * The extension becomes the format segment when no MediaSize is chosen, as for MP3, where
         * buildUrl never picks one.
         */
        JPG("jpg"), MP4("mp4"), MP3("mp3");

        public final String extension;

        private FileFormat(final String extension) {
            this.extension = extension;
        }
    }

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls create a
     * single instance.
     */
    private static FileUrlResolver instance = null;

    private static final AppLogger logger = AppLogger.forClass(FileUrlResolver.class);

    public static synchronized FileUrlResolver getInstance() {
        if (instance == null) {
            instance = new FileUrlResolver();
        }
        return instance;
    }

    /**
     * Hides the session identifiers of an url before logging it
     *
     * @param url url
     * @return url without readable session identifiers
     */
    private static String maskSession(String url) {
        // Case-insensitive: replaces the value after sessid= or sessionid= up to the next & or the
        // end. For example, ...?SESSIONID=abc&x=1 becomes ...?SESSIONID=***&x=1. Null is returned
        // as null.
        return url != null ? url.replaceAll("(?i)(sessid|sessionid)=[^&]*", "$1=***") : null;
    }

    /**
     * Gets video url
     *
     * @param fileId fileId
     * @return url
     */
    public String getVideoUrl(String fileId) throws MediationBaseException {
        // Uses the transcode base and lets the current network choose the video size.
        return getVideoUrl(fileId, false, false);
    }

    /**
     * Gets video url
     *
     * @param fileId        fileId
     * @param isStreaming   is streaming
     * @param ignoreNetwork ignore current network
     * @return url
     */
    public String getVideoUrl(String fileId, boolean isStreaming, boolean ignoreNetwork) {
        // httpFallback is true, so the https downgrade for old devices may apply. resize is false,
        // so a hub URL built here never carries a resized parameter.
        String url = resolveFileUrl(fileId, isStreaming, false, FileFormat.MP4, true, ignoreNetwork, false);
        logger.debug("getVideoUrl", "url (fileId=" + fileId + ", isStreaming=" + isStreaming + ", ignoreNetwork=" + ignoreNetwork + ") : " + maskSession(url));

        return url;
    }

    /**
     * Gets music url
     *
     * @param fileId fileId
     * @return url
     */
    public String getMusicUrl(String fileId) throws MediationException {
        // Music never uses the streaming base and gets the fixed resolution that buildUrl sets for
        // MP3.
        String url = resolveFileUrl(fileId, false, false, FileFormat.MP3, true, false, false);
        logger.debug("getMusicUrl", "url= " + maskSession(url));
        return url;
    }


    /**
     * Gets thumbnail url
     *
     * @param fileId fileId
     * @return url
     */
    public String getDownloadThumbnailUrl(String fileId) throws MediationException {
        // isThumbnail forces buildUrl even for hub-sourced files. Only buildHubUrl reads resize,
        // so the true passed here has no effect.
        String url = resolveFileUrl(fileId, false, true, FileFormat.JPG, false, false, true);
        logger.debug("getDownloadThumbnailUrl", "url= " + maskSession(url));
        return url;
    }

    /**
     * @param fileId fileId
     * @return url
     */
    public String getDownloadFileUrl(String fileId, boolean resize) {
        // resize only matters for files whose source is not CLOUD, because only buildHubUrl reads
        // it.
        String url = resolveFileUrl(fileId, false, false, FileFormat.JPG, false, false, resize);
        logger.debug("getDownloadFileUrl", "url= " + maskSession(url));
        return url;
    }

    private String resolveFileUrl(String fileId, boolean isStreaming, boolean isThumbnail,
                                  FileFormat fileFormat, boolean httpFallback, boolean ignoreNetwork, boolean resize) {
        // A file missing from the cache yields null rather than an exception, so every public
        // getter can return null.
        FileDto file = CacheManager.getInstance().getFileById(fileId);
        String url = null;
        if (file == null) {
            logger.error("getUrl", "Real file for ID " + fileId + " does not exists");
        } else {
            if (file.getSource() != Backend.CLOUD && !isThumbnail) {
                // Whether the VLC library is downloaded affects the https choice in buildHubUrl on
                // devices below API 13.
                boolean isLibDownloaded = (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.DOWNLOADED);
                url = buildHubUrl(file, isLibDownloaded, resize);
            } else {
                url = buildUrl(file, isStreaming, isThumbnail, fileFormat, httpFallback, ignoreNetwork);
            }
        }
        return url;
    }

    private String buildUrl(FileDto file, boolean isStreaming, boolean isThumbnail,
                            FileFormat fileFormat, boolean httpFallback, boolean ignoreNetwork) {
        String token;
        String url = null;
        MediaSize mediaSize = null;
        String resolution = null;

        // Only JPG and MP4 set a MediaSize, and MP3 sets a literal resolution instead, so at most
        // one of mediaSize and resolution is non-null.
        if (fileFormat == FileFormat.JPG) { // Photo
            if (isThumbnail) {
                mediaSize = ThumbnailResolver.getBestThumbnailResolution(file.type);
            } else {
                mediaSize = ThumbnailResolver.getBestSizeForScreen(file.getWidth(), file.getHeight(), false, ignoreNetwork);
            }
        } else if (fileFormat == FileFormat.MP3) { // Music
            resolution = "44100";
        } else if (fileFormat == FileFormat.MP4) { // Video
            if (isThumbnail) {
                mediaSize = ThumbnailResolver.getBestThumbnailResolution(file.type);
            } else {
                mediaSize = ThumbnailResolver.getBestVideoSize(file, ignoreNetwork);
            }
        }

        // Get Ducs info
        DucsInfo ducsInfo = getDucsInfo();
        String bucketId = ducsInfo.getBucketId();
        // Streaming requests use the streaming base, and all others, thumbnails included, use the
        // transcode base.
        String baseUrl = isStreaming ? ducsInfo.getStreamingUrl() : ducsInfo.getTranscodeUrl();

        // Replace https by http on devices older than API 13
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) && httpFallback && baseUrl != null && baseUrl.startsWith("https")) {
            baseUrl = baseUrl.replaceFirst("https", "http");
        }
        try {
            token = ducsInfo.getToken();

            // Encode characters in order to be transferred to the server
            String encodedBucketId = bucketId != null ? URLEncoder.encode(bucketId, "utf-8") : "";
            String encodedFileId = file.getExternalId() != null ? URLEncoder.encode(file.getExternalId(), "utf-8") : "";
            // The format segment prefers the MediaSize extension and falls back to the FileFormat
            // extension.
            String encodedMediaExtension = URLEncoder.encode(mediaSize != null ? mediaSize.getExtension() : fileFormat.extension, "utf-8");
            String encodedToken = token != null ? URLEncoder.encode(token, "utf-8") : "";

            // Build the url specified ducs
            url = String.format("%s/%s/%s;format=%s", baseUrl, encodedBucketId, encodedFileId, encodedMediaExtension);
            if (resolution != null || mediaSize != null) {
                if (resolution == null) {
                    // The whole ;resolution= segment, separators included, is URL-encoded, unlike
                    // the ;format= segment built above.
                    url += URLEncoder.encode(";resolution=" + mediaSize.toSizeString(), "utf-8");
                } else {
                    url += URLEncoder.encode(";resolution=" + resolution, "utf-8");
                }
            }
            // The session parameter is always appended, with an empty value when no token is
            // stored.
            url += "?SESSIONID=" + encodedToken;
        } catch (UnsupportedEncodingException e) {
            logger.error("", "", e);
        }

        logger.debug("getUrl", "Url builded is '" + maskSession(url) + "'");
        return url;
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions raised in the body propagate without a throws
     * clause.
     */
    @SneakyThrows
    private String buildHubUrl(FileDto file, boolean isLibDownloaded, boolean resize) {
        HubInfosDto hubInfo = getHubInfo();
        // getHubInfo has already tried one session refresh, so null here means no URL can be
        // built.
        if (hubInfo == null) {
            logger.error("getHubUrl", "No hub info available for file " + file.getExternalId());
            return null;
        }
        String url;

        // A configured StreamingConfig host replaces the hub URL, and in that case neither the WAN
        // port nor the content service is added.
        if (StreamingConfig.isConfigured()) {
            url = StreamingConfig.getHost();
        } else {
            url = hubInfo.getUrl();
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        if (!StreamingConfig.isStub()) {
            // Off the LAN, https is used on API 13 and above, and also below it when the VLC
            // library is not downloaded. On the LAN, or on an old device that has the library,
            // http is forced. Stub mode skips both swaps.
            if (LanWanDetector.getLanWanMode() != NetworkType.LAN && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 || !isLibDownloaded)) {
                url = url.replace("http://", "https://");
                if (!StreamingConfig.isConfigured()) {
                    url += ":" + hubInfo.getPortWan();
                }
            } else {
                url = url.replace("https://", "http://");
            }
        }
        if (url != null && !StreamingConfig.isConfigured()) {
            url += hubInfo.getContentService();
        }

        // The configured path is used as returned; otherwise it is encoded with Uri.encode.
        String filePath = StreamingConfig.getStreamingUrl(file);
        if (!StreamingConfig.isConfigured()) {
            filePath = Uri.encode(filePath);
        }
        url += filePath;

        boolean imgSupport = false;
        // The lowercased file name is matched against the imageHubExts resource array, and a null
        // name never matches.
        for (String ext : MyCo.getAppContext().getResources().getStringArray(R.array.imageHubExts)) {
            if ((file.getName() != null) && file.getName().toLowerCase().endsWith(ext)) {
                imgSupport = true;
                break;
            }
        }

        // Only a missing session id triggers a refresh, and the mediation session is rechecked
        // only when the hub id is also missing. The host, port and content service already in url
        // come from the first read, while the id appended below comes from the reread.
        if (hubInfo.getHubSessionId() == null) {
            if (hubInfo.getHubId() == null) {
                SessionManager.getInstance().checkMediationSession(false);
            }
            SessionManager.getInstance().updateUserInfo();
            hubInfo = getHubInfo();
            if (hubInfo == null) {
                logger.error("getHubUrl", "No hub info available after session refresh");
                return null;
            }
        }

        // Add hub session ID
        url += "?sessid=" + hubInfo.getHubSessionId();

        // Resize image if resize boolean is set at true, if the file is an image and
        // if resize is authorized for this file.
        String resizedUrl = url;
        logger.debug("getHubUrl", "Check if resize is needed (fileType=" + file.type + ", isImageAuthorized = " + imgSupport + ")");
        // Resizing needs all three: the caller's flag, the Photo type and a supported extension.
        if (resize && file.type == MediaType.Photo && imgSupport) {
            // The current uplink is queried, but a fixed uplink value is used for the choice
            NetworkLimitationManager.getInstance().getCurrentUplink();
            // The longer side drives the choice, so a 4000x3000 photo passes 4000. An Original
            // result adds no resized parameter.
            int fileSize = Math.max(file.getHeight(), file.getWidth());
            ImageSize imageSize = ImageSize.chooseFor(fileSize, 4194304);
            logger.info("getHubUrl", "Dimension '" + fileSize + "' and currentUplink '4194304' give " + imageSize.name());
            if (imageSize != ImageSize.Original) {
                resizedUrl += "&resized=" + imageSize.getQuality();
            }
        }


        logger.info("getHubUrl", "File's url on hub founded is '" + maskSession(resizedUrl) + "'");
        return resizedUrl;
    }

    /**
     * Gets the DucsInfo from preferences
     *
     * @return ducsInfo
     */
    public DucsInfo getDucsInfo() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        String token = prefs.getString(PreferenceKey.TranscodeToken, null);
        String transcodeUrl = prefs.getString(PreferenceKey.TranscodeUrl, null);
        String streamingUrl = prefs.getString(PreferenceKey.StreamingUrl, null);
        String bucketId = prefs.getString(PreferenceKey.DucsBucketId, null);

        // The session is checked at most once, and afterwards all four values are read again. Any
        // of them may still be null, and a DucsInfo is returned either way.
        if (token == null || transcodeUrl == null || streamingUrl == null || bucketId == null) { // Missing info: refresh the session and read again
            SessionManager.getInstance().checkMediationSession(false);
            token = prefs.getString(PreferenceKey.TranscodeToken, null);
            transcodeUrl = prefs.getString(PreferenceKey.TranscodeUrl, null);
            streamingUrl = prefs.getString(PreferenceKey.StreamingUrl, null);
            bucketId = prefs.getString(PreferenceKey.DucsBucketId, null);
        }

        return new DucsInfo(token, transcodeUrl, streamingUrl, bucketId);
    }

    /**
     * Gets the HubInfo from preferences
     *
     * @return hubInfo
     */
    public static HubInfosDto getHubInfo() {
        PreferencesManager prefs = PreferencesManager.getInstance();
        HubInfosDto hubInfo = null;
        // The contains check guards only the first read. The reread after the session check has
        // none, and its result may still be null.
        if (prefs.contains(PreferenceKey.HubInfo)) {
            hubInfo = (HubInfosDto) prefs.getObject(PreferenceKey.HubInfo);
        }
        if (hubInfo == null) { // Request hubInfo from mediation zone
            SessionManager.getInstance().checkMediationSession(true);
            hubInfo = (HubInfosDto) prefs.getObject(PreferenceKey.HubInfo);
        }
        return hubInfo;
    }

    /**
     * Update the DucsInfo in internal preferences
     *
     * @param ducsInfo ducsInfo
     */
    public void updateDucsInfo(DucsInfo ducsInfo) {
        if (ducsInfo != null) {
            PreferencesManager.PreferencesEditor prefsEditor = PreferencesManager.getInstance().edit();
            // The token is written on every call, but the three endpoint values only when all are
            // non-null. A token-only DucsInfo therefore keeps the stored endpoints.
            prefsEditor.putString(PreferenceKey.TranscodeToken, ducsInfo.getToken());
            if (ducsInfo.getTranscodeUrl() != null && ducsInfo.getStreamingUrl() != null && ducsInfo.getBucketId() != null) {
                prefsEditor.putString(PreferenceKey.TranscodeUrl, ducsInfo.getTranscodeUrl());
                prefsEditor.putString(PreferenceKey.StreamingUrl, ducsInfo.getStreamingUrl());
                prefsEditor.putString(PreferenceKey.DucsBucketId, ducsInfo.getBucketId());
            }
            prefsEditor.commit();
            logger.debug("updateDucsInfo", "New ducs token:" + (ducsInfo.getToken() != null ? "***" : null) + " transcodeUrl:" + ducsInfo.getTranscodeUrl() + " streamingUrl:" + ducsInfo.getStreamingUrl() + " bucketId:" + ducsInfo.getBucketId());
        }
    }

    /**
     * Stores the whole object under a single key. Null is ignored, so this method cannot remove
     * stored hub info.
     */
    public static void updateHubInfo(HubInfosDto hubInfo) {
        if (hubInfo != null) {
            PreferencesManager.PreferencesEditor prefsEditor = PreferencesManager.getInstance().edit();
            prefsEditor.putSerializable(PreferenceKey.HubInfo, hubInfo);
            prefsEditor.commit();
            logger.debug("updateHubInfo", "New " + hubInfo);
        }
    }

    /**
     * Clear ducs info from preferences
     */
    public void clear() {
        // Removes only the four values that getDucsInfo reads and leaves HubInfo in place. The
        // next getDucsInfo will therefore trigger a session check.
        logger.debug("clear", "Remove ducs info");
        PreferencesManager.PreferencesEditor prefsEditor = PreferencesManager.getInstance().edit();
        prefsEditor.remove(PreferenceKey.TranscodeToken);
        prefsEditor.remove(PreferenceKey.TranscodeUrl);
        prefsEditor.remove(PreferenceKey.StreamingUrl);
        prefsEditor.remove(PreferenceKey.DucsBucketId);
        prefsEditor.commit();
    }
}
