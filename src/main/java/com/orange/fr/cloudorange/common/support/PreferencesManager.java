package com.orange.fr.cloudorange.common.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.KeyValuePair;
import com.orange.fr.cloudorange.common.model.DataType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SessionEvent;
import com.orange.fr.cloudorange.common.model.StorageType;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.ObjectBase64Codec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application preferences manager.
 * 
 * <p>This is the entry point for application preferences manipulation :
 * <ul>
 * <li>get various type of values (boolean, int, float, long, object, string, ...)</li>
 * <li>get multiple values at once (for a same key), or all values at once (for all keys)</li>
 * <li>put various type of values</li>
 * <li>keeps the list of preferences on hold when clearing the session and restore them if needed</li>
 * <li>migrate preferences between storage types</li>
 * </ul>
 * 
 * <p>In order to have a centralized management, developers should define preferences using {@link PreferenceKey}.
 * 
 * 
 * @see PreferenceKey
 * 
 * 
 */
public class PreferencesManager {

	private static AppLogger logger;
	/**
	 * Created eagerly when the class loads. Every caller shares this instance and its list of kept
	 * preferences.
	 */
	private static PreferencesManager instance = new PreferencesManager();
	
	/**
	 * Holds the values kept across a session clear. It is null after a restore until the next
	 * save.
	 */
	private List<ClearedPreference> clearedPreferences = new ArrayList<ClearedPreference>();
	
	public static PreferencesManager getInstance() {
		// The logger is assigned only here, so any code path that logs relies on getInstance()
		// having been called at least once.
		logger = AppLogger.forClass(PreferencesManager.class);
		return instance;
	}

