/*
 * Works out the current network class and reads per-network transfer and streaming limits from
 * string-array resources. updateLimitation sets the shared limitation field from debug settings,
 * Wi-Fi or the cellular level. The getters and isWithinLimit then index those arrays with it and
 * fall back to defaults when a lookup fails. getCurrentUplink and canPlayFromHub refresh the
 * network class and combine it with the hub's upstream bitrate to decide whether a hub file can be
 * played.
 */
package com.orange.fr.cloudorange.common.support;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.HubInfosDto;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.ConnectionMedium;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.DebugUtils;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

public class NetworkLimitationManager {
	private static final AppLogger logger = AppLogger.forClass(NetworkLimitationManager.class);

	private static final String LOG_TAG = "NetworkLimitationManager";

	/**
	 * The label is shown in the limitation summary log.
	 */
	public static enum NetworkType {
		Network_2G("2G"), Network_3G("3G"), Network_H_PLUS("H+"), Network_4G("4G"), Network_Wifi("Wifi");
		public String label;

		private NetworkType(String label) {
			this.label = label;
		}
	}

	public static enum LimitationType {
		upload, download, videoProgressive, videoStreaming;
	}

	private static NetworkLimitationManager instance = null;

	
	/**
	 * Tells where the network class came from; null until updateLimitation or
	 * getLimitationFromAndroid runs.
	 */
	private String bearerInfo;
		
	/**
	 * Stays 3G until updateLimitation runs; every lookup without an explicit network type reads
	 * this value.
	 */
	private NetworkType limitation = NetworkType.Network_3G;

	public synchronized static NetworkLimitationManager getInstance() {
		if (instance == null) {
			instance = new NetworkLimitationManager();
		}
		return instance;
	}

	public void updateLimitation() {
		// The debug branch skips the summary log, which only the detection branch builds.
		if (DebugUtils.isSkipNetworkConnection()) {
			logger.debug(LOG_TAG, "updateLimitation from debug");
			limitation = DebugUtils.getNetworkConnectionType();
			bearerInfo = "None (skip activated)";
		} else {
			if (NetworkHelper.getConnectionType() == ConnectionMedium.Wifi) {
				limitation = NetworkType.Network_Wifi;
				logger.debug(LOG_TAG, "updateLimitation");
			} else {
				logger.debug(LOG_TAG, "updateLimitation from android");
				limitation = getLimitationFromAndroid();
			}
			logger.debug(LOG_TAG, "updateLimitation set to " + limitation.toString());

			String infoString = " - Bearer field : " + getBearerField();
			infoString += "\n - Connection type : " + getLimitation().label;
			infoString += "\n - File download size : " + StorageUtils.formatFileSize(getDownloadLimit());
			infoString += "\n - File upload size : " + StorageUtils.formatFileSize(getUploadLimit());
			// false is passed because true would call updateLimitation again from inside itself.
			infoString += "\n - Video progressive stream : " + getVideoProgressiveLimit(false);
			infoString += "\n - Video streaming bitrate : " + getVideoStreamingLimit(false);
			logger.debug(LOG_TAG, "Limitations informations : " + "\n" + infoString);

		}
	}

	private NetworkLimitationManager.NetworkType getLimitationFromAndroid() {
		NetworkLimitationManager.NetworkType network;
		bearerInfo = "None (get from android)";
		// Unrecognized levels fall back to 3G, the same as the field's default.
		switch (NetworkHelper.getNetworkLevel()) {
			case EDGE:
				network = NetworkLimitationManager.NetworkType.Network_2G;
				break;
			case THREE_G:
				network = NetworkLimitationManager.NetworkType.Network_3G;
				break;
			case THREE_G_PLUS:
				network = NetworkLimitationManager.NetworkType.Network_H_PLUS;
				break;
			case LTE:
				network = NetworkLimitationManager.NetworkType.Network_4G;
				break;
			case WIFI:
				network = NetworkLimitationManager.NetworkType.Network_Wifi;
				break;
			default:
				network = NetworkLimitationManager.NetworkType.Network_3G;
				break;
		}
	
		return network;
	}

	public String getBearerInfo() {
		return bearerInfo;
	}

	public String getBearerField() {
		return bearerInfo;
	}

	/**
	 * Maps a network class to its position in each limit array: 2G 0, 3G 1, H+ 2, 4G 3, Wi-Fi 4,
	 * which matches the enum's declaration order; null means the current limitation.
	 */
	private int getNetworkIndex(NetworkLimitationManager.NetworkType type) {
		int index = 1;
		if (type == null)
			type = limitation;
		switch (type) {
			case Network_2G:
				index = 0;
				break;
			case Network_3G:
				index = 1;
				break;
			case Network_4G:
				index = 3;
				break;
			case Network_H_PLUS:
				index = 2;
				break;
			case Network_Wifi:
				index = 4;
				break;
		}
		return index;
	}

	/**
	 * Returns the raw array string for the limit type at the network's index; a missing resource
	 * or an array that is too short is caught, and the per-type default is returned.
	 */
	public String getLimitationValue(LimitationType type, NetworkType networkType) {
		int id = 0;
		String defaultValue = "";

		switch (type) {
		case download:
			id = R.array.maxDownloadSize;
			defaultValue = "0m";
			break;
		case upload:
			id = R.array.maxUploadSize;
			defaultValue = "0m";
			break;
		case videoProgressive:
			id = R.array.videoProgessiveStream;
			defaultValue = "56";
			break;
		case videoStreaming:
			id = R.array.videoStreamingBirate;
			defaultValue = "64";
			break;
		}
		String val = null;
		if (id != 0) {
			try {
				val = MyCo.getAppContext().getResources().getStringArray(id)[getNetworkIndex(networkType)];
			} catch (Exception e) {
				val = defaultValue;
				logger.debug("[getString] Error when getting stringValue for ID [" + id + "]", e);
			}
		} else
			val = defaultValue;

		return val;
	}

