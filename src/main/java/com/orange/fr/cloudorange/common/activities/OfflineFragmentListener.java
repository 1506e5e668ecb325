/*
 * Callbacks from the list fragment of the offline screen, all acting on the OfflineActivity passed
 * in. A file tap opens it in OneFileViewActivity. A row menu action first makes that row the only
 * checked item, then asks to confirm removing it from offline, jumps to its parent folder in the
 * tree view, or, when online, queues a download and starts a transfer check. A section change
 * recounts the checked rows and refreshes the action mode's select button text; folder selection
 * and loading changes do nothing.
 */
package com.orange.fr.cloudorange.common.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.dao.FileTransferDao;
import com.orange.fr.cloudorange.common.dto.FileDto;
import com.orange.fr.cloudorange.common.dto.FolderDto;
import com.orange.fr.cloudorange.common.dto.CloudItem;
import com.orange.fr.cloudorange.common.model.Backend;
import com.orange.fr.cloudorange.common.model.NodeKind;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.ListEvent;
import com.orange.fr.cloudorange.common.model.ReturnSource;
import com.orange.fr.cloudorange.common.model.TransferCategory;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.fragments.UniversFragment;
import com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks;
import com.orange.fr.cloudorange.common.support.ActionStackManager;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.AsyncTaskManager;
import com.orange.fr.cloudorange.common.support.SortManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.dialog.PopupManager;
import com.orange.fr.cloudorange.common.login.FileTransferCheckTask;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.ListViewCheckHelper;
import com.orange.fr.cloudorange.common.utilities.StorageUtils;

import java.util.ArrayList;

/**
 * {@link com.orange.fr.cloudorange.common.fragments.UniversFragmentCallbacks} listener specific for {@link OfflineActivity}
 *
 * @see OfflineActivity
 */
class OfflineFragmentListener implements UniversFragmentCallbacks {
    private final OfflineActivity activity;

