/*
 * Connects UniversFragmentActivity to the tab events of TabHostManager. shouldSwitchTab decides
 * whether a switch goes ahead: it sends the home tab to the dashboard, sets the action stack
 * source and pushes a root folder when needed. onTabPreparing saves the old tab's list state and
 * selection into activity fields. onTabShown hands that state to the new tab's fragments and then
 * clears the pending ids. getTabClasses and getTabArguments describe the one or two fragments of a
 * tab, and onTabSelected records the tab, sets the sync mode and folder, and opens it.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dao.FolderDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.fragments.UniversGridFragment;
import com.orange.fr.cloudorange.common.fragments.UniversListFragment;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.LayoutMode;
import com.orange.fr.cloudorange.common.model.LoadState;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.ViewMode;
import com.orange.fr.cloudorange.common.model.ViewType;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.TabHostManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.DeviceInfo;
import com.orange.fr.cloudorange.common.views.ListViewSlider;

/**
 * The TabListener of activity :UniversFragmentActivity
 */
class UniversFragmentActivityTabListener implements TabHostManager.TabEventsListener
{
    final UniversFragmentActivity activity;

    UniversFragmentActivityTabListener(final UniversFragmentActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onTabReselected(final String tabId)
    {
        // Tapping the tab that is already shown only records tracking. The flat view has its own
        // event, and every other tag goes to trackTreeViewClick with the tag.
        if (tabId.equals("univers.flatView"))
        {
            TrackingManager.getInstance().trackFlatViewClick();
        }
        else
        {
            TrackingManager.getInstance().trackTreeViewClick(tabId);
        }
    }

    @Override
    synchronized public boolean shouldSwitchTab(final String previousTabId, final String newTabId)
    {
        // CLOUD and FolderType.Root are the defaults, so a tag that matches none of the three
        // checks below is handled like the cloud tree view.
        ActionStackManager.StackSource sourceToSet = ActionStackManager.StackSource.CLOUD;
        boolean switchTab = true;

        UniversFragmentActivity.LOG.debug("onTabChanging", "Change from '" + previousTabId + "' to '" + newTabId + "'");

        // Old fragments are detached before any veto; a veto gives them their listener back below.
        TabHostManager.TabFragments oldFragments = activity.tabManager.getFragments(previousTabId);
        if (oldFragments != null)
        {
            if (oldFragments.primaryFragment != null)
            {
                ((UniversFragment)oldFragments.primaryFragment).setListener(null);
            }
            if (oldFragments.secondaryFragment != null)
            {
                ((UniversFragment)oldFragments.secondaryFragment).setListener(null);
            }
        }

        // The home tab is never selected. Instead it opens the dashboard and vetoes the switch
        // before the stack source is touched.
        if (newTabId.equals("univers.home"))
        {
            UniversFragmentActivity.LOG.debug("onTabChanging", "Go to home tab");
            switchTab = false;
            activity.openDashboard();
        }
        else
        {
            FolderType ft = FolderType.Root;

            // These are independent ifs. Each one sets both the source and the folder type, and a
            // tag can match at most one of them.
            if (newTabId.equals("univers.flatView"))
            {
                UniversFragmentActivity.LOG.debug("onTabChanging", "Go to flatview");
                sourceToSet = ActionStackManager.StackSource.CLOUD;
                ft = FolderType.FlatView;
            }

            if (newTabId.equals("univers.treeViewHub"))
            {
                UniversFragmentActivity.LOG.debug("onTabChanging", "Go to treeview hub");
                sourceToSet = ActionStackManager.StackSource.HUB;
                ft = FolderType.RootHub;
            }

            if (newTabId.equals("univers.treeViewCloud"))
            {
                UniversFragmentActivity.LOG.debug("onTabChanging", "Go to treeview cloud");
                sourceToSet = ActionStackManager.StackSource.CLOUD;
                ft = FolderType.Root;
            }

            // The stack source is set here and put back if the switch is vetoed further down.
            ActionStackManager.getInstance().setStackSource(sourceToSet);

            // A root folder is pushed only when the stack is empty, or when a tree view opens over
            // the flat view's "FLAT_VIEW" pseudo-folder. Otherwise the existing stack is kept, and
            // onTabSelected reopens its top folder.
            if (ActionStackManager.getInstance().getCurrentAction() == null ||
                    (activity.isTreeViewTab(newTabId) && "FLAT_VIEW".equals(ActionStackManager.getInstance().getCurrentAction().getIdFolder())))
            {
                // ft is the folder type chosen for newTabId above. The result is null when the
                // cache holds no special folder of that type.
                final FolderDao folder = CacheManager.getInstance().getSpecialFolder(ft);

                UniversFragmentActivity.LOG.debug("onTabChanging", "Folder '" + folder + "' founded for type '" + ft + "'");

                // When a tree view opens over the flat view's pseudo-folder and the root folder
                // exists, the flat view stack is cleared first. The new tab's source is then set
                // again after the clear.
                if (folder != null && ActionStackManager.getInstance().getCurrentAction() != null &&
                        (activity.isTreeViewTab(newTabId) && "FLAT_VIEW".equals(ActionStackManager.getInstance().getCurrentAction().getIdFolder())))
                {
                    ActionStackManager.getInstance().clearActions(false);
                    ActionStackManager.getInstance().setStackSource(sourceToSet);
                }

                // No cached special folder for this type, so the switch is refused and the stack
                // source of the previous tab is put back.
                if (folder == null)
                {
                    switchTab = false;
                    ActionStackManager.getInstance().setStackSource("univers.treeViewHub".equals(previousTabId)
                            ? ActionStackManager.StackSource.HUB : ActionStackManager.StackSource.CLOUD);
                }
                else
                {
                    // The root folder becomes the new top of the stack and is opened at once, with
                    // no slide.
                    ActionStackManager.getInstance().pushIdFolder(folder.getId());
                    activity.openFolder(folder.getId(), true, ListViewSlider.SlideDirection.None);
                }

            }

            // The layout changes only for an accepted switch, so a vetoed tab keeps the current
            // layout.
            if (switchTab) {
                activity.updateLayout(newTabId);
            }
        }

        // A vetoed switch keeps the old tab, so its fragments get their listener back.
        if (!switchTab && oldFragments != null)
        {
            if (oldFragments.primaryFragment != null)
            {
                ((UniversFragment)oldFragments.primaryFragment).setListener(activity.fragmentListener);
            }
            if (oldFragments.secondaryFragment != null)
            {
                ((UniversFragment)oldFragments.secondaryFragment).setListener(activity.fragmentListener);
            }
        }

        // This is false only for the home tab or when no special folder was found for the new
        // tab's type. Otherwise it is true.
        return switchTab;
    }

    @Override
    public void onTabSelected(final String tabTag)
    {
        // A selection records both a click event and a view event. The flat view uses its own
        // pair, and the other tabs use the tree view pair with the tag.
        if (tabTag.equals("univers.flatView"))
        {
            TrackingManager.getInstance().trackFlatViewClick();
            TrackingManager.getInstance().trackFlatView(activity);
        }
        else
        {
            TrackingManager.getInstance().trackTreeViewClick(tabTag);
            TrackingManager.getInstance().trackTreeView(activity, tabTag);
        }

        // currentTabTag is set before the fragments and folder are touched, so the calls below
        // already see the new tab.
        activity.currentTabTag = tabTag;
        UniversFragmentActivity.LOG.info("onTabChanged", "Tab changed to " + tabTag);


        // The new tab's fragments get the activity's listener back, since shouldSwitchTab or
        // onTabPreparing took it from the tab that was left.
        TabHostManager.TabFragments newFragments = activity.tabManager.getFragments(tabTag);
        if (newFragments != null)
        {
            if (newFragments.primaryFragment != null)
            {
                ((UniversFragment)newFragments.primaryFragment).setListener(activity.fragmentListener);
            }

            if (newFragments.secondaryFragment != null)
            {
                ((UniversFragment)newFragments.secondaryFragment).setListener(activity.fragmentListener);
            }
        }

        // On tree view tabs, folderId follows the top of the action stack when there is one. On
        // the flat view, folderId is left unchanged.
        if (tabTag.equals("univers.flatView"))
        {
            activity.syncMode = ViewMode.FLAT_VIEW;
        }
        else
        {
            activity.syncMode = ViewMode.LIST_FOLDER;
            if (ActionStackManager.getInstance().getCurrentAction() != null)
            {
                activity.folderId = ActionStackManager.getInstance().getCurrentAction().getIdFolder();
            }
        }


        // A cached folder whose backend does not match the tab is treated as inconsistent: debug
        // builds throw IllegalStateException, and other builds only log a stack trace and carry
        // on. A folder missing from the cache skips both checks.
        final FolderDto folderDto = CacheManager.getInstance().findFolder(activity.folderId);

        if (folderDto != null)
        {
            if (tabTag.equals("univers.treeViewHub") && folderDto.getSource() != Backend.HUB)
            {
                if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                {
                    throw new IllegalStateException("Tab hub with folder cloud");
                }
                else
                {
                    DebugUtils.logStackTrace("Tab hub with folder cloud");
                }
            }

            if (tabTag.equals("univers.treeViewCloud") && folderDto.getSource() != Backend.CLOUD)
            {
                if (DebugUtils.getDebugMode() == BuildEnvironment.Debug)
                {
                    throw new IllegalStateException("Tab cloud with folder hub");
                }
                else
                {
                    DebugUtils.logStackTrace("Tab cloud with folder hub");
                }
            }
        }


        // The folder is opened here even if shouldSwitchTab already opened it while pushing a
        // root. The options menu is then rebuilt for the new tab.
        activity.openFolder(activity.folderId, true, ListViewSlider.SlideDirection.None);

        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public Class[] getTabClasses(final String tabTag)
    {
        // The array length is the number of fragments in the tab. The flat view always gets one
        // grid. On smartphones, tree view tabs get one list in portrait and one grid in landscape.
        // Other devices follow viewMode in portrait, and in landscape get two panes, a list
        // followed by a list or a grid. For example, a tablet in landscape with LayoutMode.Grid
        // gets {UniversListFragment, UniversGridFragment}.
        Class[] classesToReturn;

        if (tabTag.equals("univers.flatView"))
        {
            classesToReturn = new Class[] {UniversGridFragment.class};
        }
        else
        {
            if (DeviceInfo.isSmartphone())
            {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    classesToReturn = new Class[] {UniversListFragment.class};
                }
                else
                {
                    classesToReturn = new Class[] {UniversGridFragment.class};
                }
            }
            else
            {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    if (UniversFragmentActivity.viewMode == LayoutMode.List)
                    {
                        classesToReturn = new Class[] {UniversListFragment.class};
                    }
                    else
                    {
                        classesToReturn = new Class[] {UniversGridFragment.class};
                    }
                }
                else
                {
                    if (UniversFragmentActivity.viewMode == LayoutMode.List)
                    {
                        classesToReturn = new Class[] {UniversListFragment.class, UniversListFragment.class};
                    }
                    else
                    {
                        classesToReturn = new Class[] {UniversListFragment.class, UniversGridFragment.class};
                    }
                }
            }
        }

        return classesToReturn;

    }

