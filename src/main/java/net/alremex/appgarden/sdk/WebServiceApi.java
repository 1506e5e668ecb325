/*
 * Builds JSON payloads for session start, device details, checkpoints, crashes, feedback, network
 * changes and session end. Each one goes to the shared AsyncRequestQueue as an asynchronous
 * request to the current service URL, with protocol "2.0". A single lazily created instance holds
 * two pieces of state: the DeviceInformationData passed to setDeviceInfo, which the methods read,
 * and the last reported network type, which networkChange compares and updates. startSession
 * attaches a WebServiceNewSessionListener, whose reply handling may call infos, which in turn
 * calls networkChange. A missing queue, JSON errors and enqueue errors are only logged, except
 * that startSession lets the IOException from adding to the queue reach its caller.
 */
package net.alremex.appgarden.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import net.alremex.appgarden.requestqueue.AsyncRequest;
import net.alremex.appgarden.requestqueue.AsyncRequestJson;
import net.alremex.appgarden.requestqueue.AsyncRequestNewSession;
import net.alremex.appgarden.requestqueue.AsyncRequestQueue;
import net.alremex.appgarden.sdk.data.CrashData;
import net.alremex.appgarden.sdk.data.DeviceInformationData;
import net.alremex.appgarden.sdk.data.LogCatData;
import net.alremex.appgarden.sdk.tools.Base64;
import net.alremex.appgarden.sdk.tools.Dlog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web service interface
 * Use one and single instance of this object per application
 */
public class WebServiceApi {

	private static final String WEBSERVICE_PROD_URL = "https://ws.example/ws/";
	private static final String WEBSERVICE_QLF_URL = "https://qlf.ws.example/ws/";

	/**
	 * Values passed to setAction: INFOS marks the full device dump and EVENT marks every event
	 * message below.
	 */
	public static final String ACTION_INFOS = "INFOS";
	public static final String ACTION_CHECKAPP = "CHECKAPP";
	public static final String ACTION_EVENT = "EVENT";
	public static final String ACTION_NEW_SESSION = "NEW_SESSION";

	/**
	 * Event names go in the "event" field of EVENT payloads; the other constants here are keys
	 * inside those payloads.
	 */
	private static final String EVENT_CHECKPOINT = "checkpoint";
	private static final String EVENT_CRASH = "crash";
	private static final String EVENT_FEEDBACK = "feedback";
	private static final String EVENT_NETWORK = "network";
	private static final String EVENT_ENDSESSION = "endSession";
	private static final String EVENT_PARAM = "event";
	private static final String NETWORK_STATE_PARAM = "state";
	private static final String FEEDBACK_CONTENT_PARAM = "content";
	private static final String CHECKPOINT_PARAM = "checkPoint";
	private static final String ERROR_NAME_PARAM = "errorName";
	private static final String ERROR_CODE_PARAM = "errorCode";
	private static final String ERROR_LOGS_PARAM = "logs";
	private static final String ERROR_STACKTRACE_PARAM = "stacktrace";
	private static final String ERROR_REASON_PARAM = "reason";
	private static final String WEBSERVICE_PROTOCOLE_VERSION = "2.0";

	/**
	 * Keys of the startSession payload, paired with the short DeviceInformationData keys they are
	 * read from.
	 */
	private static final String APP_DEVICE_ID = "deviceId";
	private static final String APP_VERSION = "appVersion";
	private static final String APP_VERSION_CODE = "appVersionCode";
	private static final String APP_CONNECTION_STATE = "connectionState";
	private static final String APP_HASHKEY = "appHashkey";

	private static final String SESSION_NAME = "sessionName";

	static private WebServiceApi instance = null;
	/**
	 * Stays null until setDeviceInfo runs; startSession, infos and networkChange all read from it.
	 */
	private DeviceInformationData deviceInfo = null;
	/**
	 * Last network type known here, first copied from the collected connection type, then replaced
	 * by networkChange whenever it sees a different one.
	 */
	private String network = null;


	/**
	 * Static and non-final so that switchToQualif can redirect every request built after the
	 * switch.
	 */
	private static String WEBSERVICE_URL = WEBSERVICE_PROD_URL;

