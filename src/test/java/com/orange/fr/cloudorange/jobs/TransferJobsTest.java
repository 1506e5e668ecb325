package com.orange.fr.cloudorange.jobs;

import static org.junit.Assert.assertArrayEquals;
import static com.orange.fr.cloudorange.host.AppHost.await;
import static com.orange.fr.cloudorange.host.AppHost.inBackground;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.activities.DashboardActivity;
import com.orange.fr.cloudorange.common.activities.MSGalleryActivity;
import com.orange.fr.cloudorange.common.activities.OfflineActivity;
import com.orange.fr.cloudorange.common.activities.OneFileViewActivity;
import com.orange.fr.cloudorange.common.activities.SendToMyCoActivity;
import com.orange.fr.cloudorange.common.activities.TransferCenterActivity;
import com.orange.fr.cloudorange.common.activities.UniversFragmentActivity;
import com.orange.fr.cloudorange.common.activities.VlcCancelDownloadActivity;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.BrowseSettings;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.model.FileAttribute;
import com.orange.fr.cloudorange.common.model.FolderType;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.services.AudioService;
import com.orange.fr.cloudorange.common.services.CacheUpdaterService;
import com.orange.fr.cloudorange.common.services.FileTransferService;
import com.orange.fr.cloudorange.common.services.fileTransfer.VlcTransferNotification;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager.LibVlcStatus;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.views.SubsamplingScaleImageView;
import com.orange.fr.cloudorange.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.MediationStandIn;
import standin.StandIns;
import standin.VlcLibraryStandIn;