    @Override
    public Bundle[] getTabArguments(final String tabTag)
    {
        Bundle[] bundles;

        if (tabTag.equals("univers.flatView"))
        {
            // The flat view gets a single bundle describing a paginated, file-only grid that has a
            // more-results button and starts in the Full state.
            Bundle b1 = new Bundle();
            b1.putSerializable("BundleSelectionType", NodeKind.File);
            b1.putString("BundleIdFolder", activity.folderId);
            b1.putBoolean("BundleHaveMoreResultButton", true);
            b1.putBoolean("BundleHavePagination", true);
            b1.putSerializable("BundleEmptyViewMode", LoadState.Full);
            b1.putSerializable("BundleFragmentType", ViewType.FlatView);
            b1.putSerializable("BundleCacheUpdateMode", ViewMode.FLAT_VIEW);
            b1.putSerializable("BundleUniverse", ActionStackManager.getInstance().getCurrentUniverse());
            b1.putSerializable("BundleMoreResultOrigin", OpenFrom.FromFlatView);
            b1.putBoolean("BundleDisplayStackActionOnCreate", true);
            b1.putInt("BundleBackgroundColor", activity.getResources().getColor(R.color.universFragmentActivityFlatViewColor));
            b1.putBoolean("BundleManageEmptyViewOnEnd", false);
            bundles = new Bundle[] {b1};
        }
        else
        {
            Bundle b1 = new Bundle();

            // The boolean resource universFragmentActivityShowDetailFragment is read four times
            // below, and the four choices all hang on it. When it is true, the first pane lists
            // only folders, has no pagination or more-results button, starts in Loading and is a
            // FolderView. When it is false, the pane lists both kinds, is paginated, starts Full
            // and is a FolderFileView.
            if (activity.getResources().getBoolean(R.bool.universFragmentActivityShowDetailFragment))
            {
                b1.putSerializable("BundleSelectionType", NodeKind.Folder);
            }
            else
            {
                b1.putSerializable("BundleSelectionType", NodeKind.Both);
            }

            b1.putString("BundleIdFolder", activity.folderId);

            if (activity.getResources().getBoolean(R.bool.universFragmentActivityShowDetailFragment))
            {
                b1.putBoolean("BundleHaveMoreResultButton", false);
                b1.putBoolean("BundleHavePagination", false);
            }
            else
            {
                b1.putBoolean("BundleHaveMoreResultButton", true);
                b1.putBoolean("BundleHavePagination", true);
            }

            if (activity.getResources().getBoolean(R.bool.universFragmentActivityShowDetailFragment))
            {
                b1.putSerializable("BundleEmptyViewMode", LoadState.Loading);
            }
            else
            {
                b1.putSerializable("BundleEmptyViewMode", LoadState.Full);
            }

            if (activity.getResources().getBoolean(R.bool.universFragmentActivityShowDetailFragment))
            {
                b1.putSerializable("BundleFragmentType", ViewType.FolderView);
            }
            else
            {
                b1.putSerializable("BundleFragmentType", ViewType.FolderFileView);
            }

            b1.putSerializable("BundleCacheUpdateMode", ViewMode.LIST_FOLDER);
            b1.putSerializable("BundleUniverse", ActionStackManager.getInstance().getCurrentUniverse());
            b1.putSerializable("BundleMoreResultOrigin", OpenFrom.FromFolderView);
            b1.putBoolean("BundleDisplayStackActionOnCreate", true);
            b1.putInt("BundleBackgroundColor", activity.getResources().getColor(R.color.universFragmentActivityFragment1Color));
            b1.putBoolean("BundleManageEmptyViewOnEnd", false);

            // The second bundle always describes a paginated, file-only pane of the same folder,
            // with its own background colour.
            Bundle b2 = new Bundle();
            b2.putSerializable("BundleSelectionType", NodeKind.File);
            b2.putString("BundleIdFolder", activity.folderId);
            b2.putBoolean("BundleHaveMoreResultButton", true);
            b2.putBoolean("BundleHavePagination", true);
            b2.putSerializable("BundleEmptyViewMode", LoadState.Full);
            b2.putSerializable("BundleFragmentType", ViewType.FileView);
            b2.putSerializable("BundleCacheUpdateMode", ViewMode.LIST_FOLDER);
            b2.putSerializable("BundleUniverse", ActionStackManager.getInstance().getCurrentUniverse());
            b2.putSerializable("BundleMoreResultOrigin", OpenFrom.FromFolderView);
            b2.putBoolean("BundleDisplayStackActionOnCreate", true);
            b2.putInt("BundleBackgroundColor", activity.getResources().getColor(R.color.universFragmentActivityFragment2Color));
            b2.putBoolean("BundleManageEmptyViewOnEnd", false);

            // Tree view tabs always receive two bundles, whatever getTabClasses returns for the
            // device and orientation.
            bundles = new Bundle[] {b1, b2};
        }

        return bundles;
    }

