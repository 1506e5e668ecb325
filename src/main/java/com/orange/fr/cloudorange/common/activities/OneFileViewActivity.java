/*
 * Shows a list of files one at a time in a swipeable pager, fed by a cursor that a DataSource
 * builds from the intent or saved-state extras. restoreState reads those extras and rebuilds the
 * data source. refreshView then reloads or takes a cursor and picks the page to show. applyCursor
 * wraps that cursor with an optional more-results footer and hands it to the pager adapter. The
 * action bar, pagination and bottom bar are shown and hidden together, with a 4-second auto-hide
 * task on a Timer, and a side drawer lists file info. Topic messages, fragment callbacks and video
 * commands all end in the same refresh and navigation paths, which share the cursor,
 * currentPosition and currentFileId fields.
 */
package com.orange.fr.cloudorange.common.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.adapter.FileInfoAdapter;
import com.orange.fr.cloudorange.common.adapter.OneFileViewPagerAdapter;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;
import com.orange.fr.cloudorange.common.fragments.OneFileViewCallback;
import com.orange.fr.cloudorange.common.fragments.OneFileViewFragment;
import com.orange.fr.cloudorange.common.fragments.VideoControlListener;
import com.orange.fr.cloudorange.common.login.OfflineCacheTask;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.NavDirection;
import com.orange.fr.cloudorange.common.model.OpenFrom;
import com.orange.fr.cloudorange.common.model.OpenSource;
import com.orange.fr.cloudorange.common.model.OperationStatus;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.VisibilityState;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.providers.DataSource;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.MoreResultManager;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.SearchManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.messaging.TopicBroadcaster;
import com.orange.fr.cloudorange.common.messaging.TopicMessage;
import com.orange.fr.cloudorange.common.messaging.TopicPayload;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.views.AnimatedLinearLayout;
import com.orange.fr.cloudorange.common.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OneFileViewActivity extends BaseActivity implements VideoControlListener, OneFileViewCallback {

    static final AppLogger LOG = AppLogger.forClass(OneFileViewActivity.class);

    /** Where the file has been viewed from */
    private ReturnSource origin;

    /** Type of data source */
    private ItemOrigin dataSourceType = ItemOrigin.MyCo;

    /** File cursor that supports navigation */
    Cursor cursor;

    /** Data source */
    DataSource dataSource;

    /** Pager that contains all files to display */
    CustomViewPager gallery;

    /** Bar for controls */
    private RelativeLayout bottomBar;

    /** Can swipe between files */
    boolean canSwipe = true;

    /** Position in the view pager of the file the user is looking at */
    int currentPosition;

    /** Are the top and bottom bars visible ? */
    boolean barsVisible = true;

    /** Is hide timer active ? */
    boolean barsHideScheduled;

    /** Is the user allowed to see files info ? */
    boolean fileInfoAllowed = true;

    /** Current file id */
    String currentFileId = "";

    OneFileViewFragment currentFragment = null;


    /** To be able to go back from File view */
    private ReturnSource previousOrigin = null;

    Universe universe = Universe.MY_DISK;

    /**
     * Read from "BundleFromNotifier". When true, restoreState does not default previousOrigin to
     * origin, and canGoBack prefers previousOrigin and skips the default return to
     * UniversFragmentActivity.
     */
    private boolean fromNotifier = false;

    /**
     * Read from "BundleFromSearch"; passed to dataSource.setConnected and to the adapter's
     * setSelectionEnabled when the adapter is first created.
     */
    private boolean fromSearch;

    /** Indicate if a moreResult action occurred */
    boolean movedAfterMoreResult = false;

    Handler uiHandler;

    /**
     * File info Drawer
     */
    private AnimatedLinearLayout fileInfoLayout;

    /**
     * File information list
     */
    List<FileInfoView> fileInfoList = new ArrayList<>();

    /** Auto hide timer */
    private Timer timer;

    /** Auto hide task */
    TimerTask hideTask;

    /** Does the view need a forced scroll to the position set? */
    boolean positionSyncNeeded = true;

    /** Fragment at position */
    private OneFileViewFragment getFragmentAt(int position) {
        // Negative positions, positions at or beyond the adapter count, and a missing pager or
        // adapter all yield null. Callers must null-check.
        if (gallery != null && gallery.getAdapter() != null && position >= gallery.getAdapter().getCount()) {
            return null;
        }
        if (position < 0) {
            return null;
        }

        if (gallery != null && gallery.getAdapter() != null) {
            return (OneFileViewFragment) ((OneFileViewPagerAdapter) gallery.getAdapter()).getItem(position);
        } else {
            return null;
        }
    }

    /** Currently active fragment */
    final OneFileViewFragment getCurrentFragment() {
        // The pager is only found in onCreate, so any lookup before that yields null rather than
        // throwing.
        if (gallery == null) {
            return null;
        }
        return getFragmentAt(gallery.getCurrentItem());
    }

    /** Handle back button and back navigation icon for return to Activity source */
    @Override
    public boolean canGoBack() {
        // Check if the file info is displayed before quitting the activity
        if (isFileInfoVisible()) {
            // Returning false keeps the activity open: the first back press only closes the info
            // drawer.
            hideFileInfo();
            return false;
        }

        if (getCurrentFragment() != null) {
            // Called on the shown fragment before any navigation away, while it is still attached.
            getCurrentFragment().allowsBackgroundPlay();
        }

        // By default back goes to where the file was opened from. When the screen was opened from
        // a notifier and a previous origin was stored, that previous origin wins.
        ReturnSource returnSource = origin;

        if ( this.fromNotifier && this.previousOrigin != null){
            returnSource = previousOrigin;
        }

        if(ReturnSource.fromLastContent == returnSource) {
            startActivity(new Intent(this, DashboardActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        } else if (ReturnSource.fromTransferCenter == returnSource) {
            final Intent intent = new Intent(this, TransferCenterActivity.class);
            intent.putExtra("BundleTransferFromOFV", true);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        } else if (ReturnSource.fromOfflineView == returnSource) {
            startActivity(new Intent(this, OfflineActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }else if ( !this.fromNotifier ){
            startActivity(new Intent(this, UniversFragmentActivity.class));
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            finish();
        }

        return true;
    }


    @Override
    protected void onPause() {
        // Release some resources
        if (getCurrentFragment() != null) {
            getCurrentFragment().onViewHidden();
        }

        // The observer is removed here and added again in onResume, so "offline" topic messages
        // reach handleTopicMessage only while the activity is in the foreground.
        TopicBroadcaster.getInstance().removeObserver("offline", this);

        PopupManager.getInstance().closePopup(this, PopupManager.PopupType.CACHE_FULL_DIALOG);

        super.onPause();
    }

    private void refreshFileInfo() {
        updateFileInfo(false);
    }

    /**
     * The fragment fills the shared fileInfoList in place. The list adapter is only refreshed when
     * the list is non-empty, so an empty fill leaves the previous rows on screen.
     */
    private void updateFileInfo(boolean forceRefresh) {
        if (getCurrentFragment() != null) {

            getCurrentFragment().fillFileInfos(fileInfoList, forceRefresh);

            if(null != fileInfoList && 0 != fileInfoList.size()) {
                refreshFileInfoAdapter();
            }
        }

    }

    /**
     * The first call binds a FileInfoAdapter to the same fileInfoList object, and later calls push
     * that list again and notify. Any Throwable is logged, so a failing refresh never stops the
     * caller.
     */
    private void refreshFileInfoAdapter() {
        try {

            if(null != fileInfoList && 0 != fileInfoList.size()) {

                ListView lvInfo = (ListView) findViewById(R.id.listViewInfo);

                if(null != lvInfo) {

                    if (lvInfo.getAdapter() != null) {

                        ((FileInfoAdapter) lvInfo.getAdapter()).setItems(fileInfoList);
                        ((FileInfoAdapter) lvInfo.getAdapter()).notifyDataSetChanged();

                    } else {

                        lvInfo.setAdapter(new FileInfoAdapter(this.getApplicationContext(), this.fileInfoList));
                    }
                }
            }
        } catch (Throwable t) {

            LOG.error("refreshFileInfoAdapter", "Error while refreshing file info", t);
        }
    }

    /**
     * The drawer opens only if the fragment produced at least one info row. Bars are then shown
     * with no auto-hide (showBars(false)) and pagination is hidden. The menu is rebuilt so
     * prepareMenu sees isFileInfoVisible() as true.
     */
    private void showFileInfo() {
        OneFileViewFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.fillFileInfos(fileInfoList);

            if(null != fileInfoList && 0 != fileInfoList.size()) {
                if (fileInfoLayout != null) {
                    fileInfoLayout.setVisibility(View.VISIBLE);
                }

                setSystemUiVisible(true);

                showBars(false);
                fragment.setPaginationVisible(false);
                this.refreshFileInfoAdapter();
                supportInvalidateOptionsMenu();
            }else{
                LOG.warn("showFileInfo", "File info is empty !");
            }
        } else {
            LOG.error("showFileInfo", "Current fragment is null !");
        }
    }

    private void hideFileInfo() {
        setSystemUiVisible(true);

        if (fileInfoLayout != null) {
            fileInfoLayout.setVisibility(View.GONE);
        }

        // Passing true restarts the auto-hide timer that showFileInfo had turned off.
        showBars(true);

        if (getCurrentFragment() != null) {
            getCurrentFragment().onViewHidden();
        }

        stopProgress();
        supportInvalidateOptionsMenu();
    }

    final boolean isFileInfoVisible() {
        return fileInfoLayout != null && fileInfoLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Replaces whatever the bottom bar held with the given view, sized to fill it. A null view
     * empties and hides the bar. Otherwise the bar follows barsVisible, so attaching a view while
     * the bars are hidden does not bring them back.
     */
    public void attachEventOnToolBar(View view) {
        LOG.trace("attachEventOnToolBar");

        bottomBar.removeAllViews();
        bottomBar.setOnTouchListener(null);

        if (view != null) {
            if (this.barsVisible) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams rllp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bottomBar.addView(view, rllp);

        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // clean some variables
        LOG.debug("SingleFileViewerActivity", "onDestroy");

        if (hideTask != null) {
            hideTask.cancel();
            hideTask = null;
        }

        // timer is created at the start of onCreate, so it is set here. It is nulled afterwards so
        // scheduleAutoHide can no longer schedule on it.
        timer.cancel();
        timer.purge();
        timer = null;

        bottomBar.setOnTouchListener(null);

        currentFragment = null;

        // The activity owns the cursor and closes it only if it is still open; refreshView also
        // closes it before loading a new one.
        if (cursor != null && !cursor.isClosed()) {
            LOG.debug("onDestroy", "Close cusror");
            cursor.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Set for future restoreState
        if (intent.getExtras() != null) {
            LOG.debug("onNewIntent", "Receive new Intent with extras : " + intent.getExtras());
            // An intent without extras is ignored, and restoreState below then runs again on the
            // extras of the intent already held.
            setIntent(intent);
        }

        // Restore state according to new intent
        restoreState(getIntent().getExtras());

        // Refresh cursor if needed
        refreshCursor(this.fromNotifier);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("SingleFileViewerActivity", "onCreate");
        // Created before anything else so it exists for every scheduleAutoHide call; onDestroy
        // cancels and purges it.
        timer = new Timer();

        // Set before super.onCreate, which loads the theme from themeResId.
        themeResId = R.style.Myco_HomeAsUp_OneFileView;
        // Load theme thanks to themeResId variable
        super.onCreate(savedInstanceState);

        // Request window features before adding content view
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        // Window features must be requested before setContentView, as Android requires.
        supportRequestWindowFeature(Window.FEATURE_PROGRESS);

        // Below Jelly Bean the window goes fullscreen by flag. From Jelly Bean on, the layout
        // flags set in setSystemUiVisible take that role.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Layout
        setContentView(R.layout.activity_single_file_view);

        // Set background to action bar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_overlay));

        // Show / hide system bar to match action bar hidden status
        getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                // Show system bars when support menu is visible
                if (isVisible) {
                    // While the overflow menu is open, the system bars are shown. 10 ms later the
                    // action bar is hidden and shown again once the system UI change has been
                    // posted.
                    setSystemUiVisible(true);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().hide();
                            getSupportActionBar().show();
                        }
                    }, 10);
                }
            }
        });

        // Find views
        fileInfoLayout = (AnimatedLinearLayout) findViewById(R.id.fileInformation);

        // Below Jelly Bean the drawer content would sit under the overlaid action bar, so it is
        // padded down by the action bar height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && fileInfoLayout != null) {
            //ressource lookup to get height of toolbar
            int actionBarSize = getResources().getDimensionPixelSize(R.dimen.actionBarSize);
            // add padding above the list
            fileInfoLayout.setPadding(0, actionBarSize, 0, 0);
        }

        gallery = (CustomViewPager) findViewById(R.id.gallery);

        // Use animation only from Honeycomb
        if (CloudUtils.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
            gallery.setPageTransformer(true, new ZoomPageTransformer());
        }

        // ViewPager does not accept a limit below 1 and uses its default of 1, so one page on each
        // side stays loaded.
        gallery.setOffscreenPageLimit(0);

        gallery.setSwipeListener(new OneFileViewControlListener(this));
        bottomBar = (RelativeLayout) findViewById(R.id.bottomGallleryBar);

        // Setup action bar
        setupActionBar();

        // Handler to perform delayed operations
        uiHandler = new Handler();


        // Properly handle swipe
        gallery.setOnPageChangeListener(new OneFileViewPageListener(this));

        // Load cursor
        refreshCursor(false);

        MoreResultManager.getInstance().clearCurrentIdFolder();

        // If the starting position is close enough to the end, a more-results query starts. When
        // it does, the current cursor is applied again so the footer can show its in-progress
        // state.
        if (isMoreResultTriggered(this.currentPosition)) {
            final OpenFrom openFrom = getFileOrigin();
            boolean launchQuery = MoreResultManager.getInstance().launchMoreResult(openFrom, this.universe);
            if (launchQuery) {
                showCursor(cursor);
            }
        }

        TrackingManager.getInstance().trackOneFileView(gallery.getCurrentItem(), this);

        configureActionBarDefault();

        setSystemUiVisible(true);
    }

    /**
     * Below Honeycomb nothing is changed. When visible, the navigation layout flag is added only
     * if no fragment is shown or it has no player controls. For example, on KitKat a video
     * fragment with controls gets just LAYOUT_STABLE | LAYOUT_FULLSCREEN. Hiding adds FULLSCREEN
     * and IMMERSIVE_STICKY; HIDE_NAVIGATION is only added from KitKat.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSystemUiVisible(boolean visible) {
        View decorView = getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (visible) {
                if (getCurrentFragment() == null || !getCurrentFragment().hasPlayerControls()) {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                }
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            decorView.setSystemUiVisibility(uiOptions);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (visible) {
                if (getCurrentFragment() == null || !getCurrentFragment().hasPlayerControls()) {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                }
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each key written here is read back under the same name in restoreState, so the two
        // methods must be changed together.
        outState.putSerializable("BundleOrigin", this.origin);

        if (previousOrigin != null) {
            outState.putSerializable("BundlePreviousOrigin", this.previousOrigin);
        }

        outState.putBoolean("BundleFromNotifier", fromNotifier);

        outState.putBoolean("BundleFromSearch", fromSearch);

        outState.putString("BundleCurrentFileID", this.currentFileId);

        outState.putSerializable("BundleUniverse", this.universe);

        outState.putSerializable("BundleDataSourceType", this.dataSourceType);

        outState.putBoolean("BundleCanSwipe", this.canSwipe);

        // Only whether the drawer was open is stored; restoreState uses it to call the fragment's
        // onViewShown again.
        outState.putBoolean("BundleFileInfoOpened", isFileInfoVisible());

        if (getCurrentFragment() != null) {
            getCurrentFragment().onSaveInstanceState(outState);
        }

        SearchManager.getInstance().saveState(outState);
    }

    /** Init and restore the whole activity from an input bundle or an intent containing intent extras */
    @Override
    protected void restoreState(Bundle intentExtras) {

        // Origin must be always set
        try {
            // A missing bundle or a value of the wrong type is thrown inside this try, then
            // wrapped as "Origin is not valide". A bundle without the key yields null and throws
            // just below. Either way the screen cannot start without an origin.
            this.origin = (ReturnSource) intentExtras.getSerializable("BundleOrigin");
        } catch (Exception e) {
            throw new IllegalArgumentException("Origin is not valide", e);
        }
        if (this.origin == null) {
            throw new IllegalArgumentException("Origin is not set");
        }

        // Are we from a notifier ?
        fromNotifier = intentExtras.getBoolean("BundleFromNotifier", false);

        // Should be set only if not from notifier
        if (!fromNotifier) {
            // Defaulting previousOrigin to origin happens before the explicit key is read, so
            // "BundlePreviousOrigin" overrides it in both the notifier and non-notifier cases.
            previousOrigin = this.origin;
        }

        // Real Back origin parameter
        try {
            if (intentExtras.containsKey("BundlePreviousOrigin")) {
                previousOrigin = (ReturnSource) intentExtras.getSerializable("BundlePreviousOrigin");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Previous origin is not valide", e);
        }

        // Was search performed before this activity creation ?
        this.fromSearch = intentExtras.getBoolean("BundleFromSearch", false);

        this.currentFileId = intentExtras.getString("BundleCurrentFileID");

        // Normalised to "" so dataSource.setFilter and indexOf never receive null.
        if (this.currentFileId == null) {
            currentFileId = "";
        }

        LOG.debug("restoreState", "current file ID is " + currentFileId);

        // Manage file info layout visibility
        if (intentExtras.getBoolean("BundleFileInfoOpened", false)) {
            // Only the fragment is told to reshow; the drawer view itself is not made visible
            // here.
            if (getCurrentFragment() != null) {
                // Show file info if possible
                getCurrentFragment().fillFileInfos(this.fileInfoList);

                if(null != this.fileInfoList && 0 != this.fileInfoList.size()) {
                    getCurrentFragment().onViewShown();
                }
            }
        }

        // Absent keys keep the current field values, so defaults or values from an earlier call
        // survive a partial bundle.
        if (intentExtras.containsKey("BundleUniverse")) {
            this.universe = (Universe) intentExtras.getSerializable("BundleUniverse");
        }

        if (intentExtras.containsKey("BundleDataSourceType")) {
            this.dataSourceType = (ItemOrigin) intentExtras.getSerializable("BundleDataSourceType");
        }

        if (intentExtras.containsKey("BundleCanSwipe")) {
            this.canSwipe = intentExtras.getBoolean("BundleCanSwipe");
        }

        // The data source is rebuilt on every call, including each onNewIntent. An unknown type
        // aborts with an exception.
        dataSource = DataSource.create(dataSourceType);

        if (dataSource == null) {
            throw new IllegalArgumentException("Data source type " + dataSourceType + " is unknown");
        }

        dataSource.setConnected(fromSearch);
        dataSource.setSessionInfo(this.origin);
        dataSource.setHandler(this.universe);
        dataSource.setFilter(this.currentFileId);

        SearchManager.getInstance().restoreState(intentExtras);
    }


    private void refreshCursor(boolean onlyIfWanted) {
        // The flag arrives in refreshView as forceRefresh, with onlyIfWanted fixed to true and a
        // null cursor, so the cursor is reloaded from the data source.
        refreshCursorWith(null, onlyIfWanted);
    }


    private void setupActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Set action bar title */
    @Override
    public void setActionBarTitle(String fileName) {
        getSupportActionBar().setTitle(fileName);
    }

    @Override
    public void setTitleVisible(boolean visible) {
        getSupportActionBar().setDisplayShowTitleEnabled(visible);
    }


    /**
     * Show the file with the given ID
     */
    @Override
    public void onFileIdChanged(String fileId) {
        // DataSource.findFilePosition returns -1 when the id is not in the cursor; only then is
        // the page left unchanged.
        int newPosition = DataSource.findFilePosition(cursor, fileId);
        if (newPosition == -1) {
            LOG.warn("showFile", "File not found idFile:" + fileId);
        } else {
            final OneFileViewFragment f = ((OneFileViewFragment) ((OneFileViewPagerAdapter) gallery.getAdapter()).getItem(newPosition));
            if (f != null) {
                // The target fragment is told it was reached by automatic forward navigation
                // before the pager moves to it.
                f.setFragmentOrigin(NavDirection.fromNextAutomatic);
            }
            gallery.setCurrentItem(newPosition);


            if (isFileInfoVisible()) {
                refreshFileInfo();
            }
        }
    }

    @Override
    public boolean onPlayStateChanged(boolean manual) {
        try {
            OneFileViewFragment f;
            int newPosition = gallery.getCurrentItem();

            // Moves forward and wraps at the end. With 5 pages and page 4 shown, the next page is
            // 0. Unlike backward navigation, a more-results footer at the end is not skipped.
            if (newPosition != gallery.getAdapter().getCount() - 1) {
                newPosition++;
            } else {
                newPosition = 0;
            }

            f = ((OneFileViewFragment) ((OneFileViewPagerAdapter) gallery.getAdapter()).getItem(newPosition));

            if (f != null) {
                if (manual) {
                    f.setFragmentOrigin(NavDirection.fromNextManual);
                } else {
                    f.setFragmentOrigin(NavDirection.fromNextAutomatic);
                }
            }

            gallery.setCurrentItem(newPosition);


            if (isFileInfoVisible()) {
                refreshFileInfo();
            }

            // true reports a completed move. On any exception, such as a missing adapter, an error
            // toast is shown and false is returned.
            return true;
        } catch (Exception ex) {
            LOG.error("showNextFile", "Error while show next file", ex);
            CloudUtils.showToastMessage(getApplicationContext().getString(R.string.erreur_general), Toast.LENGTH_LONG);
        }
        return false;
    }

    @Override
    public boolean onFullScreenChanged(boolean manual) {
        try {
            OneFileViewFragment f = null;
            int newPosition = gallery.getCurrentItem();

            // Get the previous page, on the loop
            if (newPosition != 0) {
                newPosition--;
            } else {
                // Backward wrap. With 6 pages where the last is the more-results footer, going
                // back from page 0 gives 5, then 4, the last real file.
                newPosition = gallery.getAdapter().getCount() - 1;
                // If more results are available, the previous item is the moreresult
                // thus we need to set index to lastIndex - 1
                if (isMoreResultAvailable()) {
                    newPosition--;
                }
            }

            f = ((OneFileViewFragment) ((OneFileViewPagerAdapter) gallery.getAdapter()).getItem(newPosition));

            if (f != null) {
                if (manual) {
                    f.setFragmentOrigin(NavDirection.fromPreviousManual);
                } else {
                    f.setFragmentOrigin(NavDirection.fromPreviousAutomatic);
                }
            }

            gallery.setCurrentItem(newPosition);

            if (isFileInfoVisible()) {
                refreshFileInfo();
            }

        } catch (Exception ex) {
            LOG.error("showPreviousFile", "Error while show previous file", ex);
            CloudUtils.showToastMessage(getApplicationContext().getString(R.string.erreur_general), Toast.LENGTH_LONG);
        }
        return false;
    }


    /**
     * Hide the action bar, the pagination and the bottom bar
     */
    final void hideBars() {
        // Guarded by barsVisible so repeated calls do not redo the system UI change.
        if (barsVisible) {
            LOG.debug("[hideBars] Hide bars");
            setSystemUiVisible(false);

            // Hide action bar
            getSupportActionBar().hide();

            // Hide pagination
            if (getCurrentFragment() != null) {
                getCurrentFragment().hidePagination();
            }

            // Hide bottom layout
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }

            barsVisible = false;
        }
    }

    final void showBars(boolean scheduleHide) {

        if (!barsVisible) {

            LOG.debug("[showBars] Show bars");

            setSystemUiVisible(true);

            // Show action bar
            getSupportActionBar().show();

            // Show pagination
            if (getCurrentFragment() != null) {
                getCurrentFragment().showPagination();
            }

            // Show bottom layout when not empty
            if (bottomBar != null && bottomBar.getChildCount() != 0) {
                bottomBar.setVisibility(View.VISIBLE);
            }

            barsVisible = true;
        }

        // Runs even when the bars were already visible, so each call restarts or cancels the
        // 4-second hide.
        scheduleAutoHide(scheduleHide);
    }

    /**
     * Each call records the request and replaces any pending task. For example, calls with true at
     * 0 s and again at 3 s cancel the first task, and the bars hide at about 7 s.
     */
    final void scheduleAutoHide(boolean hideScheduled) {
        // Remember whether auto hide is scheduled
        barsHideScheduled = hideScheduled;

        // Auto hide controls if asked
        if (hideScheduled) {
            // Discard previous task
            if (hideTask != null) {
                hideTask.cancel();
            }

            // A fresh task is needed each time because java.util.Timer refuses to schedule a
            // cancelled TimerTask.
            hideTask = new OneFileViewTimerTask(this);

            // Schedule hide bars task
            if (timer != null) {
                // timer is null after onDestroy, so late calls then schedule nothing.
                timer.schedule(hideTask, 4000);
            }

        } else {
            if (hideTask != null) {
                hideTask.cancel();
            }
        }
    }

    @Override
    public void onResume() {
        LOG.debug("SingleFileViewerActivity", "onResume");
        super.onResume();

        // Pending offline items start an OfflineCacheTask. The unique_keep_new policy is passed so
        // the task manager handles duplicate tasks.
        if (OfflineFileManager.getInstance().hasPendingItems()) {
            LOG.trace("onCreate", "OfflineManager has files to tag then start Start OfflineTransferCheckFileTask");
            AsyncTaskManager.getInstance().execute(new OfflineCacheTask(this), AsyncTaskManager.TaskUniqueness.unique_keep_new);
        }

        TopicBroadcaster.getInstance().addObserver("offline", this);
        // The pager is set back to the last known position, with the sync flag raised so that
        // position is enforced.
        positionSyncNeeded = true;
        gallery.setCurrentItem(this.currentPosition);
    }

    @Override
    public void onStop() {
        LOG.debug("SingleFileViewerActivity", "onStop");
        super.onStop();

        // Stop the loading in the background fragment
        if (getCurrentFragment() != null) {
            getCurrentFragment().stopLoading(false);
        }

        // Tracking position is reset each time the screen leaves view.
        TrackingManager.getInstance().resetOneFilePosition();
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear the menu before applying the new one, onCreateOptionsMenu is not called
        menu.clear();

        super.onPrepareOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            if (getCurrentFragment() != null) {
                // The fragment builds the whole menu, given whether the info drawer is open.
                getCurrentFragment().prepareMenu(menu, inflater, this.isFileInfoVisible());
            } else {
                LOG.error("onPrepareOptionsMenu", "Current fragment is null !");
            }
        } else {
            LOG.error("onPrepareOptionsMenu", "Inflater is null !");
        }
        // true keeps the menu shown even when no fragment added items.
        return true;
    }


    /** Triggered when an action bar button is clicked */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back key.
                onBackPressed();
                break;
            case R.id.infoItem:
                TrackingManager.getInstance().trackInfos();
                // fileInfoAllowed is cleared by onShowControls; after that the fragment is no
                // longer notified, but showFileInfo still runs.
                if (this.fileInfoAllowed && getCurrentFragment() != null) {
                    getCurrentFragment().onViewShown();
                }
                showFileInfo();
                break;
            default:
                if (getCurrentFragment() != null) {
                    // Unknown items go to the fragment. With no fragment, handled stays true and
                    // the item counts as consumed.
                    handled = getCurrentFragment().onOptionsItemSelected(item);
                }
        }
        return handled;
    }

    @Override
    public void handleTopicMessage(TopicMessage topicMessage) {

        TopicPayload topicPayload = topicMessage.getPayload();
        ActionToStack action = topicPayload.getSource();

        LOG.trace("onReceiveMessage", "Receive message " + topicMessage);

        try {
            // Action-specific messages are handled only when their source action has the same id
            // as the current action on the action stack.
            if (ActionToStack.isSameId(action, ActionStackManager.getInstance().getCurrentAction())) {
                switch (topicPayload.getType()) {
                    case UPDATE_REMOTE_PATH_FINISHED:
                        // Null cursor means reload from the data source, with forceRefresh set for
                        // the info drawer.
                        refreshCursorWith(null, true);
                        break;
                    case FILE_RENAMED:
                        // refreshCursorForced sets ignoreRefreshable, so a rename is applied even
                        // when the current fragment is not refreshable.
                        refreshCursorForced(null, true, true);
                        break;
                    case UPDATE_PATH_ERROR:
                        // Re-applies the cursor already held, keeping the current position.
                        refreshWithCursor(this.cursor);
                        break;
                    case SEARCH_TASK_FINISHED:
                        // The search action's own cursor replaces the shown one.
                        refreshWithCursor(action.getFileCursor());
                        break;
                    default:
                        break;
                }

            }
        } catch (Exception ex) {
            LOG.error("onReceiveMessage", "Error while receive message", ex);
            CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
        }

        // Offline topic are not action specific
        switch (topicPayload.getType()) {
            case OFFLINE_REFRESH_ONE_TAG:
                refreshWithCursor((Cursor) null);
                break;
            default:
                break;
        }
    }


    /** Get OpenFrom value depending of the module this activity has been open from */
    final OpenFrom getFileOrigin() {
        // Only the flat and tree origins map to a value; every other origin gives null. A current
        // SEARCH action overrides both, so a flat view with a search running yields FromSearch.
        OpenFrom openFrom = null;

        if (this.origin == ReturnSource.fromFlatView || this.origin == ReturnSource.fromTreeView) {
            ActionToStack action = ActionStackManager.getInstance().getCurrentAction();
            if (action != null && action.getType() == ActionToStack.ActionType.SEARCH) {
                openFrom = OpenFrom.FromSearch;
            } else {
                openFrom = (this.origin == ReturnSource.fromFlatView) ? OpenFrom.FromFlatView : OpenFrom.FromFolderView;
            }
        }
        return openFrom;
    }

    /** Is moreResult available at the end for the current view */
    private boolean isMoreResultAvailable() {
        final OpenFrom openFrom = getFileOrigin();
        return MoreResultManager.getInstance().hasMoreResult(openFrom, universe);
    }

    boolean isMoreResultTriggered(int position) {
        final OpenFrom openFrom = getFileOrigin();
        // -1 stands for no cursor loaded yet. The trigger distance comes from the
        // moreResultOfvTrigger integer resource.
        int cursorCount = (cursor != null) ? cursor.getCount() : -1;
        int moreResultTrigger = getResources().getInteger(R.integer.moreResultOfvTrigger);
        return MoreResultManager.getInstance().shouldLaunchMoreResult(openFrom, position, cursorCount, moreResultTrigger, universe);
    }

    /**
     * onlyIfWanted is passed as true to the adapter's changeCursor.
     */
    void showCursor(Cursor cursorInput) {
        applyCursor(cursorInput, true);
    }


    /** Applies cursor to the pager adapter, adding the more results item when available */
    private void applyCursor(Cursor cursor, boolean onlyIfWanted) {
        // Set as main cursor
        this.cursor = cursor;

        VisibilityState moreStatus = VisibilityState.Show;
        OperationStatus more = MoreResultManager.getInstance().getStatus();

        // Set visibility state if in progress
        if (more == OperationStatus.InProgress) {
            // A more-results query still running turns the footer into its in-progress state.
            moreStatus = VisibilityState.InProgress;
        }

        Cursor newCursor = cursor;
        if (moreStatus != VisibilityState.Hide) {
            // Append the more results item only if more results are available
            if (isMoreResultAvailable()) {
                newCursor = CacheProvider.addFooterGetMoreResult(cursor, moreStatus);
            }
        }

        if (gallery.getAdapter() != null) {
            ((OneFileViewPagerAdapter) gallery.getAdapter()).changeCursor(newCursor, onlyIfWanted);
        } else {
            // Created only on first use. Later cursors go through changeCursor, so the listener
            // and selection settings set here are not applied again.
            OneFileViewPagerAdapter adapter = new OneFileViewPagerAdapter(this, getSupportFragmentManager(), newCursor);
            adapter.setListener(this.origin);
            adapter.setSelectionEnabled(this.fromSearch);
            gallery.setAdapter(adapter);
        }
    }

    /** Refresh view according to input cursor */
    private void refreshWithCursor(Cursor cursor) {
        refreshView(cursor, true, false, false);
    }


    private void refreshCursorWith(Cursor cursor, boolean forceRefresh) {
        refreshView(cursor, true, forceRefresh, false);
    }


    private void refreshCursorForced(Cursor cursor, boolean onlyIfWanted, boolean forceRefresh) {
        refreshView(cursor, true, onlyIfWanted, forceRefresh);
    }


    /**
     * onlyIfWanted goes to the adapter, forceRefresh only to the file info refresh, and
     * ignoreRefreshable skips the refreshable check. With a cursor given, it is applied and
     * currentPosition is kept. Without one, the cursor is reloaded from the data source and the
     * position is looked up again.
     */
    private void refreshView(Cursor cursorInput, boolean onlyIfWanted, boolean forceRefresh, boolean ignoreRefreshable) {
        // do not update if not refreshable, flag the fragment instead
        if (!ignoreRefreshable && getCurrentFragment() != null && !getCurrentFragment().isRefreshable()) {
            // A fragment that is not refreshable is only flagged, and the cursor is left as it is,
            // unless ignoreRefreshable is set.
            getCurrentFragment().visible = true;
        } else {
            LOG.trace("getFileInfo", "forceRefresh = " + forceRefresh);
            // -1 means leave the pager where it is.
            int position = -1;
            try {
                if (cursorInput != null) {
                    // A given cursor keeps the current page number as it is, without looking the
                    // file id up again.
                    position = this.currentPosition;
                    applyCursor(cursorInput, onlyIfWanted);
                } else {
                    // Close cursor if not closed
                    if (this.cursor != null && !this.cursor.isClosed()) {
                        LOG.debug("refresh", "Close cusror");
                        // Closed before being replaced, since the activity owns the cursor.
                        this.cursor.close();
                    }

                    this.cursor = dataSource.loadCursor();

                    // Prefer currentFileId to currentPosition when it comes to refresh the list
                    position = dataSource.indexOf(this.currentFileId);

                    // Called after the position lookup on the freshly loaded cursor.
                    dataSource.refresh();

                    LOG.debug("refresh", "Previous file position : " + gallery.getCurrentItem());

                    int cursorCount = cursor.getCount();

                    LOG.debug("refresh", "Cursor item count : " + cursorCount);

                    if (position < 0) {
                        // position contains current index in gallery
                        position = gallery.getCurrentItem();
                        LOG.debug("refresh", "File ID (" + this.currentFileId + ") not founded, get old position : " + position);
                    } else {
                        LOG.debug("refresh", "Search new position of file ID (" + this.currentFileId + ") : " + position);
                    }

                    // If file no longer exists
                    if (position < 0) {
                        position = 0;
                    } else if (position >= cursorCount) {
                        position = cursorCount - 1;
                    }

                    // Specific case : there is moreResult available at the end of the screen and a previous moreResult operation occurred
                    if (this.movedAfterMoreResult) {
                        LOG.debug("refresh", "Refresh launched after a moreResult action and last displayed view is moreResult");
                        if (position + 1 >= (isMoreResultAvailable() ? cursorCount - 1 : cursorCount)) {
                            LOG.debug("refresh", "Current file is at the end, don't change position");
                        } else {
                            LOG.debug("refresh", "Current file is not at the end, change position (show next)");
                            position = position + 1;
                        }
                    }

                    applyCursor(this.cursor, onlyIfWanted);
                }

                if (position != -1) {
                    // The flag is raised before the jump so the position set here is forced on the
                    // pager.
                    positionSyncNeeded = true;
                    gallery.setCurrentItem(position);
                }

                // if no items finish activity
                if (gallery.getAdapter().getCount() == 0) {
                    finish();
                }

            } catch (Exception e) {
                LOG.error("refresh", "Error while refresh view", e);
                CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_LONG);
            }

            // Show the bars, scheduling auto hide only for navigable content without file info
            if (getCurrentFragment() != null) {
                // Auto-hide is scheduled only for navigable content with the drawer closed. A
                // navigable file with the drawer shut gives showBars(true), and any other case
                // gives showBars(false).
                showBars(!getCurrentFragment().isNavigable() || isFileInfoVisible() ? false : true);
            }

            if (isFileInfoVisible()) {
                LOG.trace("getFileInfo", "refreshFileInfo forceRefresh = " + forceRefresh);
                // forceRefresh only affects how the fragment refills the info list.
                updateFileInfo(forceRefresh);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LOG.debug("SingleFileViewerActivity", "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
        if (getCurrentFragment() != null) {
            // Reattach the bottom bar view
            attachEventOnToolBar(getCurrentFragment().getOrCreateView(gallery.getCurrentItem(), gallery.getAdapter().getCount()));
        }

        ListView fileInfoLayout = (ListView) findViewById(R.id.listViewInfo);
        ViewGroup.LayoutParams lp = fileInfoLayout.getLayoutParams();
        // Width is read again from the dimension resource, which can differ per configuration.
        lp.width = getResources().getDimensionPixelSize(R.dimen.standard_settings_width);
        fileInfoLayout.setLayoutParams(lp);
    }

    /**
     * Needs API 11 for the alpha, translation and scale setters. Pages moving right fade and
     * shrink while staying in place. At position 0.5 a page gets alpha 0.5, translation of minus
     * half its width, and scale 0.875.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public class ZoomPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // All transforms are reset because the pager reuses page views that an earlier
                // frame may have scaled.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between 0.75 and 1)
                float scaleFactor = 0.75f + 0.25f * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    @Override
    public void onCommand(VideoControlListener.VideoCommand cmd) {
        // Next and Previous map to onPlayStateChanged and onFullScreenChanged with manual set;
        // other commands do nothing.
        if (cmd == VideoControlListener.VideoCommand.Next) {
            onPlayStateChanged(true);
        } else if (cmd == VideoControlListener.VideoCommand.Previous) {
            onFullScreenChanged(true);
        }
    }

    @Override
    public void onPositionChanged(int newPosition) {
        // Out-of-range positions yield null from getFragmentAt, so nothing is refreshed.
        OneFileViewFragment f = getFragmentAt(newPosition);

        if (f != null) {
            LOG.debug("refreshFragment", "Refresh fragment at position " + newPosition);
            f.refresh();
        }
    }

    @Override
    public void onRefresh() {
        // Re-applies the held cursor, keeping currentPosition.
        refreshWithCursor(this.cursor);
    }

    @Override
    public void onCursorLoaded(Cursor cursor) {
        // The loaded cursor replaces the shown one and the current page number is kept.
        refreshWithCursor(cursor);
    }

    @Override
    public void onShowControls() {
        refreshFileInfo();
        stopProgress();
        // Clearing this stops the info menu item from calling the fragment's onViewShown
        // afterwards.
        fileInfoAllowed = false;
    }

    @Override
    public void onHideControls() {
        showUpdateNotice();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // reschedule auto hide when needed
        if (this.barsHideScheduled != visible) {
            scheduleAutoHide(visible);
        }
    }

    @Override
    public void onDialogButton(DialogHolder dialogHolder, PopupManager.PopupType type, PopupManager.ButtonType button) {
        super.onDialogButton(dialogHolder, type, button);

        // Positive opens global settings with FINISH_ONLY set; any other button resets the offline
        // file manager.
        if (type == PopupManager.PopupType.CACHE_FULL_DIALOG) {
            if (button == PopupManager.ButtonType.POSITIVE) {
                TrackingManager.getInstance().trackCacheFullOk();
                PopupManager.getInstance().closePopup(this, PopupManager.PopupType.CACHE_FULL_DIALOG);
                final Intent intent = new Intent(this, GlobalSettingActivity.class);
                intent.putExtra("FINISH_ONLY", OpenSource.fromOneFileView);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                TrackingManager.getInstance().trackCacheFullCancel();
                OfflineFileManager.getInstance().reset();
            }
        }
    }

    @Override
    public void onClose() {
        // Null cursor: the list is reloaded from the data source and the page is found again by
        // file id.
        refreshWithCursor((Cursor) null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this exact request and result pair notifies the fragment; every other result is
        // ignored and not passed to super.
        if (requestCode == 54052) {
            if (resultCode == 4) {
                if (getCurrentFragment() != null) {
                    getCurrentFragment().onViewShown();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is handled here, and its value is what the fragment's onPageSelected
            // receives. Other codes go to the base class.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (PermissionUtils.allGranted(grantResults)) {

                    if (getCurrentFragment() != null) {
                        getCurrentFragment().onPageSelected(requestCode);
                    }


                } else {
                    Toast.makeText(this, getResources().getString(R.string.download_file_permission_needed), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
