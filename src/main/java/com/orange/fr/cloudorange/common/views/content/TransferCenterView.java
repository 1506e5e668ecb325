/*
 * Renders one row of the transfer list: file name, size, thumbnail, status text and icon, progress
 * bar, and cancel and retry buttons. `bind` attaches a transfer and chooses the row state from its
 * status: failed, successful, or waiting and running. Failures map each cause to a message and
 * decide whether retry is offered. The thumbnail is resolved in a background task, and the result
 * is dropped if the row was bound to another transfer in the meantime. As a `ProgressListener`,
 * the row moves its bar only forward, for events whose category matches the bound transfer.
 */
package com.orange.fr.cloudorange.common.views.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.login.ActivityTask;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.services.MediaContent;
import com.orange.fr.cloudorange.common.services.fileTransfer.ProgressListener;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.FileIconMapper;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.text.SimpleDateFormat;

public class TransferCenterView extends LinearLayout implements ProgressListener {
	private ImageView thumbView;
	private TextView fileNameText;
	private TextView sizeText;
	private ProgressBar progressBar;
	private ImageView cancelButton;
	private ImageView retryButton;
	private ImageView statusIcon;
	private TextView statusText;
	private View thumbOverlay;
	
	/**
	 * The currently bound transfer. `onProgress` reads it, and thumbnail tasks compare against it
	 * to drop stale results, so `bind` must run before any progress event.
	 */
	FileTransferDao transfer;
	
	/** Progress value */
    private int progressValue = 0;
	
