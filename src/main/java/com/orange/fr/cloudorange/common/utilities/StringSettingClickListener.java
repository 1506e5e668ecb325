/*
 * Hands the string at the clicked position to DebugUtils.showStringSetting for key, then closes
 * the dialog.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.model.PreferenceKey;

@SuppressWarnings("ClassNamePrefixedWithPackageName")
final class StringSettingClickListener implements DialogInterface.OnClickListener {

	final PreferenceKey key;
	final String[] values;

	StringSettingClickListener(PreferenceKey key, String[] values) {
		this.key = key;
		this.values = values;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A which outside values throws ArrayIndexOutOfBoundsException before the dialog is
		// dismissed.
		DebugUtils.showStringSetting(key, values[which]);
		dialog.dismiss();
	}
}
