package com.orange.fr.cloudorange.jobs;

import static com.orange.fr.cloudorange.host.AppHost.await;
import static com.orange.fr.cloudorange.host.AppHost.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.ActivateHubActivity;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.OneFileViewActivity;
import com.orange.fr.cloudorange.common.activities.ShareActivity;
import com.orange.fr.cloudorange.common.activities.TrashActivity;
import com.orange.fr.cloudorange.common.activities.UniversFragmentActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FileInfoDao;
import com.orange.fr.cloudorange.common.database.ContentDao;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.PagedEntriesDto;
import com.orange.fr.cloudorange.common.dto.TaskDto;
import com.orange.fr.cloudorange.common.login.FileRotateTask;
import com.orange.fr.cloudorange.common.login.RotateFileTask;
import com.orange.fr.cloudorange.common.login.SearchDeleteTask;
import com.orange.fr.cloudorange.common.login.SearchTask;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.SessionManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.views.content.DashboardTileView;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.MediationStandIn;
import standin.StandIns;

/**
 * The cloud storage jobs of a signed-in user (dashboard, browse, search, create folder, rename, delete, copy and
 * move, rotate, trash, shares, the Hub tile, the database across processes), run through the app's own tasks,
 * activities, providers and cache service against the cloud service stand-in. Each test works in a folder of its
 * own, as the stand-in keeps the account's tree for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    private Properties account;
    private Application app;
    private MediationStandIn cloud;
    private String uid;
    /** This test's own folder on the service: its name, its id there. */
    private String folderName;
    private String folderId;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        cloud = StandIns.mediation();
        account = AppHost.account();
        uid = account.getProperty("uid");
        // The cache updater runs in its own process; here its binder is handed to whoever binds it.
        AppHost.serveBinding(CacheUpdaterService.class);

        // Signed in as the login screen leaves it: the sign-on cookie, the account status (session and system folders),
        // the terms accepted, the app in front.
        inBackground(() -> {
            assertEquals(SessionManager.CookieResult.OK,
                    SessionManager.getInstance().askExplicitWassupCookie(account.getProperty("ulo"), account.getProperty("password")));
            UserJourneyManager.getInstance().fetchUserStatus();
            // the terms accepted as CguAcceptTask does: the subscription, then a new session
            assertTrue(SessionManager.getInstance().isCguAccepted());
            assertTrue(SessionManager.getInstance().checkMediationSession(true));
            assertTrue(UserJourneyManager.getInstance().fetchUserStatus().isSelected());
            return null;
        });
        SessionManager.getInstance().saveCurrentUser(account.getProperty("ulo"), true, false);
        prefs().edit().putBoolean(PreferenceKey.WasInBackground, false).commit();

        // A new process starts on an empty folder stack: the tree opens the folder it is given.
        ActionStackManager.getInstance().clearAll();
        folderName = "job-" + System.nanoTime();
        folderId = cloud.add(uid, "/", folderName, null);
    }

    // ------------------------------------------------------------------ jobs

    /**
     * Job 14: the dashboard refreshes the quota from the service and shows the newest files in its strip, a tap on one
     * opens it in the one-file view; its cloud tile opens the cloud tree.
     */
    @Test
    public void dashboardShowsTheQuotaAndOpensTheCloudTree() throws Exception {
        cloud.add(uid, folderId, "quota.bin", new byte[4096]);
        cloud.add(uid, folderId, "itineraire.pdf", new byte[3]);
        cloud.add(uid, folderId, "pasteis.jpg", new byte[3]);

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        await(() -> prefs().getLong(PreferenceKey.AccountSpaceUsed, -1) >= 4096);
        await(() -> strip(dashboard).keySet().containsAll(Arrays.asList("quota.bin", "itineraire.pdf", "pasteis.jpg")));

        strip(dashboard).get("pasteis.jpg").performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(OneFileViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(ReturnSource.fromLastContent, view.getSerializableExtra("BundleOrigin"));
        assertEquals("pasteis.jpg", CacheManager.getInstance().getFileById(view.getStringExtra("BundleCurrentFileID")).getName());
        dashboard.findViewById(R.id.tileMyCloud).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UniversFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("univers.treeViewCloud", next.getStringExtra("BundleCurrentTab"));
    }

    /** Job 44: without a linked Hub, the Hub tile opens the activation page. */
    @Test
    public void hubTileWithoutAHubOpensTheActivationPage() throws Exception {
        cloud.setCloudProfile(uid, "CLOUD_PLUS");
        try {
            inBackground(UserJourneyManager.getInstance()::fetchUserStatus);
            Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

            dashboard.findViewById(R.id.tileMyHub).performClick();

            assertEquals(ActivateHubActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            cloud.setCloudProfile(uid, "CLOUD");
        }
    }

    /** Job 15: a folder's listing, asked of the cache provider, is fetched by the cache service and listed. */
    @Test
    public void browsingAFolderListsWhatTheServiceHolds() throws Exception {
        cloud.add(uid, folderId, "b.txt", "bee".getBytes(StandardCharsets.UTF_8));
        cloud.add(uid, folderId, "a.jpg", new byte[10]);
        cloud.add(uid, folderId, "Sub", null);

        String folder = myFolder();
        assertEquals(Arrays.asList("Sub", "a.jpg", "b.txt"), names(browse(folder, () -> read(folder).size() == 3)));
    }

    /** Job 16: a search from the current folder pushes the matches as a search result. */
    @Test
    public void searchFindsTheMatchingFiles() throws Exception {
        String keyword = "holiday" + System.nanoTime();
        cloud.add(uid, folderId, keyword + ".jpg", new byte[3]);
        cloud.add(uid, folderId, "other.jpg", new byte[3]);
        String folder = myFolder();
        ActionStackManager.getInstance().pushIdFolder(folder);

        new SearchTask(Universe.MY_DISK, folder, NodeKind.Both, SearchTask.SearchOrigin.cloud).execute(keyword);
        await(() -> ActionStackManager.getInstance().getCurrentAction().getType() == ActionToStack.ActionType.SEARCH);

        List<String> found = new ArrayList<>();
        for (FileDto file : ActionStackManager.getInstance().getCurrentAction().getFiles()) {
            found.add(file.getName());
        }
        assertEquals(Collections.singletonList(keyword + ".jpg"), found);
    }

    /** Job 16 from the flat view tab: a search typed in the action bar lists the matching files. */
    @Test
    public void searchFromTheFlatViewListsTheMatchingFiles() throws Exception {
        String keyword = "picnic" + System.nanoTime();
        cloud.add(uid, folderId, keyword + ".jpg", new byte[3]);
        ActionStackManager.getInstance().pushIdFolder(myFolder());
        UniversFragmentActivity flat = Robolectric.buildActivity(UniversFragmentActivity.class,
                new Intent(app, UniversFragmentActivity.class).putExtra("BundleCurrentTab", "univers.flatView")).setup().get();

        flat.findViewById(R.id.searchMenuItemId).performClick();
        ((EditText) flat.findViewById(R.id.search_src_text)).setText(keyword);
        await(() -> ActionStackManager.getInstance().getCurrentAction().getType() == ActionToStack.ActionType.SEARCH);
        await(() -> AppHost.row(flat, keyword + ".jpg") != null);
    }

    /** Jobs 20 and 19 on a search's results, all selected: they are copied by the search, then deleted by it. */
    @Test
    public void searchResultsSelectedAllAreCopiedThenDeleted() throws Exception {
        String keyword = "trip" + System.nanoTime();
        cloud.add(uid, folderId, keyword + ".jpg", new byte[3]);
        cloud.add(uid, folderId, "Target", null);
        String folder = myFolder();
        FolderDto target = folder("Target");
        ActionStackManager.getInstance().pushIdFolder(folder);
        new SearchTask(Universe.MY_DISK, folder, NodeKind.Both, SearchTask.SearchOrigin.cloud).execute(keyword);
        await(() -> ActionStackManager.getInstance().getCurrentAction().getType() == ActionToStack.ActionType.SEARCH);

        SelectionManager.getInstance().setSelectionFromSearch(Collections.<CloudItem>emptyList(), SelectionManager.SelectionAction.COPY,
                folder, 1, true, ViewOrigin.fromTreeViewCloud);
        SelectionManager.getInstance().paste(target.getId(), "cloud");
        await(() -> cloud.tree(uid).contains("/" + folderName + "/Target/" + keyword + ".jpg"));

        new SearchDeleteTask(null, CacheManager.getInstance().findFolder(folder).path, new ArrayList<CloudItem>(), false, Universe.MY_DISK,
                keyword).execute();
        await(() -> !cloud.tree(uid).contains("/" + folderName + "/" + keyword + ".jpg"));
        assertFalse(cloud.tree(uid).contains("/" + folderName + "/Target/" + keyword + ".jpg"));
        assertTrue(cloud.tree(uid).contains("/__trash/" + keyword + ".jpg"));
    }

    /**
     * Job 17, the tree's "Nouveau dossier": a name of spaces is refused, a new folder is created on the service, a second
     * one of that name is refused, each with its message.
     */
    @Test
    public void createFolderAddsItAndRefusesADuplicate() throws Exception {
        ActionStackManager.getInstance().pushIdFolder(myFolder());
        Activity tree = Robolectric.buildActivity(UniversFragmentActivity.class,
                new Intent(app, UniversFragmentActivity.class).putExtra("BundleCurrentTab", "univers.treeViewCloud")).setup().get();

        newFolder(tree, "   ", "Holidays");
        await(() -> ShadowToast.showedToast(app.getString(R.string.folderCreationEmptyName)));
        await(() -> cloud.tree(uid).contains("/" + folderName + "/Holidays/"));

        newFolder(tree, "Holidays");
        await(() -> ShadowToast.showedToast(app.getString(R.string.folderAlreadyExist)));
    }

    /** Job 18: a file renamed keeps its extension, on the service and in the cache. */
    @Test
    public void renameChangesTheNameOnTheServiceAndInTheCache() throws Exception {
        cloud.add(uid, folderId, "draft.txt", new byte[5]);
        FileDto file = file("draft.txt");

        select(R.id.renameFile, "draft.txt");
        ((EditText) AppHost.shown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "draft")).setText("final");
        clickPositive();
        await(() -> cloud.tree(uid).contains("/" + folderName + "/final.txt"));

        await(() -> "final.txt".equals(CacheManager.getInstance().getFileById(file.getId()).getName()));
    }

    /** Job 18: the rename dialog that the screen brings back after the system closed the app still renames the file. */
    @Test
    public void renameDialogBroughtBackAfterTheAppWasClosedStillRenames() throws Exception {
        cloud.add(uid, folderId, "memo.txt", new byte[5]);
        file("memo.txt");
        UniversFragmentActivity tree = select(R.id.renameFile, "memo.txt");
        // the system keeps the screen's state, parcelled, and makes the screen again from it
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(tree, saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AppHost.leave(tree);
        Robolectric.buildActivity(UniversFragmentActivity.class, tree.getIntent()).setup(Bundle.CREATOR.createFromParcel(parcel));
        idle();

        ((EditText) AppHost.shown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "memo")).setText("notes");
        clickPositive();
        await(() -> cloud.tree(uid).contains("/" + folderName + "/notes.txt"));
    }

    /** Job 19: deleted items go to the trash and leave the cache. */
    @Test
    public void deleteMovesToTheTrash() throws Exception {
        cloud.add(uid, folderId, "old.txt", new byte[5]);
        FileDto file = file("old.txt");

        select(R.id.delete, "old.txt");
        clickPositive();
        await(() -> cloud.tree(uid).contains("/__trash/old.txt"));

        assertFalse(cloud.tree(uid).contains("/" + folderName + "/old.txt"));
        await(() -> CacheManager.getInstance().getFileById(file.getId()) == null);
    }

    /** Job 20: the ticked items, copied or moved, are pasted from the banner into the folder opened next. */
    @Test
    public void pasteCopiesAndMovesIntoTheTargetFolder() throws Exception {
        cloud.add(uid, folderId, "Target", null);
        cloud.add(uid, folderId, "photo.jpg", new byte[7]);
        file("photo.jpg");
        // copy is for accounts out of their trial (ELU)
        cloud.setEligibility(uid, "ELU");
        try {
            inBackground(UserJourneyManager.getInstance()::fetchUserStatus);
            UniversFragmentActivity tree = select(R.id.copy, "photo.jpg");
            paste(tree, "Target");
            await(() -> cloud.tree(uid).contains("/" + folderName + "/Target/photo.jpg"));
            assertTrue(cloud.tree(uid).contains("/" + folderName + "/photo.jpg"));

            Thread.sleep(1_000); // back is ignored while the screen opens
            tree.onBackPressed();
            await(() -> AppHost.row(tree, "Target") != null); // the folder's own listing back on screen
            AppHost.validate(tree, R.id.move, "photo.jpg");
            paste(tree, "Target");
            await(() -> !cloud.tree(uid).contains("/" + folderName + "/photo.jpg"));
        } finally {
            cloud.setEligibility(uid, "ELIGIBLE");
        }
    }

    /** Job 21: a photo turned a quarter is turned on the service, and so is a video, by the task for other files. */
    @Test
    public void rotateTurnsPhotosAndVideosOnTheService() throws Exception {
        cloud.add(uid, folderId, "portrait.jpg", new byte[9]);
        cloud.add(uid, folderId, "clip.mp4", new byte[9]);
        FileDto photo = file("portrait.jpg");
        FileDto video = file("clip.mp4");

        new RotateFileTask(null, null).execute(photo.getId(), "90");
        new FileRotateTask(null, null).execute(video.getId(), "-90");

        await(() -> cloud.tree(uid).contains("/" + folderName + "/portrait.jpg@90"));
        await(() -> cloud.tree(uid).contains("/" + folderName + "/clip.mp4@270"));
    }

    /** Job 22: emptying the trash, from its menu and the confirmation, deletes its contents for good. */
    @Test
    public void emptyTrashDeletesForGood() throws Exception {
        cloud.add(uid, folderId, "gone.txt", new byte[5]);
        file("gone.txt");
        select(R.id.delete, "gone.txt");
        clickPositive();
        await(() -> cloud.tree(uid).contains("/__trash/gone.txt"));

        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        shadowOf(trash).clickMenuItem(R.id.deleteAll);
        idle();
        clickPositive();

        await(() -> ShadowToast.showedToast(app.getString(R.string.trash_delete_all_succes)));
        for (String path : cloud.tree(uid)) {
            assertFalse(path, path.startsWith("/__trash/") && !path.equals("/__trash/"));
        }
    }

    /** Job 22: in the trash, a ticked file is restored into the cloud's root, another one deleted for good. */
    @Test
    public void trashRestoresAndDeletesForGoodTheTickedFiles() throws Exception {
        String kept = folderName + ".txt";
        String gone = folderName + ".bin";
        cloud.add(uid, folderId, kept, new byte[5]);
        cloud.add(uid, folderId, gone, new byte[5]);
        file(gone);
        UniversFragmentActivity tree = select(R.id.delete, kept, gone);
        clickPositive();
        await(() -> cloud.tree(uid).contains("/__trash/" + gone) && cloud.tree(uid).contains("/__trash/" + kept));
        // the app has taken the delete in (its folder refreshed) before the trash is opened
        await(() -> Collections.disjoint(names(read(myFolder())), Arrays.asList(kept, gone)));

        AppHost.leave(tree);
        AppHost.validate(Robolectric.buildActivity(TrashActivity.class).setup().get(), R.id.restore, kept);
        UniversFragmentActivity root = Robolectric.buildActivity(UniversFragmentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        paste(root);
        await(() -> cloud.tree(uid).contains("/" + kept));
        assertFalse(cloud.tree(uid).contains("/__trash/" + kept));
        // and the paste in (the root refreshed) before the trash is opened again
        String rootId = CacheManager.getInstance().getRootFolder(Universe.MY_DISK).getId();
        await(() -> names(read(rootId)).contains(kept));

        AppHost.leave(root);

        AppHost.validate(Robolectric.buildActivity(TrashActivity.class).setup().get(), R.id.delete, gone);
        clickPositive();
        await(() -> !cloud.tree(uid).contains("/__trash/" + gone));
    }

    /** Job 31: a share by e-mail reaches the service with its recipient; the screen closes with the success. */
    @Test
    public void shareByMailCreatesTheShare() throws Exception {
        cloud.add(uid, folderId, "report.pdf", new byte[11]);
        FileDto file = file("report.pdf");
        select(R.id.sharedByMail, "report.pdf");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Collections.singletonList(file.getId()), intent.getStringArrayListExtra("shareFilesIds"));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();

        ((EditText) share.findViewById(R.id.currentContact)).setText("paul@mail.example");
        ((EditText) share.findViewById(R.id.shareTitle)).setText("Report " + folderName);
        RoboMenu menu = new RoboMenu(share);
        share.onPrepareOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(0)).click();

        await(share::isFinishing);
        assertEquals(4, shadowOf(share).getResultCode());
        await(() -> ShadowToast.showedToast(app.getString(R.string.shareSuccess)));
        // the file's view then lists the share among those sent
        inBackground(() -> CacheManager.getInstance().shareFile(file.getId()));
        TaskDto sent = CacheManager.getInstance().findFileDtos(file.getId(), FileInfoDao.FileInfoType.SHARE).get(0);
        assertEquals("Report " + folderName, ((PagedEntriesDto.Entry) sent.getPayload()).name);
    }

    /** Job 31: a number committed with Done in an SMS share becomes its recipient, and the share can be sent. */
    @Test
    public void shareBySmsSendsToTheNumberCommittedWithDone() throws Exception {
        cloud.add(uid, folderId, "beach.jpg", new byte[3]);
        file("beach.jpg");
        select(R.id.sharedBySMS, "beach.jpg");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        EditText number = (EditText) share.findViewById(R.id.currentContact);
        number.setText("0612345678");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        RoboMenu menu = new RoboMenu(share);
        share.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isEnabled());
        ((RoboMenuItem) menu.getItem(0)).click();

        await(share::isFinishing);
        assertEquals(4, shadowOf(share).getResultCode());
    }

    /** Job 32: a share link is made by the service and put on the clipboard. */
    @Test
    public void copyShareLinkPutsTheServiceLinkOnTheClipboard() throws Exception {
        cloud.add(uid, folderId, "clip.jpg", new byte[2]);
        file("clip.jpg");

        select(R.id.copyPasteLink, "clip.jpg");

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        await(clipboard::hasPrimaryClip);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("http://localhost:8080/share/"));
    }

    /** Job 33: publishing a file to Facebook posts the service's share link through the share dialog. */
    @Test
    public void publishToFacebookPostsTheShareLink() throws Exception {
        cloud.add(uid, folderId, "fb.jpg", new byte[2]);
        file("fb.jpg");

        select(R.id.publishFacebook, "fb.jpg");

        await(() -> ShadowToast.showedToast(app.getString(R.string.shareFacebookPostOk)));
        List<ShareLinkContent> shared = ShareDialog.getShared();
        assertTrue(shared.get(shared.size() - 1).getContentUrl().toString().startsWith("http://localhost:8080/share/"));
    }

    /** Job 56: the service processes read and write the app's database through the provider, raw SQL included. */
    @Test
    public void databaseProviderServesWritesAndRawQueriesOfAnotherProcess() throws Exception {
        ContentDao dao = new ContentDao();
        ContentValues values = new ContentValues();
        values.put("folder_id", "db-" + folderName);
        values.put("folder_name", "Written elsewhere");

        inBackground(() -> dao.insert("folder_info", null, values));
        Cursor cursor = dao.queryRoot("SELECT folder_name FROM folder_info WHERE folder_id = ?", new String[]{"db-" + folderName});

        assertTrue(cursor.moveToFirst());
        assertEquals("Written elsewhere", cursor.getString(0));
        cursor.close();
        assertEquals(1, dao.delete("folder_info", "folder_id = ?", new String[]{"db-" + folderName}));
    }

    // ------------------------------------------------------------------ the host's part and look-ups

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void clickPositive() {
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The screen's "Nouveau dossier", then each name typed in its dialog (left open after a refused name), OK. */
    private static void newFolder(Activity tree, String... names) {
        shadowOf(tree).clickMenuItem(R.id.createFolder);
        idle();
        ViewGroup custom = (ViewGroup) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom);
        for (String name : names) {
            ((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText(name);
            clickPositive();
        }
    }

    /** The files the dashboard's strip of newest files shows, by name. */
    private static Map<String, DashboardTileView> strip(Activity dashboard) {
        Map<String, DashboardTileView> shown = new HashMap<>();
        for (int id : new int[]{R.id.picture1, R.id.picture2, R.id.picture3, R.id.picture4, R.id.picture5, R.id.picture6,
                R.id.picture7, R.id.picture8, R.id.picture9}) {
            DashboardTileView tile = (DashboardTileView) dashboard.findViewById(id);
            if (tile.isShown() && tile.getFileDto() != null) {
                shown.put(tile.getFileDto().getName(), tile);
            }
        }
        return shown;
    }

    /** The cloud tree on this test's folder: the menu item clicked, the named rows ticked, the selection validated. */
    private UniversFragmentActivity select(int menuItem, String... names) throws Exception {
        return AppHost.select(myFolder(), menuItem, names);
    }

    /** In the tree: the named folder opened (if one is named), the clipboard banner's paste button pressed. */
    private static void paste(UniversFragmentActivity tree, String... folder) throws Exception {
        for (String name : folder) {
            await(() -> AppHost.visibleTexts(tree).contains(name));
            AppHost.tapRow(tree, name);
            idle();
        }
        tree.findViewById(R.id.pasteClipboardButton).performClick();
        idle();
    }

    private static PreferencesManager prefs() {
        return PreferencesManager.getInstance();
    }

    /** The cache's id of this test's folder, once the root's listing has come from the service. */
    private String myFolder() throws Exception {
        return find(CacheManager.getInstance().getRootFolder(Universe.MY_DISK).getId(), folderName);
    }

    private FileDto file(String name) throws Exception {
        return CacheManager.getInstance().getFileById(find(myFolder(), name));
    }

    private FolderDto folder(String name) throws Exception {
        return CacheManager.getInstance().getFolderById(find(myFolder(), name));
    }

    /** The cache's id of the named row of a folder, once the folder's listing holds it. */
    private String find(String folder, String name) throws Exception {
        List<String[]> rows = browse(folder, () -> true);
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            for (String[] row : rows) {
                if (row[1].equals(name)) {
                    return row[0];
                }
            }
            idle();
            Thread.sleep(100);
            rows = read(folder);
        }
        throw new AssertionError(name + " not listed in " + folder + ": " + names(rows));
    }

    /**
     * A folder's rows (id, name) as the list's loader gets them from the cache provider: the first query starts
     * the cache service's download from the service, the next ones read what it wrote, until the condition holds.
     */
    private List<String[]> browse(String folder, Callable<Boolean> done) throws Exception {
        BrowseSettings settings = AppHost.localListing();
        settings.setBrowseBackend(true);
        query(folder, settings).close();
        await(() -> !read(folder).isEmpty() && done.call());
        return read(folder);
    }

    private List<String[]> read(String folder) {
        List<String[]> rows = new ArrayList<>();
        try (Cursor cursor = query(folder, AppHost.localListing())) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(FileAttribute._id.ordinal()), cursor.getString(FileAttribute.name.ordinal())});
            }
        }
        return rows;
    }

    private Cursor query(String folder, BrowseSettings settings) {
        Uri uri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, Universe.MY_DISK.name() + "/" + folder);
        return app.getContentResolver().query(uri, null, null, settings.toParameters(), null);
    }

    private static List<String> names(List<String[]> rows) {
        List<String> names = new ArrayList<>();
        for (String[] row : rows) {
            names.add(row[1]);
        }
        return names;
    }
}
