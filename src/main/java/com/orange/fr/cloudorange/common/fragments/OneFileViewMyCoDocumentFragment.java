/*
 * Displays one stored document in the file pager through a GalleryDocumentView. The Context
 * constructor, which createFragment uses, inflates the view at once; with the no-arg constructor,
 * onCreateView inflates it instead. Each start downloads a text file that is not yet downloaded
 * and stops music after a manual swipe, then runs the base start sequence. Stopping deactivates
 * the view before the base class does.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.NavDirection;
import com.orange.fr.cloudorange.common.services.manager.AudioServiceManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.views.GalleryDocumentView;
import com.orange.fr.cloudorange.common.views.ItemCallback;
import com.orange.fr.cloudorange.common.views.OneFileViewBaseView;

/**
 * Silences the lint check against fragments with non-default constructors. The no-arg constructor
 * below still exists, because Android needs one to re-create the fragment.
 */
@SuppressLint("ValidFragment")
public class OneFileViewMyCoDocumentFragment extends OneFileViewMyCoFragment  {

	private static final AppLogger documentLogger = AppLogger.forClass(OneFileViewMyCoDocumentFragment.class);

	public OneFileViewMyCoDocumentFragment() {
	}
	
	public OneFileViewMyCoDocumentFragment(Context context, Cursor c) {
		super(context, c);
		// Inflateur pour gerer le xml.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// On inflate la view correspondante au document.
		this.view = (OneFileViewBaseView) inflater.inflate(R.layout.view_single_document, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the no-arg constructor path reaches this point with a null view.
		if (view == null) {
			this.view = (OneFileViewBaseView) inflater.inflate(R.layout.view_single_document, null);
		}
		
		try {
			((ItemCallback) view).setFile(file);
		} catch (Exception e) {
			documentLogger.error("onCreateView", "Error while creating view", e);
			// setPendingPosition queues the general error toast, which appears at the next
			// startLoading, or at once if the fragment is already loading.
			setPendingPosition(R.string.erreur_general);
		}
		return view;
	}
	
	@Override
	public void setPaginationVisible(boolean visible) {
		// No pagination in this view
		super.setPaginationVisible(false);
	}

	@Override
	public void startLoading() {		
		if (this.view != null//View created
				&& ((GalleryDocumentView) this.view).isTextFile//Is a text file
				&& !((GalleryDocumentView) this.view).isDownloaded//Not already loaded
				) {	
			documentLogger.debug("onDisplayed", "File "+this.file+" is txt and not downloaded ==> download it !");
			((GalleryDocumentView) this.view).downloadFile();//Load the file.
		}
		
		((GalleryDocumentView) this.view).activate();
		
		// Resetting to fromDefault means the music stops once per manual swipe arrival, not on
		// every later start.
		if (fragmentOrigin == NavDirection.fromNextManual || fragmentOrigin == NavDirection.fromPreviousManual) {
			AudioServiceManager.getInstance().stopMusic();
			fragmentOrigin = NavDirection.fromDefault;
		}
		
		super.startLoading();		
	}
	
	@Override
	public void stopLoading(boolean out) {
		((GalleryDocumentView) this.view).deactivate();
		super.stopLoading(out);		
	}
	
	@Override
	public void prepareMenu(Menu menu, MenuInflater inflater, boolean toolBarOpen) {
		super.prepareMenu(menu, inflater, toolBarOpen);
		
		hideMenuItem(menu, R.id.rotateLeftMenuItem);
		hideMenuItem(menu, R.id.rotateRightMenuItem);
		// Offline tagging items are hidden only for a document with no MIME type; the rotate items
		// are hidden for every document.
		if (file != null && file.getMimeType() == null) {
			hideMenuItem(menu, R.id.detagOfflineFile);
			hideMenuItem(menu, R.id.tagOfflineFile);
		}
	}
	
	@Override
	public ViewType getViewType() {
		return OneFileViewFragment.ViewType.Document;
	}
}
