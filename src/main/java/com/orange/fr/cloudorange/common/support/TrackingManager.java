/*
 * Records analytics events for the app's screens and user actions, and sends each one to comScore,
 * to Capptain or to both, as a tag table read from a raw resource directly. The singleton is built
 * lazily: it sets the comScore labels, loads the tags and reads the tracking preference before
 * first use. Every public track method builds a slash-separated key and passes it to sendTrack,
 * which normalizes the key, looks up its tag and calls comScore view/hidden or a Capptain session
 * event/activity. Many keys are built from shared navigation state (basePath, viewType, suffix)
 * that screen methods set and later action methods reuse, so the order of calls decides the key
 * sent. That state is written to and read from a Bundle through the save/restore hooks.
 */
package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.comscore.analytics.comScore;
import com.comscore.utils.TransmissionMode;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.SynchroStatus;
import com.orange.fr.cloudorange.common.dto.AccountInfo;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.DeepLinkTarget;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * SINGLETON
 * Classe de gestion du tracking sur les écrans de l'application
 * utilise comScore et Capptain
 */
public class TrackingManager extends BaseRestoreManager
{

    private static final AppLogger log = AppLogger.forClass(TrackingManager.class);

    /**
     * Holds the single instance; it stays null until the first getInstance call creates and
     * initializes it.
     */
    private static TrackingManager instance = null;


    /**
     * Last part of a composed key, placed after basePath and viewType. Menu, share, one-file and
     * sync methods add segments to it, and setParentPath cuts segments off, so it works like a
     * stack of path segments that later calls depend on.
     */
    private String                suffix              = "";
    /**
     * Position of the file last shown in one-file view. -1 means no earlier position, so
     * trackOneFileNavigation only records the first position it receives and sends no next/prev
     * event.
     */
    private int                   oneFilePosition     = -1;
    /**
     * Read from preferences at init, with true as the default. When false, sendTrack drops every
     * event before looking up its tag.
     */
    private boolean               trackingActive;
    /**
     * Set when a Capptain activity is started for a View tag, so onExitForeground ends a Capptain
     * activity only when one has been started since the last exit.
     */
    private boolean               capptainActivityOpen = false;

    //State data
    private PathType              basePath            = PathType.NOT_DEFINED;
    /**
     * Second key segment, placed after basePath (declared just above). Both start as NOT_DEFINED,
     * whose empty path adds nothing to a key.
     */
    private ViewType              viewType            = ViewType.NOT_DEFINED;


    /**
     * Tag table keyed by the normalized event key (lower-cased, one trailing slash removed).
     * loadTags fills it once. If the resource has duplicate keys, the last line read wins.
     */
    private HashMap<String, TrackingTag>  tags = new HashMap<>();

    /**
     * Static value read and written only through getMode/setMode. It is not part of the state that
     * saveManagerState writes.
     */
    private static DeepLinkTarget  mode                   = DeepLinkTarget.None;


    // Getter and Setter

    /**
     * Accède à la propriété qui contient l'instance unique de la classe TrackingManager (Singleton)
     */
    public static synchronized TrackingManager getInstance()
    {
        // The method is synchronized, so concurrent first calls create only one instance. init
        // runs inside the same lock, so the comScore labels, the tags and the preference are set
        // before any caller gets the instance.
        if (instance == null)
        {
            instance = new TrackingManager();
            instance.init(MyCo.getAppContext());
        }
        return instance;
    }

    /**
     * Remove last slash
     */
    private String trimTrailingSlash(String s)
    {
        // A null string is returned unchanged, and only one trailing slash is removed: "/home/"
        // gives "/home", "/a//" gives "/a/". Callers then call toLowerCase, so a null key throws
        // there.
        if(s == null)
        {
            s = null;
        }
        else if(s.endsWith("/"))
        {
            s = s.substring(0, s.length() -1);
        }
        return s;
    }

    /**
     * comScore is set up first, then the tag table is filled, then the enable flag is read. A
     * tracking call needs all three to be done before it can send anything.
     */
    private void init(Context context)
    {
        //init comscore
        initComScore(context);

        loadTags(context);

        // If the preference has never been stored, tracking defaults to on.
        trackingActive = PreferencesManager.getInstance().getBoolean(PreferenceKey.SendTraking, true);
        log.error("init", "isActive:" + trackingActive);
    }

    /**
     * Parses the tag resource line by line. Each line holds the fields key;action;title;comScore
     * flag;Capptain flag, separated by semicolons.
     */
    private void loadTags(Context context)
    {
        log.info("loadtags", "load tags");
        // The stream comes from the raw resource tracking_tags and is closed in the finally block,
        // whether parsing ends normally or with an exception.
        InputStream   inputStream = context.getResources().openRawResource(R.raw.tracking_tags);
        BufferedReader reader     = new BufferedReader(new InputStreamReader(inputStream));
        try
        {
            String  line;
            // Reading stops at end of stream. An IOException partway through keeps the tags read
            // so far.
            while( ( line=reader.readLine() ) != null)
            {
                // String.split drops trailing empty fields, so a line ending in ";;" yields fewer
                // than five values and is skipped by the length check below. An empty line yields
                // a single empty field.
                String[] values=line.split(";");
                // values[0] : key  values[1] : action  values[2] : tag title  values[3] : comscore  values[4] : capptain

                if(!values[0].contains("atos"))
                {
                    // Lines whose first field contains "atos" are ignored before this check. Lines
                    // with fewer than five fields are skipped without any log.
                    if(values.length >= 5)
                    {
                        // The key is normalized the same way sendTrack normalizes lookups, so
                        // "/Home/Cloud/" in the file matches a call with "/home/cloud".
                        String key = trimTrailingSlash(values[0]).toLowerCase();
                        log.trace("loadtags", "add tag " + key + ";" + values[1] + ";" + values[2] + " comscore:" + values[3] + " capptain:" + values[4]);
                        // A channel is enabled only by the exact text "1"; "true" or " 1" leave it
                        // off. An action text that parseAction does not recognize becomes Unknown,
                        // which both send methods only log.
                        tags.put(key, new TrackingTag(values[2], ActionType.parseAction(values[1]), values[3].equals("1"), values[4].equals("1")));
                    }
                }
            }
        } catch (IOException e)
        {
            // Tags already added stay usable. The rest of the file is not read.
            log.error("ioexception for parsing tracking_tags");
        } finally
        {
            try
            {
                // Closing the raw stream here also ends the reader that wraps it. A failure while
                // closing is only logged.
                inputStream.close();
            } catch (IOException e)
            {
                log.error("ioexception for parsing tracking_tags");
            }
        }
    }

    //====================================
    // COMSCORE
    //====================================

    /**
     * Initialise le composant de tracking comscore.
     */
    private void initComScore(Context context)
    {
        // Any exception during comScore setup is logged and swallowed, so getInstance still
        // finishes building the singleton.
        try
        {
            // The application context is used rather than the caller's context.
            comScore.setAppContext(context.getApplicationContext());
            comScore.setLabel("c2", "COMSCORE_C2_ID");
            comScore.setLabel("ns_ap_an", context.getString(R.string.app_name_long));
            comScore.setLabel("ns_site", MyCo.getAppContext().getString(R.string.comScoreAppId));

            // Only live transmission is allowed, in comScore's PIGGYBACK mode; offline
            // transmission is turned off.
            comScore.allowLiveTransmission(TransmissionMode.PIGGYBACK);
            comScore.allowOfflineTransmission(TransmissionMode.DISABLED);

            // Ajout des labels de tracking spécifiques à l'application
            setUserType(UserJourneyManager.getInstance().getUserType());
            // With no initial mobile account, the storage type is passed as null, which clears the
            // storage label.
            AccountInfo initMobile = UserJourneyManager.getInstance().getInitMobile();
            setStorageType(initMobile != null ? initMobile.getAccountType() : null);
            updateCacheLabel();

            // In Debug builds the version label gets "-prod" added, so version name V is sent as
            // "V-prod". Other builds send the plain version name.
            if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
            {
                String appVerFlavor = CloudUtils.getAppVersionName() + "-prod";
                log.trace("initComscore", "Label occ_app_ver : " + appVerFlavor);
                comScore.setLabel("occ_app_ver", appVerFlavor);
            } else
            {
                comScore.setLabel("occ_app_ver", CloudUtils.getAppVersionName());
            }

            // Application embarquée : application système non installée depuis le store
            boolean isEmbedded = CloudUtils.isSystemApp() && !CloudUtils.isInstalledFromStore();

            // Embedded means a system app that was not installed from the store. Only the two
            // fixed strings are ever sent for this label.
            log.debug("initComscore", "Label isEmbedded : " + (isEmbedded ? "embedded" : "notembedded"));
            comScore.setLabel("occ_app_origin", isEmbedded ? "embedded" : "notembedded");

        } catch (Exception ex)
        {
            log.error("initComscore", "Error during initComscore", ex);
        }
    }

    /**
     * Gere le type d'offre à  affecter.
     * Si les carecteristiques sont vide le label est supprimer
     */
    public void setUserType(AccountInfo.OfferCategory offerCategory)
    {
        // A null category, or one not handled by the switch, clears the client-type label instead
        // of leaving an old value.
        if (offerCategory == null)
        {
            resetUserType();

        } else
        {
            log.trace("setUserType", "userType : " + offerCategory);

            switch (offerCategory)
            {
                case I:
                    comScore.setLabel("occ_client_type", "I");
                    break;
                case M:
                    comScore.setLabel("occ_client_type", "M");
                    break;
                case I_M:
                    comScore.setLabel("occ_client_type", "I+M");
                    break;
                default:
                    resetUserType();
                    break;
            }
        }
    }

    public void setStorageType(AccountInfo.AccountType storagePath)
    {
        // Works like setUserType: null or an unhandled account type clears the label.
        if (storagePath == null)
        {
            resetStorageType();
        }
        else
        {
            log.trace("setStorageType", "storageType : " + storagePath);

            // CLOUD is sent as "cloud" and CLOUD_PLUS as "hubcloud".
            switch (storagePath)
            {
                case CLOUD:
                    comScore.setLabel("occ_storage_type", "cloud");
                    break;
                case CLOUD_PLUS:
                    comScore.setLabel("occ_storage_type", "hubcloud");
                    break;
                default:
                    resetStorageType();
                    break;
            }
        }
    }

    public void setComScoreId(String comScoreId)
    {
        log.trace("setComScoreId", "comScoreId : "+comScoreId);
        // The "mscs" label carries the given id. trackWelcome and trackChangeAccount clear it
        // through resetComScoreId.
        comScore.setLabel("mscs", comScoreId);
    }