	//-------------------------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------------------
	//
	//		  			G E T T E R S
	//
	//-------------------------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Reads a boolean value associated to a key, and a key suffix.
	 * 
	 * <p>When reading values, the actual key used is "&lt;key&gt;__&lt;suffix&gt;". 
	 * 
	 * @param key				string: code associated to this value
	 * @param type				type of storage to access (shared preferences or else)
	 * @param suffix			string: suffix for key
	 * @param defaultValue		boolean: default value if key not found
	 * @return	boolean: the stored value (or defaultValue)
	 */
	private boolean readBoolean(String key, StorageType type, String suffix, boolean defaultValue) {
		boolean lReturnValue = defaultValue;
		SharedPreferences sharedPreferences = getPreferences(type);
		// A null or empty suffix leaves the key as is. Key "K" with suffix "s" reads "K__s".
		key = (suffix == null || suffix.equals("")) ? key : key + "__" + suffix;

		if (sharedPreferences != null) {
			try {
				// A value stored under another type makes SharedPreferences throw
				// ClassCastException. It is logged here and the default is returned.
				lReturnValue = sharedPreferences.getBoolean(key, defaultValue);
			} catch (Exception e) {
				logger.error("getBoolean", "Error when getting boolean value", e);
			}
		}
		else {
			logger.error("getBoolean", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}

	/**
	 * Reads a boolean value associated to a key defined using {@link PreferenceKey}, and a key suffix. 
	 * 
	 * @param key				the key to search for
	 * @param subKey			string: suffix for key (when multipleValues is allowed)
	 * @param defaultValue		boolean: default value if key not found
	 * @return	boolean : the stored value (or defaultValue)
	 */
	public boolean getBoolean(PreferenceKey key, String subKey, boolean defaultValue) {
		// The data type is checked before the suffix, so a wrong-type key fails with the type
		// message even when a suffix is also given.
		if (key.dataType != DataType.Boolean) {
			throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Boolean, required is " + key.dataType);
		}
		if (subKey != null && !subKey.equals("") && !key.multipleValues) {
			throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
		}
		return readBoolean(key.key, key.storageType, subKey, defaultValue);
	}

	/**
	 * Reads a boolean value associated to a key.
	 * 
	 * @param key				string: code associated to this value
	 * @param type				type of storage to access (shared preferences or else)
	 * @param defaultValue		boolean: default value if key not found
	 * @return	boolean: the stored value (or defaultValue)
	 */
	private boolean readBoolean(String key, StorageType type, boolean defaultValue) {
		return readBoolean(key, type, null, defaultValue);
	}

	/**
	 * Reads a boolean value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @return	boolean : the stored value (or defaultValue)
	 */
	public boolean getBoolean(PreferenceKey key, boolean defaultValue) {
		return getBoolean(key, null, defaultValue);
	}

	/**
	 * Reads a float from the given storage. It is called only from readTypedValue, with no key
	 * suffix.
	 */
	private float readFloat(String key, StorageType type, float defaultValue) {
		float lReturnValue = defaultValue;
		SharedPreferences sharedPreferences = getPreferences(type);

		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.getFloat(key, defaultValue);
		}
		else {
			logger.error("getFloat", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}

	private int readInt(String key, StorageType type, String subKey, int defaultValue) {
		int lReturnValue = defaultValue;
		SharedPreferences sharedPreferences = getPreferences(type);

		key = (subKey == null || subKey.equals("")) ? key : key + "__" + subKey;

		if (sharedPreferences != null) {
			// Unlike readBoolean, nothing here catches an exception from the typed read, so it
			// reaches the caller.
			lReturnValue = sharedPreferences.getInt(key, defaultValue);
		}
		else {
			logger.error("getInt", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}

	/**
	 * Reads an integer value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @return	int : the stored value (or defaultValue)
	 */
	public int getInt(PreferenceKey key, String subKey, int defaultValue) {
		if (key.dataType != DataType.Integer) {
			throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Integer, required is " + key.dataType);
		}
		if (subKey != null && !subKey.equals("") && !key.multipleValues) {
			throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
		}
		return readInt(key.key, key.storageType, subKey, defaultValue);
	}

	/**
	 * Reads an integer value associated to a key.
	 * 
	 * @param key				string: code associated to this value
	 * @param type				type of storage to access (shared preferences or else)
	 * @param defaultValue		int: default value if key not found
	 * @return	int: the stored value (or defaultValue)
	 */
	private int readInt(String key, StorageType type, int defaultValue) {
		return readInt(key, type, null, defaultValue);
	}

	/**
	 * Reads an integer value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @return	int : the stored value (or defaultValue)
	 */
	public int getInt(PreferenceKey key, int defaultValue) {
		return getInt(key, null, defaultValue);
	}

	private long readLong(String key, StorageType type, long defaultValue) {
		long lReturnValue = defaultValue;
		SharedPreferences sharedPreferences = getPreferences(type);

		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.getLong(key, defaultValue);
		}
		else {
			logger.error("getLong", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}

	/**
	 * Reads a long value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @return	long : the stored value (or defaultValue)
	 */
	public long getLong(PreferenceKey key, String subKey, long defaultValue) {
		if (key.dataType != DataType.Long) {
			throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Long, required is " + key.dataType);
		}
		// The suffix is checked against multipleValues only when it is non-empty. A null or empty
		// suffix reads the plain key.
		SharedPreferences sharedPreferences = getPreferences(key.storageType);
		long lReturnValue = defaultValue;
		String actualKey = key.key;

		if (subKey != null && !subKey.equals("")) {
			if (!key.multipleValues) {
				throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
			}
			actualKey += "__" + subKey;
		}
		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.getLong(actualKey, defaultValue);
		}
		else {
			logger.error("getLong", "No sharedPreferences found for key '" + actualKey + "/" + key.storageType + "'");
		}
		return lReturnValue;
	}

	/**
	 * Reads a long value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @return	long : the stored value (or defaultValue)
	 */
	public long getLong(PreferenceKey key, long defaultValue) {
		if (key.dataType != DataType.Long) {
			throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Long, required is " + key.dataType);
		}
		return getLong(key, null, defaultValue);
	}

	/**
	 * Reads a string value associated to a key defined using {@link PreferenceKey}, and a key suffix.
	 * 
	 * @param key				the key to search for
	 * @param subKey			string: suffix for key
	 * @param defaultValue		string: default value if key not found
	 * @return					string: the stored value (or defaultValue)
	 */
	public String getString(PreferenceKey key, String subKey, String defaultValue) {
		if (key.dataType != DataType.String) {
			throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is String, required is " + key.dataType);
		}
		SharedPreferences sharedPreferences = getPreferences(key.storageType);
		String lReturnValue = defaultValue;
		String actualKey = key.key;

		if (subKey != null && !subKey.equals("")) {
			if (!key.multipleValues) {
				throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
			}
			actualKey += "__" + subKey;
		}
		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.getString(actualKey, defaultValue);
		}
		else {
			logger.error("getString", "No sharedPreferences found for key '" + actualKey + "/" + key.storageType + "'");
		}
		return lReturnValue;
	}

	private String readString(String key, StorageType type, String defaultValue) {
		String lReturnValue = defaultValue;
		SharedPreferences sharedPreferences = getPreferences(type);

		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.getString(key, defaultValue);
		}
		else {
			logger.error("getString", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}

	/**
	 * Reads a string value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @param key				the key to search for
	 * @param defaultValue		string: default value if key not found
	 * @return					string: the stored value (or defaultValue)
	 */
	public String getString(PreferenceKey key, String defaultValue) {
		return getString(key, null, defaultValue);
	}

	/**
	 * Reads an object value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @param key				the key to search for
	 * @return					Object: the stored value (or null)
	 */
	public Object getObject(PreferenceKey key) {
		return getSerializable(key, null);
	}

	/**
	 * Reads an object value associated to a key defined using {@link PreferenceKey}.
	 * 
	 * @param key				the key to search for
	 * @param defaultValue		Object: default value if key not found
	 * @return					Object: the stored value (or defaultValue)
	 */
	public Object getSerializable(PreferenceKey key, Object defaultValue) {
		Object lReturnValue;
		// The serialized form is read through getString. The key must therefore be declared with
		// DataType.String, or IllegalArgumentException is thrown.
		String objectValue = getString(key, null);
		if (objectValue != null) {
			try {
				lReturnValue = ObjectBase64Codec.deserialize(objectValue);
			}
			catch (Exception e) {
				logger.error("getSerializable", "Unable to deserialize object", e);
				// A value that fails to deserialize gives null, not defaultValue.
				lReturnValue = null;
			}
		}
		else {
			lReturnValue = defaultValue;
		}
		return lReturnValue;
	}

	/**
	 * Returns the value associated to the given key, read according to its data type and converted to a string.
	 * 
	 * @param key				the key to search for
	 * @param defaultValue		string: default value if key not found
	 * @return					string: the stored value (or defaultValue)
	 */
	public String getValue(PreferenceKey key, String defaultValue) {
		return readTypedValue(key.key, key.storageType, key.dataType, defaultValue);
	}

	/**
	 * Returns the first storage holding the key together with its value as text, or null when no
	 * storage holds it.
	 */
	private KeyValuePair<StorageType, String> findValueInAnyStorage(String key, DataType type) {
		KeyValuePair<StorageType, String> lFoundData = null;
		// Storages are tried in StorageType declaration order. The first one holding the key wins,
		// even when later ones hold it too.
		for (StorageType storageType : StorageType.values()) {
			String lRawValue = readTypedValue(key, storageType, type, null);
			if (lRawValue != null) {
				lFoundData = new KeyValuePair<StorageType, String>();
				lFoundData.key = storageType;
				lFoundData.value = lRawValue;
				
				break;
			}
		}
		return lFoundData;
	}
	
	private KeyValuePair<StorageType, String> findLocation(PreferenceKey key) {
		return findValueInAnyStorage(key.key, key.dataType);
	}

	/**
	 * Reads a value according to its data type and returns it as a string, or the default value when the key is absent.
	 */
	private String readTypedValue(String fromKey, StorageType storeTo, DataType type, String defaultValue) {
		String lReturnValue = defaultValue;
		// An absent key, or a storage that cannot be opened, returns the default untouched. When
		// the key exists, the parsed default below is only a fallback for the typed read, and a
		// null default parses to 0, 0L, false or 0.0f.
		if (contains(fromKey, storeTo)) {
			switch (type) {
			case Integer:
				int lIntDefaultValue = 0;
				try {
					lIntDefaultValue = Integer.parseInt(lReturnValue);
				}
				catch (Exception e) {
					lIntDefaultValue = 0;
				}
				lReturnValue = String.valueOf(readInt(fromKey, storeTo, lIntDefaultValue));
				break;
			case Long:
				long lLongDefaultValue = 0L;
				try {
					lLongDefaultValue = Long.parseLong(lReturnValue);
				}
				catch (Exception e) {
					lLongDefaultValue = 0L;
				}
				lReturnValue = String.valueOf(readLong(fromKey, storeTo, lLongDefaultValue));
				break;
			case Boolean:
				boolean lBooleanDefaultValue = false;
				try {
					// Boolean.parseBoolean does not throw. Null or any text other than "true"
					// (ignoring case) gives false.
					lBooleanDefaultValue = Boolean.parseBoolean(lReturnValue);
				}
				catch (Exception e) {
					lBooleanDefaultValue = false;
				}
				lReturnValue = String.valueOf(readBoolean(fromKey, storeTo, lBooleanDefaultValue));
				break;
			case Float:
				float lFloatDefaultValue = 0.0f;
				try {
					lFloatDefaultValue = Float.parseFloat(lReturnValue);
				}
				catch (Exception e) {
					lFloatDefaultValue = 0.0f;
				}
				lReturnValue = String.valueOf(readFloat(fromKey, storeTo, lFloatDefaultValue));
				break;
			default:
				// String and every other data type are read as strings.
				lReturnValue = readString(fromKey, storeTo, lReturnValue);
				break;
			}
		}
		return lReturnValue;
	}

	private Map<String, String> readPrefixedEntries(String key, StorageType type) {
		Map<String, String> lReturnValue = null;
		SharedPreferences sharedPreferences = getPreferences(type);

		if (sharedPreferences != null) {
			lReturnValue = new HashMap<String, String>();
			Map<String, ?> allEntries = sharedPreferences.getAll();
			for (String k : allEntries.keySet()) {
				// Only entries named "<key>__<suffix>" match: for key "A", "A__x" is kept while
				// "A" and "AB__x" are not. Values become text through String.valueOf, so an int 12
				// becomes "12".
				if (k.startsWith(key + "__")) {
					lReturnValue.put(k, String.valueOf(allEntries.get(k)));
				}
			}
		}
		else {
			logger.error("getString", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}
	
	/**
	 * Retrieves values for the given key defined using {@link PreferenceKey}. Values are all suffixes for that key.
	 * 
	 * @param key				the key to search for
	 * @return					{@link Map} containing the full stored key (with its suffix) and value
	 */
	public Map<String, String> getMultipleValues(PreferenceKey key) {
		if (!key.multipleValues) {
			throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
		}
		Map<String, String> lReturnValue = null;
		SharedPreferences sharedPreferences = getPreferences(key.storageType);
		if (sharedPreferences != null) {
			lReturnValue = new HashMap<String, String>();
			Map<String, ?> allEntries = sharedPreferences.getAll();
			for (String k : allEntries.keySet()) {
				// Map keys keep the full stored name, e.g. "A__x", not just the suffix. A storage
				// that cannot be opened gives null, and one with no match gives an empty map.
				if (k.startsWith(key.key + "__")) {
					lReturnValue.put(k, String.valueOf(allEntries.get(k)));
				}
			}
		}
		else {
			logger.error("getString", "No sharedPreferences found for key '" + key + "'");
		}
		return lReturnValue;
	}
	
	private boolean contains(String key, StorageType type) {
		boolean lReturnValue = false;
		SharedPreferences sharedPreferences = getPreferences(type);

		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.contains(key);
		}
		else {
			logger.error("getString", "No sharedPreferences found for key '" + key + "/" + type + "'");
		}
		return lReturnValue;
	}
	
	/**
	 * Checks if a key is already present in storage.
	 * 
	 * @param key				the key to search for
	 * @return					true if key exists, false otherwise
	 */
	public boolean contains(PreferenceKey key) {
		return contains(key.key, key.storageType);
	}

	/**
	 * Retrieve all entries from specific type of storage.
	 * 
	 * @param type				the type of storage
	 * @return					{@link Map} with all entries found
	 */
	public Map<String, ?> getAll(StorageType type) {
		Map<String, ?> lReturnValue = null;
		SharedPreferences sharedPreferences = getPreferences(type);

		if (sharedPreferences != null) {
			lReturnValue = sharedPreferences.getAll();
		}
		else {
			logger.error("getString", "No sharedPreferences found for type '" + type + "'");
		}
		return lReturnValue;
	}

	private SharedPreferences getPreferences(StorageType type) {
		SharedPreferences lSharedPreferences = null;
		Context lAppContext = null;
		// Only the three listed storage types map to a store. Any other type gives null, which
		// callers log and treat as missing.
		if (type == StorageType.DatabaseSharedPreferences) {
			lSharedPreferences = PreferencesStore.getInstance();
		}
		else if (type == StorageType.ObscuredSharedPreferences) {
			lSharedPreferences = ObscuredPreferences.getInstance();
		}
		else if (type == StorageType.SharedPreferences) {
			lAppContext = MyCo.getAppContext();
			// The plain storage is the app-private "OCCSettings" file.
			lSharedPreferences = lAppContext.getSharedPreferences("OCCSettings", Context.MODE_PRIVATE);
		}
		return lSharedPreferences;
	}

	//-------------------------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------------------
	//
	//		  			S E T T E R S
	//
	//-------------------------------------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Return a new instance of {@link PreferencesEditor} for the given preferences manager.
	 * 
	 * <p>Use it to put new values in shared preferences from application. 
	 * 
	 * @return					a new instance of {@link PreferencesEditor}.
	 */
	public PreferencesEditor edit() {
		return new PreferencesEditor();
	}
	
	public class PreferencesEditor {

		/**
		 * Holds one editor per storage type, created on first use and reused until commit(). Edits
		 * to several storages through one PreferencesEditor are therefore committed together.
		 */
		private HashMap<StorageType, SharedPreferences.Editor> editors = new HashMap<StorageType, SharedPreferences.Editor>();
		
		PreferencesEditor() {
		}
		
		private SharedPreferences.Editor getEditor(StorageType type) {
			SharedPreferences.Editor lEditor = null;
			SharedPreferences sharedPreferences;
			if (!editors.containsKey(type)) {
				sharedPreferences = getPreferences(type);
				if (sharedPreferences != null) {
					lEditor = sharedPreferences.edit();
					editors.put(type, lEditor);
				}
				else {
					logger.error("getEditor", "No sharedPreferences found for type '" + type + "'");
				}
			}
			// When the storage cannot be opened nothing is cached. This returns null, and the next
			// call tries again.
			return editors.get(type);
		}
	    
	    private SharedPreferences.Editor putBooleanRaw(String key, StorageType type, String subKey, boolean value) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);
			key = (subKey == null || subKey.equals("")) ? key : key + "__" + subKey;

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.putBoolean(key, value);
			return lEditor; 
	    }
	    
	    /**
	     * Save a boolean value associated to a key defined using {@link PreferenceKey} and a subkey.
	     * 
	     * @param key				the key associated to this value
	     * @param value				boolean: the value to store
	     * @return					the Editor
	     */
	    public SharedPreferences.Editor putBoolean(PreferenceKey key, String subKey, boolean value) {
			if (key.dataType != DataType.Boolean) {
				throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Boolean, required is " + key.dataType);
			}
			if (subKey != null && !subKey.equals("") && !key.multipleValues) {
				throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
			}
	    	return putBooleanRaw(key.key, key.storageType, subKey, value);
	    }
	    
	    /**
	     * Save a boolean value associated to a key.
	     * 
	     * @param key				string: code associated to this value
	     * @param type				type of storage to access (shared preferences or else)
	     * @param value				boolean: the value to store
	     * @return					the Editor
	     */
	    private SharedPreferences.Editor putBooleanRaw(String key, StorageType type, boolean value) {
	    	return putBooleanRaw(key, type, null, value);
	    }
	    
	    /**
	     * Save a boolean value associated to a key defined using {@link PreferenceKey}.
	     * 
	     * @param key				the key associated to this value
	     * @param value				boolean: the value to store
	     * @return					the Editor
	     */
	    public SharedPreferences.Editor putBoolean(PreferenceKey key, boolean value) {
	    	return putBoolean(key, null, value);
	    }
	    
		private SharedPreferences.Editor putFloat(String key, StorageType type, float value) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.putFloat(key, value);
			return lEditor; 
	    }

		private SharedPreferences.Editor putIntRaw(String key, StorageType type, String subKey, int value) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);
			key = (subKey == null || subKey.equals("")) ? key : key + "__" + subKey;

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.putInt(key, value);
			return lEditor; 
	    }
	    
		/**
		 * Save an integer value associated to a key defined using {@link PreferenceKey} and a subkey.
		 * 
		 * @param key				the key associated to this value
		 * @param value				int: the value to store
		 * @return					the Editor
		 */
	    public SharedPreferences.Editor putInt(PreferenceKey key, String subKey, int value) {
			if (key.dataType != DataType.Integer) {
				throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Integer, required is " + key.dataType);
			}
			if (subKey != null && !subKey.equals("") && !key.multipleValues) {
				throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
			}
	    	return putIntRaw(key.key, key.storageType, subKey, value);
	    }
	    
	    /**
	     * Save an integer value associated to a key.
	     * 
	     * @param key				string: code associated to this value
	     * @param type				type of storage to access (shared preferences or else)
	     * @param value				int: the value to store
	     * @return					the Editor
	     */
	    private SharedPreferences.Editor putIntRaw(String key, StorageType type, int value) {
	    	return putIntRaw(key, type, null, value);
	    }
	    
		/**
		 * Save an integer value associated to a key defined using {@link PreferenceKey}.
		 * 
		 * @param key				the key associated to this value
		 * @param value				int: the value to store
		 * @return					the Editor
		 */
	    public SharedPreferences.Editor putInt(PreferenceKey key, int value) {
			return putInt(key, null, value);
		}
	    	    
	    private SharedPreferences.Editor putLong(String key, StorageType type, long value) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.putLong(key, value);
			return lEditor; 
	    }

		/**
		 * Save a long value associated to a key defined using {@link PreferenceKey} and a subkey.
		 * 
		 * @param key				the key associated to this value
		 * @param value				long: the value to store
		 * @return					the Editor
		 */
	    public SharedPreferences.Editor putLong(PreferenceKey key, String subKey, long value) {
			if (key.dataType != DataType.Long) {
				throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is Long, required is " + key.dataType);
			}
		    SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(key.storageType);
			String actualKey = key.key;

			// The editor is looked up before the suffix is validated. With an unavailable storage
			// this returns null without checking multipleValues.
			if (lEditor == null) {
				return lReturnValue;
			}
			if (subKey != null && !subKey.equals("")) {
				if (!key.multipleValues) {
					throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
				}
				actualKey += "__" + subKey;
			}
			lEditor.putLong(actualKey, value);
			return lEditor; 
	    }
	    
		/**
		 * Save a long value associated to a key defined using {@link PreferenceKey}.
		 * 
		 * @param key				the key associated to this value
		 * @param value				long: the value to store
		 * @return					the Editor
		 */
	    public SharedPreferences.Editor putLong(PreferenceKey key, long value) {
	    	return putLong(key, null, value);
	    }
	    
	    /**
	     * Save a string value associated to a key.
	     * 
	     * @param key				string: code associated to this value
	     * @param type				type of storage to access (shared preferences or else)
	     * @param value				string: the value to store
	     * @return					the Editor
	     */
		private SharedPreferences.Editor putString(String key, StorageType type, String value) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.putString(key, value);
			return lEditor; 
	    }

