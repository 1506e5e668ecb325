/*
 * Keeps an ongoing status-bar notification that mirrors the music player's state. Most
 * PlayerStateListener callbacks store what they receive in fields such as title, artist, media id,
 * state, position and remaining time. They then rebuild the whole notification from those fields
 * in showNotification, posting it under one fixed tag and id so that each post replaces the last.
 * Its buttons send broadcasts with the action strings AudioActionReceiver matches, and onStop
 * removes the notification through cancelNotification.
 */
package com.orange.fr.cloudorange.common.services.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.activities.OneFileViewActivity;
import com.orange.fr.cloudorange.common.model.ItemOrigin;
import com.orange.fr.cloudorange.common.model.Universe;
import com.orange.fr.cloudorange.common.utilities.AppLogger;
import com.orange.fr.cloudorange.common.utilities.TimeFormatter;

public class MusicNotifier implements PlayerStateListener {

    private static final AppLogger logger = AppLogger.forClass(MusicNotifier.class);
    private Context context;
    /**
     * Set once at construction and passed to setWhen, so the notification's timestamp stays at the
     * moment this notifier was created.
     */
    private long startTime;
    /**
     * Holds the time of the last accepted progress update, in whole seconds since the epoch; it
     * starts at zero, so the first progress call always passes the throttle.
     */
    private long lastUpdate;
    private PlaylistFsecureMediaplayer.PlayerState playbackState;
    private String title;
    private String artist;
    private String album;

    private String mediaId;

    private Universe universe;
    /**
     * position holds elapsed seconds, and duration, when onProgress sets it, holds the remaining
     * seconds rather than the track length.
     */
    private int position;
    private int duration;

    public MusicNotifier(Context context) {
        this.context = context;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void startPlayback(String title, String artist, String mediaId, String album, Universe universe) {
        this.playbackState = PlaylistFsecureMediaplayer.PlayerState.PLAYING;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.mediaId = mediaId;
        this.universe = universe;

        showNotification();
    }

    public void showNotification() {

        // setOnlyAlertOnce plays the ticker and alerts only when the notification is not already
        // showing, so later rebuilds under the same tag and id update silently.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notifiercloud_1)
                .setTicker(context.getString(R.string.playingMusic))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(startTime);

        Intent intent = new Intent();
        intent.setAction("myco.orange.REQUEST_NOTIFICATION");
        intent.putExtra("BundleUniverse", universe);
        intent.putExtra("BundleCurrentFileID", mediaId);
        intent.putExtra("BundleOrigin", PlaylistFsecureMediaplayer.getInstance().getViewOrigin());
        intent.putExtra("BundleFromNotifier", true);
        intent.putExtra("BundleFromSearch", PlaylistFsecureMediaplayer.getInstance().isFromSearch());

        intent.putExtra("BundleDataSourceType", ItemOrigin.MyCo);

        intent.putExtra("classToRedirect",OneFileViewActivity.class);

        // Request code 1 with FLAG_UPDATE_CURRENT makes each rebuild reuse the same PendingIntent
        // and replace its extras with those of the current track.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pIntent);

        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.player_for_notifier);

        Intent intentPlay = new Intent();
        intentPlay.setAction("myco.orange.notifier.ACTIONPLAY");
        // All five button intents share request code 0 but differ in action, so each one yields a
        // distinct PendingIntent.
        PendingIntent pIntentPlay = PendingIntent.getBroadcast(context, 0, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.play, pIntentPlay);

        Intent intentPause = new Intent();
        intentPause.setAction("myco.orange.notifier.ACTIONPAUSE");
        PendingIntent pIntentPause = PendingIntent.getBroadcast(context, 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.pause, pIntentPause);

        Intent intentStop = new Intent();
        intentStop.setAction("myco.orange.notifier.ACTIONSTOP");
        PendingIntent pIntentStop = PendingIntent.getBroadcast(context, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.stop, pIntentStop);

        Intent intentPrevious = new Intent();
        intentPrevious.setAction("myco.orange.notifier.ACTIONPREVIOUS");
        PendingIntent pIntentPrevious = PendingIntent.getBroadcast(context, 0, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.previous, pIntentPrevious);

        Intent intentNext = new Intent();
        intentNext.setAction("myco.orange.notifier.ACTIONNEXT");
        PendingIntent pIntentNext = PendingIntent.getBroadcast(context, 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.next, pIntentNext);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // The bar's maximum is elapsed plus remaining: with 45 s played and 155 s left, the
            // maximum is 200 and the bar sits at 45.
            remoteView.setProgressBar(R.id.progress, position + duration, position, false);
        }