	/**
	 * Private so that getInstance is the only way to obtain an object.
	 */
	private WebServiceApi() {
	}

	/**
	 * Singleton accessor.
	 * 
	 * @return WebServiceAPI unique instance.
	 */
	public static WebServiceApi getInstance() {
		// The outer check skips locking once the instance exists; the inner check, under the class
		// lock, stops two threads racing on the first call from each creating one.
		if (instance == null) {
			synchronized (WebServiceApi.class) {
				if (instance == null) {
					
					// lazy instanciation
					instance = new WebServiceApi();
				}
			}
		}
		return instance;
	}

	/**
	 * <p>
	 * Must be called before calling any of the API.
	 * </p>
	 * 
	 * @param _defInfo
	 *            phone information
	 */
	public static void setDeviceInfo(final DeviceInformationData _defInfo) {
		// Going through getInstance means this static call also creates the singleton if it does
		// not exist yet.
		getInstance().deviceInfo = _defInfo;

		// Seeds the stored network with the connection type collected at construction ("wifi" or
		// "gsm"), so a later networkChange reports only a real difference from it.
		getInstance().network = _defInfo.get(DeviceInformationData.CONNEXION);
	}

	/**
	 * Queues a new session request.
	 * 
	 * @param _hashKey hashkey
	 * @param _sessionName optional session name
	 * 
	 * @throws IOException java.io.IOException
	 */
	public void startSession(String _hashKey, String _sessionName) throws IOException {

		// Combines the caller's hash key and session name with device values; org.json's put drops
		// a key whose value is null, so a null session name or a not-yet-stored device ID is
		// simply left out.
		JSONObject jsonRequest = new JSONObject();

		try {
			jsonRequest.put(APP_HASHKEY, _hashKey);
			jsonRequest.put(SESSION_NAME, _sessionName);

			jsonRequest.put(APP_VERSION, this.deviceInfo.get(DeviceInformationData.APP_VERSION));
			jsonRequest.put(APP_VERSION_CODE, this.deviceInfo.get(DeviceInformationData.APP_VERSION_CODE));
			jsonRequest.put(APP_DEVICE_ID, this.deviceInfo.get(DeviceInformationData.DEVICE_ID));
			jsonRequest.put(APP_CONNECTION_STATE, this.deviceInfo.get(DeviceInformationData.CONNEXION));

		}
		catch (JSONException e) {
			// The request is still queued after a JSON failure, carrying whatever keys were added
			// before it.
			Dlog.e("WebServiceApi: unable to produce startSession JSON", e);
		}

		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			// Uses the new-session request type with no action set, and attaches a listener that
			// reacts to the server's reply.
			AsyncRequest aRequest = new AsyncRequestNewSession();
			aRequest.setUrl(WEBSERVICE_URL);
			aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);

			aRequest.setJsonRequest(jsonRequest);
			aRequest.setListener(new WebServiceNewSessionListener());

