/*
 * Loads the app's remote XML descriptors and the files they point to, keeping them in a local disk
 * cache through XmlObjectParser. Each get method reads only the cached copy, while the matching
 * fetch method with onlyCache false downloads and stores a file when it is not cached yet. Every
 * URL is built from baseUrl, which is read once from a string resource. preloadCache skips its
 * work when a refresh already completed that day; otherwise it clears the cache folder, downloads
 * the init descriptor and the files it lists, then caches application images and FAQ targets for
 * the device type, recording the day and loaded flag that needsUpdate checks only at the very end.
 */
package com.orange.fr.cloudorange.common.parsers;

import android.content.Context;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.EventType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

public class CloudContentLoader {


    private static final AppLogger LOG = AppLogger.forClass(CloudContentLoader.class);
    /**
     * Null when the resource string is not a valid URL; the methods below build URLs from it, by
     * string concatenation or, in downloadRelative, by URL resolution.
     */
    public final URL baseUrl;

    public CloudContentLoader() {
        URL url = null;
        try {
            String urlStr = MyCo.getAppContext().getString(R.string.initRequestURL);
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            LOG.error("", "", e);
        }
        this.baseUrl = url;
    }

    /**
     * Cache-only, so this is null when no init descriptor is cached, for example after
     * preloadCache cleared the folder but before it refetched.
     */
    public MagicDOM.magic getMagic() {
        MagicDOM.init init = getInit();
        return init == null ? null : init.magic;
    }

    public MagicDOM.init getInit() {
        return fetchInit(true);
    }

    public MagicDOM.init fetchInit(boolean onlyCache) {
        XmlObjectParser parser = new XmlObjectParser(MagicDOM.class);
        // Joined as plain text with no slash handling, so a base of B/ and a path of x.xml give
        // B/x.xml.
        String initUrl = baseUrl + MyCo.getAppContext().getString(R.string.initPathRequestURL);
        // The parser instantiates the inner class named by the XML root element; cast passes null
        // through but throws ClassCastException if the root maps to a different inner class.
        return MagicDOM.init.class.cast(parser.fetchObject(initUrl, onlyCache));
    }

    public MagicDOM.init fetchInitAndCacheFiles() {
        MagicDOM.init init = fetchInit(false);
        // Null when the download failed or the descriptor has no magic archive list, which
        // preloadCache treats as a failed refresh.
        if (init == null || init.magic == null || init.magic.archive == null) {
            return null;
        }
        for (MagicDOM.archive arc : init.magic.archive) {
            for (MagicDOM.file file : arc.file) {
                // Fragments containing Android are cached on every device; other fragments only
                // when the archive path matches the device type, with tablet meaning any
                // non-smartphone here.
                if(file.__content.contains("Android"))
                {
                    String applicationsFilesUrl = file.__content;
                    // downloadRelative goes through fetchBytes with onlyCache false, so the file
                    // lands in the cache folder; the returned bytes are discarded.
                    downloadRelative(applicationsFilesUrl);
                }
                else {
                // file content is url fragment
                if (arc.path.contains("Phone/FAQ") && DeviceInfo.isSmartphone()
                        || arc.path.contains("Tablet/FAQ") && !DeviceInfo.isSmartphone()) {
                    String faqsFileUrl = file.__content;
                    downloadRelative(faqsFileUrl);
                }
                }
            }
        }
        return init;
    }

    public ApplicationsDOM.applications getApplications(String file) {
        return fetchApplications(file, true);
    }

    public ApplicationsDOM.applications fetchApplications(String file, boolean onlyCache) {
        ApplicationsDOM.applications applications = null;
        String applicationBaseUrl = baseUrl.toString();
        // Rejects null, empty and the literal text null, leaving applications null so only the
        // error log below runs.
        if (file != null && !file.equals("") && !file.equals("null")) {
            XmlObjectParser parser = new XmlObjectParser(ApplicationsDOM.class);
            String url = applicationBaseUrl + file;
            applications = ApplicationsDOM.applications.class.cast(parser.fetchObject(url, onlyCache));
        }
        // An empty list is logged as an error but still returned, so callers must check the list
        // as well as the object.
        if (applications == null || applications.application == null || applications.application.size() == 0) {
            LOG.error("getApplications", "Found 0 application from path '" + file + "'");
        } else {
            LOG.info("getApplications", "Found " + applications.application.size() + " application from path '" + file + "'");
        }
        return applications;
    }

