/*
 * Shows one file and drives the actions on it. The file is a FileDto built from a cursor row or
 * restored from saved state. The menu is built from the infection flag, the offline tag, the
 * origin screen and the backend, and each choice leads to sharing, download, offline tagging,
 * copy/move selection, rename or delete. Rename and delete open PopupManager dialogs whose
 * callbacks come back through the DialogListener methods, and fileName and renameEditText carry
 * state from the menu click through dialog creation to the button press. Showing the view starts
 * RefreshFileInfoTask, which refreshes the cache and rebuilds fileInfos through fetchFileInfos,
 * and hiding the view cancels it. A confirmed delete runs DeleteFileCaller, which updates the
 * cache and selection and hands a filtered cursor to the listener.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.BaseActivity;
import com.orange.fr.cloudorange.common.activities.ShareActivity;
import com.orange.fr.cloudorange.common.activities.UniversFragmentActivity;
import com.orange.fr.cloudorange.common.dao.FileInfoDao;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.cache.CacheManager;
import com.orange.fr.cloudorange.common.dto.ActionToStack;
import com.orange.fr.cloudorange.common.dto.ActionToStack.ActionType;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.dto.DeleteContentDto;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.PagedEntriesDto;
import com.orange.fr.cloudorange.common.dto.TaskDto;
import com.orange.fr.cloudorange.common.dto.infoview.FileInfoView;
import com.orange.fr.cloudorange.common.dto.infoview.NameInfoView;
import com.orange.fr.cloudorange.common.dto.infoview.PlaceholderInfoView;
import com.orange.fr.cloudorange.common.dto.infoview.PlaceholderTypedInfoView;
import com.orange.fr.cloudorange.common.dto.infoview.ShortNameInfoView;
import com.orange.fr.cloudorange.common.dto.infoview.TwoTextInfoView;
import com.orange.fr.cloudorange.common.login.CopyToClipboardTask;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.login.OfflineCacheTask;
import com.orange.fr.cloudorange.common.login.RenameTask;
import com.orange.fr.cloudorange.common.h.exception.MediationBaseException;
import com.orange.fr.cloudorange.common.h.param.ContentDeleteParams;
import com.orange.fr.cloudorange.common.api.request.DeleteContentsRequest;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.MediaType;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.model.ViewOrigin;
import com.orange.fr.cloudorange.common.providers.CacheProvider;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager.TaskUniqueness;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.SelectionManager;
import com.orange.fr.cloudorange.common.support.SelectionManager.SelectionAction;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.dialog.DialogHolder;
import com.orange.fr.cloudorange.common.dialog.DialogListener;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager.ButtonType;
import com.orange.fr.cloudorange.common.dialog.PopupManager.PopupType;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.FacebookShareHelper;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.utilities.ShareListener;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;
import com.orange.fr.cloudorange.common.utilities.dialog.MessageDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment displaying a single file.<br/>
 * The file is displayed in full and can also be shared, renamed, deleted, etc.
 */
public abstract class OneFileViewMyCoFragment extends OneFileViewFragment implements DialogListener, ShareListener {

	// *****************************************************************************************************************
	// Internal stuff
	// *****************************************************************************************************************
	static final AppLogger logger = AppLogger.forClass(OneFileViewMyCoFragment.class);

	// *****************************************************************************************************************
	// Members
	// *****************************************************************************************************************
	protected Cursor cursor; // Current cursor
	/**
	 * The item that every action works on. It is replaced by each bindCursor call and restored in
	 * onCreate, so it stays null until one of those has run, which is why most methods check it
	 * first.
	 */
	protected FileDto file;

	// Rename pop up
	private String fileName;
	/**
	 * Created in onDialogCreated for the rename dialog and read in onDialogButton when the
	 * positive button is pressed. It holds only the name stem, not the extension.
	 */
	private EditText renameEditText;

	// Share interface
	FacebookShareHelper shareHelper;

	/**
	 * The context argument is not used. Binding at once makes file available before any lifecycle
	 * callback runs.
	 */
	public OneFileViewMyCoFragment(Context context, Cursor cursor) {
		bindCursor(cursor);
	}

	/**
	 * The cursor must already be positioned on the file's row, because FileDto is built from the
	 * current row. The cursor is kept for toString and as the delete source when the view did not
	 * come from a search.
	 */
	@Override
	public void bindCursor(Cursor cursor) {
		this.cursor = cursor;
		this.file = new FileDto(cursor);
	}

	/**
	 * Leaves cursor and file null until bindCursor is called or onCreate restores the file from a
	 * saved bundle.
	 */
	public OneFileViewMyCoFragment() {
		super();
	}

	/**
	 * The subtitle is the file id, or null when no file is bound yet.
	 */
	@Override
	public String getSubtitle() {
		String subtitle = null;
		if (file != null) {
			subtitle = file.getId();
		}
		return subtitle;
	}

