package com.orange.fr.cloudorange.common.views;

import com.orange.fr.cloudorange.R;

/** Une classe permettant d'afficher la taille d'un fichier en cours de transfert. */
class TransferSizeUpdater implements Runnable {
	
	/** La taille en cours. */
	final float doneSize;

	/** La taille totale. */
	final float totalSize;

	/** La vue qui contient la taille affichée. */
	final OneFileViewImageView view;
	
	/**
	 * Le constructeur d'un Runnable.
	 * @param view La vue qui contient la taille affichée.
	 * @param doneSize La taille en cours.
	 * @param totalSize La taille totale.
	 */
	TransferSizeUpdater(final OneFileViewImageView view, final float doneSize, final float totalSize) {
		this.view = view;
		this.doneSize = doneSize;
		this.totalSize = totalSize;
	}
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Sizes arrive in bytes and are shown in KB, for example 512000 / 1024.0 = 500.0.
		final double doneSizeKb = doneSize / 1024.0;
		final double totalSizeKb = totalSize / 1024.0;
		// A total of 0 means the size is unknown, so the format with only the done size is used.
		if (totalSizeKb != 0) {
			view.totalDoneSizeText.setText(view.getContext().getString(
					R.string.galleryTransferSize, doneSizeKb, totalSizeKb));
		}
		else {
			view.totalDoneSizeText.setText(view.getContext().getString(
					R.string.galleryTransferSizeUnknown, doneSizeKb));
		}
	}
	
}
