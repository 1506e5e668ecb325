/*
 * Video variant of the media sync settings screen: it supplies SyncParamMediaActivity with the
 * video title, the Video sync scope, the info and description strings, and the Video media filter.
 */
package com.orange.fr.cloudorange.common.activities;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.model.MediaFilter;
import com.orange.fr.cloudorange.common.model.SyncScope;

//Video synchronization
public class SyncParamVideoActivity extends SyncParamMediaActivity {

    @Override
    //////////// Protected Methods ////////////
    protected String getActionBarTitle() {
        return getString(R.string.synchroParamMesVideosTitle);
    }

    @Override
    protected SyncScope getSyncType() {
        return SyncScope.Video;
    }

    @Override
    protected String getWebInfoText() {
        return getResources().getString(R.string.videoInfoLabel);
    }

    @Override
    protected String getMediaDescription() {
        return getResources().getString(R.string.videoDescriptionTitle);
    }

    @Override
    protected MediaFilter getMediaType() {
        return MediaFilter.Video;
    }

}