/**
 * The transfer jobs of a signed-in user (uploads, downloads, the transfer center, offline files), run through the
 * app's own activities, managers and services against the cloud service stand-in. Images are decoded by the device's
 * own decoder (native graphics, as the start command has; one mode for the class, whose stand-ins hold their ports).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferJobsTest {

    private Properties account;
    private Application app;
    private MediationStandIn cloud;
    private String uid;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        cloud = StandIns.mediation();
        account = AppHost.account();
        uid = account.getProperty("uid");
        // The transfer and cache services run in their own processes; here its binder is handed to whoever binds it.
        AppHost.serveBinding(FileTransferService.class);
        AppHost.serveBinding(CacheUpdaterService.class);
        AppHost.signIn(account);
        // A new process starts on an empty folder stack: the tree opens the folder it is given.
        ActionStackManager.getInstance().clearAll();
    }

    /** Job 23: a file picked from the dashboard's "Add file" lands in the upload subfolder with its bytes. */
    @Test
    public void uploadFromTheDashboardStoresTheFile() throws Exception {
        String name = "notes-" + System.nanoTime() + ".txt";
        byte[] bytes = "holiday notes\n".getBytes(StandardCharsets.UTF_8);
        File local = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(local.toPath(), bytes);

        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(dashboard).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)));

        awaitTransfer(name);
        assertArrayEquals(bytes, cloud.data(uid, "/__upload" + app.getString(R.string.dashboardUploadSubfolder) + "/" + name));
    }

    /**
     * Job 23: the phone's photos, all selected in the app's own picker opened as the dashboard's "Add file" opens it,
     * are uploaded on validation into the upload subfolder, in their album.
     */
    @Test
    public void photosPickedInThePickerAreUploadedIntoItsFolder() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.storagePermissions);
        Robolectric.setupContentProvider(PimSyncJobsTest.Media.class, "media");
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();
        String[] names = {"IMG_0001-mont-blanc.jpg", "IMG_0002-annecy.jpg"};
        for (String name : names) {
            File photo = new File(camera, name);
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", photo);
            ContentValues row = new ContentValues();
            row.put("_display_name", name);
            row.put("_data", photo.getAbsolutePath());
            row.put("_size", photo.length());
            row.put("mime_type", "image/jpeg");
            row.put("bucket_id", "Camera");
            row.put("bucket_display_name", "Camera");
            app.getContentResolver().insert(Uri.parse("content://media/external/images/media"), row);
        }
        Intent picker = new Intent(app, MSGalleryActivity.class).putExtra("type", MediaFilter.PhotoAndVideo)
                .putExtra("IDFolder", CacheManager.getInstance().getSpecialFolder(FolderType.CloudATrier).getId())
                .putExtra("SubFolder", app.getString(R.string.dashboardUploadSubfolder)).putExtra("allSelected", true);
        MSGalleryActivity activity = Robolectric.buildActivity(MSGalleryActivity.class, picker).setup().get();

        await(() -> { idle(); return activity.findViewById(R.id.validateBtn).isEnabled(); });
        activity.findViewById(R.id.validateBtn).performClick();

        for (String name : names) {
            awaitTransfer(name);
            assertArrayEquals(Files.readAllBytes(new File(camera, name).toPath()),
                    cloud.data(uid, "/__upload" + app.getString(R.string.dashboardUploadSubfolder) + "/Camera/" + name));
        }
        // Their rows go, as on leaving the transfer center, so that the center's test finds its own on screen.
        FileTransferManager.getInstance().clearSucceededByAction(TransferCategory.Upload);
    }

    /** Job 24: a photo taken with the camera from the cloud tree is uploaded into the folder on show. */
    @Test
    public void cameraPhotoIsUploadedIntoTheCurrentFolder() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.cameraStoragePermissions);
        Intent tree = new Intent(app, UniversFragmentActivity.class).putExtra("BundleCurrentTab", "univers.treeViewCloud")
                .putExtra("BundleIdFolder", CacheManager.getInstance().getSpecialFolder(FolderType.Root).getId());
        UniversFragmentActivity activity = Robolectric.buildActivity(UniversFragmentActivity.class, tree).setup().get();

        shadowOf(activity).clickMenuItem(R.id.upload_camera_image);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the photo where it was asked to.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        awaitTransfer(photo.getName());
        assertArrayEquals(bytes, cloud.data(uid, "/" + photo.getName()));
    }

    /** Job 25: a file shared from another app, once confirmed, is uploaded to the default upload folder. */
    @Test
    public void fileSharedFromAnotherAppIsUploaded() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.storageAccessPermissions);
        String name = "shared-" + System.nanoTime() + ".txt";
        byte[] bytes = "shared with MyCo".getBytes(StandardCharsets.UTF_8);
        File local = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(local.toPath(), bytes);
        Intent send = new Intent(app, SendToMyCoActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(local)).setType("text/plain");

        Robolectric.buildActivity(SendToMyCoActivity.class, send).setup();
        clickPositive();

        awaitTransfer(name);
        assertArrayEquals(bytes, cloud.data(uid, "/__upload" + app.getString(R.string.dashboardUploadSubfolder) + "/" + name));
    }

    /** Job 26: a cloud file saved on the phone lands in the download folder with its bytes. */
    @Test
    public void downloadSavesTheFileOnThePhone() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.storagePermissions);
        String name = "report-" + System.nanoTime() + ".pdf";
        byte[] bytes = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);
        String folder = folderWith(name, bytes);
        ShadowStatFs.registerStats(StorageUtils.getDownloadFolder(app), 1000, 1000, 1000);

        AppHost.select(folder, R.id.download, name);

        awaitTransfer(name);
        assertArrayEquals(bytes, Files.readAllBytes(new File(StorageUtils.getDownloadFolder(app), name).toPath()));
    }

    /** Job 26: without a mounted memory card, a cloud file saved on the phone lands in the app's own download folder. */
    @Test
    public void downloadWithoutAMemoryCardSavesInTheAppsOwnFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(app).grantPermissions(PermissionUtils.storagePermissions);
        String name = "card-" + System.nanoTime() + ".pdf";
        byte[] bytes = "%PDF-1.4 card".getBytes(StandardCharsets.UTF_8);
        String folder = folderWith(name, bytes);
        ShadowStatFs.registerStats(app.getApplicationInfo().dataDir, 1000, 1000, 1000);

        AppHost.select(folder, R.id.download, name);

        awaitTransfer(name);
        File saved = new File(StorageUtils.getDownloadFolder(app), name);
        assertTrue(saved.getPath().startsWith(app.getApplicationInfo().dataDir));
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    /** Job 27: the transfer center lists a finished upload; leaving it clears the finished rows. */
    @Test
    public void transferCenterListsTransfersAndClearsTheFinishedOnes() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.storageAccessPermissions);
        String name = "listed-" + System.nanoTime() + ".txt";
        File local = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(local.toPath(), "listed".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(SendToMyCoActivity.class, new Intent(app, SendToMyCoActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(local))).setup();
        clickPositive();
        awaitTransfer(name);

        ActivityController<TransferCenterActivity> center = Robolectric.buildActivity(TransferCenterActivity.class).setup();
        await(() -> AppHost.visibleTexts(center.get()).contains(name));

        Thread.sleep(1_000); // back is ignored while the screen opens
        center.get().onBackPressed();
        idle();
        assertEquals(null, status(name));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Job 34: a file kept offline is downloaded by the cache service into the app's cache, for use without network;
     * removed from the offline list, it is no longer kept.
     */
    @Test
    public void fileKeptOfflineIsDownloadedIntoTheCache() throws Exception {
        String name = "offline-" + System.nanoTime() + ".txt";
        byte[] bytes = "read me on the plane".getBytes(StandardCharsets.UTF_8);
        String folder = folderWith(name, bytes);
        String id = find(folder, name);
        ShadowStatFs.registerStats(StorageUtils.getDefaultStoragePath(), 100_000, 100_000, 100_000);
        ShadowStatFs.registerStats(StorageUtils.getBasePath(app), 100_000, 100_000, 100_000);

        AppHost.select(folder, R.id.tagOfflineFile, name);

        await(() -> CacheManager.getInstance().getFileById(id).getOfflineStatus() == SyncStatus.Success);
        FileDto kept = CacheManager.getInstance().getFileById(id);
        assertTrue(kept.isOffline());
        assertArrayEquals(bytes, Files.readAllBytes(new File(StorageUtils.getBasePath(app), kept.getLocalName()).toPath()));

        AppHost.validate(Robolectric.buildActivity(OfflineActivity.class).setup().get(), R.id.detagOffline, name);
        clickPositive();
        await(() -> !CacheManager.getInstance().getFileById(id).isOffline());
    }

    /** Job 28: a document viewed from the cloud tree is downloaded and handed to a viewer app; a photo is drawn in the view. */
    @Test
    public void documentViewIsOpenedInAViewerApp() throws Exception {
        String name = "minutes-" + System.nanoTime() + ".pdf";
        byte[] bytes = "%PDF-1.4 minutes".getBytes(StandardCharsets.UTF_8);
        cloud.add(uid, "/", name, bytes);
        String id = find(rootId(), name);
        // A PDF viewer is installed.
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        pdf.addDataType("application/pdf");
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        ShadowStatFs.registerStats(StorageUtils.getDefaultStoragePath(), 100_000, 100_000, 100_000);
        ActionStackManager.getInstance().pushIdFolder(rootId());
        Intent view = new Intent(app, OneFileViewActivity.class).putExtra("BundleDataSourceType", ItemOrigin.MyCo)
                .putExtra("BundleFromSearch", false).putExtra("BundleCurrentFileID", id)
                .putExtra("BundleUniverse", Universe.MY_DISK).putExtra("BundleOrigin", ReturnSource.fromTreeView);
        OneFileViewActivity activity = Robolectric.buildActivity(OneFileViewActivity.class, view).setup().get();

        await(() -> activity.findViewById(R.id.openButton) != null && activity.findViewById(R.id.openButton).isShown());
        activity.findViewById(R.id.openButton).performClick();

        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(opened[0].getAction()));
        assertEquals("application/pdf", opened[0].getType());
        assertArrayEquals(bytes, Files.readAllBytes(new File(opened[0].getData().getPath()).toPath()));

        // A photo's view draws the photo's own pixels, fetched from the transcode host; the photo is written as a
        // camera writes one (the JDK's JPEG writer), not by the host's Bitmap.compress.
        BufferedImage pixels = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D halves = pixels.createGraphics();
        halves.setColor(Color.BLUE);
        halves.fillRect(0, 0, 20, 30);
        halves.setColor(Color.ORANGE);
        halves.fillRect(20, 0, 20, 30);
        halves.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(pixels, "jpg", jpeg);
        String photo = "photo-" + System.nanoTime() + ".jpg";
        cloud.add(uid, "/", photo, jpeg.toByteArray());
        view.putExtra("BundleCurrentFileID", find(rootId(), photo));
        OneFileViewActivity photoView = Robolectric.buildActivity(OneFileViewActivity.class, view).setup().get();
        Bitmap expected = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        ViewPager pages = (ViewPager) photoView.findViewById(R.id.gallery);
        await(() -> {
            View page = ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getView();
            Bitmap shown = ReflectionHelpers.getField(page.findViewById(R.id.pinch), "bitmap");
            return shown != null && shown.sameAs(expected);
        });
    }

    /** A photo in the viewer zooms in on a double tap, and back out to its fitted size on the next double tap. */
    @Test
    public void doubleTapsZoomAPhotoInAndBackOut() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String photo = "zoom-" + System.nanoTime() + ".jpg";
        cloud.add(uid, "/", photo, jpeg.toByteArray());
        String id = find(rootId(), photo);
        ShadowStatFs.registerStats(StorageUtils.getDefaultStoragePath(), 100_000, 100_000, 100_000);
        ActionStackManager.getInstance().pushIdFolder(rootId());
        Intent view = new Intent(app, OneFileViewActivity.class).putExtra("BundleDataSourceType", ItemOrigin.MyCo)
                .putExtra("BundleFromSearch", false).putExtra("BundleCurrentFileID", id)
                .putExtra("BundleUniverse", Universe.MY_DISK).putExtra("BundleOrigin", ReturnSource.fromTreeView);
        OneFileViewActivity photoView = Robolectric.buildActivity(OneFileViewActivity.class, view).setup().get();
        ViewPager pages = (ViewPager) photoView.findViewById(R.id.gallery);
        SubsamplingScaleImageView[] pinch = new SubsamplingScaleImageView[1];
        // The full photo, downloaded for the viewer, is shown.
        await(() -> {
            View page = ((FragmentStatePagerAdapter) pages.getAdapter()).getItem(pages.getCurrentItem()).getView();
            pinch[0] = page == null ? null : (SubsamplingScaleImageView) page.findViewById(R.id.pinch);
            return pinch[0] != null && pinch[0].isImageReady() && CacheManager.getInstance().isFileDownloaded(id);
        });
        float fitted = pinch[0].getMinScale();
        doubleTap(pinch[0]);
        assertTrue(pinch[0].getScale() > fitted);
        doubleTap(pinch[0]);
        assertEquals(fitted, pinch[0].getScale(), 0.001f);
    }

    /** Job 29: a music file played in the background is streamed as mp3 from the transcode host. */
    @Test
    public void musicPlaysFromTheTranscodeHostWithItsNotification() throws Exception {
        String name = "song-" + System.nanoTime() + ".mp3";
        String serviceId = cloud.add(uid, "/", name, new byte[]{'I', 'D', '3', 4});
        String id = find(rootId(), name);
        AppHost.serveBinding(AudioService.class);
        List<String> played = new CopyOnWriteArrayList<>();
        // The device's player accepts any stream; the host notes what it was asked to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(180_000, 0);
        });

        AudioServiceManager.getInstance().playMusic(id, false, rootId(), Universe.MY_DISK, ReturnSource.fromOfflineView);

        await(() -> !played.isEmpty());
        assertTrue(played.get(0), played.get(0).startsWith("http://localhost:8080/ducs/transcode/" + uid + "/" + serviceId + ";format=mp3"));
    }

    /**
     * Job 30: a Cloud+ user's transfer service downloads the video library; the stop dialog opened from its
     * notification ends a download in progress.
     */
    @Test
    public void videoLibraryIsDownloadedForACloudPlusUserAndItsDownloadCanBeStopped() throws Exception {
        cloud.setCloudProfile(uid, "CLOUD_PLUS");
        VlcLibraryStandIn library = StandIns.vlcLibrary();
        VlcLibraryManager manager = VlcLibraryManager.getInstance();
        try {
            inBackground(UserJourneyManager.getInstance()::fetchUserStatus);
            library.hold();
            FileTransferServiceManager.getInstance().createConnection();

            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            String tag = VlcTransferNotification.class.getName();
            await(() -> shadowOf(notifications).getNotification(tag, 0) != null);
            assertEquals(LibVlcStatus.DOWNLOADING, manager.getLibVlcDownloadStatus());
            shadowOf(notifications).getNotification(tag, 0).contentIntent.send();
            idle();
            Robolectric.buildActivity(VlcCancelDownloadActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            clickPositive();
            await(() -> manager.getLibVlcDownloadStatus() == LibVlcStatus.NOT_DOWNLOADED);
            library.release();

            FileTransferServiceManager.getInstance().createConnection();
            await(() -> manager.getLibVlcDownloadStatus() == LibVlcStatus.DOWNLOADED);
            assertTrue(new File(manager.getLibVlcPath(), "libvlcjni.so").isFile());
        } finally {
            library.release();
            cloud.setCloudProfile(uid, "CLOUD");
        }
    }

    // ------------------------------------------------------------------ the host's part and look-ups

    /** Waits for the named transfer to end, and checks that it succeeded. */
    private static void awaitTransfer(String name) throws Exception {
        await(() -> status(name) == SyncStatus.Success || status(name) == SyncStatus.Failed);
        assertEquals(String.valueOf(FileTransferManager.getInstance().getAllFiles()), SyncStatus.Success, status(name));
    }

    private static void clickPositive() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A new folder of the root holding the file: the cache's id of the folder, once it lists the file. */
    private String folderWith(String name, byte[] bytes) throws Exception {
        String folder = "dir-" + System.nanoTime();
        cloud.add(uid, cloud.add(uid, "/", folder, null), name, bytes);
        folder = find(rootId(), folder);
        find(folder, name);
        return folder;
    }

    private static String rootId() {
        return CacheManager.getInstance().getSpecialFolder(FolderType.Root).getId();
    }

    /**
     * The cache's id of the named row of a folder, as the list's loader gets it from the cache provider: the first
     * query starts the cache service's download from the service, the next ones read what it wrote.
     */
    private String find(String folder, String name) throws Exception {
        Uri uri = Uri.withAppendedPath(CacheProvider.LIST_FOLDER_URI, Universe.MY_DISK.name() + "/" + folder);
        BrowseSettings backend = AppHost.localListing();
        backend.setBrowseBackend(true);
        app.getContentResolver().query(uri, null, null, backend.toParameters(), null).close();
        String[] id = new String[1];
        await(() -> {
            try (Cursor cursor = app.getContentResolver().query(uri, null, null, AppHost.localListing().toParameters(), null)) {
                while (cursor.moveToNext()) {
                    if (name.equals(cursor.getString(FileAttribute.name.ordinal()))) {
                        id[0] = cursor.getString(FileAttribute._id.ordinal());
                    }
                }
            }
            return id[0] != null;
        });
        return id[0];
    }

    private static SyncStatus status(String name) {
        List<FileTransferDao> files = FileTransferManager.getInstance().getAllFiles();
        for (FileTransferDao file : files) {
            if (name.equals(file.getName())) {
                return file.getStatus();
            }
        }
        return null;
    }

    /** Two taps at the view's center, 100 ms apart, handed to the view as the window hands a finger's touches. */
    private static void doubleTap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            MotionEvent touch = MotionEvent.obtain(now + 100 * (i / 2), now + 50 * i,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
