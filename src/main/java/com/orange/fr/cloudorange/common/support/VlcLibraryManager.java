/*
 * Downloads, unpacks and loads the native LibVLC libraries for the device's CPU ABI into the app
 * data directory, behind one shared instance. The download status is kept in preferences as the
 * ordinal of a LibVlcStatus, so it survives restarts; each mark method writes it and
 * getLibVlcDownloadStatus reads it back. launchDownloadIfNeeded fetches a properties file mapping
 * ABI names to zip names, fills zipNamesByPlateform from it, then streams the matching zip with
 * progress notifications, unzips it and marks it DOWNLOADED. getLibVlcInstance later loads the .so
 * files in a fixed order and creates a single LibVLC with options read from resources.
 */
package com.orange.fr.cloudorange.common.support;

import android.os.Build;
import android.util.Log;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.exceptions.LibraryException;
import com.orange.fr.cloudorange.common.exceptions.LibraryException.LibraryErrorType;
import com.orange.fr.cloudorange.common.model.NetworkType;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.services.fileTransfer.VlcTransferNotification;
import com.orange.fr.cloudorange.common.services.fileTransfer.manager.TransferManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.videolan.libvlc.LibVLC;

public class VlcLibraryManager extends HttpDownloader {

	private static final AppLogger logger = AppLogger.forClass(VlcLibraryManager.class);

	/**
	 * Created when the class is initialised, so the app context must already be available at that
	 * point.
	 */
	private static VlcLibraryManager instance = new VlcLibraryManager();
	
	private String plateformFileName = "plateform.properties";
	private LibVLC libVlc = null;
	/**
	 * Maps an ABI name to its zip file name. Entries are only added or overwritten, never removed,
	 * so each reload of the properties file merges into it.
	 */
	private Map<String, String> zipNamesByPlateform = new HashMap<String, String>();
	private String baseUrl;
	private String libDirectory;
	private VlcTransferNotification downloadNotification;

	private VlcLibraryManager() {
		// Both strings end with a slash, and later paths add another, for example dataDir +
		// "//libVlc"; File treats the doubled separator as a single one.
		baseUrl = MyCo.getAppContext().getString(R.string.vlcUrl)  + "/" + MyCo.getAppContext().getString(R.string.vlcVersion) + "/";
		libDirectory = MyCo.getAppContext().getApplicationInfo().dataDir + "/";
		// The timeout comes from a string resource, and a non-numeric value throws
		// NumberFormatException here, during class initialisation.
		setTimeout(Integer.parseInt(MyCo.getAppContext().getString(R.string.httpReadTimeoutVlc)));
	}
	
	public synchronized static VlcLibraryManager getInstance() {
		if (instance == null) {
			instance = new VlcLibraryManager();
		}
		return instance;
	}
	
	public String getLibVlcPath() {
		return libDirectory + "/libVlc";
	}
	
	public void launchDownloadIfNeeded() {
		boolean isConnected = NetworkHelper.isNetworkAvailable();
		boolean isUserLogged = SessionManager.getInstance().isUserLogged();
		boolean isCloudPlus = UserJourneyManager.getInstance().hasHubFolder();
		
		logger.debug("launchLibVlcDownloadIfNeeded", "Check if we need to download LibVlc (isConnected="+isConnected+", isLogged=" + isUserLogged +  ", isCloudPlus=" + isCloudPlus + ")"); 
		logger.debug("launchLibVlcDownloadIfNeeded", "Status = " + getLibVlcDownloadStatus()); 
		
		// The check and the whole download run on the calling thread. clearNotifications at the
		// end runs whether or not a download happened.
		if (isConnected && isUserLogged && isCloudPlus) {
			downloadPlateformAvailable();
			LibVlcStatus status = getLibVlcDownloadStatus();
			
			// Only NOT_DOWNLOADED and WAITING_NETWORK start a download; DOWNLOADING, DOWNLOADED
			// and UNAVAILABLE leave things as they are.
			if (status == LibVlcStatus.NOT_DOWNLOADED || status == LibVlcStatus.WAITING_NETWORK) {
				if (isVlcAvailableForCurrentPlateform()) {
					logger.info("launchLibVlcDownloadIfNeeded", "Plateform '" + CloudUtils.getCpuAbi() + "' founded for vlc library, launch download");
					startDownload();
				} else {
					logger.warn("launchLibVlcDownloadIfNeeded", "Plateform '" + CloudUtils.getCpuAbi() + "' not found for vlc library");
				}
			} else {
				logger.info("launchLibVlcDownloadIfNeeded", "LibVlc is already downloaded or unavailable (status=" + status + ")");
			}
		}
		
		clearNotifications();
	}
	
