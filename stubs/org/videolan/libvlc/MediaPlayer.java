// Stand-in for libVLC (org.videolan.libvlc; the native player engine cannot load on this JVM, and the served
// org.videolan.android:libvlc-all has other listener forms):
// the player decodes nothing. Playing advances its time with the clock, on the main looper, through a media of
// NOMINAL_LENGTH ms, and sends the events the app listens to: Playing, TimeChanged, Paused, Stopped, EndReached,
// and EncounteredError when the media cannot be opened.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    /** Length in ms of every media the stand-in plays. */
    public static final long NOMINAL_LENGTH = 60000L;

    private static final long TICK = 250L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private long time;
    private long lastTick;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            advance();
        }
    };

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public synchronized void setMedia(Media media) {
        halt();
        this.media = media;
        opened = false;
        time = 0;
    }

    public synchronized void play() {
        if (media == null || playing) {
            return;
        }
        if (!media.canOpen()) {
            send(Event.EncounteredError);
            return;
        }
        opened = true;
        if (time >= NOMINAL_LENGTH) {
            time = 0;
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        send(Event.Playing);
        handler.postDelayed(ticker, TICK);
    }

    public synchronized void pause() {
        if (playing) {
            halt();
            send(Event.Paused);
        }
    }

    public synchronized void stop() {
        if (opened) {
            halt();
            time = 0;
            send(Event.Stopped);
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized long getTime() {
        return time;
    }

    public synchronized void setTime(long time) {
        this.time = Math.max(0, Math.min(time, NOMINAL_LENGTH));
    }

    /** Known once the media is opened. */
    public synchronized long getLength() {
        return opened ? NOMINAL_LENGTH : 0;
    }

    public synchronized boolean isSeekable() {
        return opened;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    /** Frees the player: it stops where it is and sends no more events. */
    public synchronized void release() {
        halt();
        listener = null;
        media = null;
    }

    private synchronized void advance() {
        if (!playing) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        time = Math.min(NOMINAL_LENGTH, time + now - lastTick);
        lastTick = now;
        send(Event.TimeChanged);
        if (time >= NOMINAL_LENGTH) {
            playing = false;
            send(Event.EndReached);
        } else {
            handler.postDelayed(ticker, TICK);
        }
    }

    private void halt() {
        playing = false;
        handler.removeCallbacks(ticker);
    }

    /** Listeners hear events on the main looper, after the call that caused them. */
    private void send(int type) {
        final Event event = new Event(type);
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventListener target = listener;
                if (target != null) {
                    target.onEvent(event);
                }
            }
        });
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Event extends VLCEvent {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;

        Event(int type) {
            super(type);
        }
    }

    /** Video output: tells its callbacks when views are attached and detached. */
    private class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<Callback>();

        @Override
        public void setVideoView(SurfaceView videoView) {
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }
    }
}