	public TransferCenterView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflater.inflate(R.layout.view_transfer_center_list_file, this, true);
		thumbView = (ImageView) contentView.findViewById(R.id.imageThumb);
		fileNameText = (TextView) contentView.findViewById(R.id.textFileName);
		sizeText = (TextView) contentView.findViewById(R.id.textSize);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		cancelButton = (ImageView) contentView.findViewById(R.id.imageCancel);
		statusIcon = (ImageView) contentView.findViewById(R.id.imageStatus);
		retryButton = (ImageView) contentView.findViewById(R.id.imageRetry);
		statusText = (TextView) contentView.findViewById(R.id.textStatus);
		thumbOverlay = contentView.findViewById(R.id.overlayThumb);
		// Only retry gets a listener here. The cancel button has no listener set in this class.
		retryButton.setOnClickListener(new TransferCenterClickListener(this));
	}

	public void bind(FileTransferDao transfer) {
		this.transfer = transfer;
		
		fileNameText.setText(transfer.getName());
		sizeText.setText(StorageUtils.formatFileSize(transfer.getSize()));
		
		// The formatters use the default locale. The hour pattern prints a literal h, so 9:05
		// becomes 09h05.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH'h'mm");
		
		loadThumbnail(transfer);
		// The row is enabled only when `FileTransferManager.isSuccessfulMedia` accepts the
		// transfer.
		setEnabled(FileTransferManager.isSuccessfulMedia(transfer));
		
		// Retry button is hidden by default
		retryButton.setVisibility(View.GONE);
		// Retry and cancel start hidden and the overlay starts visible, so a rebound row does not
		// keep the previous transfer's state. Each branch below then shows what it needs.
		cancelButton.setVisibility(View.GONE);
		thumbOverlay.setVisibility(View.VISIBLE);
		
		// Failed transfer
		if (transfer.getStatus() == SyncStatus.Failed) {
			// Failure causes are checked in order, and the first match picks the message. Causes
			// with no branch use the generic error text with the end date and time.
			if (transfer.getFailureCause() == TransferError.NetworkInterrupted) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorNetworkInterruption, 
								dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
				
			} else if (transfer.getFailureCause() == TransferError.BetterNetworkNeeded) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorBetterNetworkNeeded));
				
			} else if (transfer.getFailureCause() == TransferError.WifiNeeded) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorWifiNeeded, 
						dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
				
			} else if (transfer.getFailureCause() == TransferError.RemoteOverQuota) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorRemoteOverquota));
				
			} else if (transfer.getFailureCause() == TransferError.LocalOverQuota) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorLocalOverquota));
				
			} else if (transfer.getFailureCause() == TransferError.FolderAlreadyExist) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorFolderAlreadyExist));
		
			} else if (transfer.getFailureCause() == TransferError.FileSizeIsNull) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorFileSizeNull));
			
			} else if (transfer.getFailureCause() == TransferError.FileSizeExceedMax) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorTooBig));
		
			} else if (transfer.getFailureCause() == TransferError.FileDoesntExist) {
				statusText.setText(getResources().getString(R.string.transferCenterErrorFileDoesntExist));
				
			} else if (transfer.getFailureCause() == TransferError.HubUnreachableError) {
				statusText.setText(getResources().getString(R.string.transferCenter_hubUnreachable));
				
			} else if (transfer.getAction().isSync && transfer.getFailureCause() == TransferError.CancelByUser) {
				statusText.setText(getResources().getString(R.string.transferCenter_cancel, 
						dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
						
			} else {
				statusText.setText(getResources().getString(R.string.transferCenter_error, 
						dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
			}
			statusIcon.setImageResource(R.drawable.tranfert_error);
			
			thumbOverlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			
			// Use cases to show the retry button :
			// - If it's not a sync and the error is not related to a too large or empty file
			// - If it's a sync and the cancellation is by user
			if ((!transfer.getAction().isSync 
					&& transfer.getFailureCause() != TransferError.FileSizeExceedMax
					&& transfer.getFailureCause() != TransferError.FileSizeIsNull)
				|| (transfer.getAction().isSync 
						&& transfer.getFailureCause() == TransferError.CancelByUser)) {
				// Retry is offered for non-sync failures except size-related ones, and for sync
				// failures only when the user cancelled. For example, a failed upload with
				// `FileSizeIsNull` gets no retry, and one with `NetworkInterrupted` does.
				retryButton.setVisibility(View.VISIBLE);
	        }
		} else if (transfer.getStatus() == SyncStatus.Success) {
			statusIcon.setImageResource(R.drawable.tranfert_valid);
			
			// Any action other than download or upload is shown with the sync success text.
			if (transfer.getAction() == TransferCategory.Download) {
				statusText.setText(getResources().getString(R.string.transferCenterDownloadOk, 
						dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
				
			} else if (transfer.getAction() == TransferCategory.Upload) {
				statusText.setText(getResources().getString(R.string.transferCenterUploadOk, 
						dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
				
			} else {
				statusText.setText(getResources().getString(R.string.transferCenterSyncOk, 
						dateFormat.format(transfer.getEndDate()), hourFormat.format(transfer.getEndDate())));
			}
			
			thumbOverlay.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			statusText.setVisibility(View.VISIBLE);
		} else {
			// Any status other than failed or successful counts as in progress, with the cancel
			// button and the progress bar shown.
			cancelButton.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			// A waiting or running transfer starts from an empty bar; later progress events move it.
			resetProgress();
			statusText.setVisibility(View.GONE);
			if (transfer.getAction() == TransferCategory.Download) {
				statusIcon.setImageResource(R.drawable.tranfert_download_999);
			} else if (transfer.getAction() == TransferCategory.Upload) {
				statusIcon.setImageResource(R.drawable.tranfert_upload_999);
			} else {
				statusIcon.setImageResource(R.drawable.tranfert_synchro_999);
			}
		}
	}
	
	private void loadThumbnail(FileTransferDao transfer) {
		if (transfer != null) {
			// A new task is queued on every `bind`, and the tasks are not unique, so several can
			// be pending for one row. `handleResult` keeps only the one matching the current
			// transfer.
			AsyncTaskManager.getInstance().execute(new ThumbnailTask(null, transfer),
					AsyncTaskManager.TaskUniqueness.not_unique);
		}
	}
	
	/**
	 * Resolves a thumbnail path off the UI thread and then displays it. The task is built with a
	 * null activity and keeps its own reference to the transfer it was started for.
	 */
	private class ThumbnailTask extends ActivityTask {
		
		private FileTransferDao transfer;
		
		public ThumbnailTask(BaseActivity activity, FileTransferDao transfer) {
			super(activity);
			this.transfer = transfer;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return resolveThumbnailPath((Void[]) params);
		}
		
		@Override
		protected void handleResult(Object result) {
			// The task's transfer is compared by reference with the row's current one. If `bind`
			// switched transfers meanwhile, the result is discarded so that no wrong thumbnail is
			// shown.
			if (transfer != TransferCenterView.this.transfer) {
				return;
			}
			displayThumbnail((String)result);
		}
		
		protected String resolveThumbnailPath(Void ... params) {
			// Resolve thumbnail path
			String resolvedThumbnailPath = transfer.getThumbUri();
			// A stored thumbnail URI takes priority. Otherwise, downloads use the cached file's
			// local thumbnail under the app storage path, and other actions derive a URI from the
			// transfer's source URI. A download missing from the cache gives null.
			if (resolvedThumbnailPath == null) {
				if (transfer.getAction() == TransferCategory.Download) {
					FileDto fileDto = 
							CacheManager.getInstance().getFileById(transfer.getFileId());
					if (fileDto != null) {
						resolvedThumbnailPath = StorageUtils.getBasePath(MyCo.getAppContext()) + "/"
								+ fileDto.getLocalThumb(); 
					}
				} else {
					resolvedThumbnailPath = MediaContent.toThumbUri(transfer.getUri());
				}
			}
			
			return resolvedThumbnailPath;
		}
		
		protected void displayThumbnail(String resolvedThumbnailPath) {
			int defaultId;
	        
			// Photo, music and video use fixed icons. Any other type uses an icon chosen from the
			// lower-cased file-name extension.
			if (transfer.getFileType() == MediaType.Photo) {
        		defaultId = R.drawable.icon_photo_list;
        	} else if (transfer.getFileType() == MediaType.Music) {
        		defaultId = R.drawable.icon_audio_list;
        	} else if (transfer.getFileType() == MediaType.Video) {
        		defaultId = R.drawable.icon_video_list;
        	} else {
        		String extension = 
				  CloudUtils.getFileExtension(transfer.getName().toLowerCase());
    	        defaultId = FileIconMapper.getListIconResource(extension);
        	}
			
			// The default icon is shown while the image loads and if loading fails, so the row
			// never shows an empty thumbnail.
			if (resolvedThumbnailPath != null) {
				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
						.showImageOnLoading(defaultId).showImageOnFail(defaultId).build();
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(resolvedThumbnailPath, thumbView, options);
			} else {
				thumbView.setImageResource(defaultId);
			}
		}
		
		@Override
		public boolean isCancellable() {
			// The task can be cancelled by the task manager.
			return true;
		}
	}

	/**
	 * The stored value is reset together with the bar, because `onProgress` compares new values
	 * against it.
	 */
	public void resetProgress() {
		progressValue = 0;
		progressBar.setProgress(0);
	}

	@Override
	public void onProgress(TransferCategory action, long size, long total) {
		if (transfer.getAction() == action) {
	        int newValue = 0;

	        // A zero total gives 0, which avoids dividing by zero, and the bar stays where it is
	        // unless it is already at 0.
	        if (total != 0) {
	            // Upload / download: displayed progression is capped at 90%,
	        	// other transfers go up to 100%
	        	if (action == TransferCategory.Download || action == TransferCategory.Upload) {
	                // For example, 50 of 200 bytes gives 22 for a download or upload and 25 for
	                // another category. Transfers above 100% or 90% are not clamped here.
	                newValue = (int) (size * 90 / total);
	            } else {
                    newValue = (int) (size * 100 / total);
	            }
	        }

	        // Smaller values are ignored, so the bar never moves backwards; only `resetProgress`
	        // lowers it.
	        if (progressValue <= newValue) {
	        	progressValue = newValue;
	    	    progressBar.setProgress(progressValue);
	        }
		}
	}

	@Override
	public void onReset() {
		// A reset event empties the bar and the stored value, so later events can raise it again.
		resetProgress();
	}
}