    /**
     * Downloads the index if it is not cached, then every image and screenshot it names, each
     * resolved next to the index file.
     */
    public void cacheApplicationImages(String file) {
        ApplicationsDOM.applications applications = fetchApplications(file, false);
        if (applications == null || applications.application == null) {
            return;
        }
        for (ApplicationsDOM.application application : applications.application) {
            for (ApplicationsDOM.image image : application.image) {
                if (image.__content != null) {
                    // replaceAll takes a regex, so the dot matches any character; stripping the
                    // index name leaves the directory prefix, e.g. Apps/index.xml with icon.png
                    // gives Apps/icon.png.
                    String imageUrl = file.replaceAll("index.xml", "");
                    downloadRelative(imageUrl + image.__content);
                }
            }
            for (ApplicationsDOM.screenshot screenshot : application.screenshot) {
                if (screenshot.__content != null) {
                    String screenshotUrl = file.replaceAll("index.xml", "");
                    downloadRelative(screenshotUrl + screenshot.__content);
                }
            }
        }
    }

    public FaqsDOM.faqs getFaqs() {
        MagicDOM.magic magic = getMagic();
        if (magic != null) {
            for (MagicDOM.archive arc : magic.archive) {
                // Application archives are skipped; the first archive matching the device type
                // wins, and only its first file is read, so that list must not be empty.
                if (!arc.path.contains("Android/Applications")) {
                    // file content is url fragment
                    if (arc.path.contains("Phone/FAQ") && DeviceInfo.isSmartphone()) {
                        String faqsFileUrl = arc.file.get(0).__content;
                        return getFaqsFromPath(faqsFileUrl);
                    } else if (arc.path.contains("Tablet/FAQ") && DeviceInfo.isLargeDevice()) {
                        String faqsFileUrl = arc.file.get(0).__content;
                        return getFaqsFromPath(faqsFileUrl);
                    }
                }
            }
        }
        return null;
    }

    public FaqsDOM.faqs getFaqsFromPath(String file) {
        return fetchFaqs(file, true);
    }

    public FaqsDOM.faqs fetchFaqs(String file, boolean onlyCache) {
        XmlObjectParser parser = new XmlObjectParser(FaqsDOM.class);
        String url = baseUrl + file;
        return FaqsDOM.faqs.class.cast(parser.fetchObject(url, onlyCache));
    }

    public FaqDOM.faq getFaq(String file) {
        return fetchFaq(file, true);
    }

    public FaqDOM.faq fetchFaq(String file, boolean onlyCache) {
        XmlObjectParser parser = new XmlObjectParser(FaqDOM.class);
        return FaqDOM.faq.class.cast(parser.fetchObject(baseUrl + file, onlyCache));
    }

    public void cacheFaqFiles(String file) {
        FaqsDOM.faqs faqs = fetchFaqs(file, false);
        if (faqs == null || faqs.faq == null) {
            return;
        }
        for (FaqsDOM.faq faq : faqs.faq) {
            URL url;
            try {
                // Each lien must be an absolute URL since no base is applied; a malformed one is
                // logged and the loop moves on.
                url = new URL(faq.lien);
                downloadBytes(url);
            } catch (MalformedURLException e) {
                LOG.error("", "", e);
            }

        }
    }

    public byte[] downloadBytes(URL url) {
        byte[] data = null;
        // The network check comes first, so offline this returns null even for a cached file;
        // online, fetchBytes still prefers the cached copy over a new download.
        if(!NetworkHelper.isNetworkAvailable ()) {
            LOG.debug("[getObjectFromUrl] Connexion is OffLine !");
            return null;
        }
        try {
            data = XmlObjectParser.fetchBytes(url.toString(), false);
        } catch (Exception e) {
            LOG.error("", "", e);
        }
        return data;
    }

    public byte[] downloadRelative(String file) {
        byte[] data = null;
        try {
            // Resolved with URL(base, spec) rules: a relative fragment replaces the last segment
            // of baseUrl's path, a leading slash replaces the whole path, and an absolute URL is
            // used as is.
            URL url = new URL(baseUrl, file);
            data = downloadBytes(url);
        } catch (IOException e) {
            LOG.error("", "", e);
        }
        return data;
    }

