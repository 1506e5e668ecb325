package com.orange.fr.cloudorange.common.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Answers connectivity questions from the ConnectivityManager: whether a network is up, whether it
 * is Wifi or mobile, and the speed level of the mobile network (which also gives the upload chunk
 * size).
 */
public class NetworkHelper {
	private static final AppLogger logger = AppLogger.forClass(NetworkHelper.class);

	/**
	 * Speed level of the active network; limitBytes is the size of one upload part on it.
	 */
	public enum NetworkLevel {
		NONE(512 * 1024), EDGE(512 * 1024), THREE_G(1024 * 1024), THREE_G_PLUS(2 * 1024 * 1024), LTE(4 * 1024 * 1024), WIFI(8 * 1024 * 1024);

		private final long limitBytes;

		private NetworkLevel(long limitBytes) {
			this.limitBytes = limitBytes;
		}

		public long getLimitBytes() {
			return limitBytes;
		}
	}

	@SuppressWarnings("deprecation")
	private static NetworkInfo getActiveNetworkInfo() {
		try {
			ConnectivityManager cm = (ConnectivityManager) MyCo.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			logger.error("getActiveNetworkInfo", "Error when reading the active network", e);
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	@SuppressWarnings("deprecation")
	public static ConnectionMedium getConnectionType() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return ConnectionMedium.None;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_ETHERNET:
				return ConnectionMedium.Wifi;
			default:
				return ConnectionMedium.Mobile;
		}
	}

	@SuppressWarnings("deprecation")
	public static NetworkLevel getNetworkLevel() {
		ConnectionMedium type = getConnectionType();
		if (type == ConnectionMedium.None) {
			return NetworkLevel.NONE;
		}
		if (type == ConnectionMedium.Wifi) {
			return NetworkLevel.WIFI;
		}
		switch (getActiveNetworkInfo().getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return NetworkLevel.EDGE;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return NetworkLevel.THREE_G_PLUS;
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_NR:
				return NetworkLevel.LTE;
			default:
				// UMTS, EVDO, eHRPD, TD-SCDMA and unknown mobile subtypes
				return NetworkLevel.THREE_G;
		}
	}
}
