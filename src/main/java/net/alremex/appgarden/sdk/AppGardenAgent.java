package net.alremex.appgarden.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import net.alremex.appgarden.asyncqueue.AndroidFilePersistentQueue;
import net.alremex.appgarden.sdk.data.DeviceInformationData;
import net.alremex.appgarden.sdk.tools.Compatibility;
import net.alremex.appgarden.sdk.tools.Dlog;

/**
 * <P>
 * Static entry points of the appGarden agent: session start and end, checkpoints, user feedback and crash reporting, all
 * forwarded to {@link WebServiceApi}.
 * </P>
 * <P>
 * When the device has no identifier yet, the AppGarden WebClip application is called to obtain one.
 * </P>
 */
public class AppGardenAgent implements Thread.UncaughtExceptionHandler {

	/**
	 * Status used for identifying Webclip's request
	 */
	public static final int REQUEST_CODE_UDID = 175;

	/**
	 * keep a reference to the singleton instance of the agent.
	 */
	static AppGardenAgent instance = null;

	/**
	 * enable or not the agent
	 */
	private static boolean enabled = true;

	/**
	 * Application Context is encapsulated to send toasts, diagnose messages, etc.
	 */
	Context parentContext;

	/**
	 * private member storing appGarden secret key
	 */
	private String secretKey = null;

	/**
	 * personal application session name for appGarden Service.
	 */
	private String sessionName = null;

	/**
	 * device information
	 */
	private DeviceInformationData deviceInfo = null;

	/**
	 * Creates the singleton on first use, then stores the keys and starts a session if the device id is known.
	 * 
	 * @param parentContext
	 *            application context
	 * @param secretKey
	 *            unique application key provided by appGarden registration.
	 * @param sessionName
	 *            session name, may be null
	 */
	private static void initializeAgent(Context parentContext, String secretKey, String sessionName) {
		/*
		 * If AppGardenAgent was never used, create the singleton. Same for DeviceInformationData
		 */
		AndroidFilePersistentQueue.applicationContext = parentContext;
		// The singleton and device info are created only on the first call. Later calls only
		// replace the keys and try a new session.
		if (instance == null) {
			// create singleton
			instance = new AppGardenAgent();
			instance.parentContext = parentContext;
			// add crash notification handler
			instance.defaultUEHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(instance);
			// check required permissions for this SDK
			Compatibility.checkPermissions(parentContext);
			// init device INFO once, setup static link with WebServiceApi class
			instance.deviceInfo = new DeviceInformationData(parentContext);
			// A single DeviceInformationData is shared with WebServiceApi for the agent's
			// lifetime.
			WebServiceApi.setDeviceInfo(instance.deviceInfo);
		}

		// Overwritten on every call, so the latest caller's key and name are used for the next
		// startSession. The queue file name is fixed when AsyncRequestQueue is first created and
		// does not follow later name changes.
		instance.secretKey = secretKey;
		instance.sessionName = sessionName;

		// Without a device id, the session start is deferred to onActivityResult.
		if (instance.deviceInfo.hasDeviceId()) {
			/*
			 * Device ID fetched, everything is ready, no need to go through callback
			 */
			try {
				WebServiceApi.getInstance().startSession(instance.secretKey, instance.sessionName);
			} catch (Exception e) {
				Dlog.w("unable to initialize appGarden agent", e);
			}
		}
	}