			// Unlike the other methods, an IOException here propagates to the caller.
			aRequestQ.add(aRequest);
		}
	}

	/**
	 * Sends all collected device information.
	 */
	public void infos() {
		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			JSONObject jsonRequest = new JSONObject();
			// Copies every map entry, including display metrics and the feature list, into a flat
			// JSON object under the map's own short keys.
			Iterator<String> keys = deviceInfo.keySet().iterator();
			String aKey;

			while (keys.hasNext() == true) {
				aKey = keys.next();

				try {
					jsonRequest.put(aKey, deviceInfo.get(aKey));
				}
				catch (JSONException e) {
					// A key that fails is skipped and the remaining ones are still sent.
					Dlog.w("unable to add '" + aKey + "' to InfosRequest", e);
				}
			}

			// submit request
			AsyncRequest aRequest = new AsyncRequestJson();
			aRequest.setUrl(WEBSERVICE_URL);
			aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);
			aRequest.setAction(ACTION_INFOS);
			aRequest.setJsonRequest(jsonRequest);

			try {
				aRequestQ.add(aRequest);
			}
			catch (IOException e) {
				Dlog.w("WebServiceApi: unable to append request to queue");
			}

			// Runs after the info dump is queued, so a changed network type is reported after it.
			networkChange();
		}
	}


	/**
	 * Secondary call : operational supervision
	 * 
	 * @param aCheckpoint checkpoint name
	 */
	public void checkpoint(String aCheckpoint) {
		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			try {
				// Report a network change first, if any.
				networkChange();

				JSONObject jsonRequest = new JSONObject();
				try {
					jsonRequest.put(EVENT_PARAM, EVENT_CHECKPOINT);
					// Apostrophes become spaces before UTF-8 URL encoding; for example "user's
					// step" becomes "user s step" and then "user+s+step".
					jsonRequest.put(CHECKPOINT_PARAM, URLEncoder.encode(aCheckpoint.replace('\'', ' '), "UTF-8"));
				}
				catch (JSONException e) {
					Dlog.e("WebServiceApi: unable to produce checkpoint JSON", e);
				}

				AsyncRequest aRequest = new AsyncRequestJson();
				aRequest.setUrl(WEBSERVICE_URL);
				aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);
				aRequest.setAction(ACTION_EVENT);
				aRequest.setJsonRequest(jsonRequest);
	
				aRequestQ.add(aRequest);
			}
			catch (UnsupportedEncodingException e) {
				// An encoding failure jumps here before anything is queued, so no checkpoint
				// request is sent.
				Dlog.e("WebService.checkpoint(" + aCheckpoint + ") error while encoding name", e);
			}
			catch (IOException e) {
				Dlog.w("WebServiceApi: unable to append request to queue");
			}
		}
	}

	/**
	 * <p>
	 * Should be used when a critical error occurs. Sends the stack trace and logcat.
	 * </p>
	 * 
	 * @param _ex
	 *            exception
	 */
	public void crash(Throwable _ex) {
		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			// CrashData prints the exception and then each cause in its chain into one string.
			CrashData crash = new CrashData(_ex);
			String stackTrace = crash.getStackTrace();
			String errorName = _ex.toString();

			String logCat = null;
			try {
				// If log collection fails in any way, it is replaced with fixed text so the Base64
				// step below has a string to encode.
				logCat = LogCatData.collectLogCat("main");
			}
			catch (Throwable e) {
				logCat = "unable to retrieve logs";
			}

			String reason;
			// Only the direct cause's message is used: a RuntimeException wrapping
			// IOException("disk full") gives "disk full"; no cause or a null message gives "none".
			if (_ex.getCause() != null) {
				if (_ex.getCause().getMessage() != null) {
					reason = _ex.getCause().getMessage();
				}
				else {
					reason = "none";
				}
			}
			else {
				reason = "none";
			}

			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put(EVENT_PARAM, EVENT_CRASH);
				// Logs and stack trace are Base64-encoded from the platform default charset bytes,
				// and the error code is fixed at "0".
				jsonRequest.put(ERROR_LOGS_PARAM, Base64.encodeBytes(logCat.getBytes()));
				jsonRequest.put(ERROR_STACKTRACE_PARAM, Base64.encodeBytes(stackTrace.getBytes()));
				jsonRequest.put(ERROR_CODE_PARAM, "0");
				jsonRequest.put(ERROR_NAME_PARAM, errorName);
				jsonRequest.put(ERROR_REASON_PARAM, reason);
			}
			catch (JSONException e) {
				Dlog.e("WebServiceApi: unable to produce crash JSON", e);
			}

			AsyncRequest aRequest = new AsyncRequestJson();
			aRequest.setUrl(WEBSERVICE_URL);
			aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);
			aRequest.setAction(ACTION_EVENT);
			aRequest.setJsonRequest(jsonRequest);

			try {
				aRequestQ.add(aRequest);
			}
			catch (IOException e) {
				Dlog.w("WebServiceApi: unable to append request to queue");
			}
		}
	}

	/**
	 * Record user feedback
	 * 
	 * @param aFeedback feedback content
	 */
	public void feedback(String aFeedback) {
		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put(EVENT_PARAM, EVENT_FEEDBACK);
				// Feedback text is Base64-encoded the same way as the crash logs.
				jsonRequest.put(FEEDBACK_CONTENT_PARAM, Base64.encodeBytes(aFeedback.getBytes()));
			}
			catch (JSONException e) {
				Dlog.e("WebServiceApi: unable to produce feedback JSON", e);
			}

			AsyncRequest aRequest = new AsyncRequestJson();
			aRequest.setUrl(WEBSERVICE_URL);
			aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);
			aRequest.setAction(ACTION_EVENT);
			aRequest.setJsonRequest(jsonRequest);

			try {
				aRequestQ.add(aRequest);
			}
			catch (IOException e) {
				Dlog.w("WebServiceApi: unable to append request to queue");
			}
		}
	}

	/**
	 * <p>
	 * Called to advertise the server of device network state.<br/>
	 * If application starts/stops Wifi, it is expected to call this function.<br/>
	 * It uses the last network state known by application.<br/>
	 * If no network change is detected, no network is sent to server.
	 * </p>
	 */
	public void networkChange() {
		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			// retrieve current network state.
			// FIXME find a way to retrieve tEthernet, wimax or bluetooth.
			String newNetwork = "";
			try {
				WifiManager wifiManager = (WifiManager) deviceInfo.getContext().getSystemService(
						Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled() == true) {
					newNetwork = "wifi";
				}
				else {
					newNetwork = "gsm";
				}
			}
			catch (Throwable e) {
				// When the Wi-Fi state cannot be read, the method returns without changing the
				// stored network or queuing anything.
				Dlog.i("WebServiceApi.networkChange() Unable to get wifi state");
				return;
			}

			// Network changed ?
			if (network.equals(newNetwork) == false) {

				// Save new network and send the new one to the server.
				network = newNetwork;

				JSONObject jsonRequest = new JSONObject();
				try {
					jsonRequest.put(EVENT_PARAM, EVENT_NETWORK);
					jsonRequest.put(NETWORK_STATE_PARAM, newNetwork);
				}
				catch (JSONException e) {
					Dlog.e("WebServiceApi: unable to produce networkChange JSON", e);
				}

				AsyncRequest aRequest = new AsyncRequestJson();
				aRequest.setUrl(WEBSERVICE_URL);
				aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);
				aRequest.setAction(ACTION_EVENT);
				aRequest.setJsonRequest(jsonRequest);

				try {
					aRequestQ.add(aRequest);
				}
				catch (Exception e) {
					Dlog.w("WebServiceApi: unable to append request to queue");
				}
			}
		}
	}


	/**
	 * <p>
	 * This method should be called during {@link android.app.Activity#onPause()} or
	 * {@link android.app.Activity#onDestroy()}. It sends the logs and an end of session event.
	 * </p>
	 */
	public void endSession() {
		AsyncRequestQueue aRequestQ = AsyncRequestQueue.getInstance();
		if (aRequestQ == null) {
			Dlog.e("WebServiceApi: unable to initialize agent queue");
		}
		else {
			String logCat = null;
			try {
				// Collects the "main" log buffer (its last 200 lines on FROYO and later) to send
				// with the end-of-session event.
				logCat = LogCatData.collectLogCat("main");
			}
			catch (Throwable e) {
				logCat = "unable to retrieve logs";
			}
			JSONObject jsonRequest = new JSONObject();
			try {
				jsonRequest.put(EVENT_PARAM, EVENT_ENDSESSION);
				// Uses the same "logs" key and Base64 encoding as crash reports.
				jsonRequest.put(ERROR_LOGS_PARAM, Base64.encodeBytes(logCat.getBytes()));
			}
			catch (JSONException e) {
				Dlog.e("WebServiceApi: unable to produce endSession JSON", e);
			}

			AsyncRequest aRequest = new AsyncRequestJson();
			aRequest.setUrl(WEBSERVICE_URL);
			aRequest.setProtocol(WEBSERVICE_PROTOCOLE_VERSION);
			aRequest.setAction(ACTION_EVENT);
			aRequest.setJsonRequest(jsonRequest);

			try {
				aRequestQ.add(aRequest);
			}
			catch (Exception e) {
				Dlog.w("WebServiceApi: unable to append request to queue");
			}
		}
	}

	protected static void switchToQualif() {
		// Every method reads the static URL when it builds a request, so all requests built
		// afterwards go to the second address.
		WEBSERVICE_URL = WEBSERVICE_QLF_URL;
	}
}