		/**
		 * Save a string value associated to a key defined using {@link PreferenceKey} and a subkey.
		 * 
		 * @param key				the key associated to this value
		 * @param value				string: the value to store
		 * @return					the Editor
		 */
	    public SharedPreferences.Editor putString(PreferenceKey key, String subKey, String value) {
			if (key.dataType != DataType.String) {
				throw new IllegalArgumentException("Required data type for key (" + key + ") is incorrect : actual is String, required is " + key.dataType);
			}
		    SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(key.storageType);
			String actualKey = key.key;

			if (lEditor == null) {
				return lReturnValue;
			}
			if (subKey != null && !subKey.equals("")) {
				if (!key.multipleValues) {
					throw new IllegalArgumentException("Key (" + key + ") does not allow multiple values");
				}
				actualKey += "__" + subKey;
			}
			lEditor.putString(actualKey, value);
			return lEditor; 
	    }
	    
		/**
		 * Save a string value associated to a key defined using {@link PreferenceKey}.
		 * 
		 * @param key				the key associated to this value
		 * @param value				string: the value to store
		 * @return					the Editor
		 */
	    public SharedPreferences.Editor putString(PreferenceKey key, String value) {
	    	return putString(key, null, value);
	    }
	    
	    /**
	     * Saves an object value associated to a key defined using {@link PreferenceKey}.
	     * 
	     * @param key				the key associated to this value
	     * @param value				obj: the value to store
	     * @return					the Editor
	     */
	    public SharedPreferences.Editor putSerializable(PreferenceKey key, Serializable value) {
	    	SharedPreferences.Editor lEditor;
	    	try {
	    		// A key not declared as String makes putString throw inside this try. Like a
	    		// serialization failure, it is logged and gives null instead of an editor.
	    		lEditor = putString(key, null, ObjectBase64Codec.serialize(value));
	    	}
	    	catch (Exception e) {
	    		logger.error("putSerializable", "Error when put value", e);
	    		lEditor = null;
	    	}
	    	return lEditor;
	    }
	    