    public void resetComScoreId()
    {
        log.trace("resetComScoreId");
        // Sets the label to null, the same way the other reset methods clear their labels.
        comScore.setLabel("mscs", null);
    }

    /**
     * Met à jour le label de la taille du cache utilisé
     */
    public void updateCacheLabel()
    {
        // Integer division rounds down to whole megabytes: 5,500,000 bytes / 1,048,576 gives 5,
        // and any cache under 1 MiB is sent as "0".
        long size = CacheManager.getInstance().getUsedCacheSize() / (1024*1024); // Conversion en Mo

        log.info("initComscore", "Label occ_app_cache: " + size+ "Mo");
        comScore.setLabel("occ_app_cache", String.valueOf(size));
    }

    public void resetUserType()
    {
        log.trace("resetUserType");
        comScore.setLabel("occ_client_type", null);
    }

    public void resetStorageType()
    {
        log.trace("resetStorageType");
        comScore.setLabel("occ_storage_type", null);
    }

    /**
     * Sends with no extras and no activity. If the key's tag is a Capptain View, sendCapptainTrack
     * reaches its null-activity branch.
     */
    public void trackPage(String pageName)
    {
        sendTrack(pageName, null, null);
    }

    /**
     * Envoie un evenement de type page avec des extras.
     *
     * @param pageName le nom de l'event
     * @param extras   les extras
     */
    public void trackPageWithExtras(String pageName, Bundle extras)
    {
        // Same as trackPage but passes a Bundle, which only Capptain receives; comScore gets the
        // tag title alone.
        sendTrack(pageName, extras, null);
    }

    /**
     * Send an event to comScore and Capptain (according to tracking_tags)
     *
     * @param key the event key
     * @param extras = extra data
     */
    public void sendTrack(String key, Bundle extras, final Activity activity)
    {
        // Every failure during lookup or dispatch ends in the catch below.
        try
        {
            // When tracking is off, the key is not even looked up, so disabled tracking never logs
            // unknown tags.
            if(trackingActive)
            {
                // Normalized like the keys in loadTags: "/Home/Cloud/" looks up "/home/cloud".
                TrackingTag tag = tags.get(trimTrailingSlash(key).toLowerCase());
                // An unknown key is logged and nothing is sent to either service.
                if(tag == null)
                {
                    //error tag inconnu
                    log.error("sendTrack", "Tag not found : " + key);
                }
                else
                {
                    log.trace("sendTrack", "Send to comScore:"+tag.isComScore() + "/capptain:" + tag.isCapptain() + " "+tag.toString());
                    // The two checks are independent, so one tag can go to comScore, to Capptain,
                    // to both or to neither.
                    if(tag.isComScore())
                    {
                        sendComScoreTrack(tag);
                    }
                    if(tag.isCapptain())
                    {
                        sendCapptainTrack(tag, extras, activity);
                    }
                }
            }
        } catch (Exception e)
        {
            // In Debug builds any failure, including the null-activity IllegalArgumentException
            // from sendCapptainTrack, is rethrown wrapped in a RuntimeException. Other builds only
            // log it.
            if(DebugUtils.getDebugMode() == BuildEnvironment.Debug)
            {
                throw new RuntimeException(e);
            }
            log.info("Error in sendTrack", e);
        }
    }

    /**
     * Send a track To comScore
     */
    private void sendComScoreTrack(TrackingTag tag)
    {
        // comScore receives a single label, "name", holding the tag title, never the raw key.
        HashMap<String,String> comscoreLabels = new HashMap<>();
        comscoreLabels.put("name", tag.getName());
        // Hidden tags become comScore hidden events and View tags become view events. Unknown
        // actions send nothing and are logged.
        if(tag.getAction() == ActionType.Hidden)
        {
            comScore.hidden(comscoreLabels);
        }
        else if(tag.getAction() == ActionType.View)
        {
            comScore.view(comscoreLabels);
        }
        else
        {
            log.error("sendTrackToComscore", "Action unknown");
        }
    }