	/**
	 * The title is the file name run through StorageUtils.removeFileExtension, or null when no
	 * file is bound.
	 */
	@Override
	public String getTitle() {
		String title = null;
		if (file != null) {
			title = StorageUtils.removeFileExtension(file.getName());
		}
		return title;
	}

	/**
	 * The menu is rebuilt from scratch on each call: clear it, let the parent add its items,
	 * inflate one of two menus, collect the ids to hide, then hide them in a single pass at the
	 * end. The infected flag chooses between the full single-file menu and the info-view menu.
	 */
	@Override
	public void prepareMenu(Menu menu, MenuInflater inflater, boolean infected) {
		// Clearing first stops repeated calls from stacking a second copy of the inflated items.
		menu.clear();

		super.prepareMenu(menu, inflater, infected);

		// An id can be added more than once, for example rename for a HUB file opened from the
		// offline view, and hideMenuItem is then simply called once per entry.
		List<Integer> menuItemsToHide = new ArrayList<Integer>();

		// The full action menu is used only when the infected flag is false.
		if (!infected) {
			inflater.inflate(R.menu.single_file_menu, menu);
			// For an infected file, every share, edit, download and offline-tag action is hidden.
			// Delete stays, and the parent folder item stays only if the origin check below allows
			// it.
			if (file != null && file.isInfected()) {
				menuItemsToHide.add(R.id.shareItem);
				menuItemsToHide.add(R.id.shareItem2);

				menuItemsToHide.add(R.id.moveMenuItem);
				menuItemsToHide.add(R.id.renameMenuItem);
				menuItemsToHide.add(R.id.copyMenuItem);
				menuItemsToHide.add(R.id.rotateLeftMenuItem);
				menuItemsToHide.add(R.id.rotateRightMenuItem);
				menuItemsToHide.add(R.id.downloadMenuItem);

				menuItemsToHide.add(R.id.detagOfflineFile);
				menuItemsToHide.add(R.id.tagOfflineFile);
			} else if (file != null) {
				// Offline handling
				if (file.isOffline()) {
					menuItemsToHide.add(R.id.tagOfflineFile);
				} else {
					menuItemsToHide.add(R.id.detagOfflineFile);
				}

				// hide options for view from Local File
				if (origin == ReturnSource.fromOfflineView) {
					menuItemsToHide.add(R.id.shareItem);
					menuItemsToHide.add(R.id.shareItem2);

					menuItemsToHide.add(R.id.moveMenuItem);
					menuItemsToHide.add(R.id.renameMenuItem);
					menuItemsToHide.add(R.id.copyMenuItem);
					menuItemsToHide.add(R.id.rotateLeftMenuItem);
					menuItemsToHide.add(R.id.rotateRightMenuItem);
					menuItemsToHide.add(R.id.deleteMenuItem);
				}
			} else {
				// With no file there is nothing to tag, so both offline items are hidden.
				menuItemsToHide.add(R.id.detagOfflineFile);
				menuItemsToHide.add(R.id.tagOfflineFile);
			}

			// The parent folder is only offered for views coming from the last contents or an offline file
			if ((origin != ReturnSource.fromLastContent) &&
					(origin != ReturnSource.fromOfflineView)) {
				menuItemsToHide.add(R.id.parentFolderMenuItem);
			}
			// HUB files lose delete, move, rename, copy-paste, Facebook sharing and rotation,
			// including the second variants of the share items.
			if (file != null && file.getSource() == Backend.HUB) {
				menuItemsToHide.add(R.id.deleteMenuItem);
				menuItemsToHide.add(R.id.moveMenuItem);
				menuItemsToHide.add(R.id.renameMenuItem);
				menuItemsToHide.add(R.id.copyPasteMenuItem);
				menuItemsToHide.add(R.id.shareFacebookMenuItem);

				menuItemsToHide.add(R.id.copyPasteMenuItem2);
				menuItemsToHide.add(R.id.shareFacebookMenuItem2);

				menuItemsToHide.add(R.id.rotateLeftMenuItem);
				menuItemsToHide.add(R.id.rotateRightMenuItem);
			}
		} else {
			// The info menu is inflated only for a known, clean file. Otherwise the menu holds
			// just what the parent added, and the hide calls below target ids that may not be in
			// it.
			if (file != null && !file.isInfected()) {
				inflater.inflate(R.menu.info_view_menu, menu);
			}
			// hide options for view from Local File
			if (origin == ReturnSource.fromOfflineView) {
				// Menu Share
				menuItemsToHide.add(R.id.shareItem);
				menuItemsToHide.add(R.id.shareItem2);

				menuItemsToHide.add(R.id.renameMenuItem);
			}
			if (file != null && file.getSource() == Backend.HUB) {
				menuItemsToHide.add(R.id.copyPasteMenuItem);
				menuItemsToHide.add(R.id.shareFacebookMenuItem);
				menuItemsToHide.add(R.id.renameMenuItem);
			}
		}

		// Hiding happens last so that every branch above can add ids without caring about order.
		for (Integer itemId : menuItemsToHide) {
			hideMenuItem(menu, itemId);
		}
	}

