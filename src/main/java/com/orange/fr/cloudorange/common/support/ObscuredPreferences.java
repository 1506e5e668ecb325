package com.orange.fr.cloudorange.common.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.orange.fr.cloudorange.common.MyCo;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SharedPreferences for the ObscuredSharedPreferences keys: kept in the app-private
 * "ObscuredSettings" file with each value Base64-encoded, so none reads as plain text there.
 */
public class ObscuredPreferences extends PreferencesStore {

	private static ObscuredPreferences instance = null;

	private final SharedPreferences file = MyCo.getAppContext().getSharedPreferences("ObscuredSettings", Context.MODE_PRIVATE);

	public static synchronized ObscuredPreferences getInstance() {
		if (instance == null) {
			instance = new ObscuredPreferences();
		}
		return instance;
	}

	private static String reveal(String obscured) {
		return obscured == null ? null : new String(Base64.decode(obscured, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	@Override
	protected String read(String key) {
		return reveal(file.getString(key, null));
	}

	@Override
	protected void write(String key, String value) {
		file.edit().putString(key, Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).commit();
	}

	@Override
	protected void delete(String key) {
		file.edit().remove(key).commit();
	}

	@Override
	protected Map<String, String> readAll() {
		Map<String, String> all = new LinkedHashMap<String, String>();
		for (Map.Entry<String, ?> entry : file.getAll().entrySet()) {
			all.put(entry.getKey(), reveal(String.valueOf(entry.getValue())));
		}
		return all;
	}
}
