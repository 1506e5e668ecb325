package com.orange.fr.cloudorange.common.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.adapter.SortPopupAdapter;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SortChoice;
import com.orange.fr.cloudorange.common.model.SortOrder;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.UniverseView;
import com.orange.fr.cloudorange.common.sections.CreatedDateSectionBuilder;
import com.orange.fr.cloudorange.common.sections.NameSectionBuilder;
import com.orange.fr.cloudorange.common.sections.SectionBuilder;
import com.orange.fr.cloudorange.common.sections.ShootingDateSectionBuilder;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.ext.astickyheader.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The Class SortManager.
 */
public class SortManager extends BaseRestoreManager {

    // LOCAL VARIABLE

    /**
     * The Constant instance, singleton object.
     */
    private static SortManager instance = null;
    /**
     * The current view from where the manager is requested (cf UniverseView)
     */
    private UniverseView origin;

    /**
     * The current sort option chosen by the user.
     */
    private Map<String, SortChoice> sortOptionChoices = new LinkedHashMap<String, SortChoice>();

    /**
     * The current order option chosen by the user.
     */
    private SortOrder sortOrderChoice;

    /**
     * The current Universe chosen by the user.
     */
    Universe universe = Universe.MY_DISK;

    /**
     * Display order flag passed to the sort popup adapter.
     */
    private boolean displayOrder = true;

    /**
     * The sort options by section.
     */
    private Map<String, List<SortChoice>> sortOptions = new LinkedHashMap<String, List<SortChoice>>();

    /**
     * Section key of the order options in the sort popup.
     */
    private String sectionKey;

    /**
     * Interface SortCallback.
     */
    public interface SortCallback {
        /**
         * On show controls.
         */
        void onShowControls();
    }

    /**
     * Instantiates a new sort manager.
     */
    public SortManager() {
        // Only sets the logger; all sort state starts empty and is filled later by createSortPopup
        // or querySortedRows.
        logger = AppLogger.forClass(SortManager.class);
    }


    /**
     * Gets the single instance of SortManager.
     *
     * @return single instance of SortManager
     */
    public synchronized static SortManager getInstance() {
        // Lazy creation under the class lock, so concurrent first calls share one instance.
        if (instance == null) {
            instance = new SortManager();
        }
        return instance;
    }

    /**
     * Set the current sort option chosen by the user
     *
     * @param sortOptionChoice current chosen option
     */
    public void putSortOption(String section, SortChoice sortOptionChoice) {
        // A null choice is logged and ignored, so the map never holds null values.
        if (sortOptionChoice == null) {
            logger.error("setSortOptionChoice", "SortOptionChoice null");
            return;
        }
        // A null section is stored under "default". getSortOption(null) does not read that key; it
        // reads the sort section string resource.
        if (section == null) { section = "default"; }
        this.sortOptionChoices.put(section, sortOptionChoice);
    }

    /**
     * Sets the current order option chosen by the user.
     *
     * @param sortOrderChoiceParam the new current order option chosen by the user
     */
    public void setSortOrderChoice(final SortOrder sortOrderChoiceParam) {
        this.sortOrderChoice = sortOrderChoiceParam;
    }

    /**
     * Gets the current order option chosen by the user.
     *
     * @return the current order option chosen by the user
     */
    public SortOrder getSortOrderChoice() {
        return sortOrderChoice;
    }

    /**
     * Set the current Universe chosen by the user.
     *
     * @param universe universe
     */
    public void setUniverse(Universe universe) {
        // Null falls back to MY_DISK, the same value clearSortSettings restores.
        this.universe = universe == null ? Universe.MY_DISK : universe;
    }

    /**
     * Gets the current sort option chosen by the user.
     *
     * @return the current sort option chosen by the user
     */
    public SortChoice getSortOptionChoice() {
        return getSortOption(getSortSectionKey());
    }

    /**
     * Gets the sort option for a given section.
     * The sort section key is used when no section is given.
     *
     * @param section section name
     *
     * @return the sort option for a given section
     */
    public SortChoice getSortOption(String section) {
        // Returns null when nothing has been loaded or put for that section.
        if (section == null) { section = getSortSectionKey(); }
        return sortOptionChoices.get(section);
    }

    /**
     * Add a local sort option to the list of sort options
     * accepted by the calling view
     *
     * @param sortOption Sort option to add to the list held
     */
    public void addSortOption(String section, SortChoice sortOption) {
        // Sections and their options keep insertion order, which is the order the popup lists
        // them. Duplicates are not filtered.
        if (!sortOptions.containsKey(section)) {
            sortOptions.put(section, new LinkedList<SortChoice>());
        }
        sortOptions.get(section).add(sortOption);
    }