    public OfflineFragmentListener(OfflineActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFolderSelected(FolderDto folder) {
        //nothing to do here
    }

    @Override
    public void onFileAction(int position, FileDto fileDto) {

        // These string keys are the contract with OneFileViewActivity; the file is passed only by
        // id, in the MY_DISK universe, marked as opened from the offline view and not from search.
        Intent intent = new Intent(this.activity, OneFileViewActivity.class);
        // put in intent file information needed by OneFileViewActivity
        intent.putExtra("BundleDataSourceType", ItemOrigin.MyCo);
        intent.putExtra("BundleFromSearch", false);
        intent.putExtra("BundleCurrentFileID", fileDto.getId());
        intent.putExtra("BundleUniverse", Universe.MY_DISK);
        intent.putExtra("BundleOrigin", ReturnSource.fromOfflineView);

        this.activity.startActivity(intent);
        this.activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onMenuItemSelected(MenuItem item, CloudItem itemDto) {
        // Every menu action works on checkedItems, so it is replaced by a one-item list. Any
        // earlier multi-selection is dropped.
        this.activity.checkedItems = new ArrayList<>();
        this.activity.checkedItems.add(itemDto);

        // Removing from offline only opens a DELETE_ALERT popup here, with message and title
        // passed in that order; nothing is removed in this method.
        if (item.getItemId() == R.id.detagOffline) {
            Resources res = this.activity.getResources();
            String message = res.getString(R.string.detagOfflineFileMessage);
            String title = res.getString(R.string.confirmationLabel);
            PopupManager.getInstance().showPopupWithArgs(this.activity, PopupManager.PopupType.DELETE_ALERT, false, true, new String[]{message, title});
        }else if (item.getItemId() == R.id.parentFolderMenuItem) {
            TrackingManager.getInstance().trackParentDirectory(true);
            // The action stack moves to the parent folder before the tree screen starts, and this
            // activity is finished so Back does not return to it.
            ActionStackManager.getInstance().goToIdFolder(itemDto.parentId, Universe.MY_DISK);
            Intent intent = new Intent(this.activity, UniversFragmentActivity.class);
            // HUB items open the hub tree tab; every other backend opens the cloud tree tab.
            if(itemDto.getSource()==Backend.HUB){
                intent.putExtra("BundleCurrentTab", "univers.treeViewHub");
            } else {
                intent.putExtra("BundleCurrentTab", "univers.treeViewCloud");
            }
            this.activity.startActivity(intent);
            this.activity.finish();
        }else {
            // Any other action needs the network: offline, only a toast is shown. Online, only the
            // download id is acted on; other ids do nothing.
            if (!NetworkHelper.isNetworkAvailable()) {
                CloudUtils.showToastMessage(this.activity.getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
            } else {
                if (item.getItemId() == R.id.download) {
                    // Download treats the item as a file, so itemDto must be a FileDto here.
                    FileDto file = (FileDto) itemDto;

                    FileTransferDao dao = new FileTransferDao();
                    dao.setAction(TransferCategory.Download);
                    dao.setSource(file.getSource());
                    // The remote path is the file's getCHubId value, while the file id comes from
                    // its path below.
                    dao.setRemotePath(file.getCHubId());
                    dao.setDestination(StorageUtils.getDownloadFolder(this.activity));
                    String fileId = file.path;
                    // Only the first leading slash is stripped: "/a/b.jpg" becomes "a/b.jpg" and
                    // "//a" becomes "/a". replaceFirst takes a regex, but "/" has no special
                    // meaning in one.
                    if (fileId.startsWith("/")) {
                        fileId = fileId.replaceFirst("/", "");
                    }
                    dao.setFileId(fileId);
                    dao.setName(file.getName());
                    dao.setSize(file.size);
                    dao.setFileType(file.type);
                    // The universe is whatever the action stack holds now, not necessarily
                    // MY_DISK.
                    dao.setUniverse(ActionStackManager.getInstance().getCurrentUniverse());

                    // A thumb URI is set only when a local thumb exists, built as base path plus
                    // "/" plus that thumb name.
                    if (file.getLocalThumb() != null) {
                        dao.setThumbUri(StorageUtils.getBasePath(MyCo.getAppContext()) + "/" + file.getLocalThumb());
                    }

                    FileTransferManager.getInstance().addFile(dao);

                    // The check task is launched only after addFile, so the new entry is already
                    // queued when it starts.
                    AsyncTaskManager.getInstance().execute(new FileTransferCheckTask(this.activity, false), AsyncTaskManager.TaskUniqueness.unique_keep_new, null);

                }
            }
        }
    }

    @Override
    public void onSortChanged(ListEvent event) {
        // Every event is logged under the tag onEmptyViewDisplayed; only UpdateListFolderEnd is
        // tracked as a validated sort, with SortManager's current option and order.
        OfflineActivity.logger.info("onEmptyViewDisplayed", "Empty view displayed : " + event);
        if (event == ListEvent.UpdateListFolderEnd) {
            TrackingManager.getInstance().trackSortValidated(SortManager.getInstance().getSortOptionChoice(), SortManager.getInstance().getSortOrderChoice());
        }
    }

    @Override
    public void onSectionChanged(UniversFragment universFragmentWithListView, int universe, NodeKind checkboxMode, boolean isActionModeAvailable) {
        // Maj compteur checkbox
        this.activity.checkedItems = ListViewCheckHelper.getCheckedItems(this.activity.universFragment.getListView());
        int count = this.activity.checkedItems.size();

        // Only a live action mode gets its button updated. setupSelectButton is called even when
        // select_btn is not found, so it may receive null; only the text update is guarded.
        if (this.activity.actionMode != null) {
            View customView = this.activity.actionMode.getCustomView();

            Button selectBtn = (Button) customView.findViewById(R.id.select_btn);

            this.activity.setupSelectButton(selectBtn, count);
            if (selectBtn != null) {
                // For count 3 the plural resource is formatted with 3; zero uses its own string
                // instead of the plural.
                if (count != 0) {
                    selectBtn.setText(this.activity.getResources().getQuantityString(R.plurals.universSelectedItems, count, count));
                } else {
                    selectBtn.setText(R.string.universSelectedItemsZero);
                }
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean status) {

    }
}
