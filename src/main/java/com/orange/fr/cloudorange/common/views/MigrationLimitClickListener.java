/*
 * Answers every click, on whichever view it is attached to, with the migration-limitation message
 * shown as a long toast.
 */
package com.orange.fr.cloudorange.common.views;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

class MigrationLimitClickListener implements View.OnClickListener {
	final MediaSelectionView mediaView;

	MigrationLimitClickListener(MediaSelectionView selectionView) {
		mediaView = selectionView;
	}

	@Override
	public void onClick(View v) {
		CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
	}
}
