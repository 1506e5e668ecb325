/*
 * Opens a downloaded document in an outside app; DocumentDownloadCallback posts it to the view's
 * handler. It first builds a view intent on the cached file to check that some activity can handle
 * the MIME type. It then copies the file to a temp folder under its real name and extension and
 * launches the viewer on that copy. A missing handler shows the no-app message; any other failure
 * shows a generic toast.
 */
package com.orange.fr.cloudorange.common.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.util.List;

class OpenFileRunnable implements Runnable {
	
	final DocumentDownloadCallback callback;

	final String fileId;

	/**
	 * Le constructeur par un callback.
	 * @param callback Le callback de téléchargement.
	 * @param fileId L'identifiant du document.
	 */
	OpenFileRunnable(final DocumentDownloadCallback callback, final String fileId) {
		this.callback = callback;
		this.fileId = fileId;
	}

	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		try {
			final String mimeType = callback.mimeType;
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + CacheManager.getInstance().getLocalFileUri(fileId)), mimeType); //$NON-NLS-1$
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// This catch also covers an ActivityNotFoundException thrown by startActivity on the
			// copy, which gives the same no-app display.
			try {
				// First, check that there is at least one application able to open the file
				final MatrixCursor cursor = new MatrixCursor(new String[] {
						"_id", "name", "packageName" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				});
				final PackageManager packageManager = callback.view.context.getPackageManager();
				final List<ResolveInfo> applicationList = packageManager.queryIntentActivities(intent, 0);
				int numRows = 0;
				for (ResolveInfo resolveInfo : applicationList) {
					cursor.addRow(new Object[]{ numRows++, resolveInfo.activityInfo.name, resolveInfo.activityInfo.packageName });
				}
				// With no matching activity, the exception goes to the catch below, which shows
				// noAppForFile and hides the open button; nothing is copied.
				if (numRows == 0) {
					throw new ActivityNotFoundException();
				}
				
				// The viewer receives the copy's path, not the cache path. A null path only logs
				// and shows a short generic toast, and no activity is started.
				final String path = StorageUtils.copyLocalFileToTempFolderWithRealNameAndExtension(fileId);
				if (path == null) {
					GalleryDocumentView.log.error("downloadFinished", "File path is null"); //$NON-NLS-1$ //$NON-NLS-2$
					CloudUtils.showToastResource(R.string.erreur_general, Toast.LENGTH_SHORT);
				}
				else {
					final Intent copyIntent = new Intent(Intent.ACTION_VIEW);
					copyIntent.setDataAndType(Uri.parse("file://" + path), mimeType); //$NON-NLS-1$ 
					copyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					callback.view.context.startActivity(copyIntent);
				}
			}
			catch (ActivityNotFoundException ex) {
				callback.view.findViewById(R.id.noAppForFile).setVisibility(View.VISIBLE);
				callback.view.openButton.setVisibility(View.GONE);
			}
		}
		catch (Throwable e) {
			// Any other throwable, whether from the cache lookup, the copy or the views, ends as a
			// long generic error toast.
			final int time = Toast.LENGTH_LONG;
			CloudUtils.showToastResource(R.string.anErrorHasOccuredMessage, time);
		}
	}
}
