/*
 * Callback that receives the view chosen as selected.
 */
package com.orange.fr.cloudorange.common.views;

import android.view.View;

public interface ViewSelectionListener {
	void onViewSelected(View view);
}