	/**
	 * Returns true when the item was handled and false for ids this fragment does not know, so
	 * other handlers can still process them. The parent-folder and offline-tag cases run before
	 * the network check; every other item must pass it first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean processed = true;
		final BaseActivity activity = (BaseActivity) getActivity();

		switch (item.getItemId()) {
		case R.id.parentFolderMenuItem:
			// tracking
			TrackingManager.getInstance().trackParentDirectory(true);
			Universe applyOn;
			// Views from the last-contents list or the offline view always open the parent in
			// MY_DISK. Any other origin keeps the current universe.
			if ((origin == ReturnSource.fromLastContent) || (origin == ReturnSource.fromOfflineView)) {
				applyOn = Universe.MY_DISK;
			} else {
				applyOn = universe;
			}
			// The parent folder is recorded in the action stack before the universe activity
			// starts. The tab extra picks the hub or cloud tree from the file's backend, and this
			// screen is then finished.
			ActionStackManager.getInstance().goToIdFolder(file.parentId, applyOn);
			Intent intent = new Intent(activity, UniversFragmentActivity.class);

			if (file.getSource() == Backend.HUB) {
				intent.putExtra("BundleCurrentTab", "univers.treeViewHub");
			} else {
				intent.putExtra("BundleCurrentTab", "univers.treeViewCloud");
			}
			startActivity(intent);
			activity.finish();
			break;

		case R.id.tagOfflineFile:
			// tracking
			TrackingManager.getInstance().trackTagOffline(true);
			// The file is queued in OfflineFileManager first so that OfflineCacheTask finds it
			// when it runs under the unique_keep_old policy.
			OfflineFileManager.getInstance().addFile(file);
			AsyncTaskManager.getInstance().execute(new OfflineCacheTask((BaseActivity) getActivity()), TaskUniqueness.unique_keep_old);
			break;

		case R.id.detagOfflineFile:
			// tracking
			TrackingManager.getInstance().trackUntagOffline(true);
			// Same pattern as tagging: the file is queued for detagging before DetagTask is
			// submitted.
			OfflineFileManager.getInstance().addFileToDetag(file);
			AsyncTaskManager.getInstance().execute(new OfflineFileManager.DetagTask((BaseActivity) getActivity()), TaskUniqueness.unique_keep_old);
			break;

		default:
			// Items that only open a submenu pass through here, so the network check applies to
			// the sub-item the user then picks.
			if (!NetworkHelper.isNetworkAvailable() && !item.hasSubMenu()) {
				CloudUtils.showToastResource(R.string.unavailableFunctionMessage, Toast.LENGTH_LONG);
				return true;
			}
			switch (item.getItemId()) {
			case R.id.shareSmsMenuItem:
			case R.id.shareEmailMenuItem:
			case R.id.copyPasteMenuItem:
			case R.id.shareFacebookMenuItem:

			case R.id.shareFacebookMenuItem2:
			case R.id.shareSmsMenuItem2:
			case R.id.shareEmailMenuItem2:
			case R.id.copyPasteMenuItem2:
				// Every share variant is blocked in read-only mode before shareFile does any
				// tracking or lookup.
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					return true;
				}
				shareFile(item.getItemId(), file.getId());
				break;
			case R.id.downloadMenuItem:
				// tracking
				TrackingManager.getInstance().trackSave(true);
				logger.info("MENU_SAVE : " + file);
				// Without the storage permission, this call only makes the request with code 1 and
				// no download starts.
				if (PermissionUtils.hasPermission(getActivity(), "android.permission.READ_EXTERNAL_STORAGE")) {
					downloadFile();
				} else {
					PermissionUtils.requestPermissions(getActivity(), PermissionUtils.storagePermissions, 1);
				}
				break;
			case R.id.deleteMenuItem:
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					return true;
				}
				// tracking
				TrackingManager.getInstance().trackDelete(true);
				if (activity != null) {
					// The quantity string is taken for a count of one. setData(this) routes the
					// button press back to onDialogButton.
					String deleteFileMessage = this.getResources().getQuantityString(R.plurals.deleteFileMessage, 1);
					String deleteLabel = this.getString(R.string.deleteTitleLabel);
					PopupManager.getInstance().newPopupBuilder(activity, PopupType.DELETE_ALERT).setDismissable(true).setArgs(deleteFileMessage, deleteLabel).setData(this).show();
				}
				break;
			case R.id.renameMenuItem:
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					return true;
				}
				// tracking
				TrackingManager.getInstance().trackRename(true);
				// fileName is rebuilt as stem plus "." plus extension, and the dot is added only
				// when the extension is not empty.
				fileName = StorageUtils.removeFileExtension(file.getName());
				String extension = StorageUtils.getFileExtension(file.getName());
				fileName = fileName + ("".equals(extension) ? "" : "." + extension);
				// onDialogCreated builds and prefills the edit field for this popup, and
				// onDialogButton later reads it.
				PopupManager.getInstance().newPopupBuilder(activity, PopupType.RENAME_ALERT).setDismissable(true).setData(this).show();
				break;

			case R.id.copyMenuItem:
				// Restricted users are stopped before the read-only check. Only the selection is
				// recorded here, with the file's parent as its source and fromOneFileView as its
				// origin.
				if (UserJourneyManager.getInstance().isUserRestricted()) {
					CloudUtils.showToastMessage(getString(R.string.restrictedLimitation), Toast.LENGTH_LONG);
					return true;
				}
				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					return true;
				}
				List<CloudItem> itemsToCopy = new ArrayList<CloudItem>();
				itemsToCopy.add(file);
				SelectionManager.getInstance().setSelection(itemsToCopy, SelectionAction.COPY, file.parentId, ViewOrigin.fromOneFileView);
				break;

			case R.id.moveMenuItem:

				if (UserJourneyManager.getInstance().isReadOnly(false)) {
					CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
					return true;
				}

				// Same as copy but with the MOVE action and without the restricted-user check.
				List<CloudItem> itemsToMove = new ArrayList<CloudItem>();
				itemsToMove.add(file);
				SelectionManager.getInstance().setSelection(itemsToMove, SelectionAction.MOVE, file.parentId, ViewOrigin.fromOneFileView);
				break;

			default:
				// Unknown ids fall through as unprocessed.
				processed = false;
			}
			break;
		}
		return processed;
	}

	/**
	 * Tracks the share type, then looks the file up in CacheManager by id to get its path. SMS,
	 * email and clipboard sharing receive that path, while the Facebook thread receives the plain
	 * file id.
	 */
	protected void shareFile(int menuItem, String fileId) {
		// tracking
		if ((menuItem == R.id.shareSmsMenuItem) || (menuItem == R.id.shareSmsMenuItem2)) {
			TrackingManager.getInstance().trackShare(TrackingManager.ShareType.SMS, true, true);
		} else if ((menuItem == R.id.shareEmailMenuItem) || (menuItem == R.id.shareEmailMenuItem2)) {
			TrackingManager.getInstance().trackShare(TrackingManager.ShareType.MAIL, true, true);
		} else if ((menuItem == R.id.shareFacebookMenuItem) || (menuItem == R.id.shareFacebookMenuItem2)) {
			TrackingManager.getInstance().trackShare(TrackingManager.ShareType.FACEBOOK, true, true);
		} else if ((menuItem == R.id.copyPasteMenuItem) || (menuItem == R.id.copyPasteMenuItem2)) {
			TrackingManager.getInstance().trackShare(TrackingManager.ShareType.COPY_PASTE, true, true);
		}

		// get the path of the real file
		String realId;
		FileDto realFileDto = CacheManager.getInstance().getFileById(fileId);
		// A missing cache entry is only logged, and the share still goes ahead with realId set to
		// an empty string.
		if (realFileDto == null) {
			logger.error("shareTo", "Real file for ID " + fileId + " does not exists");
			realId = "";
		} else {
			realId = realFileDto.path;
		}

		switch (menuItem) {
		case R.id.shareSmsMenuItem:
		case R.id.shareEmailMenuItem:
		case R.id.shareSmsMenuItem2:
		case R.id.shareEmailMenuItem2:
			Intent i = new Intent(MyCo.getAppContext(), ShareActivity.class);
			// shareType is 1 for either SMS item and 2 for either email item. The file list holds
			// the one resolved path, and the activity is started for a result from the hosting
			// activity.
			i.putExtra("shareType", (menuItem == R.id.shareSmsMenuItem || menuItem == R.id.shareSmsMenuItem2 ? 1 : 2));
			ArrayList<String> files = new ArrayList<String>(Arrays.asList(realId));
			i.putStringArrayListExtra("shareFilesIds", files);
			getActivity().startActivityForResult(i, 54052);
			getActivity().overridePendingTransition(R.anim.push_up_in, R.anim.none);
			break;
		case R.id.copyPasteMenuItem:
		case R.id.copyPasteMenuItem2:
			// CopyToClipboardTask takes parallel arrays: one path and its matching type, "FILE".
			new CopyToClipboardTask((BaseActivity) getActivity(), new String[] { realId }, new String[] { "FILE" }).execute();
			break;
		case R.id.shareFacebookMenuItem:
		case R.id.shareFacebookMenuItem2:
			// Show a popup and share later
			PopupManager.getInstance().showPopup((BaseActivity) getActivity(), PopupType.LOADING);
			Thread t = new ShareToFacebookThread(OneFileViewMyCoFragment.this, fileId);
			t.start();
			break;
		default:
			logger.warn("shareTo", "Trying to share with the action '" + menuItem + "'. Doing nothing.");
		}
	}