    /**
     * Returns true only when the whole refresh ran; false when today's cache is current or when
     * the init descriptor or its magic section could not be loaded, the latter two also
     * broadcasting REQUEST_MAGIC_ERROR.
     */
    public static boolean preloadCache() {
        Context context = MyCo.getAppContext();
        PreferencesManager prefs = PreferencesManager.getInstance();

        if(!CloudContentLoader.needsUpdate(context)){
            LOG.debug("asyncPreload", "Cache has been updated this day");
            return false;
        }

        // Nettoyer le cache
        LOG.debug("asyncPreload", "Cache hasn't been updated so, we delete it and create the new one");
        // Clearing comes before the download, so a failed refresh leaves an empty cache and, with
        // the stored date unchanged, the next call retries.
        StorageUtils.clearInitFolder ();

        // 1-
        CloudContentLoader loader = new CloudContentLoader();
        MagicDOM.init init = loader.fetchInitAndCacheFiles();
        boolean networkTransactOK = false;
        if(init == null){
            LOG.error("asyncPreload", "init is null");
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.REQUEST_MAGIC_ERROR)));
            return false;
        }

        //Info
        final PreferencesManager.PreferencesEditor updateUrlWebappOrange = prefs.edit ();
        // Committed before the magic null check, so this value is kept even when the refresh then
        // fails.
        updateUrlWebappOrange.putString(PreferenceKey.UrlWebappOrangeMail, init.info.value.__content ) ;
        updateUrlWebappOrange.commit ();

        // 2-
        MagicDOM.magic magic = init.magic;
        if(magic == null){
            LOG.error("asyncPreload", "magic init is null");
            TopicBroadcaster.getInstance().broadcastMessage(new TopicMessage("notification", new TopicPayload(null, EventType.REQUEST_MAGIC_ERROR)));
            return false;
        }



        for (MagicDOM.archive arc : magic.archive) {
            if (arc.path.contains("Android/Applications")) {
                // Only the first file of each archive is followed; application archives are cached
                // whatever the device type.
                String applicationsFileUrl = arc.file.get(0).__content;
                loader.cacheApplicationImages(applicationsFileUrl);
            } else {
                if (arc.path.contains("Phone/FAQ") && DeviceInfo.isSmartphone()) {
                    String faqsFileUrl = arc.file.get(0).__content;
                    loader.cacheFaqFiles (faqsFileUrl);
                } else if (arc.path.contains("Tablet/FAQ") && DeviceInfo.isLargeDevice()) {
                    String faqsFileUrl = arc.file.get(0).__content;
                    loader.cacheFaqFiles(faqsFileUrl);
                }
            }
        }

        // je stocke la date du jour car je viens de mettre a jour le cache
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, which does not matter because this string is only compared
        // for equality with one built the same way in needsUpdate.
        String strDate = calendar.get(Calendar.DAY_OF_MONTH ) + "-" +calendar.get(Calendar.MONTH)+ "-"+calendar.get(Calendar.YEAR);
        final PreferencesManager.PreferencesEditor preferencesEditor = prefs.edit();
        preferencesEditor.putString(PreferenceKey.LastInitDate, strDate);
        // Written together with the date, so needsUpdate sees both only after every step above
        // succeeded.
        preferencesEditor.putBoolean(PreferenceKey.MagicIsLoad, true);
        preferencesEditor.commit();

        networkTransactOK = true;
        return networkTransactOK;
    }

    /** Returns true when the cache was not fully loaded today. **/
    public static boolean needsUpdate(Context context) {
        PreferencesManager prefs = PreferencesManager.getInstance();
        String lastUpdate = prefs.getString(PreferenceKey.LastInitDate, "");
        Calendar calendar = Calendar.getInstance();
        String currentDate = calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.YEAR);
        LOG.info("needUpdateDashboardApplicationsItems", "Last magic update : " + lastUpdate);
        // True when the stored day differs from today, when no day is stored, or when MagicIsLoad
        // was never set true.
        return !currentDate.equalsIgnoreCase(lastUpdate) || !prefs.getBoolean(PreferenceKey.MagicIsLoad, false);
    }


}
