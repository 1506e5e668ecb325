/*
 * Plays a video through LibVLC on a SurfaceView that fills this centered container. load() builds
 * a fresh player through createPlayer(), which first releases any previous one. It then takes a
 * LibVLC instance from VlcLibraryManager, creates a MediaPlayer, attaches its video output to the
 * surface and sets the media. Playback starts only when play() is called. PlayerEventListener
 * keeps the shared paused flag in step with player events, and on each Playing event it reapplies
 * savedTime, which pause() and seekTo() record. onNewLayout stores the size VLC reports and
 * resizes the surface to fit the screen while keeping the video's aspect ratio.
 */
package com.orange.fr.cloudorange.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.exceptions.LibraryException;
import com.orange.fr.cloudorange.common.services.manager.FileTransferServiceManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager;
import com.orange.fr.cloudorange.common.support.VlcLibraryManager.LibVlcStatus;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.CloudUtils;

import java.lang.ref.WeakReference;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class HubVideoPlayer extends VideoPlayer implements IVLCVout.Callback, LibVLC.OnNativeCrashListener {

    private static final AppLogger logger = AppLogger.forClass(HubVideoPlayer.class);

    /**
     * Fetched from VlcLibraryManager in createPlayer and released in releasePlayer; null means no
     * player is set up, and releasePlayer then returns at once.
     */
    private LibVLC libVlc;

    private MediaPlayer mediaPlayer = null;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Holds only a weak reference back to this view, so registering it on the player does not by
     * itself keep the view reachable.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    /**
     * Set by player events: true on Paused, false on Playing, Stopped, EndReached and errors, and
     * false again in stop().
     */
    private boolean paused = false;

    /**
     * Position to restore: written by pause() and seekTo(), reset to 0 by stop(), and applied on
     * every Playing event while above 0.
     */
    private Long savedTime = 0L;
    
    /**
     * Last frame size reported by VLC, zeroed by releasePlayer so refreshSize does nothing until a
     * new layout arrives.
     */
    private int videoWidth;
    private int videoHeight;

    public HubVideoPlayer(Context context) {
        super(context);
        
        RelativeLayout.LayoutParams paramLinear = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setGravity(Gravity.CENTER);
        setLayoutParams(paramLinear);
        
        //creer un objet de type surview
        surfaceView = new SurfaceView(context);
        
        //donner au surview les memes dimesions que le container
        surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        //ajout de la surview dans le container
        addView(surfaceView);
    }
    

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        surfaceView.setVisibility(visibility);
    }
    

    /**
     * A time of 0 is ignored, as is any call before a player exists. Storing it in savedTime lets
     * the Playing handler seek there again.
     */
    @Override
    public void seekTo(long time) {
        if (time != 0 && mediaPlayer != null) {
            savedTime = time;
            mediaPlayer.setTime(time);
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
    
    @Override
    public void pause() {
        // Pause
        if (mediaPlayer != null) {
            // Captured before pausing so the next Playing event seeks back to this exact position.
            savedTime = mediaPlayer.getTime();
            mediaPlayer.pause();
        }
    }

	@Override
	public boolean play() {
		// Returns false only when no player exists, because load was not called or createPlayer
		// failed before creating one. Both branches that have a player just call play.
		boolean result = true;
		if (paused) {
			if (mediaPlayer != null) {
				// Resume
				mediaPlayer.play();
			}
		} else {
			if (mediaPlayer != null) {
				// Play
				mediaPlayer.play();
			} else {
				// Play intent
				if (playerCallback != null) {
					playerCallback.onLoadFailed();
				}
				// Tells the user why nothing plays while the VLC library is still being fetched.
				if (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == LibVlcStatus.DOWNLOADING) {
					CloudUtils.showToastMessage("Chargement de la librairie vlc en cours",
							Toast.LENGTH_LONG);
				}
				result = false;
			}
		}
		return result;
	}
	
    @Override
    public long getTime() {
        // Get play position
        return mediaPlayer != null ? mediaPlayer.getTime() : 0;
    }

    @Override
    public boolean isLoaded() {
        // getLength reports 0 for non-seekable media, so such a stream never counts as loaded.
        return mediaPlayer != null && getLength() > 0;
    }
    

    @Override
    public void invalidate() {
        super.invalidate();
        if (surfaceView != null) {
            surfaceView.invalidate();
        }
    }

    @Override
    public long getLength() {
        return mediaPlayer != null && mediaPlayer.isSeekable() ? mediaPlayer.getLength() : 0;
    }

    @Override
    public void stop() {
        // Position and pause state are cleared so the next load starts from the beginning.
        savedTime = 0L;
        paused = false;
        releasePlayer();
    }

    @Override
    public void load(String uri) {
        createPlayer(uri);
    }

    /**
     * Releasing first means this view holds at most one MediaPlayer and one LibVLC instance. The
     * order matters: the video output is attached to the surface and given this callback before
     * the media is set.
     */
    private void createPlayer(String url) {
        releasePlayer();
        try {
            libVlc = VlcLibraryManager.getInstance().getLibVlcInstance();
            // Listen for crash
            LibVLC.setOnNativeCrashListener(this);
            
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.setKeepScreenOn(true);

            // creer le lecteur video de vlc en lui passant l'instance
            mediaPlayer = new MediaPlayer(libVlc);
            // ajouter un listener au mediaplayer
            mediaPlayer.setEventListener(eventListener);
            final IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(surfaceView);
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            // load le media
            Media media = null;
            media = new Media(libVlc, Uri.parse(url));
            mediaPlayer.setMedia(media);
            
        } catch (LibraryException e) {
            logger.error("createPlayer", "Unable to load URI", e);
            if (e.getErrorType() == LibraryException.LibraryErrorType.LIB_NOT_DOWNLOADED) {
                FileTransferServiceManager.clearConnection().createConnection();
            }
        } catch (Throwable t) {
            logger.error("createPlayer", "Unable to load URI", t);
        }
    }

    /**
     * The player is stopped and its media cleared. Then the callback is removed and the views are
     * detached before release, and only after that is LibVLC released and the crash listener
     * cleared.
     */
    private void releasePlayer() {
        if (libVlc == null)
            return;
        
        if (mediaPlayer != null) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            
            mediaPlayer.setMedia(null);
            final IVLCVout vlcVout = mediaPlayer.getVLCVout();
            vlcVout.removeCallback(this);
            vlcVout.detachViews();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        surfaceHolder = null;
        libVlc.release();
        libVlc = null;
        
        LibVLC.setOnNativeCrashListener(null);
        
        // Zeroing the size makes updateVideoSize return early until VLC reports a new layout.
        videoWidth = 0;
        videoHeight = 0;
    }

    @Override
    public void setPlayerCallback(PagerStateListener playerCallback) {
        this.playerCallback = playerCallback;
    }

    /**
     * @param videoWid le width de la video
     * @param videoHe le height de la video
     */
    private void updateVideoSize(int videoWid, int videoHe) {

        this.videoWidth = videoWid;
        this.videoHeight = videoHe;
        
        // Zero sizes, and also 1x1, leave the layout unchanged.
        if (videoWidth * videoHeight <= 1)
            return;

        // On calcule le ratio et la taille de l'ecran
        int screenWidth = ((Activity) getContext()).getWindow().getDecorView().getWidth();
        int screenHeight = ((Activity) getContext()).getWindow().getDecorView().getHeight();
        boolean isPortrait =getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; 
        
        // on inverse largeur et hauteur si elles ne correspondent pas a l'orientation de l'ecran
		if ((screenWidth > screenHeight && isPortrait) ||
				(screenWidth < screenHeight && !isPortrait)) {
			int tmp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmp;
		}

        // le ratio d'origine de la video
        float videoRatio = (float) videoWidth / videoHeight;
        // le calcule le ratio de notre ecran
        float screenRatio = (float) screenWidth / screenHeight;

        // Si notre ratio est plus petit que celui de la video on calcule la hauteur
        // sinon on calcule la largeur
        if (screenRatio < videoRatio)
            screenHeight = (int) (screenWidth / videoRatio);
        else
            screenWidth = (int) (screenHeight * videoRatio);

        // Mettre en place la nouvelle taille
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        
        //on recupere la vue qui affiche la video
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenHeight;
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
        
    }

    /**
     * Recomputes the layout from the stored size, for example after the decor view changes size.
     * It does nothing before the first layout or after a release.
     */
    @Override
    public void refreshSize() {
        updateVideoSize(videoWidth, videoHeight);
    }
    

	@Override
	public boolean isLibraryReady() {
		boolean result = true; 
		// When the library is not downloaded, the connection is recreated first. The status is
		// then read again, so a change caused by that call is taken into account.
		if (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == LibVlcStatus.NOT_DOWNLOADED) {
			FileTransferServiceManager.clearConnection().createConnection();
		}

		// False for NOT_DOWNLOADED, DOWNLOADING and WAITING_NETWORK; any other status counts as
		// ready.
		if  (VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == LibVlcStatus.NOT_DOWNLOADED || 
				VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == LibVlcStatus.DOWNLOADING ||
				VlcLibraryManager.getInstance().getLibVlcDownloadStatus() == LibVlcStatus.WAITING_NETWORK) {
			result = false;
		}

		return result;
	}

	@Override
	public int getTitleResId() {
		return R.string.notifyLibVlcTransferProgressTitle;
	}

    /**
     * Static nested class with a weak reference, so events that arrive after the view has been
     * collected are ignored.
     */
    private static class PlayerEventListener implements org.videolan.libvlc.MediaPlayer.EventListener {
        private WeakReference<HubVideoPlayer> playerRef;

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event) event);
        }

        public PlayerEventListener(HubVideoPlayer playerRef) {
            this.playerRef = new WeakReference<HubVideoPlayer>(playerRef);
        }

        public void handleEvent(MediaPlayer.Event event) {
            HubVideoPlayer player = playerRef.get();
            if (player != null) {
                switch (event.type) {
                case MediaPlayer.Event.Playing:
                    // onLoadStarted fires only on a fresh start, not on a resume after Paused. The
                    // seek then restores a position saved by pause() or seekTo().
                    if (player.playerCallback != null && !player.paused) {
                        player.playerCallback.onLoadStarted();
                    }
                    if (player.mediaPlayer != null && player.savedTime > 0) {
                        player.mediaPlayer.setTime(player.savedTime);
                    }
                    player.paused = false;
                    break;
                case MediaPlayer.Event.Paused:
                    player.paused = true;
                    break;
                case MediaPlayer.Event.Stopped:
                    player.paused = false;
                    break;
                case MediaPlayer.Event.EndReached:
                    if (player.playerCallback != null) {
                        player.playerCallback.onLoadFinished();
                    }
                    player.paused = false;
                    break;
                case MediaPlayer.Event.EncounteredError:
                    if (player.playerCallback != null) {
                        // Reports the failure the same way onNativeCrash does.
                        player.playerCallback.onPageChanged(-288, -1);
                    }
                    player.paused = false;
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vout) {
        logger.error("onHardwareAccelerationError", "Error with hardware acceleration");
        // After this, play() returns false until load() is called again.
        this.releasePlayer();
    }

    @Override
    public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // Only width and height drive the resize; zero-area layouts are skipped, and the visible
        // size and sample aspect ratio are not used.
        if (width * height == 0)
            return;
        
        
        // store video size
        videoWidth = width;
        videoHeight = height;
        
        updateVideoSize(videoWidth, videoHeight);
    }

    @Override
    public void onNativeCrash() {
        if (playerCallback != null) {
            playerCallback.onPageChanged(-288, -1);
        }
    }
}
