/*
 * Shows a fixed error page for a file whose offline copy cannot be displayed, with a message
 * chosen from the file's offline sync status. The context constructor and onCreateView each
 * inflate the layout if it is missing and then call onImageLoaded. That method reads the inherited
 * view and file fields and sets the text. bindCursor first re-reads the file from CacheManager by
 * id, so the message reflects the cached status rather than the cursor row. The page also turns
 * off pagination and navigation.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.model.SyncStatus;
import com.orange.fr.cloudorange.common.model.TransferError;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;

@SuppressLint("ValidFragment")
public class OneFileViewMyCoOfflineErrorFragment extends OneFileViewMyCoFragment {

	private static final AppLogger offlineErrorLogger = AppLogger.forClass(OneFileViewMyCoOfflineErrorFragment.class);

	public OneFileViewMyCoOfflineErrorFragment() {
		;
	}

	public OneFileViewMyCoOfflineErrorFragment(Context context, Cursor c) {
		super(context, c);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_offline_error, null);
		// Runs after super has bound the cursor; if file is still null, the method only logs.
		onImageLoaded();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses a view already built by the context constructor, so the layout is only inflated
		// on the no-argument path.
		if (view == null) {
			view = (OneFileViewBaseView) inflater.inflate(R.layout.view_gallery_offline_error, null);
		}
		onImageLoaded();
		return view;
	}	
	
	@Override
	public void bindCursor(Cursor cursor) {
		super.bindCursor(cursor);
		// file.getId() is dereferenced here, so super.bindCursor must have set file. The file is
		// then replaced by the CacheManager record with the same id.
		file = CacheManager.getInstance().getFileById(file.getId());
		onImageLoaded();
	}

	/**
	 * Sets errorTextView from the file's offline status; nothing changes when view or file is
	 * null, or when the layout has no errorTextView.
	 */
	private void onImageLoaded() {
		// Default text, kept when a Failed reason matches none of the branches below.
		int errorMessageRes = R.string.ofv_offline_genericError;

		offlineErrorLogger.debug("updateMessage", "Update error message for file : " + file);
		if(view != null && file != null){
			// Any status other than Failed shows the waiting message and skips tracking.
			if(file.getOfflineStatus() == SyncStatus.Failed){
				TransferError error = file.getOfflineStatusReason();
				// Network errors are tested first, so a network error never reaches the reason
				// checks below.
				if (error.isNetworkError()) {
					errorMessageRes = R.string.ofv_offline_network_needed;
				} else if (error == TransferError.BetterNetworkNeeded) {
					TrackingManager.getInstance().trackOfflineNeedWifi();
					errorMessageRes = R.string.ofv_offline_wifiNeeded;
				} else if (error == TransferError.LocalOverQuota) {
					TrackingManager.getInstance().trackOfflineLoadingError();
					errorMessageRes = R.string.ofv_offline_cacheOverQuota;
				} else if (error == TransferError.CacheOverQuota) {
					TrackingManager.getInstance().trackOfflineLoadingError();
					errorMessageRes = R.string.ofv_offline_cacheOverQuota;
				} else if (error == TransferError.FileNotTranscoded) {
					TrackingManager.getInstance().trackOfflineLoadingError();
					errorMessageRes = R.string.ofv_offline_genericError;
				} else if (error == TransferError.Unknown) {
					TrackingManager.getInstance().trackOfflineLoadingError();
					errorMessageRes = R.string.ofv_offline_genericError;
				}
			} else {				
				errorMessageRes = R.string.ofv_offline_waiting;
			}

			TextView textView = (TextView) view.findViewById(R.id.errorTextView);
			if(textView != null){
				textView.setText(errorMessageRes);
			}
		}
	}

	@Override
	public void setPaginationVisible(boolean visible) {
		// The argument is ignored: pagination is always hidden on this page.
		super.setPaginationVisible(false);
	}

	@Override
	public boolean isNavigable() {
		return false;
	}

	@Override
	public OneFileViewFragment.ViewType getViewType() {
		return OneFileViewFragment.ViewType.OfflineError;
	}	
}
