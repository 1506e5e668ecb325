/*
 * Implements MediaPlayerBase on libVLC. The data source setters only store the URI, and
 * prepareAsync builds a fresh VLC player for it on every call and starts playing at once. VLC
 * events then reach the view through a nested listener that maps them to onLoadStarted,
 * onLoadFinished and onPageChanged, and a buffering flag shared with that listener keeps a resume
 * after pause from announcing a new load. Without a library instance, prepareAsync does nothing
 * and reset reports onLoadFailed.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.orange.fr.cloudorange.common.exceptions.LibraryException;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;
import com.orange.fr.cloudorange.common.views.PagerStateListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class VlcPlayer extends MediaPlayerBase implements LibVLC.OnNativeCrashListener {
    private MediaPlayer vlcPlayer = null;

    /**
     * Stays null when the library could not be obtained; prepareAsync checks it, and reset may
     * fetch it again.
     */
    private LibVLC libVlc;

    private static final AppLogger logger = AppLogger.forClass(VlcPlayer.class);

    /**
     * True after a Paused event until the next Playing, Stopped, error or end event, or until a
     * new prepareAsync.
     */
    private boolean buffering;

    /**
     * Created once for each VlcPlayer and attached to every new VLC player that prepareAsync
     * builds.
     */
    private MediaPlayer.EventListener eventListener = new VlcEventListener(this);

    private android.net.Uri uri;

    public VlcPlayer(Context context, PagerStateListener view) {
        super(context, view);

        this.context = context;

        try {
            libVlc = VlcLibraryManager.getInstance().getLibVlcInstance();

            LibVLC.setOnNativeCrashListener(this);

        } catch (LibraryException e) {
            logger.error("",e);
            if (e.getErrorType() == LibraryException.LibraryErrorType.LIB_NOT_DOWNLOADED) {
                FileTransferServiceManager.clearConnection().createConnection();
            }
        }

    }

    /**
     * A native crash is reported to the view with the same codes as a VLC EncounteredError event.
     */
    @Override
    public void onNativeCrash() {
        if (view != null) {
            this.view.onPageChanged(-288, -1);
        }
    }

    /**
     * Clears the crash listener first and sets it again only when no VLC player exists yet and the
     * library is downloaded, in which case the instance is fetched again.
     */
    @Override
    public void reset() {

        LibVLC.setOnNativeCrashListener(null);

        if (vlcPlayer == null && VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.DOWNLOADED) {
            //Au cas au l'initialisation s'était mal passée la première fois
            try {
                libVlc = VlcLibraryManager.getInstance().getLibVlcInstance();

                LibVLC.setOnNativeCrashListener(this);

            } catch (LibraryException e) {
                logger.error("",e);
            }
        }
        // An existing player is only stopped, not released, until the next prepareAsync replaces
        // it. With no player yet, the view gets onLoadFailed, and a toast is shown while the
        // library is still downloading.
        if (vlcPlayer != null) {
            vlcPlayer.stop();
        } else {
            if (view != null) {
                view.onLoadFailed();
            }
            if (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == VlcLibraryManager.LibVlcStatus.DOWNLOADING) {
                CloudUtils.showToastMessage("Chargement de la librairie vlc en cours", Toast.LENGTH_LONG);
            }
        }

    }

    /**
     * Only the URI is kept here and in the variant with headers; neither the context nor the
     * headers reach VLC.
     */
    @Override
    public void setDataSource(Context context, Uri uri) {
        this.uri = uri;
    }

    @Override
    public void setDataSourceWithHeaders(Context context, Uri uri, HashMap<String, String> headers) {
        this.uri = uri;
    }

    @Override
    public void stop() {
        if (view != null) {
            view.onPageChanged(-1, -25);
        }
    }

    /**
     * Each call tears down the previous VLC player, detaching the shared listener before stop and
     * release, and then plays the stored URI on a new one. Any exception is logged and swallowed,
     * which leaves the view without a callback.
     */
    @Override
    public void prepareAsync() {

        try {
            if (libVlc != null) {
                if (vlcPlayer != null) {
                    vlcPlayer.setEventListener(null);
                    vlcPlayer.stop();
                    vlcPlayer.release();
                }
                vlcPlayer = new MediaPlayer(libVlc);
                // The old player's Stopped event is not heard once it is released.
                buffering = false;
                vlcPlayer.setEventListener(eventListener);

            /* Create a new media */
                Media m = new Media(libVlc, uri);
                vlcPlayer.setMedia(m);
                m.release();

                // Playback starts here, and the view's onLoadStarted arrives later with the
                // Playing event.
                vlcPlayer.play();
            }

        } catch (Exception e) {
            logger.error("prepareAsync", "Error when preparing VLC player", e);
        }

    }

    /**
     * Before the first prepareAsync, these getters report not playing and zero.
     */
    @Override
    public boolean isPlaying() {
        return vlcPlayer != null && vlcPlayer.isPlaying();
    }

    @Override
    public long getPosition() {
        return vlcPlayer != null ? vlcPlayer.getTime() : 0;
    }

    @Override
    public long getDuration() {
        return vlcPlayer != null ? vlcPlayer.getLength() : 0;
    }

    @Override
    public void setBufferingListener(android.media.MediaPlayer.OnBufferingUpdateListener bufferListener) {
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    /**
     * Play and pause do nothing before the first prepareAsync.
     */
    @Override
    public void play() {
        if (vlcPlayer != null) {
            vlcPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (vlcPlayer != null) {
            vlcPlayer.pause();
        }
    }

    /**
     * Holds its VlcPlayer through a weak reference, so the registered listener does not keep the
     * player alive; events that arrive after the player is collected are dropped.
     */
    private static class VlcEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer> playerRef;

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event) event);
        }

        public VlcEventListener(VlcPlayer player) {
            playerRef = new WeakReference<VlcPlayer>(player);
        }

        public void handleEvent(MediaPlayer.Event event) {

            VlcPlayer player = playerRef.get();
            if (player == null) {
                return;
            }
            switch (event.type) {
                // Example: the events Playing, Paused, Playing give only one onLoadStarted,
                // because Paused sets the flag and the second Playing only clears it.
                case MediaPlayer.Event.Paused:
                    player.buffering = true;
                    break;
                case MediaPlayer.Event.Stopped:
                    player.buffering = false;
                    break;
                case MediaPlayer.Event.EncounteredError:
                    if (player.view != null) {
                        player.view.onPageChanged(-288,-1);
                    }
                    player.buffering = false;
                    break;
                case MediaPlayer.Event.EndReached:
                    if (player.view != null) {
                        player.view.onLoadFinished();
                    }
                    player.buffering = false;
                    break;
                case MediaPlayer.Event.Playing:
                    if (player.view != null && ! player.buffering) {
                        player.view.onLoadStarted();
                    }
                    player.buffering = false;
                    break;
                default:
                    break;
            }
        }
    }


}