	    /**
	     * Text is parsed back to the declared type: "12" for an Integer key is stored as 12. A
	     * Boolean value other than "true" (any case) stores false. A non-numeric or null value for
	     * Integer, Long or Float throws to the caller.
	     */
	    private SharedPreferences.Editor putTyped(String key, StorageType type, DataType dataType, String value) {
	    	SharedPreferences.Editor lEditor;
	    	
	    	switch (dataType) {
			case Boolean:
				lEditor = putBooleanRaw(key, type, Boolean.parseBoolean(value));
				break;
			case Float:
				lEditor = putFloat(key, type, Float.parseFloat(value));
				break;
			case Integer:
				lEditor = putIntRaw(key, type, Integer.parseInt(value));
				break;
			case Long:
				lEditor = putLong(key, type, Long.parseLong(value));
				break;
			default:
				lEditor = putString(key, type, value);
				break;
			}
	    	return lEditor;
	    }
	    
	    /**
	     * Removes all values from the preferences specified by type.
	     * 
	     * @param type				type of storage to access (shared preferences or else)
	     * @return					the Editor (or null)
	     */ 
	    public SharedPreferences.Editor clear(StorageType type) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.clear();
			return lEditor; 
	    }
	    
	    /**
	     * Removes all values from all preferences.
	     */ 
	    public void clear() {
	    	// Storages that cannot be opened are skipped after logging. Nothing is removed until
	    	// commit().
	    	for (StorageType type : StorageType.values()) {
	    		clear(type);
	    	}
	    }
	    
	    /**
	     * Commit edits to preferences.
	     * 
	     * @return boolean: true if everything has been committed, false otherwise
	     */ 
	    public boolean commit() {
	    	boolean lReturnValue = true;
	    	for (StorageType type : editors.keySet()) {
	    		// commit() is called before the && so every storage's editor commits even after an
	    		// earlier one failed. The result is true only if all of them succeeded.
	    		lReturnValue = editors.get(type).commit() && lReturnValue;
	    	}
	    	// Editors are dropped after commit, so the next put asks its storage for a fresh
	    	// editor.
	    	editors.clear();
	    	return lReturnValue ;
	    }

	    public boolean save() {
	    	return commit();
	    }
	    
	    /**
	     * Removes a value from preferences.
	     * 
	     * @param key				the key associated to this value
	     * @return					the Editor
	     */ 
	    public SharedPreferences.Editor remove(PreferenceKey key) {
	    	return removeRaw(key.key, key.storageType); 
	    }
	    
	    private SharedPreferences.Editor removeRaw(String key, StorageType type) {
			SharedPreferences.Editor lReturnValue = null;
			SharedPreferences.Editor lEditor = getEditor(type);

			if (lEditor == null) {
				return lReturnValue;
			}

			lEditor.remove(key);
			return lEditor; 
	    }
	}
	
	/**
	 * Finds preferences needing migration in shared preferences.
	 * 
	 * <p>Migration of a key is performed if key is found in a storage other than its target storage (defined using {@link PreferenceKey}).
	 * 
	 */
	public void migrate() {
		// All migrations are collected first, then applied through one editor with a single
		// commit. Nothing is written while storages are still being scanned.
		List<PreferenceMigration> migrationList = new ArrayList<PreferenceMigration>();
		
		try {
			KeyValuePair<StorageType, String> maxLoginSaveLocation = findLocation(PreferenceKey.LoginSaveIdx);
			if (maxLoginSaveLocation != null) {
				// The stored index counts legacy entries: a value of 3 looks up "LOGIN_SAVE_0" to
				// "LOGIN_SAVE_2" in every storage. Each one found is queued under "<LoginSave
				// key>__<i>" for the LoginSave target storage.
				int maxIdx = Integer.parseInt(maxLoginSaveLocation.value);
				for (int i = 0; i < maxIdx; i++) {
					KeyValuePair<StorageType, String> foundLogin = findValueInAnyStorage("LOGIN_SAVE_" + i, PreferenceKey.LoginSave.dataType);
					if (foundLogin != null) {
						PreferenceMigration migration = new PreferenceMigration();
						migration.key = PreferenceKey.LoginSave.key + "__" + i;
						migration.sourceKey = "LOGIN_SAVE_" + i;
						migration.dataType = PreferenceKey.LoginSave.dataType;
						migration.source = foundLogin.key;
						migration.target = PreferenceKey.LoginSave.storageType;
						migration.value = foundLogin.value;
						migrationList.add(migration);
					}
				}
			}
		}
		catch (Exception e) {
			// A non-numeric index or a failed read stops the login scan. Entries queued before the
			// failure stay in the list and are still migrated.
			logger.error("migrate", "Error when migrate LOGIN_SAVE_X preference");
		}
		
		PreferenceMigration synchroMigration = migratePopupPreference(PopupManager.PopupType.SYNCHRO_DIALOG);
		if (synchroMigration != null) {
			migrationList.add(synchroMigration);
		}
		
		PreferenceMigration accountHasMergeMigration = migratePopupPreference(PopupManager.PopupType.ACCOUNT_HAS_MERGE_ALERT);
		if (accountHasMergeMigration != null) {
			migrationList.add(accountHasMergeMigration);
		}
		
		for (PreferenceKey preferenceKey : PreferenceKey.values()) {
			// Single-value keys are matched by their exact name. Multiple-value keys are matched
			// by the "<key>__" prefix.
			if (!preferenceKey.multipleValues) {
				PreferenceMigration migration = findSingleMigration(preferenceKey);
				if (migration != null) {
					migrationList.add(migration);
				}
			}
			else {
				List<PreferenceMigration> multipleMigrations = findMultipleMigrations(preferenceKey);
				if (multipleMigrations != null && !multipleMigrations.isEmpty()) {
					migrationList.addAll(multipleMigrations);
				}
			}
		}
		
		if (migrationList.size() != 0) {
			logger.info("migrate", "Need shared preferences migration ...");
			PreferencesEditor prefEditor = edit();
			for (PreferenceMigration migration : migrationList) { 
				logger.info("migrate", "Migrate key '" + migration.key + "' from " + migration.source + " to " + migration.target
						+ " (value : " + migration.value + ", dataType : " + migration.dataType + ")");
				// Values travel as text, and putTyped parses them back to the key's data type.
				prefEditor.putTyped(migration.key, migration.target, migration.dataType, migration.value);
				prefEditor.removeRaw(migration.sourceKey != null ? migration.sourceKey : migration.key, migration.source);
			}
			prefEditor.commit();
		}
		else {
			logger.trace("migrate", "No shared preferences migration needed");
		}
	}
	
	private PreferenceMigration migratePopupPreference(PopupManager.PopupType popupType) {
		PreferenceMigration preferenceMigration = null;
		try {
			String suffix = null;
			// The popup suffix is built from the current login, falling back to the previous one.
			// Popup SYNCHRO_DIALOG and login "user1" give "SYNCHRO_DIALOG_user1". With neither
			// login stored, nothing is migrated for this popup.
			String login = getString(PreferenceKey.UserLogin, null);
			if (login != null) {
				suffix = popupType.name() + "_" + login;
			}
			else {
				String previousLogin = getString(PreferenceKey.UserLoginPrevious, null);
				if (previousLogin != null) {
					suffix = popupType.name() + "_" + previousLogin;
				}
			}
			if (suffix != null) {
				// The legacy entry is named by the bare suffix and may sit in any storage. It is
				// queued under "<PopupIsShown key>__<suffix>".
				KeyValuePair<StorageType, String> isShownLocation = findValueInAnyStorage(suffix, PreferenceKey.PopupIsShown.dataType);
				if (isShownLocation != null) {
					preferenceMigration = new PreferenceMigration();
					preferenceMigration.key = PreferenceKey.PopupIsShown.key + "__" + suffix;
					preferenceMigration.sourceKey = suffix;
					preferenceMigration.dataType = PreferenceKey.PopupIsShown.dataType;
					preferenceMigration.source = isShownLocation.key;
					preferenceMigration.target = PreferenceKey.PopupIsShown.storageType;
					preferenceMigration.value = isShownLocation.value;
				}
			}
		}
		catch (Exception e) {
			// Any exception in this lookup makes this popup yield no migration.
			logger.error("migrate", "Error when migrate PopupIsShown preference");
		}
		return preferenceMigration;
	}
	
	/**
	 * Builds one migration per suffixed entry found outside the target storage, or returns null
	 * when none is found.
	 */
	private List<PreferenceMigration> collectFromOtherStorages(String key, StorageType storeTo, DataType dataType) {
		List<PreferenceMigration> lReturnValue = null;
		Map<String, String> values;

		// Only the first non-target storage holding prefixed entries is collected. Entries in
		// further storages are left for a later call to migrate().
		for (StorageType storeFrom : StorageType.values()) {
			if (storeFrom != storeTo) {
				values = readPrefixedEntries(key, storeFrom);
				if (values != null && !values.isEmpty()) {
					lReturnValue = new ArrayList<PreferenceMigration>();
					for (String k : values.keySet()) {
						String v = values.get(k);
						PreferenceMigration migration = new PreferenceMigration();
						migration.key = k;
						migration.dataType = dataType;
						migration.value = v;
						migration.source = storeFrom;
						migration.target = storeTo;
						lReturnValue.add(migration);
					}
					break;
				}
			}
		}
		return lReturnValue;
	}

	private List<PreferenceMigration> findMultipleMigrations(PreferenceKey preferenceKey) {
		return collectFromOtherStorages(preferenceKey.key, preferenceKey.storageType, preferenceKey.dataType);
	}

	private PreferenceMigration findSingleMigration(PreferenceKey preferenceKey) {
		return findMigrationInOtherStorage(preferenceKey.key, preferenceKey.storageType, preferenceKey.dataType);
	}

	private PreferenceMigration findMigrationInOtherStorage(String key, StorageType storeTo, DataType dataType) {
		PreferenceMigration lReturnValue = null;
		String newValue = null;

		// The target storage is skipped, so a key already in place yields no migration. The first
		// other storage holding it becomes the source.
		for (StorageType storeFrom : StorageType.values()) {
			if (storeFrom != storeTo) {
				newValue = readTypedValue(key, storeFrom, dataType, null);
				if (newValue != null) {
					lReturnValue = new PreferenceMigration();
					lReturnValue.key = key;
					lReturnValue.dataType = dataType;
					lReturnValue.value = newValue;
					lReturnValue.source = storeFrom;
					lReturnValue.target = storeTo;
					break;
				}
			}
		}
		return lReturnValue;
	}

	/**
	 * Saves preferences that {@link PreferenceKey} marks as kept for the given session event.
	 * 
	 * @param sessionAction					the event that generated the session clear
	 * 
	 * @see	PreferenceKey						
	 */
	public void savePreferencesOnClear(SessionEvent sessionAction) {
		logger.info("savePreferencesOnClear", "Save sharedPreference for action : " + sessionAction);
		// Each call starts a new list, so values saved by an earlier call that was never restored
		// are discarded.
		if (clearedPreferences == null) {
			clearedPreferences = new ArrayList<ClearedPreference>();
		}
		synchronized (clearedPreferences) {
			clearedPreferences = new ArrayList<ClearedPreference>();
			for (PreferenceKey preferenceKey : PreferenceKey.values()) {
				if (preferenceKey.keepsOn(sessionAction)) {
					if (!preferenceKey.multipleValues) {
						// getValue returns null when the key is absent from its own storage, so
						// only stored keys are kept.
						String value = getValue(preferenceKey, null);
						if (value != null) {
							ClearedPreference clearedPreference = new ClearedPreference();
							clearedPreference.key = preferenceKey.key;
							clearedPreference.value = value;
							clearedPreference.storage = preferenceKey.storageType;
							clearedPreference.dataType = preferenceKey.dataType;
							logger.trace("savePreferencesOnClear", "Save single value for key " + preferenceKey + " : " + clearedPreference);
							clearedPreferences.add(clearedPreference);
						}
						else {
							logger.trace("savePreferencesOnClear", "Save single value for key " + preferenceKey + " : No value to save");
						}
					}
					else {
						Map<String, String> multipleValues = getMultipleValues(preferenceKey);
						if (multipleValues != null && !multipleValues.isEmpty()) {
							for (String k : multipleValues.keySet()) {
								String value = multipleValues.get(k);
								ClearedPreference clearedPreference = new ClearedPreference();
								// Suffixed entries keep their full stored name, so a restore
								// writes them back under that same name.
								clearedPreference.key = k;
								clearedPreference.value = value;
								clearedPreference.storage = preferenceKey.storageType;
								clearedPreference.dataType = preferenceKey.dataType;
								logger.trace("savePreferencesOnClear", "Save multiple value for key " + preferenceKey + " : " + clearedPreference);
								clearedPreferences.add(clearedPreference);
							}
						}
						else {
							logger.trace("savePreferencesOnClear", "Save multiple value for key " + preferenceKey + " : No value to save");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Restores preferences that have been saved using {@link #savePreferencesOnClear(SessionEvent)}.
	 * 
	 * @param editor						a {@link PreferencesEditor} in which we can put restored values
	 * 
	 * @see	PreferenceKey						
	 */
	public void restorePreferencesOnClear(PreferencesEditor editor) {
		logger.info("restorePreferencesOnClear", "Restore sharedPreference");
		// The list is emptied and set to null after one restore, so a second restore without a new
		// save logs "Nothing to restore !". Restored values go only into the given editor, and the
		// caller commits them.
		if (clearedPreferences != null && !clearedPreferences.isEmpty()) {
			synchronized (clearedPreferences) {
					for (ClearedPreference clearedPreference : clearedPreferences) {
					logger.trace("restorePreferencesOnClear", "Restore value " + clearedPreference);
					editor.putTyped(clearedPreference.key, clearedPreference.storage, clearedPreference.dataType, clearedPreference.value);
				}
				clearedPreferences.clear();
				clearedPreferences = null;
			}
		}
		else {
			logger.info("restorePreferencesOnClear", "Nothing to restore !");
		}
	}
	
	/**
	 * One pending move. The value is text as read by readTypedValue or readPrefixedEntries, source
	 * is the storage it is removed from, and target is the storage it is written to.
	 */
	private class PreferenceMigration {
		public String key;
		public String sourceKey;
		public DataType dataType;
		public String value;
		public StorageType source;
		public StorageType target;
	}
	
	/**
	 * One kept value. Its key is the full stored name, with the suffix included for multiple-value
	 * keys.
	 */
	private class ClearedPreference {
		public String key;
		public String value;
		public StorageType storage;
		public DataType dataType;
		
		@Override
		public String toString() {
			return "SharedPreferencesClearDto {key=" + key + ", value=" + value + ", type=" + storage + ", dataType=" + dataType + "}";
		}
	}


}
