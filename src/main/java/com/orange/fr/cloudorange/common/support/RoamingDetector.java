/*
 * Classifies the device's roaming state as None, National, International or Unknown from
 * TelephonyManager, the active connection type and the SIM state, reading the system service
 * through the application context held by MyCo; failures yield Unknown rather than an exception to
 * the caller.
 */
package com.orange.fr.cloudorange.common.support;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.RoamingType;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

/**
 * Roaming detector used to detects when device is roaming when device is using
 * mobile connection. NB: international roaming is considered when sim iso code
 * from telephony manager is different from network iso code.
 */
public class RoamingDetector {

	/**
	 * Handle debug traces to logcat
	 */
	private static final AppLogger LOG = AppLogger.forClass(RoamingDetector.class);

	public static boolean isTelephonyAvailable() {
		return false;
	}

	/**
	 * Falls back to SIM_STATE_UNKNOWN on any exception; getRoamingMode treats that like any
	 * non-ready state and reports None.
	 */
	@SuppressWarnings("deprecation")
	private static int getSimState() {
		int simState;
		try {
			simState = ((TelephonyManager) MyCo.getAppContext().getSystemService(Context.TELEPHONY_SERVICE))
					.getSimState();
		} catch (Exception e) {
			LOG.error("[getSIMCardState] Error when getting SIM card state", e);
			simState = TelephonyManager.SIM_STATE_UNKNOWN;
		}
		return simState;
	}

	/**
	 * Result follows isTelephonyAvailable alone: false whenever it reports no telephony, true
	 * otherwise.
	 */
	public static boolean canSendSms() {
		boolean res = true;
		if (!isTelephonyAvailable()) {
			LOG.debug("[canSendSMS] Device does't have telephony feature");
			res = false;
		}
		return res;
	}

	/**
	 * Checks of roaming type.
	 * 
	 * @return the roaming type {@link RoamingType}
	 */
	@SuppressWarnings("deprecation")
	public static RoamingType getRoamingMode() {
		RoamingType roamingType = RoamingType.Unknown;
		try {
			Context ctx = MyCo.getAppContext();
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			boolean isRoaming = tm.isNetworkRoaming();
			// Not roaming per the network answers None without consulting the connection type or
			// SIM.
			if (!isRoaming) {
				roamingType = RoamingType.None;
				LOG.debug("[getRoamingMode] Roaming type = None");
			}
			else {
				ConnectionMedium cnxType = NetworkHelper.getConnectionType();
				LOG.debug("[getRoamingMode] Current connection = " + cnxType);
				// Roaming only matters on a mobile connection; on any other medium the result is
				// None.
				if (cnxType == ConnectionMedium.Mobile) {
					// Connection is Mobile here.
					int simState = getSimState();
					if (simState == TelephonyManager.SIM_STATE_READY) {
						String simContryCode = tm.getSimCountryIso();
						LOG.trace("[getRoamingMode] simContryCode = " + simContryCode);
						String networkContryCode = tm.getNetworkCountryIso();
						LOG.trace("[getRoamingMode] networkContryCode = " + networkContryCode);
						// Both ISO codes must be present: e.g. SIM "fr" and network "fr" gives
						// National, SIM "fr" and network "be" gives International; the comparison
						// is case-sensitive.
						if (simContryCode != null && networkContryCode != null) {
							if (simContryCode.equals(networkContryCode)) {
								LOG.debug("[getRoamingMode] Roaming type = National");
								roamingType = RoamingType.National;
							}
							else {
								LOG.debug("[getRoamingMode] Roaming type = International");
								roamingType = RoamingType.International;
							}
						} else {
							LOG.debug("[getRoamingMode] Roaming type = Unknown");
							roamingType = RoamingType.Unknown;
						}
					}
					else {
						LOG.debug("[getRoamingMode] Roaming type = None, because SIM is not ready");
						roamingType = RoamingType.None;
					}
				}
				else {
					LOG.debug("[getRoamingMode] Roaming type = None");
					roamingType = RoamingType.None;
				}
			}
		} catch (Exception e) {
			// Exceptions from the telephony calls or NetworkHelper end here and the result is
			// Unknown.
			LOG.error("[getRoamingMode] Error when getting roaming type, set to Unknown", e);
			roamingType = RoamingType.Unknown;
		}
		return roamingType;
	}
}
