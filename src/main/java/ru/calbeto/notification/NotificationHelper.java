/*
 * Posts one notification with a custom layout that opens an activity when tapped. A notification
 * already shown under the same id is cancelled first. The new one is then built with the long text
 * as both title and main line, marked as a group summary, auto-cancelled on tap and given the
 * default sound.
 */
package ru.calbeto.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import ru.calbeto.maximaclient.app.AppConfig;
import ru.calbeto.maximaclient.org458.disp2.R;
import ru.calbeto.util.StringUtils;

public class NotificationHelper {
    public static void show(Context context,
                            NotificationManager notificationManager,
                            Intent contentIntent,
                            int notificationId,
                            int contentViewResId,
                            int textViewId,
                            int textViewId2,
                            String longMsg,
                            String shortMsg) {
        notificationManager.cancel(notificationId);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces
        // its extras with those of contentIntent.
        PendingIntent intent =
                PendingIntent.getActivity(
                        context,
                        0,
                        contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), contentViewResId);
        contentView.setTextViewText(textViewId, longMsg);
        // A blank short message leaves the second text view as the layout defines it.
        if (!StringUtils.isBlank(shortMsg)) {
            contentView.setTextViewText(textViewId2, shortMsg);
        }

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContent(contentView)
                        .setContentTitle((CharSequence) longMsg)
                        .setContentIntent(intent).setAutoCancel(true)
                        .setGroupSummary(true)
                        .setGroup(AppConfig.notificationGroupKey)
                        .setWhen(System.currentTimeMillis());

        Notification notification = notificationBuilder.build();

        // Adds the default sound and keeps any other defaults already set.
        notification.defaults |= Notification.DEFAULT_SOUND;

        notificationManager.notify(notificationId, notification);
    }

}