    /**
     * Sets the default menu for a given universe.
     */
    public void setDefaultMenu() {
        // The offline view always gets the MY_DISK list, whatever universe is set.
        if (origin == UniverseView.Offline) {
            addDefaultSortOptions(Universe.MY_DISK);
        } else {
            if (universe == null) {
                // Choose default one
                logger.error("setDefaultMenu", "Universe not set, defaultUniverse used : MY_DISK");
                universe = Universe.MY_DISK;
            }
            addDefaultSortOptions(universe);
        }
    }

    /**
     * Section keys are string resources, so they follow the device locale. Stored preferences use
     * origin-based keys instead.
     */
    private String getSortSectionKey() {
        Resources resources = MyCo.getAppContext().getResources();
        return resources.getString(R.string.sortSectionSort);
    }

    private String getSortOrderSectionKey() {
        Resources resources = MyCo.getAppContext().getResources();
        return resources.getString(R.string.sortSectionOrder);
    }


    /**
     * Appends to sortOptions without clearing it, so calling twice lists each option twice.
     * createSortPopup only calls it while sortOptions is empty. Outside the offline view, a null
     * universe throws at the switch.
     */
    public void addDefaultSortOptions(Universe universe) {
        String sectionSort = getSortSectionKey();

        if (origin == UniverseView.Offline) {
            addSortOption(sectionSort, SortChoice.ADDED_DATE);
            addSortOption(sectionSort, SortChoice.CREATION_DATE);
            addSortOption(sectionSort, SortChoice.SIZE);
            addSortOption(sectionSort, SortChoice.NAME);
        } else {
            switch (universe) {
                case PHOTO:
                    addSortOption(sectionSort, SortChoice.ADDED_DATE);
                    addSortOption(sectionSort, SortChoice.CREATION_DATE);
                    addSortOption(sectionSort, SortChoice.SIZE);
                    addSortOption(sectionSort, SortChoice.NAME);
                    break;
                default:
                    addSortOption(sectionSort, SortChoice.ADDED_DATE);
                    addSortOption(sectionSort, SortChoice.CREATION_DATE);
                    addSortOption(sectionSort, SortChoice.SIZE);
                    addSortOption(sectionSort, SortChoice.NAME);
                    break;
            }
        }
    }

