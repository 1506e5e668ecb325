/*
 * Posts, and later removes, one status bar notification telling the user their session expired
 * during synchronization. The message embeds the stored login, regrouped in pairs of digits when
 * it is numeric. Tapping the notification sends a broadcast carrying a logout reason.
 * showNotification and cancelNotification use the same tag and id, so a cancel removes whatever
 * the last show posted.
 */
package com.orange.fr.cloudorange.common.services.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.widget.RemoteViews;

import com.orange.fr.cloudorange.R;
import com.orange.fr.cloudorange.common.MyCo;
import com.orange.fr.cloudorange.common.model.PreferenceKey;
import com.orange.fr.cloudorange.common.model.RedirectError;
import com.orange.fr.cloudorange.common.support.PreferencesManager;
import com.orange.fr.cloudorange.common.utilities.AppLogger;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SessionExpiredNotifier {

    private static final AppLogger log = AppLogger.forClass(SessionExpiredNotifier.class);

    private Context context = null;
    /**
     * Captured once when the notifier is built and used as the notification time, so repeated
     * shows from one instance keep the same timestamp.
     */
    private long createdAt = 0;

    public SessionExpiredNotifier(Context context) {
        this.context = context;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Show notification to inform user of the connection error during the synchronization
     */
    public void showNotification() {
        String userName = PreferencesManager.getInstance().getString(PreferenceKey.UserLogin, "?");
        int tag = 1;

        try {
            // A numeric login such as "0612345678" parses to 612345678, is padded back to ten
            // digits and grouped by two, giving "06 12 34 56 78"; a non-numeric login, the "?"
            // default or a value past the int range throws, is logged and kept unchanged.
            int number = Integer.valueOf(userName);

            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setGroupingSeparator(' ');
            DecimalFormat formater = new DecimalFormat("0,0", dfs);
            formater.setMinimumIntegerDigits(10);
            formater.setGroupingSize(2);

            userName = Html.fromHtml(formater.format(number)).toString();
        }
        catch (Exception ex) {
            log.error("", "", ex);
        }

        String message = context.getString(R.string.sessionExpiredContent, userName);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_notifiercloud_1)
                .setTicker(context.getString(R.string.sessionExpiredTitle))
                .setOngoing(false)
                .setOnlyAlertOnce(true)
                .setWhen(createdAt)
                .setContentText(message)
                .setContentTitle(context.getString(R.string.sessionExpiredTitle));

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_sync_error);
        rv.setTextViewText(R.id.textFileName, context.getString(R.string.sessionExpiredTitle));
        rv.setTextViewText(R.id.textDescription, message);

        // action when notification is clicked
        Intent intent = new Intent();
        intent.setAction("myco.orange.REQUEST_NOTIFICATION");
        intent.putExtra("logoutApplication", RedirectError.WassupCookieExpired);

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent across calls,
        // replacing its extras each time.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        Notification notification = builder.build();
        // Assigned after build, this custom layout replaces the builder's standard content view
        // with the title and message text views.
        notification.contentView = rv;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String tagNotification = "SYNCHRONISATION_COOKIE_EXPIRED_TAG";
        manager.notify(tagNotification, tag, notification);
    }

    /**
     * Cancel the notification
     */
    public static void cancelNotification() {
        NotificationManager manager = (NotificationManager) MyCo.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("SYNCHRONISATION_COOKIE_EXPIRED_TAG", 1);

    }

}
