/*
 * Click handler for the music play button. When the view is not playing, it records a play and
 * checks availability. If the click is allowed, it binds the player controls, hides the play icon
 * and sends a Play command.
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

class MusicPlayClickListener implements View.OnClickListener {
    final OneFileViewMyCoMusicFragment fragment;

    MusicPlayClickListener(OneFileViewMyCoMusicFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        boolean playing = ((GalleryMusicView) this.fragment.view).isPlaying();
        if (!playing) {
            TrackingManager.getInstance().trackPlay();
        }
        // The availability check applies only when starting. If the view is already playing, the
        // click always takes the else branch, even offline. Starting is refused only when the
        // network is down and the offline copy is not ready.
        if ((!playing) && (!NetworkHelper.isNetworkAvailable()) && (!OfflineFileManager.getInstance().getOfflineStatus(this.fragment.file.getId()).isReady())) {
            CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
        } else {
            ((GalleryMusicView) this.fragment.view).bindViews(this.fragment.playButton, this.fragment.progressBar, this.fragment.timeText, this.fragment.totalTimeText);
            // imagePlay may be null, so it is hidden only when present.
            if (this.fragment.imagePlay != null)
                this.fragment.imagePlay.setVisibility(View.GONE);
            // The callback is optional. Without one, the view is still bound and the icon hidden,
            // but no Play command is sent.
            if (this.fragment.callback != null)
                this.fragment.callback.onCommand(VideoControlListener.VideoCommand.Play);
        }
    }
}