	/**
	 * True only if the status is not UNAVAILABLE, the library is not skipped, and the freshly
	 * reloaded local properties file lists the current ABI.
	 */
	public boolean isVlcAvailableForCurrentPlateform()  {
		boolean available = false;
		if (getLibVlcDownloadStatus() == LibVlcStatus.UNAVAILABLE) {
			logger.debug("isVlcAvailbaleForCurrentPlateform", "VLC status is : UNAVAILABLE");
		} else if (isLibVlcSkipped()) {
			logger.debug("isVlcAvailbaleForCurrentPlateform", "Lib VLC is skipped");
		} else {
			loadPlateformAvailable();
			available = zipNamesByPlateform.containsKey(CloudUtils.getCpuAbi());
		}
		
		return available;
	}
	
	private ArrayList<String> getVlcOptions() {
		ArrayList<String> options = new ArrayList<String>();
		
		String[] vlcOptions = MyCo.getAppContext().getResources().getStringArray(R.array.vlcOptions);
		
		for (int i = 0; i < vlcOptions.length; i++) {
			logger.info("getVlcOptions", "Add VLC Option : " + vlcOptions[i]);
			options.add(vlcOptions[i]);
		}
		
		return options;
	}
	
	/**
	 * Only DOWNLOADING and NOT_DOWNLOADED are refused; any other status goes on to load the
	 * libraries. A LibraryException is rethrown unchanged, and any other failure is wrapped with
	 * type ERROR.
	 */
	public LibVLC getLibVlcInstance() throws LibraryException {
		try {
			if (getLibVlcDownloadStatus() == LibVlcStatus.DOWNLOADING) {
				throw new LibraryException(LibraryErrorType.LIB_DOWNLOADING, "LibVlc downloading");
			} else if (getLibVlcDownloadStatus() == LibVlcStatus.NOT_DOWNLOADED) {
				throw new LibraryException(LibraryErrorType.LIB_NOT_DOWNLOADED, "LibVlc doesn't exist");
			} else if (libVlc == null) {
				loadNativeLibraries();
				// The instance is cached after the first success. If loading throws, libVlc stays
				// null and the next call tries again.
				libVlc = new LibVLC(getVlcOptions());
			}	
		} catch (LibraryException e) {
			throw e;
		} catch (Exception e) {
			logger.error("getLibVlcInstance", "Unable to get LibVlc instance", e);
			throw new LibraryException(LibraryErrorType.ERROR, e);
		} 
		
		return libVlc;
	}

	/**
	 * Cancels only when a network is present. A notification is created if none exists so the
	 * failure can be shown, then the status becomes NOT_DOWNLOADED with a network or
	 * WAITING_NETWORK without one.
	 */
	public void stopLibVlcDownload() {
		logger.info("stopLibVlcDownload", "Stop vlc library downloading (status = " + getLibVlcDownloadStatus() +")");
		
		if (NetworkHelper.isNetworkAvailable()) {
			cancel();
		}
		
		if (downloadNotification == null) {
			VlcTransferNotification.cancelNotification();
			downloadNotification = new VlcTransferNotification();
		}
		downloadNotification.failNotification();
		
		if (NetworkHelper.isNetworkAvailable()) {
			markLibraryAsNotDownloaded();
		} else {
			disconnect();
			markLibraryAsWaitingNetwork();
		}
	}
		