    @Override
    public void onTabShown(final String tab)
    {
        // Each fragment first gets the listener, then the selection captured by onTabPreparing.
        // pendingFileIds are set as checked items and pendingFolderIds as selected items, and each
        // is skipped when null or empty.
        TabHostManager.TabFragments tabFragments = activity.tabManager.getFragments(tab);

        if (tabFragments != null)
        {
            if (tabFragments.primaryFragment != null)
            {
                ((UniversFragment)tabFragments.primaryFragment).setListener(activity.fragmentListener);
                if (activity.pendingFileIds != null && activity.pendingFileIds.size() > 0)
                {
                    ((UniversFragment)tabFragments.primaryFragment).setPendingCheckedItems(activity.pendingFileIds);
                }

                if (activity.pendingFolderIds != null && activity.pendingFolderIds.size() > 0)
                {
                    ((UniversFragment)tabFragments.primaryFragment).setPendingSelectedItems(activity.pendingFolderIds);
                }
            }

            if (tabFragments.secondaryFragment != null)
            {
                ((UniversFragment)tabFragments.secondaryFragment).setListener(activity.fragmentListener);

                if (activity.pendingFileIds != null && activity.pendingFileIds.size() > 0)
                {
                    ((UniversFragment)tabFragments.secondaryFragment).setPendingCheckedItems(activity.pendingFileIds);
                }

                if (activity.pendingFolderIds != null && activity.pendingFolderIds.size() > 0)
                {
                    ((UniversFragment)tabFragments.secondaryFragment).setPendingSelectedItems(activity.pendingFolderIds);
                }
            }

            // List state saved from the tab that was left is restored into both fragments,
            // secondary first and then primary, in the same order it was saved.
            if (activity.savedBundle != null)
            {
                if (tabFragments.secondaryFragment != null)
                {
                    ((UniversFragment)tabFragments.secondaryFragment).restoreState(activity.savedBundle);
                }

                if (tabFragments.primaryFragment != null)
                {
                    ((UniversFragment)tabFragments.primaryFragment).restoreState(activity.savedBundle);
                }
            }
        }

        // The current action mode is applied again once the fragments have their listener, and
        // only then is the tab refreshed.
        activity.changeActionMode(activity.actionModeState);

        activity.refreshCurrentTab();

        // The pending ids are used once. A later show with no preparing step in between passes no
        // selection.
        activity.pendingFileIds = null;
        activity.pendingFolderIds = null;
    }

