/*
 * Click handler for the video play button. When the view is not playing, it records a play and
 * refuses with a toast if neither the network nor a ready offline copy is available. Otherwise it
 * enables playback, toggles the video view, hides the play image and sends a Play command.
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
import com.orange.fr.cloudorange.common.views.OneFileViewVideoView;

class VideoPlayClickListener implements View.OnClickListener {
    final OneFileViewMyCoVideoFragment fragment;

    VideoPlayClickListener(OneFileViewMyCoVideoFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        boolean playing = ((OneFileViewVideoView) this.fragment.view).isPlaying();
        if (!playing) {
            TrackingManager.getInstance().trackPlay();
        }
        // When the view is already playing, the check is skipped and the click still toggles
        // playback, so the same button reaches togglePlayback in both states.
        if ((!playing) && (!NetworkHelper.isNetworkAvailable()) && (!OfflineFileManager.getInstance().getOfflineStatus(this.fragment.file.getId()).isReady())) {
            CloudUtils.showToastMessage(MyCo.getAppContext().getString(R.string.unavailableFunctionMessage), Toast.LENGTH_LONG);
        } else {
            // The flag is set on every allowed click, before togglePlayback runs, and this
            // listener never sets it back to false.
            this.fragment.playbackEnabled = true;
            ((OneFileViewVideoView) this.fragment.view).togglePlayback();
            // playImage may be null. It is hidden only when present.
            if (this.fragment.playImage != null)
                this.fragment.playImage.setVisibility(View.GONE);
            if (this.fragment.callback != null)
                this.fragment.callback.onCommand(VideoControlListener.VideoCommand.Play);
        }
    }
}