	/**
	 * A successful share reruns onViewShown, so the info panel reloads its share list from the
	 * server.
	 */
	@Override
	public void onShareSuccess() {
		onViewShown();
	}

	@Override
	public void onShareError() {
		// Nothing
	}

	@Override
	public void onShareCancel() {
		// Nothing
	}

	/**
	 * Request code 1 is ignored entirely. Any other code goes to the parent first and then to the
	 * share helper's callback manager. The helper is created lazily through onImageLoaded if it
	 * does not exist yet.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 1) {
			super.onActivityResult(requestCode, resultCode, data);
			FacebookShareHelper helper = onImageLoaded();
			if (helper.getCallbackManager() != null) {
				shareHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Creates one FacebookShareHelper per fragment on first use and returns the same instance
	 * afterwards.
	 */
	private FacebookShareHelper onImageLoaded() {
		if (shareHelper == null) {
			shareHelper = new FacebookShareHelper(getActivity(), this);
		}
		return shareHelper;
	}

	// *****************************************************************************************************************
	// DialogListener
	// *****************************************************************************************************************
	@Override
	public void onDialogShow(PopupType popupType) {
		// Nothing
	}

	@Override
	public void onDialogDismiss(PopupType popupType) {
		// Nothing

	}

	@Override
	public void onDialogCancel(PopupType popupType) {
		// Nothing
	}

