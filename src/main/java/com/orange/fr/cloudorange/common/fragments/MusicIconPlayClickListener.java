/*
 * Click handler for the large play icon over a music item. It records a play event, then refuses
 * with a toast when neither the network nor a ready offline copy is available. Otherwise it hides
 * the icon and binds the music view's playback controls.
 */
package com.orange.fr.cloudorange.common.fragments;

import android.view.View;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.support.NetworkHelper;
import com.orange.fr.cloudorange.common.support.OfflineFileManager;
import com.orange.fr.cloudorange.common.support.TrackingManager;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.views.GalleryMusicView;

class MusicIconPlayClickListener implements View.OnClickListener {
    final OneFileViewMyCoMusicFragment fragment;

    MusicIconPlayClickListener(OneFileViewMyCoMusicFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        TrackingManager.getInstance().trackPlay();
        OneFileViewMyCoMusicFragment.musicLogger.debug("iconPlay onClick");
        // Playback is blocked only when both are missing: no network and no ready offline copy.
        // Tracking has already run, so blocked attempts are still counted.
        if ((!NetworkHelper.isNetworkAvailable()) && (!OfflineFileManager.getInstance().getOfflineStatus(this.fragment.file.getId()).isReady())) {
            CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
            return;
        }
        this.fragment.imagePlay.setVisibility(View.GONE);
        ((GalleryMusicView) this.fragment.view).bindViews(this.fragment.playButton, this.fragment.progressBar, this.fragment.timeText, this.fragment.totalTimeText);
    }
}