        // Only one of play or pause is visible: pause while PLAYING, and play in every other
        // state, including PREPARING and PAUSED.
        if (playbackState != PlaylistFsecureMediaplayer.PlayerState.PLAYING) {
            remoteView.setViewVisibility(R.id.pause, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.play, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.play, View.INVISIBLE);
            remoteView.setViewVisibility(R.id.pause, View.VISIBLE);
        }

        if (title != null) {
            if (playbackState == PlaylistFsecureMediaplayer.PlayerState.PREPARING) {
                remoteView.setTextViewText(R.id.textView4, title + "(" + context.getString(R.string.loadingWithoutDot) + ")");
            } else{
                remoteView.setTextViewText(R.id.textView4, title);
            }
        }

        // A null title or artist skips its setter, which leaves that text view as the layout
        // defines it.
        if (artist != null) {
            remoteView.setTextViewText(R.id.textView6, artist);
        }

        remoteView.setTextViewText(R.id.current, TimeFormatter.formatSecondsAsTime(position));
        remoteView.setTextViewText(R.id.remaining, "-" + TimeFormatter.formatSecondsAsTime(duration));

        notificationBuilder.setContent(remoteView);
        Notification notification = notificationBuilder.build();
        notification.contentView = remoteView;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelNotification removes the notification by this same tag and id pair.
        notificationManager.notify("MUSIC_TAG", 0, notification);

    }

    /**
     * Leaves title and artist untouched; the position and duration passed in feed the bar and the
     * time labels in the same way as onProgress values.
     */
    @Override
    public void updateState(PlaylistFsecureMediaplayer.PlayerState playbackState, String mediaId, int position, int duration) {
        this.playbackState = playbackState;
        this.position = position;
        this.duration = duration;

        showNotification();
    }

    @Override
    public void setMediaId(String mediaId){
        this.mediaId = mediaId;
    }

    @Override
    public void onError(String mediaId, int errorCode) {

    }

    @Override
    public void onBufferingChanged(int progress) {

    }

    /**
     * Marks the state PAUSED, so the rebuilt notification shows the play button.
     */
    @Override
    public void onPause(String mediaId) {
        this.mediaId = mediaId;
        this.playbackState = PlaylistFsecureMediaplayer.PlayerState.PAUSED;

        showNotification();

    }

    @Override
    public void onPreparing(String title, String artist, String mediaId) {
        this.mediaId = mediaId;
        this.playbackState = PlaylistFsecureMediaplayer.PlayerState.PREPARING;
        this.title = title;
        this.artist = artist;

        showNotification();
    }

    /**
     * Keeps the stored playback state as it was, so the play/pause button changes only when
     * another callback sets the state.
     */
    @Override
    public void onResume(String mediaId) {
        this.mediaId = mediaId;
        showNotification();

    }

    @Override
    public void updateTitle(String title, String artist) {
        this.title = title;
        this.artist = artist;
        showNotification();

    }

    @Override
    public void onClose() {

    }

    /**
     * Unlike the other callbacks, this one removes the notification instead of rebuilding it.
     */
    @Override
    public void onStop(String mediaId) {
        this.mediaId = mediaId;
        cancelNotification();
    }

    /**
     * Static and based on the application context, so it can remove the notification without a
     * notifier instance; any later callback that calls showNotification posts it again.
     */
    public static void cancelNotification() {
        final NotificationManager notificationManager = (NotificationManager) MyCo.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("MUSIC_TAG", 0);
    }

    /**
     * Stores the values only when shouldUpdate lets them through; a skipped call changes neither
     * the fields nor the notification.
     */
    @Override
    public void onProgress(int currentSeconds, int remainingSeconds, String mediaId) {
        if (shouldUpdate(mediaId, remainingSeconds)) {
            this.mediaId = mediaId;
            this.position = currentSeconds;
            this.duration = remainingSeconds;

            showNotification();
        }
    }

    // Throttles progress updates of the current track to one per second
    private boolean shouldUpdate(String mediaId, int duration) {
        boolean shouldUpdate = true;
        // Only calls for the stored track, or with a null id, and with a nonzero remaining time
        // are throttled; another track's id or a zero remaining time always passes. Example: calls
        // at 1000.2 s and 1000.9 s both give 1000, so the first sets lastUpdate to 1000 and the
        // second is dropped, while a call at 1001.1 s passes again.
        if ((mediaId == null || mediaId.equals(this.mediaId)) && duration != 0) {
            long currentTime = System.currentTimeMillis() / 1000;
            if (currentTime > lastUpdate) {
                lastUpdate = currentTime;
            } else {
                shouldUpdate = false;
            }
        }
        return shouldUpdate;
    }

    /**
     * The rebuilt notification uses currentId, and the first argument is not stored.
     */
    @Override
    public void onTrackChanged(String mediaId, String currentId) {
        this.mediaId = currentId;
        showNotification();
    }

}
