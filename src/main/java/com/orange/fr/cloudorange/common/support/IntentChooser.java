package com.orange.fr.cloudorange.common.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.MSGalleryActivity;
import com.orange.fr.cloudorange.common.adapter.ChooserAdapter;
import com.orange.fr.cloudorange.common.dto.item.ActionItem;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Display an intent chooser with a list of all activities and apps for which an
 * intent is registered.
 */

public class IntentChooser {
	
	/**
	 * Package-visible so ChooserClickListener can log through the same logger.
	 */
	static final AppLogger log = AppLogger.forClass(IntentChooser.class);

	// ==========================================================
	// Fields
	// ==========================================================

	/** Singleton */
	private static IntentChooser instance = new IntentChooser();

	/** Dialog to be displayed */
	private AlertDialog dialog = null;

	/** Code to be returned by activity on result */
	int returnCode;

	/**
	 * These fields keep the last show() arguments so saveState can write them to a Bundle and
	 * restoreState can reopen the same chooser.
	 */
	private boolean fromDashboard = false;

	private String idFolder = null;

	private String subFolder = null;

	/**
	 * Never null; saveState serializes this list as it is.
	 */
	private ArrayList<MediaFilter> filter = new ArrayList<MediaFilter>();

	// ==========================================================
	// Constructor
	// ==========================================================

	private IntentChooser() {
		// Default until the first show() replaces the contents.
		filter.add(MediaFilter.All);
	}

	/**
	 * @return the single instance of {@code IntentChooser}
	 */
	public static IntentChooser getInstance() {
		return instance;
	}

	// ==========================================================
	// Custom Behavior
	// ==========================================================