	/**
	 * Starts a new session from an activity. If the device has no identifier yet, the WebClip application is started to fetch
	 * it; the result must be passed to {@link #onActivityResult(int, int, Intent)}.
	 * 
	 * @param activity
	 *            current activity
	 * @param secretKey
	 *            unique application key provided by appGarden registration.
	 */
	public static void startSchoolYear(Activity activity, String secretKey) {
		if (enabled) {
			// Activities always pass a null session name, which replaces any name set earlier by
			// registerService.
			initializeAgent(activity.getApplicationContext(), secretKey, null);
			// instance is non-null here because initializeAgent always creates it.
			if (!instance.deviceInfo.hasDeviceId()) {
				/*
				 * DeviceInformation is unable to fetch webclip's generated ID. Call the WebClip to get unique identifier of
				 * device.
				 */
				Intent intent = new Intent();
				intent.setClassName("net.alremex.appgarden.webclip", "net.alremex.appgarden.webclip.GetUdidActivity");
				try {
					/*
					 * Call to onActivityResult callback is handled below.
					 */
					activity.startActivityForResult(intent, REQUEST_CODE_UDID);
				} catch (ActivityNotFoundException e) {
					/*
					 * WebClip is not available on this device.
					 */
					Toast.makeText(activity,
							"WARNING ! Your device is not correctly registered to the AppGarden service.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * use this hook to start a new session at the start of one of your services
	 * 
	 * @param service
	 *            integrated in your application
	 * @param secretKey
	 *            unique application key provided by appGarden registration.
	 * @param sessionName
	 *            a meaningful name which will distinguish your agent's queue
	 */
	public static void registerService(Service service, String secretKey, String sessionName) {
		if (enabled) {
			initializeAgent(service.getApplicationContext(), secretKey, sessionName);

		}
	}

	/**
	 * SDK customer feedback gateway
	 * <p>
	 * Shows a dialog requesting a comment from the end user and posts it to the AppGarden service.
	 * 
	 * @param context
	 *            the current activity: the dialog needs its window, so an application context can't show it
	 */
	public static void askForFeedback(final Context context) {
		if (enabled && context != null) {
			// Looper.prepare gives this background thread the message queue the dialog and its
			// callbacks need, and loop() then services it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					AlertDialog.Builder alert = new AlertDialog.Builder(context);

					alert.setTitle("Feedback");
					// Set an EditText view to get user input
					final EditText input = new EditText(context);
					input.setLines(5);
					input.setGravity(Gravity.TOP);
					alert.setView(input);
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Empty text is sent as well.
							String stringFeedback = input.getText().toString();
							WebServiceApi.getInstance().feedback(stringFeedback);
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					final Looper looper = Looper.myLooper();
					AlertDialog dialog = alert.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface d) {
							looper.quit();
						}
					});
					Looper.loop();
				}
			}).start();

		}
	}

	/**
	 * SDK warning to update gateway
	 * <p>
	 * Warns end user to update application (i.e a new version is available).
	 */
	protected static void warnForUpdate() {
		if (enabled && instance != null && instance.parentContext != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The Toast needs a Looper, so it is shown on the main thread.
					Toast.makeText(instance.parentContext,
							"A new version is available. Please, check it out as soon as possible.", Toast.LENGTH_LONG).show();
				}
			});

		}
	}

	/**
	 * Sends a checkpoint to the service for the current session.
	 * 
	 * @param happinessIndex
	 *            the checkpoint value to submit.
	 */
	public static void passExam(String happinessIndex) {
		if (enabled && instance != null) {
			WebServiceApi.getInstance().checkpoint(happinessIndex);
		}
	}

	/**
	 * Ends the current session.
	 */
	public static void summerBreak() {
		if (enabled && instance != null) {
			WebServiceApi.getInstance().endSession();
		}
	}

	/**
	 * Internal method used for calling "WebClip" runtime facility to fetch deviceUniqueID.
	 * 
	 * @param requestCode
	 *            request identifier of sender
	 * @param resultCode
	 *            result identifier, Activity OK expected
	 * @param data
	 *            Intent sent, where UDID is returned in ACTION field if request == REQUEST_CODE_UDID
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// instance may be null if the process was restarted before the result arrived. The
		// device id arrives as the Intent's action.
		if (enabled && instance != null && requestCode == REQUEST_CODE_UDID && resultCode == Activity.RESULT_OK) {
			// store the device id returned by the WebClip
			instance.deviceInfo.setDeviceId(data.getAction());
			// once device info is correct, use it for session opening
			try {
				// Failures here are logged, as in initializeAgent.
				WebServiceApi.getInstance().startSession(instance.secretKey, instance.sessionName);
			} catch (Exception e) {
				Dlog.w("unable to initialize appGarden agent", e);
			}
		}
	}

	/**
	 * unchanged version of application exception handler.
	 */
	private Thread.UncaughtExceptionHandler defaultUEHandler = null;

	/**
	 * catch and transfer to private controller for crash management and uploading.
	 * <p>
	 * 
	 * @param t
	 *            {@link Thread} where exception was raised.
	 * @param e
	 *            {@link Throwable} exception launched.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {

		// check if SDK is authorized to run on device
		if (enabled) {
			// When the agent is disabled, the exception is not reported but is still forwarded
			// to the previous handler.
			Dlog.i("AppGardenAgent caught unhandled Exception", e);
			WebServiceApi.getInstance().crash(e);
		}
		// Null when no default handler was installed before the agent.
		if (defaultUEHandler != null) {
			/*
			 * forward to previous exception handler
			 */
			defaultUEHandler.uncaughtException(t, e);
		}

	}

	
	/**
	 * Immediately returns current session name definition
	 * <p>
	 * 
	 * @return private session Name
	 */
	public static String getSessionName() {
		// Null until an agent with a context exists. The queue then uses the unnamed file.
		if (instance == null || instance.parentContext == null) {
			return null;
		} else {
			return instance.sessionName;
		}
	}

	
	/**
	 * Disable the agent
	 */
	public static void disable() {
		// Checked at each entry point from now on. Requests already queued and a running consumer
		// thread are left as they are.
		enabled = false;
		Dlog.i("appGarden SDK is now disabled");
	}


	/**
	 * Switch the web service to qualification mode
	 */
	public static void swithToQlfMode() {
		WebServiceApi.switchToQualif();
		Dlog.i("appGarden SDK is now in QLF mode");
	}


	/**
	 * Enable or disable level of verbosity in Android Log.
	 * 
	 * @param level
	 * @param enable
	 */
	public static void enableLogs(Dlog.LogLevel level, boolean enable) {
		Dlog.enable(level, enable);
	}

	/**
	 * Enable or disable for all.
	 * 
	 * @param enable
	 *            use true for log activation
	 */
	public static void enableAllLogs(boolean enable) {
		Dlog.enableAll(enable);
	}

}
