/*
 * Photo variant of the media sync settings. It supplies the title, info and description strings,
 * and binds the parent to SyncScope.Photo and MediaFilter.Photo. These values drive item counting,
 * the gallery launch and the photo/video transfer flags.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.SyncScope;

public class SyncParamPhotoActivity extends SyncParamMediaActivity {
	
	@Override
	protected String getActionBarTitle() { return getString(R.string.synchroParamMesPhotosTitle); }

	@Override
	protected SyncScope getSyncType() { return SyncScope.Photo; }

	@Override
	protected String getWebInfoText() { return getResources().getString(R.string.photoInfoLabel); }

	@Override
	protected String getMediaDescription() { return getResources().getString(R.string.photoDescriptionTitle); }
	
	@Override
	protected MediaFilter getMediaType() { return MediaFilter.Photo; }
}