	/**
	 * Display a list of all apps able to respond to an intent
	 * 
	 * @param activity
	 *            activity that will be able to run the intent
	 */
	public void show(int returnCode, Activity activity,
			ArrayList<MediaFilter> param, String idFolder,
			boolean isFromDashBoard, String subFolder) {
		log.debug("showIntentChooser", "Show the intent chooser");

		// Only one chooser at a time: a call while the dialog is showing is ignored and keeps the
		// earlier arguments.
		if (dialog == null || !dialog.isShowing()) {

			if (activity != null) {
				this.returnCode = returnCode;
				// Copied into this instance's own list, so later changes to the caller's list do
				// not alter what saveState writes.
				filter.clear();
				filter.addAll(param);
				this.fromDashboard = isFromDashBoard;
				this.idFolder = idFolder;
				this.subFolder = subFolder;

				// Create a builder to store the final dialog
				String mimeTypeFilter = "*/*";

				if (param.size() == 1) {
					MediaFilter mediaFilter = param.get(0);
					if (mediaFilter == MediaFilter.Music)
						mimeTypeFilter = "audio/*";
					else if (mediaFilter == MediaFilter.Photo)
						mimeTypeFilter = "image/*";
					else if (mediaFilter == MediaFilter.Video)
						mimeTypeFilter = "video/*";
				}

				// First, we create the intent who will be used to find other
				// intents
				final Intent intentForFindingIntents = new Intent(
						Intent.ACTION_GET_CONTENT);
				intentForFindingIntents.setType(mimeTypeFilter);
				// Restricts matches to activities whose content can be opened as a stream.
				intentForFindingIntents.addCategory(Intent.CATEGORY_OPENABLE);

				// Then, we create the final list of intents available
				// First, we add the cloud orange chooser item
				LinkedList<ActionItem> intentChooserItems = new LinkedList<ActionItem>();
				// In-app entries come first, one per filter in param order; ChooserClickListener
				// decides by position which entries are in-app.
				for (MediaFilter currentMediaFilter : param)
					intentChooserItems.add(createChooserItem(activity,
							currentMediaFilter, idFolder, isFromDashBoard,
							subFolder));

				// Intent found

				for (ActionItem currentItem : intentChooserItems) {
					log.info("showIntentChooser", currentItem.toString());
				}
				
				// Second, we add the other intent chooser items
				intentChooserItems.addAll(findActivitiesForIntent(activity,
						intentForFindingIntents));

				// Itent found

				for (ActionItem currentItem : intentChooserItems) {
					log.info("showIntentChooser", currentItem.toString());
				}

				@SuppressWarnings("unused")
				CharSequence[] items = getLabels(
						intentChooserItems).toArray(new CharSequence[] { "" });

				AlertDialog.Builder builder = createBuilder(activity,
						intentChooserItems);

				// Spécific behavior
				ChooserAdapter adapter = new ChooserAdapter(activity,
						intentChooserItems);
				// The listener gets the same list as the adapter, so a click position indexes both
				// identically.
				builder.setAdapter(adapter, new ChooserClickListener(this,
						intentChooserItems, fromDashboard, activity));

				// Display dialog with custom style
				AlertDialog alert = builder.create();
				Window window = alert.getWindow();
				window.setLayout(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				window.setGravity(Gravity.CENTER);
				window.setBackgroundDrawable(new ColorDrawable(
						android.graphics.Color.TRANSPARENT));
				// Assigned before show() so isShowing, dismiss and the cancel listener all see
				// this dialog.
				dialog = alert;
				// Set cancel
				this.dialog.setOnCancelListener(new ChooserCancelListener(this));
				dialog.show();

			} else {
				log.warn("showIntentChooser",
						"No activity defined, doin nothing");
			}
		} else {

			log.warn("showIntentChooser",
					"Dialog is null or already displayed. Doin nothing");
		}
	}

	/**
	 * Dismiss the intent chooser
	 */
	public void dismiss() {
		// Whenever a dialog is set, it is dropped so the next show() builds a new one; returnCode
		// is reset only if it was showing, so callers must read it first.
		log.debug("dismissIntentChooser", "Dismissing intent chooser");

		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
				 this.returnCode = 0;
			} else {
				log.warn("dismissIntentChooser",
						"Dialog is not display. Doing nothing");
			}

			dialog = null;
		} else {
			log.warn("dismissIntentChooser",
					"Dialog is null. Doing nothing");
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private AlertDialog.Builder createBuilder(Activity activity,
			LinkedList<ActionItem> intentChooserItems) {

		AlertDialog.Builder builder;
		// From API 14 the builder takes the theme directly; below that the activity is wrapped in
		// a themed context. @TargetApi only silences lint for the guarded constructor.
		if (CloudUtils.isSdkAtLeast(14)) {
			builder = new AlertDialog.Builder(activity,
					R.style.CustomAlertDialogGrey);
		} else {
			builder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
					R.style.CustomAlertDialogGrey));
		}
		// Title when someone use the MSGallery
		builder.setTitle(MyCo.getAppContext().getString(
				R.string.msIntentChooserTitle));
		return builder;
	}

	/**
	 * Create the intent chooser item who will be used to handle the orange
	 * cloud mobile application
	 * 
	 * @param activity
	 *            the current activity
	 * @return the chooser item
	 */
	private ActionItem createChooserItem(Activity activity,
			MediaFilter param, String idFolder, boolean fromDashBoard,
			String subFolder) {
		// Create an intent that will be handle the main activity
		Intent intent = new Intent(activity, MSGalleryActivity.class);
		intent.putExtra("type", param);
		intent.putExtra("IDFolder", idFolder);
		intent.putExtra("fromDashboard", fromDashBoard);

		// An empty subFolder is treated like null and not added as an extra.
		if (subFolder != null && !subFolder.equals(""))
			intent.putExtra("SubFolder", subFolder);

		// Create a ChooserAdapter item with the intent previously created
		Drawable icon = MyCo.getAppContext().getResources()
				.getDrawable(R.drawable.ajout_icon_mesfichiers);

		String label = MyCo.getAppContext().getString(
				R.string.msGalleryName);

		// All depends on the dashboard origin; Music and PhotoAndVideo have their own labels;
		// Photo, Video and any other filter keep msGalleryName.
		if (param == MediaFilter.All)
			label = fromDashBoard ? MyCo.getAppContext().getString(
					R.string.intentChooserMsGalleryFromDashboard) : MyCo
					.getAppContext().getString(R.string.intentChooserMsGallery);
		else if (param == MediaFilter.Music)
			label = MyCo.getAppContext().getString(
					R.string.intentChooserMsGalleryAudio);
		else if (param == MediaFilter.PhotoAndVideo)
			label = MyCo.getAppContext().getString(
					R.string.intentChooserMsGalleryPhotoVideo);

		ActionItem item = new ActionItem(label, icon, intent);
		item.setFilter(param);
		item.setImportant(true);

		return item;
	}

	/**
	 * @param context
	 *            a context (only needed to get the PackageManager)
	 * @param intent
	 *            the intent that we want to found
	 * @return a list of {@code ActionItem}
	 */
	private LinkedList<ActionItem> findActivitiesForIntent(Activity context,
			Intent intent) {
		// Find all applications who registered for this intent
		List<ResolveInfo> results = context.getPackageManager()
				.queryIntentActivities(intent, 0);

		LinkedList<ActionItem> intentChooserItems = new LinkedList<ActionItem>();
		log.debug("findActivitiesForIntent",
				"The intent chooser found " + results.size()
						+ " activities registered for intent "
						+ intent.getAction());

		for (ResolveInfo currentResolvInfo : results) {
			// Each match gets its own copy of the query intent, so type and category carry over
			// while the target becomes one explicit component.
			Intent clonedIntent = new Intent(intent);
			final String PACKAGE_NAME = currentResolvInfo.activityInfo.packageName;
			final String CLASS_NAME = currentResolvInfo.activityInfo.name;
			final String DISPLAY_NAME = currentResolvInfo
					.loadLabel(context.getPackageManager()).toString();
			final Drawable DISPLAY_ICON = currentResolvInfo
					.loadIcon(context.getPackageManager());
			clonedIntent.setClassName(PACKAGE_NAME, CLASS_NAME);

			// Create a ChooserAdapter item with the intent previously created
			ActionItem item = new ActionItem(DISPLAY_NAME, DISPLAY_ICON,
					clonedIntent);
			item.setKey(PACKAGE_NAME);

			log.debug("findActivitiesForIntent", "Current item is " + item);

			// What counts as a duplicate depends on ActionItem.equals; the first match found is
			// kept.
			if (!intentChooserItems.contains(item)) {
				intentChooserItems.add(item);
			} else {
				log.debug("findActivitiesForIntent", "Item '" + PACKAGE_NAME
						+ "' already exist");
			}
		}

		return intentChooserItems;
	}

	/**
	 * Get all labels for a list of {@code ActionItem}
	 * 
	 * @param items
	 *            the {@code ActionItem}
	 * @return a list of String representing the labels
	 */
	private List<CharSequence> getLabels(List<ActionItem> items) {
		List<CharSequence> labels = new ArrayList<CharSequence>();

		for (ActionItem item : items) {
			labels.add(item.getDisplayName());
		}

		return labels;
	}

	/**
	 * Checks if dialog is currently displayed
	 * 
	 * @return true if dialog is currently displayed; false otherwise
	 */
	public boolean isShowing() {
		// False both when no dialog exists and when it was dismissed or cancelled.
		return (dialog != null && dialog.isShowing()) ? true : false;
	}

	// ==========================================================
	// Custom callback
	// ==========================================================

	public void saveState(Bundle outState) {
		// Nothing is saved unless the chooser is showing. The dialog is then closed and dropped so
		// restoreState can build a fresh one on the given activity; returnCode is kept because
		// dismiss() is not used here.
		if (outState != null && isShowing()) {
			outState.putBoolean("intentChooserDisplayed", isShowing());
			outState.putInt("intentChooserReturnCode", returnCode);
			outState.putSerializable("intentChooserFilter", filter);
			outState.putString("intentChooserIdFolder", idFolder);
			outState.putString("intentChooserSubfolder", subFolder);
			outState.putBoolean("intentChooserFromDashboard", fromDashboard);
			// Close the displayed dialogue
			try {
				// A dismiss failure is logged and ignored; the reference is cleared either way.
				dialog.dismiss();
			} catch (Exception e) {
				log.error("saveInstance", "Unable to dismiss intent chooser", e);
			}
			dialog = null;
		}
	}

	/**
	 * Missing keys read as false, 0 or null, and a missing filter gives an empty list; the chooser
	 * reopens only when the saved flag is true.
	 */
	public void restoreState(Bundle savedInstanceState, final Activity activity) {
		if (savedInstanceState != null) {
			boolean isShownoww = savedInstanceState
					.getBoolean("intentChooserDisplayed");
			int returnCodee = savedInstanceState
					.getInt("intentChooserReturnCode");
			ArrayList<MediaFilter> filterr = new ArrayList<MediaFilter>();
			if ((ArrayList<MediaFilter>) savedInstanceState
					.getSerializable("intentChooserFilter") != null)
				filterr.addAll((ArrayList<MediaFilter>) savedInstanceState
						.getSerializable("intentChooserFilter"));
			boolean isfromDashboard = savedInstanceState
					.getBoolean("intentChooserFromDashboard");
			String idFolderr = savedInstanceState.getString("intentChooserIdFolder");
			String subfolderr = savedInstanceState.getString("intentChooserSubfolder");

			if (isShownoww) {
				// show() does nothing if a chooser is already showing.
				show(returnCodee, activity, filterr, idFolderr, isfromDashboard, subfolderr);
			}

		}

	}

}