	/**
	 * Copies the remote properties file to the data directory in 1 KB chunks, then parses it. Any
	 * Throwable is only logged, so if opening the stream fails, the earlier local copy stays and
	 * is what later loads read.
	 */
	private void downloadPlateformAvailable() {
		InputStream inputStream = null;
		OutputStream output = null;
		try {
			logger.info("downloadPlateformAvailable", "Download available plateform for vlc library");
			          
			// Open input stream
			String url = baseUrl + "plateform.properties";
			logger.debug("downloadPlateformAvailable", "File URL : " + url);
			inputStream = openStream(url);
			
			// Open output stream
		    File filePlateformProperties = new File(libDirectory + "/" + plateformFileName);
			output = new FileOutputStream(filePlateformProperties);
			
			// Read input, and write to output
			Integer count = Integer.valueOf(0);
			byte bufferByte[] = new byte[1024];
			while ((count = Integer.valueOf(inputStream.read(bufferByte))) != -1) {
				output.write(bufferByte, 0, count);
			}

			// Closed explicitly so the file is complete on disk before loadPlateformAvailable
			// reads it. The quiet closes in finally cover the error paths, and closing twice does
			// no harm.
			output.flush();
			output.close();
			inputStream.close();
			
			loadPlateformAvailable();
		} catch (Throwable e) {
			logger.error("downloadPlateformAvailable", "Unable to download plateform available", e);
		} finally {
			disconnect();
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(inputStream);
		}
	}
	