    @Override
    public void onTabPreparing(final String fromTab)
    {
        // Runs for the tab being left. It detaches its fragments' listeners, saves their list
        // state into a new savedBundle, and captures the current selection for onTabShown.
        TabHostManager.TabFragments oldFragments = activity.tabManager.getFragments(fromTab);
        if (oldFragments != null)
        {
            if (oldFragments.primaryFragment != null)
            {
                ((UniversFragment)oldFragments.primaryFragment).setListener(null);
            }
            if (oldFragments.secondaryFragment != null)
            {
                ((UniversFragment)oldFragments.secondaryFragment).setListener(null);
            }

            // A new Bundle is created each time, so state from an earlier tab does not carry over.
            // When fromTab has no fragments, the previous savedBundle stays in place.
            activity.savedBundle = new Bundle();

            if (oldFragments.secondaryFragment != null)
            {
                ((UniversFragment)oldFragments.secondaryFragment).saveListState(activity.savedBundle);
            }

            if (oldFragments.primaryFragment != null)
            {
                ((UniversFragment)oldFragments.primaryFragment).saveListState(activity.savedBundle);
            }
        }

        // The selection is read from the activity even when no fragments were found for fromTab.
        activity.pendingFileIds = activity.getSelectedFileIds();
        activity.pendingFolderIds = activity.getSelectedFolderIds();
    }
}