	/**
	 * Only positive buttons act. On the delete popup the positive button starts DeleteFileCaller;
	 * on the rename popup it validates the new name before renaming.
	 */
	@Override
	public void onDialogButton(DialogHolder holder, PopupType popupType, ButtonType buttonType) {
		if (popupType == PopupType.DELETE_ALERT) {
			if (buttonType == ButtonType.POSITIVE) {
				new DeleteFileCaller().execute();
			}
		} else if (popupType == PopupType.RENAME_ALERT) {
			if (buttonType == ButtonType.POSITIVE) {

				// The field holds only the stem. The extension taken from fileName goes to
				// RenameTask separately, so the user edits the name without seeing the extension.
				String newName = renameEditText.getText().toString();
				String extension = StorageUtils.getFileExtension(fileName);
				if (!"".equals(extension)) {
					logger.info("getRenameFilePopUp", "Rename file from '" + fileName + "' to '" + newName + "." + extension + "'");
				} else {
					logger.info("getRenameFilePopUp", "Rename file from '" + fileName + "' to '" + newName + "'");
				}

				// An empty name and a name with invalid characters are each refused with a toast,
				// reusing the folder-creation messages, and no rename task is started.
				if ("".equals(newName)) {
					CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.folderCreationEmptyName), Toast.LENGTH_LONG);
				} else if (CloudUtils.containsInvalidChars(newName)) {
					CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.folderCreationForbiddenChars),
							Toast.LENGTH_LONG);
				} else {
					// RenameTask receives the stem, the extension and the current FileDto, so it
					// renames the file bound at the time of the press.
					new RenameTask(getActivity(), newName, extension, file).execute();
				}
			}
		}
	}

	/**
	 * A new field is built each time the rename dialog is created. It is prefilled with the stem,
	 * fully selected, set as the dialog's listener, and the keyboard is forced to open with it.
	 */
	@Override
	public void onDialogCreated(Dialog dialog, PopupType popupType) {
		if (popupType == PopupType.RENAME_ALERT) {
			renameEditText = new EnterKeyEditText(this, getActivity());
			String nameWithoutExtension = StorageUtils.removeFileExtension(fileName);
			renameEditText.setText(nameWithoutExtension);
			// Selecting from 0 to the stem length means that typing replaces the whole old name.
			// This depends on fileName being set, either by the menu click or by onCreate's
			// restore.
			renameEditText.setSelection(0, nameWithoutExtension.length());
			((MessageDialog) dialog).setListener(renameEditText);
			((MessageDialog) dialog).setResult(false);
			renameEditText.setSelectAllOnFocus(true);
			renameEditText.setSingleLine();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			renameEditText.requestFocus();
			renameEditText.requestFocusFromTouch();
		}
	}

	// *****************************************************************************************************************
	// Other callbacks
	// *****************************************************************************************************************

	/**
	 * Saves the current file name and file, so that a rename still knows which file to rename
	 * after the fragment is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// fileName is stored even when null, while file is stored only when present. onCreate
		// checks each key separately to match.
		outState.putString("BundleFileName", fileName);
		if (file != null) {
			outState.putSerializable("BundleFile", file);
		}
	}

	/**
	 * Each value is restored only if its key was saved, so a missing key leaves whatever the
	 * constructor or bindCursor set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("BundleFileName")) {
				fileName = savedInstanceState.getString("BundleFileName");
			}
			if (savedInstanceState.containsKey("BundleFile")) {
				file = (FileDto) savedInstanceState.getSerializable("BundleFile");
			}
		}
	}

	// *****************************************************************************************************************
	// AbstractFileViewFragment methods implementations
	// *****************************************************************************************************************

	@Override
	protected List<FileInfoView> fetchFileInfos() {
		// Reads only the cache and builds the rows in order: header, name, optional legend, type,
		// music or photo/video details, dates, size, origin, folder, then a share section for
		// CLOUD files. Returns null when no file is bound. It runs on the refresh task's
		// background thread after the cache has been updated.
		List<FileInfoView> elem = new ArrayList<FileInfoView>();
		logger.trace("internalGetFileInfo", "Build file info for file '" + file + "'");

		if (file == null) {
			logger.error("internalGetFileInfo", "Current file is null");
			elem = null;
		} else {
			// retrieve the share and the legend from the cache, refreshed beforehand by the caller AsyncTask
			List<TaskDto> shareListDto = CacheManager.getInstance().findFileDtos(file.getId(), FileInfoDao.FileInfoType.SHARE);
			List<TaskDto> legendListDto = CacheManager.getInstance().findFileDtos(file.getId(), FileInfoDao.FileInfoType.LEGEND);

			String createDate = "";
			// A created date of 0 leaves the "added" row empty; any other value is formatted as
			// dd/MM/yyyy in the default locale and time zone.
			if (file.createdDate != 0) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				createDate = formatter.format(file.createdDate);
			}

			String fileSize = "";
			// A size of -1 marks an unknown size, and the size row is then empty.
			if (file.size != -1L) {
				fileSize = StorageUtils.formatFileSize(file.size);
			}

			elem.add(new ShortNameInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_title_info)));
			elem.add(new NameInfoView(StorageUtils.removeFileExtension(file.getName())));
			elem.add(new PlaceholderInfoView());
			// The legend row appears only when exactly one legend entry exists and its payload,
			// cast to String, is non-null and not empty. Two legend entries show none.
			if (legendListDto != null && legendListDto.size() == 1 && legendListDto.get(0).getPayload() != null && !"".equals((String) legendListDto.get(0).getPayload())) {
				elem.add(new NameInfoView((String) legendListDto.get(0).getPayload()));
				elem.add(new PlaceholderInfoView());
			}
			elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_type), StorageUtils.getFileExtension(file
					.getName())));
			if (file.type == MediaType.Music) {
				elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_artiste), file.getArtist()));
				elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_album), file.getAlbum()));
			}
			// Resolution is shown as width "x" height; for example, 1920 and 1080 give
			// "1920x1080".
			if (file.type == MediaType.Photo || file.type == MediaType.Video) {
				elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_resolution), (file.getWidth()
						+ "x" + file.getHeight())));
			}
			if (file.type == MediaType.Photo) {
				// Unlike the added date, a shooting date of 0 drops the row entirely instead of
				// showing an empty value.
				if (file.getShootingDate() != 0L) {
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
					String shootingDate = formatter.format(Long.valueOf(file.getShootingDate()));
					elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_shooting_date), shootingDate));
				}
			}
			elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_add_date), createDate));
			elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_size), fileSize));
			elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_origin), file.originDevice));

			// The folder row shows the path that the cache resolves from the parent id.
			String path = CacheManager.getInstance().getFolderPath(file.parentId);
			elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_folder), path));
			elem.add(new PlaceholderInfoView());

			// The share title is formatted with the list size, or 0 when the list is null. Each
			// SHARE-typed entry adds a name row, a date row and a typed separator, with its
			// payload cast to PagedEntriesDto.Entry.
			if (file.getSource() == Backend.CLOUD) {
				elem.add(new ShortNameInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_title_share,
						(shareListDto != null) ? shareListDto.size() : 0)));
				if (shareListDto != null) {
					for (TaskDto dto : shareListDto) {
						if (dto.getType() == FileInfoDao.FileInfoType.SHARE) {
							PagedEntriesDto.Entry shareEntry = (PagedEntriesDto.Entry) dto.getPayload();
							elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_share_name), shareEntry.name));
							elem.add(new TwoTextInfoView(MyCo.getAppContext().getString(R.string.singleFileView_info_share_date), shareEntry.date));
							elem.add(new PlaceholderTypedInfoView());
						}
					}
				}
			}
		}
		return elem;
	}

	/**
	 * Show pagination view and set the offline icon status
	 */
	@Override
	public void showPagination() {
		// The offline icon follows the file's offline state, and the origin icon is always shown
		// with the pagination.
		super.showPagination();
		setOfflineIconVisible(file.isOffline());
		setOriginIconVisible(true);
	}

	@Override
	public void hidePagination() {
		// Both icons are hidden together with the pagination.
		super.hidePagination();
		setOfflineIconVisible(false);
		setOriginIconVisible(false);
	}

	/**
	 * Set the visibility of offline icon
	 */
	private void setOfflineIconVisible(boolean visible) {
		// The icons are looked up in the fragment's inflated view. A layout without the view makes
		// this call do nothing.
		View view = this.view.findViewById(R.id.offline);
		if (view != null) {
			if (visible) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Set the visibility of origin icon
	 */
	private void setOriginIconVisible(boolean visible) {
		// The drawable is picked from the backend, hub for HUB and cloud otherwise, and it is set
		// even when the icon is being hidden.
		ImageView imageView = (ImageView) this.view.findViewById(R.id.origin);
		if (imageView != null) {
			if (visible) {
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
			if (file != null) {
				if (file.getSource() == Backend.HUB) {
					imageView.setImageDrawable(MyCo.getAppContext().getResources().getDrawable(R.drawable.ico_hub_onefileview));
				} else {
					imageView.setImageDrawable(MyCo.getAppContext().getResources().getDrawable(R.drawable.ico_cloud_onefileview));
				}
			}
		}
	}

	/**
	 * A new task starts on every show and replaces the field, which keeps only the newest task for
	 * onViewHidden to cancel. Nothing is refreshed while no file is bound.
	 */
	@Override
	public void onViewShown() {
		if (file != null) {
			refreshTask = new RefreshFileInfoTask();
			refreshTask.execute(file.getId());
		}
	}

	@Override
	public void onViewHidden() {
		// Calls cancelRefresh on the stored task; nothing happens before the first show.
		if (refreshTask != null) {
			refreshTask.cancelRefresh();
		}
	}

	/**
	 * Written by onViewShown and read by onViewHidden, both on the UI thread.
	 */
	private RefreshFileInfoTask refreshTask;

	/**
	 * Hides the controls before starting. In the background it refreshes file info and shares in
	 * the cache unless cancelled, then always rebuilds fileInfos. The controls are shown again
	 * either in onPostExecute or by cancelRefresh.
	 */
	private class RefreshFileInfoTask extends AsyncTask<String, Void, Void> {

		private String fileId;
		/**
		 * volatile because cancelRefresh sets it on the UI thread while doInBackground reads it on
		 * the worker thread.
		 */
		private volatile boolean cancelled = false;

		@Override
		protected void onPreExecute() {
			if (listener != null) {
				listener.onHideControls();
			}
		}

		@Override
		protected Void doInBackground(String... fileIds) {
			// refresh shares when view shown
			fileId = fileIds[0];
			// The flag is checked before each of the two cache updates, so a cancel that arrives
			// between them skips only the second one.
			if (!cancelled) {
				logger.trace("RefreshFileInfoTask", "[" + this + "]Get file info for file '" + fileId + "'  was not cancelled");
				CacheManager.getInstance().updateFileInfos(fileId);
			} else {
				logger.trace("RefreshFileInfoTask", "[" + this + "]Get file info for file '" + fileId + "'  was cancelled");
			}
			if (!cancelled) {
				logger.trace("RefreshFileInfoTask", "[" + this + "]Get shares for file '" + fileId + "'  was not cancelled");
				CacheManager.getInstance().shareFile(fileId);
			} else {
				logger.trace("RefreshFileInfoTask", "[" + this + "]Get shares for file '" + fileId + "'  was cancelled");
			}
			// get the file information from the cache and build the fileInfos
			fileInfos = fetchFileInfos();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// After cancel(false), AsyncTask calls onCancelled instead of this method, which is
			// why cancelRefresh shows the controls itself.
			onRefreshDone(result);
		}

		protected void onRefreshDone(Void result) {
			if (listener != null) {
				listener.onShowControls();
			}
		}

		public void cancelRefresh() {
			// Only a task that has not finished is cancelled, so the listener's onShowControls is not
			// signalled a second time after onRefreshDone has already run.
			if (getStatus() != Status.FINISHED) {
				logger.trace("RefreshFileInfoTask", "[" + this + "]Cancel refresh task from file '" + fileId + "'");
				cancelled = true;
				// cancel(false) does not interrupt the worker thread; the flag above is what skips
				// the remaining work, and AsyncTask then skips onPostExecute.
				cancel(false);
				// Remove the loading
				if (listener != null) {
					listener.onShowControls();
				}
			}
		}
	}

	// *****************************************************************************************************************
	// String representation
	// *****************************************************************************************************************
	@Override
	public String toString() {
		// Dumps the current cursor row next to the bound file, for logging.
		return getClass().getName() + " : " + "Cursor = {" + CloudUtils.dumpCursorRow(cursor) + "}, File = {" + file + "}";
	}

	// *****************************************************************************************************************
	// Tasks
	// *****************************************************************************************************************

	@Override
	public void onPageSelected(int position) {
		// Selecting page 1 starts a download before the parent handles the selection; any other
		// page goes only to the parent.
		if (position == 1) {
			downloadFile();
		}
		super.onPageSelected(position);
	}

	/**
	 * Download file task
	 */
	public void downloadFile() {
		// Describes a download into the device download folder, queues it in FileTransferManager
		// and then submits FileTransferCheckTask with the unique_keep_new policy. A bound file is
		// required, since its fields are read without a check.
		BaseActivity activity = (BaseActivity) getActivity();
		FileTransferDao transferfileDao = new FileTransferDao();
		transferfileDao.setAction(TransferCategory.Download);
		transferfileDao.setDestination(StorageUtils.getDownloadFolder(MyCo.getAppContext()));
		String fileId = file.path;
		// Only the first slash is removed; for example, "/a/b.jpg" becomes "a/b.jpg".
		if (fileId.startsWith("/")) {
			fileId = fileId.replaceFirst("/", "");
		}
		transferfileDao.setFileId(fileId);
		transferfileDao.setName(file.getName());
		transferfileDao.setSize(file.size);
		transferfileDao.setRemotePath(file.getCHubId());
		transferfileDao.setSource(file.getSource());
		transferfileDao.setUniverse(universe);
		transferfileDao.setFileType(file.type);
		if (file.getLocalThumb() != null) {
			// The thumbnail URI is the base storage path, a slash and the local thumb name, and it
			// is set only when a local thumb exists.
			transferfileDao.setThumbUri(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + file.getLocalThumb());
		}
		// set the file to transfer list
		FileTransferManager.getInstance().addFile(transferfileDao);

		AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(activity, false), TaskUniqueness.unique_keep_new, null);
	}

	/**
	 * Shows a loading popup and chooses the cursor: the search action's cursor when the view came
	 * from a search, otherwise the fragment's. It then sends a non-definitive delete for the file
	 * path. On success it updates the cache and selection, filters the cursor, and reports back on
	 * the UI thread.
	 */
	private class DeleteFileCaller extends AsyncTask<Void, Void, Boolean> {
		private Cursor cursor;
		private Cursor resultCursor = null;

		@Override
		protected void onPreExecute() {
			// Failures while showing the popup or getting the cursor are only logged, and cursor
			// may then stay null.
			try {
				PopupManager.getInstance().newPopupBuilder((BaseActivity) getActivity(), PopupType.LOADING).show();
				if (fromSearch) {
					cursor = ActionStackManager.getInstance().getCurrentAction().getFileCursor();
				} else {
					cursor = OneFileViewMyCoFragment.this.cursor;
				}
			} catch (Exception e) {
				logger.error("", "", e);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if (file == null) {
					logger.error("DeleteFileCaller", "File is null ! !");
					return false;
				} else {
					logger.debug("DeleteFileCaller", "Remove file " + file);
					DeleteContentsRequest request = new DeleteContentsRequest();

					List<String> lparam = new ArrayList<String>();
					lparam.add(file.path);
					request.setListParameter(ContentDeleteParams.contentIds, lparam);
					// The parameter is sent as the string "false", not a boolean.
					request.setParameter(ContentDeleteParams.definitively, "false");

					final DeleteContentDto ret = (DeleteContentDto) request.execute();
					// Any ids returned by the request are logged as failed deletes and make the
					// whole task report failure.
					if (ret.getItemIds().size() > 0) {
						StringBuffer buffer = new StringBuffer();
						for (String item : ret.getItemIds()) {
							buffer.append("'" + item + "',");
						}
						logger.error("DeleteFileCaller", "Error on delete content for id [" + buffer.toString() + "]");
						return false;
					} else {
						// Remove from cache
						CacheManager.getInstance().deleteFile(file.getId(), universe);
						SelectionManager.getInstance().deselectItemById(file.getId(), true);
						// Mark for deletion
						if (fromSearch || origin == ReturnSource.fromLastContent) {
							resultCursor = CacheProvider.filterCursor(cursor, file.getId());
						}
						return true;
					}
				}
			} catch (MediationBaseException e) {
				logger.error("", "", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDeleteDone(result);
		}

		protected void onDeleteDone(Boolean result) {
			// The loading popup is closed in both the success and the failure case.
			PopupManager.getInstance().closePopup((BaseActivity) getActivity(), PopupType.LOADING);
			if (result) {
				CloudUtils.showToastResource(R.string.deletedFile, Toast.LENGTH_LONG);

				ActionToStack as = ActionStackManager.getInstance().getCurrentAction();
				// For a search action, its file list is replaced by the filtered cursor and the
				// total is lowered by one; for example, 12 results become 11.
				if (as != null && as.getType() == ActionType.SEARCH) {
					as.setFilesFromCursor(resultCursor);
					as.setTotalFilesSearch(as.getTotalFilesSearch() - 1);
				}

				if (listener != null) {
					// The listener gets the cursor without the deleted file so it can show the
					// remaining results.
					listener.onCursorLoaded(resultCursor);
				}
			} else {
				CloudUtils.showToastResource(R.string.errorLabel, Toast.LENGTH_LONG);
			}
		}
	}
}
