/*
 * Collects locale, build, OS, connection, carrier, app version, display and feature details into a
 * String-to-String map under short keys when the object is constructed. WebServiceApi reads single
 * entries for session start and copies the whole map for the info dump. Each probe has its own
 * try, so one that fails leaves its key absent and the rest still run. The Context is kept for
 * later system-service lookups and for the device ID, which is loaded from private shared
 * preferences at construction and written back by setDeviceId.
 */
package net.alremex.appgarden.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import net.alremex.appgarden.sdk.tools.Dlog;

/**
 * Device info Collector
 */
public class DeviceInformationData extends HashMap<String, String> {

	/**
	 * These keys are also the JSON field names when WebServiceApi.infos copies the map.
	 */
	public static final String LANGUAGE = "lng";
	public static final String BRAND = "mf";
	public static final String MODEL = "md";
	public static final String OS = "os";
	public static final String OS_VERSION = "osv";
	public static final String SDK_VERSION = "sdk";
	public static final String CONNEXION = "tc";
	public static final String CARRIER = "cr";
	public static final String APP_VERSION = "apvr";
	public static final String APP_VERSION_CODE = "apvc";
	public static final String DEVICE_ID = "dId";

	/**
	 * Name of the private preferences file that keeps the device ID, under the DEVICE_ID key,
	 * across app runs.
	 */
	private static final String PREFS_NAME = "APPGARDEN_DEVICE_INFO_PREFS";

	/**
	 * Kept for setDeviceId and for WebServiceApi.networkChange, which obtains it through
	 * getContext.
	 */
	private Context context = null;

	/**
	 * @param _context activity
	 */
	public DeviceInformationData(final Context _context) {
		context = _context;

		// language
		try {
			// removeSpaces lowercases and keeps underscores, so a locale "en_US" is stored as
			// "en_us".
			put(LANGUAGE, removeSpaces(Locale.getDefault().toString()));
			Dlog.d("lng = " + get(LANGUAGE));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get Locale");
		}

		// brand
		try {
			put(BRAND, removeSpaces(Build.MANUFACTURER));
			Dlog.d("mf = " + get(BRAND));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get Brand");
		}

		// model
		try {
			put(MODEL, removeSpaces(Build.MODEL));
			Dlog.d("md = " + get(MODEL));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get Model");
		}


		// OS
		put(OS, "Android");

		// OS version
		try {
			put(OS_VERSION, removeSpaces(Build.VERSION.RELEASE));
			Dlog.d("osv = " + get(OS_VERSION));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get os version");
		}


		// SDK
		try {
			// Zero-padded to three digits: level 8 gives "008" and level 21 gives "021".
			put(SDK_VERSION, String.format("%03d", Build.VERSION.SDK_INT));
			Dlog.d("sdk = " + get(SDK_VERSION));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get sdk version");
		}

		// Connexion type
		try {
			// Same Wi-Fi-enabled test as WebServiceApi.networkChange, so the two results can be
			// compared directly.
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager.isWifiEnabled() == true) {
				put(CONNEXION, "wifi");
			}
			else {
				put(CONNEXION, "gsm");
			}
			Dlog.d("tc = " + get(CONNEXION));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get wifi state");
		}


		// Carrier
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The carrier name is stored as reported, without removeSpaces.
			put(CARRIER, telephonyManager.getNetworkOperatorName());
			Dlog.d("cr = " + get(CARRIER));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get carrier name");
		}

		// application version name & code
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

			// A versionName such as "1.2 beta" is stored as "1.2beta"; the numeric versionCode is
			// stored as decimal text.
			put(APP_VERSION, removeSpaces(info.versionName));
			Dlog.d("apvr = " + get(APP_VERSION));
			
			put(APP_VERSION_CODE, Integer.toString(info.versionCode));
			Dlog.d("apvc = " + get(APP_VERSION_CODE));
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get application version");
		}

		// unique application device ID
		try {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String deviceId = settings.getString(DEVICE_ID, "");
			// The key is added only when a non-empty ID was saved earlier by setDeviceId, so on a
			// first run hasDeviceId returns false and startSession sends no device ID.
			if ("".equals(deviceId) == false) {
				put(DEVICE_ID, deviceId);
				Dlog.d("dId = " + get(DEVICE_ID));
			}
		}
		catch (Throwable e) {
			Dlog.i("DeviceInformationData() Unable to get device id");
		}


		// device display info
		try {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);

			// Both the Display size and the DisplayMetrics values are stored as decimal text under
			// "disp." keys.
			put("disp.width", Integer.toString(display.getWidth()));
			put("disp.height", Integer.toString(display.getHeight()));
			put("disp.pixelFormat", Integer.toString(display.getPixelFormat()));
			put("disp.refreshRate", Float.toString(display.getRefreshRate()));
			put("disp.metrics.density", Float.toString(dm.density));
			put("disp.metrics.scaledDensity", Float.toString(dm.scaledDensity));
			put("disp.metrics.widthPixels", Integer.toString(dm.widthPixels));
			put("disp.metrics.heightPixels", Integer.toString(dm.heightPixels));
			put("disp.metrics.xdpi", Float.toString(dm.xdpi));
			put("disp.metrics.ydpi", Float.toString(dm.ydpi));
		}
		catch (RuntimeException e) {
			Dlog.e("PhoneInformation() Unable to put display details", e);
		}

		// device features
		try {
			StringBuffer buffer = new StringBuffer();
			boolean first = true;
			PackageManager pM = context.getPackageManager();

			Object[] features;
			// Both the method and each entry's name field are reached by reflection, so if either
			// is unavailable the exception is caught below and the "features" key is left out.
			Method getSystemAvailableFeatures = PackageManager.class.getMethod("getSystemAvailableFeatures", new Class[] {});
			features = (Object[]) getSystemAvailableFeatures.invoke(pM);

			Object curr;
			String name;
			int length = features.length;
			for (int i = 0; i < length; i++) {
				curr = features[i];
				name = (String) curr.getClass().getField("name").get(curr);
				if (name != null) {
					// Example: features "a" and "b" give "\"a\", \"b\""; the first flag keeps the
					// separator only between entries, and entries with a null name are skipped.
					if (first == false) {
						buffer.append(", ");
					}
					buffer.append("\"").append(name).append("\"");
					first = false;
				}
			}
			put("features", buffer.toString());
		}
		catch (Throwable e) {
			Dlog.w("unable to get device features", e);
		}

	}

	/**
	 * True once the ID has been loaded from preferences or set through setDeviceId.
	 */
	public boolean hasDeviceId() {
		return get(DEVICE_ID) != null;
	}

	/**
	 * @param _deviceId device identifier
	 */
	public void setDeviceId(final String _deviceId) {

		// persist deviceId in application settings
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DEVICE_ID, _deviceId);

		// The same value goes into both the map and the preferences, so this run and later
		// constructions both see it.
		put(DEVICE_ID, _deviceId);

		editor.commit();
	}

	/**
	 * Removes hyphens, spaces, apostrophes, the Unicode replacement character and question marks,
	 * then lowercases; for example "Galaxy S-3" becomes "galaxys3". Null and empty input are
	 * returned unchanged.
	 */
	private String removeSpaces(final String _value) {
		String out = null;
		if (_value == null) {
			out = null;
		}
		else if (_value.length() == 0) {
			out = _value;
		}
		else {
			out = _value.replace("-", "").replace(" ", "").replace("'", "").replace("\ufffd", "").replace("?", "")
					.toLowerCase();
		}
		return out;
	}

	public Context getContext() {
		return this.context;
	}
}