    /**
     * Send a track to capptain
     * @param activity mandatory if tag is a page
     */
    private void sendCapptainTrack( TrackingTag tag, Bundle extras, final Activity activity)
    {
        if(extras != null)
        {
            log.trace("sendTrackToCapptain", "Send to capptain with extras : " + extras);
        }

        // Hidden tags become Capptain session events that carry the extras. No activity is needed
        // for this branch.
        if(tag.getAction() == ActionType.Hidden)
        {
            CapptainAgent.getInstance(MyCo.getAppContext()).sendSessionEvent(tag.getName(), extras);
        }
        else if(tag.getAction() == ActionType.View)
        {
            // A View tag with no activity throws in Debug builds. In other builds it is logged and
            // execution continues to startActivity below with the null activity.
            if(activity == null){
                if(DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                {
                    throw new IllegalArgumentException("CapptainAgent.startActivity but activity is null !");
                }
                else
                {
                    log.error("sendTrackToCapptain", "CapptainAgent.startActivity but activity is null !");
                }
            }
            log.trace("sendTrackToCapptain", "Capptain activity started");
            // The flag is set before startActivity, so onExitForeground ends the activity even if
            // it was started only moments before.
            capptainActivityOpen = true;
            CapptainAgent.getInstance(MyCo.getAppContext()).startActivity(activity, tag.getName(), extras);
        }
        else
        {
            log.error("sendTrackToComscore", "Action unknown");
        }
    }

    public void onEnterForeground()
    {
        // Passes the foreground change to comScore only; Capptain needs nothing on entry.
        comScore.onEnterForeground();
    }

    public void onExitForeground()
    {
        // The flag is cleared before endActivity, so a second exit without a new View tag does not
        // end a Capptain activity again. comScore is notified in both cases.
        if(capptainActivityOpen)
        {
            log.trace("onPauseActivity", "Capptain activity ended");
            capptainActivityOpen = false;
            CapptainAgent.getInstance(MyCo.getAppContext()).endActivity();
        }
        comScore.onExitForeground();
    }

    //Categories

    /**
     * Track vlc error (not installed ...)
     */

    public void trackVlcError()
    {
        // Fixed key that does not depend on the navigation state.
        trackPage("HUBerror_vlc");
    }

    /**
     * Track tree view loading error
     */
    public void trackLoadingTreeViewError()
    {
        // Built from the current state. With basePath ALL_MY_FILES_PATH and viewType TREEVIEW the
        // key is "/home/allmycloud/treeview/HUBerror_loadingtreeview".
        trackPage(basePath.getPath()+viewType.getPath()+"HUBerror_loadingtreeview");
    }

    /**
     * Track file loading error in one file view
     */
    public void trackFileLoadingError(ErrorType errorType, MediaType mediaType)
    {
        // The media label and the error path are joined with "_". For example, NOT_FOUND ends the
        // key with "HUBerror_loading" + label + "_notfound".
        trackPage(basePath.getPath()+viewType.getPath()+"one file view/HUBerror_loading" + mediaType.getLabel() + "_" + errorType.getPath());
    }

    public void trackElectedHub(final Activity activity)
    {
        // Passes the activity because the tag for this key may start a Capptain activity.
        sendTrack("/eligibility/electedHUB/", null, activity);
    }

    /**
     * Track Subscribe Confirm
     */
    public void trackSubscribeConfirm(boolean isError, final Activity activity)
    {
        // The error key is sent with the activity. The success key goes through trackPage without
        // one.
        if (isError)
        {
            sendTrack("/eligibility/eligible/subscribe/confirm/error", null, activity);
        } else
        {
            trackPage("/eligibility/eligible/subscribe/confirm/ok");
        }
    }

    /**
     * Track Cloud on Home
     */
    public void trackCloudClick(final Activity activity)
    {
        sendTrack("/home/cloud/click", null, activity);
    }

    /**
     * Track Hub on Home
     */
    public void trackHubClick(final Activity activity)
    {
        sendTrack("/home/HUB/click", null, activity);
    }

    public void trackHubActive(boolean active, final Activity activity)
    {
        // Writes the shared suffix, which later key-building methods such as trackMenu and
        // trackInfos read. active=true sends "/home/HUB/active".
        suffix = "";
        if (active)
        {
            suffix = "active";
        } else
        {
            suffix = "inactive";
        }
        sendTrack("/home/HUB/" + suffix, null, activity);
    }

    /**
     * Track Hub on Home
     */
    public void trackHubActivation(final Activity activity)
    {
        // Leaves suffix as "inactive/activationpage" after sending
        // "/home/HUB/inactive/activationpage".
        suffix = "inactive/activationpage";
        sendTrack("/home/HUB/" + suffix, null, activity);
    }


    /**
     * Track Hub state on Home
     */
    public void trackHub(final Activity activity)
    {
        sendTrack("/home/HUB/", null, activity);
    }

    /**
     * Track Cloud state on Home
     */
    public void trackCloud(final Activity activity)
    {
        sendTrack("/home/cloud/", null, activity);
    }

    /**
     * All My Cloud on Home
     */
    public void trackAllMyCloudClick()
    {
        trackPage("/home/allmycloud/click");
    }

    public void showAllMyFiles()
    {
        // Sets the base for later events and clears suffix. viewType keeps its previous value, so
        // the next flat or tree view event sets it.
        basePath = PathType.ALL_MY_FILES_PATH;
        suffix = "";
        trackPage(basePath.getPath());
    }

    public void trackHomeFilter(Universe universe)
    {
        // Each universe sets a new basePath and a filter segment. The key, however, always starts
        // with ALL_MY_FILES_PATH: PHOTO with a FLATVIEW viewType sends
        // "/home/allmycloud/flatview/filterPhoto" and leaves basePath as PHOTO_PATH. Any universe
        // not listed is treated as documents.
        switch (universe)
        {
            case MY_DISK:
            basePath = PathType.ALL_MY_FILES_PATH;
            suffix = "filterAllFiles";
            break;

            case PHOTO:
            basePath = PathType.PHOTO_PATH;
            suffix = "filterPhoto";
            break;

            case VIDEO:
            basePath = PathType.VIDEO_PATH;
            suffix = "filterVideo";
            break;

            case MUSIC:
            basePath = PathType.MUSIC_PATH;
            suffix = "filterMusic";
            break;

            default:
            basePath = PathType.DOC_PATH;
            suffix = "filterDocument";
            break;
        }

        trackPage(PathType.ALL_MY_FILES_PATH.getPath()+viewType.getPath() + suffix);
        // The filter segment is cleared after sending, so it never leaks into later keys.
        suffix = "";
    }

    /**
     * Photo on All My Files
     */
    public void showPhotos()
    {
        // Same pattern as showAllMyFiles, for the photo base. showMusic, showVideos and
        // showDocuments below do the same with their own base paths.
        basePath = PathType.PHOTO_PATH;
        suffix = "";
        trackPage(basePath.getPath());
    }

    /**
     * Music on All My Files
     */
    public void showMusic()
    {
        basePath = PathType.MUSIC_PATH;
        suffix = "";
        trackPage(basePath.getPath());
    }

    /**
     * Video on All My Files
     */
    public void showVideos()
    {
        basePath = PathType.VIDEO_PATH;
        suffix = "";
        trackPage(basePath.getPath());
    }

    /**
     * Doc on All My Files
     */
    public void showDocuments()
    {
        basePath = PathType.DOC_PATH;
        suffix = "";
        trackPage(basePath.getPath());
    }

    public void trackFlatView(final Activity activity)
    {
        // Sets the view before building the key. After showPhotos this sends
        // "/home/photo/flatview/".
        viewType = ViewType.FLATVIEW;
        sendTrack(basePath.getPath() + viewType.getPath(), null, activity);
    }

    public void trackFlatViewClick()
    {
        viewType = ViewType.FLATVIEW;
        // Sets the same view as trackFlatView and sends "click" after it, for example
        // "/home/photo/flatview/click".
        trackPage(basePath.getPath() + viewType.getPath() + "click");
    }

    public void trackTreeView(final Activity activity, String treeView)
    {
        // Only the two exact strings change the view. Any other value keeps the previous viewType
        // and still sends.
        if (treeView.equals("univers.treeViewCloud"))
        {
            viewType = ViewType.TREEVIEW;
        } else if (treeView.equals("univers.treeViewHub"))
        {
            viewType = ViewType.HUBTREEVIEW;
        }
        sendTrack(basePath.getPath() + viewType.getPath(), null, activity);
    }

    public void trackTreeViewClick(String treeView)
    {
        if (treeView.equals("univers.treeViewCloud"))
        {
            viewType = ViewType.TREEVIEW;
        } else if (treeView.equals("univers.treeViewHub"))
        {
            viewType = ViewType.HUBTREEVIEW;
        }
        // Same view selection as trackTreeView, then sends, for example
        // "/home/allmycloud/treeview/click".
        trackPage(basePath.getPath() + viewType.getPath() + "click");
    }


    /**
     * Home with storage level param
     */
    public void trackHome(final Activity activity, String storageLevel, String storageCapacity, String storagePourcentage, Date lastUploadDate, Date lastSyncDate, boolean noSync)
    {
        // Sets the home state that trackGetMoreStorage, trackUpgradeAccount, trackSubscriptionPage
        // and trackIntentChooser check for. suffix is not reset here.
        basePath = PathType.HOME_PATH;
        viewType = ViewType.NOT_DEFINED;
        Bundle extras = new Bundle();
        // The storage values are always present in the extras, with missing values sent as empty
        // strings. The date extras are added only when a date is given.
        if (storageLevel != null)
            extras.putString("storagelevel", storageLevel);
        else
            extras.putString("storagelevel", "");
        if (storageCapacity != null)
            extras.putString("storagecapacity", storageCapacity);
        else
            extras.putString("storagecapacity", "");
        if (storagePourcentage != null)
            extras.putString("storagepourcentage", storagePourcentage);
        else
            extras.putString("storagepourcentage", "");

        String lastUpload = null;
        if(lastUploadDate != null)
        {
            // Dates are sent as year-month-day text from formatDate.
            lastUpload = formatDate(lastUploadDate);
            extras.putString("lastcontentadded", lastUpload);
        }

        String lastSync = null;
        if(lastSyncDate != null)
        {
            lastSync = formatDate(lastSyncDate);
            extras.putString("lastsynch", lastSync);
        }


        log.trace("homeDisplayed", "storageLevel:" + storageLevel + " lastUploadDate:" + lastUpload + " lastSyncDate:" + lastSync + " noSync:" + noSync);
        // "nosynch" is always included, whatever the other values are.
        extras.putBoolean("nosynch", noSync);


        sendTrack("/home/", extras, activity);
    }

    /**
     * Home with storage level param
     */
    public void trackHomeWithStorage(final Activity activity)
    {
        //get sync date
        SynchroStatus globalSyncStatus = SynchroStatusManager.getInstance().getGlobalStatus();

        // If the global sync state is Unknown, these defaults remain: no last-sync date, and
        // noSync true.
        Date lastSync = null;
        boolean noSync = true;
        if(globalSyncStatus.getSynchroState() != SyncStatus.Unknown)
        {
            lastSync = globalSyncStatus.getDateSynchroEnd();
            noSync = globalSyncStatus.getSynchroState() == SyncStatus.WaitingFirstSync;
            // A sync still waiting for its first run, or an end date equal to the epoch (0 ms), is
            // reported with no last-sync date.
            if(noSync || new Date(0L).equals(lastSync))
            {
                lastSync = null;
            }
        }

        //get upload date
        Date lastUploadDate = CacheProvider.getLastUploadDate();

        String storageLevel = null;
        String storagePourcentage = null;
        String storageCapacity = null;
        PreferencesManager preferences = PreferencesManager.getInstance();
        // -1 marks a missing preference, and a missing value is passed on as a null string.
        Long spaceUsed = preferences.getLong(PreferenceKey.AccountSpaceUsed, -1L);
        if(spaceUsed != -1)
        {
            storageLevel = spaceUsed.toString();
        }
        Long spaceMax = preferences.getLong(PreferenceKey.AccountSpaceMax, -1L);
        if(spaceMax != -1)
        {
            storageCapacity = spaceMax.toString();
        }
        // The percentage is computed only when the used size is known and the maximum is positive,
        // which avoids dividing by zero or by -1. Integer division rounds down: 999 used of 1000
        // gives "99".
        if(spaceUsed != -1 && spaceMax > 0)
        {
            storagePourcentage = Long.valueOf(spaceUsed * 100 / spaceMax).toString();
        }

        trackHome(activity, storageLevel, storageCapacity, storagePourcentage, lastUploadDate, lastSync, noSync);
    }

    /**
     * Settings
     */
    public void trackSettingsClick()
    {
        // Uses the settings path without changing basePath; trackSettings is the call that sets
        // it.
        trackPage(PathType.SETTINGS.getPath()+"click");
    }

    /**
     * Settings
     */
    public void trackSettings()
    {
        basePath = PathType.SETTINGS;
        trackPage(basePath.getPath());
    }

    /**
     * My Account on Settings
     */
    public void trackLogoutClick()
    {
        // Uses the account path directly and leaves the navigation state unchanged.
        // trackCredentialsClick does the same.
        trackPage(PathType.CREDENTIALS.getPath()+"logout");
    }

    /**
     * My Account on Settings
     */
    public void trackCredentialsClick()
    {
        trackPage(PathType.CREDENTIALS.getPath()+"click");
    }

    /**
     * Storage error on Credentials
     */
    public void trackStorageError(final Activity activity)
    {
        // Fixed key sent with the activity, so a Capptain View tag for it can start an activity.
        sendTrack("/home/account/HUBerror_storage", null, activity);
    }

    /**
     * Credentials on Settings
     */
    public void trackCredentials()
    {
        trackPage("/home/parameters/credentials");
    }

    /**
     * LegalInfo on Settings
     */
    public void trackLegalInfo()
    {
        trackPage("/home/parameters/legal info");
    }

    /**
     * LegalInfo on Settings
     */
    public void trackLegalInfoClick()
    {
        trackPage("/home/parameters/legal info/click");
    }

    /**
     * Cgu on Settings
     */
    public void trackCguClick()
    {
        trackPage("/home/parameters/CGU/click");
    }
    /**
     * Privacy Policy on Settings
     */
    public void trackPrivacy()
    {
        trackPage("/home/parameters/privacy");
    }
    /**
     * Cgu on Settings
     */
    public void trackCgu()
    {
        trackPage("/home/parameters/CGU");
    }

    /**
     * GlobalSettings on Settings
     */
    public void trackGlobalSettings()
    {
        trackPage("/home/parameters/global settings");
    }

    /**
     * GlobalSettings on Settings
     */
    public void trackGlobalSettingsClick()
    {
        trackPage("/home/parameters/global settings/click");
    }

    /**
     * More Cache on Settings
     */
    public void trackCacheMore()
    {
        trackPage("/home/parameters/global settings/cache/more");
    }

    /**
     * Less Cache on Settings
     */
    public void trackCacheLess()
    {
        trackPage("/home/parameters/global settings/cache/less");
    }

    /**
     * Empty Cache on Settings
     */
    public void trackEmptyCache()
    {
        trackPage("/home/parameters/global settings/CacheMemory/EmptyCache");
    }

    /**
     * OK Empty Cache on Settings
     */
    public void trackEmptyCacheOk()
    {
        trackPage("/home/parameters/global settings/CacheMemory/EmptyCache/Ok");
    }

    /**
     * Cancel Empty Cache on Settings
     */
    public void trackEmptyCacheCancel()
    {
        trackPage("/home/parameters/global settings/CacheMemory/EmptyCache/Cancel");
    }

    /**
     * LockCode on Settings
     */
    public void trackLockCodeClick()
    {
        trackPage("/home/parameters/lock code/click");
    }

    /**
     * LockCode on Settings
     */
    public void trackLockCode(final Activity activity)
    {
        sendTrack("/home/parameters/lock code/", null, activity);
    }

    /**
     * LockCode on Settings
     */
    public void trackLockCodeOn()
    {
        trackPage("/home/parameters/lock code/activation/ON");
    }

    /**
     * LockCode on Settings
     */
    public void trackLockCodeOff()
    {
        trackPage("/home/parameters/lock code/activation/OFF");
    }

    /**
     * ModifyLockCode on Settings
     */
    public void trackModifyLockCode()
    {
        trackPage("/home/parameters/lock code/modify lock code");
    }

    /**
     * Set isActive and send
     */
    public void setTrackingActive(boolean isActive)
    {
        // The order matters. When tracking is turned off, the OFF event is sent while
        // trackingActive is still true, so it is recorded. When tracking is turned on, the ON
        // event is sent after the flag is set. If tracking was already off, the OFF event is
        // dropped by sendTrack.
        if(isActive == false)
        {
            trackTrackingOff();
        }

        trackingActive = isActive;
        // Capptain is enabled or disabled together with the local flag. The preference itself is
        // not written here.
        CapptainAgent.getInstance(MyCo.getAppContext()).setEnabled(trackingActive);
        if(isActive)
        {
            trackTrackingOn();
        }
    }

    /**
     * Tracking On on Settings On Off
     */
    public void trackTrackingOn()
    {
        trackPage("/home/parameters/global settings/tracking/ON");
    }
    /**
     * Tracking Off on Settings On Off
     */
    public void trackTrackingOff()
    {
        trackPage("/home/parameters/global settings/tracking/OFF");
    }

    /**
     * Notification de cache plein
     */
    public void trackCacheFullNotification()
    {
        // The three cache-full keys below are fixed and do not depend on the navigation state.
        trackPage("/offlinecachefullnotification");
    }

    /**
     * Notification de cache plein - Ok
     */
    public void trackCacheFullOk()
    {
        trackPage("/offlinecachefullnotificationok");
    }

    /**
     * Notification de cache plein - Cancel
     */
    public void trackCacheFullCancel()
    {
        trackPage("/offlinecachefullnotificationcancel");
    }

    /**
     * Get More Storage
     */
    public void trackGetMoreStorage()
    {
        // The key depends on where the user is. Just after trackHome it is "/home/GetMoreStorage";
        // anywhere else it is "/home/account/morestorage".
        if(basePath == PathType.HOME_PATH)
        {
            trackPage(basePath.getPath()+"GetMoreStorage");
        }
        else
        {
            trackPage(PathType.CREDENTIALS.getPath()+"morestorage");
        }
    }

    /**
     * Upgrade
     */
    public void trackUpgradeAccount()
    {
        // Same rule as trackGetMoreStorage: "/home/UpgradeAccount" from home, otherwise
        // "/home/account/UpgradeAccount".
        if(basePath == PathType.HOME_PATH)
        {
            trackPage(basePath.getPath()+"UpgradeAccount");
        }
        else
        {
            trackPage(PathType.CREDENTIALS.getPath()+"UpgradeAccount");
        }
    }

    /**
     * More Storage on Credential
     */
    public void trackMoreStorage(final Activity activity)
    {
        // Sets the account/more-storage state and sends "/home/account/morestorage/notsubscribed".
        basePath = PathType.CREDENTIALS;
        viewType = ViewType.MORE_STORAGE;
        sendTrack(basePath.getPath() + viewType.getPath() + "notsubscribed", null, activity);
    }

    /**
     * Subscribe on Credential
     */
    public void trackSubscriptionPage(final Activity activity)
    {
        // From home or the account screen, the state becomes account/PREMIUM and
        // "/home/account/UpgradeAccount/notsubscribed" is sent. Elsewhere basePath becomes the
        // restricted or eligible path, chosen by UserJourneyManager, and viewType is left as it
        // was.
        if(basePath == PathType.HOME_PATH || basePath == PathType.CREDENTIALS)
        {
            basePath = PathType.CREDENTIALS;
            viewType = ViewType.PREMIUM;
            sendTrack(basePath.getPath() + viewType.getPath() + "notsubscribed", null, activity);
        }
        else
        {
            if(UserJourneyManager.getInstance().isUserRestricted())
            {
                basePath = PathType.RESTRICTED;
            }
            else
            {
                basePath = PathType.ELIGIBLE;
            }
            sendTrack(basePath.getPath(), null, activity);
        }
    }

    /**
     * Subscribe on Credential
     */
    public void trackSubscribeClick()
    {
        // The click key follows the path chosen by trackSubscriptionPage, for example
        // "/eligibility/eligible/subscribe" or
        // "/home/account/UpgradeAccount/notsubscribed/subscribe". Any other basePath sends
        // nothing.
        if(basePath == PathType.ELIGIBLE || basePath == PathType.RESTRICTED)
        {
            trackPage(basePath.getPath() + "subscribe");
        }
        else if(basePath == PathType.CREDENTIALS)
        {
            trackPage(basePath.getPath() + viewType.getPath() + "notsubscribed/subscribe");
        }
    }

    /**
     * Subscribe on Credential
     */
    public void trackSubscribeConfirmClick()
    {
        // Only sent from the eligibility paths, for example
        // "/eligibility/restricted/subscribe/confirm".
        if(basePath == PathType.ELIGIBLE || basePath == PathType.RESTRICTED)
        {
            trackPage(basePath.getPath() + "subscribe/confirm");
        }
    }

    /**
     * Cancel on Credential
     */
    public void trackCancelSubscription()
    {
        // ELIGIBLE sends "cancel", RESTRICTED sends "continue", and the account path sends the
        // notsubscribed cancel key. Any other basePath sends nothing.
        if(basePath == PathType.ELIGIBLE)
        {
            trackPage(basePath.getPath() + "cancel");
        }
        else if(basePath == PathType.RESTRICTED)
        {
            trackPage(basePath.getPath() + "continue");
        }
        else if(basePath == PathType.CREDENTIALS)
        {
            trackPage(basePath.getPath() + viewType.getPath() + "notsubscribed/cancelsubscription");
        }
    }

    /**
     * Subscribe Result
     */
    public void trackSubscriptionResult(UserJourneyManager.SubscribeResult subscribeResult, final Activity activity)
    {
        // Success and error results from the eligibility paths are reported under the account
        // UpgradeAccount path. From other paths the current basePath and viewType are used.
        // AcceptingCGUError is reported like Error. AlreadySubscribed always uses the current
        // state, for example "/eligibility/eligible/alreadysubscribed".
        switch (subscribeResult)
        {
            case Succeed:
                if(basePath == PathType.ELIGIBLE || basePath == PathType.RESTRICTED)
                {
                    sendTrack(PathType.CREDENTIALS.getPath() + ViewType.PREMIUM.getPath() + "notsubscribed/subscribe/ok", null, activity);
                }
                else
                {
                    sendTrack(basePath.getPath() + viewType.getPath() + "notsubscribed/subscribe/ok", null, activity);
                }
                break;
            case AcceptingCGUError:
            case Error:
                if(basePath == PathType.ELIGIBLE || basePath == PathType.RESTRICTED)
                {
                    sendTrack(PathType.CREDENTIALS.getPath() + ViewType.PREMIUM.getPath() + "notsubscribed/subscribe/error", null, activity);
                }
                else
                {
                    sendTrack(basePath.getPath() + viewType.getPath() + "notsubscribed/subscribe/error", null, activity);
                }
                break;
            case AlreadySubscribed:
                sendTrack(basePath.getPath() + viewType.getPath() + "alreadysubscribed", null, activity);
                break;
            default:
                break;
        }
    }

    /**
     * Notification - Storage full (100%)
     */
    public void trackStorageFullWarning(final Activity activity)
    {
        // The storage warning keys below are fixed and leave the navigation state unchanged.
        sendTrack("/home/storage/100percentstoragewarning", null, activity);
    }

    /**
     * Notification - Storage full (100%), user pressed cancel
     */
    public void trackStorageFullCancel()
    {
        trackPage("/home/storage/100percentstoragewarning/morestorage/cancelsubscription");
    }

    /**
     * Notification - Storage full (100%), user pressed subscribe
     */
    public void trackStorageFullSubscribe()
    {
        trackPage("/home/storage/100percentstoragewarning/morestorage/subscribe");
    }

    /**
     * Notification - Storage almost full (80%)
     */
    public void trackStorageWarning80(final Activity activity)
    {
        sendTrack("/home/storage/80percentstoragewarning", null, activity);
    }

    /**
     * offline on Home
     */
    public void trackOfflineClick()
    {
        // Uses the offline path without changing state; trackOffline is the call that sets it.
        trackPage(PathType.OFFLINE.getPath()+"click");
    }

    /**
     * offline on Offline View
     */
    public void trackOffline(final Activity activity)
    {
        // Sets the offline file-list state and sends "/home/offlinemode/filelist/".
        basePath = PathType.OFFLINE;
        viewType = ViewType.OFFLINE_FILE_LIST;
        sendTrack(basePath.getPath() + viewType.getPath(), null, activity);
    }

    /**
     * offline on Offline View
     */
    public void trackOfflineInfo(final Activity activity)
    {
        // Uses basePath only, so after trackOffline it sends "/home/offlinemode/info".
        sendTrack(basePath.getPath() + "info", null, activity);
    }

    /**
     * offline on Offline View
     */
    public void trackOfflineNeedWifi()
    {
        // After trackOffline this is "/home/offlinemode/filelist/errorneedwifi".
        // trackOfflineLoadingError follows the same pattern.
        trackPage(basePath.getPath() + viewType.getPath() + "errorneedwifi");
    }

    /**
     * offline on Offline View
     */
    public void trackOfflineLoadingError()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "errorloading");
    }

    /**
     * Trash on Menu
     */
    public void trackTrashClick()
    {
        // Builds the key with the TRASH view but does not store it, for example
        // "/home/photo/menu/trash/click".
        trackPage(basePath.getPath() + ViewType.TRASH.getPath() + "click");
    }

    /**
     * Trash view
     */
    public void trackTrash(final Activity activity)
    {
        // Stores TRASH as the view, so the move and delete methods take their trash branch from
        // now on.
        viewType = ViewType.TRASH;
        sendTrack(basePath.getPath() + viewType.getPath(), null, activity);
    }

    /**
     * Menu
     */
    public void trackMenu()
    {
        // Includes the current suffix. With the photo flat view and an empty suffix it sends
        // "/home/photo/flatview/menu/"; in one-file view it sends ".../one file view/menu/".
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "menu/");
    }

    public void trackListMode()
    {
        // Display-mode keys use basePath and viewType but ignore suffix.
        trackPage(basePath.getPath() + viewType.getPath() + "display/list mode");
    }

    public void trackThumbnailMode()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "display/thumbnail mode");
    }

    /**
     * Add Files on Menu / flatview
     */
    public void trackAddMenu()
    {
        // Home sends "/home/addFile". Each file base first sends the menu event and then its own
        // add key, for example "/home/photo/flatview/menu/add photo/". Any other basePath sends
        // nothing.
        switch (basePath)
        {
            case HOME_PATH:
            trackPage(basePath.getPath() + "addFile");
            break;
            case ALL_MY_FILES_PATH:
            trackMenu();
            trackPage(basePath.getPath() + viewType.getPath() + "menu/add file/");
            break;
            case PHOTO_PATH:
            trackMenu();
            trackPage(basePath.getPath() + viewType.getPath() + "menu/add photo/");
            break;
            case VIDEO_PATH:
            trackMenu();
            trackPage(basePath.getPath() + viewType.getPath() + "menu/add video/");
            break;
            case MUSIC_PATH:
            trackMenu();
            trackPage(basePath.getPath() + viewType.getPath() + "menu/add music/");
            break;
            case DOC_PATH:
            trackMenu();
            trackPage(basePath.getPath() + viewType.getPath() + "menu/add document/");
            break;
        }
    }

    /**
     * Add Files on Menu / flatview
     */
    public void trackIntentChooser(int selection)
    {
        // Only acts while on home with no view selected. Selection 0 is media and 1 is other
        // files; any other value is logged.
        if (basePath == PathType.HOME_PATH && viewType == ViewType.NOT_DEFINED)
        {
            switch (selection)
            {
                case 0:
                    trackAddFileMedia();
                    break;

                case 1:
                    trackAddFileOther();
                    break;

                default:
                    log.warn("intentChooserSelection", "Unknown tracking selection");
                    break;
            }
        }
    }

    private void trackAddFileOther()
    {
        // Switches basePath to ADD_FILE, so later trackGalleryAdd calls return without sending and
        // trackAddOk uses its "OK" form, for example "/home/addfile/otherfiles/OK".
        basePath = PathType.ADD_FILE;
        viewType = ViewType.OTHER;
        trackPage(basePath.getPath() + viewType.getPath());
    }

    private void trackAddFileMedia()
    {
        // Same as trackAddFileOther but with the MEDIA view, giving
        // "/home/addfile/photoandvideo/".
        basePath = PathType.ADD_FILE;
        viewType = ViewType.MEDIA;
        trackPage(basePath.getPath() + viewType.getPath());
    }

    /**
     * Add Files from Gallery
     */
    public void trackGalleryAdd(final Activity activity)
    {
        // The gallery segment is stored in suffix and kept, so a following trackAddOk sends for
        // example "/home/photo/flatview/menu/add photo/Gallery/add". ADD_FILE clears suffix and
        // sends nothing, as does any base not listed.
        switch (basePath)
        {
            case ALL_MY_FILES_PATH:
            suffix = "menu/add file/Gallery/";
            break;
            case PHOTO_PATH:
            suffix = "menu/add photo/Gallery/";
            break;
            case VIDEO_PATH:
            suffix = "menu/add video/Gallery/";
            break;
            case MUSIC_PATH:
            suffix = "menu/add music/Gallery/";
            break;
            case DOC_PATH:
            suffix = "menu/add document/Gallery/";
            break;
            case ADD_FILE:
            suffix = "";
            return;
            default:
            return;
        }

        sendTrack(basePath.getPath() + viewType.getPath() + suffix, null, activity);
    }

    /**
     * Add
     */
    public void trackAddOk()
    {
        // Two key shapes: "<addfile path><view>OK" for the add-file screen, otherwise the current
        // key followed by "add".
        if (basePath == PathType.ADD_FILE)
        {
            trackPage(basePath.getPath() + viewType.getPath() + "OK");
        } else
        {
            trackPage(basePath.getPath() + viewType.getPath() + suffix + "add");
        }
    }

    /**
     * Upload
     */
    public void trackUploadCount(int count)
    {
        // The count is sent as a string extra, which only Capptain receives. trackDownloadCount
        // does the same with "/download".
        Bundle b = new Bundle();
        b.putString("number_of_files", Integer.toString(count));
        trackPageWithExtras("/upload", b);
    }

    /**
     * Download
     */
    public void trackDownloadCount(int count)
    {
        Bundle b = new Bundle();
        b.putString("number_of_files", Integer.toString(count));
        trackPageWithExtras("/download", b);
    }

    /**
     * Too Many Files
     */
    public void trackUploadTooMany(final Activity activity)
    {
        sendTrack("/upload/errortoomanyfiles", null, activity);
    }

    /**
     * Adds the action to suffix and sends it. With sendParent true, two setParentPath calls each
     * remove one segment: "menu/copy/" becomes "menu/" and then "". With sendParent false, suffix
     * keeps the action, so a later trackCancelAction or trackValidateAction builds on it.
     */
    private void trackMenuAction(String action, boolean sendParent)
    {
        suffix = suffix + action;
        trackPage(basePath.getPath() + viewType.getPath() + suffix);
        if (sendParent)
        {
            setParentPath(suffix);
            setParentPath(suffix);
        }
    }

    /**
     * Copy
     */
    public void trackCopy(boolean okSelected)
    {
        // The menu event is sent with the suffix from before the action, then the action key. The
        // parent-directory, tag-offline, untag-offline, rename and save methods follow the same
        // sequence.
        trackMenu();
        trackMenuAction("menu/copy/", okSelected);
    }

    /**
     * Parent Directory
     */
    public void trackParentDirectory(boolean okSelected)
    {
        trackMenu();
        trackMenuAction("menu/parentdirectory/", okSelected);
    }

    /**
     * Move
     */
    public void trackMove(boolean okSelected)
    {
        // In the trash view, suffix is cleared and "menu/" is not added, because the TRASH view
        // path already contains "menu/trash/". The key is then for example
        // "/home/photo/menu/trash/move/".
        if (viewType == ViewType.TRASH)
        {
            suffix = "";
            trackMenuAction("move/", okSelected);
        } else
        {
            trackMenu();
            trackMenuAction("menu/move/", okSelected);
        }
    }

    /**
     * Tag Offline
     */
    public void trackTagOffline(boolean okSelected)
    {
        trackMenu();
        trackMenuAction("menu/tagoffline/", okSelected);
    }

    /**
     * Untag offline
     */
    public void trackUntagOffline(boolean okSelected)
    {
        trackMenu();
        trackMenuAction("menu/untagoffline/", okSelected);
    }

    /**
     * Capture Media to upload
     */
    public void trackCaptureMedia()
    {
        trackMenu();
        // Sends the menu event, then a capture key that ignores suffix.
        trackPage(basePath.getPath() + viewType.getPath() + "menu/capture media to upload/");
    }

    /**
     * Delete
     */
    public void trackDelete(boolean okSelected)
    {
        // Same split as trackMove: "menu/trash/delete/" in the trash view, "menu/delete/" after a
        // menu event elsewhere.
        if (viewType == ViewType.TRASH)
        {
            suffix = "";
            trackMenuAction("delete/", okSelected);
        } else
        {
            trackMenu();
            trackMenuAction("menu/delete/", okSelected);
        }
    }

    /**
     * Empty Trash
     */
    public void trackEmptyTrash()
    {
        // Sets suffix to "emptytrash/" and keeps it after sending.
        suffix = "emptytrash/";
        trackPage(basePath.getPath() + viewType.getPath() + suffix);
    }

    /**
     * Delete Confirm
     */
    public void trackDeleteConfirm(boolean okSelected, boolean isTrash)
    {
        // Replaces whatever suffix was there. Only an OK choice is sent, for example
        // ".../menu/trash/emptytrash/ok", and suffix is always cleared afterwards.
        if (isTrash)
        {
            suffix = "emptytrash/";
        } else
        {
            suffix = "delete/";
        }

        if (okSelected)
            trackPage(basePath.getPath() + viewType.getPath() + suffix + "ok");
        suffix = "";
    }

    /**
     * Preview Long Tap
     */
    public void trackPreviewLongTap()
    {
        trackPage("/previewlongtap");
    }

    /**
     * Rename
     */
    public void trackRename(boolean okSelected)
    {
        trackMenu();
        trackMenuAction("menu/rename/", okSelected);
    }

    /**
     * Save
     */
    public void trackSave(boolean okSelected)
    {
        trackMenu();
        trackMenuAction("menu/save/", okSelected);
    }

    public void trackCancelAction(boolean sendParent)
    {
        if (sendParent)
        {
            // Sends the current suffix followed by "cancel" only when asked. Then two segments are
            // always removed: "menu/rename/" gives ".../menu/rename/cancel" and suffix becomes "".
            trackPage(basePath.getPath() + viewType.getPath() + suffix + "cancel");
        }
        setParentPath(suffix);
        setParentPath(suffix);
    }

    public void trackValidateAction(boolean sendParent)
    {
        if (sendParent)
        {
            // Same as trackCancelAction but ends the key with "validate".
            trackPage(basePath.getPath() + viewType.getPath() + suffix + "validate");
        }
        setParentPath(suffix);
        setParentPath(suffix);
    }


    /**
     * Add Folder
     */
    public void trackAddFolder()
    {
        trackMenu();
        // Sends the menu event, then an add-folder key that ignores suffix.
        trackPage(basePath.getPath() + viewType.getPath() + "menu/add folder/");
    }

    /**
     * Rotate Photo Left
     */
    public void trackRotatePhotoLeft()
    {
        trackMenu();
        // Unlike add folder, this key keeps suffix, so in one-file view it is ".../one file
        // view/menu/rotate photo left/". The other three rotate methods follow the same pattern.
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "menu/rotate photo left/");
    }

    /**
     * Rotate Photo Right
     */
    public void trackRotatePhotoRight()
    {
        trackMenu();
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "menu/rotate photo right/");
    }

    /**
     * Rotate video Left
     */
    public void trackRotateVideoLeft()
    {
        trackMenu();
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "menu/rotate video left/");
    }

    /**
     * Rotate video Right
     */
    public void trackRotateVideoRight()
    {
        trackMenu();
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "menu/rotate video right/");
    }

    /**
     * Share depuis le menu
     */
    public void trackShareMenu()
    {
        // Sends no separate menu event, and suffix is not changed, so trackShare can add the share
        // type later.
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "menu/share/");
    }

    public void resetNavigation()
    {
        // Removes the last two segments of suffix. "one file view/menu/share via FB/" becomes "one
        // file view/menu/" and then "one file view/".
        setParentPath(suffix);
        setParentPath(suffix);
    }

    /**
     * Share
     */
    public void trackShare(ShareType shareType, boolean isSending, boolean isError)
    {
        // A successful send reports "ok" on the stored share suffix and then removes two segments.
        // Otherwise the share segment is added and sent, and it is removed again only if
        // isSending. For example, from suffix "one file view/" a MAIL choice sends ".../one file
        // view/menu/share via email/" and keeps it, and a later success sends ".../share via
        // email/ok" and returns suffix to "one file view/".
        if (isSending && !isError)
        {
            trackPage(basePath.getPath() + viewType.getPath() + suffix + "ok");
            setParentPath(suffix);
            setParentPath(suffix);
        } else
        {
            switch (shareType)
            {
                case FACEBOOK:
                suffix = suffix + "menu/share via FB/";
                break;
                case MAIL:
                suffix = suffix + "menu/share via email/";
                break;
                case SMS:
                suffix = suffix + "menu/share via SMS/";
                break;
                case COPY_PASTE:
                suffix = suffix + "menu/share via Link/";
                break;
                default:
                return;
            }
            trackPage(basePath.getPath() + viewType.getPath() + suffix);


            if (isSending)
            {
                setParentPath(suffix);
                setParentPath(suffix);
            }
        }
    }

    public void trackShareError(ShareType shareType)
    {
        // Adds the share segment and sends "HUBerror_share" after it. The added segment stays in
        // suffix.
        switch (shareType)
        {
            case FACEBOOK:
            suffix = suffix + "menu/share via FB/";
            break;
            case MAIL:
            suffix = suffix + "menu/share via email/";
            break;
            case SMS:
            suffix = suffix + "menu/share via SMS/";
            break;
            case COPY_PASTE:
            suffix = suffix + "menu/share via Link/";
            break;
            default:
            return;
        }
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "HUBerror_share");
    }

    /**
     * Infos
     */
    public void trackInfos()
    {
        // The keys from here down to the paste methods put their final word after the current
        // suffix, so their result depends on the earlier menu and share calls.
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "infos");
    }

    /**
     * More Result
     */
    public void trackMoreResult()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "moreresult");
    }

    /**
     * Move Here
     */
    public void trackMoveHere()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "movehere");
    }

    /**
     * Move Here
     */
    public void trackMoveHereCancel()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "movehere/cancel");
    }

    /**
     * Paste
     */
    public void trackPaste()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "paste");
    }

    /**
     * Paste
     */
    public void trackPasteCancel()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "paste/cancel");
    }

    /**
     * Backend Error
     */
    public void trackBackendError(final Activity activity)
    {
        sendTrack("/anyview/backenderrormessage", null, activity);
    }

    //Video Nav
    /**
     * OneFileView
     */
    public void trackOneFileView(int position, final Activity activity)
    {
        // Records the position for navigation tracking and replaces suffix with "one file view/".
        // The events that follow (play, next, prev, menu) build on that suffix.
        oneFilePosition = position;
        suffix = "one file view/";
        sendTrack(basePath.getPath() + viewType.getPath() + suffix, null, activity);
    }

    /**
     * Play les videos
     */
    public void trackPlay()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "play/");
    }

    public void resetOneFilePosition()
    {
        // After a reset, the next trackOneFileNavigation only records its position.
        oneFilePosition = -1;
    }

    public void trackOneFileNavigation(int position)
    {
        // Only the direction counts: going from 3 to 5 sends one next event, from 5 to 2 one prev
        // event, and the same position sends nothing. The new position is recorded in every case.
        if (oneFilePosition != -1)
        {
            if (oneFilePosition < position)
            {
                trackNext();
            } else if (oneFilePosition > position)
            {
                trackPrev();
            }
        }
        oneFilePosition = position;
    }

    public void trackNext()
    {
        // With photo flat view state this sends "/home/photo/flatview/one file view/next/".
        // trackPrev builds ".../prev/" the same way.
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "next/");
    }

    public void trackPrev()
    {
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "prev/");
    }

    /**
     * Assistance
     */
    public void trackAssistance(final Activity activity)
    {
        // Resets the whole navigation state to assistance before sending the fixed assistance key.
        basePath = PathType.ASSISTANCE;
        viewType = ViewType.NOT_DEFINED;
        suffix = "";
        sendTrack("/home/assistance", null, activity);
    }

    /**
     * reset data before going from assistance to other views
     */
    public void resetAssistance()
    {
        // Sets the same state as trackAssistance but sends no event.
        basePath = PathType.ASSISTANCE;
        viewType = ViewType.NOT_DEFINED;
        suffix = "";
    }

    /**
     * Discovering Service
     */
    public void trackDiscoveringService()
    {
        trackPage("/home/assistance/discovering service");
    }

    /**
     * App Version
     */
    public void trackAppVersion()
    {
        trackPage("/home/assistance/app version");
    }

    /**
     * Frequently Asked Question
     */
    public void trackFaq(int questionNumber)
    {
        // Question 0 is the list page. For question 3 the key is ".../frequently asked
        // question/frequently asked question3".
        if(questionNumber != 0)
        {
            trackPage("/home/assistance/frequently asked question/frequently asked question" + questionNumber);
        }
        else
        {
            trackPage("/home/assistance/frequently asked question");
        }
    }

    /**
     * Preview Editorial
     */
    public void trackPreview(int index)
    {
        // Index 0 sends nothing and leaves the state unchanged. Index 2 sends "/home/preview2/"
        // and switches the state to the all-files flat view for the events that follow.
        if(index != 0)
        {
            trackPage("/home/preview" +index+ "/");
            basePath = PathType.ALL_MY_FILES_PATH;
            viewType = ViewType.FLATVIEW;
        }
    }

    /**
     * Search
     */
    public void trackSearch()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "search");
    }

    /**
     * Select All
     */
    public void trackSelectAll()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "selectall");
    }

    /**
     * Unselect All
     */
    public void trackUnselectAll()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "unselectall");
    }

    /**
     * Sort
     */
    public void trackSort()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "sort");
    }

    /**
     * Sort Cancel
     */
    public void trackSortCancel()
    {
        trackPage(basePath.getPath() + viewType.getPath() + "sortcancel");
    }

    /**
     * Sort Validated
     */
    public void trackSortValidated(SortChoice sort, SortOrder order)
    {
        // Any sort or order not listed adds an empty segment. NAME with Desc sends
        // ".../sortbynameanddecreasing".
        if(sort != null && order != null)
        {
            String sortValue = "";
            String orderValue = "";
            switch (sort)
            {
                case ADDED_DATE:
                sortValue = "adddate";
                break;
                case CREATION_DATE:
                sortValue = "photodate";
                break;
                case NAME:
                sortValue = "name";
                break;
                case SIZE:
                sortValue = "weight";
                break;
                default:
                break;
            }
            switch (order)
            {
                case Asc:
                orderValue = "increasing";
                break;
                case Desc:
                orderValue = "decreasing";
                break;
                default:
                break;
            }
            trackPage(basePath.getPath() + viewType.getPath() + "sortby" + sortValue + "and" + orderValue);
        }
        else
        {
            log.error("sortValidated", "Sort or order is null (sort="+sort+", order="+order+")");

        }

    }

    /**
     * Do nothing
     */
    public void trackNothing()
    {

    }

    /**
     * Terms agree
     */
    public void trackTermsAgree()
    {
        trackPage("/terms/agree/");
    }

    /**
     * Terms
     */
    public void trackTerms()
    {
        trackPage("/terms/");
    }

    /**
     * Terms Error Cgu
     */
    public void trackTermsErrorCgu()
    {
        trackPage("/terms/agree/errorCGU");
    }

    /**
     * Track Splash
     */
    public void trackSplash()
    {
        trackPage("/splash/");
    }

    /**
     * Welcome Page
     */
    public void trackWelcome()
    {
        // Clears the navigation state and the comScore client-type and mscs labels before sending
        // "/welcomepage/", so the labels set for an earlier account are not sent with this event.
        basePath = PathType.WELCOME;
        viewType = ViewType.NOT_DEFINED;
        suffix = "";
        resetUserType();
        resetComScoreId();
        trackPage(basePath.getPath());
    }

    /**
     * Welcome Page - Service Discovery
     */
    public void trackServiceDiscovery()
    {
        // Uses the current state, so just after trackWelcome it sends
        // "/welcomepage/serviceDiscovery/".
        trackPage(basePath.getPath() + viewType.getPath() + suffix + "serviceDiscovery/");
    }

    /**
     * Track service discovery (step of 'loading' message)
     */
    public void trackServiceDiscoveryStep(int stepNumber)
    {
        // Only steps 1 to 4 are sent; any other step number is ignored.
        if (stepNumber > 0 && stepNumber <= 4)
        {
            trackPage("/serviceDiscovery/" + stepNumber);
        }
    }

    /**
     * Implicite Service
     */
    public void trackImplicitConnect(final Activity activity)
    {
        // Only basePath changes here; viewType and suffix keep their earlier values, unlike
        // trackExplicitConnect.
        basePath = PathType.IMPLICITE;
        sendTrack(basePath.getPath(), null, activity);
    }

    /**
     * Change Account
     */
    public void trackChangeAccount()
    {
        // Clears the user labels, then sends under the current connection path, for example
        // "/connect/implicit/changeaccount".
        resetUserType();
        resetComScoreId();
        trackPage(basePath.getPath() + "changeaccount");
    }

    /**
     * Explicite Service
     */
    public void trackExplicitConnect(final Activity activity)
    {
        // Resets the whole state to the explicit connection path. The select-account,
        // lost-password and connect keys below all use this basePath.
        basePath = PathType.EXPLICITE;
        viewType = ViewType.NOT_DEFINED;
        suffix = "";
        sendTrack(basePath.getPath(), null, activity);
    }

    /**
     * Select Other Registered Account
     */
    public void trackSelectOtherAccount()
    {
        trackPage(basePath.getPath() + "selectOtherRegisteredAccount");
    }

    /**
     * Lost Password
     */
    public void trackLostPassword()
    {
        trackPage(basePath.getPath() + "lost password/");
    }

    /**
     * Connect Button
     */
    public void trackConnect()
    {
        trackPage(basePath.getPath() + "connect");
    }

    /**
     * Elected
     */
    public void trackEligibleElected(final Activity activity)
    {
        sendTrack("/eligibility/elected/", null, activity);
    }

    /**
     * Non eligible
     */
    public void trackRestricted(final Activity activity)
    {
        // Restricted users get the restricted path, which also becomes basePath for later
        // subscription events. Other users get a fixed non-eligible key and the state is not
        // changed.
        if (UserJourneyManager.getInstance().isUserRestricted())
        {
            basePath = PathType.RESTRICTED;
            sendTrack(basePath.getPath(), null, activity);
        } else
        {
            sendTrack("/eligibility/non eligible/", null, activity);
        }
    }

    /**
     * Synch view
     */
    public void trackSynch(final Activity activity)
    {
        // Resets the state to the sync page. The sync methods that follow build their keys from
        // basePath plus the suffix set by trackSyncOpen.
        basePath = PathType.SYNCH;
        viewType = ViewType.NOT_DEFINED;
        suffix = "";
        sendTrack(basePath.getPath(), null, activity);
    }

    /**
     * ImportAgenda click on dialog
     */
    public void trackImportAgenda()
    {
        trackPage(PathType.SYNCH.getPath() + "agenda/ImportAgenda");
    }

    /**
     * Pause
     */
    public void trackSyncPause(SyncScope type)
    {
        // Pause handles photos, videos, contacts and agenda. A null type or any other type sends
        // nothing.
        if (type != null)
        {
            switch (type)
            {
                case Photo:
                trackPage(basePath.getPath() + "photos/pause");
                break;
                case Video:
                trackPage(basePath.getPath() + "videos/pause");
                break;
                case Contact:
                trackPage(basePath.getPath() + "contacts/pause");
                break;
                case Calendar:
                trackPage(basePath.getPath() + "agenda/pause");
                break;
                default:
                break;
            }
        }
    }

    /**
     * Play
     */
    public void trackSyncPlay(SyncScope type)
    {
        // Like trackSyncPause, but Sms is also handled, sending "SMS/play".
        if (type != null)
        {
            switch (type)
            {
                case Photo:
                trackPage(basePath.getPath() + "photos/play");
                break;
                case Video:
                trackPage(basePath.getPath() + "videos/play");
                break;
                case Contact:
                trackPage(basePath.getPath() + "contacts/play");
                break;
                case Calendar:
                trackPage(basePath.getPath() + "agenda/play");
                break;
                case Sms:
                trackPage(basePath.getPath() + "SMS/play");
                break;
                default:
                break;
            }
        }
    }

    /**
     * Open view
     */
    public void trackSyncOpen(SyncScope type, final Activity activity)
    {
        // Stores the type's segment in suffix for the on/off, wifi and info events that follow.
        // Photo sends "/home/sync/photos/". A type not listed keeps the earlier suffix and still
        // sends.
        if (type != null)
        {
            switch (type)
            {
                case Photo:
                suffix = "photos/";
                break;
                case Video:
                suffix = "videos/";
                break;
                case Contact:
                suffix = "contacts/";
                break;
                case Calendar:
                suffix = "agenda/";
                break;
                case Sms:
                suffix = "SMS/";
                break;
                default:
                break;
            }
            sendTrack(basePath.getPath() + suffix, null, activity);
        }
    }

    /**
     * On off split
     */
    public void trackSyncOnOff(boolean on)
    {
        // After opening photos this sends "/home/sync/photos/on".
        if (on)
        {
            trackPage(basePath.getPath() + suffix + "on");
        } else
        {
            trackPage(basePath.getPath() + suffix + "off");
        }
    }

    /**
     * On off split
     */
    public void trackExistingSync(boolean on, SyncScope type)
    {
        // Only Photo and Video add a segment. After opening photos, on sends
        // "/home/sync/photos/existingPhoto/ON"; other types send just ON/OFF after the suffix.
        String suffixString = "";
        switch (type)
        {
            case Photo:
            suffixString = "existingPhoto/";
            break;
            case Video:
            suffixString = "existingVideo/";
            break;
        }
        if (on)
        {
            trackPage(basePath.getPath() + suffix + suffixString+"ON");
        } else
        {
            trackPage(basePath.getPath() + suffix + suffixString + "OFF");
        }
    }

    /**
     * View Gallery
     */
    public void trackViewGallery(SyncScope type)
    {
        // Only Photo and Video send; any other type sends nothing.
        switch (type)
        {
            case Photo:
            trackPage(basePath.getPath() + suffix + "viewPhotoGallery");
            break;
            case Video:
            trackPage(basePath.getPath() + suffix + "viewVideoGallery");
            break;
        }
    }

    /**
     * Wifi Only
     */
    public void trackWifiOnly(boolean enable)
    {
        // After opening photos, enable=true sends "/home/sync/photos/Wifionly"; false sends
        // ".../Wifi+3G".
        if (enable)
        {
            trackPage(basePath.getPath() + suffix + "Wifionly");
        } else
        {
            trackPage(basePath.getPath() + suffix + "Wifi+3G");
        }
    }

    /**
     * Info Button
     */
    public void trackInfoButton()
    {
        trackPage(basePath.getPath() + suffix + "InfoButton");
    }

    /**
     * Carddav Info
     */
    public void trackCarddavInfo(final Activity activity)
    {
        // The info-message keys below all add their own ending to the current sync suffix.
        sendTrack(basePath.getPath() + suffix + "InfoButton/messageCarddav", null, activity);
    }

    /**
     * Source tierce Info
     */
    public void trackSourceTierceInfo(final Activity activity)
    {
        sendTrack(basePath.getPath() + suffix + "InfoButton/messageAbsenceSourceTierce", null, activity);
    }

    /**
     * Caldav Info
     */
    public void trackCaldavInfo(final Activity activity)
    {
        sendTrack(basePath.getPath() + suffix + "InfoButton/messageCaldav", null, activity);
    }

    /**
     * Info Message
     */
    public void trackInfoMessage(final Activity activity)
    {
        sendTrack(basePath.getPath() + suffix + "InfoButtonMessage", null, activity);
    }

    /**
     * Contact source
     */
    public void trackContactSource(boolean isOn, String account, int accountCount)
    {
        // The two named account constants map to fixed source segments. Any other account is
        // numbered by accountCount, for example 2 and on give
        // "/home/sync/contacts/sourceTierce2/on".
        String format = "";
        if ("NATIVE_SOURCE_SYNC_OCC".equals(account))
        {
            format = "/home/sync/contacts/" + "sourceAppareil/";
        } else if ("ORANGE_SOURCE_SYNC_OCC".equals(account))
        {
            format = "/home/sync/contacts/" + "sourceOrange/";
        } else
        {
            format = "/home/sync/contacts/sourceTierce" + accountCount + "/";
        }
        if (isOn)
        {
            trackPage(format + "on");
        } else
        {
            trackPage(format + "off");
        }
    }

    /**
     * Contact source - Count
     */
    public void trackContactSourceIndex(int accountCount)
    {
        // Counts below 5 are sent exactly (including 0 or negative values); 5 and above are
        // grouped as "5+".
        if (accountCount < 5)
        {
            trackPage("/home/sync/contacts/source/" + accountCount);
        } else
        {
            trackPage("/home/sync/contacts/source/5+");
        }
    }

    /**
     * CopySimContacts
     */
    public void trackSimContacts()
    {
        trackPage("/home/sync/contacts/SimContacts");
    }

    /**
     * Copy SimContacts - Progress
     */
    public void trackSimProgress(final Activity activity)
    {
        trackPage("/home/sync/contacts/SimContactsProgress");
    }

    /**
     * Copy SimContacts - Success
     */
    public void trackSimSuccess(final Activity activity)
    {
        trackPage("/home/sync/contacts/SimContactsSuccess");
    }

    /**
     * Copy SimContacts - Error
     */
    public void trackSimError(final Activity activity)
    {
        trackPage("/home/sync/contacts/SimContactsError");
    }

    /**
     * Copy SimContacts - Error
     */
    public void trackSimErrorClick()
    {
        trackPage("/home/sync/contacts/SimContactsError/Click");
    }

    /**
     * Error during getSyncSettings
     */
    public void trackSdkGetSettingsError(final Activity activity, SyncScope type)
    {
        // Contact, Calendar and Sms map to upper-case suffixes, so Calendar sends
        // "/home/sync/SDKerrorGetSettingsAGENDA". Other types send nothing.
        String suffixValue = "";
        switch (type)
        {
            case Contact:
            suffixValue = "CONTACT";
            break;
            case Calendar:
            suffixValue = "AGENDA";
            break;
            case Sms:
            suffixValue = "SMS";
            break;
            default:
            return;
        }
        sendTrack("/home/sync/SDKerrorGetSettings" + suffixValue, null, activity);
    }

    /**
     * Error during saveSyncSettings
     */
    public void trackSdkSaveSettingsError(final Activity activity, SyncScope type)
    {
        // Same mapping as trackSdkGetSettingsError, under the save-settings key.
        String suffixValue = "";
        switch (type)
        {
            case Contact:
            suffixValue = "CONTACT";
            break;
            case Calendar:
            suffixValue = "AGENDA";
            break;
            case Sms:
            suffixValue = "SMS";
            break;
            default:
            return;
        }
        sendTrack("/home/sync/SDKerrorSaveSettings" + suffixValue, null, activity);
    }

    /**
     * SmsFrequency
     */
    public void trackSmsFrequency(int buttonId)
    {
        // Each frequency button maps to a fixed key. The every-minute button sends nothing, and
        // any id not listed is reported as frequency2.
        switch (buttonId)
        {
            case R.id.everyMonth:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency6");
            break;
            case R.id.everyYear:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency7");
            break;
            case R.id.every15Days:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency5");
            break;
            case R.id.everyHour:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency3");
            break;
            case R.id.everyDay:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency4");
            break;

            case R.id.everyWeek:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency1 (default)");
            break;

            case R.id.everyMinute:
            break;

            default:
            trackPage(PathType.SYNCH.getPath() + "SMS/on/frequency2");
            break;
        }
    }

    /**
     * SmsFrequency Cancel
     */
    public void trackSmsCancel()
    {
        trackPage(PathType.SYNCH.getPath() + "SMS/cancel");
    }

    /**
     * Sync OptIn Popup
     */
    public void trackSyncPopup(final Activity activity)
    {
        // Resets the state to the opt-in popup, so trackSyncOptinParam keys start with
        // "/SyncOpt-inPopin/".
        basePath = PathType.SYNCH_POPUP_PATH;
        viewType = ViewType.NOT_DEFINED;
        suffix = "";
        sendTrack(basePath.getPath(), null, activity);
    }

    /**
     * SyncOpt-in in Popin Validation
     */
    public void trackSyncPopupValidate(final Activity activity)
    {
        sendTrack("/SyncOpt-inPopin/Validate/Dashboard", null, activity);
    }

    /**
     * SyncOpt-in in Popin Validation - Error
     */
    public void trackSyncPopupError(final Activity activity)
    {
        sendTrack("/SyncOpt-inPopin/ValidateError", null, activity);
    }

    /**
     * SyncOpt-in in Popin
     */
    public void trackSyncPopupChoice(boolean isCustomization, boolean isDefaultSdk, boolean isDefaultOcc)
    {
        // Only the first true flag counts, checked in the order customization, default SDK,
        // default; if all are false nothing is sent.
        if (isCustomization)
        {
            trackPage("/SyncOpt-inPopin/ValidateCustomization");
        }
        else if (isDefaultSdk)
        {
            trackPage("/SyncOpt-inPopin/ValidateDefaultSDK");
        }
        else if (isDefaultOcc)
        {
            trackPage("/SyncOpt-inPopin/ValidateDefault");
        }
    }

    /**
     * Synchronization change params in OptIn
     */
    public void trackSyncOptinParam(boolean on, SyncScope type)
    {
        // Starts from the current basePath. After trackSyncPopup, Photo with on=true sends
        // "/SyncOpt-inPopin/PhotoON".
        String path = basePath.getPath();
        switch (type)
        {
            case Photo:
            path += "Photo";
            break;

            case Video:
            path += "Video";
            break;

            case Contact:
            path += "Contact";
            break;

            case Calendar:
            path += "Agenda";
            break;

            case Sms:
            path += "SMS";
            break;

            default:
            // A type not listed is logged and nothing is sent.
            log.warn("syncOptinChangeParam", "SynchroTypes unknown:" + type);
            return;
        }

        if (on)
        {
            trackPage(path + "ON");
        } else
        {
            trackPage(path + "OFF");
        }
    }

    /**
     * Reglages Page Synchronisation
     */
    public void trackSyncInProgress()
    {
        trackPage("/home/sync/SyncInProgress");
    }

    /**
     * Reglages Page Synchronisation
     */
    public void trackInactiveSync()
    {
        trackPage("/home/sync/InactiveSync");
    }

    /**
     * Reglages Page Synchronisation
     */
    public void trackNoSyncSince()
    {
        trackPage("/home/sync/NoSyncSinceXdays");
    }

    /**
     * Reglages Page Synchronisation
     */
    public void trackLastSyncDone()
    {
        trackPage("/home/sync/lastSyncDone");
    }

    /**
     * Reglages Page Synchronisation
     */
    public void trackSyncLimitation()
    {
        trackPage("/home/sync/SyncErrorLimitation");
    }

    /**
     * Reglages Page Synchronisation - Error No Wifi
     */
    public void trackSyncNoWifi()
    {
        trackPage("/home/sync/SyncErrorNoWifi");
    }

    /**
     * Reglages Page Synchronisation - Error No 3G
     */
    public void trackSyncNo3G()
    {
        trackPage("/home/sync/SyncErrorNo3G");
    }

    /**
     * Reglages Page Synchronisation - Error Stopped by user
     */
    public void trackSyncStoppedByUser()
    {
        trackPage("/home/sync/SyncErrorStoppedByUser");
    }

    /**
     * Reglages Page Synchronisation - Error Stopped by network error
     */
    public void trackSyncStoppedNetwork()
    {
        trackPage("/home/sync/SyncErrorStoppedNetworkError");
    }

    /**
     * Reglages Page Synchronisation - Error Stopped by unknown error
     */
    public void trackSyncStoppedOther()
    {
        trackPage("/home/sync/SyncErrorStoppedOtherError");
    }

    /**
     * Upload From Gallery Popup
     */
    public void trackUploadFromGallery(final Activity activity)
    {
        sendTrack("/upload from native gallery/pop up/", null, activity);
    }

    /**
     * Upload From Gallery Popup OK
     */
    public void trackUploadFromGalleryOk()
    {
        trackPage("/upload from native gallery/pop up/ok");
    }

    /**
     * Transfer Click
     */
    public void trackTransferClick()
    {
        trackPage("/home/transfer follow up/click");
    }

    /**
     * trackTransfer
     */
    public void trackTransferCenter()
    {
        // Sets the transfer base path. The transfer keys below are fixed strings that do not read
        // it.
        basePath = PathType.TRANSFER_CENTER;
        trackPage(basePath.getPath());
    }

    /**
     * Reprendre transfert
     */
    public void trackTransferResume()
    {
        trackPage("/home/transfer follow up/resumetransfertitem");
    }

    /**
     * Arrêter transfert
     */
    public void trackTransferStop()
    {
        trackPage("/home/transfer follow up/stop");
    }

    /**
     * FullScreen
     */
    public void trackTransferFullscreen()
    {
        trackPage("/home/transfer follow up/fullscreen");
    }

    /**
     * DoNothing
     */
    public void trackNothingTransfer()
    {

    }

    /**
     * Stop all uploads or downloads
     */
    public void trackTransferStopAll(TransferCategory category)
    {
        // Only Upload and Download are reported; any other category sends nothing.
        switch (category)
        {
            case Upload:
            trackPage("/home/transfer follow up/stop all uploads");
            break;
            case Download:
            trackPage("/home/transfer follow up/stop all downloads");
            break;
            default:
            break;
        }
    }

    /**
     * Pause All Sync
     */
    public void trackPauseAllSync()
    {
        trackPage("/home/transfer follow up/menu/PauseAllSync");
    }

    /**
     * Redemarrer les synchro - Reprise de synchronisation manuelle
     */
    public void trackRestartAllSync()
    {
        trackPage("/home/transfer follow up/menu/RestartAllSync");
    }

    /**
     * Stop ongoing transfer
     */
    public void trackStopOngoingTransfer()
    {
        trackPage("/home/transfer follow up/stop/transfer stop popup/stop ongoing transfer");
    }

    /**
     * Retourne le mode notifié par une notification time.
     */
    public DeepLinkTarget getMode()
    {
        // The field is static, so the value is the same for every caller and is not written by
        // saveManagerState.
        return mode;
    }

    /**
     * Change le mode notifié par la notification time.
     */
    public void setMode(DeepLinkTarget mode)
    {
        TrackingManager.mode = mode;
    }

    /**
     * Enregistre la route du menu
     *
     * @param path route sou forme '/'
     */
    public void setParentPath(String path)
    {
        // Removes the last segment of the given path and stores the rest in suffix, replacing
        // suffix whatever it held before. "menu/copy/" becomes "menu/", and a single segment or an
        // empty string becomes "". Callers pass suffix itself, so each call removes one level.
        String[] parent = trimTrailingSlash(path).split("/");
        suffix = "";
        for (int i = 0; i < parent.length - 1; i++)
        {
            suffix = suffix + parent[i] + "/";
        }
    }

    @Override
    protected void restoreManagerState(BaseActivity activity, Bundle state, Object... params)
    {
        if(state != null)
        {
            // A missing or null enum falls back to NOT_DEFINED below. A missing position key reads
            // as 0 from the Bundle, not as -1.
            basePath = (PathType)state.getSerializable("CURRENT_BASE_TYPE_KEY");
            viewType = (ViewType)state.getSerializable("CURRENT_VIEW_TYPE_KEY");
            suffix = state.getString("CURRENT_SUFFIX_KEY");
            oneFilePosition = state.getInt("ONE_FILE_VIEW_POSITION__KEY");

            if(basePath == null)
            {
                basePath = PathType.NOT_DEFINED;
            }
            if(viewType == null)
            {
                viewType = ViewType.NOT_DEFINED;
            }
        }
    }

    @Override
    protected void saveManagerState(BaseActivity activity, Bundle state)
    {
        if(state != null)
        {
            // These keys must match the ones read in restoreManagerState. mode and the tag table
            // are not saved.
            state.putSerializable("CURRENT_BASE_TYPE_KEY", basePath);
            state.putSerializable("CURRENT_VIEW_TYPE_KEY", viewType);
            state.putString("CURRENT_SUFFIX_KEY", suffix);
            state.putInt("ONE_FILE_VIEW_POSITION__KEY", oneFilePosition);
        }
    }

    private String formatDate(Date date)
    {
        //format date
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
        return simpleDateFormat.format(date);
    }


    //=============================================
    // PRIVATE CLASS
    //=============================================
    private class TrackingTag
    {
        /**
         * One row of the tag resource: the title sent to the services, whether it is a view or a
         * hidden event, and which services receive it.
         */
        ActionType action;
        String     name;
        boolean    comScoreEnabled = false;
        boolean    capptainEnabled = false;

        public TrackingTag(String name, ActionType action, boolean comScoreEnabled, boolean capptainEnabled)
        {
            this.name = name;
            this.action = action;
            this.comScoreEnabled = comScoreEnabled;
            this.capptainEnabled = capptainEnabled;
        }

        public ActionType getAction()
        {
            return action;
        }

        public String getName()
        {
            return name;
        }

        public boolean isComScore()
        {
            return comScoreEnabled;
        }

        public boolean isCapptain()
        {
            return capptainEnabled;
        }

        @Override
        public String toString(){
            // Used only in trace logs. action is never null, because parseAction returns Unknown
            // for text it does not recognize.
            return "{" + action.name() + ";" + name + "}";
        }
    }

    private enum ActionType
    {
        View,
        Hidden,
        Unknown;

        public static ActionType parseAction(String action)
        {
            // Matching ignores case but not surrounding spaces: "VIEW" and "page" give View,
            // "click" gives Hidden, and " view" gives Unknown.
            if("view".equals(action.toLowerCase()) || "page".equals(action.toLowerCase()))
            {
                return View;
            }
            if("hidden".equals(action.toLowerCase()) || "click".equals(action.toLowerCase()))
            {
                return Hidden;
            }
            return Unknown;
        }
    }

    enum PathType
    {
        /**
         * Base paths start and end with a slash, so adding a view path or a word directly after
         * them produces a slash-separated key. NOT_DEFINED adds nothing.
         */
        WELCOME("/welcomepage/"),
        IMPLICITE("/connect/implicit/"),
        EXPLICITE("/connect/explicit/"),
        ELIGIBLE("/eligibility/eligible/"),
        RESTRICTED("/eligibility/restricted/"),
        HOME_PATH("/home/"),
        ALL_MY_FILES_PATH("/home/allmycloud/"),
        VIDEO_PATH("/home/video/"),
        PHOTO_PATH("/home/photo/"),
        MUSIC_PATH("/home/music/"),
        DOC_PATH("/home/document/"),
        HUB_PATH("/home/HUB/"),
        CLOUD_PATH("/home/cloud/"),
        SYNCH_POPUP_PATH("/SyncOpt-inPopin/"),
        SYNCH("/home/sync/"),
        SETTINGS("/home/parameters/"),
        CREDENTIALS("/home/account/"),
        ASSISTANCE("/home/assistance/"),
        ADD_FILE("/home/addfile/"),
        TRANSFER_CENTER("/home/transfer follow up/"),
        OFFLINE("/home/offlinemode/"),
        NOT_DEFINED("");

        private String path;

        PathType(String path)
        {
            this.path = path;
        }

        public String getPath()
        {
            return path;
        }
    }

    enum ViewType
    {
        /**
         * View paths end with a slash and have no leading slash, because they always follow a base
         * path. TRASH already includes "menu/", which is why the trash branches of move and delete
         * do not add it again.
         */
        FLATVIEW("flatview/"),
        TREEVIEW("treeview/"),
        HUBFLATVIEW("HUBflatview/"),
        HUBTREEVIEW("HUBtreeview/"),
        OFFLINE_FILE_LIST("filelist/"),
        TRASH("menu/trash/"),
        OTHER("otherfiles/"),
        MORE_STORAGE("morestorage/"),
        PREMIUM("UpgradeAccount/"),
        MEDIA("photoandvideo/"),
        NOT_DEFINED("");

        private String path;

        ViewType(String path)
        {
            this.path = path;
        }

        public String getPath()
        {
            return path;
        }
    }

    public enum ShareType
    {
        SMS, FACEBOOK, MAIL, COPY_PASTE
    }

    public enum ErrorType
    {
        /**
         * Last segment of the key built by trackFileLoadingError, placed after the media label and
         * an underscore.
         */
        UNAVAILABLE("HUBunavailable"),
        NOT_FOUND("notfound"),
        NETWORK_KO("networkko"),
        OTHER("otherreason");

        private String path;

        ErrorType(String path)
        {
            this.path = path;
        }

        public String getPath()
        {
            return path;
        }
    }
}
