/*
 * Screen for the automatic photo or video sync settings. loadSyncData reads the running flag and
 * network mode from SynchroParamsManager, and runSyncAction writes them back. The sync toggle
 * shows or hides the network and information layouts and a MediaSelectionView through onResume and
 * onSynchroChanged. That view is built only while the ExistingMediaRecovered preference for the
 * sync type is false, and it offers to upload media already on the device. Its item count comes
 * from MediaItemProvider once storage permission is granted, or from the bundle the gallery
 * returns in onActivityResult. Subclasses supply the sync scope, the media filter and the texts.
 */
package com.orange.fr.cloudorange.common.activities;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.NetworkPolicy;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.SyncScope;
import com.orange.fr.cloudorange.common.support.FileTransferManager;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.support.UserJourneyManager;
import com.orange.fr.cloudorange.common.providers.MediaItemProvider;
import com.orange.fr.cloudorange.common.services.sync.engine.SynchroParamsManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.utilities.PermissionUtils;
import com.orange.fr.cloudorange.common.views.MediaSelectionView;
import com.orange.sync.fr.types.NetworkMode;

public abstract class SyncParamMediaActivity extends SyncParamActivity implements SyncParamActivity.SynchroListener {

	private final static AppLogger log = AppLogger.forClass(SyncParamMediaActivity.class);
	
    /**
     * Visible only while sync is enabled; onResume and onSynchroChanged both switch it.
     */
    protected View movingLayout;
    private CheckBox syncCheckBox;
	/**
	 * Stays null when existing media were already recovered, so the methods that use it check for
	 * null first.
	 */
	private MediaSelectionView mediaSelectionView;
    private LinearLayout movingContainer;
	/**
	 * Extras returned by the gallery: they hold "selectedItemCount", are sent back to the gallery
	 * as "selectionState" and are passed to addExistingMediaTransfers.
	 */
	private Bundle savedSelection = null;
	/**
	 * Sent to the gallery as "allSelected" only until a selection has come back.
	 */
	boolean allSelected = true;
	boolean initialFlag = true;
	
	/**
	 * Text shown in issueFromView when the screen is created.
	 */
	protected abstract String getMediaDescription();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen so that a change of the sync toggle reaches onSynchroChanged.
        setListener(this);

        movingLayout = findViewById(R.id.movingNetworkLayout);

        movingContainer = (LinearLayout) findViewById(R.id.movingContainer);
        issueFromView.setText(getMediaDescription());
        issueFromView.setVisibility(View.VISIBLE);
        informationsLayout.setVisibility(View.VISIBLE);

        syncCheckBox = (CheckBox) findViewById(R.id.checkboxId);
        syncCheckBox.setVisibility(View.VISIBLE);
        // The flag is keyed by the sync type's name and defaults to false, so the existing-media
        // offer appears until the flag is stored as true.
        boolean existingMediaRecovered = PreferencesManager.getInstance().getBoolean(PreferenceKey.ExistingMediaRecovered,
        		getSyncType().toString(), false);

