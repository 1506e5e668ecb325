package com.orange.fr.cloudorange.common.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.dto.item.ActionItem;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.LinkedList;

/**
 * Routes a click: in-app entries start plainly, external apps start for a result using the request
 * code captured before dismissing.
 */
class ChooserClickListener implements DialogInterface.OnClickListener {

	final IntentChooser chooser;

	final LinkedList items;

	final boolean fromDashboard;

	final Activity activity;

	ChooserClickListener(IntentChooser chooser, LinkedList items,
			boolean fromDashboard, Activity activity) {

		this.chooser = chooser;

		this.items = items;

		this.fromDashboard = fromDashboard;

		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int position) {

		// Notify tracking solution that an item has been selected in the
		// intent chooser
		TrackingManager.getInstance().trackIntentChooser(position);

		// Get the selected item
		final ActionItem item = (ActionItem) items.get(position);

		// Keep the return code, dismissing the chooser resets it
		final int returnCode = chooser.returnCode;

		chooser.dismiss();

		// Cloud orange intent
		if (position == 0 || (fromDashboard && position == 1)) {

			// Position 0, and also position 1 when opened from the dashboard, count as in-app
			// entries and expect no result.
			activity.startActivity(item.getIntent());

			activity.overridePendingTransition(R.anim.push_up_in, R.anim.none);

		} else {

			// Only external launches are guarded; a failure is logged and shown as a generic error
			// toast instead of propagating.
			try {
				// Start new activity from selected item
				activity.startActivityForResult(item.getIntent(), returnCode);
				activity.overridePendingTransition(R.anim.push_up_in,
						R.anim.none);

			} catch (Exception e) {

				IntentChooser.log.error("showIntentChooser",
						"An error occured when opening the app", e);

				// Show toast
				CloudUtils.showToastResource(R.string.erreur_general,
						Toast.LENGTH_SHORT);

			}

		}

	}
}