	/**
	 * Compares the parsed limit in bytes with the size, and a parsed value of 0 or less means no
	 * limit. Example: a limit parsed to 1000 gives false for 1200 bytes and true for 800.
	 */
	public boolean isWithinLimit(LimitationType type, long sizeInBytes, NetworkType networkType) {
		boolean ret;
		String valueStr = getLimitationValue(type, networkType);
		long value = CloudUtils.parseSizeToBytes(valueStr);
		if (value <= 0)// si pas de houlou, c'est que c'est vide, donc pas de limitation
			ret = true;
		else
			ret = value >= sizeInBytes;
		return ret;
	}

	/**
	 * A null network type resolves to the stored limitation in getNetworkIndex.
	 */
	public boolean isWithinLimit(LimitationType type, long sizeInBytes) {
		return isWithinLimit(type, sizeInBytes, null);
	}

	/**
	 * Uses the stored limitation without detecting the network again, as does getDownloadLimit.
	 */
	public long getUploadLimit() {

		String valueStr = getLimitationValue(LimitationType.upload, limitation);
		return CloudUtils.parseSizeToBytes(valueStr);
	}

	public long getDownloadLimit() {
		String valueStr = getLimitationValue(LimitationType.download, limitation);
		return CloudUtils.parseSizeToBytes(valueStr);
	}

	/**
	 * Pass true to detect the network again before reading the limit.
	 */
	public String getVideoProgressiveLimit(boolean updateNetworkType) {

		if (updateNetworkType)
			updateLimitation();
		return getLimitationValue(LimitationType.videoProgressive, limitation);
	}

	public String getVideoStreamingLimit(boolean updateNetworkType) {
		if (updateNetworkType)
			updateLimitation();
		return getLimitationValue(LimitationType.videoStreaming, limitation);
	}

	public NetworkType getLimitation() {
		return limitation;
	}
	
	//-----------------------------------------------------------------------
	// streaming limitations
	//-----------------------------------------------------------------------

	// current available upstream bandwith in kbps
	public int getCurrentUplink() {
		HubInfosDto hubStatInfos = null;
		int globalUplink = 0;
		int hubBitrate = 0;

		// Refreshes the network class first so the cap below matches the current connection.
		updateLimitation();

		try {
			hubStatInfos = FileUrlResolver.getHubInfo();
		} catch (Exception e) {
			logger.error("", e);
			hubStatInfos = null;
		}
		// Without hub info the uplink stays 0, so canPlayFromHub then passes only files whose
		// bitrate resolves to 0 or less.
		if (hubStatInfos == null)
			logger.error("getCurrentUplink", "No hubInfo saved");
		else {
			if (limitation == NetworkType.Network_Wifi) {
				hubBitrate = hubStatInfos.getUpstreamBitrate();
				// On Wi-Fi only the hub's upstream bitrate applies, scaled to 80 percent. Example:
				// 2000 kbps gives 1600.
				globalUplink = hubBitrate * 80 / 100;
			} else {

				String[] upArray = MyCo.getAppContext().getResources().getStringArray(
						R.array.downlinkBitrate);

				// A non-numeric entry throws NumberFormatException, which is not caught here.
				int globalLimitation = Integer.parseInt(upArray[getNetworkIndex(limitation)]);
				hubBitrate = hubStatInfos.getUpstreamBitrate();
				// On mobile the uplink is the smaller of the hub bitrate and the network cap,
				// times 80/100 in integer math. Example: hub 2000 and cap 1500 give 1200.
				globalUplink = Math.min(hubBitrate, globalLimitation) * 80 / 100;
			}

			logger.trace("getGlobalUplink", "globalUplink=" + globalUplink + "kbps hubBitrate=" + hubStatInfos.getUpstreamBitrate());
		}
		return globalUplink;
	}

	// in kbps
	public boolean canPlayFromHub(FileDto fileToPlay) {
		boolean playPossible = false;
		// Cloud files do not depend on the hub uplink and always pass.
		if (fileToPlay.getSource() == Backend.CLOUD) {
			playPossible = true;
			logger.warn("canPlayFromHub", "File is not a Hub file : " + fileToPlay);
		} else {
			int currentUplink = getCurrentUplink();
			int bitrate = fileToPlay.getBitrate();
			// An unknown bitrate takes a resource default for music or video. Other types, or a
			// failed lookup, keep 0, which passes whenever the uplink is 0 or more.
			if (bitrate == 0) {
				// getDefaultBitrate
				try {
					if (fileToPlay.type == MediaType.Music) {
						bitrate = MyCo.getAppContext().getResources().getInteger(R.integer.audioDefaultBitrate);
						logger.trace("canPlayFromHub", "Music bitrate is unknown, get default bitrate : " + bitrate + " kbps");
					} else if (fileToPlay.type == MediaType.Video) {
						bitrate = MyCo.getAppContext().getResources().getInteger(R.integer.videoDefaultBitrate);
						logger.trace("canPlayFromHub", "Video bitrate is unknown, get default bitrate : " + bitrate + " kbps");
					}
				} catch (Exception e1) {
					logger.error("getBitrate", "Error when getting default bitrate", e1);
				}
			}
			playPossible = currentUplink >= bitrate;
			if (!playPossible)
				logger.warn("canPlayFromHub", "currentUplink (" + currentUplink + "kbps) not sufficient to read " + fileToPlay.getName() + " (" + bitrate + "kbps required");
		}
		return playPossible;
	}


}