    /**
     * Gets the sort pop up.
     *
     * @return the sort pop up
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AlertDialog createSortPopup(final Activity activity, SortCallback callback, final UniverseView origin) {

        // Stored first because setDefaultMenu, loadSortFromPreferences and the preference keys all
        // read this field. A null origin makes the key lookup throw.
        this.origin = origin;

        logger.debug("getSortPopup", "Sort popup settings : sortOptionSize=" + sortOptions.size() + " / universe:" + universe + " / displayOrder:" + displayOrder);

        // Options added by the caller take precedence; defaults only fill an empty menu.
        if (sortOptions.size() == 0) {
            setDefaultMenu();//Default
            logger.trace("getSortPopup", "Default menu used for universe:" + universe);
        }

        SortPopupAdapter sortAdapter = new SortPopupAdapter(activity);

        Iterator<String> itSection = sortOptions.keySet().iterator();
        while (itSection.hasNext()) {
            String section = itSection.next();
            Iterator<SortChoice> itOptions = sortOptions.get(section).iterator();

            while (itOptions.hasNext()) {
                SortChoice sortOption = itOptions.next();
                sortAdapter.addItem(section, sortOption);
                logger.trace("getSortPopup", "Element:" + section + "/" + sortOption);
            }
        }

        // Kept across calls until clearSortSettings resets it to null.
        if (sectionKey == null) {
            sectionKey = getSortOrderSectionKey();
        }

        sortAdapter.setSortOptions(displayOrder, sectionKey);

        // Replaces any earlier choices with the stored ones, so the popup opens on the saved sort
        // for this origin.
        loadSortFromPreferences();

        AlertDialog.Builder alertDialogBuilder;

        // Below that level the themed builder constructor is not used, and the style is applied by
        // wrapping the context instead.
        if (CloudUtils.isSdkAtLeast(14)) {
            alertDialogBuilder = new AlertDialog.Builder(activity, R.style.CustomAlertDialogGrey);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomAlertDialogGrey));
        }
        alertDialogBuilder.setNegativeButton(activity.getString(R.string.sortCancelAction), new CancelClickListener(this));

        alertDialogBuilder.setPositiveButton(activity.getString(R.string.sortValidAction), new ValidClickListener(this, callback, origin));

        // With a null listener, selections are not handled through the builder.
        alertDialogBuilder.setAdapter(sortAdapter, null);
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new ShowListener(this, activity));

        // Runs on every close, including after either button, so the manager is cleared whatever
        // path ended the popup.
        alertDialog.setOnDismissListener(new DismissListener(this));

        alertDialog.setOnCancelListener(new CancelListener(this));

        Window window = alertDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // Set transparent background
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        return alertDialog;
    }


    /**
     * Save the new settings chosen by the user.
     *
     * @return true, if successful
     */
    final boolean saveNewSettings() {

        boolean commitNewSettings = false;

        // Both preference keys depend only on origin, not on section. With several sections, each
        // write overwrites the previous one and the last section wins.
        if (sortOptionChoices.keySet().size() > 1) {
            logger.error("saveNewSettings", "More than 1 choices. Only the last one is currently saved in SharePref");
        }

        PreferencesManager preferences = PreferencesManager.getInstance();

        // Read old chosen sort
        SortChoice oldSortOption = null;
        SortOrder oldSortOrder = null;

        final Resources resources = MyCo.getAppContext().getResources();
        String[] sortArray = resources.getStringArray(getSortArrayRes());

        // Without an origin there is no preference key, so nothing is written and false is
        // returned.
        if (origin == null) {
            logger.error("saveNewSettings", "Current sort origin is null");
            return false;
        } else {
            for (String section : sortOptionChoices.keySet()) {
                // Reads the stored values before the editor overwrites them. With nothing stored,
                // the view's default array supplies them: index 0 is a SortChoice name and index 1
                // a SortOrder name.
                oldSortOption = SortChoice.valueOf(preferences.getString(PreferenceKey.Sort, getSortPreferenceKey(origin), sortArray[0]));
                oldSortOrder = SortOrder.valueOf(preferences.getString(PreferenceKey.SortOrder, getOrderPreferenceKey(origin), sortArray[1]));
            }
        }

        SortChoice newSortOption = null;
        SortOrder newSortOrder = null;

        // Save each section to preferences
        PreferencesManager.PreferencesEditor editor = preferences.edit();
        // With no choices this loop writes nothing. Old and new values all stay null, so false is
        // returned.
        for (String section : sortOptionChoices.keySet()) {
            logger.info("saveNewSettings", "New sort : section=" + section + " option=" + getSortOption(section) + " order=" + sortOrderChoice);

            newSortOption = getSortOption(section);
            editor.putString(PreferenceKey.Sort, getSortPreferenceKey(origin), newSortOption.name());

            // A null order is not written. newSortOrder then stays null and differs from the
            // stored order, so true is returned.
            if (sortOrderChoice != null) {
                newSortOrder = sortOrderChoice;
                editor.putString(PreferenceKey.SortOrder, getOrderPreferenceKey(origin), sortOrderChoice.name());
            }
        }
        editor.commit();

        // Tracking sort validated
        TrackingManager.getInstance().trackSortValidated(newSortOption, newSortOrder);

        // Identity comparison is enough because both sides are enum constants. For example, stored
        // NAME/Asc and chosen NAME/Asc returns false, so the listeners skip the refresh.
        if (newSortOrder == oldSortOrder &&
                newSortOption == oldSortOption) {
            // Do not commit if nothing change
            logger.debug("saveNewSettings", "Do nothing, that's the same setting");
        } else {
            // Commit new settings
            logger.trace("saveNewSettings", "commit new settings");
            commitNewSettings = true;
        }

        return commitNewSettings;
    }


    /**
     * Load current sort settings from user preferences.
     */
    private void loadSortFromPreferences() {
        final Resources resources = MyCo.getAppContext().getResources();
        String[] sortArray = resources.getStringArray(getSortArrayRes());

        // valueOf throws IllegalArgumentException when an array entry or a stored preference is
        // not an exact enum constant name.
        SortChoice defaultSortChoice = SortChoice.valueOf(sortArray[0]);
        SortOrder defaultOrderChoice = SortOrder.valueOf(sortArray[1]);

        PreferencesManager preferencesManager = PreferencesManager.getInstance();

        String sortOptionChoice = preferencesManager.getString(PreferenceKey.Sort, getSortPreferenceKey(origin), defaultSortChoice.name());
        // Cleared first, so afterwards only the sort section holds a choice.
        sortOptionChoices.clear();
        sortOptionChoices.put(getSortSectionKey(), SortChoice.valueOf(sortOptionChoice));

        sortOrderChoice = SortOrder.valueOf(PreferencesManager.getInstance().getString(PreferenceKey.SortOrder, getOrderPreferenceKey(origin), defaultOrderChoice.name()));

        logger.trace("loadSortFromSharedPreferences", "Preference sort loaded sortOptionChoices:" + sortOptionChoices.get(getSortSectionKey()) + " orderOptionChoice:" + sortOrderChoice.name());
    }