	/**
	 * A missing or unreadable file is logged and leaves the map unchanged.
	 */
	private void loadPlateformAvailable() {
		// get the properties containing plateform available and names of zip
		InputStream in = null;
		try {

			Properties propertiesPlatform = new Properties();

			in = new FileInputStream(new File(libDirectory + "/" + plateformFileName));
			propertiesPlatform.load(in);

			for (Object key : propertiesPlatform.keySet()) {
				logger.info("loadPlateformAvailable", "Add plateform '" + ((String)key) + "' with zipName '" + ((String)propertiesPlatform.get(key)) + "'");
				zipNamesByPlateform.put((String)key, (String)propertiesPlatform.get(key));
			}
			
			in.close();
		} catch (Exception e) {
			logger.error("loadPlateformAvailable", "Unable to load plateform available", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
		
	private void startDownload() {

		InputStream input = null;
		FileOutputStream output = null;
		
		String cpuAbi = CloudUtils.getCpuAbi();
		logger.info("startDownload", "Download vlc library for plateform '" + cpuAbi + "'");
				
		// Set before any network I/O, because markLibraryAsWaitingNetwork only acts on a
		// DOWNLOADING status.
		markLibraryAsDownloading();
		
		// A leftover notification from an earlier run is cancelled and replaced so only one shows
		// progress.
		if (downloadNotification != null) {
			logger.warn("startDownload", "Vlc notification already exist");
			VlcTransferNotification.cancelNotification();
			downloadNotification = null;
		}
		downloadNotification = new VlcTransferNotification();
		
		try {
			
			// Open input stream
			String url = baseUrl + zipNamesByPlateform.get(cpuAbi);
			logger.debug("startDownload", "Vlc download URL : " + url);
			input = openStream(url);
			
			// The progress bar's total is the content length reported by the inherited downloader.
			downloadNotification.startNotification(getContentLength());
			
			// Open output stream
		    File zipFile = new File(libDirectory + "/" + zipNamesByPlateform.get(cpuAbi));
			output = new FileOutputStream(zipFile);
						
			// Read input, and write to output
			Integer count = Integer.valueOf(0);
			byte bufferByte[] = new byte[1024];
			long totalBuffer = 0;
			while ((count = Integer.valueOf(input.read(bufferByte))) != -1) {
				// Cancellation is checked once per chunk. The exception thrown here is caught
				// below and resets the status to NOT_DOWNLOADED.
				if (isCancelled()) {
					throw new LibraryException(LibraryErrorType.ERROR, "LibVlc download cancel by user");
				} else {
					// Counts the bytes actually read; for example three full reads give 3072.
					totalBuffer += count;
					downloadNotification.setProgress(totalBuffer);
					output.write(bufferByte, 0, count);
					logger.trace("startDownload", "Downloaded buffer vlc size = " + totalBuffer);
				}
			}
			output.flush();
			
			logger.info("startDownload", "Vlc library downloaded");
			// An IOException from unzipping goes to the IOException branch, so the status is never
			// marked DOWNLOADED without the unpacked files.
			unzipLibVlc();
			
			downloadNotification.finishNotification();

			markLibraryAsDownloaded();
			
		} catch (LibraryException e) {
			logger.error("startDownload", "User cancel the download of vlc library");
			downloadNotification.failNotification();
			markLibraryAsNotDownloaded();
			
		} catch (IOException e) {
			logger.error("startDownload", "An IOException is occurred when downloading LibVlc", e);
			downloadNotification.failNotification();
			
			logger.debug("startDownload", "Is connected = " + NetworkHelper.isNetworkAvailable() + "  and cancel = " + isCancelled());
			
			// Losing the network without a cancel parks the status at WAITING_NETWORK, so a later
			// launchDownloadIfNeeded restarts the whole download, because the zip file is opened
			// fresh and truncated.
			if (!NetworkHelper.isNetworkAvailable() && !isCancelled()) {
				// No active connection, sitting back and waiting network
				logger.debug("startDownload", "Waiting network");
				markLibraryAsWaitingNetwork();
			} else {
				logger.debug("startDownload", "Not waiting network");
				markLibraryAsNotDownloaded();
			}

		} catch (Throwable e) {
			logger.error("startDownload", "An error is occurred when downloading LibVlc", e);
			downloadNotification.failNotification();
			markLibraryAsNotDownloaded();
		} finally {
			// Runs on every path: disconnect, close both streams, then stop the transfer service
			// if it is idle.
			disconnect();
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.info("",e);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					logger.info("",e);
				}
			}
			clearNotifications();
		}
		
	}
	
	private void clearNotifications() {
		TransferManager.getInstance().stopServiceIfIdle();
	}

	public LibVlcStatus getLibVlcDownloadStatus() {
		// A stored ordinal outside the enum's range makes the array lookup throw
		// ArrayIndexOutOfBoundsException.
		int ordinalStatus = PreferencesManager.getInstance().getInt(PreferenceKey.LibVlcDownloaded, LibVlcStatus.NOT_DOWNLOADED.ordinal());
		LibVlcStatus status = LibVlcStatus.values()[ordinalStatus];
		logger.trace("getLibVlcDownloadStatus", "Vlc Lib Status = " + status);
		return status;
	}
	
	/**
	 * Unpacks into the data directory, where loadNativeLibraries expects a libVlc folder, then
	 * deletes the zip.
	 */
	private void unzipLibVlc() throws IOException {
		
		String cpuAbi = CloudUtils.getCpuAbi();

		// Unzip Vlc library
	    String filePath = libDirectory + "/" + zipNamesByPlateform.get(cpuAbi);
		logger.info("startDownload", "Unzip '" + filePath +"'y in '" + libDirectory + "'");
		
		File file = new File(filePath);		
		CloudUtils.unzip(file, new File(libDirectory));
		
		file.delete();
	}
	
	/**
	 * Failures of the compat, anw and iomx libraries are only logged. Only libvlc.so and
	 * libvlcjni.so abort with a LibraryException, and both are loaded after the optional ones.
	 */
	private void loadNativeLibraries() throws LibraryException {
		try {
			System.load(libDirectory + "libVlc/libcompat.7.so");
		} catch (Throwable t) {
			logger.error("loadNativeLibrary", "Unable to load the anw library: " + t);
		}
		
		/* Try to load the a/n/w library */
		if (Build.VERSION.SDK_INT >= 10) {
			try {
				// Chosen by SDK range: for example SDK 16 loads libanw.14.so. Below SDK 10 no anw
				// library is loaded.
				if (Build.VERSION.SDK_INT <= 12) {
					System.load(libDirectory + "libVlc/libanw.10.so");
				} else if (Build.VERSION.SDK_INT <= 13) {
					System.load(libDirectory + "libVlc/libanw.13.so");
				} else if (Build.VERSION.SDK_INT <= 17) {
					System.load(libDirectory + "libVlc/libanw.14.so");
				} else if (Build.VERSION.SDK_INT <= 20) {
					System.load(libDirectory + "libVlc/libanw.18.so");
				} else {
					System.load(libDirectory + "libVlc/libanw.21.so");
				}
			} catch (Throwable t) {
				logger.error("loadNativeLibrary", "Unable to load the anw library: " + t);
			}
		}

		/* Try to load the iomx library */
		try {
			// For example SDK 19 loads libiomx.19.so. Above 19 no iomx library is loaded, and a
			// failure is logged only up to SDK 15.
			if (Build.VERSION.SDK_INT <= 10) {
				System.load(libDirectory + "libVlc/libiomx.10.so");
			} else if (Build.VERSION.SDK_INT <= 13) {
				System.load(libDirectory + "libVlc/libiomx.13.so");
			} else if (Build.VERSION.SDK_INT <= 17) {
				System.load(libDirectory + "libVlc/libiomx.14.so");
			} else if (Build.VERSION.SDK_INT <= 18) {
				System.load(libDirectory + "libVlc/libiomx.18.so");
			} else if (Build.VERSION.SDK_INT <= 19) {
				System.load(libDirectory + "libVlc/libiomx.19.so");
			}
		} catch (Throwable t) {
			if (Build.VERSION.SDK_INT <= 15) {
				Log.w("loadNativeLibrary", "Unable to load the iomx library: " + t);
			}
		}
		
		// Load vlc library
		try {
			System.load(libDirectory + "libVlc/libvlc.so");
		} catch (Throwable t) {
			Log.e("loadNativeLibrary", "Can't load vlc library: " + t);
			throw new LibraryException(LibraryErrorType.ERROR, t);
		}
		
		// Load jni vlc library
		try {
			System.load(libDirectory + "libVlc/libvlcjni.so");
		} catch (Throwable t) {
			Log.e("loadNativeLibrary", "Can't load vlcjni library: " + t);
			throw new LibraryException(LibraryErrorType.ERROR, t);
		}
	}
	
	/**
	 * The status becomes NOT_DOWNLOADED even if deleting the directory fails.
	 */
	public void deleteLibVlc() {
		File libVlcFile = new File(getLibVlcPath());
		if (libVlcFile.exists() && libVlcFile.isDirectory()) {
			try {
				FileUtils.deleteDirectory(libVlcFile);
			} catch (IOException e) {
				logger.info("",e);
			}
		}
		markLibraryAsNotDownloaded();
	}
	
	private void markLibraryAsDownloaded() {
		logger.trace("markLibraryAsDownloaded", "Mark it as DOWNLOADED");
		
		PreferencesManager.getInstance().edit()
				.putInt(PreferenceKey.LibVlcDownloaded, LibVlcStatus.DOWNLOADED.ordinal()).commit();
	}
	
	private void markLibraryAsWaitingNetwork() {
		// Moves only from DOWNLOADING; any other status is left unchanged.
		if (getLibVlcDownloadStatus() == LibVlcStatus.DOWNLOADING) {
			logger.trace("markLibraryAsWaitingNetwork", "Mark it as WAITING_NETWORK");
			PreferencesManager.getInstance().edit()
				.putInt(PreferenceKey.LibVlcDownloaded, LibVlcStatus.WAITING_NETWORK.ordinal()).commit();
		}
	}
	
	private void markLibraryAsNotDownloaded() {
		logger.trace("markLibraryAsNotDownloaded", "Mark it as NOT_DOWNLOADED");
		
		PreferencesManager.getInstance().edit()
				.putInt(PreferenceKey.LibVlcDownloaded, LibVlcStatus.NOT_DOWNLOADED.ordinal()).commit();
	}
	
	private void markLibraryAsDownloading() {
		logger.trace("markLibraryAsDownloading", "Mark it as DOWNLOADING");
		
		PreferencesManager.getInstance().edit()
				.putInt(PreferenceKey.LibVlcDownloaded, LibVlcStatus.DOWNLOADING.ordinal()).commit();
	}
	
	public void skipLibVlc() {
		logger.trace("SkipLibVlc", "Skip Library Vlc");
		// Stored in preferences, so the flag persists; isLibVlcSkipped ignores it in LAN mode.
		PreferencesManager.getInstance().edit()
				.putBoolean(PreferenceKey.SkipLibVlc, true).commit();		
	}
	
	public boolean isLibVlcSkipped() {

		boolean isLibVlcSkipped = false;
		
		// skip vlc library only if user is not in LAN mode
		if (LanWanDetector.getLanWanMode(false) == NetworkType.LAN) {
			isLibVlcSkipped = false;
		} else {
		
			isLibVlcSkipped = PreferencesManager.getInstance()
					.getBoolean(PreferenceKey.SkipLibVlc, false);
		}
		return isLibVlcSkipped;
	}
	
	/**
	 * Values are persisted by ordinal, so reordering or inserting constants changes the meaning of
	 * statuses already stored.
	 */
	public enum LibVlcStatus {
		NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, UNAVAILABLE, WAITING_NETWORK
	}
}
