/*
 * Displays one photo in the single-file viewer, using the cached full-size file if present, else
 * the cached thumbnail. scheduleImageLoad queues an ImageLoadTask that chooses the path off the UI
 * thread and hands it to the OneFileViewImageView. downloadCurrentImage requests a
 * SINGLE_FILE_VIEW download; its DownloadCallbackImpl shows progress, retries failures and
 * schedules a reload on success. Rotation runs a RotateFileTask whose onResult rotates the view
 * and then forces a new download. The fields downloading, retryCount, downloadCallback and
 * displayedImagePath carry state between these steps, and stopLoading cancels the pending refresh
 * and the downloads of that type.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto.DownloadPriority;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto.DownloadStatus;
import com.orange.fr.cloudorange.common.dto.DownloadFileDto.DownloadType;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.login.ResultCallback;
import com.orange.fr.cloudorange.common.login.RotateFileTask;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.NavDirection;
import com.orange.fr.cloudorange.common.services.cacheUpdater.DownloadProgressListener;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.services.manager.CacheUpdaterServiceManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;
import com.orange.fr.cloudorange.common.views.OneFileViewImageView;
import com.orange.fr.cloudorange.common.views.OneFileViewListener;

import java.io.IOException;
import java.util.Calendar;

@SuppressLint("ValidFragment")
public class OneFileViewMyCoPhotoFragment extends OneFileViewMyCoFragment implements ResultCallback, OneFileViewListener{
	
	static final AppLogger photoLogger = AppLogger.forClass(OneFileViewMyCoPhotoFragment.class);
	
	Handler handler = new Handler();
	Runnable refreshRunnable;
	/**
	 * Callback of the latest download request; onFinished compares against it to clear the field
	 * only for the request that is still current.
	 */
	private DownloadCallbackImpl downloadCallback;
	
	/**
	 * True from downloadCurrentImage until the file is found cached, a download ends OK, or
	 * retries are given up. While true, delete is refused and configuration changes keep the image
	 * state.
	 */
	public boolean downloading = false;
	/**
	 * Consecutive failures across retries. It is reset on OK, on STOPPED and on giving up, so the
	 * count starts fresh for each file view.
	 */
	private int retryCount = 0;
	
	/**
	 * Path last given to setImagePath, so a reload of the same path skips decoding.
	 */
	private String displayedImagePath;
	
	/**
	 * Pending rotation; a finished download only reloads the image once this task is absent or
	 * FINISHED.
	 */
	private RotateFileTask thumbnailTask;
	
	public OneFileViewMyCoPhotoFragment(){
		;
	}
	
	public OneFileViewMyCoPhotoFragment(Context context, Cursor c) {
		super(context, c);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_image, null);
		((OneFileViewImageView)view).setPendingScaleType(R.drawable.icon_ofv_photo);
	}
	
	@Override
	public void refresh() {
		photoLogger.debug("refresh", "Refresh image");
		// Queues the reload before the inherited refresh runs.
		scheduleImageLoad();
		super.refresh();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (view == null){
			view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_image, null);
			((OneFileViewImageView)view).setPendingScaleType(R.drawable.icon_ofv_photo);
		}
		
		try{			
			scheduleImageLoad();
		}catch(Exception e){
			photoLogger.error("onCreateView", "Error while creating view", e);
			// Any failure while scheduling the load shows the general error instead of the image.
			setPendingPosition(R.string.erreur_general);
		}
	    return view;
	}	
		
	@Override
	public boolean isPaginated() {
		// The page counts as paginated until the image view reports its image is ready.
		return !((OneFileViewImageView)view).isImageReady();
	}
	
	@Override
	public void stopLoading(boolean goingNext) {
		if(refreshRunnable != null){
			// Drops any queued refreshRunnable so it cannot fire after the page is left.
			handler.removeCallbacks(refreshRunnable);
		}
		// Only the download type is passed, so every SINGLE_FILE_VIEW download stops, not just
		// this file's.
		CacheUpdaterServiceManager.clearConnection().stopDownloadFiles(DownloadType.SINGLE_FILE_VIEW);
		((OneFileViewImageView)view).deactivate();
		
		super.stopLoading(goingNext);
	}	
	
	@Override
	public void startLoading() {
		runMigrationCheck();
		
		// Music is stopped only when the page was reached by a manual next or previous. The origin
		// is then reset so later startLoading calls leave music playing.
		if(fragmentOrigin == NavDirection.fromNextManual || fragmentOrigin == NavDirection.fromPreviousManual){
			AudioServiceManager.clearConnection().stopMusic();
			fragmentOrigin = NavDirection.fromDefault;
		}
		
		super.startLoading();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Branches that show a toast leave this true, so the item still counts as handled.
		boolean handled = true;

		switch (item.getItemId()) {
		// These three items reach the parent even with no network.
		case R.id.parentFolderMenuItem:
		case R.id.tagOfflineFile:
		case R.id.detagOfflineFile:
			handled = super.onOptionsItemSelected(item);
			break;
		default:
			// Other items are refused offline with a toast, unless they open a submenu.
			if(!NetworkHelper.isNetworkAvailable() && !item.hasSubMenu()) {
				CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
				break;
			}
			switch (item.getItemId()) {
			case R.id.deleteMenuItem:
				// In read-only mode the item is refused and never reaches the parent.
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					break;
				}

				// Deleting is refused while the current image is still downloading.
				if (downloading) {
					CloudUtils.showToastResource(R.string.deleteWhileLodingError, Toast.LENGTH_LONG);
					break;
				}
				handled = super.onOptionsItemSelected(item);
				break;
			case R.id.rotateLeftMenuItem:
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					break;
				}
				TrackingManager.getInstance().trackRotatePhotoLeft();
				// Left is -90 degrees and right is +90; the task is started before the parent also
				// handles the item.
				rotateImage(getActivity(), -90);
				handled = super.onOptionsItemSelected(item);
				break;
			case R.id.rotateRightMenuItem:
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					break;
				}
				TrackingManager.getInstance().trackRotatePhotoRight();
				rotateImage(getActivity(), 90);
				handled = super.onOptionsItemSelected(item);
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
			break;
		}

		return handled;
	}

	private void runMigrationCheck() {
		// The prefetch thread is started only when a network is available, and receives this
		// fragment.
		if (NetworkHelper.isNetworkAvailable()) {
			PhotoPrefetchThread photoPrefetchThread = new PhotoPrefetchThread(this);
			photoPrefetchThread.start();
		}
	}

	@Override
	public OneFileViewFragment.ViewType getViewType() {
		return OneFileViewFragment.ViewType.Photo;
	}
		
	/**
	 * rotation d'une image.
	 * 
	 * @param rotate angle en degrés
	 */
	public void rotateImage(Activity activity, int rotate) {
		// Nothing happens without a file. The id and the angle as text are passed to the task,
		// which reports back through onResult.
		if (file != null) {
			thumbnailTask = new RotateFileTask(activity, this);
			thumbnailTask.execute(file.getId(), String.valueOf(rotate));
		}
	}

	/**
	 * retour de la rotation.
	 */
	@Override
	public void onResult(String filo, int rotateDegree, int width, int height, boolean completed) {
		// Affichage initial
		((OneFileViewImageView)view).rotate(rotateDegree, width, height);
		
		// Puis on download l'image en HD
		downloadCurrentImage(true, false);
	}
	
	/**
	 * thumbnailMustBeLoaded true forces a new request even when the full file is cached, and
	 * deactivates the previous callback. manualDownload chooses whether the progress bar is shown.
	 * Example: after a rotation, onResult calls (true, false), which hides progress and downloads
	 * again. A retry calls (false, true), which simply loads the file if it is now cached.
	 */
	public void downloadCurrentImage(boolean thumbnailMustBeLoaded, boolean manualDownload) {
		if(file == null){
			photoLogger.error("downloadCurrentImage", "File is null !");
			return;
		}
		
		// Set before the cache check, so the cached branch below must clear it again.
		downloading = true;
		
		// Image is already downloaded, just display it
		if(!thumbnailMustBeLoaded && CacheManager.getInstance().isFileDownloaded(file.getId())){
			photoLogger.debug("downloadCurrentImage", "File is already downloaded : " + file);
			downloading = false;
			((OneFileViewImageView)view).setProgressVisible(false);
			scheduleImageLoad();
			return;
		}

		photoLogger.debug("downloadCurrentImage", "Download current file : " + file);
		
		// A deactivated callback ignores late progress and results, so an older request cannot
		// update the view.
		if(thumbnailMustBeLoaded && downloadCallback != null){
			downloadCallback.deactivate();
		}
		
		if (!manualDownload) {
			((OneFileViewImageView)view).setProgressVisible(false);
		} else {
			((OneFileViewImageView)view).showDownloading();
			((OneFileViewImageView)view).setProgressVisible(true);
		}

		// download full image
		downloadCallback = new DownloadCallbackImpl();
		// Requested at HIGH priority, with the thumbnail flag carried in the DTO.
		CacheUpdaterServiceManager.clearConnection().downloadFile(new DownloadFileDto(file.getId(), DownloadPriority.HIGH, DownloadType.SINGLE_FILE_VIEW, downloadCallback, thumbnailMustBeLoaded));
	}
	
	final void scheduleImageLoad(){
		AsyncTaskManager.getInstance().execute(new ImageLoadTask(getActivity()), AsyncTaskManager.TaskUniqueness.unique_keep_new);
	}

	/**
	 * Background step picks a cached path; handleResult then shows it on the view.
	 */
	class ImageLoadTask extends ActivityTask{

		/** The fragment whose image this task loads. */
		final OneFileViewMyCoPhotoFragment owner = OneFileViewMyCoPhotoFragment.this;
		
		/**
		 * Set in the background when only the thumbnail exists, and read when showing the image to
		 * choose zoom and log text.
		 */
		boolean isThumbnail = false;
		
		public ImageLoadTask(Activity activity) {
			super(activity);
		}
		
		@Override
		public boolean isCancellable() {
			// Cancellation is honoured in showDecodedImage, which leaves the view untouched once
			// isCancelled() is true.
			return true;
		}	
		
		@Override
		protected Object doInBackground(Object[] params) {
			return loadImageInBackground((Void[]) params);
		}
		
		@Override
		protected void handleResult(Object path){
			showDecodedImage((String) path);
		}
		
		protected String loadImageInBackground(Void... params) {
			String path = null;
			// The full file wins over the thumbnail; null comes back when the file is null or
			// neither is cached.
			if(file == null){
				photoLogger.error("loadImage", "File is null !");
			}else{
				if(CacheManager.getInstance().isFileDownloaded(file.getId())){
					path = CacheManager.getInstance().getLocalFileUri(file.getId());
				}else if(CacheManager.getInstance().isThumbnailDownloaded(file.getId())){
					isThumbnail = true;
					path = CacheManager.getInstance().getThumbnailUri(file.getId());
				}
			}
			return path;
		}
		
		protected void showDecodedImage(String path) {
			if (path != null){
				// The same path as the one displayed is only logged, which avoids decoding it
				// twice.
				if(!path.equals(displayedImagePath)){
					if(isThumbnail){
						photoLogger.trace("loadImage", "Thumbnail of file " + file + " is downloaded : decode local file '"+path+"'");
					}else{
						photoLogger.trace("loadImage", "File " + file + " is downloaded : decode local file '"+path+"'");
					}
					
					if(!isCancelled()){
						try{
							
							((OneFileViewImageView)view).setScaleType(ImageView.ScaleType.FIT_CENTER);
							// A thumbnail allows no zoom (max 1); the full image allows up to 4.
							if(isThumbnail){
								((OneFileViewImageView)view).setMaxZoom(1);
							}else{
								((OneFileViewImageView)view).setMaxZoom(4);
							}						
							((OneFileViewImageView)view).setListener(OneFileViewMyCoPhotoFragment.this);
							((OneFileViewImageView)view).setImagePath(path);
							// Recorded only after setImagePath succeeds, so a failed path is tried
							// again on the next load.
							displayedImagePath = path;	
						} catch (IOException e) {
							photoLogger.error("LoadImageTask.internalOnPostExecute", "IOException deleteLocalThumb");
							// Debug builds throw at once. Otherwise PhotoCacheToggleRunnable runs
							// with this task on a new thread, off the UI thread.
							if(DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
								throw new IllegalArgumentException();
							} else {
								// on vire le fichier pourri
								Thread t = new Thread(new PhotoCacheToggleRunnable(this));
								t.start();
							}
						}
					}else{
						photoLogger.warn("loadImage", "Image loading is cancelled");
					}
				}else{
					if(isThumbnail){
						photoLogger.trace("loadImage", "Thumbnail of file " + file + " is already displayed ("+displayedImagePath+")");
					}else{
						photoLogger.trace("loadImage", "File " + file + " is already displayed ("+displayedImagePath+")");
					}
				}
			}else{
				// No cached image: the view returns to its initial state, and an OutOfMemoryError
				// there is only logged.
				try{
					photoLogger.trace("loadImage", "No images founded for file " + file + ", decode default bitmap");
					((OneFileViewImageView)view).applyInitialState();
				}catch(OutOfMemoryError oom){
					photoLogger.error("", "", oom);
				}
			}
		}
	}
	
	DownloadProgressListener downloadListener = new PhotoDownloadObserver(this);

	private class DownloadCallbackImpl implements DownloadProgressListener {
		/**
		 * Once false, both onFinished and onProgress ignore this request.
		 */
		private boolean isActive = true;

		public void deactivate(){
			isActive = false;
		}
		
		@Override
		public void onFinished(String idFile, final DownloadStatus result) {
			photoLogger.debug("downloadFinished", "Download is finished (idFile=" + idFile + "), isActive=" + isActive + ", result = " + result);
			// The logged time covers all of the handling below, including retries started from
			// here.
			final long startUpdateTime = Calendar.getInstance().getTimeInMillis();

			if (isActive) {
				// On success, the image is loaded only when no rotation is pending; a running
				// rotation triggers its own download through onResult.
				if (result == DownloadStatus.OK) {
					retryCount = 0;
					downloading = false;
					((OneFileViewImageView)view).setProgressVisible(false);
					if (thumbnailTask == null || thumbnailTask.getStatus() == AsyncTask.Status.FINISHED) {
						scheduleImageLoad();
					}
				} else if (result == DownloadStatus.STOPPED) {
					retryCount = 0;
					// A stopped download is re-requested only for the current file while its view
					// is on screen; other stops are ignored.
					if(CloudUtils.equalsNullable(file.getId(), idFile) && view.isShown()){
						photoLogger.debug("downloadFinished", "Current file (idFile=" + idFile + ") download has stopped => re-download");
						downloadCurrentImage(false, true);
					}else{
						photoLogger.trace("downloadFinished", "Old file (idFile=" + idFile + ") download has stopped => do nothing");
					}
				} else {
					retryCount++;

					// 3 first times, retry ...
					if(result != DownloadStatus.NOT_FOUNDED_ON_HUB && result != DownloadStatus.HUB_UNREACHABLE && result != DownloadStatus.NOT_FOUNDED && retryCount <= 3){
						photoLogger.warn("downloadFinished", "Error downloading file (" + result + "), retry");
						downloadCurrentImage(false, true);
					} else {
						photoLogger.error("downloadFinished", "Error downloading file (" + result + ")");

						retryCount = 0;
						downloading = false;
						((OneFileViewImageView)view).setProgressVisible(false);
						// Each final error gets its own toast. NOT_FOUNDED is the only one shown
						// without a tracking call.
						if (result == DownloadStatus.HUB_UNREACHABLE) {
							TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.UNAVAILABLE, MediaType.Photo);
							CloudUtils.showToastResource(R.string.downloadHubUnreachable, Toast.LENGTH_LONG);
						} else if (result == DownloadStatus.NOT_FOUNDED) {
							CloudUtils.showToastResource(R.string.downloadNotFounded, Toast.LENGTH_LONG);
						} else if (result == DownloadStatus.NOT_FOUNDED_ON_HUB) {
							TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.NOT_FOUND, MediaType.Photo);
							CloudUtils.showToastResource(R.string.downloadNotFoundedOnHub, Toast.LENGTH_LONG);
						} else {
							TrackingManager.getInstance().trackFileLoadingError(TrackingManager.ErrorType.OTHER, MediaType.Photo);
							CloudUtils.showToastResource(R.string.downloadError, Toast.LENGTH_LONG);
						}
					}
				}
				// A retry above has already set a new callback, so the field is cleared only if it
				// still points to this one.
				if (downloadCallback == this) {
					downloadCallback = null;
				}
			}

			long endUpdateTime = Calendar.getInstance().getTimeInMillis();
			photoLogger.info("downloadFinished", "Decode image : Execution Time = '" + (endUpdateTime - startUpdateTime) + "' ms");
		}

		@Override
		public void onProgress(long downloaded, long total) {
			// Progress from a deactivated request is dropped.
			if(isActive){
				((OneFileViewImageView)view).postProgress(downloaded, total);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The image position is reset on rotation or resize only when no download is running.
		if(!downloading){
			// reapply the position
			((OneFileViewImageView)view).applyInitialState();
		}
	}

	@Override
	public void onImageLoadStarted() {
	}

	@Override
	public void onImageLoaded() {
	}

	@Override
	public void onDecodingError() {
		// Debug builds throw at once. Otherwise PhotoCacheRefreshRunnable runs with this fragment
		// on a new thread.
		if(DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
			throw new IllegalArgumentException();
		} else {
			Thread t = new Thread(new PhotoCacheRefreshRunnable(this));
			t.start();
		}
	}

	@Override
	public void onDestroy() {
		// The listener is removed so the image view no longer calls back into this destroyed
		// fragment.
		if(view != null) {
			((OneFileViewImageView)view).setListener(null);
		}
		super.onDestroy();
	}

}
