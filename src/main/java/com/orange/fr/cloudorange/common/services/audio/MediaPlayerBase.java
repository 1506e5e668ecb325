/*
 * Defines the playback contract that AndroidMediaPlayer and VlcPlayer both implement, so callers
 * can drive either engine the same way. It keeps the context and the view that receives load and
 * error callbacks, and subclasses read the view directly.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.orange.fr.cloudorange.common.views.PagerStateListener;

import java.io.IOException;
import java.util.HashMap;

public abstract class MediaPlayerBase {

    protected Context context;

    protected PagerStateListener view;

    public MediaPlayerBase(Context context, PagerStateListener view) {
        this.context = context;
        this.view = view;
    }

    public abstract void reset();

    public abstract void setDataSource(Context context, Uri uri) throws IOException;

    public abstract void setDataSourceWithHeaders(Context context, Uri uri, HashMap<String, String> headers) throws IOException;

    public abstract void prepareAsync();

    public abstract boolean isPlaying();

    /**
     * Positions and durations are in milliseconds, which ProgressUpdater divides by 1000 to get
     * seconds.
     */
    public abstract long getPosition();

    public abstract long getDuration();

    public abstract void setBufferingListener(MediaPlayer.OnBufferingUpdateListener bufferListener);

    public abstract void play();

    public abstract void pause();

    public abstract void setAudioStreamType(int streamType);

    public abstract void stop();
}