        if (!existingMediaRecovered) {
	        log.debug("onCreate", "Existing Media files not already recovered");
	        mediaSelectionView = new MediaSelectionView(this, getSyncType(), new GalleryLauncherListener(getSyncType()));
	        
	        // Without a gallery result, the count covers every item of the media type, which needs
	        // storage permission. Otherwise permission is requested with code 1, and
	        // onRequestPermissionsResult finishes this setup.
	        if (savedSelection == null) {
		        if( PermissionUtils.hasAllPermissions(this, PermissionUtils.storagePermissions)) {
		        	mediaSelectionView.setItemCount(MediaItemProvider.getInstance().countItems(getMediaType()));
		        } else {
			        PermissionUtils.requestPermissions(this, PermissionUtils.storagePermissions, 1);
		        }
	        } else {
	            mediaSelectionView.setItemCount(savedSelection.getInt("selectedItemCount"));
	        }
	        // Inserted just before the container's last child, and only when sync is on and there
	        // is at least one item to offer.
	        if (isSynchroEnabled() && (mediaSelectionView.getItemCount() > 0)) {
		        movingContainer.addView(mediaSelectionView, movingContainer.getChildCount() - 1);
		        mediaSelectionView.setRetrieveExisting(true);
	        }
        }
    }
    
    /**
     * Filter used both to count local items and as the gallery's "type" extra.
     */
    protected abstract MediaFilter getMediaType();
    
	@Override
	protected boolean allowsNetworkChoice() {
		return isSynchroEnabled();
	}
	
	@Override
	protected String onShowControls() {
		return getString(R.string.syncAutoLabel);
	}
	
	@Override
	protected void loadSyncData() {
        // The running flag drives the sync toggle.
        syncAccount = SynchroParamsManager.getInstance().getItemParameterWithDefaults(getSyncType());
        setNetworkMode(syncAccount.getNetworkMode());
        setSynchroEnabled(syncAccount.isRunning());
	}

	@Override
	protected void runSyncAction() {
		// Stores the toggle and the network choice: ALL maps to WifiAnd3G and any other mode to
		// WifiOnly. Disabling sync also stops the media transfer threads. The existing-media step
		// runs after the sync screen is opened, and only if the selection view exists.
		syncAccount.setRunning(isSynchroEnabled());
		if (!isSynchroEnabled())
			FileTransferManager.getInstance().stopMediaThreads();
		syncAccount.setNetworkMode(getNetworkMode() == NetworkMode.ALL ? NetworkPolicy.WifiAnd3G : NetworkPolicy.WifiOnly);
		SynchroParamsManager.getInstance().saveItemParameter(syncAccount);
		openSyncActivity();
    	if (mediaSelectionView == null) return;
		if (isSynchroEnabled() && mediaSelectionView.isSelectionChecked()) {
	        // The limit is the filesUploadMax string resource parsed as an integer. With a limit
	        // of 1000, 500 selected items are queued, while 1500 only produce the toast.
	        if (mediaSelectionView.getItemCount() <= Integer.valueOf(getResources().getString(R.string.filesUploadMax))) {
				log.debug("saveParameter", "Syncho auto is activated and existing media selection is checked => Start existing media recovery");
	            // The two flags pick photo or video from the scope. savedSelection is null if the
	            // gallery was never opened or never returned OK.
	            FileTransferManager.getInstance().addExistingMediaTransfers(getSyncType() == SyncScope.Photo
	            		, getSyncType() == SyncScope.Video,
	                    savedSelection,
	                    savedSelection);
	        } else {
	            CloudUtils.showToastResource(R.string.uploadExistingFilesCountLimitExceeded, Toast.LENGTH_LONG);
	        }
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // Visibility mirrors the sync state on each resume, as onSynchroChanged does on each
        // toggle.
        if (isSynchroEnabled()) {
            movingLayout.setVisibility(View.VISIBLE);
            informationsLayout.setVisibility(View.VISIBLE);
            if (mediaSelectionView != null)
            	mediaSelectionView.setVisibility(View.VISIBLE);
        } else {
            movingLayout.setVisibility(View.GONE);
            informationsLayout.setVisibility(View.GONE);
            if (mediaSelectionView != null)
            	mediaSelectionView.setVisibility(View.GONE);
        }

        // LayoutTransition needs API 11. A new transition is set on every resume: 200 ms for
        // changing, 300 ms for change-appearing, 100 ms for disappearing, and no start delays.
        if (Build.VERSION.SDK_INT >= 11) {
            LinearLayout container = (LinearLayout) findViewById(R.id.movingNetworkLayout);
            LayoutTransition transitioner = new LayoutTransition();

            transitioner.setDuration(LayoutTransition.CHANGING, 200);

            transitioner.setDuration(LayoutTransition.CHANGE_APPEARING, 300);
            transitioner.setDuration(LayoutTransition.DISAPPEARING, 100);
            transitioner.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            transitioner.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            transitioner.setStartDelay(LayoutTransition.CHANGING, 0);
            transitioner.setStartDelay(LayoutTransition.APPEARING, 0);
            transitioner.setStartDelay(LayoutTransition.DISAPPEARING, 0);

            container.setLayoutTransition(transitioner);
        }
	}

    @Override
    public void onSynchroChanged(boolean checked) {
        if (checked) {
        	movingLayout.setVisibility(View.VISIBLE);
            informationsLayout.setVisibility(View.VISIBLE);
            if (mediaSelectionView != null)
            	mediaSelectionView.setVisibility(View.VISIBLE);
        } else {
        	movingLayout.setVisibility(View.GONE);
            informationsLayout.setVisibility(View.GONE);
            if (mediaSelectionView != null)
            	mediaSelectionView.setVisibility(View.GONE);
        }
        // The offer comes back only when sync is on, no media thread is already running for this
        // scope and there are items. In every other case the view drops its retrieve flag and
        // leaves the container.
        if (checked	&& (mediaSelectionView != null)
        				&& !FileTransferManager.getInstance().isMediaThreadAlive(getSyncType()) && (mediaSelectionView.getItemCount() > 0)) {
            mediaSelectionView.setRetrieveExisting(true);
            movingContainer.addView(mediaSelectionView, movingContainer.getChildCount() - 1);
        } else if (mediaSelectionView != null) {
        	mediaSelectionView.setRetrieveExisting(false);
            movingContainer.removeView(mediaSelectionView);
        }
    }

    @Override
    protected boolean isSyncAllowed() {
		// Media sync has no further precondition.
		return true;
	}
		
	@Override
	protected String onRefresh()  { return getString(R.string.synchroTitleLabel); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result replaces the saved selection. A cancelled gallery keeps the previous
        // selection and count.
        if (resultCode == Activity.RESULT_OK) {
            savedSelection = new Bundle(data.getExtras());
            if (mediaSelectionView != null)
            	mediaSelectionView.setItemCount(savedSelection.getInt("selectedItemCount"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Click handler given to the MediaSelectionView. It opens the gallery so the user can pick
     * existing items, unless the account is read-only, in which case only a toast is shown.
     */
    public class GalleryLauncherListener implements View.OnClickListener {
        SyncScope scope;
        
        public GalleryLauncherListener(SyncScope scope) {
            this.scope = scope;
        }

        @Override
        public void onClick(View view) {
            TrackingManager.getInstance().trackViewGallery(scope);
            if (UserJourneyManager.getInstance().isReadOnly(false)) {
                CloudUtils.showToastResource(R.string.dcoMigrationLimitationToast, Toast.LENGTH_LONG);
            } else {
                Intent gallery = new Intent(SyncParamMediaActivity.this, MSGalleryActivity.class);
                gallery.putExtra("type", getMediaType());
                gallery.putExtra("SyncSelection", true);
                gallery.putExtra("flatSelection", true);
                gallery.putExtra("startAuto", false);
                // The first launch sends the all-selected flag; later launches send the previous
                // selection back so the gallery can restore it.
                if (savedSelection == null)
                    gallery.putExtra("allSelected", allSelected);
                else
                    gallery.putExtra("selectionState", savedSelection);
                // onActivityResult handles the result without checking this request code.
                startActivityForResult(gallery, 0x01);
                overridePendingTransition(R.anim.push_up_in, R.anim.none);
            }
        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// 1 is the storage permission request made in onCreate
		if( requestCode == 1 ) {
			// If granted, this repeats the onCreate count and insertion. If refused, the user is
			// told why and leaves through openSyncActivity.
			if (PermissionUtils.allGranted(grantResults)) {
				mediaSelectionView.setItemCount(MediaItemProvider.getInstance().countItems(getMediaType()));
				if (isSynchroEnabled() && (mediaSelectionView.getItemCount() > 0)) {
					movingContainer.addView(mediaSelectionView, movingContainer.getChildCount() - 1);
					mediaSelectionView.setRetrieveExisting(true);
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.storage_permission_needed), Toast.LENGTH_SHORT).show();
				openSyncActivity();
			}
		} else {
			// Other request codes go to the parent.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
