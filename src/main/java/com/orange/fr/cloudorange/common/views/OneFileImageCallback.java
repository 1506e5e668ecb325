package com.orange.fr.cloudorange.common.views;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.BuildEnvironment;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;

import java.io.File;

/** 
 * Classe qui contrôle les callbacks des events de l'image.
 */
class OneFileImageCallback implements OneFileViewListener {
	
	/** La vue notifiée. */
	final OneFileViewImageView view;
	
	/**
	 * Le constructeur à partir d'une vue de type {@link OneFileViewImageView}.
	 * @param view La vue notifiée.
	 */
	OneFileImageCallback(final OneFileViewImageView view) {
		this.view = view;
	}
	
	/* (non-Javadoc)
	 * @see com.orange.fr.cloudorange.common.views.OneFileViewListener#onImageLoaded()
	 */
	@Override
	public void onImageLoaded() {
		OneFileViewImageView.LOG.trace("onImageLoaded", //$NON-NLS-1$
				"Image " + view.imagePath + " is loaded"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/* (non-Javadoc)
	 * @see com.orange.fr.cloudorange.common.views.OneFileViewListener#onImageLoadStarted()
	 */
	@Override
	public void onImageLoadStarted() {
		view.clearRotation();
	}
	
	/* (non-Javadoc)
	 * @see com.orange.fr.cloudorange.common.views.OneFileViewListener#onDecodingError()
	 */
	@Override
	public void onDecodingError() {
		// The view is reset first, so whichever error label follows is shown on the initial state.
		view.applyInitialState();
		final File file = new File(view.imagePath);
		// For a missing file, debug builds throw so the problem surfaces, while other builds show
		// the general error and forward it to the view's listener. A file that exists but cannot
		// be decoded only gets the bitmap error label, and the listener is not notified.
		if (!file.exists()) {
			OneFileViewImageView.LOG.error("onDecodingError", //$NON-NLS-1$
					"File does not exists : " + view.imagePath); //$NON-NLS-1$
			if (DebugUtils.getDebugMode() == BuildEnvironment.Debug) {
				throw new IllegalArgumentException("File does not exists : " + view.imagePath); //$NON-NLS-1$
			}
			else {
				view.setTargetId(R.string.erreur_general);
				if (view.listener != null) {
					view.listener.onDecodingError();
				}
			}
		}
		else {
			OneFileViewImageView.LOG.error("onDecodingError", //$NON-NLS-1$
					"Unable to decode file : " + view.imagePath); //$NON-NLS-1$
			view.setTargetId(R.string.bitmapErrorLabel);
		}
	}
	
}