    /**
     * Get the sort array resource from the current UniverseView.
     *
     * @return the sort array resource
     */
    private int getSortArrayRes() {
        return getDefaultSortArrayRes(origin);
    }

    /**
     * Get the default sort array resource from the UniverseView.
     *
     * @param origin Origin UniverseView
     * @return the default sort array resource
     */
    private static int getDefaultSortArrayRes(UniverseView origin) {
        // Any other origin, including null, uses the tree view defaults.
        return origin == UniverseView.Offline ? R.array.defaultSortOfflineview :
               origin == UniverseView.LastContent ? R.array.defaultSortLastContent :
               origin == UniverseView.Trash ? R.array.defaultSortTrash :
               origin == UniverseView.UniverseFlatView ? R.array.defaultSortFlatview : R.array.defaultSortTreeview;
    }

    /**
     * Get the order sort preference key from the UniverseView.
     *
     * @param origin Origin UniverseView
     * @return order sort preference key
     */
    public static String getOrderPreferenceKey(UniverseView origin) {
        // For example, an origin named Trash gives "_Trash_order". A null origin throws
        // NullPointerException.
        return "_" + origin.name() + "_order";
    }

    /**
     * Get the sort preference key from the UniverseView.
     *
     * @param origin Origin UniverseView
     * @return sort preference key
     */
    public static String getSortPreferenceKey(UniverseView origin) {
        // For example, "_Trash_sort". The same key is read by applyToCacheProvider and written by
        // saveNewSettings.
        return "_" + origin.name() + "_sort";
    }

    @Override
    protected void restoreManagerState(BaseActivity activity, Bundle bundle, Object... params) {
    }

    /**
     * Popup state is not kept across a saved instance: it is cleared here, and restoreManagerState
     * has nothing to restore.
     */
    @Override
    protected void saveManagerState(BaseActivity activity, Bundle bundle) {
        clearSortSettings();
    }

    /**
     * Static and independent of the singleton's fields; it reads only resources and stored
     * preferences for the given origin.
     */
    public static void applyToCacheProvider(BrowseSettings browseSettings, UniverseView origin) {

        AppLogger logger = AppLogger.forClass(SortManager.class);
        logger.trace("setCacheProviderParams", "origin=" + origin);

        final Resources resources = MyCo.getAppContext().getResources();
        String[] sortArray = resources.getStringArray(getDefaultSortArrayRes(origin));

        SortChoice sortOptionChoice = SortChoice.valueOf(sortArray[0]);
        SortOrder orderOptionChoice = SortOrder.valueOf(sortArray[1]);

        // Last content and trash always use the default sort
        if (origin == UniverseView.LastContent ||
                origin == UniverseView.Trash) {

            logger.info("setCacheProviderParams", "LastContent sort loaded sortOptionChoice:" + sortOptionChoice + " orderOptionChoice:" + orderOptionChoice.name());

        } else {
            // Init chosen sort order / sort option
            final String sortKey = getSortPreferenceKey(origin);
            final String orderKey = getOrderPreferenceKey(origin);

            PreferencesManager preferencesManager = PreferencesManager.getInstance();

            String sortValue = preferencesManager.getString(PreferenceKey.Sort, sortKey, sortOptionChoice.name());
            sortOptionChoice = SortChoice.valueOf(sortValue);

            String orderValue = preferencesManager.getString(PreferenceKey.SortOrder, orderKey, orderOptionChoice.name());
            orderOptionChoice = SortOrder.valueOf(orderValue);

            logger.info("setCacheProviderParams", "Preference sort loaded sortOptionChoice:" + sortOptionChoice + " orderOptionChoice:" + orderOptionChoice.name());
        }

        // Specify sort order columns
        browseSettings.setFileSortColumns(sortOptionChoice.getFields());

        // One order entry per sort column, all the same. For example, a choice with two fields and
        // Desc gives {Desc, Desc}.
        SortOrder[] fileSortOrder = new SortOrder[sortOptionChoice.getFields().length];

        for (int x = 0; x < fileSortOrder.length; x++) {
            fileSortOrder[x] = orderOptionChoice;
        }

        browseSettings.setFileSortOrder(fileSortOrder);


        // Specify folder sort columns
        browseSettings.setFolderSortColumns(new FileAttribute[]{FileAttribute.name});

        // Specify folder sort order
        if (orderOptionChoice == SortOrder.Desc && sortOptionChoice == SortChoice.NAME) {
            // Folders are always sorted by name and go descending only for NAME with Desc. SIZE
            // with Desc, for example, still lists folders ascending.
            browseSettings.setFolderSortOrder(new SortOrder[]{SortOrder.Desc});
        } else {
            browseSettings.setFolderSortOrder(new SortOrder[]{SortOrder.Asc});
        }
    }

