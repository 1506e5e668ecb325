/*
 * Saves a boolean preference picked in a dialog list: the clicked position selects a string from
 * values, which is parsed and stored under key before the dialog closes.
 */
package com.orange.fr.cloudorange.common.utilities;

import android.content.DialogInterface;

import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.support.PreferencesManager;

@SuppressWarnings("ClassNamePrefixedWithPackageName")
final class BooleanSettingClickListener implements DialogInterface.OnClickListener {

	final PreferenceKey key;
	final String[] values;

	BooleanSettingClickListener(PreferenceKey key, String[] values) {
		this.key = key;
		this.values = values;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		PreferencesManager.PreferencesEditor editor = PreferencesManager.getInstance().edit();
		// Boolean.valueOf gives true only for "true" in any case, so any other string, null
		// included, is saved as false.
		editor.putBoolean(key, Boolean.valueOf(values[which]));
		editor.save();
		dialog.dismiss();
	}
}