    /**
     * Clear sort settings.
     */
    public void clearSortSettings() {
        // Resets every field to its initial value; the next popup or query rebuilds them.
        origin = null;
        sortOptionChoices.clear();
        sortOrderChoice = null;
        universe = Universe.MY_DISK;
        displayOrder = true;
        sectionKey = null;
        sortOptions.clear();
        logger.trace("clear()", "SortManager cleared");
    }


    /**
     * Apply a sort method to return a list of sections.
     *
     * @param cursor   current cursor fetching items
     * @param universe Universe
     * @param origin   Universe tab browse
     * @param clear    clear flag
     * @return List of sorted sections
     */
    public List<StickyHeaderAdapter.Section> toStickyHeaderList(Cursor cursor,
                                                                Universe universe,
                                                                UniverseView origin,
                                                                boolean clear) {
        // Returns an empty list, never null, when clear is set or no section builder applies.
        List<StickyHeaderAdapter.Section> stickyHeadersList = new ArrayList<StickyHeaderAdapter.Section>();
        List<String[]> rowsList = querySortedRows(cursor, universe, origin, clear);
        if (rowsList != null) {
            for (String[] row : rowsList) {
                // row[0] is parsed as an Integer and throws NumberFormatException if it is not
                // numeric. row[1] becomes the section text.
                stickyHeadersList.add(new StickyHeaderAdapter.Section(Integer.valueOf(row[0]), row[1]));
            }
        }
        return stickyHeadersList;
    }

    /**
     * Apply a sort method to return a list of items.
     *
     * @param cursor   current cursor fetching items
     * @param universe Universe
     * @param origin   Universe tab browse
     * @param clear    clear flag
     * @return List of sorted items
     */
    public List<StickyHeaderAdapter.Section> toStickyHeaderItems(Cursor cursor,
                                                                 Universe universe,
                                                                 UniverseView origin,
                                                                 boolean clear) {
        // Same conversion and empty-list rule as toStickyHeaderList.
        List<StickyHeaderAdapter.Section> itemsList = new ArrayList<StickyHeaderAdapter.Section>();
        List<String[]> rowsList = querySortedRows(cursor, universe, origin, clear);
        if (rowsList != null) {
            for (String[] row : rowsList) {
                itemsList.add(new StickyHeaderAdapter.Section(Integer.valueOf(row[0]), row[1]));
            }
        }
        return itemsList;
    }

    /**
     * Query sorted rows from cursor.
     *
     * @param cursor   current cursor fetching items
     * @param universe Universe
     * @param origin   Universe tab browse
     * @param clear    clear flag
     * @return query sorted rows
     */
    private List<String[]> querySortedRows(Cursor cursor,
                                           Universe universe,
                                           UniverseView origin,
                                           boolean clear) {
        List<String[]> list = null;

        // With clear set, nothing is loaded and origin and the stored choices are left untouched.
        if (clear) {
            list = new ArrayList<String[]>();
        } else {

            // Overwrites the manager's origin as a side effect; an open popup reads the same
            // field.
            this.origin = origin;

            // Loading sort from Preferences
            loadSortFromPreferences();

            SectionBuilder sectionBuilder = null;

            // Views without browse, and choices without a builder such as SIZE, leave the list
            // null. The public callers turn null into an empty list.
            if (origin.visible) {
                SortChoice choice = getSortOptionChoice();
                // The choice comes from the preferences just loaded, falling back to the view's
                // default array.
                switch (choice) {
                    case ADDED_DATE:
                        sectionBuilder = new CreatedDateSectionBuilder(cursor, sortOrderChoice);
                        break;
                    case CREATION_DATE:
                        sectionBuilder = new ShootingDateSectionBuilder(cursor, sortOrderChoice);
                        break;
                    case NAME:
                        sectionBuilder = new NameSectionBuilder(cursor, sortOrderChoice);
                        break;
                }
            }
            if (sectionBuilder != null) {
                list = sectionBuilder.getSections();
            }
        }
        return list;
    }
}
